/*
 * Backs a list of alarm rows, each a name plus two check boxes tied to the current device's
 * pending scenes. getView inflates or recycles a row, attaches fresh click listeners that capture
 * the row's position, then sets the boxes from that scene's level and phase. A click writes 1 or 0
 * into the scene, serializes it with toBytes and sends it as I/O control type 205 to the session
 * at ActivityMain.selectedDevIndex. The same position indexes both items and
 * ActivityLiveView_v3.currentDevice2.pendingScenes.
 */
package net.zalvelix.plus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AlarmItemAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    private Context context = null;
    private List<String> items = new ArrayList<String>();

    public AlarmItemAdapter(Context context, List<String> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // Keeps the caller's list itself, not a copy, so getCount and the row names follow later
        // changes to that list.
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	// A recycled row already carries its holder in its tag, so the findViewById lookups run
    	// only when a new row is inflated.
    	AlarmItemHolder info = null;
        if (convertView == null) {
        	info = new AlarmItemHolder();
            convertView = inflater.inflate(R.layout.setting_alarm_item,
                    null);
            info.nameView = (TextView) convertView.findViewById(R.id.item_name);
            info.checkBox1 = (CheckBox) convertView.findViewById(R.id.item_check1);
            info.checkBox2 = (CheckBox) convertView.findViewById(R.id.item_check2);
            info.nextIcon = (ImageView) convertView.findViewById(R.id.item_img_next);
            convertView.setTag(info);
        } else {
            info = (AlarmItemHolder) convertView.getTag();
        }
        convertView.setBackgroundResource(R.drawable.yc_listitem_pressed_bg);
        // Listeners are set on every bind and replace those from the row's previous position, so a
        // recycled box always writes to the scene it now shows.
        info.checkBox1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	boolean checked = ((CheckBox)v).isChecked();
            	
                int x = checked? 1 : 0;

                // Without a current device there is no scene to update, so the click changes only
                // the box's own checked state and nothing is sent.
                if (ActivityLiveView_v3.currentDevice2 == null)
                	return;
                
               	// The scene is changed before sending, so toBytes below carries the new value;
               	// checking the box stores level 1, unchecking stores 0.
               	ActivityLiveView_v3.currentDevice2.pendingScenes.get(position).setLevel( (byte)x);
                
                // The message goes to ActivityMain.devices at the selected index, looked up apart
                // from currentDevice2 whose scene was just changed; a negative index only shows a
                // toast, and the scene keeps its new level.
                int validate = ActivityMain.selectedDevIndex;
            	if (validate >= 0) {
                    
            		DeviceSession device = ActivityMain.devices.get(validate);
            		byte[] buff = ActivityLiveView_v3.currentDevice2.pendingScenes.get(position).toBytes();

                    // 使用P2P发送IotypeCtrl命令
                    if(device.sendIoCtrlRaw(205, buff, buff.length) < 0) {
                    	// A negative return from sendIoCtrlRaw counts as a failed send; the local
                    	// scene keeps the new value either way.
                    	MessageUtils.showToast(context, context.getResources().getString(R.string.yc_err_send_io));
    	        	}

    			} else {
    				MessageUtils.showToast(context, context.getResources().getString(R.string.yc_err_invalid_index));
    			}
            }
        });
        info.checkBox2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	CheckBox box = (CheckBox) v;

                if (ActivityLiveView_v3.currentDevice2 == null)
                	return;

            	System.out.println("item_check1=" + box.isChecked() + ",position=" + position + 
    			",zoneId=" + ActivityLiveView_v3.currentDevice2.pendingScenes.get(position).getMode());

                int x = box.isChecked()? 1 : 0;

                if (ActivityLiveView_v3.currentDevice2 == null)
                	return;

              	// Same flow as the first box, but the checked state is stored in the scene's
              	// phase.
              	ActivityLiveView_v3.currentDevice2.pendingScenes.get(position).setPhase( (byte)x);
                
                int validate = ActivityMain.selectedDevIndex;
            	if (validate >= 0) {
                    
            		DeviceSession device = ActivityMain.devices.get(validate);
            		byte[] buff = ActivityLiveView_v3.currentDevice2.pendingScenes.get(position).toBytes();

                    // 使用P2P发送IotypeCtrl命令
                    if(device.sendIoCtrlRaw(205, buff, buff.length) < 0) {
                    	MessageUtils.showToast(context, context.getResources().getString(R.string.yc_err_send_io));
    	        	}
    			} else {
    				MessageUtils.showToast(context, context.getResources().getString(R.string.yc_err_invalid_index));
    			}
            }
        });
        info.nameView.setText(items.get(position));

        // setChecked does not fire the click listeners above, so restoring the saved state while
        // binding sends nothing to the device.
        if(ActivityLiveView_v3.currentDevice2 != null && ActivityLiveView_v3.currentDevice2.pendingScenes.get(position) != null)
        {
        	info.checkBox1.setChecked((ActivityLiveView_v3.currentDevice2.pendingScenes.get(position).getLevel() != 0));
        	info.checkBox2.setChecked((ActivityLiveView_v3.currentDevice2.pendingScenes.get(position).getPhase() != 0));
        }
        return convertView;
    }

    public final class AlarmItemHolder {
        public TextView nameView;
        public CheckBox checkBox1;
        public CheckBox checkBox2;
        public ImageView nextIcon;
    }
}
