package net.zalvelix.plus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.remote.AcControlPanel;
import app.remote.AlarmDeviceSection;
import app.remote.AutoBedList;
import app.remote.ColorLampPanel;
import app.remote.DoorLockListPanel;
import app.remote.FanControlPanel;
import app.remote.FeederPanel;
import app.remote.IrListPanel;
import app.remote.PtzButtonHandler;
import app.remote.RemoteControlPanel;
import app.remote.SceneListView;
import app.remote.SoundListView;
import app.remote.SwitchListView;
import app.remote.TvRemoteController;
import app.remote.ValveListController;
import app.remote.VoiceListPanel;

import colorpicker.ColorPickerView;

import com.p2p.pppp_api.PPCS_APIs;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import protocol.BufferRecord;
import protocol.CardRecord2;
import protocol.CardState;
import protocol.CommandMessage;
import protocol.ConfigRecord;
import protocol.KeyRecord2;
import protocol.MixedRecord;
import protocol.WindowRecord;

/**
 * The live view's device pages, reached from the main screen. Each panel is
 * built as LiveViewHost builds it (or reached through the control bar and the pager), on
 * ActivityLiveView_v3 over a signed-in device, its rows from the device's 117/202/157 replies the live
 * view parses, and a press on a row or key sends the bytes the panel's code builds.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelsTest {
	private static int run = 0;
	private DeviceSession session;
	private int handle;
	private ActivityLiveView_v3 live;

	/** From the start: the main screen lists the hub, a tap on it opens its live view, which signs in. */
	@Before
	public void signIn() throws Exception {
		String uid = String.format("PANL-%06d-ABCDE", 700 + ++run);
		ContentValues hub = new ContentValues();
		hub.put("cam_name", "Hub");
		hub.put("dev_id1", CameraDatabase.encodeName(uid));
		hub.put("view_pwd", CameraDatabase.encodeName("secret"));
		CameraDatabase.insertCameraIfAbsent(RuntimeEnvironment.getApplication(), uid, hub);
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ListView devices = main.findViewById(R.id.device_list);
		devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
		live = Robolectric.buildActivity(ActivityLiveView_v3.class, shadowOf(main).getNextStartedActivity()).setup().get();
		session = ActivityLiveView_v3.currentDevice2;
		handle = PPCS_APIs.deviceHandle(uid, 3000);
		assertTrue(handle > 0);
		DeviceSessionTest.authOk(handle, "secret");
		for (int i = 0; i < 150 && !session.sessionReady; i++) Thread.sleep(20);
		assertTrue(session.sessionReady);
		shadowOf(Looper.getMainLooper()).idle();
		while (PPCS_APIs.deviceTake(handle, 2, 300) != null) { }
	}

	@After
	public void signOut() {
		ActivityLiveView_v3.currentDevice2 = null;
		ActivityMain.devices.clear();
		PPCS_APIs.deviceClose(handle);
		session.disconnect();
	}

	/** The payload of the next command of this type the app sent, skipping others; null if none came. */
	private byte[] sent(int type) {
		shadowOf(Looper.getMainLooper()).idle();
		byte[] pkt;
		while ((pkt = PPCS_APIs.deviceTake(handle, 2, 1500)) != null) {
			Object[] d = DeviceSessionTest.decode(pkt);
			if ((Integer) d[0] == type) return (byte[]) d[1];
		}
		return null;
	}

	/** The page's root view, inflated from its layout as LiveViewHost does. */
	private View page(int layout) {
		return LayoutInflater.from(live).inflate(layout, new android.widget.FrameLayout(live), false);
	}

	/**
	 * The control bar's tab shows its group of pages and the pager turns to the page of this type,
	 * which LiveViewHost builds; returns the page's list.
	 */
	private ListView pageList(int tab, int type) {
		return pageView(tab, type, 0).findViewById(R.id.list_view);
	}

	/** As pageList, for the page of this type and device serial (0 for a list page); returns its root. */
	private View pageView(int tab, int type, int serial) {
		live.findViewById(tab).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		int[][] table = live.getPresetTable();
		int i = 0;
		while (table[i][0] != type || table[i][1] != serial) i++;
		live.getLiveViewPager().setCurrentItem(i, false);
		shadowOf(Looper.getMainLooper()).idle();
		return live.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.lv_pager + ":" + i).getView();
	}

	/**
	 * Each shown image key under root holds an image or, as a placeholder key, shows its
	 * word; it is at least 48 dp each way, and scrolling its page brings it whole onto the screen.
	 */
	static void assertKeysShownAndReachable(View root) {
		ArrayList<ImageButton> keys = new ArrayList<>();
		collect(root, keys);
		assertTrue(keys.size() > 1);
		float dp = root.getResources().getDisplayMetrics().density;
		for (ImageButton k : keys) {
			if (!k.isShown()) continue;
			String id = root.getResources().getResourceEntryName(k.getId());
			assertTrue(id, k.getDrawable() != null || k instanceof LabelImageButton && k.getContentDescription().length() > 0);
			assertTrue(id, k.getWidth() >= 48 * dp && k.getHeight() >= 48 * dp);
			k.requestRectangleOnScreen(new Rect(0, 0, k.getWidth(), k.getHeight()), true);
			Rect seen = new Rect();
			assertTrue(id, k.getGlobalVisibleRect(seen) && seen.height() == k.getHeight());
		}
	}

	/**
	 * Drags a finger on the visible part of target's scrolling ancestors, nearest first,
	 * until target lies whole on the screen; false once no drag moves anything.
	 */
	static boolean dragOnScreen(View target) {
		View root = target.getRootView();
		Rect screen = new Rect(), seen = new Rect();
		root.findViewById(android.R.id.content).getGlobalVisibleRect(screen);
		for (int i = 0; i < 100; i++) {
			if (target.getGlobalVisibleRect(seen) && seen.height() == target.getHeight() && screen.contains(seen)) return true;
			int[] at = new int[2];
			target.getLocationInWindow(at);
			String before = scrollState(root);
			boolean moved = false;
			for (View a = (View) target.getParent(); a != null && !moved; a = a.getParent() instanceof View ? (View) a.getParent() : null) {
				Rect s = new Rect();
				if (!(a instanceof android.widget.ScrollView || a instanceof ListView) || !a.getGlobalVisibleRect(s) || !s.intersect(screen) || s.height() < 40) continue;
				for (float f = 0.9f; f > 0 && !moved; f -= 0.3f) {
					float y0 = s.top + f * s.height();
					float y1 = at[1] < s.top ? Math.min(s.bottom - 5, y0 + 150) : Math.max(s.top + 5, y0 - 150);
					if (Math.abs(y1 - y0) < 20) continue;
					drag(root, s.centerX(), y0, y1);
					moved = !scrollState(root).equals(before);
				}
			}
			if (!moved) return false;
		}
		return false;
	}

	/** Drags the list whole onto the screen, then up until it can't scroll further. */
	static boolean dragToEnd(ListView list) {
		if (!dragOnScreen(list)) return false;
		Rect s = new Rect();
		for (int i = 0; i < 100 && list.canScrollList(1); i++) {
			String before = scrollState(list.getRootView());
			list.getGlobalVisibleRect(s);
			drag(list.getRootView(), s.centerX(), s.bottom - 5, Math.max(s.top + 5, s.bottom - 155));
			if (scrollState(list.getRootView()).equals(before)) return false;
		}
		return !list.canScrollList(1);
	}

	/** Drags the view whole onto the screen (failing if no drag can) and taps it there. */
	static void dragAndTap(View v) {
		assertTrue(dragOnScreen(v));
		tap(v);
	}

	/** A finger's tap at the view's centre. */
	static void tap(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
	}

	/** A slow drag (no fling) from y0 to y1. */
	private static void drag(View root, float x, float y0, float y1) {
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
		for (int i = 1; i <= 10; i++) {
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 1000, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 10, 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 11000, MotionEvent.ACTION_UP, x, y1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Where every scroll view and list under v stands. */
	private static String scrollState(View v) {
		String s = v instanceof android.widget.ScrollView ? v.getScrollY() + "," : "";
		if (v instanceof ListView && ((ListView) v).getChildCount() > 0) {
			s += ((ListView) v).getFirstVisiblePosition() + ":" + ((ListView) v).getChildAt(0).getTop() + ",";
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += scrollState(((ViewGroup) v).getChildAt(i));
		return s;
	}

	private static void collect(View v, ArrayList<ImageButton> keys) {
		if (v instanceof ImageButton) keys.add((ImageButton) v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), keys);
		}
	}

	/** Attaches the list page's adapter as LiveViewHost does, and returns the list. */
	private static ListView show(ListView list, BaseAdapter adapter) {
		list.setAdapter(adapter);
		return list;
	}

	private static View row(ListView list, int pos) {
		return list.getAdapter().getView(pos, null, list);
	}

	/**
	 * The device answers the live view's list requests: 117 (8-byte head: count, flags 0; then the
	 * 76-byte CardRecord2 frames), 202 (12-byte head: count; then the 108-byte CardState frames) or
	 * 157 (12-byte head: 0, count, 0; then the 44-byte CommandMessage frames).
	 * ActivityLiveView_v3 parses it into the session; waits until the lists hold it.
	 */
	private void reply(int type, BooleanSupplier parsed, byte[]... records) {
		byte[] head = new byte[type == 117 ? 8 : 12];
		System.arraycopy(le(records.length), 0, head, type == 157 ? 4 : 0, 4);
		PPCS_APIs.deviceQueue(handle, 2, DeviceSessionTest.reply(type, cat(head, cat(records))));
		MainScreenTest.await(parsed);
	}

	private void devices(BooleanSupplier parsed, CardRecord2... cards) {
		byte[][] frames = new byte[cards.length][];
		for (int i = 0; i < cards.length; i++) frames[i] = cards[i].toBytes();
		reply(117, parsed, frames);
	}

	private void zones(BooleanSupplier parsed, CardState... zones) {
		byte[][] frames = new byte[zones.length][];
		for (int i = 0; i < zones.length; i++) frames[i] = zones[i].toBytes();
		reply(202, parsed, frames);
	}

	/** A device record as the device lists it (the 76-byte CardRecord2 frame), decoded by the app. */
	private static CardRecord2 card(int serial, String name, int cardType, int mode, int sequence) {
		CardRecord2 c = new CardRecord2();
		c.setLabel(name);
		c.setCardType((byte) cardType);
		c.setMode((byte) mode);
		c.setSequence((byte) sequence);
		byte[] b = c.toBytes();
		b[0] = (byte) serial; b[1] = (byte) (serial >> 8); b[2] = (byte) (serial >> 16); b[3] = (byte) (serial >> 24);
		return new CardRecord2(b, 0, false);
	}

	/** A scene as the 157 list holds it (the 44-byte CommandMessage frame). */
	private static byte[] scene(int id, String name) {
		CommandMessage c = new CommandMessage();
		c.setId(id);
		c.setName(name);
		return c.toBytes();
	}

	/** An alarm zone as the 202 list holds it (108 bytes: zone = byte 32, protocol = byte 106). */
	private static CardState zone(String name, int zone, int protocol) {
		CardState c = new CardState();
		c.setName(name);
		byte[] b = c.toBytes();
		b[32] = (byte) zone;
		b[106] = (byte) protocol;
		return new CardState(b, 0);
	}

	private static byte[] le(int v) {
		return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
	}

	static byte[] cat(byte[]... parts) {
		int n = 0;
		for (byte[] p : parts) n += p.length;
		byte[] out = new byte[n];
		n = 0;
		for (byte[] p : parts) { System.arraycopy(p, 0, out, n, p.length); n += p.length; }
		return out;
	}

	static String text(View v) {
		if (v instanceof TextView) return ((TextView) v).getText().toString();
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i))).append(' ');
		}
		return sb.toString();
	}

	/**
	 * On a phone the list pages sit in the scroll area under the video; a finger drags each
	 * (scenes, switches, colour lamps) to its last row, and onto each key of the last lamp's row.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void listPagesDragToTheirLastRowAndLampKeysOnAPhone() {
		int[] ids = { 0, 1, 3, 4, 7, 8, 9, 10, 11 };
		byte[][] scenes = new byte[ids.length][];
		for (int i = 0; i < ids.length; i++) scenes[i] = scene(ids[i], "Scene " + i);
		reply(157, () -> session.groupInfos.size() == ids.length, scenes);
		CardRecord2[] cards = new CardRecord2[24];
		for (int i = 0; i < 12; i++) {
			cards[i] = card(0x2101 + i, "Plug " + i, 7, 0, 0);
			cards[12 + i] = card(0x2201 + i, "Lamp " + i, 20, 0, 0);
		}
		devices(() -> session.liveSubChannels.size() == 12, cards);
		ListView list = null;
		for (int[] page : new int[][] { { R.id.ll_lv_scene, 501, 9 }, { R.id.ll_lv_switch, 9, 12 }, { R.id.ll_lv_switch, 20, 12 } }) {
			list = pageList(page[0], page[1]);
			assertEquals(page[2], list.getAdapter().getCount());
			assertTrue(dragToEnd(list));
			assertEquals(page[2] - 1, list.getLastVisiblePosition());
		}
		View last = list.getChildAt(list.getChildCount() - 1);
		for (int id : new int[] { R.id.iv_cold, R.id.iv_color, R.id.iv_marquee, R.id.iv_marquee_stop, R.id.iv_off }) {
			assertTrue(dragOnScreen(last.findViewById(id)));
		}
		tap(last.findViewById(R.id.iv_off));
		assertArrayEquals(le(0x220C), java.util.Arrays.copyOf(sent(154), 4));
	}

	@Test
	public void securityPagesListZonesAndLocksAndSendArmMuteAndUnlock() {
		zones(() -> session.sceneItems.size() == 5, zone("Hall PIR", 3, 100), zone("Back door", 5, 100),
				zone("Siren", 7, 34), zone("Porch siren", 8, 34), zone("Cellar temp", 9, 121));
		devices(() -> session.alarmChannels.size() == 2,
				card(0x1201, "Front lock", 11, 0, 0), card(0x1202, "Garage lock", 11, 0, 0));

		// Alarm page 100: the two protocol-100 zones; arming zone 5 sends 268 {id 5, kind 1, flags 0}.
		AlarmDeviceSection alarms = new AlarmDeviceSection(0, live, live, session, page(R.layout.listview));
		ListView list = show(alarms.getListView(), alarms.createAdapter(100));
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(text(row(list, 0)).contains("Hall PIR"));
		View back = row(list, 1);
		assertTrue(text(back).contains("Back door"));
		back.findViewById(R.id.item_check_arm).performClick();
		assertArrayEquals(cat(le(5), new byte[] { 1, 0 }, new byte[14]), sent(268));
		// Page 121 lists its one zone.
		list = show(alarms.getListView(), alarms.createAdapter(121));
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(text(row(list, 0)).contains("Cellar temp"));

		// Sound page: the protocol-34 sirens, their sound on; unticking the first's box mutes it: 268
		// {id 7, kind 0, flags 1}.
		SoundListView sounds = new SoundListView(live, live, session, page(R.layout.listview), ActivityMain.typeface);
		list = show(sounds.getListView(), sounds.createAdapter());
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(text(row(list, 1)).contains("Porch siren"));
		View siren = row(list, 0);
		assertTrue(text(siren).contains("Siren"));
		android.widget.CheckBox sound = siren.findViewById(R.id.item_check_audio);
		assertTrue(sound.isChecked());
		sound.performClick();
		assertArrayEquals(cat(le(7), new byte[] { 0, 1 }, new byte[14]), sent(268));

		// Lock page: both locks; the lock icon unlocks with 154 {serial, 1, 15 zeros}.
		DoorLockListPanel locks = new DoorLockListPanel(live, live, session, page(R.layout.listview));
		list = show(locks.getListView(), locks.createAdapter());
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(text(row(list, 0)).contains("Front lock"));
		View garage = row(list, 1);
		assertTrue(text(garage).contains("Garage lock"));
		garage.findViewById(R.id.item_icon).performClick();
		assertArrayEquals(cat(le(0x1202), new byte[] { 1 }, new byte[15]), sent(154));
	}

	@Test
	public void switchPagesSwitchAPlugPowerOffAnAcPlugColourALampAndTimeAValve() {
		// The plugs, lamps and valves come in the smart-device list (117) the live view asked for on sign-in.
		devices(() -> session.recordChannels.size() == 2, card(0x2101, "Hall light", 7, 0, 0),
				card(0x2102, "Bedroom AC", 192, 0, 0), card(0x2201, "Desk lamp", 20, 0, 0), card(0x2202, "Strip", 20, 0, 0),
				card(0x2301, "Lawn valve", 12, 0, 0), card(0x2302, "Bed valve", 12, 0, 0));

		// Switch page (preset type 9): the plug and the AC plug, both in liveSubChannels.
		SwitchListView switches = new SwitchListView(live, live, session, page(R.layout.listview), ActivityMain.typeface);
		ListView list = show(switches.getListView(), switches.createAdapter(1));
		assertEquals(2, list.getAdapter().getCount());
		View hall = row(list, 0);
		assertTrue(text(hall).contains("Hall light"));
		// A long press on an off switch turns it on: 154 {serial, 1, 15 zeros}.
		hall.findViewById(R.id.item_icon).performLongClick();
		assertArrayEquals(cat(le(0x2101), new byte[] { 1 }, new byte[15]), sent(154));
		// The AC plug's off button powers it off: 278 {id, state 0, 7 zeros}.
		View ac = row(list, 1);
		assertTrue(text(ac).contains("Bedroom AC"));
		ac.findViewById(R.id.item_power_off).performClick();
		assertArrayEquals(cat(le(0x2102), new byte[8]), sent(278));

		// Colour lamp page: the colour icon opens the wheel; lifting right of its centre, at its rim (hue 0)
		// sends red: 154 {serial, 0, mode 4 (sequence 0), 5, 0, level block with red 255 at 1}.
		ColorLampPanel lamps = new ColorLampPanel(live, live, session, page(R.layout.listview));
		list = show(lamps.getListView(), lamps.createAdapter());
		assertEquals(2, list.getAdapter().getCount());
		View strip = row(list, 1);
		assertTrue(text(strip).contains("Strip"));
		// The row's six lamp keys show their word at a tappable size.
		float dp = live.getResources().getDisplayMetrics().density;
		strip.measure(View.MeasureSpec.makeMeasureSpec((int) (360 * dp), View.MeasureSpec.EXACTLY), 0);
		for (int id : new int[] { R.id.iv_cold, R.id.iv_warm, R.id.iv_color, R.id.iv_marquee, R.id.iv_marquee_stop, R.id.iv_off }) {
			View key = strip.findViewById(id);
			if (key.getVisibility() != View.VISIBLE) continue; // the lamp's kind hides the keys it has not
			assertTrue(key instanceof LabelImageButton && key.getContentDescription().length() > 0 && key.getMeasuredHeight() >= 48 * dp);
		}
		strip.findViewById(R.id.iv_color).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		ColorPickerView wheel = find(dialog.getWindow().getDecorView(), ColorPickerView.class);
		assertNotNull(wheel);
		wheel.measure(0, 0);
		float r = wheel.getMeasuredWidth() / 2f;
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 3 * r, r, 0));
		byte[] level = new byte[12];
		level[1] = (byte) 0xFF;
		assertArrayEquals(cat(le(0x2202), new byte[] { 0, 4, 5, 0 }, level), sent(154));
		assertEquals((byte) 0xFF, session.subChannels.get(1).pinC);

		// Valve page: the duration picker's fourth row sets duration code 1: 245 {serial, type 0,
		// code 1, 6 zeros}; the row then shows it.
		ValveListController valves = new ValveListController(live, live, session, page(R.layout.listview));
		list = show(valves.getListView(), valves.createAdapter());
		assertEquals(2, list.getAdapter().getCount());
		View bed = row(list, 1);
		assertTrue(text(bed).contains("Bed valve"));
		TextView duration = bed.findViewById(R.id.valve_duration);
		duration.performClick();
		ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.listView5);
		choices.performItemClick(choices.getAdapter().getView(3, null, choices), 3, 3);
		assertArrayEquals(cat(le(0x2302), new byte[] { 0, 1 }, new byte[6]), sent(245));
		assertEquals(live.getResources().getStringArray(R.array.VALVE_DURATION_STR)[3], duration.getText().toString());
	}

	@Test
	public void remotePagesSendKeysAndTrainUntrainedOnes() {
		devices(() -> session.timedChannels.size() == 1, card(0x3101, "Living TV", 0, 0, 0),
				card(0x3102, "Bedroom TV", 0, 0, 0), card(0x3201, "Robot", 25, 2, 0), card(0x3301, "Player", 2, 0, 0));
		assertEquals(2, session.retryChannels.size());
		// A robot's per-key entries come only from the training screen's own reply (IPCSettingTrainDroidSweep),
		// never in 117: the one key is set here as that screen leaves it.
		CardRecord2 robot = session.syncChannels.get(0);
		robot.entries = new ArrayList<>();
		BufferRecord start = new BufferRecord();
		start.length = 0; // btn_start's key index
		start.type = 0;   // not trained yet
		robot.entries.add(start);

		// TV page (tv_v5): volume up sends the smart-button packet 155 {serial, key 4, key 4, 12 zeros}.
		View tv = page(R.layout.tv_v5);
		new TvRemoteController(live, live, session, tv, session.retryChannels.get(0), 0x3101);
		tv.findViewById(R.id.btn_tv_vol_inc).performClick();
		assertArrayEquals(cat(le(0x3101), le(4), le(4), new byte[12]), sent(155));

		// DVD page (dvd_v5), its player found in the DVD list: mute sends 155 {serial, key 6, key 6, 12 zeros}.
		View dvd = page(R.layout.dvd_v5);
		new RemoteControlPanel(live, live, session, dvd, session.timedChannels.get(0), 0x3301);
		dvd.findViewById(R.id.btn_dvd_mute).performClick();
		assertArrayEquals(cat(le(0x3301), le(6), le(6), new byte[12]), sent(155));

		// Sweeper page (droid_sweep): an untrained key asks first, and OK trains it with 152
		// {serial, 0, key 0, 12 zeros}.
		View sweep = page(R.layout.droid_sweep);
		new PtzButtonHandler(live, live, session, sweep, robot, 0x3201);
		sweep.findViewById(R.id.btn_start).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(ask);
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertArrayEquals(cat(le(0x3201), le(0), le(0), new byte[12]), sent(152));
	}

	/**
	 * On a phone screen the appliance tab's TV page (tv_v5), a VOC host's TV page (voc_tv)
	 * and the AC page (ac_v4), turned to in the pager, show every key with its word within reach, and a
	 * tap on one sends its frame.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void remoteAndAcPagesShowEachKeyWithItsWordWithinReach() {
		devices(() -> session.pushChannels.size() == 1, card(0x3101, "Living TV", 0, 0, 0),
				card(0x5101, "Bedroom AC", 1, 0, 0), card(0x7201, "IR hub", 41, 0, 0));
		WindowRecord tvKind = new WindowRecord();
		tvKind.first = 201; // the VOC host holds a TV
		session.pushChannels.get(0).events.add(tvKind);

		View tv = pageView(R.id.ll_lv_appliance, 0, 0x3101);
		assertKeysShownAndReachable(tv);
		tv.findViewById(R.id.btn_tv_5).performClick();
		assertArrayEquals(cat(le(0x3101), le(11), le(11), new byte[12]), sent(155));

		View voc = pageView(R.id.ll_lv_appliance, 0, 0x7201);
		assertKeysShownAndReachable(voc);
		voc.findViewById(R.id.btn_tv_0).performClick();
		assertArrayEquals(cat(le(0x7201), new byte[] { 0, 2, 0, 0, 0x04, (byte) 0x95 }, new byte[10]), sent(154));

		View ac = pageView(R.id.ll_lv_appliance, 1, 0x5101);
		assertKeysShownAndReachable(ac);
		ac.findViewById(R.id.id_img_temp_dec).performClick();
		assertNotNull(sent(154));
	}

	@Test
	public void listPagesShowScenesAndVoiceDevicesAndOpenTheirEditors() {
		// The scenes come in the 157 reply the live view asked for (156); id 2 is one the list leaves out.
		reply(157, () -> session.groupInfos.size() == 2, scene(3, "Away"), scene(2, "Hidden"), scene(7, "Night"));
		devices(() -> session.pollChannels.size() == 2,
				card(0x4101, "Kitchen speaker", 35, 0, 0), card(0x4102, "Bedroom speaker", 35, 0, 0));

		SceneListView scenes = new SceneListView(live, live, session, page(R.layout.listview), ActivityMain.typeface);
		ListView list = show(scenes.getListView(), scenes.createAdapter());
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(text(row(list, 0)).contains(live.getString(R.string.txt_scene_arm)));
		View night = row(list, 1);
		assertTrue(text(night).contains(live.getResources().getStringArray(R.array.scene_mode_item)[5]));
		// The row's timer icon shows its image at a tappable size.
		night.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), 0);
		android.widget.ImageView timerIcon = night.findViewById(R.id.item_icon_time);
		assertTrue(timerIcon.getDrawable() != null && timerIcon.getMeasuredHeight() >= 48 * live.getResources().getDisplayMetrics().density);
		timerIcon.performClick();
		Intent timer = shadowOf(live).getNextStartedActivity();
		assertEquals(IPCSettingSceneTimerEdit.class.getName(), timer.getComponent().getClassName());
		assertEquals(7, timer.getIntExtra("intent_scene_index", -1));

		VoiceListPanel voices = new VoiceListPanel(live, live, session, page(R.layout.listview));
		list = show(voices.getListView(), voices.createAdapter());
		assertEquals(2, list.getAdapter().getCount());
		View bed = row(list, 1);
		assertTrue(text(bed).contains("Bedroom speaker"));
		bed.findViewById(R.id.tv_icon).performClick();
		Intent edit = shadowOf(live).getNextStartedActivity();
		assertEquals(IPCSettingVoiceRecogEdit.class.getName(), edit.getComponent().getClassName());
		assertEquals(0x4102, edit.getIntExtra("intent_device_id", -1));
		assertNull(shadowOf(live).getNextStartedActivity());
	}

	@Test
	public void acAndFanPagesSendTheirStateAndKeyCommands() {
		CardRecord2 bedroom = card(0x5101, "Bedroom AC", 1, 0, 0);
		bedroom.getPayload()[0] = 22;
		devices(() -> session.failedChannels.size() == 2, bedroom, card(0x5102, "Hall AC", 1, 0, 0),
				card(0x5201, "Desk fan", 4, 0, 0), card(0x5202, "Ceiling fan", 4, 0, 0));
		assertEquals(2, session.cacheChannels.size());
		CardRecord2 ac = session.cacheChannels.get(0);

		// AC page (ac_v4) shows the stored 22˚c; Temp+ sends 154 {serial, 0, 7, 0, 0, payload with 23 at 0
		// and field 6 at 5, 5 zeros}.
		View acPage = page(R.layout.ac_v4);
		new AcControlPanel(live, live, session, acPage, ac);
		TextView set = acPage.findViewById(R.id.id_tv_set_temp);
		assertTrue(set.getText().toString().startsWith("22"));
		acPage.findViewById(R.id.id_img_temp_inc).performClick();
		assertArrayEquals(cat(le(0x5101), new byte[] { 0, 7, 0, 0 }, new byte[] { 23, 0, 0, 0, 0, 6, 0 }, new byte[5]), sent(154));
		assertTrue(set.getText().toString().startsWith("23"));

		// Fan page (fan_v4): oscillate is key 2: 155 {serial, 2, 2, 12 zeros}.
		View fan = page(R.layout.fan_v4);
		new FanControlPanel(live, live, session, fan, session.failedChannels.get(0), 0x5201);
		fan.findViewById(R.id.img_oscillate).performClick();
		assertArrayEquals(cat(le(0x5201), le(2), le(2), new byte[12]), sent(155));
	}

	@Test
	public void feederAndAutoBedPagesFeedSetQuantityAndMoveTheBed() {
		devices(() -> session.listenChannels.size() == 2, card(0x6101, "Cat feeder", 19, 0, 0),
				card(0x6102, "Dog feeder", 19, 0, 0), card(0x6201, "Bed", 28, 0, 0), card(0x6202, "Guest bed", 28, 0, 0));

		FeederPanel feeders = new FeederPanel(live, live, session, page(R.layout.listview));
		ListView list = show(feeders.getListView(), feeders.createAdapter());
		assertEquals(2, list.getAdapter().getCount());
		View cat = row(list, 0);
		row(list, 1);
		assertTrue(text(cat).contains("Cat feeder"));
		// The third quantity is shown on the tapped row (as 3) and fed: 272 {serial, 1, 1, payload 2}.
		TextView quantity = cat.findViewById(R.id.tv_food_quantity);
		quantity.performClick();
		NumberPicker wheel = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class);
		wheel.setValue(2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3", quantity.getText().toString());
		cat.findViewById(R.id.tv_feed).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ConfigRecord feed = new ConfigRecord();
		feed.seqNo = 0x6101; feed.typeA = 1; feed.typeB = 1;
		feed.setPayload(new byte[] { 2 });
		assertArrayEquals(feed.toBytes(), sent(272));
		// The timer icon opens the feeder's timers.
		cat.findViewById(R.id.item_icon_time).performClick();
		Intent timers = shadowOf(live).getNextStartedActivity();
		assertEquals(IPCSettingFeederTimerEdit.class.getName(), timers.getComponent().getClassName());
		assertEquals(0x6101, timers.getIntExtra("intent_device_id", -1));

		// Auto-bed page: close on the second bed sends 154 {serial, 2, 0, 0, 0, twelve 1s}.
		AutoBedList beds = new AutoBedList(live, live, session, page(R.layout.listview));
		list = show(beds.getListView(), beds.createAdapter());
		assertEquals(2, list.getAdapter().getCount());
		View guest = row(list, 1);
		assertTrue(text(guest).contains("Guest bed"));
		guest.findViewById(R.id.tv_close).performClick();
		byte[] ones = new byte[12];
		java.util.Arrays.fill(ones, (byte) 1);
		assertArrayEquals(cat(le(0x6202), new byte[] { 2, 0, 0, 0 }, ones), sent(154));
		// The timer icon opens the bed's timers and moves nothing.
		guest.findViewById(R.id.item_icon_time).performClick();
		assertNotNull(shadowOf(live).getNextStartedActivity());
		assertNull(sent(154));
	}

	@Test
	public void ecoAndIrListPagesSetIdleAndOpenTheirScreens() {
		if (ActivityMain.vibrator == null) ActivityMain.vibrator = (android.os.Vibrator) live.getSystemService(Context.VIBRATOR_SERVICE);
		// The ECO sensors are the protocol-126/127 zones of 202, its switches the type-29 devices of 117.
		zones(() -> session.eventItems.size() == 2, zone("Porch PIR", 6, 126), zone("Day/night", 9, 127));
		devices(() -> session.eventItems.size() == 3, card(0x7101, "Porch plug", 29, 0, 0));

		// ECO page: the PIR's idle time, picked as the fourth entry, is stored as 3 and its zone record
		// sent as 205; the plug's icon opens its editor.
		ListView list = pageList(R.id.ll_lv_scene, 506);
		assertEquals(3, list.getAdapter().getCount());
		assertTrue(text(row(list, 1)).contains("Day/night"));
		View pir = row(list, 0);
		assertTrue(text(pir).contains("Porch PIR"));
		pir.findViewById(R.id.item_digital).performClick();
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class).setValue(3);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		CardState idle = zone("Porch PIR", 6, 126);
		idle.setSequence(3);
		assertArrayEquals(idle.toBytes(), sent(205));
		row(list, 2).findViewById(R.id.item_icon).performClick();
		Intent edit = shadowOf(live).getNextStartedActivity();
		assertEquals(IPCSettingECOSwitchEdit.class.getName(), edit.getComponent().getClassName());
		assertEquals(0x7101, ((CardRecord2) edit.getSerializableExtra("intent_smartdevice_object")).getSerial());

		// IR list page of one IR device: five kinds; the last row opens the device in the switch editor.
		devices(() -> session.pushChannels.size() == 1, card(0x7201, "IR hub", 41, 0, 0));
		IrListPanel ir = new IrListPanel(live, live, session, page(R.layout.listview), 0x7201);
		list = show(ir.getListView(), ir.createAdapter());
		assertEquals(5, list.getAdapter().getCount());
		row(list, 4).findViewById(R.id.ll_main_item).performClick();
		Intent irEdit = shadowOf(live).getNextStartedActivity();
		assertEquals(IPCSettingSwitchEdit2.class.getName(), irEdit.getComponent().getClassName());
		assertEquals(0x7201, ((CardRecord2) irEdit.getSerializableExtra("intent_smartdevice_object")).getSerial());
	}

	/** The ECO page lists the type-29 switches as the latest 117 says: renamed, or gone once deleted. */
	@Test
	public void ecoPageShowsTheSwitchesOfTheLatestDeviceList() {
		zones(() -> session.eventItems.size() == 1, zone("Porch PIR", 6, 126));
		devices(() -> session.eventItems.size() == 3, card(0x7101, "Porch plug", 29, 0, 0), card(0x7102, "Shed plug", 29, 0, 0));
		devices(() -> session.eventItems.size() == 2, card(0x7101, "Porch socket", 29, 0, 0));
		ListView list = pageList(R.id.ll_lv_scene, 506);
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(text(row(list, 0)).contains("Porch PIR"));
		assertTrue(text(row(list, 1)).contains("Porch socket"));
	}

	/** A switch's action editor, opened from the ECO page, lists the scenes and ticks those its action holds (381). */
	@Test
	public void switchActionEditorListsTheScenesAndTicksTheOnesInTheAction() {
		ActivityMain.pendingMessages.clear(); // device rows other tests' screens left
		zones(() -> session.sceneItems.size() == 2, zone("Porch PIR", 6, 126), zone("Kitchen", 7, 0x65), zone("Garage", 8, 0x65));
		devices(() -> session.eventItems.size() == 2, card(0x7101, "Porch plug", 29, 0, 0));
		row(pageList(R.id.ll_lv_scene, 506), 1).findViewById(R.id.item_icon_normal_scene).performClick();
		Intent open = shadowOf(live).getNextStartedActivity();
		assertEquals(IPCSettingActionEdit.class.getName(), open.getComponent().getClassName());
		IPCSettingActionEdit editor = Robolectric.buildActivity(IPCSettingActionEdit.class, open).setup().get();
		assertNotNull(sent(0x17C));
		// 381: action 0 of the plug holds one key, for scene 8.
		MixedRecord head = new MixedRecord();
		head.codeB = 1;
		head.total = 0x7101;
		KeyRecord2 key = new KeyRecord2();
		key.codeB = 8;
		PPCS_APIs.deviceQueue(handle, 2, DeviceSessionTest.reply(381, cat(head.toBytes(), key.toBytes())));
		ListView rows = editor.findViewById(R.id.lv_custom);
		MainScreenTest.await(() -> rows.getAdapter().getCount() == 2);
		View kitchen = row(rows, 0), garage = rows.getAdapter().getView(1, row(rows, 0), rows);
		assertEquals("Kitchen", ((TextView) kitchen.findViewById(R.id.tv_name)).getText().toString());
		assertFalse(((CheckBox) kitchen.findViewById(R.id.cb_enable)).isChecked());
		assertEquals("Garage", ((TextView) garage.findViewById(R.id.tv_name)).getText().toString());
		assertTrue(((CheckBox) garage.findViewById(R.id.cb_enable)).isChecked());
	}

	@Test
	public void switchAndHealthPagesListTheDevicesAndZonesTheirReadersSelect() {
		// 117: a lift (type 11, sequence 4), an automatic door (24), a lifter (27, sequence 6), a window
		// (8, sequence 6) and a plain curtain (8, sequence 0); 202: two zones of each health protocol and
		// an alarm zone.
		devices(() -> session.pendingChannels.size() == 2, card(0x8101, "Lift", 11, 0, 4), card(0x8102, "Door", 24, 0, 0),
				card(0x8103, "Lifter", 27, 0, 6), card(0x8104, "Window", 8, 0, 6), card(0x8105, "Curtain", 8, 0, 0));
		zones(() -> session.pendingScenes.size() == 4, zone("Cot", 2, 122), zone("Crib", 3, 122),
				zone("Nursery", 4, 124), zone("Hall PIR", 5, 100), zone("Playroom", 6, 124));

		String[][] pages = { { "88", "Lift", "Door", "Lifter" }, { "89", "Window" }, { "508", "Lift" },
				{ "122", "Cot", "Crib" }, { "124", "Nursery", "Playroom" } };
		for (String[] page : pages) {
			int type = Integer.parseInt(page[0]);
			ListView list = pageList(type < 100 || type == 508 ? R.id.ll_lv_switch : R.id.ll_lv_health, type);
			assertEquals(page[0], page.length - 1, list.getAdapter().getCount());
			for (int i = 1; i < page.length; i++) assertTrue(page[0], text(row(list, i - 1)).contains(page[i]));
		}
		// The window's open button moves it: 154 {serial, 1, 0, 0, 0, twelve 1s}.
		ListView windows = pageList(R.id.ll_lv_switch, 89);
		row(windows, 0).findViewById(R.id.tv_curtain_open1).performClick();
		byte[] ones = new byte[12];
		java.util.Arrays.fill(ones, (byte) 1);
		assertArrayEquals(cat(le(0x8104), new byte[] { 1, 0, 0, 0 }, ones), sent(154));
	}

	@Test
	public void voiceCommandTakesADeviceAndIsSentAndStored() {
		// 117: a voice card (type 35) and a window; page 35's settings icon opens the voice command editor.
		devices(() -> session.queryChannels.size() == 1, card(0x4201, "Speaker", 35, 0, 0), card(0x4202, "Window", 8, 0, 6));
		ListView voices = pageList(R.id.ll_lv_multimedia, 35);
		row(voices, 0).findViewById(R.id.item_icon_setting).performClick();
		Intent open = shadowOf(live).getNextStartedActivity();
		assertEquals(IPCSettingVoiceEdit4.class.getName(), open.getComponent().getClassName());
		IPCSettingVoiceEdit4 editor = Robolectric.buildActivity(IPCSettingVoiceEdit4.class, open).setup().get();

		// Command 13 offers the window controls; the window is ticked and the command saved: 317 {0, one
		// target, voice card, command 13, 0; target: command 13, the window's serial, ...}.
		ListView commands = editor.findViewById(R.id.voice_item);
		commands.getAdapter().getView(13, null, commands).findViewById(R.id.tv_name).performClick();
		ListView targets = editor.findViewById(R.id.cmd_item);
		assertEquals(1, targets.getAdapter().getCount());
		View window = targets.getAdapter().getView(0, null, targets);
		assertTrue(text(window).contains("Window"));
		window.findViewById(R.id.cb_enable).performClick();
		editor.findViewById(R.id.id_btn_save).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		byte[] p = sent(317);
		assertNotNull(p);
		assertEquals(24, p.length);
		assertArrayEquals(cat(new byte[] { 0, 0, 1, 0 }, le(0x4201), new byte[] { 13, 0, 0, 0 }), java.util.Arrays.copyOfRange(p, 0, 12));
		assertArrayEquals(new byte[] { 13, 0, 0x02, 0x42 }, java.util.Arrays.copyOfRange(p, 12, 16));

		// The device stores it (318, result 0) and the editor says so.
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		PPCS_APIs.deviceQueue(handle, 2, DeviceSessionTest.reply(318, new byte[8]));
		MainScreenTest.await(() -> ShadowDialog.getLatestDialog() != confirm);
		assertEquals(editor.getString(R.string.Store_Success),
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void reminderAddedOnItsPageIsListedAndItsDeleteSendsItAgain() {
		if (ActivityMain.vibrator == null) ActivityMain.vibrator = (android.os.Vibrator) live.getSystemService(Context.VIBRATOR_SERVICE);
		ListView list = pageList(R.id.ll_lv_health, 507);
		assertEquals(0, list.getAdapter().getCount());
		((View) list.getParent()).findViewById(R.id.tv_new).performClick();
		Intent open = shadowOf(live).getNextStartedActivity();
		assertEquals(IPCSettingScheduleAdd.class.getName(), open.getComponent().getClassName());

		// Vitamin D, Monday and Wednesday, 09:40: 403 {name, type 1, weekdays, repeating, seconds}.
		IPCSettingScheduleAdd add = Robolectric.buildActivity(IPCSettingScheduleAdd.class, open).setup().get();
		((android.widget.EditText) add.findViewById(R.id.et_name)).setText("Vitamin D");
		add.findViewById(R.id.rb_repeat).performClick();
		((android.widget.CheckBox) add.findViewById(R.id.chkbox1)).setChecked(true);
		((android.widget.CheckBox) add.findViewById(R.id.chkbox3)).setChecked(true);
		HubAutomationTest.pickTime(add, 9, 40);
		add.findViewById(R.id.btn_save).performClick();
		byte[] p = sent(403);
		assertNotNull(p);
		assertEquals(44, p.length);
		assertEquals("Vitamin D", new String(p, 0, 9));
		assertArrayEquals(new byte[] { 1, 0, 0x0A, 1 }, java.util.Arrays.copyOfRange(p, 32, 36));
		assertArrayEquals(le(9 * 3600 + 40 * 60), java.util.Arrays.copyOfRange(p, 36, 40));

		// Back on page 507 the reminder is listed; its delete sends the same record as 404 and drops it.
		assertEquals(1, list.getAdapter().getCount());
		View vitamin = row(list, 0);
		assertTrue(text(vitamin).contains("Vitamin D"));
		assertTrue(text(vitamin).contains("9:40"));
		vitamin.findViewById(R.id.tv_delete).performClick();
		assertArrayEquals(p, sent(404));
		assertEquals(0, list.getAdapter().getCount());
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return (T) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null) return t;
			}
		}
		return null;
	}
}
