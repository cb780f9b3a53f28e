/*
 * Edits one remote-control entry held by a camera device, and trains or replays its buttons.
 * onCreate takes the entry from IPCSettingRemoteCtrl.smartDevices by an intent index and registers
 * for device data. It then asks the device for the entry's button records with code 118, and the
 * handler fills the record list from reply 119. Tapping a control maps the view id to a command
 * number and matches it to a record. The user can then train it (152, result in reply 153) or play
 * it (155). Save sends the serialized entry (136), delete sends its serial (134), and both finish
 * after a one-second background wait.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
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

import protocol.BufferRecord;
import protocol.CardRecord2;
import protocol.CounterRecord;
import protocol.IntEncoder2;
import protocol.RangeHeader;

/**
 * Implements DataCallback so the shared ActivityLiveView_v3.currentDevice2 can push replies into
 * onDataReceived once registerDeviceListener has added this activity.
 */
public class IPCSettingEditTrainProject extends Activity implements DataCallback {

    private Button btnClose = null;
    private Button btnSave = null;
    private Button btnReturn = null;
    private Button btnDelete = null;
    private EditText remoteText = null;
    /**
     * Refers to the element of IPCSettingRemoteCtrl.smartDevices chosen in loadRemote, so label
     * and record changes made here land in that array object; it stays null when no valid index
     * was passed.
     */
    private CardRecord2 remote = null;

    /**
     * Record matched by the most recent control tap; cleared before each lookup so a tap with no
     * matching record leaves it null.
     */
    private BufferRecord selectedTrain = null;

    private ProgressDialog progressDialog = null;

    // IP CAM Remote Control
    private final static int REMOTE_POWER_ON = 0;
    private final static int REMOTE_POWER_OFF = 1;
    /**
     * Command numbers are compared with BufferRecord.length to find a button's record, and they
     * are the button value sent in train and key commands; buttonToCommand is the only place that
     * maps view ids to them.
     */
    private final static int REMOTE_VOLUME_UP = 16;
    private final static int REMOTE_VOLUME_DOWN = 17;
    private final static int REMOTE_SOURCE = 4;
    private final static int REMOTE_MENU = 9;
    private final static int REMOTE_MUTE = 18;
    private final static int REMOTE_BACK = 15;
    private final static int REMOTE_ZOOM_IN = 7;
    private final static int REMOTE_ZOOM_OUT = 8;
    private final static int REMOTE_PAUSE = 20;
    private final static int REMOTE_AUTO = 19;
    private final static int REMOTE_BRIGHT = 21;
    private final static int REMOTE_DIRECTION_UP = 11;
    private final static int REMOTE_DIRECTION_DOWN = 14;
    private final static int REMOTE_DIRECTION_LEFT = 12;
    private final static int REMOTE_DIRECTION_RIGHT = 13;
    private final static int REMOTE_DIRECTION_OK = 10;

    /**
     * Written on every control tap and read through getCommand only when a dialog button is
     * pressed, so the dialog acts on the value held at that moment.
     */
    private int command;

    ImageButton btnPowerOn;  // power on
    ImageButton btnPowerOff;  // power off
    ImageButton btnSource;
    ImageButton btnMenu;
    ImageButton btnMute;
    ImageButton btnBack;
    ImageButton btnVolumeUp;
    ImageButton btnVolumeDown;

    ImageButton btnZoomIn; // zoom in
    ImageButton btnZoomOut; // zoom out
    ImageButton btnPause; // pause
    ImageButton btnAuto; // auto

    ImageButton btnBright; // brightness

    private Button btnUp; // direction up
    private Button btnDown; // direction down
    private Button btnLeft; // direction left
    private Button btnRight; // direction right
    private Button btnOk; // ok

    /**
     * Shared by every control button; it tells buttons apart by view id, not by the tag read
     * below.
     */
    private View.OnClickListener controlListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Taps do nothing until there is an entry, a device and a record list; the list exists
            // only after reply 119 has been parsed.
            if (getRemote() == null)
                return;

