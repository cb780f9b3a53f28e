package net.zalvelix.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.p2p.pppp_api.Ex_DayTime_t;
import com.p2p.pppp_api.PPCS_APIs;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import server.AccountServer;

/**
 * The device's record list for a chosen range and a record played back, the alarm
 * list from the account server for picked begin and end times, the older live view starting its
 * stream, and the older hub's camera tab following and setting the defense state.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraMediaTest {
	private AccountServer server;
	private DeviceSession session;
	private int handle;

	@Before
	public void setUp() throws Exception {
		server = AccountServer.start(URI.create(System.getProperty("zalvelix.server")).getPort());
		ActivityMain.devices.clear();
		ActivityMain.liveViewType = 1;
	}

	@After
	public void tearDown() {
		if (session != null) session.disconnect();
		ActivityMain.devices.clear();
		server.stop();
	}

	/** A camera in ActivityMain.devices, signed in to its device over the device link stand-in. */
	private void signedInCamera(String uid) throws Exception {
		Robolectric.buildActivity(ActivityMain.class).setup();
		ActivityMain.devices.clear();
		session = new DeviceSession(RuntimeEnvironment.getApplication());
		session.userId = 7;
		session.userName = session.deviceName = "Porch";
		session.deviceUid = uid;
		session.password = "secret";
		session.syncUid();
		ActivityMain.devices.add(session);
		session.connect(0);
		handle = PPCS_APIs.deviceHandle(uid, 3000);
		assertTrue(handle > 0);
		DeviceSessionTest.authOk(handle, "secret");
		for (int i = 0; i < 150 && !session.sessionReady; i++) Thread.sleep(20);
		assertTrue(session.sessionReady);
		while (PPCS_APIs.deviceTake(handle, 2, 300) != null) { }
	}

	/** The payload of the next command of this type the app sends to the device within 3 s, or null. */
	private byte[] command(int type) {
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			byte[] pkt = PPCS_APIs.deviceTake(handle, 2, 100);
			if (pkt == null) continue;
			Object[] sent = DeviceSessionTest.decode(pkt);
			if ((Integer) sent[0] == type) return (byte[]) sent[1];
		}
		return null;
	}

	/** A time record the app sent, in epoch milliseconds (to the second). */
	private static long dayTime(byte[] b, int offset) {
		byte[] t = new byte[8];
		System.arraycopy(b, offset, t, 0, 8);
		Ex_DayTime_t d = new Ex_DayTime_t(t);
		d.month--;
		return d.getTimeInMillis();
	}

	private static void awaitRows(ListView list, int rows) throws InterruptedException {
		for (int i = 0; i < 250 && list.getAdapter().getCount() - list.getFooterViewsCount() < rows; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String rowText(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.time)).getText().toString();
	}

	@Test
	public void recordListForAChosenRangeIsFilledFromTheDeviceAndARecordPlaysBack() throws Exception {
		signedInCamera("WSIT-000012-RECRD");
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ActivityEventList.class)
				.putExtra("P2PDev_index", 0).putExtra("LIST_TYPE", ActivityEventList.listTypeVideo);
		ActivityEventList screen = Robolectric.buildActivity(ActivityEventList.class, open).setup().get();
		assertNotNull("the last hour is asked for on opening", command(70));
		// Robolectric's Spinner.setSelection reports a selection at once, which the screen then
		// takes for a pick of its own and asks again: drain the repeats.
		while (command(70) != null) { }

		// Pick "last six hours".
		screen.findViewById(R.id.search_criteri_layout).performClick();
		ListView choices = screen.criteriaDialog.findViewById(R.id.listView5);
		long before = System.currentTimeMillis();
		shadowOf(choices).performItemClick(1);
		byte[] req = command(70);
		assertNotNull(req);
		assertEquals(24, req.length);
		long from = dayTime(req, 8), to = dayTime(req, 16);
		assertEquals(6 * 3600_000L, to - from, 60_000L);
		assertTrue(Math.abs(to - before) < 120_000L);

		// The device answers with two records, newest first, and a count that claims three.
		long older = (to / 1000 - 3 * 3600) * 1000, newer = (to / 1000 - 3600) * 1000;
		byte[] reply = new byte[12 + 2 * 12];
		reply[10] = 3;
		for (long[] r : new long[][] { { 0, newer }, { 1, older } }) {
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			c.setTimeInMillis(r[1]);
			byte[] t = Ex_DayTime_t.parseContent(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
					c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.DAY_OF_WEEK), c.get(Calendar.HOUR_OF_DAY),
					c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
			System.arraycopy(t, 0, reply, 12 + (int) r[0] * 12, 8);
		}
		PPCS_APIs.deviceQueue(handle, 2, DeviceSessionTest.reply(71, reply));
		ListView list = screen.findViewById(R.id.lstEventList);
		awaitRows(list, 2);
		assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
		assertEquals(ActivityEventList.formatMillis(older), rowText(list, 0));
		assertEquals(ActivityEventList.formatMillis(newer), rowText(list, 1));

		// Tapping the older record plays it in the older live view.
		shadowOf(list).performItemClick(0);
		Intent play = shadowOf(screen).getNextStartedActivity();
		assertEquals(ActivityLiveView.class.getName(), play.getComponent().getClassName());
		assertEquals(2, play.getIntExtra("LiveViewType", 0));
		assertEquals(older / 1000, play.getLongExtra("PlaybackTime", 0) / 1000);
		ActivityController<ActivityLiveView> live = Robolectric.buildActivity(ActivityLiveView.class, play).setup();
		byte[] start = command(7);
		assertNotNull("playback start reaches the device", start);
		assertEquals(0, ByteConverter.readInt(start, 4));
		assertEquals(older / 1000, dayTime(start, 12) / 1000);
		live.pause().stop().destroy();
	}

	private static List<NumberPicker> pickers(View v, List<NumberPicker> out) {
		if (v instanceof NumberPicker) out.add((NumberPicker) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) pickers(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	/** Opens a begin or end time picker, sets year, month, day, hour and minute, and confirms it. */
	private static void pickTime(ActivityEventList screen, int layoutId, int... ymdhm) {
		screen.findViewById(layoutId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		List<NumberPicker> p = pickers(dialog.getWindow().getDecorView(), new ArrayList<NumberPicker>());
		assertEquals(5, p.size());
		for (int i = 0; i < 5; i++) p.get(i).setValue(ymdhm[i]);
		// The screen's "OK" is its dialog's negative button.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static long local(int y, int mo, int d, int h, int mi) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, mo - 1, d, h, mi);
		return c.getTimeInMillis();
	}

	@Test
	public void alarmListComesFromTheServerAndAnEndBeforeTheBeginIsRefused() throws Exception {
		session = null;
		DeviceSession cam = new DeviceSession(RuntimeEnvironment.getApplication());
		cam.userName = "Garden";
		cam.deviceUid = "WSIT-000012-ALARM";
		cam.syncUid();
		ActivityMain.devices.add(cam);
		server.addAlarm(cam.deviceUid, local(2024, 3, 5, 9, 0) / 1000, 1, "Garden", "http://127.0.0.1/a0", "motion");
		server.addAlarm(cam.deviceUid, local(2024, 3, 5, 10, 30) / 1000, 1, "Garden", "http://127.0.0.1/a1", "motion");
		server.addAlarm(cam.deviceUid, local(2024, 3, 5, 11, 45) / 1000, 2, "Garden", "http://127.0.0.1/a2", "door");
		server.addAlarm("WSIT-000012-OTHER", local(2024, 3, 5, 11, 0) / 1000, 1, "Other", "http://127.0.0.1/b", "motion");

		Intent open = new Intent(RuntimeEnvironment.getApplication(), ActivityEventList.class)
				.putExtra("P2PDev_index", 0).putExtra("LIST_TYPE", ActivityEventList.listTypeAlarm);
		ActivityEventList screen = Robolectric.buildActivity(ActivityEventList.class, open).setup().get();
		ListView list = screen.findViewById(R.id.lstEventList);

		pickTime(screen, R.id.ll_criteri_begin, 2024, 3, 5, 10, 0);
		pickTime(screen, R.id.ll_criteri_end, 2024, 3, 5, 9, 58);
		assertEquals("2024-03-05 09:58", ((TextView) screen.findViewById(R.id.tv_event_end_time)).getText().toString());
		screen.findViewById(R.id.btn_query).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.txt_time_range_warning), shadowOf(warning).getTitle().toString());
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, list.getAdapter().getCount() - list.getFooterViewsCount());

		pickTime(screen, R.id.ll_criteri_end, 2024, 3, 5, 12, 30);
		screen.findViewById(R.id.btn_query).performClick();
		awaitRows(list, 2);
		assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		assertEquals("Garden " + f.format(local(2024, 3, 5, 10, 30)), rowText(list, 0));
		assertEquals("Garden " + f.format(local(2024, 3, 5, 11, 45)), rowText(list, 1));
	}

	@Test
	public void olderLiveViewStartsTheStreamOfTheChosenChannel() throws Exception {
		signedInCamera("WSIT-000012-LIVEV");
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ActivityLiveView.class)
				.putExtra("index", 0).putExtra("CamIndex", 1);
		ActivityController<ActivityLiveView> live = Robolectric.buildActivity(ActivityLiveView.class, open).setup();
		byte[] start = command(1);
		assertNotNull("the stream start reaches the device", start);
		assertEquals(1, start[0]);
		assertEquals("Porch", ((TextView) live.get().findViewById(R.id.text_cam_name)).getText().toString());
		live.pause().stop().destroy();
		assertNotNull("leaving stops the stream", command(2));

		// The remote screens' position dialog shows the stream too; cancelled (back, a touch
		// outside) it stops the stream as its cancel button does.
		ActivityMain.selectedDevIndex = 0;
		CameraSnapDialog snap = new CameraSnapDialog(Robolectric.buildActivity(Activity.class).setup().get(), "Porch", 3);
		snap.show();
		assertNotNull("the dialog starts the stream", command(1));
		snap.cancel();
		assertNotNull("cancelling stops the stream", command(2));
	}

	@Test
	public void cameraTabShowsTheDeviceDefenseStateAndDisarmsAtOnce() throws Exception {
		signedInCamera("WSIT-000012-CTRL3");
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ActCamControl_v3.class).putExtra("index", 0);
		ActivityController<ActCamControl_v3> built = Robolectric.buildActivity(ActCamControl_v3.class, open).setup();
		ActCamControl_v3 tab = built.get();
		assertNotNull("the defense state is asked for", command(0x44));

		byte[] armed = new byte[8];
		armed[0] = 1;
		PPCS_APIs.deviceQueue(handle, 2, DeviceSessionTest.reply(0x45, armed));
		View defense = tab.findViewById(R.id.btn_defense);
		awaitBackground(defense, R.drawable.cam_btn_2_1);
		assertEquals(R.drawable.cam_btn_2_1, shadowOf(defense.getBackground()).getCreatedFromResId());

		// Armed, a click disarms at once: no delay dialog, state 0 sent.
		defense.performClick();
		byte[] set = command(0x42);
		assertNotNull(set);
		assertEquals(8, set.length);
		assertEquals(0, set[0]);
		assertEquals(R.drawable.cam_btn_2_0, shadowOf(defense.getBackground()).getCreatedFromResId());

		// Closed, the tab no longer follows the device: a later reply changes only the tab opened after it.
		built.pause().stop().destroy();
		View reopened = Robolectric.buildActivity(ActCamControl_v3.class, open).setup().get().findViewById(R.id.btn_defense);
		PPCS_APIs.deviceQueue(handle, 2, DeviceSessionTest.reply(0x45, armed));
		awaitBackground(reopened, R.drawable.cam_btn_2_1);
		assertEquals(R.drawable.cam_btn_2_1, shadowOf(reopened.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.cam_btn_2_0, shadowOf(defense.getBackground()).getCreatedFromResId());
	}

	private static void awaitBackground(View v, int drawable) throws InterruptedException {
		for (int i = 0; i < 150 && shadowOf(v.getBackground()).getCreatedFromResId() != drawable; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
