/*
 * Edits one area (room) of the selected device: renaming it, deleting it, and choosing which
 * devices and scene items belong to it. The room id arrives in the launching intent and is
 * resolved against ActivityLiveView_v3.currentDevice2.taskList. Two list adapters then bind
 * IPCSettingArea.deviceList and the current device's sceneItems as rows with membership check
 * boxes. Each change goes through a confirmation dialog and is sent as a raw control command
 * through the device at ActivityMain.selectedDevIndex, and renames and membership changes are also
 * written into the shared in-memory lists. The activity registers as that device's data listener
 * in onCreate, and callbacks are forwarded to a Handler so they are handled on the main thread.
 */
package net.zalvelix.plus;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import protocol.CardRecord2;
import protocol.CardState;
import protocol.GridRecord;
import protocol.IntPair;
import protocol.LabelRecord;
import protocol.StatusRecord;
import protocol.TextRecord;

public class IPCSettingAreaEdit extends Activity implements DataCallback {

	static public List<GridRecord> roomList = new ArrayList<GridRecord> ();
	static public List<GridRecord> areaList = new ArrayList<GridRecord> ();	
	
	/**
	 * Index of the room being edited, read from the intent extra intent_room_id; -1 when the extra
	 * is absent. Device and scene-item area values are compared against it to decide which check
	 * boxes start checked.
	 */
	private int roomId = -1;
	/**
	 * Entry of currentDevice2.taskList whose index equals roomId, found by loadRoomFromIntent; it
	 * stays null when no entry matches or roomId is negative.
	 */
	private LabelRecord room = null;
	/**
	 * The taskList entry with index 0; its label is shown when an item is removed from this room,
	 * because removal sends area 0.
	 */
	private LabelRecord defaultRoom = null;
	private EditText nameEdit = null;
	private ListView deviceListView = null;
	private ListView alarmListView = null;
	private LinearLayout alarmContainer = null;
	private TextView saveButton = null;
	private TextView deleteButton = null;
	private Button backButton = null;
	private ProgressDialog progressDialog = null;

	private SceneItemAdapter alarmAdapter = null;
	private AreaItemAdapter deviceAdapter = null;

