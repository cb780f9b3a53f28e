/*
 * Sends train and play commands for one appliance's button codes over the current device session,
 * and saves a new name for that appliance. onCreate finds the cached CardRecord2 whose serial
 * equals the device id from the intent, binds the views, registers this activity as a data
 * listener and sends request 118 for that id. Replies reach onDataReceived, are wrapped in
 * Messages and handled by responseHandler: 119 rebuilds the appliance's entry list, 153 reports a
 * training result, and 101 opens IOS_Dialog. A tap on a control maps its view id to a code, finds
 * the entry with that code and offers training (152) or, once trained, playing (155). Saving sends
 * the renamed appliance record as 136.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import protocol.BufferRecord;
import protocol.CardRecord2;
import protocol.CounterRecord;
import protocol.IntEncoder2;
import protocol.RangeHeader;

/**
 * State is shared between the click listeners, their dialog callbacks and the reply handler:
 * appliance and its entry list are filled in onCreate and the 119 branch, and the 153 branch marks
 * entries that the control listener then reads.
 */
public class IPCSettingTrainAC extends Activity implements DataCallback {
    private Button backButton = null;
    private RelativeLayout rootLayout = null;
    private TextView saveButton = null;
    /**
     * Stays -1 only until onCreate, which replaces it with the intent extra, or 0 when the extra
     * is missing.
     */
    private int deviceId = -1;

    private EditText nameInput;
    ImageButton powerOnButton;
    ImageButton powerOffButton;
    ImageButton coldAirButton;
    ImageButton hotAirButton;
    ImageButton dehumidifyButton;
    ImageButton blastButton;

    private TextView tempView21 = null;
    private TextView tempView22 = null;
    private TextView tempView23 = null;
    private TextView tempView24 = null;
    private TextView tempView25 = null;
    private TextView tempView26 = null;
    private TextView tempView27 = null;
    private TextView tempView28 = null;

    /**
     * Holds the same object found in session.cacheChannels, so setLabel and entry changes also
     * show in that cache. Null when there is no session or no serial match, which turns every
     * control tap into a no-op.
     */
    private CardRecord2 appliance = null;
    private BufferRecord selectedEntry = null;
    /**
     * Set on each control tap and read by the dialog buttons when they are pressed, not when the
     * dialog is built.
     */
    private int selectedCode;

    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.btn_back:
                    unregisterListener();
                    finish();
                    break;

                case R.id.tv_btn_save:
                    // With no session, Save does nothing and shows no message.
                    if (ActivityLiveView_v3.currentDevice2 == null) {
                        return;
                    }

