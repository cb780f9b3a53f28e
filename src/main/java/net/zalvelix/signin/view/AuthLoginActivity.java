/*
 * Drives sign-in: a mobile number built from the selected country code and the typed digits is
 * sent with the password to an AuthPresenter, and the reply comes back through onResult. Success
 * stores the login details, saves or clears the local camera list and opens ActivityMain. Failure
 * maps the return code or server message to an alert, or, for an unverified number, offers to
 * continue to AuthRegisterVerifyActivity. The same screen sends password-reset requests, whose
 * replies onResult shows as they are. mobileNumber and selectedCountry carry state from the click
 * and the spinner to the result handlers.
 */
package net.zalvelix.signin.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import net.zalvelix.plus.ActivityMain;
import net.zalvelix.plus.CameraDatabase;
import net.zalvelix.plus.R;
import net.zalvelix.plus.wiflyhome;
import net.zalvelix.signin.model.Result;
import net.zalvelix.signin.model.User;

import country.Country;
import country.CountryAdapter;
import country.CodeStore;

import camera.control.AuthPresenter;
import camera.control.AuthPresenterImpl;

import app.auth.AuthHelper;

import network.NetworkChecker;

import listener.ResultListener;

public class AuthLoginActivity extends Activity implements ResultListener {
    @Bind(R.id.et_login_mobile) EditText etMobileNumber;
    @Bind(R.id.et_login_password) EditText etPass;
    @Bind(R.id.btn_login) Button btnLogin;
    @Bind(R.id.tv_forget_password) TextView tvForgetPass;
    @Bind(R.id.tv_signup) TextView tvSignup;
    @Bind(R.id.progress_login) ProgressBar progressBar;
    @Bind(R.id.spinner_code) Spinner spCountry;

    /**
     * Tracks the spinner's current country. It is set in setupCountrySpinner and on each
     * selection, and read whenever a full number is built, including inside dialogs opened later.
     */
    Country selectedCountry;
    AuthPresenter presenter;
    /**
     * Holds the login number with leading zeros removed. Only the login click sets it, so it stays
     * null until then and afterwards keeps the last attempted value.
     */
    String mobileNumber = null;


    /**
     * Saves login status 3 and, when a login click has set mobileNumber, also the phone, the
     * country code with a plus sign, the current password text and the cookie. The cookie is
     * handed to AuthHelper in every case.
     */
    private void onLoginSuccess(Result r) {
        presenter.persistUser();
        presenter.saveLoginStatus(3);
        if (mobileNumber != null) {
            presenter.savePhone(mobileNumber);
            presenter.saveCountryCode("+" + selectedCountry.code);
            presenter.savePassword(etPass.getText().toString());
            presenter.saveCookie(r.getCookie());
        }

        AuthHelper.setCookie(r.getCookie());
        wiflyhome.loginFlag=1;
        Log.d("dana", "loginSuccess() called with: r = [" + r + "]");
        // A reply with a camera list replaces the saved cameras; a reply without one clears all
        // camera tables. A failure to clear is printed and ignored, so the database is still
        // closed and login goes on.
        if(r.getIpcams()!=null)
            AuthHelper.saveCameras(wiflyhome.getAppContext(), r.getIpcams());
        else {
            CameraDatabase cameraDatabase = new CameraDatabase(wiflyhome.getAppContext());
            try {
                cameraDatabase.clearAllTables(); //remove local camera data
            }catch(Exception e){
                e.printStackTrace();
            }
            cameraDatabase.close();
        }
        // finish removes the login screen, so pressing back from ActivityMain does not return
        // here.
        startActivity(new Intent(AuthLoginActivity.this, ActivityMain.class));
        finish();
    }

