/*
 * Pairs an alarm sensor through the currently selected device session and saves it as a new entry
 * on that device. onCreate registers the activity as a data listener on the selected session.
 * Tapping the start view sends control 207, and the session answers with type 208, whose record
 * carries the sensor type and its 3-byte address; the handler shows these and stores them in
 * deviceType and deviceAddress. Save validates them, asks for confirmation and sends control 257
 * with the serialized CardRecord. The 258 reply is turned into a result dialog whose OK closes the
 * screen.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

import protocol.CardRecord;
import protocol.CardState;
import protocol.KeyRecord;

public class CreateAlarmTrain extends Activity implements DataCallback {

	private Button closeButton = null;
	private Button saveButton = null;
	private TextView backButton = null;
	
	/**
	 * Set in onCreate to the most recently created instance.
	 */
	public static CreateAlarmTrain instance = null;
	
	private EditText deviceNameInput = null;
	private TextView addressView = null;
	private TextView deviceTypeView = null;
	private TextView startTrainView = null;
	
	private CheckBox soundCheckBox = null;
	private CheckBox recordCheckBox = null;
	private CheckBox emailCheckBox = null;
	private CheckBox pushCheckBox = null;
	private CheckBox snapshotCheckBox = null;

	/**
	 * Lazily loaded once and shared by all instances and by the static getDeviceTypeName.
	 */
	public static String[] deviceTypeNames = null;

	private boolean enabled = true;
	/**
	 * Sensor type code from the last accepted 208 reply, or 180 before any reply arrives.
	 */
	private int deviceType = 180;
	/**
	 * Three address bytes of the trained sensor. They stay all zero until a 208 reply is accepted,
	 * and save uses that state to mean "not trained yet".
	 */
	private byte[] deviceAddress = new byte[3];
	private String lastText = "";
	private int retryCount = 0;
	private int timeoutCount = 0;

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.btn_back:
			case R.id.yc_btn_close:
				// Detaches the listener before closing so no further replies reach this activity.
				stopSession();
				finish();
				break;
			case R.id.tv_start_train: {
				Vibrator vibrator = (Vibrator) CreateAlarmTrain.this.getApplication().getSystemService(VIBRATOR_SERVICE);
				vibrator.vibrate(100);
				
				int index = ActivityMain.selectedDevIndex;
				final DeviceSession currentDevice = ActivityMain.devices.get(index);
				
				// The command is 8 bytes. The bytes from ByteConverter.intToBytes(2) are copied to the
				// front, and the rest stays zero.
				byte[] cmd = new byte[4 * 2];
				Arrays.fill(cmd, (byte) 0);
				// Clears the shown type and address so that only the reply to this request fills
				// them again.
				deviceTypeView.setText("");
				addressView.setText("");
				byte[] cmd_channel = ByteConverter.intToBytes(2);
				System.arraycopy(cmd_channel, 0, cmd, 0, cmd_channel.length);
				if (currentDevice.sendIoCtrlRaw(207, cmd, cmd.length) < 0) {

					CreateAlarmTrain.this.startActivity(new Intent(
							CreateAlarmTrain.this, IOS_Dialog.class));
					stopSession();
				}

				break;
			}
			case R.id.yc_btn_save:
				boolean deviceExists = false;
				
				// An all-zero address means no 208 reply has been accepted, so the user must train
				// first.
				if (deviceAddress[0] == 0 && deviceAddress[1] == 0 && deviceAddress[2] == 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(CreateAlarmTrain.this);
					builder.setMessage(R.string.dev_need_train);
					builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							
						}
					});
					builder.show();
					return;
				}
				
				if (deviceNameInput.getText().toString().length() == 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(CreateAlarmTrain.this);
					builder.setMessage(R.string.dev_name_empty);
					builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							
						}
					});
					builder.show();
					return;
				}
				
				// Reject an address that is already registered on the device
				if (ActivityLiveView_v3.currentDevice2 != null) {
					for (CardState device : ActivityLiveView_v3.currentDevice2.sceneItems) {
						byte[] addr = device.getSerial();
						for (int i = 0; i < 3; i++)
							if (addr[0] == deviceAddress[0] && addr[1] == deviceAddress[1] && addr[2] == deviceAddress[2]) {
								deviceExists = true;
								break;
							}
					}
				}
				if (!deviceExists && ActivityLiveView_v3.currentDevice2 != null) {
					for (CardState device : ActivityLiveView_v3.currentDevice2.pendingScenes) {
						byte[] addr = device.getSerial();
						for (int i = 0; i < 3; i++)
							if (addr[0] == deviceAddress[0] && addr[1] == deviceAddress[1] && addr[2] == deviceAddress[2]) {
								deviceExists = true;
								break;
							}
					}
				}
				
				if (deviceExists) {
					AlertDialog.Builder builder = new AlertDialog.Builder(CreateAlarmTrain.this);
					builder.setMessage(R.string.add_fsk_ret_addr_duplicated);
					builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							
						}
					});
					builder.show();
					break;
				}
				
				// Nothing is sent until the user confirms. The OK handler builds the record from
				// the current checkbox states, so changes made while the dialog is open are not
				// picked up.
				AlertDialog.Builder builder = new AlertDialog.Builder(CreateAlarmTrain.this);
				builder.setTitle(getText(R.string.fsk_create_defense_device_title));
				builder.setMessage(getText(R.string.fsk_create_defense_device));
				
				builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Each checkbox becomes a 0/1 flag in the record; with the defaults from
						// initViews this gives sound 1, snapshot 1, record 1, email 0, push 1.
						final CardRecord card = new CardRecord(
									deviceType,
									soundCheckBox.isChecked() ? 1 : 0,
									snapshotCheckBox.isChecked() ? 1 : 0,
									recordCheckBox.isChecked() ? 1 : 0,
									emailCheckBox.isChecked() ? 1 : 0,
									pushCheckBox.isChecked() ? 1 : 0
								);
							
							card.setUid(deviceNameInput.getText().toString());
							// The user-entered name goes in as the uid, the status is fixed at 1
							// and the trained address is put in the reserved field.
							card.setStatus((byte)1);
							card.setReserved(deviceAddress);
							byte[] data = card.toBytes();
							
							// A negative index means no device is selected, so a toast is shown
							// instead of sending.
							if (ActivityMain.selectedDevIndex >= 0) {
								if (ActivityMain.devices.get(
										ActivityMain.selectedDevIndex).sendIoCtrlRaw(
												257, 
												data, data.length) < 0) {
									startActivity(new Intent(
										CreateAlarmTrain.this,
											IOS_Dialog.class));
									stopSession();
								}
							} else {
								MessageUtils.showToast(
										CreateAlarmTrain.this,
										CreateAlarmTrain.this.getResources()
												.getString(
														R.string.yc_err_invalid_index));
							}
					}
				});
				builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						
					}
				});
				builder.create().show();
			default:
				break;
			}
		}
	};

	/**
	 * Looks up the views and wires the shared click listener to back, close, save and the start
	 * view. It sets the default notification options, with every option but email checked.
	 */
	protected void initViews() {
		backButton = (TextView) findViewById(R.id.btn_back);
		backButton.setOnClickListener(clickListener);
		backButton.setTypeface(ActivityMain.typeface);
		closeButton = (Button) findViewById(R.id.yc_btn_close);
		saveButton = (Button) findViewById(R.id.yc_btn_save);
		closeButton.setOnClickListener(clickListener);
		saveButton.setOnClickListener(clickListener);
		
		deviceNameInput = (EditText) findViewById(R.id.fsk_dev_name);
		addressView = (TextView) findViewById(R.id.fsk_dev_address);
		deviceTypeView = (TextView) findViewById(R.id.fsk_dev_type);
		
		soundCheckBox = (CheckBox) findViewById(R.id.cb_sound);
		recordCheckBox = (CheckBox) findViewById(R.id.cb_record);
		snapshotCheckBox = (CheckBox) findViewById(R.id.cb_snapshot);
		emailCheckBox = (CheckBox) findViewById(R.id.cb_email);
		pushCheckBox = (CheckBox) findViewById(R.id.cb_push);
		
		startTrainView = (TextView) findViewById(R.id.tv_start_train);
		startTrainView.setOnClickListener(clickListener);
		soundCheckBox.setChecked(true);
		recordCheckBox.setChecked(true);
		snapshotCheckBox.setChecked(true);
		emailCheckBox.setChecked(false);
		pushCheckBox.setChecked(true);
		
		
		// Moves initial focus to the tip text so the name field does not start out focused.
		TextView textView = (TextView) findViewById(R.id.tv_new_input_tip);
		textView.setFocusable(true);
		textView.setFocusableInTouchMode(true);
		textView.requestFocus();
		textView.requestFocusFromTouch();
	}

	protected void startSession() {
		final int index = ActivityMain.selectedDevIndex;
		// Replies from the session arrive through onDataReceived only while this listener is
		// registered.
		if (index >= 0) {
			ActivityMain.devices.get(index).addDataListener(this);
		} else
			MessageUtils.showToast(this, getResources().getString(R.string.yc_err_invalid_index));
	}

	protected void stopSession() {
		final int index = ActivityMain.selectedDevIndex;
		if (index >= 0) {
			ActivityMain.devices.get(index).removeDataListener(this);
		} else
			MessageUtils.showToast(this, getResources().getString(R.string.yc_err_invalid_index));
	}

	@Override
	protected void onDestroy() {
		// Removes the listener without the toast that stopSession shows when no device is
		// selected.
		final int index = ActivityMain.selectedDevIndex;
		if (index >= 0) {
			ActivityMain.devices.get(index).removeDataListener(this);
		}
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Requests fullscreen before super.onCreate and keeps the screen on while pairing. Both
		// flags are set before the layout is inflated.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.setting_alarm_train);
		instance = this;
		initViews();
		// Starts in the untrained state that the save check looks for.
		Arrays.fill(deviceAddress, (byte)0);
		
		if (deviceTypeNames == null)
			deviceTypeNames = getResources().getStringArray(R.array.ENUM_ALARM_DEVICE_LIST);
		startSession();
	}

	@Override
	public void onDataReceived(int type, Object pathObj, byte[] data) {
		// Packs the reply type, path object and payload into a Message and posts it to the
		// handler, so view updates run on the handler's thread. When data is null, no bundle is
		// attached.
		Message msg = handler.obtainMessage();
		msg.what = type;
		msg.obj = pathObj;
		if (data != null) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			msg.setData(bundle);
		}
		handler.sendMessage(msg);
	}

	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * constructs the activity.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			byte[] data = null;
			Bundle bundle = msg.getData();
			if (bundle != null) {
				data = bundle.getByteArray("data");
			}

			switch (msg.what) {
			case 208: {
				// In a 208 reply, crc holds the sensor type code and key holds the three address
				// bytes.
				KeyRecord record = new KeyRecord(data, 0);
				
				Log.i("CreateAlarmTrain",
						"IOCTRL_TYPE_RF_TRAINED_DATA addr: 0x"
								+ (0xff&record.key[0]) + " 0x"
								+ ((int) record.key[1] & 0xff) + " 0x"
								+ ((int) record.key[2] & 0xff));
				// Accepts only type codes from 100 to 180 (0x64 to 0xB4); replies outside this
				// range leave the screen and stored values unchanged.
				if (record.crc >= 100 && record.crc <= 180) {
					// Formats the address as unpadded hex, so bytes 0x0A, 0xFF, 0x05 show as
					// "0xa-0xff-0x5".
					String addrText = "0x"
							+ Integer.toHexString((int) record.key[0] & 0xff) + "-0x"
							+ Integer.toHexString((int) record.key[1] & 0xff) + "-0x"
							+ Integer.toHexString((int) record.key[2] & 0xff);
					// Code 0x82 (130) is stored and displayed as 0x6e (110). getDeviceTypeName
					// maps that to deviceTypeNames[0], which it shares with 0x12.
					if (record.crc == 0x82) {
						record.crc = 0x6e;
					}
					
					deviceTypeView.setText(getDeviceTypeName(CreateAlarmTrain.this, record.crc, (byte) 0));
					addressView.setText(addrText);
					deviceType = record.crc;
					deviceAddress[0] = record.key[0];
					deviceAddress[1] = record.key[1];
					deviceAddress[2] = record.key[2];
					
					// Suggests a name made of the type name and the next item number: with 3
					// entries in sceneItems, the number 4 is appended.
					if (ActivityLiveView_v3.currentDevice2 != null) {
						int index = ActivityLiveView_v3.currentDevice2.sceneItems.size() + 1;
						deviceNameInput.setText(getDeviceTypeName(CreateAlarmTrain.this, record.crc, (byte) 0) + index);
					}
				}
			}
				break;
			// Handled the same way as a failed send: opens IOS_Dialog and stops listening.
			case 101: {
				startActivity(new Intent(CreateAlarmTrain.this, IOS_Dialog.class));
				stopSession();
			}
				break;
			case 258: {
				// In the 258 reply, the total field of the record carries the save result code.
				CardRecord card = new CardRecord(data, 0);
				int result = card.getTotal();
				
				AlertDialog.Builder builder = new AlertDialog.Builder(CreateAlarmTrain.this);
				int messageId = 0;
				// Maps codes 0 to -6 to messages. For any other code, messageId stays 0 and the
				// dialog has only the OK button.
				switch (result)
				{
				case 0:
					messageId = R.string.Store_Success;
					break;
				case -1:
					messageId = R.string.add_fsk_ret_wait;
					break;
				case -2:
					messageId = R.string.add_fsk_ret_exist;
					break;
				case -3:
					messageId = R.string.add_fsk_ret_password;
					break;
				case -4:
					messageId = R.string.add_fsk_ret_communication;
					break;
				case -5:
					messageId = R.string.add_fsk_ret_internal;
					break;
				case -6:
					messageId = R.string.add_fsk_ret_no_idle_error;
					break;
				}
				if (messageId != 0)
					builder.setMessage(messageId);
				builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// Any result, success or failure, closes the screen after OK.
						finish();
					}
				});
				builder.show();
				
			}
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	};
	
	/**
	 * Maps a sensor type code to an entry of ENUM_ALARM_DEVICE_LIST, loading the array first if
	 * needed. For example, the default type 180 (0xB4) gives deviceTypeNames[9]. Unlisted codes
	 * return the fsk_type_unknown string, and the channel argument is not used.
	 */
	public final static String getDeviceTypeName(Context context, int deviceType, byte channel) {
		if (deviceTypeNames == null)
			deviceTypeNames = context.getResources().getStringArray(R.array.ENUM_ALARM_DEVICE_LIST);
		switch (deviceType) {
		case 0x64: 
			return deviceTypeNames[1];
		case 0x65: 
			return deviceTypeNames[2];
		case 0x66: 
			return deviceTypeNames[3];
		case 0x67: 
			return deviceTypeNames[4];
		case 0x68: 
			return deviceTypeNames[5];
		case 0x6b: 
			return deviceTypeNames[6];
		case 0x69: 
			return deviceTypeNames[7];
		case 0x6a: 
			return deviceTypeNames[8];
		case 0x7a:
			return deviceTypeNames[10];
		case 0x81: 
			return deviceTypeNames[15];
		case 0x7c: 
			return deviceTypeNames[11];
		case 0x12:
		case 0x6e:
			return deviceTypeNames[0];
		case 0x22:
			return deviceTypeNames[20];
		case 0xB4:
			return deviceTypeNames[9];
		default:
			return context.getText(R.string.fsk_type_unknown).toString();
		}
	}
}
