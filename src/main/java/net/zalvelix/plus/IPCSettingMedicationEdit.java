/*
 * Lets the user rename, retime or delete one scheduled entry from the current device's
 * pendingScenes list, chosen by the intent extra intent_alarmzone_index. onCreate finds the entry,
 * fills the name field and time label from it, and registers this activity as a data listener on
 * the selected device. The click listener then drives the time-picker, save and delete dialogs,
 * and each builds a payload from the entry and sends it to the device. A failed send or reply code
 * 101 opens IOS_Dialog and unregisters the listener. The hour and minute fields are shared by the
 * picker, the time label and the save payload.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import picker.TimePickerBuilder;
import picker.TimePickerView;
import protocol.CardState;
import protocol.CodeFrameBuilder;

import java.util.List;

/**
 * Screen for editing one timed reminder entry of the selected device: name and time of day, saved
 * with command 205 or deleted with command 214. Device replies arrive through DataCallback and
 * are handed to the UI thread by the handler.
 */
public class IPCSettingMedicationEdit extends Activity implements DataCallback {

    /**
     * Static handle to the current screen, overwritten by each onCreate. It serves as the Context
     * for the time-picker dialog and its inflater.
     */
    public static IPCSettingMedicationEdit instance = null;

    private Button closeButton = null;
    private Button saveButton = null;
    private Button deleteButton = null;
    private EditText devNameEdit = null;
    private TextView backButton = null;
    private TimePickerView timePicker;
    private TextView timeText = null;

    /**
     * Entry being edited. It stays null when no match is found, and save and delete then return
     * without doing anything.
     */
    private CardState alarmZone = null;

    private int defaultValue = 135;


    /**
     * Time of day shown and saved, set from the entry on load and from the picker's OK button.
     * second is never changed in this class, so saves carry 0 seconds.
     */
    private int hour = 0;
    private int minute = 0;
    private int second = 0;
    /**
     * Labels passed to each new TimePickerView. They are loaded once in onCreate, before any
     * picker can be opened.
     */
    private String[] timeStrings = null;

    private ProgressDialog progressDialog = null;

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.yc_btn_close:
                case R.id.btn_back:
                    ActivityMain.vibrator.vibrate(150);

                    // Unregisters before finishing, so the device no longer calls back into this
                    // screen.
                    detachDevice();

                    finish();

                    break;
                case R.id.tv_time:
                    ActivityMain.vibrator.vibrate(150);

                    // createTimePicker also replaces the timePicker field that the OK handler
                    // below reads.
                    View view = createTimePicker();

                    String title =
                            IPCSettingMedicationEdit.this.getResources().getString(R.string.yc_scene_time_select);
                    String btnOk = IPCSettingMedicationEdit.this.getResources().getString(R.string.btn_ok);

                    String btnCancel =
                            IPCSettingMedicationEdit.this.getResources().getString(R.string.btn_cancel);

                    // OK sits in the negative-button slot and Cancel in the positive one. Cancel
                    // has no handler and only closes the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(instance).setTitle(title).setView(view).setNegativeButton(btnOk,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    int[] hmarr = new int[2];
                                    String time = timePicker.getTime();
                                    parseTime(time, hmarr);

                                    hour = hmarr[0];
                                    minute = hmarr[1];

