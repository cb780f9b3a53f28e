/*
 * Builds the list of appliance categories shown in the live view and turns a tap on a row into an
 * action on the activity. The constructor looks up the optional target device by serial in the
 * session's push channels and fills in the title. createAdapter then supplies rows whose count,
 * labels and icons depend on whether that device was found. Without a device there are four rows;
 * their icons light up when matching session lists are non-empty, and taps add an event by
 * category. With a device there are five always-lit rows: the last opens an editing screen and the
 * others add an alarm event.
 */
package app.remote;

import android.content.Context;
import android.content.Intent;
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
import net.zalvelix.plus.IPCSettingSwitchEdit2;
import net.zalvelix.plus.R;

import protocol.CardRecord2;
import protocol.WindowRecord;

/**
 * IR 遥控列表相关逻辑
 */
public class IrListPanel {

    private Context context;
    private ActivityLiveView_v3 activity;
    private DeviceSession client;
    private CardRecord2 device;
    private ListView listView;
    private TextView nameView;

    /**
     * A serial of zero or less skips the lookup, and a serial with no matching push channel also
     * leaves device null; both cases fall back to the four-row generic list.
     */
    public IrListPanel(Context context, ActivityLiveView_v3 activity, DeviceSession client, View rootView, int deviceSerial) {
        this.context = context;
        this.activity = activity;
        this.client = client;
        this.device = null;
        if (deviceSerial > 0) {
            // Takes the first push channel whose serial matches; any later channel with the same
            // serial is ignored.
            for (CardRecord2 item : client.pushChannels) {
                if (item.getSerial() == deviceSerial) {
                    device = item;
                    break;
                }
            }
        }
        bindViews(rootView);
    }

    /**
     * Called from the constructor after the device lookup, because the title text depends on
     * whether a device was found.
     */
    private void bindViews(View rootView) {
        listView = (ListView) rootView.findViewById(R.id.list_view);
        nameView = (TextView) rootView.findViewById(R.id.tv_list_name);
        if (nameView != null) {
            // With a device, the title is its label followed by the remote list text; otherwise
            // only the generic list text is shown.
            nameView.setText(device == null ? context.getText(R.string.fsk_vochost_ir_list) : device.getLabel() + context.getText(R.string.fsk_vochost_remote_ir_list));
        }
    }

