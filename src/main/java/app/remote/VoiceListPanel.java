/*
 * Builds the voice-command list panel: it binds the list and title views from a supplied root view
 * and supplies an adapter whose rows are the CardRecord2 entries in the session's pollChannels.
 * When the activity is in view mode 5 with a non-negative scene mode state, only entries whose
 * unsigned index matches are counted; otherwise every entry is a row. Each row shows the entry's
 * label, a signal image chosen from its last result byte, and two tappable icons. Each icon
 * vibrates, looks the entry up by serial in ActivityLiveView_v3.currentDevice2, and opens an edit
 * screen with request code 21. The adapter reads session and activity state on every call rather
 * than caching it.
 */
package app.remote;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.ActivityMain;
import net.zalvelix.plus.DeviceSession;
import net.zalvelix.plus.IPCSettingVoiceEdit4;
import net.zalvelix.plus.IPCSettingVoiceRecogEdit;
import net.zalvelix.plus.R;

import protocol.CardRecord2;

/**
 * 負責顯示「語音指令清單」面板的元件。
 */
public class VoiceListPanel {

    private Context context;
    private ActivityLiveView_v3 activity;
    /**
     * Session whose pollChannels list backs the rows; the adapter reads it directly on each call.
     */
    private DeviceSession voiceState;

    private ListView listView;
    private TextView titleView;

    public VoiceListPanel(Context context, ActivityLiveView_v3 activity, DeviceSession voiceState, View root) {
        this.context = context;
        this.activity = activity;
        this.voiceState = voiceState;
        bindViews(root);
    }

    /**
     * The title is set only when the layout contains that view, so a root without it is tolerated;
     * listView is stored as found.
     */
    private void bindViews(View root) {
        listView = root.findViewById(R.id.list_view);
        titleView = root.findViewById(R.id.tv_list_name);
        if (titleView != null) {
            titleView.setText(context.getText(R.string.fsk_vocreg_list));
        }
    }

    /**
     * 建立語音清單的 Adapter。
     */
    public BaseAdapter createAdapter() {
        return new VoiceListAdapter();
    }

    /**
     * Null if the root passed to the constructor has no view with this id.
     */
    public ListView getListView() {
        return listView;
    }

    private class VoiceListAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public VoiceListAdapter() {
            inflater = LayoutInflater.from(context);
        }

        /**
         * With scene mode state 2 and entries of index 2, 5, 2, the count is 2; with state -1 or
         * another view mode it is 3.
         */
        @Override
        public int getCount() {
            if (activity.getViewMode() == 5
                    && activity.getSceneModeState() >= 0) {
                int count = 0;
                for (CardRecord2 card : voiceState.pollChannels) {
                    if (card.getIndexUnsigned() == activity.getSceneModeState()) {
                        count++;
                    }
                }
                return count;
            } else {
                return voiceState.pollChannels.size();
            }
        }

