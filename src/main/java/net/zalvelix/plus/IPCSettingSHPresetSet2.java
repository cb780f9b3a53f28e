/*
 * Streams a camera's live video and drives its pan/tilt presets: touch buttons move the camera,
 * typed H/V values send an absolute locate, and two buttons ask for the current or the monitor
 * position. Every request goes through the DeviceSession taken from
 * ActivityLiveView_v3.currentDevice2 as an I/O-control call. Replies come back through
 * onDataReceived, which hands them to messageHandler so the text fields are updated on the
 * handler's thread. onCreate must set session before initViews and register the listener before
 * sending the status and position requests.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

import net.zalvelix.liveview.TouchedView;
import protocol.ApduCommands;
import protocol.BalanceRecord;
import protocol.ParsedRecord;
import protocol.StatusRecord3;

public class IPCSettingSHPresetSet2 extends Activity implements DataCallback{


    
    private Context context;
    
    private DeviceSession session = null;
    
    /**
     * Converted to seconds for the save record's interval, e.g. 5 minutes becomes 300.
     */
    private int timerMinutes = 0;

    Button upButton;
    Button downButton;
    Button leftButton;
    Button rightButton;
    TextView saveText;
    TextView closeText;
    TextView locateText;
    TextView getCurPosText;
    TextView getMonitorPosText;
    EditText hEditText;
    EditText vEditText;
    TextView monitorHText;
    TextView monitorVText;
    TextView currentHText;
    TextView currentVText;
    TextView hMaxText;
    TextView vMaxText;
    
    /**
     * Bound to the session in initViews and unbound on close and in onDestroy; the stream itself
     * is started by onCreate's startAV.
     */
    private TouchedView liveView = null;
    
    
    private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each click vibrates for 150 ms through the vibrator held statically by
			// ActivityLiveView_v3, then is dispatched by view id.
			ActivityLiveView_v3.vibrator.vibrate(150);
			switch (v.getId()){
			
			
			case R.id.tv_save:
			
				// Save sends command 190 with a mode-1 status record whose count and level are
				// zero; the short cast of the interval wraps past 546 minutes (32,760 s).
				StatusRecord3 record = new StatusRecord3();
				record.mode = 1;
				record.interval = (short) (timerMinutes * 60);
				record.count = 0;
				record.level = 0;
				byte[] cmd189 = record.toBytes();
				session.sendIoCtrlRaw(190, cmd189, cmd189.length);
				break;
				
				
			case R.id.tv_locate:
				// Empty or non-numeric input sends nothing.
				int h, vPos;
				try {
					h = Integer.parseInt(hEditText.getText().toString());
					vPos = Integer.parseInt(vEditText.getText().toString());
				} catch (NumberFormatException e) {
					break;
				}
				// The int-to-short cast keeps the low 16 bits, so values above 32767 wrap; the H/V
				// range labels are only shown and are not enforced here.
				sendLocateCommand((short)h, (short)vPos);
				break;
			
			case R.id.tv_get_cur_pos:
				requestPosition(0);
				break;
			case R.id.tv_get_monitor_pos:
				requestPosition(1);
				break;
			// The listener is removed before finishing, so later replies are no longer routed to
			// this screen.
			case R.id.tv_close:
				session.stopAV();
				liveView.unbindDevice();
				unregisterListener();
				finish();
				break;
			
			}
		}
		
		
	};
	
	
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// A press sends a direction frame at speed 1 (1 up, 2 down, 3 left, 4 right, 12
			// center); a release on any of these views schedules the delayed command 0.
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				switch(v.getId()){
				case R.id.btn_lv_pt_up:
				case R.id.lv1_pt_up:
					sendPtzMove((byte)1, (byte)1);
					break;
				case R.id.btn_lv_pt_down:
				case R.id.lv1_pt_down:
					sendPtzMove((byte)2, (byte)1);
					break;
				case R.id.btn_lv_pt_left:
				case R.id.lv1_pt_left:
					sendPtzMove((byte)3, (byte)1);
					break;
				case R.id.btn_lv_pt_right:
				case R.id.lv1_pt_right:
					sendPtzMove((byte)4, (byte)1);
					break;
				case R.id.lv1_pt_center:
					sendPtzMove((byte)12, (byte)1);
					break;
				}
			}else if(event.getAction() == MotionEvent.ACTION_UP){
				requestPositionDelayed();
			}
			// Returning false leaves the event unconsumed, so the button's own touch handling
			// still runs.
			return false;
		}
	};

	
	/**
	 * Created with the activity, so its messages run on that thread rather than on the thread that
	 * calls onDataReceived.
	 */
	private Handler messageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			byte[] data = null;
			if(b != null){
				data = b.getByteArray("data");
			}
			switch(msg.what){
				// Reply 101 opens the error dialog and stops listening.
				case 101:
					Intent intent = new Intent(IPCSettingSHPresetSet2.this, IOS_Dialog.class);
					startActivity(intent);
					unregisterListener();
					break;
					// Reply 390's valueA selects the fields to fill, matching the kinds
					// requestPosition sends: 0 fills the current H/V fields, 1 the monitor fields,
					// and any other value is ignored.
					case 390:
						//get position
						final ParsedRecord defalt = new ParsedRecord(data, 0);
						int type = defalt.valueA;
						if(type == 0){
							currentHText.setText("" + defalt.shortA);
							currentVText.setText("" + defalt.shortB);
						}else if (type == 1){
							monitorHText.setText("" + defalt.shortA);
							monitorVText.setText("" + defalt.shortB);
						}
						break;
						
					// Reply 189 replaces the status cached on the shared device, which initViews
					// reads the next time this screen opens, and shows its offset as H and the low
					// 8 bits of its kind (0–255) as V.
					case 189:
						//get status
						ActivityLiveView_v3.currentDevice2.smartConfig = new StatusRecord3(data, 0);
						short h = ActivityLiveView_v3.currentDevice2.smartConfig.getOffset();
						int v = ActivityLiveView_v3.currentDevice2.smartConfig.getKind() & 0xff;
						
						monitorHText.setText("" + h);
						monitorVText.setText("" + v);
						break;
						
					// Reply 191 triggers a monitor-position request (kind 1), whose reply 390
					// refreshes the monitor fields.
					case 191:
						requestPosition(1);
						break;
				}
				super.handleMessage(msg);
			}
		};
		
		
		
		/**
		 * Needs session set first, since it binds the live view to it and reads its cached status
		 * and device info.
		 */
		protected void initViews() {
			rightButton = (Button) findViewById(R.id.btn_lv_pt_right);
			downButton = (Button) findViewById(R.id.btn_lv_pt_down);
			leftButton = (Button) findViewById(R.id.btn_lv_pt_left);
			upButton = (Button) findViewById(R.id.btn_lv_pt_up);
			rightButton.setOnTouchListener(touchListener);
			downButton.setOnTouchListener(touchListener);
			leftButton.setOnTouchListener(touchListener);
			upButton.setOnTouchListener(touchListener);
			
			saveText = (TextView) findViewById(R.id.tv_save);
			saveText.setOnClickListener(clickListener);
			
			closeText = (TextView) findViewById(R.id.tv_close);
			closeText.setOnClickListener(clickListener);
			
			locateText = (TextView) findViewById(R.id.tv_locate);
			locateText.setOnClickListener(clickListener);
			
			getCurPosText = (TextView) findViewById(R.id.tv_get_cur_pos);
			getCurPosText.setOnClickListener(clickListener);
			
			getMonitorPosText = (TextView) findViewById(R.id.tv_get_monitor_pos);
			getMonitorPosText.setOnClickListener(clickListener);
			
			hEditText = (EditText) findViewById(R.id.et_h);
			vEditText = (EditText) findViewById(R.id.et_v);
			
			liveView = (TouchedView) findViewById(R.id.view_live);
			liveView.bindDevice(session, 0);
			
			monitorHText = (TextView) findViewById(R.id.tv_monitor_h);
			monitorVText = (TextView) findViewById(R.id.tv_monitor_v);
			currentHText = (TextView) findViewById(R.id.tv_current_h);
			currentVText = (TextView) findViewById(R.id.tv_current_v);
			hMaxText = (TextView) findViewById(R.id.tv_h_max);
			vMaxText = (TextView) findViewById(R.id.tv_v_max);
			
			// The monitor fields start from the status cached on the session, if a reply 189 has
			// arrived before, and are overwritten when reply 189 arrives.
			if (session.smartConfig != null) {
				short h = session.smartConfig.getOffset();
				int v = session.smartConfig.getKind() & 0xff;
				
				monitorHText.setText("" + h);
				monitorVText.setText("" + v);
			}
			
			// Major version 0x1F with minor 5 or 6 gets H 0–1035, any other 0x1F minor gets H
			// 0–1976, and both get V 0–164; other devices, or no device info, get H 0–2000 and V
			// 0–168.
			if(session.deviceInfo != null && session.deviceInfo.getVerMajor() == 0x1F){
				int model = session.deviceInfo.getVerMinor();
				if(model == 0x05 || model == 0x06){
					hMaxText.setText("H(0-1035)");
				}else{
					hMaxText.setText("H(0-1976)");
				}
				vMaxText.setText("V(0-164)");
				
			}else{
				hMaxText.setText("H(0-2000)");
				vMaxText.setText("V(0-168)");
			}
		}
		
		
		
	    /**
	     * Frames the position as command 0x13 with a 4-byte payload, e.g. H 1000 (0x03E8) becomes
	     * 0xE8, 0x03 and V 90 becomes 0x5A, 0x00; it goes out as I/O control 9 with length 8, like
	     * the other PTZ frames.
	     */
	    private void sendLocateCommand(short hPos, short vPos){
	    	if(session != null){
	    		byte[] payload = new byte[4];
	    		Arrays.fill(payload, (byte)0);
	    		// little-endian horizontal and vertical positions
	    		payload[0] = (byte)(hPos & 0xff);
	    		payload[1] = (byte)((hPos >> 8) & 0xff);
	    		payload[2] = (byte)(vPos & 0xff);
	    		payload[3] = (byte)((vPos >> 8) & 0xff);
	    		byte[] cmd = ApduCommands.FrameBuilder.frameWithPayload(0x13,  payload);
	    		session.sendIoCtrlRaw(9, cmd, 8);
	    	}
	    }
	    
	    /**
	     * Kind 0 asks for the current position and 1 for the monitor position, through I/O control
	     * 389; the answer arrives as reply 390, and a negative send result opens the error dialog
	     * and stops listening.
	     */
	    protected void requestPosition(int kind)
		{
			if(session != null){
				BalanceRecord record = new BalanceRecord();
				record.creditLimit = kind;
				byte[] cmd = record.toBytes();
				
				if(session.sendIoCtrlRaw(389, cmd, cmd.length) < 0){
					Intent intent = new Intent(IPCSettingSHPresetSet2.this, IOS_Dialog.class);
					startActivity(intent);
					unregisterListener();
				}
			}
		}
	    
	    /**
	     * The new Handler uses the calling thread's looper, which is the UI thread when this is
	     * called from the touch listener.
	     */
	    private void requestPositionDelayed(){
	    	// sends PTZ command 0 half a second after a direction button is released
	    	new Handler().postDelayed(new Runnable(){

				@Override
				public void run() {
					if(session != null){
						byte[] cmd = ApduCommands.FrameBuilder.frameWithByte((byte)0, (byte)1);
						session.sendIoCtrlRaw(9, cmd, 8);
					}
				}}, 500);
	    }
	    
	    private void sendPtzMove(byte direction, byte speed){
	    	// Moves are sent only while connected, whereas the other senders only check that
	    	// session is not null.
	    	if(session != null && session.isConnected()){
	    		byte[] cmd = ApduCommands.FrameBuilder.frameWithByte(direction, speed);
	    		session.sendIoCtrlRaw(9, cmd, 8);
	    	}
	    }
	    
	    /**
	     * Requests the status with I/O control 188, using an 8-byte buffer whose first byte is 1;
	     * the answer is reply 189.
	     */
	    protected void requestStatus()
		{
			if(session != null){
				byte[] cmd = new byte[8];
				cmd[0] = 1;
				if(session.sendIoCtrlRaw(188, cmd, cmd.length) < 0){
					Intent intent = new Intent(IPCSettingSHPresetSet2.this, IOS_Dialog.class);
					startActivity(intent);
					unregisterListener();
				}
			}
		}
	    
	    
		
		/**
		 * Relies on session being set, since unlike unregisterListener it does not check for null.
		 */
		protected void registerListener(){
			session.addDataListener(this);
		}
		protected void unregisterListener(){
			if(session == null){
				return;
			}
			session.removeDataListener(this);
		}
		
		
	@Override
	public void onDataReceived(int arg0, Object arg1, byte[] arg2) {
		// The command number becomes msg.what and the bytes go under "data", the key handleMessage
		// reads; with null bytes no bundle is set, so the handlers see data as null.
		Message msg = messageHandler.obtainMessage();
		msg.what = arg0;
		msg.obj = arg1;
		if(arg2 != null){
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", arg2);
			msg.setData(bundle);
		}
		messageHandler.sendMessage(msg);
	}

	@Override
	protected void onDestroy() {
		// Repeats the close steps, so the stream and listener are released however the screen
		// ends.
		session.stopAV();
		liveView.unbindDevice();
		unregisterListener();
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while the live view is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.ptz_monitor_preset2);
		
		context = this;
		session = ActivityLiveView_v3.currentDevice2;
		
		initViews();
		registerListener();
		requestStatus();
		requestPosition(0);
		
		// Started after the live view is bound to the session in initViews.
		session.startAV(ActivityMain.liveViewMode, 0, 0L);
		
		
	}
}
