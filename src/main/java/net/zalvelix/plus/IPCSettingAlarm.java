/*
 * Shows the alarm zones of the current device session and offers four ways to add a zone. The
 * screen listens on ActivityLiveView_v3.currentDevice2. onStart clears the list and sends request
 * 201. Replies reach onDataReceived, which forwards them to a Handler. A 202 reply is parsed by
 * parseAlarmZones into the session's lists and shown. A 101 reply or a failed send opens
 * IOS_Dialog and stops listening. Opening an add screen, pressing back, and onDestroy also remove
 * the listener, and the next onStart adds it again.
 */
package net.zalvelix.plus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import protocol.CardState;
import protocol.HeaderRecord2;
import protocol.Message2;

public class IPCSettingAlarm extends Activity implements AdapterView.OnItemClickListener,DataCallback {
	/**
	 * Number of zones listed after the last 202 reply, reset to 0 when none are listed.
	 */
	public static int alarmCount=0;
	
	private List<String> addOptions=null;
	private ListView addList=null;
	private List<String> alarmItems=null;
	private ListView alarmList=null;	
	private ImageButton backButton=null;
	
	private View.OnClickListener backListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.btn_back:
				unregisterCallback();
				IPCSettingAlarm.this.finish();
			}
		}		
	};
	
	protected void initViews(){
		backButton=(ImageButton) findViewById(R.id.btn_back);
		backButton.setOnClickListener(backListener);		
		
		addList=(ListView) findViewById(R.id.alarm_add_item);
		addOptions=new ArrayList<String>();
		addOptions.add(getResources().getString(R.string.yc_alarm_add_item));
		addOptions.add(getResources().getString(R.string.yc_alarm_add_item_manual));
		addOptions.add(getResources().getString(R.string.yc_alarm_add_item_train));
		addOptions.add(getResources().getString(R.string.yc_alarm_add_item_embed));
		IpcSettingAdapter ad=new IpcSettingAdapter(this, addOptions);
		addList.setAdapter(ad);
		addList.setOnItemClickListener(this);
		
		alarmList=(ListView) findViewById(R.id.alarm_items);
		alarmItems=new ArrayList<String>();
		AlarmSettingAdapter ad2=new AlarmSettingAdapter(this, alarmItems);
		alarmList.setAdapter(ad2);
		alarmList.setOnItemClickListener(this);
			
	}
	
	/**
	 * Asks the device for alarm settings again; the reply replaces the cached scene items and code-0
	 * events (parseAlarmZones).
	 */
	protected void reloadAlarms(){
		
		DeviceSession device=ActivityLiveView_v3.currentDevice2;
		if(device==null){
			return;
		}	
		this.alarmItems.clear();

		// Added again here because opening an add screen removes the listener, and onStart runs
		// again when the user returns.
		ActivityLiveView_v3.currentDevice2.addDataListener(this);		
		byte[] sbuf = new byte[4];
		Arrays.fill(sbuf, (byte) 0);
		// Four-byte request payload: first byte 1, the rest zero.
		sbuf[0] = 1;
		if(ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(201, sbuf, 4)<0){			
			Intent intent=new Intent(this, IOS_Dialog.class);
        	startActivity(intent);
        	unregisterCallback();
		}
	}
	
	/**
	 * Reads reply 202 (the alarm zones: a 12-byte header whose version field holds the number of
	 * zones, then 108-byte records) into the session, in place of the zones it held: zones of protocol 126/127 as code-0 events,
	 * 122/124 (health) as pendingScenes and guardStates, the rest as sceneItems, which it returns, those of
	 * protocol 101, 102, 113, 129 and 180 also as ioStates. The live view fills its pages with it too.
	 */
	public static List<CardState> parseAlarmZones(DeviceSession session, byte[] buffer) {
		List<CardState> zones=new ArrayList<CardState>();
    				// With no session, nothing is parsed or cleared and an empty list is returned.
    				if (session!=null) {
						if(!session.sceneItems.isEmpty()){
							for(CardState cs:session.sceneItems){
							}
							// Every list this method fills is emptied first, so each reply fully
							// replaces the previous zones.
							session.sceneItems.clear();
						}
						session.pendingScenes.clear();
						session.guardStates.clear();
						session.ioStates.clear();
						// Only code-0 events, the ones this method adds, are removed; events with
						// other codes stay queued.
						if(!session.eventItems.isEmpty()){
							Iterator<Message2> it=session.eventItems.iterator();
							while(it.hasNext()){
												Message2 m=it.next();
												if(m.code==0){
													it.remove();
												}
							}
						}
    					HeaderRecord2 header=new HeaderRecord2(buffer);
    					
    					// The header's version field is the zone count; for 3 zones, records start
    					// at 12, 120 and 228, which needs a buffer of at least 336 bytes.
    					for(int i=0;i<header.getVersion();i++){
	    					// 12字节的头之后，每个设备记录占108字节
	    					int hl= 12;
	    					int ofs=hl+i*108;
	    					// Stops at the first record that does not fit, so a short reply yields
	    					// fewer zones than the header states.
	    					if(ofs+108>buffer.length){
	    						break;
	    					}
	    					CardState alarmItem=new CardState(buffer, ofs); // 設備的數據結構
	    					// Records with mode 0 are skipped entirely.
	    					if(alarmItem.getMode()!=0){ 
	    						// Protocols 126 and 127 are queued as code-0 events instead of
	    						// being listed; 122 and 124 go to the health lists.
	    						if(alarmItem.getProtocol() == 126||
	    								alarmItem.getProtocol() == 127){
	    							Message2 m=new Message2();
	    							m.code=0;
	    							m.payload=(alarmItem);
	    							session.eventItems.add(m);
	    						}else if(alarmItem.getProtocol() == 122||
	    								alarmItem.getProtocol() == 124){
	    							session.pendingScenes.add(alarmItem);
	    							session.guardStates.add(alarmItem);
	    						}else{
									session.sceneItems.add(alarmItem);
									zones.add(alarmItem);
									// the zones IPCSettingVoiceEdit4's pickers read from ioStates
									int p=alarmItem.getProtocol();
									if(p == 101||p == 102||p == 113||p == 129||p == 180){
										session.ioStates.add(alarmItem);
									}
	    						}
	    					}
    					}  					 		
    				}
		return zones;
	}

	@SuppressLint("HandlerLeak")
	private Handler messageHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
    		Bundle b=msg.getData();
    		// Messages sent without data have no "data" bundle, so buffer is null and the checks
    		// below skip parsing.
    		final byte[] buffer=b!=null?b.getByteArray("data"):null;   
    		switch (msg.what) {
    		case 213: {
    			if(buffer!=null&&buffer.length>=5){
    				// The first four bytes are the result code and the fifth byte is the zone id;
    				// both are only logged.
    				int rc=ByteConverter.bytesToInt(buffer);
    				byte zoneid=buffer[4];			
    				System.out.println("IOCTRL_TYPE_ADD_ALARM_ZONE_RESP="+rc+",zoneIdResp="+zoneid);
    			}
    			break;
    		}
    		case 202:{
    			// Twelve bytes are needed for the header; shorter replies leave the list
    			// untouched.
    			if(buffer!=null&&buffer.length>=12){
    				HeaderRecord2 header=new HeaderRecord2(buffer);	
    				System.out.println("AUTH_AV_IO_Proto.IOCTRL_TYPE_GET_ALARM_SETTINGS_RESP,getNumZone="+header.getVersion());
    				int n=0;
    				for (CardState alarmItem : parseAlarmZones(ActivityLiveView_v3.currentDevice2, buffer)) {
									byte[] bytes=alarmItem.getSerial();
									// Hex of the first three serial bytes without zero padding,
									// e.g. bytes 0A FF 03 give "0xa-0xff-0x3".
									String alias="0x"+Integer.toHexString(bytes[0]&0xff)+"-0x"+
											Integer.toHexString(bytes[1]&0xff)+"-0x"+Integer.toHexString(bytes[2]&0xff);
									// The zone's mode is shown as its zone number.
									String alarmItemString=alarmItem.getName()+" ["+getString(R.string.txt_zone_label)+alarmItem.getMode()+" "+alias+"]";
									alarmItems.add(alarmItemString); 
		                            n++;
		                            alarmCount=n;
    				}
    				// When no zone is listed the emptied list is shown and the count resets to
    				// 0.
    				if(n>0){
    					((AlarmSettingAdapter)alarmList.getAdapter()).notifyDataSetChanged();
    				}else{
    					((AlarmSettingAdapter)alarmList.getAdapter()).notifyDataSetChanged();
    					alarmCount=0;
    				}
    					
				}
    			break;
    		}
    		case 101:{
    			startActivity(new Intent(IPCSettingAlarm.this, IOS_Dialog.class));
    			IPCSettingAlarm.this.unregisterCallback();
    			break;
    		}
    		}
			super.handleMessage(msg);
		}		
	};
	
	@Override
	public void onDataReceived(int type, Object msg, byte[] data) {
		// The reply's type becomes the message's what, and raw bytes travel in the bundle under
		// "data", which handleMessage reads.
		Message m=messageHandler.obtainMessage();
    	m.what=type;
    	m.obj=msg;
    	if (data!=null){
    		Bundle b=new Bundle();
    		b.putByteArray("data", data);
    		m.setData(b);	
    	}    	
    	messageHandler.sendMessage(m);		
	}
	
	protected void registerCallback(){
		if(ActivityLiveView_v3.currentDevice2==null){
			return;
		}
		ActivityLiveView_v3.currentDevice2.addDataListener(this);
	}			
	protected void unregisterCallback(){
		if(ActivityLiveView_v3.currentDevice2==null){
			return;
		}
		ActivityLiveView_v3.currentDevice2.removeDataListener(this);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON,
				LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.setting_alarm);
		initViews();
		registerCallback();
	}

	@Override
	protected void onStart() {
		reloadAlarms();
		super.onStart();
	}
	
	@Override
	protected void onDestroy() {
		// Removes the listener directly, so the activity is not called back after it is destroyed.
		DeviceSession device=ActivityLiveView_v3.currentDevice2;
		if(device!=null){
			device.removeDataListener(this);
		}
		super.onDestroy();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(parent.getId()==R.id.alarm_add_item){
			Intent intent=null;
			// Positions follow the four addOptions rows in order; the QR-code and manual screens
			// both receive device type 0.
			switch(position){
			case 0:
				intent=new Intent(this,CreateAlarmQrcode.class);
				intent.putExtra("intent_alarm_device_type", 0);
				startActivity(intent);
				break;
			case 1:
				intent=new Intent(this, CreateAlarmManual.class);
				intent.putExtra("intent_alarm_device_type", 0);
				startActivity(intent);
				break;
			case 2:
				intent=new Intent(this, CreateAlarmTrain.class);
				startActivity(intent);
				break;	
			case 3:
				intent=new Intent(this, CreateAlarmEmbed.class);					
				startActivity(intent);
				break;				
			default:
				return;
			}
			// Stops listening while an add screen is open; reloadAlarms in onStart registers again
			// on return.
			unregisterCallback();
		}else if(parent.getId()==R.id.alarm_items){
			Intent intent=new Intent(this,IPCSettingAlarmEdit.class);
			// The list position maps to sceneItems, which parseAlarmZones fills in the same order
			// as the displayed rows; the zone's mode is passed as its index.
			intent.putExtra("intent_alarmzone_index", ActivityLiveView_v3.currentDevice2.sceneItems.get(position).getMode());
			this.startActivityForResult(intent,1);
		}
	}	
}
