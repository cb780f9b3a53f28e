/*
 * An Activity for one device chosen by the serial passed in the intent: it lets the user train and
 * replay the buttons of an on-screen remote and rename that device. onCreate finds the matching
 * CardRecord2 in ActivityLiveView_v3.currentDevice2, binds the buttons, registers itself as a data
 * listener and sends request 0x76 with the serial. Replies come in through onDataReceived and are
 * posted to messageHandler. There, kind 0x77 rebuilds device.entries and kind 0x99 reports a
 * training result. A key press maps the button id to a command number, finds the entry whose
 * length equals it, then offers training (0x98) or playback (0x9b). Save sends the edited label
 * with 0x88.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import protocol.BufferRecord;
import protocol.CardRecord2;
import protocol.CounterRecord;
import protocol.IntEncoder2;
import protocol.RangeHeader;

public class IPCSettingTrainDVD extends Activity implements DataCallback {
	private Button backButton = null;
	private TextView saveButton = null;
	
	/**
	 * Serial taken from the intent extra; it becomes 0 when the extra is missing, replacing the
	 * initial -1.
	 */
	private int deviceId = -1;
	/**
	 * Stays null when no timed channel has a matching serial; key presses and save then do
	 * nothing.
	 */
	private CardRecord2 device = null;
	private EditText remoteText;
	private BufferRecord selectedEntry = null;
	/**
	 * Kept as a field because the dialog callbacks read it when clicked, not when the dialog was
	 * built.
	 */
	private int command;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
			    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.ipc_setting_train_dvd_v2);

        // Any stale device or entry is dropped before the lookup.
        deviceId = getIntent().getIntExtra("intent_device_id", 0);
        device = null;
		selectedEntry = null;
		
        if (ActivityLiveView_v3.currentDevice2 != null) {
	        for (CardRecord2 record : ActivityLiveView_v3.currentDevice2.timedChannels) {
	        	if (record.getSerial() == deviceId) {
	        		device = record;
	        		break;
	        	}
	        }
        }
        
        // Must follow the lookup, because bindViews fills the name field from device's label.
        bindViews();
        // The listener is added before the request below is sent, so this activity is already
        // listening when it goes out.
        registerListener();
        
		byte[] data = IntEncoder2.intToBytes(deviceId);
		if (ActivityLiveView_v3.currentDevice2 != null) {
			// A negative return is treated as a send failure: IOS_Dialog is shown, listening stops
			// and the activity closes.
			if (ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(0x76, data, data.length) < 0) {
				Intent intent = new Intent(IPCSettingTrainDVD.this, IOS_Dialog.class);
				startActivity(intent);
				unregisterListener();
				IPCSettingTrainDVD.this.finish();
			}
		}
	}
    
	@Override
    protected void onDestroy() {
        // Removes the listener again, covering exits that did not go through unregisterListener.
        if (ActivityLiveView_v3.currentDevice2 != null) {
        	ActivityLiveView_v3.currentDevice2.removeDataListener(this);
        }
        super.onDestroy();
    }

	@Override
	public void onDataReceived(int kind, Object data, byte[] extra) {
		// Each callback becomes a Message on messageHandler. The Handler is created with the
		// activity, so handling runs on the main looper, where views and dialogs may be touched.
		Message msg = messageHandler.obtainMessage();
		msg.what = kind;
		msg.obj = data;
		// With no extra bytes no bundle is attached. getData then yields an empty Bundle and the
		// handler's data stays null.
		if (extra != null) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", extra);
			msg.setData(bundle);
		}
		messageHandler.sendMessage(msg);
	}
	
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			byte[] data = null;
			if (bundle != null) {
				data = bundle.getByteArray("data");
			}
			switch (msg.what) {
				// Replaces the whole entry list with the records parsed from this message.
				case 0x77: {				
					if (device != null) {
		        		if (device.entries != null) {
		        			for (BufferRecord record : device.entries) {
		        			}
		        			device.entries.clear();
		        			device.entries = null;
		        		}
		        		try {
			                // The header's range end is used as the record count.
			                RangeHeader range = new RangeHeader(data);
			                int count = range.getRangeEnd();
		                	// A count of 0 or above 100 returns with entries left null, so key
		                	// presses are ignored until a usable list arrives.
		                	if (count == 0 || count > 100) {
		                		return;
		                	}
		                	device.entries = new ArrayList<BufferRecord>();
		                	for (int i = 0; i < count; i++) {
		                		// Records are 40 bytes each after a 12-byte header. For example,
		                		// record i=2 starts at 12 + 2*40 = 92, and 100 records reach byte
		                		// 4012.
		                		BufferRecord record = new BufferRecord(data, 12 + i * 40);
		                		device.entries.add(record);
			                }
		        		} catch (Exception e) {
		        			// The list was assigned before the loop, so any records parsed before
		        			// an exception stay in entries.
		        			System.out.println("Exception: " + e);
		        		}
					}
				} break;
				case 0x65: {
					// Opens IOS_Dialog and stops listening. Unlike the send-failure paths, this
					// one does not finish the activity.
					Intent intent = new Intent(IPCSettingTrainDVD.this, IOS_Dialog.class);
					startActivity(intent);
					unregisterListener();
				} break;
				case 0x99: {
					// The reply is read as a CounterRecord from offset 0. first and third carry
					// the same serial and command that trainCommand sent.
					CounterRecord counter = new CounterRecord(data, 0);
					if (counter.fifth == 0) {	// success
						if (counter.first == deviceId) {
							// Runs only when the reply's first field matches this device;
							// device.entries is checked for null here, so a reply arriving
							// before the 0x77 list has been parsed marks nothing.
							if (device.entries != null)
							for (BufferRecord record : device.entries) {
								// Type 1 marks the entry as trained, which makes remoteKeyListener
								// offer play as well as retraining.
								if (record.length == counter.third) {
									record.type = 1;
									break;
								}
							}
                        	AlertDialog.Builder dialog = new AlertDialog.Builder(IPCSettingTrainDVD.this);
                        	dialog.setMessage(R.string.txt_train_button_ok);
                        	dialog.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
		            			public void onClick(DialogInterface dialog, int btnId) {}
		            		});
                        	dialog.show();
						}
					} else {
                    	AlertDialog.Builder dialog = new AlertDialog.Builder(IPCSettingTrainDVD.this);
                    	// The failure text has the nonzero code appended, so the user sees what
                    	// the device returned.
                    	dialog.setMessage(IPCSettingTrainDVD.this.getString(R.string.txt_train_button_failed) + " ret " + counter.fifth);
                    	dialog.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
	            			public void onClick(DialogInterface dialog, int btnId) {}
	            		});
                    	dialog.show();
					}
				} break;
				default: break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Back stops listening and closes. Save checks the name, then asks for confirmation before
	 * sending.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.btn_back: {
					unregisterListener();
					finish();
				} break;
				case R.id.tv_btn_save: {
					if (ActivityLiveView_v3.currentDevice2 == null) {
						return;
					}
					// An empty name shows a dialog and sends nothing.
					if (remoteText.getText().toString().length() == 0) {
						AlertDialog.Builder error = new AlertDialog.Builder(IPCSettingTrainDVD.this);
						error.setMessage(R.string.txt_name_empty);
						error.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						error.show();
						break;
					}
					AlertDialog.Builder confirm = new AlertDialog.Builder(IPCSettingTrainDVD.this);
					confirm.setTitle(getText(R.string.txt_save_appliance_title));
					confirm.setMessage(R.string.txt_save_appliance);
					// OK is attached as the negative button and cancel as the positive one. Only
					// OK sends the name, stops listening and closes.
					confirm.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The activity finishes right after sending, so no later reply is
							// handled here.
							sendRemoteName();
							unregisterListener();
							finish();
						}
					});
					confirm.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {						
						}
					});
					AlertDialog alert = confirm.create();
					alert.show();
				} break;
				default: break;
			}
		}
	};
	
	private View.OnClickListener remoteKeyListener = new View.OnClickListener() {
		public void onClick(View view) {
        	// Taps do nothing, with no sound or vibration, until a device is found and a 0x77 list
        	// has been parsed.
        	if (device == null || ActivityLiveView_v3.currentDevice2 == null || device.entries == null) {
        		return;
        	}
			
			Integer value = (Integer)view.getTag();
			view.playSoundEffect(SoundEffectConstants.CLICK);
			Vibrator vibrator = (Vibrator)getApplication().getSystemService(Service.VIBRATOR_SERVICE);
			// 150 ms haptic feedback on each accepted tap.
			vibrator.vibrate(150);
			selectedEntry = null;
			
			// Overwrites the shared command that the dialog callbacks below will use.
			command = resolveCommand(view.getId());
			for (BufferRecord record : device.entries) {
				// The entry is matched by its length field against the command number. For
				// example, play resolves to 8, so the entry with length 8 is chosen.
				if (record.length == command) {
					selectedEntry = record;
					break;
				}
			}
			// No matching entry means no dialog.
			if (selectedEntry == null) {
				return;
			}
			AlertDialog.Builder dialog;
			// A trained entry gets play, train again and cancel; an untrained one gets only train
			// and cancel.
			if (selectedEntry.type == 1) {
				dialog = new AlertDialog.Builder(IPCSettingTrainDVD.this);
				dialog.setTitle(getText(R.string.txt_train_button_title));
				dialog.setMessage(R.string.txt_train_button_trained);
				dialog.setNegativeButton(getText(R.string.txt_train_button_play), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int btnId) {
						playCommand(command);
					}
				});
				dialog.setNeutralButton(getText(R.string.txt_train_button_again), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int btnId) {
						trainCommand(command);
					}
				});
				dialog.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int btnId) {
					}
				});
			} else {
				dialog = new AlertDialog.Builder(IPCSettingTrainDVD.this);
				dialog.setTitle(getText(R.string.txt_train_button_title));
				dialog.setMessage(R.string.txt_train_button);
				dialog.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int btnId) {
						trainCommand(command);
					}
				});
				dialog.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int btnId) {
					}
				});
			}
			AlertDialog alert = dialog.create();
			alert.show();
		}
	};
	
	/**
	 * Requires setContentView to have run, since every view is looked up by id.
	 */
	protected void bindViews() {
		backButton = (Button)findViewById(R.id.btn_back);
		backButton.setOnClickListener(clickListener);
		
		saveButton = (TextView)findViewById(R.id.tv_btn_save);
		saveButton.setTypeface(ActivityMain.typeface);
		saveButton.setOnClickListener(clickListener);
		
		homeButton = (ImageButton)findViewById(R.id.btn_dvd_home);
		menuButton = (ImageButton)findViewById(R.id.btn_dvd_menu);
		muteButton = (ImageButton)findViewById(R.id.btn_dvd_mute);
		ejectButton = (ImageButton)findViewById(R.id.btn_dvd_eject);
		powerButton = (ImageButton)findViewById(R.id.btn_dvd_power);
		backwardButton = (ImageButton)findViewById(R.id.btn_dvd_backward);
		prevButton = (ImageButton)findViewById(R.id.btn_dvd_prev);
		playButton = (ImageButton)findViewById(R.id.btn_dvd_play);
		nextButton = (ImageButton)findViewById(R.id.btn_dvd_next);
		forwardButton = (ImageButton)findViewById(R.id.btn_dvd_forward);
		upButton = (Button)findViewById(R.id.btn_tv_up);
		downButton = (Button)findViewById(R.id.btn_tv_down);
		leftButton = (Button)findViewById(R.id.btn_tv_left);
		rightButton = (Button)findViewById(R.id.btn_tv_right);
		okButton = (Button)findViewById(R.id.btn_tv_ok);
		
		// All fifteen remote buttons share one listener; resolveCommand tells them apart by view
		// id.
		powerButton.setOnClickListener(remoteKeyListener);
		homeButton.setOnClickListener(remoteKeyListener);
		menuButton.setOnClickListener(remoteKeyListener);
		muteButton.setOnClickListener(remoteKeyListener);
		ejectButton.setOnClickListener(remoteKeyListener);
		backwardButton.setOnClickListener(remoteKeyListener);
		prevButton.setOnClickListener(remoteKeyListener);
		playButton.setOnClickListener(remoteKeyListener);
		nextButton.setOnClickListener(remoteKeyListener);
		forwardButton.setOnClickListener(remoteKeyListener);
		upButton.setOnClickListener(remoteKeyListener);
		downButton.setOnClickListener(remoteKeyListener);
		leftButton.setOnClickListener(remoteKeyListener);
		rightButton.setOnClickListener(remoteKeyListener);
		okButton.setOnClickListener(remoteKeyListener);
		
		remoteText = (EditText)findViewById(R.id.remote_text);
		// The name field starts with the device's current label when a device was found.
		if (device != null) {
			remoteText.setText(device.getLabel());
		}
	}
	
	ImageButton powerButton;
	ImageButton homeButton;
	ImageButton menuButton;
	ImageButton muteButton;
	ImageButton ejectButton;
	ImageButton backwardButton;
	ImageButton prevButton;
	ImageButton playButton;
	ImageButton forwardButton;
	ImageButton nextButton;
	Button upButton;
	Button downButton;
	Button leftButton;
	Button rightButton;
	Button okButton;
	
	/**
	 * Does nothing when no current device exists; unregisterListener below follows the same rule.
	 */
	protected void registerListener() {
		if (ActivityLiveView_v3.currentDevice2 == null) {
			return;
		}
		ActivityLiveView_v3.currentDevice2.addDataListener(this);
	}
	
	protected void unregisterListener() {
		if (ActivityLiveView_v3.currentDevice2 == null) {
			return;
		}
		ActivityLiveView_v3.currentDevice2.removeDataListener(this);
	}

	/**
	 * Maps each remote button id to its command number and returns -1 for any other id. For
	 * example, btn_dvd_home gives 29 and btn_tv_ok gives 2.
	 */
	private int resolveCommand(int id) {
		switch (id) {
			case R.id.btn_tv_up: return 1;
			case R.id.btn_tv_left: return 0;
			case R.id.btn_tv_right: return 4;
			case R.id.btn_tv_down: return 3;
			case R.id.btn_tv_ok: return 2;
			case R.id.btn_dvd_backward: return 7;
			case R.id.btn_dvd_forward: return 9;
			case R.id.btn_dvd_prev: return 10;
			case R.id.btn_dvd_next: return 12;
			case R.id.btn_dvd_play: return 8;
			case R.id.btn_dvd_eject: return 16;
			case R.id.btn_dvd_mute: return 6;
			case R.id.btn_dvd_power: return 5;
			case R.id.btn_dvd_home: return 29;
			case R.id.btn_dvd_menu: return 17;
		}
		return -1;
	}
	
	/**
	 * Builds a 24-byte payload: the serial, the command written twice, then 12 zero bytes. Each
	 * int goes through ActivityMain.intToLeBytes as 4 bytes. For command 8 on serial 5 that is 5,
	 * 8, 8 and twelve zeros.
	 */
	private void playCommand(int command) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] temp = new byte[1];
		temp[0] = 0;
		bos.write(ActivityMain.intToLeBytes(deviceId), 0, 4);
		bos.write(ActivityMain.intToLeBytes(command), 0, 4);
		bos.write(ActivityMain.intToLeBytes(command), 0, 4);
		for (int i = 0; i < 12; i++) {
			bos.write(temp, 0, 1);
		}
		// Each toByteArray call returns the same 24 bytes. A negative return closes the activity
		// as in onCreate.
		if (ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(0x9b, bos.toByteArray(), bos.toByteArray().length) < 0) {
			Intent intent = new Intent(IPCSettingTrainDVD.this, IOS_Dialog.class);
			startActivity(intent);
			unregisterListener();
			IPCSettingTrainDVD.this.finish();
		}
	}
	
	/**
	 * Only first (the serial) and third (the command) are set; the other CounterRecord fields keep
	 * their defaults before serialization.
	 */
	private void trainCommand(int command) {
		CounterRecord record = new CounterRecord();
		record.first = deviceId;
		record.third = command;
		byte[] data = record.toBytes();
		if (ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(0x98, data, data.length) < 0) {
			Intent intent = new Intent(IPCSettingTrainDVD.this, IOS_Dialog.class);
			startActivity(intent);
			unregisterListener();
			IPCSettingTrainDVD.this.finish();
		}
	}
	
	/**
	 * The label is written into the shared device record before sending, so it changes locally
	 * even if the send fails.
	 */
	private void sendRemoteName() {
		if (device == null || ActivityLiveView_v3.currentDevice2 == null) {
			return;
		}
		String remoteCode = remoteText.getText().toString();
		device.setLabel(remoteCode);
		// The whole CardRecord2 is serialized, not just the name.
		byte[] bs = device.toBytes();
		// Here a failure only shows a toast; the caller still closes the activity.
		if (ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(0x88, bs, bs.length) < 0) {
			MessageUtils.showToast(IPCSettingTrainDVD.this, getResources().getString(R.string.yc_err_send_io));
		}
	}
}
