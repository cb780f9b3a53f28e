package net.zalvelix.plus;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import app.remote.ControlPagerAdapter;
import app.remote.DeviceCallback;
import net.zalvelix.liveview.TouchedView;
import protocol.ApduCommands;
import protocol.CardRecord2;

/**
 * One device's screen: the device chosen on ActivityMain, its live video, the listen, talk,
 * snapshot and record buttons, the page pager and the way to the device's settings (IPCSettings).
 * The panels of the pages reach it through the statics and the state getters and setters below.
 */
public class ActivityLiveView_v3 extends FragmentActivity implements DeviceCallback {
	/** The session of the device this screen shows; settings pages and panels use it too. */
	public static DeviceSession currentDevice2;
	public static ActivityLiveView_v3 instance;
	public static Vibrator vibrator;
	/** The index of the voice entry chosen last. */
	public static int selectedIndex2 = -1;

	/** 1 marks the 0x0135 request AlarmDeviceList2 sends, 0 the other one. */
	public int fontSize = 0;

	private TouchedView liveView;
	private LiveViewPager liveViewPager;
	private ViewPager viewPager;
	private ControlPagerAdapter pagerAdapter;
	private View controlBar;
	private TextView titleText;
	private View listenButton, speakButton, snapshotButton, recordButton, settingButton;

