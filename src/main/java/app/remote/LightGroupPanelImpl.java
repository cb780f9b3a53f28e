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

/**
 * Lists the VOC IR air-conditioner commands of one push channel (LiveViewHost type 1110, row 0 of
 * IrListPanel's VOC list; TV, fan and other are IrTvListView, VocIrPanel and IrOtherListView).
 * Tapping a row sends that command's code to the device as those lists do.
 */
public class LightGroupPanelImpl {
    /**
     * The TV (1385), fan (1431) and other (1468) code blocks follow one another; the AC block is
     * taken to be the codes just below the TV block, one per label.
     */
    private static final int TV_CODE_BASE = 1385;

    private Context context;
    private ActivityLiveView_v3 liveView;
    private DeviceSession device;
    private ListView listView;
    private TextView titleView;
    private CardRecord2 selectedEntry;

    public LightGroupPanelImpl(Context context, ActivityLiveView_v3 liveView, DeviceSession device,
                               View contentView, int remoteId) {
        this.context = context;
        this.liveView = liveView;
        this.device = device;
        this.selectedEntry = null;

        // With remoteId 0 or less, or no matching channel, no entry is selected and rows send nothing.
        if (remoteId > 0 && device != null) {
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
        listView = (ListView) contentView.findViewById(R.id.list_view);
        titleView = (TextView) contentView.findViewById(R.id.tv_list_name);
        if (titleView != null && selectedEntry != null) {
            titleView.setText(selectedEntry.getLabel());
        }
    }

    public BaseAdapter createAdapter() {
        return new AcCommandAdapter();
    }

    public ListView getListView() {
        return listView;
    }

    private class AcCommandAdapter extends BaseAdapter {

        private LayoutInflater inflater = LayoutInflater.from(context);
        private String[] commands = context.getResources().getStringArray(R.array.VOC_IR_CMD_AC_ARRAY);

        @Override
        public int getCount() {
            return commands.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.liveview_voc_ir_item2, null);
                holder = new RowHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                holder.iconView = (TextView) convertView.findViewById(R.id.tv_icon);
                holder.iconView.setTypeface(ActivityMain.typeface);
                holder.rowLayout = (LinearLayout) convertView.findViewById(R.id.ll_main_item);
                convertView.setTag(holder);
            } else {
                holder = (RowHolder) convertView.getTag();
            }
            holder.nameView.setText(commands[position]);
            holder.iconView.setVisibility(View.INVISIBLE);
            holder.rowLayout.setTag(Integer.valueOf(position));
            holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedEntry == null) return;
                    ActivityLiveView_v3.vibrator.vibrate(150L);
                    int keyCode = TV_CODE_BASE - commands.length + ((Integer) v.getTag()).intValue();

                    ControlBlock payload = new ControlBlock();
                    payload.id = selectedEntry.getSerial();
                    payload.flags = 2;
                    // The code goes into the first two padding bytes, high byte first.
                    payload.padding[0] = (byte) ((keyCode >> 8) & 0xFF);
                    payload.padding[1] = (byte) (keyCode & 0xFF);
                    byte[] data = payload.toBytes();
                    device.sendIoCtrlRaw(154, data, data.length);
                }
            });
            return convertView;
        }

        final class RowHolder {
            TextView iconView;
            TextView nameView;
            LinearLayout rowLayout;
        }
    }
}
