/*
 * Pairs a wireless alarm device through the selected camera and saves it. onCreate binds the
 * views, clears the address and registers this page as a data listener on ActivityMain.devices at
 * selectedDevIndex. onDataReceived posts each callback to messageHandler. Start-train sends
 * command 207 through ActivityLiveView_v3.currentDevice2, and reply 208 fills in type, address and
 * a default name. Save checks the address, name and duplicates, then sends a CardRecord as command
 * 257, and reply 258 shows the outcome and closes the page. deviceType and deviceAddress carry the
 * trained device from the handler to the save step.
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

public class CreateECOTrain extends Activity implements net.zalvelix.plus.DataCallback {
	/**
	 * Static reference to the latest created page, assigned in onCreate.
	 */
	public static CreateECOTrain instance = null;
	/**
	 * Lazily filled name table shared by onCreate and getDeviceTypeName.
	 */
	public static String[] deviceNames = null;
	
    private Button closeButton = null;
    private Button saveButton = null;
    private EditText deviceNameInput = null;
	private TextView backButton = null;
	private TextView addressView = null;
	private TextView startTrainView = null;
    private TextView typeView = null;
	private CheckBox soundCheck = null;
	private CheckBox recordCheck = null;
	private CheckBox emailCheck = null;
	private CheckBox pushCheck = null;
	private CheckBox snapshotCheck = null;
	
	private boolean enabled = true;
	/**
	 * Default type until a 208 reply replaces it with key.crc. It is written into the saved
	 * CardRecord.
	 */
	private int deviceType = 0x7e;
	/**
	 * Three address bytes. All zero means nothing is trained yet, and save refuses.
	 */
	private byte[] deviceAddress = new byte[3];
	private String name = "";
	private int pendingCode = 0;
	private int statusCode = 0;
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder dlg = null;
			switch(v.getId()) {
			// Back and close both remove the data listener before finishing, so replies stop
			// reaching this page.
			case R.id.btn_back:
			case R.id.yc_btn_close:
				detachDevice();
				finish();
				break;
			case R.id.tv_start_train:
				// Vibrates for 100 ms, then asks for confirmation. OK sits on the negative button
				// and cancel on the positive one.
				Vibrator vibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
			    vibrator.vibrate(100);
				dlg = new AlertDialog.Builder(CreateECOTrain.this);
				dlg.setTitle(getText(R.string.txt_train_device_title));
				dlg.setMessage(getText(R.string.txt_train_device));
				dlg.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface arg0, int which) {
						// Eight-byte payload, zeroed, with the integer 2 from ByteConverter copied
						// in at offset 0. The type and address views are cleared so old values do
						// not show while the 208 reply is awaited.
						byte[] data = new byte[8];
			    		Arrays.fill(data, (byte)0);
						typeView.setText("");
						addressView.setText("");
						
			    		byte[] buf = ByteConverter.intToBytes(2);
			    		System.arraycopy(buf, 0, data, 0, buf.length);
			    		
			    		// With no current session, nothing is sent and no message is shown.
			    		if(ActivityLiveView_v3.currentDevice2 != null) {
			    			// A negative return counts as a failed send: the error dialog opens
			    			// and the listener is removed.
			    			if (ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(207, data, 8) < 0) {
			    				startActivity(new Intent(CreateECOTrain.this, IOS_Dialog.class));
			    			    detachDevice();
			    			}
			    		}
					} 
				});
				dlg.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface arg0, int which) {
					} 
				});	
				AlertDialog alert1 = dlg.create();
				alert1.show();				
				break;
			// Save checks, in order, for a trained address, a non-empty name and then duplicates.
			// Each failure shows a message and stops.
			case R.id.yc_btn_save:
				boolean exist = false;
				
				if (deviceAddress[0] == 0 && deviceAddress[1] == 0 && deviceAddress[2] == 0) {
					dlg = new AlertDialog.Builder(CreateECOTrain.this);
					dlg.setMessage(R.string.dev_need_train);
					dlg.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface arg0, int which) {
						}
					});
					dlg.show();
					break;
				}
				
				if (deviceNameInput.getText().toString().length() == 0) {
					dlg = new AlertDialog.Builder(CreateECOTrain.this);
					dlg.setMessage(R.string.dev_name_empty);
					dlg.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface arg0, int which) {
						}
					});
					dlg.show();
					break;
				}
				
				// The first three serial bytes of each card are compared with the trained address.
				// sceneItems is searched first, and pendingScenes only when no match was found.
				DeviceSession session = ActivityLiveView_v3.currentDevice2;
				if(session != null) {
					for (CardState card: session.sceneItems) {
						byte[] cardId = card.getSerial();
						for (int i=0; i<3; i++) {
							if (cardId[0] == deviceAddress[0] && cardId[1] == deviceAddress[1] && cardId[2] == deviceAddress[2]) {
								exist = true;
								break;
							}
						}
					}
				}
				
				if(!exist) {
					DeviceSession session2 = ActivityLiveView_v3.currentDevice2;
					if(session2 != null) {
						for (CardState card: session2.pendingScenes) {
							byte[] cardId = card.getSerial();
							for (int i=0; i<3; i++) {
								if (cardId[0] == deviceAddress[0] && cardId[1] == deviceAddress[1] && cardId[2] == deviceAddress[2]) {
									exist = true;
									break;
								}
							}
						}
					}
				}
				
				// A unique address still needs confirmation before anything is sent.
				if(!exist) {
					dlg = new AlertDialog.Builder(CreateECOTrain.this);
					dlg.setTitle(getText(R.string.fsk_create_defense_device_title));
					dlg.setMessage(getText(R.string.fsk_create_defense_device));
					dlg.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface arg0, int which) {
							// The record gets deviceType and five zeros. Then the name becomes the
							// uid, status becomes 1, reserved holds the address, and the block
							// size has its top bit set (0x05 becomes 0x85).
							CardRecord card = new CardRecord(deviceType, 0, 0, 0, 0, 0);
	                		
	                		card.setUid(deviceNameInput.getText().toString());
	                		card.setStatus((byte) 1);
	                		card.setReserved(deviceAddress);
	                		card.setBlockSize((byte)(card.getBlockSize() | 0x80));
	                		
	                		byte[] data = card.toBytes();
	                		
	                		// Guards the devices.get call below against a negative index.
	                		if (ActivityMain.selectedDevIndex < 0) {
	                			MessageUtils.showToast(CreateECOTrain.this, CreateECOTrain.this.getResources().getString(R.string.yc_err_invalid_index));
	                			return;
	                		}
	                		
	                		// The save goes through ActivityMain.devices, while training used
	                		// ActivityLiveView_v3.currentDevice2.
	                		if (ActivityMain.devices.get(ActivityMain.selectedDevIndex).sendIoCtrlRaw(257, data, data.length) < 0) {
	                			startActivity(new Intent(CreateECOTrain.this, IOS_Dialog.class));
	                			detachDevice();
	                		}
						} 
					});	
					
					dlg.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface arg0, int which) {
						} 
					});	
					AlertDialog alert2 = dlg.create();
					alert2.show();
				} else {
					// Duplicate address: a message is shown and nothing is sent.
					dlg = new AlertDialog.Builder(CreateECOTrain.this);
		   			dlg.setMessage(R.string.add_fsk_ret_addr_duplicated);
		   			dlg.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener(){
		   				@Override
		   				public void onClick(DialogInterface arg0, int which) {
		   				}
		   			});
		   			dlg.show();
				}
				
				
				break;
			}
		}
	};
	
	/**
	 * Built on the main thread during activity construction, so its messages are handled where the
	 * views can be updated.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int type = msg.what;
			byte[] data = null;
			
			// The payload exists only when onDataReceived got non-null bytes, stored under "data".
			Bundle bundle = msg.getData();
			if (bundle != null) {
				data = bundle.getByteArray("data");
			}
			
			KeyRecord key = null;
			int ret = 0;
			 
			switch (type) {
			case 208: // trained RF device data
				key = new KeyRecord(data, 0);
				
				Log.i("CreateECOTrain", "IOCTRL_TYPE_RF_TRAINED_DATA addr: 0x" + (key.key[0] & 0xff) + " 0x" + (key.key[1] & 0xff) + " 0x" + (key.key[2] & 0xff));
				
				// Only type codes 0x7e and 0x7f are accepted. Other replies are ignored, and the
				// earlier address is kept.
				if(key.crc == 0x7e || key.crc == 0x7f) {	
					// Bytes 0x0a, 0xff, 0x01 give "0xa-0xff-0x1". The & 0xff turns a signed -1
					// into 255, and there is no zero padding.
					String addressText = "0x" + Integer.toHexString(key.key[0] & 0xff) + "-0x" + Integer.toHexString(key.key[1] & 0xff) + "-0x" + Integer.toHexString(key.key[2] & 0xff);
					typeView.setText(getDeviceTypeName(CreateECOTrain.this, key.crc, (byte)0));
					addressView.setText(addressText);
					deviceType = key.crc;
					deviceAddress[0] = key.key[0];
					deviceAddress[1] = key.key[1];
					deviceAddress[2] = key.key[2];
					
					DeviceSession cameraSession = ActivityLiveView_v3.currentDevice2;
					if(cameraSession != null) {
						// Default name is the type name plus sceneItems.size()+1, so with 3
						// existing items the name ends in 4.
						deviceNameInput.setText(getDeviceTypeName(CreateECOTrain.this, key.crc, (byte)0) + (cameraSession.sceneItems.size() + 1));
					}
				}
				break;	
			case 258: // result of adding the trained device
				CardRecord record = new CardRecord(data, 0);
				// getTotal carries the add result: 0 is success and -1 to -6 each map to a
				// message. Any other value shows a dialog with only the OK button, and OK always
				// closes the page.
				ret = record.getTotal();
				
				AlertDialog.Builder dlg = new AlertDialog.Builder(CreateECOTrain.this);
				if (ret == 0) {
	    			dlg.setMessage(R.string.Store_Success);
	    		} else if (ret == -1) {
	    			dlg.setMessage(R.string.add_fsk_ret_wait);
	    		} else if (ret == -2) {
	    			dlg.setMessage(R.string.add_fsk_ret_exist);
	    		} else if (ret == -3) {
	    			dlg.setMessage(R.string.add_fsk_ret_password);
	    		} else if (ret == -4) {
	    			dlg.setMessage(R.string.add_fsk_ret_communication);
	    		} else if (ret == -5) {
	    			dlg.setMessage(R.string.add_fsk_ret_internal);
	    		} else if (ret == -6) {
	    			dlg.setMessage(R.string.add_fsk_ret_no_idle_error);
	    		}
	    		
	    		dlg.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener(){
	    			@Override
	    			public void onClick(DialogInterface arg0, int which) {
	    				finish();
	    			}
	    		});
	    		
	    		dlg.show();
				break;
			// Handled like a failed send: the error dialog opens and the listener is detached.
			case 101:
				startActivity(new Intent(CreateECOTrain.this, IOS_Dialog.class));
			    detachDevice();
				
				break;
			}
			
			super.handleMessage(msg);
		}
    };
	
	/**
	 * Maps a device type code to an entry of ENUM_ALARM_DEVICE_LIST. The table loads on first use,
	 * so any Context works before onCreate. Index order differs from code order, for example 105
	 * gives [7] and 107 gives [6], and 18 and 110 share [0]. Unlisted codes return the
	 * unknown-type string.
	 */
	public static final String getDeviceTypeName(Context context, int type, byte subType) {
		if (deviceNames == null) {
			deviceNames = context.getResources().getStringArray(R.array.ENUM_ALARM_DEVICE_LIST);
		}

		switch(type) {
		case 18:
		case 110:
			return deviceNames[0];
		case 34:
			return deviceNames[20];
		case 100:
			return deviceNames[1];
		case 101:
			return deviceNames[2];
		case 102:
			return deviceNames[3];
		case 103:
			return deviceNames[4];
		case 104:
			return deviceNames[5];
		case 105:
			return deviceNames[7];
		case 106:
			return deviceNames[8];
		case 107:
			return deviceNames[6];
		case 126:
			return deviceNames[12];
		case 127:
			return deviceNames[13];
		case 122:
			return deviceNames[10];
		case 124:
			return deviceNames[11];
		case 129:
			return deviceNames[15];
		case 180:
			return deviceNames[9];
		default:
			return context.getText(R.string.fsk_type_unknown).toString();
		}
	}
    
    /**
     * Hides the five notification checkboxes. The tip text takes focus so the name input is not
     * focused when the page opens.
     */
    protected void bindViews() {
    	backButton = (TextView) findViewById(R.id.btn_back);
    	backButton.setOnClickListener(clickListener);
    	
    	backButton.setTypeface(ActivityMain.typeface);
    	
    	closeButton = (Button)findViewById(R.id.yc_btn_close);
    	saveButton = (Button)findViewById(R.id.yc_btn_save);
    	closeButton.setOnClickListener(clickListener);
    	saveButton.setOnClickListener(clickListener);
    	deviceNameInput = (EditText) findViewById(R.id.fsk_dev_name);
    	addressView = (TextView) findViewById(R.id.fsk_dev_address);
    	typeView = (TextView) findViewById(R.id.fsk_dev_type);
    	soundCheck = (CheckBox) findViewById(R.id.cb_sound);
    	recordCheck = (CheckBox) findViewById(R.id.cb_record);
    	snapshotCheck = (CheckBox) findViewById(R.id.cb_snapshot);
    	emailCheck = (CheckBox) findViewById(R.id.cb_email);
    	pushCheck = (CheckBox) findViewById(R.id.cb_push);
    	startTrainView = (TextView) findViewById(R.id.tv_start_train);
    	startTrainView.setOnClickListener(clickListener);
    	
    	soundCheck.setVisibility(View.INVISIBLE);
    	recordCheck.setVisibility(View.INVISIBLE);
    	snapshotCheck.setVisibility(View.INVISIBLE);
    	emailCheck.setVisibility(View.INVISIBLE);
    	pushCheck.setVisibility(View.INVISIBLE);
    	
    	TextView tipText = (TextView) findViewById(R.id.tv_new_input_tip);
    	tipText.setFocusable(true);
    	tipText.setFocusableInTouchMode(true);
    	tipText.requestFocus();
    	tipText.requestFocusFromTouch();
	}
    
    /**
     * With a negative index only a toast appears, and no device data will ever arrive.
     */
    protected void loadDevices() {
    	if (ActivityMain.selectedDevIndex < 0) {
    		MessageUtils.showToast(this, getResources().getString(R.string.yc_err_invalid_index));
    	}
    	else {
    		ActivityMain.devices.get(ActivityMain.selectedDevIndex).addDataListener(this);
    	}
	}
    
    protected void detachDevice() {
    	if (ActivityMain.selectedDevIndex < 0) {
    		MessageUtils.showToast(this, getResources().getString(R.string.yc_err_invalid_index));
    	}
    	else {
    		ActivityMain.devices.get(ActivityMain.selectedDevIndex).removeDataListener(this);
    	}
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Fullscreen is requested before super.onCreate, and keep-screen-on after it.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
        
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.setting_eco_train);

		instance = this;

		bindViews();
		
		// Resets the address so the page starts untrained.
		Arrays.fill(deviceAddress, (byte)0);
		
		if (deviceNames == null) {
			deviceNames = getResources().getStringArray(R.array.ENUM_ALARM_DEVICE_LIST);
		}
		
		loadDevices();
	}
	
    @Override
    protected void onDestroy() {
    	// Removes the listener without the toast that detachDevice would show on a bad index. A
    	// second removal after back or close is therefore possible.
    	if (ActivityMain.selectedDevIndex >= 0) {
    		ActivityMain.devices.get(ActivityMain.selectedDevIndex).removeDataListener(this);
    	}
    	
    	super.onDestroy();
    }
    
    @Override
	public void onDataReceived(int type, Object object, byte[] data) {
		// Hands every callback to messageHandler, packing the bytes under "data" for handleMessage
		// to read.
		Message msg = messageHandler.obtainMessage();
		msg.what = type;
		msg.obj = object;
		
		if (data != null) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			msg.setData(bundle);
		}
		
    	messageHandler.sendMessage(msg);
	}
}
