/*
 * Builds the alarm sensor list shown in the live view and turns taps on its rows into device
 * commands. The panel binds the list and title views from a given content view and copies the
 * duration choices out of a string-array resource. createAdapter makes a row adapter and also
 * hands it to the live view as its lower adapter. Rows are the device's scene items whose protocol
 * is 102 and kind is 2, filtered from sceneItems again on every getCount and getItem call. The
 * arm, audio, duration, icon and sound taps find the entry again by its mode, change its fields in
 * memory and send an encoded record with sendIoCtrlRaw.
 */
package app.remote;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.ActivityMain;
import net.zalvelix.plus.DeviceSession;
import net.zalvelix.plus.R;

import protocol.CardState;
import protocol.FlaggedRecord;
import protocol.TwoIdRecord;

public class AlarmSettingsPanel {
    private Context context;
    private DeviceSession device;
    private Typeface typeface;
    private ActivityLiveView_v3 liveView;
    private ListView listView;
    /**
     * Used only inside bindViews to read the duration labels from the resource.
     */
    private ArrayAdapter<CharSequence> durationAdapter;
    /**
     * Filled in bindViews and passed to the duration dialog as its choice list; it stays null when
     * the resource array has no entries.
     */
    private String[] durations;
    private TextView titleView;
    private int selectedIndex;

    /**
     * Stores the collaborators and binds the views at once, so contentView must already hold the
     * list and title views. The title is set only if the title view exists.
     */
    public AlarmSettingsPanel(Context context, ActivityLiveView_v3 liveView, DeviceSession device,
                              View contentView, String title, Typeface typeface) {
        this.context = context;
        this.device = device;
        this.typeface = typeface;
        this.liveView = liveView;
        this.durations = null;
        this.selectedIndex = 0;
        bindViews(contentView, title);
    }

    private void bindViews(View contentView, String title) {
        listView = contentView.findViewById(R.id.list_view);
        titleView = contentView.findViewById(R.id.tv_list_name);
        if (titleView != null) titleView.setText(title);

        // An ArrayAdapter reads the labels here, and they are then copied into plain strings for
        // the single-choice list of AlertDialog.
        durationAdapter = ArrayAdapter.createFromResource(context,
                R.array.DURATION_TIME_TWO, android.R.layout.simple_spinner_item);

        // When the resource has no entries, this guard leaves durations null rather than a
        // zero-length array.
        if (durationAdapter.getCount() > 0) {
            durations = new String[durationAdapter.getCount()];
            for (int i = 0; i < durationAdapter.getCount(); i++) {
                durations[i] = durationAdapter.getItem(i).toString();
            }
        }
    }