	/**
	 * Shared by the back, save and delete buttons. Save and delete each prepare a builder whose OK
	 * sits on the negative button, then break to the common tail that adds Cancel and shows the
	 * dialog. Back and unknown ids return first, which is also what lets Java accept builder and
	 * dialogListener as assigned at the tail.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String tempStr;
	        AlertDialog.Builder builder;
	        DialogInterface.OnClickListener dialogListener;
	        switch (v.getId()){
	         // Stops receiving device data before closing; onDestroy removes the listener once
	         // more.
	         case R.id.yc_btn_back:
	        	 detachFromSession();
	             finish();
	        	 return;
	         case R.id.tv_btn_save:
	        	 tempStr = nameEdit.getText().toString();
	        	 tempStr = tempStr.trim();
	        	 // Names made only of whitespace are rejected after trimming, e.g. "  " becomes
	        	 // empty and shows the empty-name alert.
	        	 if (tempStr.isEmpty()){
	        		 showMessage(IPCSettingAreaEdit.this, getResources().getString(R.string.txt_area_name_empty));
	        		 return;
	        	 }
				// Names longer than 28 characters after trimming are refused with an alert;
				// exactly 28 characters is accepted.
				if (tempStr.length() > 28){
       				showMessage(IPCSettingAreaEdit.this, getResources().getString(R.string.please_shortCut_the_name));
                    return;
				}
	             // An unchanged name returns before any dialog or send. Otherwise the local Room
	             // is renamed only once the dialog is confirmed, so cancelling leaves room as it was.
	             final String newLabel = tempStr;
	             if(room.getLabel().equals(tempStr))
	            	 return;
	        	 builder = new AlertDialog.Builder(IPCSettingAreaEdit.this);
	    		 builder.setTitle(getText(R.string.fsk_room_edit_title));
	    		 builder.setMessage(getText(R.string.fsk_room_edit_content) + " [" +
	            		 newLabel + "] ?");
	    		 builder.setNegativeButton(getText(R.string.btn_ok),
	    				 new DialogInterface.OnClickListener(){
	    			 @Override
	    				public void onClick(
	    		                DialogInterface dialog,
	    		                int which) {
	    				// The record carries the room id and the new label; the label is written
	    				// into room first, so both carry the same text.
	    				TextRecord textRecord = new TextRecord();
	    				textRecord.setId(roomId);
	    				room.setLabel(newLabel);
	    				textRecord.setText(room.getLabel());
	    				// With flags cleared, initViews no longer swaps in the default-room string
	    				// for index 0, since it does so only when flags equal 1.
	    				room.setFlags(0);
	    				// Without a current device the handler ends here: room is already
	    				// relabelled, but no command is sent.
	    				if (ActivityLiveView_v3.currentDevice2 == null)
	    					return;
	    				// Copies the rename and the cleared flags into the first taskList entry
	    				// with the same index, so the shared list carries the new label.
	    				for (LabelRecord perRoom:ActivityLiveView_v3.currentDevice2.taskList){
	    					if (perRoom.getIndex() == roomId){
	    						perRoom.setLabel(room.getLabel());
	    						perRoom.setFlags(0);
	    						break;
	    					}
	    				}
	    				byte[] data = textRecord.toBytes();
	        			if (ActivityMain.selectedDevIndex < 0) 
				  		{
				  			MessageUtils.showToast(IPCSettingAreaEdit.this, getResources().getString(R.string.yc_err_invalid_index));
				  		}
	        			else 
	        			{
	        				// Command 124 carries the serialized TextRecord. A negative return
	        				// opens the session dialog activity and stops listening, while this
	        				// screen stays open.
	        				int v = ActivityMain.devices.get(ActivityMain.selectedDevIndex).sendIoCtrlRaw(
	        						124,	data, data.length);
	        				if (v < 0) {
								startActivity(new Intent(IPCSettingAreaEdit.this, IOS_Dialog.class));
	    						detachFromSession();
	        				}
						}
	    			}});
	    		 dialogListener = new DialogInterface.OnClickListener(){
	    				@Override
	    				public void onClick(
	    		                DialogInterface dialog,
	    		                int which) {
	    				}};
	        		 break;
	         case R.id.tv_btn_del:
	        	 // Index 0 is the default room, which cannot be deleted; only an information
	        	 // dialog is shown and no command is built.
	        	 if (room.getIndex() == 0){
	        		 AlertDialog.Builder builderError = new AlertDialog.Builder(IPCSettingAreaEdit.this);
	        		 builderError.setMessage(R.string.fsk_room_del_failed_default);
	        		 builderError.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
	        		 builderError.show();
	        		 return;
	        	 }
	        	 builder = new AlertDialog.Builder(IPCSettingAreaEdit.this);
	    		 builder.setTitle(getText(R.string.fsk_room_del_title));
	    		 builder.setMessage(getText(R.string.fsk_room_del_content) + " [" +
	            		 room.getLabel() + "] ?");
	    		 builder.setNegativeButton(getText(R.string.btn_ok),
	    				 new DialogInterface.OnClickListener(){
	    			 @Override
	    				public void onClick(
	    		                DialogInterface dialog,
	    		                int which) {
    				        // Only the first value is set: the index of the room to delete.
    				        IntPair req =new IntPair();
    				        req.setFirst(room.getIndex());
    				        byte[] data = req.toBytes();
    	        			if (ActivityMain.selectedDevIndex < 0) 
    				  		{
    				  			MessageUtils.showToast(IPCSettingAreaEdit.this, getResources().getString(R.string.yc_err_invalid_index));
    				  		}
    	        			else 
    	        			{
    	        				// Command 122 sends the delete request. On failure the session
    	        				// dialog opens; on success the room id is returned to the caller
    	        				// with RESULT_OK, and the screen detaches and closes without
    	        				// changing taskList itself.
    	        				int v = ActivityMain.devices.get(ActivityMain.selectedDevIndex).sendIoCtrlRaw(
    	        						122, data, data.length);
    	        				if (v < 0){
	    							startActivity(new Intent(IPCSettingAreaEdit.this, IOS_Dialog.class));
    	    						detachFromSession();
    	        				}else
    	    					{
    	        			   		Intent intent = new Intent();
        				    		intent.putExtra("intent_room_id", roomId);
    	        					setResult(RESULT_OK, intent);
    	        					detachFromSession();
    	        			   		finish();
    	        				}
     	    					}
    		         } });
	    		 dialogListener = new DialogInterface.OnClickListener(){
	    				@Override
	    				public void onClick(DialogInterface dialog,
	    		                int which) {}};
	    		 break;
	         default:
	        	 return;
	        }
	        // Reached only from the save and delete cases; Cancel is the positive button, and it
	        // only dismisses the dialog.
	        builder.setPositiveButton(R.string.btn_cancel, dialogListener);
	        AlertDialog mAlertDialog = builder.create();
	        mAlertDialog.show();			
		}
	};

	/**
	 * Created while the activity is constructed on the main thread, so it runs on the main looper;
	 * onDataReceived posts every device callback here.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			byte[] data = null;
			// The payload is optional; messages sent without data leave it null.
			if (bundle != null)
				data = bundle.getByteArray("data");
			switch(msg.what) {
			// Type 101 is handled like a failed send: the session dialog opens and the listener is
			// removed.
			case 101: {
				startActivity(new Intent(IPCSettingAreaEdit.this, IOS_Dialog.class));
		        detachFromSession();
				break;
			}
			case 271:{
				if (data == null || data.length < 24) 
					break;
				new StatusRecord(data, 0);
				break;
			}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Static wrappers that forward to instance methods; the adapters call them with getOuter() as
	 * the instance argument.
	 */
	static private void showMessage(IPCSettingAreaEdit ipcSettingAreaEdit, String msg) {
		ipcSettingAreaEdit.showAlert(msg);
	}

