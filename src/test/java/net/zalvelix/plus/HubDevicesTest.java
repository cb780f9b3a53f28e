package net.zalvelix.plus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;

import com.p2p.pppp_api.PPCS_APIs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import protocol.CardState;
import protocol.ConfigRecord2;
import protocol.NameEncoder;

/** Jobs 25, 27, 30, 32, 33: devices of a hub added, listed, edited and deleted through the device link. */
@RunWith(RobolectricTestRunner.class)
public class HubDevicesTest {
	private static final String UID = "HUBS-000009-ABCDE";
	private DeviceSession session;
	private int handle;

	@Before
	public void signIn() throws Exception {
		session = new DeviceSession(RuntimeEnvironment.getApplication());
		session.deviceUid = UID;
		session.password = "secret";
		session.syncUid();
		session.connect(0);
		handle = PPCS_APIs.deviceHandle(UID, 3000);
		assertTrue(handle > 0);
		DeviceSessionTest.authOk(handle, "secret");
		for (int i = 0; i < 150 && !session.sessionReady; i++) Thread.sleep(20);
		assertTrue(session.sessionReady);
		while (PPCS_APIs.deviceTake(handle, 2, 300) != null) { }
		ActivityMain.devices.clear();
		ActivityMain.devices.add(session);
		ActivityMain.selectedDevIndex = 0;
		ActivityLiveView_v3.currentDevice2 = session;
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

	/** Plays a device reply and lets the screens handle it on the main looper. */
	private void reply(int type, byte[] payload) throws Exception {
		PPCS_APIs.deviceQueue(handle, 2, DeviceSessionTest.reply(type, payload));
		for (int i = 0; i < 20; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** One 108-byte alarm record as the device lists it (zone = mode byte 32). */
	private static byte[] alarmRecord(String name, int zone, int serial) {
		CardState c = new CardState();
		c.setName(name);
		byte[] b = c.toBytes();
		b[32] = (byte) zone;
		b[44] = (byte) serial; b[45] = (byte) (serial >> 8); b[46] = (byte) (serial >> 16);
		return b;
	}

	/** The 202 reply: a 12-byte header with the count, then the records. */
	private static byte[] alarmList(byte[]... records) {
		byte[] out = new byte[12 + 108 * records.length];
		out[0] = (byte) records.length;
		for (int i = 0; i < records.length; i++) System.arraycopy(records[i], 0, out, 12 + 108 * i, 108);
		return out;
	}

	/** All the text a list row shows. */
	private static String rowText(ListView list, int pos) {
		return text(list.getAdapter().getView(pos, null, list));
	}

	private static String text(View v) {
		if (v instanceof TextView) return ((TextView) v).getText().toString();
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i))).append(' ');
		}
		return sb.toString();
	}

	private static void clickDialogButton(int which) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(d);
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void alarmSensorAddedByQrCodeIsSavedAndListedFromTheDevice() throws Exception {
		ActivityController<IPCSettingAlarm> listCtl = Robolectric.buildActivity(IPCSettingAlarm.class).setup();
		IPCSettingAlarm list = listCtl.get();
		assertArrayEquals(new byte[] { 1, 0, 0, 0 }, sent(201));
		reply(202, alarmList(alarmRecord("Door", 1, 0x10)));
		ListView items = list.findViewById(R.id.alarm_items);
		assertEquals(1, items.getAdapter().getCount());

		ListView add = list.findViewById(R.id.alarm_add_item);
		add.performItemClick(null, 0, 0);
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(CreateAlarmQrcode.class.getName(), next.getComponent().getClassName());
		CreateAlarmQrcode qr = Robolectric.buildActivity(CreateAlarmQrcode.class, next).setup().get();

		// A code that is not 28 characters long is refused: nothing goes to the device.
		qr.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "12345"));
		assertNull(sent(216));

		String code = "0001000201000000000000000099";
		qr.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
		assertArrayEquals(NameEncoder.encodeName("201"), sent(216));
		reply(217, Arrays.copyOf("A013".getBytes(), 16));

		// An empty name is refused at save.
		EditText name = qr.findViewById(R.id.yc_alarm_dev_name);
		name.setText("");
		qr.findViewById(R.id.yc_btn_save).performClick();
		assertNull(sent(212));

		name.setText("Kitchen");
		qr.findViewById(R.id.yc_btn_save).performClick();
		ConfigRecord2 expected = new ConfigRecord2(code, 0);
		expected.setLabel("Kitchen");
		assertArrayEquals(expected.toBytes(), sent(212));
		reply(213, new byte[] { 0, 0, 0, 0, 2 });
		clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(qr.isFinishing());

		// Back on the list, it is asked for again and shows the new sensor from the device's reply.
		listCtl.pause().stop().restart().start().resume();
		assertArrayEquals(new byte[] { 1, 0, 0, 0 }, sent(201));
		reply(202, alarmList(alarmRecord("Door", 1, 0x10), alarmRecord("Kitchen", 2, 99)));
		assertEquals(2, items.getAdapter().getCount());
		assertTrue(rowText(items, 1).contains("Kitchen"));
	}
}
