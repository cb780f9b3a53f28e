package net.zalvelix.plus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.database.DataSetObserver;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.decoder.util.AESCodec;
import com.p2p.pppp_api.PPCS_APIs;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.zalvelix.liveview.TouchedView;
import protocol.CardRecord2;
import protocol.CardState;
import protocol.CommandMessage;
import protocol.ControlBlock;
import protocol.CounterRecord;
import protocol.CredentialRecord;
import protocol.WindowRecord;

/** A device on the main list opens its live screen, which connects and drives the device. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
	private static final String UID = "TEST-000001-ABCDE";
	private static final String PASSWORD = "123456";

	@After
	public void tearDown() {
		PPCS_APIs.PPCS_DeInitialize(); // closes this test's links, so the next test finds its own
	}

	/** Adds the device, taps it on ActivityMain and opens the screen that tap starts. */
	private static ActivityLiveView_v3 openFromMain() throws Exception {
		ContentValues row = new ContentValues();
		row.put("cam_name", "Front door");
		row.put("dev_id1", CameraDatabase.encodeName(UID));
		row.put("view_pwd", CameraDatabase.encodeName(PASSWORD));
		CameraDatabase.insertCameraIfAbsent(RuntimeEnvironment.getApplication(), UID, row);

		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ListView list = main.findViewById(R.id.device_list);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityLiveView_v3.class.getName(), next.getComponent().getClassName());
		ActivityLiveView_v3 live = Robolectric.buildActivity(ActivityLiveView_v3.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return live;
	}

	@Test
	public void tapOnDeviceStartsTheStreamAndListenAndTalkSendTheirCommands() throws Exception {
		ActivityLiveView_v3 live = openFromMain();
		assertSame(ActivityMain.devices.get(0), ActivityLiveView_v3.currentDevice2);

		int handle = PPCS_APIs.deviceHandle(UID, 3000);
		assertTrue(handle >= 0);
		DeviceSessionTest.authOk(handle, PASSWORD);
		// Once the session is ready the screen starts the live stream: IO command 1.
		assertEquals(1, nextIoType(handle, 1));

		// Listen sends IO command 3 (start audio), holding talk sends 19 (start intercom).
		live.findViewById(R.id.btn_lv_listen).performClick();
		assertEquals(3, nextIoType(handle, 3));
		live.findViewById(R.id.btn_lv_speak).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(19, nextIoType(handle, 19));
		// A talk gesture the system cancels stops the intercom: 20.
		live.findViewById(R.id.btn_lv_speak).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
		assertEquals(20, nextIoType(handle, 20));
	}

	/** An H.264 frame from the device is decoded onto the live view; snapshot saves it, record writes it to an AVI. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // RGB_565 frames: the legacy Bitmap shadow takes 4-byte pixels only
	public void deviceFrameReachesTheScreenAndIsSnapshottedAndRecorded() throws Exception {
		ActivityLiveView_v3 live = openFromMain();
		int handle = PPCS_APIs.deviceHandle(UID, 3000);
		DeviceSessionTest.authOk(handle, PASSWORD);
		assertEquals(1, nextIoType(handle, 1)); // the live stream is asked for: frames go on channel 1

		byte[] h264 = orangeFrame(64, 48);
		PPCS_APIs.deviceQueue(handle, 1, videoPacket(h264, 0));
		TouchedView view = live.findViewById(R.id.lv_video);
		MainScreenTest.await(() -> view.getLastFrame() != null);
		Bitmap shown = view.getLastFrame();
		assertEquals(64, shown.getWidth());
		assertEquals(48, shown.getHeight());
		int px = shown.getPixel(32, 24);
		assertTrue(Integer.toHexString(px), Color.red(px) > 200 && Color.blue(px) < 50);

		File folder = new File(ActivityMain.storagePath, "SmartbearS Plus");
		live.findViewById(R.id.btn_lv_snapshot).performClick();
		assertEquals(live.getString(R.string.tips_snapshot1), ShadowToast.getTextOfLatestToast());
		File[] jpgs = folder.listFiles((d, n) -> n.endsWith(".jpg"));
		assertEquals(1, jpgs.length);
		java.awt.image.BufferedImage saved = javax.imageio.ImageIO.read(jpgs[0]); // a real JPEG of the frame
		assertEquals(64, saved.getWidth());
		assertEquals(48, saved.getHeight());
		assertEquals(px & 0xF0F0F0, saved.getRGB(32, 24) & 0xF0F0F0);

		// Recording: the recorder starts writing once it holds 25 frames, from the first key frame.
		live.findViewById(R.id.btn_lv_record).performClick();
		assertEquals(live.getString(R.string.tips_record_succ), ShadowToast.getTextOfLatestToast());
		File avi = folder.listFiles((d, n) -> n.endsWith(".avi"))[0];
		int[] stamp = { 0 };
		MainScreenTest.await(() -> { // the device streams on until the first frame is in the file
			PPCS_APIs.deviceQueue(handle, 1, videoPacket(h264, stamp[0] += 66));
			return avi.length() >= 224 + 8 + h264.length;
		});
		live.findViewById(R.id.btn_lv_record).performClick();
		assertEquals(live.getString(R.string.tips_record_stop), ShadowToast.getTextOfLatestToast());

		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(avi.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(b.array(), 0, 4));
		assertEquals(b.capacity() - 8, b.getInt(4));
		int frames = b.getInt(48), idx1 = 220 + b.getInt(216); // frames in avih; the index after the movi list
		assertTrue(frames >= 1);
		assertEquals("idx1", new String(b.array(), idx1, 4));
		assertEquals(16 * frames, b.getInt(idx1 + 4));
		assertEquals(64, b.getInt(64));
		assertEquals(48, b.getInt(68));
		assertEquals("00dc", new String(b.array(), 224, 4));
		assertEquals(h264.length, b.getInt(228));
		assertTrue(Arrays.equals(h264, Arrays.copyOfRange(b.array(), 232, 232 + h264.length)));
	}

	/** One H.264 key frame (SPS, PPS, IDR) of a flat orange picture, made with jcodec's encoder. */
	private static byte[] orangeFrame(int w, int h) {
		Picture pic = Picture.create(w, h, ColorSpace.YUV420J);
		byte[][] planes = pic.getData(); // values stored as value - 128
		Arrays.fill(planes[0], (byte) 0);
		Arrays.fill(planes[1], (byte) -100);
		Arrays.fill(planes[2], (byte) 100);
		H264Encoder enc = H264Encoder.createH264Encoder();
		ByteBuffer out = enc.encodeFrame(pic, ByteBuffer.allocate(enc.estimateBufferSize(pic))).getData();
		byte[] data = new byte[out.remaining()];
		out.get(data);
		return data;
	}

	/**
	 * A video frame as the device sends it (AVStreamIOHead, AVFrameHead): stream type 2, then the frame
	 * head (codec 3 = H.264, flag 0 = key frame, XOR key, data size, time stamp) encrypted with the
	 * session key, then the payload XORed with the key.
	 */
	private static byte[] videoPacket(byte[] h264, int stampMs) {
		ByteBuffer head = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		head.putShort(0, (short) 3).put(4, (byte) 0x5A).put(5, (byte) 1).putInt(8, h264.length).putInt(12, stampMs);
		byte[] enc = new byte[16];
		AESCodec.AES_Encrypt(128, head.array(), 16, DeviceSessionTest.KEY, 16, enc);
		byte[] p = new byte[20 + h264.length];
		int size = 16 + h264.length;
		p[0] = (byte) size; p[1] = (byte) (size >> 8); p[2] = (byte) (size >> 16); p[3] = 2;
		System.arraycopy(enc, 0, p, 4, 16);
		for (int i = 0; i < h264.length; i++) p[20 + i] = (byte) (h264[i] ^ 0x5A);
		return p;
	}

	@Test
	public void controlBarSwitchesThePageGroup() throws Exception {
		ActivityLiveView_v3 live = openFromMain();
		// The control page holds the bar; the defense group is shown first.
		assertNotNull(live.findViewById(R.id.ll_lv_health));
		assertEquals(15, live.getLiveViewPager().getAdapter().getCount());

		live.findViewById(R.id.ll_lv_health).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, live.getViewMode());
		// Health pages: bed-wet, cry, medication, motion and schedule lists; the first is shown.
		assertEquals(5, live.getLiveViewPager().getAdapter().getCount());
		assertEquals(122, live.getPresetTable()[live.getLiveViewPager().getCurrentItem()][0]);
		assertNotNull(live.getLiveViewPager().findViewById(R.id.list_view));
	}

	@Test
	public void settingsButtonOpensIpcSettingsAndItsBackReturns() throws Exception {
		ActivityLiveView_v3 live = openFromMain();
		live.findViewById(R.id.btn_lv_setting).performClick();
		Intent next = shadowOf(live).getNextStartedActivity();
		assertEquals(IPCSettings.class.getName(), next.getComponent().getClassName());

		// IPCSettings' back button starts the live view again and closes itself; the live view shows the same device.
		IPCSettings settings = Robolectric.buildActivity(IPCSettings.class, next).setup().get();
		settings.findViewById(R.id.btn_back).performClick();
		assertTrue(settings.isFinishing());
		Intent back = shadowOf(settings).getNextStartedActivity();
		assertEquals(ActivityLiveView_v3.class.getName(), back.getComponent().getClassName());
		ActivityLiveView_v3 again = Robolectric.buildActivity(ActivityLiveView_v3.class, back).setup().get();
		assertSame(ActivityMain.devices.get(0), ActivityLiveView_v3.currentDevice2);
		assertNotNull(again.findViewById(R.id.btn_lv_setting));
	}

	@Test
	public void withNoDeviceTheScreenOpensIosDialog() {
		ActivityMain.devices.clear();
		ActivityMain.selectedDevIndex = -1;
		ActivityLiveView_v3 live = Robolectric.buildActivity(ActivityLiveView_v3.class).setup().get();
		Intent next = shadowOf(live).getNextStartedActivity();
		assertEquals(IOS_Dialog.class.getName(), next.getComponent().getClassName());
	}

	/** Signs the live view's device in (auth OK) and returns its link handle once the page lists were asked for. */
	private static int signIn() {
		int handle = PPCS_APIs.deviceHandle(UID, 3000);
		DeviceSessionTest.authOk(handle, PASSWORD);
		MainScreenTest.await(() -> ActivityLiveView_v3.currentDevice2.sessionReady);
		assertNotNull(sent(handle, 156));
		return handle;
	}

	/** The appliance tab's set-top box page, and the one of a VOC host holding a set-top box, send their keys. */
	@Test
	public void setTopBoxPagesOfTheApplianceTabSendTheirKeys() throws Exception {
		ActivityLiveView_v3 live = openFromMain();
		int handle = signIn();
		DeviceSession d = ActivityLiveView_v3.currentDevice2;
		reply(handle, 117, 8, card(0x3301, "Box", 13), card(0x4101, "Voice host", 41));
		MainScreenTest.await(() -> d.doneChannels.size() == 1 && d.pushChannels.size() == 1);
		// A VOC host's appliances are the events VocHostNewDevice adds to it (after its 386); no reply carries them.
		WindowRecord stb = new WindowRecord();
		stb.base = 0x4101;
		stb.first = 202;
		d.pushChannels.get(0).events.add(stb);
		live.findViewById(R.id.ll_lv_appliance).performClick();

		// The hub's set-top box (tv_v3): key 1 sends 152 {serial, key 7}.
		page(live, 13, 0x3301).findViewById(R.id.tv1).performClick();
		CounterRecord key = new CounterRecord();
		key.first = 0x3301;
		key.third = 7;
		assertArrayEquals(key.toBytes(), sent(handle, 152));
		// The VOC host's set-top box (voc_stb): channel up sends 154 {host, flags 2, key 1108}.
		page(live, 13, 0x4101).findViewById(R.id.btn_tv_ch_inc).performClick();
		ControlBlock ch = new ControlBlock();
		ch.id = 0x4101;
		ch.flags = 2;
		ch.padding[0] = 1108 >> 8;
		ch.padding[1] = (byte) 1108;
		assertArrayEquals(ch.toBytes(), sent(handle, 154));
	}

	/**
	 * Page 1000 lists the zones of the scene mode kept in the device's settings, the health
	 * motion list is redrawn when a duration is picked, and page 1004 lists its rows after a list reply.
	 */
	@Test
	public void sceneModeZonesHealthDurationAndSortPage() throws Exception {
		ActivityLiveView_v3 first = openFromMain();
		int handle = signIn();
		// IPCSettings keeps the scene mode: its second choice is the arm mode, 3.
		first.findViewById(R.id.btn_lv_setting).performClick();
		IPCSettings settings = Robolectric.buildActivity(IPCSettings.class, shadowOf(first).getNextStartedActivity()).setup().get();
		// Type 0 wires no alarm, health or area row, so its screen shows none.
		assertNull(settings.findViewById(R.id.alarm_setup_layout));
		assertNull(settings.findViewById(R.id.health_setup_layout));
		assertNull(settings.findViewById(R.id.ll_area_item));
		settings.findViewById(R.id.text_sensor_mode).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView5)).performItemClick(null, 1, 1);
		settings.findViewById(R.id.btn_back).performClick();
		ActivityLiveView_v3 live = Robolectric.buildActivity(ActivityLiveView_v3.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		DeviceSession d = ActivityLiveView_v3.currentDevice2;
		reply(handle, 202, 12, zone("Hall PIR", 3, 102, 3, 2), zone("Garage PIR", 4, 102, 0, 0));
		MainScreenTest.await(() -> d.sceneItems.size() == 2);
		ListView zones = page(live, 1000, 0).findViewById(R.id.list_view);
		assertEquals(1, zones.getAdapter().getCount());
		assertTrue(PanelsTest.text(zones.getAdapter().getView(0, null, zones)).contains("Hall PIR"));

		live.findViewById(R.id.ll_lv_health).performClick();
		ListView motion = page(live, 221, 0).findViewById(R.id.list_view);
		boolean[] redrawn = { false };
		motion.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				redrawn[0] = true;
			}
		});
		motion.getAdapter().getView(0, null, motion).findViewById(R.id.item_icon_hour).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
		assertEquals(3, d.sceneItems.get(0).getTag());
		assertTrue(redrawn[0]);

		live.findViewById(R.id.ll_lv_scene).performClick();
		CommandMessage away = new CommandMessage();
		away.setId(3);
		away.setName("Away");
		PPCS_APIs.deviceQueue(handle, 2, DeviceSessionTest.reply(157, PanelsTest.cat(new byte[] { 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0 }, away.toBytes())));
		MainScreenTest.await(() -> d.groupInfos.size() == 1);
		ListView sort = page(live, 1004, 0).findViewById(R.id.list_view);
		assertNotNull(sort.getAdapter());
		assertEquals(10, sort.getAdapter().getCount());
	}

	/** Page 1004 lists the scene labels in the device's order; up and down move the selected row, and the order is kept after a restart. */
	@Test
	public void sortPageMovesTheSelectedRowAndKeepsTheOrderAfterARestart() throws Exception {
		ActivityLiveView_v3 live = openFromMain();
		String[] modes = live.getResources().getStringArray(R.array.scene_mode_item);
		String allOff = live.getString(R.string.txt_scene_alloff);
		live.findViewById(R.id.ll_lv_scene).performClick();
		View page = page(live, 1004, 0);
		ListView sort = page.findViewById(R.id.list_view);
		assertEquals(live.getString(R.string.txt_alarm_arm), label(sort, 0));
		assertEquals(allOff, label(sort, 3));
		assertEquals(modes[8], label(sort, 8));
		// Row 3 goes up, then row 5 goes down; the selection moves with the row.
		sort.performItemClick(null, 3, 0);
		page.findViewById(R.id.tv_scene_on).performClick();
		assertEquals(allOff, label(sort, 2));
		assertEquals(2, live.getSelectedId());
		sort.performItemClick(null, 5, 0);
		page.findViewById(R.id.tv_scene_off).performClick();
		assertEquals(modes[5], label(sort, 6));
		assertEquals(6, live.getSelectedId());
		assertEquals(-1, live.getSceneModeState()); // the moves choose no scene mode

		// Started again: the device's new session reads the same order.
		DeviceSession before = ActivityLiveView_v3.currentDevice2;
		live = openFromMain();
		assertTrue(before != ActivityLiveView_v3.currentDevice2);
		live.findViewById(R.id.ll_lv_scene).performClick();
		sort = page(live, 1004, 0).findViewById(R.id.list_view);
		assertEquals(allOff, label(sort, 2));
		assertEquals(modes[4], label(sort, 4));
		assertEquals(modes[5], label(sort, 6));
	}

	private static String label(ListView list, int pos) {
		return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(R.id.item_name)).getText().toString();
	}

	/** A long press on a preset stores it; the lock's user-PIN button opens its user PINs once the device confirms. */
	@Test
	public void presetLongPressStoresItAndUserPinOpensTheLocksPins() throws Exception {
		ActivityLiveView_v3 live = openFromMain();
		int handle = signIn();
		// Preset 2 of camera 0: PTZ command 9 {0, slot 2, 1, 0...}.
		live.findViewById(R.id.tv_lv_ptpreset_2).performLongClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertArrayEquals(new byte[] { 0, 2, 1, 0, 0, 0, 0, 0 }, sent(handle, 9));

		// The fingerprint lock (protocol 0x21, kind 1) of zone 5 on page 33: its user-PIN button sends the PIN check 0x0135.
		DeviceSession d = ActivityLiveView_v3.currentDevice2;
		reply(handle, 202, 12, zone("Front lock", 5, 0x21, 0, 1));
		MainScreenTest.await(() -> d.sceneItems.size() == 1);
		ListView locks = page(live, 33, 0).findViewById(R.id.list_view);
		locks.getAdapter().getView(0, null, locks).findViewById(R.id.item_icon_user_pin).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		CredentialRecord check = new CredentialRecord(sent(handle, 0x0135), 0);
		assertEquals(5, check.keyId);
		// The device confirms (its reply 0x0136 with statusB 0): the live view opens the lock's user PINs.
		PPCS_APIs.deviceQueue(handle, 2, DeviceSessionTest.reply(0x0136, check.toBytes()));
		Intent[] next = { null };
		MainScreenTest.await(() -> (next[0] = shadowOf(live).getNextStartedActivity()) != null);
		assertEquals(ActivityFPRTLockUserPin.class.getName(), next[0].getComponent().getClassName());
		assertEquals(5, next[0].getIntExtra("zone_id", -1));
	}

	/** Shows the page of row {type, serial} of the group shown, as the page pager builds it, and returns its view. */
	private static View page(ActivityLiveView_v3 live, int type, int serial) {
		int[][] rows = live.getPresetTable();
		for (int i = 0; i < rows.length - 1; i++) {
			if (rows[i][0] == type && rows[i][1] == serial) {
				live.getLiveViewPager().setCurrentItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return live.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.lv_pager + ":" + i).getView();
			}
		}
		throw new AssertionError("no page " + type + " " + serial);
	}

	/** Plays a list reply of the device: a head of headSize bytes with the record count first, then the records. */
	private static void reply(int handle, int type, int headSize, byte[]... records) {
		byte[] head = new byte[headSize];
		head[0] = (byte) records.length;
		PPCS_APIs.deviceQueue(handle, 2, DeviceSessionTest.reply(type, PanelsTest.cat(head, PanelsTest.cat(records))));
	}

	/** A device record of 117 (the 76-byte CardRecord2 frame). */
	private static byte[] card(int serial, String name, int cardType) {
		CardRecord2 c = new CardRecord2();
		c.setLabel(name);
		c.setCardType((byte) cardType);
		byte[] b = c.toBytes();
		b[0] = (byte) serial; b[1] = (byte) (serial >> 8); b[2] = (byte) (serial >> 16);
		return b;
	}

	/** An alarm zone of 202 (108 bytes: zone at 32, kind at 88, protocol at 106, its room or scene at 107). */
	private static byte[] zone(String name, int zone, int protocol, int scene, int kind) {
		CardState c = new CardState();
		c.setName(name);
		byte[] b = c.toBytes();
		b[32] = (byte) zone;
		b[88] = (byte) kind;
		b[106] = (byte) protocol;
		b[107] = (byte) scene;
		return b;
	}

	/** The payload of the next command of this type the app sent on channel 2, skipping others; null if none came. */
	private static byte[] sent(int handle, int type) {
		// The main looper runs between polls: a sign-in's status reaches the screen through it.
		for (int quiet = 0; quiet < 15; ) {
			shadowOf(Looper.getMainLooper()).idle();
			byte[] packet = PPCS_APIs.deviceTake(handle, 2, 100);
			if (packet == null) {
				quiet++;
				continue;
			}
			Object[] d = DeviceSessionTest.decode(packet);
			if ((Integer) d[0] == type) return (byte[]) d[1];
		}
		return null;
	}

	/** The IO command types the app sent on channel 2, decoded, skipped until wanted; -1 if it never came. */
	private static int nextIoType(int handle, int wanted) {
		byte[] packet;
		while ((packet = PPCS_APIs.deviceTake(handle, 2, 2000)) != null) {
			if (packet.length < 20) continue;
			int ioType = (Integer) DeviceSessionTest.decode(packet)[0];
			if (ioType == wanted) {
				return ioType;
			}
		}
		return -1;
	}
}
