/*
 * Edits a device's reboot schedule, which is a time of day plus a set of weekdays. On create the
 * screen registers itself as a data listener on the selected device session and sends command 376.
 * Replies come in through onDataReceived and are passed to the handler. A 377 reply fills the
 * check boxes and time text from an AmountRecord. Save packs the boxes into dayMask and the time
 * text into seconds, sends both as command 378, then closes the screen after about a second; back,
 * send failures and onDestroy remove the listener.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Calendar;

import picker.TimePickerBuilder;
import picker.TimePickerView;
import protocol.AmountRecord;

public class IPCSettingRebootScheduleEdit extends Activity implements AdapterView.OnItemClickListener, DataCallback {
	private TimePickerView timePicker = null;
	private TextView timeView = null;
	private TextView saveButton = null;
	private TextView backButton = null;
	
	private CheckBox dayCheckBox0 = null;
	private CheckBox dayCheckBox1 = null;
	private CheckBox dayCheckBox2 = null;
	private CheckBox dayCheckBox3 = null;
	private CheckBox dayCheckBox4 = null;
	private CheckBox dayCheckBox5 = null;
	private CheckBox dayCheckBox6 = null;

	private ProgressDialog progressDialog = null;
	/**
	 * Seconds after midnight, e.g. 01:30 is 5400. It is set from a 377 reply or by parsing the
	 * time text on save.
	 */
	private int rebootTime = 0;
	/**
	 * Bit i (0x01 shifted left by i) mirrors dayCheckBox i. Only the low seven bits are written or
	 * read by collectDayMask and updateCheckBoxes.
	 */
	private int dayMask = 0;
	
	/**
	 * Loaded from a resource array in onCreate and handed to each new TimePickerView.
	 */
	private String dateTimeStrings[] = null;
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int vid = v.getId();
			
			if (vid == R.id.tv_back) {
				releaseDevice();
				finish();
			}
			else if (vid == R.id.tv_save) {
				// The thread only waits one second, then dismisses the dialog and finishes. The
				// code after start() runs at once on this thread, so the schedule is sent while
				// the progress dialog is showing.
				progressDialog = ProgressDialog.show(IPCSettingRebootScheduleEdit.this, null, getString(R.string.settings_saving));
				new Thread() {
					@Override
					public void run() {
						try{
							Thread.sleep(1000);
						}catch(Exception e){
							e.printStackTrace();
						}finally{						
							progressDialog.dismiss();
							finish();
						}
					}
				}.start();
				collectDayMask();
				String timeString = timeView.getText().toString();
				rebootTime = parseTimeToSeconds(timeString);
				sendSchedule();
				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
			}
			else if (vid == R.id.tv_timectrl) {
				final Calendar calendar = Calendar.getInstance();
                int hour = -1;
                int minute = -1;
                boolean isParseOk = false;
                String timeText = timeView.getText().toString();
                	
                // A text starting with a digit is read as "HH:MM", so it needs at least five
                // characters or substring throws.
                char ch = timeText.charAt(0);
                if (ch >= '0' && ch <= '9') {
                	final String hourStr = timeText.substring(0, 2);
                    final String minuteStr = timeText.substring(3, 5);
                    try {
                        hour = Integer.parseInt(hourStr);
                        minute = Integer.parseInt(minuteStr);
                        isParseOk = true;
                	}catch (NumberFormatException e){
                        e.printStackTrace();
                    }
                }
                	
                // A text starting with a non-digit, or one that fails to parse, opens the picker
                // at the current time instead.
                if (isParseOk == false) {
                	hour = calendar.get(Calendar.HOUR_OF_DAY);
                    minute = calendar.get(Calendar.MINUTE);
                }
                    
	            final View timeSelectView = LayoutInflater.from(IPCSettingRebootScheduleEdit.this).inflate(R.layout.timepicker, null);
	            TimePickerBuilder tpBuilder = new TimePickerBuilder(IPCSettingRebootScheduleEdit.this);
	            // A new picker view is built on every tap, so timePicker always refers to the
	            // dialog now showing.
	            TimePickerView tpView = new TimePickerView(timeSelectView, 3, dateTimeStrings);
	            timePicker = tpView;
	            timePicker.screenheight = tpBuilder.getHeight();
	            timePicker.setTime(-1, -1, -1, hour, minute);
	                    	
	            String titleStr = getResources().getString(R.string.yc_scene_time_select);
	            String btnOkStr = getResources().getString(R.string.btn_ok);
	            String btnCancelStr = getResources().getString(R.string.btn_cancel);
	                    
	           
	            new AlertDialog.Builder(IPCSettingRebootScheduleEdit.this).setTitle(titleStr)
	            	.setView(timeSelectView)
	                .setNegativeButton(btnOkStr, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	timeView.setText(timePicker.getTime());
	                }}).setPositiveButton(btnCancelStr, null)
	            .show();	
			}
		}
	};
	
	protected void initViews () {
		backButton = (TextView)findViewById(R.id.tv_back);
		backButton.setTypeface(ActivityMain.typeface);
		backButton.setOnClickListener(clickListener);
		
		saveButton = (TextView)findViewById(R.id.tv_save);
		saveButton.setTypeface(ActivityMain.typeface);
		saveButton.setOnClickListener(clickListener);
		
		dayCheckBox0 = (CheckBox)findViewById(R.id.chkbox0);
		dayCheckBox1 = (CheckBox)findViewById(R.id.chkbox1);
		dayCheckBox2 = (CheckBox)findViewById(R.id.chkbox2);
		dayCheckBox3 = (CheckBox)findViewById(R.id.chkbox3);
		dayCheckBox4 = (CheckBox)findViewById(R.id.chkbox4);
		dayCheckBox5 = (CheckBox)findViewById(R.id.chkbox5);
		dayCheckBox6 = (CheckBox)findViewById(R.id.chkbox6);
		
		timeView = (TextView)findViewById(R.id.tv_timectrl);
		timeView.setOnClickListener(clickListener);
	}
	
	// number of seconds after 00:00, e.g: 00:00 --> 0, 01:00 --> 3600
	protected int parseTimeToSeconds(String timeString) {
		boolean flag = false;
		int hour = -1;
		int minute = -1;
		String hourStr = timeString.substring(0, 2);
		String minuteStr = timeString.substring(3, 5);
				
		try {
			hour = Integer.parseInt(hourStr);
			minute = Integer.parseInt(minuteStr);
			flag = true;
		} catch (NumberFormatException e) {		
			e.printStackTrace();
		}
		
		if (flag)
			return (hour * 3600 + minute * 60);
		
		return 0;
	}
	
	
	protected void collectDayMask() {
		// Reset first so that unchecked boxes leave their bits clear. For example, boxes 0 and 2
		// checked give 0x05.
		dayMask = 0;
		
		if (dayCheckBox0.isChecked())
			dayMask |= 0x01;
		if (dayCheckBox1.isChecked())
			dayMask |= 0x02;
		if (dayCheckBox2.isChecked())
			dayMask |= 0x04;
		if (dayCheckBox3.isChecked())
			dayMask |= 0x08;
		if (dayCheckBox4.isChecked())
			dayMask |= 0x10;
		if (dayCheckBox5.isChecked())
			dayMask |= 0x20;
		if (dayCheckBox6.isChecked())
			dayMask |= 0x40;
	}
	
	protected void checkConnection() {
		// Sends command 376 with no payload through ActivityLiveView_v3.currentDevice2, not
		// through the selected entry of ActivityMain.devices. A negative status opens IOS_Dialog
		// and drops the listener.
		int ret = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(376, null, 0);
		if (ret < 0) {
			startActivity(new Intent(this, IOS_Dialog.class));
			releaseDevice();
		}
	}
	
	protected void requestSchedule () {
		int selectedIndex = ActivityMain.selectedDevIndex;
		if (selectedIndex < 0) {
			String text = getResources().getString(R.string.yc_err_invalid_index);
			MessageUtils.showToast(this, text);
			return;
		}
		
		// Only registers for replies; nothing is sent here, and results arrive through
		// onDataReceived.
		ActivityMain.devices.get(selectedIndex).addDataListener(this);
	}
	
	protected void sendSchedule () {
		int selectedIndex = ActivityMain.selectedDevIndex;
		if (selectedIndex < 0) {
			String text = getResources().getString(R.string.yc_err_invalid_index);
			MessageUtils.showToast(this, text);
			return;
		}
		
		AmountRecord record = new AmountRecord();
		// flag is a byte, which holds the seven-bit mask; amount carries the seconds value.
		record.flag = (byte)dayMask;
		record.amount = rebootTime;
				
		byte []data = record.toBytes();
		
		DeviceSession currentDevice = ActivityMain.devices.get(selectedIndex);
		// A null session skips the send without any message.
		if (currentDevice == null) {
			return;
		}
		
		// Command 378 carries the serialized record. A negative status is handled the same way as
		// in checkConnection.
		int status = currentDevice.sendIoCtrlRaw(378, data, data.length);
		if (status < 0) {
			startActivity(new Intent(this, IOS_Dialog.class));
			releaseDevice();
		}
	}
	
	@Override	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.ipc_setting_reboot_schedule_edit);
		dateTimeStrings = getResources().getStringArray(R.array.DATE_TIME_STR);
		
		// Views are bound first because a 377 reply writes to the check boxes and time view.
		initViews();
		requestSchedule();
		checkConnection();
	}

	@Override
	protected void onDestroy() {
		// Removes the listener on every exit, including Save, which never calls releaseDevice
		// itself.
		int selectedIndex = ActivityMain.selectedDevIndex;
		if (selectedIndex < 0) {
			String text = getResources().getString(R.string.yc_err_invalid_index);
			MessageUtils.showToast(this, text);
		}
		else
			ActivityMain.devices.get(selectedIndex).removeDataListener(this);
		
		super.onDestroy();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent.getId() != R.id.setting_item) {
			parent.getId();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
    	// Drops the listener before finishing, as the back button does, and consumes the key.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		releaseDevice();
        	finish();
        	
        	return (true);
		}
    	return (super.onKeyDown(keyCode, event));
	}
	
	@Override
	public void onDataReceived(int msgType, Object obj, byte[] data) {
		// dispatch messages to their handling method - BY HANDLER
		Message msg = handler.obtainMessage();  
		msg.what = msgType;
		msg.obj = obj;
		if (data != null) {
			Bundle bundle = new Bundle();  
	        bundle.putByteArray("data", data);  
	        msg.setData(bundle);
		}
		
		handler.sendMessage(msg);
	}
	
	protected void releaseDevice () {
		// An invalid index only shows a toast; otherwise this activity stops receiving that
		// session's data.
		int selectedIndex = ActivityMain.selectedDevIndex;
		if (selectedIndex < 0) {
			String text = getResources().getString(R.string.yc_err_invalid_index);
			MessageUtils.showToast(this, text);
		}
		else
			ActivityMain.devices.get(selectedIndex).removeDataListener(this);
	}
	
	protected void updateCheckBoxes () {
		// Inverse of collectDayMask: each box is set from its bit, so a mask of 0x05 checks boxes
		// 0 and 2 and clears the rest.
		if ((dayMask & 0x01) == 0x01)
			dayCheckBox0.setChecked(true);
		else
			dayCheckBox0.setChecked(false);
		
		if ((dayMask & 0x02) == 0x02)
			dayCheckBox1.setChecked(true);
		else
			dayCheckBox1.setChecked(false);
		
		if ((dayMask & 0x04) == 0x04)
			dayCheckBox2.setChecked(true);
		else
			dayCheckBox2.setChecked(false);
		
		if ((dayMask & 0x08) == 0x08)
			dayCheckBox3.setChecked(true);
		else
			dayCheckBox3.setChecked(false);
		
		if ((dayMask & 0x10) == 0x10)
			dayCheckBox4.setChecked(true);
		else
			dayCheckBox4.setChecked(false);
		
		if ((dayMask & 0x20) == 0x20)
			dayCheckBox5.setChecked(true);
		else
			dayCheckBox5.setChecked(false);
		
		if ((dayMask & 0x40) == 0x40)
			dayCheckBox6.setChecked(true);
		else
			dayCheckBox6.setChecked(false);
	}
		
	// The handler which process all kinds of messages.
	private Handler handler = new Handler() { 
		@Override  
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			byte []bData = null;
			
			if (data != null) {
				bData = data.getByteArray("data");
			}
			
			switch (msg.what) {
			// reboot schedule response
			case 377:
				// Replies shorter than 16 bytes are ignored, and the current screen values stay as
				// they are.
				if (bData == null || bData.length < 16) {
					break;
				}
				
				AmountRecord record = new AmountRecord(bData, 0);
				rebootTime = record.amount;
				dayMask = record.flag;
				// The byte flag is sign-extended when widened to int, so 0x80 would become -128.
				// Masking with 0xff restores 0x80.
				dayMask &= 0xff;
				
				updateCheckBoxes();
				
				// For example, 27900 gives 27900/3600 = 7 hours and 27900%3600/60 = 45 minutes,
				// shown as "07:45". Hours are not wrapped at 24.
				int minutes = rebootTime % 3600 / 60;
				String strTime = String.format("%02d:%02d", rebootTime / 3600, minutes);
				timeView.setText(strTime);
			break;
			
			// connection failed
			case 101:	
				// Message 101 opens IOS_Dialog and drops the listener but leaves this screen open.
				Intent rebootIntent = new Intent(IPCSettingRebootScheduleEdit.this, IOS_Dialog.class);
				startActivity(rebootIntent);
				releaseDevice();
				break;
			}
			super.handleMessage(msg);
		} 
    };

}
