/*
 * Shows the camera settings screen for the selected device and sends taps on to the sub-setting
 * activities. On creation it picks the device, from an intent extra or from the live view's
 * current session. It then registers itself as data listener and sends several raw IO-control
 * requests. Replies reach onDataReceived, are posted to messageHandler, and there update the
 * idle-time text, the static sceneList and alarmZones, the session's settings record and the
 * sensor mode choices. The alarm-push switch takes its state from the session's cached lastError
 * or from a server query answered in onResult, while scene mode choices are stored locally in
 * CameraDatabase per device user id.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import camera.control.AuthPresenter;
import camera.control.AuthPresenterImpl;
import app.auth.AuthHelper;
import app.network.PushSubscribeTask;
import net.zalvelix.signin.model.Result;
import protocol.CommandMessage;
import protocol.ExtendedRecord;
import protocol.HeaderRecord2;
import protocol.StatusRecord3;
import protocol.TriIntRecord;
import protocol.CardState;
import listener.ResultListener;

/**
 * One instance serves as list-tap, device-data and auth-result listener; it is added to
 * DeviceSession listeners on creation, and onDestroy, the back button and each failed send detach
 * it again.
 */
public class IPCSettings extends Activity implements OnItemClickListener, DataCallback, ResultListener  {
	private List<String> smartItems = null;
	private List<String> ipcItems = null;
	private List<String> sceneItems = null;
	private List<String> areaItems = null;
	private List<String> embeddedItems = null;
	private ListView smartListView = null;
	private ListView ipcListView = null;
	private ListView sceneListView = null;
	private ListView areaListView = null;
	private ListView embeddedListView = null;
	private TextView backButton = null;
	private RelativeLayout alarmLayout = null;
	private RelativeLayout healthLayout = null;
	private RelativeLayout idleBackLayout = null;
	private RelativeLayout motorLayout = null;
	private LinearLayout areaLayout = null;
	private LinearLayout healthSettingLayout = null;

	/**
	 * Shared by all instances. Handler case 202 fills it from the front with zones whose mode is
	 * not 0, keeping at most 99; slots past those written keep their earlier contents.
	 */
	public static CardState[] alarmZones = new CardState[99];

	/**
	 * Holds 5, 10, 15 or 30 from the picker, or the device-reported interval divided by 60.
	 */
	int idleMinutes = 0;
	private CameraDatabase idleTimeRequest;
	public TextView idleTimeText;
	/**
	 * Static scene records that carry custom names; onCreate clears it, handler case 157 rebuilds
	 * it, and getSceneModeName reads it and marks matches ready.
	 */
	public static Vector<CommandMessage> sceneList = new Vector<CommandMessage>();
	private TextView sceneModeText;
	/**
	 * Shared by the idle-time picker and the sensor mode picker; each opens a new Dialog here, and
	 * its item listener dismisses the one currently stored.
	 */
	Dialog dialog;
	private Switch alarmPushSwitch = null;
	AuthPresenter sessionHandler;
	/**
	 * Labels for the sensor mode picker; the list stays empty until loadSceneModes replaces it
	 * after a case 157 reply, so the picker shows no entries before that.
	 */
	private List<String> sensorModeItems = new ArrayList<String>();

