/*
 * Drives a list of sound devices on the live view. The adapter reads the scene items of the static
 * ActivityLiveView_v3.currentDevice2, keeps only those whose protocol is 34, and shows each with
 * its name, a signal icon and a check box. Volume buttons send a RecordBlock through
 * currentDevice2. The check box updates the matching item in the session's scene items and sends a
 * FlaggedRecord through the session. The icon opens the settings page, and each row finds its item
 * again by the mode stored in the tapped view's tag.
 */
package app.remote;

import android.content.Context;
import android.graphics.Typeface;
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
import protocol.RecordBlock;

public class SoundListView {
    private ActivityLiveView_v3 liveView;
    private Context context;
    private DeviceSession session;
    private ListView listView;
    private String[] titles;
    private TextView tvTitle;
    private Typeface typeface;

    public SoundListView(ActivityLiveView_v3 liveView, Context context, DeviceSession session, View root, Typeface typeface) {
        this.liveView = liveView;
        this.context = context;
        this.session = session;
        this.typeface = typeface;
        titles = context.getResources().getStringArray(R.array.ENUM_ALARM_DEVICE_TYPE_LIST);

        bindViews(root);
    }

    private void bindViews(View root) {

        listView = (ListView) root.findViewById(R.id.list_view);
        tvTitle = (TextView) root.findViewById(R.id.tv_list_name);
        // The title is entry 10 of the string array loaded in the constructor, so the array must
        // hold at least eleven entries; a layout without tv_list_name leaves the title unset.
        if (tvTitle != null)
            tvTitle.setText(titles[10]);
    }

    /**
     * Each call builds a fresh adapter with its own volume and selection state.
     */
    public BaseAdapter createAdapter() {
        return new SoundAdapter();
    }


    public ListView getListView() {
        return listView;
    }

    private class SoundAdapter extends BaseAdapter {
        /**
         * Set by the icon and volume listeners to the item whose mode matches the tapped view's
         * tag, and reset to null at the start of each of those taps.
         */
        private CardState selectedItem = null;
        /**
         * Last volume sent. It is shared by every row of this adapter rather than kept per item,
         * starts at 3, and stays within 0 to 7.
         */
        private int volume = 3;
        private int pendingId = -1;
        private LayoutInflater inflater;

