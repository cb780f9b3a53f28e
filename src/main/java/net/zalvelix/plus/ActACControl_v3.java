/*
 * An activity that drives one air-conditioner device through a DeviceSession. onCreate finds the
 * device's CardRecord2 in ActivityMain.pendingMessages by the "devID" extra and the session by the
 * "index" extra, then registers itself as the session's data listener. Each button press edits
 * bytes of that record's payload and sends a 20-byte frame with sendIoCtrlRaw(0x9A): four
 * device-id bytes, four header bytes, seven payload bytes and five zero bytes. Incoming data comes
 * in through onDataReceived and is posted to messageHandler; type 0x75 rebuilds pendingMessages
 * from its first record. onDestroy removes the listener.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import protocol.CardRecord2;
import protocol.TimedFlags;

public class ActACControl_v3 extends Activity implements DataCallback {
	protected ImageButton coldAirButton;
	protected ImageButton hotAirButton;
	protected ImageButton dehumidifyButton;
	protected ImageButton blastButton;
	
	protected ImageButton upButton;
	protected ImageButton downButton;
	protected ImageButton powerOnButton;
	protected ImageButton powerOffButton;
	
	protected ImageButton speedButton;
	protected ImageButton directionButton;
	protected ImageButton modeButton;
	TextView tempText; 
	private GridView gridView;
	
	private int deviceIndex = -1;
	private DeviceSession section = null;
	/**
	 * Its payload, taken from getPayload, supplies the initial display and is edited by each
	 * button before being copied into the frame.
	 */
	private CardRecord2 device = null;
	private int devId = -1;
	private String deviceRfid = "";
	private int pendingCommand = 0;
	
	/**
	 * Placeholder until onCreate loads payload[0]; a value outside 16..30 is replaced by 25.
	 */
	int temperature = 4;
	/**
	 * Indexed by payload[1] minus one, with 0 and 1 both giving the first icon.
	 */
	private Integer[]  speedIcons = {
			R.drawable.ac_speed_1,
			R.drawable.ac_speed_2,
			R.drawable.ac_speed_3,
	        R.drawable.ac_speed_4
	};
	int speedIndex = 0;
	
	private Integer[]  directionIcons = {
			R.drawable.ac_dir_auto,
			R.drawable.ac_dir_manu,
	};
	int directionIndex = 0;
	
	/**
	 * Indexed by payload[6] minus one after 0 is treated as 1; for example, payload[6] = 3 gives
	 * index 2 and ac_mode_3.
	 */
	private Integer[]  modeIcons = {
			R.drawable.ac_mode_1,
			R.drawable.ac_mode_2,
			R.drawable.ac_mode_3,
			R.drawable.ac_mode_4,
			R.drawable.ac_mode_5,
	};
	int modeIndex = 0;
	boolean sendFlag = false;
	private OnClickListener controlClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
			Vibrator vibrator=(Vibrator)getApplication().getSystemService(Service.VIBRATOR_SERVICE);
			vibrator.vibrate(250);
			Log.i("devid", "devid="+devId);
			// Header: the four bytes from ActivityMain.intToLeBytes(devId), then 0x00, 0x07, 0x00,
			// 0x00. write(devid, 0, 4) requires that array to hold at least four bytes.
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte devid[] = ActivityMain.intToLeBytes(devId);
			byte a[] = {0x00};
			byte b[] = {0x07};
			
			bout.write(devid, 0, 4);
			bout.write(a, 0, 1);
			bout.write(b, 0, 1);
			bout.write(a, 0, 1);
			bout.write(a, 0, 1);
			
			byte[] content = device.getPayload();
			switch (v.getId()) {
			case R.id.btn_up:
				// Temperature stays within 16..30. For example, 25 with up gives 26, content[0] =
				// 26 and content[5] = 0x06. At a limit nothing changes, but the frame is still
				// sent with the payload as it stands.
				if (temperature < 30) {
					temperature ++;
					tempText.setText(temperature + "˚c");	
					Log.i("AC", "temp up, set temp to " + temperature);				
					content[0] = (byte)temperature;
					content[5] = (byte)0x06;
				}
				break;
			case R.id.btn_down:
				if (temperature > 16) {
					temperature --;
					tempText.setText(temperature + "˚c");	
					Log.i("AC", "temp down, set temp to " + temperature);				
					content[0] = (byte)temperature;
					content[5] = (byte)0x07;
				}
				break;
			// The four mode buttons change only content[6], each to its own fixed value.
			case R.id.img_coldair:
	
					Log.i("AC", "Mode");	
					content[6] = 2;
				
				break;
			case R.id.img_hotair:
	
					Log.i("AC", "Mode");	
					content[6] = 5;
				
				break;
			case R.id.img_blast:
	
					Log.i("AC", "Mode");	
					content[6] = 4;
				
				break;
			case R.id.img_deh:
	
					Log.i("AC", "Mode");	
					content[6] = 3;
				
				break;

			// Power state goes in content[4], and content[5] = 0x01 marks a power command.
			case R.id.btn_power_on:
				content[4] = 0x01;
				Log.i("EBAC_POWER_ON","EBAC_POWER_ON");	
				content[5] = 0x01;

				break;
				case R.id.btn_power_off:

					content[4] = 0x00;
					content[5] = 0x01;

				break;

			default:
				break;
			}
			
		
			// Seven payload bytes, then five zeros: 4 + 4 + 7 + 5 = 20 bytes in all.
			bout.write(content, 0, 7);
			for(int i=0;i<5;i++)
				bout.write(a, 0, 1);
			

			section.sendIoCtrlRaw(0x9A, bout.toByteArray(), bout.toByteArray().length);
		}
	};
	
	/**
	 * Created with the activity, so it handles messages on the thread that built the activity.
	 * Only type 0x75 is acted on; other types are dropped.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			Bundle bundle = msg.getData();
			byte[] data = null;
			if (bundle != null)
				data = bundle.getByteArray("data");
			DeviceSession s = (DeviceSession)msg.obj;
			if (msg.what==0x75) 
		    {
		    	Log.i("ActSwitchControl_v3:", msg.what + "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" );	
		    	parseDeviceList(data);
			}
		}
		};

		
	/**
	 * Reads a TimedFlags header and accepts a count from 1 to 1024. It then clears pendingMessages
	 * and adds only the first record, read at offset 8. Any exception is printed and swallowed,
	 * and the result is always 0.
	 */
	private int parseDeviceList(byte[] data) 
	{
		int devCount = 0;
		try	
		{
			TimedFlags tLog = new TimedFlags(data);
			 devCount = tLog.getTimestamp(); //获得设备个数
			
			
			System.out.println("******** devCount=" + devCount);
			if (devCount!=0&&devCount<=1024) 
			{
				if (!ActivityMain.pendingMessages.isEmpty())
				{
					for (CardRecord2 cardRecord : ActivityMain.pendingMessages) {
					}
					ActivityMain.pendingMessages.clear();
					
				}
				
				int devType = tLog.getFlags();
				// Block size is 92 when the flags equal 1, otherwise 76; with index 0 it does not
				// change the offset.
				int cmdBlockSize = 76;
				if (devType == 1)
				{
					cmdBlockSize = 92;
				}
				int devRecordNum = tLog.getTimestamp();
				if (devRecordNum > 0) 
				{
					int offset = 0 * cmdBlockSize + 8;
					CardRecord2 cardRecord = new CardRecord2(data, offset ,false);
					ActivityMain.pendingMessages.add(cardRecord);
					System.out.println(" ** id:" + cardRecord.getSerial() +
									   ", :" + cardRecord.getLabel() +
							      ", devType:" + devType);
				}		
			}
		}
		catch(Exception e)
		{
			System.out.println("Exception: "+e);				
		}
		return 0;
	}
	
	/**
	 * Only the eight buttons wired below send frames. modeButton is bound to the same view as
	 * dehumidifyButton.
	 */
	private void bindViews() {
		gridView = (GridView) findViewById(R.id.gridview);
		upButton = (ImageButton) findViewById(R.id.btn_up);
		downButton = (ImageButton) findViewById(R.id.btn_down);
		
		powerOnButton = (ImageButton) findViewById(R.id.btn_power_on);
		powerOffButton = (ImageButton) findViewById(R.id.btn_power_off);
		coldAirButton = (ImageButton) findViewById(R.id.img_coldair);
		hotAirButton = (ImageButton) findViewById(R.id.img_hotair);
		blastButton = (ImageButton) findViewById(R.id.img_blast);
		dehumidifyButton = (ImageButton) findViewById(R.id.img_deh);
		modeButton = (ImageButton) findViewById(R.id.img_deh);
		
	
		tempText = (TextView) findViewById(R.id.txt_temp);
		
		powerOnButton.setOnClickListener(controlClickListener);
		powerOffButton.setOnClickListener(controlClickListener);
		coldAirButton.setOnClickListener(controlClickListener);
		hotAirButton.setOnClickListener(controlClickListener);
		dehumidifyButton.setOnClickListener(controlClickListener);
		blastButton.setOnClickListener(controlClickListener);
		upButton.setOnClickListener(controlClickListener);
		downButton.setOnClickListener(controlClickListener);

		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_v3);
		bindViews();
		Log.i("AC Control", "Oncreate!");

		Intent i = getIntent();
		this.deviceIndex = i.getIntExtra("index", -1);
		// Serial to match in pendingMessages; -1 when the extra is absent.
		this.devId = i.getIntExtra("devID", -1);
		// If several records share this serial, the last one wins. With no match, device stays
		// null, and the activity finishes below.
		for (CardRecord2 cardRecord : ActivityMain.pendingMessages) {
			if(cardRecord.getSerial() == devId){
            device = cardRecord;
			}
			
		}
		
		if (deviceIndex >= 0)
			section = ActivityMain.devices.get(deviceIndex);
		// When section or device is null the activity finishes and the setup below is skipped.
		if (section == null || device == null) {
			finish();
			return;
		}
		else {
			section.addDataListener(this);
		}
		
		
		
		// Loads the screen state from the record's payload: temperature from byte 0, mode from
		// byte 6, speed from byte 1 and direction from byte 3.
		byte[] payload = this.device.getPayload();

		temperature = payload[0];
		if (temperature < 16 || temperature > 30)
			temperature = 25;
		tempText.setText(temperature + "˚c");
		byte modetemp = payload[0x06];
		Log.i("smartdevice.extra[6]", "smartdevice.extra[6]="+ modetemp);
		if (modetemp == 0)
			modetemp = 1;	
		int modei = modetemp - 1;
		modeIndex = modei;
		modeButton.setImageResource(modeIcons[modei]);
		
		// Speed values 0 and 1 both map to index 0; for example, 3 maps to index 2.
		int speedi = payload[1];
		if (speedi != 0)
			speedi -= 1;
		speedIndex = speedi;
		if (speedButton != null)
			speedButton.setImageResource(speedIcons[speedi]);
		
		// Direction 1 shows the auto icon. Any other value shows the manual icon. This layout has
		// no speed or direction button, so both icons are skipped here.
		int diri = payload[3];
		if (directionButton == null) 
			return;
		if (diri == 1) 
			directionButton.setImageResource(directionIcons[0]);
		else
			directionButton.setImageResource(directionIcons[1]);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (section != null)
			section.removeDataListener(this);
	}

	@Override
	public void onDataReceived(int callbackType, Object arg0, byte[] data) {
		Message msg = messageHandler.obtainMessage();
		msg.what = callbackType;
		msg.obj = arg0;
		if (data != null) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			String s = new String(data);
			
			msg.setData(bundle);
		}
		messageHandler.sendMessage(msg);
	}
}
