package net.zalvelix.plus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.p2p.pppp_api.PPCS_APIs;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import protocol.CardRecord2;

/** The screens of the older versions: the smart-home hub and its tabs, rooms, an older editor. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {
	private static int run = 0;
	private DeviceSession session;
	private int handle;

	@Before
	public void signIn() throws Exception {
		String uid = String.format("OLDS-%06d-ABCDE", 700 + ++run);
		session = new DeviceSession(RuntimeEnvironment.getApplication());
		session.deviceUid = uid;
		session.password = "secret";
		session.syncUid();
		session.connect(0);
		handle = PPCS_APIs.deviceHandle(uid, 3000);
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

	private void reply(int type, byte[] payload) throws Exception {
		PPCS_APIs.deviceQueue(handle, 2, DeviceSessionTest.reply(type, payload));
		for (int i = 0; i < 20; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * The hub asks for its devices (116); the reply (117) lists a TV, whose tab opens with the
	 * TV's id, and its power key sends the IR command 155 for that id. The door, curtain, set-top
	 * box and DVD tabs, opened with the same extras, send their devices' commands.
	 */
	@Test
	public void hubListsItsDevicesAndItsTabsSendTheirCommands() throws Exception {
		ActivitySmartHome.deviceList.clear();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySmartHome.class).putExtra("index", 0).putExtra("section_id", 2);
		ActivitySmartHome hub = Robolectric.buildActivity(ActivitySmartHome.class, intent).setup().get();
		assertArrayEquals(new byte[4], sent(116));
		// The hub's RFID (4113): its section's address is the RFID plus the section id, 0x12.
		reply(4113, "10&&".getBytes());

		// Header: count 1, format 0 (76-byte records); one record: id 0x1234, type 0 (TV).
		byte[] list = new byte[8 + 76];
		list[0] = 1;
		list[8] = 0x34; list[9] = 0x12;
		reply(117, list);
		// Robolectric's TabHost keeps the tabs' specs and starts no tab activity: the test starts
		// the TV tab from its spec's intent, as the tab host would.
		TabHost tabs = hub.findViewById(android.R.id.tabhost);
		TabHost.TabSpec tvTab = shadowOf(tabs).getSpecByTag(hub.getString(R.string.func_tv));
		assertNotNull(tvTab);
		Intent tvIntent = shadowOf(tvTab).getContentAsIntent();
		assertEquals(ActTVControl_v3.class.getName(), tvIntent.getComponent().getClassName());
		assertEquals(0x1234, tvIntent.getIntExtra("devID", -1));
		Activity tv = Robolectric.buildActivity(ActTVControl_v3.class, tvIntent).setup().get();
		tv.findViewById(R.id.power).performClick();
		byte[] key = sent(155);
		assertNotNull(key);
		assertEquals(0x34, key[0]);
		assertEquals(0x12, key[1]);
		assertEquals(5, key[4]);
		// Volume up sends key code 4 twice after the id.
		tv.findViewById(R.id.tv_vol_up).performClick();
		key = sent(155);
		assertEquals(24, key.length);
		assertEquals(4, key[4]);
		assertEquals(4, key[8]);

		// Door and curtain: the section's devices are asked for (0x1012) and listed; a row's
		// toggle switches that device (0x1123: section, row, 64 name bytes, state).
		for (Class<? extends ListActivity> cls : Arrays.asList(ActListDoor.class, ActListCurtain.class)) {
			ListActivity tab = Robolectric.buildActivity(cls, new Intent(tvIntent).setClass(hub, cls)).setup().get();
			assertArrayEquals(new byte[] { 2, 0, 0, 0 }, sent(0x1012));
			reply(0x1012, "1&&2&&3&&0##0##Hall##0".getBytes());
			ListView rows = tab.getListView();
			View row = rows.getAdapter().getView(0, null, rows);
			assertEquals("Hall", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
			row.findViewById(R.id.swButton).performClick();
			byte[] on = sent(0x1123);
			assertEquals(76, on.length);
			assertEquals(2, on[0]);
			assertEquals(1, on[72]);
		}
		// Set-top box and DVD: a key goes to the section (4401: address, operation head, key).
		for (Class<? extends Activity> cls : Arrays.asList(ActSTBControl.class, ActDVDControl.class)) {
			Activity tab = Robolectric.buildActivity(cls, new Intent(tvIntent).setClass(hub, cls)).setup().get();
			tab.findViewById(R.id.spOn).performClick();
			assertArrayEquals(new byte[] { 0x12, 14, -15, 0x49, 1 }, sent(4401));
		}
	}

	/** The switch grid lists the switch cards; a tile view reused for another card shows that card's label. */
	@Test
	public void switchGridTileReusedForAnotherCardShowsItsLabel() throws Exception {
		ActivityMain.pendingMessages.clear();
		for (String label : new String[] { "Hall", "Porch" }) {
			CardRecord2 card = new CardRecord2();
			card.setLabel(label);
			card.setCardType((byte) 6);
			ActivityMain.pendingMessages.add(card);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActSwitchControl_v3.class).putExtra("index", 0);
		Activity grid = Robolectric.buildActivity(ActSwitchControl_v3.class, intent).setup().get();
		GridView tiles = grid.findViewById(R.id.gridview);
		View first = tiles.getAdapter().getView(0, null, tiles);
		View second = tiles.getAdapter().getView(1, first, tiles);
		assertEquals("Porch", ((TextView) second.findViewById(R.id.title)).getText().toString());
		ActivityMain.pendingMessages.clear();
	}

	/** The older hub's room list asks the device for its rooms (4113) when it opens. */
	@Test
	public void roomListAsksForTheRooms() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActSmartHomeRoomList.class).putExtra("index", 0);
		Robolectric.buildActivity(ActSmartHomeRoomList.class, intent).setup();
		assertArrayEquals(new byte[1], sent(4113));
	}

	/** The older medication editor asks for the medication list (201) when it opens. */
	@Test
	public void medicationListAsksForTheMedications() throws Exception {
		Robolectric.buildActivity(IPCSettingMedication.class).setup();
		assertArrayEquals(new byte[] { 1, 0, 0, 0 }, sent(201));
	}
}
