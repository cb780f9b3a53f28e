/*
 * Edits one device record received through the launching intent and sends the changes to the
 * device. The record's name, room, on and off schedule flags, weekday mask and start and end times
 * are shown for editing. onCreate runs loadDevice, then initViews, then refreshViews, and that
 * order matters. loadDevice fills the record and the two times, initViews binds views and
 * listeners and picks which rows show for the card type, and refreshViews copies the record's
 * flags into those views. Save, delete and boot-mode changes each build a raw command: save and
 * delete go to the session at ActivityMain.selectedDevIndex, boot mode goes to
 * ActivityLiveView_v3.currentDevice2. Save and delete finish the activity with the record and an
 * "action" extra in the result intent.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import picker.TimePickerBuilder;
import picker.TimePickerView;
import protocol.CardRecord2;
import protocol.ConfigBlock;
import protocol.LabelRecord;

/**
 * Implements OnItemClickListener for the settings list: row 1 opens the room picker and every
 * other row is ignored.
 */
public class IPCSettingSwitchEdit extends Activity implements OnItemClickListener {
    /**
     * Set once in loadDevice. It is either a generic type name or the DevCodeMapper result for the
     * stored name, and it becomes the first detail entry in the list.
     */
    private String deviceTitle = null;

    /**
     * Parallel label and value lists for AlarmEditAdapter. Index 1 of detailItems holds the room
     * label when initViews found a matching room record, and onActivityResult replaces that entry
     * in place.
     */
    private List<String> items = null;
    private List<String> detailItems = null;

    private ListView settingList = null;

    private Button backButton = null;
    private Button closeButton = null;
    private Button deleteButton = null;
    private Button saveButton = null;

    /**
     * The deserialized record from the intent. saveDevice changes this same object, and it is
     * returned in the result intent for both save and delete.
     */
    private CardRecord2 device = null;

    private LinearLayout weekDayLayout = null;
    private LinearLayout timeCtrlLayout = null;
    private LinearLayout statusLayout = null;
    private LinearLayout bootModeLayout = null;

    private RadioButton offRadio = null;
    private RadioButton onRadio = null;
    private RadioButton keepLastRadio = null;

    private View timeCtrlLine = null;

    private TextView startTimeView = null;
    private TextView endTimeView = null;
    private TextView nameView = null;
    private TextView timeSettingTitle = null;

    private EditText nameEdit = null;

    /**
     * When unchecked, the weekday and time rows are hidden and saveDevice stores both on and off
     * flags as false, whatever onCheck and offCheck show.
     */
    private CheckedTextView timeCtrlCheck = null;
    private CheckedTextView onCheck = null;
    private CheckedTextView offCheck = null;

    private String timeString;
    /**
     * Starts at 0 and refreshViews sets it to 2. createTimePickerView reads it to choose the input
     * format: 1 means a full date and time, 2 means only HH:mm.
     */
    private int pickerMode = 0;
    /**
     * Loaded in refreshViews and handed to every TimePickerView, so a picker must not be built
     * before refreshViews has run.
     */
    private String[] dateTimeStrings = null;

    /**
     * A lazy cache shared by all instances and by the static getDeviceTypeName. Whichever of the
     * two runs first fills it from resources.
     */
    private static String[] deviceTypeNames = null;

    /**
     * Starts as the record's index, changes when the room picker returns, and is written back with
     * setIndex when the user saves.
     */
    private int roomId = 0;

    private TimePickerView timePicker;

    // check box
    private boolean sunday = false;
    /**
     * readWeekDays fills these seven fields just before saving. saveDevice turns them into mask
     * bits, Sunday 0x01 up to Saturday 0x40.
     */
    private boolean monday = false;
    private boolean tuesday = false;
    private boolean wednesday = false;
    private boolean thursday = false;
    private boolean friday = false;
    private boolean saturday = false;

    /**
     * Seconds since midnight. For example, 08:30 is stored as 8*3600 + 30*60 = 30600, and
     * formatTime turns it back into "08:30".
     */
    private int startTime;
    private int endTime;