        public SoundAdapter() {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {

            // With no current device the list is empty, and getItem then returns null for any
            // position.
            if (ActivityLiveView_v3.currentDevice2 == null) return 0;

            int count = 0;
            // Counts only protocol-34 items; for protocols 34, 5, 34 the count is 2.
            for (CardState item : ActivityLiveView_v3.currentDevice2.sceneItems) {
                if (item.getProtocol() == 34)
                    count++;
            }
            return count;
        }

        @Override
        public Object getItem(int position) {

            if (ActivityLiveView_v3.currentDevice2 == null) return null;

            // Walks the same filter as getCount, so position n is the n-th protocol-34 item: with
            // protocols 34, 5, 34, position 1 skips the 5 and returns the third item. A position
            // at or past the count returns null.
            int count = 0;
            for (CardState item : ActivityLiveView_v3.currentDevice2.sceneItems) {
                if (item.getProtocol() == 34) {
                    if (position == count)
                        return item;
                    else
                        count++;
                }
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so rows are not told apart by id.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // The position must be below getCount, since the item is used below without a null
            // check.
            CardState item = (CardState) getItem(position);

            ViewHolder holder = null;

            if (view == null) {
                // Inflated with no parent. The holder then caches the child views in the tag, so a
                // recycled row skips the lookups.
                view = inflater.inflate(R.layout.lv_sound_item_v2, null);
                holder = new ViewHolder();
                holder.iconView = view.findViewById(R.id.item_icon);
                holder.iconView.setTypeface(typeface);
                holder.nameView = view.findViewById(R.id.item_name);
                holder.signalView = view.findViewById(R.id.item_icon_signal);
                holder.audioCheck = view.findViewById(R.id.item_check_audio);
                holder.volumeIncView = view.findViewById(R.id.item_volume_inc);
                holder.volumeIncView.setTypeface(typeface);
                holder.volumeDecView = view.findViewById(R.id.item_volume_dec);
                holder.volumeDecView.setTypeface(typeface);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            String name = item.getName();


            holder.nameView.setText(name);
            holder.audioCheck.setChecked(item.defaultOne == 1);
            holder.signalView.setVisibility(View.VISIBLE);
            // prefixA picks the signal icon: 0 to 3 choose wifi_00, wifi_20, wifi_40 and wifi_80,
            // 100 and 101 reuse wifi_00, and any other value shows wifi_full.
            switch (item.prefixA) {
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

            // Listeners are replaced on each bind and the mode is kept in the tag, so a recycled
            // row acts on its new item rather than on the one it was inflated for.
            holder.volumeIncView.setTag(Integer.valueOf(item.getMode()));
            holder.volumeIncView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedItem = null;
                    int mode = (Integer) v.getTag();
                    ActivityLiveView_v3.vibrator.vibrate(150);

                    if (ActivityLiveView_v3.currentDevice2 == null) return;

                    // The first scene item with a matching mode wins; this loop scans all items,
                    // not only protocol-34 ones.
                    for (CardState item : ActivityLiveView_v3.currentDevice2.sceneItems)
                        if (item.getMode() == mode) {
                            selectedItem = item;
                            break;
                        }

                    if (selectedItem == null) return;

                    RecordBlock recordBlock = new RecordBlock();
                    // The item's mode goes into count, with fixed type, status and mode values
                    // around it.
                    recordBlock.count = selectedItem.getMode();
                    recordBlock.type = 1;
                    recordBlock.status = 32;
                    recordBlock.mode = 1;

                    byte[] array = new byte[1];
                    // Raises the shared volume by one, up to 7: from 3 the first tap sends 4, and
                    // at 7 a tap resends 7.
                    volume = volume < 7 ? volume + 1 : volume;
                    array[0] = (byte) (volume);
                    Log.i("Adapter_SoundGenerator", "item_vol_inc value" + volume);
                    recordBlock.setReserved(array);
                    byte[] bytes = recordBlock.toBytes();
                    // Sent through currentDevice2 with command 154, not through the session field.
                    ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(154, bytes, bytes.length);

                }
            });

            holder.volumeDecView.setTag(Integer.valueOf(item.getMode()));
            holder.volumeDecView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedItem = null;
                    int mode = (Integer) v.getTag();
                    ActivityLiveView_v3.vibrator.vibrate(150);

                    if (ActivityLiveView_v3.currentDevice2 == null) return;

                    for (CardState item : ActivityLiveView_v3.currentDevice2.sceneItems)
                        if (item.getMode() == mode) {
                            selectedItem = item;
                            break;
                        }

                    if (selectedItem == null) return;

                    RecordBlock recordBlock = new RecordBlock();
                    recordBlock.count = selectedItem.getMode();
                    recordBlock.type = 1;
                    recordBlock.status = 32;
                    recordBlock.mode = 1;

                    byte[] array = new byte[1];
                    // Lowers the shared volume by one, down to 0: from 3 the first tap sends 2,
                    // and at 0 a tap resends 0.
                    volume = volume > 0 ? volume - 1 : volume;
                    array[0] = (byte) (volume);
                    Log.i("Adapter_SoundGenerator", "item_vol_dec value" + volume);
                    recordBlock.setReserved(array);
                    byte[] bytes = recordBlock.toBytes();
                    ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(154, bytes, bytes.length);
                }
            });

            holder.iconView.setTag(Integer.valueOf(item.getMode()));
            holder.iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int mode = (Integer) v.getTag();
                    selectedItem = null;
                    ActivityLiveView_v3.vibrator.vibrate(150);

                    if (ActivityLiveView_v3.currentDevice2 == null) return;

                    for (CardState item : ActivityLiveView_v3.currentDevice2.sceneItems)
                        if (item.getMode() == mode) {
                            selectedItem = item;
                            break;
                        }

                    if (selectedItem == null)
                        return;

                    // Opens the settings page for the selected item's mode; the other arguments
                    // are fixed values.
                    liveView.openSettingsPage(context, liveView, 2, selectedItem.getMode(), 0, 0, null);
                }
            });

            holder.audioCheck.setTag(Integer.valueOf(item.getMode()));
            holder.audioCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox _v = (CheckBox) v;
                    int mode = (Integer) _v.getTag();

                    // This listener works on the session's scene items, not on currentDevice2, and
                    // does nothing without a session.
                    if (session == null) return;

                    for (CardState item : session.sceneItems) {
                        if (item.getMode() != mode) continue;
                        // Stores the new checked state on the item before building the record, so
                        // the record carries the same byte as the item.
                        item.defaultOne = _v.isChecked() ? (byte) 1 : (byte) 0;

                        FlaggedRecord flaggedRecord = new FlaggedRecord();
                        flaggedRecord.id = item.getMode();
                        flaggedRecord.flags = 1;
                        flaggedRecord.kind = item.defaultOne;
                        byte[] array = flaggedRecord.toBytes();

                        // Only the first item with a matching mode is updated and sent, under
                        // command 268.
                        session.sendIoCtrlRaw(268, array, array.length);
                        break;
                    }
                }
            });
            return view;
        }

        public final class ViewHolder {
            public TextView iconView;
            public TextView nameView;
            public ImageView signalView;
            public CheckBox audioCheck;
            public TextView volumeIncView;
            public TextView volumeDecView;
        }
    }
}