            if (ActivityLiveView_v3.currentDevice2 == null)
                return;

            if (getRemote().entries == null) {
                return;
            }

            Integer cls = (Integer) v.getTag();

            v.playSoundEffect(SoundEffectConstants.CLICK);
            Vibrator phoneVibrator = (Vibrator) getApplication()
                    .getSystemService(Service.VIBRATOR_SERVICE);
            // Gives a 150 ms vibration alongside the click sound as tap feedback.
            phoneVibrator.vibrate(150);

            selectedTrain = null;
            // buttonToCommand gives -1 for an unknown id, and the loop below then finds a record
            // only if one has length -1.
            command = buttonToCommand(v.getId());

            // First record whose length equals the command wins; e.g. volume down gives 17, and
            // the search stops at the first record with length 17.
            for (BufferRecord record : getRemote().entries) {
                if (record.length == command) {
                    selectedTrain = record;
                    break;
                }
            }

            // Buttons without a record in the device's list get no dialog.
            if (selectedTrain == null)
                return;

            AlertDialog.Builder builder = null;
            // Type 1 means trained; reply 153 sets it after a successful training. A trained
            // button offers play (key command), train again, or cancel.
            if (selectedTrain.type == 1) {
                builder = new AlertDialog.Builder(IPCSettingEditTrainProject.this);
                builder.setTitle(getText(R.string.txt_train_button_title));
                builder.setMessage(R.string.txt_train_button_trained);
                builder.setNegativeButton(getText(R.string.txt_train_button_play),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                sendKeyCommand(getCommand());
                            }
                        });
                builder.setNeutralButton(getText(R.string.txt_train_button_again),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                sendTrainCommand(getCommand());
                            }
                        });
                builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
            } else {
                // An untrained button only offers training or cancel.
                builder = new AlertDialog.Builder(IPCSettingEditTrainProject.this);
                builder.setTitle(getText(R.string.txt_train_button_title));
                builder.setMessage(R.string.txt_train_button);
                builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sendTrainCommand(getCommand());
                    }
                });
                builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
            }
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    };

    /**
     * Handles the back, close, save and delete buttons, switching on the view id.
     */
    private View.OnClickListener actionListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Back and close send nothing to the device; they only stop listening and end the
                // activity.
                case R.id.yc_btn_back:
                case R.id.yc_btn_close:
                    unregisterDeviceListener();
                    finish();
                    break;

                case R.id.yc_btn_save:
                    // A blank or all-space name keeps the current label, and no progress dialog is
                    // created in this branch. That is why the thread below checks for null before
                    // dismissing.
                    if ("".equals(getRemoteText().getText().toString().trim())) { // 远程控制的名称为空，保留原名称
                        getRemote().setLabel(getRemote().getLabel());
                    } else {
                        // Stores the text as typed, without the trim used for the blank test.
                        getRemote().setLabel(getRemoteText().getText().toString());
                        setProgressDialog(ProgressDialog.show(IPCSettingEditTrainProject.this, null, getString(R.string.settings_saving)));
                    }

                    // Runs alongside the send below, not after a reply: the activity finishes
                    // about one second after Save whatever the device answers.
                    new Thread(){
                        public void run() {
                            try{
                                sleep(1000);
                            }catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                            finally{
                                if (getProgressDialog() != null) {
                                    getProgressDialog().dismiss();
                                }
                                finish(); // 结束整个Activity
                            }
                        }
                        }.start();

                    // 向IPC发送命令
                    if (getRemote() != null && ActivityLiveView_v3.currentDevice2 != null) {
                        // The whole entry, including its label, is serialized by
                        // CardRecord2.toBytes and sent with code 136.
                        byte[] _byte = getRemote().toBytes();
                        int ret = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(136, _byte, _byte.length);
                        // 发送失败
                        if (ret < 0) {
                            startActivity(new Intent(IPCSettingEditTrainProject.this, IOS_Dialog.class));
                            unregisterDeviceListener();
                        }
                    }

                    break;

                case R.id.yc_btn_del:

                    // 确认删除
                    if (getRemote() == null)
                        return;

                    // Copied into a final local so the dialog callback can capture it.
                    final CardRecord2 remote2 = getRemote();

                    StringBuffer sb = new StringBuffer();
                    // Builds the confirmation text from tips_del2 and the quoted label; a label of
                    // TV gives the tips_del2 text followed by " 'TV' ?".
                    sb.append(getText(R.string.tips_del2)).append(" '").append(remote2.getLabel()).append("' ?");

                    AlertDialog dialog = new AlertDialog.Builder(IPCSettingEditTrainProject.this)
                            .setTitle(getText(R.string.tips_del1))
                            .setMessage(sb.toString())
                            .setNegativeButton(getText(R.string.btn_yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // On yes, the progress dialog is shown before the one-second
                                    // finishing thread starts, and the delete request is sent
                                    // right after on the UI thread.
                                    setProgressDialog(ProgressDialog.show(IPCSettingEditTrainProject.this, null, getString(R.string.del_remote_tip)));
                                    new Thread() {
                                        public void run() {
                                            try {
                                                sleep(1000);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            } finally {
                                                getProgressDialog().dismiss();

                                                finish();
                                            }
                                        }
                                    }.start();

                                    if (ActivityLiveView_v3.currentDevice2 != null) {
                                        // Fixed 8-byte payload: the serial bytes from
                                        // ByteConverter.intToBytes go at the front and any
                                        // remaining bytes stay zero. The serial array must not be
                                        // longer than 8 bytes or arraycopy throws.
                                        byte[] buffer = new byte[8];
                                        Arrays.fill(buffer, (byte) 0);
                                        byte[] serialBuffer = ByteConverter.intToBytes(remote2.getSerial());
                                        System.arraycopy(serialBuffer, 0, buffer, 0, serialBuffer.length);

                                        // Code 134 asks the device to delete the entry with this
                                        // serial.
                                        int ret = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(134, buffer, 8);
                                        // 发送失败
                                        if (ret < 0) {
                                            startActivity(new Intent(IPCSettingEditTrainProject.this, IOS_Dialog.class));
                                            unregisterDeviceListener();
                                        }
                                        // RESULT_OK is set after the send attempt whether or not
                                        // it returned negative; with no current device no result
                                        // is set.
                                        Intent intent = new Intent();
                                        setResult(RESULT_OK, intent);
                                    }



                                }
                            })
                            .setPositiveButton(getText(R.string.btn_no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    /* User clicked Cancel */
                                }
                            }).show();

                    break;

            }
        }

    };

    /**
     * Created on the main thread, so every message posted by onDataReceived is handled on the UI
     * thread where dialogs can be shown. data is null when the reply carried no payload.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            byte[] data = null;
            if (bundle != null)
                data = bundle.getByteArray("data");
            switch (msg.what) {
                // Message 101 shows the same error screen used for failed sends and stops
                // listening, but leaves this activity open.
                case 101:
                    startActivity(new Intent(IPCSettingEditTrainProject.this, IOS_Dialog.class));
                    unregisterDeviceListener();
                    break;
                // Reply 119 carries the entry's button records: a header followed by fixed-size
                // records.
                case 119: {
                    if (getRemote() == null) {
                        break;
                    }

                    if (getRemote().entries != null) {
                        for (BufferRecord r : getRemote().entries) {
                        }
                        // The old list is dropped before parsing, so a rejected reply leaves
                        // entries null and control taps then do nothing.
                        getRemote().entries.clear();
                        getRemote().entries = null;
                    }

                    try {
                        // getRangeEnd is taken as the record count; 0 or more than 100 is
                        // rejected, and the early return also skips super.handleMessage.
                        RangeHeader header = new RangeHeader(data);
                        int rangeEnd = header.getRangeEnd();
                        if (rangeEnd == 0 || rangeEnd > 100)
                            return;

                        // The new list is attached before parsing, so if a record throws, the
                        // records parsed so far stay in place.
                        getRemote().entries = new ArrayList<BufferRecord>();
                        for (int i = 0; i < rangeEnd; i++) {
                            // 从 data指定的Buffer中解析records
                            BufferRecord record = new BufferRecord(data, 12 + i
                                    * 40);
                            getRemote().entries.add(record);
                        }
                    }catch (Exception e) {
                        // Any parse failure, including a null or short buffer, is only printed; no
                        // message is shown to the user.
                        System.out.println("Exception: " + e);
                    }
                }
                break;
                // Reply 153 reports a training result in the same CounterRecord layout used by
                // sendTrainCommand.
                case 153: {
                    CounterRecord counterRecord = new CounterRecord(
                            data, 0);

                    // fifth == 0 means success. The result is applied only when first matches this
                    // entry's serial, and third names the trained command.
                    if (counterRecord.fifth == 0) {
                        if (counterRecord.first == getRemote().getSerial()) {
                            if (getRemote().entries != null)
                            for (BufferRecord r : getRemote().entries) {
                                if (r.length == counterRecord.third) {
                                    // Marking the matching record trained makes the next tap on
                                    // that button show the play / train again dialog.
                                    r.type = 1; // trained
                                    break;
                                }
                            }

                            AlertDialog.Builder builder2 = new AlertDialog.Builder(IPCSettingEditTrainProject.this);
                            builder2.setMessage(R.string.txt_train_button_ok);
                            builder2.setNeutralButton(getText(R.string.btn_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                            builder2.show();
                        }
                    } else {

                        // A non-zero fifth is shown as an error code after the failure text, e.g.
                        // fifth 3 gives the text followed by " ret 3"; this path does not check
                        // the serial.
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(IPCSettingEditTrainProject.this);
                        builder2.setMessage(getString(R.string.txt_train_button_failed) + " ret " + counterRecord.fifth);
                        builder2.setNeutralButton(getText(R.string.btn_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        builder2.show();
                    }
                }
                break;
            }
            super.handleMessage(msg);
        }
    };

    private CardRecord2 getRemote() {
        return remote;
    }

    private int getCommand() {
        return command;
    }

    private EditText getRemoteText() {
        return remoteText;
    }

    private ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    private void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    /**
     * Must run after loadRemote: the label field is filled from the entry, which therefore has to
     * be non-null here.
     */
    protected void bindViews() {
        btnReturn = (Button) findViewById(R.id.yc_btn_back);
        btnReturn.setOnClickListener(actionListener);

        btnClose = (Button) findViewById(R.id.yc_btn_close);
        btnSave = (Button) findViewById(R.id.yc_btn_save);

        btnClose.setOnClickListener(actionListener);
        btnSave.setOnClickListener(actionListener);

        remoteText = (EditText) findViewById(R.id.remote_text);

        btnDelete = (Button) findViewById(R.id.yc_btn_del);
        btnDelete.setOnClickListener(actionListener);

        remoteText.setText(getRemote().getLabel());

        // The five direction buttons are plain Buttons and the rest are ImageButtons; all of them
        // share controlListener, and their ids must appear in buttonToCommand to match any record.
        btnUp = (Button) findViewById(R.id.btn_tv_up);
        btnDown = (Button) findViewById(R.id.btn_tv_down);
        btnLeft = (Button) findViewById(R.id.btn_tv_left);
        btnRight = (Button) findViewById(R.id.btn_tv_right);
        btnOk = (Button) findViewById(R.id.btn_tv_ok);

        btnPowerOn = (ImageButton) findViewById(R.id.btn_power_on); // power on
        btnPowerOff = (ImageButton) findViewById(R.id.btn_power_off); // power off
        btnVolumeUp = (ImageButton) findViewById(R.id.btn_pjt_vol_inc);
        btnVolumeDown = (ImageButton) findViewById(R.id.btn_pjt_vol_dec);
        btnSource = (ImageButton) findViewById(R.id.btn_pjt_source);
        btnMenu = (ImageButton) findViewById(R.id.btn_pjt_menu);
        btnMute = (ImageButton) findViewById(R.id.btn_pjt_mute);
        btnBack = (ImageButton) findViewById(R.id.btn_pjt_back);

        btnZoomIn = (ImageButton) findViewById(R.id.btn_pjt_zoom_in); // zoom in
        btnZoomOut = (ImageButton) findViewById(R.id.btn_pjt_zoom_out); // zoom out
        btnPause = (ImageButton) findViewById(R.id.btn_pjt_pause); // pause
        btnAuto = (ImageButton) findViewById(R.id.btn_pjt_auto); // auto

        btnBright = (ImageButton) findViewById(R.id.btn_pjt_bright); // brightness

        btnPowerOn.setOnClickListener(controlListener);
        btnPowerOff.setOnClickListener(controlListener);
        btnUp.setOnClickListener(controlListener);
        btnDown.setOnClickListener(controlListener);
        btnLeft.setOnClickListener(controlListener);
        btnRight.setOnClickListener(controlListener);
        btnOk.setOnClickListener(controlListener);
        btnSource.setOnClickListener(controlListener);
        btnMenu.setOnClickListener(controlListener);
        btnMute.setOnClickListener(controlListener);
        btnBack.setOnClickListener(controlListener);
        btnVolumeUp.setOnClickListener(controlListener);
        btnVolumeDown.setOnClickListener(controlListener);

        btnZoomIn.setOnClickListener(controlListener);
        btnZoomOut.setOnClickListener(controlListener);
        btnPause.setOnClickListener(controlListener);
        btnAuto.setOnClickListener(controlListener);
        btnBright.setOnClickListener(controlListener);
    }

    /**
     * The order matters. loadRemote must fill remote before bindViews reads its label, and the
     * listener must be registered before request 118 so reply 119 is not missed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on and runs full-screen while training.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.setContentView(R.layout.ipc_setting_edit_project);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Cleared so that loadRemote alone decides which entry is edited.
        this.remote = null;

        loadRemote();
        bindViews();
        registerDeviceListener();

        // 向IPC发送命令
        if (getRemote() != null) {
            // Request 118 carries the entry's serial encoded by IntEncoder2, and the device
            // answers with message 119.
            byte[] _byte = IntEncoder2.intToBytes(getRemote().getSerial());
            if (ActivityLiveView_v3.currentDevice2 != null) {
                int ret = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(118, _byte, _byte.length);
                // 发送失败
                if (ret < 0) {
                    startActivity(new Intent(IPCSettingEditTrainProject.this, IOS_Dialog.class));
                    unregisterDeviceListener();
                    finish();
                }
            }
        }
    }

    /**
     * Removes the listener on any exit path, so the device does not keep calling back into a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        unregisterDeviceListener();
        super.onDestroy();
    }

    /**
     * Called by the device, possibly off the UI thread; it repackages the event as a Message so
     * the handler does the UI work. With null data no bundle is attached, and the handler then
     * reads data as null.
     */
    @Override
    public void onDataReceived(int what, Object sender, byte[] data) {
        Message message = handler.obtainMessage();
        message.what = what;
        message.obj = sender;

        if (data != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            message.setData(bundle);
        }

        handler.sendMessage(message);
    }

    protected void loadRemote() {
        // -1 is the default when the extra is absent; any negative index leaves remote null. The
        // index must be within smartDevices, or the array access throws.
        int smartDeviceIndex = this.getIntent().getIntExtra("intent_smartdevice_index", -1);

        if (smartDeviceIndex >= 0) {
            this.remote = IPCSettingRemoteCtrl.smartDevices[smartDeviceIndex];
        }
    }

    /**
     * Does nothing when no device is current, and so does the matching unregister below.
     */
    protected void registerDeviceListener() {
        if (ActivityLiveView_v3.currentDevice2 == null) {
            return;
        }
        ActivityLiveView_v3.currentDevice2.addDataListener(this);
    }

    protected void unregisterDeviceListener() {
        if (ActivityLiveView_v3.currentDevice2 == null) {
            return;
        }
        ActivityLiveView_v3.currentDevice2.removeDataListener(this);
    }

    /**
     * Maps a control view id to its command number, or -1 for any id not listed.
     */
    private int buttonToCommand(int buttonId) {
        switch (buttonId) {
            case R.id.btn_power_on:
                return REMOTE_POWER_ON;
            case R.id.btn_power_off:
                return REMOTE_POWER_OFF;
            case R.id.btn_pjt_vol_inc:
                return REMOTE_VOLUME_UP;
            case R.id.btn_pjt_vol_dec:
                return REMOTE_VOLUME_DOWN;
            case R.id.btn_pjt_source:
                return REMOTE_SOURCE;
            case R.id.btn_pjt_menu:
                return REMOTE_MENU;
            case R.id.btn_pjt_mute:
                return REMOTE_MUTE;
            case R.id.btn_pjt_back:
                return REMOTE_BACK;
            case R.id.btn_pjt_zoom_in:
                return REMOTE_ZOOM_IN;
            case R.id.btn_pjt_zoom_out:
                return REMOTE_ZOOM_OUT;
            case R.id.btn_pjt_pause:
                return REMOTE_PAUSE;
            case R.id.btn_pjt_auto:
                return REMOTE_AUTO;
            case R.id.btn_pjt_bright:
                return REMOTE_BRIGHT;
            case R.id.btn_tv_up:
                return REMOTE_DIRECTION_UP;
            case R.id.btn_tv_down:
                return REMOTE_DIRECTION_DOWN;
            case R.id.btn_tv_left:
                return REMOTE_DIRECTION_LEFT;
            case R.id.btn_tv_right:
                return REMOTE_DIRECTION_RIGHT;
            case R.id.btn_tv_ok:
                return REMOTE_DIRECTION_OK;
            default:
                return -1;
        }
    }

    /**
     * Builds a 24-byte key command: the serial as 4 little-endian bytes, the button number twice
     * as 4 little-endian bytes each, then 12 zero bytes. Volume up (16) gives bytes 10 00 00 00 in
     * both button slots. It is sent with code 155.
     */
    private void sendKeyCommand(int button) {
        if (getRemote() == null)
            return;

        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        byte[] _bytefill = new byte[1];
        _bytefill[0] = 0x0;

        bout.write(ActivityMain.intToLeBytes(getRemote().getSerial()), 0, 4);

        bout.write(ActivityMain.intToLeBytes(button), 0, 4);
        bout.write(ActivityMain.intToLeBytes(button), 0, 4);

        for (int i = 0; i < 12; i++) {
            bout.write(_bytefill, 0, 1);
        }

        int ret = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(155, bout.toByteArray(), bout.toByteArray().length);
        if (ret < 0) {
            startActivity(new Intent(IPCSettingEditTrainProject.this, IOS_Dialog.class));
            unregisterDeviceListener();
            finish();
        }
    }

    /**
     * Asks the device to learn a button: the CounterRecord carries this entry's serial in first
     * and the command in third, and is sent with code 152. The outcome arrives later as message
     * 153.
     */
    private void sendTrainCommand(int button) {
        if (getRemote() == null)
            return;

        CounterRecord counterRecord = new CounterRecord();
        counterRecord.first = getRemote().getSerial();
        counterRecord.third = button;

        byte[] _bytefill = counterRecord.toBytes();

        int ret = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(152, _bytefill, _bytefill.length);
        if (ret < 0) {
            startActivity(new Intent(IPCSettingEditTrainProject.this, IOS_Dialog.class));
            unregisterDeviceListener();
            finish();
        }
    }
}
