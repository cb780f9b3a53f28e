package net.zalvelix.plus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.p2p.pppp_api.PPCS_APIs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import protocol.BinaryRecord;
import protocol.CardRecord;
import protocol.CardRecord2;
import protocol.CardState;
import protocol.CodeFrameBuilder;
import protocol.ConfigBlock;
import protocol.ConfigRecord;
import protocol.ConfigRecord2;
import protocol.ExtendedRecord3;
import protocol.NameEncoder;

/** Devices of a hub added, listed, edited and deleted through the device link. */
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
		wiflyhome.packageType = Integer.getInteger("zalvelix.package", 0);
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
	static byte[] alarmRecord(String name, int zone, int serial) {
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
	static byte[] alarmList(byte[]... records) {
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
		ListView list = from.get().findViewById(listId);
		View row = list.getChildAt(pos - list.getFirstVisiblePosition());
		View target = row.findViewById(R.id.item_name) != null ? row.findViewById(R.id.item_name) : row;
		PanelsTest.dragAndTap(target);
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

	/** Type 1 from the start to Settings, whose row (dragged onto the phone's screen and tapped) opens cls. */
	private <T extends Activity> ActivityController<T> fromSettings(int row, Class<T> cls) throws Exception {
		String uid = UID.replace("HUBS", "HUB1");
		IPCSettings settings = StartTest.typeOneSettings(uid, "secret");
		session = ActivityLiveView_v3.currentDevice2;
		handle = PPCS_APIs.deviceHandle(uid, 3000);
		while (shadowOf(settings).getNextStartedActivity() != null) { }
		PanelsTest.dragAndTap(settings.findViewById(row));
		return Robolectric.buildActivity(cls, shadowOf(settings).getNextStartedActivity()).setup();
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void alarmSensorEditSendsItsRecordAndDeleteItsZone() throws Exception {
		ActivityController<IPCSettingAlarm> ctl = fromSettings(R.id.alarm_setup_layout, IPCSettingAlarm.class);
		assertArrayEquals(new byte[] { 1, 0, 0, 0 }, sent(201));
		reply(202, alarmList(alarmRecord("Door", 1, 0x10), alarmRecord("Hall", 2, 0x20)));
		// A tap on a row's box still sends the zone with its new flag (205).
		PanelsTest.tap(((ListView) ctl.get().findViewById(R.id.alarm_items)).getChildAt(0).findViewById(R.id.item_check1));
		CardState armed = new CardState(sent(205), 0);
		assertEquals(1, armed.getMode());
		assertEquals(1, armed.getLevel());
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
	@Config(qualifiers = "w360dp-h640dp")
	public void healthSensorIsListedEditedAndDeletedByItsZone() throws Exception {
		// The type 1 start reaches IPCSettings, whose health row opens the health sensors.
		ActivityController<IPCSettingHealth> ctl = fromSettings(R.id.health_setup_layout, IPCSettingHealth.class);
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
		// Back on the list, the device lists no health zone any more: no row is left.
		ctl.restart().start().resume();
		assertArrayEquals(new byte[] { 1, 0, 0, 0 }, sent(201));
		reply(202, alarmList(alarmRecord("Door", 1, 0x10)));
		assertEquals(0, items.getChildCount());
	}

	/** One 76-byte smart-device record as the 117 reply lists it. */
	private static byte[] switchRecord(String name, int type, int serial) {
		CardRecord2 r = new CardRecord2();
		r.setLabel(name);
		r.setCardType((byte) type);
		r.setDataB(new byte[] { (byte) serial, 0, 0 });
		return r.toBytes();
	}

	/** The 117 reply: an 8-byte header with the count, then the 76-byte records. */
	private static byte[] switchList(byte[]... records) {
		byte[] out = new byte[8 + 76 * records.length];
		out[0] = (byte) records.length;
		for (int i = 0; i < records.length; i++) System.arraycopy(records[i], 0, out, 8 + 76 * i, 76);
		return out;
	}

	/** Returns to (or opens) the switch list: it asks 116 and 201; after the 117 reply it shows the records. */
	private void switchListShows(ActivityController<IPCSettingSwitch> ctl, String name, byte[]... records) throws Exception {
		ctl.restart().start().resume();
		assertArrayEquals(new byte[4], sent(116));
		assertArrayEquals(new byte[] { 1, 0, 0, 0 }, sent(201));
		reply(117, switchList(records));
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

		// An alarm zone (202) answered before the devices (117): both show, each with its row.
		ctl.restart().start().resume();
		assertArrayEquals(new byte[4], sent(116));
		assertArrayEquals(new byte[] { 1, 0, 0, 0 }, sent(201));
		reply(202, alarmList(alarmRecord(126, "Gate", 1, 0x20)));
		reply(117, switchList(lamp));
		ListView items = ctl.get().findViewById(R.id.sw_items);
		assertEquals(2, items.getAdapter().getCount());
		assertTrue(rowText(items, 0).contains("Gate"));
		assertTrue(rowText(items, 1).contains("Lamp"));
	}

	/** Taps the scan row (0) of a QR add screen; the scanner it starts decodes code and answers request 0. */
	private static void scan(Activity qr, String code) {
		((ListView) qr.findViewById(R.id.alarm_add_item)).performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult started = shadowOf(qr).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(0, started.requestCode);
		CaptureActivity page = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
		((DecoratedBarcodeView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).decoded(code);
		assertTrue(page.isFinishing());
		shadowOf(qr).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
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
		scan(qr, "12345");
		assertNull(sent(216));

		String code = "0001000201000000000000000099";
		scan(qr, code);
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

	/** The record with its 4-byte device serial set (bytes 0..3). */
	private static byte[] serial(byte[] record, int serial) {
		record[0] = (byte) serial; record[1] = (byte) (serial >> 8); record[2] = (byte) (serial >> 16); record[3] = (byte) (serial >> 24);
		return record;
	}

	private static byte[] le8(int v) {
		return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24), 0, 0, 0, 0 };
	}

	private static List<NumberPicker> wheels(View v, List<NumberPicker> out) {
		if (v instanceof NumberPicker) out.add((NumberPicker) v);
		else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) wheels(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	/** The wheels of the newest dialog. */
	private static List<NumberPicker> wheels() {
		return wheels(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<NumberPicker>());
	}

	/** The record the switch and ECO QR screens build from a scanned 28-character code. */
	private static byte[] qrRecord(String code, String name) {
		ExtendedRecord3 x = new ExtendedRecord3();
		x.setName(name);
		x.setCodeC(code.substring(1, 2));
		x.setTypeB(code.substring(2, 3));
		x.setTokenA(code.substring(7, 10).getBytes());
		x.setHexValue(code.substring(10, 18));
		x.setCodeB(code.substring(18, 20));
		x.setTokenB(code.substring(20, 28));
		x.setByteC((byte) 2);
		return x.toBytes();
	}

	@Test
	public void switchAddedByQrCodeIsSavedAndListed() throws Exception {
		ActivityController<IPCSettingSwitch> ctl = Robolectric.buildActivity(IPCSettingSwitch.class).setup();
		ctl.pause().stop();
		byte[] lamp = switchRecord("Lamp", 6, 0x11);
		switchListShows(ctl, "Lamp", lamp);
		CreateSwQrcode qr = open(ctl, R.id.sw_add_item, 0, CreateSwQrcode.class);

		// Save before a code is recognised, and a code that is not 28 characters, send nothing.
		qr.findViewById(R.id.yc_btn_save).performClick();
		scan(qr, "12345");
		assertNull(sent(216));

		String code = "1020300011123456780100000042";
		scan(qr, code);
		assertArrayEquals(NameEncoder.encodeName("011"), sent(216));
		reply(217, Arrays.copyOf("A011".getBytes(), 16));
		EditText name = qr.findViewById(R.id.yc_sw_dev_name);
		assertTrue(name.getText().toString().startsWith("A011"));
		name.setText("");
		qr.findViewById(R.id.yc_btn_save).performClick();
		assertNull(sent(132));
		name.setText("Heater");
		qr.findViewById(R.id.yc_btn_save).performClick();
		assertArrayEquals(qrRecord(code, "Heater"), sent(132));
		reply(133, new byte[92]);
		clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(qr.isFinishing());
		switchListShows(ctl, "Heater", lamp, switchRecord("Heater", 6, 42));
	}

	@Test
	public void switchEditRenamesTimesSetsPowerOnModeAndDeletes() throws Exception {
		byte[] lamp = serial(switchRecord("A lamp", 7, 0x11), 0x5101);
		byte[] central = serial(switchRecord("B central", 23, 0x12), 0x5102);
		ActivityController<IPCSettingSwitch> ctl = Robolectric.buildActivity(IPCSettingSwitch.class).setup();
		ctl.pause().stop();
		switchListShows(ctl, "B central", lamp, central);

		IPCSettingSwitchEdit2 edit = open(ctl, R.id.sw_items, 0, IPCSettingSwitchEdit2.class);
		EditText name = edit.findViewById(R.id.et_name);
		assertEquals("A lamp", name.getText().toString());
		name.setText("");
		edit.findViewById(R.id.yc_btn_save).performClick();
		assertEquals("A lamp", name.getText().toString());
		// The timer switched on with no week day is refused.
		edit.findViewById(R.id.checkedTextView1).performClick();
		edit.findViewById(R.id.yc_btn_save).performClick();
		assertNull(sent(136));

		// Power-on mode (type 7): choosing the third mode and confirming sends 313 {serial, type 7, 0, 1, mode 2}.
		Spinner mode = edit.findViewById(R.id.spin_boot_mode);
		mode.setSelection(2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		ConfigBlock block = new ConfigBlock();
		block.id = 0x5101; block.count = 7; block.flagB = 1; block.reserved[0] = 2;
		assertArrayEquals(block.toBytes(), sent(313));

		// Switched on at 07:30 on day 1: 136 carries the new name, the on flag, week mask 2 and 27000 s.
		edit.findViewById(R.id.checkedOn).performClick();
		edit.findViewById(R.id.txt_start_timectrl).performClick();
		List<NumberPicker> hm = wheels();
		hm.get(0).setValue(7);
		hm.get(1).setValue(30);
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		((CheckBox) edit.findViewById(R.id.chkbox1)).setChecked(true);
		name.setText("Hall lamp");
		edit.findViewById(R.id.yc_btn_save).performClick();
		assertEquals("Hall lamp", new CardRecord2(sent(136), 0, false).getLabel());
		closed(edit);
		// The timer fields are read from the record the screen returns: CardRecord2.toBytes drops the
		// 8-byte address block of a mode-0 record, so in the sent frame they sit 8 bytes early.
		CardRecord2 saved = (CardRecord2) shadowOf(edit).getResultIntent().getSerializableExtra("intent_smartdevice_object");
		assertTrue(saved.isRetryFlag());
		assertEquals(2, saved.getCodeJ());
		assertEquals(27000, saved.getAmountA());
		lamp = serial(switchRecord("A lamp", 7, 0x11), 0x5101);
		switchListShows(ctl, "B central", lamp, central);

		IPCSettingSwitchEdit2 del = open(ctl, R.id.sw_items, 0, IPCSettingSwitchEdit2.class);
		del.findViewById(R.id.yc_btn_del).performClick();
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertArrayEquals(le8(0x5101), sent(134));
		closed(del);
		switchListShows(ctl, "B central", central);

		// Card type 23 opens IPCSettingAircRFEdit: an empty name is refused, a rename goes as 136, the delete as 134.
		IPCSettingAircRFEdit ac = open(ctl, R.id.sw_items, 0, IPCSettingAircRFEdit.class);
		EditText acName = ac.findViewById(R.id.sw_text);
		acName.setText("");
		ac.findViewById(R.id.yc_btn_save).performClick();
		assertEquals("B central", acName.getText().toString());
		assertNull(sent(136));
		acName.setText("Central AC");
		ac.findViewById(R.id.yc_btn_save).performClick();
		CardRecord2 acSaved = new CardRecord2(sent(136), 0, false);
		assertEquals("Central AC", acSaved.getLabel());
		assertEquals(0x5102, acSaved.getSerial());
		closed(ac);
		switchListShows(ctl, "Central AC", serial(switchRecord("Central AC", 23, 0x12), 0x5102));
		IPCSettingAircRFEdit acDel = open(ctl, R.id.sw_items, 0, IPCSettingAircRFEdit.class);
		acDel.findViewById(R.id.yc_btn_del).performClick();
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertArrayEquals(le8(0x5102), sent(134));
		closed(acDel);
	}

	@Test
	public void ecoDeviceAddedByQrCodeByTrainingAndByHandSendsItsRecord() throws Exception {
		// QR: the scan row opens the scanner page; what its camera view decodes comes back to the add screen.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		CreateAnyQrcode qr = Robolectric.buildActivity(CreateAnyQrcode.class).setup().get();
		String[] scans = { "12345", "1020000011123456780100000043" };
		for (String scanned : scans) {
			((ListView) qr.findViewById(R.id.alarm_add_item)).performItemClick(null, 0, 0);
			Intent scan = shadowOf(qr).getNextStartedActivityForResult().intent;
			assertEquals(CreateAnyQrcodePage.class.getName(), scan.getComponent().getClassName());
			CreateAnyQrcodePage page = Robolectric.buildActivity(CreateAnyQrcodePage.class, scan).setup().get();
			((DecoratedBarcodeView) page.findViewById(R.id.decoratedBarcodeView)).decoded(scanned);
			assertTrue(page.isFinishing());
			qr.onActivityResult(1, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
			if (scanned.length() != 28) assertNull(sent(216)); // refused: the retry dialog, nothing sent
		}
		assertArrayEquals(NameEncoder.encodeName("011"), sent(216));
		byte[] keys = new byte[16];
		System.arraycopy("A011".getBytes(), 0, keys, 8, 4);
		reply(217, keys);
		EditText name = qr.findViewById(R.id.dev_name);
		assertTrue(name.getText().toString().startsWith("A011"));
		name.setText("");
		qr.findViewById(R.id.btn_save).performClick();
		clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
		assertNull(sent(132));
		name.setText("Porch");
		qr.findViewById(R.id.btn_save).performClick();
		clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
		assertArrayEquals(qrRecord("1020000011123456780100000043", "Porch"), sent(132));
		reply(133, new byte[92]);
		clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(qr.isFinishing());

		// Training: save is refused until a 208 reply gave an address, and with an empty name.
		CreateECOTrain t = Robolectric.buildActivity(CreateECOTrain.class).setup().get();
		t.findViewById(R.id.yc_btn_save).performClick();
		assertNull(sent(257));
		t.findViewById(R.id.tv_start_train).performClick();
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertArrayEquals(new byte[] { 2, 0, 0, 0, 0, 0, 0, 0 }, sent(207));
		byte[] trained = new byte[28];
		trained[4] = 4; trained[5] = 5; trained[6] = 6; trained[24] = 0x7e;
		reply(208, trained);
		EditText tName = t.findViewById(R.id.fsk_dev_name);
		tName.setText("");
		t.findViewById(R.id.yc_btn_save).performClick();
		assertNull(sent(257));
		tName.setText("Smoke");
		t.findViewById(R.id.yc_btn_save).performClick();
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		CardRecord card = new CardRecord(0x7e, 0, 0, 0, 0, 0);
		card.setUid("Smoke"); card.setStatus((byte) 1); card.setReserved(new byte[] { 4, 5, 6 });
		card.setBlockSize((byte) (card.getBlockSize() | 0x80));
		assertArrayEquals(card.toBytes(), sent(257));
		reply(258, new CardRecord(0, 0, 0, 0, 0, 0).toBytes());
		clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(t.isFinishing());

		// By hand: CreateSwManual's search, pick and save.
		addByHand(Robolectric.buildActivity(CreateECOManual.class, new Intent().putExtra("intent_alarm_device_type", 0)).setup().get(), 0x22, "Gate");
	}

	@Test
	public void ecoSensorAndSwitchEditSendTheirRecordAndDeleteThem() throws Exception {
		CardState sensor = new CardState(alarmRecord("Porch PIR", 4, 0x44), 0);
		IPCSettingECOAlarmEdit a = Robolectric.buildActivity(IPCSettingECOAlarmEdit.class,
				new Intent().putExtra("intent_smartdevice_object", sensor)).setup().get();
		EditText aName = a.findViewById(R.id.et_alarm_name);
		assertEquals("Porch PIR", aName.getText().toString());
		aName.setText(" ");
		a.findViewById(R.id.yc_btn_save).performClick();
		assertNull(sent(205));
		aName.setText("Porch");
		a.findViewById(R.id.yc_btn_save).performClick();
		CardState saved = new CardState(sent(205), 0);
		assertEquals("Porch", saved.getName());
		assertEquals(4, saved.getMode());
		closed(a);
		IPCSettingECOAlarmEdit aDel = Robolectric.buildActivity(IPCSettingECOAlarmEdit.class,
				new Intent().putExtra("intent_smartdevice_object", sensor)).setup().get();
		aDel.findViewById(R.id.yc_btn_del).performClick();
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertArrayEquals(CodeFrameBuilder.frameWithCode(4), sent(214));
		closed(aDel);

		CardRecord2 plug = new CardRecord2(serial(switchRecord("Porch plug", 6, 0x45), 0x7101), 0, false);
		IPCSettingECOSwitchEdit s = Robolectric.buildActivity(IPCSettingECOSwitchEdit.class,
				new Intent().putExtra("intent_smartdevice_object", plug)).setup().get();
		EditText sName = s.findViewById(R.id.sw_text);
		sName.setText("");
		s.findViewById(R.id.yc_btn_save).performClick();
		assertEquals("Porch plug", sName.getText().toString());
		assertNull(sent(136));
		sName.setText("Porch light");
		s.findViewById(R.id.yc_btn_save).performClick();
		CardRecord2 sSaved = new CardRecord2(sent(136), 0, false);
		assertEquals("Porch light", sSaved.getLabel());
		assertEquals(0x7101, sSaved.getSerial());
		closed(s);
		IPCSettingECOSwitchEdit sDel = Robolectric.buildActivity(IPCSettingECOSwitchEdit.class,
				new Intent().putExtra("intent_smartdevice_object", plug)).setup().get();
		sDel.findViewById(R.id.yc_btn_del).performClick();
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertArrayEquals(le8(0x7101), sent(134));
		closed(sDel);
	}

	@Test
	public void feederTimersSendTheChangedSlotsAndTheFeederIsDeleted() throws Exception {
		session.playbackChannels.add(new CardRecord2(serial(switchRecord("Feeder", 19, 0x46), 0x6101), 0, false));
		Intent open = new Intent().putExtra("intent_device_id", 0x6101);
		IPCSettingFeederTimerEdit f = Robolectric.buildActivity(IPCSettingFeederTimerEdit.class, open).setup().get();
		ListView timers = f.findViewById(R.id.timer_items);
		assertEquals(4, timers.getAdapter().getCount());
		// Slot 1 switched on; slot 2 set to 07:30 and to the third quantity (shown as 3).
		timers.getAdapter().getView(0, null, timers).findViewById(R.id.item_enable).performClick();
		View slot2 = timers.getAdapter().getView(1, null, timers);
		slot2.findViewById(R.id.tv_timectrl).performClick();
		List<NumberPicker> hm = wheels();
		hm.get(0).setValue(7);
		hm.get(1).setValue(30);
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		slot2.findViewById(R.id.item_quantity).performClick();
		wheels().get(0).setValue(2);
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("3", ((TextView) timers.getAdapter().getView(1, null, timers).findViewById(R.id.item_quantity)).getText().toString());
		f.findViewById(R.id.tv_btn_save).performClick();
		ConfigRecord c = new ConfigRecord();
		c.seqNo = 0x6101; c.typeA = 3; c.typeB = 5;
		c.setPayload(new byte[] { 1, 0, 0, 0, 1 });
		assertArrayEquals(c.toBytes(), sent(272));
		c.setPayload(new byte[] { 2, 7, 30, 2, 0 });
		assertArrayEquals(c.toBytes(), sent(272));
		closed(f);

		IPCSettingFeederTimerEdit d = Robolectric.buildActivity(IPCSettingFeederTimerEdit.class, open).setup().get();
		d.findViewById(R.id.btn_del_feeder).performClick();
		assertArrayEquals(le8(0x6101), sent(134));
		closed(d);
	}
}
