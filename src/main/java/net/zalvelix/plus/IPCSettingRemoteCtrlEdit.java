/*
 * Edits one stored remote-control record (a CardRecord2 taken by intent index from
 * IPCSettingRemoteCtrl.smartDevices) and, for records in mode 3 or 4, lets the user step through
 * and test infrared codes for it. onCreate loads the record, fills the type and brand arrays,
 * binds the views, and for those modes sends a 148 frame to the device at
 * ActivityMain.selectedDevIndex. The prev, next and train buttons move currentIndex and send a 150
 * frame, save sends the serialized record with 136, and delete sends the serial with 134. Device
 * responses reach onDataReceived and are replayed on messageHandler, where a 149 response can
 * reset totalCount for air-conditioner records. The data listener is added at the end of onCreate
 * and removed on close, on destroy, or when a send fails.
 */
package net.zalvelix.plus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import protocol.CardRecord2;
import protocol.FrameEncoder20;
import protocol.ShortFrameEncoder;

public class IPCSettingRemoteCtrlEdit extends Activity implements DataCallback, AdapterView.OnItemClickListener {
    private Button btnBack;
    private Button btnClose;
    private Button btnDelete;
    private Button btnElecDirection;
    private Button btnNext;
    private Button btnPrev;
    private Button btnSave;
    private ImageButton btnTrain;
    /**
     * Code count read from a 149 response at byte offset 8; it becomes the navigation limit only
     * when the card type is 1.
     */
    private int codeCount;
    /**
     * Names from ELECTRIC_TYPE_LIST_CODE; bindViews indexes this array by brandType to label the
     * first list row.
     */
    private String[] electricTypes;
    private EditText remoteText;
    /**
     * Key value sent in 150 frames: the result of sendIrKey or queryIrCode, 0 for card type 1, and
     * -1 when nothing should be sent; save stores it into the record's sizeX.
     */
    private int trainIndex = -1;
    /**
     * Number of codes the user can step through; next stops at totalCount - 1.
     */
    private int totalCount;
    private LinearLayout trainLayout;
    private TextView tipText;
    private ProgressDialog progressDialog;
    /**
     * Set to 0, 1 or 2 to match the card type and left at -1 for any other type; the click
     * handlers switch on it to choose how trainIndex is found.
     */
    private byte brandType = -1;
    /**
     * Copied from the record's limitA and written back to it on save.
     */
    private int deviceCode = -1;
    private int selectedCode;
    /**
     * Filled from the TV, AC or DVD extra list only when the record is in mode 3 or 4.
     */
    private String[] extraNames;
    private int remoteCode;

    /**
     * Zero-based position among the codes; it is shown one-based and saved into the record's
     * limitC.
     */
    private int currentIndex;
    private int pendingIndex = -1;
    private int lastIndex = -1;
    private int lastCodeIndex = -1;
    private ExpandableHeightListView itemList;
    private List<String> items;
    private CardRecord2 remote;

    /**
     * Needs remote already loaded and must run before bindViews, which reads electricTypes and
     * brandType. For records not in mode 3 or 4 it stops after setting brandType, so extraNames,
     * tipText and totalCount are left unset.
     */
    private void loadTypeArrays() {
    	ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.ELECTRIC_TYPE_LIST_CODE, android.R.layout.simple_spinner_item);
        int count = adapter.getCount();
        // With an empty resource the array stays null and the loop below does no work.
        if (count > 0) {
        	electricTypes = new String[count];
        }
        for (int i = 0; i < count; i++) {
        	electricTypes[i] = adapter.getItem(i).toString();
        }
        if (remote.getCardTypeUnsigned() == 0) {
        	adapter = ArrayAdapter.createFromResource(this, R.array.BRAND_TV_EXTRA_LIST, android.R.layout.simple_spinner_item);
        	brandType = 0;
        } else if (remote.getCardTypeUnsigned() == 1) {
        	adapter = ArrayAdapter.createFromResource(this, R.array.BRAND_AC_EXTRA_LIST, android.R.layout.simple_spinner_item);
        	brandType = 1;
        } else if (remote.getCardTypeUnsigned() == 2) {
        	adapter = ArrayAdapter.createFromResource(this, R.array.BRAND_DVD_EXTRA_LIST, android.R.layout.simple_spinner_item);
        	brandType = 2;
        }
        
