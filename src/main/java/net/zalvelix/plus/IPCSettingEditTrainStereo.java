/*
 * Lets the user train, replay, rename and delete the stereo buttons of one stored smart device
 * over the live connection in ActivityLiveView_v3.currentDevice2. onCreate picks the device from
 * IPCSettingRemoteCtrl.smartDevices, registers this activity as a data listener and asks for the
 * device's button list with ioctl 118. Replies reach onDataReceived, are posted to messageHandler
 * and are handled there by reply type. A tapped button is mapped to a code and looked up in
 * device.entries, then either trained with ioctl 152 or, once marked trained, replayed with ioctl
 * 155. Save and delete send ioctl 136 or 134 and close the screen after a one-second delay.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import protocol.BufferRecord;
import protocol.CardRecord2;
import protocol.CounterRecord;
import protocol.IntEncoder2;
import protocol.RangeHeader;

/**
 * Implements DataCallback so the live connection can hand it raw replies. The listener is added in
 * registerCallback and removed in unregisterCallback, which runs on leaving, on send errors and in
 * onDestroy.
 */
public class IPCSettingEditTrainStereo extends Activity implements DataCallback {
    /**
     * Fourteen image buttons, one per stereo function. bindViews gives each the same
     * stereoClickListener, which tells them apart by view id.
     */
    ImageButton powerButton;
    ImageButton effectButton;
    ImageButton surroundButton;
    ImageButton muteButton;
    ImageButton playButton;
    ImageButton prevButton;
    ImageButton nextButton;
    ImageButton volumeUpButton;
    ImageButton volumeDownButton;
    ImageButton bassUpButton;
    ImageButton bassDownButton;
    ImageButton stereoMode1Button;
    ImageButton stereoMode2Button;
    ImageButton stereoMode3Button;
    private Button closeButton = null;
    private Button saveButton = null;
    private Button backButton = null;
    private Button deleteButton = null;

