/*
 * Edits one smart-device record passed in by the intent: onCreate loads it, builds a two-row list
 * (type name and room), and lets the user rename it, pick a room, save or delete it. Save and
 * delete each show a progress dialog, wait one second on a worker thread, and send a raw
 * io-control command through the session at ActivityMain.currentIndex: 136 with the serialized
 * record, or 134 with an 8-byte serial buffer. Both then finish with a result intent carrying the
 * device and an "action" extra. Room names come from the taskList of
 * ActivityLiveView_v3.currentDevice2, read at startup and again when ActivityRoom returns.
 * loadDevice must run before initViews, which reads device and deviceName.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import protocol.CardRecord2;
import protocol.LabelRecord;

public class IPCSettingAircRFEdit extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Loaded once from ENUM_SMART_DEVICE_LIST and indexed by card type in loadDevice.
	 */
	private String[] deviceTypeNames=null;
	private String deviceName=null;

	private List<String> settingItems=null;
	private List<String> settingValues=null;
	private ListView settingList=null;
	
	private Button backButton=null;
	private Button closeButton=null;
	private Button deleteButton=null;
	
	private Button saveButton=null;
	private CardRecord2 device=null;
	
	private TextView nameLabel=null;
	private EditText nameEdit=null;
	/**
	 * Room key for the device: starts as the device's own unsigned index, is replaced by
	 * ActivityRoom's result, and is written into the record by setIndex before saving.
	 */
	private int roomId=0;
	
	/**
	 * Shared by the save and delete flows; each worker thread dismisses it just before finishing.
	 */
	private ProgressDialog progressDialog=null;
	
	protected void initViews(){
		backButton=(Button) findViewById(R.id.yc_btn_back);
		closeButton=(Button) findViewById(R.id.yc_btn_close);
		deleteButton=(Button) findViewById(R.id.yc_btn_del);
		saveButton=(Button) findViewById(R.id.yc_btn_save);	
		
		settingList=(ListView) findViewById(R.id.setting_item);
		nameEdit=(EditText) findViewById(R.id.sw_text);
		nameLabel=(TextView) findViewById(R.id.sw_name);		
					
		backButton.setOnClickListener(navListener);
		closeButton.setOnClickListener(navListener);
		deleteButton.setOnClickListener(deleteListener);
		saveButton.setOnClickListener(saveListener);
		// device must already be set by loadDevice here, since it is read before the null check
		// below.
		nameEdit.setText(device.getLabel());		
		String[] settingNames=getResources().getStringArray(R.array.setting_item_alarm_set);
		settingItems=new ArrayList<String>();
		settingValues=new ArrayList<String>();
		// Always exactly two rows; row 1 is the room, which onItemClick and onActivityResult rely
		// on.
		settingItems.add(settingNames[0]);
		settingItems.add(settingNames[1]);
		// settingValues gets the room label when a task-list label matches the device index;
		// otherwise the room row shows an empty value.
		if(device!=null){
			settingValues.add(deviceName);			
			roomId=device.getIndexUnsigned();
			
			if (ActivityLiveView_v3.currentDevice2!=null) {
				for(LabelRecord label:ActivityLiveView_v3.currentDevice2.taskList){ 
					if(label.getIndex()==device.getIndexUnsigned()){
						// Flag 1 marks the default room, shown with the localized default name
						// instead of its stored label.
						if(label.getFlags()==1){
							settingValues.add(getString(R.string.fsk_room_default));	
						}else{
							settingValues.add(label.getLabel());	
						}		
						break;
					}
				}				
			}			
			// Pads the room value so both rows have a value and settingValues.set(1, ...) in
			// onActivityResult has an index 1 to replace.
			if(settingValues.size()<2) settingValues.add("");
		}
		
		AlarmEditAdapter av=new AlarmEditAdapter(this, settingItems, settingValues);
		settingList.setAdapter(av);
		settingList.setOnItemClickListener(this);		
	}
	
	protected void loadDevice(){
		Intent intent=getIntent();		
		// The record arrives serialized under "intent_smartdevice_object"; the result intents send
		// it back under the same key.
		device=(CardRecord2) intent.getSerializableExtra("intent_smartdevice_object");
		if(deviceTypeNames==null){
			deviceTypeNames=getResources().getStringArray(R.array.ENUM_SMART_DEVICE_LIST);
		}
		// The data block, decoded with the default charset and trimmed, holds a stored name; a
		// blank one means the type name from the array is used instead.
		String legacyName=new String(device.getDataBlock()).trim();
		if(legacyName.equals("")){
			// Card type 23 maps to entry 18; any other type indexes the array directly, so type 5
			// shows deviceTypeNames[5].
			if ( device.getCardTypeUnsigned()==23 ) {
				deviceName=deviceTypeNames[18];
			} else {
				deviceName=deviceTypeNames[device.getCardTypeUnsigned()];
			}			
		}else{
			deviceName=ResourceStrings.get(legacyName);
		}
		
	}
	
	/**
	 * Runs on the save worker thread and returns true only when command 136 is sent with a
	 * non-negative result; a whitespace-only name keeps the current label.
	 */
	private boolean saveDevice(){
		if(device==null){
			return false;
		}
		if("".equals(nameEdit.getText().toString().trim())){
			device.setLabel(device.getLabel());
		}else{
			device.setLabel(nameEdit.getText().toString());
		}
		int index=ActivityMain.currentIndex;
		if(index<0){
			MessageUtils.showToast(this, getResources().getString(R.string.yc_err_invalid_index));
			return false;
		}
		// The whole record, including the room index set by the save listener, is the payload of
		// command 136.
		byte[]msg=device.toBytes();		
		int ret=ActivityMain.devices.get(index).sendIoCtrlRaw(136, msg, msg.length);
		return ret>=0;
	}
	
	private void showAlert(String text){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);  
        builder.setTitle(text.toString());  
        builder.setPositiveButton(R.string.btn_ok,  
                new DialogInterface.OnClickListener() {  
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	return;
                    }
        }); 
        builder.create().show();
	}
	private View.OnClickListener saveListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Names over 32 characters are rejected; an empty field is refilled with the stored
			// label and nothing is sent.
			if(nameEdit.getText().toString().length()>32){
				showAlert(getResources().getString(R.string.dev_name_too_long));
				
			}else if(nameEdit.getText().toString().length()==0){
				showAlert(getResources().getString(R.string.dev_name_cannot_be_null));
				nameEdit.setText(device.getLabel());
			}else{
				// Commits the chosen room into the record before it is serialized by saveDevice.
				device.setIndex(roomId);
				progressDialog=ProgressDialog.show(IPCSettingAircRFEdit.this, null, getString(R.string.settings_saving));
				new Thread(){
					public void run(){
						
						try{
							// The finally block runs even if the sleep is interrupted, so a result
							// is always set and the activity always finishes.
							Thread.sleep(1000);
						}catch(Exception e){
							e.printStackTrace();
						}finally{
							
							Intent intent=new Intent();
							intent.putExtra("intent_smartdevice_object", device);
							intent.putExtra("action", "save");
							// Result code 1 when saveDevice succeeded, 0 otherwise; the caller
							// tells save from delete by the "action" extra.
							IPCSettingAircRFEdit.this.setResult(saveDevice()?1:0, intent);
							progressDialog.dismiss();	
							IPCSettingAircRFEdit.this.finish();	
						}		
						
					}
				}.start();			
			}
		}
	};
	private View.OnClickListener deleteListener=new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (device == null) {
				return;
			}
			StringBuffer sb = new StringBuffer();
			sb.append(getText(R.string.tips_del2)).append(" ");
			sb.append("'").append(device.getLabel()).append("'").append(" ?");
			AlertDialog dialog = new AlertDialog.Builder(IPCSettingAircRFEdit.this)
					.setTitle(getText(R.string.tips_del1))
					.setMessage(sb.toString())
					.setNegativeButton(getText(R.string.btn_yes),new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									
									progressDialog=ProgressDialog.show(IPCSettingAircRFEdit.this, null, getString(R.string.device_deleting));
									new Thread(){
										public void run(){
											
											try{
												Thread.sleep(1000);
											}catch(Exception e){
												e.printStackTrace();
											}finally{											
												
												// Stays 0 when the index is invalid or the send
												// fails, so the result code reports failure in both
												// cases.
												int ret = 0;
												int index=ActivityMain.currentIndex;
												if(index<0){
													MessageUtils.showToast(IPCSettingAircRFEdit.this, getResources().getString(R.string.yc_err_invalid_index));
												}else{
													DeviceSession session = ActivityMain.devices.get(index);
													// The device's serial, converted by
													// ByteConverter.intToBytes, is copied to the start
													// of a zeroed 8-byte buffer; the remaining bytes
													// stay zero.
													final int smallBufLen=8;
													byte[] sbuf=new byte[smallBufLen];
													Arrays.fill(sbuf, (byte)0);
													byte[] serial = ByteConverter.intToBytes(device.getSerial());
													System.arraycopy(serial, 0, sbuf, 0, serial.length);

													Log.i("IPCSettingSwitchEdit","IOCTRL_TYPE_DEL_SMART_DEVICE_REQ");
													// Command 134 removes the device; a non-negative
													// return sets the result code to 1.
													int res = session.sendIoCtrlRaw(134, sbuf, sbuf.length);
													if (res < 0) {
														ret = 0;
													}else{
														ret=1;
													}
												}
												
												Intent intent=new Intent();
												intent.putExtra("intent_smartdevice_object", device);
												intent.putExtra("action", "delete");
												setResult(ret, intent);
												progressDialog.dismiss();	
												IPCSettingAircRFEdit.this.finish();	
											}		
											
										}
									}.start();	
									
								}
							})
					.setPositiveButton(getText(R.string.btn_no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			
			dialog.show();
		}
	};	
	private View.OnClickListener navListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent intent;
			switch(v.getId()){
			// Back and close both cancel with an empty intent, so nothing is saved or sent.
			case R.id.yc_btn_back:
				intent=new Intent();
				IPCSettingAircRFEdit.this.setResult(RESULT_CANCELED, intent);
				IPCSettingAircRFEdit.this.finish();
				break;
			case R.id.yc_btn_close:
				intent=new Intent();			
				IPCSettingAircRFEdit.this.setResult(RESULT_CANCELED, intent);
				IPCSettingAircRFEdit.this.finish();
				break;
			}
		}		
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		Log.i("IPCSettingAircRFEdit", "** onActivityResult **, requestCode "+requestCode+" resultCode "+resultCode);
		
		// Request 11 is the room picker started by onItemClick; a missing extra gives -1. If no
		// label matches, roomId still changes but row 1 keeps its old text.
		if(requestCode==11&&resultCode==RESULT_OK){
			roomId=data.getIntExtra("current_room_id", -1);
			DeviceSession device=ActivityLiveView_v3.currentDevice2;
			if(device!=null){
				for(LabelRecord lr:device.taskList){
					if(lr.getIndex()==roomId){
						if(lr.getFlags()==1){							
							settingValues.set(1,getString(R.string.fsk_room_default));	
						}else{							
							settingValues.set(1,lr.getLabel());	
						}						
						((AlarmEditAdapter)settingList.getAdapter()).notifyDataSetChanged();
						break;
					}
				}
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON,
				LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.setting_airc_rf_edit);
		loadDevice();
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only the room row opens a picker, which is given the current roomId.
		if(position==1){
			Intent intent=new Intent(IPCSettingAircRFEdit.this,ActivityRoom.class);
			intent.putExtra("room_id", roomId);
			startActivityForResult(intent,11);
		}
	}
}
