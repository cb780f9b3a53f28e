package net.zalvelix.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.auth.AuthHelper;
import config.InstallIdProvider;
import net.zalvelix.plus.ActivityMain;
import net.zalvelix.plus.ActivitySplash;
import net.zalvelix.plus.CameraDatabase;
import net.zalvelix.plus.MainScreenTest;
import net.zalvelix.plus.R;
import net.zalvelix.plus.wiflyhome;
import net.zalvelix.signin.model.User;
import net.zalvelix.signin.model.UserDb;
import net.zalvelix.signin.view.AuthChangePasswdActivity;
import net.zalvelix.signin.view.AuthLoginActivity;
import net.zalvelix.signin.view.AuthMainActivity;
import net.zalvelix.signin.view.AuthRegisterActivity;
import net.zalvelix.signin.view.AuthRegisterVerifyActivity;
import server.AccountServer;

/** The account jobs through the real screens against the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	static final String LOCAL = "5551234567", MOBILE = "+1" + LOCAL; // the default country is the US, "1"
	static final String DID_A = "ZLVX-000001-AAAAA", DID_B = "ZLVX-000002-BBBBB", DID_C = "ZLVX-000003-CCCCC", DID_D = "ZLVX-000004-DDDDD";
	AccountServer server;

	@Before
	public void setUp() throws Exception {
		server = AccountServer.start(java.net.URI.create(System.getProperty("zalvelix.server")).getPort());
		// AuthHelper caches the install id and cookie in statics, which outlive one test's app.
		for (String name : new String[] {"installId", "cookie"}) {
			Field f = AuthHelper.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		AuthLoginActivity.instance = null;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// ---------------------------------------------------------------- helpers

	/** Runs the main looper until done holds, while the reply comes in on the io thread. */
	static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10_000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("no reply in time");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static AlertDialog awaitDialog(AlertDialog before) {
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog d) {
		return String.valueOf(shadowOf(d).getMessage());
	}

	public static Intent awaitStarted(Activity a) {
		await(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	public static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static SharedPreferences login() {
		return wiflyhome.getLoginPrefs();
	}

	static User storedUser() {
		return new UserDb(wiflyhome.getAppContext()).findUserByInstallId(InstallIdProvider.getInstallId(wiflyhome.getAppContext()));
	}

	/** did -> privilege (reserv4) of the cameras in CameraDatabase. */
	static Map<String, Integer> cameras() throws Exception {
		CameraDatabase db = new CameraDatabase(wiflyhome.getAppContext());
		Map<String, Integer> m = new TreeMap<>();
		try (Cursor c = db.queryAllCameras()) {
			while (c.moveToNext()) m.put(CameraDatabase.decodeName(c.getString(2)), c.getInt(10));
		}
		db.close();
		return m;
	}

	AuthLoginActivity loginScreen(String local, String password) {
		AuthLoginActivity a = Robolectric.buildActivity(AuthLoginActivity.class).setup().get();
		type(a, R.id.et_login_mobile, local);
		type(a, R.id.et_login_password, password);
		return a;
	}

	/** Signs in through the sign-in screen (the fixture of the jobs that need a signed-in account). */
	void signIn() {
		AuthLoginActivity a = loginScreen(LOCAL, "secret1");
		click(a, R.id.btn_login);
		assertEquals(ActivityMain.class.getName(), awaitStarted(a).getComponent().getClassName());
	}

	// ---------------------------------------------------------------- sign in

	@Test
	public void signInSavesLoginUserAndCamerasThenOpensMain() throws Exception {
		server.addAccount(MOBILE, "1", "Ann", "secret1", "ann@example.com", true);
		server.addHost(MOBILE, "ipcam", DID_A, "Door", "pw1", AccountServer.PRIVILEGE_OWNER);
		server.addHost(MOBILE, "ipcam", DID_B, "Yard", "pw2", AccountServer.PRIVILEGE_IDLE);
		AuthLoginActivity a = loginScreen("0" + LOCAL, "secret1"); // a leading zero is dropped
		click(a, R.id.btn_login);

		assertEquals(ActivityMain.class.getName(), awaitStarted(a).getComponent().getClassName());
		assertTrue(a.isFinishing());
		assertEquals(3, login().getInt("LOGIN_STATUS", 0));
		assertEquals(LOCAL, login().getString("LOGIN_PHONE", null));
		assertEquals("+1", login().getString("LOGIN_COUNTRYCODE", null));
		assertEquals("secret1", login().getString("LOGIN_PASSWORD", null));
		assertFalse(login().getString("LOGIN_COOKIE", "").isEmpty());
		assertEquals(MOBILE, storedUser().getMobile());
		assertEquals(Map.of(DID_A, 0, DID_B, 99), cameras());
		assertEquals(java.util.List.of(AuthHelper.getInstallId()), server.installIds(MOBILE));
	}

	@Test
	public void signInFailuresShowTheirMessages() {
		server.addAccount(MOBILE, "1", "Ann", "secret1", null, true);
		// checks the screen and presenter make: nothing is sent
		AuthLoginActivity a = loginScreen("000", "secret1");
		click(a, R.id.btn_login);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.login_error_mobile), message(d));
		assertTrue(a.findViewById(R.id.btn_login).isEnabled());
		type(a, R.id.et_login_mobile, "55512");
		click(a, R.id.btn_login);
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.login_error), message(d));
		assertTrue(server.installIds(MOBILE).isEmpty());

		// the server's wrong-password answer
		type(a, R.id.et_login_mobile, LOCAL);
		type(a, R.id.et_login_password, "wrong");
		click(a, R.id.btn_login);
		d = awaitDialog(d);
		assertEquals(a.getString(R.string.login_error_password), message(d));
		assertEquals(-3, login().getInt("LOGIN_STATUS", 0));
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(a.findViewById(R.id.btn_login).isEnabled());
	}

	@Test
	public void unverifiedAccountGoesToVerification() {
		server.addAccount(MOBILE, "1", "Ann", "secret1", null, false);
		AuthLoginActivity a = loginScreen(LOCAL, "secret1");
		click(a, R.id.btn_login);
		AlertDialog d = awaitDialog(null);
		assertEquals(a.getString(R.string.txt_login_failed_not_verified), message(d));
		assertEquals(-2, login().getInt("LOGIN_STATUS", 0));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AuthRegisterVerifyActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(MOBILE, storedUser().getMobile());
	}

	/** At start, the splash refreshes the stored cookie and syncs the account's cameras. */
	@Test
	public void splashRefreshesCookieAndSyncsCameras() throws Exception {
		server.addAccount(MOBILE, "1", "Ann", "secret1", null, true);
		server.addHost(MOBILE, "ipcam", DID_A, "Door", "pw1", AccountServer.PRIVILEGE_OWNER);
		server.addHost(MOBILE, "ipcam", DID_B, "Yard", "pw2", AccountServer.PRIVILEGE_OWNER);
		signIn();
		String oldCookie = login().getString("LOGIN_COOKIE", "");
		AuthHelper.saveCamera(DID_D, "Gone", "pw4", 0); // on this phone only
		server.addHost(MOBILE, "ipcam", DID_A, "Door", "pw1", 2); // privilege changed
		server.addHost(MOBILE, "ipcam", DID_C, "Hall", "pw3", AccountServer.PRIVILEGE_OWNER); // new
		wiflyhome.getAppContext().getSharedPreferences("Privacy", 0).edit().putBoolean("Passed", true).commit();

		ActivitySplash s = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(ActivityMain.class.getName(), awaitStarted(s).getComponent().getClassName());
		assertNotEquals(oldCookie, login().getString("LOGIN_COOKIE", ""));
		assertEquals(Map.of(DID_A, 2, DID_B, 0, DID_C, 0), cameras());
	}

	/** At start, an expired cookie signs in again with the stored phone and password. */
	@Test
	public void splashSignsInAgainWhenTheCookieHasExpired() throws Exception {
		server.addAccount(MOBILE, "1", "Ann", "secret1", null, true);
		server.addHost(MOBILE, "ipcam", DID_A, "Door", "pw1", AccountServer.PRIVILEGE_OWNER);
		server.addHost(MOBILE, "ipcam", DID_B, "Yard", "pw2", AccountServer.PRIVILEGE_IDLE);
		signIn();
		String oldCookie = login().getString("LOGIN_COOKIE", "");
		server.expireCookies(MOBILE);
		wiflyhome.getAppContext().getSharedPreferences("Privacy", 0).edit().putBoolean("Passed", true).commit();

		ActivitySplash s = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(ActivityMain.class.getName(), awaitStarted(s).getComponent().getClassName());
		assertNotEquals(oldCookie, login().getString("LOGIN_COOKIE", ""));
		assertEquals(3, login().getInt("LOGIN_STATUS", 0));
		assertEquals(Map.of(DID_A, 0, DID_B, 99), cameras());
	}

	/** A re-login the server refuses (the password was changed elsewhere) ends on the sign-in screen. */
	@Test
	public void splashEndsOnSignInWhenTheReloginIsRefused() throws Exception {
		server.addAccount(MOBILE, "1", "Ann", "secret1", null, true);
		signIn();
		server.expireCookies(MOBILE);
		server.addAccount(MOBILE, "1", "Ann", "secret9", null, true); // reset by SMS on another phone
		wiflyhome.getAppContext().getSharedPreferences("Privacy", 0).edit().putBoolean("Passed", true).commit();

		ActivitySplash s = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(AuthLoginActivity.class.getName(), awaitStarted(s).getComponent().getClassName());
		assertTrue(s.isFinishing());
	}

	// ---------------------------------------------------------------- reset a forgotten password

	@Test
	public void forgottenPasswordIsResetBySms() {
		server.addAccount(MOBILE, "1", "Ann", "secret1", null, true);
		AuthLoginActivity a = loginScreen(LOCAL, "");
		click(a, R.id.tv_forget_password);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.login_reset_pass), message(ask));
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "continue"
		AlertDialog told = awaitDialog(ask);
		assertEquals("A new password has been sent by SMS", message(told));
		assertNotEquals("secret1", server.password(MOBILE));
		assertNull(shadowOf(a).getNextStartedActivity());
		assertNotEquals(3, login().getInt("LOGIN_STATUS", 0));

		// the new password signs in
		type(a, R.id.et_login_password, server.password(MOBILE));
		click(a, R.id.btn_login);
		assertEquals(ActivityMain.class.getName(), awaitStarted(a).getComponent().getClassName());
	}

	// ---------------------------------------------------------------- register and verify

	AuthRegisterActivity registerScreen(String password, String confirm) {
		AuthRegisterActivity r = Robolectric.buildActivity(AuthRegisterActivity.class).setup().get();
		type(r, R.id.et_login_mobile, LOCAL);
		type(r, R.id.et_login_username, "Ann");
		type(r, R.id.et_login_password, password);
		type(r, R.id.et_login_password_confirm, confirm);
		type(r, R.id.et_login_email, "ann@example.com");
		click(r, R.id.check_privacy);
		return r;
	}

	@Test
	public void registerThenVerifyTheCode() {
		AuthRegisterActivity r = registerScreen("secret1", "secret1");
		assertTrue(r.findViewById(R.id.btn_register).isEnabled());
		click(r, R.id.btn_register);
		Intent next = awaitStarted(r);
		assertEquals(AuthRegisterVerifyActivity.class.getName(), next.getComponent().getClassName());
		assertNotNull(next.getStringExtra("AUTH_TOKEN"));
		assertTrue(server.hasAccount(MOBILE));
		assertEquals(1, login().getInt("LOGIN_STATUS", 0));
		assertEquals(LOCAL, login().getString("LOGIN_PHONE", null));
		assertEquals(MOBILE, storedUser().getMobile());

		AuthRegisterVerifyActivity v = Robolectric.buildActivity(AuthRegisterVerifyActivity.class, next).setup().get();
		// a wrong code
		type(v, R.id.et_code, "000000".equals(server.lastVerificationCode(MOBILE)) ? "111111" : "000000");
		click(v, R.id.btn_ok);
		AlertDialog d = awaitDialog(null);
		assertEquals(v.getString(R.string.txt_verification_failed), message(d));
		assertEquals(-2, login().getInt("LOGIN_STATUS", 0));
		// resend: a new code and token
		String first = server.lastVerificationCode(MOBILE);
		server.setResendInterval(0);
		v.findViewById(R.id.btn_request_verify_code).setEnabled(true); // past the 90 s countdown
		click(v, R.id.btn_request_verify_code);
		await(() -> v.findViewById(R.id.btn_ok).isEnabled());
		assertNotEquals(first, server.lastVerificationCode(MOBILE)); // (1 in 10^6 to collide)
		// the right code
		type(v, R.id.et_code, server.lastVerificationCode(MOBILE));
		click(v, R.id.btn_ok);
		assertEquals(ActivityMain.class.getName(), awaitStarted(v).getComponent().getClassName());
		assertTrue(server.isVerified(MOBILE));
		assertEquals(2, login().getInt("LOGIN_STATUS", 0));
		assertFalse(login().getString("LOGIN_COOKIE", "").isEmpty());
	}

	@Test
	public void registerFailuresShowTheirMessages() {
		AuthRegisterActivity r = registerScreen("secret1", "secret2");
		click(r, R.id.btn_register);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(r.getString(R.string.login_error_password_not_match), message(d));
		assertFalse(server.hasAccount(MOBILE));

		server.addAccount(MOBILE, "1", "Ann", "secret1", null, true);
		type(r, R.id.et_login_password_confirm, "secret1");
		click(r, R.id.btn_register);
		d = awaitDialog(d);
		assertEquals(r.getString(R.string.txt_register_failed_mobile_exist), message(d));
		assertNull(shadowOf(r).getNextStartedActivity());
	}

	@Test
	public void fourWrongCodesCloseTheVerifyScreenAndCancelLogsOut() {
		server.addAccount(MOBILE, "1", "Ann", "secret1", null, false);
		AuthHelper.insertUser(new User(AuthHelper.getInstallId(), MOBILE, "secret1"));
		AuthRegisterVerifyActivity v = Robolectric.buildActivity(AuthRegisterVerifyActivity.class).setup().get();
		String wrong = "000000".equals(server.lastVerificationCode(MOBILE)) ? "111111" : "000000";
		AlertDialog d = null;
		for (int i = 0; i < 4; i++) {
			type(v, R.id.et_code, wrong);
			click(v, R.id.btn_ok);
			d = awaitDialog(d);
		}
		assertEquals(v.getString(R.string.try_limit_error), message(d));
		assertFalse(v.findViewById(R.id.btn_ok).isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(v.isFinishing());
		assertFalse(server.isVerified(MOBILE));

		AuthRegisterVerifyActivity c = Robolectric.buildActivity(AuthRegisterVerifyActivity.class).setup().get();
		click(c, R.id.btn_cancel);
		assertEquals(-2, login().getInt("LOGIN_STATUS", 0));
		assertEquals(AuthLoginActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
		assertTrue(c.isFinishing());
	}

	// ---------------------------------------------------------------- account page

	@Test
	public void accountPageLogsOutAndDeletesTheAccount() throws Exception {
		server.addAccount(MOBILE, "1", "Ann", "secret1", null, true);
		server.addHost(MOBILE, "ipcam", DID_A, "Door", "pw1", AccountServer.PRIVILEGE_OWNER);
		server.addHost(MOBILE, "ipcam", DID_B, "Yard", "pw2", AccountServer.PRIVILEGE_IDLE);
		ActivityMain main = MainScreenTest.signInToMain();
		AuthMainActivity m = MainScreenTest.menu(main, R.id.menu_account, AuthMainActivity.class);
		assertEquals(MOBILE, ((TextView) m.findViewById(R.id.tv_phone_number)).getText().toString());
		click(m, R.id.tv_logout);
		assertEquals(8, login().getInt("LOGIN_STATUS", 0));
		assertEquals(Map.of(DID_B, 99), cameras()); // idle cameras stay
		assertNull(storedUser());
		assertEquals(AuthLoginActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		MainScreenTest.returnResult(main, m);
		assertTrue(main.isFinishing()); // back to the sign-in screen, not to the signed-out main screen

		AuthMainActivity m2 = MainScreenTest.menu(MainScreenTest.signInToMain(), R.id.menu_account, AuthMainActivity.class);
		click(m2, R.id.tv_del_account);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(m2.getString(R.string.txt_del_account_question), message(ask));
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "yes"
		await(() -> !server.hasAccount(MOBILE));
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(m2.getString(R.string.successful), ShadowToast.getTextOfLatestToast());
		assertEquals(8, login().getInt("LOGIN_STATUS", 0));
		assertEquals(Map.of(DID_B, 99), cameras());
		assertNull(storedUser());
		assertEquals(AuthLoginActivity.class.getName(), shadowOf(m2).getNextStartedActivity().getComponent().getClassName());
	}

	// ---------------------------------------------------------------- change the password

	@Test
	public void changePasswordChecksThenChanges() {
		server.addAccount(MOBILE, "1", "Ann", "secret1", null, true);
		AuthChangePasswdActivity p = MainScreenTest.menu(MainScreenTest.signInToMain(), R.id.menu_change_password, AuthChangePasswdActivity.class);
		// confirmation differs: nothing is sent
		type(p, R.id.et_old_password, "secret1");
		type(p, R.id.et_new_password, "secret2");
		type(p, R.id.et_password_confirm, "secret3");
		click(p, R.id.btn_ok);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(p.getString(R.string.login_error), message(d));
		// the server's wrong-old-password answer
		type(p, R.id.et_old_password, "wrong");
		type(p, R.id.et_password_confirm, "secret2");
		click(p, R.id.btn_ok);
		d = awaitDialog(d);
		assertEquals(p.getString(R.string.login_error_password), message(d));
		assertEquals("secret1", server.password(MOBILE));
		// right
		type(p, R.id.et_old_password, "secret1");
		click(p, R.id.btn_ok);
		await(p::isFinishing);
		assertEquals(p.getString(R.string.successful), ShadowToast.getTextOfLatestToast());
		assertEquals("secret2", server.password(MOBILE));
		assertEquals("secret2", login().getString("LOGIN_PASSWORD", null));
	}
}
