/*
 * Lets the user list, add, change and delete the PIN records of one zone on the current device,
 * and each PIN is either permanent or limited to a begin and end time. onCreate reads the zone id
 * from the intent, registers the activity as a data listener and sends a zone query with command
 * 305. The 306 reply refills pinEntries, which PinAdapter draws. The add, set and delete buttons
 * each send one CredentialRecord with command 303, marked by statusC 1, 0 or 2, and the 304 reply
 * edits pinEntries and shows a result dialog. Device replies come in through onDataReceived and
 * are handed to messageHandler, and the beginTime and endTime fields are shared by the picker
 * dialogs, the list click and the send code.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import picker.TimePickerBuilder;
import picker.TimePickerView;
import protocol.CardState;
import protocol.CredentialRecord;
import protocol.SessionIds;

/**
 * The activity registers itself as the device's DataCallback, so device replies reach
 * onDataReceived until unregisterListener is called on back, on destroy or after a failed send.
 */
public class ActivityFPRTLockUserPin extends Activity implements DataCallback {

    private TextView deleteButton = null;
    private TextView addButton = null;
    private TextView setButton = null;

    /**
     * These two views show times as "yyyy-MM-dd HH:mm". The picker handlers and parseTimeFields
     * read this text back, so its fixed layout must be kept.
     */
    private TextView beginTimeView = null;
    private TextView endTimeView = null;

    private EditText pinEdit = null;
    private TextView backButton = null;
    private ListView pinList = null;
    private ActivityFPRTLockUserPin.PinAdapter adapter = null;

    private CheckBox shortCheck = null;
    private CheckBox permanentCheck = null;

    /**
     * Holds the records known for the zone. A 306 reply replaces the whole list, and a 304 reply
     * adds, removes or edits one entry. PinAdapter reads this list directly, so each change must
     * be followed by adapter.notifyDataSetChanged().
     */
    public List<CredentialRecord> pinEntries = new ArrayList();
    private CardState zoneEntry = null;
    /**
     * Holds the record last tapped in the list and stays null until a tap. Delete and set refuse
     * to run without it, and set copies its keyId and statusA into the record it sends.
     */
    private CredentialRecord selectedPin = null;
    private int pendingSlot = 0;
    /**
     * Comes from the intent extra "zone_id" and defaults to 0. It is sent in the 305 query,
     * becomes keyId of an added record, and must equal the second value of a 306 reply for that
     * reply to be used.
     */
    private int zoneId = 0;

    /**
     * Label strings from R.array.DATE_TIME_STR, passed to every TimePickerView built when a time
     * field is tapped.
     */
    private String[] dateTimeStrings = null;
    /**
     * Both times are seconds since the epoch: the picker handlers divide milliseconds by 1000 and
     * formatTimestamp multiplies by 1000. bindViews sets them to now and now plus one day, and
     * they are sent as deviceId and counter of a short-term record.
     */
    private long beginTime = 0;
    private long endTime = 0;
    /**
     * A new picker is built each time a time field is tapped. The confirm handler of that dialog
     * reads the chosen time from this field.
     */
    private TimePickerView timePicker = null;

    /**
     * Holds the begin and end time fields. It is shown for short-term PINs and made INVISIBLE for
     * permanent ones, so it keeps its space in the layout.
     */
    private LinearLayout timeLayout = null;

