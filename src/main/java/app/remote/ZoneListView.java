/*
 * Shows a list of zones taken from session.pendingScenes, keeping only those whose protocol value
 * equals the adapter's zone type, 122 or 124. createAdapter builds the adapter and registers it
 * with the live view. The adapter re-reads pendingScenes on every count, item and row call, so
 * rows follow the list's current contents. Row checkboxes write the new flag into the matching
 * CardState and send it as a FlaggedRecord through sendIoCtrlRaw with 0x010C. The scene and type
 * icons open settings pages for that zone.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.DeviceSession;
import net.zalvelix.plus.R;

import protocol.CardState;
import protocol.FlaggedRecord;

public class ZoneListView {

    private Context context;
    private DeviceSession session;
    private Typeface typeface;

    private ActivityLiveView_v3 liveView;

    /**
     * Looked up once in bindViews; createAdapter does not attach its adapter to this view.
     */
    private ListView listView;
    private TextView nameView;

    public ZoneListView(Context context, ActivityLiveView_v3 liveView, DeviceSession session, View convertView, String title, Typeface font){
        this.context = context;
        this.session = session;
        this.typeface = font;
        this.liveView = liveView;

        bindViews(convertView, title);
    }

    /**
     * The title view may be absent from the layout, so it is set only when found; the list view
     * gets no such check.
     */
    private void bindViews(View convertView, String title){

        listView = (ListView) convertView.findViewById(R.id.list_view);
        nameView = (TextView) convertView.findViewById(R.id.tv_list_name);
        if(nameView != null)
            nameView.setText(title);
    }

    /**
     * Each call builds a new adapter and hands it to the live view through setAdapter6 before
     * returning it.
     */
    public BaseAdapter createAdapter(int zoneType){

        ZoneAdapter listAdapter = new ZoneAdapter(zoneType);

        this.liveView.setAdapter6(listAdapter);

        return listAdapter;
    }

    public ListView getListView(){
        return listView;
    }

    private class ZoneAdapter extends BaseAdapter {
        private LayoutInflater myInflater = null;

        /**
         * Shared by the scene and icon listeners of every row; each click clears it before
         * searching, so it never keeps a zone from an earlier click.
         */
        private CardState selectedZone = null;
        private int selectedPos = -1;

        private String[] names = null;
        private int zoneType;

        public ZoneAdapter(int type) {
            zoneType = type;
            this.myInflater = LayoutInflater.from(context);
        }

        /**
         * Only zone types 122 and 124 have a branch, so any other type gives a count of 0 and an
         * empty list.
         */
        public int getCount() {
            if(session == null)
                return 0;

            int count = 0;
            for(CardState item : session.pendingScenes){
                if(zoneType == 122){
                    if(item.getProtocol() == 122)
                        count++;
                }
                else if(zoneType == 124){
                    if(item.getProtocol() == 124)
                        count++;
                }
            }

            return count;
        }

        /**
         * Positions count only zones of the adapter's protocol. For example, with protocols [124,
         * 122, 122] and zone type 122, position 0 returns the second element and position 1 the
         * third.
         */
        public Object getItem(int position) {
            if(session == null)
                return null;

            int i = 0;
            for(CardState item : session.pendingScenes){
                if(zoneType == 122){
                    if(item.getProtocol() == 122){
                        if(position == i)
                            return item;
                        else
                            i++;
                    }
                }
                else{
                    if(zoneType == 124){
                        if(item.getProtocol() == 124){
                            if(position == i)
                                return item;
                            else
                                i++;
                        }
                    }
                }
            }

            // Returned for positions at or past the filtered count, and for zone types other than
            // 122 and 124.
            return null;
        }

        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public View getView(int position, View convertView, ViewGroup parent) {

            final ZoneViewHolder holder;
            // position must be below getCount(), because the item is dereferenced below with no
            // null check.
            CardState item = (CardState) getItem(position);


            // A new row is inflated and its child views cached in a holder; a recycled row reuses
            // the holder in its tag, so every field below is set again on each bind.
            if (convertView == null) {
                convertView = myInflater.inflate(R.layout.lv_alarm_item_v4, null);

                holder = new ZoneViewHolder();

                holder.icon = (TextView)convertView.findViewById(R.id.item_icon);
                holder.icon.setTypeface(typeface);

                holder.nameText = (TextView) convertView.findViewById(R.id.item_name);

                holder.signalIcon = (ImageView)convertView.findViewById(R.id.item_icon_signal);

                holder.powerText = (TextView)convertView.findViewById(R.id.item_icon_power);
                holder.powerText.setTypeface(typeface);

                holder.sceneText = (TextView)convertView.findViewById(R.id.item_icon_scene);
                holder.sceneText.setTypeface(typeface);

                holder.armCheck = (CheckBox)convertView.findViewById(R.id.item_check_arm);
                holder.audioCheck = (CheckBox)convertView.findViewById(R.id.item_check_audio);

                convertView.setTag(holder);
            } else {
                holder = (ZoneViewHolder) convertView.getTag();
            }

            RelativeLayout rl2nd = (RelativeLayout)convertView.findViewById(R.id.rl_2nd);

            String name = item.getName();
            // The zone's mode number is used as its zone number in the label; a zone named Kitchen
            // with mode 3 shows as Kitchen [ plus the label text, 3 and ].
            name += " [" + context.getString(R.string.txt_zone_label) + item.getMode() + "]";

            holder.nameText.setText(name);

            // getItem only yields protocols 122 and 124, so these two cases give every row its
            // icon.
            switch(item.getProtocol()){
                case 122:
                    holder.icon.setText(context.getString(R.string.ifont_health_baby_s));
                    break;
                case 124:
                    holder.icon.setText(context.getString(R.string.ifont_health_cry_detect));
                    break;
            }

            holder.powerText.setVisibility(View.GONE);

            holder.armCheck.setEnabled(true);
            // Arm is checked for any nonzero flagS, while audio is checked only when defaultOne is
            // exactly 1.
            holder.armCheck.setChecked(item.flagS == 0 ? false : true);
            holder.audioCheck.setChecked(item.defaultOne == 1 ? true : false);

            // Tags hold the zone's mode, which the listeners use to find the zone again in
            // pendingScenes when clicked.
            holder.armCheck.setTag(item.getMode());
            holder.audioCheck.setTag(item.getMode());

            // signal strength icon
            switch(item.prefixA){
                case 0x00:
                    holder.signalIcon.setImageResource(R.drawable.wifi_00);
                    break;
                case 0x01:
                    holder.signalIcon.setImageResource(R.drawable.wifi_20);
                    break;
                case 0x02:
                    holder.signalIcon.setImageResource(R.drawable.wifi_40);
                    break;
                case 0x03:
                    holder.signalIcon.setImageResource(R.drawable.wifi_80);
                    break;
                case 0x64:
                case 0x65:
                    holder.signalIcon.setImageResource(R.drawable.wifi_00);
                    break;
                default:
                    holder.signalIcon.setImageResource(R.drawable.wifi_full);
                    break;
            }

            // Listeners are replaced on every bind, so a recycled row's listener always reads the
            // tag of the zone now shown.
            holder.armCheck.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    // A CheckBox has already toggled when onClick runs, so isChecked() below is
                    // the new state.
                    int p = (Integer) cb.getTag();

                    if(session == null)
                        return;

                    // Only the first zone with this mode is updated and sent. If none matches,
                    // nothing is sent, but the box stays toggled on screen.
                    for(CardState item : session.pendingScenes){
                        if(item.getMode() != p)
                            continue;

                        item.flagS = (cb.isChecked() ? (byte)0x01 : (byte)0x00);

                        //send to server
                        FlaggedRecord data = new FlaggedRecord();
                        data.id = item.getMode();
                        // flags 0 carries the arm state here, and flags 1 carries the audio state
                        // in the audio listener; kind holds the new 0 or 1 value.
                        data.flags = 0;
                        data.kind = item.flagS;
                        Log.i("ListAdapter_BabyNurse", "item_arm_state zoneId " + p + " arm " + data.kind);
                        byte[] rawData = data.toBytes();
                        session.sendIoCtrlRaw( 0x010C, rawData, rawData.length );

                        return;
                    }
                }
            });

            holder.audioCheck.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    int p = (Integer) cb.getTag();

                    if (session == null)
                        return;

                    for(CardState item : session.pendingScenes){
                        if(item.getMode() != p)
                            continue;

                        item.defaultOne = (cb.isChecked() ? (byte)0x01 : (byte)0x00);

                        FlaggedRecord data = new FlaggedRecord();
                        data.id = item.getMode();
                        data.flags = 1;
                        data.kind = item.defaultOne;
                        Log.i("ListAdapter_BabyNurse", "item_arm_sound zoneId " + p + " sound " + data.kind);
                        byte[] rawData = data.toBytes();
                        session.sendIoCtrlRaw( 0x010C, rawData, rawData.length );

                        return;
                    }
                }
            });

            holder.sceneText.setTag(item.getMode());

            // Page values not listed here leave the text unchanged, so a recycled row keeps the
            // icon from the zone it showed before.
            switch(item.getPage()){
                case 0:
                    holder.sceneText.setText(R.string.ifont_lv_sce_cust1);
                    break;
                case 1:
                    holder.sceneText.setText(R.string.ifont_lv_sce_cust5);
                    break;
                case 3:
                    holder.sceneText.setText(R.string.ifont_lv_alarm_arm_out);
                    break;
                case 4:
                    holder.sceneText.setText(R.string.ifont_lv_alarm_disarm);
                    break;
                case 7:
                    holder.sceneText.setText(R.string.ifont_lv_sce_cust2);
                    break;
                case 8:
                    holder.sceneText.setText(R.string.ifont_lv_sce_cust3);
                    break;
                case 9:
                    holder.sceneText.setText(R.string.ifont_lv_sce_cust4);
                    break;
                case 10:
                    holder.sceneText.setText(R.string.ifont_lv_sce_allon);
                    break;
                case 11:
                    holder.sceneText.setText(R.string.ifont_lv_sce_alloff);
                    break;
                case 254:
                    holder.sceneText.setText(R.string.ifont_lv_sce_cust6);
                    break;
                case 255:
                    holder.sceneText.setText(R.string.ifont_lv_sce_unset);
                    break;
            }

            holder.sceneText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int p = (Integer) v.getTag();
                    selectedZone = null;

                    if(session == null)
                        return;

                    for(CardState item : session.pendingScenes){
                        if(item.getMode() == p){
                            selectedZone = item;

                            Log.i("ListAdapter_BabyNurse", "item_icon_scene zoneId " + p);
                            break;
                        }
                    }

                    if(selectedZone == null) return;

                    // The scene icon opens the settings page with arguments 1 and 2 around the
                    // zone's mode, while the type icon below passes 4 and 0.
                    liveView.openSettingsPage(context, liveView, 1, selectedZone.getMode(), 2, 0, null);
                }
            });

            holder.icon.setTag(item.getMode());
            holder.icon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int p = (Integer) v.getTag();
                    selectedZone = null;

                    if (session == null)
                        return;

                    for(CardState item : session.pendingScenes){
                        if(item.getMode() == p){
                            selectedZone = item;

                            Log.i("ListAdapter_BabyNurse", "item_icon zoneId " + p);
                            break;
                        }
                    }

                    if(selectedZone == null) return;

                    liveView.openSettingsPage(context, liveView, 4, selectedZone.getMode(), 0, 0, null);
                }
            });

            return convertView;
        }

        /**
         * Caches a row's child views so a recycled row skips the findViewById calls; it is stored
         * as the row view's tag.
         */
        public final class ZoneViewHolder {
            public TextView icon;
            public TextView nameText;
            public CheckBox armCheck;
            public CheckBox audioCheck;
            public TextView powerText;
            public TextView sceneText;
            public ImageView signalIcon;
        }
    }
}