    /**
     * Shared by the save and delete paths. The worker thread that saves or deletes dismisses it
     * just before finish.
     */
    private ProgressDialog progressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fullscreen flag is set before super.onCreate, and the keep-screen-on flag after it.
        // Both only change how the window is shown.
        getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON, LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.setting_switch_edit2);

        // The order matters: initViews reads the device and the times loaded here, and
        // refreshViews writes into views that initViews has looked up.
        loadDevice();
        initViews();
        refreshViews();
    }

    /**
     * 載入傳進 Activity 的 IntentExtra 資料
     */
    protected void loadDevice() {
        // The extra must be present. The lines below dereference the device with no null check, so
        // a missing extra throws here.
        device = (CardRecord2) this.getIntent().getSerializableExtra("intent_smartdevice_object");

        if (deviceTypeNames == null) {
            // Fills the shared static cache only on first use, so later activities reuse the same
            // array.
            deviceTypeNames = this.getResources().getStringArray(R.array.ENUM_SMART_DEVICE_LIST);
        }

        startTime = device.getAmountA();
        endTime = device.getAmountB();

        // The data block bytes become the stored name with surrounding whitespace trimmed. An
        // empty name falls back to the generic type name built from the card type (masked to
        // 0..255) and the sequence. A non-empty name goes through DevCodeMapper.
        String deviceName = new String(device.getDataBlock()).trim();
        if (deviceName.equals("")) {
            deviceTitle = getDeviceTypeName(IPCSettingSwitchEdit.this, device.getCardTypeUnsigned() & 0xff, device.getSequenceUnsigned());
        } else {
            deviceTitle = DevCodeMapper.get(deviceName);
        }
    }

    /**
     * 初始化Views
     */
    protected void initViews() {
        backButton = (Button) findViewById(R.id.yc_btn_back);
        closeButton = (Button) findViewById(R.id.yc_btn_close);

        deleteButton = (Button) findViewById(R.id.yc_btn_del);

        timeSettingTitle = (TextView) findViewById(R.id.switch_time_setting_title);
        statusLayout = (LinearLayout) findViewById(R.id.switch_time_setting_status);
        bootModeLayout = (LinearLayout) findViewById(R.id.ll_bootmode);
        offRadio = (RadioButton) findViewById(R.id.rb_poweron_off);
        onRadio = (RadioButton) findViewById(R.id.rb_poweron_on);
        keepLastRadio = (RadioButton) findViewById(R.id.rb_poweron_keeplast);

        // Defaults come first: the boot-mode row is hidden and delete is shown. Card type 7 with
        // sequence 0 or 150 then shows the boot-mode row and checks the radio that matches spanI
        // (1 is on, 2 is keep last, any other value is off). The listed sequences of type 7, and
        // card types 21 and 22, hide delete with INVISIBLE, which keeps its space in the layout.
        bootModeLayout.setVisibility(View.GONE);
        deleteButton.setVisibility(View.VISIBLE);
        if (device.getCardTypeUnsigned() == 7) {
            int type = device.getSequenceUnsigned();
            if (type == 0 || type == 150) {
                bootModeLayout.setVisibility(View.VISIBLE);
                if (device.spanI == 1) {
                    onRadio.setChecked(true);
                } else if (device.spanI == 2) {
                    keepLastRadio.setChecked(true);
                } else {
                    offRadio.setChecked(true);
                }
            } else if (type == 101
                    || type == 102
                    || type == 104
                    || type == 105
                    || type == 107
                    || type == 108
                    || type == 110
                    || type == 111) {
                deleteButton.setVisibility(View.INVISIBLE);
            }
        } else if (device.getCardTypeUnsigned() == 21 || device.getCardTypeUnsigned() == 22) {
            deleteButton.setVisibility(View.INVISIBLE);
        } else {
            deleteButton.setVisibility(View.VISIBLE);
        }

        saveButton = (Button) findViewById(R.id.yc_btn_save);
        weekDayLayout = (LinearLayout) findViewById(R.id.linear_weekDayMask);
        timeCtrlLayout = (LinearLayout) findViewById(R.id.linear_timectrl);
        timeCtrlLine = (View) findViewById(R.id.linear_timectrl_line);
        settingList = (ListView) findViewById(R.id.setting_item);

        nameEdit = (EditText) findViewById(R.id.sw_text);
        nameView = (TextView) findViewById(R.id.sw_name);

        // Radio clicks go to mainClickListener. There the new choice is compared with device.spanI
        // before anything is sent.
        backButton.setOnClickListener(mainClickListener);
        closeButton.setOnClickListener(mainClickListener);
        deleteButton.setOnClickListener(deleteClickListener);
        saveButton.setOnClickListener(saveClickListener);
        onRadio.setOnClickListener(mainClickListener);
        offRadio.setOnClickListener(mainClickListener);
        keepLastRadio.setOnClickListener(mainClickListener);

        // The edit field shows the record's label, not the data-block name used to build
        // deviceTitle.
        nameEdit.setText(device.getLabel());

        startTimeView = (TextView) findViewById(R.id.txt_start_timectrl);
        startTimeView.setOnClickListener(mainClickListener);
        // For example, a stored startTime of 45000 shows as "12:30".
        String time = formatTime(startTime);
        startTimeView.setText(time);

        endTimeView = (TextView) findViewById(R.id.txt_end_timectrl);
        endTimeView.setOnClickListener(mainClickListener);
        time = formatTime(endTime);
        endTimeView.setText(time);

        timeCtrlCheck = (CheckedTextView) findViewById(R.id.checkedTextView1);
        // Toggles the check mark and shows or hides the weekday row, the time row and their
        // divider together. It leaves the on and off checks as they are, and saveDevice combines
        // them with this check.
        timeCtrlCheck.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (timeCtrlCheck.isChecked()) {
                    timeCtrlCheck.setChecked(false);
                    weekDayLayout.setVisibility(View.GONE);
                    timeCtrlLayout.setVisibility(View.GONE);
                    timeCtrlLine.setVisibility(View.GONE);
                } else {
                    timeCtrlCheck.setChecked(true);
                    weekDayLayout.setVisibility(View.VISIBLE);
                    timeCtrlLayout.setVisibility(View.VISIBLE);
                    timeCtrlLine.setVisibility(View.VISIBLE);
                }
            }
        });

        // The on and off checks toggle independently, so both, one or neither can be set. Each
        // maps to its own flag in saveDevice.
        onCheck = (CheckedTextView) findViewById(R.id.checkedOn);
        onCheck.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onCheck.isChecked()) {
                    onCheck.setChecked(false);
                } else {
                    onCheck.setChecked(true);
                }
            }
        });

        offCheck = (CheckedTextView) findViewById(R.id.checkedOff);
        offCheck.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (offCheck.isChecked()) {
                    offCheck.setChecked(false);
                } else {
                    offCheck.setChecked(true);
                }
            }
        });

        // Only the first string of the array is used as a row label. detailItems gets the title,
        // then possibly a room label.
        String[] itemStrings = this.getResources().getStringArray(R.array.setting_item_alarm_set);
        items = new ArrayList<String>();
        detailItems = new ArrayList<String>();

        items.add(itemStrings[0]);
        if (device != null) {
            detailItems.add(deviceTitle);

            roomId = device.getIndexUnsigned();

            // Looks up the room whose index matches the record's index. Only the first match is
            // used. Flag value 1 shows the default-room string, and any other value shows the
            // room's own label. With no current device or no match, detailItems keeps a single
            // entry.
            if (ActivityLiveView_v3.currentDevice2 != null) {
                for (LabelRecord record : ActivityLiveView_v3.currentDevice2.taskList) {
                    if (record.getIndex() == device.getIndexUnsigned()) {
                        if (record.getFlags() == 1) {
                            detailItems.add(this.getString(R.string.fsk_room_default));
                        } else {
                            detailItems.add(record.getLabel());
                        }
                        break;
                    }
                }

            }
        }

        AlarmEditAdapter alarmEditAdapter = new AlarmEditAdapter(this, items, detailItems);
        settingList.setAdapter(alarmEditAdapter);

        settingList.setOnItemClickListener(this);
    }

    /**
     * Handles back, close, the three boot-mode radios and the two time fields. Every other id is
     * ignored.
     */
    private OnClickListener mainClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder;
            String title;
            String positiveBtnText;
            String negativeBtnText;

            switch (v.getId()) {
                // Back and close behave the same: result 0 with an empty intent, then finish.
                // Nothing on the record is sent.
                case R.id.yc_btn_back:
                    Intent intent = new Intent();
                    setResult(0, intent);
                    finish();
                    break;
                case R.id.yc_btn_close:
                    intent = new Intent();
                    setResult(0, intent); // RESULT_CANCELED
                    finish();
                    break;
                // A radio opens the confirmation only when its mode differs from the stored spanI,
                // so clicking the current mode does nothing.
                case R.id.rb_poweron_off:
                    if (device.spanI != 0) {
                        showPowerOnModeDialog(0);
                    }
                    break;
                case R.id.rb_poweron_on:
                    if (device.spanI != 1) {
                        showPowerOnModeDialog(1);
                    }
                    break;
                case R.id.rb_poweron_keeplast:
                    if (device.spanI != 2) {
                        showPowerOnModeDialog(2);
                    }
                    break;
                case R.id.txt_start_timectrl:
                    // The picker is seeded from the displayed start text. The OK-labelled text
                    // sits in the negative-button slot, whose listener commits the choice. The
                    // Cancel-labelled slot has no listener, so it only closes the dialog.
                    View timepickerview = createTimePickerView(startTimeView.getText().toString(), 1);

                    title = IPCSettingSwitchEdit.this.getResources().getString(R.string.yc_scene_time_select);
                    positiveBtnText = IPCSettingSwitchEdit.this.getResources().getString(R.string.btn_ok);
                    negativeBtnText = IPCSettingSwitchEdit.this.getResources().getString(R.string.btn_cancel);
                    builder = new Builder(IPCSettingSwitchEdit.this).setTitle(title).setView(timepickerview);
                    builder.setNegativeButton(positiveBtnText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            startTimeView.setText(timePicker.getTime());

                            int[] dateArray = new int[5];
                            String dateString = timePicker.getTime();
                            parseTime(dateString, dateArray);
                            startTimeView.setText(dateString);
                            // parseTime puts hours in slot 0 and minutes in slot 1, and the other
                            // three slots are unused. For example, "07:45" gives 7*3600 + 45*60 =
                            // 27900 seconds.
                            startTime = dateArray[0] * 60 * 60 + dateArray[1] * 60;
                        }
                    }).setPositiveButton(negativeBtnText, null).show();
                    break;
                case R.id.txt_end_timectrl:
                    // Mode 2 makes createTimePickerView seed the picker one minute after the
                    // current start time instead of from this text.
                    timepickerview = createTimePickerView(endTimeView.getText().toString(), 2);

                    title = IPCSettingSwitchEdit.this.getResources().getString(R.string.yc_scene_time_select);
                    positiveBtnText = IPCSettingSwitchEdit.this.getResources().getString(R.string.btn_ok);
                    negativeBtnText = IPCSettingSwitchEdit.this.getResources().getString(R.string.btn_cancel);
                    builder = new Builder(IPCSettingSwitchEdit.this).setTitle(title).setView(timepickerview);
                    builder.setNegativeButton(positiveBtnText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int[] dateArray = new int[5];
                            String dateString = timePicker.getTime();
                            parseTime(dateString, dateArray);
                            endTimeView.setText(dateString);
                            // Same conversion as for the start time. The end time is not checked
                            // against the start time here or in saveDevice.
                            endTime = dateArray[0] * 60 * 60 + dateArray[1] * 60;
                        }
                    }).setPositiveButton(negativeBtnText, null).show();
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Asks before changing the power-on mode. OK stores the value in spanI and sends a config
     * block. Cancel re-checks the radio that matches the unchanged spanI, which undoes the visual
     * selection the click made.
     */
    private void showPowerOnModeDialog(int value) {
        AlertDialog.Builder builder = new Builder(this);
        builder.setTitle(getString(R.string.txt_sw_set_poweronmode));
        builder.setMessage(getString(R.string.txt_sw_set_poweron_save));
        builder.setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // spanI is updated locally before the command is sent, so later radio clicks
                // compare against the new value even if sending fails. flagB 1 marks a single
                // boot-mode setting, taken from reserved[0].
                device.spanI = value;
                ConfigBlock block = new ConfigBlock();
                // The block carries the record's serial as its id and the card type in count.
                block.id = device.getSerial();
                block.count = (short) device.getCardTypeUnsigned();
                block.flagA = 0x00;
                block.flagB = 0x01;
                block.reserved[0] = (byte) device.spanI;
                byte[] buff = block.toBytes();
                // Sends to ActivityLiveView_v3.currentDevice2, not to the ActivityMain session
                // that save and delete use, so currentDevice2 must be set. The return value is not
                // checked.
                ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(313, buff, buff.length);
            }
        });
        builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (device.spanI) {
                    case 0:
                        offRadio.setChecked(true);
                        break;
                    case 1:
                        onRadio.setChecked(true);
                        break;
                    case 2:
                        keepLastRadio.setChecked(true);
                        break;
                    default:
                        break;
                }
            }
        });
        AlertDialog confirmDialog = builder.create();
        confirmDialog.show();
    }

    /**
     * Builds the picker view and its initial fields from the pickerMode field. The mode argument
     * only switches on end-time seeding. With pickerMode 1 the text is read as "yyyy-MM-dd HH:mm",
     * and a non-digit first character or a failed parse falls back to the current calendar time.
     * With pickerMode 2 only HH:mm is read, and unparsed fields stay -1. dateString must not be
     * empty, because charAt(0) would throw.
     */
    protected View createTimePickerView(String dateString, int mode) {
        int[] currDateArray = new int[5];
        Calendar calendar = Calendar.getInstance();
        int year = -1, month = -1, day = -1, hour = -1, min = -1;
        if (pickerMode == 1) {
            char c = dateString.charAt(0);
            if (c <= '9' && c >= '0' && parseDateTime(dateString, currDateArray)) {
                year = currDateArray[0];
                // The parsed month is 1-based, while Calendar and the picker's fields use 0-based
                // months, hence the minus one.
                month = currDateArray[1] - 1;
                day = currDateArray[2];
                hour = currDateArray[3];
                min = currDateArray[4];
            } else {
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH);
                day = calendar.get(Calendar.DAY_OF_MONTH);
                hour = calendar.get(Calendar.HOUR_OF_DAY);
                min = calendar.get(Calendar.MINUTE);
            }
        } else if (pickerMode == 2) {
            char c = dateString.charAt(0);
            if (c <= '9' && c >= '0') {
                String hourString = dateString.substring(0, 2);
                String minString = dateString.substring(3, 5);
                try {
                    hour = Integer.parseInt(hourString);
                    min = Integer.parseInt(minString);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    // Only the minutes are reset to -1, so an hour that parsed before the failure
                    // is kept.
                    min = -1;
                }
            } else {
                hour = min = -1;
            }
            // the end time defaults to one minute after the start time
            if (mode == 2) {
                // The start text is read at fixed positions, as two hour digits and two minute
                // digits. For example, "09:59" moves to minute 60, which rolls over to 10:00.
                // "23:59" gives hour 24 and minute 00, which is passed on without wrapping.
                hour = Integer.parseInt(startTimeView.getText().toString().substring(0, 2));
                min = Integer.parseInt(startTimeView.getText().toString().substring(3, 5));
                min++;
                if (min == 60) {
                    min = 0;
                    hour++;
                }
                timeString = String.format("%02d:%02d", hour, min);
            }
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        View timepickerview = inflater.inflate(R.layout.timepicker, null);
        TimePickerBuilder timePickerBuilder = new TimePickerBuilder(this);
        // This local shadows the field: field value 1 selects picker type 0, and every other value
        // selects type 3.
        int pickerMode = 3;
        if (this.pickerMode == 1) {
            pickerMode = 0;
        }
        timePicker = new TimePickerView(timepickerview, pickerMode, dateTimeStrings);
        // The picker takes its screen height from TimePickerBuilder before its time is set.
        timePicker.screenheight = timePickerBuilder.getHeight();
        // In HH:mm mode the year, month and day stay -1 and are passed to the picker like that.
        timePicker.setTime(year, month, day, hour, min);
        String title = IPCSettingSwitchEdit.this.getResources().getString(R.string.yc_scene_time_select);
        String positiveBtnText = IPCSettingSwitchEdit.this.getResources().getString(R.string.btn_ok);
        String negativeBtnText = IPCSettingSwitchEdit.this.getResources().getString(R.string.btn_cancel);
        return timepickerview;
    }

    /**
     * Copies the record into the views. It returns early without a device and sets pickerMode to
     * 2, so later time pickers read HH:mm. If either the on or the off flag is set, it checks time
     * control and shows its rows. The weekday boxes come from the bits of codeJ.
     */
    protected void refreshViews() {
        if (device == null) return;

        startTimeView.setText(formatTime(startTime));
        endTimeView.setText(formatTime(endTime));

        pickerMode = 2;

        // These two flags are what saveDevice writes back through setRetryEnabled and
        // setSecureEnabled.
        boolean on = device.isRetryFlag();
        boolean off = device.isSecureFlag();

        if (on || off) {
            timeCtrlCheck.setChecked(true);
            weekDayLayout.setVisibility(View.VISIBLE);
            timeCtrlLayout.setVisibility(View.VISIBLE);
            timeCtrlLine.setVisibility(View.VISIBLE);

            if (on) {
                onCheck.setChecked(true);
            } else {
                onCheck.setChecked(false);
            }

            if (off) {
                offCheck.setChecked(true);
            } else {
                offCheck.setChecked(false);
            }
        } else {
            timeCtrlCheck.setChecked(false);
            onCheck.setChecked(false);
            offCheck.setChecked(false);
            weekDayLayout.setVisibility(View.GONE);
            timeCtrlLayout.setVisibility(View.GONE);
            timeCtrlLine.setVisibility(View.GONE);
        }

        // Bit 0 is Sunday (chkbox0) up to bit 6 for Saturday (chkbox6), the same layout saveDevice
        // writes. For example, flags 0x05 check Sunday and Tuesday.
        byte flags = device.getCodeJ();
        if ((flags & 0x01) == 0x01) {
            ((CheckBox) findViewById(R.id.chkbox0)).setChecked(true);
        } else {
            ((CheckBox) findViewById(R.id.chkbox0)).setChecked(false);
        }

        if ((flags & 0x02) == 0x02) {
            ((CheckBox) findViewById(R.id.chkbox1)).setChecked(true);
        } else {
            ((CheckBox) findViewById(R.id.chkbox1)).setChecked(false);
        }

        if ((flags & 0x04) == 0x04) {
            ((CheckBox) findViewById(R.id.chkbox2)).setChecked(true);
        } else {
            ((CheckBox) findViewById(R.id.chkbox2)).setChecked(false);
        }

        if ((flags & 0x08) == 0x08) {
            ((CheckBox) findViewById(R.id.chkbox3)).setChecked(true);
        } else {
            ((CheckBox) findViewById(R.id.chkbox3)).setChecked(false);
        }

        if ((flags & 0x10) == 0x10) {
            ((CheckBox) findViewById(R.id.chkbox4)).setChecked(true);
        } else {
            ((CheckBox) findViewById(R.id.chkbox4)).setChecked(false);
        }

        if ((flags & 0x20) == 0x20) {
            ((CheckBox) findViewById(R.id.chkbox5)).setChecked(true);
        } else {
            ((CheckBox) findViewById(R.id.chkbox5)).setChecked(false);
        }

        if ((flags & 0x40) == 0x40) {
            ((CheckBox) findViewById(R.id.chkbox6)).setChecked(true);
        } else {
            ((CheckBox) findViewById(R.id.chkbox6)).setChecked(false);
        }

        dateTimeStrings = this.getResources().getStringArray(R.array.DATE_TIME_STR);

        // Card types 11, 190, 191 and 192 hide the time-setting title and the status section.
        if (device.getCardTypeUnsigned() == 11 || device.getCardTypeUnsigned() == 190 ||
                device.getCardTypeUnsigned() == 191 || device.getCardTypeUnsigned() == 192) {
            timeSettingTitle.setVisibility(View.GONE);
            statusLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reads "HH:mm" at fixed positions: hours into slot 0, minutes into slot 1. Null or
     * non-numeric text returns false. Text shorter than five characters throws from substring,
     * because only NumberFormatException is caught.
     */
    public boolean parseTime(String Date_Time, int[] date_String_Array) {
        if (Date_Time == null) {
            return false;
        }
        String hour = Date_Time.substring(0, 2);
        String min = Date_Time.substring(3, 5);

        try {
            date_String_Array[0] = Integer.parseInt(hour);
            date_String_Array[1] = Integer.parseInt(min);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Reads "yyyy-MM-dd HH:mm" at fixed character positions into five slots: year, month
     * (1-based), day, hour and minute. Any separator character is accepted. Null or non-numeric
     * fields return false, and text shorter than 16 characters throws from substring.
     */
    private boolean parseDateTime(String Date_Time, int[] date_String_Array) {
        if (Date_Time == null) {
            return false;
        }
        String year = Date_Time.substring(0, 4);
        String month = Date_Time.substring(5, 7);
        String day = Date_Time.substring(8, 10);
        String hour = Date_Time.substring(11, 13);
        String min = Date_Time.substring(14, 16);

        try {
            date_String_Array[0] = Integer.parseInt(year);
            date_String_Array[1] = Integer.parseInt(month);
            date_String_Array[2] = Integer.parseInt(day);
            date_String_Array[3] = Integer.parseInt(hour);
            date_String_Array[4] = Integer.parseInt(min);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Converts seconds since midnight to zero-padded "HH:mm" and drops leftover seconds. For
     * example, 45000 gives hour 12 with remainder 1800, so minute 30 and "12:30". 86399 gives
     * "23:59". Values of 86400 or more give hours of 24 or more.
     */
    protected String formatTime(int time) {
        int hour = time / (60 * 60);
        int min = (time - (hour * 60 * 60)) / (60);
        return String.format("%02d:%02d", hour, min);
    }

    /**
     * readWeekDays runs first so the weekday fields are current even when validation fails. The
     * name must be 1 to 32 characters. The room id is then copied into the record. With time
     * control on, at least one weekday must be checked. A worker thread then saves, sets the
     * result and finishes.
     */
    private OnClickListener saveClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            boolean haveAnyDate = readWeekDays();

            if (nameEdit.length() > 32) {
                showErrorMessage(getResources().getString(R.string.dev_name_too_long));
                return;
            } else if (nameEdit.length() == 0) {
                showErrorMessage(getResources().getString(R.string.dev_name_cannot_be_null));
                // An empty name is rejected and the stored label is put back into the field, so
                // the user is not left with a blank field.
                nameEdit.setText(device.getLabel());
                return;
            }

            // Here the room id is written into the record's index (read back by getIndexUnsigned) before sending.
            device.setIndex(roomId);

            // A schedule with no weekday is rejected, but only when time control is checked. With
            // it unchecked the mask may be zero.
            if (timeCtrlCheck.isChecked() && !haveAnyDate) {
                showErrorMessage(getResources().getString(R.string.at_least_one_week_day));
                return;
            }

            if (!timeCtrlCheck.isChecked()) {
                progressDialog = ProgressDialog.show(IPCSettingSwitchEdit.this, null, getString(R.string.settings_saving));
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // saveDevice runs in finally, so the save still goes ahead if the
                            // one-second sleep is interrupted.
                            sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Success is reported as 1, which equals Activity.RESULT_FIRST_USER
                            // and not RESULT_OK, so the caller has to test for 1. Failure is 0,
                            // the same value back and close return.
                            int resultCode = saveDevice() ? 1 : 0;
                            Intent intent = new Intent();
                            intent.putExtra("intent_smartdevice_object", device);
                            intent.putExtra("action", "save");
                            setResult(resultCode, intent);
                            progressDialog.dismiss();
                            finish();
                        }
                    }


                }.start();
            } else {
                if (!haveAnyDate) {
                    showErrorMessage(getResources().getString(R.string.at_least_one_week_day));
                    return;
                }
                AlertDialog.Builder builder = new Builder(IPCSettingSwitchEdit.this);
                StringBuffer sb = new StringBuffer();
                sb.append("依照您目前的設定，此電器將會在每星期 ");
                if (sunday) sb.append("日,");
                if (monday) sb.append("一,");
                if (tuesday) sb.append("二,");
                if (wednesday) sb.append("三,");
                if (thursday) sb.append("四,");
                if (friday) sb.append("五,");
                if (saturday) sb.append("六,");
                sb.setLength(sb.length() - 1);
                sb.append("的 ").append(formatTime(startTime)).append("~").append(formatTime(endTime));
                builder.setTitle("* 請注意 *").setMessage(sb.toString());
                // Same save sequence as the branch without time control: progress dialog,
                // one-second wait, saveDevice, result intent with "save", then finish.
                progressDialog = ProgressDialog.show(IPCSettingSwitchEdit.this, null, getString(R.string.settings_saving));
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            int resultCode = saveDevice() ? 1 : 0;
                            Intent intent = new Intent();
                            intent.putExtra("intent_smartdevice_object", device);
                            intent.putExtra("action", "save");
                            setResult(resultCode, intent);
                            progressDialog.dismiss();
                            finish();
                        }
                    }
                }.start();
            }
        }
    };

    /**
     * All seven boxes are read into the fields before any test, so saveDevice never sees stale
     * days. It returns true if at least one day is checked.
     */
    private boolean readWeekDays() {
        sunday = ((CheckBox) findViewById(R.id.chkbox0)).isChecked();
        monday = ((CheckBox) findViewById(R.id.chkbox1)).isChecked();
        tuesday = ((CheckBox) findViewById(R.id.chkbox2)).isChecked();
        wednesday = ((CheckBox) findViewById(R.id.chkbox3)).isChecked();
        thursday = ((CheckBox) findViewById(R.id.chkbox4)).isChecked();
        friday = ((CheckBox) findViewById(R.id.chkbox5)).isChecked();
        saturday = ((CheckBox) findViewById(R.id.chkbox6)).isChecked();

        if (sunday) return true;
        if (monday) return true;
        if (tuesday) return true;
        if (wednesday) return true;
        if (thursday) return true;
        if (friday) return true;
        if (saturday) return true;

        return false;
    }

    /**
     * Confirms, then on a worker thread removes matching queued records from
     * ActivityMain.pendingMessages and sends the delete command with the record's serial. The
     * result is 1 when the send returns a non-negative value and 0 otherwise, including when no
     * device is selected.
     */
    private OnClickListener deleteClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (device == null) return;

            AlertDialog.Builder builder = new Builder(IPCSettingSwitchEdit.this);
            StringBuffer sb = new StringBuffer();
            sb.append(getText(R.string.tips_del2)).append(" '").append(device.getLabel()).append("' ?");

            builder.setTitle(getText(R.string.tips_del1)).setMessage(sb.toString())
                    .setNegativeButton(getText(R.string.btn_yes), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            progressDialog = ProgressDialog.show(IPCSettingSwitchEdit.this, null, getString(R.string.device_deleting));

                            new Thread() {

                                @Override
                                public void run() {
                                    int resultCode;

                                    try {
                                        sleep(1000);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        if (ActivityMain.selectedDevIndex >= 0) {

                                            DeviceSession s = ActivityMain.devices.get(ActivityMain.selectedDevIndex);

                                            // An eight-byte command buffer, cleared to zero. The
                                            // serial bytes are copied to its start and any
                                            // remaining bytes stay zero.
                                            byte[] ctrl = new byte[8];
                                            Arrays.fill(ctrl, (byte) 0);

                                            byte[] ioStream = ByteConverter.intToBytes(device.getSerial());

                                            byte[] data = device.getDataB();
                                            // When the first three bytes of dataB are zero, only
                                            // the first queued record with the same serial is
                                            // removed. Otherwise every queued record whose first
                                            // three dataB bytes match is removed.
                                            if ((data[0] == 0x00) &&
                                                    (data[1] == 0x00) &&
                                                    (data[2] == 0x00)) {
                                                for (CardRecord2 cr2 : ActivityMain.pendingMessages) {
                                                    if (cr2.getSerial() == device.getSerial()) {
                                                        // The for-each loop breaks right after removing, so
                                                        // the loop's iterator is never advanced over the
                                                        // changed list.
                                                        ActivityMain.pendingMessages.remove(cr2);
                                                        break;
                                                    }
                                                }
                                            } else {
                                                // An explicit Iterator is used so that several
                                                // entries can be removed during one pass.
                                                for (Iterator<CardRecord2> itc = ActivityMain.pendingMessages.iterator(); itc.hasNext(); ) {
                                                    CardRecord2 cr = itc.next();
                                                    byte[] temp = cr.getDataB();
                                                    if ((data[0] == temp[0]) && (data[1] == temp[1]) && (data[2] == temp[2])) {
                                                        itc.remove();
                                                    }
                                                }
                                            }
                                            System.arraycopy(ioStream, 0, ctrl, 0, ioStream.length);
                                            Log.i("IPCSettingSwitchEdit", "IOCTRL_TYPE_DEL_SMART_DEVICE_REQ");
                                            // The log line names the request. Any non-negative
                                            // return from the send counts as success.
                                            if (s.sendIoCtrlRaw(134, ctrl, ctrl.length) >= 0) {
                                                resultCode = 1;
                                            } else {
                                                resultCode = 0;
                                            }
                                        } else {
                                            // With no selected device session nothing is sent or
                                            // pruned. The user gets a toast and the result is 0.
                                            MessageUtils.showToast(IPCSettingSwitchEdit.this, getResources().getString(R.string.yc_err_invalid_index));
                                            resultCode = 0;
                                        }

                                        Intent intent = new Intent();
                                        intent.putExtra("intent_smartdevice_object", device);
                                        intent.putExtra("action", "delete");

                                        setResult(resultCode, intent);
                                        progressDialog.dismiss();
                                        finish();
                                    }
                                }
                            }.start();
                        }
                    }).setPositiveButton(getText(R.string.btn_no), new DialogInterface.OnClickListener() {

                // No just closes the dialog and leaves the record and the queue untouched.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        }
    };

    /**
     * Shows the message as a dialog title with one OK button that only closes it. The call returns
     * at once, which is why callers return right after it.
     */
    private void showErrorMessage(String message) {
        AlertDialog.Builder builderError = new Builder(IPCSettingSwitchEdit.this);
        builderError.setTitle(message.toString());
        builderError.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builderError.create().show();
    }


    /**
     * Writes the edited values into the same record object, so the result intent carries them. A
     * name that is blank after trimming keeps the old label, otherwise the untrimmed text is
     * stored. The record is changed before the session check, so a false return still leaves it
     * modified.
     */
    private boolean saveDevice() {
        if (device == null) return false;

        CardRecord2 smartDevice = device;

        if ("".equals(nameEdit.getText().toString().trim())) {
            smartDevice.setLabel(device.getLabel());
        } else {
            smartDevice.setLabel(nameEdit.getText().toString());
        }

        // Both flags are false whenever time control is unchecked, whatever the two checks show.
        smartDevice.setRetryEnabled(timeCtrlCheck.isChecked() && onCheck.isChecked());
        smartDevice.setSecureEnabled(timeCtrlCheck.isChecked() && offCheck.isChecked());

        // The weekday fields become bits, Sunday 0x01 to Saturday 0x40. For example, Monday and
        // Friday give 0x02 | 0x20 = 0x22. The same mask is stored in both codeJ and codeK.
        byte codeJ = 0x00;
        if (sunday) {
            codeJ |= 0x01;
        }

        if (monday) {
            codeJ |= 0x02;
        }

        if (tuesday) {
            codeJ |= 0x04;
        }

        if (wednesday) {
            codeJ |= 0x08;
        }

        if (thursday) {
            codeJ |= 0x10;
        }

        if (friday) {
            codeJ |= 0x20;
        }

        if (saturday) {
            codeJ |= 0x40;
        }

        smartDevice.setCodeJ(codeJ);
        smartDevice.setCodeK(codeJ);
        smartDevice.setAmountA(startTime);
        smartDevice.setAmountB(endTime);

        // Without a selected device session the command cannot be sent. The user gets a toast and
        // saveDevice returns false.
        if (ActivityMain.selectedDevIndex < 0) {
            MessageUtils.showToast(this, this.getResources().getString(R.string.yc_err_invalid_index));
            return false;
        }

        DeviceSession s = ActivityMain.devices.get(ActivityMain.selectedDevIndex);
        byte[] data = smartDevice.toBytes();
        // The whole serialized record is sent, and any non-negative return counts as success.
        return s.sendIoCtrlRaw(136, data, data.length) >= 0;
    }

    /**
     * Only row 1, the room row, reacts: it opens ActivityRoom with the current room id, and its
     * result returns under request code 11.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case 1:
                Intent intent = new Intent(this, ActivityRoom.class);
                intent.putExtra("room_id", roomId);
                IPCSettingSwitchEdit.this.startActivityForResult(intent, 11);
                break;

            default:
                break;
        }
    }

    /**
     * Setting Activity 回傳結束後的處理
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("IPCSettingSwitchEdit", "** onActivityResult **, requestCode " + requestCode + " resultCode " + resultCode);

        // Only an OK result from the room picker is used. The new room id is kept even when no
        // room record matches it. In that case the displayed room label stays unchanged, and the
        // id defaults to -1 if the extra is missing.
        if (requestCode == 11 && resultCode == RESULT_OK) {
            roomId = data.getIntExtra("current_room_id", -1);

            if (ActivityLiveView_v3.currentDevice2 != null) {
                for (LabelRecord record : ActivityLiveView_v3.currentDevice2.taskList) {
                    if (record.getIndex() == roomId) {
                        if (record.getFlags() == 1) {
                            // Replaces the room label at detailItems index 1 and tells the adapter
                            // to redraw. That index exists only when initViews added a room entry.
                            detailItems.set(1, this.getString(R.string.fsk_room_default));
                        } else {
                            detailItems.set(1, record.getLabel());
                        }

                        AlarmEditAdapter ada = (AlarmEditAdapter) settingList.getAdapter();
                        ada.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Maps a card type, and for types 11 and 12 a subtype, to a display name from the shared
     * cache, which it fills from the given context if needed. Several types share an entry (6 and
     * 7, 22 and 192, 190 and 191), and unlisted types get the unknown-type string. The resource
     * array needs at least 40 entries.
     */
    public final static String getDeviceTypeName(Context context, int value, int subType) {
        String deviceTypeName;

        if (deviceTypeNames == null) {
            deviceTypeNames = context.getResources().getStringArray(R.array.ENUM_SMART_DEVICE_LIST);
        }

        switch (value) {
            case 6:
                deviceTypeName = deviceTypeNames[7];
                break;
            case 7:
                deviceTypeName = deviceTypeNames[7];
                break;
            case 8:
                deviceTypeName = deviceTypeNames[8];
                break;
            case 11:
                deviceTypeName = subType == 0 ? deviceTypeNames[11] : deviceTypeNames[20];
                break;
            case 12:
                deviceTypeName = subType == 8 ?
                        context.getResources().getString(R.string.txt_switch_valve_water_pro) :
                        deviceTypeNames[12];
                break;
            case 16:
                deviceTypeName = deviceTypeNames[16];
                break;
            case 18:
                deviceTypeName = deviceTypeNames[23];
                break;
            case 19:
                deviceTypeName = deviceTypeNames[25];
                break;
            case 20:
                deviceTypeName = deviceTypeNames[26];
                break;
            case 21:
                deviceTypeName = deviceTypeNames[27];
                break;
            case 22:
                deviceTypeName = deviceTypeNames[28];
                break;
            case 23:
                deviceTypeName = deviceTypeNames[18];
                break;
            case 27:
                deviceTypeName = deviceTypeNames[31];
                break;
            case 28:
                deviceTypeName = deviceTypeNames[32];
                break;
            case 30:
                deviceTypeName = deviceTypeNames[35];
                break;
            case 33:
                deviceTypeName = deviceTypeNames[36];
                break;
            case 180:
                deviceTypeName = deviceTypeNames[24];
                break;
            case 190:
                deviceTypeName = deviceTypeNames[39];
                break;
            case 191:
                deviceTypeName = deviceTypeNames[39];
                break;
            case 192:
                deviceTypeName = deviceTypeNames[28];
                break;
            default:
                deviceTypeName = context.getText(R.string.fsk_type_unknown).toString();
                break;
        }

        return deviceTypeName;
    }
}
