/*
 * Verifies that the user may add an ipcam: the request-code button asks the presenter to add the
 * host, whose reply carries a token, and OK sends the typed code with that token for verification.
 * Device id, name and password come from the starting intent in onCreate, while token and
 * failedAttempts persist between clicks. onResult re-enables the buttons and then finishes with
 * RESULT_OK and a Code extra, keeps the token, sends the user to registration, or shows an error;
 * after too many failures it cancels.
 */
package net.zalvelix.signin.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import net.zalvelix.plus.R;
import net.zalvelix.signin.model.Result;

import camera.control.AuthPresenter;
import camera.control.AuthPresenterImpl;

import app.auth.AppConfig;
import app.auth.AuthHelper;

import listener.ResultListener;

public class AuthIpcamVerifyActivity extends Activity implements ResultListener {
    @Bind(R.id.et_code) EditText etCode;
    @Bind(R.id.btn_ok) Button btnOk;
    @Bind(R.id.btn_cancel) Button btnCancel;
    @Bind(R.id.btn_request_verify_code) Button btnSend;
    @Bind(R.id.progress) ProgressBar progressBar;

    private String deviceId;
    private String devicePassword;
    private String deviceName;
    private String token;
    AuthPresenter presenter;
    /**
     * Counts OK clicks and is raised before each verify request. onResult reads it on failure, so
     * the third failed reply after three OK clicks (count 3 > 2) ends the screen.
     */
    int failedAttempts = 0;

    /**
     * All three buttons switch together: onClick disables them before any request, and onResult
     * turns them back on.
     */
    private void setButtonsEnabled(boolean enabled) {
        btnOk.setEnabled(enabled);
        btnCancel.setEnabled(enabled);
        btnSend.setEnabled(enabled);
    }

    /**
     * Shown when the add-host reply is -2000. The Handler posts to the creating thread's looper,
     * and after 3000 ms the dialog closes, AuthRegisterActivity starts and this screen finishes.
     */
    private void showRegisterDialog() {
        final AlertDialog dialog = AuthHelper.createAlertDialog(this, "ipcam",
                getResources().getString(R.string.auth_need_register));
        dialog.show();
        Handler h  = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                dialog.dismiss();
                Intent intent= new Intent(getBaseContext(), AuthRegisterActivity.class );
                startActivity(intent);
                finish();
            }
        };
        h.postDelayed(r, 3000);
    }

    private void finishWithResult(int code) {
        // Stores 1 under the device id before logging what AuthHelper.isAuthorized now reports for
        // it.
        AuthHelper.putIntPref(deviceId, 1);
        Log.d(getClass().getCanonicalName(), "success: "+ deviceId+"/"+AuthHelper.isAuthorized(deviceId));
        Intent intent = new Intent();
        intent.putExtra("Code", code);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onResult(int request, Result r) {
        Log.d(getClass().getCanonicalName(), "onResult() :" + r.toString());
        int ret = r.getRet();
        String msg = r.getMsg();
        presenter.reportStatus(4);
        setButtonsEnabled(true);

        String message = null;

        // Any ret of zero or more counts as success here. For example, caller 6 with ret 0 only
        // keeps the token, while a caller other than 6 or 7 with ret 0 finishes with Code 0.
        if (ret >= 0) {
            // caller 6 finishes only when ret is 1, caller 7 keeps the token
            switch (r.getCaller()) {
                case 6:
                    if (r.getRet() == 1) {
                        finishWithResult(ret);
                        break;
                    }
                case 7:
                    token = r.getToken();
                    break;
                default:
                    finishWithResult(ret);
                    break;
            }
        } else {
            if (r.getCaller() == 6 && r.getRet() == -2000) {
                showRegisterDialog();
            } else {
                // Once the count exceeds 2, any failure other than the -2000 add-host reply
                // cancels the screen with RESULT_CANCELED instead of showing a message.
                if (failedAttempts > 2) {
                    setButtonsEnabled(false);
                    String title = getResources().getString(R.string.try_limit_error);
                    setResult(RESULT_CANCELED);
                    AuthHelper.showAlertAndFinish(this, "ipcam", title, 3000); // 3 seconds
                } else {
                    if (msg == null) {
                        message = getResources().getString(R.string.verfity_error);
                    } else {
                        if (msg.indexOf("InstID") >= 0 || msg.indexOf("InstId") >= 0) {
                            message = getResources().getString(R.string.txt_verification_failed_1);
                        } else {
                            message = getResources().getString(R.string.txt_verification_failed);
                        }
                    }
                    AuthHelper.createAlertDialog(this, "ipcam", message).show();
                }
            }
        }
    }

    @Override
    public void onStatus(int prog) {
        progressBar.setVisibility(prog);
    }

    @OnClick({R.id.btn_ok, R.id.btn_cancel, R.id.btn_request_verify_code } )
        public void onClick(View v) {
        // Buttons are disabled for every click. For cancel this does not matter because the
        // activity finishes; for the other two, only onResult enables them again.
        setButtonsEnabled(false);

        switch (v.getId()) {
            case R.id.btn_ok:
                failedAttempts++;
                presenter.reportStatus(0);
                presenter.verifyRegistration(etCode.getText().toString(), token);
                break;
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_request_verify_code:
                // The addHost reply (caller 6) carries the token of the code the server sends.
                presenter.addHost("ipcam", deviceId, deviceName, devicePassword, 1);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.auth_register_verify);

        // With auth switched off, the screen answers RESULT_OK at once and returns before binding,
        // so no view or presenter is set up.
        if (!AppConfig.authEnabled) {
            setResult(RESULT_OK, new Intent());
            finish();
            return;
        }

        ButterKnife.bind(this);
        presenter = new AuthPresenterImpl(this, this);
        presenter.reportStatus(4);

        Intent intent = getIntent();
        // Device fields are only filled when the auth type extra equals the ipcam string;
        // otherwise they stay null.
        if (intent.getStringExtra(getResources().getString(R.string.key_auth_type))
                .equals(getResources().getString(R.string.auth_ipcam))) {
            deviceId = intent.getStringExtra(getResources().getString(R.string.key_did));
            deviceName = intent.getStringExtra(getResources().getString(R.string.key_did_name));
            devicePassword = intent.getStringExtra(getResources().getString(R.string.key_did_pass));
        }
    }
}
