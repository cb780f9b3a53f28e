/*
 * Verification-code step after registration. onCreate reads the token passed as AUTH_TOKEN and
 * starts the resend countdown when a token is present. OK sends the typed code with that token,
 * cancel logs out and returns to login, and the request button asks for a new code and restarts
 * the countdown. Every click disables all three buttons, and onResult re-enables them. A success
 * goes to handleVerifyResult, while a failure shows an alert or, once more than two codes have
 * been tried, closes the screen.
 */
package net.zalvelix.signin.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import app.auth.AuthHelper;

import camera.control.AuthPresenter;
import camera.control.AuthPresenterImpl;

import net.zalvelix.plus.ActivityMain;
import net.zalvelix.plus.CameraDatabase;
import net.zalvelix.plus.R;
import net.zalvelix.plus.wiflyhome;
import net.zalvelix.signin.model.Result;

import listener.ResultListener;

import network.NetworkChecker;

public class AuthRegisterVerifyActivity extends Activity implements ResultListener {


    /**
     * Incremented only when OK sends a code, but checked on every failed result. The third failed
     * code, with tryCount at 3, hits the limit.
     */
    int tryCount = 0;

    @Bind(R.id.et_code)
    EditText etCode;
    @Bind(R.id.btn_ok)
    Button btnOk;
    @Bind(R.id.btn_cancel)
    Button btnCancel;
    @Bind(R.id.btn_request_verify_code)
    Button btnSend;
    @Bind(R.id.progress)
    ProgressBar progressBar;

    AuthPresenter api;

    String token;

    private void setButtonsEnabled(boolean flag) {
        btnOk.setEnabled(flag);
        btnCancel.setEnabled(flag);
        btnSend.setEnabled(flag);
    }

    /**
     * Runs 90 seconds in one-second ticks and shows the whole seconds left, so 45300 ms shows
     * "45". Every tick disables the button again, so a re-enable from onResult lasts at most one
     * tick. onFinish restores the label and enables the button.
     */
    private void startCountdown() {
        new CountDownTimer(90000, 1000) {
            @Override
            public void onTick(long l) {
                btnSend.setEnabled(false);
                btnSend.setText(String.valueOf(l / 1000));
            }

            @Override
            public void onFinish() {
                btnSend.setEnabled(true);
                btnSend.setText(getResources().getText(R.string.login_btn_request_code));
            }
        }.start();

    }

    /**
     * Keeps any non-empty cookie first. For a result whose own caller is 5, only the new token is
     * stored. Any other caller completes sign-up: it saves status 2, closes an open login screen,
     * clears all CameraDatabase tables and opens ActivityMain.
     */
    private void handleVerifyResult(Result result) {
        int caller = result.getCaller();
        String cookie = result.getCookie();
        if (cookie != null && !cookie.isEmpty()) {
            api.saveCookie(cookie);
        }

        if (caller != 5) {
            CameraDatabase db;
            api.saveLoginStatus(2);
            if (AuthLoginActivity.instance != null)
                AuthLoginActivity.instance.finish();

            db = new CameraDatabase(wiflyhome.getAppContext());
            // A failing clear is only logged, and the database is still closed before moving on.
            try {
                db.clearAllTables();
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
            db.close();
            Intent intent = new Intent(AuthRegisterVerifyActivity.this, ActivityMain.class);
            startActivity(intent);
            finish();
        } else {
            token = result.getToken();
        }
    }


    @Override
    public void onResult(int caller, Result result) {
        Log.d(this.getClass().getCanonicalName(), "onResult() :" + result.toString());

        int ret = result.getRet();
        String msg = result.getMsg();
        api.reportStatus(4);
        setButtonsEnabled(true);

        if (ret >= 0) {
            handleVerifyResult(result);

        } else {
            // Status -2 is saved for every failure, including the limit case.
            api.saveLoginStatus(-2);

            if (tryCount > 2) {
                setButtonsEnabled(false);
                final AlertDialog dialog = AuthHelper.createAlertDialog(AuthRegisterVerifyActivity.this, "Signup", getResources().getString(R.string.try_limit_error));
                dialog.show();
                // The limit dialog stays up for three seconds before it is dismissed and the
                // screen finishes. Returning here skips the ordinary error alert.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        finish();
                    }
                }, 3000);
                return;
            }

            // A null message falls back to the generic verify error. Otherwise substrings pick the
            // text, with the install-id match checked before the interval-too-short one.
            String errorStr = null;
            if (msg == null) {
                errorStr = getResources().getString(R.string.verfity_error);
            } else {
                if (msg.indexOf("InstID") >=0 || msg.indexOf("InstId") >= 0) {
                    errorStr = getResources().getString(R.string.txt_verification_failed_1);
                }
                else if (msg.indexOf("The interval is too short") >= 0) {
                    errorStr = getResources().getString(R.string.txt_verification_failed_too_short);
                }
                else {
                    errorStr = getResources().getString(R.string.txt_verification_failed);
                }
            }
            AlertDialog dialog = AuthHelper.createAlertDialog(this, "ipcam", errorStr);
            dialog.show();
        }
    }

    @Override
    public void onStatus(int i) {
        progressBar.setVisibility(i);
    }

    @OnClick({R.id.btn_ok, R.id.btn_cancel, R.id.btn_request_verify_code})
    public void onClick(View view) {
        // The buttons are disabled before the network check, and onResult turns them back on.
        setButtonsEnabled(false);
        switch (view.getId()) {
            case R.id.btn_ok:
                if (!NetworkChecker.isNetworkUnavailable(getApplicationContext())) {
                    ++tryCount;
                    api.reportStatus(0);
                    api.verifyRegistration(etCode.getText().toString(), token);
                }
                break;
            case R.id.btn_cancel:
                if (!NetworkChecker.isNetworkUnavailable(getApplicationContext())) {
                    // A login screen is started only when AuthLoginActivity.instance is null, and
                    // this screen finishes in both cases.
                    api.logout();
                    if (AuthLoginActivity.instance == null) {
                        Intent intent = new Intent(AuthRegisterVerifyActivity.this, AuthLoginActivity.class);
                        startActivity(intent);
                    }
                    finish();
                }
                break;
            case R.id.btn_request_verify_code:
                if (!NetworkChecker.isNetworkUnavailable(getApplicationContext())) {
                    startCountdown();
                    api.requestVerification();
                }
                break;
        }
    }

    /**
     * The token must be read before deciding whether to start the countdown. Binding must come
     * first because the countdown writes to btnSend.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(this.getClass().getCanonicalName(), "onCreate: ........");

        Intent intent = getIntent();
        token = intent.getStringExtra("AUTH_TOKEN");

        setContentView(R.layout.auth_register_verify);

        ButterKnife.bind(this);

        api = new AuthPresenterImpl(this, this);
        api.reportStatus(4);

        if (token != null && !token.isEmpty()) {
            startCountdown();
        }
    }
}
