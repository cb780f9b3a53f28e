/*
 * Shows valve records from the device session in a list and sends open, close and duration
 * commands for them. ValveAdapter reads session.recordChannels on each call. When the view mode is
 * 5, it keeps only records whose unsigned index matches the live view's scene mode state. Row
 * views carry the record serial in their tag. The open and close listener turns that serial into a
 * 20-byte frame sent with command 154, while the duration dialog stores a coded byte on matching
 * records and sends it with command 245. toDurationValue and toDurationIndex convert between
 * dialog positions and that stored byte.
 */
package app.remote;

import android.content.Context;
import android.app.Dialog;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.ActivityMain;
import net.zalvelix.plus.DeviceSession;
import net.zalvelix.plus.R;

import protocol.CardRecord2;
import protocol.DeviceStatusFrame;

public class ValveListController {
    private Context context;
    private ActivityLiveView_v3 liveView;
    private DeviceSession session;
    private ListView listView;
    private TextView titleView;
    /**
     * Vibrator taken from the context at construction; only the open and close buttons use it.
     */
    private Vibrator vibrator;

    /**
     * Builds no adapter itself; createAdapter must be called to create one and hand it to the live
     * view.
     */
    public ValveListController(Context context, ActivityLiveView_v3 liveView, DeviceSession session, View layout) {
        this.context = context;
        this.liveView = liveView;
        this.session = session;
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        bindViews(layout);
    }

    private void bindViews(View view) {
        listView = (ListView) view.findViewById(R.id.list_view);
        titleView = (TextView) view.findViewById(R.id.tv_list_name);
        // The title is set only when the layout has a title view.
        if (titleView != null) {
            titleView.setText(context.getText(R.string.fsk_valve_list));
        }
    }

