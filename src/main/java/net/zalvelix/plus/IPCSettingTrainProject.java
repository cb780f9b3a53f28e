/*
 * Lets the user rename a stored remote and train or replay its individual projector and TV keys
 * through the connected device. onCreate finds the CardRecord2 in
 * ActivityLiveView_v3.currentDevice2.waitingChannels whose serial equals the intent's device id,
 * builds the views and registers this activity as a data listener. It then sends request 0x76 for
 * the key list. Replies come in through onDataReceived and are posted to messageHandler, which
 * rebuilds device.entries on 0x77 and marks a key as trained on 0x99. A key tap maps the view id
 * to a command number and picks the matching entry; its type chooses between a train dialog (sends
 * 0x98) and a play/retrain dialog (sends 0x9b or 0x98). Save writes the label and sends the card
 * with 0x88.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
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
 * Receives raw device replies through the DataCallback method onDataReceived while registered on
 * currentDevice2.
 */
public class IPCSettingTrainProject extends Activity implements DataCallback {

    private Button backButton = null;
    private TextView saveButton = null;
    /**
     * Stays -1 until onCreate reads the intent extra. It is both the serial used to find the card
     * and the first field of every train and play request.
     */
    private int deviceId = -1;
    /**
     * Remains null when there is no connection or no card's serial matches deviceId, so each user
     * of it checks for null first.
     */
    private CardRecord2 device = null;
    ImageButton powerOnButton, powerOffButton;
    ImageButton volumeIncButton, volumeDecButton, muteButton, menuButton;
    ImageButton sourceButton, backButtonPjt, zoomIncButton, zoomDecButton;
    Button tvLeftButton, tvRightButton, tvUpButton, tvDownButton, tvOkButton;
    ImageButton pauseButton, autoButton, brightButton;
    private EditText remoteText;
    /**
     * selectedItem and command are overwritten on every key tap. Dialog callbacks read command
     * when the button is pressed, not when the dialog opened.
     */
    private BufferRecord selectedItem = null;
    private int command;

    /**
     * Shared by the back button and the save text; it branches on the clicked view's id.
     */
    private View.OnClickListener exitSaveListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.tv_btn_save:
                    // Without a connected device, save does nothing and the screen stays open.
                    if (ActivityLiveView_v3.currentDevice2 == null) break;

                    // An empty label only shows an information dialog; nothing is sent and the
                    // activity stays open.
                    if (remoteText.getText().toString().length() == 0) {
                        Builder builder1 = new Builder(IPCSettingTrainProject.this);
                        builder1.setMessage(R.string.txt_name_empty);

                        builder1.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder1.show();

                        break;
                    }