    /**
     * Loads the tapped record into the form, so that a following Set edits that record.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            System.out.println("ActivityRoom listViewOnItemClickListener");
            // The bounds check keeps a stale position from reaching get(). Even without a match,
            // the selection index below is still stored.
            if (ActivityFPRTLockUserPin.this.pinEntries != null && ActivityFPRTLockUserPin.this.pinEntries.size() > position) {
                ActivityFPRTLockUserPin.this.selectedPin = (CredentialRecord) ActivityFPRTLockUserPin.this.pinEntries.get(position);
                String pinStr = ActivityFPRTLockUserPin.this.selectedPin.getDataString();
                ActivityFPRTLockUserPin.this.pinEdit.setText(pinStr);

                String beginTimeStr = null;
                String endTimeStr = null;
                // A counter of -1 marks a permanent PIN, the same value that add and set write
                // when the permanent box is checked.
                if (ActivityFPRTLockUserPin.this.selectedPin.counter == -1) {
                    ActivityFPRTLockUserPin.this.shortCheck.setChecked(false);
                    ActivityFPRTLockUserPin.this.permanentCheck.setChecked(true);
                    ActivityFPRTLockUserPin.this.timeLayout.setVisibility(View.INVISIBLE);
                } else {
                    ActivityFPRTLockUserPin.this.shortCheck.setChecked(true);
                    ActivityFPRTLockUserPin.this.permanentCheck.setChecked(false);
                    ActivityFPRTLockUserPin.this.timeLayout.setVisibility(View.VISIBLE);
                    // For a short-term record, deviceId holds the begin second and counter the end
                    // second. Copying them into beginTime and endTime makes a following Set resend
                    // this same range unless the user picks new times.
                    ActivityFPRTLockUserPin.this.beginTime = ActivityFPRTLockUserPin.this.selectedPin.deviceId;
                    beginTimeStr = ActivityFPRTLockUserPin.this.formatTimestamp(ActivityFPRTLockUserPin.this.beginTime);
                    ActivityFPRTLockUserPin.this.beginTimeView.setText(beginTimeStr);
                    ActivityFPRTLockUserPin.this.endTime = ActivityFPRTLockUserPin.this.selectedPin.counter;
                    endTimeStr = ActivityFPRTLockUserPin.this.formatTimestamp(ActivityFPRTLockUserPin.this.endTime);
                    ActivityFPRTLockUserPin.this.endTimeView.setText(endTimeStr);
                }
            }

            // Stores the tapped row for the highlight in getView, and the redraw applies it.
            ActivityFPRTLockUserPin.this.adapter.setSelectedIndex(position);
            ActivityFPRTLockUserPin.this.adapter.notifyDataSetChanged();
        }
    };
    /**
     * Handles every button, check box and time field of the screen, choosing the action by view
     * id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_back: {
                    // Listening stops before finish so no more device replies are posted to this
                    // closing activity.
                    unregisterListener();
                    finish();
                    break;
                }
                case R.id.tv_del: {
                    // Uses the static vibrator of ActivityLiveView_v3 as tap feedback, as every
                    // branch here does. The field must be set before this screen is used.
                    ActivityLiveView_v3.vibrator.vibrate(150);
                    // Delete has three outcomes: with an empty list it shows txt_no_pin, with no
                    // selected record it shows txt_pin_not_selected, and otherwise it asks for
                    // confirmation.
                    if (!(pinEntries == null || pinEntries.size() == 0)) {
                        if (selectedPin == null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityFPRTLockUserPin.this);
                            builder.setMessage(R.string.txt_pin_not_selected);
                            builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int which) {
                                }
                            });
                            builder.show();
                            // The break leaves the switch, so the confirmation dialog below is
                            // never built without a selected record.
                            break;
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityFPRTLockUserPin.this);
                        builder.setTitle(getText(R.string.txt_lock_pin_erase_title));
                        builder.setMessage(getText(R.string.txt_lock_pin_delete_confirm));

                        // Here the negative button carries the OK label and does the work, and the
                        // positive button carries the cancel label and does nothing. The same role
                        // swap is used in every confirm dialog of this file.
                        builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {  // 确定
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // statusC 2 marks the record as a delete request for the device
                                // and for the 304 handler. It is set back to 0 after the record is
                                // sent, so the entry kept in the list does not keep the delete
                                // marker.
                                selectedPin.statusC = 2;
                                byte[] pinBuffer = selectedPin.toBytes();
                                // A negative return from sendIoCtrlRaw means the send failed. The
                                // code then opens IOS_Dialog and stops listening, the same steps
                                // taken on a 101 message.
                                if (ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(303, pinBuffer, pinBuffer.length) < 0) {
                                    startActivity(new Intent(ActivityFPRTLockUserPin.this, IOS_Dialog.class));
                                    unregisterListener();
                                }

                                selectedPin.statusC = 0;
                            }
                        });
                        builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {  // 取消
                            public void onClick(DialogInterface dialogInterface, int which) {
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        break;
                    }

                    // This point is reached only when pinEntries is null or empty.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityFPRTLockUserPin.this);
                    builder.setMessage(getText(R.string.txt_no_pin));
                    builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {  // 确定
                        public void onClick(DialogInterface dialogInterface, int which) {
                        }
                    });
                    AlertDialog dlg = builder.show();
                    break;
                }
                case R.id.tv_add: {
                    ActivityLiveView_v3.vibrator.vibrate(150);
                    // With no current device, the return leaves the handler before any dialog is
                    // built. It has the same effect as break, because nothing follows the switch.
                    if (ActivityLiveView_v3.currentDevice2 == null) {
                        return;
                    }

                    if (pinEdit.getText().toString().length() == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityFPRTLockUserPin.this);
                        builder.setTitle(R.string.txt_lock_pin_add_title);
                        builder.setMessage(R.string.txt_pin_empty);
                        builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                            }
                        });
                        AlertDialog dlg = builder.show();
                        return;
                    }

                    // Adding is refused as soon as the list holds any entry, with the
                    // txt_pin_number_warning message.
                    if (pinEntries.size() >= 1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityFPRTLockUserPin.this);
                        builder.setTitle(getText(R.string.txt_lock_pin_add_title));
                        builder.setMessage(getText(R.string.txt_pin_number_warning));
                        builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                            }
                        });
                        AlertDialog dialog = builder.show();
                        return;
                    }

                    String pinStr = pinEdit.getText().toString();
                    // Compares the typed PIN text with the text of each known record and stops
                    // with a message on an exact match.
                    for (CredentialRecord cred : pinEntries) {
                        String apwd = cred.getDataString();
                        if (pinStr.equals(apwd)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityFPRTLockUserPin.this);
                            builder.setTitle(R.string.txt_lock_pin_add_title);
                            builder.setMessage(R.string.txt_pin_duplicated);
                            builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int which) {
                                }
                            });
                            builder.show();
                            return;
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityFPRTLockUserPin.this);  // add
                    builder.setTitle(getText(R.string.txt_lock_pin_add_title));
                    builder.setMessage(getText(R.string.txt_lock_pin_add_confirm));

                    builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {  // 确定
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Builds a fresh record: keyId is the zone id, statusC 1 marks an add
                            // for the 304 handler, and modeA is 1, as in set.
                            CredentialRecord reqInfo = new CredentialRecord();
                            byte[] pin = pinEdit.getText().toString().getBytes();
                            reqInfo.setData(pin);
                            reqInfo.keyId= zoneId;
                            reqInfo.statusC = 1;
                            reqInfo.modeA = 1;

                            int when = 0;
                            // A permanent PIN is sent with deviceId 0 and counter -1. The item
                            // click listener tests for that same -1.
                            if (permanentCheck.isChecked()) {
                                reqInfo.deviceId = 0;
                                when = -1;
                            } else {
                                // The range check works in seconds and rejects equal values too.
                                // For example, a begin of 1000 and an end of 1000 shows the
                                // warning and returns without sending anything.
                                if (beginTime >= endTime) {  // 时间范围错误
                                    AlertDialog.Builder builder1 = new AlertDialog.Builder(ActivityFPRTLockUserPin.this);
                                    builder1.setMessage(R.string.txt_time_range_warning);
                                    builder1.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                        }
                                    });

                                    builder1.show();
                                    return;
                                }

                                // The record fields are ints, so the second counts are narrowed
                                // with a cast: begin goes into deviceId, and end ends up in
                                // counter through when.
                                when = (int)beginTime;
                                reqInfo.deviceId = when;
                                when = (int)endTime;
                            }
                            reqInfo.counter = when;

                            // Add, set and delete all use command 303. The device's 304 reply
                            // echoes the record, and its statusC tells the handler which action it
                            // answers.
                            byte[] ioData = reqInfo.toBytes();
                            if (ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(303, ioData, ioData.length) < 0) {
                                startActivity(new Intent(ActivityFPRTLockUserPin.this, IOS_Dialog.class));
                                unregisterListener();
                            }
                        }
                    });
                    builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {  // 取消
                        public void onClick(DialogInterface dialogInterface, int which) {
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    break;
                }
                case R.id.tv_set: {
                    ActivityLiveView_v3.vibrator.vibrate(150);
                    if (ActivityLiveView_v3.currentDevice2 == null) {
                        return;
                    }

                    if (pinEdit.getText().toString().length() == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityFPRTLockUserPin.this);
                        builder.setTitle(R.string.txt_lock_pin_set_title);
                        builder.setMessage(R.string.txt_pin_empty);
                        builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            // 确定
                            public void onClick(DialogInterface dialogInterface, int which) {
                            }
                        });
                        AlertDialog dlg = builder.show();
                        return;
                    }

                    // Set needs a selected record, because the sent record reuses its keyId and
                    // statusA.
                    if (selectedPin == null) {  // 未指定密码
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityFPRTLockUserPin.this);
                        builder.setMessage(R.string.txt_pin_not_selected);
                        builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            // 确定
                            public void onClick(DialogInterface dialogInterface, int which) {
                            }
                        });

                        AlertDialog dlg = builder.show();
                        break;
                    }
                    String pinStr = pinEdit.getText().toString();

                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityFPRTLockUserPin.this);
                    builder.setTitle(R.string.txt_lock_pin_set_title);
                    builder.setMessage(R.string.txt_lock_pin_set_confirm);

                    builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {  // 确定
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // statusC 0 marks a set, and statusA is copied from the selected
                            // record so that the 304 handler can find the list entry to update.
                            CredentialRecord reqInfo = new CredentialRecord();
                            byte[] pin = pinEdit.getText().toString().getBytes();
                            reqInfo.setData(pin);
                            reqInfo.keyId= selectedPin.keyId;
                            reqInfo.statusC = 0;
                            reqInfo.statusA = selectedPin.statusA;
                            reqInfo.modeA = 1;

                            int when = 0;
                            if (permanentCheck.isChecked()) {
                                reqInfo.deviceId = 0;
                                when = -1;
                            } else {
                                if (beginTime >= endTime) {  // 时间范围错误
                                    AlertDialog.Builder builder1 = new AlertDialog.Builder(ActivityFPRTLockUserPin.this);
                                    builder1.setMessage(R.string.txt_time_range_warning);
                                    builder1.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                        }
                                    });

                                    builder1.show();
                                    return;
                                }

                                when = (int)beginTime;
                                reqInfo.deviceId = when;
                                when = (int)endTime;
                            }
                            reqInfo.counter = when;

                            byte[] ioData = reqInfo.toBytes();
                            if (ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(303, ioData, ioData.length) < 0) {
                                startActivity(new Intent(ActivityFPRTLockUserPin.this, IOS_Dialog.class));
                                unregisterListener();
                            }
                        }
                    });
                    builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {  // 取消
                        public void onClick(DialogInterface dialogInterface, int which) {
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    break;
                }
                // Opens a picker for the begin time, starting from the time now shown in the
                // field.
                case R.id.txt_timectrl_begin: {  // 设置开始时间
                    ActivityLiveView_v3.vibrator.vibrate(150);
                    int year = 0;
                    int month = 0;
                    int day = 0;
                    int hour = 0;
                    int minute = 0;
                    int[] nums = new int[5];
                    Calendar calendar = Calendar.getInstance();

                    final String timeString = beginTimeView.getText().toString();
                    // The field text is parsed only when it starts with a digit, and otherwise the
                    // current time is used. charAt(0) needs non-empty text; bindViews and the item
                    // click always write a formatted time.
                    if (timeString.charAt(0) >= '0' && timeString.charAt(0) <= '9') {
                        boolean res = parseTimeFields(timeString, nums);
                        if (res) {
                            year = nums[0];
                            // The text holds a month from 1 to 12, while Calendar.MONTH, used in
                            // the fallback, counts from 0. Subtracting 1 makes the picker receive
                            // a zero-based month in both paths, so "02" becomes 1.
                            month = nums[1] - 1;
                            day = nums[2];
                            hour = nums[3];
                            minute = nums[4];
                        } else {
                            // 时间解析失败，使用当前时间
                            year = calendar.get(calendar.YEAR);
                            month = calendar.get(calendar.MONTH);
                            day = calendar.get(calendar.DAY_OF_MONTH);
                            hour = calendar.get(calendar.HOUR_OF_DAY);
                            minute = calendar.get(calendar.MINUTE);
                        }
                    } else {
                        // 时间解析失败，使用当前时间
                        year = calendar.get(Calendar.YEAR);
                        month = calendar.get(Calendar.MONTH);
                        day = calendar.get(Calendar.DAY_OF_MONTH);
                        hour = calendar.get(Calendar.HOUR_OF_DAY);
                        minute = calendar.get(Calendar.MINUTE);
                    }

                    // 加载自定义的选择器布局
                    LayoutInflater inflater = LayoutInflater.from(ActivityFPRTLockUserPin.this);
                    // The layout is inflated with no parent because the AlertDialog hosts it
                    // through setView.
                    final View timepickerview = inflater.inflate(R.layout.timepicker, null);
                    TimePickerBuilder tb = new TimePickerBuilder(ActivityFPRTLockUserPin.this);
                    // The picker takes its screen height from a TimePickerBuilder, and the
                    // starting time is set before the dialog shows.
                    timePicker = new TimePickerView(timepickerview, 0, dateTimeStrings);
                    timePicker.screenheight = tb.getHeight();
                    // 初始化时间
                    timePicker.setTime(year, month, day, hour, minute);
                    String title = getResources().getString(R.string.yc_scene_time_select);
                    String confirm = getResources().getString(R.string.btn_ok);
                    String cancel = getResources().getString(R.string.btn_cancel);
                    new AlertDialog.Builder(ActivityFPRTLockUserPin.this)
                            .setTitle(title)
                            .setView(timepickerview)
                            .setNegativeButton(confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The chosen text is shown first and then parsed back. If
                                    // parsing throws, beginTime keeps its previous value.
                                    beginTimeView.setText(timePicker.getTime());
                                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                    try {
                                        Date date = simpleDateFormat.parse(timePicker.getTime());
                                        // Milliseconds are turned into seconds. The format has no
                                        // seconds, so this is the first second of the chosen
                                        // minute.
                                        beginTime = date.getTime() / 1000;
                                    } catch (Exception e) {
                                    }
                                }
                            })
                            .setPositiveButton(cancel, null)
                            .show();
                    break;

                }
                // Works the same way as the begin time branch above, but writes endTimeView and
                // endTime.
                case R.id.txt_timectrl_end: {  // 设置结束时间
                    ActivityLiveView_v3.vibrator.vibrate(150);
                    int year = 0;
                    int month = 0;
                    int day = 0;
                    int hour = 0;
                    int minute = 0;
                    int[] nums = new int[5];
                    Calendar calendar = Calendar.getInstance();

                    final String timeString = endTimeView.getText().toString();
                    if (timeString.charAt(0) >= '0' && timeString.charAt(0) <= '9') {
                        boolean res = parseTimeFields(timeString, nums);
                        if (res) {
                            year = nums[0];
                            month = nums[1] - 1;
                            day = nums[2];
                            hour = nums[3];
                            minute = nums[4];
                        } else {
                            // 时间解析失败，使用当前时间
                            year = calendar.get(calendar.YEAR);
                            month = calendar.get(calendar.MONTH);
                            day = calendar.get(calendar.DAY_OF_MONTH);
                            hour = calendar.get(calendar.HOUR_OF_DAY);
                            minute = calendar.get(calendar.MINUTE);
                        }
                    } else {
                        // 时间解析失败，使用当前时间
                        year = calendar.get(Calendar.YEAR);
                        month = calendar.get(Calendar.MONTH);
                        day = calendar.get(Calendar.DAY_OF_MONTH);
                        hour = calendar.get(Calendar.HOUR_OF_DAY);
                        minute = calendar.get(Calendar.MINUTE);
                    }

                    // 加载自定义的选择器布局
                    LayoutInflater inflater = LayoutInflater.from(ActivityFPRTLockUserPin.this);
                    final View timepickerview = inflater.inflate(R.layout.timepicker, null);
                    TimePickerBuilder tb = new TimePickerBuilder(ActivityFPRTLockUserPin.this);
                    timePicker = new TimePickerView(timepickerview, 0, dateTimeStrings);
                    timePicker.screenheight = tb.getHeight();
                    timePicker.setTime(year, month, day, hour, minute);
                    String title = getResources().getString(R.string.yc_scene_time_select);
                    String confirm = getResources().getString(R.string.btn_ok);
                    String cancel = getResources().getString(R.string.btn_cancel);
                    new AlertDialog.Builder(ActivityFPRTLockUserPin.this)
                            .setTitle(title)
                            .setView(timepickerview)
                            .setNegativeButton(confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    endTimeView.setText(timePicker.getTime());
                                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                    try {
                                        Date date = simpleDateFormat.parse(timePicker.getTime());
                                        // Adding 59 makes the end cover the whole chosen minute.
                                        // Picking 10:30 gives the second value for 10:30:00 plus
                                        // 59, which is 10:30:59.
                                        endTime = date.getTime() / 1000 + 59;
                                    } catch (Exception e) {
                                    }
                                }
                            })
                            .setPositiveButton(cancel, null)
                            .show();
                    break;
                }
                // The two check boxes act as a radio pair: checking one clears the other, and the
                // time fields are shown only for short-term PINs.
                case R.id.chk_short: {  // 短期密码
                    ActivityLiveView_v3.vibrator.vibrate(150);
                    shortCheck.setChecked(true);
                    permanentCheck.setChecked(false);
                    timeLayout.setVisibility(View.VISIBLE);
                    break;
                }
                case R.id.chk_permanent: {  // 长期密码
                    ActivityLiveView_v3.vibrator.vibrate(150);
                    shortCheck.setChecked(false);
                    permanentCheck.setChecked(true);
                    // INVISIBLE rather than GONE keeps the hidden time row's space, so the layout
                    // below does not move.
                    timeLayout.setVisibility(View.INVISIBLE);
                    break;
                }
            }
        }
    };
    /**
     * Runs on the thread that built it, which is the activity's main thread, so it can change the
     * list and the views directly.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            // logs stays null when onDataReceived got no data, because then no "data" key is put
            // into the bundle.
            byte[] logs = null;
            Bundle bd = msg.getData();
            if (bd != null) {
                logs = bd.getByteArray("data");
            }

            switch (msg.what) {
                // Message 101 means the link to the device was lost. The code shows IOS_Dialog and
                // stops listening.
                case 101:  // net disconnected
                    startActivity(new Intent(ActivityFPRTLockUserPin.this, IOS_Dialog.class));
                    unregisterListener();
                    break;
                // SessionIds reads the payload. Its second value must equal zoneId, or the reply
                // is ignored, and its first value is the claimed record count.
                case 306:
                    SessionIds sessionIds1 = new SessionIds(logs);
                    if (sessionIds1.getSecond() == zoneId) {
                        int amount = sessionIds1.getFirst();
                        for (CredentialRecord cred : pinEntries) {
                        }
                        // The list is cleared, not merged, so the reply replaces all known
                        // records.
                        pinEntries.clear();

                        if (ActivityLiveView_v3.currentDevice2 != null) {
                            // 44-byte records after a 16-byte header
                            int available = (logs == null || logs.length < 16) ? 0 : (logs.length - 16) / 44;
                            if (amount > available) {
                                amount = available;
                            }
                            for (int i = 0; i < amount; i++) {
                                // Record i starts 44 bytes after the previous one, past the
                                // 16-byte header, so record 2 is read from offset 16 + 88 = 104.
                                CredentialRecord pin = new CredentialRecord(logs, 16 + 44 * i);
                                pinEntries.add(pin);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 304: // add / delete / set result
                    // The reply is a single record read from offset 0, in the same layout as the
                    // record that was sent.
                    CredentialRecord reqInfo = new CredentialRecord(logs, 0);
                    // A negative statusB means the device refused the request, and statusC picks
                    // the delete, add or set failure text.
                    if (reqInfo.statusB < 0) {   // failed
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityFPRTLockUserPin.this);
                        int msgId = 0;
                        if (reqInfo.statusC == 2) {
                            msgId = R.string.txt_del_user_pin_fail;
                        } else if (reqInfo.statusC == 1) {
                            msgId = R.string.txt_add_user_pin_fail;
                        } else {
                            msgId = R.string.txt_set_user_pin_fail;
                        }
                        builder.setMessage(msgId);
                        builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            // 确定
                            public void onClick(DialogInterface dialogInterface, int which) {
                            }
                        });
                        builder.show();

                    } else {
                        if (reqInfo.statusC == 2) { // delete, deleted successfully
                            {
                                // The deleted entry is found by statusA. The break right after
                                // remove stops the for-each over the changed list, which would
                                // otherwise throw ConcurrentModificationException on its next
                                // step.
                                for (CredentialRecord pin : pinEntries) {
                                    if (reqInfo.statusA == pin.statusA) {
                                        pinEntries.remove(pin);
                                        adapter.notifyDataSetChanged();
                                        break;
                                    }
                                }
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityFPRTLockUserPin.this);
                            builder.setTitle(R.string.txt_lock_pin_erase_title);
                            builder.setMessage(R.string.txt_del_user_pin_ok);
                            builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                // 确定
                                public void onClick(DialogInterface dialogInterface, int which) {
                                }
                            });
                            builder.show();

                        } else if (reqInfo.statusC == 1) {  // add, added successfully
                            // The record from the reply is added as it is, so its statusA and
                            // times are the ones the device returned.
                            pinEntries.add(reqInfo);
                            adapter.notifyDataSetChanged();

                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityFPRTLockUserPin.this);
                            builder.setTitle(R.string.txt_lock_pin_add_title);
                            builder.setMessage(R.string.txt_add_user_pin_ok);
                            builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                // 确定
                                public void onClick(DialogInterface dialogInterface, int which) {
                                }
                            });
                            builder.show();

                        } else if (reqInfo.statusC == 0) { // set, set successfully
                            // Finds the entry with the same statusA and copies into it the range
                            // and PIN text from the reply. The success dialog is shown only when a
                            // match was found.
                            boolean found = false;
                            for (CredentialRecord rec : pinEntries) {
                                if (rec.statusA != reqInfo.statusA) {
                                    continue;
                                } else {
                                    rec.deviceId = reqInfo.deviceId;
                                    rec.counter = reqInfo.counter;
                                    String pwd = reqInfo.getDataString();
                                    rec.setData(pwd.getBytes());

                                    found = true;
                                    break;
                                }
                            }

                            if (found) {
                                adapter.notifyDataSetChanged();

                                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityFPRTLockUserPin.this);
                                builder.setTitle(R.string.txt_lock_pin_set_title);
                                builder.setMessage(R.string.txt_set_user_pin_ok);
                                builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                    // 确定
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                    }
                                });
                                builder.show();
                            }
                        }
                    }
                    break;
            }

            // The base class handleMessage runs after every message, whichever branch was taken.
            super.handleMessage(msg);
        }
    };

    /**
     * Reads year, month, day, hour and minute from fixed positions of "yyyy-MM-dd HH:mm" into
     * nums[0..4] and returns false on null or on a non-numeric field. The text must be at least 16
     * characters long, because shorter text makes substring throw StringIndexOutOfBoundsException,
     * which is not caught here. After a NumberFormatException, the nums entries written before it
     * keep their values.
     */
    private boolean parseTimeFields(String dateTime, int[] nums) {
        if (dateTime == null) {
            return false;
        }

        String year_str = dateTime.substring(0, 4);     // 2020
        String month_str = dateTime.substring(5, 7);    // 02
        String day_str = dateTime.substring(8, 10);     // 20

        String hour_str = dateTime.substring(11, 13);   // 00
        String minute_str = dateTime.substring(14, 16);      // 00

        try {
            nums[0] = Integer.parseInt(year_str);
            nums[1] = Integer.parseInt(month_str);
            nums[2] = Integer.parseInt(day_str);

            nums[3] = Integer.parseInt(hour_str);
            nums[4] = Integer.parseInt(minute_str);
        } catch (NumberFormatException e) {
            return false;
        }

        return true;
    }