    /**
     * Each call makes a new adapter and registers it as the live view's secondary adapter before
     * returning it, so the caller and the live view hold the same instance.
     */
    public BaseAdapter createAdapter() {
        ValveAdapter adapter = new ValveAdapter();
        liveView.setSecondaryAdapter(adapter);
        return adapter;
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Reads the session's record list on every call instead of keeping a copy, so each call sees
     * the list as it is at that moment.
     */
    class ValveAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;
        private ViewHolder lastHolder = null;

        public ValveAdapter() {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // With no session, the count is zero and the list shows no rows.
            if (session == null) {
                return 0;
            }
            // Mode 5 with a non-negative scene state counts only records whose unsigned index
            // equals that state; for example, state 2 with indexes 2, 0, 2 gives a count of 2.
            if (liveView.getViewMode() == 5 && liveView.getSceneModeState() >= 0) {
                int size = 0;
                for (CardRecord2 rec : session.recordChannels) {
                    if (rec.getIndexUnsigned() == liveView.getSceneModeState()) {
                        size++;
                    }
                }
                return size;
            }
            return session.recordChannels.size();
        }

        @Override
        public Object getItem(int position) {
            if (session == null) {
                return null;
            }
            // Uses the same filter as getCount so positions line up; in the example above,
            // position 1 skips the index-0 record and returns the third record.
            if (liveView.getViewMode() == 5 && liveView.getSceneModeState() >= 0) {
                int count = 0;
                for (CardRecord2 rec : session.recordChannels) {
                    if (rec.getIndexUnsigned() == liveView.getSceneModeState()) {
                        if (count == position) {
                            return rec;
                        }
                        count++;
                    }
                }
                // A position past the last matching record returns null.
                return null;
            }
            return session.recordChannels.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they change whenever the filter or the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CardRecord2 record = (CardRecord2) getItem(position);
            ViewHolder holder;

            // A new row is inflated and gets its listeners only once; a recycled row reuses the
            // holder from its tag, so every per-record value below must be set on each call.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.valve_v5, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.valve_name);
                holder.iconView = (TextView) convertView.findViewById(R.id.valve_icon);
                holder.iconView.setTypeface(ActivityMain.typeface);
                holder.openView = (TextView) convertView.findViewById(R.id.valve_open);
                holder.openView.setTypeface(ActivityMain.typeface);
                holder.closeView = (TextView) convertView.findViewById(R.id.valve_close);
                holder.closeView.setTypeface(ActivityMain.typeface);
                holder.durationView = (TextView) convertView.findViewById(R.id.valve_duration);
                holder.signalView = (ImageView) convertView.findViewById(R.id.valve_icon_signal);
                holder.timeView = (ImageView) convertView.findViewById(R.id.valve_icon_time);
                holder.openView.setOnClickListener(itemClickListener);
                holder.closeView.setOnClickListener(itemClickListener);
                holder.durationView.setOnClickListener(durationListener);
                holder.timeView.setOnClickListener(itemClickListener);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            convertView.getLayoutParams();
            Log.i("ActivityLiveView_v3", "Valve getView id " + record.getSerial() + ", subType " + record.getSequenceUnsigned());

            // Icon text size in pixels follows screen width: below 720 gives 50, below 1080 gives
            // 70, and anything wider gives 100; a 900-pixel screen gets 70.
            float iconSize = 100f;
            if (ActivityMain.screenWidth < 720) {
                iconSize = 50f;
            } else if (ActivityMain.screenWidth < 1080) {
                iconSize = 70f;
            }

            holder.iconView.setTextSize(TypedValue.COMPLEX_UNIT_PX, iconSize);
            holder.openView.setTextSize(TypedValue.COMPLEX_UNIT_PX, iconSize);
            holder.closeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, iconSize);
            holder.nameView.setText(record.getLabel());
            convertView.setTag(holder);

            // Each clickable view carries the record serial in its tag; the listeners use it to
            // find the record and build their frames.
            holder.openView.setTag(Integer.valueOf(record.getSerial()));
            holder.openView.setTypeface(ActivityMain.typeface);
            holder.closeView.setTag(Integer.valueOf(record.getSerial()));
            holder.closeView.setTypeface(ActivityMain.typeface);
            holder.iconView.setTypeface(ActivityMain.typeface);

            // Sequence 8 shows open and close glyphs; 9 and 1 hide close and duration. A reused
            // row has close and duration shown again for sequence 8, and its icon size was reset
            // above.
            if (record.getSequenceUnsigned() == 8) {
                holder.closeView.setVisibility(View.VISIBLE);
                holder.durationView.setVisibility(View.VISIBLE);
                holder.iconView.setText(R.string.ifont_lv_switch_valve_s_onoff);
                holder.openView.setText(R.string.ifont_valve_open);
                holder.closeView.setText(R.string.ifont_valve_close);
            } else if (record.getSequenceUnsigned() == 9 || record.getSequenceUnsigned() == 1) {
                holder.iconView.setText(R.string.ifont_air_valve);
                holder.iconView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 160);
                holder.openView.setText(R.string.ifont_lv_curtain_close);
                holder.closeView.setVisibility(View.GONE);
                holder.durationView.setVisibility(View.GONE);
            }

            holder.durationView.setTag(Integer.valueOf(record.getSerial()));
            holder.timeView.setTag(Integer.valueOf(record.getSerial()));

            // Maps the record's last result to a signal image: 0, 100 and 101 show the empty icon,
            // 1 to 3 show rising levels, and any other value shows full.
            switch (record.getLastResult()) {
                case 0:
                    holder.signalView.setImageResource(R.drawable.wifi_00);
                    break;
                case 1:
                    holder.signalView.setImageResource(R.drawable.wifi_20);
                    break;
                case 2:
                    holder.signalView.setImageResource(R.drawable.wifi_40);
                    break;
                case 3:
                    holder.signalView.setImageResource(R.drawable.wifi_80);
                    break;
                case 100:
                case 101:
                    holder.signalView.setImageResource(R.drawable.wifi_00);
                    break;
                default:
                    holder.signalView.setImageResource(R.drawable.wifi_full);
                    break;
            }

