/*
 * Shows the alarm zones of a device session in a list: the adapter keeps only the entries of
 * session.sceneItems whose pending value equals the activity's current scene mode state, and draws
 * each one with icon-font glyphs, a signal image and arm and sound checkboxes. The constructor
 * binds the list and title views, and createAdapter hands out an adapter that reads
 * session.sceneItems on every call instead of keeping a copy. Each interactive view in a row is
 * tagged with the zone's getMode() value. Click handlers use that tag to find the zone again, then
 * either change its flags and send a FlaggedRecord with command 268, or open a settings page.
 */
package app.remote;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.DeviceSession;
import net.zalvelix.plus.R;
import protocol.CardState;
import protocol.FlaggedRecord;

public class AlarmDeviceList {
    private Context context;
    private ActivityLiveView_v3 activity;
    /**
     * Applied to the icon, power and scene TextViews so that their string resources render as
     * glyphs; it is stored exactly as passed in, which may be null.
     */
    private Typeface iconfonts = null;

    /**
     * May be null; getCount, getItem and each click handler check for this and return zero, null
     * or nothing.
     */
    private DeviceSession session = null;
    private ListView listView = null;
    private TextView tvListName = null;

    /**
     * Views are looked up at once in the given view, so that view must already contain the list
     * layout when this is constructed.
     */
    public AlarmDeviceList(Context con, ActivityLiveView_v3 act, DeviceSession ses, View view, Typeface ttf) {
        context = con;
        session = ses;
        activity = act;
        iconfonts = ttf;

        initViews(view);
    }

    private void initViews(View view) {
        listView = (ListView) view.findViewById(R.id.list_view);

        tvListName = (TextView) view.findViewById(R.id.tv_list_name);
        // The title view is optional, and a layout without tv_list_name simply gets no title.
        if (tvListName != null) {
            tvListName.setText(context.getString(R.string.txt_alarm_dev_list));
        }
    }

    /**
     * Each call creates a new adapter over the same session and activity; rows are recomputed from
     * session.sceneItems on each query, not from a snapshot.
     */
    public BaseAdapter createAdapter() {
        return new AlarmListAdapter();
    }

    public ListView getListView() {
        return listView;
    }

    private class AlarmListAdapter extends BaseAdapter {
        public final class ItemViewHolder {
            public TextView iconView;
            public TextView nameView;

            public ImageView signalIcon;
            public TextView powerIcon;
            public TextView sceneIcon;

            public CheckBox armCheck;
            public CheckBox soundCheck;
        }

        private LayoutInflater inflater = null;
        /**
         * Set by the icon and scene-icon click handlers to the zone found by tag, then used to
         * open the settings page.
         */
        private CardState selectedZone = null;
        private int selectedPosition = -1;
        private String[] names = null;

