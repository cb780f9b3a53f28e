/*
 * Edits one card record of the current device. loadDeviceFromIntent picks the record from
 * ActivityLiveView_v3.currentDevice2.pollChannels by the serial passed in the intent, and
 * initViews shows its label and a mapped type name. Save validates the trimmed name, then on a new
 * thread writes the label into the record and sends the serialised record with command 136 to the
 * device at ActivityMain.selectedDevIndex. Delete sends the serial with command 134 through
 * currentDevice2, drops matching entries from ActivityMain.pendingMessages and returns the record
 * with action "delete". Both threads wait one second, dismiss the shared progress dialog and
 * finish.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Iterator;

import protocol.CardRecord2;

public class IPCSettingVoiceRecogEdit extends Activity implements View.OnClickListener {

    /**
     * The record every handler works on. It is the same object that sits in pollChannels, so
     * setLabel in saveDeviceSettings changes that list entry too.
     */
    public CardRecord2 cardRecord = null;

    private TextView backText;
    private Button closeButton;
    private Button saveButton;
    private Button deleteButton;
    private EditText deviceNameEdit;
    private TextView deviceTypeText;
    /**
     * Created in onClick just before a worker thread starts; the thread reads it back through
     * getProgressDialog to dismiss it.
     */
    private ProgressDialog progressDialog = null;

    /**
     * The anonymous Thread subclasses in onClick use these static accessors to reach this
     * instance's private state.
     */
    static ProgressDialog getProgressDialog(IPCSettingVoiceRecogEdit edit) {
        return edit.progressDialog;
    }

    /**
     * Returns the result of saveDeviceSettings; the save thread calls it and drops the value.
     */
    static boolean saveDevice(IPCSettingVoiceRecogEdit edit) {
        return edit.saveDeviceSettings();
    }

    /**
     * Checks the trimmed name. Over 32 characters shows an alert and fails. Empty shows an alert,
     * puts the record's current label back into the field and fails. A length from 1 to 32 passes.
     * For example "   " trims to length 0 and is replaced by the label, while "  Hall  " trims to
     * 4 and passes.
     */
    private boolean validateName() {
        if (this.deviceNameEdit.getText().toString().trim().length() > 32) {
            showAlert(getResources().getString(R.string.dev_name_too_long));
            return false;
        } else if (this.deviceNameEdit.getText().toString().trim().length() != 0) {
            return true;
        } else {
            showAlert(getResources().getString(R.string.dev_name_cannot_be_null));
            this.deviceNameEdit.setText(this.cardRecord.getLabel());
            return false;
        }
    }

    /**
     * Matches the "intent_device_id" extra against the serials of the voice cards VoiceListPanel
     * lists (pollChannels); with no extra (-1) or no match, cardRecord stays null and initViews
     * fails on it.
     */
    private void loadDeviceFromIntent() {
        int i = getIntent().getIntExtra("intent_device_id", -1);
        if (i < 0) {
            return;
        }
        Iterator<CardRecord2> it = ActivityLiveView_v3.currentDevice2.pollChannels.iterator();
        while (it.hasNext()) {
            CardRecord2 record = it.next();
            if (record.getSerial() == i) {
                this.cardRecord = record;
                return;
            }
        }
    }

    /**
     * Binds back, close, save and delete to this activity's onClick, and fills the name and type
     * fields from cardRecord.
     */
    private void initViews() {
        TextView textView = (TextView) findViewById(R.id.yc_btn_back);
        this.backText = textView;
        textView.setOnClickListener(this);
        Button button = (Button) findViewById(R.id.yc_btn_close);
        this.closeButton = button;
        button.setOnClickListener(this);
        Button button2 = (Button) findViewById(R.id.yc_btn_save);
        this.saveButton = button2;
        button2.setOnClickListener(this);
        Button button3 = (Button) findViewById(R.id.yc_btn_del);
        this.deleteButton = button3;
        button3.setOnClickListener(this);
        EditText editText = (EditText) findViewById(R.id.device_name_edit);
        this.deviceNameEdit = editText;
        editText.setText(this.cardRecord.getLabel());
        TextView textView2 = (TextView) findViewById(R.id.device_type);
        this.deviceTypeText = textView2;
        // The type text is the record's data block decoded with the platform default charset,
        // trimmed and mapped through DevCodeMapper.
        textView2.setText(DevCodeMapper.get(new String(this.cardRecord.getDataBlock()).trim()));
    }

    /**
     * Shows str as the dialog title with one OK button whose handler does nothing, so OK only
     * closes the dialog.
     */
    private void showAlert(String str) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(str.toString());
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.create().show();
    }

    /**
     * A negative selectedDevIndex stops here with a toast before anything changes. Otherwise the
     * trimmed name is stored in cardRecord before toBytes runs, so the bytes sent carry the new
     * label. The label stays changed even when the send fails.
     */
    private boolean saveDeviceSettings() {
        if (ActivityMain.selectedDevIndex < 0) {
            MessageUtils.showToast(this, getResources().getString(R.string.yc_err_invalid_index));
            return false;
        }
        this.cardRecord.setLabel(this.deviceNameEdit.getText().toString().trim());
        byte[] c = this.cardRecord.toBytes();
        // A negative return from sendIoCtrlRaw counts as failure; zero or more counts as success.
        if (ActivityMain.devices.get(ActivityMain.selectedDevIndex).sendIoCtrlRaw(136, c, c.length) >= 0) {
            return true;
        }
        return false;
    }

    public void onClick(View view) {
        Thread thread;
        switch (view.getId()) {
            // Back and close both end with result code 0 (RESULT_CANCELED) and no extras.
            case R.id.yc_btn_back:
                Intent intent = new Intent();
                setResult(0, intent);
                finish();
                return;
            case R.id.yc_btn_close:
                Intent intent2 = new Intent();
                setResult(0, intent2);
                finish();
                return;
            case R.id.yc_btn_del:
                // The dialog is shown first. The sending and list changes then run on a new thread
                // after a one-second sleep.
                this.progressDialog = ProgressDialog.show(this, null, getString(R.string.device_deleting));
                thread = new Thread() {
                    public void run() {
                        // The result code stays 1 unless sending command 134 returns a negative
                        // value, which makes it 0.
                        int i = 1;
                        try {
                            Thread.sleep(1000L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // This is an 8-byte zeroed payload. The serial's bytes from
                            // ByteConverter.intToBytes are copied to its start, and the remaining
                            // bytes stay zero.
                            byte[] bytes = new byte[8];
                            Arrays.fill(bytes, (byte) 0);
                            byte[] bytes2 = ByteConverter.intToBytes(IPCSettingVoiceRecogEdit.this.cardRecord.getSerial());
                            byte[] channel = IPCSettingVoiceRecogEdit.this.cardRecord.getDataB();
                            Iterator<CardRecord2> pendingMessageIter;
                            CardRecord2 rec;
                            // If any of the first three getDataB bytes is non-zero, every pending
                            // message whose first three bytes equal them is removed through the
                            // iterator. If all three are zero, only the first pending message with
                            // the same serial is removed.
                            if (channel[0] != 0 || channel[1] != 0 || channel[2] != 0) {
                                pendingMessageIter = ActivityMain.pendingMessages.iterator();
                                while (pendingMessageIter.hasNext()) {
                                    byte[] recChannel = pendingMessageIter.next().getDataB();
                                    if (channel[0] == recChannel[0] && channel[1] == recChannel[1] && channel[2] == recChannel[2]) {
                                        pendingMessageIter.remove();
                                    }
                                }
                            } else {
                                pendingMessageIter = ActivityMain.pendingMessages.iterator();
                                while (pendingMessageIter.hasNext()) {
                                    rec = pendingMessageIter.next();
                                    if (rec.getSerial() == IPCSettingVoiceRecogEdit.this.cardRecord.getSerial()) {
                                        // This removes through the list rather than the iterator,
                                        // and the break ends the loop right after, so the iterator
                                        // is never advanced past that change.
                                        ActivityMain.pendingMessages.remove(rec);
                                        break;
                                    }
                                }
                            }
                            System.arraycopy(bytes2, 0, bytes, 0, bytes2.length);
                            if (ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(134, bytes, 8) < 0) {
                                i = 0;
                            }
                            Intent intent = new Intent();
                            intent.putExtra("intent_smartdevice_object", IPCSettingVoiceRecogEdit.this.cardRecord);
                            intent.putExtra("action", "delete");
                            IPCSettingVoiceRecogEdit.this.setResult(i, intent);
                            IPCSettingVoiceRecogEdit.getProgressDialog(IPCSettingVoiceRecogEdit.this).dismiss();
                            IPCSettingVoiceRecogEdit.this.finish();
                        }
                    }
                };
                thread.start();
                return;
            case R.id.yc_btn_save:
                // An invalid name stops here, before any dialog or thread, so nothing is sent.
                if (!validateName()) {
                    return;
                }
                this.progressDialog = ProgressDialog.show(this, null, getString(R.string.settings_saving));
                thread = new Thread() {
                    public void run() {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // The boolean from saving is dropped and setResult is not called on
                            // this path.
                            IPCSettingVoiceRecogEdit.saveDevice(IPCSettingVoiceRecogEdit.this);
                            IPCSettingVoiceRecogEdit.getProgressDialog(IPCSettingVoiceRecogEdit.this).dismiss();
                            IPCSettingVoiceRecogEdit.this.finish();
                        }
                    }
                };
                thread.start();
                return;
            default:
                return;
        }
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The keyboard stays hidden, and the screen stays on while this screen is shown.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.setting_voice_edit);
        // Must run before initViews, which reads cardRecord.
        loadDeviceFromIntent();
        initViews();
    }
}
