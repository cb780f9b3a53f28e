/*
 * Lets the user compose one reminder (name, time of day, once or weekly repeat, and optionally a
 * type) and sends it to the device session selected in ActivityMain. onCreate reads the launching
 * intent to decide whether the name is fixed, binds the views, then registers this screen as a
 * data listener on that session. Saving packs the form into a NamedRecord, sends it as command 403
 * and on success appends it to the session's recordItems, while a background thread closes the
 * screen about a second later. Device callbacks are moved to the handler, where message type 101
 * opens an error dialog and drops the listener.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import picker.TimePickerBuilder;
import picker.TimePickerView;
import protocol.NamedRecord;

public class IPCSettingScheduleAdd extends Activity implements
		DataCallback {

	private EditText nameEdit = null;
	private TextView backText = null;
	private LinearLayout weekDayMaskLayout = null;
	private LinearLayout scheduleTypeLayout = null;
	private Button closeButton = null;
	private Button saveButton = null;
	private Spinner typeSpinner = null;
	private TextView timeText = null;
	private RadioButton onceRadio = null;
	private RadioButton repeatRadio = null;

	private CheckBox dayCheckBox0 = null;
	private CheckBox dayCheckBox1 = null;
	private CheckBox dayCheckBox2 = null;
	private CheckBox dayCheckBox3 = null;
	private CheckBox dayCheckBox4 = null;
	private CheckBox dayCheckBox5 = null;
	private CheckBox dayCheckBox6 = null;

	private String[] dateTimeStrings = null;
	private String[] scheduleTypes = null;

	private ProgressDialog savingDialog = null;
	private IPCSettingScheduleAdd self = null;

	/**
	 * Hour and minute last confirmed in the time dialog; the label text, not these fields, is what
	 * saveSchedule converts to seconds.
	 */
	private int hour = 0;
	private int minute = 0;

	/**
	 * Replaced each time the time dialog opens, so the OK handler reads whichever picker was built
	 * last.
	 */
	private TimePickerView timePicker;
	/**
	 * Set by readIntent before bindViews runs; when true the name defaults to a fixed string, the
	 * spinner is disabled and the record code is 0.
	 */
	private boolean isFixedName = true;

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_back:
			case R.id.btn_close:
				ActivityMain.vibrator.vibrate(150);
				unregisterListener();
				finish();
				break;
			case R.id.btn_save: {
				ActivityMain.vibrator.vibrate(150);

				// The thread below sleeps one second and then, in finally, dismisses this dialog
				// and finishes the screen even if the sleep is interrupted, whatever the send
				// result; saveSchedule runs on the UI thread meanwhile.
				savingDialog = ProgressDialog.show(IPCSettingScheduleAdd.this, null,
						getString(R.string.settings_saving));

				Thread thread = new Thread() {

					@Override
					public void run() {

						try {
							Thread.sleep(1000);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							savingDialog.dismiss();
							finish();
						}
					}

				};

				// start thread
				thread.start();

				saveSchedule();
			}
			
				break;
			// Choosing "once" hides the weekday boxes, but their checked states stay; saveSchedule
			// ignores them because it only tests repeatRadio.
			case R.id.rb_once:
				weekDayMaskLayout.setVisibility(View.GONE);
				break;
			case R.id.rb_repeat:
				weekDayMaskLayout.setVisibility(View.VISIBLE);
				break;
			case R.id.txt_timectrl:
				ActivityMain.vibrator.vibrate(150);

				View dialogview = createTimePickerView();

				String Oldtime = getResources().getString(
						R.string.yc_scene_time_select);
				String ok = getResources().getString(R.string.btn_ok);

				String cancel = getResources().getString(R.string.btn_cancel);

				new AlertDialog.Builder(self)
						.setTitle(Oldtime)
						.setView(dialogview)
						// Yes
						.setNegativeButton(ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								// If parsing fails the array keeps its zeros, so the label becomes
								// 0:0; the boolean result is not checked.
								int[] time = new int[2];

								String timeString = timePicker
										.getTime();

								parseScheduleTime(timeString, time);

								hour = time[0];
								minute = time[1];

								// No zero padding: 09:05 is shown as 9:5, which toSeconds still
								// reads as 9*3600+5*60 = 32700.
								final String newTimeString = hour + ":" + minute;

								timeText.setText(newTimeString);

							}
						})
						// No
						.setPositiveButton(cancel, null).show();

				break;
			}
		}
	};

	/**
	 * Reads fixed positions, hour from chars 0-1 and minute from chars 3-4, so "08:30" gives {8,
	 * 30}. Returns false on null or non-digits; a string shorter than five characters throws
	 * StringIndexOutOfBoundsException, which is not caught here.
	 */
	private boolean parseScheduleTime(String sTime, int[] out) {
		if (sTime == null) {
			return false;
		}

		final String sHour = sTime.substring(0, 2);
		final String sMinute = sTime.substring(3, 5);

		boolean ok = true;
		try {
			out[0] = Integer.parseInt(sHour);
			out[1] = Integer.parseInt(sMinute);
		} catch (NumberFormatException e) {
			ok = false;
		}

		return ok;
	}

	protected void bindViews() {

		backText = (TextView) findViewById(R.id.tv_back);
		backText.setTypeface(ActivityMain.typeface);
		nameEdit = (EditText) findViewById(R.id.et_name);

		// scheduleTypes must already be loaded, which onCreate does before calling bindViews.
		nameEdit.setText(isFixedName ? getString(R.string.tv_medication_medicine)
				: scheduleTypes[0]);

		saveButton = (Button) findViewById(R.id.btn_save);
		saveButton.setOnClickListener(clickListener);
		closeButton = (Button) findViewById(R.id.btn_close);
		closeButton.setOnClickListener(clickListener);
		backText.setOnClickListener(clickListener);

		scheduleTypeLayout = (LinearLayout) findViewById(R.id.ll_schedule_type);

		weekDayMaskLayout = (LinearLayout) findViewById(R.id.ll_weekDayMask);

		// ============add week===================//
		dayCheckBox0 = (CheckBox) findViewById(R.id.chkbox0);
		dayCheckBox1 = (CheckBox) findViewById(R.id.chkbox1);
		dayCheckBox2 = (CheckBox) findViewById(R.id.chkbox2);
		dayCheckBox3 = (CheckBox) findViewById(R.id.chkbox3);
		dayCheckBox4 = (CheckBox) findViewById(R.id.chkbox4);
		dayCheckBox5 = (CheckBox) findViewById(R.id.chkbox5);
		dayCheckBox6 = (CheckBox) findViewById(R.id.chkbox6);
		timeText = (TextView) findViewById(R.id.txt_timectrl);

		timeText.setOnClickListener(clickListener);

		onceRadio = (RadioButton) findViewById(R.id.rb_once);
		repeatRadio = (RadioButton) findViewById(R.id.rb_repeat);

		onceRadio.setOnClickListener(clickListener);
		repeatRadio.setOnClickListener(clickListener);

		// The weekday row starts hidden; only a click on the repeat radio shows it.
		weekDayMaskLayout.setVisibility(View.GONE);

		typeSpinner = (Spinner) findViewById(R.id.spin_type);

		typeSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int index, long arg3) {

						// When the name is editable, each spinner selection overwrites whatever
						// name the user typed.
						if (!isFixedName) {
							nameEdit.setText(scheduleTypes[index]);
						}

					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});

		if (isFixedName) {
			scheduleTypeLayout.setClickable(false);
			typeSpinner.setEnabled(false);
		} else {
			scheduleTypeLayout.setClickable(true);
			typeSpinner.setEnabled(true);
		}
	}

	/**
	 * Splits on the colon, so "7:15" gives 7*3600+15*60 = 26100. Non-numeric parts return 0; a
	 * numeric string with no colon throws ArrayIndexOutOfBoundsException at pieces[1].
	 */
	protected int toSeconds(String time) {
		String[] pieces = time.split(":");

		int h = 0;
		int m = 0;
		int seconds = 0;

		boolean ok = true;
		try {
			h = Integer.parseInt(pieces[0]);
			m = Integer.parseInt(pieces[1]);
		} catch (NumberFormatException ex) {
			ex.printStackTrace();

			ok = false;
		}

		if (ok) {
			seconds = h * 3600 + m * 60;
		}

		return seconds;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.setting_schedule_add);

		// Kept so anonymous listeners, such as the time dialog builder, can reach this activity as
		// a context.
		self = this;

		dateTimeStrings = getResources().getStringArray(R.array.DATE_TIME_STR);
		scheduleTypes = getResources().getStringArray(R.array.SCHEDULE_TYPE_ARRAY);

		// readIntent must run first because bindViews reads isFixedName; the listener is
		// registered only after the views exist.
		readIntent();
		bindViews();
		registerListener();

	}

	@Override
	protected void onDestroy() {

		// Removes the listener again even if a close button already did so; an invalid index only
		// shows a toast.
		int index = ActivityMain.selectedDevIndex;
		DeviceSession ydi = null;
		if (index < 0) {
			MessageUtils.showToast(this,
					getResources().getString(R.string.yc_err_invalid_index));

		} else {
			ydi = ActivityMain.devices.get(index);
			ydi.removeDataListener(this);
		}
		super.onDestroy();
	}

	@Override
	public void onDataReceived(int msgType, Object data, byte[] message) {
		// Forwards the callback to the handler, which was created on the UI thread, so
		// handleMessage can touch views; raw bytes travel in the bundle under the "data" key.
		Message msg = handler.obtainMessage();
		msg.what = msgType;
		msg.obj = data;

		if (message != null) {

			Bundle bundle = new Bundle();
			bundle.putByteArray("data", message);
			msg.setData(bundle);

		}
		handler.sendMessage(msg);
	}

	// ===========repeat mon ...================//
	protected byte buildWeekMask() {

		// Checkbox i sets bit i: boxes 0 and 2 give 0b101 = 5. The highest bit used is 6, so the
		// mask stays within a positive byte (at most 127).
		byte mask = 0x00;

		if (dayCheckBox0.isChecked()) {
			mask |= (1 << 0);
		}

		if (dayCheckBox1.isChecked()) {
			mask |= (1 << 1);
		}

		if (dayCheckBox2.isChecked()) {
			mask |= (1 << 2);
		}

		if (dayCheckBox3.isChecked()) {
			mask |= (1 << 3);
		}

		if (dayCheckBox4.isChecked()) {
			mask |= (1 << 4);
		}

		if (dayCheckBox5.isChecked()) {
			mask |= (1 << 5);
		}

		if (dayCheckBox6.isChecked()) {
			mask |= (1 << 6);
		}

		return mask;
	}

	protected void readIntent() {

		Intent intent = getIntent();
		// Only the value 1 makes the name editable; a missing extra defaults to 0, giving the
		// fixed name.
		int type = intent.getIntExtra("intent_alarm_type", 0);

		if (type == 1) {
			isFixedName = false;
		} else {
			isFixedName = true;
		}

	}

	protected void registerListener() {
		int index = ActivityMain.selectedDevIndex;
		DeviceSession ydi = null;
		if (index < 0) {
			MessageUtils.showToast(this,
					getResources().getString(R.string.yc_err_invalid_index));
		} else {
			ydi = ActivityMain.devices.get(index);
			ydi.addDataListener(this);
		}

	}

	protected void saveSchedule() {

		int index = ActivityMain.selectedDevIndex;
		if (index < 0) {
			MessageUtils.showToast(this,
					getResources().getString(R.string.yc_err_invalid_index));

			return;
		}

		final NamedRecord rec = new NamedRecord();

		rec.setName(nameEdit.getText().toString());

		// For a one-time reminder flags and kind keep whatever defaults NamedRecord gives them.
		if (repeatRepeatChecked()) {
			rec.flags = 1;
			rec.kind = buildWeekMask();
		}

		// Spinner positions are shifted by one so that 0 stays reserved for the fixed-name case:
		// the first type is sent as 1.
		rec.code = isFixedName ? (short) 0 : (short) (typeSpinner
				.getSelectedItemPosition() + 1);
		// Time of day as seconds since midnight, read from the label text rather than from hour
		// and minute.
		rec.size = toSeconds(timeText.getText().toString());

		byte[] data = rec.toBytes();

		DeviceSession dInfo = ActivityMain.devices.get(index);

		if (dInfo == null) {
			return;
		}

		int result = dInfo
				.sendIoCtrlRaw(403,
						data, data.length);
		// A negative result opens the error dialog and drops the listener; the save thread still
		// finishes this screen afterwards.
		if (result < 0) {
			startActivity(new Intent(this, IOS_Dialog.class));
			unregisterListener();
		} else {
			// The reminder the device took is listed on its page (MedicationListView).
			dInfo.recordItems.add(rec);
		}

	}

	private boolean repeatRepeatChecked() {
		return repeatRadio.isChecked();
	}

	public View createTimePickerView() {

		View view = null;
		// 时间选择器

		LayoutInflater factory = LayoutInflater.from(this);
		// 用Inflater获得View
		view = factory.inflate(R.layout.timepicker, null);
		TimePickerBuilder timepickerbuilder = new TimePickerBuilder(this);
		// A new picker is built on every open, so the dialog starts at the default below rather
		// than at the last chosen time.
		timePicker = new TimePickerView(view, 3, dateTimeStrings);
		timePicker.screenheight = timepickerbuilder.getHeight();
		// 设置默认时间
		timePicker.setTime(0, 1, 1, 0, 0);

		return view;
	}

	protected void unregisterListener() {

		int index = ActivityMain.selectedDevIndex;
		DeviceSession ydi = null;
		// With no valid device only a toast appears and no listener is removed.
		if (index < 0) {
			MessageUtils.showToast(this,
					getResources().getString(R.string.yc_err_invalid_index));

			return;
		} else {
			ydi = ActivityMain.devices.get(index);
		}

		ydi.removeDataListener(this);

	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			byte[] data = null;
			if (b != null) {
				data = b.getByteArray("data");

			}

			// 101: the device reported an I/O error
			if (msg.what == 101) {

				startActivity(new Intent(IPCSettingScheduleAdd.this, IOS_Dialog.class));

				unregisterListener();

			}

			super.handleMessage(msg);
		}
	};

}
