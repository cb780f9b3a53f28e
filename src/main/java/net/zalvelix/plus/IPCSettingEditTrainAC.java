/*
 * An Android screen that edits one stored remote-control record: it renames or deletes the record,
 * and trains or replays each of its button slots. The record is taken from a shared static array
 * by an index passed in the launching intent. onCreate then asks the connected device for the
 * record's slot list with command 118. Replies come in through onDataReceived, which wraps them as
 * Messages for a Handler that parses them and shows dialogs: 119 fills the slot list, 153 reports
 * a training result and 101 opens an error screen. A tap on a mode control maps to a mode code,
 * finds the slot with that code, and sends a train (152) or play (155) request, so the data
 * listener has to be registered before any request goes out.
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
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import protocol.BufferRecord;
import protocol.CardRecord2;
import protocol.CounterRecord;
import protocol.IntEncoder2;
import protocol.RangeHeader;

public class IPCSettingEditTrainAC extends Activity implements DataCallback {

    private Button closeButton = null;

    private Button saveButton = null;

    private Button backButton = null;

    private Button deleteButton = null;

    private EditText remoteNameEdit = null;

    /**
     * The record being edited, read straight from IPCSettingRemoteCtrl.smartDevices, so changes to
     * its label or entries change that array element too; it stays null when the intent carries no
     * index.
     */
    private CardRecord2 remoteDevice = null;
    /**
     * The slot whose length field equals the last tapped mode code; it is reset to null on every
     * tap before the search.
     */
    private BufferRecord selectedTrain = null;

    private ProgressDialog progressDialog = null;

    ImageButton powerOnButton;
    ImageButton powerOffButton;
    ImageButton coldAirButton;
    ImageButton hotAirButton;
    ImageButton dehumidifyButton;
    ImageButton blastButton;

    private TextView tempLabel21 = null;
    private TextView tempLabel22 = null;
    private TextView tempLabel23 = null;
    private TextView tempLabel24 = null;
    private TextView tempLabel25 = null;
    private TextView tempLabel26 = null;
    private TextView tempLabel27 = null;
    private TextView tempLabel28 = null;

    /**
     * The mode code of the last tapped control. The dialog button callbacks read this field when
     * they are pressed, not a value captured at tap time.
     */
    private int selectedMode;

    /**
     * Handles the back, close, save and delete buttons.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {

        public void onClick(View v) {

            switch (v.getId()) {

                // Back and close remove the data listener before finishing, so no further device
                // replies are routed to this screen.
                case R.id.yc_btn_back:
                case R.id.yc_btn_close:
                    unregisterListener();
                    finish();
                    break;

                case R.id.yc_btn_save:
                    // An empty name keeps the old label and shows no progress dialog.
                    if ("".equals(remoteNameEdit.getText().toString().trim())) {
                        remoteDevice.setLabel(remoteDevice.getLabel());
                    } else {
                        remoteDevice.setLabel(remoteNameEdit.getText().toString());
                        progressDialog = ProgressDialog.show(IPCSettingEditTrainAC.this, null, getString(R.string.settings_saving));
                    }
                    // The save request below is sent at once on the calling thread; this thread
                    // only dismisses the dialog and closes the screen about one second later,
                    // whether or not the send succeeded.
                    new Thread() {

                        public void run() {
                            try {
                                sleep(1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // no progress dialog is shown when the name was left empty
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                finish();
                            }
                        }
                    }.start();
                    // Sends the whole record in its byte form as command 136. A negative return
                    // opens IOS_Dialog and removes the listener, and the timer thread above still
                    // finishes the screen.
                    if (remoteDevice != null && ActivityLiveView_v3.currentDevice2 != null) {
                        byte[] payload = remoteDevice.toBytes();
                        int error = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(136, payload, payload.length);
                        if (error < 0) {
                            startActivity(new Intent(IPCSettingEditTrainAC.this, IOS_Dialog.class));
                            unregisterListener();
                        }
                    }
                    break;
                // Delete asks for confirmation first; nothing happens when no record is loaded.
                case R.id.yc_btn_del:
                    if (remoteDevice == null) {
                        break;
                    }
                    StringBuffer stringbuffer = new StringBuffer();
                    stringbuffer.append(getText(R.string.tips_del2)).append(" '").append(remoteDevice.getLabel()).append("' ?");
                    // A final copy so the dialog callback can still reach the record.
                    final CardRecord2 finalRemoteDevice1 = remoteDevice;
                    // The confirming action is on the negative button (labelled yes) and the
                    // cancel on the positive button (labelled no).
                    new AlertDialog.Builder(IPCSettingEditTrainAC.this).setTitle(getText(R.string.tips_del1)).setMessage(stringbuffer.toString()).setNegativeButton(getText(R.string.btn_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            progressDialog = ProgressDialog.show(IPCSettingEditTrainAC.this, null, getString(R.string.del_remote_tip));
                            new Thread() {

                                public void run() {
                                    try {
                                        sleep(1000);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        progressDialog.dismiss();
                                        IPCSettingEditTrainAC.this.finish();
                                    }
                                }
                            }.start();
                            if (ActivityLiveView_v3.currentDevice2 != null) {
                                // The 8-byte delete request starts zeroed, the serial's bytes are
                                // copied in from offset 0, and any bytes past them stay zero.
                                byte payload[] = new byte[8];
                                Arrays.fill(payload, (byte) 0);
                                byte serialBuffer[] = ByteConverter.intToBytes(finalRemoteDevice1.getSerial());
                                System.arraycopy(serialBuffer, 0, payload, 0, serialBuffer.length);
                                int error = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(134, payload, 8);
                                if (error < 0) {
                                    IPCSettingEditTrainAC.this.startActivity(new Intent(IPCSettingEditTrainAC.this, IOS_Dialog.class));
                                    unregisterListener();
                                }

                                Intent intent = new Intent();
                                // 0xffffffff is -1, the same value as Activity.RESULT_OK, and it
                                // is returned with an empty intent.
                                IPCSettingEditTrainAC.this.setResult(0xffffffff, intent);
                            }
                        }
                    }).setPositiveButton(getText(R.string.btn_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
                    break;
            }
        }
    };

    /**
     * Handles the six image buttons and eight temperature labels that stand for learnable slots.
     */
    private View.OnClickListener modeClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            // Taps are ignored until a record, a device connection and a parsed slot list (set by
            // the 119 reply) are all present.
            if (remoteDevice == null)
                return;
            if (ActivityLiveView_v3.currentDevice2 == null)
                return;
            if (remoteDevice.entries == null)
                return;

            Integer tag = (Integer) v.getTag();
            v.playSoundEffect(SoundEffectConstants.CLICK);
            // Each accepted tap gives a click sound and a 150 ms vibration before the slot lookup.
            Vibrator mVibrator = (Vibrator) getApplication().getSystemService(android.content.Context.VIBRATOR_SERVICE);
            mVibrator.vibrate(150);
            selectedTrain = null;
            // Example: the 23 label maps to 15, and the loop takes the first entry whose length
            // field is 15.
            selectedMode = toModeCode(v.getId());
            for (BufferRecord bufferRecord : remoteDevice.entries) {
                if (bufferRecord.length == selectedMode) {
                    selectedTrain = bufferRecord;
                    break;
                }
            }
            // When no slot carries the tapped code, no dialog is shown.
            if (selectedTrain == null)
                return;
            // Type 1 marks a slot that is already trained (the 153 handler sets it), so play,
            // retrain and cancel are offered; any other type offers only train or cancel.
            if (selectedTrain.type == 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingEditTrainAC.this);
                builder.setTitle(getText(R.string.txt_train_button_title));
                builder.setMessage(R.string.txt_train_button_trained);
                builder.setNegativeButton(getText(R.string.txt_train_button_play), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendPlayCommand(selectedMode);
                    }

                });
                builder.setNeutralButton(getText(R.string.txt_train_button_again), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendTrainCommand(selectedMode);
                    }

                });
                builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }

                });
                builder.create().show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingEditTrainAC.this);
                builder.setTitle(getText(R.string.txt_train_button_title));
                builder.setMessage(R.string.txt_train_button);
                builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendTrainCommand(selectedMode);
                    }

                });
                builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }

                });
                builder.create().show();
            }
        }
    };

    /**
     * loadRemote runs before bindViews because bindViews reads the record's label, and the
     * listener is added before command 118 goes out so that its 119 reply can be delivered here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.ipc_setting_edit_ac);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        remoteDevice = null;
        loadRemote();
        bindViews();

        registerListener();

        if (remoteDevice != null) {
            // The record's serial, encoded by IntEncoder2, is the whole body of the slot-list
            // request.
            byte buffer[] = IntEncoder2.intToBytes(remoteDevice.getSerial());
            if (ActivityLiveView_v3.currentDevice2 != null) {
                int error = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(118, buffer, buffer.length);
                if (error < 0) {
                    startActivity(new Intent(IPCSettingEditTrainAC.this, IOS_Dialog.class));
                    unregisterListener();
                    finish();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the listener here covers screens closed by the system or by paths that did not
        // remove it already.
        unregisterListener();
        super.onDestroy();
    }

    /**
     * Receives device replies and forwards them to the Handler: the command becomes what, extra
     * becomes obj, and the bytes go into the bundle under "data".
     */
    @Override
    public void onDataReceived(int command, Object extra, byte[] msgBuffer) {

        Message msg = messageHandler.obtainMessage();
        msg.what = command;
        msg.obj = extra;
        // With a null buffer no data is attached, and the handler then reads a null array.
        if (msgBuffer != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", msgBuffer);
            msg.setData(bundle);
        }

        messageHandler.sendMessage(msg);
    }

    /**
     * Processes each forwarded reply on the thread that owns this Handler, so the dialogs it shows
     * belong to this screen.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            byte[] data = null;
            // Message.getData creates an empty Bundle when none was set, so data is null rather
            // than the bundle when no bytes came.
            Bundle bundle = msg.getData();
            if (bundle != null) {
                data = bundle.getByteArray("data");
            }
            switch (msg.what) {
                // Slot-list reply: the old list is dropped first, so a rejected count or a parse
                // error leaves entries null or partly filled.
                case 119:
                    if (remoteDevice == null)
                        break;
                    if (remoteDevice.entries != null) {
                        for (BufferRecord bufferRecord : remoteDevice.entries) {

                        }
                        remoteDevice.entries.clear();
                        remoteDevice.entries = null;
                    }
                    try {
                        // A count of 0 or over 100 is rejected, leaving entries null, and the mode
                        // listener then ignores taps.
                        int en = new RangeHeader(data).getRangeEnd();
                        if (en == 0 || en > 100)
                            break;
                        remoteDevice.entries = new ArrayList<BufferRecord>();
                        // entries follow a 12-byte header, 40 bytes each
                        for (int i = 0; i < en; ++i) {
                            // Example: a count of 3 reads entries at offsets 12, 52 and 92, so the
                            // reply needs at least 132 bytes. A short buffer throws, and the catch
                            // below keeps the entries added so far.
                            BufferRecord bufferRecord = new BufferRecord(data, 12 + i * 40);
                            remoteDevice.entries.add(bufferRecord);
                        }
                    } catch (Exception e) {
                        System.out.println("Exception: " + e);
                    }
                    break;

                // Training result: fifth 0 means success and any other value is shown as the
                // failure code. Only the success branch checks that first matches this record's
                // serial.
                case 153:
                    CounterRecord cr = new CounterRecord(data, 0);
                    if (cr.fifth == 0) {
                        if (cr.first == remoteDevice.getSerial()) {
                            // Entries here can be null if this reply comes after a 119 reply with
                            // a rejected count, and then this loop is skipped.
                            if (remoteDevice.entries != null)
                            for (BufferRecord bufferRecord: remoteDevice.entries) {
                                // third carries back the mode code that sendTrainCommand put in,
                                // so the matching slot is marked trained and its next tap offers
                                // play.
                                if (bufferRecord.length == cr.third) {
                                    bufferRecord.type = 1;
                                    break;
                                }
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingEditTrainAC.this);
                            builder.setMessage(R.string.txt_train_button_ok);
                            builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            builder.show();
                        }
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingEditTrainAC.this);
                        builder.setMessage(getString(R.string.txt_train_button_failed) + " ret " + cr.fifth);
                        builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                    }
                    break;

                // Device error notice: the error screen is shown and the listener removed, but
                // this screen is not finished.
                case 101:
                    startActivity(new Intent(IPCSettingEditTrainAC.this, IOS_Dialog.class));
                    unregisterListener();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Looks up every view and wires the save, back, close and delete buttons to
     * actionClickListener and all fourteen mode controls to modeClickListener.
     */
    protected void bindViews() {

        backButton = (Button) findViewById(R.id.yc_btn_back);
        backButton.setOnClickListener(actionClickListener);
        closeButton = (Button) findViewById(R.id.yc_btn_close);
        saveButton = (Button) findViewById(R.id.yc_btn_save);
        closeButton.setOnClickListener(actionClickListener);
        saveButton.setOnClickListener(actionClickListener);
        remoteNameEdit = (EditText) findViewById(R.id.remote_text);
        // This needs remoteDevice to be set by loadRemote first.
        remoteNameEdit.setText(remoteDevice.getLabel());
        deleteButton = (Button) findViewById(R.id.yc_btn_del);
        deleteButton.setOnClickListener(actionClickListener);

        coldAirButton = (ImageButton) findViewById(R.id.img_coldair);
        hotAirButton = (ImageButton) findViewById(R.id.img_hotair);
        blastButton = (ImageButton) findViewById(R.id.img_blast);
        dehumidifyButton = (ImageButton) findViewById(R.id.img_deh);
        powerOnButton = (ImageButton) findViewById(R.id.btn_power_on);
        powerOffButton = (ImageButton) findViewById(R.id.btn_power_off);

        tempLabel21 = (TextView) findViewById(R.id.tv_temp_21);
        tempLabel22 = (TextView) findViewById(R.id.tv_temp_22);
        tempLabel23 = (TextView) findViewById(R.id.tv_temp_23);
        tempLabel24 = (TextView) findViewById(R.id.tv_temp_24);
        tempLabel25 = (TextView) findViewById(R.id.tv_temp_25);
        tempLabel26 = (TextView) findViewById(R.id.tv_temp_26);
        tempLabel27 = (TextView) findViewById(R.id.tv_temp_27);
        tempLabel28 = (TextView) findViewById(R.id.tv_temp_28);

        powerOnButton.setOnClickListener(modeClickListener);
        powerOffButton.setOnClickListener(modeClickListener);
        coldAirButton.setOnClickListener(modeClickListener);
        hotAirButton.setOnClickListener(modeClickListener);
        blastButton.setOnClickListener(modeClickListener);
        dehumidifyButton.setOnClickListener(modeClickListener);
        tempLabel21.setOnClickListener(modeClickListener);
        tempLabel22.setOnClickListener(modeClickListener);
        tempLabel23.setOnClickListener(modeClickListener);
        tempLabel24.setOnClickListener(modeClickListener);
        tempLabel25.setOnClickListener(modeClickListener);
        tempLabel26.setOnClickListener(modeClickListener);
        tempLabel27.setOnClickListener(modeClickListener);
        tempLabel28.setOnClickListener(modeClickListener);
    }

    protected void loadRemote() {

        // Without the extra the index is -1, so remoteDevice stays null.
        int index = getIntent().getIntExtra("intent_smartdevice_index", -1);
        if (index >= 0) {
            remoteDevice = IPCSettingRemoteCtrl.smartDevices[index];
        }
    }

    /**
     * Does nothing without a connected device, so replies are then never delivered to this screen.
     */
    protected void registerListener() {
        if (ActivityLiveView_v3.currentDevice2 == null)
            return;
        ActivityLiveView_v3.currentDevice2.addDataListener(this);
    }

    /**
     * Like registerListener, it does nothing when no device is connected.
     */
    protected void unregisterListener() {
        if (ActivityLiveView_v3.currentDevice2 == null)
            return;
        ActivityLiveView_v3.currentDevice2.removeDataListener(this);
    }

    /**
     * Maps a tapped view id to the slot code stored in each entry's length field. Temperature t
     * maps to t − 8, for example 25 to 17, and codes 2 and 7–12 have no control here.
     */
    private int toModeCode(int resId) {
        switch (resId) {
            case R.id.btn_power_on:
                return 0;
            case R.id.btn_power_off:
                return 1;
            case R.id.img_coldair:
                return 3;
            case R.id.img_deh:
                return 4;
            case R.id.img_blast:
                return 5;
            case R.id.img_hotair:
                return 6;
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
            default:
                // An unknown view gives -1, which selects a slot only if an entry's length field
                // is -1.
                return -1;
        }
    }

    /**
     * Builds a 24-byte play request: 4 bytes of serial, the mode code twice as 4 bytes each, and
     * 12 zero bytes. A negative send result shows the error screen and closes this one.
     */
    private void sendPlayCommand(int selectedMode) {
        if (remoteDevice == null)
            return;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] tempbyte2 = new byte[]{0};
        // Each write takes only the first 4 bytes of what intToLeBytes returns.
        out.write(ActivityMain.intToLeBytes(remoteDevice.getSerial()), 0, 4);
        out.write(ActivityMain.intToLeBytes(selectedMode), 0, 4);
        out.write(ActivityMain.intToLeBytes(selectedMode), 0, 4);
        for (int i = 0; i < 12; i++) {
            out.write(tempbyte2, 0, 1);
        }
        // toByteArray is called twice and returns the same content both times, so the length
        // passed matches the array.
        int ret = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(155, out.toByteArray(), out.toByteArray().length);
        if (ret < 0) {
            startActivity(new Intent(IPCSettingEditTrainAC.this, IOS_Dialog.class));
            unregisterListener();
            finish();
        }
    }
    /**
     * Sends a training request as a CounterRecord whose first field is the record's serial and
     * third field is the mode code. The 153 reply is matched on those same two fields, and a
     * negative send result closes the screen.
     */
    private void sendTrainCommand(int selectedMode) {
        if (remoteDevice == null)
            return;
        CounterRecord tr = new CounterRecord();
        tr.first = remoteDevice.getSerial();
        tr.third = selectedMode;
        byte[] buffer = tr.toBytes();
        int ret = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(152, buffer, buffer.length);
        if (ret < 0) {
            startActivity(new Intent(IPCSettingEditTrainAC.this, IOS_Dialog.class));
            unregisterListener();
            finish();
        }
    }
}
