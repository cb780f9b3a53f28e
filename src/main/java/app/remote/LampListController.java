/*
 * Supplies a list adapter over the session's snapshotChannels records and sends a power toggle
 * when a row's icon is tapped. Records are filtered by scene when the activity is in view mode 5
 * with a non-negative scene state. The adapter keeps no copy of the data: getCount and getItem
 * re-read the session and the activity's mode on every call and apply the same filter, so
 * positions line up. getView fills rows through a ViewHolder, and the icon's click handler finds
 * the record by serial at tap time and sends a 20-byte packet with request code 154.
 */
package app.remote;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.ActivityMain;
import net.zalvelix.plus.DeviceSession;
import net.zalvelix.plus.R;

import protocol.CardRecord2;

/**
 * Fan list controller: lists the session's devices (only those of the
 * current scene while in scene mode), showing power state and signal
 * strength, and toggles a device's power when its icon is tapped.
 */
public class LampListController {

    private Context context;
    private ActivityLiveView_v3 activity;
    /**
     * Read by the adapter on every call; when it is null the list is empty and taps send nothing.
     */
    private DeviceSession session;
    private ListView listView;
    private TextView title;

    public LampListController(Context context, ActivityLiveView_v3 activity,
                                DeviceSession session, View rootView) {
        this.context = context;
        this.activity = activity;
        this.session = session;
        bindViews(rootView);
    }

    private void bindViews(View rootView) {
        listView = (ListView) rootView.findViewById(R.id.list_view);
        title = (TextView) rootView.findViewById(R.id.tv_list_name);
        if (title != null) title.setText(context.getText(R.string.fsk_fan_list));
    }

    /** Returns a fresh {@link BaseAdapter} pre-bound to this controller. */
    public BaseAdapter createAdapter() {
        // Adapters hold no rows of their own, so any adapter made here reflects the current
        // session and activity state.
        return new LampAdapter();
    }

    public ListView getListView() {
        return listView;
    }

    private class LampAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;

        public LampAdapter() {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            if (session == null) return 0;
            // Scene filtering applies only when view mode is 5 and the scene state is 0 or more; a
            // negative state lists every record even in mode 5.
            if (activity.getViewMode() == 5
                    && activity.getSceneModeState() >= 0) {
                int cnt = 0;
                // Counts records whose unsigned index equals the scene state; for example, indices
                // [0, 2, 0] with state 0 give 2.
                for (CardRecord2 d : session.snapshotChannels) {
                    if (d.getIndexUnsigned() == activity.getSceneModeState())
                        cnt++;
                }
                return cnt;
            }
            return session.snapshotChannels.size();
        }

