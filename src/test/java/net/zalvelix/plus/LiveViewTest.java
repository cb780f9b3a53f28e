package net.zalvelix.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;

import com.p2p.pppp_api.PPCS_APIs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 11: a device on the main list opens its live screen, which connects and drives the device. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
	private static final String UID = "TEST-000001-ABCDE";
	private static final String PASSWORD = "123456";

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
	public void settingsButtonOpensIpcSettings() throws Exception {
		ActivityLiveView_v3 live = openFromMain();
		live.findViewById(R.id.btn_lv_setting).performClick();
		Intent next = shadowOf(live).getNextStartedActivity();
		assertEquals(IPCSettings.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void withNoDeviceTheScreenOpensIosDialog() {
		ActivityMain.devices.clear();
		ActivityMain.selectedDevIndex = -1;
		ActivityLiveView_v3 live = Robolectric.buildActivity(ActivityLiveView_v3.class).setup().get();
		Intent next = shadowOf(live).getNextStartedActivity();
		assertEquals(IOS_Dialog.class.getName(), next.getComponent().getClassName());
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
