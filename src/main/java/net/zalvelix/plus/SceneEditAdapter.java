/*
 * Binds each scene action record in the static IPCSettingSceneEdit.itemList to a list row, and
 * writes the user's edits back into those shared records. getView chooses a row's buttons and
 * labels from the record's card type and sequence. It shows the stored state in a
 * MaterialButtonToggleGroup and, for card types 16 and 22, a 0–255 seek bar. Delay and work time
 * are edited through number-picker dialogs built by createDelayPicker and createWorkTimePicker,
 * which leave the live picker in timePickerHolder for the confirm handler to read. A delay not yet
 * loaded (-1) is filled from the matching GridRecord in IPCSettingSceneEdit.subItemList. Edits
 * made through the toggle group, the seek bar or setItemValue set the public modified flag.
 */
package net.zalvelix.plus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.Arrays;
import java.util.List;

import picker.TimePickerView;
import protocol.CardRecord2;
import protocol.GridRecord;

/**
 *
 * @className: SceneEditAdapter
 * @packageName: net.zalvelix.plus
 */
public class SceneEditAdapter extends BaseAdapter {
    /**
     * Passed to each picker as its screenheight; the adapter reads it nowhere else.
     */
    private int style;
    public Context context;
    public String[] deviceTypes = null;
    /**
     * Holds the picker from the most recent createDelayPicker or createWorkTimePicker call. Each
     * dialog's confirm handler reads its value from this field, so it reads whichever picker was
     * built last.
     */
    private TimePickerView timePickerHolder;
    /**
     * Toggle-group events whose row tag is negative or 99 or more are ignored.
     */
    private final int invalidPosition = 99;
    private LayoutInflater inflater = null;
    /**
     * Only its size is read, as the row count; the row content comes from
     * IPCSettingSceneEdit.itemList.
     */
    private List<String> names=null;
    private List<String> labels=null;
    private List<Boolean>checkedStates =null;
    public boolean modified=false;
    /**
     * Unit text shown by the delay picker; the work time picker uses the seconds string instead.
     */
    private String unitLabel = "";
    public SceneEditAdapter(Context context, List<String> names,
                            List<String> labels,List<Boolean> checkedStates, String unitLabel, int style) {

        this.context = context;
        inflater = LayoutInflater.from(context);
        this.names = names;
        this.labels = labels;
        this.checkedStates = checkedStates;
        this.style = style;
        this.unitLabel = unitLabel;
        // The field starts null, so this always loads the device type names from resources.
        if (null == deviceTypes){
            deviceTypes = context.getResources().getStringArray(R.array.ENUM_SMART_DEVICE_LIST);
        }
    }

    // device types 0 and 2 use the single power button layout
    public int getLayoutType(int cardType){
        // A result of 1 makes getView hide the off button and label the on button as power. Every
        // other card type, including negative ones, gets 0.
        switch (cardType){
            case 0:
            case 2:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Returns the shared record's pending field. It returns -1 when the list is null or the index
     * is past its end, and -1 is also the record's own marker for a delay not yet loaded. A
     * negative index reaches List.get, which throws.
     */
    public int getDelay(int index) {
        if (IPCSettingSceneEdit.itemList == null)
            return -1;
        if (index >= IPCSettingSceneEdit.itemList.size())
            return -1;
        return IPCSettingSceneEdit.itemList.get(index).pending;
    }

    /**
     * Uses the same bounds rules as getDelay but returns the record's retries field, which getView
     * shows as the work time (0 is shown as the unlimited string).
     */
    public int getWorkTime(int index) {
        if (IPCSettingSceneEdit.itemList == null)
            return -1;
        if (index >= IPCSettingSceneEdit.itemList.size())
            return -1;
        return IPCSettingSceneEdit.itemList.get(index).retries;
    }

    /**
     * Stores value as the record's lastIndex, which for card types 16 and 22 is the seek bar level
     * 0–255. An index past the end returns without setting modified.
     */
    public void setItemValue(int index, int value) {
        if (IPCSettingSceneEdit.itemList == null)
            return;
        if (index >= IPCSettingSceneEdit.itemList.size())
            return;

        CardRecord2 r = IPCSettingSceneEdit.itemList.get(index);
        r.lastIndex = value;
        modified = true;
    }

    /**
     * Builds a picker view limited to 0–255, starting at specify_value and labelled with
     * unitLabel, and keeps the picker in timePickerHolder. The caller places the returned view in
     * a dialog.
     */
    public View createDelayPicker(int specify_value) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.timepicker, null);
        TimePickerView instance = new TimePickerView(v);
        timePickerHolder = instance;
        timePickerHolder.screenheight = style;
        timePickerHolder.initNumberPicker(specify_value, unitLabel, 0, 255);
        return v;
    }

