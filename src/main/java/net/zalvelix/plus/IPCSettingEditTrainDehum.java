/*
 * Lets the user rename, delete and train the eight image buttons (power, mode, auto, timer, speed
 * up/down, dehum up/down) of one stored remote record, talking to the device held in
 * ActivityLiveView_v3.currentDevice2. onCreate loads a CardRecord2 from
 * IPCSettingRemoteCtrl.smartDevices by the index passed in the intent, binds the views, registers
 * this activity as a data listener and sends request 118 carrying the record's serial. Replies
 * come in through onDataReceived, which hands them to messageHandler: reply 119 rebuilds the
 * record's entries list, and reply 153 reports a training result and marks the trained entry. Taps
 * on an image button look up the entry for that button and offer training or playback. Any send
 * that returns a negative value opens IOS_Dialog and removes the listener.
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
import android.view.SoundEffectConstants;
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

public class IPCSettingEditTrainDehum extends Activity implements DataCallback {
	/**
	 * Button code of the last tapped image button, from idToButtonCode (0 to 7, or -1 for an
	 * unknown view id); the dialog callbacks read this field when they are pressed.
	 */
	private int selectedIndex;
	private Button closeButton = null;
	private Button saveButton = null;
	private Button backButton = null;
	private Button deleteButton = null;
	private EditText remoteText = null;
	/**
	 * The same object as the array element in IPCSettingRemoteCtrl.smartDevices, so label edits
	 * and the rebuilt entries list change that shared record.
	 */
	private CardRecord2 smartDevice = null;
	/**
	 * Entry whose length field equals the tapped button's code; the length field serves as the
	 * button code throughout this class.
	 */
	private BufferRecord selectedEntry = null;
	private ProgressDialog progressDialog = null;
	
	ImageButton autoButton;
	ImageButton modeButton;
	ImageButton timerButton;
	ImageButton powerButton;
	ImageButton speedIncButton;
	ImageButton speedDecButton;
	ImageButton dehumIncButton;
	ImageButton dehumDecButton;
	
	
	private View.OnClickListener imageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Integer type;
			if (smartDevice == null || ActivityLiveView_v3.currentDevice2 == null)
				return;
			// entries stays null until a 119 reply has been parsed, so taps before then do
			// nothing.
			if (smartDevice.entries == null)
				return;

			type = (Integer) v.getTag();
			v.playSoundEffect(SoundEffectConstants.CLICK);
			Vibrator v1 = (Vibrator) getApplication().getSystemService(
					Service.VIBRATOR_SERVICE);
			v1.vibrate(150);

			selectedEntry = null;
			// For example, tapping img_timer gives code 3, and the loop below picks the first
			// entry whose length is 3; if no entry matches, the tap shows no dialog.
			selectedIndex = idToButtonCode(v.getId());

			for (BufferRecord rec : smartDevice.entries) {
				if (rec.length == selectedIndex) {
					selectedEntry = rec;
					break;
				}
			}

			if (selectedEntry == null)
				return;
			// Type 1 means the button has already been learned (set by the 153 handler), so play,
			// train again and cancel are offered; any other type only offers training.
			if (selectedEntry.type == 1) {
				AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingEditTrainDehum.this);
				builder.setTitle(getText(R.string.txt_train_button_title));
				builder.setMessage(R.string.txt_train_button_trained);
				builder.setNegativeButton(getText(R.string.txt_train_button_play), 
										new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {		        					
						sendPlayCommand(selectedIndex);	
					}
				});
				builder.setNeutralButton(getText(R.string.txt_train_button_again), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {		        					
						sendTrainCommand(selectedIndex);	
					}
				});
				builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {		        					
					}
				});
												
				AlertDialog Confirm = builder.create();
				Confirm.show();	    	    					
			}
			else {
				AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingEditTrainDehum.this);
				builder.setTitle(getText(R.string.txt_train_button_title));
				builder.setMessage(R.string.txt_train_button);
				builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {		        					
						sendTrainCommand(selectedIndex);	
					}
				});
				builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {		        					
					}
				});
				AlertDialog Confirm = builder.create();
				Confirm.show();		    	    					
			}

		}
	};

	private View.OnClickListener buttonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			StringBuffer sb;
			switch (id) {
			case R.id.yc_btn_save:
				// An empty name keeps the old label and shows no progress dialog, but the save
				// still goes ahead.
				if ("".equals(remoteText.getText().toString().trim())){
					smartDevice.setLabel(smartDevice.getLabel());
				}else{
					smartDevice.setLabel(remoteText.getText().toString());
					progressDialog = ProgressDialog.show(IPCSettingEditTrainDehum.this, null, getString(R.string.settings_saving));
				}

				
				// Closes the screen about one second later whatever the outcome, while the send
				// below runs at once on the UI thread.
				new Thread() {
					public void run() {
						try{
							sleep(1000);
						}catch (Exception e) {
							e.printStackTrace();
						} finally {
							// no dialog is shown when the name was left empty
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							finish();
						}
					}
				}.start();
				
				if (smartDevice != null && ActivityLiveView_v3.currentDevice2 != null) {
					// The whole record, including the new label, is serialized and sent as command
					// 136.
					byte[] buffer = smartDevice.toBytes();
					if (ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(
							136, buffer,
							buffer.length) < 0) {
						Intent intent2 = new Intent(IPCSettingEditTrainDehum.this,
								IOS_Dialog.class);
						startActivity(intent2);
						unregisterListener();
					}
				}					        	

				break;
			case R.id.yc_btn_del:
				if(smartDevice == null)
					return;
				// Local reference captured by the confirm callback below.
				CardRecord2 device = smartDevice;
				sb = new StringBuffer();
				sb.append(getText(R.string.tips_del2)).append(" '")
				.append(device.getLabel()).append("'")
				.append(" ?");
				new AlertDialog.Builder(IPCSettingEditTrainDehum.this)
				.setTitle(getText(R.string.tips_del1))
				.setMessage(sb.toString())
				.setNegativeButton(getText(R.string.btn_yes),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
										int i) {
						progressDialog = ProgressDialog.show(IPCSettingEditTrainDehum.this, null,getString(R.string.del_remote_tip));
						new Thread() {
							public void run() {
								try{
									sleep(1000);
								}catch (Exception e) {
									e.printStackTrace();
								} finally {
									progressDialog.dismiss();
									finish();
								}
							}
						}.start();
						if (ActivityLiveView_v3.currentDevice2 != null) {
							// 8-byte zeroed payload with the serial bytes copied to the front,
							// sent as command 134; the bytes after the serial stay zero.
							byte[] stru = new byte[8];
							Arrays.fill(stru, (byte) 0);
							byte[] serial = ByteConverter
									.intToBytes(device
											.getSerial());
							System.arraycopy(serial, 0,
									stru, 0, serial.length);
							if (ActivityLiveView_v3.currentDevice2
									.sendIoCtrlRaw(
											134,
											stru, 8) < 0) {
								Intent intent2 = new Intent(
										IPCSettingEditTrainDehum.this,
										IOS_Dialog.class);
								startActivity(intent2);
								unregisterListener();
							}
							// RESULT_OK is set whenever a connection exists, after the send and
							// its failure handling.
							Intent intentResult = new Intent();
							IPCSettingEditTrainDehum.this.setResult(RESULT_OK,intentResult);
						}
					}
				})
				.setPositiveButton(
						getText(R.string.btn_no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
							}
						}).show();

				break;
			case R.id.yc_btn_back:
			case R.id.yc_btn_close:
				unregisterListener();
				finish();
				break;
			default:
				break;
			}
		}
	};

	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			byte[] data;
			Bundle bundle = msg.getData();
			if (bundle != null) {
				// data is null when the reply carried no payload, and the record constructors
				// below then receive null.
				data = bundle.getByteArray("data");
			} else
				data = null;
			CounterRecord counterRecord = null;
			AlertDialog.Builder builder = null;
			switch (msg.what) {
			case 119:
				
				if(smartDevice == null)
					break;
				if (smartDevice.entries != null) {
					for (BufferRecord record : smartDevice.entries) {
					}
					// The old list is dropped before parsing, so a count of 0 or over 100 leaves
					// entries null and returns without calling super.handleMessage.
					smartDevice.entries.clear();
					smartDevice.entries = null;
				}

				try {
					RangeHeader header = new RangeHeader(data);
					// The header's range end is read as the record count; only 1 to 100 records
					// are accepted.
					int count = header.getRangeEnd();
					if (count == 0 || count > 100)
						return;
					smartDevice.entries = new ArrayList<BufferRecord>();
					// Record i starts at offset i*40+12, so record 2 starts at byte 92; an
					// exception while parsing is printed and keeps only the records added before
					// it.
					for (int i = 0; i < count; i++) {
						// 12-byte header followed by 40-byte records
						BufferRecord record = new BufferRecord(data,
								i * 40 + 12);
						smartDevice.entries.add(record);
					}
				} catch (Exception e) {
					System.out.println("Exception: " + e);
				}
				break;
			case 153:
				counterRecord = new CounterRecord(data, 0);
				// fifth holds the status, and zero is success; first carries the serial and third
				// the button code, as in the request built by sendTrainCommand.
				if (counterRecord.fifth == 0) {
					// Only the success path checks the serial; a non-zero status shows the failure
					// dialog for any serial.
					if (counterRecord.first == smartDevice.getSerial()) {
						// Nothing is marked while entries is null, before an earlier 119 reply
						// has filled it.
						if (smartDevice.entries != null)
						for (BufferRecord record : smartDevice.entries) {
							if (record.length == counterRecord.third) {
								record.type = 1;
								break;
							}
						}
						builder = new AlertDialog.Builder(IPCSettingEditTrainDehum.this);
						builder.setMessage(R.string.txt_train_button_ok);
						builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int arg1) {		        					
							}
						});
						builder.show();	    	    					

					}
				} else {
					builder = new AlertDialog.Builder(IPCSettingEditTrainDehum.this);
					// The raw status number is appended to the failure text.
					builder.setMessage(getString(R.string.txt_train_button_failed) + " ret " + counterRecord.fifth);
					builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int arg1) {		        					
						}
					});
					builder.show();	    	    					
				}
				break;
			case 101:
				// Reply 101 is handled like a failed send: the IOS_Dialog screen opens and the
				// listener is removed.
				Intent intent2 = new Intent(IPCSettingEditTrainDehum.this,
						IOS_Dialog.class);
				startActivity(intent2);
				unregisterListener();
				break;
			default:
				break;

			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Maps each image button id to the code that is matched against entries' length field and sent
	 * in the play and train commands; for example img_dehum_inc gives 6, and an unmapped id gives
	 * -1.
	 */
	private int idToButtonCode(int id) {
		switch (id) {
		case R.id.img_auto:
			return 2;
		case R.id.img_dehum_dec:
			return 7;
		case R.id.img_dehum_inc:
			return 6;
		case R.id.img_mode:
			return 1;

		case R.id.img_power:
			return 0;
		case R.id.img_speed_dec:
			return 5;
		case R.id.img_speed_inc:
			return 4;
	
		case R.id.img_timer:
			return 3;
			
		}
		return -1;
	}

	/**
	 * Builds a 24-byte payload for command 155: the serial and the button code as 4-byte
	 * little-endian values, the code once more, then 12 zero bytes.
	 */
	private void sendPlayCommand(int selectedIndex){
		if(smartDevice == null)
			return;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte mark = 0x00;
		os.write(ActivityMain.intToLeBytes(smartDevice.getSerial()), 0, 4);
		os.write(ActivityMain.intToLeBytes(selectedIndex), 0, 4);
		os.write(ActivityMain.intToLeBytes(selectedIndex), 0, 4);

		for(int i = 0; i < 12; i++){
			os.write(new byte[] {mark}, 0, 1);
		}

		if (ActivityLiveView_v3.currentDevice2
				.sendIoCtrlRaw(155,
						os.toByteArray(), os.toByteArray().length) < 0) {
			Intent intent = new Intent(IPCSettingEditTrainDehum.this, IOS_Dialog.class);
			startActivity(intent);
			unregisterListener();
			finish();
		}		

	}
	
	/**
	 * Sends command 152 with the serial in first and the button code in third; the outcome arrives
	 * later as reply 153, handled in messageHandler.
	 */
	private void sendTrainCommand(int selectedIndex){
		if(smartDevice == null)
			return;
		CounterRecord request = new CounterRecord();
		request.first = smartDevice.getSerial();
		request.third = selectedIndex;
		byte[] data = request.toBytes();
		// On failure the screen also closes, unlike the save and delete paths, which only open
		// IOS_Dialog.
		if(ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(152, data, data.length) < 0){
			Intent intent = new Intent(IPCSettingEditTrainDehum.this, IOS_Dialog.class);
			startActivity(intent);
			unregisterListener();
			finish();
		}
	}

	/**
	 * Must run after loadDevice, because it fills the name field from smartDevice's label.
	 */
	protected void bindViews() {

		backButton = (Button) findViewById(R.id.yc_btn_back);
		backButton.setOnClickListener(buttonClickListener);
		closeButton = (Button) findViewById(R.id.yc_btn_close);
		saveButton = (Button) findViewById(R.id.yc_btn_save);
		closeButton.setOnClickListener(buttonClickListener);
		saveButton.setOnClickListener(buttonClickListener);
		
		remoteText = (EditText) findViewById(R.id.remote_text);
		deleteButton = (Button) findViewById(R.id.yc_btn_del);
		deleteButton.setOnClickListener(buttonClickListener);
		remoteText.setText(smartDevice.getLabel());

		autoButton = (ImageButton) findViewById(R.id.img_auto);
		modeButton = (ImageButton) findViewById(R.id.img_mode);
		timerButton = (ImageButton) findViewById(R.id.img_timer);
		powerButton = (ImageButton) findViewById(R.id.img_power);
		speedIncButton = (ImageButton) findViewById(R.id.img_speed_inc);
		speedDecButton = (ImageButton) findViewById(R.id.img_speed_dec);
		dehumIncButton = (ImageButton) findViewById(R.id.img_dehum_inc);
		dehumDecButton = (ImageButton) findViewById(R.id.img_dehum_dec);
		autoButton.setOnClickListener(imageClickListener);
		modeButton.setOnClickListener(imageClickListener);
		timerButton.setOnClickListener(imageClickListener);
		powerButton.setOnClickListener(imageClickListener);
		speedIncButton.setOnClickListener(imageClickListener);
		speedDecButton.setOnClickListener(imageClickListener);
		dehumIncButton.setOnClickListener(imageClickListener);
		dehumDecButton.setOnClickListener(imageClickListener);

	}
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//不锁屏

        this.setContentView(R.layout.ipc_setting_edit_dehum);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Order matters: the record is loaded before the views read its label, and the listener is
        // registered before request 118 goes out, so its replies can reach onDataReceived.
        smartDevice = null;
        loadDevice();
        bindViews();
        registerListener();
        if(smartDevice != null){
            // The serial, encoded with IntEncoder2, is the whole payload of request 118.
            byte[] param = IntEncoder2.intToBytes(smartDevice.getSerial());
            // Without a connection no request is sent, and entries stays as loaded, so the buttons
            // only work if the record already had entries.
            if (ActivityLiveView_v3.currentDevice2 != null && ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(118, param, param.length) < 0) {
            	Intent intent = new Intent(this, IOS_Dialog.class);
				startActivity(intent);
				unregisterListener();
				finish();
            }
        }
    }

	@Override
	protected void onDestroy() {
		// Stops further callbacks once the activity is gone; the other exit paths also remove the
		// listener before finishing.
		unregisterListener();
		super.onDestroy();
	}

	@Override
	public void onDataReceived(int type, Object id, byte[] data) {
		// The reply type becomes what and the id becomes obj, and the payload goes into the bundle
		// under "data", the key handleMessage reads back.
		Message message = messageHandler.obtainMessage();
		message.what = type;
		message.obj = id;
		if (data != null) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			message.setData(bundle);
		}
		messageHandler.sendMessage(message);
	}

	protected void loadDevice() {
		Intent intent = getIntent();
		// -1 is the default when no index extra was passed; smartDevice then stays null.
		int index = intent.getIntExtra("intent_smartdevice_index", -1);
		if (index >= 0) {
			smartDevice = IPCSettingRemoteCtrl.smartDevices[index];
		}
	}

	protected void registerListener() {
		// With no current device there is nothing to register with, and unregisterListener skips
		// in the same case.
		if (ActivityLiveView_v3.currentDevice2 == null)
			return;
		ActivityLiveView_v3.currentDevice2.addDataListener(this);
	}

	protected void unregisterListener() {
		if (ActivityLiveView_v3.currentDevice2 == null)
			return;
		ActivityLiveView_v3.currentDevice2.removeDataListener(this);
	}
}
