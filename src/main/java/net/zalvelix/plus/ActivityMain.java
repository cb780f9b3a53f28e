package net.zalvelix.plus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.auth.AppConfig;
import net.zalvelix.mqtt.MqttInitActivity;
import net.zalvelix.signin.view.AuthChangePasswdActivity;
import net.zalvelix.signin.view.AuthMainActivity;
import protocol.CardRecord2;

/**
 * The main screen: the stored cameras and hubs, one connected DeviceSession each, with their
 * names and connection status. It also holds the app-wide state the other screens read.
 */
public class ActivityMain extends Activity implements BitmapConsumer {
	public static ActivityMain instance;
	public static List<DeviceSession> devices = new ArrayList<>();
	public static int selectedDevIndex = 0;
	public static int currentIndex = 0;
	public static List<CardRecord2> pendingMessages = new ArrayList<>();
	public static Typeface typeface = Typeface.DEFAULT;
	public static Typeface tf = Typeface.DEFAULT;
	public static Vibrator vibrator;
	public static MediaPlayer alarmPlayer;
	public static MediaPlayer soundPlayer;
	/** 1 live view, 2 playback of a record. */
	public static int liveViewType = 1;
	public static int avType = 0;
	public static int liveViewMode = 0;
	public static boolean fromEventNotify = false;
	public static int screenWidth, displayWidth, displayHeight, halfWidth, halfHeight;
	public static String documentsPath = "";
	public static String storagePath = "";
	/** The app passcode from TabPara: empty, or an on/off flag character followed by the PIN. */
	public static String passcode = "";
	public static long tabParaId = 0;
	/** Set by ActivityPasscodeLock once the PIN was entered; the lock is asked for again in a new process. */
	public static boolean unlocked = false;
	/** Request codes of the screens whose results come back here (2 is ActivityLiveView's snapshot). */
	static final int REQUEST_ADD_DEVICE = 3;
	static final int REQUEST_EDIT_DEVICE = 4;
	static final int REQUEST_ACCOUNT = 5;
	static final int REQUEST_FOLDER = 6;
	/** Push (MqttInitActivity) and AppStatusService are started once, when the main screen first opens. */
	public static boolean pushStarted = false;