	private OnClickListener alarmClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(IPCSettings.this, IPCSettingAlarm.class);		
			startActivity(intent);
		}
	};
	
	private OnClickListener healthClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(IPCSettings.this, IPCSettingHealth.class);
			startActivity(intent);
		}
	};
	
	private OnClickListener areaClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(IPCSettings.this, IPCSettingArea.class);
			startActivity(intent);
		}
	};
	
	private OnClickListener sceneClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(IPCSettings.this, IPCSettingScene.class);
			startActivity(intent);
		}
	};
	
	/**
	 * Dispatches by view id because it serves both the back button and the alarm-push switch.
	 */
	private OnClickListener backClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_back:
					// Vibrates 150 ms and detaches this listener, then starts the live view and
					// finishes this screen.
					ActivityLiveView_v3.vibrator.vibrate(150);
					unbindDevice();
					stopDeviceSession();

					Intent intent = new Intent();
					intent.setClass(IPCSettings.this, ActivityLiveView_v3.class);
					startActivity(intent);
					finish();
					break;
					
				case R.id.id_alarm_push:
					if (ActivityLiveView_v3.currentDevice2 == null) break;
					// The switch's state after the tap picks the operation: checked sends 1,
					// unchecked sends 0.
					int opType = alarmPushSwitch.isChecked() ? 1 : 0;
					new PushSubscribeTask(getApplicationContext(), ActivityLiveView_v3.currentDevice2.deviceUid, opType).execute();
					// Resetting lastError to -1 makes the next onCreate query the server for push
					// status instead of using a cached 1 or 0.
					ActivityLiveView_v3.currentDevice2.lastError = -1;
					break;
					
				default:
					break;
			}
		}
	};
	
	private OnClickListener motorClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			ActivityLiveView_v3.vibrator.vibrate(150);
			AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettings.this);
			builder.setTitle(R.string.txt_pt_verify);
			builder.setMessage(R.string.txt_pt_verify_start);
			
			// OK is attached as the negative button and Cancel as the positive one; only OK sends
			// anything, through requestStatus.
			builder.setNegativeButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) { 
						requestStatus();
					}
				});
				builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			
			builder.show();
		}
	};
	
	// Lets the user pick the idle timeout
	private OnClickListener idleClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each tap builds a fresh dialog and stores it in the shared dialog field, which the
			// item listener below dismisses.
			dialog = new Dialog(IPCSettings.this);
			dialog.setTitle(getResources().getString(R.string.other_idle_time));
			dialog.setContentView(R.layout.search_criteria_dialog);
			
			ListView lv = (ListView) dialog.findViewById(R.id.listView5);
			String[] items = {getResources().getString(R.string.other_5m), 
						getResources().getString(R.string.other_10m),
						getResources().getString(R.string.other_15m),
						getResources().getString(R.string.other_30m)};
					
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(IPCSettings.this, R.layout.simple_list_item, R.id.textView13, items);
			lv.setAdapter(adapter);
			
			lv.setOnItemClickListener(new OnItemClickListener(){
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					switch(position){
						case 0:
							// Example: position 2 sets 15 and shows the 15m label at once, before
							// the device answers; sendIdleTime then sends 900 seconds.
							idleMinutes = 5;
							idleTimeText.setText(getResources().getString(R.string.other_5m));
							break;
						case 1:
							idleMinutes = 10;
							idleTimeText.setText(getResources().getString(R.string.other_10m));
							break;
						case 2:
							idleMinutes = 15;
							idleTimeText.setText(getResources().getString(R.string.other_15m));
							break;
						case 3:
							idleMinutes = 30;
							idleTimeText.setText(getResources().getString(R.string.other_30m));
							break;
						// The list has four items, so this branch clears the value and sends
						// nothing.
						default:
							idleMinutes = 0;
							dialog.dismiss();
							return;
					}
					sendIdleTime(idleMinutes);
					dialog.dismiss();
				}
			});
			
			dialog.show();
		}
	};
	
	/**
	 * Sends type 156 to the device at ActivityMain.selectedDevIndex, registering as listener first
	 * so any reply reaches onDataReceived. A negative result from sendIoCtrlRaw opens IOS_Dialog
	 * and detaches the listener.
	 */
	private void requestAlarmZones(){
		int selIndex = ActivityMain.selectedDevIndex;
		if (selIndex < 0) {
			MessageUtils.showToast(IPCSettings.this,
					getResources().getString(R.string.yc_err_invalid_index));
		} else {
			DeviceSession deviceSession = ActivityMain.devices.get(selIndex);
			deviceSession.addDataListener(this);			
			byte[] buffer = new byte[4];
			Arrays.fill(buffer, (byte) 0x00);
			// The 4-byte payload carries the int 2 in the layout ByteConverter.intToBytes produces.
			byte[] bytes1 = ByteConverter.intToBytes(2);
			System.arraycopy(bytes1, 0, buffer, 0, bytes1.length);
			int result = deviceSession.sendIoCtrlRaw(156, buffer, 4);
			if (result < 0) {
				startActivity(new Intent(IPCSettings.this, IOS_Dialog.class));
				unbindDevice();
				stopDeviceSession();
			}
		}
	}
	
	/**
	 * Called from onStart on every start; sends type 201 with a 4-byte payload whose first byte is
	 * 1 and the rest 0, with the same failure handling as requestAlarmZones.
	 */
	protected void requestSceneInfo() {
		for (CardState zone : alarmZones) {
			
		}
		
		int selIndex = ActivityMain.selectedDevIndex;
		if (selIndex < 0) {
			MessageUtils.showToast(IPCSettings.this,
					getResources().getString(R.string.yc_err_invalid_index));
		} else {
			DeviceSession deviceSession = ActivityMain.devices.get(selIndex);
			deviceSession.addDataListener(this);			
			byte[] buffer = new byte[4];
			Arrays.fill(buffer, (byte) 0x00);
			buffer[0] = (byte) (1 & 0xff);
			int result = deviceSession.sendIoCtrlRaw(201, buffer, 4);
			if (result < 0) {
				startActivity(new Intent(IPCSettings.this, IOS_Dialog.class));
				unbindDevice();
				stopDeviceSession();
			}
		}
	}
	
	/**
	 * Uses the live view's current session, not the selected index, and returns quietly when there
	 * is none; type 365 carries no payload, and on failure only the listener is detached.
	 */
	protected void requestAlarmInfo(){
		DeviceSession deviceSession = ActivityLiveView_v3.currentDevice2;
		if (deviceSession == null) {
			return;
		}
		int result = deviceSession.sendIoCtrlRaw(365, null, 0);
		if (result < 0) {
			startActivity(new Intent(IPCSettings.this, IOS_Dialog.class));
			unbindDevice();
		}
	}
	
	// Returns the received custom name of the scene, or the default name
	public String getSceneModeName(int index, int sceneId) {
		String[] arrayItem = getResources().getStringArray(R.array.scene_mode_item);
		// index must fall inside R.array.scene_mode_item; it gives the default label, while
		// sceneId is matched against sceneList.
		String modeName = arrayItem[index];
		for (int i = 0; i < sceneList.size(); i++) {
			CommandMessage msgRecord = sceneList.get(i);
			if (msgRecord.getId() != sceneId)
				continue;
			// The first record with a matching id is marked ready even when its name is not used.
			msgRecord.setReady(true);
			// Only ids 0, 1, 7, 8 and 9 take the device's own name, and a blank name falls back to
			// the default. Example: sceneId 7 at index 5 with name "Garden" returns "Garden"; with
			// no name it returns arrayItem[5].
			if (sceneId == 0 || sceneId == 7 || sceneId == 8 || sceneId == 9 || sceneId == 1) {
				modeName = msgRecord.getName();
				if (modeName.length() == 0)
					modeName = arrayItem[index];
			} else {
				modeName = arrayItem[index];
			}
			return modeName;
		}
		// No record with that id leaves the default label.
		return modeName;
	}

	/**
	 * Only registers this activity as data listener on the selected device; nothing is sent.
	 */
	protected void connectDevice() {
		int selIndex = ActivityMain.selectedDevIndex;
		if (selIndex < 0)
			MessageUtils.showToast(IPCSettings.this,
					getResources().getString(R.string.yc_err_invalid_index));
		else {
			DeviceSession deviceSession = ActivityMain.devices.get(selIndex);
			deviceSession.addDataListener(this);
		}
	}
	
    private void openPresetSettings() {
		Intent intent = new Intent();
		intent.setClass(IPCSettings.this, IPCSettingSHPresetSet2.class);
		startActivity(intent);
	}

    private void openPtAutoSettings() {
		Intent intent = new Intent();
		intent.setClass(IPCSettings.this, IPCSettingPTAuto.class);
		startActivity(intent);
	}
    
    /**
     * Reads the stored sensor mode for the current device's user id and shows it in sceneModeText.
     * Any exception, including one from a null currentDevice2, is printed and leaves the text
     * unchanged.
     */
    private void loadIdleTime() {
    	try {
    		idleTimeRequest = new CameraDatabase(this);
        	int sensorMode = idleTimeRequest.getSensorMode((int)ActivityLiveView_v3.currentDevice2.userId);
			setSceneModeText(sensorMode);
        	idleTimeRequest.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Sends type 357 without payload to the live view's current session; the send result is not
     * checked.
     */
    private void requestStatus() {
		DeviceSession deviceSession = ActivityLiveView_v3.currentDevice2;
		if (deviceSession == null) {
			return;
		}
		deviceSession.sendIoCtrlRaw(357, null, 0);		
	}
    
    /**
     * Packs the idle time into a StatusRecord3 with mode, count and version set to 1 and the
     * interval in seconds, then sends it as type 190 to the selected device. Example: 30 minutes
     * gives 1800, which fits the short cast. With no selected device it returns silently.
     */
    private void sendIdleTime(int maxIdleTime) {
		StatusRecord3 statusRecord;
		int selIndex = ActivityMain.selectedDevIndex;
		if (selIndex < 0) {
			return;
		}
		DeviceSession deviceSession = ActivityMain.devices.get(selIndex);
		if (deviceSession == null) {
			return;
		}
		statusRecord = new StatusRecord3();
		statusRecord.mode = 1;
		statusRecord.count = 1;
		statusRecord.version = 1;
		statusRecord.interval = (short) (maxIdleTime * 60);
		byte[] data = statusRecord.toBytes();
		deviceSession.sendIoCtrlRaw(190, data, data.length);
	}
    
    /**
     * Stores sensorMode in CameraDatabase under the current device's user id; nothing goes to the
     * device, and failures are only printed.
     */
    private void sendIdleMinutes(int sensorMode) {
		try {
			idleTimeRequest = new CameraDatabase(this);
			idleTimeRequest.setSensorMode((int)ActivityLiveView_v3.currentDevice2.userId, sensorMode);
			idleTimeRequest.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Maps a stored mode id to its label; ids 2, 5 and 6, 99 and any other unlisted value show the
     * none label.
     */
    private void setSceneModeText(int mode){
    	switch(mode)
    	{
    		case 0:
    			sceneModeText.setText(getText(R.string.activityliveviewv3_scenemode_homemode));
    			break;
    		case 1:
    			sceneModeText.setText(getText(R.string.activityliveviewv3_scenemode_officemode));
    			break;
    		case 3:
    			sceneModeText.setText(getText(R.string.activityliveviewv3_scenemode_armmode));
    			break;
    		case 4:
    			sceneModeText.setText(getText(R.string.activityliveviewv3_scenemode_disarmmode));
    			break;
    		case 7:
    			sceneModeText.setText(getText(R.string.activityliveviewv3_scenemode_outmode));
    			break;
    		case 8:
    			sceneModeText.setText(getText(R.string.activityliveviewv3_scenemode_sleepmode));
    			break;
    		case 9:
    			sceneModeText.setText(getText(R.string.activityliveviewv3_scenemode_meetingmode));
    			break;
    		case 10:
    			sceneModeText.setText(getText(R.string.activityliveviewv3_scenemode_allonmode));
    			break;
    		case 11:
    			sceneModeText.setText(getText(R.string.activityliveviewv3_scenemode_alloffmode));
    			break;
    		case 99:
    		default:
    	        sceneModeText.setText(getText(R.string.activityliveviewv3_scenemode_none));
    			break;
    	}
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Fullscreen is set before super.onCreate and keep-screen-on after it. The layout depends
		// on wiflyhome.packageType, and initViews must follow setContentView because it looks up
		// views in that layout.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(wiflyhome.packageType == 1 ? R.layout.setting : R.layout.setting_release);
		initViews();
		// Opened with a device index (the older advanced settings' back), the settings are that device's, as from the live view.
		int devIndex = getIntent().getIntExtra("P2PDev_index", -1);
		if (devIndex >= 0) {
			ActivityMain.selectedDevIndex = devIndex;
			ActivityLiveView_v3.currentDevice2 = ActivityMain.devices.get(devIndex);
		}
		// The listener is registered before any request goes out so replies reach messageHandler.
		connectDevice();
		requestAlarmZones();

		DeviceSession deviceSession = ActivityLiveView_v3.currentDevice2;
		if (deviceSession != null) {
			// Type 188 is sent with an 8-byte payload whose first byte is 1, and only when a
			// current session exists.
			byte[] data = new byte[8];
			data[0] = 1;
			deviceSession.sendIoCtrlRaw(188, data, 8);
		}
		requestAlarmInfo();
		
		alarmPushSwitch = (Switch) findViewById(R.id.id_alarm_push);
		alarmPushSwitch.setChecked(false);
		DeviceSession currentDeviceSession = ActivityLiveView_v3.currentDevice2;
		if (currentDeviceSession != null) {
			// lastError caches the push state: -1 means unknown, 1 means checked, and anything
			// else unchecked. Unknown triggers a server query answered in onResult, but only for
			// packageType 0; otherwise the switch stays off.
			int i2 = currentDeviceSession.lastError;
			if (i2 == -1) {
				if (wiflyhome.packageType == 0) {
					sessionHandler = new AuthPresenterImpl(this, this);
					sessionHandler.reportStatus(4);
					sessionHandler.requestPushStatus(ActivityLiveView_v3.currentDevice2.deviceUid);
				}
			} else {
				if (i2 == 1) {
					alarmPushSwitch.setChecked(true);
				} else {
					alarmPushSwitch.setChecked(false);
				}
			}
		}
		// The switch shares backClickListener, which tells it apart from the back button by view
		// id.
		alarmPushSwitch.setOnClickListener(backClickListener);

		for (CommandMessage sceneRecord : sceneList) {
		}
		// Clearing the shared scene records makes getSceneModeName use defaults until a new case
		// 157 reply refills them.
		sceneList.clear();
		// Runs after initViews so sceneModeText exists.
		loadIdleTime();
	}

	@Override
	protected void onStart() {
		// Sent before super.onStart, so the scene request goes out on each start, including
		// returns from sub-settings screens.
		requestSceneInfo();
		super.onStart();
	}
	
	@Override
	protected void onDestroy(){
		// Detaches only from currentDevice2; nothing is sent.
		DeviceSession deviceSession = ActivityLiveView_v3.currentDevice2;
		if(deviceSession != null)
		{
			deviceSession.removeDataListener(this);
		}
		super.onDestroy();
	}
	
	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.i("IPCSettings", "onItemClick view id " + view.getId() + " Smart view ID 2131297859 IPC view ID 2131297204ll_smt_item 2131297437 ll_ipc_item 2131297405");
		Intent intent;
		
		// The list view's id picks the section and the tapped position the target screen; a
		// position without a target returns before startActivity.
		switch(parent.getId()){
			case R.id.smt_setting_item :
				// The smart list's items differ by package type, as built in initViews, so
				// position 0 opens IPCSettingSwitch for type 1 but IPCSettingRemoteCtrl otherwise.
				if (wiflyhome.packageType == 1) {
					switch (position) {
					case 0:
						intent = new Intent(IPCSettings.this, IPCSettingSwitch.class);
						break;
					case 1:
						intent = new Intent(IPCSettings.this, IPCSettingRemoteCtrl.class);
						break;
					default:
						return;
					}
				} else {
					switch (position) {
					case 0:
						intent = new Intent(IPCSettings.this, IPCSettingRemoteCtrl.class);
						break;
					default:
						return;
					}
				}
				break;
			case R.id.ipc_setting_item :
				switch (position) {
					case 0:
						intent = new Intent();
						intent.setClass(IPCSettings.this, IPCSettingDevPass.class);
						break;
					case 1:
						// Positions 1 and 2 start their own screens and return, skipping the
						// shared startActivity below.
						openPresetSettings();
						return;
					case 2:
						openPtAutoSettings();
						return;
					case 3:
						intent = new Intent();
						intent.setClass(IPCSettings.this, ActivitySettingVideo.class);
						break;
					case 4:
						intent = new Intent();
						intent.setClass(IPCSettings.this, ActivitySettingWifi.class);
						break;
					case 5:
						intent = new Intent();
						intent.setClass(IPCSettings.this, ActivitySettingAdvanced_v3.class);
						break;
					default:
						return;
				}
				break;
			case R.id.scene_setting_item :
				switch (position) {
					case 0:
						intent = new Intent(IPCSettings.this, IPCSettingScene.class);
						break;
					default:
						return;
				}
				break;
			case R.id.area_setting_item :
				switch (position) {
				case 0:
					intent = new Intent(IPCSettings.this, IPCSettingArea.class);
					break;
				default:
					return;
			}
			break;
			case R.id.embedded_setting_item :
				// The embedded list has a single item, so any position opens CreateAlarmEmbed.
				intent = new Intent();
				intent.setClass(IPCSettings.this, CreateAlarmEmbed.class);
				break;
			default:
				return;
		}
		
		startActivity(intent);		
	}
	
	// Hands device responses over to the UI thread
	@Override
	public void onDataReceived(final int iotcChannel, final Object avChannel, final byte[] data) {
		// The first argument becomes msg.what, which handleMessage switches on as the reply type,
		// and the payload travels in the bundle under "data"; a null payload adds no bundle.
		Message msg = messageHandler.obtainMessage();
		msg.what = iotcChannel;
		msg.obj = avChannel;
		if (data != null) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			msg.setData(bundle);
		}
		messageHandler.sendMessage(msg);
	}
	
	@Override
	public void onResult(int requestMsgId, Result r) {
		int result = r.getRet();
		String msg = r.getMsg();
		// Only request id 13 is handled: push status 1 checks the switch, and any other value
		// clears it. A return code rejected by AuthHelper.isZero for any request shows a toast
		// instead.
		if (AuthHelper.isZero(result)) {
			switch (requestMsgId) {
				case 13:
					int status = r.getPushStatus();
					if (status == 1) {
						alarmPushSwitch.setChecked(true);
						break;
					} else {
						alarmPushSwitch.setChecked(false);
						break;
					}
					default:
						break;
			}
		}else {
			Toast.makeText(this, getString(R.string.other_cant_get_pushstatus), Toast.LENGTH_LONG).show();
		}
		
	}
	
	public void setSensorMode(View v)
    {
    	// Uses whatever sensorModeItems holds now; before loadSceneModes has run, the list is
    	// empty.
    	dialog = new Dialog(IPCSettings.this);
		dialog.setTitle(R.string.txt_shake_title);
		dialog.setContentView(R.layout.search_criteria_dialog);
		
		ListView lv = (ListView) dialog.findViewById(R.id.listView5);
		String[] items = sensorModeItems.toArray(new String[0]);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(IPCSettings.this, R.layout.simple_list_item, R.id.textView13, items);
		lv.setAdapter(adapter);
		
		lv.setOnItemClickListener(new OnItemClickListener(){
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// List positions map to stored sensor modes, not to their order: position 0 is the
				// "none" entry added first by loadSceneModes, and positions 1 to 9 follow the
				// scene ids passed there (3, 4, 10, 11, 0, 7, 8, 9, 1). Anything else stores 99.
				switch(position){
					case 5:		//Home
						sendIdleMinutes(0);
						setSceneModeText(0);
						break;
					case 8:		//Meeting
						sendIdleMinutes(9);
						setSceneModeText(9);
						break;
					case 9:		//Office
						sendIdleMinutes(1);
						setSceneModeText(1);
						break;
					case 6:		//Out
						sendIdleMinutes(7);
						setSceneModeText(7);
						break;
					case 7:		//ShSleeping
						sendIdleMinutes(8);
						setSceneModeText(8);
						break;
					case 1:		//ShArmMode
						sendIdleMinutes(3);
						setSceneModeText(3);
						break;
					case 2:		//ShDisarmMode
						sendIdleMinutes(4);
						setSceneModeText(4);
						break;
					case 3:		//All on
						sendIdleMinutes(10);
						setSceneModeText(10);
						break;
					case 4:		//All off
						sendIdleMinutes(11);
						setSceneModeText(11);
						break;
					default:
						// Position 0, the none entry, stores and shows 99.
						sendIdleMinutes(99);
						setSceneModeText(99);
						break;
				}
				dialog.dismiss();
			}
		});
		
		dialog.show();
    }
	
    /**
     * Built with the no-argument Handler constructor, so it runs messages on the looper of the
     * thread that creates the activity, the UI thread.
     */
    private Handler messageHandler = new Handler()
    {
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			byte[] result = null;
			// getData does not return null, but a message without a payload yields a null array,
			// which several cases check before parsing.
			if (data != null)
				result = data.getByteArray("data");
			int msgType = msg.what;
			switch (msgType) {
				case 189:
					// Example: an interval of 900 gives 15 and the 15m label; 120 gives 2, which
					// has no label, so the text is cleared.
					StatusRecord3 statusRecord = new StatusRecord3(result,0);
					idleMinutes = (int)(statusRecord.getInterval() / 60);
					switch(idleMinutes){
						case 5:	
							idleTimeText.setText(getResources().getString(R.string.other_5m));
							break;
						case 10:
							idleTimeText.setText(getResources().getString(R.string.other_10m));
							break;
						case 15:
							idleTimeText.setText(getResources().getString(R.string.other_15m));
							break;
						case 30:
							idleTimeText.setText(getResources().getString(R.string.other_30m));
							break;
						default:
							idleTimeText.setText("");
							break;						
					}
					break;
				case 213:
					// Needs at least 5 bytes: the first four are read as an int and the fifth as
					// the zone id, and both are only logged.
					if (result != null && result.length >= 5) {
						int pt_msgid = ByteConverter.bytesToInt(result);
						byte zoneId = result[4];
						System.out.println("IOCTRL_TYPE_ADD_ALARM_ZONE_RESP=" + pt_msgid + ",zoneIdResp="+ zoneId);
					}
					break;
				case 366:
					if (result != null) {
						// Replaces the cached settings object on the current session.
						ActivityLiveView_v3.currentDevice2.deviceSettings = new ExtendedRecord(result, 0);
					}
					break;
				case 157:
					if (result != null && result.length >= 12) {
						TriIntRecord header = new TriIntRecord(result);
						int count = header.getSecond();
						sceneList.clear();
						// Records are 44 bytes after a 12-byte header, and the loop stops at the
						// declared count or when the next record would pass the end. Example:
						// count 3 in a 100-byte reply reads offsets 12 and 56, since a third
						// record would need 144 bytes.
						for (int i = 0; i < count && 12 + (i + 1) * 44 <= result.length; i++) {
							CommandMessage record = new CommandMessage(result, 12 + i * 44);
							// Ids above 11 and the ids 2 and 5 are skipped; the others are kept so
							// getSceneModeName can show the device's custom names.
							if (record.getId() > 11 || record.getId() == 2 || record.getId() == 5) continue;
							sceneList.add(record);
						}
						// Rebuilds the sensor mode labels so custom names from this reply appear
						// in the next picker.
						loadSceneModes();
					}
					break; 
				case 101:
					// Handled like a failed send: IOS_Dialog is shown and the listener is
					// detached.
					startActivity(new Intent(IPCSettings.this, IOS_Dialog.class));
					unbindDevice();
					stopDeviceSession();
					break;
				case 202:
					if (result != null && result.length >= 12) {
						HeaderRecord2 header = new HeaderRecord2(result);
						System.out.println("AUTH_AV_IO_Proto.IOCTRL_TYPE_GET_ALARM_SETTINGS_RESP,getNumZone=" + header.getVersion());
						int numZone = 0;
						// Zone records are 108 bytes after a 12-byte header, with the count taken
						// from header.getVersion(). The loop also stops when alarmZones is full or
						// the reply runs out, and it drops records with mode 0 so kept zones stay
						// packed from index 0.
						for (int i = 0; i < header.getVersion() && numZone < alarmZones.length
								&& 12 + (i + 1) * 108 <= result.length; i++) {
							CardState record = new CardState(result,12 + i*108);
							if (record.getMode() != 0) {
								alarmZones[numZone] = record;
								numZone ++;
							}
						}
					}
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
		
	/**
	 * Detaches this listener from the selected device, or toasts an invalid-index message when
	 * none is selected.
	 */
	protected void unbindDevice() {
		int selIndex = ActivityMain.selectedDevIndex;
		if (selIndex < 0) {
			MessageUtils.showToast(IPCSettings.this,
					getResources().getString(R.string.yc_err_invalid_index));
		} else {
			DeviceSession deviceSession = ActivityMain.devices.get(selIndex);
			deviceSession.removeDataListener(this);
		}
	}

	/**
	 * Performs the same detaching step as unbindDevice; no session is closed here.
	 */
	protected void stopDeviceSession() {
		int selIndex = ActivityMain.selectedDevIndex;
		if (selIndex < 0) {
			MessageUtils.showToast(IPCSettings.this,
					getResources().getString(R.string.yc_err_invalid_index));
		} else {
			DeviceSession deviceSession = ActivityMain.devices.get(selIndex);
			deviceSession.removeDataListener(this);
		}
	}

	/**
	 * Each call pairs an index into R.array.scene_mode_item with a scene id, so the array's order
	 * must match these ids. A new list replaces the old one, and a picker already open keeps its
	 * old items.
	 */
	protected void loadSceneModes() {
		sensorModeItems = new ArrayList<String>();
		//Default option
		sensorModeItems.add(getResources().getString(R.string.yc_sch_none));
		
		sensorModeItems.add(getSceneModeName(0, 3));
		sensorModeItems.add(getSceneModeName(1, 4));
		sensorModeItems.add(getSceneModeName(2, 10));
		sensorModeItems.add(getSceneModeName(3, 11));
		sensorModeItems.add(getSceneModeName(4, 0));
		sensorModeItems.add(getSceneModeName(5, 7));
		sensorModeItems.add(getSceneModeName(6, 8));
		sensorModeItems.add(getSceneModeName(7, 9));
		sensorModeItems.add(getSceneModeName(8, 1));
	}
	/**
	 * Type 1 packages also get the alarm, health and area sections; all packages get idle time,
	 * motor check, back, and the smart, IPC, scene and embedded lists, each routing taps to
	 * onItemClick here.
	 */
	private void initViews() {
		OneStringAdapter adapter;
		String[] arrayItem;
		if(wiflyhome.packageType == 1){
			alarmLayout = (RelativeLayout) findViewById(R.id.alarm_setup_layout);
			alarmLayout.setBackgroundResource(R.drawable.yc_listitem_pressed_bg);
			alarmLayout.setOnClickListener(alarmClickListener);
			healthSettingLayout = (LinearLayout) findViewById(R.id.layout_healthSetting);
			healthLayout = (RelativeLayout) findViewById(R.id.health_setup_layout);		
			healthLayout.setBackgroundResource(R.drawable.yc_listitem_pressed_bg);
			healthLayout.setOnClickListener(healthClickListener);
			healthSettingLayout.setVisibility(View.VISIBLE);
			healthLayout.setVisibility(View.VISIBLE);
			LinearLayout ll_smt_layout =  (LinearLayout) findViewById(R.id.ll_smt_item);
			ll_smt_layout.setLayoutParams(ll_smt_layout.getLayoutParams());
			
			areaLayout = (LinearLayout) findViewById(R.id.ll_area_item);
			areaLayout.setOnClickListener(areaClickListener);
			areaListView = (ListView) findViewById(R.id.area_setting_item);		
			arrayItem = getResources().getStringArray(R.array.area_setting_item);
			areaItems = new ArrayList<String>();
			for (String item : arrayItem) {
				areaItems.add(item);
			}
			adapter = new OneStringAdapter(IPCSettings.this, areaItems);
			areaListView.setAdapter(adapter);
			areaListView.setOnItemClickListener(this);
		}
		idleBackLayout = (RelativeLayout) findViewById(R.id.idle_back_layout);
		idleBackLayout.setOnClickListener(idleClickListener);
		
		motorLayout = (RelativeLayout)findViewById(R.id.layout_motor);
		motorLayout.setOnClickListener(motorClickListener);
		
		// Update click listeners for backButton
		backButton = (TextView)findViewById(R.id.btn_back);
		backButton.setClickable(true);
		backButton.setTypeface(ActivityMain.typeface);
		backButton.setOnClickListener(backClickListener);
		
		smartListView = (ListView) findViewById(R.id.smt_setting_item);		
		// The smart array differs by package type, matching the per-type positions in onItemClick.
		arrayItem = (wiflyhome.packageType == 1) ? getResources().getStringArray(R.array.smart_setting_item) : getResources().getStringArray(R.array.release_smart_setting_item);		
		smartItems = new ArrayList<String>();
		for (String item : arrayItem) {
			smartItems.add(item);
		}
		adapter = new OneStringAdapter(IPCSettings.this, smartItems);
		smartListView.setAdapter(adapter);
		smartListView.setOnItemClickListener(this);
		
		ipcListView = (ListView) findViewById(R.id.ipc_setting_item);
		sceneListView = (ListView) findViewById(R.id.scene_setting_item);
		embeddedListView = (ListView) findViewById(R.id.embedded_setting_item);
		String[] ipcArrayItem = getResources().getStringArray(R.array.ipc_setting_item);
		ipcItems = new ArrayList<String>();
		for (String item : ipcArrayItem) {
			ipcItems.add(item);
		}
		
		String[] sceneItem = getResources().getStringArray(R.array.scene_setting_item);		
		sceneItems = new ArrayList<String>();
		for (String item : sceneItem) {
			sceneItems.add(item);
		}
		
		OneStringAdapter ipcItemAdapter = new OneStringAdapter(IPCSettings.this, ipcItems);
		ipcListView.setAdapter(ipcItemAdapter);
		ipcListView.setOnItemClickListener(this);
		
		OneStringAdapter sceneItemAdapter = new OneStringAdapter(IPCSettings.this, sceneItems);
		sceneListView.setAdapter(sceneItemAdapter);
		sceneListView.setOnItemClickListener(this);
		
		embeddedItems = new ArrayList<String>();
		embeddedItems.add(getResources().getString(R.string.yc_alarm_add_item_embed));
		
		OneStringAdapter embeddedItemAdapter = new OneStringAdapter(IPCSettings.this, embeddedItems);
		embeddedListView.setAdapter(embeddedItemAdapter);
		embeddedListView.setOnItemClickListener(this);
		// loadIdleTime, the idle picker and messageHandler all need these two text views, so
		// initViews must run before them.
		idleTimeText = (TextView) findViewById(R.id.other_idle);
		sceneModeText = (TextView) findViewById(R.id.text_sensor_mode);
	}
	
	/**
	 * Progress updates from ResultListener are ignored.
	 */
	@Override
	public void onStatus(int progress) {
		
	}
}
