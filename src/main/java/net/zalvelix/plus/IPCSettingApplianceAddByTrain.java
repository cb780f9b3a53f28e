/*
 * Lets the user register a new appliance by training. The user picks an appliance type in a
 * single-choice dialog, keeps or edits a default name, and confirms. That sends the record as IO
 * command 0x84 over the shared session ActivityLiveView_v3.currentDevice2. The activity adds
 * itself as that session's data listener in onCreate and removes itself on close, back or destroy.
 * Replies reach onDataReceived and are replayed on the handler, where reply 133 stores the new
 * record in the session, may answer with command 0x8C, and opens the training screen for the
 * record's type before this activity finishes.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import protocol.CardRecord2;
import protocol.IntPacker;

/**
 * Acts as its own list-click listener and as the DataCallback that the session calls with device
 * replies.
 */
public class IPCSettingApplianceAddByTrain extends Activity implements OnItemClickListener, DataCallback {
	
	private Button closeButton = null;
	private Button saveButton = null;
	private Button backButton = null;
	
	private List<String> itemList = null;
	private ListView listView = null;
	private EditText remoteText = null;
	
	private LinearLayout container = null;
	
	/**
	 * Type labels loaded from R.array.ELECTRIC_TYPE_LIST_TRAIN; a list index here is mapped to a
	 * card type in onItemClick.
	 */
	private String[] m_arrTypes = null;
	
	/**
	 * Counts of existing appliances per type, passed in by the caller; each is used only to number
	 * the default name, as label plus count plus one.
	 */
	private int tvCount;
	private int acCount;
	private int dvdCount;
	private int fanCount;
	private int projectCount;
	private int droidSweepCount;
	private int dehumCount;
	private int stereoCount;
	
	/**
	 * Index of the confirmed type in m_arrTypes, or -1 while none is chosen; Save refuses to
	 * proceed at -1.
	 */
	private int m_arrElectricCurSel = -1;
	/**
	 * Holds the pick made inside the open dialog until OK copies it into m_arrElectricCurSel.
	 */
	private int m_arrElectricCurSelTmp = 0;
	
	/**
	 * Serial taken from the record in reply 133 and passed to the training screen as
	 * "intent_device_id".
	 */
	private int deviceId = -1;
	/**
	 * Card type sent in the add request; stays -1 until a type is confirmed in the dialog.
	 */
	private byte typeId = -1;
	private CardRecord2 device = null;
	
	private void initTypeList() {
	    // Prepare types list
	    ArrayAdapter arrayAdapter = ArrayAdapter.createFromResource(this, R.array.ELECTRIC_TYPE_LIST_TRAIN, android.R.layout.simple_spinner_item);
	    // With an empty resource array m_arrTypes stays null and the loop below does not run.
	    if (arrayAdapter.getCount() > 0) {
		m_arrTypes = new String[arrayAdapter.getCount()];
	    }
	    for (int i=0;i<arrayAdapter.getCount();i++) {
		m_arrTypes[i] = arrayAdapter.getItem(i).toString();
	    }
	}

