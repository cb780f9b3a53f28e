/*
 * Shows the infrared appliances stored on the selected device and lets the user add or edit them.
 * On start the activity registers itself as a data listener and sends request 116 with a four-byte
 * zero payload. onDataReceived reposts every reply to messageHandler, so the list is updated on
 * the thread that created the activity. Reply 117 is parsed into the static smartDevices array and
 * into the name and description rows, while per-kind counters are incremented. Tapping an add row
 * passes those counters to an add screen, and tapping a listed appliance opens the editor chosen
 * by its mode and card type.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.ircode.util.IRCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import protocol.CardRecord2;
import protocol.TimedFlags;

public class IPCSettingRemoteCtrl extends Activity implements AdapterView.OnItemClickListener, DataCallback
{
	/**
	 * Filled in the same order as the test list rows, so a row position passed as
	 * "intent_smartdevice_index" names an entry here; the 99 slots cap how many records are kept.
	 */
	public static CardRecord2 []smartDevices = new CardRecord2[99];
	/**
	 * Static, so it is created and initialised once and then shared by every instance and by the
	 * static helpers below.
	 */
	public static IRCode irCode;
	private List<String> addItemLabels = null;
	private ListView addItemList = null;
	private List<String> testNames = null;
	private ListView testList = null;
	private Button backButton = null;
	private List<String> testDescriptions = null;
	private int deviceType = 0;
	private String infoText;
	/**
	 * Per-kind counts built up while parsing a 117 reply; they are handed to the add screens as
	 * extras and then reset to zero.
	 */
	private int tvNumber = 0;
	private int acNumber = 0;
	private int dvdNumber = 0;
	private int fanNumber = 0;
	private int projectNumber = 0;
	private int droidSweepNumber = 0;
	private int dehumNumber = 0;
	private int stereoNumber = 0;
	/**
	 * Brand lists read from resources on the first onCreate only and kept static afterwards.
	 */
	public static String[] dvdExtraBrands;
	public static String[] tvExtraBrands;
	public static String[] acExtraBrands;
	public static String[] fanExtraBrands;
	
	

	private View.OnClickListener backClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The listener is removed before finish so the closing activity no longer receives
			// replies.
			if(v.getId() == R.id.yc_btn_back) {
				detachLiveView();
				finish();
			}
		}
	};
	
	/**
	 * Returns -1 while the IR library has not been created; otherwise it returns the library's
	 * result.
	 */
	public static int sendIrKey(int deviceType, int keycode)
	{
		if(irCode == null)
			return -1;
		return irCode.k(deviceType, keycode);
	}
	
	public static int queryIrCode(int deviceType, int keycode)
	{
		if(irCode == null)
			return -1;
		return irCode.f(deviceType, keycode);
	}
	
	protected void refreshDeviceList()
	{
		for(CardRecord2 cRecord: smartDevices){
			
		}	
		//1. get smartdevices array in 'sendIOCtrl' response handler
		int selectedDev = ActivityMain.selectedDevIndex;
		// A negative index means no device is selected, so a toast is shown and nothing is sent.
		if(selectedDev< 0){
			MessageUtils.showToast(IPCSettingRemoteCtrl.this, this.getResources().getString(R.string.yc_err_invalid_index));
			return;
		}
		// Only the names are cleared here; the descriptions are cleared when the 117 reply
		// arrives.
		testNames.clear();
		DeviceSession currentDevice = ActivityMain.devices.get(selectedDev);
		currentDevice.addDataListener(this);
		byte[] data = new byte[4];//  Version(=NULL)
		Arrays.fill(data, (byte) 0);
		int result = currentDevice.sendIoCtrlRaw(116, data, data.length);
		// A negative send result opens IOS_Dialog and stops listening to the live-view session.
		if(result < 0)
		{
			Intent intent = new Intent(this,IOS_Dialog.class); 
			startActivity(intent);
			detachLiveView();
		}
	}
	
	protected void attachLiveView()
	{ 
		// Does nothing when there is no current live-view session.
		DeviceSession session = ActivityLiveView_v3.currentDevice2;
		if(session == null)
			return;
		session.addDataListener(this);
	}
	
	protected void detachLiveView()
	{
		DeviceSession session = ActivityLiveView_v3.currentDevice2;
		if(session == null)
			return;
		session.removeDataListener(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.setting_remotectrl);
		// The IR library is built and initialised with m() only when no earlier instance exists.
		if(irCode == null){
			irCode = new IRCode();
			irCode.m();
		}
		initViews();
		if(dvdExtraBrands == null)
			dvdExtraBrands = getResources().getStringArray(R.array.BRAND_DVD_EXTRA_LIST);
		if(tvExtraBrands == null)
			tvExtraBrands = getResources().getStringArray(R.array.BRAND_TV_EXTRA_LIST);
		if(acExtraBrands == null)
			acExtraBrands = getResources().getStringArray(R.array.BRAND_AC_EXTRA_LIST);
		if(fanExtraBrands == null)
			fanExtraBrands = getResources().getStringArray(R.array.BRAND_FAN_EXTRA_LIST);
		attachLiveView();
	}
	
	@Override
	protected  void onDestroy(){
		// The listener is removed from the selected device, which is the session that
		// refreshDeviceList registered it with.
		int nSelIndex = ActivityMain.selectedDevIndex;
		if(nSelIndex  >= 0){ 
			DeviceSession selectedDev = ActivityMain.devices.get(nSelIndex);
			selectedDev.removeDataListener(this);
		}
		super.onDestroy();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		if(parent.getId() == R.id.remotectrler_add_item) {
			// Row 0 adds by code and row 1 adds by training; each passes the current per-kind
			// counts.
			if(position  == 0) {
				Intent intent = new Intent(this,IPCSettingRemoteCtrlAddByCode.class);
				intent.putExtra("TV_number", tvNumber);
				intent.putExtra("DVD_number", dvdNumber);
				intent.putExtra("AC_number", acNumber);
				intent.putExtra("FAN_number", fanNumber);
				intent.putExtra("Project_number", projectNumber);
				intent.putExtra("Droid_sweep_number", droidSweepNumber);
				intent.putExtra("Dehum_number", dehumNumber);
				intent.putExtra("Stereo_number", stereoNumber);
				// Counts are zeroed so the next 117 reply starts counting from nothing.
				tvNumber = 0; dvdNumber = 0; acNumber = 0; fanNumber = 0; projectNumber = 0; droidSweepNumber = 0; dehumNumber = 0; stereoNumber = 0;
				startActivity(intent);
				detachLiveView();
			} else if(position ==  1) {
				Intent intent = new Intent(this,IPCSettingApplianceAddByTrain.class);
				intent.putExtra("TV_number", tvNumber);
				intent.putExtra("DVD_number", dvdNumber);
				intent.putExtra("AC_number", acNumber);
				intent.putExtra("FAN_number", fanNumber);
				intent.putExtra("Project_number", projectNumber);
				intent.putExtra("Droid_sweep_number", droidSweepNumber);
				intent.putExtra("Dehum_number", dehumNumber);
				intent.putExtra("Stereo_number", stereoNumber);
				tvNumber = 0; dvdNumber = 0; acNumber = 0; fanNumber = 0; projectNumber = 0; droidSweepNumber = 0; dehumNumber = 0; stereoNumber = 0;
				startActivity(intent);
				detachLiveView();
			}
		}
		else if(parent.getId() == R.id.remotectrler_test) {
			// Modes 3 and 4 open the code-based editor, mode 2 opens a training editor picked by
			// card type, and any other mode does nothing.
			CardRecord2 smartDevice = smartDevices[position];
			if(smartDevice.getMode() == 3
					|| smartDevice.getMode() == 4) {
				Intent intent = new Intent(this,IPCSettingRemoteCtrlEdit.class);
				intent.putExtra("intent_smartdevice_index", position);
				startActivity(intent);
			} else if(smartDevice.getMode() == 2) {
				Intent intent = null;
				if(smartDevice.getCardTypeUnsigned() == 0)
					intent = new Intent(this,IPCSettingEditTrainTV.class);
				else if(smartDevice.getCardTypeUnsigned() == 1)
					intent = new Intent(this,IPCSettingEditTrainAC.class);
				else if(smartDevice.getCardTypeUnsigned() == 25)
					intent = new Intent(this,IPCSettingEditTrainDroidSweep.class);
				else if(smartDevice.getCardTypeUnsigned() == 4)
					intent = new Intent(this,IPCSettingEditTrainFan.class);
				else if(smartDevice.getCardTypeUnsigned() == 2)
					intent = new Intent(this,IPCSettingEditTrainDVD.class);
				else if(smartDevice.getCardTypeUnsigned() == 5)
					intent = new Intent(this,IPCSettingEditTrainProject.class);
				else if(smartDevice.getCardTypeUnsigned() == 17)
					intent = new Intent(this,IPCSettingEditTrainDehum.class);
				else if(smartDevice.getCardTypeUnsigned() == 14)
					intent = new Intent(this,IPCSettingEditTrainStereo.class);
				// Card types not listed above leave intent null, so the tap is ignored.
				if(intent!=null){
					intent.putExtra("intent_smartdevice_index", position);
					startActivity(intent);
				}
			}
		}
	}
	
	@Override
	protected void onStart() {
		// Each time the screen comes back, the views are rebuilt with new empty lists and a fresh
		// device list is requested.
		attachLiveView();
		initViews();
		refreshDeviceList();
		super.onStart();
	}

	@Override
	public void onDataReceived(int type , Object data , byte[] psw ) {
		// The callback only hands off work: the type goes in what, the object in obj, and the
		// bytes in a Bundle under "data".
		Message msg = messageHandler.obtainMessage();
		msg.what = type;
		msg.obj = data;
		if(psw != null){
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", psw);
			msg.setData(bundle);
		}
		messageHandler.sendMessage(msg);
	}
	
	protected void initViews() {
		backButton = (Button) findViewById(R.id.yc_btn_back);
		backButton.setOnClickListener(backClickListener);
		addItemList = (ListView)findViewById(R.id.remotectrler_add_item);
		addItemLabels = new ArrayList<String>();
		addItemLabels.add(getResources().getString(R.string.yc_remotectrler_add_item_by_code));
		addItemLabels.add(getResources().getString(R.string.ipc_remotectrler_add_item_by_training));
		OneStringAdapter adapter = new OneStringAdapter(this, addItemLabels);  
		addItemList.setAdapter(adapter);
		addItemList.setOnItemClickListener(this);
		// Each call creates new name and description lists owned by the new adapters, so the
		// handler's clear and add calls change the rows on screen.
		testList = (ExpandableHeightListView)findViewById(R.id.remotectrler_test);
		testNames = new ArrayList<String>();
		testDescriptions = new ArrayList<String>();
		TwoStringAdapter testAdapter = new TwoStringAdapter(this,testNames,testDescriptions);
		testList.setAdapter(testAdapter);
		testList.setOnItemClickListener(this);
	}
	
	private Handler messageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			byte[] responseData = null;
			Bundle bundle = msg.getData();
			if(bundle != null)
				responseData = bundle.getByteArray("data");
			int type = msg.what;
			switch (type) {
			// The reply starts with an 8-byte header read by TimedFlags: the flags hold the
			// version and the timestamp holds the record count.
			case 117:
				if(responseData == null || responseData.length < 8)
					break;
				testDescriptions.clear();
				TimedFlags rets  = new TimedFlags(responseData);
				int nVersion = rets.getFlags();
				int getDevCount = rets.getTimestamp();
				// record size depends on the protocol version
				int step = 76;
				// Records start at offset 8 and are 76 bytes long, or 92 bytes when the version is
				// 1.
				if(nVersion == 1)
				    step = 92;
				System.out.println("AUTH_AV_IO_Proto.IOCTRL_TYPE_GET_SMART_DEVICE_RESP,nVer=" + nVersion + ",data.length=" + responseData.length + ",getDevCount=" + getDevCount);
				int deviceCount = 0;
				// The loop stops at the reported count, at array capacity, or when the next record
				// would run past the buffer. For example, with version 0, a count of 3 and 200
				// bytes, record 2 would need 236 bytes, so only two records are read. The long
				// cast keeps this bound from overflowing int.
				for(int i =0; i<getDevCount && deviceCount < smartDevices.length
						&& 8 + (long)(i + 1) * step <= responseData.length; i++)
				{
					CardRecord2 sd2 = new CardRecord2(responseData,8 + i * step,false);
					int devType = sd2.getCardTypeUnsigned(),mode = sd2.getSequenceUnsigned();
					// Only the listed card types are kept, and fans whose sequence value is 1 are
					// skipped.
					if((devType == 0)||(devType == 2)||(devType == 1)||
						(devType == 4 && mode != 1)||(devType == 5) || (devType == 3)||
								(devType == 14)||(devType == 13) || (devType == 25) || (devType == 17)){
						if(devType == 0) 
						{
							// The brand index from limitA is turned into a name by the library,
							// and index 0 shows the unknown-brand string. The counter rises only
							// when some text results.
							deviceType = sd2.getLimitA();
							infoText = irCode.j(deviceType);
							if(deviceType == 0)
								infoText = getString(R.string.appliance_unknown_brand);
							if(infoText != null){
								tvNumber++;
							}
						}
						else if(devType == 1) {
							deviceType = sd2.getLimitA();
							infoText = irCode.b(deviceType);
							if(deviceType == 0)
								infoText = getString(R.string.appliance_unknown_brand);
							if(infoText != null){
								acNumber++;
							}
						}
						else if(devType == 2) {
							deviceType = sd2.getLimitA();
							infoText = irCode.e(deviceType);
							if(deviceType == 0)
								infoText = getString(R.string.appliance_unknown_brand);
							if(infoText != null){
								dvdNumber++;
							}
						}
						else if(devType == 4) {
							deviceType = sd2.getLimitA();
							infoText = irCode.h(deviceType);
							if(deviceType == 0)
								infoText = getString(R.string.appliance_unknown_brand);
							if(infoText != null){
								fanNumber++;
							}
						}
						else if(devType == 5) {
							// Projectors, sweepers, dehumidifiers and stereos have no brand lookup
							// and always show the unknown-brand text.
							infoText = getString(R.string.appliance_unknown_brand);
							projectNumber++;
						}
						else if(devType == 25) {
							infoText = getString(R.string.appliance_unknown_brand);
							droidSweepNumber++;
						}
						else if(devType == 17) {
							infoText = getString(R.string.appliance_unknown_brand);
							dehumNumber++;
						}
						else if(devType == 14) {
							infoText = getString(R.string.appliance_unknown_brand);
							stereoNumber++;
						}
						if(infoText != null){
							testNames.add(sd2.getLabel());
							// Text of 20 or more characters is cut to 19 characters plus "...";
							// for example, 25 characters become 22.
							if(infoText.length() >= 20)
								infoText = infoText.substring(0,19) + "...";
							testDescriptions.add(String.valueOf(infoText));
							// Incrementing deviceCount only alongside the row additions keeps
							// smartDevices indexed like the list rows.
							smartDevices[deviceCount++] = sd2;
						}
					}
				}
				// The adapter is notified only when at least one record was kept.
				if(deviceCount > 0)
					((TwoStringAdapter)testList.getAdapter()).notifyDataSetChanged();
				break;
			case 133:
				// The add reply holds a record at offset 0 and, in its last 8 bytes, an index and
				// a result code; these values are only logged.
				if(responseData == null || responseData.length < 76)
					break;
				CardRecord2 learnRes = new CardRecord2(responseData, 0, true);
				int stuIndex = ByteConverter.readBytes(responseData, responseData.length - 8);
				int stuRet = ByteConverter.readBytes(responseData, responseData.length - 4);
				System.out.println("IOCTRL_TYPE_ADD_SMART_DEVICE_RESP="+ stuIndex +",ret="+ stuRet+", SmartDevName="+learnRes.getLabel());
				break;
			// Reply 101 opens IOS_Dialog and stops listening to the live-view session.
			case 101:{
				
					startActivity(new Intent(IPCSettingRemoteCtrl.this,IOS_Dialog.class));
					detachLiveView();
					
			}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
}
