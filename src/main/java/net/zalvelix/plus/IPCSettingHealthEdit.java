/*
 * Edits one stored zone record (a CardState) of the selected device. It finds the record by the
 * index passed in the intent, shows its name, duration and flags through a list adapter, and, for
 * one protocol and kind pair, shows an on/off switch with a start hour and an end hour. Save
 * copies the edited values back into the record and sends its bytes to the session chosen by
 * ActivityMain.selectedDevIndex; delete sends a frame built from the record's mode. onCreate must
 * run loadIntentData before initViews, because the views read the zone and label arrays that step
 * fills. The activity registers as the session's data listener and detaches on back, close, failed
 * sends and onDestroy, and replies reach the UI through a Handler.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import protocol.CardState;
import protocol.CodeFrameBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens for taps on the settings list rows and takes DataCallback replies from the device
 * session.
 */
public class IPCSettingHealthEdit extends Activity implements AdapterView.OnItemClickListener,
        DataCallback {
    /**
     * Holds the row titles copied from the chosen string array resource.
     */
    private List<String> itemList = null;
    /**
     * Holds the row values, filled only when a zone is loaded: the device name at position 0 and
     * the duration label at position 1.
     */
    private List<String> valueList = null;
    private String[] settingItems;
    private ListView settingList = null;
    private Button backButton = null;
    private Button closeButton = null;
    private Button deleteButton = null;
    private Button saveButton = null;
    private EditText alarmNameEdit = null;
    /**
     * Comes from the intent; 2 searches the device's sceneItems, any other value searches
     * pendingScenes.
     */
    private int motionType;
    /**
     * Is -1 when the intent has no index, and is matched against each record's getMode().
     */
    private int zoneIndex = -1;
    /**
     * Is an index into durationLabels; save stores it as the record's version byte, and it stays
     * at 1 unless the stored version is in range.
     */
    private int selectedDuration = 1;
    /**
     * Is the last row tapped in the duration dialog; it stays -1 until a row is tapped.
     */
    private int pendingDuration = -1;
    private boolean detectionEnabled;
    private LinearLayout detectionLayout;
    private Switch detectionSwitch;
    private TextView startTimeView;
    private TextView endTimeView;
    private LinearLayout startTimeLayout;
    private LinearLayout endTimeLayout;
    /**
     * Is a one-element array, so AlarmNameDialog can share a slot that save checks; onCreate sets
     * it to -1.
     */
    private int[] pendingSelection = new int[1];
    private ProgressDialog progressDialog = null;
    /**
     * Stays null when no record matches the index, and most handlers return early in that case.
     */
    private CardState zone = null;
    private ArrayAdapter<CharSequence> durationAdapter;
    private ArrayAdapter<CharSequence> durationOneAdapter;
    /**
     * Each label array is copied from its resource in loadIntentData; a durationOneLabels position
     * equals a whole number of hours.
     */
    private String[] durationLabels = null;
    private String[] durationOneLabels = null;
    /**
     * Holds the chosen times in seconds, written as row times 3600 by the time dialog.
     */
    private int startTime = 0;
    private int endTime = 0;

    /**
     * Integer division truncates, so 5400 seconds gives 1 and 3599 gives 0; the result is used as
     * a row index into durationOneLabels.
     */
    private int secondsToHours(int seconds) {
        return seconds / 60 / 60;
    }

    /**
     * Shows or hides the two time rows when the detection switch flips, and records the state that
     * save reads.
     */
    private CompoundButton.OnCheckedChangeListener detectionSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.switch_detection:
                    detectionEnabled = isChecked;
                    if (isChecked) {
                        startTimeLayout.setVisibility(View.VISIBLE);
                        endTimeLayout.setVisibility(View.VISIBLE);
                        Log.i("IPCSettingHealthEdit", "onCheckedChanged");
                        // The labels come from the zone's stored seconds, not from startTime and
                        // endTime; for example, 7200 stored seconds shows durationOneLabels[2].
                        startTimeView.setText(String.valueOf(durationOneLabels[secondsToHours(zone.getTimeSeconds())]));
                        endTimeView.setText(String.valueOf(durationOneLabels[secondsToHours(zone.getExtraTime())]));
                        break;
                    } else {
                        startTimeLayout.setVisibility(View.GONE);
                        endTimeLayout.setVisibility(View.GONE);
                        break;
                    }
            }
        }
    };

    /**
     * Handles back and close, delete, save, and taps on the two time labels.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            boolean isStartTime = false;
            int checkedItem = -1;
            switch (view.getId()) {
                case R.id.yc_btn_back:
                case R.id.yc_btn_close:
                    // Detaches from the session before finishing, so no more replies reach this
                    // activity.
                    releaseDeviceSession();
                    finish();
                    break;
                case R.id.yc_btn_del:
                    // Delete needs a loaded zone and a current device; otherwise the tap does
                    // nothing.
                    if (zoneIndex < 0 || zone == null) return;
                    if (ActivityLiveView_v3.currentDevice2 == null) return;
                    StringBuffer msg = new StringBuffer();
                    msg.append(getText(R.string.tips_del2))
                            .append(" '").append(zone.getName()).append("' ?");
                    new AlertDialog.Builder(IPCSettingHealthEdit.this)
                            .setTitle(getText(R.string.tips_del1))
                            .setMessage(msg.toString())
                            .setNegativeButton(getText(R.string.btn_yes), new DialogInterface.
                                    OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The progress dialog is closed and the activity finished by a
                                    // background thread after one second, while the delete request
                                    // below is sent at once on the click thread.
                                    progressDialog = ProgressDialog.show(
                                            IPCSettingHealthEdit.this, null,
                                            "Deleting...");
                                    new Thread() {
                                        public void run() {
                                            try {
                                                sleep(1 * 1000);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            } finally {
                                                // Runs in finally, so the dialog is dismissed and
                                                // the activity finished even if the sleep is
                                                // interrupted.
                                                progressDialog.dismiss();
                                                finish();
                                            }
                                        }
                                    }.start();
                                    // The session is looked up through
                                    // ActivityMain.selectedDevIndex, not through the
                                    // currentDevice2 checked above.
                                    int index = net.zalvelix.plus.ActivityMain.selectedDevIndex;
                                    if(index < 0) {
                                        MessageUtils.showToast(IPCSettingHealthEdit.this,getResources().getString(R.string.yc_err_invalid_index));
                                    } else {
                                        DeviceSession session = net.zalvelix.plus.ActivityMain.devices.get(index);
                                        byte[] bytes = CodeFrameBuilder.frameWithCode(zone.getMode());
                                        // A negative return means the send failed; the dialog
                                        // activity is opened and the listener is removed.
                                        int ret = session.sendIoCtrlRaw(0xd6, bytes, bytes.length);
                                        if (ret < 0) {
                                            startActivity(new Intent(IPCSettingHealthEdit.this, IOS_Dialog.class));
                                            releaseDeviceSession();
                                        }
                                    }
                                    // The result carries zoneIndex under the same key the intent
                                    // used, with result code 0x63.
                                    Intent data = new Intent();
                                    data.putExtra("intent_alarmzone_index", zoneIndex);
                                    IPCSettingHealthEdit.this.setResult(0x63, data);
                                }
                            }).setPositiveButton(getText(R.string.btn_no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                    break;
                case R.id.yc_btn_save:
                    if (zoneIndex < 0 || zone == null) return;
                    if (ActivityLiveView_v3.currentDevice2 == null) return;
                    // The adapter holds the toggle states that are copied into the record below.
                    AlarmEditAdapter adapter = (AlarmEditAdapter) settingList.getAdapter();

                    // A progress dialog is shown only when the trimmed name is not empty.
                    if (!"".equals(alarmNameEdit.getText().toString().trim())) {
                        progressDialog = ProgressDialog.show(IPCSettingHealthEdit.this, null,
                                getString(R.string.settings_saving));
                    }
                    new Thread() {
                        public void run() {
                            try {
                                sleep(1 * 1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // no progress dialog is shown when the name is empty
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                finish();
                            }
                        }
                    }.start();
                    // With the switch off, both times are saved as 0, and initViews reads that
                    // back as disabled because either zero turns the switch off.
                    if (detectionEnabled) {
                        zone.setTimeSeconds(startTime);
                        zone.setExtraTime(endTime);
                    } else {
                        zone.setTimeSeconds(0);
                        zone.setExtraTime(0);
                    }
                    zone.setName(alarmNameEdit.getText().toString());
                    // selectedDuration is narrowed to a byte; initViews keeps the stored version
                    // only when it is a valid durationLabels index.
                    zone.setVersion((byte) selectedDuration);
                    zone.setEnabled(adapter.isEnableBtn());
                    zone.setFlagA(adapter.isShowEdit());
                    zone.setFlagC(adapter.isShowCheck());
                    zone.setFlagD(adapter.isShowName());
                    zone.setFlagF(adapter.isShowColor());
                    // The code is reset to the record's own mode only once pendingSelection holds
                    // a non-negative value; it starts at -1.
                    if (pendingSelection[0] >= 0)
                        zone.setCode(zone.getMode());
                    int index = net.zalvelix.plus.ActivityMain.selectedDevIndex;
                    if(index < 0) {
                        MessageUtils.showToast(IPCSettingHealthEdit.this,getResources().getString(R.string.yc_err_invalid_index));
                    } else {
                        DeviceSession session = net.zalvelix.plus.ActivityMain.devices.get(index);
                        // The whole edited record is serialized and sent with command 205, on the
                        // same thread that handled the click.
                        byte[] bytes = zone.toBytes();
                        int ret = session.sendIoCtrlRaw(205, bytes, bytes.length);
                        if (ret < 0) {
                            startActivity(new Intent(IPCSettingHealthEdit.this, IOS_Dialog.class));
                            releaseDeviceSession();
                        }
                    }
                    break;
                // The start dialog preselects the row matching the zone's stored start hour.
                case R.id.textView_start_time:
                    isStartTime = true;
                    checkedItem = secondsToHours(zone.getTimeSeconds());
                    showDurationDialog(isStartTime, checkedItem);
                    break;
                // isStartTime stays false here, so the dialog edits the end time; control then
                // falls into default, which only breaks.
                case R.id.textView_end_time:
                    checkedItem = secondsToHours(zone.getExtraTime());
                    showDurationDialog(isStartTime, checkedItem);
                default:
                    break;
            }
        }
    };

    /**
     * Opens a single-choice hour list and, on OK, writes the picked hour as seconds into startTime
     * or endTime and updates that label.
     */
    private void showDurationDialog(final boolean isStartTime, final int checkedItem) {
        // A one-element array lets the anonymous row listener change the choice that the OK
        // handler reads.
        final int[] selected = new int[1];
        selected[0] = checkedItem;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getText(R.string.txt_detection_setting));
        builder.setSingleChoiceItems(durationOneLabels, checkedItem,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        selected[0] = which;
                    }
                });
        builder.setNegativeButton(getText(R.string.btn_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Times change only when a different row was picked; OK without a tap
                        // keeps selected at the checked row, so the time is left as it was.
                        if (selected[0] != checkedItem) {
                            if (isStartTime) {
                                // A row becomes seconds: row 3 gives 3 * 60 * 60 = 10800.
                                startTime = selected[0] * 60 * 60;
                                startTimeView.setText(String.valueOf(durationOneLabels[selected[0]]));
                            } else {
                                endTime = selected[0] * 60 * 60;
                                endTimeView.setText(String.valueOf(durationOneLabels[selected[0]]));
                            }
                        }
                    }
                });
        // Cancel sits on the positive button and discards the choice by doing nothing.
        builder.setPositiveButton(R.string.btn_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private TextView addressView = null;

    /**
     * Binds the views and listeners, then fills the rows from the loaded zone; the label arrays
     * must already be loaded.
     */
    protected void initViews() {
        backButton = (Button) findViewById(R.id.yc_btn_back);
        settingList = (ListView) findViewById(R.id.setting_item);
        backButton.setOnClickListener(clickListener);
        alarmNameEdit = (EditText) findViewById(R.id.et_alarm_name);
        closeButton = (Button) findViewById(R.id.yc_btn_close);
        deleteButton = (Button) findViewById(R.id.yc_btn_del);
        saveButton = (Button) findViewById(R.id.yc_btn_save);
        detectionLayout = (LinearLayout) findViewById(R.id.layout_detection);
        detectionSwitch = findViewById(R.id.switch_detection);
        startTimeView = findViewById(R.id.textView_start_time);
        endTimeView = findViewById(R.id.textView_end_time);
        startTimeLayout = findViewById(R.id.textView_start_time_layout);
        endTimeLayout = findViewById(R.id.textView_end_time_layout);

        closeButton.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);
        startTimeView.setOnClickListener(clickListener);
        endTimeView.setOnClickListener(clickListener);
        detectionSwitch.setOnCheckedChangeListener(detectionSwitchListener);
        itemList = new ArrayList<String>();
        valueList = new ArrayList<String>();

        // init values
        CardState ss = this.zone;
        // With no zone it returns before the address and adapter are set, so the list stays empty.
        if (ss == null) return;
        // Only protocol 0x66 with kind 2 gets the second item set and the detection controls; any
        // other record hides them.
        if (ss.getProtocol() == 0x66 && ss.kind == 2) {
            settingItems = getResources().getStringArray(R.array.setting_item_alarm_set_two);
            detectionLayout.setVisibility(View.VISIBLE);
            // Detection counts as on only when both times are non-zero; a start of 3600 with an
            // end of 0 shows the switch off.
            detectionSwitch.setChecked(ss.getTimeSeconds() == 0 ? false :
                    ss.getExtraTime() == 0 ? false : true);
            detectionEnabled = ss.getTimeSeconds() == 0 ? false :
                    ss.getExtraTime() == 0 ? false : true;
            if (detectionEnabled) {
                startTimeLayout.setVisibility(View.VISIBLE);
                endTimeLayout.setVisibility(View.VISIBLE);
                startTimeView.setText(String.valueOf(durationOneLabels[secondsToHours(ss.getTimeSeconds())]));
                endTimeView.setText(String.valueOf(durationOneLabels[secondsToHours(ss.getExtraTime())]));
            } else {
                startTimeLayout.setVisibility(View.GONE);
                endTimeLayout.setVisibility(View.GONE);
            }
            // The fields are seeded from the zone, so a save with untouched dialogs keeps the
            // stored times.
            startTime = ss.getTimeSeconds();
            endTime = ss.getExtraTime();
        } else {
            settingItems = getResources().getStringArray(R.array.setting_item_alarm_set_one);
            detectionLayout.setVisibility(View.GONE);
        }

        // init address
        addressView = (TextView) findViewById(R.id.tv_addr);
        // The address label shows the record's formatted serial.
        addressView.setText(ss.formatSerial());

        for (int i = 0; i < settingItems.length; ++i) {
            itemList.add(settingItems[i]);
        }

        // Values are added only with a valid index and a current device; otherwise the adapter
        // gets titles with an empty value list.
        if (zoneIndex >= 0 && ActivityLiveView_v3.currentDevice2 != null) {
            alarmNameEdit.setText(ss.getName());
            valueList.add(getAlarmDeviceName(this, ss.getProtocol() & 0xFF, ss.kind));
            int storedVersion = ss.getVersion();
            // A stored version outside durationLabels leaves selectedDuration at its default of 1.
            if (storedVersion >= 0 && storedVersion < durationLabels.length) {
                selectedDuration = storedVersion;
            }
            // This second entry is position 1, which the duration dialog later overwrites.
            valueList.add(durationLabels[selectedDuration]);
        }
        AlarmEditAdapter adapter = new AlarmEditAdapter(this, itemList, valueList);
        // The toggle states are copied into the adapter, and save reads them back from it.
        if (zoneIndex >= 0 && ActivityLiveView_v3.currentDevice2 != null) {
            adapter.setShowCheck(ss.isFlagC());
            adapter.setEnableBtn(ss.isEnabled());
            adapter.setShowEdit(ss.isFlagA());
            adapter.setShowName(ss.isFlagD());
            adapter.setShowColor(ss.isFlagF());
        }
        settingList.setAdapter(adapter);
        settingList.setOnItemClickListener(this);
    }

    /**
     * Maps a protocol to a fixed entry of the device list; 0x7a and 0x7c share an entry, other
     * values give an empty string, and kind is not consulted.
     */
    public final String getAlarmDeviceName(Context context, int protocol, int kind) {
        String[] list = context.getResources().getStringArray(R.array.ENUM_ALARM_DEVICE_LIST);
        switch (protocol) {
            case 0x66:
                return list[21];
            case 0x7a:
                return list[11];
            case 0x7c:
                return list[11];
            default:
                break;
        }
        return "";
    }

    /**
     * Reads the intent, finds the matching zone, and copies both duration resources into string
     * arrays.
     */
    protected void loadIntentData() {
        Intent intent = getIntent();
        zoneIndex = intent.getIntExtra("intent_alarmzone_index", -1);
        motionType = intent.getIntExtra("intent_motion", -1);
        // Only a positive index is looked up, so 0 leaves the zone null, the same as -1.
        if (zoneIndex > 0) {
            DeviceSession dev = ActivityLiveView_v3.currentDevice2;
            if (dev != null) {
                if (motionType == 2) {
                    // The first record whose mode equals the index is taken, and later duplicates
                    // are ignored.
                    for (CardState a : dev.sceneItems) {
                        if (a.getMode() == zoneIndex) {
                            zone = a;
                            break;
                        }
                    }
                } else {
                    for (CardState a : dev.pendingScenes) {
                        if (a.getMode() == zoneIndex) {
                            zone = a;
                            break;
                        }
                    }
                }
            }
        }
        // The adapter backs the duration dialog, and its items are also copied to durationLabels
        // for the row text.
        durationAdapter = ArrayAdapter.createFromResource(this, R.array.DURATION_TIME,
                android.R.layout.simple_spinner_item);
        // When a resource has no items, its label array stays null and the copy loop does not run.
        if (durationAdapter.getCount() > 0) {
            durationLabels = new String[durationAdapter.getCount()];
        }
        for (int i = 0; i < durationAdapter.getCount(); i++) {
            durationLabels[i] = durationAdapter.getItem(i).toString();
        }
        durationOneAdapter = ArrayAdapter.createFromResource(this, R.array.DURATION_TIME_ONE,
                android.R.layout.simple_spinner_item);
        if (durationOneAdapter.getCount() > 0) {
            durationOneLabels = new String[durationOneAdapter.getCount()];
        }
        for (int i = 0; i < durationOneAdapter.getCount(); i++) {
            durationOneLabels[i] = durationOneAdapter.getItem(i).toString();
        }
    }

    /**
     * Registers this activity with the selected session so replies arrive in onDataReceived; a
     * negative index only shows a toast.
     */
    protected void requestDeviceSettings() {
        int index = net.zalvelix.plus.ActivityMain.selectedDevIndex;
        if(index < 0) {
            MessageUtils.showToast(this,getResources().getString(R.string.yc_err_invalid_index));
        } else {
            DeviceSession session = net.zalvelix.plus.ActivityMain.devices.get(index);
            session.addDataListener(this);
        }
    }

    /**
     * Undoes the registration; it is called from several paths, so it can run more than once per
     * activity.
     */
    protected void releaseDeviceSession() {
        int index = net.zalvelix.plus.ActivityMain.selectedDevIndex;
        if(index < 0) {
            MessageUtils.showToast(this,getResources().getString(R.string.yc_err_invalid_index));
        } else {
            DeviceSession session = net.zalvelix.plus.ActivityMain.devices.get(index);
            session.removeDataListener(this);
        }
    }

    /**
     * The fullscreen flag is set before super.onCreate and keep-screen-on after it; the setup
     * calls then run in the order their data requires.
     */
    public void onCreate(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.setting_alarm_edit);
        pendingSelection[0] = -1;
        loadIntentData();
        initViews();
        requestDeviceSettings();
    }

    @Override
    protected void onDestroy() {
        // Removes the listener before the activity is destroyed.
        releaseDeviceSession();
        super.onDestroy();
    }

    /**
     * Row 1 opens the duration picker and row 2 the name dialog; other rows, including row 0, do
     * nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        AlertDialog dialog;
        AlertDialog.Builder builder;
        switch (index) {
            case 1:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(getText(R.string.txt_alarm_add_tip5));
                // The list is preselected at selectedDuration, but pendingDuration changes only
                // when a row is tapped.
                builder.setSingleChoiceItems(durationAdapter,
                        selectedDuration,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                pendingDuration = which;
                            }
                        });
                builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.
                        OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        System.out
                                .println("AlertDialog m_arrDurationCurSelTmp=" +
                                        pendingDuration);
                        // A tap is needed to change pendingDuration; OK without one leaves it at
                        // -1 or at the last choice, and -1 returns before anything is stored.
                        if (selectedDuration != pendingDuration) {
                            // A -1 here means no row was tapped while the dialog was open.
                            if (pendingDuration == -1) return;
                            selectedDuration = pendingDuration;
                            // The duration text is written to position 1 of the value list, where
                            // initViews adds the duration as its second entry.
                            valueList.set(1, durationLabels[selectedDuration]);
                            ((AlarmEditAdapter) settingList.getAdapter())
                                    .notifyDataSetChanged();
                        }
                    }
                });
                builder.setPositiveButton(R.string.btn_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                dialog = builder.create();
                break;
            case 2:
                String name = alarmNameEdit.getText().toString();
                // Passes the shared pendingSelection array, which save checks before resetting the
                // code.
                dialog = new AlarmNameDialog(this, zoneIndex, pendingSelection, 0,
                        name);
                break;
            default:
                return;
        }
        dialog.show();
    }

    /**
     * Is created on the activity's thread, so the messages posted by onDataReceived are handled
     * there; only message 101 is acted on.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 101) {
                // Shows the dialog activity and detaches from the session, the same steps taken
                // when a send fails.
                startActivity(new Intent(IPCSettingHealthEdit.this, IOS_Dialog.class));
                releaseDeviceSession();
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onDataReceived(int what, Object ar, byte[] resp) {
        // Wraps each reply in a Message and, when response bytes are present, attaches them under
        // the key "data", then posts it to the handler.
        Message msg = handler.obtainMessage();
        msg.what = what;
        msg.obj = ar;
        if (resp != null) {
            Bundle d = new Bundle();
            d.putByteArray("data", resp);
            msg.setData(d);
        }
        handler.sendMessage(msg);
    }

}
