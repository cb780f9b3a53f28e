/*
 * Edits one smart device record passed in through the intent: its label, a weekly on/off timer, up
 * to four extra on/off windows, and for some devices a power-on mode. onCreate runs loadDevice,
 * initViews and updateViews in that order, copying record values into fields and widgets; picker
 * dialogs and check toggles then update fields such as startTime and startSeconds. Save validates
 * the form, then on a worker thread writes the fields back into the record and sends it, plus the
 * extra-timer block when enabled, through the selected DeviceSession. Delete sends a removal
 * command and prunes ActivityMain.pendingMessages. Both finish with the record and a 1 or 0 result
 * code.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;

import picker.TimePickerBuilder;
import picker.TimePickerView;
import protocol.CardRecord2;
import protocol.ConfigBlock;
import protocol.IntArrayRecord;

/**
 * Keeps the device record and every form value in instance fields. The listeners below read and
 * write these fields directly, so the order in which onCreate fills them matters.
 */
public class IPCSettingSwitchEdit2 extends Activity {

    /**
     * Names from R.array.ENUM_SMART_DEVICE_LIST, loaded on first use and shared by all instances;
     * getDeviceTypeName and loadDevice both fill it lazily.
     */
    private static String[] deviceTypeNames;
    private RelativeLayout extraTimerLayout;
    private Spinner bootModeSpinner;
    /**
     * End of the main timer window in seconds since midnight, seeded from getAmountB and written
     * back through setAmountB.
     */
    private int endTime;
    /**
     * True when ActivityLiveView_v3.currentDevice2 has a channel for this device's serial; gates
     * showing, validating and saving the extra timers.
     */
    private boolean hasExtraTimers = false;
    /**
     * Weekday checkbox states, together with dayFlag0, refreshed by readWeekDays just before each
     * save and packed into bits 0 to 6 by saveSettings.
     */
    private boolean dayFlag1;
    private boolean dayFlag2;
    private boolean dayFlag3;
    private boolean dayFlag4;
    private boolean dayFlag5;
    private boolean dayFlag6;
    /**
     * Start of the main timer window in seconds since midnight, seeded from getAmountA and written
     * back through setAmountA.
     */
    private int startTime;
    /**
     * Stays 0 until updateViews sets it to 2; buildTimePicker picks its parsing branch from it,
     * and 1 would select full date-time strings.
     */
    private int timeMode = 0;
    /**
     * Loaded in updateViews and handed to each TimePickerView that buildTimePicker creates.
     */
    private String[] dateTimeStrings = null;
    /**
     * Start and end seconds of the four extra windows, indexed in step with onChecks, offChecks,
     * startViews and endViews. A value of 0 is what the per-window toggle listeners treat as not
     * yet picked.
     */
    private int[] startSeconds = new int[4];
    private int[] endSeconds = new int[4];
    /**
     * Per-window enable boxes for the extra windows' on and off edges; in the saved flag word box
     * i maps to bit i*2 for on and bit i*2+1 for off.
     */
    private CheckedTextView[] onChecks = new CheckedTextView[4];
    private CheckedTextView[] offChecks = new CheckedTextView[4];
    /**
     * Shared by save and delete; the worker thread dismisses it just before finishing.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Picker of the most recently built dialog. Each dialog's OK handler reads the chosen time
     * from this field, so only one picker dialog should be open at a time.
     */
    private TimePickerView timePicker;
    /**
     * Display type computed by loadDevice and shown by initViews.
     */
    private String typeName = null;
    private Button backButton = null;
    private Button closeButton = null;
    private Button deleteButton = null;
    private Button saveButton = null;
    /**
     * Record being edited, deserialized from the intent extra. saveSettings changes it in place
     * and it is returned in the result intent.
     */
    private CardRecord2 device = null;
    /**
     * Seventh weekday flag; maps to bit 0 (value 1) of the saved week mask.
     */
    private boolean dayFlag0;
    private LinearLayout weekDayLayout = null;
    private LinearLayout onTimeLayout = null;
    private LinearLayout offTimeLayout = null;
    private LinearLayout timeSettingStatusLayout = null;
    private LinearLayout bootModeLayout = null;
    private LinearLayout extraTimersLayout = null;
    /**
     * Master timer switch; the main on and off edges only count as enabled while it is checked.
     */
    private CheckedTextView timerEnableCheck;
    /**
     * Switch for the four extra windows, only meaningful when hasExtraTimers is true.
     */
    private CheckedTextView extraTimersCheck;
    /**
     * Enable boxes for the main window's on time and off time.
     */
    private CheckedTextView onCheck;
    private CheckedTextView offCheck;
    private View timeLine = null;
    private View timeLineExtra = null;
    private TextView startTimeView = null;
    private TextView endTimeView = null;
    private TextView titleView = null;
    private EditText nameEditText = null;
    private TextView typeView = null;
    private TextView addressView = null;
    private TextView[] startViews = new TextView[4];
    private TextView[] endViews = new TextView[4];

