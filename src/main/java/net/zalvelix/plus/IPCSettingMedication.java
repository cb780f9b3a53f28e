/*
 * Lists the device's medication reminders and opens screens to add or edit them. On start it
 * registers as a data listener on ActivityLiveView_v3.currentDevice2, clears its lists and sends
 * command 201. Replies arrive through onDataReceived and are posted to messageHandler. A 202 reply
 * rebuilds the parallel medications and medicationLabels lists that back the list view. The add
 * row opens IPCSettingMedicationAdd, a list row opens IPCSettingMedicationEdit with that record's
 * mode, and a failed send or a 101 message opens IOS_Dialog and drops the listener.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import protocol.CardState;
import protocol.HeaderRecord2;

public class IPCSettingMedication extends Activity implements AdapterView.OnItemClickListener, DataCallback{
	/**
	 * Kept index-aligned with medicationLabels: the 202 handler appends to both together, and
	 * onItemClick uses a list position from the label list to index this one.
	 */
	public List<CardState> medications = new ArrayList<>();
	private List<String> addItems = null;
	private ListView addItemView = null;
	private List<String> medicationLabels = null;
	private ListView medicationListView = null;
	private Button backButton = null;
	private View.OnClickListener backClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.yc_btn_back) {
				unregisterCallback();
				finish();
			}
		}
	};
	protected void initViews(){
		backButton = (Button) findViewById(R.id.yc_btn_back);
		backButton.setOnClickListener(backClickListener);
		
		addItemView = (ListView) findViewById(R.id.medication_add_item);
		addItems = new ArrayList<>();
		Resources rs = getResources();
		addItems.add(rs.getString(R.string.alarm_add_item_medicine));
		OneStringAdapter addAdapter = new OneStringAdapter(this, addItems);
		addItemView.setAdapter(addAdapter);
		addItemView.setOnItemClickListener(this);
		
		medicationListView = (ExpandableHeightListView) findViewById(R.id.medication_list);
		medicationLabels = new ArrayList<>();
		IpcSettingAdapter listAdapter = new IpcSettingAdapter(this, medicationLabels);
		medicationListView.setAdapter(listAdapter);
		medicationListView.setOnItemClickListener(this);
	}
	
	/**
	 * Returns early when no current device is set, leaving old entries shown; otherwise both lists
	 * are emptied before the request so the 202 reply rebuilds them from scratch.
	 */
	protected void requestMedications(){
		for (CardState item : medications) {
		}
		if(ActivityLiveView_v3.currentDevice2 == null){
			return;
		}
		medications.clear();
		medicationLabels.clear();
		
		byte[] req = new byte[4];
		Arrays.fill(req, (byte) 0);
		req[0] = (byte) 0x01;

		// A negative result counts as a failed send: IOS_Dialog is shown and the listener is
		// removed.
		int ret = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(201, req, 4);
		if (ret < 0){
			Intent intent = new Intent(IPCSettingMedication.this, IOS_Dialog.class);
			startActivity(intent);
			unregisterCallback();
		}
	}
	
	/**
	 * Registering and unregistering both do nothing while ActivityLiveView_v3.currentDevice2 is
	 * null.
	 */
	protected void registerCallback(){
		if (ActivityLiveView_v3.currentDevice2 == null) {
			return;
		}
		ActivityLiveView_v3.currentDevice2.addDataListener(this);
	}
	
	protected void unregisterCallback(){
		if (ActivityLiveView_v3.currentDevice2 == null) {
			return;
		}
		ActivityLiveView_v3.currentDevice2.removeDataListener(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,    
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);//去掉信息栏    
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.setting_medication);
		
		initViews();
		registerCallback();
	}
	
	@Override
	protected void onDestroy() {
		// Removes the listener through ActivityMain.devices at selectedDevIndex rather than
		// through currentDevice2; a negative index skips removal.
		int index = ActivityMain.selectedDevIndex;
		if(index >= 0){
			ActivityMain.devices.get(index).removeDataListener(this);
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		int viewId = parent.getId();
		if (viewId == R.id.medication_add_item) {
			switch (position) {
			case 0:
				Intent intent = new Intent(IPCSettingMedication.this, IPCSettingMedicationAdd.class);
				startActivity(intent);
				unregisterCallback();				
				break;

			default:
				break;
			}			
		}else if(viewId == R.id.medication_list){
			// The position indexes medications directly, which relies on it matching the label
			// order shown in medicationListView.
			CardState medication = medications.get(position);
			Intent intent = new Intent(IPCSettingMedication.this, IPCSettingMedicationEdit.class);
			intent.putExtra("intent_alarmzone_index", medication.getMode());
			startActivity(intent);
		}
	}
	@Override
	protected void onStart() {
		registerCallback();
		initViews();
		// Runs on every start, including the return from the add or edit screen, so the list is
		// fetched again after changes.
		requestMedications();
		super.onStart();
	}
	/**
	 * Handles device replies that onDataReceived posts, so view and dialog work for them runs on
	 * this handler's looper thread.
	 */
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			byte[] data = null;
			Bundle bundle = msg.getData();
			if (bundle != null) {
				data = bundle.getByteArray("data");
			}
			switch(msg.what){
			case 101:
			{
				Intent intent = new Intent(IPCSettingMedication.this, IOS_Dialog.class);
				startActivity(intent);
				unregisterCallback();				
			}
			break;
			// Needs at least 5 bytes: a result int read from offset 0 and an id byte at offset 4;
			// shorter payloads are ignored.
			case 213:
			{
				if (data == null || data.length < 5) {
					break;
				}
				int resp = ByteConverter.readInt(data, 0);
				byte zoneIdResp = data[4];
				System.out.println("IOCTRL_TYPE_ADD_ALARM_ZONE_RESP="+resp+",zoneIdResp="+zoneIdResp);
				AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingMedication.this);
				
				// Results 0 and -1 to -6 each pick a message; any other value leaves the dialog
				// with only the OK button, which still finishes the screen.
				switch (resp) {
				case 0:
					builder.setMessage(R.string.Store_Success);					
					break;
				case -1:
					builder.setMessage(R.string.add_fsk_ret_wait);
					break;
				case -2:
					builder.setMessage(R.string.add_fsk_ret_exist);
					break;
				case -3:
					builder.setMessage(R.string.add_fsk_ret_password);
					break;
				case -4:
					builder.setMessage(R.string.add_fsk_ret_communication);
					break;
				case -5:
					builder.setMessage(R.string.add_fsk_ret_internal);
					break;
				case -6:
					builder.setMessage(R.string.add_fsk_ret_no_idle_error);
					break;
				}
				builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {						
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				builder.show();					
				
			}
			break;
			case 202:
			{
				if(data == null || data.length  < 12){
					break;
				}
				HeaderRecord2 header = new HeaderRecord2(data);
				// The shared device's pendingScenes is emptied and refilled on each reply, so it
				// holds only records from the latest one.
				if (!ActivityLiveView_v3.currentDevice2.pendingScenes.isEmpty()) {
					for (CardState item : ActivityLiveView_v3.currentDevice2.pendingScenes) {
					}
					ActivityLiveView_v3.currentDevice2.pendingScenes.clear();
				}
			
				// The loop below stops at the record count from getVersion or at the last whole
				// record in data: with 228 bytes and a count of 3, i = 2 fails since 12 + 3 * 108
				// = 336 > 228, so two records are read.
				header.getVersion();
				// each zone record is 108 bytes, following a 12-byte header
				for (int i = 0; i < header.getVersion() && 12 + (i + 1) * 108 <= data.length; i++) {
					CardState configure = new CardState(data, 12+i*108);
					if (configure.getMode() == 0) {
						continue;
					}
					// Records of protocol 122, 124 and 135 all go to pendingScenes, but only 135
					// records are listed on this screen.
					if (configure.getProtocol() == 122 || configure.getProtocol() == 124) {
						ActivityLiveView_v3.currentDevice2.pendingScenes.add(configure);
					}else if (configure.getProtocol() == 135) {
						ActivityLiveView_v3.currentDevice2.pendingScenes.add(configure);
						int minute = configure.getMinutes();
						int hour = configure.getHours();
						// The time is not zero-padded, so 8 hours and 5 minutes shows as "name
						// 8:5".
						String strTime = configure.getName()+"   "+hour+":"+minute;
						medications.add(configure);
						medicationLabels.add(strTime);
					}
				}
				Adapter medicationAdapter = medicationListView.getAdapter();
				IpcSettingAdapter medicationListAdapter = (IpcSettingAdapter) medicationAdapter;
				medicationListAdapter.notifyDataSetChanged();				
			}
			break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
		
	};

	@Override
	public void onDataReceived(int w, Object devId, byte[] data) {
		// Only posts the reply to messageHandler, with the device id in obj and the payload in a
		// Bundle under "data".
		Message msg = messageHandler.obtainMessage();
		msg.what = w;
		msg.obj = devId;
		if (data != null) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			msg.setData(bundle);
		}
		messageHandler.sendMessage(msg);
	}
}
