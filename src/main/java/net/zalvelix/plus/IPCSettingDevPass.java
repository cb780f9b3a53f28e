/*
 * Lets the user change the password of the currently selected camera device. The save button
 * checks the three fields, packs the old and new passwords into a 64-byte buffer and sends it as
 * command 21 to ActivityLiveView_v3.currentDevice2. The device session reports back through
 * onDataReceived, which passes each reply to the handler so the UI work runs on the activity's
 * looper. On a reply with id 22 and a zero status byte, the new password is stored on the device
 * object and written to CameraDatabase. The activity registers itself as a data listener in
 * onCreate and removes itself when the back button or back key is used and in onDestroy.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

public class IPCSettingDevPass extends Activity implements DataCallback {
    private TextView oldPasswordView;
    private TextView newPasswordView;
    private TextView confirmPasswordView;
    private Button saveButton;
    private CheckBox showPasswordBox;
    private String oldPassword;
    private String newPassword;
    private String confirmPassword;
    /**
     * Holds the new password from the moment it is sent until the id 22 reply arrives, and is
     * saved only if that reply reports success.
     */
    private String devPassword = "";
    private boolean unlocked = false;
    private Button okButton;
    private TextView titleView;
    private TextView messageView;
    public Dialog verifyDialog;
    int maxAttempts = 3;
    TextView backButton;

    public IPCSettingDevPass() {
        this.oldPassword = "";
        this.newPassword = "";
        this.confirmPassword = "";
    }

    /**
     * Created with no looper argument, so it is bound to the looper of the thread that builds the
     * activity; every device reply is handled there, whatever thread delivered it.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            Bundle bundle = msg.getData();
            byte[] data = null;
            if (bundle != null) {
                data = bundle.getByteArray("data");
            }
            switch (msg.what) {
                // Reply to the password-change command; it is ignored when the reply carried no
                // bytes or the current device is gone.
                case 22:
                    if (data != null && ActivityLiveView_v3.currentDevice2 != null) {
                        System.out.println("====ActivitySettingAdvanced, recvMsg, data[0]=" + data[0]);
                        // password changed
                        if (data[0] == 0) {
                            ActivityLiveView_v3.currentDevice2.password = devPassword;
                            ContentValues value = new ContentValues();
                            value.put("view_pwd", CameraDatabase.encodeName(devPassword));
                            try {
                                // The database row is found by the device's userId narrowed to
                                // int; a failed update is only logged, and the success dialog is
                                // still shown.
                                CameraDatabase.updateCameraById(IPCSettingDevPass.this, value, (int) ActivityLiveView_v3.currentDevice2.userId);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            buildAlertDialog(IPCSettingDevPass.this.getResources().getString(R.string.tips), IPCSettingDevPass.this.getResources().getString(R.string.tips_new_passwords_ok)).show();
                        }
                        // old password is wrong
                        else {
                            buildAlertDialog(IPCSettingDevPass.this.getResources().getString(R.string.tips), IPCSettingDevPass.this.getResources().getString(R.string.tips_old_password_is_wrong)).show();
                        }
                    }
                    break;
                // Opens the IOS_Dialog screen and stops this screen from receiving further device
                // data.
                case 101:
                    Intent intent = new Intent(IPCSettingDevPass.this, IOS_Dialog.class);
                    startActivity(intent);
                    IPCSettingDevPass.this.closeCurrentItem();
                    break;
                case 2106:
                    MessageUtils.showToast(IPCSettingDevPass.this, IPCSettingDevPass.this.getText(R.string.tips_disconnected_dev).toString());
                    break;
            }
        }
    };

    /**
     * Builds, but does not show, a dialog whose single OK button only dismisses it; callers call
     * show() themselves.
     */
    private AlertDialog buildAlertDialog(String title, String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setMessage(message);

        // set positive button: OK dismisses the dialog
        alert.setPositiveButton((String) (getResources()
                        .getString(R.string.btn_ok)),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                    }
                });
        return alert.create();
    }

    /**
     * A negative selectedDevIndex means no device is selected, so only a toast is shown and
     * nothing is registered.
     */
    protected void openCurrentItem() {
        if (ActivityMain.selectedDevIndex < 0) {
            MessageUtils.showToast(this, getResources().getString(R.string.yc_err_invalid_index));
            return;
        }
        final DeviceSession dev = ActivityMain.devices.get(ActivityMain.selectedDevIndex);
        dev.addDataListener(IPCSettingDevPass.this);// register to receive device data
    }

    /**
     * Only the cb_show box is handled: a null transformation shows the three fields as plain text,
     * and a fresh PasswordTransformationMethod masks them again.
     */
    public void onCheckboxClicked(View v) {
        // Is the view now checked?
        boolean checked = ((CheckBox) v).isChecked();
        switch (v.getId()) {
            case R.id.cb_show:
                if (checked) {
                    oldPasswordView.setTransformationMethod(null);
                    newPasswordView.setTransformationMethod(null);
                    confirmPasswordView.setTransformationMethod(null);
                } else {
                    oldPasswordView.setTransformationMethod(new PasswordTransformationMethod());
                    newPasswordView.setTransformationMethod(new PasswordTransformationMethod());
                    confirmPasswordView.setTransformationMethod(new PasswordTransformationMethod());
                }
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fullscreen flag is set before super.onCreate and setContentView so the first layout
        // already uses the full window.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_password);
        getIntent();

        backButton = (TextView) this.findViewById(R.id.btn_back);
        backButton
                .setTypeface(ActivityMain.typeface);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Like the hardware back key, the back button stops the device callbacks first.
                closeCurrentItem();
                finish();
            }
        });

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .create();
        dialog.setTitle(R.string.dialog_ModifyDevPasswd);
        dialog.setIcon(android.R.drawable.ic_menu_more);
        View view = dialog.getLayoutInflater().inflate(R.layout.modify_dev_passwd, null);
        dialog.setView(view);

        // One reusable dialog reports every validation error; each check sets its title and
        // message before showing it.
        verifyDialog  = new Dialog(this, R.style.other_verify_diaog);
        verifyDialog.setContentView(R.layout.other_dialog);
        okButton = (Button) verifyDialog.findViewById(R.id.btn_sent);
        okButton.setText(this.getResources().getString(R.string.ok));
        titleView = (TextView) verifyDialog.findViewById(R.id.other_open_scope);
        messageView = (TextView) verifyDialog.findViewById(R.id.other_open_scope_msg);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                verifyDialog.dismiss();
            }
        });

        oldPasswordView = (EditText) this.findViewById(R.id.edtOldPassword);
        oldPasswordView.setTransformationMethod(new PasswordTransformationMethod());
        newPasswordView = (EditText) this.findViewById(R.id.edtNewPassword);
        newPasswordView.setTransformationMethod(new PasswordTransformationMethod());
        confirmPasswordView = (EditText) this.findViewById(R.id.edtConfirmPassword);
        confirmPasswordView.setTransformationMethod(new PasswordTransformationMethod());

        saveButton = (Button) this.findViewById(R.id.yc_btnOK);
        saveButton.setText(this.getResources().getString(R.string.txt_btn_save));
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The fields are read again on every press, so whatever the user last typed is
                // validated and sent.
                oldPassword = oldPasswordView.getText().toString();
                newPassword = newPasswordView.getText().toString();
                confirmPassword = confirmPasswordView.getText().toString();
                // All fields must be filled in
                if (oldPassword.length() != 0 && newPassword.length() != 0 && confirmPassword.length() != 0) {
                    // The limit counts characters, not bytes: "abc" (3) and "abcdefghi" (9) are
                    // rejected, while "abcd" and "abcdefgh" pass.
                    if (newPassword.length() < 4 || newPassword.length() > 8) {
                        titleView.setText(IPCSettingDevPass.this.getResources().getString(R.string.tips));
                        messageView.setText(IPCSettingDevPass.this.getResources().getString(R.string.change_device_passowrd_note));
                        verifyDialog.show();
                        return;
                    }
                    // The confirmation must match the new password exactly, case included.
                    if (!(newPassword.equals(confirmPassword))) {
                        titleView.setText(IPCSettingDevPass.this.getResources().getString(R.string.tips));
                        messageView.setText(IPCSettingDevPass.this.getResources().getString(R.string.tips_new_passwords_do_not_match));
                        verifyDialog.show();
                        return;
                    }
                    // Send old password (offset 0) and new password (offset 32) to the device
                    if (ActivityLiveView_v3.currentDevice2 != null) {
                        // The buffer starts zero-filled, so each password shorter than its 32-byte
                        // half is followed by zero bytes. For example, old "abcd" fills bytes 0 to
                        // 3 and new "12345" fills bytes 32 to 36, and the rest stay 0.
                        byte[] pass = new byte[64];
                        Arrays.fill(pass, (byte) 0);
                        byte[] oldPwdbytes = oldPassword.getBytes();
                        // The old password is cut to at most 32 bytes of the platform default
                        // encoding, so a 40-byte value keeps only its first 32 bytes and has no
                        // zero after it.
                        System.arraycopy(oldPwdbytes, 0, pass, 0, Math.min(oldPwdbytes.length, 32));
                        oldPwdbytes = newPassword.getBytes();
                        // The new password is copied at offset 32 using its full byte length.
                        System.arraycopy(oldPwdbytes, 0, pass, 32, oldPwdbytes.length);

                        ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(21, pass, 64);
                        // The pending password is remembered only when a request was actually
                        // sent; with no current device, nothing is sent and no message is shown.
                        devPassword = newPassword;
                    }
                } else {
                    titleView.setText(IPCSettingDevPass.this.getResources().getString(R.string.tips));
                    messageView.setText(IPCSettingDevPass.this.getResources().getString(R.string.tips_all_field_can_not_empty));
                    verifyDialog.show();
                }
            }
        });
        this.showPasswordBox = (CheckBox) this.findViewById(R.id.cb_show);
        this.openCurrentItem();
    }

    @Override
    protected void onDestroy() {
        // Detaching here stops the device session from delivering replies to an activity that is
        // being destroyed.
        closeCurrentItem();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key detaches the listener; super.onKeyDown then handles the key as usual,
        // which finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeCurrentItem();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDataReceived(int id, Object from, byte[] data) {
        // The reply id becomes msg.what and the sender becomes msg.obj, and the bytes go into the
        // bundle under "data". A null payload adds no bundle, so the handler sees data as null.
        android.os.Message msg = handler.obtainMessage();
        msg.what = id;
        msg.obj = from;
        if (data != null) {
            Bundle b = new Bundle();
            b.putByteArray("data", data);
            msg.setData(b);
        }
        handler.sendMessage(msg);
    }

    /**
     * This must use the same index check and device list as openCurrentItem, so it removes the
     * listener from the device that openCurrentItem registered on.
     */
    protected void closeCurrentItem() {
        if (ActivityMain.selectedDevIndex < 0) {
            MessageUtils.showToast(this, getResources().getString(R.string.yc_err_invalid_index));

            return;
        }
        final DeviceSession dev = ActivityMain.devices.get(ActivityMain.selectedDevIndex);
        dev.removeDataListener(IPCSettingDevPass.this);
    }
}
