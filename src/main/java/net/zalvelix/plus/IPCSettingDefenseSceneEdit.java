/*
 * Lets the user edit which items belong to one defense scene on the currently selected device, and
 * sends the choice back to that device. Items live in static lists on
 * ActivityLiveView_v3.currentDevice2, which this activity reads directly and rebuilds from the
 * device's reply. The adapter draws those items as checkboxes backed by a 100-byte flags array
 * indexed by each item's mode. onCreate reads the scene index, builds the views, sends request 201
 * and registers as data listener. Replies reach onDataReceived, are posted to messageHandler, and
 * refill the lists. Save sends flags with a command chosen by scene mode.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.text.Collator;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

import protocol.CardState;
import protocol.HeaderRecord2;
import protocol.Message2;

public class IPCSettingDefenseSceneEdit extends Activity implements DataCallback{
	
	/**
	 * One byte per item mode (0..99), 1 meaning the item is in the scene; the whole array is sent
	 * on save, not just the entries of listed items.
	 */
	private byte[] flags = new byte[100];
	/**
	 * Scene index from the intent: 0 and 1 are handled, 2 is accepted but does nothing, and -1
	 * means no extra was given.
	 */
	private int sceneMode = -1;
	private boolean modified = false;
	private TwoStringAdapter adapter = null;
	private ListView listView = null;
	private TextView saveView = null;
	private TextView nameView = null;
	private TextView ascendView = null;
	private TextView descendView = null;
	private Button backButton = null;
	private String sceneName = "";
	private Button footerButton = null;
	private Button extraButton = null;
	private long lastClickTime = 0;
	private int selectedIndex = -1;
	private ProgressDialog savingDialog = null;
	public boolean finished = false;
	private boolean running = true;
	private Locale locale = null;
	
	/**
	 * Back detaches the listener and closes. Save shows a progress dialog, starts a thread that
	 * waits one second and then dismisses it and finishes, and then calls saveScene on the UI
	 * thread right away, so the send happens during that second.
	 */
	private OnClickListener buttonListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.yc_btn_back:
				detachScene();
				finish();
				break;
			case R.id.tv_btn_save:
				savingDialog = ProgressDialog.show(IPCSettingDefenseSceneEdit.this,null,IPCSettingDefenseSceneEdit.this.getString(R.string.settings_saving));
				new Thread(){
					public void run(){
						try {
							sleep(1000);
						} catch (Exception e) {
							e.printStackTrace();
						}finally{
							savingDialog.dismiss();
							finish();									
						}
					}
				}.start();
				saveScene();
				break;
			}
		}
		
	};
	
	private OnClickListener ascendListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			sortAscending();
		}		
	};
	
	private OnClickListener descendListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			sortDescending();			
		}
		
	};
	
	/**
	 * Sorts the shared sceneItems list in place by name; the adapter reads that same list, so
	 * notifying it is enough to redraw in the new order.
	 */
	private void sortAscending(){
		Comparator cmp = new Comparator(){

			@Override
			public int compare(Object objectOne, Object objectTwo) {
				String one = ((CardState)objectOne).getName();
				String two = ((CardState)objectTwo).getName();
				return compareAscending(one, two);
			}			
		};
		
		if(ActivityLiveView_v3.currentDevice2 == null)
			return;
		
		if(ActivityLiveView_v3.currentDevice2.sceneItems.size() > 0){
			Collections.sort(ActivityLiveView_v3.currentDevice2.sceneItems, cmp);
			adapter.notifyDataSetChanged();
		}			
	}
	
	/**
	 * Same as sortAscending with the comparison reversed; an empty or missing list is left alone.
	 */
	private void sortDescending(){
		Comparator cmp = new Comparator(){

			@Override
			public int compare(Object objectOne, Object objectTwo) {
				String one = ((CardState)objectOne).getName();
				String two = ((CardState)objectTwo).getName();
				return compareDescending(one, two);
			}			
		};
		
		if(ActivityLiveView_v3.currentDevice2 == null)
			return;
		
		if(ActivityLiveView_v3.currentDevice2.sceneItems.size() > 0){
			Collections.sort(ActivityLiveView_v3.currentDevice2.sceneItems, cmp);
			adapter.notifyDataSetChanged();
		}			
	}
	
	/**
	 * Rebuilds flags from scratch for the current scene mode. In mode 0 an item counts if retries
	 * or phase is 1; in mode 1 if retries or level is 1. Example: an item with mode 5, retries 0
	 * and phase 1 gives flags[5]=1 in mode 0 but 0 in mode 1 unless its level is 1. Mode 2 leaves
	 * every entry 0, and items whose mode is outside 0..99 are skipped.
	 */
	protected void updateFlags(){
		
		Arrays.fill(flags, (byte)0x00);
		
		if(ActivityLiveView_v3.currentDevice2 == null)
			return;
		
		for(CardState state : ActivityLiveView_v3.currentDevice2.sceneItems){
			if(!isValidMode(state.getMode()))
				continue;
			switch (this.sceneMode) {
			case 0:
				if (state.getRetries() == 1)
					flags[state.getMode()] = 1;
				else if (state.getPhase() == 1)
					flags[state.getMode()] = 1;
				else
					flags[state.getMode()] = 0;
				break;

			case 1:

				if (state.getRetries() == 1)
					flags[state.getMode()] = 1;
				else if (state.getLevel() == 1)
					flags[state.getMode()] = 1;
				else
					flags[state.getMode()] = 0;

				break;

			case 2:
				break;
			}
		}
	}
	
	/**
	 * Guards every flags index, since modes come from device data.
	 */
	private boolean isValidMode(int mode){
		return mode >= 0 && mode < flags.length;
	}
	
	private final class ViewHolder{
		public TextView nameView;
		public CheckBox checkBox;
	}
	
	/**
	 * Reads item count and items straight from the shared device list on each call, so it holds no
	 * copy and shows 0 rows when there is no device.
	 */
	private class TwoStringAdapter extends BaseAdapter{
		
		private LayoutInflater inflater = null;
		private CardState currentItem = null;
		private int position = -1;
		private Context context = null;
		
		
		public TwoStringAdapter(Context context){
			this.context = context;
			inflater = LayoutInflater.from(this.context);
		}

		@Override
		public int getCount() {
			
			if(ActivityLiveView_v3.currentDevice2 == null)
				return 0;
			
			return ActivityLiveView_v3.currentDevice2.sceneItems.size();			
		}

		@Override
		public Object getItem(int index) {
			
			if(ActivityLiveView_v3.currentDevice2 == null)
				return null;
			
			return ActivityLiveView_v3.currentDevice2.sceneItems.get(index);			
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			
			ViewHolder holder = null;
			CardState item = (CardState)getItem(index);
			
			// Inflates a row only when no recycled view is offered; the holder stored as the tag
			// avoids repeated view lookups.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.ipc_scene_edit_item_2, null);
				holder = new ViewHolder();
				holder.nameView = (TextView)convertView.findViewById(R.id.item_name);
								
				holder.checkBox = (CheckBox)convertView.findViewById(R.id.item_check);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			holder.nameView.setText(item.getName());
			
			// An item with retries 1 is always shown ticked and cannot be changed; any other item
			// takes its tick from flags and stays clickable.
			switch(sceneMode){
			case 0:
				if(item.getRetries() != 1){
					holder.checkBox.setEnabled(true);
					holder.checkBox.setChecked(isValidMode(item.getMode()) && flags[item.getMode()] != 0);
				}
				else{
					holder.checkBox.setChecked(true);
					holder.checkBox.setEnabled(false);
				}
				break;
				
			case 1:
				if(item.getRetries() != 1){
					holder.checkBox.setEnabled(true);
					holder.checkBox.setChecked(isValidMode(item.getMode()) && flags[item.getMode()] != 0);
				}
				else{
					holder.checkBox.setChecked(true);
					holder.checkBox.setEnabled(false);
				}
				
				break;
				
			case 2:
				break;
			}
			
			// The checkbox carries the item's mode as its tag, so the click handler finds the
			// flags slot without needing the row position; each bind replaces the previous
			// listener.
			holder.checkBox.setTag(item.getMode());
			
			holder.checkBox.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox)v;					
					int tag = (int)cb.getTag();					
					
					if(ActivityLiveView_v3.currentDevice2 == null)
						return;
					
					// Writes the new tick into flags only if some listed item still has that mode
					// and the mode is in range. Example: ticking the box tagged 7 sets flags[7]=1.
					for(CardState state : ActivityLiveView_v3.currentDevice2.sceneItems){
						if(state.getMode() == tag){
							if(isValidMode(tag))
								flags[tag] = (byte)(cb.isChecked()?0x01:0x00);
							break;
						}
					}
					
				}				
			});
			
			return convertView;
		}
		
	}
	
	/**
	 * Must run after setContentView; it also needs sceneName set first, so readIntent comes before
	 * it.
	 */
	protected void initViews(){
		backButton = (Button)findViewById(R.id.yc_btn_back);
		backButton.setOnClickListener(buttonListener);		
		listView = (ListView)findViewById(R.id.defense_item);		
		nameView = (TextView)findViewById(R.id.tv_defense_name);
		nameView.setText(this.sceneName);
		
		saveView = (TextView)findViewById(R.id.tv_btn_save);
		saveView.setTypeface(ActivityMain.typeface);
		saveView.setOnClickListener(buttonListener);
		
		ascendView = (TextView)findViewById(R.id.tv_lv_ascend);
		ascendView.setTypeface(ActivityMain.typeface);
		descendView = (TextView)findViewById(R.id.tv_lv_descend);
		descendView.setTypeface(ActivityMain.typeface);
		
		ascendView.setOnClickListener(ascendListener);
		descendView.setOnClickListener(descendListener);
	}
	
	/**
	 * Asks the device for its settings with command 201 and a 4-byte payload whose first byte is
	 * 1. A negative device index shows a toast and sends nothing.
	 */
	protected void requestSceneData(){
		int index = ActivityMain.selectedDevIndex;
		if (index < 0) {
			MessageUtils
			.showToast(
					IPCSettingDefenseSceneEdit.this,
					getResources()
							.getString(R.string.yc_err_invalid_index));
			return;
		}

		DeviceSession session = ActivityMain.devices.get(index);
		
		byte[] data = new byte[4];
		
		Arrays.fill(data, (byte)0x00);
		
		data[0] = 1;
		
		session.sendIoCtrlRaw(
				201,
				data, data.length);
	}
	
	/**
	 * The scene name is looked up in IPCSettingSceneDefense.modeItems by the same index; with -1
	 * the name stays empty.
	 */
	protected void readIntent(){
		Intent intent = getIntent();
		this.sceneMode = intent.getIntExtra("intent_scene_index", -1);
		if(sceneMode > -1)
			sceneName = IPCSettingSceneDefense.modeItems[sceneMode];
	}
	
	protected void loadScene(){
		int index = ActivityMain.selectedDevIndex;
		if (index < 0) {
			MessageUtils
			.showToast(
					IPCSettingDefenseSceneEdit.this,
					getResources()
							.getString(R.string.yc_err_invalid_index));
			return;
		}
		ActivityMain.devices.get(index).addDataListener(this);				
	}
	
	/**
	 * Sends all 100 flag bytes, with command 262 in mode 0 and 260 in mode 1. In mode 2 nothing is
	 * sent and result stays 0. Nothing is sent when the device or its item list is missing or
	 * empty. A negative send result opens IOS_Dialog and stops listening for data.
	 */
	protected void saveScene(){
		//发送到设备 :
		
		int index = ActivityMain.selectedDevIndex;
		if (index < 0) {
			MessageUtils
			.showToast(
					IPCSettingDefenseSceneEdit.this,
					getResources()
							.getString(R.string.yc_err_invalid_index));
			return;
		}
		
		if(ActivityLiveView_v3.currentDevice2 == null)
			return;
		
		if(ActivityLiveView_v3.currentDevice2.sceneItems.size() == 0)
			return;
		
		DeviceSession session = ActivityMain.devices.get(index);
		
		int result = 0;
		
		switch(sceneMode){
		case 0:
			result = session.sendIoCtrlRaw(262, flags, flags.length);
			break;
			
		case 1:
			result = session.sendIoCtrlRaw(260, flags, flags.length);
			break;
			
		case 2:
			break;
		}
		
		if(result < 0){
			startActivity(new Intent(IPCSettingDefenseSceneEdit.this, IOS_Dialog.class));
			
			detachScene();
			 
			return;
		}
		
	}
	
	/**
	 * The order matters: flags are cleared, the intent is read before views are built, and the
	 * adapter exists before any reply can call notifyDataSetChanged. updateFlags here uses
	 * whatever items the shared device already holds. The listener is added only after the request
	 * is sent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		super.onCreate(savedInstanceState);
		
		getWindow().setSoftInputMode(  
		WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);  
		//屏幕常亮  
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
		//全屏 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		
		setContentView(R.layout.ipc_setting_defense_scene_edit);
		
		locale = getResources().getConfiguration().locale;
		
		Arrays.fill(flags, (byte) 0x00);

		readIntent();
		initViews();
		
		adapter = new TwoStringAdapter(this);
		listView.setAdapter(adapter);
		
		requestSceneData();
		
		updateFlags();
		
		loadScene();
		
	}
	
	/**
	 * Removes the listener again; the back and error paths may already have removed it through
	 * detachScene.
	 */
	@Override
	protected void onDestroy() {
		
		int index = ActivityMain.selectedDevIndex;
		
		if (index < 0) {
			MessageUtils.showToast(IPCSettingDefenseSceneEdit.this,
					getResources().getString(R.string.yc_err_invalid_index));
		} else {
			ActivityMain.devices.get(index).removeDataListener(this);
		}
		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			detachScene();
			finish();
			
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Wraps the callback's type, object and byte buffer in a Message, so the lists and views are
	 * changed on the thread that created messageHandler.
	 */
	@Override
	public void onDataReceived(int type, Object obj, byte[] databuf) {
		
		Message msg = messageHandler.obtainMessage();
		msg.what = type;
		msg.obj = obj;

		if (databuf != null) {
			Bundle data = new Bundle();
			data.putByteArray("data", databuf);
			msg.setData(data);
		}

		messageHandler.sendMessage(msg);
		
	}

	/**
	 * Dispatches device replies by type: 202 rebuilds the item lists, 101 opens IOS_Dialog and
	 * detaches, and 261 and 263 show a success dialog whose OK button closes the activity.
	 */
	private Handler messageHandler = new Handler(){
		
		@SuppressWarnings("deprecation")
		public void handleMessage(Message msg){
			
			Bundle b = msg.getData();
			byte[] data = null;
			
			if(b != null){
				data = b.getByteArray("data");
			}			
			
			int type = msg.what;
			
			switch(type){
			case 202 :
				// alarm settings response: 12-byte header followed by 108-byte zone records
				
				if(data == null || data.length < 12)
					break;
				
				HeaderRecord2 hr = new HeaderRecord2(data);
				
				System.out.println("AUTH_AV_IO_Proto.IOCTRL_TYPE_GET_ALARM_SETTINGS_RESP,getNumZone="+hr.getVersion());
				
				if(ActivityLiveView_v3.currentDevice2 == null)
					break;
				
				// Clears the scene and pending lists before the rebuild. Of the events, only
				// entries with code 0 are removed, and those are the ones this handler adds
				// itself.
				if(!ActivityLiveView_v3.currentDevice2.sceneItems.isEmpty()){
					for(CardState item : ActivityLiveView_v3.currentDevice2.sceneItems){
						
					}
					ActivityLiveView_v3.currentDevice2.sceneItems.clear();
				}
				
				if(!ActivityLiveView_v3.currentDevice2.pendingScenes.isEmpty()){
					for(CardState item : ActivityLiveView_v3.currentDevice2.pendingScenes){
						
					}
					ActivityLiveView_v3.currentDevice2.pendingScenes.clear();
				}
				
				if(!ActivityLiveView_v3.currentDevice2.eventItems.isEmpty()){
					Iterator<Message2> iter = ActivityLiveView_v3.currentDevice2.eventItems.iterator();
					while(iter.hasNext()){
						Message2 message = iter.next();
						if(message.code == 0x00)
							iter.remove();
					}
				}
				
				// Parses no more records than both the header count and the buffer allow. Example:
				// a 336-byte buffer holds (336-12)/108 = 3 records, so a header value of 5 still
				// parses only 3.
				int numZoneCount = Math.min(hr.getVersion(), (data.length - 12) / 108);
				
				for(int i = 0;i < numZoneCount;i ++){
					int offset = 12 + i * 108;
					CardState cs = new CardState(data,offset);
					
					// This unbraced if covers the whole if/else chain below, so records with mode
					// 0 are dropped. Slots 0x7A and 0x7C go to pendingScenes, 0x7E and 0x7F become
					// code-0 events, and every other slot becomes a scene item.
					if(cs.getMode() != 0)
					
					if(cs.getSlot() == 0x7A || cs.getSlot() == 0x7C){
						
						ActivityLiveView_v3.currentDevice2.pendingScenes.add(cs);
						
					}else if(cs.getSlot() == 0x7E || cs.getSlot() == 0x7F){
						
						Message2 message = new Message2();
						message.code = 0x00;
						message.payload = cs;
						ActivityLiveView_v3.currentDevice2.eventItems.add(message);
						
					}else{
						
						ActivityLiveView_v3.currentDevice2.sceneItems.add(cs);
					}
				}
				
				// Flags are computed from the new items before the adapter redraws, so the
				// checkboxes match the reply.
				updateFlags();				
				
				adapter.notifyDataSetChanged();				
				
				break;
				
			case 101:
				
				startActivity(new Intent(IPCSettingDefenseSceneEdit.this,IOS_Dialog.class));
				detachScene();
				
				break;
				
			case 261:
				AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingDefenseSceneEdit.this);
				builder.setMessage(R.string.Store_Success);								
				builder.setNeutralButton(IPCSettingDefenseSceneEdit.this.getText(R.string.btn_ok), 
						new DialogInterface.OnClickListener() {
							
							@SuppressWarnings("deprecation")
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();	
							}
						});
				
				builder.show();
				
				break;
				
			case 263:
				AlertDialog.Builder builder1 = new AlertDialog.Builder(IPCSettingDefenseSceneEdit.this);
				builder1.setMessage(R.string.Store_Success);								
				builder1.setNeutralButton(IPCSettingDefenseSceneEdit.this.getText(R.string.btn_ok), 
						new DialogInterface.OnClickListener() {
							
							@SuppressWarnings("deprecation")
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();	
							}
						});
				
				builder1.show();
				
				break;
				
			}
						
			super.handleMessage(msg);
		}
	};

	/**
	 * Compares names with a Collator for the locale taken in onCreate and reduces the result to
	 * -1, 0 or 1. Example: "b" against "a" gives 1 here and -1 in compareDescending.
	 */
	public int compareAscending(Object objectOne, Object objectTwo) {
		String one = (String) objectOne;
		String two = (String) objectTwo;

		Collator collator = Collator.getInstance(this.locale);
		int result = collator.compare(one, two);

		return result < 0 ? -1 : result > 0 ? 1 : 0;
	}

	public int compareDescending(Object objectOne, Object objectTwo) {
		String one = (String) objectOne;
		String two = (String) objectTwo;

		Collator collator = Collator.getInstance(this.locale);
		int result = collator.compare(one, two);

		return result < 0 ? 1 : result > 0 ? -1 : 0;
	}
	
	/**
	 * Stops this activity from receiving device data without closing it; with a negative index it
	 * only shows a toast.
	 */
	protected void detachScene(){
		int index = ActivityMain.selectedDevIndex;
		
		if (index < 0) {
			MessageUtils.showToast(IPCSettingDefenseSceneEdit.this,
					getResources().getString(R.string.yc_err_invalid_index));
		} else {
			ActivityMain.devices.get(index).removeDataListener(this);
		}		
	}
}