        public AlarmListAdapter() {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // With no session the list is empty.
            if (session == null) {
                return 0;
            }
            // Counts only the items whose pending value matches the activity's scene mode. For
            // example, pending values 1, 2, 1 with scene state 1 give a count of 2. The test must
            // match getItem exactly, or positions would point at the wrong items.
            int count = 0;
            for (CardState state : session.sceneItems) {
                if (state.getPendingValue() != activity.getSceneModeState()) {
                    continue;
                }
                count++;
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            if (session == null) {
                return null;
            }
            // Position is counted among matching items only, so it is a linear scan. With pending
            // values 1, 2, 1 and scene state 1, position 1 returns the third item. A position past
            // the last match returns null.
            int count = 0;
            for (CardState state : session.sceneItems) {
                if (state.getPendingValue() != activity.getSceneModeState()) {
                    continue;
                }
                if (position == count) {
                    return state;
                }
                count++;
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The row's zone comes from the same filtered scan, so it is read again on every bind.
            CardState state = (CardState) getItem(position);

            ItemViewHolder holder = null;
            // Lookups and typeface setup run only when a row is first inflated. Recycled rows
            // reuse the holder stored in the view's tag, and they keep their typefaces.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.lv_alarm_item, null);
                holder = new ItemViewHolder();
                holder.iconView = (TextView) convertView.findViewById(R.id.item_icon);
                holder.iconView.setTypeface(iconfonts);
                holder.nameView = (TextView) convertView.findViewById(R.id.item_name);
                holder.signalIcon = (ImageView) convertView.findViewById(R.id.item_icon_signal);
                holder.powerIcon = (TextView) convertView.findViewById(R.id.item_icon_power);
                holder.powerIcon.setTypeface(iconfonts);
                holder.sceneIcon = (TextView) convertView.findViewById(R.id.item_icon_scene);
                holder.sceneIcon.setTypeface(iconfonts);

                holder.armCheck = (CheckBox) convertView.findViewById(R.id.item_check_arm);
                holder.soundCheck = (CheckBox) convertView.findViewById(R.id.item_check_audio);

                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }

            // Every bound value is set again on each call because a recycled row still shows the
            // previous zone's data.
            holder.nameView.setText(state.getName());

            // icon font glyph by zone type code
            switch (state.getProtocol()) {
                case 100: {
                    holder.iconView.setText(context.getString(R.string.ifont_alm_remote_s));
                    break;
                }
                case 101: {
                    holder.iconView.setText(context.getString(R.string.ifont_alm_doormagnetic_s));
                    break;
                }
                case 102: {
                    holder.iconView.setText(context.getString(R.string.ifont_alm_pir_s));
                    break;
                }
                case 103: {
                    holder.iconView.setText(context.getString(R.string.ifont_alm_smoke_s));
                    break;
                }
                case 104: {
                    holder.iconView.setText(context.getString(R.string.ifont_alm_gas_s));
                    break;
                }
                case 105: {
                    holder.iconView.setText(context.getString(R.string.ifont_alm_water_s));
                    break;
                }
                case 106: {
                    holder.iconView.setText(context.getString(R.string.ifont_alm_pm25_s));
                    break;
                }
                case 107: {
                    holder.iconView.setText(context.getString(R.string.ifont_alm_co_s));
                    break;
                }
                case 129: {
                    holder.iconView.setText(context.getString(R.string.ifont_alm_oxygen_s));
                    break;
                }
                // Several protocol codes share one glyph: 120, 121 and 123 all show the
                // temperature icon, 18 and 110 the doorbell, and 180 reuses the PIR glyph of 102.
                case 120:
                case 121:
                case 123: {
                    holder.iconView.setText(context.getString(R.string.ifont_alm_temp_s));
                    break;
                }
                case 18:
                case 110: {
                    holder.iconView.setText(context.getString(R.string.ifont_alm_doorbell_s));
                    break;
                }
                case 33: {
                    holder.iconView.setText(context.getString(R.string.ifont_lock_s));
                    break;
                }
                case 180: {
                    holder.iconView.setText(context.getString(R.string.ifont_alm_pir_s));
                    break;
                }
                default: {
                    break;
                }
            }

            // Checked states come from the zone. The arm box is checked for any nonzero flagS, but
            // the sound box only when defaultOne is exactly 1.
            holder.armCheck.setEnabled(true);
            holder.armCheck.setChecked(state.flagS != 0);
            holder.soundCheck.setChecked(state.defaultOne == 1);

            // signal strength icon
            switch (state.prefixA) {
                // Signal levels 3, 2 and 1 map to decreasing strength images, while 0, 100 and 101
                // show the empty image. Any other value, for example 5, falls to the default and
                // shows the full image.
                case 3: {
                    holder.signalIcon.setImageResource(R.drawable.wifi_80);
                    break;
                }
                case 2: {
                    holder.signalIcon.setImageResource(R.drawable.wifi_40);
                    break;
                }
                case 1: {
                    holder.signalIcon.setImageResource(R.drawable.wifi_20);
                    break;
                }
                case 0:
                case 100:
                case 101: {
                    holder.signalIcon.setImageResource(R.drawable.wifi_00);
                    break;
                }
                default: {
                    holder.signalIcon.setImageResource(R.drawable.wifi_full);
                    break;
                }
            }

            // The tag holds the zone id rather than the row position, so a handler finds its zone
            // even if the filtered list has shifted since the row was bound.
            holder.armCheck.setTag(state.getMode());
            holder.soundCheck.setTag(state.getMode());
            // A new listener is attached on every bind, replacing the one left by the row's
            // previous zone.
            holder.armCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox checkBox = (CheckBox) v;
                    int zoneId = (Integer) checkBox.getTag();

                    if (session == null) {
                        return;
                    }
                    // Only the first zone whose mode equals the tag is updated, and break ensures
                    // at most one command is sent. If no zone matches, nothing is sent.
                    for (CardState state : session.sceneItems) {
                        if (state.getMode() != zoneId) {
                            continue;
                        }
                        // The local item is updated before sending, so the next redraw already
                        // shows the new value.
                        state.flagS = checkBox.isChecked() ? (byte) 1 : (byte) 0;

                        // flags 0: arm state option
                        FlaggedRecord arm = new FlaggedRecord();
                        // The id is the zone's mode. A flags value of 0 selects the arm option and
                        // 1 the sound option, and kind carries the new 0 or 1 value.
                        arm.id = state.getMode();
                        arm.flags = ((byte) 0);
                        arm.kind = state.flagS;
                        Log.i("ListAdapter_Alarm", "item_arm_state zoneId " + zoneId + " arm " + arm.kind);
                        byte[] argu = arm.toBytes();

                        // The encoded record is sent raw under command 268, with its own byte
                        // length as the size.
                        session.sendIoCtrlRaw(268, argu, argu.length);
                        break;
                    }
                }
            });
            holder.soundCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox checkBox = (CheckBox) v;
                    int zoneId = (Integer) checkBox.getTag();