	/** Rows of {device type, device id}, one a page. */
	private int[][] presetTable = new int[][] { { 999, 0 } };
	private int level = 1;
	private int viewMode = 0;
	private int sceneModeState = -1;
	private int selectedId = -1;
	private int cellCount = 0;
	private int menuState = 0;
	private boolean muted = true;
	private boolean listening = false;
	private boolean recording = false;
	private CardRecord2 selectedItem;
	private BaseAdapter[] adapters = new BaseAdapter[11];
	private BaseAdapter sortAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		if (ActivityMain.selectedDevIndex >= 0 && ActivityMain.selectedDevIndex < ActivityMain.devices.size()) {
			currentDevice2 = ActivityMain.devices.get(ActivityMain.selectedDevIndex);
		} else {
			currentDevice2 = null;
		}
		setContentView(R.layout.liveview_v3);
		liveView = (TouchedView) findViewById(R.id.lv_video);
		liveViewPager = (LiveViewPager) findViewById(R.id.lv_pager);
		titleText = (TextView) findViewById(R.id.tv_lv_title);
		listenButton = findViewById(R.id.btn_lv_listen);
		speakButton = findViewById(R.id.btn_lv_speak);
		snapshotButton = findViewById(R.id.btn_lv_snapshot);
		recordButton = findViewById(R.id.btn_lv_record);
		settingButton = findViewById(R.id.btn_lv_setting);
		listenButton.setOnClickListener(listenListener);
		speakButton.setOnTouchListener(speakListener);
		snapshotButton.setOnClickListener(snapshotListener);
		recordButton.setOnClickListener(recordListener);
		settingButton.setOnClickListener(settingListener);
		if (currentDevice2 != null) {
			titleText.setText(currentDevice2.deviceName);
		}
		pagerAdapter = new ControlPagerAdapter(getSupportFragmentManager());
		pagerAdapter.setPages(this);
		liveViewPager.setAdapter(pagerAdapter);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (currentDevice2 == null) {
			return;
		}
		// The device is connected by ActivityMain; video starts once its session is ready.
		DeviceSession.liveViewEnabled = true;
		liveView.bindDevice(currentDevice2, 0);
		if (!currentDevice2.isConnected()) {
			currentDevice2.connect(0);
		}
		currentDevice2.startAV(ActivityMain.liveViewType, 0, 0L);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (currentDevice2 == null) {
			return;
		}
		if (recording) {
			recording = false;
			currentDevice2.stopRecording();
		}
		if (listening) {
			listening = false;
			currentDevice2.stopAudio();
		}
		liveView.unbindDevice();
		currentDevice2.stopAV();
		DeviceSession.liveViewEnabled = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (instance == this) {
			instance = null;
		}
	}

	private final View.OnClickListener listenListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (currentDevice2 == null) {
				return;
			}
			listening = !listening;
			if (listening) {
				currentDevice2.startAudio();
			} else {
				currentDevice2.stopAudio();
			}
			setMuted(!listening);
		}
	};

	/** Talk while the button is held. */
	private final View.OnTouchListener speakListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (currentDevice2 == null) {
				return false;
			}
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				currentDevice2.startIntercom();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				currentDevice2.stopIntercom();
			}
			return false;
		}
	};

	/** Saves the last frame as a JPEG in the app's folder under storagePath. */
	private final View.OnClickListener snapshotListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			File folder = new File(ActivityMain.storagePath, "SmartbearS Plus");
			folder.mkdirs();
			Bitmap bmp = liveView.getLastFrame();
			boolean saved = false;
			if (bmp != null) {
				File file = new File(folder, makeFileName(".jpg"));
				try (FileOutputStream out = new FileOutputStream(file)) {
					saved = bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (saved) {
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + folder.getAbsolutePath())));
			}
			MessageUtils.showToast(ActivityLiveView_v3.this,
					getText(saved ? R.string.tips_snapshot1 : R.string.tips_snapshot0).toString());
		}
	};

	/** The first tap starts a recording at 15 fps, the next stops it. */
	private final View.OnClickListener recordListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (currentDevice2 == null) {
				return;
			}
			if (recording) {
				recording = false;
				currentDevice2.stopRecording();
				MessageUtils.showToast(ActivityLiveView_v3.this, getText(R.string.tips_record_stop).toString());
				return;
			}
			File folder = new File(ActivityMain.storagePath, "SmartbearS Plus");
			if (!folder.exists() && !folder.mkdirs()) {
				MessageUtils.showToast(ActivityLiveView_v3.this, getText(R.string.tips_failed_createdir).toString());
				return;
			}
			int ret = currentDevice2.startRecording(new File(folder, makeFileName(".avi")).getAbsolutePath(), 15.0f);
			recording = ret >= 0;
			MessageUtils.showToast(ActivityLiveView_v3.this,
					getText(recording ? R.string.tips_record_succ : R.string.tips_record_fail).toString());
		}
	};

	private final View.OnClickListener settingListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openSettingsPage(ActivityLiveView_v3.this, ActivityLiveView_v3.this, 0, 0, 0, 0, null);
		}
	};

	/** yyyyMMdd_HHmmss_SSS plus the extension. */
	private static String makeFileName(String extension) {
		Calendar c = Calendar.getInstance();
		return String.format(java.util.Locale.US, "%04d%02d%02d_%02d%02d%02d_%03d%s", c.get(Calendar.YEAR),
				c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),
				c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND), extension);
	}

	/**
	 * Opens the device's settings (IPCSettings). The page type, item id and the two arguments, and
	 * the record if any, go along as extras for the page that reads them.
	 */
	public void openSettingsPage(Context context, ActivityLiveView_v3 activity, int pageType, int itemId, int arg1,
			int arg2, Object record) {
		Intent intent = new Intent();
		// IPCSettings is not in the build yet, so it is named rather than referenced.
		intent.setClassName(context, "net.zalvelix.plus.IPCSettings");
		intent.putExtra("page_type", pageType);
		intent.putExtra("intent_device_id", itemId);
		intent.putExtra("page_arg1", arg1);
		intent.putExtra("page_arg2", arg2);
		if (record instanceof java.io.Serializable) {
			intent.putExtra("intent_smartdevice_object", (java.io.Serializable) record);
		}
		context.startActivity(intent);
	}

	// ---- statics the preset listeners and settings pages call ----

	/** The camera preset number of the preset button slot (1 to 4) for the camera shown. */
	public static int getPresetSlot(ActivityLiveView_v3 activity, int slot) {
		int cam = currentDevice2 == null ? 0 : Math.max(currentDevice2.camIndex, 0);
		return cam * 4 + slot;
	}

	/** Stores the camera's present position as preset index (PTZ command 9). */
	public static void setPreset(ActivityLiveView_v3 activity, int index) {
		if (currentDevice2 == null) {
			return;
		}
		currentDevice2.sendIoCtrlRaw(9, ApduCommands.FrameBuilder.frameWithByte(index, (byte) 1), 8);
	}

	/** Makes session the current device, connecting it if it is not. */
	public static void attachDevice(DeviceSession session) {
		currentDevice2 = session;
		if (session != null && !session.isConnected()) {
			session.connect(0);
		}
	}

	// ---- DeviceCallback: the page count of the pager ----

	@Override
	public void setLevel(int level) {
		this.level = level;
	}

	@Override
	public int getLevel() {
		return level;
	}

	@Override
	public void refresh() {
		refreshPager();
	}

	// ---- state ----

	public int getViewMode() {
		return viewMode;
	}

	public void setDisplayMode(int mode) {
		viewMode = mode;
	}

	public int getSceneModeState() {
		return sceneModeState;
	}

	public void setSceneModeIndex(int index) {
		sceneModeState = index;
		selectedId = index;
	}

	public boolean isSceneActive() {
		return sceneModeState >= 0;
	}

	public int getSelectedId() {
		return selectedId;
	}

	public void setSelectedIndex(int index) {
		selectedId = index;
	}

	public void selectSortItem(int position) {
		selectedId = position;
	}

	public void setSelectedItem(CardRecord2 item) {
		selectedItem = item;
	}

	public void setCellCount(int count) {
		cellCount = count;
	}

	public void setMenuState(int state) {
		menuState = state;
	}

	public void setMuted(boolean muted) {
		this.muted = muted;
	}

	public int[][] getPresetTable() {
		return presetTable;
	}

	// ---- pagers ----

	public LiveViewPager getLiveViewPager() {
		return liveViewPager;
	}

	public ControlPagerAdapter getPagerAdapter() {
		return pagerAdapter;
	}

	public void setViewPager(ViewPager pager) {
		viewPager = pager;
	}

	public ViewPager getViewPager() {
		return viewPager;
	}

	public void setControlBar(View bar) {
		controlBar = bar;
	}

	public void refreshControlBar() {
		if (controlBar != null) {
			controlBar.invalidate();
		}
	}

	/** Rebuilds the pages of the page pager. */
	public void refreshPager() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pagerAdapter.notifyDataSetChanged();
			}
		});
	}

	/** The page rows are read again; the pager then shows them. */
	public void reloadItems() {
		level = presetTable.length;
		refreshPager();
	}

	/** Redraws the sort list after its order changed. */
	public void getEmptyFragment() {
		if (sortAdapter != null) {
			sortAdapter.notifyDataSetChanged();
		}
	}

	// ---- the adapters the panels hand over, one a panel, so a refresh reaches them ----

	public void setAdapter1(BaseAdapter adapter) { adapters[1] = adapter; }
	public void setAdapter3(BaseAdapter adapter) { adapters[3] = adapter; }
	public void setAdapter4(BaseAdapter adapter) { adapters[4] = adapter; }
	public void setAdapter5(BaseAdapter adapter) { adapters[5] = adapter; }
	public void setAdapter6(BaseAdapter adapter) { adapters[6] = adapter; }
	public void setAdapter8(BaseAdapter adapter) { adapters[8] = adapter; }
	public void setAdapter10(BaseAdapter adapter) { adapters[10] = adapter; }
	public void setLowerAdapter(BaseAdapter adapter) { adapters[0] = adapter; }
	public void setRightAdapter(BaseAdapter adapter) { adapters[2] = adapter; }
	public void setRightAdapterSlot(BaseAdapter adapter) { adapters[7] = adapter; }
	public void setSceneAdapter(BaseAdapter adapter) { adapters[9] = adapter; }
	private BaseAdapter secondaryAdapter, eventAdapter;
	public void setSecondaryAdapter(BaseAdapter adapter) { secondaryAdapter = adapter; }
	public void setEventAdapter(BaseAdapter adapter) { eventAdapter = adapter; }
	public void showNextPage2(BaseAdapter adapter) { sortAdapter = adapter; }

	/** The health motion list's adapter (setAdapter9 is not called in this copy). */
	public BaseAdapter getAdapter9() {
		return null;
	}

	/** An alarm of type arrived for device: the event list is redrawn. */
	public void addAlarmEvent(int type, CardRecord2 device) {
		if (eventAdapter != null) {
			eventAdapter.notifyDataSetChanged();
		}
	}

	public void addEventByCategory(int type, CardRecord2 device) {
		addAlarmEvent(type, device);
	}

	/** Opens the learning (train) page of an IR appliance: settings page 3 with its record. */
	public void view_trainbutton(CardRecord2 device) {
		openSettingsPage(this, this, 3, device.getSerial(), 0, 0, device);
	}

	/** The page pager; setScanScroll(false) stops swiping while a panel's slider is dragged. */
	public static class LiveViewPager extends ViewPager {
		private boolean scanScroll = true;

		public LiveViewPager(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public void setScanScroll(boolean scanScroll) {
			this.scanScroll = scanScroll;
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			return scanScroll && super.onInterceptTouchEvent(ev);
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			return scanScroll && super.onTouchEvent(ev);
		}
	}

	/** One page of the pager: row "index" of the preset table. */
	public static class ControlPanelFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return new FrameLayout(getActivity());
		}
	}
}