    /**
     * Each call returns a new adapter, and every such adapter reads the same device, context and
     * session held by this panel.
     */
    public BaseAdapter createAdapter() {
        return new IrListAdapter();
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Rows are identified by position only. getItem and getItemId both return the position, and
     * the click handler relies on the position stored in the row's tag.
     */
    private class IrListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        /**
         * These string arrays are loaded on the first getView and then reused. They must hold at
         * least four and five entries respectively, because rows index them directly by position.
         */
        String[] videoTypes = null;
        String[] vocTypes = null;

        public IrListAdapter() {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The row count must match the branches in getView and the click handler: four generic
            // categories without a device, five device actions with one.
            if (device == null) {
                return 4;
            } else {
                return 5;
            }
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
            ViewHolder holder = null;
            // Standard view recycling: a new row inflates the layout and caches its child views in
            // a holder stored as the tag, while a recycled row reuses that holder.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.liveview_voc_ir_item2, null);
                holder = new ViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.tv_name);
                holder.iconView = (TextView) convertView.findViewById(R.id.tv_icon);
                holder.iconView.setTypeface(ActivityMain.typeface);
                holder.container = (LinearLayout) convertView.findViewById(R.id.ll_main_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Visibility is reset on every bind because a recycled row keeps whatever state it had
            // before.
            holder.iconView.setVisibility(View.VISIBLE);

            if (videoTypes == null) {
                videoTypes = context.getResources().getStringArray(R.array.ELECTRIC_TYPE_LIST_TRAIN2);
            }
            if (vocTypes == null) {
                vocTypes = context.getResources().getStringArray(R.array.VOC_IR_TYPE_LIST);
            }
            if (device == null) {
                // Guards against a position past the row count; getCount keeps positions below
                // these limits.
                if (position >= 4) {
                    return null;
                }
                holder.label.setText(videoTypes[position]);
            } else {
                if (position >= 5) {
                    return null;
                }
                holder.label.setText(vocTypes[position]);
            }
            convertView.setTag(holder);
            if (device == null) {
                // Generic list: positions 0 to 3 show the ac, tv, iptv and fan icons. Each icon is
                // drawn in the selected colour when the session has something in its matching
                // list, and in the normal colour otherwise.
                switch (position) {
                    case 0:
                        holder.iconView.setText(context.getResources().getString(R.string.ifont_lv_appl_ac));
                        // In this branch the highlight depends only on the session lists. Row 0
                        // lights up when either cacheChannels or queuedChannels is non-empty; for
                        // example, one queued entry with an empty cache still selects it.
                        boolean isAc = false;
                        if (device != null) {
                            for (WindowRecord eventItem : device.events) {
                                if (eventItem.first == 200) {
                                    isAc = true;
                                    break;
                                }
                            }
                        } else if (client.cacheChannels.size() != 0 || client.queuedChannels.size() != 0) {
                            isAc = true;
                        }
                        if (isAc) {
                            holder.iconView.setTextColor(context.getResources().getColor(R.color.lv_ctrl_selected_color));
                        } else {
                            holder.iconView.setTextColor(context.getResources().getColor(R.color.lv_ptz_btn_color));
                        }
                        break;
                    case 1:
                        holder.iconView.setText(context.getResources().getString(R.string.ifont_lv_appl_tv));
                        // Row 1 follows the failedChannels list alone.
                        boolean isTv = false;
                        if (device != null) {
                            for (WindowRecord eventItem : device.events) {
                                if (eventItem.first == 201) {
                                    isTv = true;
                                    break;
                                }
                            }
                        } else if (client.failedChannels.size() != 0) {
                            isTv = true;
                        }
                        if (isTv) {
                            holder.iconView.setTextColor(context.getResources().getColor(R.color.lv_ctrl_selected_color));
                        } else {
                            holder.iconView.setTextColor(context.getResources().getColor(R.color.lv_ptz_btn_color));
                        }
                        break;
                    case 2:
                        holder.iconView.setText(context.getResources().getString(R.string.ifont_lv_appl_iptv));
                        // Row 2 follows the doneChannels list alone.
                        boolean isIsTv = false;
                        if (device != null) {
                            for (WindowRecord eventItem : device.events) {
                                if (eventItem.first == 202) {
                                    isIsTv = true;
                                    break;
                                }
                            }
                        } else if (client.doneChannels.size() != 0) {
                            isIsTv = true;
                        }
                        if (isIsTv) {
                            holder.iconView.setTextColor(context.getResources().getColor(R.color.lv_ctrl_selected_color));
                        } else {
                            holder.iconView.setTextColor(context.getResources().getColor(R.color.lv_ptz_btn_color));
                        }
                        break;
                    case 3:
                        holder.iconView.setText(context.getResources().getString(R.string.ifont_lv_appl_fan));
                        // Row 3 follows the readyChannels list alone.
                        boolean isFan = false;
                        if (device != null) {
                            for (WindowRecord eventItem : device.events) {
                                if (eventItem.first == 205) {
                                    isFan = true;
                                    break;
                                }
                            }
                        } else if (client.readyChannels.size() != 0) {
                            isFan = true;
                        }
                        if (isFan) {
                            holder.iconView.setTextColor(context.getResources().getColor(R.color.lv_ctrl_selected_color));
                        } else {
                            holder.iconView.setTextColor(context.getResources().getColor(R.color.lv_ptz_btn_color));
                        }
                        break;
                }
            } else {
                // Device list: all five rows are always drawn in the selected colour, so only the
                // icon changes. Positions 0 to 4 use the ac, tv, fan, other-type and ir-remote
                // icons.
                switch (position) {
                    case 0:
                        holder.iconView.setText(context.getResources().getString(R.string.ifont_lv_appl_ac));
                        holder.iconView.setTextColor(context.getResources().getColor(R.color.lv_ctrl_selected_color));
                        break;
                    case 1:
                        holder.iconView.setText(context.getResources().getString(R.string.ifont_lv_appl_tv));
                        holder.iconView.setTextColor(context.getResources().getColor(R.color.lv_ctrl_selected_color));
                        break;
                    case 2:
                        holder.iconView.setText(context.getResources().getString(R.string.ifont_lv_appl_fan));
                        holder.iconView.setTextColor(context.getResources().getColor(R.color.lv_ctrl_selected_color));
                        break;
                    case 3:
                        holder.iconView.setText(context.getResources().getString(R.string.ifont_other_type));
                        holder.iconView.setTextColor(context.getResources().getColor(R.color.lv_ctrl_selected_color));
                        break;
                    case 4:
                        holder.iconView.setText(context.getResources().getString(R.string.ifont_lv_ir_remote));
                        holder.iconView.setTextColor(context.getResources().getColor(R.color.lv_ctrl_selected_color));
                        break;
                }
            }
            // The position is stored on the container so the click logic can tell which row was
            // tapped. A new listener is attached on every bind, replacing the one left from the
            // row's previous position.
            holder.container.setTag(position);
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = (Integer) v.getTag();
                    int type = id;
                    // Vibrates for 150 ms through the activity's static vibrator before acting on
                    // the tap.
                    ActivityLiveView_v3.vibrator.vibrate(150);
                    // Without a device, a tap on rows 0 to 3 passes the row number as the category
                    // to addEventByCategory, together with the null device.
                    if (device == null) {
                        if (type < 4) {
                            activity.addEventByCategory(type, device);
                        }
                    } else {
                        // With a device, row 4 opens the switch edit screen with the device as an
                        // extra and request code 29, so the result returns to the activity through
                        // onActivityResult. Rows 0 to 3 add an alarm event of that type for the
                        // device.
                        if (type == 4) {
                            Intent intentIrList = new Intent(context, IPCSettingSwitchEdit2.class);
                            intentIrList.putExtra("intent_smartdevice_object", device);
                            activity.startActivityForResult(intentIrList, 29);
                        } else if (type < 5) {
                            activity.addAlarmEvent(type, device);
                        }
                    }
                }
            });
            return convertView;
        }

        /**
         * Holds the child views of one inflated row, so recycled rows skip repeated findViewById
         * calls.
         */
        public final class ViewHolder {
            public TextView label;
            public TextView iconView;
            public LinearLayout container;
        }
    }
}
