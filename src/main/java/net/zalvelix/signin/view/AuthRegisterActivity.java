/*
 * Registration form in which the privacy checkbox gates the register button. A register click
 * strips the mobile number, checks the install id and the network, prefixes the chosen country's
 * dial code and calls the presenter's register. The presenter answers through onResult: ret 1
 * saves the user and opens ActivityMain, ret 0 keeps the returned token for
 * AuthRegisterVerifyActivity, and a negative ret becomes an alert through showRegisterError.
 */
package net.zalvelix.signin.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import app.auth.AuthHelper;

import camera.control.AuthPresenter;
import camera.control.AuthPresenterImpl;

import config.InstallIdProvider;

import net.zalvelix.plus.ActivityMain;
import net.zalvelix.plus.R;
import net.zalvelix.signin.model.Result;

import country.Country;
import country.CountryAdapter;
import country.CodeStore;

import listener.ResultListener;

import network.NetworkChecker;

public class AuthRegisterActivity extends Activity implements ResultListener {


    @Bind(R.id.et_login_email)
    EditText etEmail;
    @Bind(R.id.et_login_username)
    EditText etUserName;
    @Bind(R.id.et_login_password)
    EditText etPass;
    @Bind(R.id.et_login_password_confirm)
    EditText etPassConfirm;
    @Bind(R.id.et_login_mobile)
    EditText etMobileNumber;
    @Bind(R.id.check_privacy)
    CheckBox checkBoxPrivacy;
    @Bind(R.id.tv_policy)
    TextView tvPrivacyPolicy;
    @Bind(R.id.btn_register)
    Button btnRegister;
    @Bind(R.id.progress)
    ProgressBar progressBar;

    @Bind(R.id.spinner)
    Spinner spCountry;

    AuthPresenter api;

    /**
     * Starts at the spinner position of CodeStore's saved code. Its dialCode prefixes the number,
     * and its code is sent to register.
     */
    Country country;

    /**
     * Filled from the result only when ret is 0, then passed to the verify screen as the
     * AUTH_TOKEN extra.
     */
    String token;
    /**
     * Stays null until a register click passes every check, and then holds the number without dial
     * code or leading zeros. The save steps in enterMain and goToVerify are skipped while it is
     * null.
     */
    String mobile = null;

    private void setRegisterEnabled(boolean flag) {
        btnRegister.setEnabled(flag);

    }

    /**
     * Differs from goToVerify only in saving login status 4 instead of 1 and opening ActivityMain
     * without a token. The password is read from the field again here, so whatever it holds when
     * the result arrives is what gets saved.
     */
    private void enterMain() {
        api.persistUser();
        api.saveLoginStatus(4);

        if (mobile != null){
            api.savePhone(mobile);
            api.saveCountryCode("+" + country.dialCode);
            api.savePassword(etPass.getText().toString());
        }
        Intent intent = new Intent(this, ActivityMain.class);
        startActivity(intent);
        finish();
    }

