/*
 * Runs a screen for adding a learned infrared remote to the device session at
 * ActivityMain.selectedDevIndex: the user picks an appliance type, then a brand, then steps
 * through the brand's keys and saves. Each request goes out as a raw io-control frame through that
 * DeviceSession. Replies come in through onDataReceived, which forwards them to messageHandler.
 * The first save press sends a begin-training frame (132); a 133 reply supplies the record whose
 * serial becomes remoteId, and a 149 reply carries the key count. Train, next and prev send 150
 * frames for the current key, and the second save press sends the edited record as 136 and closes.
 * trainState, remoteId, brandIndex, deviceType and trainStep are shared by all these paths, and
 * changing the type or brand resets some of them.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import protocol.CardRecord2;
import protocol.FrameEncoder20;
import protocol.ShortFrameEncoder;

/**
 * Activity that receives session data as a DataCallback while it is registered by bindRemote, and
 * handles clicks on its two-row type/brand menu.
 */
public class IPCSettingRemoteCtrlAdd extends Activity implements OnItemClickListener,
		DataCallback
{

	private Button closeButton = null;    

	private Button saveButton = null;    
	private Button backButton = null;  

	private List<String> menuItems = null;      
	private ListView menuListView = null;

	private EditText remoteText = null;       
	private Button deleteButton = null;    
	private ImageButton trainButton = null;    
	private Button prevButton = null;    
	private Button nextButton = null;    
	private Button directionButton = null;    
	private TextView trainNumText = null;
	private LinearLayout trainLayout = null;   

	/**
	 * Set to 1 only when the chosen brand is an AC brand; only then does a 149 reply overwrite
	 * trainTotal with the received code count.
	 */
	private int acFlag;
	private int acBrandCode;
	private String[] electricTypeNames = null;  
	/**
	 * Index into electricTypeNames of the committed type, or -1 before any choice; save and brand
	 * selection both refuse to proceed while it is -1.
	 */
	private int electricTypeIndex = -1;       
	/**
	 * Holds the row ticked in the type dialog until its OK button commits it into
	 * electricTypeIndex.
	 */
	private int pendingElectricType = 0;          
	private String[] brandNames = null;         
	/**
	 * Brand index found from the brand name chosen in SortListviewActivity, or -1 before a brand
	 * is picked or after the type changes.
	 */
	private int brandIndex = -1;            
	/**
	 * Counts of existing remotes passed in by the caller; the default name uses count plus one,
	 * e.g. TV_number 2 gives the first type name followed by 3.
	 */
	private int tvNumber;                  
	private int dvdNumber;               
	private int acNumber;              
	/**
	 * Zero-based position of the key being trained; next and prev keep it between 0 and trainTotal
	 * - 1.
	 */
	private int trainStep = 0;              
	private int codeCount = 0;                 
	/**
	 * Key code index sent in the 150 frame and stored in the saved record; -1 means no frame is
	 * sent for the current key.
	 */
	private int codeIndex = -1;            
	private int trainTotal = 0;             
	/**
	 * Serial of the record from the latest 133 reply, or -1 until one arrives; it gates
	 * sendSaveRemote and the 134 frame sent on leaving.
	 */
	private int remoteId = -1;              
	/**
	 * Device category sent in frames: type rows 0, 1 and 2 map to 0, 1 and 2, while type row 3
	 * maps to 4; it stays -1 until a type is chosen.
	 */
	private byte deviceType = -1;           
	/**
	 * -1 while training has not started; sendBeginTrainRequest sets it to 0 only when the 132
	 * frame was sent without error.
	 */
	private int trainState = -1;   
	/**
	 * Record from the last 133 reply; sendSaveRemote edits and resends it, and it is set at the
	 * same moment as remoteId.
	 */
	private CardRecord2 trainData = null;


	
	/**
	 * Single listener for every button; which action runs depends on the view id.
	 */
	private OnClickListener clickListener = new OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			switch (view.getId())
			{
			
			case R.id.yc_btn_back:
			case R.id.yc_btn_close:
				// A remoteId exists only after a 133 reply, so the 134 frame is sent only once the
				// device has assigned a serial.
				if(remoteId != -1)
				{
					sendRemoteIdRequest();
				}
				unbindRemote();        
				finish();     
				
				break;		

			case R.id.yc_btn_save:

				// Save needs a type and then a brand, checked in that order so the user is told
				// which step is missing first.
				if(electricTypeIndex == -1)    
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingRemoteCtrlAdd.this);
					builder.setTitle(getString(R.string.select_type_first));
					builder.setMessage(getString(R.string.select_type_first));
					builder.setPositiveButton(R.string.btn_ok, null);
					builder.show();
					return;					
				}
				if (brandIndex == -1)   
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingRemoteCtrlAdd.this);
					builder.setTitle(getString(R.string.select_brand_first));
					builder.setMessage(getString(R.string.select_brand_first));
					builder.setPositiveButton(R.string.btn_ok, null);
					builder.show();
					return;
				}
				// The same button does two jobs: while trainState is -1 it starts training, and
				// once training is under way it saves and closes.
				if (trainState == -1)
				{
					sendBeginTrainRequest();     
					// trainState changes only if the 132 frame went out, so the label switches to
					// save only on success.
					if (trainState != -1)
						saveButton.setText(R.string.txt_btn_save);
				}
				else
				{
					sendSaveRemote(); 
					unbindRemote();
					finish();
				}
				break;

			case R.id.btn_train:
				// Training keys are only sent after a begin-training request succeeded.
				if (trainState == -1)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingRemoteCtrlAdd.this);
					builder.setTitle(getString(R.string.sorry_title));
					builder.setMessage(getString(R.string.start_train_title));
					builder.setPositiveButton(R.string.btn_ok, null);
					builder.show();
					return;
				}
				((Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE)).vibrate(250);
				// Picks the code index for the current key: TV keys come from sendIrKey, DVD keys
				// from queryIrCode, AC always uses 0, and any other type yields -1 and sends
				// nothing.
				switch (deviceType)
				{
				case 0:    
					codeIndex = IPCSettingRemoteCtrl.sendIrKey(brandIndex, trainStep);  
					break;
				case 1:    
					codeIndex = 0;     
					break;
				case 2:    
					codeIndex = IPCSettingRemoteCtrl.queryIrCode(brandIndex, trainStep);
					break;
				case 3:    
					codeIndex = -1;    
					break;
				default:
					codeIndex = -1;    
					break;
				}
				if (codeIndex == -1)    
					break;		

				// The 150 frame carries remoteId, the category, brand, key position and code
				// index, so it relies on remoteId having been set by a 133 reply.
				byte[] data = FrameEncoder20.encode(remoteId, deviceType, brandIndex, trainStep, codeIndex);
				int ac_index = ActivityMain.selectedDevIndex;    
				if (ac_index < 0)
				{
					MessageUtils.showToast(IPCSettingRemoteCtrlAdd.this, getResources().getString(R.string.yc_err_invalid_index));
					break;
				}
				DeviceSession session = ActivityMain.devices.get(ac_index);
				int ret = session.sendIoCtrlRaw(150, data, data.length);
				// A negative send result opens IOS_Dialog and stops listening to the session, but
				// the activity stays open.
				if(ret < 0)
				{
					Intent intent = new Intent(IPCSettingRemoteCtrlAdd.this,IOS_Dialog.class); 
					startActivity(intent);
					unbindRemote();
					break;
				}
				break;
			case R.id.yc_btn_next:
				if (trainState == -1)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingRemoteCtrlAdd.this);
					builder.setTitle(getString(R.string.sorry_title));
					builder.setMessage(getString(R.string.start_train_title));
					builder.setPositiveButton(R.string.btn_ok, null);
					builder.show();
					return;
				}
				// Moves forward only while a later key exists; with trainTotal 5 and trainStep 4
				// nothing happens, and no vibration or frame is sent.
				if (trainStep < (trainTotal - 1))
				{
					trainStep++;
					updateTrainNumText();    
					((Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE)).vibrate(250); 
					// Same code-index choice as the train button, applied to the key just stepped
					// to.
					switch (deviceType)
					{
					case 0: 
						codeIndex = IPCSettingRemoteCtrl.sendIrKey(brandIndex, trainStep);
						break;
					case 1:     
						codeIndex = 0;
						break;
					case 2:    
						codeIndex = IPCSettingRemoteCtrl.queryIrCode(brandIndex, trainStep);
						break;
					case 3:     
						codeIndex = -1;
						break;
					default:
						codeIndex = -1;
						break;
					}
					if (codeIndex == -1)    
					{
						break;
					}
					data = FrameEncoder20.encode(remoteId, deviceType, brandIndex, trainStep, codeIndex);
					ac_index = ActivityMain.selectedDevIndex;    
					if (ac_index < 0)
					{
						MessageUtils.showToast(IPCSettingRemoteCtrlAdd.this, getResources().getString(R.string.yc_err_invalid_index));
						break;
					}
					session = ActivityMain.devices.get(ac_index);
					ret = session.sendIoCtrlRaw(150, data, data.length);
					if(ret < 0)
					{
						Intent intent = new Intent(IPCSettingRemoteCtrlAdd.this,IOS_Dialog.class); 
						startActivity(intent);
						unbindRemote();
						break;
					}
				}
				break;
			case R.id.yc_btn_prev:
				if (trainState == -1)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingRemoteCtrlAdd.this);
					builder.setTitle(getString(R.string.sorry_title));
					builder.setMessage(getString(R.string.start_train_title));						
					builder.setPositiveButton(R.string.btn_ok, null);
					builder.show();
					return;
				}
				// Moves back only above the first key, so trainStep never goes below 0.
				if (trainStep > 0)    
				{
					trainStep--;
					updateTrainNumText();  
					((Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE)).vibrate(250);    
					switch (deviceType)
					{
					case 0:   
						codeIndex = IPCSettingRemoteCtrl.sendIrKey(brandIndex, trainStep);   
						break;
					case 1:      
						codeIndex = 0;     
						break;
					case 2:      
						codeIndex = IPCSettingRemoteCtrl.queryIrCode(brandIndex, trainStep);
						break;
					case 3:    
						codeIndex = -1;    
						break;
					default:
						codeIndex = -1;    
						break;
					}
					if (codeIndex == -1)    
					{
						break;
					}
					data = FrameEncoder20.encode(remoteId, deviceType, brandIndex, trainStep, codeIndex);
					ac_index = ActivityMain.selectedDevIndex;    
					if (ac_index < 0)
					{
						MessageUtils.showToast(IPCSettingRemoteCtrlAdd.this, getResources().getString(R.string.yc_err_invalid_index));
						break;
					}
					session = ActivityMain.devices.get(ac_index);
					ret = session.sendIoCtrlRaw(150, data, data.length);
					if(ret < 0)
					{
						Intent intent = new Intent(IPCSettingRemoteCtrlAdd.this,IOS_Dialog.class); 
						startActivity(intent);
						unbindRemote();
						break;
					}
				}				
				break;

			case R.id.yc_btn_elec_direction:
				// Opens CameraSnapDialog with the name currently typed and the current remoteId,
				// which is still -1 before a 133 reply.
				new CameraSnapDialog(IPCSettingRemoteCtrlAdd.this,remoteText.getText().toString(),remoteId).show();
				
				break;
			}
		}
	};
	
	/**
	 * Runs session replies one at a time on the thread the activity was created on, so the fields
	 * and views it touches are only changed on that thread.
	 */
	private Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			byte data[] = null;
			Bundle bundle = msg.getData();
			// A message without a bundle leaves data null; the 133 and 149 cases read data without
			// checking it.
			if (bundle != null)
			{
				data = bundle.getByteArray("data");
			}
			switch (msg.what)
			{
			case 133:
				// The device's record is parsed from the start of the reply; its serial becomes
				// the id used by every later frame.
				trainData = new CardRecord2(data, 0, true);
				remoteId = trainData.getSerial();
				// Right after the id arrives, a short 148 frame with id, category and brand is
				// sent, before any key is trained.
				byte[] data_ = ShortFrameEncoder.encode(remoteId, deviceType, brandIndex);
				int ac_index1 = ActivityMain.selectedDevIndex;    
				if (ac_index1 < 0)
				{
					MessageUtils.showToast(IPCSettingRemoteCtrlAdd.this, getResources().getString(R.string.yc_err_invalid_index));
					break;
				}
				DeviceSession session1 = ActivityMain.devices.get(ac_index1);
				int ret1 = session1.sendIoCtrlRaw(148, data_, data_.length); 
				if(ret1 < 0)
				{
					Intent intent = new Intent(IPCSettingRemoteCtrlAdd.this,IOS_Dialog.class); 
					startActivity(intent);
					unbindRemote();
					break;
				}
				break;
			case 149:
				// Reads the code count from the reply at byte offset 8.
				codeCount = ByteConverter.readInt(data, 8);
				System.out.println("IOCTRL_TYPE_SMART_DEVICE_TRAIN_START_RESP m_codeCntOfAIRC=" + codeCount);
				// Only AC brands take their key total from this reply; TV and DVD totals were
				// already set from irCode when the brand was chosen.
				if(acFlag == 1)
				{
					trainTotal = codeCount;		
					trainStep = 0;
					updateTrainNumText();    
				}
				break;
			// Type 101 is handled like a failed send: the error dialog opens and the listener is
			// removed.
			case 101:
				Intent intent1 = new Intent(IPCSettingRemoteCtrlAdd.this,IOS_Dialog.class); 
				startActivity(intent1);
				unbindRemote();
				
				break;
			}
			super.handleMessage(msg);
		}		
	};

	/**
	 * Sends the current remoteId as an 8-byte 134 frame; it runs before leaving the screen and
	 * before a repeat begin-training request.
	 */
	private void sendRemoteIdRequest()
	{
		int ac_index = ActivityMain.selectedDevIndex;    
		if (ac_index < 0)
		{
			MessageUtils.showToast(IPCSettingRemoteCtrlAdd.this, getResources().getString(R.string.yc_err_invalid_index));
			return;
		}
		DeviceSession session = ActivityMain.devices.get(ac_index);
		if (session == null)
		{
			return;
		}
		// The buffer is zeroed first, so any bytes not covered by the id copied below stay 0.
		byte[] data_ = new byte[8];
		Arrays.fill(data_, (byte) 0x00);
		byte[] data1 = ByteConverter.intToBytes(remoteId);

		System.arraycopy(data1, 0, data_, 0, data1.length);

		int ret = session.sendIoCtrlRaw(134,  data_, 8);   
		if (ret < 0)
		{
			MessageUtils.showToast(IPCSettingRemoteCtrlAdd.this, getResources().getString(R.string.yc_err_send_io));
		}
	}

	/**
	 * Writes the final training state into the record from the 133 reply and sends it as a 136
	 * frame; it returns without sending if no reply has arrived yet.
	 */
	private void sendSaveRemote()
	{
		byte[] data;
		if (remoteId == -1)    
			return;		
		if (electricTypeNames == null)    
			return;		
		String remote_string = remoteText.getText().toString();
		// The key position and code index are stored in the record's fields, e.g. trainStep 3 and
		// codeIndex 7 set LimitC to 3 and SizeX to 7.
		trainData.setLimitC((short) trainStep);   
		trainData.setSizeX((short) codeIndex);    
		// The brand is written back only when it differs, so a brand changed after the reply is
		// still what gets saved.
		if ((short) trainData.getLimitA() != brandIndex)
			trainData.setLimitA((short) brandIndex);	
		trainData.setLabel(remote_string);   
		data = trainData.toBytes();
		int ac_index = ActivityMain.selectedDevIndex;    
		if (ac_index < 0)
		{
			MessageUtils.showToast(IPCSettingRemoteCtrlAdd.this, getResources().getString(R.string.yc_err_invalid_index));
			return;
		}
		DeviceSession session = ActivityMain.devices.get(ac_index);		
		int ret = session.sendIoCtrlRaw(136, data, data.length);
		if (ret < 0)
		{
			MessageUtils.showToast(IPCSettingRemoteCtrlAdd.this, getResources().getString(R.string.yc_err_send_io));
		}
	}

	
	/**
	 * Copies the type names and the default TV brand names from string arrays into plain arrays;
	 * an empty array leaves the field null.
	 */
	private void loadSpinnerData()
	{
		int count;		

		ArrayAdapter<CharSequence> adapter;
		adapter = ArrayAdapter.createFromResource(this, R.array.ELECTRIC_TYPE_LIST_CODE, android.R.layout.simple_spinner_item);
		count = adapter.getCount();
		if(count > 0)
			electricTypeNames = new String[count];		

		for (int idx = 0; idx < count; idx++)
		{
			electricTypeNames[idx] = adapter.getItem(idx).toString();
		}
		adapter = ArrayAdapter.createFromResource(this, R.array.BRAND_TV_EXTRA_LIST, android.R.layout.simple_spinner_item);
		count = adapter.getCount();
		if(count > 0)
			brandNames = new String[count];

		for (int idx = 0; idx < count; idx++)
		{
			brandNames[idx] = adapter.getItem(idx).toString();
		}				
	}

	
	/**
	 * Builds a fresh record from brand, typed name and category and sends it as a 132 frame; only
	 * categories 0 to 3 send anything, so category 4 leaves trainState at -1.
	 */
	private void sendBeginTrainRequest()
	{
		if (electricTypeNames == null)    
			return;		
		String remote_string = remoteText.getText().toString();
		CardRecord2 container = new CardRecord2();
		byte data[];
		switch (deviceType)
		{
		case 0:      
		case 1:      
		case 2:     
		case 3:     
			container.setLimitA((short) brandIndex);
			container.setLabel(remote_string);
			container.setCardType(deviceType);   
			container.setMode((byte) 3);        
			data = container.toBytes();

			int ac_index = ActivityMain.selectedDevIndex;    
			if (ac_index < 0)
			{
				MessageUtils.showToast(IPCSettingRemoteCtrlAdd.this, getResources().getString(R.string.yc_err_invalid_index));
			}
			else
			{
				DeviceSession session = ActivityMain.devices.get(ac_index);
				int ret;
				// If a serial is already held from an earlier attempt, the 134 frame carrying it
				// is sent before the new 132 request.
				if(remoteId != - 1)
				{
					sendRemoteIdRequest();
					 ret = session.sendIoCtrlRaw(132, data, data.length);
				}
				else
				{
					ret = session.sendIoCtrlRaw(132, data, data.length);
				}
				if (ret < 0)
				{
					MessageUtils.showToast(IPCSettingRemoteCtrlAdd.this, getResources().getString(R.string.yc_err_send_io));
				}
				else
				{
					trainState = 0;
				}
			}
			break;
		}
	}

	
	/**
	 * Shows the key position as one-based over the total, e.g. trainStep 0 with trainTotal 12
	 * reads "1/12".
	 */
	private void updateTrainNumText()
	{
		String text = String.valueOf(trainStep +1) + "/" + String.valueOf(trainTotal);
		TextView ycTrainTxtNum = (TextView) findViewById(R.id.yc_train_txt_num);
		ycTrainTxtNum.setText(text);
	}

	

	/**
	 * Looks up the views and wires their listeners; the name row stays hidden until a brand is
	 * chosen.
	 */
	protected void initViews()
	{
		backButton = (Button) findViewById(R.id.yc_btn_back);	
		backButton.setOnClickListener(clickListener);
		closeButton = (Button) findViewById(R.id.yc_btn_close);
		saveButton = (Button) findViewById(R.id.yc_btn_save);
		closeButton.setOnClickListener(clickListener);
		saveButton.setOnClickListener(clickListener);
		remoteText = (EditText) findViewById(R.id.remote_text);
		// deviceType starts at -1, so none of these branches run during onCreate, which calls this
		// method before loadSpinnerData fills electricTypeNames.
		if (deviceType == 0)
		{
			remoteText.setText(electricTypeNames[0] + (tvNumber + 1));
		}
		else if (deviceType == 1)
		{
			remoteText.setText(electricTypeNames[1] + (acNumber + 1));
		}
		else if (deviceType == 2)
		{
			remoteText.setText(electricTypeNames[2] + (dvdNumber + 1));
		}
		
		TextView tv_name_tip = (TextView) findViewById(R.id.id_tv_name_tip);
		tv_name_tip.setVisibility(View.GONE);
		LinearLayout ll_name = (LinearLayout) findViewById(R.id.id_ll_name);
		ll_name.setVisibility(View.GONE);
		
		deleteButton = (Button) findViewById(R.id.yc_btn_del);
		trainButton = (ImageButton) findViewById(R.id.btn_train);
		prevButton = (Button) findViewById(R.id.yc_btn_prev);
		nextButton = (Button) findViewById(R.id.yc_btn_next);
		directionButton = (Button) findViewById(R.id.yc_btn_elec_direction);
		trainNumText = (TextView) findViewById(R.id.yc_train_txt_num);
		trainLayout = (LinearLayout)findViewById(R.id.linear_train);
		deleteButton.setVisibility(View.GONE);
		trainButton.setOnClickListener(clickListener);
		prevButton.setOnClickListener(clickListener);
		nextButton.setOnClickListener(clickListener);
		directionButton.setOnClickListener(clickListener);

		// The two menu rows are type and brand; onItemClick and the dialogs replace their text by
		// position 0 and 1.
		menuItems = new ArrayList<String>();      
		menuItems.add(getResources().getString(R.string.yc_remotectrler_item1));
		menuItems.add(getResources().getString(R.string.yc_remotectrler_item2));

		menuListView = (ListView) findViewById(R.id.remotectrler_items);
		IpcSettingAdapter adapter = new IpcSettingAdapter(this, menuItems);
		menuListView.setAdapter(adapter);
		menuListView.setOnItemClickListener(this);		
	}

	/**
	 * Registers this activity for data from the selected session; without this, no 133, 149 or 101
	 * messages reach messageHandler.
	 */
	protected void bindRemote()
	{
		int ac_index = ActivityMain.selectedDevIndex;    
		if (ac_index < 0)
		{
			MessageUtils.showToast(IPCSettingRemoteCtrlAdd.this, getResources().getString(R.string.yc_err_invalid_index));
		}
		else
		{
			DeviceSession session = ActivityMain.devices.get(ac_index);
			session.addDataListener(this);
		}
	}

	/**
	 * Undoes bindRemote; every path that closes the screen or hits a send error calls it.
	 */
	protected void unbindRemote()
	{
		int ac_index = ActivityMain.selectedDevIndex;       
		if (ac_index < 0)
		{
			MessageUtils.showToast(IPCSettingRemoteCtrlAdd.this, getResources().getString(R.string.yc_err_invalid_index));
		}
		else
		{
			DeviceSession session = ActivityMain.devices.get(ac_index);
			session.removeDataListener(this);
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Full-screen is set before super.onCreate, and keep-screen-on after it.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.setting_remotectrl_add);
		Intent intent = getIntent();
		tvNumber = intent.getIntExtra("TV_number", 0);
		dvdNumber = intent.getIntExtra("DVD_number", 0);
		acNumber = intent.getIntExtra("AC_number", 0);

		// Views are set up before the names are loaded and the listener is registered, and
		// training always starts out as not begun.
		initViews();
		loadSpinnerData();
		bindRemote();
		trainState = -1;
	}

	/**
	 * Removes the listener again when the index is valid, covering exits that skipped
	 * unbindRemote, without the toast unbindRemote shows.
	 */
	@Override
	protected void onDestroy()
	{
		int ac_index = ActivityMain.selectedDevIndex;
		if(ac_index >= 0)
		{
			DeviceSession session = ActivityMain.devices.get(ac_index);
			session.removeDataListener(this);
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Row 0 chooses the appliance type in a single-choice dialog; row 1 opens the brand list,
		// but only after a type is set.
		switch (position)
		{
		case 0:         
			AlertDialog.Builder elecBuilder = new AlertDialog.Builder(IPCSettingRemoteCtrlAdd.this);
			elecBuilder.setTitle(getText(R.string.yc_remotectrler_item1));
			elecBuilder.setSingleChoiceItems(electricTypeNames, electricTypeIndex, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					pendingElectricType = which;    
				}
			});
			// The OK action sits on the negative button and the positive button cancels; only this
			// OK handler commits the choice.
			elecBuilder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					System.out.println("AlertDialog m_arrElectricCurSelTmp=" + pendingElectricType);
					
					// Picking the same type again changes nothing; a new type clears brand and
					// training and reloads the brand names for that type.
					if ((pendingElectricType >= 0) && (electricTypeIndex != pendingElectricType))
					{
						electricTypeIndex = pendingElectricType;    
						menuItems.set(0, electricTypeNames[electricTypeIndex]);
						brandIndex = -1;
						trainState = -1;
						IpcSettingAdapter adapter = (IpcSettingAdapter) menuListView.getAdapter();
						adapter.notifyDataSetChanged();		

						int arrayId = -1;
						if (electricTypeIndex == 0)
						{
							arrayId = R.array.BRAND_TV_EXTRA_LIST;
							deviceType = 0;    	
						}
						else if (electricTypeIndex == 1)
						{
							arrayId = R.array.BRAND_AC_EXTRA_LIST;
							deviceType = 1;    	
						}
						else if (electricTypeIndex == 2)
						{
							arrayId = R.array.BRAND_DVD_EXTRA_LIST;
							deviceType = 2;    
						}
						else if (electricTypeIndex == 3)
						{
							arrayId = R.array.BRAND_FAN_EXTRA_LIST;
							deviceType = 4;    
						}
						if (electricTypeIndex >= 0)
						{
							// arrayId stays -1 only if electricTypeIndex is outside 0 to 3; the
							// type array therefore must not have more than four entries.
							ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(IPCSettingRemoteCtrlAdd.this, arrayId,
									android.R.layout.simple_spinner_item);
							int count = adapter1.getCount();
							brandNames = null;
							if (count > 0)
								brandNames = new String[count];
							for (int idx = 0; idx < count; idx++)
							{
								brandNames[idx] = adapter1.getItem(idx).toString();
							}
						}
					}
				}
			});

			elecBuilder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					
				}
			});

			elecBuilder.create().show();
			break;
		case 1:         
			if(electricTypeIndex == -1)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingRemoteCtrlAdd.this);
				builder.setTitle(getString(R.string.select_type_first));
				builder.setMessage(getString(R.string.select_type_first));
				builder.setPositiveButton(R.string.btn_ok, null);
				builder.show();
				return;
			}
			Intent intent_brand = new Intent(IPCSettingRemoteCtrlAdd.this,SortListviewActivity.class);
			// The brand names are handed over through a static method before the list is started,
			// and the result comes back under request code 14.
			SortListviewActivity.fillSourceList(brandNames);
			startActivityForResult(intent_brand, 14);
			break;
			
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{         
		if (requestCode == 14)    
		{             
			// Only RESULT_OK (-1) continues; a cancelled list leaves brand and training unchanged.
			if ((resultCode != 0) && (resultCode == -1))   
			{                  
				String txt = data.getStringExtra("BRAND");                 
				if (deviceType == 0)
				{                     
					remoteText.setText(electricTypeNames[0] + (tvNumber + 1));                 
				}                 
				else if (deviceType == 1)                 
				{                    
					remoteText.setText(electricTypeNames[1] + (acNumber + 1));                
				}                 
				else if (deviceType == 2)                 
				{                    
					remoteText.setText(electricTypeNames[2] + (dvdNumber + 1));                
				}				
				
				TextView tv_name_tip = (TextView) findViewById(R.id.id_tv_name_tip);
				tv_name_tip.setVisibility(View.VISIBLE);
				LinearLayout ll_name = (LinearLayout) findViewById(R.id.id_ll_name);
				ll_name.setVisibility(View.VISIBLE);
				
				// A new brand always restarts training, so the next save press begins training
				// again instead of saving.
				trainState = -1; 
				String[] remote_tip = getResources().getStringArray(R.array.yc_train_tip_array);
				TextView trainTip = (TextView) findViewById(R.id.yc_train_tip);
				// The tip text is taken by type index, so yc_train_tip_array needs an entry for
				// each type row.
				trainTip.setText(remote_tip[electricTypeIndex]);
				menuItems.set(1, txt);

				IpcSettingAdapter adapter = (IpcSettingAdapter) menuListView.getAdapter();
				adapter.notifyDataSetChanged();		
				if(trainLayout != null)
					trainLayout.setVisibility(View.VISIBLE);
				ImageButton traButton = (ImageButton) findViewById(R.id.btn_train);
				acFlag = 0;
				// TV and DVD get their key total from irCode here; AC sets acFlag and waits for
				// the 149 reply to supply its total.
				switch (deviceType)
				{
				case 0:  
					brandIndex = IPCSettingRemoteCtrl.irCode.getTvBrandIndex(txt);				
					trainTotal = IPCSettingRemoteCtrl.irCode.getTvKeyCount(brandIndex);
					traButton.setImageResource(R.drawable.tv01_07);
					break;
				case 1:    
					acFlag = 1;
					brandIndex = IPCSettingRemoteCtrl.irCode.getAcBrandIndex(txt);				
					acBrandCode = brandIndex;
					traButton.setImageResource(R.drawable.io);
					break;
				case 2:    
					brandIndex = IPCSettingRemoteCtrl.irCode.getDvdBrandIndex(txt);				
					trainTotal = IPCSettingRemoteCtrl.irCode.getDvdKeyCount(brandIndex);
					traButton.setImageResource(R.drawable.dvd_ejct);
					break;
				case 3:   
					break;
				case 4:    
					break;
				}
				// The counter restarts at the first key and the save button goes back to its
				// start-training label.
				trainStep = 0;
				updateTrainNumText();
				saveButton.setText(R.string.txt_start_train);
			}         
		}     
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back behaves like the back and close buttons: it sends the id if one was assigned, stops
		// listening and finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(remoteId != -1)
			{
				sendRemoteIdRequest();
			}
			unbindRemote();
			finish();
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);			
		}
	}

	/**
	 * Wraps each reply in a Message whose what is the reply type and whose bundle holds the raw
	 * bytes, so handleMessage runs on the handler's thread.
	 */
	@Override
	public void onDataReceived(int msgType, Object obj, byte[] data)
	{
		Message newMessage = messageHandler.obtainMessage();
		newMessage.what = msgType;
		newMessage.obj = obj;
		if (data != null)
		{
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			newMessage.setData(bundle);
		}
		messageHandler.sendMessage(newMessage);
	}



}