        if (remote.getMode() != 3 && remote.getMode() != 4) {
        	return;
        }
        count = adapter.getCount();
        if (count > 0) {
        	extraNames = new String[count];
        }
        for (int i = 0; i < count; i++) {
        	extraNames[i] = adapter.getItem(i).toString();
        }
        
        tipText = (TextView)findViewById(R.id.yc_train_tip);
        // The card type (0, 1 or 2) also indexes the tip string array, so the tip order there has
        // to match those types.
        tipText.setText(getResources().getStringArray(R.array.yc_train_tip_array)[remote.getCardTypeUnsigned()]);
        
        remoteCode = remote.getLimitA();
        ImageButton button = (ImageButton)findViewById(R.id.btn_train);
        // Takes the code count for this record's limitA from the matching irCode table and sets
        // the train button icon for TV, AC or DVD.
        switch(remote.getCardTypeUnsigned()) {
        case 0:
        	totalCount = IPCSettingRemoteCtrl.irCode.getTvCodeCount(remoteCode);
        	button.setImageResource(R.drawable.tv01_07);
        	break;
        case 1:
        	totalCount = IPCSettingRemoteCtrl.irCode.getAcCodeCount(remoteCode);
        	button.setImageResource(R.drawable.io);
        	break;
        case 2:
        	totalCount = IPCSettingRemoteCtrl.irCode.getDvdCodeCount(remoteCode);
        	button.setImageResource(R.drawable.dvd_ejct);
        	break;
        }
        updateIndexText();
    }
    
    private void updateIndexText() {
    	// For example, currentIndex 0 and totalCount 12 give "1/12".
    	String text = Integer.toString(currentIndex + 1) + "/" + Integer.toString(totalCount);
    	TextView hText = (TextView)findViewById(R.id.yc_train_txt_num);
		hText.setText(text);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the user tests codes.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.setting_remotectrl_edit);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Cleared first so that an intent without a valid index leaves remote null instead of
        // holding an earlier record.
        remote = null;
        loadRemoteFromIntent();
        loadTypeArrays();
        bindViews();
        // Runs after bindViews so trainLayout has been looked up before it is made visible.
        if (remote != null && (remote.getMode() == 3 || remote.getMode() == 4)) {
        	setupTrainView();
        	if (trainLayout != null) {
        		trainLayout.setVisibility(View.VISIBLE);
        	}
        }
        // Registered last so that no response is handled before the fields and views it touches
        // are set up.
        registerListener();
    }
    
    @Override
    protected void onDestroy() {
        // Removing the listener before the activity goes away stops the device session from
        // calling back into a destroyed screen.
        unregisterListener();
        super.onDestroy();
    }
    
    @Override
	public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {

	}
    
    @SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	Bundle bundle = null;
            byte[] data = null;
            if (msg != null) {
                bundle = msg.getData();
                if (bundle != null) {
                    data = bundle.getByteArray("data");
                }
            }
            switch(msg.what) {
            // Response 101 opens IOS_Dialog and stops listening for further data.
            case 101:
                startActivity(new Intent(IPCSettingRemoteCtrlEdit.this, IOS_Dialog.class));
                unregisterListener();
                break;
            case 149:
            	// The count is a four-byte value starting at offset 8 of the response payload.
            	codeCount = ByteConverter.readInt(data, 8);
            	System.out.println("IOCTRL_TYPE_SMART_DEVICE_TRAIN_START_RESP m_codeCntOfAIRC=" + codeCount);
            	// Only air-conditioner records (card type 1) take their limit from the device;
            	// other types keep the count from the local irCode tables.
            	if (remote.getCardTypeUnsigned() == 1) {
            		totalCount = codeCount;
            		updateIndexText();
            	}
            	break;
            }
            super.handleMessage(msg);
        }
    };
    
	@Override
	public void onDataReceived(int responseType, Object arg1, byte[] data) {
        Message message = messageHandler.obtainMessage();
        message.what = responseType;
        message.obj = arg1;
        if (data != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            message.setData(bundle);
        }
        messageHandler.sendMessage(message);
	}

    /**
     * Wires every button to clickListener and shows the record's label. For mode 3 or 4 it builds
     * a two-row list: the electric type name at brandType and the brand name that irCode returns
     * for limitA.
     */
    protected void bindViews() {
    	btnBack = (Button) this.findViewById(R.id.yc_btn_back);
    	btnBack.setOnClickListener(clickListener);
        btnClose = (Button) this.findViewById(R.id.yc_btn_close);
        btnSave = (Button) this.findViewById(R.id.yc_btn_save);
        btnClose.setOnClickListener(clickListener);
        btnSave.setOnClickListener(clickListener);
        remoteText = (EditText) this.findViewById(R.id.remote_text);
        btnDelete = (Button)this.findViewById(R.id.yc_btn_del);
        btnTrain = (ImageButton)this.findViewById(R.id.btn_train);
        btnPrev = (Button)this.findViewById(R.id.yc_btn_prev);
        btnNext = (Button)this.findViewById(R.id.yc_btn_next);
        btnElecDirection = (Button)this.findViewById(R.id.yc_btn_elec_direction);
        
        TextView textId = (TextView)this.findViewById(R.id.yc_train_txt_num);
        trainLayout = (LinearLayout)this.findViewById(R.id.linear_train);
        
        btnDelete.setOnClickListener(clickListener);
        btnTrain.setOnClickListener(clickListener);
        btnPrev.setOnClickListener(clickListener);
        btnNext.setOnClickListener(clickListener);
        btnElecDirection.setOnClickListener(clickListener);
        remoteText.setText(remote.getLabel());
        if (remote.getMode() == 3 || remote.getMode() == 4) {
        	items = new ArrayList<String>();
			String elec = "";
			String brand = "";
        	deviceCode = remote.getLimitA();
        	// Each card type uses the same type-name lookup; only the brand table differs (TV, AC
        	// or DVD).
        	switch (remote.getCardTypeUnsigned()) {
        	case 1:
				elec = electricTypes[brandType];
				brand = IPCSettingRemoteCtrl.irCode.getAcBrand(deviceCode);
        		break;
        	case 0:
				elec = electricTypes[brandType];
				brand = IPCSettingRemoteCtrl.irCode.getTvBrand(deviceCode);
        		break;
        	case 2:
				elec = electricTypes[brandType];
				brand = IPCSettingRemoteCtrl.irCode.getDvdBrand(deviceCode);
        		break;
        	default:
        		break;
        	}
			items.add(elec);
			items.add(brand);
	        itemList = (ExpandableHeightListView)findViewById(R.id.remotectrler_items);
	        OneStringAdapter adapter = new OneStringAdapter(this, items);
	        itemList.setExpanded(true);
	        itemList.setAdapter(adapter);
	        itemList.setOnItemClickListener(this);
        }
    }
    
    /**
     * Without the extra the index defaults to -1 and remote stays null.
     */
    protected void loadRemoteFromIntent() {
        Intent intent = getIntent();
        String extra = "intent_smartdevice_index";
        int index = intent.getIntExtra(extra, -1);
        if (index >= 0) {
            remote = IPCSettingRemoteCtrl.smartDevices[index];
        }
    }
    
    /**
     * Does nothing when there is no current device, so responses are not received in that case.
     */
    protected void registerListener() {
        DeviceSession device = ActivityLiveView_v3.currentDevice2;
        if (device == null) {
            return;
        }
        device.addDataListener(this);
    }
    
    /**
     * Restores deviceCode, currentIndex and trainIndex from limitA, limitC and sizeX, the same
     * fields save writes back, so reopening a saved record resumes at the same code. It then sends
     * a 148 frame built from serial, card type and code to the selected device. A negative
     * selected index only shows a toast, and a failed send opens IOS_Dialog and drops the
     * listener.
     */
    protected void setupTrainView() {
        int serial = remote.getSerial();
        int cardType = remote.getCardTypeUnsigned();
        deviceCode = remote.getLimitA();
        currentIndex = remote.getLimitC();
        trainIndex = remote.getSizeX();
        updateIndexText();
        byte[] payload = ShortFrameEncoder.encode(serial, cardType, deviceCode);
        int selectedIndex = ActivityMain.selectedDevIndex;
        int sendResult = 0;
        if (selectedIndex < 0) {
            MessageUtils.showToast(this, getResources().getString(R.string.yc_err_invalid_index));
        } else {
            List<DeviceSession> deviceList = ActivityMain.devices;
            DeviceSession selDevice = deviceList.get(selectedIndex);
            sendResult = selDevice.sendIoCtrlRaw(148, payload, payload.length);
            if (sendResult < 0) {
                startActivity(new Intent(this, IOS_Dialog.class));
                unregisterListener();
            }
        }
    }
    
    protected void unregisterListener() {
        DeviceSession device = ActivityLiveView_v3.currentDevice2;
        if (device == null) {
            return;
        }
        device.removeDataListener(this);
    }
    
    /**
     * Handles every button on this screen; the prev, next and train cases share the same
     * lookup-and-send sequence.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
	    	switch (v.getId()) {
	        case R.id.yc_btn_back:
	        case R.id.yc_btn_close:
	        	unregisterListener();
	        	finish();
	        	break;
	        // A blank name keeps the old label; the progress dialog appears only for a new name.
	        case R.id.yc_btn_save:
	        	if ("".equals(remoteText.getText().toString().trim())) {
	                remote.setLabel(remote.getLabel());
	            } else {
	                remote.setLabel(remoteText.getText().toString());
	                progressDialog = ProgressDialog.show(IPCSettingRemoteCtrlEdit.this, null, getString(R.string.settings_saving));
	            }
	            // The one-second sleep runs in the background while the 136 frame below is sent
	            // right away; the activity is finished once the sleep ends.
	            new Thread() {
	                @Override
	                public void run() {
	                    try {
	                        Thread.sleep(1000L);
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                    } finally {
	                        // no dialog is shown when the name is left empty
	                        if (progressDialog != null) {
	                            progressDialog.dismiss();
	                        }
	                        finish();
	                    }
	                }
	            }.start();
	            // For modes 3 and 4 the position, key and code are written into the record before
	            // toBytes, so the 136 frame carries them. Each value is narrowed to a short.
	            if (remote != null && ActivityLiveView_v3.currentDevice2 != null) {
	            	if (remote.getMode() == 3 || remote.getMode() == 4) {
	            		remote.setLimitC((short)currentIndex);
	            		remote.setSizeX((short)trainIndex);
	            		remote.setLimitA((short)deviceCode);
	            	}
	                byte[] payload = remote.toBytes();
	                int sendResult = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(136, payload, payload.length);
	                if (sendResult < 0) {
	                    startActivity(new Intent(IPCSettingRemoteCtrlEdit.this, IOS_Dialog.class));
	                    unregisterListener();
	                }
	            }
	        	break;
	        case R.id.yc_btn_prev:
	        	// Moves back only while above zero; for example, at "1/12" the button does
	        	// nothing.
	        	if (currentIndex > 0) {
	        		currentIndex--;
	        		updateIndexText();
	        		// TV records take the key from sendIrKey, DVD records from queryIrCode, AC
	        		// records always use 0, and any other type gets -1.
	        		switch(IPCSettingRemoteCtrlEdit.this.brandType){
	                case 0:
	                	trainIndex = IPCSettingRemoteCtrl.sendIrKey(deviceCode, currentIndex);
	                	break;
	                case 1:
	                	trainIndex = 0;
	                	break;
	                case 2:
	                	trainIndex = IPCSettingRemoteCtrl.queryIrCode(deviceCode, currentIndex);
	                	break;
	                default:
	                	trainIndex = -1;
	                	break;
	        		}
	                // When no key is found the index has still moved and the label is updated;
	                // only the frame is skipped.
	                if (trainIndex == -1) {
	                    break;
	                }
	                
                    // The 150 frame carries serial, card type, code (limitA, the same value as
                    // deviceCode while editing), position and key.
                    byte[] payload = FrameEncoder20.encode(remote.getSerial(), remote.getCardTypeUnsigned(), remote.getLimitA(), currentIndex, trainIndex);
                    int selectedIndex = ActivityMain.selectedDevIndex;
                    int sendResult = 0;
                    if (selectedIndex < 0) {
                        MessageUtils.showToast(IPCSettingRemoteCtrlEdit.this, getResources().getString(R.string.yc_err_invalid_index));
                    } else {
                        List<DeviceSession> deviceList = ActivityMain.devices;
                        DeviceSession selDevice = deviceList.get(selectedIndex);
                        sendResult = selDevice.sendIoCtrlRaw(150, payload, payload.length);
                        if (sendResult < 0) {
                            startActivity(new Intent(IPCSettingRemoteCtrlEdit.this, IOS_Dialog.class));
                            unregisterListener();
                        }
                    }
	        	}
	        	break;
	        case R.id.yc_btn_next:
	        	// Moves forward only while below the last code; with totalCount 5 and currentIndex
	        	// 4 nothing happens.
	        	if (currentIndex < totalCount - 1) {
	        		currentIndex++;
	        		updateIndexText();
	        		switch(IPCSettingRemoteCtrlEdit.this.brandType){
	                case 0:
	                	trainIndex = IPCSettingRemoteCtrl.sendIrKey(deviceCode, currentIndex);
	                	break;
	                case 1:
	                	trainIndex = 0;
	                	break;
	                case 2:
	                	trainIndex = IPCSettingRemoteCtrl.queryIrCode(deviceCode, currentIndex);
	                	break;
	                default:
	                	trainIndex = -1;
	                	break;
	        		}
	                
	        		if (trainIndex == -1) {
	        			break;
	        		}
	                
                    byte[] payload = FrameEncoder20.encode(remote.getSerial(), remote.getCardTypeUnsigned(), remote.getLimitA(), currentIndex, trainIndex);
                    int selectedIndex = ActivityMain.selectedDevIndex;
                    int sendResult = 0;
                    if (selectedIndex < 0) {
                        MessageUtils.showToast(IPCSettingRemoteCtrlEdit.this, getResources().getString(R.string.yc_err_invalid_index));
                    } else {
                        List<DeviceSession> deviceList = ActivityMain.devices;
                        DeviceSession selDevice = deviceList.get(selectedIndex);
                        sendResult = selDevice.sendIoCtrlRaw(150, payload, payload.length);
                        if (sendResult < 0) {
                            startActivity(new Intent(IPCSettingRemoteCtrlEdit.this, IOS_Dialog.class));
                            unregisterListener();
                        }
                    }
	        	}
	        	break;
	        // Asks for confirmation first. The "yes" text is on the negative button and the "no"
	        // text is on the positive button, which does nothing.
	        case R.id.yc_btn_del:
	        	if (remote == null) {
	        		break;
	                    }
	        			CardRecord2 deleteRemote = remote;
	        			StringBuffer hMessage = new StringBuffer().append(getText(R.string.tips_del2)).append(" '").append(deleteRemote.getLabel()).append("' ?");
	        	new AlertDialog.Builder(IPCSettingRemoteCtrlEdit.this).setTitle(getText(R.string.tips_del1))
	        	.setMessage(hMessage.toString())
	        	.setNegativeButton(getText(R.string.btn_yes), new DialogInterface.OnClickListener() {
	        		@Override
	        		public void onClick(DialogInterface dialog, int which) {  
                    		// The progress dialog stays up for one second while the delete frame
                    		// goes out, then the activity is finished.
                    		progressDialog = ProgressDialog.show(IPCSettingRemoteCtrlEdit.this, null, getString(R.string.del_remote_tip));
		                    new Thread() {
		                        @Override
		                        public void run() {
		                            try {
		                                sleep(1000L);
		                            } catch (Exception e) {
		                                e.printStackTrace();
		                            } finally {
		                                progressDialog.dismiss();
		                                finish();
		                            }
		                        }
		                    }.start();
                    		if (ActivityLiveView_v3.currentDevice2 != null) {
	        					// The device identifies the record to delete by its serial.
	        					int delIndex = deleteRemote.getSerial();
	        					// 8-byte payload carrying the serial of the remote to delete
	        					byte[] payload = new byte[8];
	        					Arrays.fill(payload, (byte)0x00);
	        					// Whatever bytes intToBytes returns are copied to the front of the
	        					// payload, and the remaining bytes stay zero.
	        					byte[] buf = ByteConverter.intToBytes(delIndex);
	        					System.arraycopy(buf, 0, payload, 0, buf.length);
	                            int sendResult = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(134, payload, payload.length);
	                            if (sendResult < 0) {
	                                startActivity(new Intent(IPCSettingRemoteCtrlEdit.this, IOS_Dialog.class));
	                                unregisterListener();
	                            }
                    			// RESULT_OK is set only when a current device existed to receive
                    			// the delete, even if the send returned an error.
                    			Intent intent = new Intent();
                    			setResult(RESULT_OK, intent);
                    		}
	        			}})
	        	.setPositiveButton(getText(R.string.btn_no), new DialogInterface.OnClickListener() {  
	        		 @Override
	        		 public void onClick(DialogInterface dialog, int which) { 
	        		 }})
	        		 .show(); 
	        	break;
	        case R.id.btn_train:
	        	// A 250 ms vibration confirms the press before the current code is sent.
	        	Vibrator vibrator = (Vibrator)getApplication().getSystemService(VIBRATOR_SERVICE);
		        vibrator.vibrate(250);
        		// Same key lookup as prev and next, but the position does not change, so this
        		// repeats the code at currentIndex.
        		switch(IPCSettingRemoteCtrlEdit.this.brandType){
                case 0:
                	trainIndex = IPCSettingRemoteCtrl.sendIrKey(deviceCode, currentIndex);
                	break;
                case 1:
                	trainIndex = 0;
                	break;
                case 2:
                	trainIndex = IPCSettingRemoteCtrl.queryIrCode(deviceCode, currentIndex);
                	break;
                default:
                	trainIndex = -1;
                	break;
        		}
        		
                if (trainIndex == -1) {
                    break;
                }
	        	
                byte[] payload = FrameEncoder20.encode(remote.getSerial(), remote.getCardTypeUnsigned(), remote.getLimitA(), currentIndex, trainIndex);
                int selectedIndex = ActivityMain.selectedDevIndex;
                int sendResult = 0;
                if (selectedIndex < 0) {
                    MessageUtils.showToast(IPCSettingRemoteCtrlEdit.this, getResources().getString(R.string.yc_err_invalid_index));
                } else {
                    List<DeviceSession> deviceList = ActivityMain.devices;
                    DeviceSession selDevice = deviceList.get(selectedIndex);
                    sendResult = selDevice.sendIoCtrlRaw(150, payload, payload.length);
                    if (sendResult < 0) {
                        startActivity(new Intent(IPCSettingRemoteCtrlEdit.this, IOS_Dialog.class));
                        unregisterListener();
                    }
                }
	        	break;
	        case R.id.yc_btn_elec_direction:
	        	// Opens CameraSnapDialog with the record's label and serial.
	        	Dialog dir = new CameraSnapDialog(IPCSettingRemoteCtrlEdit.this, remote.getLabel(), remote.getSerial());
	        	dir.show();
	    		break;
	    	}
		}
	};
}
