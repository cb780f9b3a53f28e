/*
 * Shows the door locks from the session's alarmChannels list in a ListView and lets the user
 * unlock one or open its settings. The constructor binds the list and title views, and
 * createAdapter builds a LockListAdapter and registers it with the live-view activity. The adapter
 * reads the list live on every call. When the activity is in view mode 5 with a non-negative scene
 * state, it only shows locks whose unsigned index equals that state. Each row stores its lock's
 * serial on its icons. Click handlers use that serial to find the device again before they send a
 * command or open a page.
 */
package app.remote;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.Date;

import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.ActivityMain;
import net.zalvelix.plus.DeviceSession;
import net.zalvelix.plus.R;

import protocol.CardRecord2;

public class DoorLockListPanel {
    private ActivityLiveView_v3 liveView;
    /**
     * Source of every row through alarmChannels; while it is null the list shows nothing and both
     * row clicks return early.
     */
    private DeviceSession controller;
    private Context context;

    private ListView listView;
    private TextView titleView;

    /**
     * Date.UTC reads the local wall-clock fields as if they were UTC, so the result is local time
     * shifted by the zone offset. For example, at 10:00:00 local time in a UTC+2 zone it returns
     * the epoch value of 10:00:00 UTC, which is two hours later than System.currentTimeMillis.
     * Date.UTC takes no milliseconds, so they are dropped.
     */
    private long currentUtcTime() {
        @SuppressWarnings("deprecation")
        Date now = new Date(System.currentTimeMillis()); //获取当前时间

        long utcTime = Date.UTC(now.getYear(), now.getMonth(), now.getDate(),
                now.getHours(), now.getMinutes(), now.getSeconds());

        return utcTime;
    }

    public DoorLockListPanel(Context context, ActivityLiveView_v3 activity, DeviceSession session, View parent) {
        this.context = context;
        this.liveView = activity;
        this.controller = session;

        // The parent must already contain list_view and tv_list_name; a missing title is
        // tolerated, while a missing list leaves getListView returning null.
        bindViews(parent);
    }

    private void bindViews(View parent) {
        listView = (ListView) parent.findViewById(R.id.list_view);
        titleView = (TextView) parent.findViewById(R.id.tv_list_name);

        if (titleView != null) {
            titleView.setText(context.getText(R.string.fsk_door_lock_list));
        }
    }

    /**
     * Each call builds a fresh adapter, registers it with the activity via setAdapter1 and returns
     * the same instance for the caller to attach.
     */
    public BaseAdapter createAdapter() {
        LockListAdapter adapter = new LockListAdapter();
        liveView.setAdapter1(adapter);

        return adapter;
    }

    public ListView getListView() {
        return listView;
    }

    private class LockListAdapter extends BaseAdapter {

        private LayoutInflater inflater = null;

        @Override
        public int getCount() {
            if (controller == null) {
                return 0;
            } else if (liveView.getViewMode() == 5
                    && liveView.getSceneModeState() >= 0) {
                // View mode 5: only count locks that belong to the current scene

                int modeDataCount = 0;

                for (CardRecord2 item : controller.alarmChannels) {
                    if (item.getIndexUnsigned() == liveView.getSceneModeState()) {
                        modeDataCount++;
                    }
                }

                return modeDataCount;
            }
            // Any view mode other than 5, or a negative scene state, shows the whole list
            // unfiltered.
            return controller.alarmChannels.size();
        }

        @Override
        public Object getItem(int position) {
            if (controller == null) {
                return null;
            }

            // Uses the same filter as getCount and returns the position-th match. With indexes [2,
            // 0, 2], scene state 2 and position 1, the first item counts as match 0, the second is
            // skipped and the third is returned.
            if (liveView.getViewMode() == 5
                    && liveView.getSceneModeState() >= 0) {

                int correctIndex = 0;
                for (CardRecord2 item : controller.alarmChannels) {
                    if (item.getIndexUnsigned() == liveView.getSceneModeState()) {
                        if (correctIndex == position) {
                            return item;
                        }
                        correctIndex++;
                    }
                }

                // A position past the last filtered match yields null.
                return null;
            }

            return controller.alarmChannels.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so rows are told apart only by position.
            return 0;
        }