    protected void setupCountrySpinner() {
        spCountry.setAdapter(new CountryAdapter(this));
        // The default code's position is used twice so that selectedCountry is set right away,
        // before the listener fires for the initial selection.
        spCountry.setSelection(CountryAdapter.positionOf(CodeStore.getDefaultCode(this)));
        selectedCountry = (Country)spCountry.getItemAtPosition(CountryAdapter.positionOf(CodeStore.getDefaultCode(this)));
        spCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int arg2, long id ) {
                    selectedCountry = (Country)spCountry.getItemAtPosition(arg2);
                }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
    }

    @Override
    public void onResult(int request, Result r) {
        int ret = r.getRet();
        String msg = r.getMsg();
        // Progress is hidden and the button re-enabled for every reply, reset replies included.
        presenter.reportStatus(4);
        btnLogin.setEnabled(true);
        // A password reset (request 12) is not a sign-in: its reply is only shown.
        if (request == 12) {
            AuthHelper.showAlert(this, getResources().getString(R.string.login_forget_pass), msg);
            return;
        }

        String message = null;

        if (AuthHelper.isZero(ret)) {
            onLoginSuccess(r);
        } else {
            // Status -3 is saved first for any failure; the unverified cases overwrite it with -2.
            presenter.saveLoginStatus(-3);
            // Without a server message, the code decides: -9 gives the InstID text, -7 no network,
            // -3 wrong password, -2 the verify dialog, and anything else the generic error. With a
            // message, substrings decide, checked in the order InstID or InstId, "Mobile is not
            // verified", "Password is incorrect", then the generic failure.
            if (msg == null) {
                if(ret == -9) {
                    message = getResources().getString(R.string.txt_login_failed_instid);
                }
                else if(ret == -7){
                    message = getResources().getString(R.string.txt_login_failed_no_network);
                }
                else if (ret == -3) {
                    message = getResources().getString(R.string.login_error_password);
                } else {
                    if(ret == -2) {
                        presenter.saveLoginStatus(-2);
                        String title = getResources().getString(R.string.txt_login_failed_not_verified);
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                        alertDialog.setMessage(getText(R.string.txt_login_failed_not_verified));

                        // OK rebuilds the full number from the spinner's country at tap time and
                        // the stored mobileNumber (e.g. code 44 and 123 give +44123). It stores
                        // this as a User with the install id and the current password text, then
                        // opens AuthRegisterVerifyActivity; cancel only closes the dialog.
                        alertDialog.setPositiveButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {
                                String fullMobileNumber = "+" + selectedCountry.code + mobileNumber;
                                User user = new User(AuthHelper.getInstallId(), fullMobileNumber, etPass.getText().toString());
                                AuthHelper.insertUser(user);
                                startActivity(new Intent(AuthLoginActivity.this, AuthRegisterVerifyActivity.class));
                            }
                        });
                        alertDialog.setNegativeButton(getText(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {
                            }
                        });
                        alertDialog.create().show();
                        // Returning here skips the shared alert at the end, so only the dialog is
                        // shown.
                        return;
                    }
                    else {
                        message = getResources().getString(R.string.login_error);
                    }
                }
            } else {
                if (msg.indexOf("InstID") >= 0 || msg.indexOf("InstId") >= 0) {
                    message = getResources().getString(R.string.txt_login_failed_instid);
                } else if (msg.indexOf("Mobile is not verified") >= 0) {
                    presenter.saveLoginStatus(-2);
                    String title = getResources().getString(R.string.txt_login_failed_not_verified);

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setMessage(getText(R.string.txt_login_failed_not_verified));

                    // Same continuation as the return-code path, reached when the server's message
                    // says the mobile is not verified.
                    alertDialog.setPositiveButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                            String fullMobileNumber = "+" + selectedCountry.code + mobileNumber;
                            User user = new User(AuthHelper.getInstallId(), fullMobileNumber, etPass.getText().toString());
                            AuthHelper.insertUser(user);
                            startActivity(new Intent(AuthLoginActivity.this, AuthRegisterVerifyActivity.class));
                        }
                    });
                    alertDialog.setNegativeButton(getText(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                        }
                    });
                    alertDialog.create().show();
                    return;
                } else if (msg.contains("Password is incorrect")) {
                    message = getResources().getString(R.string.login_error_password);
                } else {
                    message = getResources().getString(R.string.txt_login_failed);
                }
            }
            // Every failure that did not return early ends in one alert with the chosen text.
            AuthHelper.showAlert(this, getResources().getString(R.string.txt_login_title), message);
        }
    }

    @Override
    public void onStatus(int prog) {
        // prog goes straight to setVisibility; the 0 and 4 this class passes to reportStatus are
        // View.VISIBLE and View.INVISIBLE.
        progressBar.setVisibility(prog);
    }

    @Override public void onBackPressed() {
        finish();
    }

    @OnClick({R.id.btn_login, R.id.tv_forget_password, R.id.tv_signup } )
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                presenter.reportStatus(0);
                btnLogin.setEnabled(false);

                // remove prepending zero's in telephone number
                String account = etMobileNumber.getText().toString().trim();
                // Leading zeros are dropped one at a time: 0012 becomes 12, and 000 becomes empty,
                // which falls through to the empty-number alert.
                while(account.indexOf("0")==0){
                    account = account.substring(1,account.length());
                }
                // Both paths inside this if return, so the bare block below runs only for an empty
                // number.
                if (!account.isEmpty()) {
                    // When offline, the click only undoes its progress and disabled button; no
                    // request is made.
                    if (NetworkChecker.isOffline(getApplicationContext())) {
                        presenter.reportStatus(4);
                        btnLogin.setEnabled(true);
                        return;
                    } else {
                        // The stripped number is kept for onLoginSuccess and the verify dialog and
                        // written back to the field. It is then sent as a plus sign, the country
                        // code and the digits, e.g. 44 and 0123 give +44123.
                        mobileNumber = new String(account);
                        etMobileNumber.setText(account);
                        String fullMobileNumber = "+" + selectedCountry.code + account;
                        presenter.login(fullMobileNumber, etPass.getText().toString());
                        return;
                    }
                }
                {
                    presenter.reportStatus(4);
                    btnLogin.setEnabled(true);
                    String message = getResources().getString(R.string.login_error_mobile);
                    AuthHelper.showAlert(this, getResources().getString(R.string.txt_login_title), message);
                }
                break;
            case R.id.tv_forget_password:
                Log.i(getClass().getCanonicalName(), "tv_forget_password");
                String mobile = etMobileNumber.getText().toString().trim();
                // Same zero stripping as login, but the offline check returns without touching
                // progress or the button, since this path never changed them.
                while(mobile.indexOf("0")==0){
                    mobile = mobile.substring(1,mobile.length());
                }
                if (!mobile.isEmpty()) {
                    if (NetworkChecker.isOffline(getApplicationContext())) {
                        return;
                    }
                    etMobileNumber.setText(mobile);
                    final String fullMobileNumber = "+" + selectedCountry.code + mobile;

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setTitle(getText(R.string.login_forget_pass));
                    alertDialog.setMessage(getText(R.string.login_reset_pass));

                    // The negative button is the continue action that sends the reset; the
                    // positive one, labelled cancel, does nothing. fullMobileNumber is final so
                    // the listener can capture it.
                    alertDialog.setNegativeButton(getText(R.string.txt_continue), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                            presenter.resetPassword(fullMobileNumber);
                        }
                    });
                    alertDialog.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                        }
                    });
                    alertDialog.create().show();
                    return;
                }
                {
                    String message = getResources().getString(R.string.login_error_mobile);
                    AuthHelper.showAlert(this, getResources().getString(R.string.txt_login_title), message);
                }
                break;
            case R.id.tv_signup:
                // Falls into default, which only breaks.
                startActivity(new Intent(this, AuthRegisterActivity.class));
            default:
                break;
        }
    }
    /**
     * Set in onCreate to the most recently created login activity.
     */
    static public AuthLoginActivity instance;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        instance=this;
        setContentView(R.layout.auth_login2);

        // Views are bound before the spinner is set up and before the presenter exists, since
        // setupCountrySpinner and the presenter's callbacks both use bound fields.
        ButterKnife.bind(this);
        setupCountrySpinner();
        presenter = new AuthPresenterImpl(this, this);
        presenter.reportStatus(4);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
