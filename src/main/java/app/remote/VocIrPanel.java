/*
 * Lists the fan commands named in a string-array resource for one push channel and sends the
 * chosen command to the device when a row is tapped. The constructor picks the channel whose
 * serial equals remoteId and shows its label as the list title. The adapter shows one command name
 * per position. Each tap builds a ControlBlock holding the channel serial, flags 2 and a two-byte
 * command code derived from the row index.
 */
package app.remote;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.ActivityMain;
import net.zalvelix.plus.DeviceSession;
import net.zalvelix.plus.R;

import protocol.CardRecord2;
import protocol.ControlBlock;

public class VocIrPanel {
    private Context context;
    private ActivityLiveView_v3 liveView;
    private DeviceSession device;
    private ListView listView;
    private TextView titleView;
    /**
     * Channel picked in the constructor. Every send uses its serial as the target id.
     */
    private CardRecord2 selectedEntry;

    public VocIrPanel(Context context, ActivityLiveView_v3 liveView, DeviceSession device,
                      View contentView, int remoteId) {
        this.context = context;
        this.liveView = liveView;
        this.device = device;
        this.selectedEntry = null;

        // The channel is found by serial. If remoteId is 0 or less, or no channel matches,
        // selectedEntry stays null, the title is left unset, and a row tap sends nothing.
        if (remoteId > 0) {
            // If several channels share the serial, the first match wins.
            for (CardRecord2 item : device.pushChannels) {
                if (item.getSerial() == remoteId) {
                    selectedEntry = item;
                    break;
                }
            }
        }

        bindViews(contentView);
    }

    private void bindViews(View contentView) {
        listView = contentView.findViewById(R.id.list_view);
        titleView = contentView.findViewById(R.id.tv_list_name);
        if (titleView != null && selectedEntry != null) {
            titleView.setText(selectedEntry.getLabel());
        }
    }

    /**
     * The returned adapter is not registered anywhere, so the caller must attach it to the list.
     */
    public BaseAdapter createAdapter() {
        return new VocIrCommandAdapter();
    }

    public ListView getListView() {
        return listView;
    }

    private class VocIrCommandAdapter extends BaseAdapter {

        private LayoutInflater inflater = LayoutInflater.from(context);
        /**
         * Loaded on the first getView and kept for the life of the adapter.
         */
        String[] commands = null;

        public VocIrCommandAdapter() {
        }

        @Override
        public int getCount() {
            // The row count is fixed at 37, so the command array must hold at least 37 names for
            // commands[position] to succeed.
            return 37;
        }

        @Override
        public Object getItem(int position) {
            // Items and ids are simply the row positions.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            CommandRowHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.liveview_voc_ir_item2, null);
                holder = new CommandRowHolder();
                holder.nameView = convertView.findViewById(R.id.tv_name);
                holder.iconView = convertView.findViewById(R.id.tv_icon);
                holder.iconView.setTypeface(ActivityMain.typeface);
                holder.rowLayout = convertView.findViewById(R.id.ll_main_item);
                convertView.setTag(holder);
            } else {
                holder = (CommandRowHolder) convertView.getTag();
            }

            // The icon is made visible and then set invisible further down, so every row ends with
            // an invisible icon that still takes up space.
            holder.iconView.setVisibility(View.VISIBLE);
            if (commands == null) {
                commands = context.getResources().getStringArray(R.array.VOC_IR_CMD_FAN_ARRAY);
            }
            holder.nameView.setText(commands[position]);
            convertView.setTag(holder);
            holder.iconView.setVisibility(View.INVISIBLE);
            // The row position is stored in the tag, so the listener reads the command index from
            // the clicked view.
            holder.rowLayout.setTag(Integer.valueOf(position));
            holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When no channel matched, a tap does nothing, not even vibrate.
                    if (selectedEntry == null) {
                        return;
                    }
                    int commandIndex = ((Integer) v.getTag()).intValue();
                    ActivityLiveView_v3.vibrator.vibrate(150L);
                    // Command code is the row index offset by 1431, sent big-endian
                    int keyCode = commandIndex + 1431;

                    ControlBlock payload = new ControlBlock();
                    payload.id = selectedEntry.getSerial();
                    payload.flags = 2;
                    // The writes go straight into the payload's own padding array, which is how
                    // toBytes picks them up.
                    byte[] padding = payload.padding;
                    padding[0] = (byte) ((keyCode >> 8) & 0xFF);
                    padding[1] = (byte) (keyCode & 0xFF);
                    byte[] data = payload.toBytes();
                    // The block is sent with command code 154 on this panel's device session.
                    device.sendIoCtrlRaw(154, data, data.length);
                }
            });

            return convertView;
        }

        /**
         * Holds a row's views in its tag so that recycled rows skip findViewById.
         */
        public final class CommandRowHolder {
            public TextView iconView;
            public TextView nameView;
            public LinearLayout rowLayout;
        }
    }
}
