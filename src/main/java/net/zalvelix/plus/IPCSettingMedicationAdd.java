/*
 * Form for creating one reminder with type 135, the same protocol value the list screen filters
 * on. The user sets a name, a time from a wheel dialog and a type from a single-choice dialog.
 * Save asks for confirmation, then serializes a CardState and sends it as command 212. The
 * device's 213 reply comes back through onDataReceived and messageHandler and is shown in a dialog
 * whose OK button closes the screen. The listener is added in onCreate via requestInfo on the
 * device at ActivityMain.selectedDevIndex, and removed on close, on a failed send and in
 * onDestroy.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import picker.TimePickerBuilder;
import picker.TimePickerView;
import protocol.CardState;

public class IPCSettingMedicationAdd extends Activity implements DataCallback{
	private Button closeButton = null;
	private Button saveButton = null;
	private EditText nameEdit = null;
	private TextView backView = null;
	private TextView timeView = null;
	private TextView typeView = null;
	private CardState medication = null;
	/**
	 * Fixed at 135 and passed as the first CardState constructor argument when saving.
	 */
	private int zoneType = 135;
	private TimePickerView timeWheel;
	/**
	 * hour and minute stay 0 until a time is picked, so saving without picking sends 0:0; nothing
	 * in this class assigns second, so it is always sent as 0.
	 */
	private int hour = 0;
	private int minute = 0;
	private int second = 0;
	private String[] timeStrings = null;
	private String[] typeStrings = null;
	private int typeIndex = 0;
	/**
	 * Set in onCreate and used as the context for the time and type dialogs and for the picker's
	 * inflater, so those paths need onCreate to have run.
	 */
	public static IPCSettingMedicationAdd instance;
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Builder builder = null;
			// Branches that show their own dialog return; the others break to the shared
			// builder.show() at the end, which is also how the empty-name warning appears.
			switch (v.getId()) {
			case R.id.btn_back:
			case R.id.yc_btn_close:
			{
				ActivityMain.vibrator.vibrate(150);
				unregisterCallback();
				finish();
			}
			break;
			case R.id.tv_time:
			{
				ActivityMain.vibrator.vibrate(150);
				View timepickerView = createTimePickerView();
				String titleStr = getResources().getString(R.string.yc_scene_time_select);
				String OkStr = getResources().getString(R.string.btn_ok);
				String CancelStr = getResources().getString(R.string.btn_cancel);
				final DialogInterface.OnClickListener dlgOnClick = new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {		
						// A fresh zeroed array, so if parsing fails, hour and minute become 0
						// instead of keeping earlier values.
						int[] values = new int[2];
						String timeStr = timeWheel.getTime();
						parseTimeInto(timeStr, values);
						hour = values[0];
						minute = values[1];
						// Not zero-padded, so 9 hours and 5 minutes shows as "9:5".
						String time = getHour()+":"+getMinute();					
						timeView.setText(time);
					}
				};
				// The time-setting handler sits on the negative slot with the OK label; the
				// positive slot carries Cancel with no action.
				builder = new Builder(instance)
						.setTitle(titleStr).setView(timepickerView)
						.setNegativeButton(OkStr, dlgOnClick).setPositiveButton(CancelStr, null);
			}
			break;
			case R.id.tv_type:
			{
				ActivityMain.vibrator.vibrate(150);		
				builder = new Builder(instance);
				builder.setSingleChoiceItems(getTypeStrings(), getTypeIndex(), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setTypeIndex(which);
						dialog.dismiss();
						// Indexes 0 and 1 overwrite both the name field and the type label; any
						// other index is still stored but changes no text.
						if (getTypeIndex() == 0) {
							getNameEdit().setText(getString(R.string.tv_medication_medicine));
							typeView.setText(getString(R.string.tv_medication_medicine));
						}else if(getTypeIndex() == 1){
							getNameEdit().setText(getString(R.string.tv_medication_getup));
							typeView.setText(getString(R.string.tv_medication_getup));
						}else {
							return;
						}								
					}
				});
				builder.create().show();
			}
			// Returns rather than breaking because this dialog is already shown, so the final
			// builder.show() must be skipped.
			return;
			case R.id.yc_btn_save:
			{
				ActivityMain.vibrator.vibrate(150);
				String nickName = getNameEdit().getText().toString();
				// An empty name only brings up a warning whose OK button does nothing; no request
				// is sent.
				if (nickName.length() == 0) {
					builder = new Builder(IPCSettingMedicationAdd.this);
					builder.setMessage(R.string.dev_name_empty);
					builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
				}else{
					builder = new Builder(IPCSettingMedicationAdd.this);
					builder.setTitle(getText(R.string.txt_health_medicine));
					builder.setMessage(getText(R.string.fsk_create_medication_question));
					builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Built only when the user confirms, reading the name, time and type
							// index at that moment; the type index is narrowed to a byte.
							CardState systemObject = new CardState(getZoneType(), 1, 
									0, 0, 0, 
									1, 0xC);
							systemObject.setName(getNameEdit().getText().toString());
							systemObject.setTimeOfDay(getHour(), getMinute(), getSecond());
							systemObject.setKind((byte)getTypeIndex());
							// The whole serialized record is sent with its own length; a negative
							// return opens IOS_Dialog and removes the listener.
							byte[] ext = systemObject.toBytes();
							int ret = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(212, ext, ext.length);
							if(ret < 0){
								Intent intent = new Intent(IPCSettingMedicationAdd.this, IOS_Dialog.class);
								startActivity(intent);
								unregisterCallback();
							}
						}
					});
					builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							return;
						}
					});
					builder.create().show();
					// Returns so the shared builder.show() below does not show this dialog a
					// second time.
					return;
				}
			}
			break;	
			}
			if (builder != null) {
				builder.show();
			}
			
		}
	};
	protected void initViews(){
		backView = (TextView) findViewById(R.id.btn_back);
		backView.setOnClickListener(clickListener);
		backView.setTypeface(ActivityMain.typeface);
		closeButton = (Button) findViewById(R.id.yc_btn_close);
		saveButton = (Button) findViewById(R.id.yc_btn_save);
		closeButton.setOnClickListener(clickListener);
		saveButton.setOnClickListener(clickListener);
		Button button = (Button) findViewById(R.id.yc_btn_del);
		if (button != null) {
			button.setVisibility(View.GONE);
		}
		nameEdit = (EditText) findViewById(R.id.et_dev_name);
		nameEdit.setText(getString(R.string.tv_medication_medicine));
		timeView = (TextView) findViewById(R.id.tv_time);
		timeView.setOnClickListener(clickListener);
		typeView = (TextView) findViewById(R.id.tv_type);
		typeView.setOnClickListener(clickListener);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,    
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);//去掉信息栏    
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.setting_health_reminder_add);
		instance = IPCSettingMedicationAdd.this;
		medication = null;
		initViews();
		// Loaded once, before any click can open a dialog: timeStrings feeds the time wheel and
		// typeStrings the type choices.
		if (timeStrings == null) {
			timeStrings = getResources().getStringArray(R.array.DATE_TIME_STR);
		}
		if (typeStrings == null) {
			typeStrings = getResources().getStringArray(R.array.HEALTH_REMINDER_ARRAY);
		}
		// Registers this screen for device replies; with a negative selectedDevIndex it only shows
		// a toast, and no reply then reaches this screen.
		requestInfo();
	}
	
	@Override
	protected void onDestroy() {
		int index = ActivityMain.selectedDevIndex;
		if(index >= 0){
			ActivityMain.devices.get(index).removeDataListener(this);
		}
		super.onDestroy();
	}
	
	/**
	 * Handles 101 by opening IOS_Dialog and stopping listening, and 213 by showing the device's
	 * result.
	 */
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			byte[] data = null;
			Bundle bundle = msg.getData();
			if (bundle != null) {
				data = bundle.getByteArray("data");
			}
			switch(msg.what){
			case 101:
			{
				Intent intent = new Intent(IPCSettingMedicationAdd.this, IOS_Dialog.class);
				startActivity(intent);
				unregisterCallback();				
			}
			break;
			case 213:
			{
				if (data == null || data.length < 5) {
					break;
				}
				// The result int comes from offset 0 and the id byte from offset 4; payloads under
				// 5 bytes were dropped above.
				int resp = ByteConverter.readInt(data, 0);
				byte zoneIdResp = data[4];
				System.out.println("IOCTRL_TYPE_ADD_ALARM_ZONE_RESP="+resp+",zoneIdResp="+zoneIdResp);
				AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingMedicationAdd.this);
				// An unknown result code leaves the dialog without a message; OK finishes the
				// screen in every case.
				switch (resp) {
				case 0:
					builder.setMessage(R.string.Store_Success);
					break;
				case -1:
					builder.setMessage(R.string.add_fsk_ret_wait);
					break;
				case -2:
					builder.setMessage(R.string.add_fsk_ret_exist);
					break;
				case -3:
					builder.setMessage(R.string.add_fsk_ret_password);
					break;
				case -4:
					builder.setMessage(R.string.add_fsk_ret_communication);
					break;
				case -5:
					builder.setMessage(R.string.add_fsk_ret_internal);
					break;
				case -6:
					builder.setMessage(R.string.add_fsk_ret_no_idle_error);
					break;
				}
				builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {						
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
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

	@Override
	public void onDataReceived(int w, Object devId, byte[] data) {
		// Runs on the caller's thread and only posts the reply, with the payload in a Bundle under
		// "data", to messageHandler.
		Message msg = messageHandler.obtainMessage();
		msg.what = w;
		msg.obj = devId;
		if (data != null) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			msg.setData(bundle);
		}
		messageHandler.sendMessage(msg);
	}
	
	/**
	 * Listens on ActivityMain.devices at selectedDevIndex, while the save request goes out through
	 * ActivityLiveView_v3.currentDevice2.
	 */
	protected void requestInfo(){
		int selectedDevIndex = ActivityMain.selectedDevIndex;
		if (selectedDevIndex < 0) {
			String errString = getResources().getString(R.string.yc_err_invalid_index);
			MessageUtils.showToast(this, errString);
		}else{
			ActivityMain.devices.get(selectedDevIndex).addDataListener(this);
		}
	}
	
	/**
	 * Each call inflates a fresh view and replaces timeWheel, so the time dialog's handler reads
	 * the wheel it just showed.
	 */
	public View createTimePickerView() {
		View view = LayoutInflater.from(instance).inflate(R.layout.timepicker, null);		
		TimePickerBuilder timePickerBuilder = new TimePickerBuilder(this);
		timeWheel = new TimePickerView(view, 3, timeStrings);		
		timeWheel.screenheight = timePickerBuilder.getHeight();
		timeWheel.setTime(0, 1, 1, 0, 0);
		return view;
	}
	
	/**
	 * Mirrors requestInfo: a negative index only shows the toast and removes nothing.
	 */
	protected void unregisterCallback(){
		int selectedDevIndex = ActivityMain.selectedDevIndex;
		if (selectedDevIndex < 0) {
			String errString = getResources().getString(R.string.yc_err_invalid_index);
			MessageUtils.showToast(this, errString);
		}else{
			ActivityMain.devices.get(selectedDevIndex).removeDataListener(this);
		}
	}
	
	private EditText getNameEdit(){
		return nameEdit;
	}
	
	private int getZoneType(){
		return zoneType;
	}
	
	private int getHour(){
		return hour;
	}
	private int getMinute(){
		return minute;
	}
	
	private int getSecond(){
		return second;
	}
	
	private String[] getTypeStrings(){
		return typeStrings;
	}
	
	private int getTypeIndex(){
		return typeIndex;
	}
	
	private void setTypeIndex(int index){
		typeIndex = index;
	}
	
	/**
	 * Returns false on null or non-numeric input; its only caller ignores the result and relies on
	 * the array's zero values.
	 */
	private boolean parseTimeInto(String time, int[] values){
		return parseTime(time, values);
	}
	
	// expects "HH:MM"; fills values with hour and minute
	private boolean parseTime(String time,int[] values) {
		boolean ok = false;
		if (time==null) {
			return ok;
		}
		// Needs at least five characters, with the hour in positions 0-1 and the minute in 3-4;
		// the separator is not checked, so "08:30" yields 8 and 30.
		String strHour = time.substring(0,2);
		String strMinute = time.substring(3,5);
		try{
			values[0] = Integer.parseInt(strHour);
			values[1] = Integer.parseInt(strMinute);
			ok = true;
		}catch(NumberFormatException e){
			
		}
		return ok;
	}
}