	/**
	 * Click listener of buttons
	 */
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Back and Close share one path: stop listening to the session and close the screen.
			int id = arg0.getId();
			switch (id) {
			case R.id.yc_btn_back:
			case R.id.yc_btn_close:
				unregisterListener();
				finish();
				break;

			case R.id.yc_btn_save:
		        
				// No type confirmed yet, so the add request is not built and the user is asked to
				// choose one first.
				if (m_arrElectricCurSel == -1) {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(IPCSettingApplianceAddByTrain.this);
					alertDialog.setTitle(getString(R.string.select_type_first));
					alertDialog.setMessage(getString(R.string.select_type_first));
					alertDialog.setPositiveButton(R.string.btn_ok, null);
					alertDialog.show();
				    break;
				}
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(IPCSettingApplianceAddByTrain.this); 
				alertDialog.setTitle(getText(R.string.ipc_remotectrler_add_title));
				alertDialog.setMessage(getText(R.string.ipc_remotectrler_add_msg));
				// The negative slot carries the OK label and sends the request; the positive slot
				// is Cancel and only dismisses the dialog.
				alertDialog.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendAddRequest();
					}
				});
				
				alertDialog.setPositiveButton(R.string.btn_cancel,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog,
		                            int whichButton) {
		                    }
		                });
				alertDialog.create().show();
				break;
								
			default:
				break;
			}
		}
	};
	
	protected void unregisterListener() {
		if(ActivityLiveView_v3.currentDevice2 == null) return ;
		ActivityLiveView_v3.currentDevice2.removeDataListener(this);
	}
	
	private void sendAddRequest() {
		// Without a current session nothing is sent and no message is shown.
		if (ActivityLiveView_v3.currentDevice2 == null) return;
		String sName = remoteText.getText().toString();
		
		// A new local record is built here; the device field is filled only from reply 133.
		CardRecord2 device = new CardRecord2();
		device.setLabel(sName);
		// typeId is the card type mapped from the chosen list index, for example index 3 gives 4.
		device.setCardType(typeId);
		device.setMode((byte)2);
		byte[] request = device.toBytes();
		// Send IO command
		int ret = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(0x84, request, request.length);
		
		if (ret < 0) {
			Resources resources = this.getResources();
			String strErrorSendCmd = resources.getString(R.string.yc_err_send_io);
			// A negative return from sendIoCtrlRaw means the command was not sent, and only a
			// toast reports it; the screen stays open so Save can be tried again.
			MessageUtils.showToast(this,strErrorSendCmd);
		}
		return;
	}
	
	/**
	 * Keeps an appliance record in the session list of its card type (0 TV, 1 AC, 2 DVD, 4 fan,
	 * 5 projector, 13 set-top box, 14 stereo, 17 dehumidifier, 25 sweeper, 26), once per serial.
	 * The trainer's reply 133 and the smart-device list (reply 117) both come here.
	 */
	public static void storeAppliance(DeviceSession session, CardRecord2 device) {
				// Each case does the same work on a different session list: a linear scan compares
				// serials, and the record is appended only when no entry has the same serial, so a
				// repeated reply adds nothing.
				boolean bFound = false;
				switch (device.getCardTypeUnsigned()) {
				case 0:
					for(CardRecord2 obj : session.retryChannels) {
						if(obj.getSerial() == device.getSerial()) {
							bFound = true;
							break;
						}
					}
					if (!bFound) {
						session.retryChannels.add(device);
					}
					break;
				case 1:
					for(CardRecord2 obj : session.cacheChannels) {
						if(obj.getSerial() == device.getSerial()) {
							bFound = true;
							break;
						}
					}
					if (!bFound) {
						session.cacheChannels.add(device);
					}
					break;
				case 2:
					for(CardRecord2 obj : session.timedChannels) {
						if(obj.getSerial() == device.getSerial()) {
							bFound = true;
							break;
						}
					}
					if (!bFound) {
						session.timedChannels.add(device);
					}
					break;
				case 4:
					for(CardRecord2 obj : session.failedChannels) {
						if(obj.getSerial() == device.getSerial()) {
							bFound = true;
							break;
						}
					}
					if (!bFound) {
						session.failedChannels.add(device);
					}
					break;
				case 5:
					for(CardRecord2 obj : session.waitingChannels) {
						if(obj.getSerial() == device.getSerial()) {
							bFound = true;
							break;
						}
					}
					if (!bFound) {
						session.waitingChannels.add(device);
					}
					break;
				case 13:
					for(CardRecord2 obj : session.doneChannels) {
						if(obj.getSerial() == device.getSerial()) {
							bFound = true;
							break;
						}
					}
					if (!bFound) {
						session.doneChannels.add(device);
					}
					break;
				case 14:
					for(CardRecord2 obj : session.busyChannels) {
						if(obj.getSerial() == device.getSerial()) {
							bFound = true;
							break;
						}
					}
					if (!bFound) {
						session.busyChannels.add(device);
					}
					break;
				case 17:
					for(CardRecord2 obj : session.readyChannels) {
						if(obj.getSerial() == device.getSerial()) {
							bFound = true;
							break;
						}
					}
					if (!bFound) {
						session.readyChannels.add(device);
					}
					break;
				case 25:
					// Droid sweep
					for(CardRecord2 obj : session.syncChannels) {
						if(obj.getSerial() == device.getSerial()) {
							bFound = true;
							break;
						}
					}
					if (!bFound) {
						session.syncChannels.add(device);
					}
					break;
				case 26:
					for(CardRecord2 obj : session.resumeChannels) {
						if(obj.getSerial() == device.getSerial()) {
							bFound = true;
							break;
						}
					}
					if (!bFound) {
						session.resumeChannels.add(device);
					}
					break;
				// Card types with no case here are not stored anywhere.
				default:
					break;
				}
	}

	/**
	 * Runs on the thread that created the activity, so the UI calls and startActivity below happen
	 * on the main thread whatever thread delivered the reply.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent intent;
			byte[] data = null;
			Bundle b = msg.getData();
			if (b != null) {
				// data stays null when the reply came without a byte array; onDataReceived only
				// adds the bundle for non-null data.
				data = b.getByteArray("data");
			}
			switch (msg.what) {
			case 133:
			{
				// Reply 133 describes the appliance the device has just added; it is parsed from
				// offset 0.
				device = new CardRecord2(data, 0, true);
				deviceId = device.getSerial();
				int applianceType = device.getCardTypeUnsigned();
				// The record is stored before any screen opens, so the training screen can look it
				// up in the session by the serial passed to it.
				if (ActivityLiveView_v3.currentDevice2 != null) storeAppliance(ActivityLiveView_v3.currentDevice2, device);
				if (device.getStatusByte() == 2) {
					// A status byte of 2 is answered with command 0x8C carrying the serial packed
					// by IntPacker.
					byte[] info = IntPacker.intToBytes(deviceId);
					int ret = 0;
					if (ActivityLiveView_v3.currentDevice2 != null) {
					    // Send IO command
					    ret = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(0x8C, info, info.length);
					    // If that command cannot be sent, an error dialog opens and this activity
					    // closes.
					    if (ret < 0) {
						intent = new Intent(IPCSettingApplianceAddByTrain.this, IOS_Dialog.class);
						startActivity(intent);
						// Close current activity
						unregisterListener();
						finish();
					    }
					}
				}
				
				// Types 13 and 26 and any other type without a case open no training screen, but
				// this activity still finishes below.
				switch (applianceType)
				{
				case 0:
					intent = new Intent(IPCSettingApplianceAddByTrain.this, IPCSettingTrainTV.class);
					intent.putExtra("intent_device_id", deviceId);
					startActivity(intent);
					break;
				case 14:
					intent = new Intent(IPCSettingApplianceAddByTrain.this, IPCSettingTrainStereo.class);
					intent.putExtra("intent_device_id", deviceId);
					startActivity(intent);
					break;
				case 25:
					intent = new Intent(IPCSettingApplianceAddByTrain.this, IPCSettingTrainDroidSweep.class);
					intent.putExtra("intent_device_id", deviceId);
					startActivity(intent);
					break;
				case 17:
					intent = new Intent(IPCSettingApplianceAddByTrain.this, IPCSettingTrainDehum.class);
					intent.putExtra("intent_device_id", deviceId);
					startActivity(intent);
					break;
				case 1:
					intent = new Intent(IPCSettingApplianceAddByTrain.this, IPCSettingTrainAC.class);
					intent.putExtra("intent_device_id", deviceId);
					startActivity(intent);
					break;
				case 2:
					intent = new Intent(IPCSettingApplianceAddByTrain.this, IPCSettingTrainDVD.class);
					intent.putExtra("intent_device_id", deviceId);
					startActivity(intent);
					break;
				case 4:
					intent = new Intent(IPCSettingApplianceAddByTrain.this, IPCSettingTrainFAN.class);
					intent.putExtra("intent_device_id", deviceId);
					startActivity(intent);
					break;
				case 5:
					intent = new Intent(IPCSettingApplianceAddByTrain.this, IPCSettingTrainProject.class);
					intent.putExtra("intent_device_id", deviceId);
					startActivity(intent);
					break;
				}
				// Close current activity
				unregisterListener();
				finish();
			}
				break;
			// Reply 101 opens the error dialog and stops listening, but this activity stays open.
			case 101:
				intent = new Intent(IPCSettingApplianceAddByTrain.this, IOS_Dialog.class);
				startActivity(intent);
				
				unregisterListener();
				break;
				
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The fullscreen flag is set before super.onCreate so it is in place before the content
		// view is attached.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.ipc_setting_remotectrler_add_by_train);

		Intent intent = getIntent();
		
		// Missing extras default to 0, so the first appliance of a type is numbered 1.
		tvCount = intent.getIntExtra("TV_number", 0);
		dvdCount = intent.getIntExtra("DVD_number", 0);
		acCount = intent.getIntExtra("AC_number", 0);
		fanCount = intent.getIntExtra("FAN_number", 0);
		projectCount = intent.getIntExtra("Project_number", 0);
		droidSweepCount = intent.getIntExtra("Droid_sweep_number", 0);
		dehumCount = intent.getIntExtra("Dehum_number", 0);
		stereoCount = intent.getIntExtra("Stereo_number", 0);

		// initViews runs before initTypeList; typeId is still -1 here, so initViews sets no
		// default name and does not read m_arrTypes.
		initViews();

		initTypeList();

		// Replies can only be received once this listener is registered with the current session;
		// with no session the screen never receives replies.
		registerListener();
	}

	@Override
	protected void onDestroy() {
		unregisterListener();
		super.onDestroy();
	}
	
	protected void registerListener() {
		if(ActivityLiveView_v3.currentDevice2 == null) return ;
		ActivityLiveView_v3.currentDevice2.addDataListener(this);
	}
	
	protected void initViews() {		
		backButton = (Button) findViewById(R.id.yc_btn_back);
		backButton.setOnClickListener(clickListener);
		closeButton = (Button) findViewById(R.id.yc_btn_close);
		saveButton = (Button) findViewById(R.id.yc_btn_save);
		closeButton.setOnClickListener(clickListener);
		saveButton.setOnClickListener(clickListener);
		
		remoteText = (EditText) findViewById(R.id.remote_text);
		// Maps a card type to its label index: 0, 1 and 2 map to themselves, 4 to 3, 5 to 4, 25 to
		// 5, 17 to 6 and 14 to 7.
		if (typeId == 0) {
			remoteText.setText(m_arrTypes[0] + (tvCount + 1));
		}
		else if (typeId == 1) {
			remoteText.setText(m_arrTypes[1] + (acCount + 1));
		}
		else if (typeId == 2) {
			remoteText.setText(m_arrTypes[2] + (dvdCount + 1));
		}
		else if (typeId == 4) {
			remoteText.setText(m_arrTypes[3] + (fanCount + 1));
		}
		else if (typeId == 5) {
			remoteText.setText(m_arrTypes[4] + (projectCount + 1));
		}
		else if (typeId == 25) {
			remoteText.setText(m_arrTypes[5] + (droidSweepCount + 1));
		}
		else if (typeId == 17) {
			remoteText.setText(m_arrTypes[6] + (dehumCount + 1));
		}
		else if (typeId == 14) {
			remoteText.setText(m_arrTypes[7] + (stereoCount + 1));
		}
		
		// The list holds one row; after a type is confirmed, its text becomes the chosen label.
		itemList = new ArrayList<String>();
		itemList.add(getResources().getString(R.string.yc_remotectrler_item1));
				
		listView = (ListView) findViewById(R.id.remotectrler_items);
		OneStringAdapter addItemAdapter = new OneStringAdapter(this, itemList);
		listView.setAdapter(addItemAdapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		AlertDialog.Builder alertDialog;

		switch (position) {
		case 0:
			// Starts the dialog from the confirmed choice, so pressing OK without a new pick
			// leaves everything unchanged.
			m_arrElectricCurSelTmp = m_arrElectricCurSel;
			alertDialog = new AlertDialog.Builder(IPCSettingApplianceAddByTrain.this);
			alertDialog
					.setTitle(getText(R.string.yc_remotectrler_item1));

			alertDialog
				.setSingleChoiceItems(
					m_arrTypes,
					m_arrElectricCurSel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							m_arrElectricCurSelTmp = which;
						}
					});
			alertDialog.setNegativeButton(getText(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							System.out.println("AlertDialog m_arrElectricCurSelTmp="+ m_arrElectricCurSelTmp);
							
							// Ignores OK when nothing was picked or the pick equals the current
							// choice, so a name the user has edited is kept in those cases.
							if( m_arrElectricCurSelTmp < 0
								|| m_arrElectricCurSel == m_arrElectricCurSelTmp )
							{							
								return;
							}
							
							m_arrElectricCurSel = m_arrElectricCurSelTmp;
							// Row 0 of the list now shows the chosen label, and
							// notifyDataSetChanged redraws it.
							itemList.set(0, m_arrTypes[m_arrElectricCurSel]);
							OneStringAdapter addItemAdapter = (OneStringAdapter)listView.getAdapter();
							addItemAdapter.notifyDataSetChanged();
							
							// Set default name
							if (m_arrElectricCurSel == 0) {
								typeId = 0;
								remoteText.setText(m_arrTypes[0] + (tvCount + 1));
							}
							else if (m_arrElectricCurSel == 1) {
								typeId = 1;
								remoteText.setText(m_arrTypes[1] + (acCount + 1));
							}
							else if (m_arrElectricCurSel == 2) {
								typeId = 2;
								remoteText.setText(m_arrTypes[2] + (dvdCount + 1));
							}
							else if (m_arrElectricCurSel == 3) {
								typeId = 4;
								remoteText.setText(m_arrTypes[3] + (fanCount + 1));
							}
							else if (m_arrElectricCurSel == 4) {
								typeId = 5;
								remoteText.setText(m_arrTypes[4] + (projectCount + 1));
							}
							else if (m_arrElectricCurSel == 5) {
								typeId = 25;
								remoteText.setText(m_arrTypes[5] + (droidSweepCount + 1));
							}
							else if (m_arrElectricCurSel == 6) {
								typeId = 17;
								remoteText.setText(m_arrTypes[6] + (dehumCount + 1));
							}
							else if (m_arrElectricCurSel == 7) {
								typeId = 14;
								remoteText.setText(m_arrTypes[7] + (stereoCount + 1));
							}
						}
					});
			alertDialog.setPositiveButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});
			
			alertDialog.create().show();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back does the same as the Close button and returns true, so the default back
			// handling does not run.
			unregisterListener();
			finish();
			return true;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDataReceived(int type, Object obj, byte[] data) {
		// Wraps the reply type, object and bytes in a Message so that handleMessage processes them
		// on the handler's thread.
		Message msg = handler.obtainMessage();
		msg.what = type ;
		msg.obj = obj ;
		// The byte array goes in a bundle under "data", the key that handleMessage reads.
		if (data != null) {
			Bundle bd = new Bundle();
			bd.putByteArray("data", data);
			msg.setData(bd);
		}
		handler.sendMessage(msg);
	}
	
}
