/*
 * Displays and changes a connected device's video quality, screen direction and install direction
 * through three spinners. onCreate registers the activity as a data listener on
 * ActivityLiveView_v3.currentDevice2, builds the spinners disabled, and sends command 25 with an
 * 8-byte zero payload to ask for the current values. Replies come in through onDataReceived and
 * are posted to messageHandler, where reply 26 enables and fills the spinners. A touch release
 * arms a one-shot flag, so a selection is sent to the device as command 23 only when a touch came
 * before it.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.p2p.pppp_api.Ex_IOCTRLGetVideoParameterResp;

import java.util.Arrays;

public class ActivitySettingVideo extends Activity implements DataCallback {

	private TextView backButton = null;
	private Spinner videoQualitySpinner;
	private Spinner screenDirectionSpinner;
	private Spinner installDirectSpinner;
	
	/**
	 * Set on ACTION_UP and cleared by the next onItemSelected, so setSelection calls made during
	 * setup or by reply 26 are not sent back to the device.
	 */
	private boolean userTouched = false;
	Boolean ignoredFlag = false;
	
	private int initState = 0;
	 
	View.OnTouchListener touchListener= new View.OnTouchListener(){
		 public boolean onTouch(View v, MotionEvent event) {
			 if (event.getAction() == MotionEvent.ACTION_UP){
					userTouched = true;
			 }
			 // Returning false leaves the event unconsumed, so the spinner still handles the touch
			 // and opens its dropdown.
			 return false;
			}};
	
	AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener(){

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			if (userTouched == false)
				return;
			//从onTouch了之后就进行处理，
			userTouched = false;
			byte[] data2;
			if (ActivityLiveView_v3.currentDevice2 == null)
				return;
			switch (parent.getId()) {
			case R.id.spinVideoQuality:
				data2 = new byte[8];
				Arrays.fill(data2, (byte) 0);
				// Byte 1 names the field to set, and each field's value goes at its own offset:
				// quality at 2, screen direction at 3, install direction at 5.
				data2[1] = 1; // video quality
				// Adds 2 to the spinner position, which undoes the shift in handleMessage;
				// position 1 sends 3.
				data2[2] = (byte) (position + 2);
				// 23: set video parameter
				ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(
						23, data2, 8);
				break;
			case R.id.spnScreeDirection:
				data2 = new byte[8];
				Arrays.fill(data2, (byte) 0);
				data2[1] = 2; // screen direction
				// The position is sent unchanged, matching the raw orientation index that reply 26
				// selects.
				data2[3] = (byte) position;
				ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(
						23, data2, 8);
				break;
			case R.id.spinInstallDirect:
				data2 = new byte[8];
				Arrays.fill(data2, (byte) 0);
				data2[1] = 8; // install direction
				data2[5] = (byte) position;
				ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(
						23, data2, 8);
				break;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
		 
	};
	
	private View.OnClickListener backClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * A Handler built with no arguments uses the looper of the thread that creates the activity,
	 * so the spinner updates below run on that thread.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			byte[] data = null;
			if (bundle != null) {
				data = bundle.getByteArray("data");
			}
			switch (msg.what) {
			case 26: // video parameter response
				if (data != null) {
					Ex_IOCTRLGetVideoParameterResp vdparam = new Ex_IOCTRLGetVideoParameterResp();
					vdparam.setData(data, 0);
					int q = vdparam.getQuality();
					// Turns device quality into a spinner index by subtracting 2 and clamping to
					// 0..2; for example, 3 gives 1, 7 gives 2 and 1 gives 0.
					q -= 2;
					if (q < 0)
						q = 0;
					if (q>2)
						q = 2;
					// The spinners stay disabled until this first reply, so the user cannot send a
					// change before the current values are shown.
					videoQualitySpinner.setEnabled(true); 
					screenDirectionSpinner.setEnabled(true);
					installDirectSpinner.setEnabled(true);
					
					videoQualitySpinner.setSelection(q);
					screenDirectionSpinner.setSelection(vdparam.getOrientation());
					installDirectSpinner.setSelection(vdparam.getInstallDirect());
				}
				break;
			case 2106: // device disconnected
				MessageUtils.showToast(
						ActivitySettingVideo.this,
						getText(R.string.tips_disconnected_dev).toString());
				break;
			}
		}
	};

	private void initSettings() {
		setupVideoQuality();// 分辨率
	}

	private void initViews() {
		backButton = (TextView) findViewById(R.id.btn_back);
		backButton.setTypeface(ActivityMain.typeface);
		videoQualitySpinner= (Spinner) findViewById(R.id.spinVideoQuality);
		screenDirectionSpinner = (Spinner) findViewById(R.id.spnScreeDirection);
		installDirectSpinner = (Spinner) findViewById(R.id.spinInstallDirect);
		ArrayAdapter<CharSequence> ad = ArrayAdapter.createFromResource(this, R.array.screendirectarray,
				android.R.layout.simple_spinner_item);
		ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		screenDirectionSpinner.setAdapter(ad);
		screenDirectionSpinner.setSelection(0); 
		screenDirectionSpinner.setEnabled(false); 
		screenDirectionSpinner.setOnItemSelectedListener(itemSelectedListener);
		screenDirectionSpinner.setOnTouchListener(touchListener);
		
		
		ad = ArrayAdapter.createFromResource(this, R.array.installdirectarray,
				android.R.layout.simple_spinner_item);
		ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		installDirectSpinner.setAdapter(ad);
		installDirectSpinner.setSelection(0); 
		installDirectSpinner.setEnabled(false); //默认不可用，
		installDirectSpinner.setOnItemSelectedListener(itemSelectedListener);
		installDirectSpinner.setOnTouchListener(touchListener);
		
		
	}

	private void setupVideoQuality() {
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.video_quality,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		videoQualitySpinner.setAdapter(adapter);
		videoQualitySpinner.setSelection(0);
		videoQualitySpinner.setEnabled(false); //默认不可用，
		
		videoQualitySpinner.setOnItemSelectedListener(itemSelectedListener);
		videoQualitySpinner.setOnTouchListener(touchListener);
		
		// With no device, no request is sent and the spinners stay disabled because reply 26 never
		// comes.
		if (ActivityLiveView_v3.currentDevice2 != null) {
			// 分辨率
			byte[] data2;
			data2 = new byte[8];
			Arrays.fill(data2, (byte) 0);
			// 25: request current video parameters
			ActivityLiveView_v3.currentDevice2
					.sendIoCtrlRaw(
							25,
							data2, 8);
		}
		
	}

	private void initBackListener() {
		backButton.setOnClickListener(backClickListener);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_video2);

		getIntent();  
		// Like onDestroy and the send paths, this call is skipped when there is no device.
		if (ActivityLiveView_v3.currentDevice2 != null)
			ActivityLiveView_v3.currentDevice2.addDataListener(this); 
		initState = 1;
		// initViews has to run first because initBackListener and initSettings use the views it
		// looks up.
		initViews();		//先初始化界面 
		initBackListener();
		initSettings();		 
	}
	
	@Override
	protected void onDestroy() { 
		if (ActivityLiveView_v3.currentDevice2 != null)
			ActivityLiveView_v3.currentDevice2.removeDataListener(this);
		super.onDestroy();
	}

	@Override
	public void onDataReceived(int typ, Object obj, byte[] data) {

		// Copies the reply type, object and payload into a Message for messageHandler; the payload
		// goes under key "data", the key handleMessage reads, and a null payload adds no bundle,
		// so handleMessage sees null data.
		Message msg = messageHandler.obtainMessage();
		msg.what = typ;
		msg.obj = obj;
		if (data != null) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			msg.setData(bundle);
		}
		messageHandler.sendMessage(msg);
	}

}