                    Builder builder2 = new Builder(IPCSettingTrainProject.this);
                    builder2.setTitle(getText(R.string.txt_save_appliance_title));
                    builder2.setMessage(R.string.txt_save_appliance);
                    // OK is set as the negative button and Cancel as the positive one. The label
                    // is sent before the listener is removed and the activity finishes, so no
                    // reply to the save is ever processed here.
                    builder2.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendRemoteText();
                            unregisterRemoteListener();
                            finish();
                        }
                    });
                    builder2.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder2.create().show();


                    break;
                case R.id.btn_back:
                    unregisterRemoteListener();
                    finish();
                    break;
            }
        }
    };

    /**
     * Shared by all 18 key buttons. It needs a card, a connection and a loaded entry list,
     * otherwise the tap is ignored before any sound or vibration.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (getDevice() == null) return;
            if (ActivityLiveView_v3.currentDevice2 == null) return;
            if (getDevice().entries == null) return;

            Integer button = (Integer) v.getTag();

            v.playSoundEffect(SoundEffectConstants.CLICK);
            final Vibrator vibrator = (Vibrator) getApplication()
                    .getSystemService(Service.VIBRATOR_SERVICE);
            vibrator.vibrate(150);

            // Cleared first so that an entry from an earlier tap is never reused when this key has
            // no match.
            IPCSettingTrainProject.this.setSelectedItem(null);

            IPCSettingTrainProject.this.setCommand(IPCSettingTrainProject.this.commandForButton(v.getId()));

            // The first entry whose length field equals the command wins. For example, volume up
            // gives 16 and selects the entry whose length is 16.
            for (BufferRecord rec : getDevice().entries) {
                if (rec.length == getCommand()) {
                    IPCSettingTrainProject.this.setSelectedItem(rec);

                    break;
                }
            }

            // When no entry matches, the tap ends after the click sound and the 150 ms vibration.
            if (getSelectedItem() == null) return;

            // Type 1 is what the 0x99 handler sets after a successful training. Any other type
            // offers training only.
            if (getSelectedItem().type != 1) {

                Builder builder = new Builder(IPCSettingTrainProject.this);
                builder.setTitle(getText(R.string.txt_train_button_title));
                builder.setMessage(R.string.txt_train_button);

                builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        trainCommandFor(getCommand());
                    }
                });

                builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                builder.create().show();
            } else {

                Builder builder = new Builder(IPCSettingTrainProject.this);
                builder.setTitle(getText(R.string.txt_train_button_title));
                builder.setMessage(R.string.txt_train_button_trained);

                // A trained key offers three choices: play, train again, or cancel.
                builder.setNegativeButton(getText(R.string.txt_train_button_play), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        playCommandFor(getCommand());
                    }
                });
                builder.setNeutralButton(getText(R.string.txt_train_button_again), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        trainCommandFor(getCommand());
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
     * Maps each of the 18 key view ids to its command number, for example btn_tv_ok to 10. Unknown
     * ids give -1, which selects an entry only if one has length -1.
     */
    private int commandForButton(int button) {
        switch (button) {
            case R.id.btn_power_on:
                return 0;
            case R.id.btn_power_off:
                return 1;
            case R.id.btn_pjt_vol_inc:
                return 16;
            case R.id.btn_pjt_vol_dec:
                return 17;
            case R.id.btn_pjt_mute:
                return 18;
            case R.id.btn_pjt_menu:
                return 9;
            case R.id.btn_pjt_source:
                return 4;
            case R.id.btn_pjt_back:
                return 15;
            case R.id.btn_pjt_zoom_inc:
                return 7;
            case R.id.btn_pjt_zoom_dec:
                return 8;
            case R.id.btn_pjt_pause:
                return 20;
            case R.id.btn_pjt_auto:
                return 19;
            case R.id.btn_pjt_bright:
                return 21;
            case R.id.btn_tv_left:
                return 12;
            case R.id.btn_tv_right:
                return 13;
            case R.id.btn_tv_up:
                return 11;
            case R.id.btn_tv_down:
                return 14;
            case R.id.btn_tv_ok:
                return 10;
            default:
                return -1;
        }
    }

    /**
     * Builds a 24-byte request: 4 + 4 + 4 bytes, then 12 padding bytes. It is sent as 0x9b; a
     * negative send result opens IOS_Dialog, stops listening and closes the screen.
     */
    private void playCommandFor(int cmd) {
        // device id, the command twice, then 12 zero bytes of padding
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] zero = {0};
        stream.write(ActivityMain.intToLeBytes(deviceId), 0, 4);
        stream.write(ActivityMain.intToLeBytes(cmd), 0, 4);
        stream.write(ActivityMain.intToLeBytes(cmd), 0, 4);
        for (int i = 0; i < 12; i++) {
            stream.write(zero, 0, 1);
        }
        if (ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(0x9b, stream.toByteArray(), stream.toByteArray().length) < 0) {
            startActivity(new Intent(this, IOS_Dialog.class));
            this.unregisterRemoteListener();
            this.finish();
        }
    }

    /**
     * Only first and third are set before serializing. The 0x99 reply is matched back to this
     * appliance and key through those same two fields.
     */
    private void trainCommandFor(int cmd) {
        CounterRecord record = new CounterRecord();
        record.first = deviceId;
        record.third = cmd;
        byte[] data = record.toBytes();
        if (ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(0x98, data, data.length) < 0) {
            startActivity(new Intent(this, IOS_Dialog.class));
            this.unregisterRemoteListener();
            this.finish();
        }
    }

    /**
     * The label is set on the local card before sending, so it changes locally even when the send
     * fails. A failure here only shows a toast, whereas the other send failures close the screen.
     */
    private void sendRemoteText() {
        if (this.getDevice() == null) return;
        if (ActivityLiveView_v3.currentDevice2 == null) return;

        String name = this.remoteText.getText().toString();
        this.getDevice().setLabel(name);

        byte[] data = this.getDevice().toBytes();
        int result = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(0x88, data, data.length);
        if (result < 0) {
            MessageUtils.showToast(this, this.getResources().getString(R.string.yc_err_send_io));
        }
    }

    /**
     * The card lookup must come before initViews, because initViews fills the text box from the
     * card's label. The listener must be registered before 0x76 is sent so that the 0x77 reply is
     * not missed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Window myWindow = IPCSettingTrainProject.this.getWindow();
        // FLAG_FULLSCREEN is applied before super.onCreate, and keep-screen-on is applied after
        // it.
        myWindow.setFlags(LayoutParams.FLAG_FULLSCREEN,
                LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        myWindow.setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON, LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.ipc_setting_train_project);

        // A missing extra gives 0, not the field's initial -1.
        this.deviceId = getIntent().getIntExtra("intent_device_id", 0);
        this.device = null;
        this.selectedItem = null;

        // With no connection, device stays null, every key tap is ignored, and no list request is
        // sent.
        if (ActivityLiveView_v3.currentDevice2 != null) {
            for (CardRecord2 card : ActivityLiveView_v3.currentDevice2.waitingChannels) {
                if (card.getSerial() == this.deviceId) {
                    this.device = card;
                    break;
                }
            }
        }

        this.initViews();
        this.registerRemoteListener();

        // request the trained button list of this remote
        byte[] id_bytes = IntEncoder2.intToBytes(this.deviceId);
        if (ActivityLiveView_v3.currentDevice2 != null) {
            // The reply to this request arrives as message type 0x77 and fills device.entries.
            int result = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(0x76, id_bytes, id_bytes.length);
            if (result < 0) {
                startActivity(new Intent(this, IOS_Dialog.class));
                this.unregisterRemoteListener();
                this.finish();
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Removes the listener on destroy as well, because leaving through the system back key
        // skips the listeners that call unregisterRemoteListener.
        if (ActivityLiveView_v3.currentDevice2 != null) {
            ActivityLiveView_v3.currentDevice2.removeDataListener(this);
        }
        super.onDestroy();
    }

    private int getCommand() {
        return command;
    }

    private void setCommand(int command) {
        this.command = command;
    }

    private int getApplianceId() {
        return deviceId;
    }

    private CardRecord2 getDevice() {
        return device;
    }

    private BufferRecord getSelectedItem() {
        return selectedItem;
    }

    private void setSelectedItem(BufferRecord item) {
        this.selectedItem = item;
    }

    /**
     * Creates one message per reply, with the reply type as what and the parsed object as obj. The
     * reply is then processed on the handler's thread, where the dialogs are shown.
     */
    @Override
    public void onDataReceived(int type, Object result, byte[] data) {
        Message message = messageHandler.obtainMessage();
        message.what = type;
        message.obj = result;
        // Raw bytes are passed under the key "data" only when present. Without them the handler's
        // data stays null.
        if (data != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            message.setData(bundle);
        }
        messageHandler.sendMessage(message);
    }

    /**
     * A Handler created without a Looper argument binds to the thread building the activity, so
     * handleMessage runs on the main thread.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            Bundle bundle = null;
            byte[] data = null;
            if ((bundle = msg.getData()) != null) {
                data = bundle.getByteArray("data");
            }

            switch (msg.what) {

                // Shows the error dialog and stops listening, but unlike the send failures it does
                // not finish the activity.
                case 0x65:
                    startActivity(new Intent(IPCSettingTrainProject.this, IOS_Dialog.class));
                    unregisterRemoteListener();
                    break;
                // The old list is emptied and set to null before parsing. If the reply is rejected
                // or parsing throws before the new list is created, entries stays null and key
                // taps are ignored.
                case 0x77:
                    if (getDevice() == null) break;
                    if (getDevice().entries != null) {
                        for (BufferRecord rec : getDevice().entries) {

                        }
                        getDevice().entries.clear();
                        getDevice().entries = null;
                    }

                    try {
                        RangeHeader hdr = new RangeHeader(data);
                        // The entry count is taken from the header's range end. Zero or more than
                        // 100 returns at once, which also skips super.handleMessage.
                        int count = hdr.getRangeEnd();
                        if (count == 0) return;
                        if (count > 100) return;

                        // entries follow a 12-byte header, 40 bytes each
                        getDevice().entries = new ArrayList<BufferRecord>();
                        for (int i = 0; i < count; i++) {
                            // For example, the entry with i = 2 starts at byte 12 + 2 * 40 = 92.
                            BufferRecord rec = new BufferRecord(data, 12 + i * 40);
                            getDevice().entries.add(rec);
                        }

                    } catch (Exception e) {
                        // An exception thrown mid-loop leaves entries holding only the records
                        // parsed before it.
                        System.out.println("Exception: " + e);
                    }

                    break;
                case 0x99:

                    // The training result is read from the start of the reply bytes.
                    final CounterRecord record = new CounterRecord(data, 0);

                    // A nonzero fifth field means training failed; the dialog appends that value
                    // after "ret".
                    if (record.fifth != 0) {
                        Builder builder1 = new Builder(IPCSettingTrainProject.this);
                        builder1.setMessage(getString(R.string.txt_train_button_failed) + " ret " + record.fifth);

                        builder1.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder1.show();

                        break;
                    }

                    // Results for a different appliance id are ignored without any dialog.
                    if (record.first == getApplianceId()) {
                        // Marks the trained key locally so the next tap offers play. Nothing is
                        // marked if entries were not loaded before training succeeds.
                        if (getDevice().entries != null)
                        for (BufferRecord rec : getDevice().entries) {
                            if (rec.length == record.third) {
                                rec.type = 1;
                                break;
                            }
                        }

                        Builder builder1 = new Builder(IPCSettingTrainProject.this);
                        builder1.setMessage(R.string.txt_train_button_ok);

                        builder1.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder1.show();
                    }

                    break;
                default:
                    break;
            }

            super.handleMessage(msg);
        }

    };

    /**
     * The back button and the save text share exitSaveListener. Every key button shares
     * buttonClickListener, which tells keys apart by view id.
     */
    protected void initViews() {
        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(exitSaveListener);

        saveButton = (TextView) findViewById(R.id.tv_btn_save);
        saveButton.setTypeface(ActivityMain.typeface);
        saveButton.setOnClickListener(exitSaveListener);

        powerOnButton = (ImageButton) findViewById(R.id.btn_power_on);
        powerOffButton = (ImageButton) findViewById(R.id.btn_power_off);
        volumeIncButton = (ImageButton) findViewById(R.id.btn_pjt_vol_inc);
        volumeDecButton = (ImageButton) findViewById(R.id.btn_pjt_vol_dec);
        muteButton = (ImageButton) findViewById(R.id.btn_pjt_mute);
        menuButton = (ImageButton) findViewById(R.id.btn_pjt_menu);
        sourceButton = (ImageButton) findViewById(R.id.btn_pjt_source);
        backButtonPjt = (ImageButton) findViewById(R.id.btn_pjt_back);
        zoomIncButton = (ImageButton) findViewById(R.id.btn_pjt_zoom_inc);
        zoomDecButton = (ImageButton) findViewById(R.id.btn_pjt_zoom_dec);
        tvLeftButton = (Button) findViewById(R.id.btn_tv_left);
        tvRightButton = (Button) findViewById(R.id.btn_tv_right);
        tvUpButton = (Button) findViewById(R.id.btn_tv_up);
        tvDownButton = (Button) findViewById(R.id.btn_tv_down);
        tvOkButton = (Button) findViewById(R.id.btn_tv_ok);
        pauseButton = (ImageButton) findViewById(R.id.btn_pjt_pause);
        autoButton = (ImageButton) findViewById(R.id.btn_pjt_auto);
        brightButton = (ImageButton) findViewById(R.id.btn_pjt_bright);

        powerOnButton.setOnClickListener(buttonClickListener);
        powerOffButton.setOnClickListener(buttonClickListener);
        volumeIncButton.setOnClickListener(buttonClickListener);
        volumeDecButton.setOnClickListener(buttonClickListener);
        muteButton.setOnClickListener(buttonClickListener);
        menuButton.setOnClickListener(buttonClickListener);
        sourceButton.setOnClickListener(buttonClickListener);
        backButtonPjt.setOnClickListener(buttonClickListener);
        zoomIncButton.setOnClickListener(buttonClickListener);
        zoomDecButton.setOnClickListener(buttonClickListener);
        pauseButton.setOnClickListener(buttonClickListener);
        autoButton.setOnClickListener(buttonClickListener);
        brightButton.setOnClickListener(buttonClickListener);
        tvLeftButton.setOnClickListener(buttonClickListener);
        tvRightButton.setOnClickListener(buttonClickListener);
        tvUpButton.setOnClickListener(buttonClickListener);
        tvDownButton.setOnClickListener(buttonClickListener);
        tvOkButton.setOnClickListener(buttonClickListener);

        remoteText = (EditText) this.findViewById(R.id.remote_text);
        // Prefills the label only when onCreate found the card, which is why the lookup runs
        // before this method.
        if (this.getDevice() != null) {
            remoteText.setText(this.getDevice().getLabel());
        }
    }

    protected void registerRemoteListener() {
        // Without a connection, registration is skipped, so no replies arrive and device.entries
        // is never loaded.
        if (ActivityLiveView_v3.currentDevice2 == null) return;
        ActivityLiveView_v3.currentDevice2.addDataListener(this);
    }

    protected void unregisterRemoteListener() {
        // Can run before onDestroy, which removes the listener a second time.
        if (ActivityLiveView_v3.currentDevice2 == null) return;
        ActivityLiveView_v3.currentDevice2.removeDataListener(this);
    }
}
