/*
 * Lets the user train, replay and rename the fan remote stored on the device held in
 * ActivityLiveView_v3.currentDevice2. onCreate finds the matching CardRecord2 by serial, registers
 * this activity as a data listener and asks for the button list with command 118. Replies reach
 * onDataReceived, which passes them to messageHandler. Reply 119 rebuilds device.entries, and
 * reply 153 marks an entry as trained. A tap maps the view id to a function number, looks up the
 * entry whose length equals that number, and offers training (152) or playback (155); saving sends
 * the label with command 136.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import protocol.BufferRecord;
import protocol.CardRecord2;
import protocol.CounterRecord;
import protocol.IntEncoder2;
import protocol.RangeHeader;

/**
 * Implements DataCallback so that currentDevice2 can deliver raw replies to it. The fields device,
 * selectedRecord and selectedFunc are shared between the click listeners and messageHandler.
 */
public class IPCSettingTrainFAN extends Activity implements DataCallback {
    private Button backButton = null;
    private TextView saveButton = null;
    private int deviceId = -1;
    /**
     * The CardRecord2 from failedChannels whose serial equals deviceId. It stays null when none
     * matches, and then button taps and saving do nothing.
     */
    private CardRecord2 device = null;
    private BufferRecord selectedRecord = null;
    private EditText nameInput;
    /**
     * Set on each tap. The dialog callbacks read it when a button is pressed, not when the dialog
     * is built.
     */
    private int selectedFunc;
    ImageButton powerButton;
    ImageButton oscillateButton;
    ImageButton modeButton;
    ImageButton timerButton;
    ImageButton speed1Button;
    ImageButton speed2Button;
    ImageButton speed3Button;

