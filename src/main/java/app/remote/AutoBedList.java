/*
 * Shows the session's listen channels as rows with a name, open and close buttons, a timer icon
 * and a signal icon, and sends a raw control payload when open or close is tapped. The constructor
 * binds the list and title views, and createAdapter builds the adapter and registers it with the
 * activity. When the activity's view mode is 5 and its scene mode state is not negative, getCount
 * and getItem both keep only devices whose unsigned index equals that state, so row positions
 * match between them. Rows carry the device serial on their buttons, and one shared listener uses
 * it to find the device again.
 */
package app.remote;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class AutoBedList {
    private ListView listView;
    private TextView titleView;
    private Context context;
    private ActivityLiveView_v3 activity;
    private DeviceSession connection;
    private Vibrator vibrator;
    public AutoBedList(Context context, ActivityLiveView_v3 activity, DeviceSession connection, View parent) {
        this.context = context;
        this.activity = activity;
        this.connection = connection;
        // Taken from the activity rather than the passed context; the open and close taps use it
        // for a 150 ms buzz.
        vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        bindViews(parent);
    }
    
    private void bindViews(View parent){
        listView = (ListView)parent.findViewById(R.id.list_view);
        titleView = (TextView)parent.findViewById(R.id.tv_list_name);
        // The title view may be absent from the parent layout, so it is only labelled when found.
        if(titleView != null) titleView.setText(activity.getText(R.string.fsk_autobed_list));
    }

    public BaseAdapter createAdapter(){
        AutoBedAdapter adapter = new AutoBedAdapter();
        // Registers the adapter with the activity through setAdapter5 as well as returning it to
        // the caller.
        activity.setAdapter5(adapter);
        return adapter;
    }

    public ListView getListView(){
        return listView;
    }

    public class AutoBedAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;

        public AutoBedAdapter(){
            this.inflater = LayoutInflater.from(activity);
        }

        /**
         * Without a session the list is empty. In the filtered case, with a scene state of 2 and
         * channels indexed 2, 0, 2, the count is 2. Otherwise it is the full channel count.
         */
        public int getCount() {
            if(connection == null) return 0;
            if(activity.getViewMode() == 5 &&
                activity.getSceneModeState() >= 0){
                int count = 0;
                for(CardRecord2 device : connection.listenChannels){
                    if(device.getIndexUnsigned() == activity.getSceneModeState()) count++;
                }
                return count;
            }
            return connection.listenChannels.size();
        }

        /**
         * Uses the same filter as getCount. It walks the channels, counts only matches, and
         * returns the match whose rank equals the position. With indexes 2, 0, 2 and state 2,
         * position 1 returns the third channel. A position past the matches gives null.
         * Unfiltered, List.get throws for an out-of-range position.
         */
        public Object getItem(int itemId) {
            if(connection == null) return null;
            if(activity.getViewMode() == 5 &&
                activity.getSceneModeState() >= 0){
                int index = 0;
                for(CardRecord2 device : connection.listenChannels){
                    if(device.getIndexUnsigned() == activity.getSceneModeState()){
                        if(index == itemId) return device;
                        index++;
                    }
                }
                return null;
            }
            return connection.listenChannels.get(itemId);
        }

        public long getItemId(int itemId) {
            // The row position serves as the id, so ids are not stable when the filter changes.
            return itemId;
        }

        /**
         * Inflates a row only when no recycled view is given, caching its children in a
         * ViewHolder. The click listeners are attached once at inflate time because the shared
         * listener reads the device from the tapped view's tag, not from the row.
         */
        public View getView(int itemId, View v, ViewGroup group) {
            ViewHolder holder;
            CardRecord2 device = (CardRecord2)getItem(itemId);
            if(v == null){
                v = inflater.inflate(R.layout.auto_bed, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) v.findViewById(R.id.name);
                holder.iconView = (TextView) v.findViewById(R.id.tv_icon);
                holder.iconView.setTypeface(ActivityMain.typeface);
                holder.openView = (TextView) v.findViewById(R.id.tv_open);
                holder.openView.setTypeface(ActivityMain.typeface);
                holder.closeView = (TextView) v.findViewById(R.id.tv_close);
                holder.closeView.setTypeface(ActivityMain.typeface);
                holder.signalIcon = (ImageView) v.findViewById(R.id.item_icon_signal);
                holder.timerIcon = (ImageView) v.findViewById(R.id.item_icon_time);
                holder.openView.setOnClickListener(clickListener);
                holder.closeView.setOnClickListener(clickListener);
                holder.timerIcon.setOnClickListener(clickListener);
                v.setTag(holder);
            } else {
                holder = (ViewHolder)v.getTag();
            }
            v.getLayoutParams();
            // Text size is in raw pixels by screen width. Below 720 it is 50 px, from 720 to 1079
            // it is 70 px, and 1080 or more is 100 px.
            if(ActivityMain.screenWidth < 720){
                holder.openView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 50.0f);
                holder.closeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 50.0f);
            } else if(ActivityMain.screenWidth < 1080){
                holder.openView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 70.0f);
                holder.closeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 70.0f);
            } else {
                holder.openView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 100.0f);
                holder.closeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 100.0f);
            }
            holder.nameView.setText(device.getLabel());
            v.setTag(holder);
            // The serial tags are reset on every bind because a recycled row may have shown
            // another device. Without this, a tap would act on the earlier device.
            holder.openView.setTag(R.id.tag_dev_id, device.getSerial());
            holder.openView.setTypeface(ActivityMain.typeface);
            holder.closeView.setTag(R.id.tag_dev_id, device.getSerial());
            holder.closeView.setTypeface(ActivityMain.typeface);
            holder.iconView.setTypeface(ActivityMain.typeface);
            holder.timerIcon.setTag(R.id.tag_dev_id, device.getSerial());
            byte result = device.getLastResult();
            // Values 1, 2 and 3 pick rising signal icons. Values 0, 100 and 101 show the empty
            // icon, and any other value shows the full icon.
            switch(result){
                case 1:
                    holder.signalIcon.setImageResource(R.drawable.wifi_20); break;
                case 2:
                    holder.signalIcon.setImageResource(R.drawable.wifi_40); break;
                case 3:
                    holder.signalIcon.setImageResource(R.drawable.wifi_80); break;
                case 0:
                    holder.signalIcon.setImageResource(R.drawable.wifi_00); break;
                case 100: case 101:
                    holder.signalIcon.setImageResource(R.drawable.wifi_00); break;
                default:
                    holder.signalIcon.setImageResource(R.drawable.wifi_full); break;
            }
            return v;
        }

        public final class ViewHolder {
            public TextView nameView;
            public TextView openView;
            public TextView closeView;
            public TextView iconView;
            public ImageView signalIcon;
            public ImageView timerIcon;
        }

        /**
         * One listener is shared by the open, close and timer views of every row.
         */
        private View.OnClickListener clickListener = new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // The serial comes from the tapped view's tag. It is matched against the session's
                // listen channels, and a tap with no match sends nothing.
                Integer id = (Integer)v.getTag(R.id.tag_dev_id);
                if(connection == null) return;
                v.playSoundEffect(AudioManager.FX_KEY_CLICK);
                CardRecord2 target = null;
                for(CardRecord2 device : connection.listenChannels){
                    if(device.getSerial() == id){
                        target = device;
                        break;
                    }
                }
                if(target == null) return;
                // Payload: device id, command byte, three zero bytes, then twelve 0x01 bytes
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte zero[] = {0};
                byte one[] = {1};
                outputStream.write(ActivityMain.intToLeBytes(id), 0, 4);
                byte command[] = {1};
                byte command2[] = {2};
                // Open writes command byte 1 and close writes 2, and each sets the device status
                // to the same value before sending. The timer icon opens the settings page and
                // returns before anything is sent, and any other view sends nothing.
                switch(v.getId()){
                    case R.id.tv_open:
                        vibrator.vibrate(150);
                        outputStream.write(command, 0, 1);
                        outputStream.write(zero, 0, 1);
                        outputStream.write(zero, 0, 1);
                        outputStream.write(zero, 0, 1);
                        target.setStatusFromShort((short)1);
                        break;
                    case R.id.tv_close:
                        vibrator.vibrate(150);
                        outputStream.write(command2, 0, 1);
                        outputStream.write(zero, 0, 1);
                        outputStream.write(zero, 0, 1);
                        outputStream.write(zero, 0, 1);
                        target.setStatusFromShort((short)2);
                        break;
                    case R.id.item_icon_time:
                        activity.openSettingsPage(context, activity, 3, 10, 0, 0, target);
                        return;
                    default:
                        return;
                }
                // The payload is 4 id bytes, 1 command byte, 3 zero bytes and these 12 bytes, 20
                // bytes in all.
                for(int i = 0; i < 12; i++)
                    outputStream.write(one, 0, 1);
                // Sent with code 154. The length is taken from a second toByteArray call, which
                // yields the same 20 bytes.
                connection.sendIoCtrlRaw(154, outputStream.toByteArray(), outputStream.toByteArray().length);
            }
        };
    }
}
