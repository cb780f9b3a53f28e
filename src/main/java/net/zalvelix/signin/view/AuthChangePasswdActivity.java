/*
 * Runs the change-password screen: the OK click hands the old, new and confirm texts to an
 * AuthPresenter, which answers through the ResultListener callbacks onStatus and onResult. onClick
 * shows the progress bar and disables OK. onResult hides the bar, re-enables OK, and then either
 * toasts success and closes or picks an error text for an alert. The presenter is built in
 * onCreate after the views are bound, and both callbacks use those views and the presenter.
 */
package net.zalvelix.signin.view;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import net.zalvelix.plus.R;
import net.zalvelix.signin.model.Result;
import net.zalvelix.signin.model.UserDb;

import camera.control.AuthPresenter;
import camera.control.AuthPresenterImpl;

import app.auth.AuthHelper;

import listener.ResultListener;

import network.NetworkChecker;

public class AuthChangePasswdActivity extends Activity implements ResultListener  {
    AuthPresenter presenter;

    @Bind(R.id.et_old_password) EditText etOldPass;
    @Bind(R.id.et_new_password) EditText etNewPass;
    @Bind(R.id.et_password_confirm) EditText etPassConfirm;
    @Bind(R.id.btn_ok) Button btnOk;
    @Bind(R.id.progress_change_password) ProgressBar progressBar;

    @Override
    public void onResult(int request, Result r) {
        Log.d(getClass().getCanonicalName(), "onResult() :" + r.toString());
        int ret = r.getRet();
        String msg = r.getMsg();
        // Status 4 is View.INVISIBLE, the kind of value onStatus passes straight to setVisibility;
        // the 0 sent on click is View.VISIBLE.
        presenter.reportStatus(4);
        btnOk.setEnabled(true);
        String message = null;

        if (AuthHelper.isZero(ret)) {
            String title = getResources().getString(R.string.successful);
            Toast toast=Toast.makeText(this, title, Toast.LENGTH_SHORT);
            toast.show();
            finish();
        } else {
            // Without a server message the code decides: -3 means a wrong password and anything
            // else gets the generic error. With a message, substring matches choose the text,
            // checking InstID or InstId first and then "Unable to resolve".
            if (msg == null) {
                if (ret == -3) {
                    message = getResources().getString(R.string.login_error_password);
                } else {
                    message = getResources().getString(R.string.login_error);
                }
            } else {
                if (msg.indexOf("InstID") >= 0 || msg.indexOf("InstId") >= 0) {
                    message = getResources().getString(R.string.txt_server_api_failed_1);
                } else if (msg.indexOf("Unable to resolve") >= 0) {
                    message = getResources().getString(R.string.txt_server_api_failed_2);
                } else {
                    message = getResources().getString(R.string.txt_server_api_failed);
                }
            }
            AuthHelper.showAlert(this, "Login message ", message);
        }
    }

    @Override
    public void onStatus(int prog) {
        progressBar.setVisibility(prog);
    }

    @OnClick(R.id.btn_ok)
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                presenter.reportStatus(0);
                btnOk.setEnabled(false);
                // When offline, the click undoes its own progress and disabled state and returns
                // without calling the presenter; otherwise OK stays disabled until onResult runs.
                if (NetworkChecker.isOffline(getApplicationContext())) {
                    presenter.reportStatus(4);
                    btnOk.setEnabled(true);
                    return;
                }

                UserDb db = new UserDb(getBaseContext());
                db.findUserByInstallId(presenter.getInstallId());
                // The three texts go as typed; this method does not compare the new text with the
                // confirm text.
                presenter.changePassword(etOldPass.getText().toString(), etNewPass.getText().toString(), etPassConfirm.getText().toString());
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.auth_api_passwd);

        ButterKnife.bind(this);
        presenter = new AuthPresenterImpl(this, this);
        presenter.reportStatus(4);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