                    // An empty name blocks saving and only shows a notice.
                    if (nameInput.getText().toString().length() == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingTrainAC.this);
                        builder.setMessage(R.string.txt_name_empty);
                        builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                        return;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingTrainAC.this);
                    builder.setTitle(getText(R.string.txt_save_appliance_title));
                    builder.setMessage(R.string.txt_save_appliance);
                    // The confirm action sits on the negative button slot. It sends the name, then
                    // stops listening and closes, whether or not the send succeeded.
                    builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            sendRemoteName();
                            unregisterListener();
                            finish();
                        }
                    });
                    builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.create().show();
                    break;
            }
        }
    };

    private View.OnClickListener controlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View button) {
            // These three guards make a tap do nothing when there is no appliance, no session or
            // no entry list yet.
            if (appliance == null) {
                return;
            }

            if (ActivityLiveView_v3.currentDevice2 == null) {
                return;
            }

            if (appliance.entries == null) {
                return;
            }

            Integer key = (Integer) button.getTag();
            // Sound and vibration come before the entry lookup, so a tap with no matching entry
            // still gives feedback.
            button.playSoundEffect(SoundEffectConstants.CLICK);
            ((Vibrator) getApplication().getSystemService(
                    Service.VIBRATOR_SERVICE)).vibrate(150);

            selectedEntry = null;
            // Example: tapping tv_temp_24 gives code 16, and the loop picks the first entry whose
            // length field is 16.
            selectedCode = mapButtonToCode(button.getId());

            for (BufferRecord r : appliance.entries) {
                if (r.length == selectedCode) {
                    selectedEntry = r;
                    break;
                }
            }

            if (selectedEntry == null) {
                return;
            }

            AlertDialog.Builder builder;
            // Type 1 is set by the 153 branch after a successful reply for this device. Those
            // entries get Play, Train again and Cancel; any other entry gets Train and Cancel.
            if (selectedEntry.type == 1) {
                builder = new AlertDialog.Builder(IPCSettingTrainAC.this);
                builder.setTitle(getText(R.string.txt_train_button_title));
                builder.setMessage(R.string.txt_train_button_trained);
                builder.setNegativeButton(getText(R.string.txt_train_button_play), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sendPlayCommand(selectedCode);
                    }
                });
                builder.setNeutralButton(getText(R.string.txt_train_button_again), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sendTrainCommand(selectedCode);
                    }
                });
                builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
            } else {
                builder = new AlertDialog.Builder(IPCSettingTrainAC.this);
                builder.setTitle(getText(R.string.txt_train_button_title));
                builder.setMessage(R.string.txt_train_button);
                builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sendTrainCommand(selectedCode);
                    }
                });
                builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
            }
        }
    };

    /**
     * Created with no Looper argument while the activity is constructed, so messages are handled
     * on that thread's Looper, not on the thread that calls onDataReceived.
     */
    private Handler responseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            byte[] buffer = null;

            if (data != null) {
                buffer = data.getByteArray("data");
            }

            switch (msg.what) {
                case 101:
                    // Unlike failed sends, this stops listening but leaves the activity open.
                    startActivity(new Intent(IPCSettingTrainAC.this, IOS_Dialog.class));
                    unregisterListener();
                    break;

                case 119:
                    // The old list is dropped before the new reply is parsed. A reply that fails
                    // to parse therefore leaves entries null rather than holding stale entries.
                    if (appliance == null) break;
                    if (appliance.entries != null) {
                        for (BufferRecord r : appliance.entries) {
                        }
                        appliance.entries.clear();
                        appliance.entries = null;
                    }

                    try {
                        RangeHeader h = new RangeHeader(buffer);
                        int end = h.getRangeEnd();

                        // A count of zero, or one above 100, leaves entries null. Every control
                        // click is then ignored until a later 119 reply fills the list.
                        if (end == 0) return;
                        // These returns skip super.handleMessage, unlike the break paths. A count
                        // of 1 to 100 is parsed.
                        if (end > 100) return;

                        appliance.entries = new ArrayList<BufferRecord>();
                        // entries are 40 bytes each, after a 12-byte header
                        for (int i = 0; i < end; ++i) {
                            // With end 3, records are read at offsets 12, 52 and 92, so the buffer
                            // needs at least 132 bytes. If a read throws, entries keeps the
                            // records added before it.
                            BufferRecord nir1 = new BufferRecord(buffer, 12 + i * 40);
                            appliance.entries.add(nir1);
                        }
                    } catch (Exception ex) {
                        // A parse failure is only printed, and the user sees nothing.
                        System.out.println("Exception: " + ex);
                    }

                    break;

                case 153:
                    // The reply record is read from offset 0 of the payload.
                    CounterRecord counterRecord = new CounterRecord(buffer, 0);
                    // A nonzero fifth field is shown as a failure before the device id is checked,
                    // so a failure for another device also shows here. Example: fifth -3 shows the
                    // failure text followed by "ret -3".
                    if (counterRecord.fifth != 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingTrainAC.this);
                        builder.setMessage(getString(R.string.txt_train_button_failed) + " ret " + counterRecord.fifth);
                        builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                        break;
                    }

                    // Replies for other device ids are ignored so a training result for another
                    // appliance does not mark codes here. The loop below runs only when entries is
                    // non-null, which holds only after a 119 reply was parsed.
                    if (counterRecord.first == deviceId) {
                        if (appliance.entries != null)
                        for (BufferRecord r : appliance.entries) {
                            // third is compared with each entry's length. This is the same field
                            // sendTrainCommand fills with the code, and only the first match is
                            // marked.
                            if (r.length == counterRecord.third) {
                                r.type = 1;
                                break;
                            }
                        }

                        // The success notice shows even when no entry matched or the list is null.
                        AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingTrainAC.this);
                        builder.setMessage(R.string.txt_train_button_ok);
                        builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                    }
                    break;
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Maps a control's view id to the code stored in an entry's length field. Codes 2 and 7 to 12
     * are never produced here, and any unlisted id gives -1, which matches only an entry whose
     * length is -1.
     */
    private int mapButtonToCode(int id) {
        switch (id) {
            case R.id.btn_power_on:
                return 0;
            case R.id.btn_power_off:
                return 1;

            case R.id.tv_temp_21:
                return 13;
            case R.id.tv_temp_22:
                return 14;
            case R.id.tv_temp_23:
                return 15;
            case R.id.tv_temp_24:
                return 16;
            case R.id.tv_temp_25:
                return 17;
            case R.id.tv_temp_26:
                return 18;
            case R.id.tv_temp_27:
                return 19;
            case R.id.tv_temp_28:
                return 20;

            case R.id.img_coldair:
                return 3;
            case R.id.img_hotair:
                return 6;
            case R.id.img_blast:
                return 5;
            case R.id.img_deh:
                return 4;
        }
        return -1;
    }

    /**
     * Builds a 24-byte packet. Example: device id 5 and code 15 give four bytes from 5, two groups
     * of four bytes from 15, then 12 zero bytes.
     */
    private void sendPlayCommand(int code) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] zeroByte = new byte[1];
        zeroByte[0] = 0;

        // device id, the code twice, then 12 bytes of zero padding
        os.write(ActivityMain.intToLeBytes(deviceId), 0, 4);
        os.write(ActivityMain.intToLeBytes(code), 0, 4);
        os.write(ActivityMain.intToLeBytes(code), 0, 4);

        for (int i = 0; i < 12; ++i) {
            os.write(zeroByte, 0, 1);
        }

        byte[] packet = os.toByteArray();
        // A negative return counts as a failed send: IOS_Dialog opens, listening stops and the
        // activity closes.
        if (ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(155, packet, packet.length) < 0) {
            startActivity(new Intent(IPCSettingTrainAC.this, IOS_Dialog.class));
            unregisterListener();
            finish();
        }
    }

    /**
     * Only first and third are set, and the others keep CounterRecord's defaults. The 153 branch
     * matches its reply on these same two fields.
     */
    private void sendTrainCommand(int code) {
        CounterRecord counterRecord = new CounterRecord();
        counterRecord.first = deviceId;
        counterRecord.third = code;

        byte[] packet = counterRecord.toBytes();
        if (ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(152, packet, packet.length) < 0) {
            startActivity(new Intent(IPCSettingTrainAC.this, IOS_Dialog.class));
            unregisterListener();
            finish();
        }
    }

    private void sendRemoteName() {
        if (appliance == null) {
            return;
        }

        if (ActivityLiveView_v3.currentDevice2 == null) {
            return;
        }

        String name = nameInput.getText().toString();
        // The label changes on the cached record before sending, so it stays changed locally even
        // if the send fails.
        appliance.setLabel(name);

        byte[] packet = appliance.toBytes();
        if (ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(136, packet, packet.length) < 0) {
            // A failed send only shows a toast, and the OK callback still closes the screen.
            MessageUtils.showToast(IPCSettingTrainAC.this, getResources().getString(R.string.yc_err_send_io));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fullscreen is set before super.onCreate and setContentView. Keep-screen-on follows once
        // the window exists.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.ipc_setting_train_ac);

        Intent intent = getIntent();
        deviceId = intent.getIntExtra("intent_device_id", 0);
        appliance = null;
        selectedEntry = null;

        DeviceSession session = ActivityLiveView_v3.currentDevice2;
        if (session != null) {
            // The first cached record whose serial equals deviceId is used. With no match,
            // appliance stays null.
            for (CardRecord2 r : session.cacheChannels) {
                if (r.getSerial() == deviceId) {
                    appliance = r;
                    break;
                }
            }
        }

        // bindViews runs after the lookup so the name field can be filled from appliance. The
        // listener is registered before request 118 goes out, so it is in place for any reply to
        // it.
        bindViews();
        registerListener();

        byte[] packet = IntEncoder2.intToBytes(deviceId);
        DeviceSession session2 = ActivityLiveView_v3.currentDevice2;
        // With no session, nothing is sent and no error is shown, so the entry list keeps whatever
        // the cached record already held.
        if (session2 != null && session2.sendIoCtrlRaw(118, packet, packet.length) < 0) {
            startActivity(new Intent(IPCSettingTrainAC.this, IOS_Dialog.class));
            unregisterListener();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        DeviceSession session = ActivityLiveView_v3.currentDevice2;
        if (session != null) {
            // Removal runs here even after the Back button has already removed the listener.
            session.removeDataListener(this);
        }

        super.onDestroy();
    }

    @Override
    public void onDataReceived(int messageType, Object sender, byte[] buffer) {
        // obtainMessage takes a Message bound to responseHandler. The sender goes in obj and the
        // payload is copied into a Bundle under "data", which handleMessage reads back.
        Message msg = responseHandler.obtainMessage();

        msg.what = messageType;
        msg.obj = sender;

        // With a null buffer no Bundle is attached, and handleMessage then gets no byte array.
        if (buffer != null) {
            Bundle data = new Bundle();
            data.putByteArray("data", buffer);
            msg.setData(data);
        }

        responseHandler.sendMessage(msg);
    }

    /**
     * Each control view shares controlClickListener, which tells them apart only by view id
     * through mapButtonToCode.
     */
    protected void bindViews() {
        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(actionClickListener);

        saveButton = (TextView) findViewById(R.id.tv_btn_save);
        saveButton.setTypeface(ActivityMain.typeface);
        saveButton.setOnClickListener(actionClickListener);

        coldAirButton = (ImageButton) findViewById(R.id.img_coldair);
        hotAirButton = (ImageButton) findViewById(R.id.img_hotair);
        blastButton = (ImageButton) findViewById(R.id.img_blast);
        dehumidifyButton = (ImageButton) findViewById(R.id.img_deh);
        powerOnButton = (ImageButton) findViewById(R.id.btn_power_on);
        powerOffButton = (ImageButton) findViewById(R.id.btn_power_off);

        tempView21 = (TextView) findViewById(R.id.tv_temp_21);
        tempView22 = (TextView) findViewById(R.id.tv_temp_22);
        tempView23 = (TextView) findViewById(R.id.tv_temp_23);
        tempView24 = (TextView) findViewById(R.id.tv_temp_24);
        tempView25 = (TextView) findViewById(R.id.tv_temp_25);
        tempView26 = (TextView) findViewById(R.id.tv_temp_26);
        tempView27 = (TextView) findViewById(R.id.tv_temp_27);
        tempView28 = (TextView) findViewById(R.id.tv_temp_28);

        powerOnButton.setOnClickListener(controlClickListener);
        powerOffButton.setOnClickListener(controlClickListener);
        coldAirButton.setOnClickListener(controlClickListener);
        hotAirButton.setOnClickListener(controlClickListener);
        blastButton.setOnClickListener(controlClickListener);
        dehumidifyButton.setOnClickListener(controlClickListener);
        tempView21.setOnClickListener(controlClickListener);
        tempView22.setOnClickListener(controlClickListener);
        tempView23.setOnClickListener(controlClickListener);
        tempView24.setOnClickListener(controlClickListener);
        tempView25.setOnClickListener(controlClickListener);
        tempView26.setOnClickListener(controlClickListener);
        tempView27.setOnClickListener(controlClickListener);
        tempView28.setOnClickListener(controlClickListener);

        nameInput = (EditText) findViewById(R.id.remote_text);
        if (appliance != null) {
            // When appliance is null the field stays empty, and a later save sends nothing because
            // sendRemoteName returns early.
            nameInput.setText(appliance.getLabel());
        }
    }

    /**
     * Without a session no listener is added, so no reply ever reaches responseHandler and the
     * entry list is never rebuilt.
     */
    protected void registerListener() {
        DeviceSession session = ActivityLiveView_v3.currentDevice2;
        if (session == null) {
            return;
        }

        session.addDataListener(this);
    }

    /**
     * Called before finish on Back, on confirmed save, on 101 and on failed sends.
     */
    protected void unregisterListener() {
        DeviceSession session = ActivityLiveView_v3.currentDevice2;
        if (session == null) {
            return;
        }

        session.removeDataListener(this);
    }
}
