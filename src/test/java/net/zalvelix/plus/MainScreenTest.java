package net.zalvelix.plus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.Parcel;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.p2p.pppp_api.PPCS_APIs;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.auth.AuthHelper;
import net.zalvelix.signin.view.AuthIpcamVerifyActivity;
import net.zalvelix.signin.view.AuthLoginActivity;
import server.AccountServer;

/** The main screen: the device list after sign-in, adding, editing and opening a device; the passcode lock, sharing, About and the service page from its menu; Wi-Fi and the phone check from the older settings. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	static final String LOCAL = "5551234567", MOBILE = "+1" + LOCAL;
	static final String DID_A = "ZLVX-000001-AAAAAA", DID_B = "ZLVX-000002-BBBBBB", DID_N = "ZLVX-000009-NNNNNN";
	AccountServer server;

	@Before
	public void setUp() throws Exception {
		server = AccountServer.start(java.net.URI.create(System.getProperty("zalvelix.server")).getPort());
		for (String name : new String[] {"installId", "cookie"}) {
			Field f = AuthHelper.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		AuthLoginActivity.instance = null;
		ActivityMain.unlocked = false;
		ActivityMain.passcode = "";
	}

	@After
	public void tearDown() {
		for (DeviceSession d : ActivityMain.devices) d.disconnect();
		ActivityMain.devices.clear();
		PPCS_APIs.PPCS_DeInitialize(); // also links the app dropped from the list, so the next test finds its own
		server.stop();
	}

	// ---------------------------------------------------------------- helpers

	static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10_000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("not in time");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Signs in through the sign-in screen and opens the main screen it starts. */
	public static ActivityMain signInToMain() {
		AuthLoginActivity a = Robolectric.buildActivity(AuthLoginActivity.class).setup().get();
		type(a, R.id.et_login_mobile, LOCAL);
		type(a, R.id.et_login_password, "secret1");
		a.findViewById(R.id.btn_login).performClick();
		await(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(ActivityMain.class, next).setup().get();
	}

	/** The name and status lines the list shows. */
	static String[] rows(ActivityMain m) {
		ListView list = m.findViewById(R.id.device_list);
		String[] out = new String[list.getAdapter().getCount()];
		for (int i = 0; i < out.length; i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			out[i] = ((TextView) row.findViewById(android.R.id.text1)).getText() + " / "
					+ ((TextView) row.findViewById(android.R.id.text2)).getText();
		}
		return out;
	}

	/** did -> cam_name of the rows in CameraDatabase. */
	static Map<String, String> cameraNames() throws Exception {
		CameraDatabase db = new CameraDatabase(wiflyhome.getAppContext());
		Map<String, String> m = new TreeMap<>();
		try (Cursor c = db.queryAllCameras()) {
			while (c.moveToNext()) m.put(CameraDatabase.decodeName(c.getString(2)), c.getString(1) + "/" + c.getInt(10));
		}
		db.close();
		return m;
	}

	/** Opens ActivitySetting as the main screen asked for it. */
	static ActivitySetting settingFrom(ActivityMain m) {
		Intent i = shadowOf(m).peekNextStartedActivityForResult().intent;
		assertEquals(ActivitySetting.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(ActivitySetting.class, i).setup().get();
	}

	/** Picks an item of the main screen's options menu, made and prepared as the action bar does. */
	static void pick(ActivityMain m, int item) {
		android.view.Menu menu = new org.robolectric.fakes.RoboMenu(m);
		m.onCreateOptionsMenu(menu);
		m.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(item).isEnabled());
		m.onOptionsItemSelected(menu.findItem(item));
	}

	/** Picks a menu item and opens the screen it starts. */
	public static <T extends Activity> T menu(ActivityMain m, int item, Class<T> screen) {
		pick(m, item);
		Intent i = shadowOf(m).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(screen, i).setup().get();
	}

	/** Hands the finished screen's result back to the main screen. */
	public static void returnResult(ActivityMain m, Activity s) {
		assertTrue(s.isFinishing());
		shadowOf(m).receiveResult(s.getIntent(), shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
	}

	/** Long-presses the device at this list position and opens its advanced settings from the setting screen. */
	static ActivitySettingAdvanced advancedFrom(ActivityMain m, int position) {
		ListView list = m.findViewById(R.id.device_list);
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		ActivitySetting s = settingFrom(m);
		shadowOf(m).getNextStartedActivityForResult();
		assertEquals(android.view.View.VISIBLE, s.findViewById(R.id.btn_advanced).getVisibility());
		s.findViewById(R.id.btn_advanced).performClick();
		Intent i = shadowOf(s).getNextStartedActivity();
		assertEquals(ActivitySettingAdvanced.class.getName(), i.getComponent().getClassName());
		assertTrue(s.isFinishing());
		return Robolectric.buildActivity(ActivitySettingAdvanced.class, i).setup().get();
	}

	static AlertDialog saveAndConfirm(ActivitySetting s) {
		s.findViewById(R.id.btn_save).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return d;
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void afterSignInTheMainScreenListsTheAccountsCameras() {
		server.addAccount(MOBILE, "1", "Ann", "secret1", null, true);
		server.addHost(MOBILE, "ipcam", DID_A, "Door", "pw1", AccountServer.PRIVILEGE_OWNER);
		server.addHost(MOBILE, "ipcam", DID_B, "Yard", "pw2", AccountServer.PRIVILEGE_IDLE);
		ActivityMain m = signInToMain();
		StartTest.print("main screen", m.getWindow().getDecorView());

		assertEquals(2, ActivityMain.devices.size());
		String[] rows = rows(m);
		Arrays.sort(rows);
		assertTrue(rows[0], rows[0].startsWith("Door / "));
		assertTrue(rows[1], rows[1].startsWith("Yard / "));
	}

	@Test
	public void addingACameraWritesItsRowAsksTheServerAndListsIt() throws Exception {
		server.addAccount(MOBILE, "1", "Ann", "secret1", null, true);
		ActivityMain m = signInToMain();
		m.findViewById(R.id.btn_add).performClick();
		ActivitySetting s = settingFrom(m);

		// an empty UID is refused as the code refuses any UID that is not 18 characters long
		type(s, R.id.cam_name, "Porch");
		type(s, R.id.dev_id1, "");
		s.findViewById(R.id.btn_save).performClick();
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(s.getString(R.string.tips_devid_incorrect), String.valueOf(shadowOf(refused).getMessage()));
		assertFalse(s.isFinishing());

		type(s, R.id.dev_id1, DID_N.toLowerCase());
		saveAndConfirm(s);
		await(s::isFinishing); // the server's answer to queryPrivilege finishes the screen
		returnResult(m, s);

		// the host was free on the server, so the privilege comes from the (unchecked) host box: 101
		assertEquals(Map.of(DID_N, "Porch/101"), cameraNames());
		assertEquals(1, rows(m).length);
		assertTrue(rows(m)[0].startsWith("Porch / "));
		int h = PPCS_APIs.deviceHandle(DID_N, 3000);
		assertTrue(h > 0); // the new camera is connected

		// once its device signs in, the camera is put on the server as idle and its pushes subscribed
		DeviceSessionTest.authOk(h, "1234");
		await(() -> server.pushSubscriptions().contains(new AccountServer.Subscription(AuthHelper.getInstallId(), DID_N)));
		assertEquals(AccountServer.PRIVILEGE_IDLE, server.hosts(MOBILE).get(0).privilege);
		assertEquals(Map.of(DID_N, "Porch/99"), cameraNames());
	}

	/** A free camera taken as host passes the code check; its result saves the row. */
	@Test
	public void takingAFreeCameraAsHostPassesTheCodeCheck() throws Exception {
		server.addAccount(MOBILE, "1", "Ann", "secret1", null, true);
		ActivityMain m = signInToMain();
		m.findViewById(R.id.btn_add).performClick();
		ActivitySetting s = settingFrom(m);
		type(s, R.id.cam_name, "Porch");
		type(s, R.id.dev_id1, DID_N);
		((CheckBox) s.findViewById(R.id.chkHost)).setChecked(true);
		AlertDialog confirm = saveAndConfirm(s);
		// Robolectric keeps one list of started activities for all screens: skip the others
		ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
		await(() -> (request[0] = shadowOf(s).getNextStartedActivityForResult()) != null && request[0].requestCode == 1000);
		ShadowActivity.IntentForResult asked = request[0];
		assertEquals(DID_N, asked.intent.getStringExtra(s.getString(R.string.key_did)));
		AuthIpcamVerifyActivity v = Robolectric.buildActivity(AuthIpcamVerifyActivity.class, asked.intent).setup().get();

		v.findViewById(R.id.btn_request_verify_code).performClick();
		await(() -> v.findViewById(R.id.btn_ok).isEnabled());
		String code = server.lastVerificationCode(MOBILE);
		type(v, R.id.et_code, code.equals("000000") ? "111111" : "000000");
		v.findViewById(R.id.btn_ok).performClick();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
		assertEquals(v.getString(R.string.txt_verification_failed),
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertFalse(v.isFinishing());

		type(v, R.id.et_code, code);
		v.findViewById(R.id.btn_ok).performClick();
		await(v::isFinishing);
		shadowOf(s).receiveResult(asked.intent, shadowOf(v).getResultCode(), shadowOf(v).getResultIntent());
		returnResult(m, s);
		assertEquals(Map.of(DID_N, "Porch/0"), cameraNames());
		assertEquals(AccountServer.PRIVILEGE_OWNER, server.hosts(MOBILE).get(0).privilege);
		assertTrue(rows(m)[0].startsWith("Porch / "));
	}

	@Test
	public void addingAnotherUsersCameraIsRefusedByTheServer() throws Exception {
		server.addAccount("+15550000000", "1", "Bob", "secret2", null, true);
		server.addHost("+15550000000", "ipcam", DID_N, "Bobs", "pw", AccountServer.PRIVILEGE_OWNER);
		server.addAccount(MOBILE, "1", "Ann", "secret1", null, true);
		ActivityMain m = signInToMain();
		m.findViewById(R.id.btn_add).performClick();
		ActivitySetting s = settingFrom(m);
		type(s, R.id.dev_id1, DID_N);
		AlertDialog confirm = saveAndConfirm(s);

		await(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
		assertEquals(s.getString(R.string.txt_server_no_privilege),
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertFalse(s.isFinishing());
		assertTrue(cameraNames().isEmpty());
		assertTrue(ActivityMain.devices.isEmpty());
	}

	@Test
	public void editingACameraRenamesIt() throws Exception {
		server.addAccount(MOBILE, "1", "Ann", "secret1", null, true);
		server.addHost(MOBILE, "ipcam", DID_A, "Door", "pw1", AccountServer.PRIVILEGE_OWNER);
		ActivityMain m = signInToMain();
		ListView list = m.findViewById(R.id.device_list);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ActivitySetting s = settingFrom(m);
		assertEquals("Door", ((EditText) s.findViewById(R.id.cam_name)).getText().toString());

		type(s, R.id.cam_name, "Front door");
		saveAndConfirm(s);
		returnResult(m, s);

		assertEquals(Map.of(DID_A, "Front door/0"), cameraNames());
		assertTrue(rows(m)[0].startsWith("Front door / "));
		await(() -> "Front door".equals(server.hosts(MOBILE).get(0).name)); // editHost
	}

	@Test
	public void tappingACameraSelectsItAndOpensItsPages() {
		AuthHelper.saveCamera(DID_A, "Door", "pw1", 0);
		AuthHelper.saveCamera(DID_B, "Yard", "pw2", 0);
		ActivityMain m = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ListView list = m.findViewById(R.id.device_list);
		list.performItemClick(null, 1, 1);

		assertEquals(1, ActivityMain.selectedDevIndex);
		assertEquals(ActivityLiveView_v3.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void passcodeLockIsSetThenCheckedOnEntry() {
		ActivityMain first = Robolectric.buildActivity(ActivityMain.class).setup().get();
		assertFalse(first.isFinishing());

		// set from the menu: switch the lock on and type the same PIN twice
		ActivityPasscodeLock set = menu(first, R.id.menu_app_lock, ActivityPasscodeLock.class);
		((Switch) set.findViewById(R.id.enable_lock_switch)).setChecked(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		for (int i = 0; i < 2; i++) {
			type(set, R.id.passlock_editTextHide, "4321");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		}
		assertEquals(set.getString(R.string.app_lockpassword_set_success),
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertEquals("14321", ActivityMain.passcode);

		// a new start reads the PIN from TabPara and asks for it before the list
		ActivityMain.passcode = "";
		ActivityMain entry = Robolectric.buildActivity(ActivityMain.class).setup().get();
		assertTrue(entry.isFinishing());
		Intent ask = shadowOf(entry).getNextStartedActivity();
		assertEquals(ActivityPasscodeLock.class.getName(), ask.getComponent().getClassName());
		ActivityPasscodeLock lock = Robolectric.buildActivity(ActivityPasscodeLock.class, ask).setup().get();
		// a soft keyboard's delete changes only the text: "123", back to "12", then "123" again
		for (String typed : new String[] { "1", "12", "123", "12", "123" }) {
			type(lock, R.id.passlock_editTextHide, typed);
		}

		type(lock, R.id.passlock_editTextHide, "1111");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(lock.getString(R.string.fet_pin_lock_wrong_pin), ShadowToast.getTextOfLatestToast());
		assertFalse(lock.isFinishing());

		type(lock, R.id.passlock_editTextHide, "4321");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Intent main = shadowOf(lock).getNextStartedActivity();
		assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
		ActivityMain open = Robolectric.buildActivity(ActivityMain.class, main).setup().get();
		assertFalse(open.isFinishing());

		// switched off from the menu: the next start asks for nothing
		ActivityPasscodeLock off = menu(open, R.id.menu_app_lock, ActivityPasscodeLock.class);
		((Switch) off.findViewById(R.id.enable_lock_switch)).setChecked(false);
		assertEquals("04321", ActivityMain.passcode);
		ActivityMain.unlocked = false;
		assertFalse(Robolectric.buildActivity(ActivityMain.class).setup().get().isFinishing());
	}

	/** From the menu: the selected camera is shared with another account on the server. */
	@Test
	public void shareGrantsTheSelectedCameraToAnotherAccount() {
		server.addAccount("+15550000000", "1", "Bob", "secret2", null, true);
		server.addAccount(MOBILE, "1", "Ann", "secret1", null, true);
		server.addHost(MOBILE, "ipcam", DID_A, "Door", "pw1", AccountServer.PRIVILEGE_OWNER);
		server.addHost(MOBILE, "ipcam", DID_B, "Yard", "pw2", AccountServer.PRIVILEGE_OWNER);
		ActivityMain m = signInToMain();
		((ListView) m.findViewById(R.id.device_list)).performItemClick(null, 1, 1);
		ActivityAuth share = menu(m, R.id.menu_share, ActivityAuth.class);
		String did = ActivityMain.devices.get(1).deviceUid;
		assertEquals(did, ((TextView) share.findViewById(R.id.tv_device_id)).getText().toString());

		// the spinner lists the privileges; its second one is granted as 2
		Spinner privilege = share.findViewById(R.id.spin_privilege);
		assertEquals(share.getResources().getStringArray(R.array.ARRAY_PRIVILEGE)[1], privilege.getAdapter().getItem(1).toString());
		privilege.setSelection(1);

		type(share, R.id.et_owner_pass, "secret1");
		type(share, R.id.et_phone, "5550000000");
		share.findViewById(R.id.btn_save).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "ok"
		await(() -> !server.hosts("+15550000000").isEmpty());
		AccountServer.Host granted = server.hosts("+15550000000").get(0);
		assertEquals(did + " " + MOBILE + " 2", granted.did + " " + granted.grantedBy + " " + granted.privilege);
	}

	/** From the menu: About shows the app and link-library versions, the service page its default address. */
	@Test
	public void aboutShowsTheVersionsAndServiceItsPage() {
		ActivityMain m = Robolectric.buildActivity(ActivityMain.class).setup().get();
		pick(m, R.id.menu_about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals("V1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
		assertEquals("API ver: V1.0.0.0", ((TextView) about.findViewById(R.id.api_ver)).getText().toString());

		MainServiceIntroduceShow service = menu(m, R.id.menu_service, MainServiceIntroduceShow.class);
		android.webkit.WebView page = service.findViewById(R.id.main_webview);
		assertEquals(System.getProperty("zalvelix.service", "http://127.0.0.1/"), shadowOf(page).getLastLoadedUrl());
	}

	/** The device's access points, one picked in ActivityWifiList with its key, sent as IO control 29. */
	@Test
	public void wifiSsidAndKeyAreSentFromTheAdvancedSettings() throws Exception {
		AuthHelper.saveCamera(DID_A, "Door", "pw1", 0);
		ActivityMain m = Robolectric.buildActivity(ActivityMain.class).setup().get();
		DeviceSession d = ActivityMain.devices.get(0);
		int h = PPCS_APIs.deviceHandle(DID_A, 3000);
		DeviceSessionTest.authOk(h, "pw1");
		await(() -> d.sessionReady);
		while (PPCS_APIs.deviceTake(h, 2, 300) != null) { }

		ActivitySettingAdvanced adv = advancedFrom(m, 0);
		assertFalse(adv.findViewById(R.id.btnManageWiFiNetworks).isEnabled());
		// the device's on/off flags (reply 18): e-mail and motion on, push off; the push spinner shows off
		PPCS_APIs.deviceQueue(h, 2, DeviceSessionTest.reply(18, new byte[] {1, 0, 1, 0, 0, 0, 0, 0}));
		Spinner push = adv.findViewById(R.id.spinPushEvent);
		await(push::isEnabled);
		assertEquals(0, push.getSelectedItemPosition());
		// the device's list (reply 28): two access points, the second one connected
		byte[] list = new byte[4 + 2 * 36];
		list[2] = 2;
		System.arraycopy("Home".getBytes(), 0, list, 4, 4);
		list[4 + 33] = 6;
		System.arraycopy("Office".getBytes(), 0, list, 40, 6);
		list[40 + 33] = 4;
		list[40 + 35] = 1;
		PPCS_APIs.deviceQueue(h, 2, DeviceSessionTest.reply(28, list));
		await(() -> adv.findViewById(R.id.btnManageWiFiNetworks).isEnabled());
		assertEquals("Office", ((TextView) adv.findViewById(R.id.txtWiFiSSID)).getText().toString());

		adv.findViewById(R.id.btnManageWiFiNetworks).performClick();
		Intent toList = shadowOf(adv).getNextStartedActivity();
		assertEquals(ActivityWifiList.class.getName(), toList.getComponent().getClassName());
		Parcel p = Parcel.obtain(); // the list travels in the Intent, as on a device
		toList.writeToParcel(p, 0);
		p.setDataPosition(0);
		toList = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		ActivityWifiList w = Robolectric.buildActivity(ActivityWifiList.class, toList).setup().get();
		ListView ssids = w.findViewById(R.id.lstWiFi);
		assertEquals(2, ssids.getAdapter().getCount());
		while (PPCS_APIs.deviceTake(h, 2, 300) != null) { }

		// no key: refused, nothing sent
		ssids.setItemChecked(0, true);
		w.findViewById(R.id.btn_ok).performClick();
		assertEquals(w.getString(R.string.tips_all_field_can_not_empty), ShadowToast.getTextOfLatestToast());
		assertNull(PPCS_APIs.deviceTake(h, 2, 300));

		type(w, R.id.edtWiFiPassword, "key12345");
		w.findViewById(R.id.btn_ok).performClick();
		Object[] sent = DeviceSessionTest.decode(PPCS_APIs.deviceTake(h, 2, 2000));
		assertEquals(29, sent[0]);
		byte[] body = (byte[]) sent[1];
		assertEquals("Home", new String(body, 0, 32).trim());
		assertEquals("key12345", new String(body, 32, 64).trim());
		assertEquals(6, body[97]);
		Intent back = shadowOf(w).getNextStartedActivity();
		assertEquals(ActivitySettingAdvanced.class.getName(), back.getComponent().getClassName());
		assertEquals(0, back.getIntExtra("P2PDev_index", -1));
		assertNotNull(back);
	}

	/** Back from the older advanced settings, opened from the main screen, shows that camera's settings. */
	@Test
	public void backFromTheAdvancedSettingsOpensThatCamerasSettings() {
		AuthHelper.saveCamera(DID_A, "Door", "pw1", 0);
		AuthHelper.saveCamera(DID_B, "Yard", "pw1", 0);
		ActivityMain m = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ActivityLiveView_v3.currentDevice2 = null; // no live view was opened on this route
		DeviceSession d = ActivityMain.devices.get(1);
		int h = PPCS_APIs.deviceHandle(d.deviceUid, 3000);
		DeviceSessionTest.authOk(h, "pw1");
		await(() -> d.sessionReady);

		ActivitySettingAdvanced adv = advancedFrom(m, 1);
		adv.findViewById(R.id.btn_back).performClick();
		Intent i = shadowOf(adv).getNextStartedActivity();
		assertEquals(IPCSettings.class.getName(), i.getComponent().getClassName());
		IPCSettings settings = Robolectric.buildActivity(IPCSettings.class, i).setup().get();
		assertSame(d, ActivityLiveView_v3.currentDevice2);
		byte[] status = new byte[12]; // that camera's reply reaches the page: its idle time, 600 s
		status[6] = (byte) 600;
		status[7] = (byte) (600 >> 8);
		PPCS_APIs.deviceQueue(h, 2, DeviceSessionTest.reply(189, status));
		await(() -> settings.getString(R.string.other_10m).equals(((TextView) settings.findViewById(R.id.other_idle)).getText().toString()));
	}

	/** Types text into the latest plain dialog's EditText and presses its send button, then waits for the server's answer. */
	static String sendFromDialog(int editId, String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(editId)).setText(text);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		d.findViewById(R.id.btn_sent).performClick();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** The phone check over HTTP: a code sent for the device's host, a wrong then the right code, an unknown device. */
	@Test
	public void phoneCheckSendsACodeAndChecksIt() throws Exception {
		server.addAccount(MOBILE, "1", "Ann", "secret1", null, true);
		server.addHost(MOBILE, "ipcam", DID_A, "Door", "pw1", AccountServer.PRIVILEGE_OWNER);
		AuthHelper.saveCamera(DID_A, "Door", "pw1", 0);
		AuthHelper.saveCamera(DID_N, "Other", "pw9", 0);
		ActivityMain m = Robolectric.buildActivity(ActivityMain.class).setup().get();
		int a = ActivityMain.devices.get(0).deviceUid.equals(DID_A) ? 0 : 1;
		ActivitySettingAdvanced adv = advancedFrom(m, a);

		adv.findViewById(R.id.other_get_flow_the_verify).performClick();
		assertEquals(adv.getString(R.string.verity_sent), sendFromDialog(R.id.other_phone_verify, "0912345678"));
		String code = server.phoneCheckCode(DID_A, "0912345678");
		assertNotNull(code);

		adv.findViewById(R.id.other_check_verify).performClick();
		String wrong = (code.charAt(0) == '9' ? "0" : "9") + code.substring(1);
		assertEquals(adv.getString(R.string.verfity_error), sendFromDialog(R.id.other_verify_code, wrong));
		assertEquals(android.view.View.GONE, adv.findViewById(R.id.layout_other2).getVisibility());

		adv.findViewById(R.id.other_check_verify).performClick();
		ShadowDialog.getLatestDialog().<EditText>findViewById(R.id.other_verify_code).setText(code);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_sent).performClick();
		await(() -> adv.findViewById(R.id.layout_other2).getVisibility() == android.view.View.VISIBLE);
		assertEquals("驗證成功", ShadowToast.getTextOfLatestToast());

		// a device no account holds: the no-host answer, and no code
		ActivitySettingAdvanced other = advancedFrom(m, 1 - a);
		other.findViewById(R.id.other_get_flow_the_verify).performClick();
		assertEquals(other.getString(R.string.phone_nohost_error), sendFromDialog(R.id.other_phone_verify, "0912345678"));
		assertNull(server.phoneCheckCode(DID_N, "0912345678"));
	}
}
