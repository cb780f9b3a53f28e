/*
 * Edits or deletes one alarm entry of the current device on an Android screen. loadData finds the
 * entry in the shared device's sceneItems by the index passed in the intent and reads the duration
 * choices. initViews fills the name, threshold, address and a settings list from that entry. The
 * save and delete buttons write changes into that shared CardState and send a command to the
 * device selected in ActivityMain. The activity also listens on the shared device, and replies
 * reach the main thread through a Handler.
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
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import protocol.CardState;
import protocol.CodeFrameBuilder;

public class IPCSettingAlarmEdit extends Activity implements AdapterView.OnItemClickListener, DataCallback
{
    /**
     * Maps a protocol code, and for code 100 a trigger state, to one name from
     * ENUM_ALARM_DEVICE_LIST. Codes 18 and 110 share element 0. Any code not listed, or code 100
     * with a trigger state other than 1, 2 or 3, gives the empty string. For example, code 100
     * with state 3 gives element 24, and with state 0 gives "".
     */
    private final String getAlarmTypeName(Context aContext, int aAlarmCode, int aTriggerState) {
        String[] array_device_list = aContext.getResources().getStringArray(R.array.ENUM_ALARM_DEVICE_LIST);
        String strAlarmName = "";
        switch (aAlarmCode) {
            case 18:
            case 110:
            {
                strAlarmName = array_device_list[0];
                break;
            }
            case 33:
            {
                strAlarmName = array_device_list[22];
                break;
            }
            case 100:
            {
                if (aTriggerState == 1 || aTriggerState == 2)
                {
                    strAlarmName = array_device_list[23];
                    break;
                }
                if (aTriggerState == 3)
                {
                    strAlarmName = array_device_list[24];
                    break;
                }
                break;
            }
            case 34:
            {
                strAlarmName = array_device_list[20];
                break;
            }
            case 101:
            {
                strAlarmName = array_device_list[2];
                break;
            }
            case 103:
            {
                strAlarmName = array_device_list[4];
                break;
            }
            case 104:
            {
                strAlarmName = array_device_list[5];
                break;
            }
            case 111:
            {
                strAlarmName = array_device_list[25];
                break;
            }
            case 180:
            {
                strAlarmName = array_device_list[3];
                break;
            }
            default:
            {
                break;
            }
        }
        return strAlarmName;
    }

    /**
     * labels come from setting_item_alarm_set_one; values holds the alarm type name at index 0 and
     * the chosen duration text at index 1, and onItemClick replaces index 1 when the duration
     * changes.
     */
    private List<String> labels = null;
    private List<String> values = null;
    private List<EditText> inputs = null;

    private ListView settingList = null;
    private Button backButton = null;
    private Button closeButton = null;
    private Button delButton = null;
    private Button saveButton = null;
    private TextView alarmNameLabel = null;
    private TextView thresholdLabel = null;
    private TextView addressLabel = null;
    private EditText alarmNameInput = null;
    private EditText thresholdInput = null;

    /**
     * Index read from the intent. It is matched against getMode() of entries, sent in the delete
     * frame and returned to the caller as the result extra.
     */
    private int alarmIndex = 0;
    /**
     * Entry found in currentDevice2.sceneItems, shared with the rest of the app. It stays null
     * when nothing matches, and then save and delete return at once.
     */
    private CardState alarm = null;

    /**
     * Texts of the DURATION_TIME resource. durationIndex is the committed choice (default 1) and
     * is saved as the alarm's version; tmpDurationIndex holds the row tapped in the open dialog.
     */
    private String[] durationOptions = null;
    private int durationIndex = 1;
    private int tmpDurationIndex = -1;
    /**
     * One-element holder passed to AlarmNameDialog. onCreate sets it to -1, and save copies the
     * mode into the code only when it holds a value of 0 or more.
     */
    private int[] tmpIndexHolder = new int[1];

    /**
     * Progress dialog shown during save or delete and dismissed by the thread that closes the
     * screen.
     */
    private ProgressDialog savingDialog = null;

    /**
     * Handles save, delete, close and back. Save and delete both need a found alarm and a current
     * shared device.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.yc_btn_save: {
                    if (alarm == null) {
                        return;
                    }
                    if (ActivityLiveView_v3.currentDevice2 == null) {
                        return;
                    }
                    // Names of only spaces count as empty, so "   " is refused with an alert.
                    if ("".equals(alarmNameInput.getText().toString().trim())) {
                        AlertDialog.Builder inputNameEmpty = new AlertDialog.Builder(IPCSettingAlarmEdit.this);
                        inputNameEmpty.setMessage(R.string.dev_name_empty);
                        inputNameEmpty.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                            }
                        });
                        inputNameEmpty.show();
                        return;
                    }
                    // Only protocols 0x78, 0x79 and 0x7b (120, 121, 123) use the threshold field,
                    // the same set that initViews shows it for.
                    if (alarm.getProtocol() == 0x78 || alarm.getProtocol() == 0x79 || alarm.getProtocol() == 0x7b) {
                        AlertDialog.Builder thresholdDialog = new AlertDialog.Builder(IPCSettingAlarmEdit.this);
                        // The accepted threshold is a whole number from 1 to 125: "0", "-5" and
                        // "126" are refused, "125" passes. The nine-digit limit keeps
                        // Integer.valueOf within int range.
                        if (thresholdInput.getText().toString().length() == 0) {
                            thresholdDialog.setMessage(R.string.threshold_empty);
                            thresholdDialog.setMessage(R.string.threshold_empty_error);
                            thresholdDialog.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });
                            thresholdDialog.show();
                            return;
                        }
                        // Text that is not a number, such as a lone "-", is refused before
                        // Integer.valueOf reads it. The empty case is already handled above.
                        if (!thresholdInput.getText().toString().matches("-?\\d{1,9}") || Integer.valueOf(thresholdInput.getText().toString()) > 125 || Integer.valueOf(thresholdInput.getText().toString()) <= 0) {
                            thresholdDialog.setMessage(R.string.threshold_empty_error);
                            thresholdDialog.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });
                            thresholdDialog.show();
                            return;
                        }
                    }
                    // The adapter holds the toggle states the user set in the list, read back into
                    // the alarm below.
                    AlarmEditAdapter items = (AlarmEditAdapter)settingList.getAdapter();
                    // The closing thread is started before the changes are sent, so the screen
                    // closes after about one second whatever the send result or the index check
                    // below.
                    savingDialog = ProgressDialog.show(IPCSettingAlarmEdit.this, null,
                        getString(R.string.settings_saving));
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                            }
                            catch (Exception err) {
                                err.printStackTrace();
                            }
                            finally {
                                savingDialog.dismiss();
                                IPCSettingAlarmEdit.this.finish();
                            }
                        }
                    }.start();
                    // The shared CardState is changed in place, so other code holding the same
                    // entry sees the new values even if sending fails.
                    alarm.setName(alarmNameInput.getText().toString());
                    if (alarm.getProtocol() == 0x78 || alarm.getProtocol() == 0x79 || alarm.getProtocol() == 0x7b) {
                        alarm.setTimeout(Integer.parseInt(thresholdInput.getText().toString()));
                    }
                    // durationIndex is narrowed to a byte and stored as the version; initViews
                    // reads it back as the duration index.
                    alarm.setVersion((byte)durationIndex);
                    alarm.setEnabled(items.isEnableBtn());
                    alarm.setFlagA(items.isShowEdit());
                    alarm.setFlagC(items.isShowCheck());
                    alarm.setFlagD(items.isShowName());
                    alarm.setFlagF(items.isShowColor());
                    // Only a value of 0 or more in the holder makes the code take the mode value.
                    if ((int)tmpIndexHolder[0] >= 0) {
                        alarm.setCode(alarm.getMode());
                    }
                    // The target device comes from ActivityMain's list by its selected index, not
                    // from currentDevice2.
                    int index = ActivityMain.selectedDevIndex;
                    if (index < 0) {
                        MessageUtils.showToast(IPCSettingAlarmEdit.this, IPCSettingAlarmEdit.this.getResources().getString(R.string.yc_err_invalid_index));
                        return;
                    }
                    DeviceSession dev = (DeviceSession)ActivityMain.devices.get(index);
                    byte[] arm = alarm.toBytes();
                    // Command 205 carries the serialized alarm; a negative return opens IOS_Dialog
                    // and stops listening for device data.
                    if (dev.sendIoCtrlRaw(205, arm, arm.length) < 0) {
                        Intent toDialog = new Intent(IPCSettingAlarmEdit.this, IOS_Dialog.class);
                        IPCSettingAlarmEdit.this.startActivity(toDialog);
                        unregisterCallback();
                    }
                    return;
                }
                // Delete asks for confirmation first; the removal and the send happen only in the
                // Yes handler.
                case R.id.yc_btn_del: {
                    if (alarm == null) {
                        return;
                    }
                    if (ActivityLiveView_v3.currentDevice2 == null) {
                        return;
                    }
                    StringBuffer text = new StringBuffer();
                    text.append(getText(R.string.tips_del2)).append(" '");
                    text.append(alarm.getName()).append("' ?");
                    // Yes sits in the negative button slot and No in the positive slot; No does
                    // nothing.
                    AlertDialog.Builder deleteConfirm = new AlertDialog.Builder(IPCSettingAlarmEdit.this)
                        .setTitle(getText(R.string.tips_del1))
                        .setMessage(text.toString())
                        .setNegativeButton(getText(R.string.btn_yes), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // As with save, the close-after-one-second thread starts before
                                // the delete is sent.
                                savingDialog = ProgressDialog.show(IPCSettingAlarmEdit.this, null, 
                                    "Deleting...");
                                new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(1000);
                                        }
                                        catch (Exception err) {
                                            err.printStackTrace();
                                        }
                                        finally {
                                            savingDialog.dismiss();
                                            IPCSettingAlarmEdit.this.finish();
                                        }
                                    }
                                }.start();
                                
                                int index = ActivityMain.selectedDevIndex;
                                if (index < 0) {
                                    MessageUtils.showToast(IPCSettingAlarmEdit.this, IPCSettingAlarmEdit.this.getResources().getString(R.string.yc_err_invalid_index));
                                }
                                else {
                                    DeviceSession dev = (DeviceSession)ActivityMain.devices.get(index);
                                    // The delete frame is built from alarmIndex alone.
                                    byte[] req = CodeFrameBuilder.frameWithCode(alarmIndex);
                                    // drop the local entry from whichever list holds it
                                    if (ActivityLiveView_v3.currentDevice2 != null) {
                                        boolean deleted = false;
                                        // The loop stops right after the remove, so the list is
                                        // not iterated further once changed. The first entry with
                                        // a matching mode is the one removed.
                                        for (CardState alarm : ActivityLiveView_v3.currentDevice2.sceneItems) {
                                            if (alarm.getMode() == alarmIndex) {
                                                ActivityLiveView_v3.currentDevice2.sceneItems.remove(alarm);
                                                deleted = true;
                                                break;
                                            }
                                        }
                                        // pendingScenes is searched only when sceneItems held no
                                        // match, so at most one local entry is removed.
                                        if (!deleted) {
                                            for (CardState alarm : ActivityLiveView_v3.currentDevice2.pendingScenes) {
                                                if (alarm.getMode() == alarmIndex) {
                                                    ActivityLiveView_v3.currentDevice2.pendingScenes.remove(alarm);
                                                    deleted = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    // Command 214 sends the delete frame; a negative return opens
                                    // IOS_Dialog and stops listening.
                                    if (dev.sendIoCtrlRaw(214, req , req.length) < 0) {
                                        Intent toDialog = new Intent(IPCSettingAlarmEdit.this, IOS_Dialog.class);
                                        IPCSettingAlarmEdit.this.startActivity(toDialog);
                                        unregisterCallback();
                                    }
                                }
                                // Result code 99 with the index extra is set whether or not the
                                // send succeeded or the index was valid.
                                Intent data = new Intent();
                                data.putExtra("intent_alarmzone_index", alarmIndex);
                                IPCSettingAlarmEdit.this.setResult(99, data);
                            }
                        })
                        .setPositiveButton(getText(R.string.btn_no), new DialogInterface.OnClickListener() 
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                    deleteConfirm.show();
                    return;
                }
                // Close and back share one path: stop listening, then finish without saving.
                case R.id.yc_btn_close:
                case R.id.yc_btn_back: {
                    unregisterCallback();
                    IPCSettingAlarmEdit.this.finish();
                    return;
                }
            }
        }
    };

    /**
     * Created during activity construction, so handleMessage runs on the main thread, where
     * dialogs and activities may be started.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Command 101 opens IOS_Dialog and stops listening. With no break, control then
                // passes into the default case and on to super.handleMessage.
                case 101: {
                    Intent toDialog = new Intent(IPCSettingAlarmEdit.this, IOS_Dialog.class);
                    IPCSettingAlarmEdit.this.startActivity(toDialog);
                    unregisterCallback();
                }
                default: {
                    super.handleMessage(msg);
                    return;
                }
            }
        }
    };

    /**
     * Device callbacks may arrive on another thread; the command becomes msg.what and the object
     * msg.obj for the handler.
     */
    @Override
    public void onDataReceived(int cmd, Object object, byte[] data) {
        Message msg = messageHandler.obtainMessage();
        msg.what = cmd;
        msg.obj = object;
        // The raw bytes, when present, go in a Bundle under the key "data"; with null data the
        // message has no bundle.
        if (data != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            msg.setData(bundle);
        }
        messageHandler.sendMessage(msg);
    }
    
    /**
     * Binds views and button listeners, then fills them from the found alarm. Without an alarm it
     * stops after building labels, so the list gets no adapter.
     */
    protected void initViews() {
        backButton = (Button)findViewById(R.id.yc_btn_back);
        settingList = (ListView)findViewById(R.id.setting_item);
        
        backButton.setOnClickListener(clickListener);
        
        alarmNameInput = (EditText)findViewById(R.id.et_alarm_name);

        thresholdLabel = (TextView)findViewById(R.id.tv_threshold_label);
        thresholdInput = (EditText)findViewById(R.id.et_threshold_value);

        closeButton = (Button)findViewById(R.id.yc_btn_close);
        delButton = (Button)findViewById(R.id.yc_btn_del);
        saveButton = (Button)findViewById(R.id.yc_btn_save);
        
        closeButton.setOnClickListener(clickListener);
        delButton.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);

        String[] config = getResources().getStringArray(R.array.setting_item_alarm_set_one);
        labels = new ArrayList<String>();
        values = new ArrayList<String>();
        // Protocol 34 shows only the first two labels; any other entry, or a null one, takes every
        // label of the resource.
        if (alarm != null && alarm.getProtocol() == 34) {
            labels.add(config[0]);
            labels.add(config[1]);
        } else {
            for (int i = 0; i < config.length; ++i) {
                labels.add(config[i]);
            }
        }

        if (alarm == null) {
            return;
        }

        alarmNameInput.setText(alarm.getName());
        // The threshold row is made invisible, not gone, for other protocols, so the layout keeps
        // its space.
        if (alarm.getProtocol() == 0x78 || alarm.getProtocol() == 0x79 || alarm.getProtocol() == 0x7b) {
            thresholdLabel.setVisibility(View.VISIBLE);
            thresholdInput.setVisibility(View.VISIBLE);
            thresholdInput.setText(Integer.toString(alarm.getTimeout()));
        }
        else {
            thresholdLabel.setVisibility(View.INVISIBLE);
            thresholdInput.setVisibility(View.INVISIBLE);
        }

        addressLabel = (TextView)findViewById(R.id.tv_addr);
        addressLabel.setText(alarm.formatSerial());

        // Masking with 0xFF keeps the low eight bits, so a value stored as a signed byte such as
        // -76 becomes 180 and matches that case.
        values.add(getAlarmTypeName(this, alarm.getProtocol()&0xFF, alarm.kind));
        int storedVersion = alarm.getVersion();
        // durationIndex takes the stored version only when it is a valid index into
        // DURATION_TIME; otherwise it keeps its default.
        if (storedVersion >= 0 && storedVersion < durationOptions.length) {
            durationIndex = storedVersion;
        }
        values.add(durationOptions[durationIndex]);

        // The adapter starts with the alarm's five flags, which save reads back through the same
        // getters.
        AlarmEditAdapter adapter = new AlarmEditAdapter(this, labels, values);
        adapter.setShowCheck(alarm.isFlagC());
        adapter.setEnableBtn(alarm.isEnabled());
        adapter.setShowEdit(alarm.isFlagA());
        adapter.setShowName(alarm.isFlagD());
        adapter.setShowColor(alarm.isFlagF());
        settingList.setAdapter(adapter);
        settingList.setOnItemClickListener(this);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fullscreen is set before super.onCreate, keep-screen-on after it; both use the flag
        // value as its own mask.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                             WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        setContentView(R.layout.setting_alarm_edit);
        
        // The alarm is reset and the holder set to -1 before loadData, so no values from an
        // earlier setup carry over.
        alarm = null;
        tmpIndexHolder[0] = -1;
        // Order matters: initViews reads alarm and durationOptions set by loadData, and
        // registerCallback runs once the views exist.
        loadData();
        initViews();
        registerCallback();
        
    }
    
    /**
     * Removing the listener here also covers exits that do not pass through the close or back
     * buttons.
     */
    @Override
    protected void onDestroy() {
        unregisterCallback();
        super.onDestroy();
    }

    /**
     * Looks up the alarm and loads the duration texts.
     */
    protected void loadData() {
        Intent intent = getIntent();
        alarmIndex = intent.getIntExtra("intent_alarmzone_index", -1);
        // Only indexes above 0 are searched, so a missing extra (-1) or 0 leaves alarm null.
        if (alarmIndex > 0 && ActivityLiveView_v3.currentDevice2 != null) {
            for (CardState alarm : ActivityLiveView_v3.currentDevice2.sceneItems) {
                if (alarm.getMode() == alarmIndex) {
                    this.alarm = alarm;
                    break;
                }
            }
        }

        // Each item of DURATION_TIME is copied as text. With an empty resource the array is never
        // created and the loop does not run.
        ArrayAdapter duration_adapter = ArrayAdapter.createFromResource(this, R.array.DURATION_TIME, android.R.layout.simple_spinner_item);
        int adapterCount = duration_adapter.getCount();
        if (adapterCount > 0) {
            durationOptions = new String[adapterCount];
        }
        for (int i = 0; i < adapterCount; ++i) {
            durationOptions[i] = duration_adapter.getItem(i).toString();
        }
    }
    
    /**
     * Adds this activity as a listener on the shared device; with no current device, nothing is
     * registered.
     */
    protected void registerCallback() {
        if (ActivityLiveView_v3.currentDevice2 == null) {
            return;
        }
        ActivityLiveView_v3.currentDevice2.addDataListener(IPCSettingAlarmEdit.this);
    }
    
    /**
     * Removes the listener; like registerCallback it does nothing when no shared device is set,
     * and it is called from several exits.
     */
    protected void unregisterCallback() {
        if (ActivityLiveView_v3.currentDevice2 == null) {
            return;
        }
        ActivityLiveView_v3.currentDevice2.removeDataListener(IPCSettingAlarmEdit.this);
    }

    /**
     * Row 1 opens the duration chooser and row 2 the name dialog; taps on other rows do nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AlertDialog tipDialog = null;
        switch (position) {
            // The dialog gets the alarm index, the shared holder array and the current name text.
            case 2: {
                String name = alarmNameInput.getText().toString();
                tipDialog = new AlarmNameDialog(this, alarmIndex, tmpIndexHolder, 0, name);
                tipDialog.show();
                break;
            }
            case 1: {
                // modify the time duration
                AlertDialog.Builder tmpDialog = new AlertDialog.Builder(this);
                tmpDialog.setTitle(getText(R.string.txt_alarm_add_tip5));
                // The committed choice is preselected; a tap only records the row in
                // tmpDurationIndex until OK is pressed.
                tmpDialog.setSingleChoiceItems(durationOptions, durationIndex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        tmpDurationIndex = item;
                    }
                });
                tmpDialog.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        System.out.println("AlertDialog m_arrDurationCurSelTmp=" + tmpDurationIndex);
                        // A new choice is applied only when one was tapped and it differs from the
                        // current one. For example, with durationIndex 1, tapping row 3 and
                        // pressing OK sets it to 3 and refreshes row 1 of the list.
                        if (tmpDurationIndex != -1 && durationIndex != tmpDurationIndex) {
                            durationIndex = tmpDurationIndex;
                            // Pressing OK without a tap leaves tmpDurationIndex at -1, so
                            // durationIndex keeps its value.
                            if (durationIndex == -1) {
                                return;
                            }
                            values.set(1, durationOptions[durationIndex]);
                            ((AlarmEditAdapter)settingList.getAdapter()).notifyDataSetChanged();
                        }
                    }
                });
                tmpDialog.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                tipDialog = tmpDialog.create();
                tipDialog.show();
                break;
            }
            default: {
            }
        }
    }
}
