package net.zalvelix.plus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.p2p.pppp_api.PPCS_APIs;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


/** The device settings screens on the open device, played by the device link stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private static int next = 0;
	private String uid;
	private static final String PASSWORD = "secret";
	private DeviceSession session;
	private int handle;

	@Before
	public void signIn() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		uid = String.format("SETT-%06d-ABCDE", ++next); // a fresh device each test
		ContentValues row = new ContentValues();
		row.put("cam_name", "Hall");
		row.put("dev_id1", CameraDatabase.encodeName(uid));
		row.put("view_pwd", CameraDatabase.encodeName(PASSWORD));
		long id = CameraDatabase.insertCameraIfAbsent(app, uid, row);

		session = new DeviceSession(RuntimeEnvironment.getApplication());
		session.deviceUid = uid;
		session.password = PASSWORD;
		session.userId = id;
		session.syncUid();
		session.connect(0);
		handle = PPCS_APIs.deviceHandle(uid, 3000);
		assertTrue(handle > 0);
		DeviceSessionTest.authOk(handle, PASSWORD);
		for (int i = 0; i < 150 && !session.sessionReady; i++) Thread.sleep(20);
		assertTrue(session.sessionReady);
		while (PPCS_APIs.deviceTake(handle, 2, 300) != null) { }

		ActivityLiveView_v3.currentDevice2 = session;
		ActivityLiveView_v3.vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		ActivityMain.devices.clear();
		ActivityMain.devices.add(session);
		ActivityMain.selectedDevIndex = 0;
	}

	@After
	public void close() {
		PPCS_APIs.deviceClose(handle);
		session.disconnect();
		ActivityLiveView_v3.currentDevice2 = null;
		ActivityMain.devices.clear();
	}

	/** The payload of the next command of this type the app sent (others are skipped), or null. */
	private byte[] sent(int type) {
		byte[] pkt;
		while ((pkt = PPCS_APIs.deviceTake(handle, 2, 3000)) != null) {
			Object[] d = DeviceSessionTest.decode(pkt);
			if ((int) d[0] == type) return (byte[]) d[1];
		}
		return null;
	}

	/** True if the app sends a command of this type within a second. */
	private boolean sends(int type) {
		byte[] pkt;
		while ((pkt = PPCS_APIs.deviceTake(handle, 2, 1000)) != null) {
			if ((int) DeviceSessionTest.decode(pkt)[0] == type) return true;
		}
		return false;
	}

	/** The device answers; the main looper runs until the screen shows it. */
	private void reply(int type, byte[] payload, BooleanSupplier shown) throws InterruptedException {
		PPCS_APIs.deviceQueue(handle, 2, DeviceSessionTest.reply(type, payload));
		await(shown);
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			Thread.sleep(20);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static void type(View root, int id, String s) {
		((EditText) root.findViewById(id)).setText(s);
	}

	private static void put(byte[] dst, int at, byte[] src) {
		System.arraycopy(src, 0, dst, at, src.length);
	}

	private static String str(Context c, int id) {
		return c.getString(id);
	}

	// ---- device password ----

	private IPCSettingDevPass passScreen(String oldPw, String newPw, String confirm) {
		IPCSettingDevPass a = Robolectric.buildActivity(IPCSettingDevPass.class).setup().get();
		View root = a.getWindow().getDecorView();
		type(root, R.id.edtOldPassword, oldPw);
		type(root, R.id.edtNewPassword, newPw);
		type(root, R.id.edtConfirmPassword, confirm);
		a.findViewById(R.id.yc_btnOK).performClick();
		return a;
	}

	private String storedPassword() throws Exception {
		CameraDatabase db = new CameraDatabase(RuntimeEnvironment.getApplication());
		Cursor c = db.database.query("TabCameras", new String[] { "view_pwd" }, "_id = ?",
				new String[] { String.valueOf(session.userId) }, null, null, null);
		assertTrue(c.moveToFirst());
		String pw = CameraDatabase.decodeName(c.getString(c.getColumnIndex("view_pwd")));
		c.close();
		db.close();
		return pw;
	}

	@Test
	public void devicePasswordChangeIsSentAndStoredOnSuccess() throws Exception {
		IPCSettingDevPass a = passScreen(PASSWORD, "Abc123", "Abc123");
		byte[] body = sent(21);
		assertNotNull(body);
		assertEquals(64, body.length);
		byte[] expect = new byte[64];
		put(expect, 0, PASSWORD.getBytes());
		put(expect, 32, "Abc123".getBytes());
		assertArrayEquals(expect, body);

		reply(22, new byte[8], () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertEquals("Abc123", session.password);
		assertEquals("Abc123", storedPassword());
		assertEquals(str(a, R.string.tips_new_passwords_ok),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void devicePasswordWrongOldPasswordKeepsTheStoredOne() throws Exception {
		IPCSettingDevPass a = passScreen("wrong1", "Abc123", "Abc123");
		assertNotNull(sent(21));
		reply(22, new byte[] { 1, 0, 0, 0, 0, 0, 0, 0 }, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertEquals(str(a, R.string.tips_old_password_is_wrong),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertEquals(PASSWORD, session.password);
		assertEquals(PASSWORD, storedPassword());
	}

	@Test
	public void devicePasswordTooShortOrUnconfirmedIsRefusedUnsent() throws Exception {
		IPCSettingDevPass a = passScreen(PASSWORD, "abc", "abc");
		assertTrue(a.verifyDialog.isShowing());
		assertEquals(str(a, R.string.change_device_passowrd_note), text(a.verifyDialog.getWindow().getDecorView(), R.id.other_open_scope_msg));

		a = passScreen(PASSWORD, "Abc123", "abc123");
		assertTrue(a.verifyDialog.isShowing());
		assertEquals(str(a, R.string.tips_new_passwords_do_not_match), text(a.verifyDialog.getWindow().getDecorView(), R.id.other_open_scope_msg));
		assertFalse(sends(21));
	}

	// ---- PTZ position and monitor position ----

	@Test
	public void presetScreenShowsPositionsAndDrivesTheCamera() throws Exception {
		IPCSettingSHPresetSet2 a = Robolectric.buildActivity(IPCSettingSHPresetSet2.class).setup().get();
		assertNotNull(sent(188));
		byte[] ask = sent(389);
		assertEquals(0, ByteConverter.readInt(ask, 4)); // kind 0: the current position

		byte[] pos = new byte[12];
		put(pos, 0, ByteConverter.intToBytes(0));
		put(pos, 8, ByteConverter.shortToBytes((short) 512));
		put(pos, 10, ByteConverter.shortToBytes((short) 77));
		reply(390, pos, () -> text(a.findViewById(android.R.id.content), R.id.tv_current_h).equals("512"));
		assertEquals("77", text(a.findViewById(android.R.id.content), R.id.tv_current_v));

		byte[] status = new byte[12];
		status[9] = 90;
		put(status, 10, ByteConverter.shortToBytes((short) 700));
		reply(189, status, () -> text(a.findViewById(android.R.id.content), R.id.tv_monitor_h).equals("700"));
		assertEquals("90", text(a.findViewById(android.R.id.content), R.id.tv_monitor_v));

		type(a.findViewById(android.R.id.content), R.id.et_h, "1000");
		type(a.findViewById(android.R.id.content), R.id.et_v, "100");
		a.findViewById(R.id.tv_locate).performClick();
		assertArrayEquals(new byte[] { 0, 0x13, 0, 0, (byte) 0xE8, 0x03, 100, 0 }, sent(9));

		// Empty coordinates send nothing.
		type(a.findViewById(android.R.id.content), R.id.et_h, "");
		a.findViewById(R.id.tv_locate).performClick();
		assertFalse(sends(9));
	}

	// ---- automatic patrol ----

	@Test
	public void patrolScreenShowsDeviceSettingsAndSavesTheUsers() throws Exception {
		IPCSettingPTAuto a = Robolectric.buildActivity(IPCSettingPTAuto.class).setup().get();
		assertNotNull(sent(395));
		byte[] rec = new byte[16];
		put(rec, 0, ByteConverter.intToBytes(20));
		put(rec, 4, ByteConverter.intToBytes(4));
		put(rec, 12, ByteConverter.intToBytes(12 * 3600));
		Spinner steps = a.findViewById(R.id.spin_steps), duration = a.findViewById(R.id.spin_duration);
		reply(396, rec, () -> text(a.findViewById(android.R.id.content), R.id.et_dwell_time).equals("20"));
		assertEquals(2, steps.getSelectedItemPosition());
		assertEquals(2, duration.getSelectedItemPosition());

		type(a.findViewById(android.R.id.content), R.id.et_dwell_time, "45");
		steps.setSelection(1);
		duration.setSelection(3);
		a.findViewById(R.id.tv_save).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		byte[] body = sent(397);
		assertEquals(45, ByteConverter.readInt(body, 0));
		assertEquals(2, ByteConverter.readInt(body, 4));
		assertArrayEquals(new byte[] { 102, 103, 0, 0 }, Arrays.copyOfRange(body, 8, 12));
		assertEquals(24 * 3600, ByteConverter.readInt(body, 12));

		a.findViewById(R.id.tv_start).performClick();
		assertTrue(sends(399));
		a.findViewById(R.id.tv_stop).performClick();
		assertTrue(sends(400));
	}

	// ---- video quality and orientation ----

	@Test
	public void videoScreenShowsTheDeviceValuesAndSendsTheUsersPick() throws Exception {
		ActivitySettingVideo a = Robolectric.buildActivity(ActivitySettingVideo.class).setup().get();
		assertNotNull(sent(25));
		Spinner quality = a.findViewById(R.id.spinVideoQuality);
		Spinner screen = a.findViewById(R.id.spnScreeDirection);
		Spinner install = a.findViewById(R.id.spinInstallDirect);
		assertFalse(quality.isEnabled());
		reply(26, new byte[] { 0, 0, 3, 2, 0, 1, 0, 0 }, () -> quality.isEnabled());
		assertEquals(1, quality.getSelectedItemPosition());
		assertEquals(2, screen.getSelectedItemPosition());
		assertEquals(1, install.getSelectedItemPosition());
		assertFalse(sends(23)); // showing the device's values sends nothing back

		// The user's finger lifts off the spinner, then the pick.
		long t = SystemClock.uptimeMillis();
		a.touchListener.onTouch(screen, MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		screen.setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new byte[] { 0, 2, 0, 3, 0, 0, 0, 0 }, sent(23));
	}

	// ---- device Wi-Fi ----

	private static byte[] ap(String ssid, int mode, int enctype, int signal, int status) {
		byte[] r = new byte[36];
		put(r, 0, ssid.getBytes());
		r[32] = (byte) mode; r[33] = (byte) enctype; r[34] = (byte) signal; r[35] = (byte) status;
		return r;
	}

	@Test
	public void wifiScreenListsAccessPointsAndSendsThePickedOne() throws Exception {
		ActivitySettingWifi a = Robolectric.buildActivity(ActivitySettingWifi.class).setup().get();
		assertNotNull(sent(27));
		View manage = a.findViewById(R.id.btnManageWiFiNetworks);
		assertFalse(manage.isEnabled());
		byte[] list = new byte[4 + 72];
		list[2] = 2;
		put(list, 4, ap("HomeNet", 1, 6, 80, 1));
		put(list, 40, ap("Guest", 1, 2, 40, 0));
		reply(28, list, () -> manage.isEnabled());
		assertEquals("HomeNet", text(a.findViewById(android.R.id.content), R.id.txtWiFiSSID));
		assertEquals(str(a, R.string.tips_wifi_connected), text(a.findViewById(android.R.id.content), R.id.txtWiFiStatus));

		manage.performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		View root = d.getWindow().getDecorView();
		Spinner ssids = root.findViewById(R.id.spinWiFiSSID);
		assertEquals(2, ssids.getCount());
		ssids.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Guest", text(root, R.id.edtWiFiSSID));
		assertEquals("WEP", text(root, R.id.txtWiFiSecurity));
		type(root, R.id.edtWiFiPassword, "guestkey");
		root.findViewById(R.id.btn_ok).performClick();

		byte[] body = sent(29);
		assertEquals("Guest", ByteConverter.readString(body, 0, 32));
		assertEquals("guestkey", ByteConverter.readString(body, 32, 64));
		assertEquals(1, body[96]);
		assertEquals(2, body[97]); // the picked access point's WEP, not the default
	}

	// ---- reboot schedule ----

	@Test
	public void rebootScheduleShowsTheDevicesAndSavesTheUsersDaysAndTime() throws Exception {
		IPCSettingRebootScheduleEdit a = Robolectric.buildActivity(IPCSettingRebootScheduleEdit.class).setup().get();
		assertTrue(sends(376));
		byte[] rec = new byte[16];
		put(rec, 0, ByteConverter.intToBytes(5400));
		rec[4] = 0x05;
		View root = a.findViewById(android.R.id.content);
		reply(377, rec, () -> text(root, R.id.tv_timectrl).equals("01:30"));
		assertTrue(((CheckBox) a.findViewById(R.id.chkbox0)).isChecked());
		assertFalse(((CheckBox) a.findViewById(R.id.chkbox1)).isChecked());
		assertTrue(((CheckBox) a.findViewById(R.id.chkbox2)).isChecked());

		((CheckBox) a.findViewById(R.id.chkbox0)).setChecked(false);
		((CheckBox) a.findViewById(R.id.chkbox6)).setChecked(true);
		((TextView) a.findViewById(R.id.tv_timectrl)).setText("03:15");
		a.findViewById(R.id.tv_save).performClick();
		byte[] body = sent(378);
		assertEquals(3 * 3600 + 15 * 60, ByteConverter.readInt(body, 0));
		assertEquals(0x44, body[4]);
		await(a::isFinishing); // the screen closes itself a second after saving
	}
	// ---- the settings hub ----

	@Test
	public void hubShowsIdleTimeSendsTheUsersAndOpensTheDeviceScreens() throws Exception {
		server.AccountServer srv = server.AccountServer.start(java.net.URI.create(System.getProperty("zalvelix.server")).getPort());
		try {
			session.lastError = 0; // push known to be off: no server query
			IPCSettings a = Robolectric.buildActivity(IPCSettings.class).setup().get();
			assertTrue(sends(188));
			byte[] status = new byte[12];
			put(status, 6, ByteConverter.shortToBytes((short) 600));
			reply(189, status, () -> text(a.findViewById(android.R.id.content), R.id.other_idle).equals(str(a, R.string.other_10m)));

			a.findViewById(R.id.idle_back_layout).performClick();
			android.widget.ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.listView5);
			choices.performItemClick(choices.getAdapter().getView(2, null, choices), 2, 2);
			assertEquals(str(a, R.string.other_15m), text(a.findViewById(android.R.id.content), R.id.other_idle));
			byte[] body = sent(190);
			assertEquals(900, ByteConverter.readShort(body, 6));

			// The push switch subscribes this install to the device on the account server.
			android.widget.Switch push = a.findViewById(R.id.id_alarm_push);
			assertFalse(push.isChecked());
			push.performClick();
			await(() -> !srv.pushSubscriptions().isEmpty());
			assertEquals(uid, srv.pushSubscriptions().get(0).did());

			android.widget.ListView ipc = a.findViewById(R.id.ipc_setting_item);
			ipc.performItemClick(ipc.getAdapter().getView(0, null, ipc), 0, 0);
			assertEquals(IPCSettingDevPass.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
			ipc.performItemClick(ipc.getAdapter().getView(5, null, ipc), 5, 5);
			assertEquals(ActivitySettingAdvanced_v3.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		} finally {
			srv.stop();
		}
	}

	// ---- system ----

	@Test
	public void systemScreenShowsTimeZoneRefusesAnOutOfRangeThresholdAndShowsDebugRowsAfterElevenTapsThatOpenSensorsAndSwitches() throws Exception {
		ActivitySettingAdvanced_v3 a = Robolectric.buildActivity(ActivitySettingAdvanced_v3.class).setup().get();
		assertTrue(sends(234));
		// The debug rows (alarm, switch) stay hidden until the eleventh tap on the firmware version.
		View alarm = a.findViewById(R.id.ll_debug_alaem), sw = a.findViewById(R.id.ll_debug_switch);
		for (int i = 0; i < 10; i++) a.findViewById(R.id.id_fw_version).performClick();
		assertEquals(View.GONE, alarm.getVisibility());
		assertEquals(View.GONE, sw.getVisibility());
		a.findViewById(R.id.id_fw_version).performClick();
		assertEquals(View.VISIBLE, alarm.getVisibility());
		assertEquals(View.VISIBLE, sw.getVisibility());
		Spinner zone = a.findViewById(R.id.spin_timezone);
		reply(235, new byte[] { 8, 0, 0, 0, 0, 0, 0, 0 }, () -> zone.getSelectedItemPosition() == 8);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(sends(236)); // the device's own zone is not sent back

		type(a.findViewById(android.R.id.content), R.id.et_day_threshold, "300");
		a.findViewById(R.id.tv_day_threshold_save).performClick();
		assertEquals(str(a, R.string.txt_threshold_overflow),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertFalse(sends(367));

		type(a.findViewById(android.R.id.content), R.id.et_day_threshold, "120");
		a.findViewById(R.id.tv_day_threshold_save).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(120, ByteConverter.readInt(sent(367), 0));

		a.findViewById(R.id.ll_restart).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(sends(1000));

		// The revealed rows are labelled, so there is something to tap, and open the sensor and switch lists.
		assertTrue(alarm.getHeight() > 0 && sw.getHeight() > 0);
		alarm.performClick();
		assertEquals(IPCSettingAlarm.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		sw.performClick();
		assertEquals(IPCSettingSwitch.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