    /**
     * Checks run in order: name shorter than 32 characters, name not empty, at least one weekday
     * when the timer is on, then no overlaps among the extra windows. The first failure shows a
     * dialog and stops without saving.
     */
    private View.OnClickListener saveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Runs before the checks so the dayFlag fields that saveSettings later packs reflect
            // the current checkboxes, even when the timer switch is off.
            boolean isWeekDaySet = IPCSettingSwitchEdit2.this.readWeekDays();
            if (IPCSettingSwitchEdit2.this.nameEditText.getText().toString().length() >= 32) {
                IPCSettingSwitchEdit2.this.showErrorMessage(IPCSettingSwitchEdit2.this.getResources().getString(R.string.dev_name_too_long));
                return;
            }
            // An empty name restores the record's current label into the field. A name made only
            // of spaces passes here and is handled by saveSettings, which keeps the old label.
            if (IPCSettingSwitchEdit2.this.nameEditText.getText().toString().length() == 0) {
                IPCSettingSwitchEdit2.this.showErrorMessage(IPCSettingSwitchEdit2.this.getResources().getString(R.string.dev_name_cannot_be_null));
                IPCSettingSwitchEdit2.this.nameEditText.setText(IPCSettingSwitchEdit2.this.device.getLabel());
                return;
            }
            // The weekday rule applies only while the master switch is checked; with the timer
            // off, an empty week mask is saved as 0.
            if (IPCSettingSwitchEdit2.this.timerEnableCheck.isChecked() && !isWeekDaySet) {
                IPCSettingSwitchEdit2.this.showErrorMessage(IPCSettingSwitchEdit2.this.getResources().getString(R.string.at_least_one_week_day));
                return;
            }
            // Only checked when the extra section exists and is switched on. Each window i is
            // compared with the main window and with windows 0 to i-1, so the four calls cover
            // every pair.
            if (IPCSettingSwitchEdit2.this.hasExtraTimers && IPCSettingSwitchEdit2.this.extraTimersCheck.isChecked()) {
                for (int i = 0; i < 4; i++) {
                    if (IPCSettingSwitchEdit2.this.isTimeOverlapped(i)) {
                        IPCSettingSwitchEdit2.this.showErrorMessage(IPCSettingSwitchEdit2.this.getResources().getString(R.string.alert_time_overlapped));
                        return;
                    }
                }
            }
            // The dialog stays up while the worker thread sleeps one second and then saves.
            IPCSettingSwitchEdit2.this.progressDialog = ProgressDialog.show(IPCSettingSwitchEdit2.this, null, IPCSettingSwitchEdit2.this.getString(R.string.settings_saving));
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        // Runs in finally, so the save happens even if the sleep is interrupted.
                        // saveSettings sends through a device session, which keeps that work off
                        // the UI thread.
                        boolean saved = IPCSettingSwitchEdit2.this.saveSettings();
                        Intent intent = new Intent();
                        intent.putExtra("intent_smartdevice_object", IPCSettingSwitchEdit2.this.device);
                        intent.putExtra("action", "save");
                        // Result code 1 means saveSettings returned true and 0 otherwise; the
                        // caller gets the modified record under intent_smartdevice_object with
                        // action save.
                        IPCSettingSwitchEdit2.this.setResult(saved ? 1 : 0, intent);
                        IPCSettingSwitchEdit2.this.progressDialog.dismiss();
                        IPCSettingSwitchEdit2.this.finish();
                    }
                }
            }.start();
        }
    };

    /**
     * Does nothing without a record. Otherwise it asks for confirmation with the record's label in
     * the message.
     */
    private View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (IPCSettingSwitchEdit2.this.device == null) {
                return;
            }
            StringBuffer title1 = new StringBuffer();
            title1.append(IPCSettingSwitchEdit2.this.getText(R.string.tips_del2)).append(" '").append(IPCSettingSwitchEdit2.this.device.getLabel()).append("' ?");
            // Yes is wired to the negative button and No to the positive one, so the labels, not
            // the button roles, carry the meaning; No only closes the dialog.
            new AlertDialog.Builder(IPCSettingSwitchEdit2.this).setTitle(IPCSettingSwitchEdit2.this.getText(R.string.tips_del1)).setMessage(title1.toString()).setNegativeButton(IPCSettingSwitchEdit2.this.getText(R.string.btn_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Same pattern as save: a progress dialog, a worker thread, a one-second
                    // sleep, and the real work in finally.
                    IPCSettingSwitchEdit2.this.progressDialog = ProgressDialog.show(IPCSettingSwitchEdit2.this, null, IPCSettingSwitchEdit2.this.getString(R.string.device_deleting));
                    new Thread() {
                        @Override
                        public void run() {
                            // Starts true and only turns false for a bad index or a failed send.
                            boolean result = true;
                            try {
                                Thread.sleep(1000);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } finally {
                                // ActivityMain.selectedDevIndex picks the session in
                                // ActivityMain.devices; a negative index fails the delete with a
                                // toast and no command is sent.
                                int index = ActivityMain.selectedDevIndex;
                                if (index < 0) {
                                    MessageUtils.showToast(IPCSettingSwitchEdit2.this, IPCSettingSwitchEdit2.this.getResources().getString(R.string.yc_err_invalid_index));
                                    result = false;
                                } else {
                                    DeviceSession current = ActivityMain.devices.get(index);
                                    // Eight-byte payload: the serial's bytes at the start and
                                    // zeros after; the length of the intToBytes result decides how
                                    // many bytes are filled.
                                    byte[] controlBuffer = new byte[8];
                                    Arrays.fill(controlBuffer, (byte) 0);
                                    byte[] idBytes = ByteConverter.intToBytes(IPCSettingSwitchEdit2.this.device.getSerial());
                                    byte[] portRange = IPCSettingSwitchEdit2.this.device.getDataB();
                                    // The first three bytes of getDataB decide how pending entries
                                    // are matched.
                                    if (portRange[0] == 0 && portRange[1] == 0 && portRange[2] == 0) {
                                        // no address: remove the first entry with the same serial
                                        Iterator<CardRecord2> iterator = ActivityMain.pendingMessages.iterator();
                                        while (iterator.hasNext()) {
                                            CardRecord2 device = iterator.next();
                                            if (device.getSerial() == IPCSettingSwitchEdit2.this.device.getSerial()) {
                                                // The entry is removed through the list rather than
                                                // the iterator, and the break right after ends the
                                                // loop so the iterator is not advanced again.
                                                ActivityMain.pendingMessages.remove(device);
                                                break;
                                            }
                                        }
                                    } else {
                                        // With a nonzero key every pending entry whose first three
                                        // getDataB bytes match is removed, which can be more than
                                        // one.
                                        Iterator<CardRecord2> iterator = ActivityMain.pendingMessages.iterator();
                                        while (iterator.hasNext()) {
                                            byte[] portRange2 = iterator.next().getDataB();
                                            if (portRange[0] == portRange2[0] && portRange[1] == portRange2[1] && portRange[2] == portRange2[2]) {
                                                iterator.remove();
                                            }
                                        }
                                    }
                                    System.arraycopy(idBytes, 0, controlBuffer, 0, idBytes.length);
                                    Log.i("IPCSettingSwitchEdit2", "IOCTRL_TYPE_DEL_SMART_DEVICE_REQ");
                                    // Command 134 carries the 8-byte buffer; a negative return
                                    // marks the delete failed, but the pending entries are already
                                    // removed by then.
                                    if (current.sendIoCtrlRaw(134, controlBuffer, 8) < 0) {
                                        result = false;
                                    }
                                }
                                Intent intent = new Intent();
                                intent.putExtra("intent_smartdevice_object", IPCSettingSwitchEdit2.this.device);
                                intent.putExtra("action", "delete");
                                // Code 1 for success and 0 for failure, with the record attached
                                // under the same key as save and action delete.
                                IPCSettingSwitchEdit2.this.setResult(result ? 1 : 0, intent);
                                IPCSettingSwitchEdit2.this.progressDialog.dismiss();
                                IPCSettingSwitchEdit2.this.finish();
                            }
                        }
                    }.start();
                }
            }).setPositiveButton(IPCSettingSwitchEdit2.this.getText(R.string.btn_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).show();
        }
    };

    /**
     * One listener serves the ten time labels and the back and close buttons, dispatched by view
     * id. Each time case builds a picker seeded from the label, shows it in a dialog, and on OK
     * copies the picked HH:MM into the label and its seconds field.
     */
    private View.OnClickListener timeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder saveBuilder;
            String timeStr;
            DialogInterface.OnClickListener cancelListener;
            String timeStr2;
            switch (v.getId()) {
                case R.id.txt_start_timectrl:
                    String startTimeStr = IPCSettingSwitchEdit2.this.startTimeView.getText().toString();
                    // Type 1 seeds the picker from this label's own text.
                    View timePickView = IPCSettingSwitchEdit2.this.buildTimePicker(startTimeStr, 1, IPCSettingSwitchEdit2.this.startTimeView);
                    String timeSelectStr = IPCSettingSwitchEdit2.this.getResources().getString(R.string.yc_scene_time_select);
                    timeStr2 = IPCSettingSwitchEdit2.this.getResources().getString(R.string.btn_ok);
                    timeStr = IPCSettingSwitchEdit2.this.getResources().getString(R.string.btn_cancel);
                    saveBuilder = new AlertDialog.Builder(IPCSettingSwitchEdit2.this).setTitle(timeSelectStr).setView(timePickView);
                    // This handler is attached to the button labelled OK; the button labelled
                    // cancel gets a null listener and only closes the dialog.
                    cancelListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Reads the time from the shared timePicker field, which
                            // buildTimePicker set when this dialog was built.
                            String timeStr = IPCSettingSwitchEdit2.this.timePicker.getTime();
                            int[] timeArray = new int[5];
                            IPCSettingSwitchEdit2.this.parseTimeInto(timeStr, timeArray);
                            IPCSettingSwitchEdit2.this.startTimeView.setText(timeStr);
                            // Seconds since midnight from hour and minute: 07:45 gives 7*3600 +
                            // 45*60 = 27900. parseTimeInto leaves any slot it cannot parse at its
                            // initial 0.
                            IPCSettingSwitchEdit2.this.startTime = (timeArray[0] * 60 * 60) + (timeArray[1] * 60);
                        }
                    };
                    saveBuilder.setNegativeButton(timeStr2, cancelListener).setPositiveButton(timeStr, null).show();
                    return;
                case R.id.txt_end_timectrl:
                    String endstr = IPCSettingSwitchEdit2.this.endTimeView.getText().toString();
                    // Type 2 with the main start label opens the picker one minute after the start
                    // time rather than at the current end value.
                    View timePickView2 = IPCSettingSwitchEdit2.this.buildTimePicker(endstr, 2, IPCSettingSwitchEdit2.this.startTimeView);
                    String timeSelectStr2 = IPCSettingSwitchEdit2.this.getResources().getString(R.string.yc_scene_time_select);
                    timeStr2 = IPCSettingSwitchEdit2.this.getResources().getString(R.string.btn_ok);
                    timeStr = IPCSettingSwitchEdit2.this.getResources().getString(R.string.btn_cancel);
                    saveBuilder = new AlertDialog.Builder(IPCSettingSwitchEdit2.this).setTitle(timeSelectStr2).setView(timePickView2);
                    cancelListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String timeStr = IPCSettingSwitchEdit2.this.timePicker.getTime();
                            int[] timeArray = new int[5];
                            IPCSettingSwitchEdit2.this.parseTimeInto(timeStr, timeArray);
                            IPCSettingSwitchEdit2.this.endTimeView.setText(timeStr);
                            // The main end time in seconds, later checked against the extra
                            // windows by isTimeOverlapped and saved through setAmountB.
                            IPCSettingSwitchEdit2.this.endTime = (timeArray[0] * 60 * 60) + (timeArray[1] * 60);
                        }
                    };
                    saveBuilder.setNegativeButton(timeStr2, cancelListener).setPositiveButton(timeStr, null).show();
                    return;
                case R.id.txt_start_timectrl1:
                    String startTimeStr1 = IPCSettingSwitchEdit2.this.startViews[0].getText().toString();
                    // Extra window 1 follows the same pattern, storing into index 0 of startViews
                    // and startSeconds.
                    View timePickView3 = IPCSettingSwitchEdit2.this.buildTimePicker(startTimeStr1, 1, IPCSettingSwitchEdit2.this.startViews[0]);
                    String timeSelectStr3 = IPCSettingSwitchEdit2.this.getResources().getString(R.string.yc_scene_time_select);
                    timeStr2 = IPCSettingSwitchEdit2.this.getResources().getString(R.string.btn_ok);
                    timeStr = IPCSettingSwitchEdit2.this.getResources().getString(R.string.btn_cancel);
                    saveBuilder = new AlertDialog.Builder(IPCSettingSwitchEdit2.this).setTitle(timeSelectStr3).setView(timePickView3);
                    cancelListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String timeStr = IPCSettingSwitchEdit2.this.timePicker.getTime();
                            int[] timeArray = new int[5];
                            IPCSettingSwitchEdit2.this.parseTimeInto(timeStr, timeArray);
                            IPCSettingSwitchEdit2.this.startViews[0].setText(timeStr);
                            IPCSettingSwitchEdit2.this.startSeconds[0] = (timeArray[0] * 60 * 60) + (timeArray[1] * 60);
                        }
                    };
                    saveBuilder.setNegativeButton(timeStr2, cancelListener).setPositiveButton(timeStr, null).show();
                    return;
                case R.id.txt_end_timectrl1:
                    String endstr1 = IPCSettingSwitchEdit2.this.endViews[0].getText().toString();
                    // The end picker of each window is seeded from that window's start label, one
                    // minute later.
                    View timePickView4 = IPCSettingSwitchEdit2.this.buildTimePicker(endstr1, 2, IPCSettingSwitchEdit2.this.startViews[0]);
                    String timeSelectStr4 = IPCSettingSwitchEdit2.this.getResources().getString(R.string.yc_scene_time_select);
                    timeStr2 = IPCSettingSwitchEdit2.this.getResources().getString(R.string.btn_ok);
                    timeStr = IPCSettingSwitchEdit2.this.getResources().getString(R.string.btn_cancel);
                    saveBuilder = new AlertDialog.Builder(IPCSettingSwitchEdit2.this).setTitle(timeSelectStr4).setView(timePickView4);
                    cancelListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String timeStr = IPCSettingSwitchEdit2.this.timePicker.getTime();
                            int[] timeArray = new int[5];
                            IPCSettingSwitchEdit2.this.parseTimeInto(timeStr, timeArray);
                            IPCSettingSwitchEdit2.this.endViews[0].setText(timeStr);
                            IPCSettingSwitchEdit2.this.endSeconds[0] = (timeArray[0] * 60 * 60) + (timeArray[1] * 60);
                        }
                    };
                    saveBuilder.setNegativeButton(timeStr2, cancelListener).setPositiveButton(timeStr, null).show();
                    return;
                case R.id.txt_start_timectrl2:
                    String startTimeStr2 = IPCSettingSwitchEdit2.this.startViews[1].getText().toString();
                    // Window 2 uses index 1 of the arrays; windows 3 and 4 below use indexes 2 and
                    // 3.
                    View timePickView5 = IPCSettingSwitchEdit2.this.buildTimePicker(startTimeStr2, 1, IPCSettingSwitchEdit2.this.startViews[1]);
                    String timeSelectStr5 = IPCSettingSwitchEdit2.this.getResources().getString(R.string.yc_scene_time_select);
                    timeStr2 = IPCSettingSwitchEdit2.this.getResources().getString(R.string.btn_ok);
                    timeStr = IPCSettingSwitchEdit2.this.getResources().getString(R.string.btn_cancel);
                    saveBuilder = new AlertDialog.Builder(IPCSettingSwitchEdit2.this).setTitle(timeSelectStr5).setView(timePickView5);
                    cancelListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String timeStr = IPCSettingSwitchEdit2.this.timePicker.getTime();
                            int[] timeArray = new int[5];
                            IPCSettingSwitchEdit2.this.parseTimeInto(timeStr, timeArray);
                            IPCSettingSwitchEdit2.this.startViews[1].setText(timeStr);
                            IPCSettingSwitchEdit2.this.startSeconds[1] = (timeArray[0] * 60 * 60) + (timeArray[1] * 60);
                        }
                    };
                    saveBuilder.setNegativeButton(timeStr2, cancelListener).setPositiveButton(timeStr, null).show();
                    return;
                case R.id.txt_end_timectrl2:
                    String endstr2 = IPCSettingSwitchEdit2.this.endViews[1].getText().toString();
                    View timePickView6 = IPCSettingSwitchEdit2.this.buildTimePicker(endstr2, 2, IPCSettingSwitchEdit2.this.startViews[1]);
                    String timeSelectStr6 = IPCSettingSwitchEdit2.this.getResources().getString(R.string.yc_scene_time_select);
                    timeStr2 = IPCSettingSwitchEdit2.this.getResources().getString(R.string.btn_ok);
                    timeStr = IPCSettingSwitchEdit2.this.getResources().getString(R.string.btn_cancel);
                    saveBuilder = new AlertDialog.Builder(IPCSettingSwitchEdit2.this).setTitle(timeSelectStr6).setView(timePickView6);
                    cancelListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String timeStr = IPCSettingSwitchEdit2.this.timePicker.getTime();
                            int[] timeArray = new int[5];
                            IPCSettingSwitchEdit2.this.parseTimeInto(timeStr, timeArray);
                            IPCSettingSwitchEdit2.this.endViews[1].setText(timeStr);
                            IPCSettingSwitchEdit2.this.endSeconds[1] = (timeArray[0] * 60 * 60) + (timeArray[1] * 60);
                        }
                    };
                    saveBuilder.setNegativeButton(timeStr2, cancelListener).setPositiveButton(timeStr, null).show();
                    return;
                case R.id.txt_start_timectrl3:
                    String startTimeStr3 = IPCSettingSwitchEdit2.this.startViews[2].getText().toString();
                    View timePickView7 = IPCSettingSwitchEdit2.this.buildTimePicker(startTimeStr3, 1, IPCSettingSwitchEdit2.this.startViews[2]);
                    String timeSelectStr7 = IPCSettingSwitchEdit2.this.getResources().getString(R.string.yc_scene_time_select);
                    timeStr2 = IPCSettingSwitchEdit2.this.getResources().getString(R.string.btn_ok);
                    timeStr = IPCSettingSwitchEdit2.this.getResources().getString(R.string.btn_cancel);
                    saveBuilder = new AlertDialog.Builder(IPCSettingSwitchEdit2.this).setTitle(timeSelectStr7).setView(timePickView7);
                    cancelListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String timeStr = IPCSettingSwitchEdit2.this.timePicker.getTime();
                            int[] timeArray = new int[5];
                            IPCSettingSwitchEdit2.this.parseTimeInto(timeStr, timeArray);
                            IPCSettingSwitchEdit2.this.startViews[2].setText(timeStr);
                            IPCSettingSwitchEdit2.this.startSeconds[2] = (timeArray[0] * 60 * 60) + (timeArray[1] * 60);
                        }
                    };
                    saveBuilder.setNegativeButton(timeStr2, cancelListener).setPositiveButton(timeStr, null).show();
                    return;
                case R.id.txt_end_timectrl3:
                    String endstr3 = IPCSettingSwitchEdit2.this.endViews[2].getText().toString();
                    View timePickView8 = IPCSettingSwitchEdit2.this.buildTimePicker(endstr3, 2, IPCSettingSwitchEdit2.this.startViews[2]);
                    String timeSelectStr8 = IPCSettingSwitchEdit2.this.getResources().getString(R.string.yc_scene_time_select);
                    timeStr2 = IPCSettingSwitchEdit2.this.getResources().getString(R.string.btn_ok);
                    timeStr = IPCSettingSwitchEdit2.this.getResources().getString(R.string.btn_cancel);
                    saveBuilder = new AlertDialog.Builder(IPCSettingSwitchEdit2.this).setTitle(timeSelectStr8).setView(timePickView8);
                    cancelListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String timeStr = IPCSettingSwitchEdit2.this.timePicker.getTime();
                            int[] timeArray = new int[5];
                            IPCSettingSwitchEdit2.this.parseTimeInto(timeStr, timeArray);
                            IPCSettingSwitchEdit2.this.endViews[2].setText(timeStr);
                            IPCSettingSwitchEdit2.this.endSeconds[2] = (timeArray[0] * 60 * 60) + (timeArray[1] * 60);
                        }
                    };
                    saveBuilder.setNegativeButton(timeStr2, cancelListener).setPositiveButton(timeStr, null).show();
                    return;
                case R.id.txt_start_timectrl4:
                    String startTimeStr4 = IPCSettingSwitchEdit2.this.startViews[3].getText().toString();
                    View timePickView9 = IPCSettingSwitchEdit2.this.buildTimePicker(startTimeStr4, 1, IPCSettingSwitchEdit2.this.startViews[3]);
                    String timeSelectStr9 = IPCSettingSwitchEdit2.this.getResources().getString(R.string.yc_scene_time_select);
                    timeStr2 = IPCSettingSwitchEdit2.this.getResources().getString(R.string.btn_ok);
                    timeStr = IPCSettingSwitchEdit2.this.getResources().getString(R.string.btn_cancel);
                    saveBuilder = new AlertDialog.Builder(IPCSettingSwitchEdit2.this).setTitle(timeSelectStr9).setView(timePickView9);
                    cancelListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String timeStr = IPCSettingSwitchEdit2.this.timePicker.getTime();
                            int[] timeArray = new int[5];
                            IPCSettingSwitchEdit2.this.parseTimeInto(timeStr, timeArray);
                            IPCSettingSwitchEdit2.this.startViews[3].setText(timeStr);
                            IPCSettingSwitchEdit2.this.startSeconds[3] = (timeArray[0] * 60 * 60) + (timeArray[1] * 60);
                        }
                    };
                    saveBuilder.setNegativeButton(timeStr2, cancelListener).setPositiveButton(timeStr, null).show();
                    return;
                case R.id.txt_end_timectrl4:
                    String endstr4 = IPCSettingSwitchEdit2.this.endViews[3].getText().toString();
                    View timePickView10 = IPCSettingSwitchEdit2.this.buildTimePicker(endstr4, 2, IPCSettingSwitchEdit2.this.startViews[3]);
                    String timeSelectStr10 = IPCSettingSwitchEdit2.this.getResources().getString(R.string.yc_scene_time_select);
                    timeStr2 = IPCSettingSwitchEdit2.this.getResources().getString(R.string.btn_ok);
                    timeStr = IPCSettingSwitchEdit2.this.getResources().getString(R.string.btn_cancel);
                    saveBuilder = new AlertDialog.Builder(IPCSettingSwitchEdit2.this).setTitle(timeSelectStr10).setView(timePickView10);
                    cancelListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String timeStr = IPCSettingSwitchEdit2.this.timePicker.getTime();
                            int[] timeArray = new int[5];
                            IPCSettingSwitchEdit2.this.parseTimeInto(timeStr, timeArray);
                            IPCSettingSwitchEdit2.this.endViews[3].setText(timeStr);
                            IPCSettingSwitchEdit2.this.endSeconds[3] = (timeArray[0] * 60 * 60) + (timeArray[1] * 60);
                        }
                    };
                    saveBuilder.setNegativeButton(timeStr2, cancelListener).setPositiveButton(timeStr, null).show();
                    return;
                // Back and close both leave with result 0 and an empty intent, so the caller gets
                // no record and nothing is sent.
                case R.id.yc_btn_back:
                    IPCSettingSwitchEdit2.this.setResult(0, new Intent());
                    IPCSettingSwitchEdit2.this.finish();
                    return;
                case R.id.yc_btn_close:
                    IPCSettingSwitchEdit2.this.setResult(0, new Intent());
                    IPCSettingSwitchEdit2.this.finish();
                    return;
            }
        }
    };

    /**
     * Confirms a power-on mode picked in the spinner. OK stores the position in device.spanI and
     * sends it at once as a ConfigBlock with command 313 through
     * ActivityLiveView_v3.currentDevice2, apart from the Save button; cancel moves the spinner
     * back to the stored mode.
     */
    private void showBootModeDialog(final int newMode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.txt_sw_set_poweronmode));
        builder.setMessage(getString(R.string.txt_sw_set_poweron_save));
        builder.setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int s) {
                IPCSettingSwitchEdit2.this.device.spanI = newMode;
                ConfigBlock block = new ConfigBlock();
                block.id = IPCSettingSwitchEdit2.this.device.getSerial();
                // count carries the unsigned card type cast to short; flagA 0 and flagB 1 are
                // fixed for this request, and reserved[0] holds the chosen mode as a byte.
                block.count = (short) IPCSettingSwitchEdit2.this.device.getCardTypeUnsigned();
                block.flagA = 0;
                block.flagB = 1;
                block.reserved[0] = (byte) IPCSettingSwitchEdit2.this.device.spanI;
                byte[] writebuffer = block.toBytes();
                // The send result is not checked, and spanI is already updated before the send.
                ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(313, writebuffer, writebuffer.length);
            }
        });
        builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int s) {
                // Restoring the selection to spanI makes the spinner's listener see no change, so
                // the dialog does not reopen. A stored value other than 0 to 2 leaves the spinner
                // where it is.
                switch (IPCSettingSwitchEdit2.this.device.spanI) {
                    case 0:
                        IPCSettingSwitchEdit2.this.bootModeSpinner.setSelection(0);
                        return;
                    case 1:
                        IPCSettingSwitchEdit2.this.bootModeSpinner.setSelection(1);
                        return;
                    case 2:
                        IPCSettingSwitchEdit2.this.bootModeSpinner.setSelection(2);
                        return;
                    default:
                        return;
                }
            }
        });
        builder.create().show();
    }

    /**
     * Needs HH:MM with two-digit fields at positions 0-1 and 3-4; 07:30 gives 27000. Unlike
     * parseTimeInto it throws NumberFormatException on bad digits.
     */
    private int parseTime(String timeStr) {
        return (Integer.parseInt(timeStr.substring(0, 2)) * 60 * 60) + (Integer.parseInt(timeStr.substring(3, 5)) * 60);
    }

    /**
     * Reads fixed positions of a yyyy-MM-dd HH:mm style string into year, month, day, hour and
     * minute; separator characters are not checked. It needs at least 16 characters, since
     * substring throws on shorter input.
     */
    private boolean parseDateTime(String dateTimeStr, int[] timeField) {
        if (dateTimeStr == null) {
            return false;
        }
        String yearStr = dateTimeStr.substring(0, 4);
        String monthStr = dateTimeStr.substring(5, 7);
        String dayStr = dateTimeStr.substring(8, 10);
        String hourStr = dateTimeStr.substring(11, 13);
        String minuteStr = dateTimeStr.substring(14, 16);
        // value is only a success marker, set after all five parses succeed. A failure returns
        // false but keeps the fields parsed before it.
        int value = 0;
        try {
            timeField[0] = Integer.parseInt(yearStr);
            timeField[1] = Integer.parseInt(monthStr);
            timeField[2] = Integer.parseInt(dayStr);
            timeField[3] = Integer.parseInt(hourStr);
            timeField[4] = Integer.parseInt(minuteStr);
            value = 1;
        } catch (NumberFormatException ne) {
        }
        if (value != 0) {
            return true;
        }
        return false;
    }

    /**
     * Maps a type code, and for types 11 and 12 a subtype, to a display name. Array indexes do not
     * equal type codes: type 18 reads index 23, and 190 and 191 share index 39. Type 11 with
     * subtype 0 gives index 11 and any other subtype index 20; type 12 with subtype 8 uses a
     * separate string resource. Unlisted types get the unknown-type text.
     */
    public static final String getDeviceTypeName(Context context, int type, int subtype) {
        // Cached in a static field, so the resources of the first Context that loads it serve
        // every later call.
        if (deviceTypeNames == null) {
            deviceTypeNames = context.getResources().getStringArray(R.array.ENUM_SMART_DEVICE_LIST);
        }
        switch (type) {
            case 6:
                return deviceTypeNames[7];
            case 7:
                return deviceTypeNames[7];
            case 8:
                return deviceTypeNames[8];
            case 11:
                return subtype == 0 ? deviceTypeNames[11] : deviceTypeNames[20];
            case 12:
                return subtype == 8 ? context.getResources().getString(R.string.txt_switch_valve_water_pro) : deviceTypeNames[12];
            case 16:
                return deviceTypeNames[16];
            case 18:
                return deviceTypeNames[23];
            case 19:
                return deviceTypeNames[25];
            case 20:
                return deviceTypeNames[26];
            case 21:
                return deviceTypeNames[27];
            case 22:
                return deviceTypeNames[28];
            case 23:
                return deviceTypeNames[18];
            case 27:
                return deviceTypeNames[31];
            case 28:
                return deviceTypeNames[32];
            case 30:
                return deviceTypeNames[35];
            case 33:
                return deviceTypeNames[36];
            case 41:
                return deviceTypeNames[42];
            case 180:
                return deviceTypeNames[24];
            case 190:
            case 191:
                return deviceTypeNames[39];
            case 192:
                return deviceTypeNames[28];
            default:
                return context.getText(R.string.fsk_type_unknown).toString();
        }
    }

    /**
     * Stores all seven checkbox states before testing any of them, so the fields are fully
     * refreshed even though it returns at the first checked day; false means no day is selected.
     */
    private boolean readWeekDays() {
        this.dayFlag0 = ((CheckBox) findViewById(R.id.chkbox0)).isChecked();
        this.dayFlag1 = ((CheckBox) findViewById(R.id.chkbox1)).isChecked();
        this.dayFlag2 = ((CheckBox) findViewById(R.id.chkbox2)).isChecked();
        this.dayFlag3 = ((CheckBox) findViewById(R.id.chkbox3)).isChecked();
        this.dayFlag4 = ((CheckBox) findViewById(R.id.chkbox4)).isChecked();
        this.dayFlag5 = ((CheckBox) findViewById(R.id.chkbox5)).isChecked();
        this.dayFlag6 = ((CheckBox) findViewById(R.id.chkbox6)).isChecked();
        if (this.dayFlag0) {
            return true;
        }
        if (this.dayFlag1) {
            return true;
        }
        if (this.dayFlag2) {
            return true;
        }
        if (this.dayFlag3) {
            return true;
        }
        if (this.dayFlag4) {
            return true;
        }
        if (this.dayFlag5) {
            return true;
        }
        if (this.dayFlag6) {
            return true;
        }
        return false;
    }

    /**
     * Tests window index's enabled start s1 and end e1 against the main window and then each
     * earlier extra window. An unchecked edge stays -1, which fails every s1 >= 0 or e1 >= 0 test,
     * so it is skipped. A range counts as start to end when end is later, otherwise end to start,
     * inclusive at both ends.
     */
    private boolean isTimeOverlapped(int index) {
        int s1 = -1;
        int e1 = -1;
        if (this.onChecks[index].isChecked()) {
            s1 = this.startSeconds[index];
        }
        if (this.offChecks[index].isChecked()) {
            e1 = this.endSeconds[index];
        }
        // Compared with the main window only when both its on and off times are enabled.
        if (this.onCheck.isChecked() && this.offCheck.isChecked()) {
            if (this.endTime > this.startTime) {
                // Main 08:00-18:00 is 28800 to 64800; an extra start at 12:00 (43200) lies inside
                // and reports overlap, and one at exactly 18:00 does too because the bounds are
                // inclusive.
                if (s1 >= 0 && s1 >= this.startTime && s1 <= this.endTime) {
                    return true;
                }
                if (e1 >= 0 && e1 >= this.startTime && e1 <= this.endTime) {
                    return true;
                }
            } else {
                // Here endTime is not later than startTime and the range tested is endTime to
                // startTime: for main 22:00-06:00 that is 21600 to 79200, so an extra start at
                // 12:00 reports overlap.
                if (s1 >= 0 && s1 >= this.endTime && s1 <= this.startTime) {
                    return true;
                }
                if (e1 >= 0 && e1 >= this.endTime && e1 <= this.startTime) {
                    return true;
                }
            }
        }
        // Only earlier windows are compared, so each pair is checked once as the caller loops
        // index 0 to 3; a window missing either edge is not used as a range.
        for (int i = 0; i < index; i++) {
            if (this.onChecks[i].isChecked() && this.offChecks[i].isChecked()) {
                if (this.endSeconds[i] > this.startSeconds[i]) {
                    if (s1 >= 0 && s1 >= this.startSeconds[i] && s1 <= this.endSeconds[i]) {
                        return true;
                    }
                    if (e1 >= 0 && e1 >= this.startSeconds[i] && e1 <= this.endSeconds[i]) {
                        return true;
                    }
                } else {
                    if (s1 >= 0 && s1 >= this.endSeconds[i] && s1 <= this.startSeconds[i]) {
                        return true;
                    }
                    if (e1 >= 0 && e1 >= this.endSeconds[i] && e1 <= this.startSeconds[i]) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Copies the form into the record and sends it, returning true only if every send made returns
     * a non-negative value. Called on the worker thread after readWeekDays. With a negative
     * selectedDevIndex it returns false without sending, though the label, flags, week mask and
     * times are already written into the record.
     */
    private boolean saveSettings() {
        boolean result = false;
        if (this.device == null) {
            return false;
        }
        // A blank or spaces-only name keeps the existing label; otherwise the untrimmed text is
        // stored.
        if ("".equals(this.nameEditText.getText().toString().trim())) {
            this.device.setLabel(this.device.getLabel());
        } else {
            this.device.setLabel(this.nameEditText.getText().toString());
        }
        // The main on and off edges count as enabled only while the master switch is on;
        // unchecking the switch disables both but still saves their times.
        this.device.setRetryEnabled(this.timerEnableCheck.isChecked() && this.onCheck.isChecked());
        this.device.setSecureEnabled(this.timerEnableCheck.isChecked() && this.offCheck.isChecked());
        // Bit n is set for dayFlag n, so days 0 and 2 give 1 | 4 = 5. The same byte goes into both
        // codeJ and codeK, and updateViews reads it back from codeJ.
        byte weekFlags = 0;
        if (this.dayFlag0) {
            weekFlags = 0 | 1;
        }
        if (this.dayFlag1) {
            weekFlags |= 2;
        }
        if (this.dayFlag2) {
            weekFlags |= 4;
        }
        if (this.dayFlag3) {
            weekFlags |= 8;
        }
        if (this.dayFlag4) {
            weekFlags |= 16;
        }
        if (this.dayFlag5) {
            weekFlags |= 32;
        }
        if (this.dayFlag6) {
            weekFlags |= 64;
        }
        this.device.setCodeJ(weekFlags);
        this.device.setCodeK(weekFlags);
        this.device.setAmountA(this.startTime);
        this.device.setAmountB(this.endTime);
        int index = ActivityMain.selectedDevIndex;
        if (index < 0) {
            MessageUtils.showToast(this, getResources().getString(R.string.yc_err_invalid_index));
            return false;
        }
        // The P flag is cleared first and set again only when the extra timers are saved, so
        // turning off the section or the master switch clears it.
        this.device.setPFlag(false);
        boolean hasExtraTimerValue = false;
        // All three conditions must hold: the device has a channel, the master switch is on and
        // the extra-timer box is checked.
        if (this.hasExtraTimers && this.timerEnableCheck.isChecked() && this.extraTimersCheck.isChecked()) {
            hasExtraTimerValue = true;
            this.device.setPFlag(true);
            // A missing config block is created and tagged with this device's serial before the
            // windows are written into it.
            if (this.device.config == null) {
                this.device.config = new IntArrayRecord();
                this.device.config.id = this.device.getSerial();
            }
            // The flag word is rebuilt from scratch each save, so bits from earlier saves do not
            // survive.
            this.device.config.flag = 0;
            // two bits per extra timer: bit i*2 enables its on time, bit i*2+1 its off time
            for (int i = 0; i < 4; i++) {
                if (this.onChecks[i].isChecked()) {
                    this.device.config.flag |= 1 << (i * 2);
                }
                if (this.offChecks[i].isChecked()) {
                    this.device.config.flag |= 1 << ((i * 2) + 1);
                }
                // Times are stored whatever the boxes say; window 2 with only its off box checked
                // sets bit 5 (value 32) and still writes both seconds.
                this.device.config.valuesA[i] = this.startSeconds[i];
                this.device.config.valuesB[i] = this.endSeconds[i];
            }
        }
        // Command 136 sends the whole record; a failure here returns false before the extra block
        // is tried.
        byte[] writebuffer = this.device.toBytes();
        DeviceSession currentDevice2 = ActivityMain.devices.get(index);
        if (currentDevice2.sendIoCtrlRaw(136, writebuffer, writebuffer.length) < 0) {
            return false;
        }
        // Command 393 carries the extra-timer block, tagged again with the serial; without extra
        // timers the first send alone decides the result.
        if (hasExtraTimerValue) {
            this.device.config.id = this.device.getSerial();
            byte[] writebuffer2 = this.device.config.toBytes();
            if (currentDevice2.sendIoCtrlRaw(393, writebuffer2, writebuffer2.length) >= 0) {
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Shows the message as the dialog title with a single OK button that only closes it.
     */
    private void showErrorMessage(String messagestr) {
        AlertDialog.Builder messageBox = new AlertDialog.Builder(this);
        messageBox.setTitle(messagestr.toString());
        messageBox.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        messageBox.create().show();
    }

    /**
     * Binds widgets and listeners and fills them from fields set by loadDevice, so it must run
     * after loadDevice and before updateViews, which sets check states and visibility.
     */
    protected void initViews() {
        this.backButton = (Button) findViewById(R.id.yc_btn_back);
        this.closeButton = (Button) findViewById(R.id.yc_btn_close);
        this.deleteButton = (Button) findViewById(R.id.yc_btn_del);
        this.titleView = (TextView) findViewById(R.id.switch_time_setting_title);
        this.timeSettingStatusLayout = (LinearLayout) findViewById(R.id.switch_time_setting_status);
        this.bootModeLayout = (LinearLayout) findViewById(R.id.ll_bootmode);
        this.bootModeSpinner = (Spinner) findViewById(R.id.spin_boot_mode);
        // The boot-mode row and both extra-timer areas start hidden; the branches below and
        // updateViews reveal them as the device allows.
        this.bootModeLayout.setVisibility(View.INVISIBLE);
        this.extraTimerLayout = (RelativeLayout) findViewById(R.id.rl_timectrl_extra);
        this.extraTimersLayout = (LinearLayout) findViewById(R.id.ll_extra_timers);
        this.extraTimerLayout.setVisibility(View.INVISIBLE);
        this.extraTimersLayout.setVisibility(View.INVISIBLE);
        this.deleteButton.setVisibility(View.VISIBLE);
        // Card type 7 with sequence 0 or 150 gets the power-on spinner; with one of the listed
        // sequences the delete button is hidden instead. Card types 21 and 22 also hide delete,
        // and every other case shows it.
        if (this.device.getCardTypeUnsigned() == 7) {
            int version = this.device.getSequenceUnsigned();
            if (version == 0 || version == 150) {
                this.bootModeLayout.setVisibility(View.VISIBLE);
                // Opening the confirmation only when the position differs from spanI keeps
                // selections of the stored mode from triggering a send.
                this.bootModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        if (position != IPCSettingSwitchEdit2.this.device.spanI) {
                            IPCSettingSwitchEdit2.this.showBootModeDialog(position);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                // The stored mode picks the first spinner entry shown; any value other than 1 or 2
                // shows entry 0.
                if (this.device.spanI == 1) {
                    this.bootModeSpinner.setSelection(1);
                } else if (this.device.spanI == 2) {
                    this.bootModeSpinner.setSelection(2);
                } else {
                    this.bootModeSpinner.setSelection(0);
                }
            } else if (version == 101 || version == 102 || version == 104 || version == 105 || version == 107 || version == 108 || version == 110 || version == 111) {
                this.deleteButton.setVisibility(View.INVISIBLE);
            }
        } else if (this.device.getCardTypeUnsigned() == 21) {
            this.deleteButton.setVisibility(View.INVISIBLE);
        } else if (this.device.getCardTypeUnsigned() == 22) {
            this.deleteButton.setVisibility(View.INVISIBLE);
        } else {
            this.deleteButton.setVisibility(View.VISIBLE);
        }
        this.saveButton = (Button) findViewById(R.id.yc_btn_save);
        this.weekDayLayout = (LinearLayout) findViewById(R.id.linear_weekDayMask);
        this.onTimeLayout = (LinearLayout) findViewById(R.id.linear_timectrl_on);
        this.offTimeLayout = (LinearLayout) findViewById(R.id.linear_timectrl_off);
        this.timeLine = findViewById(R.id.linear_timectrl_line);
        this.timeLineExtra = findViewById(R.id.linear_timectrl_line_extra);
        this.nameEditText = (EditText) findViewById(R.id.et_name);
        // Back and close share the time listener, which dispatches them by id to finish with
        // result 0.
        this.backButton.setOnClickListener(this.timeClickListener);
        this.closeButton.setOnClickListener(this.timeClickListener);
        this.deleteButton.setOnClickListener(this.deleteListener);
        this.saveButton.setOnClickListener(this.saveListener);
        this.nameEditText.setText(this.device.getLabel());
        this.typeView = (TextView) findViewById(R.id.tv_type);
        this.typeView.setText(this.typeName);
        this.addressView = (TextView) findViewById(R.id.tv_addr);
        // The address label shows the record's getDataB bytes in hex, the same bytes delete uses
        // to match pending entries.
        this.addressView.setText(this.device.getDataBHex());
        this.startTimeView = (TextView) findViewById(R.id.txt_start_timectrl);
        this.startTimeView.setOnClickListener(this.timeClickListener);
        // Labels start from the seconds copied by loadDevice; 27000 shows 07:30.
        this.startTimeView.setText(formatSeconds(this.startTime));
        this.endTimeView = (TextView) findViewById(R.id.txt_end_timectrl);
        this.endTimeView.setOnClickListener(this.timeClickListener);
        this.endTimeView.setText(formatSeconds(this.endTime));
        this.timerEnableCheck = (CheckedTextView) findViewById(R.id.checkedTextView1);
        // Toggles the master switch by hand in its click handler and shows or hides the timer rows
        // to match.
        this.timerEnableCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (IPCSettingSwitchEdit2.this.timerEnableCheck.isChecked()) {
                    IPCSettingSwitchEdit2.this.timerEnableCheck.setChecked(false);
                    IPCSettingSwitchEdit2.this.weekDayLayout.setVisibility(View.GONE);
                    IPCSettingSwitchEdit2.this.onTimeLayout.setVisibility(View.GONE);
                    IPCSettingSwitchEdit2.this.offTimeLayout.setVisibility(View.GONE);
                    IPCSettingSwitchEdit2.this.timeLine.setVisibility(View.GONE);
                    IPCSettingSwitchEdit2.this.timeLineExtra.setVisibility(View.GONE);
                    IPCSettingSwitchEdit2.this.extraTimersLayout.setVisibility(View.GONE);
                } else {
                    IPCSettingSwitchEdit2.this.timerEnableCheck.setChecked(true);
                    IPCSettingSwitchEdit2.this.weekDayLayout.setVisibility(View.VISIBLE);
                    IPCSettingSwitchEdit2.this.onTimeLayout.setVisibility(View.VISIBLE);
                    IPCSettingSwitchEdit2.this.offTimeLayout.setVisibility(View.VISIBLE);
                    IPCSettingSwitchEdit2.this.timeLine.setVisibility(View.VISIBLE);
                    IPCSettingSwitchEdit2.this.timeLineExtra.setVisibility(View.VISIBLE);
                    // The extra section only appears when the device has a channel. If the record
                    // already has the P flag, the section opens checked with its labels refreshed
                    // from startSeconds, and the method returns before the window rows are hidden
                    // below.
                    if (IPCSettingSwitchEdit2.this.hasExtraTimers) {
                        IPCSettingSwitchEdit2.this.extraTimersLayout.setVisibility(View.VISIBLE);
                        if (IPCSettingSwitchEdit2.this.device.isPFlagSet()) {
                            IPCSettingSwitchEdit2.this.extraTimersCheck.setChecked(true);
                            IPCSettingSwitchEdit2.this.extraTimerLayout.setVisibility(View.VISIBLE);
                            if (IPCSettingSwitchEdit2.this.device.config != null) {
                                for (int i = 0; i < 4; i++) {
                                    IPCSettingSwitchEdit2.this.startViews[i].setText(IPCSettingSwitchEdit2.this.formatSeconds(IPCSettingSwitchEdit2.this.startSeconds[i]));
                                    IPCSettingSwitchEdit2.this.endViews[i].setText(IPCSettingSwitchEdit2.this.formatSeconds(IPCSettingSwitchEdit2.this.endSeconds[i]));
                                }
                            }
                            return;
                        }
                        // With extra timers available but no P flag, the section shows unchecked
                        // and falls through to hide the window rows.
                        IPCSettingSwitchEdit2.this.extraTimersCheck.setChecked(false);
                    } else {
                        IPCSettingSwitchEdit2.this.timeLineExtra.setVisibility(View.GONE);
                        IPCSettingSwitchEdit2.this.extraTimersCheck.setChecked(false);
                        IPCSettingSwitchEdit2.this.extraTimersLayout.setVisibility(View.GONE);
                    }
                }
                // Reached when switching off, or on without the P flag or without extra timers;
                // the window rows end up hidden.
                IPCSettingSwitchEdit2.this.extraTimerLayout.setVisibility(View.GONE);
            }
        });
        this.onCheck = (CheckedTextView) findViewById(R.id.checkedOn);
        this.onCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plain toggles; the times they enable are chosen through the labels.
                IPCSettingSwitchEdit2.this.onCheck.setChecked(!IPCSettingSwitchEdit2.this.onCheck.isChecked());
            }
        });
        this.offCheck = (CheckedTextView) findViewById(R.id.checkedOff);
        this.offCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IPCSettingSwitchEdit2.this.offCheck.setChecked(!IPCSettingSwitchEdit2.this.offCheck.isChecked());
            }
        });
        // Label ids map in order to array indexes 0 to 3, matching the cases in timeClickListener.
        this.startViews[0] = (TextView) findViewById(R.id.txt_start_timectrl1);
        this.startViews[0].setOnClickListener(this.timeClickListener);
        this.startViews[1] = (TextView) findViewById(R.id.txt_start_timectrl2);
        this.startViews[1].setOnClickListener(this.timeClickListener);
        this.startViews[2] = (TextView) findViewById(R.id.txt_start_timectrl3);
        this.startViews[2].setOnClickListener(this.timeClickListener);
        this.startViews[3] = (TextView) findViewById(R.id.txt_start_timectrl4);
        this.startViews[3].setOnClickListener(this.timeClickListener);
        this.endViews[0] = (TextView) findViewById(R.id.txt_end_timectrl1);
        this.endViews[0].setOnClickListener(this.timeClickListener);
        this.endViews[1] = (TextView) findViewById(R.id.txt_end_timectrl2);
        this.endViews[1].setOnClickListener(this.timeClickListener);
        this.endViews[2] = (TextView) findViewById(R.id.txt_end_timectrl3);
        this.endViews[2].setOnClickListener(this.timeClickListener);
        this.endViews[3] = (TextView) findViewById(R.id.txt_end_timectrl4);
        this.endViews[3].setOnClickListener(this.timeClickListener);
        this.onChecks[0] = (CheckedTextView) findViewById(R.id.checkedOn1);
        this.onChecks[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IPCSettingSwitchEdit2.this.onChecks[0].setChecked(!IPCSettingSwitchEdit2.this.onChecks[0].isChecked());
                // If the window has no picked start yet (0 seconds), the time shown in its label
                // is parsed in, so checking a box saves the time the user sees.
                if (IPCSettingSwitchEdit2.this.onChecks[0].isChecked() && IPCSettingSwitchEdit2.this.startSeconds[0] == 0) {
                    IPCSettingSwitchEdit2.this.startSeconds[0] = IPCSettingSwitchEdit2.this.parseTime(IPCSettingSwitchEdit2.this.startViews[0].getText().toString());
                }
            }
        });
        this.offChecks[0] = (CheckedTextView) findViewById(R.id.checkedOff1);
        this.offChecks[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IPCSettingSwitchEdit2.this.offChecks[0].setChecked(!IPCSettingSwitchEdit2.this.offChecks[0].isChecked());
                // Same rule for window 0's end time, read from its end label.
                if (IPCSettingSwitchEdit2.this.offChecks[0].isChecked() && IPCSettingSwitchEdit2.this.endSeconds[0] == 0) {
                    IPCSettingSwitchEdit2.this.endSeconds[0] = IPCSettingSwitchEdit2.this.parseTime(IPCSettingSwitchEdit2.this.endViews[0].getText().toString());
                }
            }
        });
        // Windows 2 to 4 repeat the pattern with array indexes 1 to 3.
        this.onChecks[1] = (CheckedTextView) findViewById(R.id.checkedOn2);
        this.onChecks[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IPCSettingSwitchEdit2.this.onChecks[1].setChecked(!IPCSettingSwitchEdit2.this.onChecks[1].isChecked());
                if (IPCSettingSwitchEdit2.this.onChecks[1].isChecked() && IPCSettingSwitchEdit2.this.startSeconds[1] == 0) {
                    IPCSettingSwitchEdit2.this.startSeconds[1] = IPCSettingSwitchEdit2.this.parseTime(IPCSettingSwitchEdit2.this.startViews[1].getText().toString());
                }
            }
        });
        this.offChecks[1] = (CheckedTextView) findViewById(R.id.checkedOff2);
        this.offChecks[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IPCSettingSwitchEdit2.this.offChecks[1].setChecked(!IPCSettingSwitchEdit2.this.offChecks[1].isChecked());
                if (IPCSettingSwitchEdit2.this.offChecks[1].isChecked() && IPCSettingSwitchEdit2.this.endSeconds[1] == 0) {
                    IPCSettingSwitchEdit2.this.endSeconds[1] = IPCSettingSwitchEdit2.this.parseTime(IPCSettingSwitchEdit2.this.endViews[1].getText().toString());
                }
            }
        });
        this.onChecks[2] = (CheckedTextView) findViewById(R.id.checkedOn3);
        this.onChecks[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IPCSettingSwitchEdit2.this.onChecks[2].setChecked(!IPCSettingSwitchEdit2.this.onChecks[2].isChecked());
                if (IPCSettingSwitchEdit2.this.onChecks[2].isChecked() && IPCSettingSwitchEdit2.this.startSeconds[2] == 0) {
                    IPCSettingSwitchEdit2.this.startSeconds[2] = IPCSettingSwitchEdit2.this.parseTime(IPCSettingSwitchEdit2.this.startViews[2].getText().toString());
                }
            }
        });
        this.offChecks[2] = (CheckedTextView) findViewById(R.id.checkedOff3);
        this.offChecks[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IPCSettingSwitchEdit2.this.offChecks[2].setChecked(!IPCSettingSwitchEdit2.this.offChecks[2].isChecked());
                if (IPCSettingSwitchEdit2.this.offChecks[2].isChecked() && IPCSettingSwitchEdit2.this.endSeconds[2] == 0) {
                    IPCSettingSwitchEdit2.this.endSeconds[2] = IPCSettingSwitchEdit2.this.parseTime(IPCSettingSwitchEdit2.this.endViews[2].getText().toString());
                }
            }
        });
        this.onChecks[3] = (CheckedTextView) findViewById(R.id.checkedOn4);
        this.onChecks[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IPCSettingSwitchEdit2.this.onChecks[3].setChecked(!IPCSettingSwitchEdit2.this.onChecks[3].isChecked());
                if (IPCSettingSwitchEdit2.this.onChecks[3].isChecked() && IPCSettingSwitchEdit2.this.startSeconds[3] == 0) {
                    IPCSettingSwitchEdit2.this.startSeconds[3] = IPCSettingSwitchEdit2.this.parseTime(IPCSettingSwitchEdit2.this.startViews[3].getText().toString());
                }
            }
        });
        this.offChecks[3] = (CheckedTextView) findViewById(R.id.checkedOff4);
        this.offChecks[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IPCSettingSwitchEdit2.this.offChecks[3].setChecked(!IPCSettingSwitchEdit2.this.offChecks[3].isChecked());
                if (IPCSettingSwitchEdit2.this.offChecks[3].isChecked() && IPCSettingSwitchEdit2.this.endSeconds[3] == 0) {
                    IPCSettingSwitchEdit2.this.endSeconds[3] = IPCSettingSwitchEdit2.this.parseTime(IPCSettingSwitchEdit2.this.endViews[3].getText().toString());
                }
            }
        });
        this.extraTimersCheck = (CheckedTextView) findViewById(R.id.ctv_extra_timers);
        // Shows the four window rows only while the extra-timer box is checked.
        this.extraTimersCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (IPCSettingSwitchEdit2.this.extraTimersCheck.isChecked()) {
                    IPCSettingSwitchEdit2.this.extraTimersCheck.setChecked(false);
                    IPCSettingSwitchEdit2.this.extraTimerLayout.setVisibility(View.GONE);
                    return;
                }
                IPCSettingSwitchEdit2.this.extraTimersCheck.setChecked(true);
                IPCSettingSwitchEdit2.this.extraTimerLayout.setVisibility(View.VISIBLE);
            }
        });
        // Without the P flag or a config block the extra section starts unchecked and hidden, and
        // the window labels and boxes keep what the layout gives them.
        if (!this.device.isPFlagSet() || this.device.config == null) {
            this.extraTimersCheck.setChecked(false);
            this.extraTimersLayout.setVisibility(View.GONE);
            this.extraTimerLayout.setVisibility(View.GONE);
            return;
        }
        this.extraTimersCheck.setChecked(true);
        // Labels come from the config values, and each window's on and off boxes from bits i*2 and
        // i*2+1 of flag; flag 6 (binary 110) checks window 0's off box and window 1's on box.
        for (int i = 0; i < 4; i++) {
            this.startViews[i].setText(formatSeconds(this.device.config.valuesA[i]));
            this.endViews[i].setText(formatSeconds(this.device.config.valuesB[i]));
            if ((this.device.config.flag & (1 << (i * 2))) != 0) {
                this.onChecks[i].setChecked(true);
            } else {
                this.onChecks[i].setChecked(false);
            }
            if ((this.device.config.flag & (1 << ((i * 2) + 1))) != 0) {
                this.offChecks[i].setChecked(true);
            } else {
                this.offChecks[i].setChecked(false);
            }
        }
    }

    /**
     * Reads the record from the intent extra and copies its timer values into fields; with no
     * record it returns early and every field keeps its default.
     */
    protected void loadDevice() {
        this.device = (CardRecord2) getIntent().getSerializableExtra("intent_smartdevice_object");
        int j;
        if (deviceTypeNames == null) {
            deviceTypeNames = getResources().getStringArray(R.array.ENUM_SMART_DEVICE_LIST);
        }
        // Extra timers are offered only when ActivityLiveView_v3.currentDevice2 has a channel for
        // this serial.
        if (this.device != null && ActivityLiveView_v3.currentDevice2.findChannel(this.device.getSerial()) != null) {
            this.hasExtraTimers = true;
        } else if (this.device != null) {
            this.hasExtraTimers = false;
        } else {
            return;
        }
        // Main window edges in seconds since midnight, shown by initViews and written back by
        // saveSettings.
        this.startTime = this.device.getAmountA();
        this.endTime = this.device.getAmountB();
        // Windows are zeroed first so a record without config shows 00:00 and keeps the 0 that the
        // toggle listeners treat as not yet picked.
        for (j = 0; j < 4; j++) {
            this.startSeconds[j] = 0;
            this.endSeconds[j] = 0;
        }
        if (this.device.config != null) {
            for (j = 0; j < 4; j++) {
                this.startSeconds[j] = this.device.config.valuesA[j];
                this.endSeconds[j] = this.device.config.valuesB[j];
            }
        }
        // A non-blank payload is looked up with DevCodeMapper; a blank one uses the type code
        // masked to 0..255 with the sequence as subtype. The String uses the platform default
        // charset.
        String custom = new String(this.device.getPayload()).trim();
        if ("".equals(custom)) {
            this.typeName = getDeviceTypeName(this, this.device.getCardTypeUnsigned() & 255, this.device.getSequenceUnsigned());
        } else {
            this.typeName = DevCodeMapper.get(custom);
        }
    }

    /**
     * Inflates a picker view, stores its TimePickerView in timePicker for the dialog's OK handler,
     * and seeds it from timeStr or, for end times, from label. -1 is passed for fields that have
     * no value in the current mode.
     */
    protected View buildTimePicker(String timeStr, int type, TextView label) {
        int nowYear;
        int nowMonth;
        int nowDay;
        int nowHour;
        int nowMinute;
        int[] timeValue = new int[5];
        Calendar now = Calendar.getInstance();
        // Mode 1 reads a full date-time string; a first character that is not a digit, or a string
        // that does not parse, falls back to the current time from Calendar.
        if (this.timeMode == 1) {
            char i = timeStr.charAt(0);
            if (i < '0' || i > '9') {
                nowYear = now.get(1);
                nowMonth = now.get(2);
                nowDay = now.get(5);
                nowHour = now.get(11);
                nowMinute = now.get(12);
            } else if (parseDateTime(timeStr, timeValue)) {
                nowYear = timeValue[0];
                // Calendar months count from 0, so a stored 03 becomes 2 here, matching the
                // now.get(2) fallback.
                nowMonth = timeValue[1] - 1;
                nowDay = timeValue[2];
                nowHour = timeValue[3];
                nowMinute = timeValue[4];
            } else {
                nowYear = now.get(1);
                nowMonth = now.get(2);
                nowDay = now.get(5);
                nowHour = now.get(11);
                nowMinute = now.get(12);
            }
        } else if (this.timeMode == 2) {
            nowYear = -1;
            nowMonth = -1;
            nowDay = -1;
            char i = timeStr.charAt(0);
            if (i < '0' || i > '9') {
                nowHour = -1;
                nowMinute = -1;
            } else {
                String hourStr = timeStr.substring(0, 2);
                String minuteStr = timeStr.substring(3, 5);
                nowHour = -1;
                try {
                    nowHour = Integer.parseInt(hourStr);
                    nowMinute = Integer.parseInt(minuteStr);
                } catch (NumberFormatException ne) {
                    ne.printStackTrace();
                    // If the hour fails to parse both stay -1; if only the minute fails the parsed
                    // hour is kept.
                    nowMinute = -1;
                }
            }
            if (type == 2) {
                // the end time starts one minute after the given label's time
                nowHour = Integer.parseInt(label.getText().toString().substring(0, 2));
                nowMinute = Integer.parseInt(label.getText().toString().substring(3, 5)) + 1;
                // Carries 60 minutes into the next hour: 09:59 gives 10:00, and 23:59 gives hour
                // 24 with minute 0 since the hour is not wrapped.
                if (nowMinute == 60) {
                    nowHour++;
                    nowMinute = 0;
                }
            }
        } else {
            // Any other mode, including 0 before updateViews has run, seeds nothing.
            nowYear = -1;
            nowMonth = -1;
            nowDay = -1;
            nowHour = -1;
            nowMinute = -1;
        }
        View view = LayoutInflater.from(this).inflate(R.layout.timepicker, null);
        TimePickerBuilder timePickerBuilder = new TimePickerBuilder(this);
        // Mode 1 asks TimePickerView for style 0 and every other mode for style 3.
        this.timePicker = new TimePickerView(view, this.timeMode == 1 ? 0 : 3, this.dateTimeStrings);
        this.timePicker.screenheight = timePickerBuilder.getHeight();
        this.timePicker.setTime(nowYear, nowMonth, nowDay, nowHour, nowMinute);
        return view;
    }

    /**
     * Sets the picker mode and the checked and visible state of the timer controls from the
     * record, then the weekday boxes from codeJ. With neither the retry nor the secure flag the
     * whole timer area is hidden and its checks cleared.
     */
    protected void updateViews() {
        if (this.device == null) {
            return;
        }
        this.timeMode = 2;
        boolean retryEnabled = this.device.isRetryFlag();
        boolean secureEnabled = this.device.isSecureFlag();
        // The master switch is on if either main edge is enabled, and each edge box mirrors its
        // own flag.
        if (retryEnabled || secureEnabled) {
            this.timerEnableCheck.setChecked(true);
            this.weekDayLayout.setVisibility(View.VISIBLE);
            this.onTimeLayout.setVisibility(View.VISIBLE);
            this.offTimeLayout.setVisibility(View.VISIBLE);
            this.timeLine.setVisibility(View.VISIBLE);
            this.timeLineExtra.setVisibility(View.VISIBLE);
            if (retryEnabled) {
                this.onCheck.setChecked(true);
            } else {
                this.onCheck.setChecked(false);
            }
            if (secureEnabled) {
                this.offCheck.setChecked(true);
            } else {
                this.offCheck.setChecked(false);
            }
            // Mirrors the master switch's click handler so the first display and later toggles
            // agree on what the extra section shows.
            if (this.hasExtraTimers) {
                this.extraTimersLayout.setVisibility(View.VISIBLE);
                if (this.device.isPFlagSet()) {
                    this.extraTimersCheck.setChecked(true);
                    this.extraTimerLayout.setVisibility(View.VISIBLE);
                    if (this.device.config != null) {
                        for (int i = 0; i < 4; i++) {
                            this.startViews[i].setText(formatSeconds(this.startSeconds[i]));
                            this.endViews[i].setText(formatSeconds(this.endSeconds[i]));
                        }
                    }
                } else {
                    this.extraTimersCheck.setChecked(false);
                    this.extraTimerLayout.setVisibility(View.GONE);
                }
            } else {
                this.extraTimersCheck.setChecked(false);
                this.extraTimersLayout.setVisibility(View.GONE);
                this.extraTimerLayout.setVisibility(View.GONE);
            }
        } else {
            this.timerEnableCheck.setChecked(false);
            this.onCheck.setChecked(false);
            this.offCheck.setChecked(false);
            this.weekDayLayout.setVisibility(View.GONE);
            this.onTimeLayout.setVisibility(View.GONE);
            this.offTimeLayout.setVisibility(View.GONE);
            this.timeLine.setVisibility(View.GONE);
            this.timeLineExtra.setVisibility(View.GONE);
            this.extraTimersCheck.setChecked(false);
            this.extraTimersLayout.setVisibility(View.GONE);
            this.extraTimerLayout.setVisibility(View.GONE);
        }
        // Bit n of codeJ checks box n; codeJ 5 checks boxes 0 and 2, the reverse of the packing in
        // saveSettings.
        byte codeJ = this.device.getCodeJ();
        if ((codeJ & 1) == 1) {
            ((CheckBox) findViewById(R.id.chkbox0)).setChecked(true);
        } else {
            ((CheckBox) findViewById(R.id.chkbox0)).setChecked(false);
        }
        if ((codeJ & 2) == 2) {
            ((CheckBox) findViewById(R.id.chkbox1)).setChecked(true);
        } else {
            ((CheckBox) findViewById(R.id.chkbox1)).setChecked(false);
        }
        if ((codeJ & 4) == 4) {
            ((CheckBox) findViewById(R.id.chkbox2)).setChecked(true);
        } else {
            ((CheckBox) findViewById(R.id.chkbox2)).setChecked(false);
        }
        if ((codeJ & 8) == 8) {
            ((CheckBox) findViewById(R.id.chkbox3)).setChecked(true);
        } else {
            ((CheckBox) findViewById(R.id.chkbox3)).setChecked(false);
        }
        if ((codeJ & 16) == 16) {
            ((CheckBox) findViewById(R.id.chkbox4)).setChecked(true);
        } else {
            ((CheckBox) findViewById(R.id.chkbox4)).setChecked(false);
        }
        if ((codeJ & 32) == 32) {
            ((CheckBox) findViewById(R.id.chkbox5)).setChecked(true);
        } else {
            ((CheckBox) findViewById(R.id.chkbox5)).setChecked(false);
        }
        if ((codeJ & 64) == 64) {
            ((CheckBox) findViewById(R.id.chkbox6)).setChecked(true);
        } else {
            ((CheckBox) findViewById(R.id.chkbox6)).setChecked(false);
        }

        // Loaded here, after initViews, but only used when a picker is built on a later click.
        this.dateTimeStrings = getResources().getStringArray(R.array.DATE_TIME_STR);
        // These card types hide the title view and the time-setting status layout.
        if (this.device.getCardTypeUnsigned() == 11 || this.device.getCardTypeUnsigned() == 190 || this.device.getCardTypeUnsigned() == 191 || this.device.getCardTypeUnsigned() == 192 || this.device.getCardTypeUnsigned() == 41) {
            this.titleView.setVisibility(View.GONE);
            this.timeSettingStatusLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Writes hour and minute from an HH:MM string into timeField[0] and [1]. Returns false on null
     * or bad digits, leaving unparsed slots as they were; a string shorter than five characters
     * throws from substring.
     */
    public boolean parseTimeInto(String timeStr, int[] timeField) {
        if (timeStr == null) {
            return false;
        }
        String hourStr = timeStr.substring(0, 2);
        String minuteStr = timeStr.substring(3, 5);
        int value = 0;
        try {
            timeField[0] = Integer.parseInt(hourStr);
            timeField[1] = Integer.parseInt(minuteStr);
            value = 1;
        } catch (NumberFormatException ne) {
        }
        if (value != 0) {
            return true;
        }
        return false;
    }

    /**
     * Formats seconds since midnight as HH:MM and drops leftover seconds: 27030 gives 07:30.
     * Values of a day or more are not wrapped, so 90000 gives 25:00.
     */
    protected String formatSeconds(int timeSecond) {
        int hour = timeSecond / 3600;
        int minute = (timeSecond - (hour * 3600)) / 60;
        return String.format("%02d:%02d", new Object[]{Integer.valueOf(hour), Integer.valueOf(minute)});
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Full-screen is requested before super.onCreate and keep-screen-on after it; both are
        // window flags set before the content view.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.setting_switch_edit3);
        // loadDevice fills device and the time fields that initViews reads, and updateViews needs
        // the views initViews binds, so this order must be kept.
        loadDevice();
        initViews();
        updateViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
