package net.zalvelix.plus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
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

import protocol.BinaryRecord;
import protocol.CardRecord;
import protocol.CardRecord2;
import protocol.CardState;
import protocol.CodeFrameBuilder;
import protocol.ConfigRecord2;
import protocol.NameEncoder;

/** Jobs 25, 27, 30, 32, 33: devices of a hub added, listed, edited and deleted through the device link. */
@RunWith(RobolectricTestRunner.class)
public class HubDevicesTest {
	private static int run = 0;
	private String UID;
	private DeviceSession session;
	private int handle;

	@Before
	public void signIn() throws Exception {
		// A new device id for each test: the stand-in keeps the newest handle per id.
		UID = String.format("HUBS-%06d-ABCDE", 900 + ++run);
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
		ActivityLiveView_v3.vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		ActivityMain.pendingMessages.clear();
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

	/** The same with a protocol: 122 and 124 are health sensors. */
	private static byte[] alarmRecord(int protocol, String name, int zone, int serial) {
		CardState c = new CardState(protocol, 0, 0, 0, 0, 0, 0);
		c.setName(name);
		byte[] b = c.toBytes();
		b[32] = (byte) zone;
		b[44] = (byte) serial;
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

	/** Taps row pos of the given list on a screen, stops that screen and builds the one it starts, which must be cls. */
	private static <T extends Activity> T open(ActivityController<?> from, int listId, int pos, Class<T> cls) {
		((ListView) from.get().findViewById(listId)).performItemClick(null, pos, 0);
		Intent next = shadowOf(from.get()).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		from.pause().stop();
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** Lets an edit screen's one-second closing thread run out before the test goes on. */
	private static void closed(Activity a) throws Exception {
		Thread.sleep(1300);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	/** The alarm list screen, opened and filled from the device's 202 reply. */
	private ActivityController<IPCSettingAlarm> alarmScreen(byte[]... records) throws Exception {
		ActivityController<IPCSettingAlarm> ctl = Robolectric.buildActivity(IPCSettingAlarm.class).setup();
		assertArrayEquals(new byte[] { 1, 0, 0, 0 }, sent(201));
		reply(202, alarmList(records));
		return ctl;
	}

	/** Returns to the alarm list, which asks again (201); after the 202 reply its last row shows name. */
	private void alarmListShows(ActivityController<IPCSettingAlarm> ctl, String name, byte[]... records) throws Exception {
		ctl.restart().start().resume();
		assertArrayEquals(new byte[] { 1, 0, 0, 0 }, sent(201));
		reply(202, alarmList(records));
		ListView items = ctl.get().findViewById(R.id.alarm_items);
		assertEquals(records.length, items.getAdapter().getCount());
		assertTrue(rowText(items, records.length - 1).contains(name));
	}

	/** One 241 search reply: a device of this kind and mode at address a0-a1-a2. */
	private static byte[] found(int kind, int mode, int a0, int a1, int a2) {
		byte[] b = new byte[16];
		b[0] = (byte) a0; b[1] = (byte) a1; b[2] = (byte) a2;
		b[4] = (byte) kind; b[6] = (byte) mode; b[7] = 1;
		return b;
	}

	/** Search (240), pick the found device, refuse an empty name, then save (243) and take the 244 result. */
	private void addByHand(CreateSwManual m, int kind, String name) throws Exception {
		m.findViewById(R.id.tv_lv_search).performClick();
		assertArrayEquals(new byte[8], sent(240));
		reply(241, found(kind, 5, 0x0A, 0x0B, 0x0C));
		reply(241, found(kind, 5, 0x0A, 0x0B, 0x0C));
		ListView list = m.findViewById(R.id.switch_item);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		EditText nameEdit = m.findViewById(R.id.fsk_dev_name);
		nameEdit.setText("");
		m.findViewById(R.id.yc_btn_save).performClick();
		assertNull(sent(243));
		nameEdit.setText(name);
		((EditText) m.findViewById(R.id.fsk_dev_password)).setText("1234");
		m.findViewById(R.id.yc_btn_save).performClick();
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		BinaryRecord r = new BinaryRecord();
		r.setLabel(name); r.setKeyA("1234"); r.setCardFlag((byte) 1); r.setCheckA((byte) 5); r.setCardStatus((byte) 2);
		r.setCardType((byte) kind); r.setSecondaryCode(new byte[] { 0x0A, 0x0B, 0x0C });
		assertArrayEquals(r.toBytes(), sent(243));
		reply(244, new byte[96]);
		clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(m.isFinishing());
	}

	@Test
	public void alarmSensorAddedByHandByTrainingAndEmbeddedIsSavedAndListed() throws Exception {
		byte[] door = alarmRecord("Door", 1, 0x10);
		ActivityController<IPCSettingAlarm> ctl = alarmScreen(door);

		// By hand: the screen CreateSwManual builds, reached from the list's second row.
		addByHand(open(ctl, R.id.alarm_add_item, 1, CreateAlarmManual.class), 0x22, "Hall");
		byte[] hall = alarmRecord("Hall", 2, 0x0C0B0A);
		alarmListShows(ctl, "Hall", door, hall);

		// By training: 207 starts it, the trained address comes in 208, the save goes as 257.
		CreateAlarmTrain t = open(ctl, R.id.alarm_add_item, 2, CreateAlarmTrain.class);
		t.findViewById(R.id.tv_start_train).performClick();
		assertArrayEquals(new byte[] { 2, 0, 0, 0, 0, 0, 0, 0 }, sent(207));
		byte[] trained = new byte[28];
		trained[4] = 1; trained[5] = 2; trained[6] = 3; trained[24] = 0x65;
		reply(208, trained);
		EditText tName = t.findViewById(R.id.fsk_dev_name);
		tName.setText("");
		t.findViewById(R.id.yc_btn_save).performClick();
		assertNull(sent(257));
		tName.setText("Window");
		t.findViewById(R.id.yc_btn_save).performClick();
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		CardRecord card = new CardRecord(0x65, 1, 1, 1, 0, 1);
		card.setUid("Window"); card.setStatus((byte) 1); card.setReserved(new byte[] { 1, 2, 3 });
		assertArrayEquals(card.toBytes(), sent(257));
		reply(258, new CardRecord(0, 0, 0, 0, 0, 0).toBytes());
		clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(t.isFinishing());
		byte[] window = alarmRecord("Window", 3, 0x030201);
		alarmListShows(ctl, "Window", door, hall, window);

		// Built in (high temperature, threshold 40): the save goes as 212, the result as 213.
		CreateAlarmEmbed e = open(ctl, R.id.alarm_add_item, 3, CreateAlarmEmbed.class);
		EditText eName = e.findViewById(R.id.et_dev_name);
		eName.setText("");
		e.findViewById(R.id.yc_btn_save).performClick();
		assertNull(sent(212));
		eName.setText("Attic");
		e.findViewById(R.id.yc_btn_save).performClick();
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		CardState st = new CardState(120, 1, 1, 1, 0, 1, 12);
		st.setStateByte(3); st.setName("Attic"); st.setTimeout(40);
		assertArrayEquals(st.toBytes(), sent(212));
		reply(213, new byte[] { 0, 0, 0, 0, 4 });
		clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(e.isFinishing());
		alarmListShows(ctl, "Attic", door, hall, window, alarmRecord("Attic", 4, 0x40));
	}

	@Test
	public void alarmSensorEditSendsItsRecordAndDeleteItsZone() throws Exception {
		ActivityController<IPCSettingAlarm> ctl = alarmScreen(alarmRecord("Door", 1, 0x10), alarmRecord("Hall", 2, 0x20));
		IPCSettingAlarmEdit edit = open(ctl, R.id.alarm_items, 1, IPCSettingAlarmEdit.class);
		EditText name = edit.findViewById(R.id.et_alarm_name);
		assertEquals("Hall", name.getText().toString());
		name.setText(" ");
		edit.findViewById(R.id.yc_btn_save).performClick();
		assertNull(sent(205));
		name.setText("Hallway");
		edit.findViewById(R.id.yc_btn_save).performClick();
		CardState saved = new CardState(sent(205), 0);
		assertEquals("Hallway", saved.getName());
		assertEquals(2, saved.getMode());
		closed(edit);
		alarmListShows(ctl, "Hallway", alarmRecord("Door", 1, 0x10), alarmRecord("Hallway", 2, 0x20));

		IPCSettingAlarmEdit del = open(ctl, R.id.alarm_items, 0, IPCSettingAlarmEdit.class);
		ctl.destroy(); // the delete drops the local entry at once; a stopped list is not drawn until the device answers again
		del.findViewById(R.id.yc_btn_del).performClick();
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertArrayEquals(CodeFrameBuilder.frameWithCode(1), sent(214));
		closed(del);
	}

	@Test
	public void healthSensorIsListedEditedAndDeletedByItsZone() throws Exception {
		ActivityController<IPCSettingHealth> ctl = Robolectric.buildActivity(IPCSettingHealth.class).setup();
		assertArrayEquals(new byte[] { 1, 0, 0, 0 }, sent(201));
		reply(202, alarmList(alarmRecord("Door", 1, 0x10), alarmRecord(122, "Pills", 3, 0x30)));
		ListView items = ctl.get().findViewById(R.id.alarm_items);
		assertEquals(1, items.getAdapter().getCount());
		assertTrue(rowText(items, 0).contains("Pills"));

		// The first row is zone 3: the edit screen finds it by its zone, not by the row.
		IPCSettingHealthEdit edit = open(ctl, R.id.alarm_items, 0, IPCSettingHealthEdit.class);
		((EditText) edit.findViewById(R.id.et_alarm_name)).setText("Pill box");
		edit.findViewById(R.id.yc_btn_save).performClick();
		CardState saved = new CardState(sent(205), 0);
		assertEquals("Pill box", saved.getName());
		assertEquals(3, saved.getMode());
		closed(edit);
		ctl.restart().start().resume();
		assertArrayEquals(new byte[] { 1, 0, 0, 0 }, sent(201));
		reply(202, alarmList(alarmRecord("Door", 1, 0x10), alarmRecord(122, "Pill box", 3, 0x30)));

		IPCSettingHealthEdit del = open(ctl, R.id.alarm_items, 0, IPCSettingHealthEdit.class);
		del.findViewById(R.id.yc_btn_del).performClick();
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertArrayEquals(CodeFrameBuilder.frameWithCode(3), sent(214));
		closed(del);
	}

	/** One 76-byte smart-device record as the 117 reply lists it. */
	private static byte[] switchRecord(String name, int type, int serial) {
		CardRecord2 r = new CardRecord2();
		r.setLabel(name);
		r.setCardType((byte) type);
		r.setDataB(new byte[] { (byte) serial, 0, 0 });
		return r.toBytes();
	}

	/** Returns to (or opens) the switch list: it asks 116 and 201; after the 117 reply it shows the records. */
	private void switchListShows(ActivityController<IPCSettingSwitch> ctl, String name, byte[]... records) throws Exception {
		ctl.restart().start().resume();
		assertArrayEquals(new byte[4], sent(116));
		assertArrayEquals(new byte[] { 1, 0, 0, 0 }, sent(201));
		byte[] out = new byte[8 + 76 * records.length];
		out[0] = (byte) records.length;
		for (int i = 0; i < records.length; i++) System.arraycopy(records[i], 0, out, 8 + 76 * i, 76);
		reply(117, out);
		ListView items = ctl.get().findViewById(R.id.sw_items);
		assertEquals(records.length, items.getAdapter().getCount());
		assertTrue(rowText(items, records.length - 1).contains(name));
	}

	@Test
	public void switchAddedByHandAndByRfTrainingIsSavedAndListed() throws Exception {
		ActivityController<IPCSettingSwitch> ctl = Robolectric.buildActivity(IPCSettingSwitch.class).setup();
		ctl.pause().stop();
		byte[] lamp = switchRecord("Lamp", 6, 0x11);
		switchListShows(ctl, "Lamp", lamp);

		addByHand(open(ctl, R.id.sw_add_item, 1, CreateSwManual.class), 6, "Fan");
		byte[] fan = switchRecord("Fan", 6, 0x0A);
		switchListShows(ctl, "Fan", lamp, fan);

		// RF training: 207 asks for a code, 208 brings it, the save creates the device (132), 133 answers.
		CreateSwTrain t = open(ctl, R.id.sw_add_item, 2, CreateSwTrain.class);
		EditText name = t.findViewById(R.id.fsk_dev_name);
		name.setText("");
		t.findViewById(R.id.tv_start_train).performClick();
		assertNull(sent(207));
		name.setText("Plug");
		t.findViewById(R.id.tv_start_train).performClick();
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertArrayEquals(new byte[] { 2, 0, 0, 0, 0, 0, 0, 0 }, sent(207));
		byte[] trained = new byte[28];
		trained[0] = 37; trained[4] = 7; trained[5] = 8; trained[6] = 9;
		reply(208, trained);
		name.setText("Plug");
		t.findViewById(R.id.yc_btn_save).performClick();
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		byte[] create = sent(132);
		assertNotNull(create);
		assertTrue(new String(create, "ISO-8859-1").contains("Plug"));
		assertTrue(new String(create, "ISO-8859-1").contains("\u0007\u0008\u0009"));
		CardRecord2 stored = new CardRecord2();
		stored.setLabel("Plug");
		byte[] ok = Arrays.copyOf(stored.toBytes(), 92);
		reply(133, ok);
		clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
		t.findViewById(R.id.yc_btn_close).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(t.isFinishing());
		switchListShows(ctl, "Plug", lamp, fan, switchRecord("Plug", 37, 0x07));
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