	/**
	 * Arguments pass through in order: the first is matched as a scene item's mode and the second
	 * stored as its pending value.
	 */
	static private void updateSceneState(IPCSettingAreaEdit ipcSettingAreaEdit, int deviceId, int isLinked) 
	{
		ipcSettingAreaEdit.setSceneState(deviceId, isLinked);
	}

	/**
	 * Arguments pass through in order: the first is matched against a device serial and the second
	 * stored as that device's index.
	 */
	static private void updateDeviceState(IPCSettingAreaEdit ipcSettingAreaEdit, int deviceId, int isLinked) 
	{
		ipcSettingAreaEdit.setDeviceState(deviceId, isLinked);
	}

	/**
	 * Shows msg as the dialog title, with a single OK button that only dismisses.
	 */
	private void showAlert(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(msg.toString());
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		builder.create().show();
	}

	// Updates the area of the scene item whose mode matches
	private void setSceneState(int mode, int areaId) {
		// No current device means there are no scene items to change. Only the first item with the
		// mode changes, and the area becomes its pending value, which SceneItemAdapter compares
		// with roomId to check its box.
		if (ActivityLiveView_v3.currentDevice2 == null)
			return;
		for (CardState cardState : ActivityLiveView_v3.currentDevice2.sceneItems) {
			if (cardState.getMode() == mode) {
				cardState.setPendingValue(areaId);
				break;
			}
		}
	}