            // The stored byte is turned into a dialog index; for example, a byte of 4 is 60
            // minutes and gives index 6, which picks the seventh duration string.
            int durationIdx = toDurationIndex(record.getPairYFirst());
            String durationText;
            // Indexes 14 and 15, which toDurationIndex can return, show the no-duration text
            // instead of an array entry.
            if (durationIdx <= 13) {
                String[] durations = ActivityLiveView_v3.instance.getResources().getStringArray(R.array.VALVE_DURATION_STR);
                durationText = durations[durationIdx];
            } else {
                durationText = ActivityLiveView_v3.instance.getResources().getString(R.string.txt_valve_water_no_dur);
            }
            holder.durationView.setText(durationText);
            return convertView;
        }

        /**
         * One shared instance serves the duration view of every row; its dialog field holds the
         * dialog opened by the latest click.
         */
        class DurationClickListener implements View.OnClickListener {
            Dialog dialog;
            final ValveAdapter adapter;

            DurationClickListener(ValveAdapter adapter) {
                this.adapter = adapter;
            }

            /**
             * Updates every record with the given serial, not just the first, then sends a status
             * frame that carries the coded duration as its version byte, with command 245.
             */
            public void applyDuration(int id, int durationIdx) {
                if (session == null) {
                    return;
                }
                for (CardRecord2 rec : session.recordChannels) {
                    if (rec.getSerial() == id) {
                        // The value is stored as a byte; 200 and 240 become negative bytes but
                        // read back correctly through the & 0xff in toDurationIndex.
                        rec.setPairYFirst((byte) toDurationValue(durationIdx));
                    }
                }
                DeviceStatusFrame frame = new DeviceStatusFrame();
                frame.sequence = id;
                frame.version = (byte) toDurationValue(durationIdx);
                frame.type = 0;
                byte[] data = frame.toBytes();
                session.sendIoCtrlRaw(245, data, data.length);
            }

            @Override
            public void onClick(View v) {
                // The clicked view must be the row's duration TextView with an Integer serial tag,
                // as set in getView.
                TextView durationText = (TextView) v;
                Integer tag = (Integer) v.getTag();
                dialog = new Dialog(ActivityLiveView_v3.instance);
                dialog.setTitle(ActivityLiveView_v3.instance.getResources().getString(R.string.fsk_set_curt_duration));
                dialog.setContentView(R.layout.search_criteria_dialog);

                ListView list = (ListView) dialog.findViewById(R.id.listView5);
                String[] durations = ActivityLiveView_v3.instance.getResources().getStringArray(R.array.VALVE_DURATION_STR);
                list.setAdapter(new ArrayAdapter<String>(ActivityLiveView_v3.instance, R.layout.simple_list_item, R.id.textView13, durations));
                // The item listener captures this serial and text view, so the choice updates the
                // tapped row directly.
                list.setOnItemClickListener(new DurationItemClickListener(this, tag, durationText));
                dialog.show();
            }

            class DurationItemClickListener implements AdapterView.OnItemClickListener {
                final DurationClickListener listener;
                final Integer tag;
                final TextView durationText;

                DurationItemClickListener(DurationClickListener listener, Integer tag, TextView durationText) {
                    this.listener = listener;
                    this.tag = tag;
                    this.durationText = durationText;
                }

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only positions 0 to 13 are applied; any later position just closes the
                    // dialog.
                    if (position <= 13) {
                        listener.applyDuration(tag.intValue(), position);
                        String[] durations = context.getResources().getStringArray(R.array.VALVE_DURATION_STR);
                        // Shows the chosen string right away rather than waiting for getView to
                        // recompute it from the stored byte.
                        durationText.setText(durations[position]);
                    }
                    // The dialog is dismissed whether or not a duration was applied.
                    listener.dialog.dismiss();
                }
            }
        }

        private View.OnClickListener durationListener = new DurationClickListener(this);

        /**
         * Shared by the open, close and time views of every row; it tells them apart by view id.
         */
        private View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer deviceId = (Integer) v.getTag();
                if (session == null) {
                    return;
                }
                v.playSoundEffect(SoundEffectConstants.CLICK);
                // Finds the first record with the tagged serial; if there is none, the click does
                // nothing more.
                CardRecord2 target = null;
                for (CardRecord2 rec : session.recordChannels) {
                    if (rec.getSerial() == deviceId.intValue()) {
                        target = rec;
                        break;
                    }
                }
                if (target == null) {
                    return;
                }

                Log.i("devid", "devid=" + deviceId);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] empty = new byte[]{0};
                byte[] fill = new byte[]{1};
                byte[] raw_data;
                // The frame starts with the four bytes that ActivityMain.intToLeBytes produces for
                // the serial.
                out.write(ActivityMain.intToLeBytes(deviceId), 0, 4);

                byte[] openCmd = new byte[]{1};
                byte[] closeCmd = new byte[]{2};

                // Open writes command byte 1 and close writes 2, each followed by three zero bytes
                // and a 150 millisecond vibration.
                switch (v.getId()) {
                    case R.id.valve_close:
                        vibrator.vibrate(150);
                        Log.i("Valve", "tv_close");
                        out.write(closeCmd, 0, 1);
                        out.write(empty, 0, 1);
                        out.write(empty, 0, 1);
                        out.write(empty, 0, 1);
                        break;
                    case R.id.valve_open:
                        vibrator.vibrate(150);
                        Log.i("Valve", "tv_open");
                        out.write(openCmd, 0, 1);
                        out.write(empty, 0, 1);
                        out.write(empty, 0, 1);
                        out.write(empty, 0, 1);
                        break;
                    // The time icon writes no command byte and sends no frame.
                    case R.id.valve_icon_time:
                        // Opens the schedule page and returns without sending
                        liveView.openSettingsPage(context, liveView, 3, 8, 0, 0, target);
                        return;
                    default:
                        return;
                }

                // Pads with twelve bytes of 1, so every sent frame is 4 + 4 + 12 = 20 bytes long.
                for (int i = 0; i < 12; i++) {
                    out.write(fill, 0, 1);
                }
                raw_data = out.toByteArray();
                // toByteArray returns a fresh copy on each call, so the second call sends the same
                // bytes whose length was taken from raw_data.
                session.sendIoCtrlRaw(154, out.toByteArray(), raw_data.length);
            }
        };

        /**
         * Caches the row's views so a recycled row skips findViewById; getView stores it as the
         * row's tag.
         */
        public final class ViewHolder {
            public ImageView signalView;
            public TextView iconView;
            public TextView nameView;
            public TextView openView;
            public TextView closeView;
            public TextView durationView;
            public ImageView timeView;
        }
    }

    /**
     * Turns a dialog position into the stored duration byte; 0 and anything outside 1 to 15 give
     * 0. For example, position 9 gives 40, which toDurationIndex reads back as 600 minutes and
     * index 9.
     */
    private int toDurationValue(int index) {
        switch (index) {
            case 1:
                return 251;
            case 2:
                return 252;
            case 3:
                return 1;
            case 4:
                return 2;
            case 5:
                return 3;
            case 6:
                return 4;
            case 7:
                return 12;
            case 8:
                return 20;
            case 9:
                return 40;
            case 10:
                return 60;
            case 11:
                return 80;
            case 12:
                return 120;
            case 13:
                return 160;
            case 14:
                return 200;
            case 15:
                return 240;
            default:
                return 0;
        }
    }

    /**
     * Reverses toDurationValue: 0, 251 and 252 map straight to 0, 1 and 2, and other values are
     * read as multiples of 15 minutes.
     */
    private int toDurationIndex(byte versionLo) {
        int value = versionLo & 0xff;
        if (value == 0) {
            return 0;
        }
        if (value == 251) {
            return 1;
        }
        if (value == 252) {
            return 2;
        }
        int minutes = value * 15;
        if (minutes == 0) {
            return 0;
        }
        if (minutes == 15) {
            return 3;
        }
        if (minutes == 30) {
            return 4;
        }
        if (minutes == 45) {
            return 5;
        }
        if (minutes == 60) {
            return 6;
        }
        // Values that fall between the listed steps round up to the next index; for example, 5 is
        // 75 minutes and gives index 7.
        if (minutes <= 180) {
            return 7;
        }
        if (minutes <= 300) {
            return 8;
        }
        if (minutes <= 600) {
            return 9;
        }
        if (minutes <= 900) {
            return 10;
        }
        if (minutes <= 1200) {
            return 11;
        }
        if (minutes <= 1800) {
            return 12;
        }
        if (minutes <= 2400) {
            return 13;
        }
        if (minutes <= 3000) {
            return 14;
        }
        if (minutes <= 3600) {
            return 15;
        }
        // Anything above 3600 minutes, such as 250 giving 3750, falls back to index 0.
        return 0;
    }
}
