/*
 * An Android screen for editing one stored remote record for a fan: renaming it, deleting it, and
 * training or replaying its seven buttons over the camera connection held in
 * ActivityLiveView_v3.currentDevice2. onCreate loads the record by intent index, wires the
 * buttons, registers this activity as a data listener and sends request 118 for the button list.
 * Replies come in through onDataReceived and are posted to messageHandler. The handler rebuilds
 * device.entries on 119 and marks an entry as trained on 153. A button tap finds the entry whose
 * length equals the button's mode code, then replays it with 155 or asks for training with 152.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import protocol.BufferRecord;
import protocol.CardRecord2;
import protocol.CounterRecord;
import protocol.IntEncoder2;
import protocol.RangeHeader;

/**
 * Implements DataCallback so the connection can deliver replies. It is added as a listener in
 * registerListener and removed in unregisterListener, which onDestroy and each failed-send path
 * call.
 */
public class IPCSettingEditTrainFan extends Activity implements DataCallback {
	
	private Button closeButton = null,
	               saveButton = null,
	               backButton = null,
	               deleteButton = null;

	private EditText removeText = null;
	/**
	 * Taken by reference from IPCSettingRemoteCtrl.smartDevices, so label changes and entry
	 * updates act on that shared array element and not on a copy.
	 */
	private CardRecord2 device = null;
	
	ImageButton oscillateButton, modeButton, timerButton, powerButton,
	speed1Button, speed2Button, speed3Button; 
	
	/**
	 * Set on each button tap and used to pick which dialog to show.
	 */
	private BufferRecord selectedItem = null;
	
	private ProgressDialog progressDialog = null;
	/**
	 * Held in a field because the dialog button callbacks run later and send the code of the most
	 * recently tapped button.
	 */
	private int modeCode;
	
	private View.OnClickListener trainClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(device == null || ActivityLiveView_v3.currentDevice2 == null) return;
			if(device.entries == null) return;
			
			Integer type = (Integer)v.getTag();
			
			v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
			
	    	Vibrator vibrator =(Vibrator)getApplication().getSystemService(Service.VIBRATOR_SERVICE);
	    	vibrator.vibrate(150);
	    	
	    	// Cleared before the search, so a tap with no matching entry shows no dialog.
	    	selectedItem = null;
	    	modeCode = buttonIdToMode(v.getId());
	    	// Entries are matched by their length field against the mode code. For example,
	    	// img_speed2 gives 20, and the first entry with length 20 is chosen.
	    	for(BufferRecord rec : device.entries){
	    		if(rec.length == modeCode){
	    			selectedItem = rec;
	    			break;
	    		}
	    	}
	    	
	    	if(selectedItem == null) 
	    		return;
			