    /**
     * Each call makes a new adapter bound to alarmId and registers it with the live view before
     * returning it, so the live view and the caller hold the same instance.
     */
    public BaseAdapter createAdapter(int alarmId) {
        AlarmSettingsPanel.AlarmItemAdapter adapter = new AlarmSettingsPanel.AlarmItemAdapter(alarmId);
        liveView.setLowerAdapter(adapter);
        return adapter;
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Shows the duration choices with currentValue preselected. currentValue is zero-based, so a
     * stored duration of 3 preselects index 2. A choice takes effect at once, with no confirm
     * button.
     */
    private void showDurationDialog(final int alarmId, int currentValue) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getText(R.string.txt_detection_setting));
        builder.setSingleChoiceItems(durations, currentValue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The entry is looked up in the live view's shared current device, but the command
                // goes out through this panel's device session.
                DeviceSession target = ActivityLiveView_v3.currentDevice2;
                if (target == null) {
                    return;
                }

                // Only the first kind-2 entry whose mode equals alarmId changes. If none matches,
                // nothing is sent, but the list is still refreshed and the dialog closed.
                for (CardState item : target.sceneItems) {
                    if (item.kind == 2 && item.getMode() == alarmId) {
                        // Stored duration is 1-based, list choice is 0-based
                        item.setTag(which + 1);
                        // Example: choosing the first choice stores 1, then serializes the whole
                        // entry and sends it with command code 205.
                        byte[] data = item.toBytes();
                        device.sendIoCtrlRaw(205, data, data.length);
                        break;
                    }
                }
                // Refreshes the live view's other adapter so the new duration label is drawn
                // again.
                if (liveView.getAdapter9() != null) {
                    liveView.getAdapter9().notifyDataSetChanged();
                }

                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Lists the filtered alarm entries and wires up each row's controls. It keeps no copy of the
     * list, so changes to device.sceneItems appear on the next notifyDataSetChanged.
     */
    private class AlarmItemAdapter extends BaseAdapter {

        private LayoutInflater inflater = null;
        private int alarmId;
        /**
         * Entry set by the latest icon or sound tap. It is shared by all rows, so the OK handler
         * of the sound dialog acts on whichever entry was set last.
         */
        private CardState selectedItem = null;
        /**
         * Mode of the first protocol-34 entry found on the latest sound tap. It is sent as the
         * second id and stored in reservedA.
         */
        private int group = 0;
        /**
         * Clip index that the sound dialog preselects, updated as the user picks a clip.
         */
        private int audioIndex;

        public AlarmItemAdapter(int alarmId) {
            this.alarmId = alarmId;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // With no device session the list is empty.
            if (device == null) {
                return 0;
            }

            // getCount and getItem use the same filter, protocol 102 and kind 2, so their
            // positions line up. Each call scans the whole list.
            int count = 0;
            for (CardState item : device.sceneItems) {
                if (item.getProtocol() == 102 && item.kind == 2) {
                    count++;
                }
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            if (device == null) {
                return null;
            }

            // Counts only the entries that pass the filter. For position 1 with items [match,
            // other, match] it returns the third item. A position past the last match gives null.
            int index = 0;
            for (CardState item : device.sceneItems) {
                if (item.getProtocol() != 102 || item.kind != 2) {
                    continue;
                }
                if (position == index) {
                    return item;
                }
                index++;
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports the same id, 0.
            return 0;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The row needs getItem to return an entry for every position below getCount.
            CardState item = (CardState) getItem(position);
            ItemViews views = new ItemViews();

            // Views are looked up and typefaces set only when the row is first inflated. Recycled
            // rows use the holder stored in the view's tag instead of the fresh one.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.lv_alarm_item_v4, null);

                views.iconView = convertView.findViewById(R.id.item_icon);
                views.iconView.setTypeface(typeface);
                views.nameView = convertView.findViewById(R.id.item_name);
                views.hourIcon = convertView.findViewById(R.id.item_icon_hour);
                views.signalIcon = convertView.findViewById(R.id.item_icon_signal);
                views.powerIcon = convertView.findViewById(R.id.item_icon_power);
                views.powerIcon.setTypeface(typeface);
                views.sceneIcon = convertView.findViewById(R.id.item_icon_scene);
                views.sceneIcon.setTypeface(typeface);
                views.armCheck = convertView.findViewById(R.id.item_check_arm);
                views.audioCheck = convertView.findViewById(R.id.item_check_audio);
                views.extSoundIcon = convertView.findViewById(R.id.item_icon_ext_sound);
                // The external-sound glyph uses the main activity's shared typeface, not the one
                // given to this panel.
                views.extSoundIcon.setTypeface(ActivityMain.typeface);

                convertView.setTag(views);
            } else {
                views = (ItemViews) convertView.getTag();
            }

            RelativeLayout iconBar = convertView.findViewById(R.id.rl_2nd);
            views.nameView.setText(item.getName());
            // Every row gets the same icon glyph and a hidden power icon, so a recycled view drops
            // whatever it showed before.
            views.iconView.setText(R.string.ifont_alm_pir_s);
            views.powerIcon.setVisibility(View.GONE);

            // This holds for every row that getItem returns, so the duration label shows and the
            // scene icon is hidden. The raw tag is also kept on the label view as a Byte.
            if (item.kind == 2) {
                views.hourIcon.setVisibility(View.VISIBLE);
                views.hourIcon.setText(String.valueOf(item.getTag()));
                views.hourIcon.setTag(Byte.valueOf(item.getTag()));
                views.sceneIcon.setVisibility(View.GONE);
            }

            views.armCheck.setEnabled(true);
            // Arm is checked for any non-zero flagS, but audio is checked only when defaultOne is
            // exactly 1.
            views.armCheck.setChecked(item.flagS != 0);
            views.audioCheck.setChecked(item.defaultOne == 1);
            // The three views are tagged with the entry's mode, so the click handlers can find the
            // entry again without keeping the row position.
            views.armCheck.setTag(item.getMode());
            views.audioCheck.setTag(item.getMode());
            views.extSoundIcon.setTag(item.getMode());

            // prefixA picks the signal image. 0 to 3 step up through four levels, 100 and 101 show
            // the lowest image, and any other value shows the full one.
            switch (item.prefixA) {
                case 0:
                    views.signalIcon.setImageResource(R.drawable.wifi_00);
                    break;
                case 1:
                    views.signalIcon.setImageResource(R.drawable.wifi_20);
                    break;
                case 2:
                    views.signalIcon.setImageResource(R.drawable.wifi_40);
                    break;
                case 3:
                    views.signalIcon.setImageResource(R.drawable.wifi_80);
                    break;
                default:
                    if (item.prefixA == 100 || item.prefixA == 101) {
                        views.signalIcon.setImageResource(R.drawable.wifi_00);
                    } else {
                        views.signalIcon.setImageResource(R.drawable.wifi_full);
                    }
                    break;
            }

            // The external-sound button is hidden when the shared current device's authFlagG is
            // false.
            if (!ActivityLiveView_v3.currentDevice2.authFlagG) {
                views.extSoundIcon.setVisibility(View.GONE);
            }

            // A new listener is set on every bind. It reads the checkbox state after the tap has
            // toggled it.
            views.armCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox source = (CheckBox) v;
                    int groupId = ((Integer) source.getTag()).intValue();
                    DeviceSession target = device;
                    if (target == null) {
                        return;
                    }

                    // Updates the first kind-2 entry with the tagged mode. It then sends a
                    // FlaggedRecord with flags 0 and kind set to the new value (1 when checked, 0
                    // when not) with command code 268.
                    for (CardState stateItem : target.sceneItems) {
                        if (stateItem.kind != 2 || stateItem.getMode() != groupId) {
                            continue;
                        }

                        stateItem.flagS = (byte) (source.isChecked() ? 1 : 0);
                        FlaggedRecord payload = new FlaggedRecord();
                        payload.id = stateItem.getMode();
                        payload.flags = 0;
                        payload.kind = stateItem.flagS;
                        byte[] data = payload.toBytes();
                        device.sendIoCtrlRaw(268, data, data.length);
                        break;
                    }
                }
            });

            views.audioCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox source = (CheckBox) v;
                    int groupId = ((Integer) source.getTag()).intValue();
                    DeviceSession target = device;
                    if (target == null) {
                        return;
                    }

                    // Works like the arm handler but for defaultOne. The only difference in the
                    // sent record is flags 1 instead of 0, under the same command code 268.
                    for (CardState stateItem : target.sceneItems) {
                        if (stateItem.kind != 2 || stateItem.getMode() != groupId) {
                            continue;
                        }

                        stateItem.defaultOne = (byte) (source.isChecked() ? 1 : 0);
                        FlaggedRecord payload = new FlaggedRecord();
                        payload.id = stateItem.getMode();
                        payload.flags = 1;
                        payload.kind = stateItem.defaultOne;
                        byte[] data = payload.toBytes();
                        device.sendIoCtrlRaw(268, data, data.length);
                        break;
                    }
                }
            });

            // Passes the stored duration minus one as the preselected index, so a stored 4
            // preselects index 3, the fourth choice.
            views.hourIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDurationDialog(item.getMode(), item.getTag() - 1);
                }
            });

            views.sceneIcon.setTag(Integer.valueOf(item.getMode()));
            // getPage picks the scene glyph. Values not listed leave whatever text the view
            // already had.
            switch (item.getPage()) {
                case 0:
                    views.sceneIcon.setText(R.string.ifont_lv_sce_cust1);
                    break;
                case 1:
                    views.sceneIcon.setText(R.string.ifont_lv_sce_cust5);
                    break;
                case 3:
                    views.sceneIcon.setText(R.string.ifont_lv_alarm_arm_out);
                    break;
                case 4:
                    views.sceneIcon.setText(R.string.ifont_lv_alarm_disarm);
                    break;
                case 7:
                    views.sceneIcon.setText(R.string.ifont_lv_sce_cust2);
                    break;
                case 8:
                    views.sceneIcon.setText(R.string.ifont_lv_sce_cust3);
                    break;
                case 9:
                    views.sceneIcon.setText(R.string.ifont_lv_sce_cust4);
                    break;
                case 10:
                    views.sceneIcon.setText(R.string.ifont_lv_sce_allon);
                    break;
                case 11:
                    views.sceneIcon.setText(R.string.ifont_lv_sce_alloff);
                    break;
                case 254:
                    views.sceneIcon.setText(R.string.ifont_lv_sce_cust6);
                    break;
                case 255:
                    views.sceneIcon.setText(R.string.ifont_lv_sce_unset);
                    break;
                default:
                    break;
            }

            views.iconView.setTag(Integer.valueOf(item.getMode()));
            views.iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears selectedItem first so an entry from an earlier tap is never reused.
                    int groupId = ((Integer) v.getTag()).intValue();
                    selectedItem = null;
                    DeviceSession target = device;
                    if (target == null) {
                        return;
                    }

                    // Takes the matching entry for the tapped row
                    for (CardState stateItem : target.sceneItems) {
                        if (stateItem.getProtocol() == 102 && stateItem.kind == 2
                                && stateItem.getMode() == groupId) {
                            selectedItem = stateItem;
                            break;
                        }
                    }

                    // If no entry matches, no settings page opens.
                    if (selectedItem == null) {
                        return;
                    }

                    // Opens the settings page with the constant 4, the entry's mode, 0, the
                    // entry's kind and no extra data.
                    liveView.openSettingsPage(
                            context,
                            liveView,
                            4,
                            selectedItem.getMode(),
                            0,
                            selectedItem.kind,
                            null);
                }
            });

            views.extSoundIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int groupId = ((Integer) v.getTag()).intValue();
                    // Vibrates on every tap, even when the device session is missing.
                    ActivityLiveView_v3.vibrator.vibrate(150L);

                    DeviceSession target = device;
                    if (target == null) {
                        return;
                    }

                    // The first protocol-34 entry decides the sound device, and its mode is kept
                    // in group for the OK handler.
                    boolean hasExternalSound = false;
                    for (CardState stateItem : target.sceneItems) {
                        if (stateItem.getProtocol() == 34) {
                            hasExternalSound = true;
                            group = stateItem.getMode();
                            break;
                        }
                    }

                    // Without such an entry the user only sees a message dialog, and nothing is
                    // sent.
                    if (!hasExternalSound) {
                        AlertDialog.Builder noSoundDialog = new AlertDialog.Builder(context);
                        noSoundDialog.setMessage(R.string.set_sound_err_no_ext_sound);
                        noSoundDialog.setNeutralButton(
                                context.getText(R.string.btn_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        noSoundDialog.show();
                        return;
                    }

                    selectedItem = null;
                    // This search uses the shared current device and matches on mode alone, with
                    // no protocol or kind check.
                    for (CardState stateItem : ActivityLiveView_v3.currentDevice2.sceneItems) {
                        if (stateItem.getMode() == groupId) {
                            selectedItem = stateItem;
                            break;
                        }
                    }

                    if (selectedItem == null) {
                        return;
                    }

                    // Preselect the stored clip only if it belongs to the current sound device
                    audioIndex = 0;
                    // Example: reservedA 5, reservedB 2 and group 5 preselect clip 2. With group
                    // 6, or with either field 0, clip 0 is preselected.
                    if (selectedItem.reservedB != 0
                            && selectedItem.reservedA != 0
                            && selectedItem.reservedA == group) {
                        audioIndex = selectedItem.reservedB;
                    }

                    final String[] audioClipGroup =
                            context.getResources().getStringArray(R.array.audio_clip_group2);

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getString(R.string.txt_audio_select));
                    builder.setSingleChoiceItems(
                            audioClipGroup,
                            audioIndex,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Picking a clip only records it; nothing is sent until OK is
                                    // pressed.
                                    audioIndex = (byte) which;
                                }
                            });

                    // OK is placed in the negative-button slot and Cancel in the positive one, so
                    // their places on screen follow those slots.
                    builder.setNegativeButton(
                            context.getText(R.string.btn_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Sends the entry's mode, the sound device's mode and the clip
                                    // index as a TwoIdRecord with command code 301. It then stores
                                    // the clip and the sound device in reservedB and reservedA so
                                    // the next dialog preselects that clip.
                                    TwoIdRecord payload = new TwoIdRecord();
                                    payload.firstId = selectedItem.getMode();
                                    payload.secondId = group;
                                    payload.flagA = (byte) audioIndex;
                                    selectedItem.reservedB = (byte) audioIndex;
                                    selectedItem.reservedA = (byte) group;
                                    byte[] data = payload.toBytes();
                                    ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(301, data, data.length);
                                }
                            });

                    // Cancel closes the dialog and leaves the entry unchanged.
                    builder.setPositiveButton(
                            R.string.btn_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                    builder.create().show();
                }
            });

            return convertView;
        }

        /**
         * Holds a row's views in its tag so that recycled rows skip findViewById.
         */
        public final class ItemViews {
            public CheckBox armCheck;
            public CheckBox audioCheck;
            public TextView hourIcon;
            public TextView iconView;
            public TextView nameView;
            public TextView powerIcon;
            public TextView sceneIcon;
            public ImageView signalIcon;
            public TextView extSoundIcon;
        }
    }
}
