/*
 * Teaches a device, chosen by the integer id passed in the intent, to learn eleven remote-control
 * buttons, and lets the user rename it. onCreate finds the matching CardRecord2 in the shared
 * currentDevice2's syncChannels, registers this activity as a data listener and sends request 118
 * with the id. Reply 119 then rebuilds the card's entries list. A button tap maps the button to a
 * command number, finds the entry with that number and offers training (152) or playback (155).
 * Reply 153 marks that entry trained. onDataReceived hands every reply to messageHandler, so list
 * changes and dialogs run on the thread that built the activity.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.WindowManager.LayoutParams;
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

public class IPCSettingTrainDroidSweep extends Activity implements
		DataCallback {

	/**
	 * Set on each button tap and read later by the dialog callbacks, so the dialog always acts on
	 * the most recently tapped button.
	 */
	private int command;
	
	private Button backButton = null;
	private TextView saveButton = null;
	ImageButton startButton, heavyCleanButton, chargeButton,
		button30Min, button60Min, button120Min,
		upButton, downButton, leftButton, rightButton, autoButton;
	
	private EditText remoteText;
	
	/**
	 * onCreate replaces this with the intent extra, which defaults to 0 rather than -1 when the
	 * extra is missing.
	 */
	private int deviceId = -1;
	private CardRecord2 appliance = null;
	private BufferRecord selectedEntry = null;
	
	/**
	 * Shared by the back button and the save label; back leaves without sending anything.
	 */
	private View.OnClickListener backSaveListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_back:
				unregisterListener();
				finish();
				break;
			case R.id.tv_btn_save:
				// Without a connected device, save does nothing and the screen stays open.
				if (ActivityLiveView_v3.currentDevice2 == null)
					break;
				
				// An empty name only raises a notice, and the user stays on the screen.
				if (remoteText.getText().toString().length() == 0) {
					AlertDialog.Builder b = new AlertDialog.Builder(IPCSettingTrainDroidSweep.this);
					b.setMessage(R.string.txt_name_empty);
					b.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int whichButton) {
		                    }
		                });
					b.show();
					break;
				}				
				
				AlertDialog.Builder b = new AlertDialog.Builder(IPCSettingTrainDroidSweep.this);
				b.setTitle(getText(R.string.txt_save_appliance_title));
				b.setMessage(R.string.txt_save_appliance);
				// Only this button sends the name, and the activity closes right after the send is
				// issued, without waiting for a reply.
				b.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	sendRemoteName();
                    	unregisterListener();
        				finish();
                    }
                });
				b.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });		
				AlertDialog alertDialog = b.create();
				alertDialog.show();
				break;
			default:
				break;
			}
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
		LayoutParams.FLAG_FULLSCREEN);
		
		super.onCreate(savedInstanceState);
		getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON,
				LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.ipc_setting_train_droid_sweep);
		
		
		// Read before the lookup below, because the lookup matches each card's getSerial() against
		// this id.
		deviceId = getIntent().getIntExtra("intent_device_id", 0);
		appliance = null;
		selectedEntry = null;
		// If no card matches, appliance stays null, so command buttons and save both do nothing.
		if (ActivityLiveView_v3.currentDevice2 != null) {
			for (CardRecord2 card: ActivityLiveView_v3.currentDevice2.syncChannels) {
				if (card.getSerial() == deviceId) {
					appliance = card;
					break;
				}
			}
		}	
		
		// The listener is registered before request 118 is sent, so reply 119 reaches this
		// activity.
		initViews();
		registerListener();
		
		//request appliance entries
		byte[] data = IntEncoder2.intToBytes(deviceId);
		// If the send fails, the error dialog opens and this screen closes. With no device at all,
		// no request is sent and the screen stays open.
		if (ActivityLiveView_v3.currentDevice2 != null
				&& ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(118,
                    data, data.length) < 0) {
			Intent intent = new Intent(this, IOS_Dialog.class);
			startActivity(intent);
			unregisterListener();
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Removing the listener again is needed, because only some exit paths call
		// unregisterListener first.
		if (ActivityLiveView_v3.currentDevice2 != null)
			ActivityLiveView_v3.currentDevice2.removeDataListener(this);
		super.onDestroy();
	}
	
	
	@Override
	public void onDataReceived(int type, Object user, byte[] data) {
		// Only the type, the user object and a copy of the payload in the Bundle cross to the
		// handler.
		Message msg = messageHandler.obtainMessage();
		msg.what = type;
		msg.obj = user;
		if (data != null) {
			Bundle b = new Bundle();
			b.putByteArray("data", data);
			msg.setData(b);
		}
		messageHandler.sendMessage(msg);
	}
	
	/**
	 * Maps a button id to the command number shared with the device, e.g. btn_60_min gives 4 and
	 * btn_down gives 10. Any other id gives -1.
	 */
	private int buttonToCommand(int buttonId) {
		switch (buttonId) {
		case R.id.btn_start:
			return 0;
		case R.id.btn_heavy_clean:
			return 1;
		case R.id.btn_charge:
			return 2;
		case R.id.btn_30_min:
			return 3;
		case R.id.btn_60_min:
			return 4;
		case R.id.btn_120_min:
			return 5;
		case R.id.btn_auto:
			return 6;
		case R.id.btn_left:
			return 7;
		case R.id.btn_right:
			return 8;
		case R.id.btn_up:
			return 9;
		case R.id.btn_down:
			return 10;
		default:
			return -1;
		}
	}

	private View.OnClickListener commandListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Taps are ignored until reply 119 has filled the entry list.
			if (appliance == null || ActivityLiveView_v3.currentDevice2 == null
					|| appliance.entries == null)
				return;
			
			Integer tag = (Integer) v.getTag();

			v.playSoundEffect(SoundEffectConstants.CLICK);
			((Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE)).vibrate(150);
			
			// Cleared first so that a tap with no matching entry cannot reuse the previous entry.
			selectedEntry = null;
			command = buttonToCommand(v.getId());
			// An entry's length field holds its command number, and the first match wins.
			for (BufferRecord br: appliance.entries) {
				if (br.length == command) {
					selectedEntry = br;
					break;
				}
			}
			if (selectedEntry == null) return;

			// Type 1 is set by reply 153, so a trained button offers play, retrain or cancel, and
			// an untrained one offers only train or cancel.
			if (selectedEntry.type == 1) {
				AlertDialog.Builder b = new AlertDialog.Builder(IPCSettingTrainDroidSweep.this);
				b.setTitle(getText(R.string.txt_train_button_title));
				b.setMessage(R.string.txt_train_button_trained);
				b.setNegativeButton(getText(R.string.txt_train_button_play), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	sendPlay(command);
                    }
                });
				b.setNeutralButton(getText(R.string.txt_train_button_again), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	sendTrain(command);
                    }
                });		
				b.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });	
				
				AlertDialog alertDialog = b.create();
				alertDialog.show();
			} else {
				AlertDialog.Builder b = new AlertDialog.Builder(IPCSettingTrainDroidSweep.this);
				b.setTitle(getText(R.string.txt_train_button_title));
				b.setMessage(R.string.txt_train_button);
				b.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	sendTrain(command);
                    }
                });
				b.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });		
				
				AlertDialog alertDialog = b.create();
				alertDialog.show();
			}
		}
	};
	
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			byte[] data = null;
			Bundle bundle = msg.getData();
			if (bundle != null)
				data = bundle.getByteArray("data");

			switch (msg.what) {
			// Opens the error dialog and stops listening, but leaves this screen open.
			case 101:
				Intent intent = new Intent(IPCSettingTrainDroidSweep.this, IOS_Dialog.class);
				startActivity(intent);
				unregisterListener();
				break;
				
			case 119:
				if (appliance == null) break;

				// The old list is dropped before parsing, so a reply that fails to parse leaves
				// entries null or partly filled.
				if (appliance.entries != null) {
					for (BufferRecord br: appliance.entries) {
					}
					
					appliance.entries.clear();
					appliance.entries = null;
				}
				
				try {
					RangeHeader header = new RangeHeader(data);
					int count = header.getRangeEnd();
					// A count of 0 or above 100 leaves entries null, and the return skips
					// super.handleMessage.
					if (count == 0 || count > 100) return;
					
					appliance.entries = new ArrayList<BufferRecord>();
					for (int i = 0; i < count; i++) {
						// 12-byte header followed by 40-byte entries
						int offset = i * 40 + 12;
						BufferRecord br = new BufferRecord(data, offset);
						appliance.entries.add(br);
					}
					
				} catch (Exception ex) {
					// Entries added before the exception stay in the list. Null or short data ends
					// up here.
					System.out.println("Exception: " + ex);
				}
				
				break;
			case 153:
				// fifth is the result code, where 0 means success. first holds the device id and
				// third the trained command number.
				CounterRecord tbr = new CounterRecord(data, 0);
				
				if (tbr.fifth == 0) {
					// A successful reply for another device is dropped without any notice.
					if (tbr.first == deviceId) {
						// The entry list is only updated when it exists, so a training reply that
						// arrives before the entry list (reply 119) has been parsed marks nothing.
						if (appliance != null && appliance.entries != null)
						for (BufferRecord br: appliance.entries) {
							if (br.length == tbr.third) {
								br.type = 1;
								break;
							}
						}
						
						AlertDialog.Builder b = new AlertDialog.Builder(IPCSettingTrainDroidSweep.this);
						b.setMessage(R.string.txt_train_button_ok);
						b.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int whichButton) {
			                    }
			                });
						b.show();
					}
				} else {
					AlertDialog.Builder b = new AlertDialog.Builder(IPCSettingTrainDroidSweep.this);
					// A failure is shown along with its code, whatever device the reply names.
					b.setMessage(getString(R.string.txt_train_button_failed)+" ret "+tbr.fifth);
					b.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int whichButton) {
		                    }
		                });
					b.show();
				}
				break;
							
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Must run after the appliance lookup in onCreate, because it fills the name field from the
	 * card's label.
	 */
	protected void initViews() {
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(backSaveListener);
		
		saveButton = (TextView) findViewById(R.id.tv_btn_save);
		saveButton.setTypeface(ActivityMain.typeface);
		saveButton.setOnClickListener(backSaveListener);	
		
		startButton = (ImageButton) findViewById(R.id.btn_start);
		heavyCleanButton = (ImageButton) findViewById(R.id.btn_heavy_clean);
		chargeButton = (ImageButton) findViewById(R.id.btn_charge);
		button30Min = (ImageButton) findViewById(R.id.btn_30_min);
		button60Min = (ImageButton) findViewById(R.id.btn_60_min);
		button120Min = (ImageButton) findViewById(R.id.btn_120_min);
		autoButton = (ImageButton) findViewById(R.id.btn_auto);
		upButton = (ImageButton) findViewById(R.id.btn_up);
		downButton = (ImageButton) findViewById(R.id.btn_down);
		leftButton = (ImageButton) findViewById(R.id.btn_left);
		rightButton = (ImageButton) findViewById(R.id.btn_right);

		startButton.setOnClickListener(commandListener);
		heavyCleanButton.setOnClickListener(commandListener);
		chargeButton.setOnClickListener(commandListener);
		button30Min.setOnClickListener(commandListener);
		button60Min.setOnClickListener(commandListener);
		button120Min.setOnClickListener(commandListener);
		autoButton.setOnClickListener(commandListener);
		upButton.setOnClickListener(commandListener);
		downButton.setOnClickListener(commandListener);
		leftButton.setOnClickListener(commandListener);
		rightButton.setOnClickListener(commandListener);
		
		remoteText = (EditText) findViewById(R.id.remote_text);
		if (appliance != null) {
			remoteText.setText(appliance.getLabel());
		}
	}
	
	/**
	 * Does nothing while no device is connected, and unregisterListener does the same.
	 */
	protected void registerListener() {
		if (ActivityLiveView_v3.currentDevice2 == null)
			return;
		
		ActivityLiveView_v3.currentDevice2.addDataListener(this);
	}

	protected void unregisterListener() {
		if (ActivityLiveView_v3.currentDevice2 == null)
			return;

		ActivityLiveView_v3.currentDevice2.removeDataListener(this);
	}
	
	/**
	 * Builds a 24-byte payload: the device id, the command twice (each as 4 bytes from
	 * ActivityMain.intToLeBytes), then 12 zero bytes.
	 */
	private void sendPlay(int commandType) {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] btmp = new byte[1];
		
		bo.write(ActivityMain.intToLeBytes(deviceId), 0, 4);
		bo.write(ActivityMain.intToLeBytes(commandType), 0, 4);
		bo.write(ActivityMain.intToLeBytes(commandType), 0, 4);
		for (int i = 0; i < 12; i++) {
			btmp[0] = 0;
			bo.write(btmp, 0, 1);
		}
		
		byte[] cmd = bo.toByteArray();
		
		// A failed send takes the same exit as in onCreate: error dialog, stop listening, close.
		if (ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(155,
				cmd, cmd.length) < 0) {
			Intent intent = new Intent(this, IOS_Dialog.class);
			startActivity(intent);
			unregisterListener();
			finish();
		}
	}
	
	/**
	 * Only first and third are set, to the device id and the command, and reply 153 is matched
	 * against these same two fields.
	 */
	private void sendTrain(int commandType) {
		CounterRecord cr = new CounterRecord();
		cr.first = deviceId;
		cr.third = commandType;
		
		byte[] cmd = cr.toBytes();
		
		if (ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(152,
				cmd, cmd.length) < 0) {
			Intent intent = new Intent(this, IOS_Dialog.class);
			startActivity(intent);
			unregisterListener();
			finish();
		}
	}
	
	private void sendRemoteName() {
		if (appliance == null) return;
		if (ActivityLiveView_v3.currentDevice2 == null)
			return;


		String remoteString = remoteText.getText().toString();
		// The label is changed on the shared card before sending, so the card keeps the new name
		// even if the send fails. A failure only shows a toast.
		appliance.setLabel(remoteString);

		byte[] data = appliance.toBytes();
		if (ActivityLiveView_v3.currentDevice2 != null
				&& ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(136,
                data, data.length) < 0) {
			MessageUtils.showToast(this,
					getResources().getString(R.string.yc_err_send_io));
		} 
	
	}
}