    /**
     * Works like createDelayPicker but labels the picker in seconds; it also replaces whatever
     * timePickerHolder held before.
     */
    public View createWorkTimePicker(int specify_value) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.timepicker, null);

        TimePickerView instance = new TimePickerView(v);
        timePickerHolder = instance;
        timePickerHolder.screenheight = style;
        timePickerHolder.initNumberPicker(specify_value, context.getString(R.string.txt_sec_label), 0, 255);
        return v;
    }

    @Override
    public int getCount() {
        // The row count follows names, while getView indexes IPCSettingSceneEdit.itemList by the
        // same position, so both lists must line up.
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows are looked up by position in the shared list, not through getItem or getItemId.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final SceneEditHolder holderRef;
        CardRecord2 r = IPCSettingSceneEdit.itemList.get(position);
        boolean hasTime = false;
        GridRecord allTimes = null;



        // A new row inflates the layout once and caches its views in a SceneEditHolder stored as
        // the row's tag; a recycled row reuses that holder.
        if (convertView == null) {
            holderRef = new SceneEditHolder();
            convertView = inflater.inflate(R.layout.ipc_scene_edit_item_v3, null);
            holderRef.icon =		(ImageView) convertView.findViewById(R.id.item_icon);
            holderRef.name = 		(TextView)  convertView.findViewById(R.id.item_name);
            holderRef.devType = 	(TextView)  convertView.findViewById(R.id.item_dev_type);
            holderRef.toggleGroup = (MaterialButtonToggleGroup)convertView.findViewById(R.id.groupOnOff);
            holderRef.btnOn = (MaterialButton)convertView.findViewById(R.id.btnOn);
            holderRef.btnOff = (MaterialButton)convertView.findViewById(R.id.btnOff);
            holderRef.btnStop = (MaterialButton)convertView.findViewById(R.id.btnStop);
            holderRef.btnIdle = (MaterialButton)convertView.findViewById(R.id.btnIdle);
            holderRef.btnLightWarm = (MaterialButton)convertView.findViewById(R.id.btnLightWarm);
            holderRef.btnLightRgb = (MaterialButton)convertView.findViewById(R.id.btnLightRGB);

            holderRef.delayText = (TextView) convertView.findViewById(R.id.item_delay);
            holderRef.workTimeText = (TextView) convertView.findViewById(R.id.item_worktime);
            holderRef.workTimeLabel = (TextView) convertView.findViewById(R.id.item_txt_worktime);
            holderRef.adjValueText = (TextView) convertView.findViewById(R.id.tv_adj_value);
            holderRef.seekBar = (SeekBar)convertView.findViewById(R.id.seekbar);
            holderRef.seekBarLayout = (RelativeLayout) convertView.findViewById(R.id.rl_lamp_item_seekbar);
            convertView.setTag(holderRef);

        } else {
            holderRef = (SceneEditHolder) convertView.getTag();
        }

        // Each bind re-tags the views with the current position. Listeners read the position from
        // the tag when an event arrives, because a recycled view may by then show a different row.
        holderRef.btnOn.setTag(position);
        holderRef.btnOff.setTag(position);
        holderRef.btnStop.setTag(position);
        holderRef.btnIdle.setTag(position);
        holderRef.btnLightWarm.setTag(position);
        holderRef.btnLightRgb.setTag(position);

        holderRef.toggleGroup.setTag(position);
        holderRef.seekBar.setTag(position);
        holderRef.delayText.setTag(position);
        holderRef.workTimeText.setTag(position);
        holderRef.workTimeLabel.setTag(position);
        holderRef.position = position;
        // Cleared before the check() calls below so that showing the stored state does not run an
        // earlier listener that would write back into a record.
        holderRef.toggleGroup.clearOnButtonCheckedListeners();
        // Hidden by default and made visible again only for card types 16 and 22.
        holderRef.seekBarLayout.setVisibility(View.INVISIBLE);

        // setOnClickListener replaces any listener left on this view by an earlier bind.
        holderRef.delayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer)v.getTag();
                Log.i("SceneEditAdapterV2","item_delay clicked pos " + position);
                CardRecord2 r = IPCSettingSceneEdit.itemList.get(position);
                if (r == null) {
                    return;
                }
                // The picker opens at the record's current delay.
                int delayValue = r.pending;
                View v_ = createDelayPicker(delayValue);
                String title = context.getResources().getString(R.string.yc_scene_time_select);
                String yes = context.getResources().getString(R.string.btn_ok);
                String no = context.getResources().getString(R.string.btn_cancel);
                // The button labelled with btn_ok is registered as the negative button and carries
                // the handler; the button labelled with btn_cancel only closes the dialog.
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setView(v_)
                        .setNegativeButton(yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The position is read from the row's tag when the dialog is
                                // confirmed, not taken from the position captured at click time.
                                int position = (Integer)holderRef.delayText.getTag();
                                CardRecord2 r = IPCSettingSceneEdit.itemList.get(position);
                                if (r == null) {
                                    return;
                                }
                                // Reads the picker currently held in timePickerHolder, which is
                                // this dialog's picker as long as no other picker was built in the
                                // meantime.
                                int delaySeconds = timePickerHolder.getValue();
                                r.pending = delaySeconds;
                                holderRef.delayText.setText(Integer.toString(delaySeconds));
                            }
                        }).setPositiveButton(no, null).show();
            }
        }); // delayText


        holderRef.workTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer)v.getTag();
                Log.i("SceneEditAdapterV2","item_worktime clicked pos " + position);
                CardRecord2 r = IPCSettingSceneEdit.itemList.get(position);
                if (r == null) {
                    return;
                }
                // The picker opens at the record's retries value.
                int value = r.retries;
                View v_ = createWorkTimePicker(value);
                String title = context.getResources().getString(R.string.yc_scene_time_select);
                String yes = context.getResources().getString(R.string.btn_ok);
                String no = context.getResources().getString(R.string.btn_cancel);
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setView(v_)
                        .setNegativeButton(yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                int position = (Integer)holderRef.workTimeText.getTag();
                                CardRecord2 r = IPCSettingSceneEdit.itemList.get(position);
                                if (r == null) {
                                    return;
                                }
                                int value = timePickerHolder.getValue();
                                r.retries = value;
                                // A value of 0 is shown as the unlimited string, the same way
                                // getView shows it.
                                if (value == 0) {
                                    holderRef.workTimeText.setText(R.string.fsk_scene_worktime_unlimited);
                                }
                                else {
                                    holderRef.workTimeText.setText(Integer.toString(value));
                                }
                            }
                        }).setPositiveButton(no, null).show();
            }
        }); // workTimeText


        convertView.setBackgroundResource(R.drawable.yc_listitem_pressed_bg);

        if (position >= IPCSettingSceneEdit.itemList.size())
            return convertView;
        // Button visibility and labels are reset on every bind, because the type branches below
        // hide or relabel buttons and a recycled row would otherwise keep the previous row's
        // setup.
        holderRef.btnStop.setVisibility(View.GONE);
        holderRef.btnOn.setVisibility(View.VISIBLE);
        holderRef.btnOff.setVisibility(View.VISIBLE);
        // type 20: color adjustable lamp
        if (r.getCardTypeUnsigned() == 20) {
            // Sequence 0 shows the on button, labelled cold light, plus RGB. Sequence 2 also shows
            // warm. Any other sequence shows only plain on and off.
            if (r.getSequenceUnsigned() == 0) {
                holderRef.btnOn.setText(R.string.txt_cold_light);
                holderRef.btnLightWarm.setVisibility(View.GONE);
                holderRef.btnLightRgb.setVisibility(View.VISIBLE);
            }
            else if (r.getSequenceUnsigned() == 2) {
                holderRef.btnOn.setText(R.string.txt_cold_light);
                holderRef.btnLightWarm.setVisibility(View.VISIBLE);
                holderRef.btnLightRgb.setVisibility(View.VISIBLE);
            }
            else {
                holderRef.btnOn.setText(R.string.txt_on);
                holderRef.btnLightWarm.setVisibility(View.GONE);
                holderRef.btnLightRgb.setVisibility(View.GONE);
            }
        }else if (r.getCardTypeUnsigned() == 4
                && r.getSequenceUnsigned() == 0) {
            // Card type 4 with sequence 0 relabels the two buttons, and both stay visible.
            holderRef.btnOn.setText(R.string.txt_fan_speed);
            holderRef.btnOff.setText(R.string.txt_power);
            holderRef.btnLightWarm.setVisibility(View.GONE);
            holderRef.btnLightRgb.setVisibility(View.GONE);
        }
        else {
            holderRef.btnOn.setText(R.string.txt_on);
            holderRef.btnOff.setText(R.string.txt_off);
            // Card types 0 and 2 keep a single button: the on button, relabelled as power.
            if (getLayoutType(r.getCardTypeUnsigned()) == 1) {
                holderRef.btnOff.setVisibility(View.GONE);
                holderRef.btnOn.setText(R.string.txt_power);
            }
            else {
                holderRef.btnOff.setVisibility(View.VISIBLE);
            }
            holderRef.btnLightWarm.setVisibility(View.GONE);
            holderRef.btnLightRgb.setVisibility(View.GONE);
            // Only card types 27 and 30 bring back the stop button that was hidden above.
            if (r.getCardTypeUnsigned() == 27
                || r.getCardTypeUnsigned() == 30) {
                holderRef.btnStop.setVisibility(View.VISIBLE);
            }
        }

        // find out card's time settings
        for (int i = 0; i < IPCSettingSceneEdit.subItemList.size(); ++i) {
            // The first entry whose id equals the record's serial is taken as this card's timing;
            // any later match is ignored.
            GridRecord r2 = IPCSettingSceneEdit.subItemList.get(i);
            if (r2.getId() == r.getSerial()) {
                hasTime = true;
                allTimes = r2;
                break;
            }
        }

        // Work time is read once, where IPCSettingSceneEdit parses the scene's stored actions, so a
        // bind keeps the user's edit. With no timing record, a delay not yet loaded starts at 0.
        if (!hasTime) {
            if (r.pending == -1) {
                r.pending = 0;
            }
        }
        else {
            if (r.pending == -1) {
                // A timing record with a mode above 0 supplies its first slot as the delay. For
                // example, mode 1 with slot 0 equal to 5 gives pending 5, and the row shows "5". A
                // mode of 0 or less gives 0.
                if (allTimes.getMode() > 0) {
                    r.pending = allTimes.getSlot(0);
                } else {
                    r.pending = 0;
                }
            }
        }

        // work time is only shown for these device types
        if (r.getCardTypeUnsigned() == 7 ||
                r.getCardTypeUnsigned() == 21 ||
                r.getCardTypeUnsigned() == 6 ||
                r.getCardTypeUnsigned() == 16 ||
                r.getCardTypeUnsigned() == 22) {
            // Shown for card types 7, 21, 6, 16 and 22. Retries 0 displays as the unlimited
            // string, and any other value as its number.
            holderRef.workTimeText.setVisibility(View.VISIBLE);
            holderRef.workTimeLabel.setVisibility(View.VISIBLE);
            if (r.retries == 0) {
                holderRef.workTimeText.setText(R.string.fsk_scene_worktime_unlimited);
            }
            else {
                holderRef.workTimeText.setText(Integer.toString(r.retries));
            }
        }
        else {
            // INVISIBLE rather than GONE keeps the space these views take, so the row keeps its
            // layout.
            holderRef.workTimeText.setVisibility(View.INVISIBLE);
            holderRef.workTimeLabel.setVisibility(View.INVISIBLE);
        }

        Log.i("SceneEditAdapterV2","getView id " + r.getSerial() + " delay " + r.pending);
        // By this point pending is no longer -1, since the block above replaces -1 with a loaded
        // delay or with 0.
        holderRef.delayText.setText(Integer.toString(r.pending));
        String label = r.getLabel();


        holderRef.name.setText(label);

        // types 16 and 22: adjustable lamps with a brightness seek bar
        if (r.getCardTypeUnsigned() == 16
        || r.getCardTypeUnsigned() == 22){
            Log.i("SceneEditAdapter","getView ESD_ADJLAMP, id " + r.getSerial() + " "
                    + r.getLabel() + " onOffScreen " + r.lastIndex);
            // For card types 16 and 22, lastIndex is a level: 0 checks off, 1–255 checks on, and
            // any negative value checks idle.
            if (r.lastIndex == 0) {
                holderRef.toggleGroup.check(R.id.btnOff);
            }
            else if (r.lastIndex > 0) {
                holderRef.toggleGroup.check(R.id.btnOn);
            }else{
                holderRef.toggleGroup.check(R.id.btnIdle);
            }

            // When the level is negative (idle), the text shows 0 and the bar ends at 0, so a
            // negative level is never passed to setProgress.
            if(r.lastIndex>=0){
                holderRef.adjValueText.setText(Integer.toString(r.lastIndex));
            }else{
                holderRef.adjValueText.setText(Integer.toString(0));
            }
            Log.i("SceneEditAdpater", "getView ESD_ADJLAMP, progress " + r.lastIndex);
            holderRef.seekBarLayout.setVisibility(View.VISIBLE);
            holderRef.adjValueText.setVisibility(View.VISIBLE);
            holderRef.seekBar.setVisibility(View.VISIBLE);
            holderRef.seekBar.destroyDrawingCache();
            // The max is set before the progress so that levels above the default maximum of 100
            // are not clamped; for example, level 200 would otherwise show as 100.
            holderRef.seekBar.setMax(255);
            if(r.lastIndex>=0){
                holderRef.seekBar.setProgress(r.lastIndex);
            }else{
                holderRef.seekBar.setProgress(100);
                holderRef.seekBar.setProgress(0);
            }

            // Replaces any seek bar listener left by an earlier bind.
            holderRef.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override
                public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
                    // Progress set by code, in getView and in the toggle listener, is skipped
                    // here, so only drags edit the record.
                    if(!fromUser){
                        return;
                    }
                    final int position = (Integer)seekBar.getTag();
                    String value = String.format("%d", progress);
                    holderRef.adjValueText.setText(value);
                    // Checking a button may run the group listener, which for these card types
                    // writes 255 or 0 into lastIndex. setItemValue runs after it, so the dragged
                    // level (for example 128) is the value that stays in the record.
                    holderRef.toggleGroup.check(progress > 0 ? R.id.btnOn : R.id.btnOff);
                    modified = true;
                    setItemValue(position, progress);
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        else if (r.getCardTypeUnsigned() == 20) {
            Log.i("SceneEditAdapter","getView ESD_COLOR_ADJLAMP, id " + r.getSerial() + " "
                    + r.getLabel() + " onOffScreen " + r.lastIndex);
            // For card type 20 the mode is read from the buffer bytes rather than from lastIndex,
            // except that a negative lastIndex shows idle.
            if (r.lastIndex >= 0)
            {
                if (r.getSequenceUnsigned() == 0) {
                    // Sequence 0 compares four bytes. A nonzero first byte with the other three
                    // zero means on, all four equal to 0xFE means RGB, and anything else means
                    // off. The (byte) cast is needed because Java bytes are signed: 0xFE is stored
                    // as -2, so comparing against the int 254 would never match.
                    if (r.buffer[0] != 0 && r.buffer[1] == 0 && r.buffer[2] == 0 && r.buffer[3] == 0) {
                        holderRef.toggleGroup.check(R.id.btnOn);
                    }
                    else if (r.buffer[0] == (byte)0xFE && r.buffer[1] == (byte)0xFE
                        && r.buffer[2] == (byte)0xFE && r.buffer[3] == (byte)0xFE) {
                        holderRef.toggleGroup.check(R.id.btnLightRGB);
                    }
                    else {
                        holderRef.toggleGroup.check(R.id.btnOff);
                    }
                }
                else if (r.getSequenceUnsigned() == 2) {
                    // Sequence 2 compares five bytes, so buffer must hold at least five. Masking
                    // with 0xff turns a stored -2 into 254. A lone nonzero byte 0 means on, a lone
                    // nonzero byte 1 means warm, all five equal to 254 means RGB, and anything
                    // else means off. These are the patterns the toggle listener writes for on,
                    // warm and RGB.
                    if ((r.buffer[0] & 0xff) != 0 && r.buffer[1] == 0 && r.buffer[2] == 0 && r.buffer[3] == 0 && r.buffer[4] == 0) {
                        holderRef.toggleGroup.check(R.id.btnOn);
                    }
                    else if (r.buffer[0] == 0 && (r.buffer[1] & 0xff) != 0 && (r.buffer[2] & 0xff) == 0 && (r.buffer[3] & 0xff) == 0 && (r.buffer[4] & 0xff) == 0) {
                        holderRef.toggleGroup.check(R.id.btnLightWarm);
                    }
                    else if ((r.buffer[0] & 0xff) == 254 && (r.buffer[1] & 0xff) == 254 && (r.buffer[2] & 0xff) == 254 && (r.buffer[3] & 0xff) == 254 && (r.buffer[4] & 0xff) == 254) {
                        holderRef.toggleGroup.check(R.id.btnLightRGB);
                    }
                    else {
                        holderRef.toggleGroup.check(R.id.btnOff);
                    }
                }
                else {
                    // Other sequences use lastIndex alone: nonzero means on, zero means off.
                    if (r.lastIndex != 0) {
                        holderRef.toggleGroup.check(R.id.btnOn);
                    }
                    else {
                        holderRef.toggleGroup.check(R.id.btnOff);
                    }
                }
            }
            else {
               holderRef.toggleGroup.check(R.id.btnIdle);
            }
        }
        else if (r.getCardTypeUnsigned() == 12) {
            // Sequences 9 and 1 hide the on button; lastIndex 1 shows off, and any other value
            // shows idle. Sequence 8 hides off; lastIndex 1 shows on, and any other value shows
            // idle. Other sequences check no button here.
            if (r.getSequenceUnsigned() == 9 || r.getSequenceUnsigned() == 1) {
                holderRef.btnOn.setVisibility(View.GONE);
                if (r.lastIndex == 0)
                {
                    holderRef.toggleGroup.check(R.id.btnIdle);
                }
                else if (r.lastIndex == 1)
                {
                    holderRef.toggleGroup.check(R.id.btnOff);
                }
                else
                {
                    holderRef.toggleGroup.check(R.id.btnIdle);
                }
            }
            else if (r.getSequenceUnsigned() == 8) {
                holderRef.btnOn.setVisibility(View.VISIBLE);
                holderRef.btnOff.setVisibility(View.GONE);
                if (r.lastIndex == 1)
                {
                    holderRef.toggleGroup.check(R.id.btnOn);
                }
                else
                {
                    holderRef.toggleGroup.check(R.id.btnIdle);
                }
            }
        }else if (r.getCardTypeUnsigned() == 11){
            // Card type 11 shows a single on button with the lock label; lastIndex 1 checks it,
            // and any other value checks idle.
            holderRef.btnOff.setVisibility(View.GONE);
            holderRef.btnOn.setVisibility(View.VISIBLE);
            holderRef.btnOn.setText(R.string.txt_lv_lock);
            if (r.lastIndex == 0 ||r.lastIndex == 2)
            {
                holderRef.toggleGroup.check(R.id.btnIdle);
            }
            else if (r.lastIndex == 1)
            {
                holderRef.toggleGroup.check(R.id.btnOn);
            }
            else
            {
                holderRef.toggleGroup.check(R.id.btnIdle);
            }
        }
        else if (r.getCardTypeUnsigned() == 27
        || r.getCardTypeUnsigned() == 30) {

            // For card types 27 and 30: 0 means stop, 1 on, 2 off, and anything else idle. These
            // match the values the stop, on and off handlers write.
            if (r.lastIndex == 0)
            {
                holderRef.toggleGroup.check(R.id.btnStop);
            }
            else if (r.lastIndex == 2)
            {
                holderRef.toggleGroup.check(R.id.btnOff);
            }
            else if (r.lastIndex == 1)
            {
                holderRef.toggleGroup.check(R.id.btnOn);
            }
            else
            {
                holderRef.toggleGroup.check(R.id.btnIdle);
            }
        }
        else {
            Log.i("SceneEditAdapter2","getView not ESD_ADJLAMP, id " + r.getSerial());
            // Default mapping: 1 means on, 0 and 2 both show off, and any other value, such as -1,
            // shows idle. The off handler writes 2.
            if (r.lastIndex == 0 || r.lastIndex == 2)
            {
                holderRef.toggleGroup.check(R.id.btnOff);
            }
            else if (r.lastIndex == 1)
            {
                holderRef.toggleGroup.check(R.id.btnOn);
            }
            else
            {
                holderRef.toggleGroup.check(R.id.btnIdle);
            }
        }

        // Added on every bind after the earlier listener was cleared, so a recycled row's group
        // holds one listener.
        holderRef.toggleGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                // Only the newly checked button is handled; the uncheck event for the previously
                // checked button is ignored.
                if (isChecked) {
                    int pos = (Integer)group.getTag();
                    if (pos < 0 || pos >= invalidPosition) {
                        return;
                    }
                    CardRecord2 r = IPCSettingSceneEdit.itemList.get(pos);
                    if (r == null) {
                        return;
                    }
                    switch (checkedId) {
                        case R.id.btnOn:
                            modified = true;
                            if (r.getCardTypeUnsigned() == 20) {
                                // For card type 20, on is lastIndex 255 with only byte 0 set to
                                // 0xff, the pattern getView reads back as on for both sequences 0
                                // and 2.
                                r.lastIndex = 255;
                                r.buffer[0] = (byte) 0xff;
                                r.buffer[1] = 0;
                                r.buffer[2] = 0;
                                r.buffer[3] = 0;
                                r.buffer[4] = 0;

                                Log.i("SceneEditAdapterV2", "btnOn.setOnClickListener ESD_COLOR_ADJLAMP on checked, 255");
                            }else if(r.getCardTypeUnsigned() == 16
                            || r.getCardTypeUnsigned() == 22){
                                // Card types 16 and 22 go to the full level 255, and the bar and
                                // value text move to match. The setProgress call is not from the
                                // user, so the seek listener skips it.
                                r.lastIndex = 255;
                                holderRef.adjValueText.setText(Integer.toString(255));
                                holderRef.seekBar.setProgress(r.lastIndex);
                                Log.i("SceneEditAdapterV2", "btnOn.setOnClickListener ESD_ADJLAMP on checked, 255");
                            }
                            else {
                                r.lastIndex = 1;
                                Log.i("SceneEditAdapterV2", "btnOn.setOnClickListener checked, on, id " + r.getSerial());
                            }
                            break;
                        case R.id.btnOff:
                            modified = true;
                            if (r.getCardTypeUnsigned() == 20) {
                                r.lastIndex = 0;
                                Arrays.fill(r.buffer, (byte) 0);
                                Log.i("SceneEditAdapterV2", "btnOff.setOnClickListener ESD_COLOR_ADJLAMP checked, off id " + r.getSerial());
                            }else if (r.getCardTypeUnsigned() == 16
                            || r.getCardTypeUnsigned() == 22){
                                r.lastIndex = 0;
                                holderRef.adjValueText.setText(Integer.toString(0));
                                holderRef.seekBar.setProgress(r.lastIndex);
                                Log.i("SceneEditAdapterV2", "btnOff.setOnClickListener ESD_ADJLAMP checked, off id " + r.getSerial());
                            }
                            else if (r.getCardTypeUnsigned() == 12){
                                r.lastIndex = 1;
                            }
                            else {
                                // Other card types store off as 2.
                                r.lastIndex = 2;
                                Log.i("SceneEditAdapterV2", "btnOff.setOnClickListener checked, off, id " + r.getSerial());
                            }
                            break;
                        case R.id.btnIdle:
                            modified = true;
                            if (r.getCardTypeUnsigned() == 20) {
                                // Idle is -1 for every card type. Type 20 also zeroes its bytes,
                                // and types 16 and 22 also show level 0.
                                r.lastIndex = -1;
                                Arrays.fill(r.buffer, (byte) 0);
                                Log.i("SceneEditAdapterV2", "btnIdle.setOnClickListener ESD_COLOR_ADJLAMP idle, id " + r.getSerial());
                            }else if(r.getCardTypeUnsigned() == 16
                            || r.getCardTypeUnsigned() == 22){
                                r.lastIndex = -1;
                                holderRef.adjValueText.setText(Integer.toString(0));
                                holderRef.seekBar.setProgress(0);
                                Log.i("SceneEditAdapterV2", "btnIdle.setOnClickListener ESD_ADJLAMP, idle id " + r.getSerial());
                            }
                            else {
                                r.lastIndex = -1;
                                Log.i("SceneEditAdapterV2", "btnIdle.setOnClickListener idle, id " + r.getSerial());
                            }
                            break;
                        case R.id.btnStop:
                            modified = true;
                            // Stop is stored as 0, which getView shows as stop only for card types
                            // 27 and 30.
                            r.lastIndex = 0;
                            Log.i("SceneEditAdapterV2", "btnStop.setOnClickListener checked, stop, id " + r.getSerial());
                            break;
                        case R.id.btnLightWarm:
                            modified = true;
                            if (r.getCardTypeUnsigned() == 20) {
                                // Warm is lastIndex 255 with only byte 1 set to 0xff, which
                                // getView reads back as warm for sequence 2.
                                r.lastIndex = 255;
                                Arrays.fill(r.buffer, (byte) 0);
                                r.buffer[1] = (byte) 0xff;
                            }
                            break;
                        case R.id.btnLightRGB:
                            modified = true;
                            if (r.getCardTypeUnsigned() == 20) {
                                // RGB is lastIndex 254 with all five bytes set to 0xFE. getView
                                // matches this pattern on four bytes for sequence 0 and on five
                                // bytes for sequence 2.
                                r.lastIndex = 254;
                                Arrays.fill(r.buffer, (byte) 0);
                                r.buffer[0] = (byte) 0xfe;
                                r.buffer[1] = (byte) 0xfe;
                                r.buffer[2] = (byte) 0xfe;
                                r.buffer[3] = (byte) 0xfe;
                                r.buffer[4] = (byte) 0xfe;
                            }
                            break;
                    }
                }
            }
        });
        return convertView;
    }



    /**
     * Caches one row's views so that getView does not search the layout on every bind; position
     * holds the position from the last bind.
     */
    public final class SceneEditHolder {

        public int position;
        public ImageView icon;
        public TextView name;
        public TextView devType;
        public MaterialButton btnOn;
        public MaterialButton btnOff;
        public MaterialButton btnStop;
        public MaterialButton btnIdle;
        public MaterialButton btnLightWarm;
        public MaterialButton btnLightRgb;
        public MaterialButtonToggleGroup toggleGroup;

        public RelativeLayout seekBarLayout;
        public TextView delayText;
        public TextView workTimeText;
        public TextView workTimeLabel;
        public TextView adjValueText;
        public SeekBar seekBar;
    }
}
