/*
 * Sets up a login screen. onCreate makes the window full-screen, keeps the screen on, stores the
 * activity in the static instance field and binds the views. onActivityResult fills the email and
 * password fields from a returned result and ticks both check boxes.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public class LoginActivity extends Activity {

    /**
     * Set in each onCreate, so it points at the most recently created LoginActivity.
     */
    public static LoginActivity instance;
    private Button loginButton = null;
    private EditText emailEdit = null;
    private EditText passEdit = null;
    private TextView registerText = null;
    private TextView forgetPasswordText = null;
    private TextView infoText = null;
    private CheckBox rememberPassCheck;
    private CheckBox autoLoginCheck;
    private View.OnClickListener navListener = new View.OnClickListener() {
        public void onClick(View view) {
            view.getId();
        }
    };
    private View.OnClickListener loginListener = new View.OnClickListener() {
        public void onClick(View view) {
        }
    };

    /**
     * Needs setContentView to have run, because every view comes from findViewById. The login
     * button gets loginListener, and the register and forgot-password links share navListener.
     */
    protected void initViews() {
        Button button = (Button) findViewById(R.id.login_activity_login);
        this.loginButton = button;
        button.setOnClickListener(this.loginListener);
        this.emailEdit = (EditText) findViewById(R.id.login_email);
        this.passEdit = (EditText) findViewById(R.id.login_pass);

        TextView textView = (TextView) findViewById(R.id.login_register);
        this.registerText = textView;
        textView.setOnClickListener(this.navListener);
        TextView textView2 = (TextView) findViewById(R.id.login_forget_password);
        this.forgetPasswordText = textView2;
        textView2.setOnClickListener(this.navListener);
        this.rememberPassCheck = (CheckBox) findViewById(R.id.cb_rem_pass);
        this.autoLoginCheck = (CheckBox) findViewById(R.id.cb_auto_login);
    }

    public void onActivityResult(int i, int i2, Intent intent) {
        Log.i("LoginActivity", "** onActivityResult **, requestCode " + i + " resultCode " + i2);
        // Only request code 16 with RESULT_OK (-1) is handled. The result's "EMAIL" and "PASS"
        // extras replace the fields' text, and then both the remember-password and auto-login
        // boxes are checked.
        if (i == 16 && i2 == -1) {
            String stringExtra = intent.getStringExtra("EMAIL");
            String stringExtra2 = intent.getStringExtra("PASS");
            this.emailEdit.setText(stringExtra);
            this.passEdit.setText(stringExtra2);
            this.rememberPassCheck.setChecked(true);
            this.autoLoginCheck.setChecked(true);
        }
    }

    public void onCreate(Bundle bundle) {
        // The full-screen flag is set before super.onCreate; the keep-screen-on flag after it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(bundle);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.login_activity);
        instance = this;
        getIntent();
        initViews();
    }

    protected void onDestroy() {
        super.onDestroy();
    }
}