			AlertDialog.Builder builder = null;
			// Type 1 is what the 153 handler sets after a successful training. Such entries offer
			// play, train again or cancel. Any other type only offers training.
			if(selectedItem.type == 1)
			{

				builder = new AlertDialog.Builder(IPCSettingEditTrainFan.this);
				builder.setTitle(getText(R.string.txt_train_button_title));
				builder.setMessage(R.string.txt_train_button_trained);
				builder.setNegativeButton(getText(R.string.txt_train_button_play), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which){
						sendModeCommand(modeCode);
					}
				});
				builder.setNeutralButton(getText(R.string.txt_train_button_again), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which){   
						sendTrainRequest(modeCode);
					}
				});
				builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}});
			} 
			else
			{
				builder = new AlertDialog.Builder(IPCSettingEditTrainFan.this);
				builder.setTitle(getText(R.string.txt_train_button_title));
				builder.setMessage(R.string.txt_train_button);
				builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which){
						sendTrainRequest(modeCode);
					}
				});

				builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					} });
			}
			builder.create().show();
		}
	};

	private View.OnClickListener actionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			switch(v.getId()){
			case R.id.yc_btn_save:
				// If the trimmed label is blank, the old label is kept and no progress dialog is
				// shown. The thread below still runs.
				if("".equals(removeText.getText().toString().trim()))
					device.setLabel(device.getLabel());
				else {
					device.setLabel(removeText.getText().toString());
					progressDialog = ProgressDialog.show(IPCSettingEditTrainFan.this,
							null,
							getString(R.string.settings_saving));
				}
			// Waits one second, then dismisses the progress dialog if one was shown and closes the
			// screen. The send below runs on the UI thread right after this thread starts.
			new Thread(){
				public void run(){
					try{
						sleep(1000);
					}catch(Exception e){
						e.printStackTrace();
					}finally{
						if(progressDialog != null)
							progressDialog.dismiss();
						IPCSettingEditTrainFan.this.finish();
					}
				}
			}.start();
				// Command 136 carries the whole serialized record, including the new label.
				if(device!=null && ActivityLiveView_v3.currentDevice2!=null){
					// send the updated remote record to the camera
					byte[] requestData = device.toBytes();
					int ret = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(136, requestData, requestData.length);
					// A negative return shows IOS_Dialog and drops the listener. The thread
					// started above still closes this screen.
					if(ret<0){
						startActivity(new Intent(IPCSettingEditTrainFan.this, IOS_Dialog.class));
						unregisterListener();
					}
				}
				break;
			case R.id.yc_btn_close:
			case R.id.yc_btn_back:
				unregisterListener();
				finish();
				break;
			case R.id.yc_btn_del:
				if(device==null) break;
				
				// Final local copy so the dialog callback sees the record as it was when delete
				// was tapped.
				final CardRecord2 device2 = device;
				final StringBuffer buffer = new StringBuffer()
				.append(getText(R.string.tips_del2))
				.append(" '").append(device2.getLabel()).append("' ?");
				
				new AlertDialog.Builder(IPCSettingEditTrainFan.this)
				.setTitle(getText(R.string.tips_del1))
				.setMessage(buffer.toString())
				.setNegativeButton(getText(R.string.btn_yes),
						             new DialogInterface.OnClickListener() {
							                 @Override
							                 public void onClick(DialogInterface dialog, int which) {
							                	 
							                	// The progress dialog and the one-second closing
							                	// thread start before the delete request is sent.
							                	progressDialog = ProgressDialog.show(IPCSettingEditTrainFan.this,
														                         null,
														                         getString(R.string.del_remote_tip));
							 					new Thread(){
							 						public void run(){
							 							try{
							 								sleep(1000);
							 							}catch(Exception e){
							 								e.printStackTrace();
							 							}finally{
						    		                    	progressDialog.dismiss();
						    		                    	IPCSettingEditTrainFan.this.finish();
							 							}
							 						}
							 					}.start();
							                	 if(ActivityLiveView_v3.currentDevice2!=null){
							                		// delete request: serial in the first bytes of an 8-byte zeroed buffer
							                		byte[] requestData = new byte[8];
							                		Arrays.fill(requestData, (byte)0);
							                		
							                		byte[] request = ByteConverter.intToBytes(device2.getSerial());
							                		System.arraycopy(request, 0, requestData, 0, request.length);
							                		// Command 134 always sends exactly 8 bytes, whatever
							                		// length intToBytes returned.
							                		int ret = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(134, requestData, 8);
							                		if(ret<0){
							                			startActivity(new Intent(IPCSettingEditTrainFan.this, IOS_Dialog.class));
							                			unregisterListener();
							                		}
						    		                // RESULT_OK is set whenever a connection exists,
						    		                // even when the send returned a negative value.
						    		                Intent intent = new Intent();
						    		                IPCSettingEditTrainFan.this.setResult(RESULT_OK, intent);
						    		            }
						                 }
								     }).setPositiveButton(getText(R.string.btn_no),
								    		                new DialogInterface.OnClickListener() {
								    		                	 @Override
								    		                	 public void onClick(DialogInterface dialog, int which) {	}
								    		                }
							                   ).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.ipc_setting_edit_fan);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Reset first, so device stays null when the intent carries no valid index.
		device = null;
		loadDevice();
		initViews();
		registerListener();
		
		if(device!=null){
			// request the trained button entries of this remote
			byte[] data = IntEncoder2.intToBytes(device.getSerial());
            // If there is no connection, nothing is requested and the screen stays open. A
            // negative return closes it after showing IOS_Dialog.
            if(ActivityLiveView_v3.currentDevice2!=null && ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(
            		  118, 
            		  data, data.length)<0){
            	startActivity(new Intent(IPCSettingEditTrainFan.this, IOS_Dialog.class));
            	unregisterListener();
            	finish();
            }
		}
	}
	
	@Override
	protected void onDestroy() {
		unregisterListener();
		super.onDestroy();
	}

	/**
	 * Packs the reply into a Message: sessionId as what, the decoded object as obj, and the raw
	 * bytes under "data". The Message goes to messageHandler, which is created in this activity's
	 * field initialiser, so the dialogs run on that thread.
	 */
	@Override
	public void onDataReceived(int sessionId, Object data, byte[] buff) {
		Message message = messageHandler.obtainMessage();
		message.what = sessionId;
		message.obj = data;
		
		if(buff != null){
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", buff);
			message.setData(bundle);
		}
		
		messageHandler.sendMessage(message);
	}
	
	protected void initViews(){
		backButton = (Button)findViewById(R.id.yc_btn_back);
		backButton.setOnClickListener(actionClickListener);
		
		closeButton = (Button)findViewById(R.id.yc_btn_close);
		saveButton = (Button)findViewById(R.id.yc_btn_save);
		
		closeButton.setOnClickListener(actionClickListener);
		saveButton.setOnClickListener(actionClickListener);
		
		removeText = (EditText)findViewById(R.id.remote_text);
		deleteButton = (Button)findViewById(R.id.yc_btn_del);
		deleteButton.setOnClickListener(actionClickListener);
		
		removeText.setText(device.getLabel());
		
		oscillateButton = (ImageButton)findViewById(R.id.img_oscillate);
		modeButton = (ImageButton)findViewById(R.id.img_mode);
		timerButton = (ImageButton)findViewById(R.id.img_timer);
		powerButton = (ImageButton)findViewById(R.id.img_power);	
		speed1Button = (ImageButton)findViewById(R.id.img_speed1);
		speed2Button = (ImageButton)findViewById(R.id.img_speed2);
		speed3Button = (ImageButton)findViewById(R.id.img_speed3);
		
		oscillateButton.setOnClickListener(trainClickListener);
		modeButton.setOnClickListener(trainClickListener);
		timerButton.setOnClickListener(trainClickListener);
		powerButton.setOnClickListener(trainClickListener);
		speed1Button.setOnClickListener(trainClickListener);
		speed2Button.setOnClickListener(trainClickListener);
		speed3Button.setOnClickListener(trainClickListener);
	}
	
	/**
	 * Maps each fan button to the code matched against BufferRecord.length. Any other id gives -1.
	 */
	private int buttonIdToMode(int buttonId) {
	    switch (buttonId) {
	    case R.id.img_power:
	        return 0;

	    case R.id.img_oscillate:
	        return 2;

	    case R.id.img_mode:
	        return 3;

	    case R.id.img_timer:
	        return 4;

	    case R.id.img_speed1:
	        return 19;

	    case R.id.img_speed2:
	        return 20;

	    case R.id.img_speed3:
	        return 21;

	    default:
	        return -1;
	    }
	}
	
	/**
	 * Builds a 24-byte payload: the serial as 4 little-endian bytes, the mode twice as 4 bytes
	 * each, then 12 zero bytes. It is sent as command 155 to replay a trained button.
	 */
	private void sendModeCommand(int mode) {
	    if (device == null) return;
	    
	    ByteArrayOutputStream bs = new ByteArrayOutputStream();
	    byte[] reserve = new byte[] { 0 };

	    bs.write(ActivityMain.intToLeBytes(device.getSerial()), 0, 4);
	    bs.write(ActivityMain.intToLeBytes(mode), 0, 4);
	    bs.write(ActivityMain.intToLeBytes(mode), 0, 4);
	    for (int i = 0; i < 12; i++) {
	        bs.write(reserve, 0, 1);
	    }

	    int ret = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(155, bs.toByteArray(), bs.toByteArray().length);
	    if (ret < 0) {
	        startActivity(new Intent(IPCSettingEditTrainFan.this, IOS_Dialog.class));
	        unregisterListener();
	        finish();
	    }
	}
	
	/**
	 * CounterRecord carries the serial in first and the mode code in third. The camera's answer
	 * arrives as session 153, handled in messageHandler.
	 */
	private void sendTrainRequest(int modeCode) {
		if(device == null)return;
		CounterRecord rqst = new CounterRecord();
		rqst.first = device.getSerial();
		rqst.third = modeCode;
		byte[] data = rqst.toBytes();
		int ret = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(152, data, data.length);
		if(ret<0){
			startActivity(new Intent(IPCSettingEditTrainFan.this, IOS_Dialog.class));
			unregisterListener();
			finish();
		}
	}
	
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			
			byte[] buff = null;
			if(bundle != null)
				buff = bundle.getByteArray("data");
			switch(msg.what){
			// Session 101 shows IOS_Dialog and stops listening but leaves this screen open.
			case 101:
				startActivity(new Intent(IPCSettingEditTrainFan.this, IOS_Dialog.class));
				unregisterListener();
				break;
			case 119:{
				// list of button entries of this remote
				if(device != null){
					if(device.entries != null){
						for(BufferRecord remote : device.entries){	
						}
						device.entries.clear();
						device.entries = null;
					}
					try {
						// The header's range end is taken as the entry count. A count of 0 or
						// above 100 returns early, leaving entries null and skipping
						// super.handleMessage.
						RangeHeader header = new RangeHeader(buff);
						int count = header.getRangeEnd();
						if(count == 0 || count > 100) return;
						
						device.entries = new ArrayList<BufferRecord>();
						for(int i = 0 ; i < count ; i++){
							// Entries are 40 bytes each, starting after a 12-byte header. For
							// example, i = 2 is read at offset 12 + 2 * 40 = 92.
							BufferRecord remote = new BufferRecord(buff, 12 + i * 40 );
							device.entries.add(remote);
						}
					} catch (Exception e) {
						System.out.println("Exception: " + e);
					}
				}
				break;
			}
			// A fifth of 0 means success. The reply's first must equal this record's serial,
			// otherwise nothing is shown. Its third is the mode code of the trained button.
			case 153: {
				// result of a training request
				CounterRecord trained = new CounterRecord(buff, 0);
				if(trained.fifth == 0) {					
					if(trained.first == device.getSerial()){
						// device.entries is only iterated when it is not null. A 153 reply that
						// arrives while the list is null marks no entry.
						if(device.entries != null)
						for(BufferRecord bufferRecord : device.entries) {
							if(bufferRecord.length == trained.third) {
								// Marks the entry as trained, so the next tap on that button
								// offers play.
								bufferRecord.type = 1;
								break;
							}
						}

						AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingEditTrainFan.this);
						builder.setMessage(R.string.txt_train_button_ok);
						builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which){}
						});
						builder.show();
					}
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingEditTrainFan.this);
					// The failure dialog appends the raw code from fifth, for example "... ret 3".
					builder.setMessage(getString(R.string.txt_train_button_failed) + " ret " + trained.fifth);
					builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which){}
					});
					builder.show();
				}
				break;
			}
			}
			// Reached for 101, 119 when it does not return early, 153 and unknown sessions.
			super.handleMessage(msg);
		}
	};
	
	protected void loadDevice(){
		// With no extra the index is -1 and device stays null.
		int index = getIntent().getIntExtra(
		    "intent_smartdevice_index", -1);
		if(index >= 0){
			device = IPCSettingRemoteCtrl.smartDevices[index];
		}
	}
	
	protected void registerListener(){
		// Without a current connection, registering and unregistering do nothing.
		if(ActivityLiveView_v3.currentDevice2 == null) return;
		ActivityLiveView_v3.currentDevice2.addDataListener(this);
	}
	
	protected void unregisterListener(){
		if(ActivityLiveView_v3.currentDevice2 == null) return;
		ActivityLiveView_v3.currentDevice2.removeDataListener(IPCSettingEditTrainFan.this);
	}
	
}
