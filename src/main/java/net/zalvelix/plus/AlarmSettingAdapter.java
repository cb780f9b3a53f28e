/*
 * Shows one row per name, with two checkboxes bound to the scene item at the same index in
 * ActivityLiveView_v3.currentDevice2. Binding copies each item's level and phase into the boxes. A
 * click writes the box's new state back into that item, serializes the item with toBytes and sends
 * it as raw I/O control 205 through the session at ActivityMain.selectedDevIndex. The scene list
 * must hold at least as many items as there are names.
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

public class AlarmSettingAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private Context context = null;
	private List<String> items = new ArrayList<String>();

	public final class AlarmItemHolder {
		//选项是一个TextView ListView显示的外形
		public TextView nameView;
		public CheckBox checkOne;
		public CheckBox checkTwo;
		public ImageView nextIcon;
	}
	
	public AlarmSettingAdapter(Context context, List<String> items) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.items = items;
	}
	
	@Override
	public int getCount() { //总数
		return items.size();
	}
	@Override
	public Object getItem(int arg0) {
		return null;
	}
	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	/*
	 * 获得当前项目视图
	 * convertView方法有一个缓存的功能，也就是说，在进行渲染每一项的时候，会首先判断convertView是否为空，如果不为空的话，那么就不再进行转换，直接用这个convertView来显示，否则
	 * 就需要将layout取出来，然后进行转换，绑定数据
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		AlarmItemHolder holder = null;
		if (convertView == null) {
			holder = new AlarmItemHolder();
			convertView = inflater.inflate(R.layout.setting_alarm_item, null);
			holder.nameView = (TextView)convertView.findViewById(R.id.item_name);
			holder.checkOne = (CheckBox)convertView.findViewById(R.id.item_check1);
			holder.checkTwo = (CheckBox)convertView.findViewById(R.id.item_check2);
			holder.nextIcon = (ImageView)convertView.findViewById(R.id.item_img_next);
			
			convertView.setTag(holder);
		} else {
			holder = (AlarmItemHolder)convertView.getTag();
		}
		
		convertView.setBackgroundResource(R.drawable.yc_listitem_pressed_bg);
		
		// Listeners are set anew on every bind so that they capture this call's position.
		// setOnClickListener replaces the listener left by the view's previous row.
		holder.checkOne.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				byte[] bytes;
				// Maps the box state to a byte: checked gives 1 and unchecked gives 0.
				boolean bCheck = ((CheckBox)v).isChecked();
				int btCheck = 0;
				if (bCheck) btCheck = 1;
				
				if (ActivityLiveView_v3.currentDevice2 == null) return;
				
				// The item is changed before the index check, so an invalid selectedDevIndex
				// leaves the local change in place while nothing is sent.
				ActivityLiveView_v3.currentDevice2.sceneItems.get(position).setLevel((byte)btCheck);
				if (ActivityMain.selectedDevIndex < 0) {
					MessageUtils.showToast(context, context.getResources().getString(R.string.yc_err_invalid_index));
					return;
				}
				
				DeviceSession currentDevice = ActivityMain.devices.get(ActivityMain.selectedDevIndex);
				bytes = ActivityLiveView_v3.currentDevice2.sceneItems.get(position).toBytes();
				// Sends the whole serialized item, not just the changed field, and a negative
				// result is reported with a toast.
				int nRet = currentDevice.sendIoCtrlRaw(205, bytes, bytes.length);
				
				if (nRet < 0){
					MessageUtils.showToast(context, context.getResources().getString(R.string.yc_err_send_io));
				}
			}
		});
		
		holder.checkTwo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				byte[] bytes;
				boolean bCheck = ((CheckBox)v).isChecked();
				int btCheck = 0;
				if (bCheck) btCheck = 1;
				
				if (ActivityLiveView_v3.currentDevice2 == null) return;
				System.out.println("item_check1="+bCheck+",position="+position+",zoneId="+ ActivityLiveView_v3.currentDevice2.sceneItems.get(position).getMode());
				
				// Same flow as the first box, except the state goes into the phase field instead
				// of the level.
				ActivityLiveView_v3.currentDevice2.sceneItems.get(position).setPhase((byte)btCheck);
				if (ActivityMain.selectedDevIndex < 0) {
					MessageUtils.showToast(context, context.getResources().getString(R.string.yc_err_invalid_index));
					return;
				}
				
				DeviceSession currentDevice = ActivityMain.devices.get(ActivityMain.selectedDevIndex);
				bytes = ActivityLiveView_v3.currentDevice2.sceneItems.get(position).toBytes();
				int nRet = currentDevice.sendIoCtrlRaw(205, bytes, bytes.length);
				
				if (nRet < 0){
					MessageUtils.showToast(context, context.getResources().getString(R.string.yc_err_send_io));
				}
			}
		});
		
		holder.nameView.setText(items.get(position));
		
		// Only a non-zero value counts as checked. The setChecked calls below do not fire the
		// OnClickListeners above, so binding a row never sends a command. With no current device,
		// the boxes are left untouched.
		if (ActivityLiveView_v3.currentDevice2 != null && ActivityLiveView_v3.currentDevice2.sceneItems.get(position) != null){
			boolean bCheckLevel = false;
			boolean bCheckPhase = false;
			
			if (ActivityLiveView_v3.currentDevice2.sceneItems.get(position).getLevel() != 0){
				bCheckLevel = true;
			}
			if (ActivityLiveView_v3.currentDevice2.sceneItems.get(position).getPhase() != 0){
				bCheckPhase = true;
			}
			
			holder.checkOne.setChecked(bCheckLevel);
			holder.checkTwo.setChecked(bCheckPhase);
		}
		
		return convertView;
	}

}
