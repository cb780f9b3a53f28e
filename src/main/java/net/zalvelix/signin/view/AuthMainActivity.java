/*
 * Account screen for the user returned by AuthHelper.getCurrentUser. It shows that user's mobile
 * number and offers logout or, after a confirmation dialog, account deletion. Both paths save
 * login status 8, call CameraDatabase.deleteOtherCameras and AuthHelper.deleteInstallUser, set
 * RESULT_OK, open AuthLoginActivity and finish. Two presenters are kept: apiImpl serves only
 * deleteUser, while api handles login status and status reports. Both presenters are built with
 * this activity as their ResultListener, whose onStatus drives the progress bar.
 */
package net.zalvelix.signin.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import app.auth.AuthHelper;

import camera.control.AuthPresenter;
import camera.control.AuthPresenterImpl;

import net.zalvelix.plus.CameraDatabase;
import net.zalvelix.plus.R;
import net.zalvelix.signin.model.Result;
import net.zalvelix.signin.model.User;

import listener.ResultListener;

@SuppressWarnings("WeakerAccess")
public class AuthMainActivity extends Activity implements ResultListener  {

    /**
     * Created in onCreate only while still null, and used solely for deleteUser.
     */
    AuthPresenter apiImpl = null;
    @Bind(R.id.tv_phone_number)
    TextView tvPhoneNumber;
    @Bind(R.id.tv_logout)
    TextView tvLogout;
    @Bind(R.id.tv_del_account)
    TextView tvDelAccount;
    @Bind(R.id.progress)
    ProgressBar progressBar;

    /**
     * Null when nobody is signed in, and onClick then ignores both the logout and the delete
     * views.
     */
    User user;

    AuthPresenter api;


    private void setBusy(boolean mode) {

    }

    /**
     * Status 8 is saved before the try, so it is written even if a later step throws. Any
     * exception skips the remaining steps, including setResult and opening the login screen, but
     * finish() after the catch still closes this screen.
     */
    private void deleteAccount() {
        Log.d(this.getClass().getCanonicalName(), "delAccount: ....................");
        api.saveLoginStatus(8);
        Exception ex = null;
        try {
            apiImpl.deleteUser();
            CameraDatabase.deleteOtherCameras(this, 99);
            AuthHelper.deleteInstallUser();
            setResult(RESULT_OK);
            Intent intent = new Intent(this, AuthLoginActivity.class);
            startActivity(intent);
        } catch (Exception e) {
            ex = e;
            ex.printStackTrace();
        }
        finish();
    }

    /**
     * Same sequence as deleteAccount, without the deleteUser call.
     */
    private void logout() {
        Log.d(this.getClass().getCanonicalName(), "logout: ....................");
        api.saveLoginStatus(8);
        Exception ex = null;
        try {
            CameraDatabase.deleteOtherCameras(this, 99);
            AuthHelper.deleteInstallUser();
            setResult(RESULT_OK);
            Intent intent = new Intent(this, AuthLoginActivity.class);
            startActivity(intent);
        } catch (Exception e) {
            ex = e;
            ex.printStackTrace();
        }
        finish();
    }

    /**
     * Static entry point that the confirmation dialog's anonymous listener uses to reach the
     * private deleteAccount.
     */
    static void callDeleteAccount(AuthMainActivity t){
        t.deleteAccount();
    }

    /**
     * The caller argument is ignored. A ret that AuthHelper.isZero accepts shows a success toast
     * and closes the screen; any other ret shows the result message in an alert and leaves the
     * screen open.
     */
    @Override
    public void onResult(int caller,Result result) {
        int ret = result.getRet();
        String msg = result.getMsg();
        api.reportStatus(4);
        if (AuthHelper.isZero(ret)) {
            // success
            Toast.makeText(this, getResources().getString(R.string.successful), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            AuthHelper.showAlert(this, "Login message ", msg);
        }
        setBusy(true);
    }

    /**
     * The value goes straight to setVisibility, so it must be a View visibility constant such as
     * View.VISIBLE or View.GONE.
     */
    @Override
    public void onStatus(int i) {
        progressBar.setVisibility(i);
    }

    /**
     * Logout runs at once, while deletion waits for the dialog. The yes label sits on the negative
     * button and triggers deletion; the no button has an empty listener, so it only closes the
     * dialog.
     */
    @OnClick({R.id.tv_del_account,R.id.tv_logout })
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.tv_logout:
                if (user != null) {
                    api.reportStatus(0);
                    logout();
                }
                break;
            case R.id.tv_del_account:
                if(user != null) {
                    StringBuffer sb = new StringBuffer();
                    sb.append(getText(R.string.txt_del_account_question));
                    AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(getText(R.string.login_btn_del_account))
                        .setMessage(sb.toString())

                        .setNegativeButton(getText(R.string.btn_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                api.reportStatus(0);
                                callDeleteAccount(AuthMainActivity.this);
                            }
                        })
                        .setPositiveButton(getText(R.string.btn_no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();


                }
                break;
            default:
                break;
        }
    }


    /**
     * setContentView must come before ButterKnife.bind, which looks the bound views up in the
     * inflated layout, and binding must happen before the views are filled in. Without a user, the
     * logout view is relabelled with the login text and the delete view is hidden.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth_main2);

        ButterKnife.bind(this);

        user = AuthHelper.getCurrentUser();

        if (apiImpl == null) {
            apiImpl = new AuthPresenterImpl(this, this);
        }
        if (user != null) {
            int len = user.getMobile().length();
            tvPhoneNumber.setText(user.getMobile());
            tvLogout.setText(getResources().getString(R.string.login_logout));
            tvDelAccount.setVisibility(View.VISIBLE);

        }
        else {
            tvLogout.setText(getResources().getString(R.string.txt_login));
            tvDelAccount.setVisibility(View.GONE);
        }


        // Unlike apiImpl, this presenter is replaced on every onCreate.
        api = new AuthPresenterImpl(this, this);
        api.reportStatus(4);
    }
}
