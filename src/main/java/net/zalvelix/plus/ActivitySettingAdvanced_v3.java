/*
 * Provides an Android screen for the advanced settings of the device session held in
 * ActivityLiveView_v3.currentDevice2. onCreate registers this activity as a data listener, fills
 * the views from cached session fields, and sends two read requests. It then wires switches and
 * spinners that send numbered commands through sendIoCtrlRaw. Replies come in through
 * onDataReceived, which forwards each one to messageHandler, and messageHandler writes the results
 * back into fields of the same session object. Those session fields act as the shared state: the
 * UI reads them at start-up, and both the listeners and the replies update them. Whenever a send
 * returns a negative status, the screen opens IOS_Dialog and stops listening.
 */
package net.zalvelix.plus;

import static net.zalvelix.plus.ActivityLiveView_v3.currentDevice2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

import protocol.ExtendedRecord;
import protocol.HeaderRecord3;
import protocol.IntPairRecord;
import protocol.IntRecord;
import protocol.PairPacket;
import protocol.PairRecord;

/**
 * Implements DataCallback so the session can deliver replies. Device state is kept on
 * currentDevice2, not copied into fields of this activity.
 */
public class ActivitySettingAdvanced_v3 extends Activity implements DataCallback{
    private TextView backButton = null;
    private LinearLayout resetLayout = null;//reset layout
    private LinearLayout restartLayout = null;//restart layout
    private TextView fwVersionView = null;
    private TextView uartBaudView = null;
    private TextView mcuVersionView = null;
    private TextView mcuAddrView = null;
    private EditText dayThresholdEdit = null;
    private TextView dayThresholdCompareView = null;//day mode threshold tips for users
    private TextView dayThresholdSaveView = null;    
    private LinearLayout alarmLayout = null;//alarm layout
    private LinearLayout switchLayout = null;
    private Spinner timezoneSpinner = null;
    private Spinner languageSpinner = null;
    private Switch soundSwitch = null;
    private Switch recordSwitch = null;
    private LinearLayout restartScheduleLayout = null;//restart schedule layout
    private LinearLayout dayThresholdLayout = null;//day mode threshold setting layout.
    /**
     * Filled from R.array.TIME_ZONE_INFO in onCreate. Its length bounds which time zone index may
     * be applied to timezoneSpinner, both at start-up and in reply 235.
     */
    private String[] timezoneNames = null;
    /*For Debug switch board*/
    private int tapCount = 0;
    /**
     * Tap threshold for the hidden alarm and switch entries. The count must first climb from 0 to
     * 10, so the eleventh tap on the version text reveals them.
     */
    private final static int TAP_TIMES_NUM = 10;
    /*For sound on/of*/
    private CameraDatabase alarmSoundHelper;
    private boolean alarmSoundOn = false;