    /**
     * Turns seconds since the epoch into local "yyyy-MM-dd HH:mm" text. The seconds are multiplied
     * by 1000 for Calendar, and 1 is added to its zero-based month.
     */
    private String formatTimestamp(long timeSecond) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeSecond * 1000);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        return String.format("%04d-%02d-%02d %02d:%02d", year, month, day, hour, minute);
    }

    /**
     * Asks the device for the zone's PIN list. The answer comes back as message 306.
     */
    private void syncZone() {
        byte[] data = new byte[8];
        Arrays.fill(data, (byte)0x00);
        // The 8-byte buffer starts with the bytes ByteConverter.intToBytes gives for zoneId, and
        // the remaining bytes stay zero.
        byte[] temp = ByteConverter.intToBytes(zoneId);
        System.arraycopy(temp, 0, data, 0, temp.length);
        if (ActivityLiveView_v3.currentDevice2 == null) {
            return;
        }

        // Sends command 305 with the 8-byte buffer. On a negative return, it shows IOS_Dialog and
        // stops listening, as the other send paths do.
        if (ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(305, data, 8) < 0) {
            startActivity(new Intent(ActivityFPRTLockUserPin.this, IOS_Dialog.class));
            unregisterListener();
        }
    }

    /**
     * Runs once per activity. The order matters: views are bound first, then zoneId is read, the
     * listener is registered and the query is sent.
     */
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The screen stays on while this activity is shown.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setContentView(R.layout.setting_lock_user);

        // Clears any state left in the fields before this screen loads its zone.
        zoneEntry = null;
        for (CredentialRecord entry : pinEntries) {
        }
        pinEntries.clear();
        dateTimeStrings = getResources().getStringArray(R.array.DATE_TIME_STR);

        bindViews();
        zoneId = getIntent().getIntExtra("zone_id", 0);
        if (ActivityLiveView_v3.currentDevice2 != null) {
            // Keeps the first scene item of the current device whose mode equals zoneId.
            for (CardState zone :ActivityLiveView_v3.currentDevice2.sceneItems) {
                if (zone.getMode() == zoneId) {
                    zoneEntry = zone;
                    break;
                }
            }
        }

        // Registering before syncZone means the 306 reply to the query cannot arrive before the
        // activity is listening.
        registerListener();
        syncZone();
    }

    /**
     * Stops device callbacks when the activity is destroyed by any path, not only by the back
     * button.
     */
    protected void onDestroy()  {
        this.unregisterListener();
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 4 is KeyEvent.KEYCODE_BACK. The key is consumed after listening stops and the activity
        // finishes, matching the on-screen back button.
        if (keyCode == 4) {
            this.unregisterListener();
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Gets each device reply, with cmd as the message type, and posts it to messageHandler instead
     * of handling it where it arrives.
     */
    @Override
    public void onDataReceived(int cmd, Object caller, byte[] data) {
        Message message = this.messageHandler.obtainMessage();
        message.what = cmd;
        message.obj = caller;
        // The payload goes into the bundle under "data" only when it is non-null, which is the key
        // handleMessage reads.
        if (data != null) {
            Bundle b = new Bundle();
            b.putByteArray("data", data);
            message.setData(b);
        }

        this.messageHandler.sendMessage(message);
    }

    /**
     * Finds the views, sets the shared typeface, attaches the listeners and fills in the default
     * short-term form with a range of one day from now.
     */
    protected void bindViews() {
        this.backButton = (TextView) this.findViewById(R.id.btn_back);
        this.backButton.setOnClickListener(this.clickListener);
        this.backButton.setTypeface(ActivityMain.typeface);
        this.deleteButton = (TextView) this.findViewById(R.id.tv_del);
        this.deleteButton.setTypeface(ActivityMain.typeface);
        this.addButton = (TextView) this.findViewById(R.id.tv_add);
        this.addButton.setTypeface(ActivityMain.typeface);
        this.setButton = (TextView) this.findViewById(R.id.tv_set);
        this.setButton.setTypeface(ActivityMain.typeface);
        this.shortCheck = (CheckBox) this.findViewById(R.id.chk_short);
        this.shortCheck.setOnClickListener(this.clickListener);
        this.permanentCheck = (CheckBox) this.findViewById(R.id.chk_permanent);
        this.permanentCheck.setOnClickListener(this.clickListener);

        int year = 0;
        int month = 0;
        int day = 0;
        int hour = 0;
        int minute = 0;
        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);

        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);

        timeLayout = (LinearLayout)this.findViewById(R.id.linear_timectrl);
        // The form starts in short-term mode with the time row visible, the same state the
        // chk_short branch sets.
        shortCheck.setChecked(true);
        permanentCheck.setChecked(false);
        timeLayout.setVisibility(View.VISIBLE);
        beginTimeView = (TextView) this.findViewById(R.id.txt_timectrl_begin);
        endTimeView = (TextView) this.findViewById(R.id.txt_timectrl_end);
        beginTimeView.setOnClickListener(this.clickListener);
        endTimeView.setOnClickListener(this.clickListener);
        // The defaults are in seconds: begin is now, and end is now plus 24*60*60 = 86400 seconds.
        beginTime = System.currentTimeMillis() / 1000;
        String beginTimeStr = formatTimestamp(beginTime);
        beginTimeView.setText(beginTimeStr);
        endTime = beginTime + 24*60*60;
        String endTimeStr = formatTimestamp(endTime);
        endTimeView.setText(endTimeStr);

        pinEdit = (EditText) this.findViewById(R.id.et_pin);
        this.deleteButton.setOnClickListener(this.clickListener);
        this.addButton.setOnClickListener(this.clickListener);
        this.setButton.setOnClickListener(this.clickListener);

        // The adapter reads pinEntries directly, and the item click listener reads the same list
        // by position.
        this.adapter = new PinAdapter(this);
        this.pinList = (ListView) this.findViewById(R.id.pin_list);
        this.pinList.setOnItemClickListener(this.itemClickListener);
        this.pinList.setAdapter(this.adapter);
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
     * Shows each record in pinEntries as one row: PIN text, statusA as the index, and begin and
     * end times. The tapped row is highlighted.
     */
    public class PinAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        /**
         * -1 means no row is selected. The item click listener sets it, and getView compares it
         * with each position.
         */
        private int selectedIndex = -1;

        public PinAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        public void setSelectedIndex(int index) {
            this.selectedIndex = index;
        }

        public int getCount() {
            // Returns 0 for a null list, so the ListView draws no rows.
            return ActivityFPRTLockUserPin.this.pinEntries == null ? 0: ActivityFPRTLockUserPin.this.pinEntries.size();
        }

        public Object getItem(int position) {
            return ActivityFPRTLockUserPin.this.pinEntries == null ? null : ActivityFPRTLockUserPin.this.pinEntries.get(position);
        }

        public long getItemId(int position) {
            return (long)position;
        }

        /**
         * Reuses a recycled row when there is one. The ViewHolder stored in the row's tag saves
         * the findViewById calls on later binds.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            final ActivityFPRTLockUserPin.PinAdapter.ViewHolder holder;
            CredentialRecord item = (CredentialRecord)this.getItem(position);
            if(convertView == null) {
                convertView = this.inflater.inflate(R.layout.fprtlock_item, (ViewGroup)null);
                holder = new ActivityFPRTLockUserPin.PinAdapter.ViewHolder();
                holder.pinText = (TextView)convertView.findViewById(R.id.item_pin);
                holder.beginText = (TextView)convertView.findViewById(R.id.item_time_begin);
                holder.endText = (TextView)convertView.findViewById(R.id.item_time_end);
                holder.indexText = (TextView)convertView.findViewById(R.id.item_index);
                convertView.setTag(holder);
            } else {
                holder = (ActivityFPRTLockUserPin.PinAdapter.ViewHolder)convertView.getTag();
            }
            holder.pinText.setText(item.getDataString());
            // The row index shown is the record's statusA, the same value the 304 handler matches
            // on, not its list position.
            String s = Integer.toString(item.statusA);
            holder.indexText.setText(s);

            // Begin and end come from deviceId and counter, the same fields the item click
            // listener reads, formatted by formatTimestamp.
            int beginTime = item.deviceId;
            String beginTimeS = ActivityFPRTLockUserPin.this.formatTimestamp(beginTime);
            holder.beginText.setText(beginTimeS);

            int endTime = item.counter;
            String endTimeS = ActivityFPRTLockUserPin.this.formatTimestamp(endTime);
            holder.endText.setText(endTimeS);

            // Only the selected row gets the light grey background. Other rows are reset to
            // transparent, so a recycled view does not keep an old highlight.
            if (position == selectedIndex)
                convertView.setBackgroundColor(Color.rgb(240, 240, 240));
            else
                convertView.setBackgroundColor(Color.TRANSPARENT);

            return convertView;
        }

        /**
         * With a null or empty list, no row can be clicked.
         */
        public boolean isEnabled(int position)
        {
            if (ActivityFPRTLockUserPin.this.pinEntries == null)
                return false;
            else if (ActivityFPRTLockUserPin.this.pinEntries.size() == 0)
                return false;

            return super.isEnabled(position);
        }

        /**
         * Caches the four text views of one row. It is created once per inflated row and stored in
         * its tag.
         */
        private final class ViewHolder {
            public TextView pinText = null;
            public TextView indexText = null;
            public TextView beginText = null;
            public TextView endText = null;

            private ViewHolder() {
            }
        }
    }
}
