/*
 * Lists a camera device's alarm events or recorded video segments for a chosen time range, and
 * opens the selected entry. The device path sends a list request through DeviceSession. The alarm
 * path posts a JSON query to a web server from a background task. Device callbacks
 * (onDataReceived, update) and each server alarm are all turned into messages on one Handler,
 * which parses them into EventItem rows in the shared events list and refreshes EventAdapter.
 * Filter, time-range and camera controls each clear and reload that list, and the search button
 * stays disabled from a device request until its response arrives.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.p2p.pppp_api.Ex_DayTime_t;
import com.p2p.pppp_api.Ex_IOCTRLListEventReq;
import com.p2p.pppp_api.Ex_IOCTRLListRecordFilesReq;

import picker.TimePickerBuilder;
import picker.TimePickerView;
import config.ApiConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the device's data listener and frame listener; consume does no work, so only data and
 * status callbacks have any effect.
 */
public class ActivityEventList extends Activity implements DataCallback,
		BitmapConsumer {
	/**
	 * Set in onCreate and used as the dialog context in filterClickListener and as the task
	 * context in searchClickListener.
	 */
	public static ActivityEventList instance = null;

	/**
	 * Values expected in the "LIST_TYPE" intent extra; they pick the layout, the request type and
	 * how rows are drawn.
	 */
	public static int listTypeAlarm = 1;
	public static int listTypeVideo = 2;

	/**
	 * Keys of the JSON request body built by AlarmQueryTask.fillRequestParams; KEY_ALARMS names
	 * the array read from the response.
	 */
	public static String KEY_INST_ID = "InstID";
	public static String KEY_DID = "DID";
	public static String KEY_DUR_START = "durStart";
	public static String KEY_DUR_END = "durEnd";
	public static String KEY_ALARMS = "alarms";

	private TextView backButton;
	private EventAdapter adapter;
	private ListView eventListView = null;
	private TextView queryButton;

	/**
	 * Rows shown by EventAdapter, filled by the handler and cleared before each query; the wrapper
	 * synchronizes each single call such as add, clear or get.
	 */
	private List<EventItem> events = Collections
			.synchronizedList(new ArrayList<EventItem>());

	/**
	 * Starts false so the first onItemSelected, which the spinner fires after its selection is set
	 * in onCreate, only arms it and does not trigger a second load.
	 */
	private boolean camReady = false;
	private Spinner camSpinner;
	private ArrayAdapter<String> camAdapter;
	private int camIndex = 0;
	/* 1H,6H,12H,24H,7D,30D */
	private int[] hourOffsets = { -1, -6, -12, -24, -24 * 7, -24 * 30 };
	/**
	 * Current range choice, 0 to 5, used as an index into hourOffsets, so 0 means the last hour
	 * and 5 the last 30 days.
	 */
	private int filterIndex = 0;
	/**
	 * Row ticked in the filter dialog; it is copied to filterIndex only when that dialog's
	 * positive button is pressed.
	 */
	private int selectedFilter = 0;
	/**
	 * Position in ActivityMain.devices from the "P2PDev_index" extra; -1 leaves device null, and
	 * loadRecords then returns without doing anything.
	 */
	private int deviceIndex = -1;

	/**
	 * Session whose listeners this activity registers; its userId is compared with each incoming
	 * callback's session so other devices' messages are ignored.
	 */
	private DeviceSession device = null;

	private TextView systemNameView;
	private int listType = listTypeAlarm;
	/**
	 * Progress row added to the list while a device request is pending and removed when any device
	 * message arrives.
	 */
	private View loadingFooter = null;

	/* 显示搜索条件的控件 */
	TextView searchCriteriaView = null;
	TextView filterView;

	/* 搜索条件选择框中的内容 */
	String selectedCriteria;
	/* 搜索条件选择框 */
	Dialog criteriaDialog;
	/* 选择开始时间与结束时间的控件 */
	TextView beginTimeView = null;
	TextView endTimeView = null;

	LinearLayout searchCriteriaLayout = null;
	LinearLayout beginTimeLayout = null;
	LinearLayout endTimeLayout = null;
	TimePickerView timePickerHelper;
	Calendar beginCalendar;
	Calendar endCalendar;
	private Button searchButton;

	protected DateTimePickerDialog.OnDateTimeSetListener dateTimeListener = new DateTimePickerDialog.OnDateTimeSetListener() {

		@Override
		public void onDateTimeSet(DatePicker datePicker,
				TimePicker timePicker, int year, int month, int day, int hour,
				int min) {
			Log.v("got date", year + "-" + (month + 1) + "-" + day);
			String monthStr, dayStr, hourStr, minStr;

			monthStr = String.format("%02d", month + 1);
			dayStr = String.format("%02d", day);
			hourStr = String.format("%02d", hour);
			minStr = String.format("%02d", min);
		}

	};

	/**
	 * Opens a picker dialog seeded from beginCalendar; confirming updates both the begin label and
	 * beginCalendar, which the search button then reads.
	 */
	private OnClickListener beginTimeClickListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			/* 初始化时间选择器插件 */
			final View v = LayoutInflater.from(ActivityEventList.this).inflate(
					R.layout.time_picker, null);
			final TimePickerBuilder timePickerBuilder = new TimePickerBuilder(
					ActivityEventList.this);

			int year = beginCalendar.get(Calendar.YEAR);
			int month = beginCalendar.get(Calendar.MONTH);
			int day = beginCalendar.get(Calendar.DATE);
			int hour = beginCalendar.get(Calendar.HOUR_OF_DAY);
			int min = beginCalendar.get(Calendar.MINUTE);
			String[] dateTimeStr = getResources().getStringArray(
					R.array.DATE_TIME_STR);
			// Stored in a field so the dialog's button callback can read the picked values after
			// the view is shown.
			timePickerHelper = new TimePickerView(v, 0, dateTimeStr);
			timePickerHelper.screenheight = timePickerBuilder.getHeight();
			timePickerHelper.setTime(year, month, day, hour, min);

			String title = getResources().getString(
					R.string.yc_scene_time_select);
			String positive = getResources().getString(R.string.btn_ok);
			String negative = getResources().getString(R.string.btn_cancel);
			new AlertDialog.Builder(ActivityEventList.this)
					.setTitle(title)
					.setView(v)
					.setNegativeButton(positive,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									String text = timePickerHelper.getTime();
									beginTimeView.setText(text);
									timePickerHelper.getYear();
									timePickerHelper.getMonth();
									timePickerHelper.getDay();
									// Subtracting one turns the picker's month into Calendar's
									// zero-based month; the seconds field of beginCalendar is not
									// changed.
									beginCalendar.set(timePickerHelper.getYear(),
											timePickerHelper.getMonth() - 1,
											timePickerHelper.getDay(),
											timePickerHelper.getHour(),
											timePickerHelper.getMinute());

								}
							}).setPositiveButton(negative, null).show();

		}
	};

	/**
	 * Works like the begin listener, but the confirmed time is written to endTimeView and
	 * endCalendar.
	 */
	private OnClickListener endTimeClickListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			/* 初始化时间选择器插件 */
			final View v = LayoutInflater.from(ActivityEventList.this).inflate(
					R.layout.time_picker, null);
			final TimePickerBuilder timePickerBuilder = new TimePickerBuilder(
					ActivityEventList.this);

			// The picker opens at beginCalendar's time, not at endCalendar's.
			int year = beginCalendar.get(Calendar.YEAR);
			int month = beginCalendar.get(Calendar.MONTH);
			int day = beginCalendar.get(Calendar.DATE);
			int hour = beginCalendar.get(Calendar.HOUR_OF_DAY);
			int min = beginCalendar.get(Calendar.MINUTE);
			String[] dateTimeStr = getResources().getStringArray(
					R.array.DATE_TIME_STR);
			timePickerHelper = new TimePickerView(v, 0, dateTimeStr);
			timePickerHelper.screenheight = timePickerBuilder.getHeight();
			timePickerHelper.setTime(year, month, day, hour, min);

			String title = getResources().getString(
					R.string.yc_scene_time_select);
			String positive = getResources().getString(R.string.btn_ok);
			String negative = getResources().getString(R.string.btn_cancel);
			new AlertDialog.Builder(ActivityEventList.this)
					.setTitle(title)
					.setView(v)
					.setNegativeButton(positive,
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									String text = timePickerHelper.getTime();
									endTimeView.setText(text);
									endCalendar.set(timePickerHelper.getYear(),
											timePickerHelper.getMonth() - 1,
											timePickerHelper.getDay(),
											timePickerHelper.getHour(),
											timePickerHelper.getMinute());

								}
							}).setPositiveButton(negative, null).show();

		}
	};

	/**
	 * 显示搜索条件列表的对话框监听事件
	 */
	private OnClickListener searchCriteriaClickListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// A fresh untitled dialog is built on each click, listing six ranges and a cancel row.
			criteriaDialog = new Dialog(ActivityEventList.this);
			criteriaDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题
			criteriaDialog.setContentView(R.layout.search_criteria_dialog);
			ListView lv = (ListView) criteriaDialog
					.findViewById(R.id.listView5);
			String[] strs = new String[] {
					getResources().getString(R.string.one_hour),
					getResources().getString(R.string.six_hour),
					getResources().getString(R.string.search12_hour),
					getResources().getString(R.string.search24_hour),
					getResources().getString(R.string.search_week),
					getResources().getString(R.string.search_mounth),
					getResources().getString(R.string.cancel) };
			lv.setAdapter(new ArrayAdapter<String>(ActivityEventList.this,
					R.layout.simple_list_item, R.id.textView13, strs));
			lv.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {

					// Rows 0 to 5 match hourOffsets one for one; for example, row 3 shows now
					// minus 24 hours to now and later loads with an offset of -24.
					switch (arg2) {
					case 0:
						/* 选择最近一小时 */
						selectedCriteria = getResources().getText(
								R.string.one_hour).toString();
						filterView.setText(formatShiftedTime(-1) + " -- "
								+ formatShiftedTime(0));
						break;
					case 1:
						/* 选择最近六小时 */
						selectedCriteria = getResources().getText(
								R.string.six_hour).toString();
						filterView.setText(formatShiftedTime(-6) + " -- "
								+ formatShiftedTime(0));
						break;
					case 2:
						/* 选择最近12小时 */
						selectedCriteria = getResources().getText(
								R.string.search12_hour).toString();
						filterView.setText(formatShiftedTime(-12) + " -- "
								+ formatShiftedTime(0));
						break;
					case 3:
						/* 选择最近二十四小时 */
						selectedCriteria = getResources().getText(
								R.string.search24_hour).toString();
						filterView.setText(formatShiftedTime(-24) + " -- "
								+ formatShiftedTime(0));
						break;
					case 4:
						/* 选择最近一星期 */
						selectedCriteria = getResources().getText(
								R.string.search_week).toString();
						filterView.setText(formatShiftedTime(-24 * 7) + " -- "
								+ formatShiftedTime(0));
						break;
					case 5:
						/* 选择最近一个月 */
						selectedCriteria = getResources().getText(
								R.string.search_mounth).toString();
						filterView.setText(formatShiftedTime(-24 * 30) + " -- "
								+ formatShiftedTime(0));
						break;
					// The cancel row, or any other position, returns before filterIndex is
					// written, so the array index stays within 0 to 5.
					default:

						criteriaDialog.dismiss();

						return;
					}
					// Saved so later camera changes reuse the same range through
					// hourOffsets[filterIndex].
					filterIndex = arg2;
					searchCriteriaView.setText(selectedCriteria);
					criteriaDialog.dismiss();

					// The time zone does not affect getTimeInMillis, so the range is simply now
					// plus the hour offset, up to now.
					Calendar calendar = Calendar.getInstance(TimeZone
							.getTimeZone("gmt"));
					Calendar endTime = Calendar.getInstance(TimeZone
							.getTimeZone("gmt"));

					if (hourOffsets[filterIndex] != 0) {
						calendar.add(Calendar.HOUR, hourOffsets[filterIndex]);
					}

					loadRecords(calendar.getTimeInMillis(),
							endTime.getTimeInMillis(), 0, camIndex);

				}
			});
			criteriaDialog.show();

		}
	};

	/**
	 * Rows open differently by list type: video rows start playback in ActivityLiveView, and alarm
	 * rows open the stored view URL in a browser.
	 */
	private OnItemClickListener eventItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int location,
				long arg3) {
			Intent intent;
			System.out.println("listViewOnItemClickListener");
			// Guards against clicks on the footer row or on a list that was cleared, whose
			// position is past the end of events.
			if ((events.size() != 0) && (events.size() > location)) {
				EventItem item = (EventItem) events.get(location);
				Uri uri;
				// Passes the device index, camera and the segment's start time so the live view
				// can play back from that moment.
				if (listType == listTypeVideo) {
					intent = new Intent();
					intent.putExtra("index", deviceIndex);
					intent.putExtra("LiveViewType", 2);
					intent.putExtra("CamIndex", camIndex);
					intent.putExtra("PlaybackTime",
							EventItem.getTimeMillis(item));
					intent.setClass(ActivityEventList.this,
							ActivityLiveView.class);
				} else {
					// Only server alarms carry a viewUrl; device-built items keep the empty
					// default.
					uri = Uri.parse(EventItem.getViewUrl(item));
					intent = new Intent("android.intent.action.VIEW", uri);
					intent.addCategory("android.intent.category.BROWSABLE");
				}
				startActivity(intent);
			}

		}
	};

	/**
	 * Bound to the search button in onCreate; it shows the range choices with the current
	 * filterIndex ticked.
	 */
	private OnClickListener filterClickListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(instance);
			builder.setTitle(getText(R.string.tips_select_filter));
			// Ticking a row only records it; nothing is applied until the positive button is
			// pressed.
			builder.setSingleChoiceItems(R.array.event_fiter, filterIndex,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							selectedFilter = which;
						}
					});

			// One listener handles both buttons and checks which button was pressed.
			FilterClickListener filterClickListener = new FilterClickListener();
			builder.setNegativeButton(getText(R.string.btn_no),
					filterClickListener);
			builder.setPositiveButton(getText(R.string.btn_yes),
					filterClickListener);
			builder.create().show();

		}
	};
	/**
	 * Validates the picked begin and end times, then starts the server alarm query.
	 */
	private OnClickListener searchClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The list is emptied and redrawn before validation, so a rejected range still leaves
			// it blank.
			events.clear();
			adapter.notifyDataSetChanged();
			Vibrator vibrate = (Vibrator) getApplication().getSystemService(
					Context.VIBRATOR_SERVICE);
			vibrate.vibrate(150);
			// Both bounds are Unix seconds taken from the picker-set calendars.
			long durStart = beginCalendar.getTimeInMillis() / 1000;
			// Adding 59 seconds makes the end minute count in full.
			long durEnd = endCalendar.getTimeInMillis() / 1000 + 59;

			// For example, picking an end one minute before the begin gives durEnd = durStart - 60
			// + 59 = durStart - 1, which is rejected, while equal minutes give durStart + 59 and
			// pass.
			if (durEnd <= durStart) {
				showMessage(getString(R.string.txt_time_range_warning));
				return;
			}
			// The 59 is taken back out before comparing with 31 days (2,678,400 seconds), so a
			// span of exactly 31 days is still accepted.
			if (durEnd - 59 - durStart > (long) 24 * 60 * 60 * 31) {
				showMessage(getString(R.string.txt_time_range_warning1));
				return;
			}
			// The task reads beginCalendar and endCalendar itself and sends their seconds without
			// the added 59.
			AlarmQueryTask alarmQueryTask = new AlarmQueryTask(
					ActivityEventList.instance);
			alarmQueryTask.execute();
		}
	};

	/**
	 * Created with the activity, so every message posted by device callbacks or the background
	 * task is handled on that thread's looper, which is where events and the views are changed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 39322: one alarm entry fetched from the web server
			if (msg.what == 39322) {
				try {
					// The message object is a single alarm JSON object; its UTC time is turned
					// into local text and kept as a kind-1 EventItem.
					JSONObject json1 = (JSONObject) msg.obj;
					String time = json1.getString("time");
					String timeStr = convertUtcToLocal(time);
					int type = json1.getInt("type");
					String name = json1.getString("name");
					EventItem item = new EventItem(timeStr, type, name,
							json1.getString("viewURL"), json1.getString("reason"));
					events.add(item);
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// The list is refreshed even when a field is missing, so earlier rows stay
					// visible.
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// Any other message must carry a DeviceSession as obj; update and onDataReceived both
			// put the callback's user object there.
			DeviceSession dev = (DeviceSession) msg.obj;
			// Messages from other sessions are dropped before the footer or the button is touched.
			if (dev.userId != device.userId)
				return;
			Bundle data = msg.getData();
			byte[] bytes = null;
			if (data != null)
				bytes = data.getByteArray("data");
			// The loading row goes away on any message from this device, including offline states
			// and codes not handled below.
			eventListView.removeFooterView(loadingFooter);
			int type = msg.what;
			switch (type) {
			// device connection states treated as offline
			case 2102:
			case 2103:
			case 2104:
			case 2105:
			case 2106:
			case 2107: {
				Toast.makeText(ActivityEventList.this,
						getText(R.string.toast_sys_offline),
						Toast.LENGTH_SHORT).show();
				return;
			}

			// record file list response
			case 71: {
				// Re-enabled first, so an empty or short reply still lets the user search again.
				searchButton.setEnabled(true);
				// Reply layout: a 12-byte header with an int at offset 0, two version bytes at 8
				// and 9, and an unsigned record count at 10, followed by 12-byte records.
				if ((bytes != null) && (bytes.length >= 12)) {
					int instID = ByteConverter.readInt(bytes, 0);
					byte major = bytes[8];
					byte minor = bytes[9];
					int count = bytes[10] & 0xFF;
					// The count is capped by the bytes actually present; for example, a 40-byte
					// reply allows (40 - 12) / 12 = 2 records even if the header says 5.
					count = Math.min(count, (bytes.length - 12) / 12);
					if (count > 0) {
						for (int i = 0; i < count; i++) {
							byte[] b = new byte[8];
							// The first 8 bytes of each record are decoded as an Ex_DayTime_t; the
							// other 4 bytes are not read here.
							System.arraycopy(bytes, i * 12 + 12, b, 0,
									b.length);
							Ex_DayTime_t record = new Ex_DayTime_t(b);
							// The month field is decremented in place before getTimeInMillis reads
							// it.
							record.month--;
							EventItem item = new EventItem(instID, 0,
									record.getTimeInMillis(), 0, 0);
							events.add(item);
						}
						// Segments are shown oldest first by comparing getDate, which wraps the
						// stored timeMillis.
						Collections.sort(events, new Comparator<EventItem>() {

							@Override
							public int compare(EventItem object1,
									EventItem object2) {
								return object1.getDate().compareTo(
										object2.getDate());
							}
						});
						adapter.notifyDataSetChanged();
					}

					// The toast appears only when nothing at all was added, including when the
					// count was zero.
					if (events.size() == 0)
						Toast.makeText(ActivityEventList.this,
								getText(R.string.toast_search_no_event),
								Toast.LENGTH_SHORT).show();
				}
				return;
			}

			// event list response
			case 11: {
				searchButton.setEnabled(true);
				// Same header and 12-byte records as the file list, but each record also carries
				// type, status and area bytes after its time.
				if ((bytes != null) && (bytes.length >= 12)) {
					int instID = ByteConverter.readInt(bytes, 0);
					byte major = bytes[8];
					byte minor = bytes[9];
					int count = bytes[10] & 0xFF;
					count = Math.min(count, (bytes.length - 12) / 12);
					if (count > 0) {
						for (int i = 0; i < count; i++) {
							byte[] b = new byte[8];
							int offset = i * 12 + 12;
							System.arraycopy(bytes, offset, b, 0, b.length);
							Ex_DayTime_t record = new Ex_DayTime_t(b);
							record.month--;
							// Bytes at offsets 8 and 9 of the record are signed; area at offset 10
							// is read unsigned, from 0 to 255.
							byte type1 = bytes[(offset + 8)];
							byte status1 = bytes[(offset + 9)];
							int area = bytes[(offset + 10)] & 0xFF;
							System.out.println(major + " area:" + area
									+ ", Event:" + type1 + ", Status: "
									+ status1 + " -> " + record.year + "/"
									+ record.month + "/" + record.day + " "
									+ record.hour + ":" + record.minute + ":"
									+ record.second + ") ");
							// Rows are kept in reply order; unlike the file list, this branch does
							// not sort.
							EventItem item = new EventItem(instID, type1,
									record.getTimeInMillis(), status1, area);
							events.add(item);
						}
						adapter.notifyDataSetChanged();
					}
					if (events.size() == 0)
						Toast.makeText(ActivityEventList.this,
								getText(R.string.toast_search_no_event),
								Toast.LENGTH_SHORT).show();
				}
				return;
			}
			}

		}
	};

	/**
	 * Returns the local wall-clock time shifted by a whole number of hours; for example, -6 at
	 * 12:00:00 gives 06:00:00 on the same day, and 0 gives the current time.
	 */
	private static String formatShiftedTime(int hourOffset) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getDefault());
		Calendar calendar = Calendar.getInstance();
		Date now = new Date();
		calendar.setTime(now);
		if (hourOffset != 0)
			calendar.add(Calendar.HOUR, hourOffset);
		return format.format(calendar.getTime());
	}

	/**
	 * Clears the list, shows the loading row and either fakes an offline message or sends a list
	 * request for the given range and camera; the reply arrives later through onDataReceived.
	 */
	private void loadRecords(long startTime, long endTime, int eventID,
			int camIndexID) {
		if (device == null)
			return;

		// Old rows go before the request so the reply's rows are not appended to a previous
		// result.
		events.clear();
		// Checking the footer count keeps a repeated load from adding a second loading row.
		if (eventListView.getFooterViewsCount() == 0) {
			eventListView.addFooterView(loadingFooter);
		}
		eventListView.setAdapter(adapter);
		// status codes 2101..2109 mean the device is not reachable
		if ((device.statusCode >= 2101)
				&& (device.statusCode < 2110)) {
			// Posting an offline code through the handler reuses its toast and footer removal
			// instead of duplicating them here.
			Message msg = handler.obtainMessage();
			msg.what = 2105;
			msg.obj = device;
			handler.sendMessage(msg);
		} else {
			byte[] content1;
			int ctrlType;
			// Alarm lists ask for events of type eventID on the given camera; video lists ask for
			// record files on it; the type sent tells the device which request the bytes hold.
			if (listType == listTypeAlarm) {
				content1 = Ex_IOCTRLListEventReq.parseConent(camIndexID,
						startTime, endTime, (byte) 0, (byte) eventID);

				ctrlType = 10;
			} else {
				content1 = Ex_IOCTRLListRecordFilesReq.parseConent(camIndexID,
						startTime, endTime);

				ctrlType = 70;
			}

			// The search button stays disabled until the handler gets a list reply; offline codes
			// do not re-enable it.
			this.device.sendIoCtrlRaw(ctrlType, content1, 24);
			searchButton.setEnabled(false);
		}

	}

	/**
	 * Shows the text as the title of a dialog whose only button just closes it.
	 */
	private void showMessage(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				ActivityEventList.this);
		builder.setTitle(message.toString());
		builder.setPositiveButton(R.string.btn_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.create().show();
	}

	/**
	 * Reads "yyyy-MM-dd HH:mm:ss" as UTC and prints it in the device's zone; for example, 12:00:00
	 * UTC prints as 20:00:00 in a UTC+8 zone, with the date rolling forward when needed.
	 */
	public static String convertUtcToLocal(String dateStr) {
		SimpleDateFormat UTCFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		UTCFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date dateTime = null;
		try {
			dateTime = UTCFormat.parse(dateStr);
		} catch (ParseException ex) {
			ex.printStackTrace();
		}

		SimpleDateFormat loctimeFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		loctimeFormat.setTimeZone(TimeZone.getDefault());
		String locTime = loctimeFormat.format(Long.valueOf(dateTime
				.getTime()));
		return locTime;
	}

	/**
	 * Frames from the device are accepted but ignored.
	 */
	@Override
	public void consume(Bitmap bitmap) {

	}

	/**
	 * Copies a status callback into a handler message, with the session as obj so the userId check
	 * applies; no byte data is attached.
	 */
	@Override
	public void update(int callbackID, Object user, int arg2, int arg3) {

		Message msg = handler.obtainMessage();
		msg.what = callbackID;
		msg.arg1 = arg2;
		msg.arg2 = arg3;
		msg.obj = user;
		handler.sendMessage(msg);
	}

	/**
	 * Reads the device index and list type, builds the matching controls, registers with the
	 * device and, for video lists, starts the first load.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		deviceIndex = intent.getIntExtra("P2PDev_index", -1);
		listType = intent.getIntExtra("LIST_TYPE", listTypeAlarm);
		// The layout must match listType, because each branch below looks up views that exist in
		// only one of the two layouts.
		setContentView(listType == listTypeAlarm ? R.layout.alarm_event_list
				: R.layout.video_record_list);
		instance = this;
		adapter = new EventAdapter(this);

		eventListView = (ListView) findViewById(R.id.lstEventList);
		eventListView.setOnItemClickListener(eventItemClickListener);
		eventListView.setAdapter(adapter);

		// Alarm lists use begin and end pickers plus a query button; video lists use the range
		// dialog instead.
		if (listType == listTypeAlarm) {
			beginTimeView = (TextView) findViewById(R.id.tv_event_begin_time);
			endTimeView = (TextView) findViewById(R.id.tv_event_end_time);
			beginTimeLayout = (LinearLayout) findViewById(R.id.ll_criteri_begin);
			beginTimeLayout.setOnClickListener(beginTimeClickListener);
			endTimeLayout = (LinearLayout) findViewById(R.id.ll_criteri_end);
			endTimeLayout.setOnClickListener(endTimeClickListener);
			queryButton = (TextView) findViewById(R.id.btn_query);
			queryButton.setTypeface(ActivityMain.typeface);

			queryButton.setOnClickListener(searchClickListener);
			// Both pickers default to the last hour: the begin time is now plus hourOffsets[0],
			// the end time is now.
			beginCalendar = Calendar.getInstance(TimeZone.getDefault());
			endCalendar = Calendar.getInstance(TimeZone.getDefault());
			beginCalendar.add(Calendar.HOUR, hourOffsets[0]);

			Date beginDate = beginCalendar.getTime();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			format.setTimeZone(TimeZone.getDefault());
			String beginStr = format.format(beginDate.getTime());
			String endStr = format.format(endCalendar.getTime().getTime());

			beginTimeView.setText(beginStr);
			endTimeView.setText(endStr);

		} else {
			// Video lists start with the one-hour label, matching filterIndex 0.
			selectedCriteria = getResources().getText(R.string.one_hour)
					.toString();
			searchCriteriaView = (TextView) findViewById(R.id.search_criteria);
			searchCriteriaView.setText(selectedCriteria);
			searchCriteriaLayout = (LinearLayout) findViewById(R.id.search_criteri_layout);
			searchCriteriaLayout.setOnClickListener(searchCriteriaClickListener);
		}
		// The search button opens the range filter dialog, not the server query.
		searchButton = (Button) findViewById(R.id.search_btn);
		searchButton.setOnClickListener(filterClickListener);

		loadingFooter = getLayoutInflater().inflate(
				R.layout.loading_grid, null);
		systemNameView = (TextView) findViewById(R.id.txt_system_name);
		filterView = (TextView) findViewById(R.id.txt_filter);
		camSpinner = (Spinner) findViewById(R.id.spinner_cam_index);
		// Shows the one-hour range text, matching the default filterIndex of 0.
		filterView.setText(formatShiftedTime(-1) + " -- "
				+ formatShiftedTime(0));

		// Without a valid index no session is bound, and every later load returns early.
		if (deviceIndex >= 0) {
			device = ActivityMain.devices.get(deviceIndex);
			StringBuffer text = new StringBuffer(device.userName).append('(')
					.append(device.connectUid).append(')');
			systemNameView.setText(text.toString());

			// Registering as a data listener is what delivers replies to onDataReceived; onDestroy
			// removes both listeners.
			device.addFrameListener(this);
			device.addDataListener(this);

			// Video segments are loaded at once for the default range and camera; alarm lists wait
			// for the query button.
			if (listType == listTypeVideo) {

				Calendar startTime = Calendar.getInstance();
				Calendar endTime = Calendar.getInstance();
				startTime.add(Calendar.HOUR, hourOffsets[filterIndex]);
				loadRecords(startTime.getTimeInMillis(),
						endTime.getTimeInMillis(), 0, camIndex);
			}
		}

		// Changing the camera reloads the list for that camera with the current range.
		camSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int index, long view) {
				// Skipped on the first call, which comes from the initial selection, so opening
				// the screen does not send a second request.
				if (camReady) {
					camIndex = index;
					System.out.println("m_camIndex=" + camIndex);
					Calendar startTime = Calendar.getInstance();
					Calendar endTime = Calendar.getInstance();
					startTime.add(Calendar.HOUR, hourOffsets[filterIndex]);
					loadRecords(startTime.getTimeInMillis(),
							endTime.getTimeInMillis(), 0, camIndex);
				}
				if (!camReady) {
					camReady = true;
				}
				System.out.println("onItemSelected(..),m_camIndex=" + camIndex);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// Four fixed camera entries, whose positions become camIndex from 0 to 3.
		String[] labels = { "Camera 1", "Camera 2", "Camera 3", "Camera 4" };
		if (camAdapter == null) {
			camAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, labels);
		}
		camAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		camSpinner.setAdapter(camAdapter);
		// Selecting camIndex here triggers the first onItemSelected, which only sets camReady.
		camSpinner.setSelection(camIndex);

		backButton = (TextView) findViewById(R.id.btn_back);
		backButton.setTypeface(ActivityMain.typeface);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		super.onCreate(savedInstanceState);
	}

	/**
	 * Removes both listeners so the session stops calling into a finished activity.
	 */
	@Override
	protected void onDestroy() {
		if (this.device != null) {
			this.device.removeFrameListener(this);
			this.device.removeDataListener(this);
		}
		super.onDestroy();
	}

	/**
	 * Applies the ticked range when the positive button is pressed: it updates the range text and
	 * reloads from now plus the hour offset, up to now.
	 */
	private class FilterClickListener implements
			DialogInterface.OnClickListener {
		private FilterClickListener() {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Any button but the positive one leaves filterIndex unchanged and starts no query.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				filterIndex = selectedFilter;
				System.out.println("m_nFilter=" + filterIndex);
				Calendar calendar;
				Calendar endTime;
				// A filterIndex outside 0 to 5 leaves the text unchanged; only the rows offered by
				// the array resource can set it.
				switch (filterIndex) {
				case 0:
					filterView.setText(formatShiftedTime(-1) + " -- "
							+ formatShiftedTime(0));
					break;
				case 1:
					/* 选择最近六小时 */
					filterView.setText(formatShiftedTime(-6) + " -- "
							+ formatShiftedTime(0));
					break;
				case 2:
					/* 选择最近12小时 */
					filterView.setText(formatShiftedTime(-12) + " -- "
							+ formatShiftedTime(0));
					break;
				case 3:
					/* 选择最近二十四小时 */
					filterView.setText(formatShiftedTime(-24) + " -- "
							+ formatShiftedTime(0));
					break;
				case 4:
					/* 选择最近一星期 */
					filterView.setText(formatShiftedTime(-24 * 7) + " -- "
							+ formatShiftedTime(0));
					break;
				case 5:
					/* 选择最近一个月 */
					filterView.setText(formatShiftedTime(-24 * 30) + " -- "
							+ formatShiftedTime(0));
					break;

				}

				// As in the range dialog, the zone does not change the millisecond values sent to
				// loadRecords.
				calendar = Calendar
						.getInstance(TimeZone.getTimeZone("gmt"));
				endTime = Calendar.getInstance(TimeZone.getTimeZone("gmt"));

				if (hourOffsets[filterIndex] != 0) {
					calendar.add(Calendar.HOUR, hourOffsets[filterIndex]);
				}

				loadRecords(calendar.getTimeInMillis(),
						endTime.getTimeInMillis(), 0, camIndex);
			}
		}
	}

	/**
	 * One list row, built either from a device record (kind 0, with a timestamp, type, status and
	 * area) or from a server alarm (kind 1, with display text, name, URL and reason).
	 */
	public static class EventItem {
		private int kind = 0;
		private int instID = 0;
		private int eventType = 0;
		private long timeMillis = 0;
		private int status = 0;
		private int area = 0;
		private String timeText = "";
		private int type = 0;

		private String name = "";
		private String viewUrl = "";
		private String reason = "";

		/**
		 * Device form: the time is stored in milliseconds and name, viewUrl and timeText stay
		 * empty.
		 */
		public EventItem(int instID, int eventType, long timeMillis,
				int status, int area) {
			this.instID = instID;
			this.eventType = eventType;
			this.timeMillis = timeMillis;
			this.status = status;
			this.area = area;
		}

		/**
		 * Server form: the time is already formatted text and timeMillis stays 0, so getDate gives
		 * the epoch for these items.
		 */
		public EventItem(String timeText, int eventType, String name,
				String viewUrl, String reason) {
			this.kind = 1;
			this.timeText = timeText;
			this.type = eventType;
			this.name = name;
			this.viewUrl = viewUrl;
			this.reason = reason;
		}

		/**
		 * The static getters read private fields for the adapter and the click listener.
		 */
		static long getTimeMillis(EventItem event) {
			return event.timeMillis;
		}

		static String getName(EventItem event) {
			return event.name;
		}

		static String getTimeText(EventItem event) {
			return event.timeText;
		}

		static String getViewUrl(EventItem event) {
			return event.viewUrl;
		}

		/**
		 * A new Date is built on each call; the file-list sort uses it as the key.
		 */
		public Date getDate() {
			return new Date(this.timeMillis);
		}
	}

	/**
	 * Caches the row's child views in the row's tag so recycled rows skip the findViewById calls.
	 */
	private final class ViewHolder {
		public FrameLayout layout;
		public TextView eventView;
		public TextView timeView;
		public TextView qualityView;
	}

	/**
	 * Reads the shared events list directly, so callers must call notifyDataSetChanged after
	 * changing it.
	 */
	public class EventAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public EventAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return events.size();
		}

		@Override
		public Object getItem(int position) {
			return events.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Draws a row from the current listType: the alarm format uses the name and text time, the
		 * video format uses the formatted timestamp and a fixed quality label.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EventItem event = (EventItem) getItem(position);
			ActivityEventList.ViewHolder holder;
			// New rows are inflated and tagged once; recycled rows reuse the tag's holder.
			if (convertView == null) {
				convertView = this.inflater.inflate(R.layout.event_list, null);
				holder = new ActivityEventList.ViewHolder();
				holder.eventView = ((TextView) convertView
						.findViewById(R.id.event));
				holder.timeView = ((TextView) convertView
						.findViewById(R.id.time));
				holder.qualityView = ((TextView) convertView
						.findViewById(R.id.quality));
				holder.layout = ((FrameLayout) convertView
						.findViewById(R.id.eventLayout));
				convertView.setTag(holder);
			} else {
				holder = (ActivityEventList.ViewHolder) convertView.getTag();
			}
			StringBuffer timeText = new StringBuffer();
			// Alarm rows keep the quality slot's space but hide it.
			if (listType == listTypeAlarm) {
				String date = EventItem.getName(event) + " "
						+ EventItem.getTimeText(event);
				holder.timeView.setText(date);
				// Alarm rows keep the quality slot's space but hide it.
				holder.qualityView.setVisibility(View.INVISIBLE);
			} else {
				if (listType == listTypeVideo) {
					timeText.append(ActivityEventList.formatMillis(EventItem
							.getTimeMillis(event)));
					holder.timeView.setText(timeText.toString());
					holder.qualityView.setVisibility(View.VISIBLE);
					holder.qualityView.setText("VGA");
				}
			}

			return convertView;
		}

		/**
		 * 无事件后就不能点击列表
		 */
		@Override
		public boolean isEnabled(int position) {
			// Returns false for every position when there are no events, so a list showing only
			// the footer takes no clicks.
			if (events.size() == 0) {
				return false;
			}
			return super.isEnabled(position);
		}
	}

	/**
	 * Formats epoch milliseconds as local "yyyy-MM-dd HH:mm:ss" text.
	 */
	public static String formatMillis(long timeMillis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeMillis);

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getDefault());
		return format.format(calendar.getTime());
	}

	/**
	 * Wraps a device reply in a handler message, placing the bytes under "data" where the handler
	 * reads them back; a null array sends no bundle and the parsers then skip the reply.
	 */
	@Override
	public void onDataReceived(int type, Object user, byte[] data) {
		Message msg = this.handler.obtainMessage();
		msg.what = type;
		msg.obj = user;
		if (data != null) {
			Bundle b = new Bundle();
			b.putByteArray("data", data);
			msg.setData(b);
		}
		this.handler.sendMessage(msg);
	}

	/**
	 * Sends one POST to the alarm endpoint and hands each returned alarm to the handler as a
	 * separate message.
	 */
	public class AlarmQueryTask extends AsyncTask<String, String, JSONObject> {

		private Context context;
		private String url = ApiConfig.baseUrl + "/app/getAlarm";

		public AlarmQueryTask(Context context) {
			this.context = context;
		}

		/**
		 * Fills in the push token, device UID and the begin and end range as seconds in string
		 * form; a JSONException is only logged and leaves the body partly filled.
		 */
		private void fillRequestParams(JSONObject json) {
			try {
				json.put(KEY_INST_ID, ActivityMain.getPushToken());
				json.put(KEY_DID, device.deviceUid);
				// These values come straight from the calendars, without the 59 seconds the search
				// listener adds for its check.
				String durStart = beginCalendar.getTimeInMillis() / 1000 + "";
				String durEnd = endCalendar.getTimeInMillis() / 1000 + "";
				json.put(KEY_DUR_START, durStart);
				json.put(KEY_DUR_END, durEnd);

				Log.d(getClass().getCanonicalName(), "readProp: json =" + json);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		/**
		 * Runs off the UI thread; rows reach the list only through handler messages, never by
		 * touching events here.
		 */
		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject json = new JSONObject();
			HttpURLConnection urlConnection = null;
			BufferedReader reader = null;

			try {
				URL httpUrl = new URL(url);
				urlConnection = (HttpURLConnection) httpUrl.openConnection();
				// Output must be enabled before getOutputStream can write the JSON body.
				urlConnection.setDoOutput(true);

				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Content-Type",
						"application/json");
				urlConnection.setRequestProperty("Accept", "application/json");
				JSONObject json1 = new JSONObject();
				fillRequestParams(json1);
				Log.d(getClass().getCanonicalName(), "doInBackground: json.prop="
						+ json1);
				Writer wr = new BufferedWriter(new OutputStreamWriter(
						urlConnection.getOutputStream(), "UTF-8"));
				// Closing the writer finishes the request body before the response code is read.
				wr.write(json1.toString());
				wr.close();

				Log.d(getClass().getCanonicalName(), "doInBackground: status="
						+ urlConnection.getResponseCode());

				// Each line is kept with a newline so the whole body can be parsed as one JSON
				// text.
				InputStream inputStream = urlConnection.getInputStream();
				StringBuffer buffer = new StringBuffer();
				if (inputStream != null) {
					reader = new BufferedReader(new InputStreamReader(
							inputStream));

					String line;
					while ((line = reader.readLine()) != null) {
						buffer.append(line + "\n");
					}

					// An empty body returns null, so no messages are posted and the list stays
					// cleared.
					if (buffer.length() != 0) {
						json = new JSONObject(buffer.toString());

					} else {
						return null;
					}
				} else {
					return null;
				}
				Log.i(getClass().getCanonicalName(), json.toString());

				// The "alarms" value is read as a string and parsed again as an array; if it is
				// missing, the JSONException is logged and no rows are posted.
				JSONArray jsonArray = new JSONArray(json.getString(KEY_ALARMS));

				if (jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject alarm = jsonArray.getJSONObject(i);
						String time = alarm.getString("time");
						String timeStr = convertUtcToLocal(time);
						int type = alarm.getInt("type");
						String name = alarm.getString("name");
						System.out.println(name + timeStr);
						// Each alarm object goes to the handler, which parses it again under
						// message code 39322.
						Message tmp = handler.obtainMessage();
						tmp.what = 39322;
						tmp.obj = alarm;
						handler.sendMessage(tmp);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The connection and reader are closed on every path, including early returns and
				// exceptions.
				if (urlConnection != null)
					urlConnection.disconnect();
				if (reader != null)
					try {
						reader.close();
					} catch (IOException e) {
						Log.e(getClass().getCanonicalName(),
								"Error closing stream", e);
					}
			}

			// Returns the parsed response, or the empty object created at the start if the request
			// failed before parsing.
			return json;
		}

	}
}