        @Override
        public Object getItem(int position) {
            // Whenever no current device is selected, every position yields null.
            if (ActivityLiveView_v3.currentDevice2 == null)
                return null;

            // Position counts only matching entries, compared with selectedIndex2: with indexes 2,
            // 5, 2 and selectedIndex2 2, position 1 returns the third entry. It returns null if
            // there are fewer matches than position plus one.
            if (activity.getViewMode() == 5
                    && activity.getSceneModeState() >= 0) {
                int count = 0;
                for (CardRecord2 card : voiceState.pollChannels) {
                    if (card.getIndexUnsigned() == ActivityLiveView_v3.selectedIndex2) {
                        if (count == position)
                            return card;
                        else
                            count++;
                    }
                }
                return null;
            } else {
                // Unfiltered mode maps the position straight to the list index.
                return voiceState.pollChannels.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they change whenever entries are added or removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row brings its ViewHolder as its tag, so child lookups run only when a
            // row is first inflated.
            ViewHolder holder = null;
            CardRecord2 item = (CardRecord2) getItem(position);

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.liveview_ctrl_voice_item, null);
                holder = new ViewHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
                holder.typeIcon = (TextView) convertView.findViewById(R.id.tv_icon);
                // The type and setting icons are TextViews drawn with the app's shared icon
                // typeface.
                holder.typeIcon.setTypeface(ActivityMain.typeface);
                holder.settingIcon = (TextView) convertView.findViewById(R.id.item_icon_setting);
                holder.settingIcon.setTypeface(ActivityMain.typeface);
                holder.signalIcon = (ImageView) convertView.findViewById(R.id.item_icon_signal);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            convertView.getLayoutParams();
            holder.nameText.setText(item.getLabel());
            convertView.setTag(holder);

            // Values 0 to 3 pick rising signal images. 100 and 101 show the empty image, as 0
            // does. Any other value, including negatives from the signed byte, shows the full
            // image.
            byte attribute = item.getLastResult();
            switch (attribute) {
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
                default:
                    if (attribute == 100 || attribute == 101) {
                        holder.signalIcon.setImageResource(R.drawable.wifi_00);
                    } else {
                        holder.signalIcon.setImageResource(R.drawable.wifi_full);
                    }
                    break;
            }

            // Card type 37 shows the setting icon and hides the signal; other types only make the
            // signal icon visible.
            if (item.getCardTypeUnsigned() == 37) {
                holder.settingIcon.setVisibility(View.VISIBLE);
                holder.signalIcon.setVisibility(View.INVISIBLE);
            } else {
                holder.signalIcon.setVisibility(View.VISIBLE);
            }

            // The serial goes on the tag so the handler reads it at click time from whichever
            // entry was last bound to this row.
            holder.typeIcon.setTag(item.getSerial());
            holder.typeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int device_id = (Integer) v.getTag();
                    ActivityLiveView_v3.vibrator.vibrate(150L);
                    // The lookup uses the static current device, not voiceState; the click does
                    // nothing if there is no device or no entry with this serial.
                    DeviceSession currentDevice2 = ActivityLiveView_v3.currentDevice2;
                    if (currentDevice2 == null)
                        return;
                    CardRecord2 card = null;
                    for (CardRecord2 r : currentDevice2.pollChannels) {
                        if (r.getSerial() == device_id) {
                            card = r;
                            break;
                        }
                    }
                    if (card == null)
                        return;

                    // Opens the voice recognition editor with the serial as intent_device_id. The
                    // cast below requires context to be an ActivityLiveView_v3.
                    Intent intent = new Intent(context,
                            IPCSettingVoiceRecogEdit.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("intent_device_id", device_id);
                    ((ActivityLiveView_v3) context).startActivityForResult(intent, 21);
                }
            });

            // This mirrors the type icon handler but opens IPCSettingVoiceEdit4, with the same
            // extra, flags and request code.
            holder.settingIcon.setTag(item.getSerial());
            holder.settingIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int device_id = (Integer) v.getTag();
                    ActivityLiveView_v3.vibrator.vibrate(150L);

                    DeviceSession currentDevice2 = ActivityLiveView_v3.currentDevice2;
                    if (currentDevice2 == null)
                        return;
                    CardRecord2 card = null;
                    for (CardRecord2 r : currentDevice2.pollChannels) {
                        if (r.getSerial() == device_id) {
                            card = r;
                            break;
                        }
                    }
                    if (card == null)
                        return;

                    Intent intent = new Intent(context,
                            IPCSettingVoiceEdit4.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("intent_device_id", device_id);
                    ((ActivityLiveView_v3) context).startActivityForResult(intent, 21);
                }
            });

            return convertView;
        }

        /**
         * Per-row cache of child views, stored as the row's tag.
         */
        public final class ViewHolder {
            public TextView nameText;
            public TextView typeIcon;
            public TextView settingIcon;
            public ImageView signalIcon;
        }

    }

}