                                    // The fields are joined without padding, so 9 and 5 show as
                                    // 9:5, not in the two-digit form that parseTime reads.
                                    time = hour + ":" + minute;
                                    timeText.setText(time);

                                }

                            }).setPositiveButton(btnCancel, null);

                    builder.show();
                    break;
                case R.id.yc_btn_del:

                    ActivityMain.vibrator.vibrate(150);
                    if (alarmZone == null) {
                        return;
                    }

                    // Captured before the dialog, so the result intent reports the mode of the
                    // entry being deleted.
                    final int alarmzoneIndex = alarmZone.getMode();

                    // Only checked for null here. The delete command itself goes to the device at
                    // ActivityMain.selectedDevIndex.
                    final DeviceSession currentDev = ActivityLiveView_v3.currentDevice2;

                    if (currentDev == null) {
                        return;
                    }


                    StringBuffer sb = new StringBuffer();
                    sb.append(getText(R.string.tips_del2)).append(" '").append(
                            alarmZone.getName()).append("' ?");


                    AlertDialog.Builder delDialogBuilder = new AlertDialog.Builder(
                            IPCSettingMedicationEdit.this).setTitle(
                            getText(R.string.tips_del1)).setMessage(
                            sb.toString()).setNegativeButton(
                            getText(R.string.btn_yes),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(
                                        DialogInterface dialog, int which) {

                                    progressDialog = ProgressDialog.show(
                                            IPCSettingMedicationEdit.this,
                                            null, "Deleting...");

                                    // Closes the screen after a short delay
                                    Thread timerThread = new Thread() {

                                        @Override
                                        public void run() {

                                            try {
                                                Thread.sleep(1000);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            } finally {
                                                progressDialog.dismiss();
                                                finish();
                                            }

                                        }
                                    };

                                    // The thread starts before the command is sent, so the screen
                                    // closes about one second later whether or not the send
                                    // succeeds.
                                    timerThread.start();


                                    int deviceIndex = ActivityMain.selectedDevIndex;

                                    if (deviceIndex < 0) {

                                        MessageUtils.showToast(IPCSettingMedicationEdit.this,
                                                IPCSettingMedicationEdit.this.getResources().getString(R.string.yc_err_invalid_index));

                                    } else {

                                        DeviceSession device2 = ActivityMain.devices.get(deviceIndex);

                                        // The payload is built from the entry's mode value, the
                                        // same value loadAlarmZone used to find it.
                                        byte[] cmd = CodeFrameBuilder.frameWithCode(alarmZone.getMode());

                                        int result = device2.sendIoCtrlRaw(214, cmd, cmd.length);

                                        // A negative result from sendIoCtrlRaw counts as a failed
                                        // send: the error dialog opens and the listener is
                                        // removed.
                                        if (result < 0) {
                                            startActivity(new Intent(IPCSettingMedicationEdit.this, IOS_Dialog.class));
                                            detachDevice();
                                        }


                                    }

                                    // Result code 99 plus the index extra tell the calling screen
                                    // which entry was deleted. The result is set even when the
                                    // index check above failed.
                                    Intent result = new Intent();
                                    result.putExtra("intent_alarmzone_index", alarmzoneIndex);
                                    setResult(99, result);

                                }
                            }).setPositiveButton(
                            getText(R.string.btn_no),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(
                                        DialogInterface dialog, int which) {

                                }
                            });

                    delDialogBuilder.show();
                    break;
                case R.id.yc_btn_save:
                    ActivityMain.vibrator.vibrate(150);
                    if (alarmZone == null) {
                        return;
                    }

                    // An empty name stops here with a notice. A name made only of spaces passes
                    // this check.
                    String devName = devNameEdit.getText().toString();
                    if (devName.length() == 0) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(
                                IPCSettingMedicationEdit.this);
                        alert.setMessage(R.string.dev_name_empty);
                        alert.setNeutralButton(
                                getText(R.string.btn_ok),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                    }
                                });
                        alert.show();
                        break;
                    }

                    AlertDialog.Builder alert = new AlertDialog.Builder(
                            IPCSettingMedicationEdit.this);
                    alert.setTitle(getText(R.string.fsk_create_defense_device_title));
                    alert.setMessage(getText(R.string.fsk_create_defense_device));
                    alert.setNegativeButton(
                            getText(R.string.btn_ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    // The entry is changed in place. Since it is the same object
                                    // held in pendingScenes, the list carries the new name and
                                    // time even if the send fails.
                                    alarmZone.setName(devNameEdit.getText().toString());



                                    alarmZone.setTimeOfDay(hour, minute, second);
                                    // toBytes serialises the updated entry into the payload of
                                    // command 205.
                                    byte[] data = alarmZone.toBytes();

                                    final DeviceSession currentDevice = ActivityLiveView_v3.currentDevice2;




                                    int result = currentDevice.sendIoCtrlRaw(205, data,
                                            data.length);

                                    if (result < 0) {

                                        startActivity(new Intent(IPCSettingMedicationEdit.this,
                                                IOS_Dialog.class));
                                        detachDevice();
                                    }

                                }
                            });

                    alert.setPositiveButton(
                            R.string.btn_cancel,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                }
                            });

                    alert.create().show();
                    break;
            }
        }
    };


    /**
     * Handles only reply code 101, treating it the same as a failed send.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {

            byte[] pack = null;
            Bundle data = msg.getData();
            if(data != null){
                // Reads the bytes that onDataReceived stored under the key data.
                pack = data.getByteArray("data");
            }

            switch (msg.what) {

                case 101:
                    startActivity(new Intent(IPCSettingMedicationEdit.this, IOS_Dialog.class));
                    detachDevice();
                    break;

            }

            super.handleMessage(msg);
        }

        ;
    };


    /**
     * Needs loadAlarmZone to have run first, since it fills the name field and time label from
     * alarmZone, hour and minute. With no entry, the name defaults to txt_health_medicine and the
     * time shows 0:0.
     */
    protected void initViews (){
        backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(clickListener);
        backButton.setTypeface(ActivityMain.typeface);
        closeButton = findViewById(R.id.yc_btn_close);
        saveButton = findViewById(R.id.yc_btn_save);
        deleteButton = findViewById(R.id.yc_btn_del);
        closeButton.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);
        devNameEdit = findViewById(R.id.et_dev_name);
        devNameEdit.setText(alarmZone != null ? alarmZone.getName() : getString(R.string.txt_health_medicine));
        timeText = findViewById(R.id.tv_time);
        String timeString = hour + ":" + minute;
        timeText.setText(timeString);
        timeText.setOnClickListener(clickListener);
    }

    /**
     * Finds the entry whose getMode equals the intent extra; if several match, the first wins.
     * Only values above 0 are searched, so a missing extra (-1) or 0 leaves alarmZone null and
     * hour and minute unchanged.
     */
    protected void loadAlarmZone(){

        int alarzoneIndex = getIntent().getIntExtra("intent_alarmzone_index", -1);
        alarmZone = null;
        if(alarzoneIndex > 0){
            if(ActivityLiveView_v3.currentDevice2 != null){
                List<CardState> dataList = ActivityLiveView_v3.currentDevice2.pendingScenes;

                for (CardState temp : dataList) {
                    if (temp.getMode() == alarzoneIndex) {
                        alarmZone = temp;
                        break;
                    }
                }
            }
        }

        if(alarmZone != null){
            hour = alarmZone.getHours();
            minute = alarmZone.getMinutes();
        }
    }

    /**
     * Registers this activity with the device at ActivityMain.selectedDevIndex. A negative index
     * shows a toast and registers nothing.
     */
    protected void attachDevice() {

        final int index = ActivityMain.selectedDevIndex;

        if (index < 0) {

            MessageUtils.showToast(this, getResources().getString(R.string.yc_err_invalid_index));
        }else {
            final DeviceSession device2 = ActivityMain.devices.get(index);





            device2.addDataListener(this);


        }
    }

    /**
     * Mirror of attachDevice. It is called on close, on a failed send and on reply 101.
     */
    protected void detachDevice() {
        int index2 = ActivityMain.selectedDevIndex;
        if (index2 < 0) {

            MessageUtils.showToast(this, getResources().getString(R.string.yc_err_invalid_index));
        }else {


            final DeviceSession device2 = ActivityMain.devices.get(index2);

            device2.removeDataListener(this);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the entry is loaded before initViews reads it, and the listener is
        // attached last, once the screen is built.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.setting_health_medication);

        instance = this;

        alarmZone = null;
        loadAlarmZone();
        initViews();

        if(timeStrings == null){
            timeStrings = getResources().getStringArray(R.array.DATE_TIME_STR);
        }

        attachDevice();
    }

    @Override
    protected void onDestroy() {

        // Removes the listener without a toast when the index is valid; a negative index is
        // skipped silently, unlike in detachDevice.
        int index = ActivityMain.selectedDevIndex;
        if (index >= 0) {

            DeviceSession device = ActivityMain.devices.get(index);

            device.removeDataListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onDataReceived(int arg0, Object oo, byte[] args) {



        // Puts the reply code into what, the object into obj and any bytes into a Bundle under
        // data, then queues the message for handleMessage.
        Message m = handler.obtainMessage();
        m.what = arg0;
        m.obj = oo;
        if(args != null){
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", args);
            m.setData(bundle);
        }

        handler.sendMessage(m);

    }


    public View createTimePicker() {
        // Builds a new picker on each call, preset to the current hour and minute. It stores the
        // picker in timePicker for the dialog's OK handler.
        View view = LayoutInflater.from(instance).inflate(R.layout.timepicker, null);

        TimePickerBuilder b = new TimePickerBuilder(this);
        timePicker = new TimePickerView(view, 3, timeStrings);

        timePicker.screenheight = b.getHeight();


        timePicker.setTime(0, 1, 1, hour, minute);

        return view;
    }

    // Reads hours and minutes from a "HH:mm" string
    private boolean parseTime(String value, int[] out) {
        if (value == null)
            return false;

        // Uses fixed offsets: characters 0-1 are the hour and 3-4 the minute, so 08:30 gives 8 and
        // 30. If only the minute is non-numeric, out already holds the hour when false is
        // returned.
        String hour = value.substring(0, 2);
        String minute = value.substring(3, 5);

        try {
            out[0] = Integer.parseInt(hour);
            out[1] = Integer.parseInt(minute);

            return true;
        } catch (NumberFormatException e) {
        }

        return false;
    }
}
