package net.zalvelix.plus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.p2p.pppp_api.PPCS_APIs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import protocol.ArrayRecord;
import protocol.CardRecord2;
import protocol.CommandMessage;
import protocol.LabelRecord;

/** Rooms, scene schedules, voice commands, reminders, voice-host sub-devices, lock PINs, defense modes and the power meter of a hub, through the device link. */
@RunWith(RobolectricTestRunner.class)
public class HubAutomationTest {
	private static int run = 0;
	private String UID;
	private DeviceSession session;
	private int handle;

	@Before
	public void signIn() throws Exception {
		// A new device id for each test: the stand-in keeps the newest handle per id.
		UID = String.format("HUBA-%06d-ABCDE", 1100 + ++run);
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
		// The hubs set these when they open; the settings screens vibrate on each button.
		ActivityMain.vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		ActivityLiveView_v3.vibrator = ActivityMain.vibrator;
	}

	@After
	public void signOut() {
		wiflyhome.packageType = Integer.getInteger("zalvelix.package", 0);
		ActivityLiveView_v3.currentDevice2 = null;
		ActivityMain.devices.clear();
		IPCSettingArea.deviceList.clear();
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

	/** Plays a device reply and lets the screen handle it on the main looper. */
	private void reply(int type, byte[] payload) throws Exception {
		PPCS_APIs.deviceQueue(handle, 2, DeviceSessionTest.reply(type, payload));
		for (int i = 0; i < 20; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static AlertDialog latestDialog() {
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Presses a dialog button and lets its work run. */
	private static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String message(AlertDialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	private static int le32(byte[] b, int off) {
		return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
	}

	private static String text(byte[] b, int off, int len) {
		int n = 0;
		while (n < len && b[off + n] != 0) n++;
		return new String(b, off, n);
	}

	private static void pickers(View v, List<NumberPicker> out) {
		if (v instanceof NumberPicker) out.add((NumberPicker) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) pickers(((ViewGroup) v).getChildAt(i), out);
	}

	/** Opens the time dialog behind the time text, sets hh:mm on its wheels and confirms. */
	static void pickTime(Activity a, int hour, int minute) {
		a.findViewById(R.id.txt_timectrl).performClick();
		AlertDialog d = latestDialog();
		List<NumberPicker> wheels = new ArrayList<>();
		pickers(d.getWindow().getDecorView(), wheels);
		wheels.get(wheels.size() - 2).setValue(hour);
		wheels.get(wheels.size() - 1).setValue(minute);
		press(d, DialogInterface.BUTTON_NEGATIVE);
	}

	/** A hub device record as the device lists it: serial, 32-byte label, room index. */
	private static CardRecord2 card(int serial, String label, int room) {
		byte[] b = new byte[400];
		b[0] = (byte) serial; b[1] = (byte) (serial >> 8);
		System.arraycopy(label.getBytes(), 0, b, 4, label.length());
		b[36] = (byte) room;
		return new CardRecord2(b, 0, false);
	}

	private static LabelRecord room(int id, String name) {
		LabelRecord r = new LabelRecord();
		r.setIndex(id);
		r.setLabel(name);
		return r;
	}

	/**
	 * Type 1 from the start to Settings on a device id of its own (the test then talks to that
	 * device), with the screens started on the way drained.
	 */
	private IPCSettings typeOneSettings(String hub) throws Exception {
		String uid = UID.replace("HUBA", hub);
		IPCSettings settings = StartTest.typeOneSettings(uid, "secret");
		session = ActivityLiveView_v3.currentDevice2;
		handle = PPCS_APIs.deviceHandle(uid, 3000);
		while (shadowOf(settings).getNextStartedActivity() != null) { }
		return settings;
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void roomAddedRenamedDeviceAssignedAndRoomDeleted() throws Exception {
		// The type 1 start reaches IPCSettings, whose area row lists the rooms: the device answers
		// the list request (116) with its rooms (113) and devices (117).
		IPCSettings settings = typeOneSettings("HUB1");
		PanelsTest.dragAndTap(settings.findViewById(R.id.ll_area_item));
		IPCSettingArea areas = Robolectric.buildActivity(IPCSettingArea.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		assertNotNull(sent(116));
		byte[] rooms = new byte[8 + 36]; // count, then index and 24-byte name
		rooms[0] = 1;
		rooms[8] = 3;
		System.arraycopy("Den".getBytes(), 0, rooms, 12, 3);
		reply(113, rooms);
		byte[] devices = new byte[8 + 400]; // count, then serial and 32-byte label
		devices[0] = 1;
		devices[8] = 0x21;
		System.arraycopy("Lamp".getBytes(), 0, devices, 12, 4);
		reply(117, devices);
		ListView list = areas.findViewById(R.id.area_item);
		assertEquals(1, list.getAdapter().getCount());

		// The add row opens the add screen: the typed name goes out as 120, the reply stores the room.
		((ListView) areas.findViewById(R.id.area_add_item)).performItemClick(null, 0, 0);
		IPCSettingAreaAdd a = Robolectric.buildActivity(IPCSettingAreaAdd.class, shadowOf(areas).getNextStartedActivity()).setup().get();
		((EditText) a.findViewById(R.id.room_name)).setText("Kitchen");
		a.findViewById(R.id.btn_add_confirm).performClick();
		press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);

		byte[] req = sent(120);
		assertNotNull(req);
		assertEquals(40, req.length);
		assertEquals("Kitchen", text(req, 4, 24));

		byte[] rep = new byte[40];
		rep[0] = 5;
		System.arraycopy("Kitchen".getBytes(), 0, rep, 4, 7);
		reply(121, rep);
		assertEquals(2, session.taskList.size());
		assertEquals(5, session.taskList.get(1).getIndex());
		assertEquals("Kitchen", session.taskList.get(1).getLabel());
		assertEquals(5, shadowOf(a).getResultIntent().getIntExtra("intent_room_id", -1));

		// A room's row opens the edit screen for that room: rename (124), assign a sensor and a device (270), delete (122).
		reply(202, HubDevicesTest.alarmList(HubDevicesTest.alarmRecord("Door", 4, 0x10)));
		PanelsTest.tap(list.getChildAt(0));
		IPCSettingAreaEdit e = Robolectric.buildActivity(IPCSettingAreaEdit.class, shadowOf(areas).getNextStartedActivity()).setup().get();
		EditText name = e.findViewById(R.id.id_area_name);
		assertEquals("Den", name.getText().toString());

		name.setText("  ");
		e.findViewById(R.id.tv_btn_save).performClick();
		assertNull(sent(124));

		name.setText("Study");
		e.findViewById(R.id.tv_btn_save).performClick();
		press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
		byte[] rename = sent(124);
		assertNotNull(rename);
		assertEquals(3, le32(rename, 0));
		assertEquals("Study", text(rename, 4, 24));
		assertEquals("Study", session.taskList.get(0).getLabel());

		// The one sensor's row shows whole in its 50 dp, its list unscrolled: its name and member box.
		assertTrue(PanelsTest.dragOnScreen(e.findViewById(R.id.ll_alarm_item)));
		View sensor = ((ListView) e.findViewById(R.id.alarm_item)).getChildAt(0);
		Rect seen = new Rect();
		for (int id : new int[] { R.id.item_name, R.id.item_check_disarm }) {
			assertTrue(sensor.findViewById(id).getGlobalVisibleRect(seen));
			assertEquals(sensor.findViewById(id).getHeight(), seen.height());
		}
		PanelsTest.tap(sensor.findViewById(R.id.item_check_disarm));
		press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
		byte[] zone = sent(270);
		assertEquals(1, zone[0]);
		assertEquals(4, le32(zone, 4));
		assertEquals(3, le32(zone, 8));

		CheckBox member = ((ListView) e.findViewById(R.id.device_item)).getChildAt(0).findViewById(R.id.item_check_disarm);
		assertTrue(!member.isChecked());
		PanelsTest.dragAndTap(member);
		press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
		byte[] assign = sent(270);
		assertNotNull(assign);
		assertEquals(0, assign[0]);
		assertEquals(0x21, le32(assign, 4));
		assertEquals(3, le32(assign, 8));

		e.findViewById(R.id.tv_btn_del).performClick();
		press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
		byte[] del = sent(122);
		assertNotNull(del);
		assertEquals(3, le32(del, 0));
		assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
		assertEquals(3, shadowOf(e).getResultIntent().getIntExtra("intent_room_id", -1));
		assertTrue(e.isFinishing());
	}

	/**
	 * On a phone the settings, scene timer and room screens scroll, so a finger drags each
	 * control below the screen onto it and taps it there: type 1's scene mode and remote rows, a
	 * weekly timer's day and Save, each row of a room's three sensors and the Save of a room
	 * that lists twelve devices.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void settingsTimerAndRoomControlsAreDraggedOntoAPhoneScreenAndTapped() throws Exception {
		IPCSettings settings = typeOneSettings("HUB2");
		View mode = settings.findViewById(R.id.text_sensor_mode);
		PanelsTest.dragAndTap(mode);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		ListView smart = settings.findViewById(R.id.smt_setting_item);
		PanelsTest.dragAndTap(smart.getChildAt(1));
		assertEquals(IPCSettingRemoteCtrl.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		CommandMessage scene = new CommandMessage();
		scene.setId(4);
		session.groupInfos.add(scene);
		Intent in = new Intent().putExtra("intent_scene_index", 4);
		IPCSettingSceneTimerEdit timer = Robolectric.buildActivity(IPCSettingSceneTimerEdit.class, in).setup().get();
		for (int id : new int[] { R.id.btn_sch3, R.id.chkbox6, R.id.tv_btn_save }) {
			PanelsTest.dragAndTap(timer.findViewById(id));
		}
		assertEquals(1 << 6, sent(164)[10]);

		session.taskList.add(room(3, "Den"));
		for (int i = 0; i < 12; i++) IPCSettingArea.deviceList.add(card(0x21 + i, "Lamp " + i, 0));
		reply(202, HubDevicesTest.alarmList(HubDevicesTest.alarmRecord("Door", 1, 0x10),
				HubDevicesTest.alarmRecord("Hall", 2, 0x20), HubDevicesTest.alarmRecord("Porch", 3, 0x30)));
		IPCSettingAreaEdit e = Robolectric.buildActivity(IPCSettingAreaEdit.class, new Intent().putExtra("intent_room_id", 3)).setup().get();
		// Three sensors: a drag inside their 140 dp list brings each row whole onto the screen.
		ListView sensors = e.findViewById(R.id.alarm_item);
		for (int i = 0; i < 3; i++) assertTrue(PanelsTest.dragOnScreen(sensors.getChildAt(i - sensors.getFirstVisiblePosition())));
		((EditText) e.findViewById(R.id.id_area_name)).setText("Study");
		View save = e.findViewById(R.id.tv_btn_save);
		PanelsTest.dragAndTap(save);
		press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Study", text(sent(124), 4, 24));
	}

	@Test
	public void roomWithAnEmptyOrTakenNameIsNotSent() throws Exception {
		session.taskList.add(room(2, "Hall"));
		IPCSettingAreaAdd a = Robolectric.buildActivity(IPCSettingAreaAdd.class).setup().get();
		a.findViewById(R.id.btn_add_confirm).performClick();
		assertEquals(a.getString(R.string.fsk_room_name_empty), message(latestDialog()));
		((EditText) a.findViewById(R.id.room_name)).setText("Hall");
		a.findViewById(R.id.btn_add_confirm).performClick();
		assertEquals(a.getString(R.string.fsk_room_name_duplicate), message(latestDialog()));
		assertNull(sent(120));
	}

	@Test
	public void sceneWeeklyScheduleSentAsSecondsOfDayWithTheWeekdayMask() throws Exception {
		CommandMessage scene = new CommandMessage();
		scene.setId(4);
		scene.setName("Evening");
		session.groupInfos.add(scene);
		Intent in = new Intent().putExtra("intent_scene_index", 4);
		IPCSettingSceneTimerEdit a = Robolectric.buildActivity(IPCSettingSceneTimerEdit.class, in).setup().get();
		((RadioButton) a.findViewById(R.id.btn_sch3)).setChecked(true);
		((CheckBox) a.findViewById(R.id.chkbox1)).setChecked(true);
		((CheckBox) a.findViewById(R.id.chkbox5)).setChecked(true);
		pickTime(a, 7, 45);
		assertEquals("07:45", ((TextView) a.findViewById(R.id.txt_timectrl)).getText().toString());
		a.findViewById(R.id.tv_btn_save).performClick();

		byte[] p = sent(164);
		assertNotNull(p);
		assertEquals(48, p.length);
		assertEquals(2, le32(p, 0));
		assertEquals(4, le32(p, 4));
		assertEquals(1, p[9]);                      // category: daily/weekly
		assertEquals((1 << 1) | (1 << 5), p[10]);   // the weekday mask
		assertEquals(7 * 3600 + 45 * 60, le32(p, 12));
	}

	@Test
	public void sceneScheduleTurnedOffClearsTheSchedule() throws Exception {
		CommandMessage scene = new CommandMessage();
		scene.setId(6);
		scene.setCategory((byte) 1);
		scene.setKind((byte) 0x7F);
		scene.setTimestamp(3600);
		session.groupInfos.add(scene);
		Intent in = new Intent().putExtra("intent_scene_index", 6);
		IPCSettingSceneTimerEdit a = Robolectric.buildActivity(IPCSettingSceneTimerEdit.class, in).setup().get();
		assertTrue(((RadioButton) a.findViewById(R.id.btn_sch3)).isChecked());
		assertEquals("01:00", ((TextView) a.findViewById(R.id.txt_timectrl)).getText().toString());
		((RadioButton) a.findViewById(R.id.btn_sch1)).setChecked(true);
		a.findViewById(R.id.tv_btn_save).performClick();

		byte[] p = sent(164);
		assertNotNull(p);
		assertEquals(6, le32(p, 4));
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 }, java.util.Arrays.copyOfRange(p, 8, 16));
	}

	/** Hub settings, its scene list, then the editor of scene row 4 (scene id 0). */
	private IPCSettingSceneEdit openSceneRow4(String hub) throws Exception {
		IPCSettings settings = typeOneSettings(hub);
		ListView sceneRow = settings.findViewById(R.id.scene_setting_item);
		PanelsTest.dragAndTap(sceneRow.getChildAt(0));
		IPCSettingScene scenes = Robolectric.buildActivity(IPCSettingScene.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		View row4 = ((ListView) scenes.findViewById(R.id.scene_items)).getChildAt(4);
		PanelsTest.dragAndTap(row4);
		return Robolectric.buildActivity(IPCSettingSceneEdit.class,
				shadowOf(scenes).getNextStartedActivity()).setup().get();
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void sceneActionSetOnTheListedDeviceIsSavedAsItsRecord() throws Exception {
		IPCSettingSceneEdit a = openSceneRow4("HUB3");
		assertArrayEquals(new byte[] { 2, 0, 0, 0, 0, 0, 0, 0 }, sent(158));   // row 4 is scene id 0
		assertArrayEquals(new byte[4], sent(116));

		byte[] rep = new byte[8 + 3 * 76];             // three 76-byte device records: serial, label, type at 44
		rep[0] = 3;
		for (int i = 0; i < 3; i++) {
			rep[8 + 76 * i] = (byte) (0x71 + i);
			System.arraycopy(("Fan" + i).getBytes(), 0, rep, 8 + 76 * i + 4, 4);
			rep[8 + 76 * i + 44] = 6;
		}
		reply(117, rep);
		ListView devices = a.findViewById(R.id.sc_dev_action_item);
		assertEquals(3, devices.getAdapter().getCount());
		PanelsTest.dragAndTap(devices.getChildAt(1 - devices.getFirstVisiblePosition()).findViewById(R.id.btnOff));
		PanelsTest.dragAndTap(devices.getChildAt(2 - devices.getFirstVisiblePosition()).findViewById(R.id.btnOn));
		int command = IPCSettingScene.sceneSetFlags[0] == 0 ? 172 : 174;   // a scene set before is sent as 174
		PanelsTest.dragAndTap(a.findViewById(R.id.tv_btn_save));

		byte[] p = sent(command);
		assertNotNull(p);
		assertEquals(56 + 3 * 76, p.length);
		assertEquals(3, le32(p, 0));
		assertEquals(0, le32(p, 12));                  // the scene command: id 0, no schedule
		assertEquals(2, p[17]);
		assertEquals("Home", text(p, 24, 28));
		assertEquals(0x72, le32(p, 56));               // the devices with an action, in list order
		assertEquals(6, le16(p, 64));
		assertEquals(1, p[66]);
		assertEquals(2, p[88]);                        // off
		assertEquals(0x73, le32(p, 132));
		assertEquals(1, p[164]);                       // on
		assertArrayEquals(new byte[76], java.util.Arrays.copyOfRange(p, 208, 284));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void sceneIntervalScheduleSentWithThePickedTimeOfDay() throws Exception {
		IPCSettingSceneEdit a = openSceneRow4("HUB4");
		byte[] rep = new byte[8 + 76];                 // one device record
		rep[0] = 1;
		rep[8] = 0x71;
		rep[8 + 44] = 6;
		reply(117, rep);
		PanelsTest.dragAndTap(a.findViewById(R.id.btn_sch3));
		pickTime(a, 6, 30);
		int command = IPCSettingScene.sceneSetFlags[0] == 0 ? 172 : 174;
		PanelsTest.dragAndTap(a.findViewById(R.id.tv_btn_save));

		byte[] p = sent(command);
		assertNotNull(p);
		assertEquals(1, p[17]);                        // the scene command's category: interval
		assertEquals(6 * 3600 + 30 * 60, le32(p, 20)); // its time: the picked time as seconds of the day
	}

	@Test
	public void reminderOnceLeavesTheWeekdaysOut() throws Exception {
		IPCSettingScheduleAdd a = Robolectric.buildActivity(IPCSettingScheduleAdd.class).setup().get();
		((EditText) a.findViewById(R.id.et_name)).setText("Drops");
		((CheckBox) a.findViewById(R.id.chkbox2)).setChecked(true);
		pickTime(a, 21, 5);
		assertEquals("21:5", ((TextView) a.findViewById(R.id.txt_timectrl)).getText().toString());
		a.findViewById(R.id.btn_save).performClick();

		byte[] p = sent(403);
		assertNotNull(p);
		assertEquals("Drops", text(p, 0, 32));
		assertEquals(0, p[32]);                     // a fixed-name reminder is sent as type 0
		assertEquals(0, p[34]);
		assertEquals(0, p[35]);
		assertEquals(21 * 3600 + 5 * 60, le32(p, 36));
	}

	private static int le16(byte[] b, int off) {
		return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
	}

	/** A voice card as the voice panel lists it (pollChannels), with an empty binding list for one command. */
	private CardRecord2 voiceCard(int serial, int command) {
		CardRecord2 voice = card(serial, "Voice", 0);
		voice.slots.put(command, new ArrayList<ArrayRecord>());
		session.pollChannels.add(voice);
		return voice;
	}

	/** The voice command editor last opened by openVoiceCommand. */
	private ActivityController<IPCSettingVoiceEdit4> voiceScreen;

	/** Opens the voice command editor as the voice panel's setting icon does and picks a command row. */
	private IPCSettingVoiceEdit4 openVoiceCommand(int serial, int row) {
		Intent in = new Intent().putExtra("intent_device_id", serial);
		voiceScreen = Robolectric.buildActivity(IPCSettingVoiceEdit4.class, in).setup();
		IPCSettingVoiceEdit4 a = voiceScreen.get();
		ListView cmds = a.findViewById(R.id.voice_item);
		cmds.getAdapter().getView(row, null, cmds).findViewById(R.id.tv_name).performClick();
		return a;
	}

	/** Ticks the enable box of a row of the target list. */
	private static void enableTarget(Activity a, int row) {
		ListView targets = a.findViewById(R.id.cmd_item);
		targets.getAdapter().getView(row, null, targets).findViewById(R.id.cb_enable).performClick();
	}

	@Test
	public void regionDevicesJoinFirstAndASilentOneIsAskedAboutBeforeTheCommandIsSaved() throws Exception {
		voiceCard(0x33, 13);
		CardRecord2 silent = card(0x51, "Gate", 0), answering = card(0x52, "Garage", 0);
		for (CardRecord2 c : new CardRecord2[] { silent, answering }) {
			c.setCardType((byte) 8);
			c.setSequence((byte) 8);
			session.queryChannels.add(c);
		}
		IPCSettingVoiceEdit4 a = openVoiceCommand(0x33, 13);
		enableTarget(a, 0);
		enableTarget(a, 1);
		a.findViewById(R.id.id_btn_save).performClick();
		press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
		AlertDialog warn = latestDialog();
		assertEquals(a.getString(R.string.txt_region_long_time_warning), message(warn));
		press(warn, DialogInterface.BUTTON_NEGATIVE);

		byte[] join = sent(410);
		assertNotNull(join);
		assertEquals(0x51, le32(join, 0));
		assertEquals(0x33, le16(join, 4));
		assertEquals(13, le16(join, 6));
		assertEquals(1, join[8]);
		assertEquals(2, join[9]);                   // an unset region value is sent as 2
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		AlertDialog timedOut = latestDialog();
		assertEquals("Gate" + a.getString(R.string.txt_region_join_timeouted_continue), message(timedOut));
		press(timedOut, DialogInterface.BUTTON_NEGATIVE);

		join = sent(410);
		assertNotNull(join);
		assertEquals(0x52, le32(join, 0));
		reply(411, join);                           // joined: the device echoes the request, flag 0
		AlertDialog save = latestDialog();
		assertEquals(a.getString(R.string.txt_region_timeouted_failed), message(save));
		press(save, DialogInterface.BUTTON_NEGATIVE);
		byte[] p = sent(317);
		assertNotNull(p);
		assertEquals(36, p.length);
		assertEquals(2, le16(p, 2));
		assertEquals(0x51, le16(p, 14));
		assertEquals(2, p[16]);
		assertEquals(0x52, le16(p, 26));
	}

	@Test
	public void regionJoinLeftWaitingWhenTheScreenClosesShowsNoTimeOutLater() throws Exception {
		voiceCard(0x36, 13);
		CardRecord2 silent = card(0x53, "Gate", 0);
		silent.setCardType((byte) 8);
		silent.setSequence((byte) 8);
		session.queryChannels.add(silent);
		IPCSettingVoiceEdit4 a = openVoiceCommand(0x36, 13);
		enableTarget(a, 0);
		a.findViewById(R.id.id_btn_save).performClick();
		press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
		press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertNotNull(sent(410));

		android.app.Dialog shown = latestDialog();
		voiceScreen.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertSame("no time-out dialog once the screen is gone", shown, ShadowDialog.getLatestDialog());
	}

	@Test
	public void sceneGroupNamesFromTheDeviceShowOnTheRowsOfTheirCodes() throws Exception {
		voiceCard(0x37, 15);
		CommandMessage lounge = new CommandMessage(), study = new CommandMessage();
		lounge.setId(0);
		lounge.setName("Lounge");
		study.setId(1);
		study.setName("Study");
		session.groupInfos.add(lounge);
		session.groupInfos.add(study);
		IPCSettingVoiceEdit4 a = openVoiceCommand(0x37, 15);
		ListView targets = a.findViewById(R.id.cmd_item);
		// Row 4 carries code 0 and row 8 code 1.
		assertEquals("Lounge", ((TextView) targets.getAdapter().getView(4, null, targets).findViewById(R.id.tv_name)).getText().toString());
		assertEquals("Study", ((TextView) targets.getAdapter().getView(8, null, targets).findViewById(R.id.tv_name)).getText().toString());
	}

	@Test
	public void voiceCardRenamedButNotWithAnEmptyNameThenDeleted() throws Exception {
		CardRecord2 voice = card(0x35, "Voice", 0);
		session.pollChannels.add(voice);
		Intent in = new Intent().putExtra("intent_device_id", 0x35);
		IPCSettingVoiceRecogEdit a = Robolectric.buildActivity(IPCSettingVoiceRecogEdit.class, in).setup().get();
		EditText name = a.findViewById(R.id.device_name_edit);
		assertEquals("Voice", name.getText().toString());
		name.setText(" ");
		a.findViewById(R.id.yc_btn_save).performClick();
		assertEquals(a.getString(R.string.dev_name_cannot_be_null), shadowOf(latestDialog()).getTitle().toString());
		assertEquals("Voice", name.getText().toString());

		name.setText("Hall voice");
		a.findViewById(R.id.yc_btn_save).performClick();
		byte[] rename = sent(136);
		assertNotNull(rename);
		assertEquals(0x35, le32(rename, 0));
		assertEquals("Hall voice", text(rename, 4, 32));

		IPCSettingVoiceRecogEdit b = Robolectric.buildActivity(IPCSettingVoiceRecogEdit.class, in).setup().get();
		b.findViewById(R.id.yc_btn_del).performClick();
		byte[] del = sent(134);
		assertNotNull(del);
		assertArrayEquals(new byte[] { 0x35, 0, 0, 0, 0, 0, 0, 0 }, del);
		for (int i = 0; i < 40 && !b.isFinishing(); i++) Thread.sleep(25);
		assertTrue(b.isFinishing());
		assertEquals(1, shadowOf(b).getResultCode());
		assertEquals("delete", shadowOf(b).getResultIntent().getStringExtra("action"));
	}

	@Test
	public void subDeviceAddedToAVoiceHostOnceAndTheHostStoresIt() throws Exception {
		CardRecord2 host = card(0x61, "IR host", 0);
		session.pushChannels.add(host);
		Intent in = new Intent().putExtra("intent_device_id", 0x61);
		VocHostNewDevice a = Robolectric.buildActivity(VocHostNewDevice.class, in).setup().get();
		a.findViewById(R.id.btn_add).performClick();
		assertEquals(a.getString(R.string.txt_voc_dev_add_step1), message(latestDialog()));

		ListView types = a.findViewById(R.id.obj_item);
		types.getAdapter().getView(1, null, types).findViewById(R.id.tv_name).performClick();
		a.findViewById(R.id.btn_add).performClick();
		AlertDialog confirm = latestDialog();
		assertTrue(message(confirm).endsWith("AC?"));
		press(confirm, DialogInterface.BUTTON_NEGATIVE);
		byte[] p = sent(386);
		assertNotNull(p);
		assertEquals(12, p.length);
		assertEquals(0x61, le32(p, 0));
		assertEquals(0xC8, le16(p, 4));             // the air conditioner's type code

		byte[] rep = java.util.Arrays.copyOf(p, 12);
		reply(388, rep);
		assertEquals(a.getString(R.string.Store_Success), message(latestDialog()));
		a.findViewById(R.id.btn_add).performClick();
		assertEquals(a.getString(R.string.txt_voc_dev_duplicated), message(latestDialog()));
		assertNull(sent(386));
	}

	@Test
	public void powerMeterReadingShownFromTheDeviceReply() throws Exception {
		Intent in = new Intent().putExtra("index", 0);
		ActivityController<ActZePwr> screen = Robolectric.buildActivity(ActZePwr.class, in).setup();
		ActZePwr a = screen.get();
		byte[] req = sent(8209);
		assertNotNull(req);
		assertArrayEquals(new byte[8], req);

		String meter = "5A3C" + "01F4" + "1388" + "5F" + "000186A0" + "0001ADB0" + "00000F4240";
		reply(8209, ("Kitchen##" + meter + "&&Garage##" + meter).getBytes());
		Spinner meters = a.findViewById(R.id.spinner1);
		assertEquals(2, meters.getCount());
		assertEquals("Kitchen", meters.getSelectedItem());
		assertEquals("231.00V", ((TextView) a.findViewById(R.id.zVoltage)).getText().toString());
		assertEquals("5.00A", ((TextView) a.findViewById(R.id.zCurr)).getText().toString());
		assertEquals("50.00Hz", ((TextView) a.findViewById(R.id.zFreq)).getText().toString());
		assertEquals("0.95", ((TextView) a.findViewById(R.id.zPwrFact)).getText().toString());
		assertEquals("1000.00W", ((TextView) a.findViewById(R.id.zActPwr)).getText().toString());
		assertEquals("1100.00VA", ((TextView) a.findViewById(R.id.zAppPwr)).getText().toString());
		assertEquals("1000.000KW", ((TextView) a.findViewById(R.id.zMainEng)).getText().toString());

		// Once the screen is closed, a later reply no longer reaches it.
		screen.pause().stop().destroy();
		reply(8209, ("Kitchen##" + meter + "&&Garage").getBytes());   // Garage listed without a reading
		assertEquals("231.00V", ((TextView) a.findViewById(R.id.zVoltage)).getText().toString());
	}

	@Test
	public void pinAddedOnTheFingerprintLockForItsZoneAndListedFromTheReply() throws Exception {
		Intent in = new Intent().putExtra("zone_id", 3);
		ActivityFPRTLockUserPin a = Robolectric.buildActivity(ActivityFPRTLockUserPin.class, in).setup().get();
		assertArrayEquals(new byte[] { 3, 0, 0, 0, 0, 0, 0, 0 }, sent(305));
		byte[] list = new byte[16];
		list[4] = 3;                                // no PINs yet for zone 3
		reply(306, list);

		a.findViewById(R.id.tv_add).performClick();
		assertEquals(a.getString(R.string.txt_pin_empty), message(latestDialog()));
		((EditText) a.findViewById(R.id.et_pin)).setText("2580");
		a.findViewById(R.id.chk_permanent).performClick();
		a.findViewById(R.id.tv_add).performClick();
		press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
		byte[] p = sent(303);
		assertNotNull(p);
		assertEquals(44, p.length);
		assertEquals(3, le32(p, 0));                // the zone
		assertEquals(0, le32(p, 4));                // permanent: from 0 ...
		assertEquals(-1, le32(p, 8));               // ... with no end
		assertEquals(1, p[16]);
		assertEquals(1, p[20]);                     // an add
		assertEquals("2580", text(p, 28, 16));

		reply(304, p);                              // the device echoes the record: added
		assertEquals(a.getString(R.string.txt_add_user_pin_ok), message(latestDialog()));
		assertEquals(1, ((ListView) a.findViewById(R.id.pin_list)).getAdapter().getCount());
		a.findViewById(R.id.tv_add).performClick();
		assertEquals(a.getString(R.string.txt_pin_number_warning), message(latestDialog()));
		assertNull(sent(303));
	}

	/** A zone record of the device's alarm settings reply (108 bytes after a 12-byte header): name and mode (its number). */
	private static void zone(byte[] b, int i, String name, int mode) {
		int off = 12 + 108 * i;
		System.arraycopy(name.getBytes(), 0, b, off, name.length());
		b[off + 32] = (byte) mode;
	}

	@Test
	public void defenseModeSetFromTheZonesTheDeviceListsAndSaved() throws Exception {
		IPCSettingSceneDefense modes = Robolectric.buildActivity(IPCSettingSceneDefense.class).setup().get();
		ListView items = modes.findViewById(R.id.scene_items);
		items.performItemClick(null, 0, 0);
		Intent next = shadowOf(modes).getNextStartedActivity();
		assertEquals(IPCSettingDefenseSceneEdit.class.getName(), next.getComponent().getClassName());
		IPCSettingDefenseSceneEdit a = Robolectric.buildActivity(IPCSettingDefenseSceneEdit.class, next).setup().get();
		assertArrayEquals(new byte[] { 1, 0, 0, 0 }, sent(201));

		byte[] rep = new byte[12 + 2 * 108];
		rep[0] = 2;
		zone(rep, 0, "Door", 3);
		zone(rep, 1, "Window", 5);
		reply(202, rep);
		ListView zones = a.findViewById(R.id.defense_item);
		assertEquals(2, zones.getAdapter().getCount());
		View row = zones.getAdapter().getView(1, null, zones);
		assertEquals("Window", ((TextView) row.findViewById(R.id.item_name)).getText().toString());
		CheckBox armed = row.findViewById(R.id.item_check);
		assertTrue(!armed.isChecked());
		armed.performClick();
		a.findViewById(R.id.tv_btn_save).performClick();

		byte[] p = sent(262);
		assertNotNull(p);
		assertEquals(100, p.length);                // one flag per zone number
		assertEquals(1, p[5]);
		assertEquals(0, p[3]);
	}
}
