/*
 * Lets the user rename, delete and train the control buttons of one stored CardRecord2, using raw
 * io-control commands on ActivityLiveView_v3.currentDevice2. onCreate picks the card by an intent
 * index, registers this activity as a data listener and sends code 118 with the card's serial.
 * Incoming data goes from onDataReceived to the handler on the main thread: a 119 message rebuilds
 * the card's entries, and a 153 message reports a training result. Control buttons look up their
 * entry and offer training (152) or playing (155). Save (136) and delete (134) send the card and
 * close after one second, and any failed send opens IOS_Dialog and drops the listener.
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

public class IPCSettingEditTrainDroidSweep extends Activity implements DataCallback {
    private Button backButton = null;
    private Button closeButton = null;
    private Button deleteButton = null;
    /**
     * Card being edited, taken from IPCSettingRemoteCtrl.smartDevices by loadDevice; null when the
     * intent carries no index.
     */
    private CardRecord2 device = null;
    private Button saveButton = null;
    private EditText remoteText = null;
    private ProgressDialog progressDialog = null;
    /**
     * Button code from resolveCommand, shared between a control click and the dialog buttons it
     * shows; a later click overwrites it before an earlier dialog's callback reads it.
     */
    private int pendingCommand;
    /**
     * Entry of device.entries whose length field equals pendingCommand, or null when none matches.
     */
    private BufferRecord selectedEntry = null;
    ImageButton btnStart;
    ImageButton btnHeavyClean;
    ImageButton btnCharge;
    ImageButton btn30Min;
    ImageButton btn60Min;
    ImageButton btn120Min;
    ImageButton btnAuto;
    ImageButton btnUp;
    ImageButton btnDown;
    ImageButton btnLeft;
    ImageButton btnRight;

    /**
     * Handles the eleven control buttons; clicks do nothing until a device is connected and the
     * card's entries list exists, which needs a parsed 119 message.
     */
    private View.OnClickListener controlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (device != null && ActivityLiveView_v3.currentDevice2 != null && device.entries != null) {
                AlertDialog.Builder builder;
                Integer commandTag = (Integer) v.getTag();
                // Sound effect 0 is the standard click sound, played together with a 150 ms
                // vibration as feedback.
                v.playSoundEffect(0);
                ((Vibrator) getApplication().getSystemService("vibrator")).vibrate(150L);
                selectedEntry = null;
                pendingCommand = resolveCommand(v.getId());
                // Entries are matched by their length field against the button code, e.g.
                // btn_60_min gives 4 and selects the first entry with length 4.
                for (BufferRecord e2 : device.entries) {
                    if (e2.length == pendingCommand) {
                        selectedEntry = e2;
                        break;
                    }
                }
                // A button with no matching entry opens no dialog.
                if (selectedEntry == null) {
                    return;
                }
                // Type 1 marks an entry the handler has recorded as trained, so the dialog can
                // offer playing it, training it again or cancelling.
                if (selectedEntry.type == 1) {
                    builder = new AlertDialog.Builder(IPCSettingEditTrainDroidSweep.this);
                    builder.setTitle(IPCSettingEditTrainDroidSweep.this.getText(R.string.txt_train_button_title));
                    builder.setMessage(R.string.txt_train_button_trained);
                    builder.setNegativeButton(IPCSettingEditTrainDroidSweep.this.getText(R.string.txt_train_button_play), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Sends the stored code as a code-155 command.
                            sendModeCommand(pendingCommand);
                        }
                    });
                    builder.setNeutralButton(IPCSettingEditTrainDroidSweep.this.getText(R.string.txt_train_button_again), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Asks the device to learn this button again.
                            sendTrainRequest(pendingCommand);
                        }
                    });
                    builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                } else {
                    // Untrained entries only offer training or cancelling.
                    builder = new AlertDialog.Builder(IPCSettingEditTrainDroidSweep.this);
                    builder.setTitle(IPCSettingEditTrainDroidSweep.this.getText(R.string.txt_train_button_title));
                    builder.setMessage(R.string.txt_train_button);
                    builder.setNegativeButton(IPCSettingEditTrainDroidSweep.this.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendTrainRequest(pendingCommand);
                        }
                    });
                    builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                }
                builder.create().show();
                return;
            }
        }
    };

    /**
     * Maps each control button id to its button code 0 to 10, and any other id to -1, which no
     * entry is expected to match.
     */
    private int resolveCommand(int viewId) {
        switch (viewId) {
            case R.id.btn_30_min:
                return 3;
            case R.id.btn_60_min:
                return 4;
            case R.id.btn_120_min:
                return 5;
            case R.id.btn_auto:
                return 6;
            case R.id.btn_charge:
                return 2;
            case R.id.btn_down:
                return 10;
            case R.id.btn_heavy_clean:
                return 1;
            case R.id.btn_left:
                return 7;
            case R.id.btn_right:
                return 8;
            case R.id.btn_start:
                return 0;
            case R.id.btn_up:
                return 9;
            default:
                return -1;
        }
    }

    /**
     * Handles back, close, delete and save; back and close only drop the listener and finish.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.yc_btn_back:
                case R.id.yc_btn_close:
                    unregisterListener();
                    IPCSettingEditTrainDroidSweep.this.finish();
                    return;
                case R.id.yc_btn_del:
                    if (device != null) {
                        // Keeps a final copy of the card so the dialog callback uses the card
                        // shown when delete was pressed.
                        final CardRecord2 tmpDevice = device;
                        StringBuffer strBuffer = new StringBuffer();
                        strBuffer.append(IPCSettingEditTrainDroidSweep.this.getText(R.string.tips_del2)).append(" '").append(tmpDevice.getLabel()).append("' ?");
                        new AlertDialog.Builder(IPCSettingEditTrainDroidSweep.this).setTitle(IPCSettingEditTrainDroidSweep.this.getText(R.string.tips_del1)).setMessage(strBuffer.toString()).setNegativeButton(IPCSettingEditTrainDroidSweep.this.getText(R.string.btn_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                progressDialog = ProgressDialog.show(IPCSettingEditTrainDroidSweep.this, null, IPCSettingEditTrainDroidSweep.this.getString(R.string.del_remote_tip));
                                // Background thread that closes the progress dialog and the
                                // activity after one second, whatever the send below returns.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(1000L);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            progressDialog.dismiss();
                                            IPCSettingEditTrainDroidSweep.this.finish();
                                        }
                                    }
                                }.start();
                                if (ActivityLiveView_v3.currentDevice2 != null) {
                                    // Delete payload is 8 bytes, zero-filled, with the card's
                                    // serial bytes copied to the front.
                                    byte[] ioCtrlBuf2 = new byte[8];
                                    Arrays.fill(ioCtrlBuf2, (byte) 0);
                                    byte[] serialBytes = ByteConverter.intToBytes(tmpDevice.getSerial());
                                    System.arraycopy(serialBytes, 0, ioCtrlBuf2, 0, serialBytes.length);
                                    // The send runs right after the thread starts, so it happens
                                    // during the one-second wait.
                                    int ret = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(134, ioCtrlBuf2, ioCtrlBuf2.length);
                                    if (ret < 0) {
                                        IPCSettingEditTrainDroidSweep.this.startActivity(new Intent(IPCSettingEditTrainDroidSweep.this, IOS_Dialog.class));
                                        unregisterListener();
                                    }
                                    Intent data = new Intent();
                                    // Result -1 is Activity.RESULT_OK; it is set whenever a device
                                    // is connected, even after a failed send.
                                    IPCSettingEditTrainDroidSweep.this.setResult(-1, data);
                                }
                            }
                        }).setPositiveButton(IPCSettingEditTrainDroidSweep.this.getText(R.string.btn_no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
                        return;
                    }
                    return;
                case R.id.yc_btn_save:
                    // A blank or whitespace-only name keeps the current label and shows no
                    // progress dialog; otherwise the untrimmed text becomes the label.
                    if ("".equals(remoteText.getText().toString().trim())) {
                        device.setLabel(device.getLabel());
                    } else {
                        device.setLabel(remoteText.getText().toString());
                        progressDialog = ProgressDialog.show(IPCSettingEditTrainDroidSweep.this, null, IPCSettingEditTrainDroidSweep.this.getString(R.string.settings_saving));
                    }
                    // As with delete, the activity finishes one second later whether or not the
                    // send below succeeds.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000L);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // no progress dialog is shown when the name field is empty
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                IPCSettingEditTrainDroidSweep.this.finish();
                            }
                        }
                    }.start();
                    if (device != null && ActivityLiveView_v3.currentDevice2 != null) {
                        // The whole card, with its new label, is serialized by CardRecord2.toBytes
                        // and sent with code 136.
                        byte[] ioCtrlBuf3 = device.toBytes();
                        int ret3 = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(136, ioCtrlBuf3, ioCtrlBuf3.length);
                        if (ret3 < 0) {
                            IPCSettingEditTrainDroidSweep.this.startActivity(new Intent(IPCSettingEditTrainDroidSweep.this, IOS_Dialog.class));
                            unregisterListener();
                            return;
                        }
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * Created on the main thread, so every message it handles runs there and may build dialogs.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            AlertDialog.Builder builder;
            Bundle b = msg.getData();
            byte[] data = null;
            if (b != null) {
                // When onDataReceived got null data it stores no bundle, and data stays null here.
                data = b.getByteArray("data");
            }
            switch (msg.what) {
                case 101:
                    // Message 101 sends the user to IOS_Dialog and stops listening, the same step
                    // taken after a failed send.
                    IPCSettingEditTrainDroidSweep.this.startActivity(new Intent(IPCSettingEditTrainDroidSweep.this, IOS_Dialog.class));
                    unregisterListener();
                    break;
                case 119:
                    if (device != null) {
                        if (device.entries != null) {
                            for (BufferRecord e2 : device.entries) {
                            }
                            // The old list is dropped before parsing, so a rejected count leaves
                            // entries null and control clicks are ignored.
                            device.entries.clear();
                            device.entries = null;
                        }
                        try {
                            RangeHeader header = new RangeHeader(data);
                            // The entry count comes from the header's range end; 0 and values
                            // above 100 are rejected, and a negative count gives an empty list.
                            int reportNum = header.getRangeEnd();
                            if (reportNum == 0 || reportNum > 100) {
                                return;
                            }
                            device.entries = new ArrayList<>();
                            for (int i = 0; i < reportNum; i++) {
                                // Entries are 40 bytes each after a 12-byte header, e.g. a count
                                // of 3 reads entries at offsets 12, 52 and 92.
                                BufferRecord entry = new BufferRecord(data, (i * 40) + 12);
                                device.entries.add(entry);
                            }
                        } catch (Exception e3) {
                            // A parse failure keeps the entries read before it.
                            System.out.println("Exception: " + e3);
                        }
                    }
                    break;
                case 153:
                    CounterRecord counter = new CounterRecord(data, 0);
                    // A zero fifth field means success; any other value is shown after the failure
                    // text as "ret" followed by the value.
                    if (counter.fifth == 0) {
                        // Success only counts for this card, matched on the serial that
                        // sendTrainRequest put in the first field.
                        if (counter.first == device.getSerial()) {
                            if (device.entries != null)
                            for (BufferRecord e22 : device.entries) {
                                // The entry whose length equals the trained code (third field) is
                                // marked type 1, so its next click offers playing.
                                if (e22.length == counter.third) {
                                    e22.type = 1;
                                    break;
                                }
                            }
                            builder = new AlertDialog.Builder(IPCSettingEditTrainDroidSweep.this);
                            builder.setMessage(R.string.txt_train_button_ok);
                            builder.setNeutralButton(IPCSettingEditTrainDroidSweep.this.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            builder.show();
                        }
                    } else {
                        builder = new AlertDialog.Builder(IPCSettingEditTrainDroidSweep.this);
                        builder.setMessage(IPCSettingEditTrainDroidSweep.this.getString(R.string.txt_train_button_failed) + " ret " + counter.fifth);
                        builder.setNeutralButton(IPCSettingEditTrainDroidSweep.this.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                        break;
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Wires the action buttons to actionClickListener and the eleven control buttons to
     * controlClickListener, and fills the name field from the card's label, so device must already
     * be loaded.
     */
    protected void initViews() {
        this.backButton = (Button) findViewById(R.id.yc_btn_back);
        this.backButton.setOnClickListener(this.actionClickListener);
        this.closeButton = (Button) findViewById(R.id.yc_btn_close);
        this.saveButton = (Button) findViewById(R.id.yc_btn_save);
        this.closeButton.setOnClickListener(this.actionClickListener);
        this.saveButton.setOnClickListener(this.actionClickListener);
        this.remoteText = (EditText) findViewById(R.id.remote_text);
        this.deleteButton = (Button) findViewById(R.id.yc_btn_del);
        this.deleteButton.setOnClickListener(this.actionClickListener);
        this.remoteText.setText(this.device.getLabel());
        this.btnStart = (ImageButton) findViewById(R.id.btn_start);
        this.btnHeavyClean = (ImageButton) findViewById(R.id.btn_heavy_clean);
        this.btnCharge = (ImageButton) findViewById(R.id.btn_charge);
        this.btn30Min = (ImageButton) findViewById(R.id.btn_30_min);
        this.btn60Min = (ImageButton) findViewById(R.id.btn_60_min);
        this.btn120Min = (ImageButton) findViewById(R.id.btn_120_min);
        this.btnAuto = (ImageButton) findViewById(R.id.btn_auto);
        this.btnUp = (ImageButton) findViewById(R.id.btn_up);
        this.btnDown = (ImageButton) findViewById(R.id.btn_down);
        this.btnLeft = (ImageButton) findViewById(R.id.btn_left);
        this.btnRight = (ImageButton) findViewById(R.id.btn_right);
        this.btnStart.setOnClickListener(this.controlClickListener);
        this.btnHeavyClean.setOnClickListener(this.controlClickListener);
        this.btnCharge.setOnClickListener(this.controlClickListener);
        this.btn30Min.setOnClickListener(this.controlClickListener);
        this.btn60Min.setOnClickListener(this.controlClickListener);
        this.btn120Min.setOnClickListener(this.controlClickListener);
        this.btnAuto.setOnClickListener(this.controlClickListener);
        this.btnUp.setOnClickListener(this.controlClickListener);
        this.btnDown.setOnClickListener(this.controlClickListener);
        this.btnLeft.setOnClickListener(this.controlClickListener);
        this.btnRight.setOnClickListener(this.controlClickListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen stays on and the window is full screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.ipc_setting_edit_droid_sweep);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // loadDevice runs before initViews because initViews reads the card's label.
        this.device = null;
        loadDevice();
        initViews();
        // Registering before the 118 request means any data callback that follows it reaches this
        // activity.
        registerListener();
        if (this.device != null) {
            // The 118 request carries only the card's serial; a failed send shows IOS_Dialog and
            // closes this screen.
            byte[] ioCtrlBuf = IntEncoder2.intToBytes(this.device.getSerial());
            if (ActivityLiveView_v3.currentDevice2 != null) {
                int ret = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(118, ioCtrlBuf, ioCtrlBuf.length);
                if (ret < 0) {
                    startActivity(new Intent(this, IOS_Dialog.class));
                    unregisterListener();
                    finish();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Also runs after an error path has already unregistered; both helpers do nothing without
        // a connected device.
        unregisterListener();
        super.onDestroy();
    }

    @Override
    public void onDataReceived(int cmd, Object target, byte[] data) {
        Message msg = this.handler.obtainMessage();
        msg.what = cmd;
        msg.obj = target;
        if (data != null) {
            Bundle b = new Bundle();
            b.putByteArray("data", data);
            msg.setData(b);
        }
        this.handler.sendMessage(msg);
    }

    protected void loadDevice() {
        // A missing extra gives -1 and leaves device null.
        int deviceIndex = getIntent().getIntExtra("intent_smartdevice_index", -1);
        if (deviceIndex >= 0) {
            this.device = IPCSettingRemoteCtrl.smartDevices[deviceIndex];
        }
    }

    protected void registerListener() {
        if (ActivityLiveView_v3.currentDevice2 == null) {
            return;
        }
        ActivityLiveView_v3.currentDevice2.addDataListener(this);
    }

    protected void unregisterListener() {
        if (ActivityLiveView_v3.currentDevice2 == null) {
            return;
        }
        ActivityLiveView_v3.currentDevice2.removeDataListener(this);
    }

    /**
     * Builds a 24-byte payload: 4 bytes of serial, the command twice as 4 bytes each from
     * intToLeBytes, then 12 zero bytes; e.g. command 4 repeats the 4 bytes of 4 twice.
     */
    private void sendModeCommand(int command) {
        if (device == null) {
            return;
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] temp = {0};
        buf.write(ActivityMain.intToLeBytes(device.getSerial()), 0, 4);
        buf.write(ActivityMain.intToLeBytes(command), 0, 4);
        buf.write(ActivityMain.intToLeBytes(command), 0, 4);
        for (int i = 0; i < 12; i++) {
            buf.write(temp, 0, temp.length);
        }
        // The payload goes out with code 155; a negative return shows IOS_Dialog, stops listening
        // and closes the screen.
        int ret = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(155, buf.toByteArray(), buf.toByteArray().length);
        if (ret < 0) {
            startActivity(new Intent(this, IOS_Dialog.class));
            unregisterListener();
            finish();
        }
    }

    /**
     * Sends a CounterRecord with the card's serial in first and the button code in third, the two
     * fields the 153 handler compares when the result comes back.
     */
    private void sendTrainRequest(int command) {
        if (device == null) {
            return;
        }
        CounterRecord r = new CounterRecord();
        r.first = device.getSerial();
        r.third = command;
        byte[] buf = r.toBytes();
        int ret = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(152, buf, buf.length);
        if (ret < 0) {
            startActivity(new Intent(this, IOS_Dialog.class));
            unregisterListener();
            finish();
        }
    }
}