    private EditText remoteNameText = null;
    /**
     * The remote being edited, taken by index from IPCSettingRemoteCtrl.smartDevices, and null
     * when no index was passed. Reply 119 rebuilds its entries list and save changes its label.
     */
    private CardRecord2 device = null;
    /**
     * Entry whose length equals keyCode, found on the last tap; null when that tap found no match.
     */
    private BufferRecord selectedTrainEntry;
    /**
     * Code of the last tapped button, read later by the dialog callbacks. A second tap before a
     * dialog choice replaces it.
     */
    private int keyCode;
    /**
     * Shared by the save and delete paths; their worker threads dismiss it.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Built while the activity is constructed, so it runs on that thread's looper and may touch
     * views and dialogs. msg.what carries the reply type, and the payload arrives as the "data"
     * byte array, which is null when none was sent.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            Bundle data = msg.getData();
            byte[] recv = null;
            if (data != null) {
                recv = data.getByteArray("data");
            }
            switch (msg.what) {
                // Reply to sendTrainRequest (ioctl 152). A non-zero fifth field is a failure code
                // shown to the user. Otherwise, if first is this device's serial, the entry whose
                // length equals third is marked trained. A reply for another serial is dropped
                // with no dialog.
                case 153: {
                    CounterRecord response = new CounterRecord(recv, 0);
                    if (response.fifth != 0) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(IPCSettingEditTrainStereo.this);
                        dialog.setMessage(getString(R.string.txt_train_button_failed) + " ret " + response.fifth);
                        dialog.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        dialog.show();
                        break;
                    }
                    if (response.first == device.getSerial()) {
                        Iterator<BufferRecord> it = device.entries.iterator();
                        while (it.hasNext()) {
                            BufferRecord entry = it.next();
                            if (entry.length == response.third) {
                                // type 1 is what stereoClickListener reads as already trained, so
                                // later taps on this button get the play-or-retrain dialog.
                                entry.type = 1;
                                break;
                            }
                        }
                        AlertDialog.Builder dialog2 = new AlertDialog.Builder(IPCSettingEditTrainStereo.this);
                        dialog2.setMessage(R.string.txt_train_button_ok);
                        dialog2.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        dialog2.show();
                        break;
                    }
                    break;
                }
                // Reply to the list request from onCreate (ioctl 118). The old list is dropped
                // first, so on a count outside 1..100 device.entries stays null and every stereo
                // tap returns early. On a parse error the list holds at most the records read
                // before it.
                case 119:
                    if (device != null) {
                        if (device.entries != null) {
                            Iterator<BufferRecord> it2 = device.entries.iterator();
                            while (it2.hasNext()) {
                                it2.next();
                            }
                            device.entries.clear();
                            device.entries = null;
                        }
                        try {
                            RangeHeader rh = new RangeHeader(recv);
                            // getRangeEnd is taken as the number of records, and only 1 to 100 is
                            // accepted.
                            int recordCount = rh.getRangeEnd();
                            if (recordCount != 0 && recordCount <= 100) {
                                device.entries = new ArrayList<>();
                                // 40-byte records follow a 12-byte header
                                for (int i = 0; i < recordCount; i++) {
                                    // Record i starts at byte 12 + 40*i: with 3 records they start
                                    // at 12, 52 and 92, and the last ends at byte 131.
                                    device.entries.add(new BufferRecord(recv, i * 40 + 12));
                                }
                                break;
                            } else {
                                // Returning here skips super.handleMessage, which every other path
                                // reaches.
                                return;
                            }
                        } catch (Exception e) {
                            System.out.println("Exception: " + e);
                            break;
                        }
                    }
                    break;
                // Reply type 101 opens IOS_Dialog and stops listening but leaves this screen open.
                // The send failures in onCreate, sendStereoCommand and sendTrainRequest also call
                // finish.
                case 101:
                    IPCSettingEditTrainStereo.this.startActivity(new Intent(IPCSettingEditTrainStereo.this, IOS_Dialog.class));
                    unregisterCallback();
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Handles all fourteen stereo buttons. It needs device, the live connection and a loaded entry
     * list; while device.entries is null every tap is ignored. A tap clicks and vibrates for 150
     * ms, then the button's code picks the entry to act on.
     */
    private View.OnClickListener stereoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (device == null || ActivityLiveView_v3.currentDevice2 == null || device.entries == null) {
                return;
            }
            Integer buttonIndex = (Integer) view.getTag();
            view.playSoundEffect(SoundEffectConstants.CLICK);
            Vibrator VibratorService = (Vibrator) getApplication().getSystemService("vibrator");
            VibratorService.vibrate(150);
            // Cleared before the search so that a tap matching nothing cannot reuse an entry from
            // an earlier tap.
            selectedTrainEntry = null;
            keyCode = toStereoCode(view.getId());
            Iterator<BufferRecord> it = device.entries.iterator();
            while (it.hasNext()) {
                BufferRecord entry = it.next();
                // Entries are matched on length against the button code. Vol+ gives 3 and selects
                // the entry with length 3, and a button the device did not list is ignored.
                if (entry.length == keyCode) {
                    selectedTrainEntry = entry;
                    break;
                }
            }
            if (selectedTrainEntry == null) {
                return;
            }
            // A trained button offers Play (ioctl 155 via sendStereoCommand), Train again (ioctl
            // 152) or Cancel; an untrained one offers only training.
            if (selectedTrainEntry.type == 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingEditTrainStereo.this);
                builder.setTitle(getText(R.string.txt_train_button_title));
                builder.setMessage(R.string.txt_train_button_trained);
                builder.setNegativeButton(getText(R.string.txt_train_button_play), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendStereoCommand(keyCode);
                    }
                });
                builder.setNeutralButton(getText(R.string.txt_train_button_again), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendTrainRequest(keyCode);
                    }
                });
                builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
                return;
            }
            AlertDialog.Builder dialog = new AlertDialog.Builder(IPCSettingEditTrainStereo.this);
            dialog.setTitle(getText(R.string.txt_train_button_title));
            dialog.setMessage(R.string.txt_train_button);
            dialog.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    sendTrainRequest(keyCode);
                }
            });
            dialog.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                }
            });
            dialog.create().show();
        }
    };
    /**
     * Handles back, close, delete and save by view id.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Back and close both stop listening and finish. Neither sends anything nor keeps
                // a typed name.
                case R.id.yc_btn_back:
                    IPCSettingEditTrainStereo.this.unregisterCallback();
                    IPCSettingEditTrainStereo.this.finish();
                    break;
                case R.id.yc_btn_close:
                    IPCSettingEditTrainStereo.this.unregisterCallback();
                    IPCSettingEditTrainStereo.this.finish();
                    break;
                // Asks for confirmation naming the device label. tmpBuf keeps the same record for
                // the Yes callback.
                case R.id.yc_btn_del:
                    if (IPCSettingEditTrainStereo.this.device == null) {
                        return;
                    }
                    final CardRecord2 tmpBuf = IPCSettingEditTrainStereo.this.device;
                    StringBuffer sbMsg = new StringBuffer().append(IPCSettingEditTrainStereo.this.getText(R.string.tips_del2)).append(" '").append(tmpBuf.getLabel()).append(
                            "' ?");
                    new AlertDialog.Builder(IPCSettingEditTrainStereo.this).setTitle(
                            IPCSettingEditTrainStereo.this.getText(R.string.tips_del1)).setMessage(sbMsg.toString()).setNegativeButton(IPCSettingEditTrainStereo.this.getText(R.string.btn_yes),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The progress dialog and a one-second timer thread start
                                    // before the delete is sent, so the screen closes about a
                                    // second later whether or not the send succeeds.
                                    progressDialog = ProgressDialog.show(IPCSettingEditTrainStereo.this, null, getString(R.string.del_remote_tip));
                                    new Thread() {

                                        @Override
                                        public void run() {
                                            try {
                                                Thread.sleep(1000L);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            } finally {
                                                progressDialog.dismiss();
                                                IPCSettingEditTrainStereo.this.finish();
                                            }
                                        }
                                    }.start();
                                    if (ActivityLiveView_v3.currentDevice2 != null) {
                                        // The delete payload is 8 bytes: the serial bytes from
                                        // ByteConverter.intToBytes at the start and zeros after.
                                        byte[] data = new byte[8];
                                        Arrays.fill(data, (byte) 0);
                                        byte[] tmp = ByteConverter.intToBytes(tmpBuf.getSerial());
                                        System.arraycopy(tmp, 0, data, 0, tmp.length);
                                        // Ioctl 134 carries the serial. A negative return opens
                                        // IOS_Dialog and stops listening, while the timer still
                                        // finishes the screen.
                                        if (ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(134, data, data.length) < 0) {
                                            IPCSettingEditTrainStereo.this.startActivity(new Intent(IPCSettingEditTrainStereo.this, IOS_Dialog.class));
                                            IPCSettingEditTrainStereo.this.unregisterCallback();
                                        }
                                        Intent changeIntent = new Intent();
                                        // -1 is Activity.RESULT_OK and is set whenever a
                                        // connection exists, even when the send returned a
                                        // negative value.
                                        IPCSettingEditTrainStereo.this.setResult(-1, changeIntent);
                                    }
                                }
                            }).setPositiveButton(IPCSettingEditTrainStereo.this.getText(R.string.btn_no),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                    break;
                case R.id.yc_btn_save:
                    // A blank name keeps the old label and shows no progress dialog. The trim only
                    // decides whether the name is blank; the stored text is untrimmed.
                    if (!"".equals(remoteNameText.getText().toString().trim())) {
                        IPCSettingEditTrainStereo.this.device.setLabel(remoteNameText.getText().toString());
                        progressDialog = ProgressDialog.show(IPCSettingEditTrainStereo.this, null, getString(R.string.settings_saving));
                    } else {
                        IPCSettingEditTrainStereo.this.device.setLabel(IPCSettingEditTrainStereo.this.device.getLabel());
                    }
                    // The screen finishes about one second later regardless of the send result.
                    new Thread() {

                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000L);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                IPCSettingEditTrainStereo.this.finish();
                            }
                        }
                    }.start();
                    // Ioctl 136 sends device.toBytes() after the label change above; a negative
                    // return opens IOS_Dialog and stops listening.
                    if (device != null && ActivityLiveView_v3.currentDevice2 != null) {
                        byte[] data = IPCSettingEditTrainStereo.this.device.toBytes();
                        if (ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(136, data, data.length) < 0) {
                            IPCSettingEditTrainStereo.this.startActivity(new Intent(IPCSettingEditTrainStereo.this, IOS_Dialog.class));
                            IPCSettingEditTrainStereo.this.unregisterCallback();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * The order matters: the device is read before bindViews, which fills the name field from its
     * label. The listener is registered before ioctl 118 so that its reply 119 reaches the
     * handler. The request payload is the serial from IntEncoder2. A negative send result opens
     * IOS_Dialog and closes the screen, and with no device or no connection nothing is requested.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen stays on while the user trains buttons.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.ipc_setting_edit_stereo);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.device = null;
        this.readDeviceFromIntent();
        this.bindViews();
        this.registerCallback();
        if (this.device != null) {
            byte[] buf = IntEncoder2.intToBytes(this.device.getSerial());
            if (ActivityLiveView_v3.currentDevice2 != null && ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(118, buf, buf.length) < 0) {
                this.startActivity(new Intent(this, IOS_Dialog.class));
                this.unregisterCallback();
                this.finish();
            }
        }
    }

    /**
     * Stops listening so the connection no longer posts to this activity's handler once it is
     * gone.
     */
    protected void onDestroy() {
        this.unregisterCallback();
        super.onDestroy();
    }

    @Override
    public void onDataReceived(int errorCode, Object obj, byte[] data) {
        Message msg = this.messageHandler.obtainMessage();
        msg.what = errorCode;
        msg.obj = obj;
        if (data != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            msg.setData(bundle);
        }
        this.messageHandler.sendMessage(msg);
    }

    /**
     * Index -1 is the default when the extra is missing, and any negative index leaves device
     * null. A non-negative index must lie within smartDevices. The array element itself is used,
     * so edits to device change that shared entry.
     */
    protected void readDeviceFromIntent() {
        int pos = this.getIntent().getIntExtra("intent_smartdevice_index", -1);
        if (pos >= 0) {
            this.device = IPCSettingRemoteCtrl.smartDevices[pos];
        }
    }

    /**
     * Maps a view id to the code that is matched against entry length and sent in requests. The
     * codes do not follow the layout order: surround is 15 and mute is 2, and 8 to 11 are never
     * returned. Unknown ids give -1.
     */
    private int toStereoCode(int id) {
        switch (id) {
            case R.id.img_ste_power:
                return 0;
            case R.id.img_ste_effect:
                return 1;
            case R.id.img_ste_surround:
                return 15;
            case R.id.img_ste_mute:
                return 2;
            case R.id.img_ste_prev:
                return 16;
            case R.id.img_ste_next:
                return 17;
            case R.id.img_ste_play:
                return 7;
            case R.id.img_ste_vol_inc:
                return 3;
            case R.id.img_ste_vol_dec:
                return 4;
            case R.id.img_ste_bass_inc:
                return 5;
            case R.id.img_ste_bass_dec:
                return 6;
            case R.id.img_ste_1:
                return 12;
            case R.id.img_ste_2:
                return 13;
            case R.id.img_ste_3:
                return 14;
            default:
                return -1;
        }
    }

    /**
     * The ioctl 155 payload is 24 bytes: the serial and then the code twice, each written as 4
     * bytes from intToLeBytes, followed by 12 zero bytes. For Vol+ the code 3 fills bytes 4 to 7
     * and 8 to 11.
     */
    private void sendStereoCommand(int code) {
        if (this.device == null) {
            return;
        }
        ByteArrayOutputStream bostream = new ByteArrayOutputStream();
        byte[] tmp = new byte[]{0};
        bostream.write(ActivityMain.intToLeBytes(this.device.getSerial()), 0, 4);
        bostream.write(ActivityMain.intToLeBytes(code), 0, 4);
        bostream.write(ActivityMain.intToLeBytes(code), 0, 4);
        for (int i = 0; i < 12; ++i) {
            bostream.write(tmp, 0, 1);
        }
        if (ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(155, bostream.toByteArray(), bostream.toByteArray().length) < 0) {
            this.startActivity(new Intent(this, IOS_Dialog.class));
            this.unregisterCallback();
            this.finish();
        }
    }

    /**
     * Builds a CounterRecord with the serial in first and the button code in third. Reply 153
     * carries these fields back, and the handler uses them to find the entry to mark trained. A
     * negative send result opens IOS_Dialog and closes the screen.
     */
    private void sendTrainRequest(int code) {
        if (this.device == null) {
            return;
        }
        CounterRecord req = new CounterRecord();
        req.first = this.device.getSerial();
        req.third = code;
        byte[] bytes = req.toBytes();
        if (ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(152, bytes, bytes.length) < 0) {
            this.startActivity(new Intent(this, IOS_Dialog.class));
            this.unregisterCallback();
            this.finish();
        }
    }

    /**
     * Wires the four action buttons to actionClickListener and the fourteen stereo buttons to
     * stereoClickListener, and fills the name field from device, which must already be set.
     */
    protected void bindViews() {
        this.backButton = (Button) this.findViewById(R.id.yc_btn_back);
        this.backButton.setOnClickListener(this.actionClickListener);
        this.closeButton = (Button) this.findViewById(R.id.yc_btn_close);
        this.saveButton = (Button) this.findViewById(R.id.yc_btn_save);
        this.closeButton.setOnClickListener(this.actionClickListener);
        this.saveButton.setOnClickListener(this.actionClickListener);
        this.remoteNameText = (EditText) this.findViewById(R.id.remote_text);
        this.deleteButton = (Button) this.findViewById(R.id.yc_btn_del);
        this.deleteButton.setOnClickListener(this.actionClickListener);
        this.remoteNameText.setText(this.device.getLabel());
        this.powerButton = (ImageButton) findViewById(R.id.img_ste_power);
        this.effectButton = (ImageButton) findViewById(R.id.img_ste_effect);
        this.surroundButton = (ImageButton) findViewById(R.id.img_ste_surround);
        this.muteButton = (ImageButton) findViewById(R.id.img_ste_mute);
        this.prevButton = (ImageButton) findViewById(R.id.img_ste_prev);
        this.playButton = (ImageButton) findViewById(R.id.img_ste_play);
        this.nextButton = (ImageButton) findViewById(R.id.img_ste_next);
        this.volumeUpButton = (ImageButton) findViewById(R.id.img_ste_vol_inc);
        this.volumeDownButton = (ImageButton) findViewById(R.id.img_ste_vol_dec);
        this.bassUpButton = (ImageButton) findViewById(R.id.img_ste_bass_inc);
        this.bassDownButton = (ImageButton) findViewById(R.id.img_ste_bass_dec);
        this.stereoMode1Button = (ImageButton) findViewById(R.id.img_ste_1);
        this.stereoMode2Button = (ImageButton) findViewById(R.id.img_ste_2);
        this.stereoMode3Button = (ImageButton) findViewById(R.id.img_ste_3);
        this.powerButton.setOnClickListener(this.stereoClickListener);
        this.effectButton.setOnClickListener(this.stereoClickListener);
        this.surroundButton.setOnClickListener(this.stereoClickListener);
        this.muteButton.setOnClickListener(this.stereoClickListener);
        this.playButton.setOnClickListener(this.stereoClickListener);
        this.prevButton.setOnClickListener(this.stereoClickListener);
        this.nextButton.setOnClickListener(this.stereoClickListener);
        this.volumeUpButton.setOnClickListener(this.stereoClickListener);
        this.volumeDownButton.setOnClickListener(this.stereoClickListener);
        this.bassUpButton.setOnClickListener(this.stereoClickListener);
        this.bassDownButton.setOnClickListener(this.stereoClickListener);
        this.stereoMode1Button.setOnClickListener(this.stereoClickListener);
        this.stereoMode2Button.setOnClickListener(this.stereoClickListener);
        this.stereoMode3Button.setOnClickListener(this.stereoClickListener);
    }

    /**
     * Does nothing without a live connection, and then no replies reach this activity.
     */
    protected void registerCallback() {
        if (ActivityLiveView_v3.currentDevice2 == null) {
            return;
        }
        ActivityLiveView_v3.currentDevice2.addDataListener(this);
    }

    /**
     * Called from several exits (back, close, send failures, reply 101, onDestroy), so it may run
     * more than once for the same activity.
     */
    protected void unregisterCallback() {
        if (ActivityLiveView_v3.currentDevice2 == null) {
            return;
        }
        ActivityLiveView_v3.currentDevice2.removeDataListener(this);
    }
}
