/*
 * Edits the schedule of one scene from ActivityLiveView_v3.currentDevice2.groupInfos, found by
 * matching its id to the "intent_scene_index" extra. Three segmented choices map to scheduleType 0
 * (off), 1 (a single date and time) and 2 (daily at a time on chosen weekdays). onCreate reads the
 * scene's category, type, kind and timestamp back into these controls. saveScene writes them into
 * the same CommandMessage, packs it behind a header into a 48-byte buffer and sends it as command
 * 164. Device replies pass through onDataReceived to a UI Handler, where type 101 shows IOS_Dialog
 * and stops listening.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import my.android.control.segment.SegmentedGroup;

import protocol.CommandMessage;

import picker.TimePickerBuilder;
import picker.TimePickerView;

public class IPCSettingSceneTimerEdit extends Activity implements AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener, DataCallback 
{	
	/**
	 * Scene id from the intent, or -1 when absent; -1 skips the scene lookup, so sceneItem stays
	 * null and saveScene returns without sending.
	 */
	private int sceneIndex = -1;
	private boolean changed = false;
	
	private TextView sceneNameView = null;
	private TextView timeSettingView = null;
	private LinearLayout weekDayMaskLayout = null;
	private LinearLayout timeCtrlLayout = null;
	private View weekDayMaskLine = null;
	private View timeCtrlLine = null;
	private TextView timeText = null;
	private TextView saveText = null;
	
	private CheckBox weekDayBox0 = null;
	private CheckBox weekDayBox1 = null;
	private CheckBox weekDayBox2 = null;
	private CheckBox weekDayBox3 = null;
	private CheckBox weekDayBox4 = null;
	private CheckBox weekDayBox5 = null;
	private CheckBox weekDayBox6 = null;

	private RadioButton schOffRadio = null;
	private RadioButton schDateRadio = null;
	private RadioButton schDailyRadio = null;
	
	/**
	 * The same object that is held in groupInfos, so saveScene's setters also change the session's
	 * cached scene, even if sending fails afterwards.
	 */
	private CommandMessage sceneItem = null;
	
	private int scheduleType = 0;
	private int lastMode;
	private Button backButton = null;
	private String sceneName = "";
	private String[] dateTimeStrings = null;
	/**
	 * Epoch milliseconds of the chosen date, set when a date-mode scene is loaded or when the
	 * picker's OK parses its text; only saveScene's date branch reads it.
	 */
	private long timeMillis=0;
	private int pendingIndex = -1;
	private ProgressDialog savingDialog = null;
	private TimePickerView timePicker;
	private View.OnClickListener clickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.yc_btn_back: {
				unregisterSelf();
				
				finish();
				
				break;
			}
			
			case R.id.tv_btn_save: 
			{
				// The dialog and a one-second delayed finish run beside saveScene. The thread
				// sleeps, then dismisses the dialog and finishes the activity whatever the send
				// returned, while saveScene runs at once on the UI thread after start().
				savingDialog = ProgressDialog.show(IPCSettingSceneTimerEdit.this,
						 null,   
						 getString(R.string.settings_saving));
				new Thread()  
				{
					@Override
					public void run()  
					{
						try 
						{
							Thread.sleep(1*1000);
						} 
						catch (Exception e) 
						{
							e.printStackTrace();
						} 
						finally 
						{
							savingDialog.dismiss();
							finish();
						}
					}
				}.start();
				saveScene();
				Intent ret = new Intent();				
				// The caller receives RESULT_CANCELED, even after a save.
				setResult(RESULT_CANCELED, ret);
				break;
			}
			
			case R.id.txt_timectrl: {
			
				String timeStr = timeText.getText().toString();
				int year = -1, month = -1, day = -1, hour = -1, min = -1;
				Calendar ca = Calendar.getInstance();
				
				if (scheduleType == 1) 
				{
					// A leading digit separates a stored "yyyy-MM-dd HH:mm" value from the
					// yc_scene_tip6 prompt that onCheckedChanged writes there. charAt(0) needs the
					// text to be non-empty.
					char firstChar = timeStr.charAt(0);

					int time[] = new int[5];
					boolean parsed = false;
					if (firstChar >= '0' && firstChar <= '9') 
					{
						if (tryParseDateTime(timeStr, time)) 
						{
							parsed = true;
							// assigning values after checking for validity.
							year = time[0];
							month = time[1]-1; // Month value is 0-based. e.g., 0 for January.
							day = time[2];
							hour = time[3];
							min = time[4];
						}
					}
					
					if (!parsed) // nothing was parsed, default to current date and time.
					{
						year= ca.get(Calendar.YEAR);
					    month = ca.get(Calendar.MONTH);
					    day =	ca.get(Calendar.DAY_OF_MONTH);
					    hour = ca.get(Calendar.HOUR_OF_DAY);
					    min = ca.get(Calendar.MINUTE);
					}
				} 
				else if (scheduleType == 2) 
				{
					char firstChar = timeStr.charAt(0);
					if (firstChar >= '0' && firstChar <= '9') 
					{
						// Daily text is "HH:mm" read at fixed positions: "07:30" gives hour 7 and
						// minute 30, and the "00:00" default gives 0 and 0.
						String hourStr = timeStr.substring(0, 2);
						String minStr = timeStr.substring(3, 5);
						
						boolean ok = true;
						try 
						{
							hour = Integer.parseInt(hourStr);
							min = Integer.parseInt(minStr);
						} 
						catch (NumberFormatException e) 
						{
							e.printStackTrace();
				
							ok = false;
						}
						if (ok == false) 
						{
							hour = ca.get(Calendar.HOUR_OF_DAY);
							min = ca.get(Calendar.MINUTE);
						}
					} 
					else 
					{
						hour = ca.get(Calendar.HOUR_OF_DAY);
						min = ca.get(Calendar.MINUTE);
					}
				}
				View view = LayoutInflater.from(IPCSettingSceneTimerEdit.this).inflate(R.layout.timepicker, null);
				TimePickerBuilder builder = new TimePickerBuilder(IPCSettingSceneTimerEdit.this);
				// The picker gets type 0 in date mode and 3 otherwise, together with the
				// DATE_TIME_STR labels that onCreate loads.
				int type;	
				if (scheduleType == 1) {
					type = 0;
				}
				else {
					type = 3;
				}
				timePicker = new TimePickerView(view, type, dateTimeStrings);				   

				    timePicker.screenheight = builder.getHeight();
				    // In daily mode year, month and day stay -1, and only hour and minute carry
				    // values.
				    timePicker.setTime(year, month, day, hour, min);
				String title = getResources().getString(R.string.yc_scene_time_select);
				String positive = getResources().getString(R.string.btn_ok);
				String negative = getResources().getString(R.string.btn_cancel);
				// The OK label sits in the negative-button slot, which carries the handler. The
				// Cancel label is in the positive slot with a null listener, so that button only
				// closes the dialog.
				new AlertDialog.Builder(IPCSettingSceneTimerEdit.this)
				.setTitle(title)
				.setView(view)
				.setNegativeButton(
					positive,
					new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog,int whichButton) 
						{
							timeText.setText(timePicker.getTime());
							// Only text in the "yyyy-MM-dd HH:mm" form yields a new timeMillis.
							// When parse throws, the exception is ignored and timeMillis keeps its
							// earlier value; daily mode does not depend on it, because saveScene
							// reads the text again.
							SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm");
							Date date;
							try
							{
								 date =format.parse(timePicker.getTime());
								 timeMillis=date.getTime();
							 
								 String firstStartTime=format.format(new Date(timeMillis));
								 timeMillis=date.getTime();
							}
							catch(Exception e)
							{
								
							}
						}
					}).setPositiveButton(negative,
							null).show();
				}
				break;
			}
		}	
	};
	
	protected void saveScene() 
	{
		// Returns with a toast when no device is selected, and without a message when no scene was
		// found, before any buffer is built.
		int i = ActivityMain.selectedDevIndex;
		if ( i < 0 )
		{
			MessageUtils.showToast(IPCSettingSceneTimerEdit.this, this.getResources().getString(R.string.yc_err_invalid_index));
			return;
		}
		
		if (sceneItem == null) 
		{
			return;
		}

		// The bytes of intToBytes(2) go at offset 0 and the scene's toBytes() follow directly.
		// Together they must fit in 48 bytes or arraycopy throws; any unused tail bytes stay zero.
		byte[] array = new byte[48];
		int offset = 0;
		
		byte[] headBytes = ByteConverter.intToBytes(2);
		System.arraycopy(headBytes, 0, array, offset, headBytes.length);
		offset += headBytes.length;
		
		// scheduleType-1 gives -1 for off, which is overwritten with 0 below, 0 for date and 1 for
		// daily; onCreate uses the category to tell the last two apart.
		sceneItem.setCategory((byte) (scheduleType-1));//category注意如果描述调度方式，和timestamp协同工作的
		byte weekDayMask = getWeekDayMask();
		sceneItem.setKind(weekDayMask);
		
		// Off clears type, category, timestamp, kind and sequence, which onCreate reads back as
		// option 0.
		if (scheduleType == 0) 
		{
			sceneItem.setType((byte) 0);
			sceneItem.setCategory((byte) 0);
			sceneItem.setTimestamp(0);
			sceneItem.setCategory((byte) 0);
			
			sceneItem.setKind((byte) 0);
			sceneItem.setSequence(0);			
			
		} 
		else if (scheduleType == 1) 
		{
			// Converted to epoch seconds; the division comes before the int cast, because the
			// millisecond value would not fit in an int.
			int date = (int)(timeMillis/1000);
			sceneItem.setTimestamp(date);
			// A nonzero type is kept. A zero type becomes the scheduleType, 1, because category 0
			// with type 0 would read back as off.
			if (sceneItem.getType() == 0)
			{
				sceneItem.setType((byte) scheduleType);
			}
		} 
		else if (scheduleType == 2) 
		{
			String time = timeText.getText().toString();
			// Seconds since midnight, so "07:30" gives 27000.
			int timestamp = parseTimeToSeconds(time);
			sceneItem.setTimestamp(timestamp);
			if (sceneItem.getType() == 0)
			{
				// Set to 1 for the same reason as in date mode; category 1 already marks the scene
				// as daily.
				sceneItem.setType((byte) 1);
			}
		}

		byte[] sceneBytes = sceneItem.toBytes();
		System.arraycopy(sceneBytes, 0, array, offset, sceneBytes.length); 

		DeviceSession dev = ActivityMain.devices.get(i);
		if (dev == null) 
		{
			return;
		}
		// All 48 bytes are sent; a negative return opens IOS_Dialog and detaches the listener.
		if (dev.sendIoCtrlRaw(164,
				array,
				48) < 0)
		{
			//indicate error.

			this.startActivity(new Intent(IPCSettingSceneTimerEdit.this, IOS_Dialog.class));
			unregisterSelf();
		}
	}

	/**
	 * Built as a field, so it binds to the creating thread's Looper, and messages posted by
	 * onDataReceived are handled there.
	 */
	private Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			byte[] msgBody = null;
			Bundle bd = msg.getData();
			if (bd != null)
			{
				msgBody = bd.getByteArray("data");
			}

			switch (msg.what) 
			{
			
				case 165:
				{
					// read the reply fields; their values are not used
					ByteConverter.bytesToInt(msgBody, 0);
					ByteConverter.bytesToInt(msgBody, 4);
					ByteConverter.bytesToInt(msgBody, 8);
					break;
				}

				case 101:
				{
					IPCSettingSceneTimerEdit.this.startActivity(new Intent(IPCSettingSceneTimerEdit.this, IOS_Dialog.class));

					unregisterSelf();
					
					break;
				}

					default:
				{
					break;
				}
			}

			super.handleMessage(msg);
		}
	};

	
	/**
	 * Reads "HH:mm" at fixed positions, so time needs at least five characters or substring
	 * throws. Non-numeric parts give 0, the same value as "00:00"; "23:59" gives 23*3600 + 59*60 =
	 * 86340.
	 */
	protected int parseTimeToSeconds(String time) {
		//HH:mm
		
		int timestamp = 0;		
		boolean ok = true;
		
		String hourStr = time.substring(0, 2);
		String minStr = time.substring(3, 5);
		int min = -1, hour = -1;
		try 
		{
			hour = Integer.parseInt(hourStr);
			min = Integer.parseInt(minStr);
		}
		catch (NumberFormatException e) 
		{
			e.printStackTrace();
			ok = false;
		}

		if (ok == true) 
		{
			timestamp = hour * 60 * 60 + min * 60;
		} 
		else 
		{ timestamp = 0; }
		return timestamp;
	}
	
	protected void registerSelf()
	{
		int i = ActivityMain.selectedDevIndex;
		if ( i >= 0 )
		{
			DeviceSession dev = ActivityMain.devices.get(i);
			dev.addDataListener(this);
		}
		else
		{
			MessageUtils.showToast(IPCSettingSceneTimerEdit.this, this.getResources().getString(R.string.yc_err_invalid_index));
		}
	}

	protected void unregisterSelf()
	{
		int i = ActivityMain.selectedDevIndex;
		if ( i >= 0 )
		{
			DeviceSession dev = ActivityMain.devices.get(i);
			dev.removeDataListener(this);
		}
		else
		{
			MessageUtils.showToast(IPCSettingSceneTimerEdit.this, this.getResources().getString(R.string.yc_err_invalid_index));
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		
		getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.ipc_setting_scene_timer_edit);
		
		this.loadSceneItem();
		
		this.initViews();
		
		dateTimeStrings = getResources().getStringArray(R.array.DATE_TIME_STR);

		// The scene object is looked up after initViews, so the controls exist when its values are
		// written into them.
		if (sceneIndex >= 0) 
		{
			DeviceSession currentDevice2 = ActivityLiveView_v3.currentDevice2;

			if (currentDevice2 != null) 
			{
				for (int index=0; index < currentDevice2.groupInfos.size(); index ++) 
				{
					CommandMessage m = currentDevice2.groupInfos.get(index);
					if (m.getId() == sceneIndex) 
					{
						sceneItem = m;
						break;
					}
				}
			}
		}

		if (sceneItem != null)
		{
			byte mask = sceneItem.getKind();
			
			setWeekDayMask(mask);
			byte scheType = sceneItem.getCategory();
			int timeStamp = sceneItem.getTimestamp();
			
			// Mirrors saveScene: category 0 with type 0 is off, category 0 with any other type is
			// a single date, and any other category is daily.
			int option = -1;
			if (sceneItem.getCategory() == 0 && 
				sceneItem.getType() == 0)
			{
				option = 0;				
			} 
			else if (sceneItem.getCategory() == 0 && 
					 sceneItem.getType() != 0)
			{
				option = 1;
			} 
			else
			{
				option = 2;
			}

			if (option == 1) //date
			{ 
				// The radio is checked before timeText is written, because onCheckedChanged, when
				// it runs for this button, puts a default label in timeText.
				schDateRadio.setChecked(true);

				SimpleDateFormat sim0 = new SimpleDateFormat("dd/MM/yyyy");
				// The long factor keeps the multiplication in 64 bits; an int product would
				// overflow for any timestamp above 2147483.
				timeMillis = timeStamp * (long)1000;
				
				// A timestamp of 0 means no date has been set yet, so the yc_scene_tip6 prompt is
				// shown.
				if (timeStamp == 0)
				{ 
					timeText.setText(this.getResources().getString(R.string.yc_scene_tip6));
				}
				else
					
				{  
					String timestr = sim0.format(new Date(timeStamp*1000));
					Calendar ca=Calendar.getInstance();
					ca.setTimeInMillis(timeMillis);
					
					// Written in the "yyyy-MM-dd HH:mm" form that the click handler parses back;
					// Calendar.MONTH is 0-based, hence the +1.
					String timestr2=String.format("%04d-%02d-%02d %02d:%02d", ca.get(Calendar.YEAR),ca.get(Calendar.MONTH)+1,ca.get(Calendar.DAY_OF_MONTH),ca.get(Calendar.HOUR_OF_DAY),ca.get(Calendar.MINUTE));
					
					timeText.setText(timestr2);
				}
			}
			else if (option == 2) //hour:min
			{	
				schDailyRadio.setChecked(true);
				
				// Converts seconds since midnight back to "HH:mm": 27000 gives hour 27000/3600 = 7
				// and minute (27000 % 3600)/60 = 30, shown as "07:30".
				int sec = timeStamp % 3600;
				int min = sec / 60;
				int hour = timeStamp / 3600;
				String text = String.format("%02d:%02d", hour,min);
				timeText.setText(text);
										
			}
			
		}

		this.registerSelf();
	}
	
	/**
	 * Only fetches the scene name for the header. It must run before initViews, which writes
	 * sceneName into sceneNameView.
	 */
	protected void loadSceneItem()
	{
		Intent i = this.getIntent();
		
		sceneIndex = i.getIntExtra("intent_scene_index",-1);
		DeviceSession currentDevice2 = ActivityLiveView_v3.currentDevice2;
	
		if (sceneIndex >= 0 && currentDevice2 != null) 
		{
			for (CommandMessage m : currentDevice2.groupInfos) 
			{
				if (m.getId() == sceneIndex) 
				{
					sceneName = m.getName();
					
					break;
				}
			}
		}
	}
	
	protected void initViews()
	{
		backButton = (Button) this.findViewById(R.id.yc_btn_back);
		sceneNameView = (TextView) findViewById(R.id.scene_name);
		timeSettingView = (TextView) findViewById(R.id.scene_time_setting);
		this.timeSettingView.setText(this.getResources().getString(R.string.yc_scene_tip7));
		saveText = (TextView) findViewById(R.id.tv_btn_save);
		saveText.setTypeface(ActivityMain.typeface);
		saveText.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);
		
		weekDayMaskLayout = (LinearLayout) findViewById(R.id.linear_weekDayMask);
		timeCtrlLayout = (LinearLayout) findViewById(R.id.linear_timectrl);
		weekDayMaskLine = (View) findViewById(R.id.linear_weekDayMask_line);
		timeCtrlLine = (View) findViewById(R.id.linear_timectrl_line);

		this.weekDayBox0 =  (CheckBox) findViewById(R.id.chkbox0);
		this.weekDayBox1 =  (CheckBox) findViewById(R.id.chkbox1);		
		this.weekDayBox2 =  (CheckBox) findViewById(R.id.chkbox2);		
		this.weekDayBox3 =  (CheckBox) findViewById(R.id.chkbox3);		
		this.weekDayBox4 =  (CheckBox) findViewById(R.id.chkbox4);		
		this.weekDayBox5 =  (CheckBox) findViewById(R.id.chkbox5);		
		this.weekDayBox6 =  (CheckBox) findViewById(R.id.chkbox6);
		
		timeText = (TextView) findViewById(R.id.txt_timectrl);
		timeText.setOnClickListener(clickListener);
		SegmentedGroup segmentedCtl = (SegmentedGroup) findViewById(R.id.segment_ctrl);
		segmentedCtl.setOnCheckedChangeListener(this);
		
		schOffRadio = (RadioButton) findViewById(R.id.btn_sch1);
		schDateRadio = (RadioButton) findViewById(R.id.btn_sch2);
		schDailyRadio = (RadioButton) findViewById(R.id.btn_sch3);
		
		// Starts in off mode; onCreate switches the radio later if the loaded scene has a
		// schedule.
		schOffRadio.setChecked(true);
		scheduleType = 0;
		
		sceneNameView.setText(this.sceneName);
	}
		
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
	{
		switch (arg0.getId())
		{
			case R.id.setting_item:
			{
				break;
			}
			
			default:break;
		}
		
		return;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		{
			unregisterSelf();
		
			finish();
			return true;
		}
		
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		int i = ActivityMain.selectedDevIndex;
		if ( i >= 0 )
		{
			DeviceSession dev = ActivityMain.devices.get(i);
			// Detaches again at destroy, even if the back button or key already did.
			dev.removeDataListener(this);
		}
		else
		{
			MessageUtils.showToast(IPCSettingSceneTimerEdit.this, this.getResources().getString(R.string.yc_err_invalid_index));
		}
		
		super.onDestroy();
	}

	@Override
	public void onDataReceived(int type, Object object, byte[] data) 
	{
		Message msg = messageHandler.obtainMessage();
		msg.what = type;
		msg.obj = object;

		if (data != null)
		{
			Bundle bd = new Bundle();
			bd.putByteArray("data", data);
			msg.setData(bd);
		}

		messageHandler.sendMessage(msg);
	}
	
	/**
	 * Bit n of kind sets weekDayBoxn for n = 0 to 6, and bit 7 is ignored; for example 0x05 checks
	 * box0 and box2 and clears the others.
	 */
	protected void setWeekDayMask(byte kind) {
		int _kind = kind & 0x00ff;
		if ((_kind & 0x01) == 0x01)
			weekDayBox0.setChecked(true);
		else
			weekDayBox0.setChecked(false);
		
		if ((_kind & 0x02) == 0x02)
			weekDayBox1.setChecked(true);
		else
			weekDayBox1.setChecked(false);
		
		if ((_kind & 0x04) == 0x04)
			weekDayBox2.setChecked(true);
		else
			weekDayBox2.setChecked(false);
		
		if ((_kind & 0x08) == 0x08)
			weekDayBox3.setChecked(true);
		else
			weekDayBox3.setChecked(false);

		if ((_kind & 0x10) == 0x10)
			weekDayBox4.setChecked(true);
		else
			weekDayBox4.setChecked(false);

		if ((_kind & 0x20) == 0x20)
			weekDayBox5.setChecked(true);
		else 
			weekDayBox5.setChecked(false);

		if ((_kind & 0x40) == 0x40)
			weekDayBox6.setChecked(true);
		else
			weekDayBox6.setChecked(false);
	}
	
	/**
	 * Inverse of setWeekDayMask. The result is at most 0x7F, so the byte stays non-negative.
	 */
	protected byte getWeekDayMask() 
	{
		int mask = 0x00;
		
		if (this.weekDayBox0.isChecked() == true) 
		{
			mask |= 0x01;
		}
		if (this.weekDayBox1.isChecked() == true) 
		{
			mask |= 0x02;
		}

		if (this.weekDayBox2.isChecked() == true) 
		{
			mask |= 0x04;
		}

		if (this.weekDayBox3.isChecked() == true) 
		{
			mask |= 0x08;
		}

		if (this.weekDayBox4.isChecked() == true) 
		{
			mask |= 0x10;
		}

		if (this.weekDayBox5.isChecked() == true) 
		{
			mask |= 0x20;
		}

		if (this.weekDayBox6.isChecked() == true) 
		{
			mask |= 0x40;
		}
		
		return (byte) mask;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		
		switch (checkedId) {
		
		case R.id.btn_sch1: 
		{
			lastMode=-1;
			scheduleType = 0;
			weekDayMaskLayout.setVisibility(View.GONE);
			weekDayMaskLine.setVisibility(View.GONE);
			timeCtrlLayout.setVisibility(View.GONE);
			timeCtrlLine.setVisibility(View.GONE);
			break;
		}
		
		case R.id.btn_sch2: 
		{
			lastMode=0;
			scheduleType = 1;
			weekDayMaskLayout.setVisibility(View.GONE);
			weekDayMaskLine.setVisibility(View.GONE);
			timeCtrlLayout.setVisibility(View.VISIBLE);
			timeCtrlLine.setVisibility(View.VISIBLE);
			String timeLabel=this.getResources().getString(R.string.yc_scene_tip6);
			timeText.setText(timeLabel);
			
			 System.out.println("get_weekDayMask()="+this.getWeekDayMask());
			break;
		}
		
		case R.id.btn_sch3: 
		{
			lastMode=1;
			scheduleType = 2;
			weekDayMaskLayout.setVisibility(View.VISIBLE);
			weekDayMaskLine.setVisibility(View.VISIBLE);
			timeCtrlLayout.setVisibility(View.VISIBLE);
			timeCtrlLine.setVisibility(View.VISIBLE);
			timeText.setText("00:00");
			break;
		}
		
		}		
	}	
	
	
	
	/**
	 * Reads "yyyy-MM-dd HH:mm" at fixed positions, so input needs at least 16 characters or
	 * substring throws, and only NumberFormatException is caught. On failure, parts may already
	 * hold the fields parsed before the bad one.
	 */
	private boolean parseDateTimeFields(String input, int[] parts) {
		if (input == null) { return false; }
		
		String year = input.substring(0, 4);
		String month = input.substring(5, 7);
		String day = input.substring(8, 10);
		String hour = input.substring(11, 13);
		String min = input.substring(14, 16);

		boolean success = true;
		
		try 
		{
			int time = Integer.parseInt(year);
			parts[0] = time;
			time = Integer.parseInt(month);
			parts[1] = time;
			time = Integer.parseInt(day);
			parts[2] = time;
			time = Integer.parseInt(hour);
			parts[3] = time;
			time = Integer.parseInt(min);
			parts[4] = time;		
		} 
		catch (NumberFormatException e) 
		{  success = false; }

		return success;
	}
	
	private boolean tryParseDateTime(String input, int[] parts) 
	{
		boolean succeed = false;
				
		succeed = parseDateTimeFields(input, parts);
		
		return succeed;
	}
}