	// Updates the area of the device whose serial matches
	private void setDeviceState(int serial, int areaId) {
		// Stores areaId as the device index, which AreaItemAdapter reads back through
		// getIndexUnsigned to compare with roomId; only the first device with that serial is
		// updated.
		for (CardRecord2 device : IPCSettingArea.deviceList) {
			if (device.getSerial() == serial) {
				device.setIndex(areaId);
				break;
			}
		}
	}

	/**
	 * Binds IPCSettingArea.deviceList as rows with one membership check box each; ticking a box
	 * assigns the device to this room, and clearing it moves the device to area 0.
	 */
	private class AreaItemAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private Context context = null;
		/**
		 * Serial from the box clicked last, kept on the adapter so the dialog's OK handler, which
		 * runs later, can read it.
		 */
		private int selectedId = 0;

		public AreaItemAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(this.context);
		}
		
		@Override
		public int getCount() {
			// Reads the static list on each call, so changes made through setDeviceState appear
			// once the list view redraws.
			return IPCSettingArea.deviceList.size();  
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public Object getItem(int position) {
			return IPCSettingArea.deviceList.get(position);
		}
		//填充显示的内容
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AreaItemHolder holder = null;
			CardRecord2 device = (CardRecord2) getItem(position); 
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.ipc_scene_alarm_item, null);
				holder = new AreaItemHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.item_name);
				holder.armCheckBox = (CheckBox) convertView.findViewById(R.id.item_check_arm);
				// The arm box of the shared row layout is hidden; only the second box is used,
				// relabelled as the membership toggle.
				holder.armCheckBox.setVisibility(View.INVISIBLE);
				holder.disarmCheckBox = (CheckBox) convertView.findViewById(R.id.item_check_disarm);
				if (holder.disarmCheckBox != null)
					holder.disarmCheckBox.setText(getString(R.string.txt_area_member));
				convertView.setTag(holder); 
			} 
			else //如果每次都要重新创建，会解析很慢，所以可以重新复用加载过的界面(convertView)，因为里面已经放入了容器(holder)
			{
				holder = (AreaItemHolder) convertView.getTag(); 
			}
			holder.nameView.setText(device.getLabel());
			// Checked state is recomputed on every bind because rows are recycled; a row is
			// checked when the device's unsigned index equals roomId.
			holder.disarmCheckBox.setChecked(device.getIndexUnsigned() == roomId);
			// The serial goes on the box itself, and the listener is reattached on every bind, so
			// a click reads the row bound now rather than the row the view was first made for.
			holder.disarmCheckBox.setTag(device.getSerial());
			holder.disarmCheckBox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
	        		CheckBox checkBox = (CheckBox) v;
					selectedId = (Integer) ((CheckBox) v).getTag();
			        AlertDialog.Builder builder;
			        DialogInterface.OnClickListener dialogListener;
			        // A CheckBox has already toggled when onClick runs, so isChecked() gives the
			        // new state: checked means add to this room, unchecked means move back to the
			        // default room.
			        if(checkBox.isChecked()){
			        	builder = new AlertDialog.Builder(IPCSettingAreaEdit.this);
			    		 builder.setTitle(getText(R.string.txt_area_set_title));
			    		 builder.setMessage(getText(R.string.txt_area_set_part1) + " [" +
			            		 room.getLabel() + "] ?");
			    		 builder.setNegativeButton(getText(R.string.btn_ok),
			    				 new DialogInterface.OnClickListener(){
			    			 @Override
			    				public void onClick(
			    		                DialogInterface dialog,
			    		                int which) {
		        				        // kindCode 0 marks a device assignment; valueA is the
		        				        // serial and valueB the target area, here roomId. The
		        				        // shared list is updated before the send is attempted.
		        				        StatusRecord req =new StatusRecord();
		        				        req.kindCode = 0;
		        				        req.valueA = selectedId;
		        				        req.valueB = roomId;
		        				        updateDeviceState(getOuter(), selectedId, roomId);
								        byte[] data = req.toBytes();
								    	int v;
							        	if (ActivityMain.selectedDevIndex < 0) 
								  		{
								  			MessageUtils.showToast(IPCSettingAreaEdit.this, getResources().getString(R.string.yc_err_invalid_index));
								  		}
							        	else
							        	{
							        		// Command 270 carries the assignment; a negative
							        		// result opens the session dialog and detaches, as for
							        		// rename and delete.
							        		v = ActivityMain.devices.get(ActivityMain.selectedDevIndex).sendIoCtrlRaw(270, data, data.length);
							        		if (v < 0) {
								        		startActivity(new Intent(IPCSettingAreaEdit.this, IOS_Dialog.class));
									        	detachFromSession();
							        		}
							        	}
			        		
	    					}});
			    		 dialogListener = new DialogInterface.OnClickListener(){
			    				@Override
			    				public void onClick(
			    		                DialogInterface dialog,
			    		                int which) {}};
			        }
			        else{
			        	// The removal message names defaultRoom because the device is reassigned
			        	// to area 0 instead of being left without an area.
			        	builder = new AlertDialog.Builder(IPCSettingAreaEdit.this);
			    		 builder.setTitle(getText(R.string.txt_area_set_title));
					    builder.setMessage(getText(R.string.txt_area_set_part2) + " [" +
			            				 defaultRoom.getLabel() + "] ?");
			    		 builder.setNegativeButton(getText(R.string.btn_ok),
			    				 new DialogInterface.OnClickListener(){
			    			 @Override
			    				public void onClick(
			    		                DialogInterface dialog,
			    		                int which) {
		        				        // Same request as the assignment, but valueB is 0, the
		        				        // index of the default room.
		        				        StatusRecord req =new StatusRecord();
		        				      req.kindCode = 0;
		        				        req.valueA = selectedId;
		        				        req.valueB = 0;
		        				        updateDeviceState(getOuter(), selectedId, 0);
								        byte[] data = req.toBytes();
								    	int v;
							        	if (ActivityMain.selectedDevIndex < 0) 
								  		{
								  			MessageUtils.showToast(IPCSettingAreaEdit.this, getResources().getString(R.string.yc_err_invalid_index));
								  		}
							        	else 
							        	{
							        		v = ActivityMain.devices.get(ActivityMain.selectedDevIndex).sendIoCtrlRaw(270, data, data.length);
											if (v < 0) {
									        	startActivity(new Intent(IPCSettingAreaEdit.this, IOS_Dialog.class));
									        	detachFromSession();
							        		}
							        	}
							         } });
			    		 dialogListener = new DialogInterface.OnClickListener(){
			    				@Override
					         	public void onClick(
				    		                DialogInterface dialog,
				    		                int which) {}};
				}

			    // Shared tail for both branches: Cancel dismisses without sending or touching the
			    // lists.
			    builder.setPositiveButton(R.string.btn_cancel, dialogListener);
			    AlertDialog mAlertDialog = builder.create();
			    mAlertDialog.show();
					
				}
			});
			return convertView; 
		}
		
		
	
		/**
		 * View holder kept in the row's tag, so recycled rows skip the findViewById lookups.
		 */
		public final class AreaItemHolder
		{
			public TextView nameView; 
			public CheckBox armCheckBox;
			public CheckBox disarmCheckBox;
		}
		
		/**
		 * Gives the anonymous listeners the activity instance to pass to the static update
		 * wrappers.
		 */
		final IPCSettingAreaEdit getOuter(){
			return IPCSettingAreaEdit.this;
		}
	}
	
	/**
	 * Same pattern as AreaItemAdapter but over currentDevice2.sceneItems: rows show the item name,
	 * the box tag holds the item's mode, and requests use kindCode 1.
	 */
	private class SceneItemAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private Context context = null;
		private int selectedId = 0;

		public SceneItemAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(this.context);
		}
		
		@Override
		public int getCount() {
			// Gives zero rows when there is no current device, so the list stays empty.
			return ActivityLiveView_v3.currentDevice2 == null ? 
					0 : ActivityLiveView_v3.currentDevice2.sceneItems.size();  
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public Object getItem(int position) {
			return ActivityLiveView_v3.currentDevice2 == null ? 
					null : ActivityLiveView_v3.currentDevice2.sceneItems.get(position);
		}
		
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			SceneItemHolder holder = null;
			CardState device = (CardState) getItem(position); 
			if (convertView == null) 
			{
				convertView = inflater.inflate(R.layout.ipc_scene_alarm_item, null);
				holder = new SceneItemHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.item_name);
				holder.armCheckBox = (CheckBox) convertView.findViewById(R.id.item_check_arm);
				holder.armCheckBox.setVisibility(View.INVISIBLE);
				holder.disarmCheckBox = (CheckBox) convertView.findViewById(R.id.item_check_disarm);
				if (holder.disarmCheckBox != null)
					holder.disarmCheckBox.setText(getString(R.string.txt_area_member));
				convertView.setTag(holder); 
			} 
			else //如果每次都要重新创建，会解析很慢，所以可以重新复用加载过的界面(convertView)，因为里面已经放入了容器(holder)
			{
				holder = (SceneItemHolder) convertView.getTag(); 
			}
			holder.nameView.setText(device.getName());
			// Checked when the item's pending value equals roomId; setSceneState writes that value
			// when a change is confirmed.
			holder.disarmCheckBox.setChecked(device.getPendingValue() == roomId);
			holder.disarmCheckBox.setTag(device.getMode());
			holder.disarmCheckBox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
	        		CheckBox checkBox = (CheckBox) v;
					selectedId = (Integer) ((CheckBox) v).getTag();
			        AlertDialog.Builder builder;
			        DialogInterface.OnClickListener dialogListener;
			        if(checkBox.isChecked()){
			        	builder = new AlertDialog.Builder(IPCSettingAreaEdit.this);
			    		 builder.setTitle(getText(R.string.txt_area_set_title));
			    		 builder.setMessage(getText(R.string.txt_area_set_part1) + " [" +
			            		 room.getLabel() + "] ?");
			    		 builder.setNegativeButton(getText(R.string.btn_ok),
			    				 new DialogInterface.OnClickListener(){
			    			 @Override
			    				public void onClick(
			    		                DialogInterface dialog,
			    		                int which) {
		        				        StatusRecord req =new StatusRecord();
		        				        // kindCode 1 marks a scene-item assignment; valueA is the
		        				        // mode taken from the box tag and valueB the target area.
		        				        req.kindCode = 1;
		        				        req.valueA = selectedId;
		        				        req.valueB = roomId;
		        				        updateSceneState(getOuter(), selectedId, roomId);
								        byte[] data = req.toBytes();
								    	int v;
							        	if (ActivityMain.selectedDevIndex < 0) 
								  		{
								  			MessageUtils.showToast(IPCSettingAreaEdit.this, getResources().getString(R.string.yc_err_invalid_index));
								  		}
							        	else
							        	{
							        		v = ActivityMain.devices.get(ActivityMain.selectedDevIndex).sendIoCtrlRaw(270, data, data.length);
							        		if (v < 0) {
								        		startActivity(new Intent(IPCSettingAreaEdit.this, IOS_Dialog.class));
									        	detachFromSession();
							        		}
							        	}
			        		
	    					}});
			    		 dialogListener = new DialogInterface.OnClickListener(){
			    				@Override
			    				public void onClick(
			    		                DialogInterface dialog,
			    		                int which) {}};
			        }
			        else{
			        	builder = new AlertDialog.Builder(IPCSettingAreaEdit.this);
			    		 builder.setTitle(getText(R.string.txt_area_set_title));
					    builder.setMessage(getText(R.string.txt_area_set_part2) + " [" +
			            				 defaultRoom.getLabel() + "] ?");
			    		 builder.setNegativeButton(getText(R.string.btn_ok),
			    				 new DialogInterface.OnClickListener(){
			    			 @Override
			    				public void onClick(
			    		                DialogInterface dialog,
			    		                int which) {
		        				        StatusRecord req =new StatusRecord();
		        				        // Removal sends area 0 and records 0 as the pending value.
		        				        req.kindCode = 1;
		        				        req.valueA = selectedId;
		        				        req.valueB = 0;
		        				        updateSceneState(getOuter(), selectedId, 0);
								        byte[] data = req.toBytes();
								    	int v;
							        	if (ActivityMain.selectedDevIndex < 0) 
								  		{
								  			MessageUtils.showToast(IPCSettingAreaEdit.this, getResources().getString(R.string.yc_err_invalid_index));
								  		}
							        	else 
							        	{
							        		v = ActivityMain.devices.get(ActivityMain.selectedDevIndex).sendIoCtrlRaw(270, data, data.length);
											if (v < 0) {
									        	startActivity(new Intent(IPCSettingAreaEdit.this, IOS_Dialog.class));
									        	detachFromSession();
							        		}
							        	}
							         } });
			    		 dialogListener = new DialogInterface.OnClickListener(){
			    				@Override
					         	public void onClick(
				    		                DialogInterface dialog,
				    		                int which) {}};
				}

			    builder.setPositiveButton(R.string.btn_cancel, dialogListener);
			    AlertDialog mAlertDialog = builder.create();
			    mAlertDialog.show();
					
				}
			});
			return convertView;
		}
		
	
		public final class SceneItemHolder
		{
			public TextView nameView; 
			public CheckBox armCheckBox;
			public CheckBox disarmCheckBox;
		}
		final IPCSettingAreaEdit getOuter(){
			return IPCSettingAreaEdit.this;
		}
	}

	/**
	 * Looks up the widgets, wires the shared click listener, sizes the scene list and creates both
	 * adapters. It reads room, so it must run after loadRoomFromIntent.
	 */
	protected void initViews() {
		backButton = (Button) findViewById(R.id.yc_btn_back);
		backButton.setOnClickListener(clickListener);
		
		nameEdit = (EditText) findViewById(R.id.id_area_name);
		deviceListView = (ListView) findViewById(R.id.device_item);
		alarmListView = (ListView) findViewById(R.id.alarm_item);
		
		deleteButton = (TextView) findViewById(R.id.tv_btn_del);
		deleteButton.setTypeface(ActivityMain.typeface);
		deleteButton.setOnClickListener(clickListener);
		saveButton = (TextView) findViewById(R.id.tv_btn_save);
		saveButton.setTypeface(ActivityMain.typeface);
		saveButton.setOnClickListener(clickListener);
		
		RelativeLayout alarmTitle = (RelativeLayout) findViewById(R.id.rl_alarm_title);
		alarmContainer = (LinearLayout)findViewById(R.id.ll_alarm_item);
		// The scene section and its title are hidden when there is no current device or it has no
		// scene items.
		if (ActivityLiveView_v3.currentDevice2 == null || ActivityLiveView_v3.currentDevice2.sceneItems.size() == 0){
			alarmContainer.setVisibility(View.GONE);
			alarmTitle.setVisibility(View.GONE);
		}
		else{
			alarmContainer.setVisibility(View.VISIBLE);
			alarmTitle.setVisibility(View.VISIBLE);
			// Height follows the item count: one item gives 50 dp, two give 100 dp, and three or
			// more are held at 140 dp.
			LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) alarmContainer.getLayoutParams();
			linearParams.height = IPCSettingSceneEdit.dpToPx(this, ActivityLiveView_v3.currentDevice2.sceneItems.size() == 1 ? 50.0F :
				(ActivityLiveView_v3.currentDevice2.sceneItems.size() == 2 ? 100.0F : 140.0F)); 
			alarmContainer.setLayoutParams(linearParams);
		}
		if (room != null){
			// Index 0 with flags 1 shows the localized default-room name instead of the stored
			// label; any other room, including index 0 after a rename cleared its flags, shows its
			// label.
			nameEdit.setText((room.getIndex() == 0 && room.getFlags() == 1)?
					getString(R.string.fsk_room_default) : room.getLabel());
		}
		// Each adapter is created only once, even if initViews runs again.
		if(deviceAdapter == null){
			deviceAdapter = new AreaItemAdapter(IPCSettingAreaEdit.this);
			deviceListView.setAdapter(deviceAdapter);
		}
		if(alarmAdapter == null){
			alarmAdapter = new SceneItemAdapter(IPCSettingAreaEdit.this);
			alarmListView.setAdapter(alarmAdapter);
		}
	}

	protected void loadRoomFromIntent() {
		// -1 is the fallback when the extra is missing; then neither room nor defaultRoom is
		// looked up.
		roomId = getIntent().getIntExtra("intent_room_id", -1);
		room = null;
		if (roomId >= 0 && ActivityLiveView_v3.currentDevice2 != null){
			// The first pass finds the edited room; the second finds the index-0 entry that
			// dialogs name as the removal target.
			for (LabelRecord perRoom:ActivityLiveView_v3.currentDevice2.taskList){
				if (perRoom.getIndex() == roomId){
					room = perRoom;
					break;
				}
			}
			for (LabelRecord perRoom:ActivityLiveView_v3.currentDevice2.taskList){
				if (perRoom.getIndex() == 0){
					defaultRoom = perRoom;
					break;
				}
			}
		}
	}

	/**
	 * Registers this activity for the selected device's data callbacks; an invalid index only
	 * shows a toast.
	 */
	protected void attachToSession() {
		if (ActivityMain.selectedDevIndex < 0) 
  		{
  			MessageUtils.showToast(this, getResources().getString(R.string.yc_err_invalid_index));
  		}
		else
		{
			ActivityMain.devices.get(ActivityMain.selectedDevIndex).addDataListener(this);
		}
	}
	
	protected void detachFromSession() {
		if (ActivityMain.selectedDevIndex < 0) 
  		{
  			MessageUtils.showToast(this, getResources().getString(R.string.yc_err_invalid_index));
  		}
		else
		{
			ActivityMain.devices.get(ActivityMain.selectedDevIndex).removeDataListener(this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window flags are set around super.onCreate: keep-screen-on holds the display lit while
		// this screen is open, and the soft keyboard starts hidden.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,  
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.ipc_setting_area_edit);
        // Order matters: the room is resolved before initViews fills the name field, and listening
        // starts only after the views exist, since callbacks reach the UI through the Handler.
        loadRoomFromIntent();
		initViews();
		nameEdit.setEnabled(true);
		attachToSession();
	}

	@Override
	protected void onDestroy() {
		// Removes the listener again even if back or a failed send already did so, covering every
		// other way the activity ends.
		if (ActivityMain.selectedDevIndex < 0) 
  		{
  			MessageUtils.showToast(this, getResources().getString(R.string.yc_err_invalid_index));
  		}
		else
		{
			ActivityMain.devices.get(ActivityMain.selectedDevIndex).removeDataListener(this);
		}
		super.onDestroy();
	}

	@Override
	public void onDataReceived(int type, Object target, byte[] data) {
		// Called from the device session: the type becomes msg.what, the target msg.obj, and any
		// payload goes into a Bundle under "data", which handleMessage reads back on the main
		// thread.
		android.os.Message message = messageHandler.obtainMessage();
		message.what = type;
		message.obj = target;
		if (data != null) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			message.setData(bundle);
		}
		messageHandler.sendMessage(message);
	}
	
}