    /**
     * Stops reply delivery before finishing so the session no longer calls into a closing
     * activity. The 150 ms vibration uses the vibrator shared by the live view.
     */
    private OnClickListener backListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ActivityLiveView_v3.vibrator.vibrate(150);
            unregisterListener();
            finish();
        }
    };

    /**
     * Validates the typed day threshold, then asks for confirmation. Only the confirming button
     * actually sends it through sendDayThreshold.
     */
    private OnClickListener saveThresholdListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentDevice2 == null)
                return;
            int parsedThreshold;
            try {
                parsedThreshold = Integer.parseInt(dayThresholdEdit.getText().toString());
            } catch (NumberFormatException e) {
                // empty or non-numeric input is treated as out of range
                parsedThreshold = 0;
            }
            // Final copy so the confirmation listener below can capture the parsed value.
            final int threshold = parsedThreshold;

            // Accepts 1 to 254 inclusive. For example, "0", "255", "" and "abc" all show the
            // overflow dialog, while "98" goes on to the confirmation.
            if (threshold < 1
                || threshold > 254) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                    ActivitySettingAdvanced_v3.this);
                builder.setMessage(R.string.txt_threshold_overflow);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.btn_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            return;
                        }
                    });
                builder.create().show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                    ActivitySettingAdvanced_v3.this);
                builder.setMessage(R.string.txt_set_threshold_question);
                // OK is placed in the negative button slot and Cancel in the positive slot. The
                // restart and reset dialogs use the same arrangement, and only the OK handler
                // sends anything.
                builder.setNegativeButton(getResources().getString(R.string.btn_ok),
                    new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                        sendDayThreshold(threshold);
                    }
                });
                builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }
    };

    /**
     * A confirmed restart sends command 1000 with no payload. The answer, mode 1001, is shown as a
     * long toast by messageHandler.
     */
    private OnClickListener restartListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentDevice2 == null)
                return;
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySettingAdvanced_v3.this);
            builder.setMessage(R.string.txt_reboot_question);
            builder.setNegativeButton(getResources().getString(R.string.btn_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                        currentDevice2.sendIoCtrlRaw(1000, null, 0);//reboot
                    }
                });
            builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    };

    /**
     * Reveals the debug alarm and switch rows once tapCount reaches TAP_TIMES_NUM, then resets the
     * count so another run of taps is needed.
     */
    private OnClickListener versionTapListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (tapCount == TAP_TIMES_NUM) {
                tapCount = 0;
                alarmLayout.setVisibility(View.VISIBLE);
                switchLayout.setVisibility(View.VISIBLE);
            } else {
                tapCount++;
            }
        }
    };

    /**
     * Opens the reboot schedule editor only when a session exists. This listener, unlike
     * switchListener, leaves this activity registered for replies.
     */
    private OnClickListener restartScheduleListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentDevice2 == null)
                return;
            Intent intent = new Intent();
            intent.setClass(ActivitySettingAdvanced_v3.this, IPCSettingRebootScheduleEdit.class);
            startActivity(intent);
        }
    };

    private OnClickListener alarmListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(ActivitySettingAdvanced_v3.this, IPCSettingAlarm.class);
            startActivity(intent);
        }
    };

    /**
     * Also removes this activity from the session's listeners. Nothing in this class registers
     * again after onCreate, so later replies such as 1003 no longer reach this screen.
     */
    private OnClickListener switchListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(ActivitySettingAdvanced_v3.this, IPCSettingSwitch.class);
            startActivity(intent);
            unregisterListener();
        }
    };

    /**
     * A confirmed factory reset sends command 1002 with no payload. The answer arrives as mode
     * 1003 and is shown as a toast.
     */
    private OnClickListener resetListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentDevice2 == null)
                return;
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySettingAdvanced_v3.this);
            builder.setMessage(R.string.txt_reset_question);
            builder.setNegativeButton(getResources().getString(R.string.btn_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                        currentDevice2.sendIoCtrlRaw(1002, null, 0);//factory reset
                    }
                });
            builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_advanced_v4);

        // Starts the hidden-entry tap counter from zero for each new screen.
        tapCount = 0;
        if (currentDevice2 != null) {
            currentDevice2.addDataListener(this);
        }
        initViews();
        initListeners();
        registerListener();
        // Sends read request 293, which the record switch also uses to read back the record
        // setting. Then sends request 234, whose time zone reply is mode 235. A failed send of
        // either opens IOS_Dialog.
        this.sendRebootOrWarn();
        this.sendStatusOrWarn();
        initAlarmSound();
        // Must be loaded before the time zone selection below, which bounds its index by this
        // array's length.
        timezoneNames = getResources().getStringArray(R.array.TIME_ZONE_INFO);

        // frameRate holds the sound flag, where nonzero means on. The switch is checked before its
        // listener is attached, so setting the initial state does not send a command.
        boolean sound_on = currentDevice2.frameRate != 0;
        soundSwitch = (Switch)findViewById(R.id.id_pt_sound);
        soundSwitch.setChecked(sound_on);
        soundSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean checked) {
                // Only an actual change is sent. For example, turning the switch on while
                // frameRate is 0 stores 1 and then sends it through sendSoundSetting as command
                // 195.
                int on = checked ? 1 : 0;
                try {
                    if (currentDevice2.frameRate != on) {
                        currentDevice2.frameRate = on;
                        sendSoundSetting();
                    }
                } catch (Exception e) {

                }
            }
        });

        recordSwitch = (Switch)findViewById(R.id.id_set_record);
        // bitRate holds the record flag, where 1 means on. The listener does not write bitRate
        // itself; the new value only lands there when reply 294 arrives.
        recordSwitch.setChecked(currentDevice2.bitRate == 1);
        recordSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean checked) {
                int on = checked ? 1 : 0;
                try {
                    // Sends the new 0 or 1 as command 285, then re-requests with 293 so reply 294
                    // can refresh bitRate.
                    if (currentDevice2.bitRate != on) {
                        sendTimezone(on);
                        sendRebootOrWarn();//read back the record setting
                    }
                } catch (Exception e) {

                }
            }
        });


        // A time zone index outside the list (the session's default before reply 235) keeps the
        // first item.
        if (currentDevice2.maxFrameSize >= 0 && currentDevice2.maxFrameSize < timezoneNames.length)
            timezoneSpinner.setSelection(currentDevice2.maxFrameSize);
        // maxFrameSize is stored before command 236 is sent. Because reply 235 also stores
        // maxFrameSize before calling setSelection, the callback that selection triggers sees no
        // change and sends nothing.
        timezoneSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != currentDevice2.maxFrameSize) {
                    currentDevice2.maxFrameSize = position;
                    // The chosen index travels in valueA of an IntPairRecord.
                    IntPairRecord setTimezone = new IntPairRecord();
                    setTimezone.valueA = position;
                    byte[] bytes = setTimezone.toBytes();
                    if ((currentDevice2.sendIoCtrlRaw(236, bytes, bytes.length) < 0)) {
                        startActivity(new Intent(ActivitySettingAdvanced_v3.this, IOS_Dialog.class));
                        unregisterListener();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        //set language
        HeaderRecord3 extSettings = currentDevice2.alarmSettings;
        // statusA value 2 selects the second language item, and any other value or a missing
        // alarmSettings selects the first.
        if (extSettings != null && ((int)extSettings.statusA) == 2) {
            languageSpinner.setSelection(1);
        } else {
            languageSpinner.setSelection(0);
        }
        languageSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Nothing is sent until alarmSettings has arrived, because the current language is
                // compared against it.
                HeaderRecord3 extSettings = currentDevice2.alarmSettings;
                if (extSettings == null)
                    return;
                // Maps the spinner position to the device value: position 1 gives 2, and any other
                // position gives 0.
                int language = (1 == position) ? 2 : 0;
                if (language != extSettings.statusA){
                    // The command 329 payload is 8 bytes. It starts with the int bytes of the
                    // language value from ByteConverter.intToBytes, and the remaining bytes are
                    // zero. statusA and statusB are updated locally before sending, so reselecting
                    // the same item sends nothing more.
                    byte []bytes = new byte[8];
                    Arrays.fill(bytes, (byte)0);
                    extSettings.statusA = (byte) language;
                    extSettings.statusB = (byte) 1;
                    byte[] statusIntBytes = ByteConverter.intToBytes((int)language);
                    System.arraycopy(statusIntBytes, 0, bytes, 0, statusIntBytes.length);
                    currentDevice2.sendIoCtrlRaw(329, bytes, bytes.length);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Removes the listener so the session stops delivering replies to a destroyed activity.
        unregisterListener();
        super.onDestroy();
    }

    /**
     * Looks up the views and fills them from deviceInfo, alarmSettings and deviceSettings. Must
     * run before initListeners, which attaches listeners to these views.
     */
    private void initViews(){
        backButton = (TextView) findViewById(R.id.btn_back);
        backButton.setTypeface(ActivityMain.typeface);
        restartLayout = (LinearLayout) findViewById(R.id.ll_restart);
        resetLayout = (LinearLayout) findViewById(R.id.ll_reset);
        alarmLayout = (LinearLayout) findViewById(R.id.ll_debug_alaem);//alarm layout
        switchLayout = (LinearLayout) findViewById(R.id.ll_debug_switch);//switch layout
        restartScheduleLayout = (LinearLayout) findViewById(R.id.ll_restart_schedule);
        dayThresholdLayout = (LinearLayout) findViewById(R.id.ll_day_threshold);
        fwVersionView = (TextView) findViewById(R.id.id_fw_version);
        mcuVersionView = (TextView) findViewById(R.id.tv_mcu_version);
        mcuAddrView = (TextView) findViewById(R.id.tv_mcu_addr);
        dayThresholdEdit = (EditText) findViewById(R.id.et_day_threshold);
        dayThresholdCompareView = (TextView) findViewById(R.id.tv_day_threshold_compare);
        languageSpinner = (Spinner) findViewById(R.id.spin_language);;
        dayThresholdSaveView = (TextView) findViewById(R.id.tv_day_threshold_save);
        dayThresholdSaveView.setTypeface(ActivityMain.typeface);

        if (currentDevice2 != null){
            if (currentDevice2.deviceInfo != null){
                String fwVersion = null;
                // In mode 2 the version is plain concatenation and the threshold row is hidden.
                // Other modes use zero-padded minor digits: timestamp 3 with width 5 shows "3.05"
                // here, but "3.5" in mode 2.
                if (currentDevice2.deviceInfo.getMode() == 2) {
                    fwVersion = currentDevice2.deviceInfo.getTimestamp() + "." + currentDevice2.deviceInfo.getWidth();
                    dayThresholdLayout.setVisibility(View.GONE);
                } else {
                    fwVersion = String.format("%d.%02d", currentDevice2.deviceInfo.getTimestamp(),
                        currentDevice2.deviceInfo.getWidth());

                    dayThresholdLayout.setVisibility(View.VISIBLE);
                    // Levels 5, 6 and 7 show the "larger" hint with default 15, and every other
                    // level shows the "less" hint with default 98. A stored deviceSettings code
                    // further down replaces either default.
                    if (currentDevice2.deviceInfo.getLevel() == 5
                        || currentDevice2.deviceInfo.getLevel() == 6
                        || currentDevice2.deviceInfo.getLevel() == 7) {
                        dayThresholdCompareView.setText(R.string.other_day_threshold_compare_larger);
                        dayThresholdEdit.setText("15");
                    } else {
                        dayThresholdCompareView.setText(R.string.other_day_threshold_compare_less);
                        dayThresholdEdit.setText("98");
                    }
                }
                fwVersionView.setText(fwVersion);

                // Formats getVerMinor before getVerMajor; for example, minor 1 and major 7 show
                // "1.07".
                String mcuVersion = String.format("%d.%02d", currentDevice2.deviceInfo.getVerMinor(),
                    currentDevice2.deviceInfo.getVerMajor());
                mcuVersionView.setText(mcuVersion);

                // This shows the first three token bytes as unsigned hex, for example {0x1A, 0x02,
                // 0xFF} becomes "0x1a-0x2-0xff". It is shown once alarmSettings (reply 219) has
                // arrived.
                if (currentDevice2.alarmSettings != null) {
                String mcuAddr = "0x" + Integer.toHexString(currentDevice2.alarmSettings.token[0] & 0xFF) + "-" +
                        "0x" + Integer.toHexString(currentDevice2.alarmSettings.token[1] & 0xFF) + "-" +
                        "0x" + Integer.toHexString(currentDevice2.alarmSettings.token[2] & 0xFF);
                mcuAddrView.setText(mcuAddr);
                }

                // Looked up only when deviceInfo exists. Kind 1 shows 38400, kind 2 shows 115200,
                // and kind 0 or any other kind shows "0".
                uartBaudView = (TextView) findViewById(R.id.id_uart_br);
                String uartBaud = "0";
                if (currentDevice2.deviceInfo.getKind() == (byte)0) {
                    // keep the default value 0
                } else if (currentDevice2.deviceInfo.getKind() ==(byte)1) {
                    uartBaud = "38400";
                } else if (currentDevice2.deviceInfo.getKind() ==(byte)2) {
                    uartBaud = "115200";
                }
                uartBaudView.setText(uartBaud);
                // deviceSettings is stored when reply 366 arrives, so its code appears in the edit
                // field the next time this screen is created.
                ExtendedRecord settings = currentDevice2.deviceSettings;
                if (settings != null)
                    dayThresholdEdit.setText(Integer.toString(settings.code));
            }
        }
        // Assigned outside the null checks so the time zone setup in onCreate always finds the
        // view.
        timezoneSpinner = (Spinner) findViewById(R.id.spin_timezone);
    }

    /**
     * Reads the stored default alarm sound status, where nonzero means on. An exception is printed
     * and leaves alarmSoundOn at false, and the helper is closed after the read either way.
     */
    private void initAlarmSound() {
        alarmSoundHelper = new CameraDatabase(ActivitySettingAdvanced_v3.this);
        try {
            alarmSoundOn = (alarmSoundHelper.getAlarmSoundDefaultStatus() != 0) ? true : false;
            Log.v("Oskar", "alarmSoundStatus = " + alarmSoundOn);
        } catch (Exception e) {
            e.printStackTrace();
        }
        alarmSoundHelper.close();
    }

    /**
     * Puts the threshold in the first field of a PairPacket and sends it as command 367. Mode 366
     * is the reply that carries the day threshold.
     */
    private void sendDayThreshold(int threshold) {
        if (currentDevice2 == null)
            return;
        PairPacket pair = new PairPacket();
        pair.setFirst(threshold);
        byte[] array = pair.toBytes();
        currentDevice2.sendIoCtrlRaw(367, array, array.length);
    }

    /**
     * Attaches all click listeners. It dereferences every view, so initViews must run first.
     */
    private void initListeners(){
        backButton.setOnClickListener(backListener);
        restartLayout.setOnClickListener(restartListener);
        resetLayout.setOnClickListener(resetListener);
        fwVersionView.setOnClickListener(versionTapListener);
        alarmLayout.setOnClickListener(alarmListener);
        switchLayout.setOnClickListener(switchListener);
        restartScheduleLayout.setOnClickListener(restartScheduleListener);
        dayThresholdSaveView.setOnClickListener(saveThresholdListener);
    }

    /**
     * Sends the already-updated frameRate, 0 or 1, wrapped in an IntRecord as command 195.
     */
    private void sendSoundSetting(){
        if (currentDevice2 == null)
            return;
        IntRecord questR = new IntRecord(currentDevice2.frameRate);
        byte[] quest = questR.toBytes();
        currentDevice2.sendIoCtrlRaw(195, quest, quest.length);
    }

    /**
     * Called from the record switch. It puts the 0 or 1 flag into PairRecord.first and sends it as
     * command 285.
     */
    private void sendTimezone(int record) {
        if (currentDevice2 == null)
            return;
        PairRecord questR = new PairRecord();
        questR.first = record;
        byte[] quest = questR.toBytes();
        currentDevice2.sendIoCtrlRaw(285, quest, quest.length);
    }

    /**
     * A negative status from sendIoCtrlRaw counts as a failed send. The screen then shows
     * IOS_Dialog and stops receiving replies.
     */
    protected void sendRebootOrWarn() {
        int status = currentDevice2.sendIoCtrlRaw(293, null, 0);
        if (status < 0) {
            startActivity(new Intent(ActivitySettingAdvanced_v3.this, IOS_Dialog.class));
            unregisterListener();
        }
    }

    /**
     * Guarded so that a missing session does nothing instead of failing.
     */
    protected void registerListener() {
        if (currentDevice2 == null)
            return;
        currentDevice2.addDataListener(this);
    }

    protected void unregisterListener() {
        if (currentDevice2 == null)
            return;
        currentDevice2.removeDataListener(this);
    }

    /**
     * Requests 234, whose reply is handled as mode 235 for the time zone. Failure is handled the
     * same way as in sendRebootOrWarn.
     */
    protected void sendStatusOrWarn() {
        int status = currentDevice2.sendIoCtrlRaw(234, null, 0);
        if (status < 0) {
            startActivity(new Intent(ActivitySettingAdvanced_v3.this, IOS_Dialog.class));
            unregisterListener();
        }
    }

    /**
     * Created without a Looper, so it binds to the thread that constructs the activity, which is
     * the main thread. View updates from replies therefore all run there.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            byte[] data = null;
            // data stays null when onDataReceived got no bytes. The reply cases that keep data
            // check for that before using it.
            Bundle b = msg.getData();
            if (b != null) {
                data = b.getByteArray("data");
            }

            switch (msg.what) {
                // Disconnection only shows a toast; the screen stays open and registered.
                case 2106: //device disconnected
                    MessageUtils.showToast(ActivitySettingAdvanced_v3.this,
                            ActivitySettingAdvanced_v3.this.getText(R.string.tips_disconnected_dev).toString());
                    break;

                case 1001: //reboot answer
                    Toast.makeText(ActivitySettingAdvanced_v3.this,
                            ActivitySettingAdvanced_v3.this.getText(R.string.txt_reboot_answer), Toast.LENGTH_LONG).show();
                    break;

                case 1003: //factory reset answer
                    Toast.makeText(ActivitySettingAdvanced_v3.this,
                            ActivitySettingAdvanced_v3.this.getText(R.string.txt_reset_answer),
                            Toast.LENGTH_LONG).show();
                    break;

                // Mode 101 is handled like a failed send: it opens IOS_Dialog and stops listening.
                case 101:
                    startActivity(new Intent(ActivitySettingAdvanced_v3.this, IOS_Dialog.class));
                    unregisterListener();
                    break;

                case 286:
                    PairRecord pair = new PairRecord(data, 0);
                    break;

                // Stores the full day-threshold record on the session rather than updating the
                // visible edit field.
                case 366: //used to carry day threshold
                    if (data != null) {
                        currentDevice2.deviceSettings = new ExtendedRecord(data, 0);
                    }
                    break;

                // maxFrameSize is updated before setSelection, so the spinner listener sees an
                // equal position and does not echo command 236 back.
                case 235: //time zone
                    IntPairRecord status = new IntPairRecord(data, 0);
                    currentDevice2.maxFrameSize = status.valueA;
                    if (status.valueA >= 0 && status.valueA < timezoneNames.length)
                        timezoneSpinner.setSelection(status.valueA);
                    break;

                // The first byte of the reply is the record flag. recordSwitch itself is not
                // re-checked here.
                case 294: //record setting
                    if (data != null) {
                        currentDevice2.bitRate = data[0];
                    }
                    break;
            }
        }
    };

    /**
     * Copies mode into what and puts the bytes under the "data" key that handleMessage reads.
     * Posting through messageHandler moves all reply handling onto the handler's thread.
     */
    @Override
    public void onDataReceived(int mode, Object obj, byte[] data) {
        Message msg = messageHandler.obtainMessage();
        msg.what = mode;
        msg.obj = obj;

        if (data != null) {
            Bundle b = new Bundle();
            b.putByteArray("data", data);
            msg.setData(b);
        }

        messageHandler.sendMessage(msg);

    }
}