        @Override
        public Object getItem(int position) {
            if (session == null) return null;
            if (activity.getViewMode() == 5
                    && activity.getSceneModeState() >= 0) {
                int index = 0;
                // Walks the same filter as getCount and returns the match at the given position:
                // with indices [0, 2, 0] and state 0, position 1 is the third record. A position
                // past the last match returns null.
                for (CardRecord2 d : session.snapshotChannels) {
                    if (d.getIndexUnsigned() == activity.getSceneModeState()) {
                        if (index == position) return d;
                        index++;
                    }
                }
                return null;
            }
            return session.snapshotChannels.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        @TargetApi(16)
        public View getView(int position, View convertView, ViewGroup parent) {
            CardRecord2 item = (CardRecord2) getItem(position);

            ViewHolder holder = null;
            // A row is inflated, and its one-time setup done, only when no recycled view is passed
            // in; recycled rows reuse the holder stored in their tag.
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.liveview_ctrl_lamp_item, null);
                holder = new ViewHolder();

                holder.icon = (ImageView) convertView.findViewById(R.id.item_icon);
                holder.nameView = (TextView) convertView.findViewById(R.id.item_name);
                holder.timeIcon = (ImageView) convertView.findViewById(R.id.item_icon_time);
                holder.signalIcon = (ImageView) convertView
                        .findViewById(R.id.item_icon_signal);

                TextView tv_scene_on = (TextView) convertView
                        .findViewById(R.id.item_icon_scene_on);
                TextView tv_scene_off = (TextView) convertView
                        .findViewById(R.id.item_icon_scene_off);
                // The scene labels are not null-checked, so the item layout must contain both.
                tv_scene_on.setVisibility(View.GONE);
                tv_scene_off.setVisibility(View.GONE);

                // the shared lamp item layout carries a slider row and value
                // label that this list does not use
                RelativeLayout rl_seekbar = (RelativeLayout) convertView
                        .findViewById(R.id.rl_lamp_item_seekbar);
                if (rl_seekbar != null) rl_seekbar.setVisibility(View.GONE);
                TextView tv_adj = (TextView) convertView
                        .findViewById(R.id.tv_adj_value);
                if (tv_adj != null) tv_adj.setVisibility(View.GONE);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.nameView.setText(item.getLabel());

            // A last result of 0 forces the off image even when the status byte is 1, because it
            // is tested in this first condition before the on branch. A status byte other than 0,
            // 1 or 2 sets no image at all.
            if ((item.getStatusByte() == 2)
                    || item.getStatusByte() == 0
                    || item.getLastResult() == 0)
                holder.icon.setImageResource(R.drawable.sw_off);
            else if (item.getStatusByte() == 1)
                holder.icon.setImageResource(R.drawable.sw_on);
            // Result 0 and the values 100 and 101 share the lowest signal image, 1 to 3 step
            // upward, and any other value shows the full image.
            switch (item.getLastResult()) {
                case 0:
                    holder.signalIcon.setImageResource(R.drawable.wifi_00);
                    break;
                case 1:
                    holder.signalIcon.setImageResource(R.drawable.wifi_20);
                    break;
                case 2:
                    holder.signalIcon.setImageResource(R.drawable.wifi_40);
                    break;
                case 3:
                    holder.signalIcon.setImageResource(R.drawable.wifi_80);
                    break;
                case 100:
                case 101:
                    holder.signalIcon.setImageResource(R.drawable.wifi_00);
                    break;
                default:
                    holder.signalIcon.setImageResource(R.drawable.wifi_full);
                    break;
            }

            // The icon carries only the serial; the handler below looks the record up again, so it
            // acts on the status held at tap time, not at bind time.
            holder.icon.setTag(Integer.valueOf(item.getSerial()));
            // Set on every bind, replacing the listener left by the row's previous item.
            holder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer item = (Integer) v.getTag();
                    if (session == null) return;

                    Iterator<CardRecord2> it = session.snapshotChannels.iterator();
                    CardRecord2 cam = null;
                    while (it.hasNext()) {
                        CardRecord2 of = it.next();
                        // The first record with a matching serial wins; if the serial is no longer
                        // in the snapshot, the tap sends nothing.
                        if (of.getSerial() == item.intValue()) {
                            cam = of;
                            break;
                        }
                    }

                    if (cam == null) return;
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    // The packet starts with the first four bytes that ActivityMain.intToLeBytes
                    // returns for the serial.
                    bo.write(ActivityMain.intToLeBytes(cam.getSerial()), 0, 4);

                    // 1 = on, 2 = off: send the opposite of the current state
                    if (cam.getStatusByte() == 1)
                        bo.write(new byte[] { 2 }, 0, 1);
                    else
                        bo.write(new byte[] { 1 }, 0, 1);
                    // Any status other than 1, including 0, sends 1. Fifteen zero bytes follow,
                    // bringing the packet to 4 + 1 + 15 = 20 bytes.
                    byte[] b = new byte[] { 0 };

                    for (int i = 0; i < 15; i++)
                        bo.write(b, 0, 1);

                    // 154 equals 0x9a, the same request code the remote panels send their
                    // ControlBlocks with.
                    session.sendIoCtrlRaw(
                            154,
                            bo.toByteArray(), bo.toByteArray().length);
                }
            });

            // The time icon is hidden on every bind, so no row shows it.
            holder.timeIcon.setVisibility(View.GONE);
            return convertView;
        }

        /**
         * Holds the views found once per inflated row, so recycled rows skip the findViewById
         * lookups.
         */
        public final class ViewHolder {
            public ImageView icon;
            public TextView nameView;
            public ImageView timeIcon;
            public ImageView signalIcon;
        }
    }
}
