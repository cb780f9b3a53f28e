/*
 * An activity that lets the user teach, replay and rename the eight buttons of one dehumidifier
 * remote attached to the current camera connection, ActivityLiveView_v3.currentDevice2. onCreate
 * finds the channel record whose serial equals the intent's device id, binds the views, registers
 * as a data listener and sends request 118 for that device's button list. Replies reach
 * onDataReceived, are repacked as Messages and handled by messageHandler: 119 rebuilds the entry
 * list, 153 reports a training result and 101 opens the error dialog. A button tap maps its view
 * to a key from 0 to 7, finds the entry for that key, and offers play (155) or train (152); save
 * sends the renamed record with 136.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
 * Implementing DataCallback lets the connection deliver its replies to onDataReceived once
 * registerListener has added this activity.
 */
public class IPCSettingTrainDehum extends Activity implements DataCallback {

    private Button backButton = null;

    private TextView saveButton = null;

    /**
     * Holds -1 only until onCreate reads the intent extra, which defaults to 0 when absent.
     */
    private int deviceId = -1;

    /**
     * Channel record taken from readyChannels; it stays null when no serial matches, and then
     * button taps and renaming do nothing.
     */
    private CardRecord2 device = null;

    /**
     * Set on every button tap and read later by the dialog callbacks, so the key sent is the one
     * from the most recent tap.
     */
    private int selectedKey;

    ImageButton powerButton;
    ImageButton modeButton;
    ImageButton autoButton;
    ImageButton timerButton;
    ImageButton speedIncButton;
    ImageButton speedDecButton;
    ImageButton dehumIncButton;
    ImageButton dehumDecButton;

    /**
     * Entry whose length field matched selectedKey; its type decides whether the dialog offers
     * play and retrain (type 1) or only training.
     */
    private BufferRecord selectedAppliance = null;

    private EditText remoteTextInput;