        @TargetApi(16)
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Resolved through getItem, so in scene mode the row shows the filtered match, not the
            // raw list entry at that position.
            final CardRecord2 swDev = (CardRecord2) getItem(position);

            final ViewHolder holder;

            // A new row is inflated once and its child views are cached in a ViewHolder tag;
            // recycled rows skip findViewById and take the holder back from the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.liveview_ctrl_lock_item, null);
                holder = new ViewHolder();

                holder.lockIcon = (TextView) convertView.findViewById(R.id.item_icon);
                // The lock glyph is a character from the icon font in ActivityMain.typeface, set
                // by string resource below.
                holder.lockIcon.setTypeface(ActivityMain.typeface);

                holder.nameView = (TextView) convertView.findViewById(R.id.item_name);

                holder.timeIcon = (ImageView) convertView.findViewById(R.id.item_icon_time);
                holder.signalIcon = (ImageView) convertView.findViewById(R.id.item_icon_signal);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The glyph is reset on every bind, so the unlocked glyph set by a click lasts only
            // until the row is bound again.
            holder.lockIcon.setText(R.string.ifont_lock);

            holder.nameView.setText(swDev.getLabel());

            // getLastResult picks the signal image: 0 gives wifi_00, 1 wifi_20, 2 wifi_40 and 3
            // wifi_80. 100 and 101 also give wifi_00, and any other value, such as 4, gives
            // wifi_full.
            switch (swDev.getLastResult()) {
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
            }

            // The serial is kept under the lock_dev_id key so the click handlers can find the
            // device again by serial at click time, whatever row the recycled view now shows.
            holder.lockIcon.setTag(R.id.lock_dev_id, swDev.getSerial());
            holder.timeIcon.setTag(R.id.lock_dev_id, swDev.getSerial());

            holder.lockIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CardRecord2 swDev = null;
                    int clientDevId = (int) v.getTag(R.id.lock_dev_id);

                    if (controller == null) {
                        return;
                    }

                    // The first entry with a matching serial wins; if none is left in the list,
                    // the click does nothing.
                    for (CardRecord2 dEntry : controller.alarmChannels) {
                        if (dEntry.getSerial() == clientDevId) {
                            swDev = dEntry;
                            break;
                        }
                    }

                    if (swDev == null) {
                        return;
                    }

                    // 20-byte payload: device id, flag 1, then 15 zero bytes
                    ByteArrayOutputStream clientData = new ByteArrayOutputStream();
                    clientData.write(ActivityMain.intToLeBytes(swDev.getSerial()), 0, 4);

                    clientData.write(new byte[]{(byte) 1}, 0, 1);
                    byte[] placeHolder = new byte[]{(byte) 0};

                    for (int kk = 0; kk < 15; kk++) {
                        clientData.write(placeHolder, 0, 1);
                    }

                    // The stamp is written onto the shared device record before the command is
                    // sent.
                    swDev.stamp = currentUtcTime();

                    Log.i("ListAdapter_DoorLock", "swDev.lastActiontime " + swDev.stamp);

                    holder.lockIcon.setText(R.string.ifont_electronic_unlock);
                    // The command code 154 is sent with the 20 bytes built above; toByteArray
                    // returns a fresh copy each call, so the length matches the payload.
                    controller.sendIoCtrlRaw(154, clientData.toByteArray(), clientData.toByteArray().length);
                }
            });

            holder.timeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CardRecord2 swDev = null;
                    int clientDevId = (int) v.getTag(R.id.lock_dev_id);

                    if (controller == null) {
                        return;
                    }

                    for (CardRecord2 dEntry : controller.alarmChannels) {
                        if (dEntry.getSerial() == clientDevId) {
                            swDev = dEntry;
                            break;
                        }
                    }

                    if (swDev == null) {
                        return;
                    }

                    // Opens the settings page for the looked-up device, passing the fixed
                    // arguments 3, 6, 0, 0.
                    liveView.openSettingsPage(context, liveView, 3, 6, 0, 0, swDev);
                }
            });
            return convertView;
        }

        public final class ViewHolder {
            public TextView lockIcon;
            public TextView nameView;
            public ImageView timeIcon;
            public ImageView signalIcon;
        }


        public LockListAdapter() {
            // The inflater is created once here; getView depends on it being set before any row is
            // built.
            inflater = LayoutInflater.from(context);
        }

    }
}