    /**
     * Shared by the back button and the save text view, which it tells apart by view id.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_back:
                    unregisterListener();
                    finish();
                    break;
                case R.id.tv_btn_save:
                    // Saving does nothing at all while there is no connected device.
                    if (ActivityLiveView_v3.currentDevice2 == null) {
                        return;
                    }
                    // An empty name only shows a message, and the screen stays open.
                    if (nameInput.getText().toString().length() == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingTrainFAN.this);
                        builder.setMessage(R.string.txt_name_empty);
                        builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                        builder.show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingTrainFAN.this);
                        builder.setTitle(getText(R.string.txt_save_appliance_title));
                        builder.setMessage(R.string.txt_save_appliance);
                        // OK is set as the negative button and Cancel as the positive one.
                        // Confirming sends the name, detaches the listener and closes, even though
                        // sendRemoteName returns silently when device is null.
                        builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                sendRemoteName();
                                unregisterListener();
                                finish();
                            }
                        });
                        builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    break;
            }
        }
    };

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Taps are ignored until the device has been found and reply 119 has filled its
            // entries.
            if (device == null || ActivityLiveView_v3.currentDevice2 == null) {
                return;
            } else if (device.entries == null) {
                return;
            }
            Integer keyCode = (Integer) v.getTag();
            v.playSoundEffect(SoundEffectConstants.CLICK);
            Vibrator vibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(150);
            selectedRecord = null;
            // For example, img_speed2 gives 20, so the loop picks the first entry whose length
            // field is 20. Views that are not mapped give -1.
            selectedFunc = functionForView(v.getId());
            for (BufferRecord entry : device.entries) {
                if (entry.length == selectedFunc) {
                    selectedRecord = entry;
                    break;
                }
            }
            // With no matching entry the tap ends silently, after the sound and the vibration.
            if (selectedRecord == null) {
                return;
            }
            // type 1 means the button has already been trained
            if (selectedRecord.type == 1) {
                // For a trained button the dialog offers play, train again or cancel.
                AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingTrainFAN.this);
                builder.setTitle(getText(R.string.txt_train_button_title));
                builder.setMessage(R.string.txt_train_button_trained);
                builder.setNegativeButton(getText(R.string.txt_train_button_play), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        sendPlayCommand(selectedFunc);
                    }
                });
                builder.setNeutralButton(getText(R.string.txt_train_button_again), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        sendTrainCommand(selectedFunc);
                    }
                });
                builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                // For an untrained button the dialog offers only training or cancel.
                AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingTrainFAN.this);
                builder.setTitle(getText(R.string.txt_train_button_title));
                builder.setMessage(R.string.txt_train_button);
                builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        sendTrainCommand(selectedFunc);
                    }
                });
                builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    };

    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * creates the activity. That lets the replies show dialogs and change device.entries there.
     */
    private Handler messageHandler = new Handler() {        //主消息处理
        public void handleMessage(Message msg) {
            byte[] data = null;
            Bundle b = msg.getData();
            if (b != null)
                data = b.getByteArray("data");
            switch (msg.what) {
                // result of a training request
                case 153:
                    CounterRecord header;
                    // Parsed from offset 0. fifth holds the result code, where zero is success,
                    // first holds the device id and third the function. A success for another
                    // device id is ignored, but a failure is shown whatever the id.
                    header = new CounterRecord(data, 0);
                    if (header.fifth == 0) {
                        if (header.first == deviceId) {
                            // Marks the matching function as trained (type 1) so the next tap
                            // offers play or retrain. device is not null-checked here; its entries
                            // are, so a reply before the list reply (119) marks nothing.
                            if (device.entries != null)
                            for (BufferRecord entry : device.entries) {
                                if (entry.length == header.third) {
                                    entry.type = 1;
                                    break;
                                }
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingTrainFAN.this);
                            builder.setMessage(R.string.txt_train_button_ok);
                            builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            });
                            builder.show();
                        }
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingTrainFAN.this);
                        builder.setMessage(getString(R.string.txt_train_button_failed) + " ret " + header.fifth);
                        builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                        builder.show();
                    }
                    break;
                case 101:
                    // Opens the error dialog and detaches the listener, but leaves this screen
                    // open.
                    startActivity(new Intent(IPCSettingTrainFAN.this, IOS_Dialog.class));
                    unregisterListener();
                    break;
                // list of trained buttons for the device
                case 119:
                    // This reply is dropped when no device was found in onCreate.
                    if (device != null) {
                        if (device.entries != null) {
                            for (BufferRecord entry : device.entries) {
                                entry = null;
                            }
                            // The old list is thrown away before parsing. A count that is rejected
                            // below, or an early exception, therefore leaves entries null, which
                            // blocks every tap.
                            device.entries.clear();
                            device.entries = null;
                        }
                        try {
                            // The count of entries comes from the range header. A count of 0 or
                            // above 100 returns at once, which also skips super.handleMessage.
                            int num = new RangeHeader(data).getRangeEnd();
                            if ((num == 0) || (num > 100)) {
                                return;
                            }
                            device.entries = new ArrayList<BufferRecord>();
                            // 12-byte header followed by 40-byte entries
                            int offset = 12;
                            // Entry i starts at 12 + 40 * i. With num = 3 the offsets are 12, 52
                            // and 92. If an exception occurs partway, the entries parsed so far
                            // stay in the list.
                            for (int i = 0; i < num; i++) {
                                BufferRecord entry = new BufferRecord(data, offset);
                                device.entries.add(entry);
                                offset += 40;
                            }
                        } catch (Exception e) {
                            System.out.println("Exception: " + e);
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Maps the seven button views to function numbers 0, 2, 3, 4, 19, 20 and 21. Any other id
     * yields -1.
     */
    private int functionForView(int viewId) {
        int function = -1;
        switch (viewId) {
            case R.id.img_power:
                function = 0;
                break;
            case R.id.img_oscillate:
                function = 2;
                break;
            case R.id.img_mode:
                function = 3;
                break;
            case R.id.img_timer:
                function = 4;
                break;
            case R.id.img_speed1:
                function = 19;
                break;
            case R.id.img_speed2:
                function = 20;
                break;
            case R.id.img_speed3:
                function = 21;
                break;
        }
        return function;
    }

    /**
     * The payload for command 155 is deviceId, then keyCode twice, each taken as the first four
     * bytes of ActivityMain.intToLeBytes, then 12 zero bytes. That makes 24 bytes in all.
     */
    private void sendPlayCommand(int keyCode) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte z = 0x0;
        out.write(ActivityMain.intToLeBytes(deviceId), 0, 4);
        out.write(ActivityMain.intToLeBytes(keyCode), 0, 4);
        out.write(ActivityMain.intToLeBytes(keyCode), 0, 4);
        for (int i = 0; i < 12; i++) {
            out.write(new byte[]{z}, 0, 1);
        }
        // A negative return opens the error dialog, detaches the listener and closes the screen.
        int ret = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(155, out.toByteArray(), out.toByteArray().length);
        if (ret < 0) {
            startActivity(new Intent(IPCSettingTrainFAN.this, IOS_Dialog.class));
            unregisterListener();
            finish();
        }
    }

    /**
     * Sends command 152 with a CounterRecord in which only first (deviceId) and third (keyCode)
     * are set. The 153 reply is matched on these same fields in messageHandler.
     */
    private void sendTrainCommand(int keyCode) {
        CounterRecord header = new CounterRecord();
        header.first = deviceId;
        header.third = keyCode;
        byte[] cmd = header.toBytes();
        int ret = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(152, cmd, cmd.length);
        if (ret < 0) {
            startActivity(new Intent(IPCSettingTrainFAN.this, IOS_Dialog.class));
            unregisterListener();
            finish();
        }
    }

    private void sendRemoteName() {
        if (device == null || ActivityLiveView_v3.currentDevice2 == null) {
            return;
        }
        String label = nameInput.getText().toString();
        // The label is set on the shared device object before sending. The local name therefore
        // changes even when the send fails, and a failure only shows a toast.
        device.setLabel(label);
        byte[] data = device.toBytes();
        int ret = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(136, data, data.length);
        if (ret < 0) {
            MessageUtils.showToast(IPCSettingTrainFAN.this, getResources().getString(R.string.yc_err_send_io));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Full screen is requested before super.onCreate, and keeping the screen on is requested
        // after it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.ipc_setting_train_fan_v2);
        final Intent intent = this.getIntent();
        // If the extra is missing, deviceId is 0 and the search looks for serial 0.
        deviceId = intent.getIntExtra("intent_device_id", 0);
        device = null;
        selectedRecord = null;
        if (ActivityLiveView_v3.currentDevice2 != null) {
            // Takes the first entry in failedChannels whose serial equals deviceId.
            for (CardRecord2 _device : ActivityLiveView_v3.currentDevice2.failedChannels) {
                if (_device.getSerial() == deviceId) {
                    device = _device;
                    break;
                }
            }
        }
        // bindViews needs device already resolved so that it can fill in the name. The listener is
        // registered before request 118 is sent, so reply 119 can be received.
        bindViews();
        registerListener();
        // The request payload is deviceId encoded by IntEncoder2. When there is no connected
        // device, nothing is requested.
        byte[] buffer = IntEncoder2.intToBytes(deviceId);
        if (ActivityLiveView_v3.currentDevice2 != null) {
            int ret = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(118, buffer, buffer.length);
            if (ret < 0) {
                startActivity(new Intent(IPCSettingTrainFAN.this, IOS_Dialog.class));
                unregisterListener();
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Removal here also covers exits that never go through unregisterListener, such as the
        // system back key.
        if (ActivityLiveView_v3.currentDevice2 != null) {
            ActivityLiveView_v3.currentDevice2.removeDataListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onDataReceived(int id, Object sender, byte[] data) {
        // Passes the reply id as what and the sender as obj. The payload goes under the key
        // "data", which handleMessage reads back.
        Message m = messageHandler.obtainMessage();
        m.what = id;
        m.obj = sender;
        if (data != null) {
            Bundle b = new Bundle();
            b.putByteArray("data", data);
            m.setData(b);
        }
        messageHandler.sendMessage(m);
    }

    /**
     * All seven function buttons share itemClickListener, which tells them apart only by view id.
     */
    protected void bindViews() {
        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(backClickListener);
        saveButton = (TextView) findViewById(R.id.tv_btn_save);
        saveButton.setTypeface(ActivityMain.typeface);
        saveButton.setOnClickListener(backClickListener);
        oscillateButton = (ImageButton) findViewById(R.id.img_oscillate);
        modeButton = (ImageButton) findViewById(R.id.img_mode);
        timerButton = (ImageButton) findViewById(R.id.img_timer);
        powerButton = (ImageButton) findViewById(R.id.img_power);
        speed1Button = (ImageButton) findViewById(R.id.img_speed1);
        speed2Button = (ImageButton) findViewById(R.id.img_speed2);
        speed3Button = (ImageButton) findViewById(R.id.img_speed3);
        oscillateButton.setOnClickListener(itemClickListener);
        modeButton.setOnClickListener(itemClickListener);
        timerButton.setOnClickListener(itemClickListener);
        powerButton.setOnClickListener(itemClickListener);
        speed1Button.setOnClickListener(itemClickListener);
        speed2Button.setOnClickListener(itemClickListener);
        speed3Button.setOnClickListener(itemClickListener);
        nameInput = (EditText) findViewById(R.id.remote_text);
        if (device != null) {
            nameInput.setText(device.getLabel());
        }
    }

    /**
     * Without a connected device nothing is registered, so no replies arrive.
     */
    protected void registerListener() {
        if (ActivityLiveView_v3.currentDevice2 == null) {
            return;
        }
        ActivityLiveView_v3.currentDevice2.addDataListener(this);
    }

    /**
     * Called before each finish and on error. onDestroy removes the listener again afterwards.
     */
    protected void unregisterListener() {
        if (ActivityLiveView_v3.currentDevice2 == null) {
            return;
        }
        ActivityLiveView_v3.currentDevice2.removeDataListener(this);
    }
}
