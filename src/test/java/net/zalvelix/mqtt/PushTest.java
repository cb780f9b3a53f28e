package net.zalvelix.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import app.network.InternetCheckTask;
import app.network.PushSubscribeTask;
import config.InstallIdProvider;
import net.zalvelix.plus.ActivityMain;
import net.zalvelix.plus.AppStatusService;
import net.zalvelix.plus.MainScreenTest;
import net.zalvelix.plus.R;
import server.AccountServer;

/** Push: after sign-in a message on the broker reaches the screen, also after the connection drops, a device is subscribed for push, and the offline path. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private static final String DID = "VSTC-000001-ABCDE";
	private AccountServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = AccountServer.start(java.net.URI.create(System.getProperty("zalvelix.server")).getPort());
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		Field state = InternetCheckTask.class.getDeclaredField("connectionState");
		state.setAccessible(true);
		state.setInt(null, 1);
	}

	/** Idles the main looper until the latest toast contains text (pushes come over the network). */
	private static String awaitToast(String text) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			String latest = ShadowToast.getTextOfLatestToast();
			if (latest != null && latest.contains(text)) return latest;
			Thread.sleep(50);
		}
		return ShadowToast.getTextOfLatestToast();
	}

	/** Push is started where the main screen first opens after sign-in. */
	@Test
	public void afterSignInABrokerMessageReachesReceiverAndNotification() throws Exception {
		server.addAccount("+15551234567", "1", "Ann", "secret1", null, true);
		ActivityMain.pushStarted = false;
		ActivityMain main = MainScreenTest.signInToMain();
		Intent push = shadowOf(main).getNextStartedActivity();
		assertEquals(MqttInitActivity.class.getName(), push.getComponent().getClassName());
		assertEquals(AppStatusService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		MqttService service = Robolectric.buildService(MqttService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), service.onBind(null));
		Robolectric.buildActivity(MqttInitActivity.class, push).setup();
		// The service answers the register and the subscribe request.
		assertEquals("Success !!", awaitToast("Success"));
		for (int i = 0; i < 100 && ShadowToast.shownToastCount() < 2; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2, ShadowToast.shownToastCount());

		String topic = MqttService.TOPIC_PREFIX + InstallIdProvider.getInstallId(app);
		MqttClient broker = new MqttClient(MqttService.BROKER, MqttClient.generateClientId(), new MemoryPersistence());
		broker.connect();
		broker.publish(topic, "Front door opened".getBytes(), 1, false);
		broker.disconnect();

		assertEquals("Push message received - " + topic + ":Front door opened", awaitToast("Front door opened"));
		Notification n = shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		NotificationReceiverActivity shown = Robolectric.buildActivity(NotificationReceiverActivity.class,
				shadowOf(n.contentIntent).getSavedIntent()).setup().get();
		assertEquals("Front door opened", ((TextView) shown.findViewById(R.id.tv_msg)).getText().toString());

		// The broker drops the service's connection when another client connects under its id; pushes still arrive.
		Field client = MqttService.class.getDeclaredField("client");
		client.setAccessible(true);
		new MqttClient(MqttService.BROKER, ((MqttClient) client.get(service)).getClientId(), new MemoryPersistence()).connect();
		broker.connect();
		for (int i = 0; i < 100 && !ShadowToast.getTextOfLatestToast().contains("Back door"); i++) {
			broker.publish(topic, "Back door opened".getBytes(), 1, false);
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		broker.disconnect();
		assertEquals("Push message received - " + topic + ":Back door opened", ShadowToast.getTextOfLatestToast());
		service.onDestroy();
	}

	@Test
	public void pushSubscriptionSendsInstallIdAndDevice() throws Exception {
		assertEquals(AccountServer.OK, (int) new PushSubscribeTask(app, DID, 1).execute().get(10, TimeUnit.SECONDS));
		assertEquals(List.of(new AccountServer.Subscription(InstallIdProvider.getInstallId(app), DID)), server.pushSubscriptions());
	}

	@Test
	public void networkDownTakesTheOfflinePath() throws Exception {
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertEquals(-1, (int) new PushSubscribeTask(app, DID, 1).execute().get(10, TimeUnit.SECONDS));
		assertTrue(server.pushSubscriptions().isEmpty());

		new InternetCheckTask(app).execute().get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("There is no internet connection !", ShadowToast.getTextOfLatestToast());
		assertFalse(InternetCheckTask.isConnected());
	}
}