	private ListView deviceList;
	private DeviceAdapter adapter;
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_main);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = displayWidth = dm.widthPixels;
		displayHeight = dm.heightPixels;
		halfWidth = displayWidth / 2;
		halfHeight = displayHeight / 2;
		File files = getExternalFilesDir(null);
		// The default folder only while none is set, so a picked one stays when this screen is re-created.
		if (storagePath.isEmpty()) {
			storagePath = (files != null ? files : getFilesDir()).getAbsolutePath();
			documentsPath = storagePath + "/Documents";
		}
		new File(documentsPath).mkdirs();
		loadPasscode();
		// A passcode whose first character is '1' is switched on: the lock checks it before the list shows.
		if (passcode.startsWith("1") && !unlocked) {
			startActivity(new Intent(this, ActivityPasscodeLock.class).putExtra("DO_MODE_VERIFY_toLogin", 1));
			finish();
			return;
		}
		if (!pushStarted) {
			pushStarted = true;
			startActivity(new Intent(this, MqttInitActivity.class));
			startService(new Intent(this, AppStatusService.class));
		}
		loadDevices();
		deviceList = findViewById(R.id.device_list);
		adapter = new DeviceAdapter();
		deviceList.setAdapter(adapter);
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedDevIndex = position;
				currentIndex = position;
				startActivity(new Intent(ActivityMain.this, ActivityLiveView_v3.class));
			}
		});
		// A long press edits the device, the add button adds one; ActivitySetting reads no extras as a new device.
		deviceList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ActivityMain.this, ActivitySetting.class);
				intent.putExtra("P2PDev_index", position);
				startActivityForResult(intent, REQUEST_EDIT_DEVICE);
				return true;
			}
		});
		findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(ActivityMain.this, ActivitySetting.class), REQUEST_ADD_DEVICE);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		onChildResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.menu_share).setEnabled(!devices.isEmpty());
		return true;
	}

	/** Each screen is opened as its own code expects: the account page and the folder picker return a result. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_account:
				startActivityForResult(new Intent(this, AuthMainActivity.class), REQUEST_ACCOUNT);
				return true;
			case R.id.menu_change_password:
				startActivity(new Intent(this, AuthChangePasswdActivity.class));
				return true;
			case R.id.menu_app_lock:
				startActivity(new Intent(this, ActivityPasscodeLock.class));
				return true;
			case R.id.menu_share:
				startActivity(new Intent(this, ActivityAuth.class).putExtra("P2PDev_index", selectedDevIndex));
				return true;
			case R.id.menu_storage_folder:
				startActivityForResult(new Intent(this, MyFileManager.class), REQUEST_FOLDER);
				return true;
			case R.id.menu_about:
				try {
					new AboutDialog(this, getString(R.string.app_name),
							getPackageManager().getPackageInfo(getPackageName(), 0).versionName).show();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				return true;
			case R.id.menu_service:
				startActivity(new Intent(this, MainServiceIntroduceShow.class));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * A child screen's result: ActivitySetting adds the new device to devices itself (P2PDev_index),
	 * so it is connected here; an edited device reconnects with its new UID and password.
	 * A logout or deleted account (RESULT_OK) closes this screen, and a picked folder becomes the storage paths.
	 */
	public void onChildResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ACCOUNT && resultCode == Activity.RESULT_OK) {
			finish();
			return;
		}
		if (requestCode == REQUEST_FOLDER && resultCode == 2 && data != null) {
			documentsPath = storagePath = data.getStringExtra("file");
		}
		if (resultCode == Activity.RESULT_OK && data != null
				&& (requestCode == REQUEST_ADD_DEVICE || requestCode == REQUEST_EDIT_DEVICE)) {
			int index = data.getIntExtra("P2PDev_index", -1);
			if (index >= 0 && index < devices.size()) {
				DeviceSession device = devices.get(index);
				device.deviceName = device.userName;
				device.removeFrameListener(this);
				device.addFrameListener(this);
				if (requestCode == REQUEST_EDIT_DEVICE) {
					device.disconnect();
				}
				device.connect(0);
			}
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		for (DeviceSession device : devices) {
			device.removeFrameListener(this);
		}
	}

	private void loadPasscode() {
		CameraDatabase db = new CameraDatabase(this);
		try {
			Cursor c = db.queryParaRows();
			if (c.moveToFirst()) {
				tabParaId = c.getLong(0);
				passcode = c.getString(1) == null ? "" : CameraDatabase.decodeName(c.getString(1));
			} else {
				// SQLite takes no insert without a column, so the first row starts with an empty PIN.
				android.content.ContentValues para = new android.content.ContentValues();
				para.put("pin_code", "");
				tabParaId = CameraDatabase.insertPara(this, para);
				passcode = "";
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
	}

	/** One session per stored camera or hub, each connected. */
	private void loadDevices() {
		for (DeviceSession device : devices) {
			device.disconnect();
		}
		devices.clear();
		CameraDatabase db = new CameraDatabase(this);
		try {
			Cursor c = db.queryAllCameras();
			while (c.moveToNext()) {
				DeviceSession device = new DeviceSession(getApplication());
				device.userId = c.getLong(0);
				device.userName = c.getString(1) == null ? "" : c.getString(1);
				device.deviceName = device.userName;
				device.deviceUid = CameraDatabase.decodeName(c.getString(2) == null ? "" : c.getString(2));
				device.password = CameraDatabase.decodeName(c.getString(5) == null ? "" : c.getString(5));
				device.deviceType = c.getInt(10);
				device.syncUid();
				device.addFrameListener(this);
				devices.add(device);
				device.connect(0);
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
		if (selectedDevIndex >= devices.size()) {
			selectedDevIndex = 0;
		}
	}

	/** A session's connection status changed: show it. */
	@Override
	public void update(int status, Object session, int handle, int mode) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void consume(android.graphics.Bitmap bitmap) {
	}

	public static String getPushToken() {
		return AppConfig.getDeviceToken(wiflyhome.getAppContext());
	}

	/** The text of a DeviceSession status code. */
	public static String getStatusText(Context context, int status) {
		int id;
		switch (status) {
			case 2101: id = R.string.txt_status_connecting; break;
			case 2103: id = R.string.txt_status_unknown_device; break;
			case 2104: id = R.string.txt_status_wrong_password; break;
			case 2105: id = R.string.txt_status_offline; break;
			case 2106: id = R.string.txt_status_disconnected; break;
			case 2107: id = R.string.txt_status_too_many_users; break;
			case 2108: id = R.string.txt_status_no_privilege; break;
			case 2110: id = R.string.txt_status_online; break;
			case 2111:
			case 2112: id = R.string.txt_status_not_authorized; break;
			default: id = R.string.txt_status_not_connected; break;
		}
		return context.getString(id);
	}

	/** True when a stored device already has this name. */
	public static boolean hasDevice(String name) {
		for (DeviceSession device : devices) {
			if (device.userName.equals(name)) {
				return true;
			}
		}
		return false;
	}

	public static int indexOfCamera(DeviceSession device) {
		return devices.indexOf(device);
	}

	/** The four bytes of value, least significant first. */
	public static byte[] intToLeBytes(int value) {
		return ByteConverter.intToBytes(value);
	}

	private class DeviceAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int position) {
			return devices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView != null ? convertView
					: getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
			DeviceSession device = devices.get(position);
			((TextView) view.findViewById(android.R.id.text1)).setText(device.userName);
			((TextView) view.findViewById(android.R.id.text2)).setText(getStatusText(ActivityMain.this, device.statusCode));
			return view;
		}
	}
}
