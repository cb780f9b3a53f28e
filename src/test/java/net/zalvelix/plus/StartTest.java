package net.zalvelix.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.p2p.pppp_api.PPCS_APIs;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import net.zalvelix.signin.AccountJobsTest;
import net.zalvelix.signin.view.AuthLoginActivity;
import server.AccountServer;

/**
 * The start: the launcher shows the privacy notice; agreeing leads to the sign-in screen, and
 * signing in to the account server stand-in shows the main screen with the account's cameras,
 * and tapping one opens its pages. With the setting zalvelix.package=1 it is the type 1 start:
 * no sign-in, and the camera's pages lead on to IPCSettings' full page.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	static void print(String title, View view) {
		StringBuilder out = new StringBuilder("== " + title + "\n");
		collect(view, out);
		System.out.print(out);
	}

	private static void collect(View view, StringBuilder out) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			TextView tv = (TextView) view;
			String text = tv.getText().length() > 0 ? tv.getText().toString() : "[" + tv.getHint() + "]";
			out.append(view.getClass().getSimpleName()).append(": ").append(text).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/**
	 * The type 1 start: the launcher's privacy notice, then the main screen with the stored
	 * camera and no sign-in; a tap opens its pages, the device (the link stand-in) signs the
	 * session in, and the pages' settings button opens IPCSettings, returned with its full page.
	 * Callers that are not the start set wiflyhome.packageType back afterwards.
	 */
	static IPCSettings typeOneSettings(String uid, String password) throws Exception {
		wiflyhome.packageType = 1;
		ContentValues row = new ContentValues();
		row.put("cam_name", "Hub");
		row.put("dev_id1", CameraDatabase.encodeName(uid));
		row.put("view_pwd", CameraDatabase.encodeName(password));
		CameraDatabase.insertCameraIfAbsent(RuntimeEnvironment.getApplication(), uid, row);
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();
		print("privacy notice", privacy.getWindow().getDecorView());
		privacy.getWindow().findViewById(R.id.tv_agree).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent main = shadowOf(splash).getNextStartedActivity();
		assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
		ActivityMain screen = Robolectric.buildActivity(ActivityMain.class, main).setup().get();
		print("main screen", screen.getWindow().getDecorView());
		ListView list = screen.findViewById(R.id.device_list);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		ActivityLiveView_v3 live = Robolectric.buildActivity(ActivityLiveView_v3.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		DeviceSessionTest.authOk(PPCS_APIs.deviceHandle(uid, 3000), password);
		MainScreenTest.await(() -> ActivityLiveView_v3.currentDevice2.sessionReady);
		print("device pages", live.getWindow().getDecorView());
		live.findViewById(R.id.btn_lv_setting).performClick();
		IPCSettings settings = Robolectric.buildActivity(IPCSettings.class, shadowOf(live).getNextStartedActivity()).setup().get();
		print("settings", settings.getWindow().getDecorView());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.health_setup_layout).getVisibility());
		return settings;
	}

	@Test
	public void launcherShowsPrivacyNoticeThenSignInThenTheCameras() throws Exception {
		if (wiflyhome.packageType == 1) {
			typeOneSettings("ZLVX-000001-AAAAA", "1234");
			return;
		}
		AccountServer server = AccountServer.start(java.net.URI.create(System.getProperty("zalvelix.server")).getPort());
		server.addAccount("+1" + "5551234567", "1", "Pat", "secret1", "", true);
		server.addHost("+15551234567", "c", "ZLVX-000001-AAAAA", "Front door", "1234", 0);
		server.addHost("+15551234567", "c", "ZLVX-000002-BBBBB", "Garden", "1234", 0);
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(privacy);
		print("privacy notice", privacy.getWindow().getDecorView());
		TextView notice = privacy.getWindow().findViewById(R.id.tv_1);
		assertTrue(notice.getText().toString().contains(splash.getString(R.string.txt_privacy_policy)));

		privacy.getWindow().findViewById(R.id.tv_agree).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(AuthLoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.getSharedPreferences("Privacy", 0).getBoolean("Passed", false));
		AuthLoginActivity login = Robolectric.buildActivity(AuthLoginActivity.class, next).setup().get();
		print("sign-in", login.getWindow().getDecorView());

		AccountJobsTest.type(login, R.id.et_login_mobile, "5551234567");
		AccountJobsTest.type(login, R.id.et_login_password, "secret1");
		AccountJobsTest.click(login, R.id.btn_login);
		Intent main = AccountJobsTest.awaitStarted(login);
		assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
		ActivityMain screen = Robolectric.buildActivity(ActivityMain.class, main).setup().get();
		print("main screen", screen.getWindow().getDecorView());
		assertEquals(2, ActivityMain.devices.size());
		assertEquals("Front door", ActivityMain.devices.get(0).userName);

		android.widget.ListView list = screen.findViewById(R.id.device_list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent live = shadowOf(screen).getNextStartedActivity();
		assertEquals(ActivityLiveView_v3.class.getName(), live.getComponent().getClassName());
		ActivityLiveView_v3 device = Robolectric.buildActivity(ActivityLiveView_v3.class, live).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		print("device pages", device.getWindow().getDecorView());
		assertEquals(ActivityMain.devices.get(0), ActivityLiveView_v3.currentDevice2);
		server.stop();
	}
}
