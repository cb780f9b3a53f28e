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
import app.remote.LiveViewHost;
import net.zalvelix.liveview.TouchedView;
import protocol.ApduCommands;
import protocol.CardRecord2;
import protocol.CredentialRecord;
import protocol.WindowRecord;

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

	/** 1 marks AlarmDeviceList2's master-PIN check (0x0135), 0 its user-PIN check. */
	public int fontSize = 0;

	private TouchedView liveView;
	private LiveViewPager liveViewPager;
	private ViewPager viewPager;
	private ControlPagerAdapter pagerAdapter;
	private View controlBar;
	private TextView titleText;
	private View listenButton, speakButton, snapshotButton, recordButton, settingButton;

	/**
	 * Rows of {page type, device id}: the pages of the page group (view mode) shown, then the
	 * control page {999, 0} (the control bar and its page pager) as the last row.
	 */
	private int[][] presetTable = new int[][] { CONTROL_ROW };
	private static final int[] CONTROL_ROW = { 999, 0 };
	/** The "index" argument of the fragment that shows the control page (the table's last row). */
	public static final int CONTROL_PAGE = -1;
	/**
	 * The list pages of each page group, in view mode order: defense, switch, appliance,
	 * multimedia, health and scene (LiveViewControlBar's modes 0 to 5). The remote pages of the
	 * appliance and multimedia groups are added per device in buildPresetTable.
	 */
	private static final int[][] GROUP_PAGES = {
			{ 1000, 100, 101, 102, 103, 104, 105, 107, 110, 111, 120, 121, 11, 33, 34 },
			{ 7, 9, 16, 20, 504, 19, 28, 12, 508, 27, 8, 88, 89 },
			{ 41 },
			{ 35 },
			{ 122, 124, 135, 221, 507 },
			{ 501, 1004, 502, 506 } };
	/**
	 * The remote page of each appliance kind a VOC host holds, by its event code from 200 on (as
	 * VocHostNewDevice adds them and IrListPanel reads them): AC, TV, set-top box, DVD, projector,
	 * fan, none, dehumidifier, stereo, robot sweeper.
	 */
	private static final int[] VOC_PAGES = { 1, 0, 13, 2, 5, 4, -1, 17, 14, 25 };
	private int level = 0;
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
		instance = this;
		if (ActivityMain.selectedDevIndex >= 0 && ActivityMain.selectedDevIndex < ActivityMain.devices.size()) {
			currentDevice2 = ActivityMain.devices.get(ActivityMain.selectedDevIndex);
		} else {
			currentDevice2 = null;
		}
		super.onCreate(savedInstanceState);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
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
		PresetLongClickListener presetListener = new PresetLongClickListener(this);
		for (int id : new int[] { R.id.tv_lv_ptpreset_1, R.id.tv_lv_ptpreset_2, R.id.tv_lv_ptpreset_3, R.id.tv_lv_ptpreset_4,
				R.id.tv_lv_ptpreset_monitor }) {
			findViewById(id).setOnLongClickListener(presetListener);
		}
		if (currentDevice2 != null) {
			titleText.setText(currentDevice2.deviceName);
			sceneModeState = loadSceneMode(currentDevice2);
		}
		reloadItems();
		pagerAdapter = new ControlPagerAdapter(getSupportFragmentManager());
		pagerAdapter.setPages(this);
		liveViewPager.setAdapter(pagerAdapter);
		if (currentDevice2 != null && savedInstanceState == null) {
			// The control page stays in place while the control bar rebuilds the pagers.
			ControlPanelFragment control = new ControlPanelFragment();
			Bundle args = new Bundle();
			args.putInt("index", CONTROL_PAGE);
			control.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.lv_control, control).commit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (currentDevice2 == null) {
			// No device chosen: the shared "connection lost, back to main page" screen.
			startActivity(new Intent(this, IOS_Dialog.class));
			return;
		}
		// The device is connected by ActivityMain; video starts once its session is ready.
		DeviceSession.liveViewEnabled = true;
		liveView.bindDevice(currentDevice2, 0);
		if (!currentDevice2.isConnected()) {
			currentDevice2.connect(0);
		}
		currentDevice2.startAV(ActivityMain.liveViewType, 0, 0L);
		currentDevice2.addDataListener(listsListener);
		currentDevice2.addFrameListener(statusListener);
		requestLists();
	}

	/**
	 * The scene mode IPCSettings keeps for the device (CameraDatabase's sensor_mode); its "none"
	 * (99) is this screen's -1.
	 */
	private int loadSceneMode(DeviceSession device) {
		try {
			CameraDatabase db = new CameraDatabase(this);
			int mode = db.getSensorMode((int) device.userId);
			db.close();
			return mode == 99 ? -1 : mode;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/** Once the device is signed in (status 2110) the page lists are asked for. */
	private final BitmapConsumer statusListener = new BitmapConsumer() {
		@Override
		public void update(int cmd, Object source, int arg1, int arg2) {
			if (cmd == 2110) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						requestLists();
					}
				});
			}
		}

		@Override
		public void consume(Bitmap bitmap) {
		}
	};

	/**
	 * Replies 117 (the smart-device list), 202 (the alarm zones) and 157 (the scenes) fill the
	 * session's lists as the settings screens parse them; the pages are then rebuilt and redrawn.
	 * Reply 0x0136 answers AlarmDeviceList2's PIN check (0x0135).
	 */
	private final DataCallback listsListener = new DataCallback() {
		@Override
		public void onDataReceived(final int type, Object source, final byte[] data) {
			if (data == null || !((type == 117 && data.length >= 8) || ((type == 202 || type == 157) && data.length >= 12)
					|| (type == 0x0136 && data.length >= 44))) return;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (type == 0x0136) {
						pinChecked(new CredentialRecord(data, 0));
						return;
					}
					if (type == 117) IPCSettingSwitch.parseSmartDevices(currentDevice2, data);
					else if (type == 157) IPCSettingScene.parseScenes(currentDevice2.groupInfos, data);
					else IPCSettingAlarm.parseAlarmZones(currentDevice2, data);
					reloadItems();
					for (BaseAdapter a : new BaseAdapter[] { adapters[0], adapters[1], adapters[2], adapters[3], adapters[4],
							adapters[5], adapters[6], adapters[7], adapters[8], adapters[9], adapters[10], secondaryAdapter,
							eventAdapter, sortAdapter }) {
						if (a != null) a.notifyDataSetChanged();
					}
				}
			});
		}
	};

	/**
	 * The device's answer to the PIN check: the CredentialRecord AlarmDeviceList2 sent (keyId the
	 * lock's zone), statusB negative when it failed. After the user-PIN button (fontSize 0) the
	 * lock's user PINs open.
	 */
	private void pinChecked(CredentialRecord reply) {
		if (fontSize != 0 || reply.statusB < 0) {
			return;
		}
		Intent intent = new Intent(this, ActivityFPRTLockUserPin.class);
		intent.putExtra("zone_id", reply.keyId);
		startActivity(intent);
	}

	/**
	 * Asks a signed-in device for the lists IPCSettingSwitch asks for, smart devices (116) and alarm
	 * zones (201), and for the scenes IPCSettingScene asks for (156).
	 */
	private void requestLists() {
		DeviceSession d = currentDevice2;
		if (d == null || !d.sessionReady) return;
		d.sendIoCtrlRaw(116, new byte[4], 4);
		d.sendIoCtrlRaw(201, new byte[] { 1, 0, 0, 0 }, 4);
		d.sendIoCtrlRaw(156, ByteConverter.intToBytes(2), 4);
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
		currentDevice2.removeDataListener(listsListener);
		currentDevice2.removeFrameListener(statusListener);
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
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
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
			File file = null;
			if (bmp != null) {
				file = new File(folder, makeFileName(".jpg"));
				try (FileOutputStream out = new FileOutputStream(file)) {
					saved = bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (saved) {
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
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
	 * Opens a settings screen of the device. pageType picks the screen as the panels use it: 0 the
	 * device's settings (IPCSettings), 1 the action of item itemId (arg1: 0/1 a switch's on/off
	 * action, 2/3 an alarm zone's scene/action), 2 and 6 to 8 the alarm zone itemId, 3 the device
	 * record (its sub-type in itemId), 4 the health zone itemId (arg2: its kind), 5 the feeder
	 * itemId. The screens are named, not referenced, so this screen builds while they come in.
	 */
	public void openSettingsPage(Context context, ActivityLiveView_v3 activity, int pageType, int itemId, int arg1,
			int arg2, Object record) {
		Intent intent = new Intent();
		String screen;
		switch (pageType) {
		case 1:
			screen = "IPCSettingActionEdit";
			intent.putExtra("intent_device_id", itemId);
			intent.putExtra("intent_action_id", arg1);
			break;
		case 2:
		case 6:
		case 7:
		case 8:
			screen = "IPCSettingAlarmEdit";
			intent.putExtra("intent_alarmzone_index", itemId);
			break;
		case 3:
			screen = "IPCSettingSwitchEdit2";
			if (record instanceof java.io.Serializable) {
				intent.putExtra("intent_smartdevice_object", (java.io.Serializable) record);
			}
			break;
		case 4:
			screen = "IPCSettingHealthEdit";
			intent.putExtra("intent_alarmzone_index", itemId);
			intent.putExtra("intent_motion", arg2);
			break;
		case 5:
			screen = "IPCSettingFeederTimerEdit";
			intent.putExtra("intent_device_id", itemId);
			break;
		default:
			screen = "IPCSettings";
			break;
		}
		intent.setClassName(context, "net.zalvelix.plus." + screen);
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

	/** The number of pages of the group shown (the table's rows before the control row). */
	@Override
	public int getLevel() {
		return Math.max(0, Math.min(level, presetTable.length - 1));
	}

	@Override
	public void refresh() {
		refreshPager();
	}

	// ---- state ----

	public int getViewMode() {
		return viewMode;
	}

	/** Shows page group mode: the table is rebuilt for it before the control bar redraws the pagers. */
	public void setDisplayMode(int mode) {
		viewMode = mode;
		presetTable = buildPresetTable(mode);
		level = presetTable.length - 1;
	}

	/** The rows of page group mode: its list pages, the remote pages of the device's appliances, then the control row. */
	private int[][] buildPresetTable(int mode) {
		java.util.List<int[]> rows = new java.util.ArrayList<int[]>();
		if (mode >= 0 && mode < GROUP_PAGES.length) {
			for (int type : GROUP_PAGES[mode]) {
				rows.add(new int[] { type, 0 });
			}
		}
		DeviceSession d = currentDevice2;
		if (d != null && mode == 2) {
			// A VOC host (push channels) has its IR list page and the remote page of each kind of
			// appliance it holds.
			for (CardRecord2 r : d.pushChannels) {
				rows.add(new int[] { 41, r.getSerial() });
				for (WindowRecord e : r.events) {
					int kind = e.first - 200;
					if (kind >= 0 && kind < VOC_PAGES.length && VOC_PAGES[kind] >= 0) {
						rows.add(new int[] { VOC_PAGES[kind], r.getSerial() });
					}
				}
			}
			addRemotePages(rows, 0, d.retryChannels);
			addRemotePages(rows, 1, d.cacheChannels);
			addRemotePages(rows, 1, d.queuedChannels);
			addRemotePages(rows, 2, d.timedChannels);
			addRemotePages(rows, 4, d.failedChannels);
			addRemotePages(rows, 5, d.waitingChannels);
			addRemotePages(rows, 13, d.doneChannels);
			addRemotePages(rows, 17, d.readyChannels);
			addRemotePages(rows, 25, d.syncChannels);
		} else if (d != null && mode == 3) {
			addRemotePages(rows, 14, d.busyChannels);
		}
		rows.add(CONTROL_ROW);
		return rows.toArray(new int[rows.size()][]);
	}

	private static void addRemotePages(java.util.List<int[]> rows, int type, java.util.List<CardRecord2> devices) {
		for (CardRecord2 r : devices) {
			rows.add(new int[] { type, r.getSerial() });
		}
	}

	public int getSceneModeState() {
		return sceneModeState;
	}

	public void setSceneModeIndex(int index) {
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
				if (pagerAdapter != null) pagerAdapter.notifyDataSetChanged();
			}
		});
	}

	/** The page rows are read again from the device; the pager then shows them. */
	public void reloadItems() {
		setDisplayMode(viewMode);
		refreshPager();
	}

	/** Redraws the sort list after its order changed. */
	public void getEmptyFragment() {
		if (sortAdapter != null) {
			sortAdapter.notifyDataSetChanged();
		}
	}

	// ---- the adapters the panels hand over, one a panel, so a refresh reaches them ----

	public void setAdapter1(BaseAdapter adapter) {
		adapters[1] = adapter;
	}

	public void setAdapter3(BaseAdapter adapter) {
		adapters[3] = adapter;
	}

	public void setAdapter4(BaseAdapter adapter) {
		adapters[4] = adapter;
	}

	public void setAdapter5(BaseAdapter adapter) {
		adapters[5] = adapter;
	}

	public void setAdapter6(BaseAdapter adapter) {
		adapters[6] = adapter;
	}

	public void setAdapter8(BaseAdapter adapter) {
		adapters[8] = adapter;
	}

	public void setAdapter10(BaseAdapter adapter) {
		adapters[10] = adapter;
	}

	/** The health motion list (AlarmSettingsPanel), which it refreshes through getAdapter9. */
	public void setLowerAdapter(BaseAdapter adapter) {
		adapters[9] = adapter;
	}

	public void setRightAdapter(BaseAdapter adapter) {
		adapters[2] = adapter;
	}

	public void setRightAdapterSlot(BaseAdapter adapter) {
		adapters[7] = adapter;
	}

	public void setSceneAdapter(BaseAdapter adapter) {
		adapters[0] = adapter;
	}

	private BaseAdapter secondaryAdapter, eventAdapter;

	public void setSecondaryAdapter(BaseAdapter adapter) {
		secondaryAdapter = adapter;
	}

	public void setEventAdapter(BaseAdapter adapter) {
		eventAdapter = adapter;
	}

	public void showNextPage2(BaseAdapter adapter) {
		sortAdapter = adapter;
	}

	/** The health motion list's adapter. */
	public BaseAdapter getAdapter9() {
		return adapters[9];
	}

	/**
	 * IrListPanel's row type (0 AC, 1 TV, 2 fan, 3 other) of a VOC host's device: its IR command
	 * page (types 1110 to 1113) is added to the group's pages and shown.
	 */
	public void addAlarmEvent(int type, CardRecord2 device) {
		if (device == null) {
			addEventByCategory(type, null);
			return;
		}
		int[][] rows = new int[presetTable.length + 1][];
		System.arraycopy(presetTable, 0, rows, 0, presetTable.length - 1);
		rows[presetTable.length - 1] = new int[] { 1110 + type, device.getSerial() };
		rows[presetTable.length] = CONTROL_ROW;
		presetTable = rows;
		level = rows.length - 1;
		pagerAdapter.notifyDataSetChanged();
		liveViewPager.setCurrentItem(level - 1);
	}

	/** IrListPanel's appliance category (0 AC, 1 TV, 2 set-top box, 3 fan): its first remote page is shown. */
	public void addEventByCategory(int type, CardRecord2 device) {
		int[][] types = { { 1 }, { 0, 3 }, { 13 }, { 4 } };
		if (type < 0 || type >= types.length) return;
		for (int i = 0; i < level; i++) {
			for (int t : types[type]) {
				if (presetTable[i][0] == t && presetTable[i][1] != 0) {
					liveViewPager.setCurrentItem(i);
					return;
				}
			}
		}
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

	/**
	 * One page of the pagers: the LiveViewHost page of row "index" of the preset table
	 * (CONTROL_PAGE: the control row, the table's last).
	 */
	public static class ControlPanelFragment extends LiveViewHost {
		public ControlPanelFragment() {
			super(currentDevice2, instance);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			Bundle args = getArguments();
			int row = args.getInt("index");
			args.putInt(bundleKey, row == CONTROL_PAGE ? instance.getPresetTable().length - 1 : row);
			return super.onCreateView(inflater, container, savedInstanceState);
		}
	}
}