                    if (session == null) {
                        return;
                    }
                    for (CardState state : session.sceneItems) {
                        if (state.getMode() != zoneId) {
                            continue;
                        }
                        // This mirrors the arm handler but writes defaultOne and sends the record
                        // with flags set to 1.
                        state.defaultOne = checkBox.isChecked() ? (byte) 1 : (byte) 0;

                        // flags 1: sound option
                        FlaggedRecord alt = new FlaggedRecord();
                        alt.id = state.getMode();
                        alt.flags = ((byte) 1);
                        alt.kind = state.defaultOne;
                        Log.i("ListAdapter_Alarm", "item_arm_sound zoneId " + zoneId + " sound " + alt.kind);
                        byte[] argu = alt.toBytes();

                        session.sendIoCtrlRaw(268, argu, argu.length);
                        break;
                    }
                }
            });
            // A tap on the zone icon opens that zone's settings, looked up by the id held in this
            // tag.
            holder.iconView.setTag(state.getMode());
            holder.iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int mode = (int) v.getTag();
                    // Cleared first so that a tap whose id no longer matches any zone returns
                    // instead of opening the zone selected by an earlier tap.
                    selectedZone = null;

                    if (session == null) {
                        return;
                    }
                    for (CardState state : session.sceneItems) {
                        if (state.getMode() != mode) {
                            continue;
                        }
                        selectedZone = state;
                        Log.i("ListAdapter_Alarm", "item_icon zoneId " + mode);
                        break;
                    }

                    if (selectedZone == null) {
                        return;
                    }

                    // The icon path passes 2 and the zone id, followed by zeros and null.
                    activity.openSettingsPage(context, activity, 2, selectedZone.getMode(), 0, 0, null);
                }
            });
            // The scene icon carries the same zone id as the other row views, so its handler can
            // use the same lookup.
            holder.sceneIcon.setTag(state.getMode());
            // scene icon by page code
            switch (state.getPage()) {
                // Page codes pick the scene glyph. The listed codes are 0, 1, 3, 4, 7 to 11, 254
                // and 255, and there is no default branch.
                case 0: {
                    holder.sceneIcon.setText(R.string.ifont_lv_sce_cust1);
                    break;
                }
                case 1: {
                    holder.sceneIcon.setText(R.string.ifont_lv_sce_cust5);
                    break;
                }
                case 3: {
                    holder.sceneIcon.setText(R.string.ifont_lv_alarm_arm_out);
                    break;
                }
                case 4: {
                    holder.sceneIcon.setText(R.string.ifont_lv_alarm_disarm);
                    break;
                }
                case 7: {
                    holder.sceneIcon.setText(R.string.ifont_lv_sce_cust2);
                    break;
                }
                case 8: {
                    holder.sceneIcon.setText(R.string.ifont_lv_sce_cust3);
                    break;
                }
                case 9: {
                    holder.sceneIcon.setText(R.string.ifont_lv_sce_cust4);
                    break;
                }
                case 10: {
                    holder.sceneIcon.setText(R.string.ifont_lv_sce_allon);
                    break;
                }
                case 11: {
                    holder.sceneIcon.setText(R.string.ifont_lv_sce_alloff);
                    break;
                }
                case 254: {
                    holder.sceneIcon.setText(R.string.ifont_lv_sce_cust6);
                    break;
                }
                case 255: {
                    holder.sceneIcon.setText(R.string.ifont_lv_sce_unset);
                    break;
                }
            }
            holder.sceneIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int mode = (int) v.getTag();
                    selectedZone = null;

                    if (session == null) {
                        return;
                    }
                    for (CardState state : session.sceneItems) {
                        if (state.getMode() != mode) {
                            continue;
                        }
                        selectedZone = state;
                        break;
                    }
                    if (selectedZone == null) {
                        return;
                    }

                    // The lookup matches the icon handler, but this call passes 1, the zone id,
                    // and then 2 to reach a different settings page.
                    activity.openSettingsPage(context, activity, 1, selectedZone.getMode(), 2, 0, null);
                }
            });

            // The same view is returned, whether it was just inflated or recycled, so it can be
            // reused for later rows.
            return (convertView);
        }
    }
}