    /**
     * 保存和返回按钮点击监听事件
     */
    private View.OnClickListener saveOrBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.btn_back:
                    // Stop listening before closing so no further replies are routed to a
                    // finishing activity.
                    unregisterListener();
                    finish();
                    break;
                case R.id.tv_btn_save:
                    // With no live connection the save tap is ignored without any message.
                    if (null != ActivityLiveView_v3.currentDevice2) {
                        // An empty name is refused with a notice and nothing is sent.
                        if (remoteTextInput.getText().toString().length() == 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingTrainDehum.this);
                            builder.setMessage(R.string.txt_name_empty);
                            builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            builder.show();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingTrainDehum.this);
                            builder.setTitle(getText(R.string.txt_save_appliance_title));
                            builder.setMessage(R.string.txt_save_appliance);
                            // The confirming action sits on the negative button and cancel on the
                            // positive one; confirming sends the new name, stops listening and
                            // closes the screen.
                            builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sendRemoteName();
                                    unregisterListener();
                                    finish();
                                }
                            });
                            builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            Dialog deleteChannelDialog = builder.create();
                            deleteChannelDialog.show();
                        }
                    }
                    break;
            }
        }
    };

    private View.OnClickListener buttonListener = new View.OnClickListener() {
        public void onClick(View v) {

            // Taps are ignored until a device record exists, a connection is present and a 119
            // reply has filled the entry list.
            if ( null == device || null == ActivityLiveView_v3.currentDevice2 )
                return;

            if (device.entries == null)
                return;

            Integer i = (Integer) v.getTag();
            // Click sound and a 150 ms vibration come before the entry lookup, so feedback is
            // given even when no entry matches the key.
            v.playSoundEffect(SoundEffectConstants.CLICK);
            ((Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE)).vibrate(150);

            selectedAppliance = null;

            // For example, the timer button gives key 3, and the loop below selects the first
            // entry whose length field equals 3.
            selectedKey = keyForViewId( v.getId() );

            for (BufferRecord e : device.entries) {
                if (e.length == selectedKey) {
                    selectedAppliance = e;
                    break;
                }
            }

            // No entry for this key means no dialog is shown.
            if (selectedAppliance == null)
                return;

            AlertDialog.Builder builder;

            DialogInterface.OnClickListener posClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            };

            // Type 1 is set by the 153 handler after a successful training, so a trained button
            // offers play or train again, any other type offers only training.
            if (selectedAppliance.type == 1) {

                builder = new AlertDialog.Builder(IPCSettingTrainDehum.this);
                builder.setTitle(getText(R.string.txt_train_button_title));
                builder.setMessage(R.string.txt_train_button_trained);
                builder.setNegativeButton(getText(R.string.txt_train_button_play), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        sendPlayCommand(selectedKey);
                    }
                });

                builder.setNeutralButton(getText(R.string.txt_train_button_again), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        sendTrainCommand(selectedKey);
                    }
                });
            } else {

                builder = new AlertDialog.Builder(IPCSettingTrainDehum.this);
                builder.setTitle(getText(R.string.txt_train_button_title));
                builder.setMessage(R.string.txt_train_button);
                builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        sendTrainCommand(selectedKey);
                    }
                });
            }

            // Every dialog from this listener shares the same empty cancel action.
            builder.setPositiveButton(R.string.btn_cancel, posClick);

            Dialog deleteChannelDialog = builder.create();
            deleteChannelDialog.show();
        }
    };

    /**
     * Maps each of the eight remote buttons to its key number from 0 to 7; any other view id gives
     * -1.
     */
    private int keyForViewId(int id) {
        switch (id) {
            case R.id.img_auto:
                return 2;
            case R.id.img_dehum_dec:
                return 7;
            case R.id.img_dehum_inc:
                return 6;
            case R.id.img_mode:
                return 1;
            case R.id.img_power:
                return 0;
            case R.id.img_speed_dec:
                return 5;
            case R.id.img_speed_inc:
                return 4;
            case R.id.img_timer:
                return 3;
            default:
                return -1;
        }
    }

    /**
     * A Handler built without a Looper uses the looper of the constructing thread, so the dialogs
     * and list changes below run there rather than on the thread that delivered the data.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            // buff stays null when the message carries no bundle, which happens when
            // onDataReceived was given no bytes.
            byte[] buff = null;
            if (data != null) {
                buff = data.getByteArray("data");
            }

            switch (msg.what) {
                // Reply 119 replaces the button list: the old list is cleared and dropped before
                // the new bytes are parsed.
                case 119:
                    if (device != null) {
                        if (device.entries != null) {
                            for (BufferRecord e : device.entries) {
                            }

                            device.entries.clear();

                            device.entries = null;
                        }

                        try {

                            RangeHeader h = new RangeHeader(buff);
                            // The header's range end is taken as the number of records that
                            // follow.
                            int numRecords = h.getRangeEnd();

                            // A count of 0 or over 100 leaves entries null and returns early, so
                            // super.handleMessage is skipped and taps do nothing until another 119
                            // arrives.
                            if (numRecords == 0 || numRecords > 100)
                                return;

                            device.entries = new ArrayList<BufferRecord>();

                            for (int i = 0; i < numRecords; ++i) {
                                // Records start after a 12-byte header and are 40 bytes apart;
                                // record i = 2 starts at 12 + 2 * 40 = 92.
                                BufferRecord r = new BufferRecord(buff, 12 + i * 40);
                                device.entries.add(r);
                            }

                        } catch(Exception e) {
                            // A parse failure is only printed, so the list keeps whatever records
                            // were added before the exception.
                            System.out.println("Exception: " + e);
                        }
                    }
                    break;
                case 101:
                    // Reply 101 opens the error dialog and stops listening, but this activity is
                    // left open.
                    Intent intent = new Intent(IPCSettingTrainDehum.this, IOS_Dialog.class);
                    startActivity(intent);
                    unregisterListener();
                    break;
                case 153:

                    // Reply 153 is read as the same record type that sendTrainCommand sends: first
                    // is the device id, third the key, fifth the result code.
                    CounterRecord r = new CounterRecord(buff, 0);

                    AlertDialog.Builder builder;

                    // Result 0 counts as success, but only a reply for this device marks the entry
                    // and shows a notice; a success for another device is ignored.
                    if ( r.fifth == 0 ) {
                        if ( r.first == deviceId ) {
                            if (device.entries != null)
                            for (BufferRecord e : device.entries) {
                                if (e.length == r.third) {
                                    // Marking the entry trained makes the next tap on this button
                                    // offer play and retrain.
                                    e.type = 1;
                                    break;
                                }
                            }
                            builder = new AlertDialog.Builder(IPCSettingTrainDehum.this);
                            builder.setMessage(R.string.txt_train_button_ok);
                            builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) { }
                            });
                            builder.show();
                        }
                    } else {
                        builder = new AlertDialog.Builder(IPCSettingTrainDehum.this);
                        // Any non-zero result shows the failure text with the code appended,
                        // whichever device the reply names.
                        builder.setMessage( getString(R.string.txt_train_button_failed) + " ret " + r.fifth );
                        builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) { }
                        });
                        builder.show();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Builds a 24-byte payload of three little-endian ints (device id, then the key twice)
     * followed by 12 zero bytes and sends it as command 155.
     */
    private void sendPlayCommand(int key) {

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = { 0 };

        output.write(ActivityMain.intToLeBytes(deviceId), 0, 4);
        output.write(ActivityMain.intToLeBytes(key), 0, 4);
        output.write(ActivityMain.intToLeBytes(key), 0, 4);

        for (int i = 0; i < 12; i++) {
            output.write(buffer, 0, 1);
        }
        buffer = output.toByteArray();
        // A negative send result shows the error dialog, stops listening and closes the screen;
        // sendTrainCommand and onCreate do the same.
        if (ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(155, buffer, buffer.length) < 0) {
            Intent intent = new Intent(IPCSettingTrainDehum.this, IOS_Dialog.class);
            startActivity(intent);
            unregisterListener();
            finish();
        }
    }

    /**
     * Sends command 152 with a record holding this device id in first and the key in third; other
     * fields keep the values the empty constructor gives them, and the outcome comes back as reply
     * 153.
     */
    private void sendTrainCommand(int key) {

        CounterRecord r = new CounterRecord();

        r.first = deviceId;
        r.third = key;

        byte[] buffer = r.toBytes();
        if (ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(152, buffer, buffer.length) < 0) {
            Intent intent = new Intent(IPCSettingTrainDehum.this, IOS_Dialog.class);
            startActivity(intent);
            unregisterListener();
            finish();
        }

    }

    /**
     * 发送指令修改遥控器名称
     */
    private void sendRemoteName() {
        // Without a device record or a connection nothing is sent, though the save dialog still
        // closes the screen afterwards.
        if (null == device) return;
        if (null == ActivityLiveView_v3.currentDevice2) return;
        String label = remoteTextInput.getText().toString();
        // The label is written into the shared channel record itself, which is then serialized and
        // sent as command 136.
        device.setLabel(label);
        byte[] buffer = device.toBytes();
        if (ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(136, buffer, buffer.length) < 0) {
            // A failed rename only shows a toast; unlike the other commands it does not close the
            // screen.
            MessageUtils.showToast(this, getResources().getString(R.string.yc_err_send_io));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fullscreen flag is set before super.onCreate, and keep-screen-on after it, before
        // the layout is inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.ipc_setting_train_dehum);

        deviceId = getIntent().getIntExtra("intent_device_id", 0);
        device = null;
        selectedAppliance = null;

        if (ActivityLiveView_v3.currentDevice2 != null) {
            // Looks up the channel whose serial equals the requested id among the connection's
            // ready channels.
            for (CardRecord2 d : ActivityLiveView_v3.currentDevice2.readyChannels) {
                if (d.getSerial() == deviceId) {
                    device = d;
                    break;
                }
            }
        }

        // Views are bound after the lookup because bindViews fills the name field from the device
        // record.
        bindViews();

        // Registering before sending 118 ensures the 119 reply can reach this activity.
        registerListener();

        byte[] buffer = IntEncoder2.intToBytes(deviceId);
        // Without a connection no request is sent and the screen stays open with no entries, so
        // taps do nothing.
        if (ActivityLiveView_v3.currentDevice2 != null && ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(118, buffer, buffer.length) < 0) {
            Intent intent = new Intent(IPCSettingTrainDehum.this, IOS_Dialog.class);
            startActivity(intent);
            unregisterListener();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (ActivityLiveView_v3.currentDevice2 != null) {
            // Removes the listener on every destroy path, including ones not started by the back
            // or save buttons.
            ActivityLiveView_v3.currentDevice2.removeDataListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onDataReceived(int type, Object data, byte[] buff) {
        // Hands the reply to messageHandler: the type becomes what, the object becomes obj, and
        // the bytes go into a Bundle under "data", the key handleMessage reads back.
        Message msg = messageHandler.obtainMessage();
        msg.what = type;
        msg.obj = data;
        if (buff != null) {
            Bundle b = new Bundle();
            b.putByteArray("data", buff);
            msg.setData(b);
        }
        messageHandler.sendMessage(msg);
    }

    /**
     * All eight remote buttons share buttonListener, which tells them apart by view id through
     * keyForViewId.
     */
    protected void bindViews() {
        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(saveOrBackListener);
        saveButton = (TextView) findViewById(R.id.tv_btn_save);
        saveButton.setTypeface(ActivityMain.typeface);
        saveButton.setOnClickListener(saveOrBackListener);

        autoButton = (ImageButton)findViewById(R.id.img_auto);
        modeButton = (ImageButton)findViewById(R.id.img_mode);
        timerButton = (ImageButton)findViewById(R.id.img_timer);
        powerButton = (ImageButton)findViewById(R.id.img_power);
        speedDecButton = (ImageButton)findViewById(R.id.img_speed_dec);
        speedIncButton = (ImageButton)findViewById(R.id.img_speed_inc);
        dehumDecButton = (ImageButton)findViewById(R.id.img_dehum_dec);
        dehumIncButton = (ImageButton)findViewById(R.id.img_dehum_inc);

        autoButton.setOnClickListener(buttonListener);
        modeButton.setOnClickListener(buttonListener);
        timerButton.setOnClickListener(buttonListener);
        powerButton.setOnClickListener(buttonListener);
        speedDecButton.setOnClickListener(buttonListener);
        speedIncButton.setOnClickListener(buttonListener);
        dehumDecButton.setOnClickListener(buttonListener);
        dehumIncButton.setOnClickListener(buttonListener);

        remoteTextInput = (EditText) findViewById(R.id.remote_text);

        // The name field is filled only when a matching channel was found; otherwise it starts
        // empty and save will refuse it.
        if (device != null) {
            remoteTextInput.setText(device.getLabel());
        }
    }

    protected void registerListener() {
        // Registration is skipped when there is no connection, so no replies arrive in that case.
        if (ActivityLiveView_v3.currentDevice2 == null) return;
        ActivityLiveView_v3.currentDevice2.addDataListener(this);
    }

    protected void unregisterListener() {
        // Called before each finish and on reply 101, so no replies are handled after the user
        // leaves or an error occurs.
        if (ActivityLiveView_v3.currentDevice2 == null) return;
        ActivityLiveView_v3.currentDevice2.removeDataListener(this);
    }
}