    /**
     * The button starts disabled, so the privacy checkbox must be ticked first. The country is
     * read directly after setSelection rather than left to the listener, so the field is set
     * before any click.
     */
    private void initCountrySpinner() {
        btnRegister.setEnabled(false);

        CountryAdapter adapter = new CountryAdapter(this);
        spCountry.setAdapter(adapter);
        spCountry.setSelection(CountryAdapter.positionOf(CodeStore.getCode(this)));
        this.country = (Country) spCountry.getItemAtPosition(CountryAdapter.positionOf(CodeStore.getCode(this)));
        spCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                country = (Country) spCountry.getItemAtPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void goToVerify() {
        api.persistUser();
        api.saveLoginStatus(1);

        if (mobile != null){
            api.savePhone(mobile);
            api.saveCountryCode("+" + country.dialCode);
            api.savePassword(etPass.getText().toString());
        }

        Intent intent = new Intent();
        intent.putExtra("AUTH_TOKEN", token);
        intent.setClass(this, AuthRegisterVerifyActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Saves status -1, then prefers the server message over the code. A non-null msg is matched by
     * substring: install-id text, then the already-registered-mobile text, else the generic
     * failure text. Without a message the code picks the text, and an unlisted code such as -7
     * shows "error -7".
     */
    private void showRegisterError(int err, String msg) {
        api.saveLoginStatus(-1);

        String errText;
        if (msg == null) {
            switch (err) {
                case -1:
                    errText = getResources().getString(R.string.login_error_mobile);
                    break;
                case -4:
                    errText = getResources().getString(R.string.login_error_password_not_match);
                    break;
                case -3:
                    errText = getResources().getString(R.string.login_error_password);
                    break;
                case -8:
                    errText = getResources().getString(R.string.login_error_email);
                    break;
                default:
                    errText = "error " + err;
                    break;
            }
        } else {
            if (msg.indexOf("InstID") >=0 || msg.indexOf("InstId") >= 0) {
                errText = getResources().getString(R.string.txt_register_failed_1);
            }
            else if(msg.indexOf("Mobile has been registered") >= 0) {
                errText = getResources().getString(R.string.txt_register_failed_mobile_exist);
            }
            else {
                errText = getResources().getString(R.string.txt_register_failed);
            }

        }
        AuthHelper.showAlert(this, getResources().getString(R.string.txt_register_title), errText);
    }


    /**
     * The button is re-enabled before branching, whatever the checkbox state. A non-negative ret
     * other than 0 or 1 does nothing beyond that and the status report.
     */
    @Override
    public void onResult(int caller, Result result) {
        int ret = result.getRet();
        String msg = result.getMsg();
        api.reportStatus(4);
        setRegisterEnabled(true);
        if (ret >= 0) {
            switch (ret) {
                case 1:
                    enterMain();
                    break;
                case 0:
                    token = result.getToken();
                    goToVerify();
                    break;
                default:
                    break;
            }
        } else {
            showRegisterError(ret, msg);
        }
    }

    @Override
    public void onStatus(int i) {
        progressBar.setVisibility(i);
    }

    /**
     * ret starts false, so once a register request is sent the button is disabled until onResult
     * re-enables it, and for the checkbox it follows isChecked. The early returns in the register
     * branch and the policy branch leave the button as it was.
     */
    @OnClick({R.id.btn_register, R.id.check_privacy, R.id.tv_policy})
    public void onClick(View view) {
        boolean ret = false;
        switch(view.getId()) {
            case R.id.btn_register:
                // strip leading zeros from the phone number
                String phoneStr = etMobileNumber.getText().toString().trim();
                // Removes zeros one at a time, so "0044" becomes "44" and "000" becomes empty,
                // which the next check rejects.
                while(phoneStr.indexOf("0") == 0) {
                  phoneStr = phoneStr.substring(1, phoneStr.length());
                };


                if (phoneStr.isEmpty()) {
                    String errorStr = getResources().getString(R.string.login_error_mobile);
                    AuthHelper.showAlert(this, getResources().getString(R.string.txt_register_title), errorStr);
                    return;
                }
                String instid = InstallIdProvider.getInstallId(this);
                // A missing install id, or one equal to InstallIdProvider.defaultId, blocks
                // registration.
                if ( instid == null || instid.equals(InstallIdProvider.defaultId) ) {
                    String errorStr = getResources().getString(R.string.inst_default_id);
                    AuthHelper.showAlert(this, getResources().getString(R.string.txt_register_title), errorStr);
                    return;
                }
                // Returns with no alert from this method when the network is unavailable.
                if (NetworkChecker.isNetworkUnavailable(getApplicationContext())) {
                    return;
                }
                // The stripped number is written back to the field so the user sees what will be
                // saved.
                this.mobile = new String(phoneStr);
                etMobileNumber.setText(phoneStr);

                // With dial code 44 and number 7700900 this gives "+447700900", while mobile keeps
                // the bare number.
                phoneStr = "+" + this.country.dialCode + phoneStr;


                api.reportStatus(0);
                api.register(phoneStr, etUserName.getText().toString(),
                        etPass.getText().toString(), etPassConfirm.getText().toString(),
                        etEmail.getText().toString(), this.country.code, etUserName.getText().toString(), "");
                break;
            case R.id.check_privacy:
                ret = checkBoxPrivacy.isChecked();
                break;
            // Opens the policy page in a browser through ACTION_VIEW, then returns before the
            // button state is touched.
            case R.id.tv_policy:
                Uri uri = Uri.parse("http://www.vendor.example/policy.html");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                startActivity(intent);
                return;
            default:
                return;
        }

        setRegisterEnabled(ret);
    }


    /**
     * Binding must precede initCountrySpinner, which uses the register button and the spinner.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth_register2);
        ButterKnife.bind(this);

        initCountrySpinner();

        api = new AuthPresenterImpl(this, this);
        api.reportStatus(4);
    }

}
