package net.zalvelix.plus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.p2p.pppp_api.PPCS_APIs;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import protocol.CardRecord2;
import protocol.CounterRecord;
import protocol.FrameEncoder20;
import protocol.IntEncoder2;
import protocol.ShortFrameEncoder;
import sortlist.SortAdapter;

/** IR remotes through the remote-control screens, with the device link stand-in playing the hub. */
@RunWith(RobolectricTestRunner.class)
public class IrRemoteTest {
	private static int devices = 0;
	private String uid;
	private android.app.Application app;
	private DeviceSession session;
	private int handle;

	@Before
	public void signIn() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ActivityMain.vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		session = new DeviceSession(app);
		uid = "WSIT-00001" + (devices++) + "-IRREM";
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
	}

	@After
	public void signOut() {
		PPCS_APIs.deviceClose(handle);
		session.disconnect();
		ActivityMain.devices.clear();
		ActivityLiveView_v3.currentDevice2 = null;
	}

	@Test
	public void addTvRemoteByBrandCode() throws Exception {
		ActivityController<IPCSettingRemoteCtrl> listCtrl = Robolectric.buildActivity(IPCSettingRemoteCtrl.class).setup();
		IPCSettingRemoteCtrl list = listCtrl.get();
		sent(116);
		deliver(117, devices());
		IPCSettingRemoteCtrlAddByCode add = addByCode(list, 0, "Samsung");

		// Bind: a TV record (card type 0, mode 3) with the brand's index.
		int brand = IPCSettingRemoteCtrl.irCode.getTvBrandIndex("Samsung");
		CardRecord2 bind = new CardRecord2(sent(132), 0, true);
		assertEquals(0, bind.getCardTypeUnsigned());
		assertEquals(3, bind.getMode());
		assertEquals(brand, bind.getLimitA());
		deliver(133, record(7, 0, 3, brand, ""));
		until(() -> ((EditText) add.findViewById(R.id.et_name)).getText().toString().equals("TV1"));
		int codes = IPCSettingRemoteCtrl.irCode.getTvCodeCount(brand);
		assertEquals("1/" + codes, ((TextView) add.findViewById(R.id.tv_train_txt_num)).getText().toString());

		// Each code is test-sent to the device: the first, then the next one.
		add.findViewById(R.id.btn_train).performClick();
		assertArrayEquals(FrameEncoder20.encode(7, 0, codes, 0, IPCSettingRemoteCtrl.sendIrKey(brand, 0)), sent(150));
		add.findViewById(R.id.btn_next).performClick();
		int code = IPCSettingRemoteCtrl.sendIrKey(brand, 1);
		assertArrayEquals(FrameEncoder20.encode(7, 0, codes, 1, code), sent(150));

		add.findViewById(R.id.btn_save).performClick();
		byte[] store = sent(136);
		CardRecord2 stored = new CardRecord2(store, 0, true);
		assertEquals("TV1", stored.getLabel());
		assertEquals(7, stored.getSerial());
		assertEquals(brand, stored.getLimitA());
		assertTrue(add.isFinishing());

		// Back on the list, it is asked for again and the new remote shows with its brand.
		listCtrl.pause().stop().restart().resume();
		sent(116);
		deliver(117, devices(store));
		ListView remotes = (ListView) list.findViewById(R.id.remotectrler_test);
		until(() -> remotes.getAdapter().getCount() == 1);
		android.view.View row = remotes.getAdapter().getView(0, null, remotes);
		assertEquals("TV1", ((TextView) row.findViewById(R.id.item_name)).getText().toString());
		assertEquals("Samsung", ((TextView) row.findViewById(R.id.brand_name)).getText().toString());
	}

	@Test
	public void addAcByGreeAndDvdByPioneerStepAndEditSendsStoredCode() throws Exception {
		ActivityController<IPCSettingRemoteCtrl> listCtrl = Robolectric.buildActivity(IPCSettingRemoteCtrl.class).setup();
		IPCSettingRemoteCtrl list = listCtrl.get();
		sent(116);
		deliver(117, devices());

		// AC (type 1) with Gree: its record is asked for its code count (148, answered by 149) and
		// every AC code is 0, as in the edit screen.
		IPCSettingRemoteCtrlAddByCode ac = addByCode(list, 1, "Gree");
		int gree = IPCSettingRemoteCtrl.irCode.getAcBrandIndex("Gree");
		CardRecord2 bind = new CardRecord2(sent(132), 0, true);
		assertEquals(1, bind.getCardTypeUnsigned());
		assertEquals(gree, bind.getLimitA());
		deliver(133, record(8, 1, 3, gree, ""));
		assertArrayEquals(ShortFrameEncoder.encode(8, 1, gree), sent(148));
		deliver(149, codeCount(5));
		until(() -> ((TextView) ac.findViewById(R.id.tv_train_txt_num)).getText().toString().equals("1/5"));
		ac.findViewById(R.id.btn_next).performClick();
		assertArrayEquals(FrameEncoder20.encode(8, 1, 5, 1, 0), sent(150));
		ac.findViewById(R.id.btn_save).performClick();
		byte[] acStore = sent(136);
		CardRecord2 stored = new CardRecord2(acStore, 0, true);
		assertEquals("AC1", stored.getLabel());
		assertEquals(0, stored.getSizeX());
		assertEquals(1, stored.getLimitC());

		// DVD (type 2) with Pioneer: the DVD table's count and codes.
		IPCSettingRemoteCtrlAddByCode dvd = addByCode(list, 2, "Pioneer");
		int pioneer = IPCSettingRemoteCtrl.irCode.getDvdBrandIndex("Pioneer");
		bind = new CardRecord2(sent(132), 0, true);
		assertEquals(2, bind.getCardTypeUnsigned());
		assertEquals(pioneer, bind.getLimitA());
		deliver(133, record(9, 2, 3, pioneer, ""));
		int dvdCodes = IPCSettingRemoteCtrl.irCode.getDvdCodeCount(pioneer);
		until(() -> ((TextView) dvd.findViewById(R.id.tv_train_txt_num)).getText().toString().equals("1/" + dvdCodes));
		dvd.findViewById(R.id.btn_next).performClick();
		int dvdCode = IPCSettingRemoteCtrl.queryIrCode(pioneer, 1);
		assertArrayEquals(FrameEncoder20.encode(9, 2, dvdCodes, 1, dvdCode), sent(150));
		dvd.findViewById(R.id.btn_save).performClick();
		byte[] dvdStore = sent(136);
		assertEquals(dvdCode, new CardRecord2(dvdStore, 0, true).getSizeX());

		// Each remote's edit screen shows the stored position and sends the stored code.
		listCtrl.pause().stop().restart().resume();
		sent(116);
		deliver(117, devices(acStore, dvdStore));
		ListView remotes = (ListView) list.findViewById(R.id.remotectrler_test);
		until(() -> remotes.getAdapter().getCount() == 2);
		remotes.performItemClick(null, 0, 0);
		IPCSettingRemoteCtrlEdit acEdit = Robolectric.buildActivity(IPCSettingRemoteCtrlEdit.class, shadowOf(list).getNextStartedActivity()).setup().get();
		assertArrayEquals(ShortFrameEncoder.encode(8, 1, gree), sent(148));
		deliver(149, codeCount(5));
		until(() -> ((TextView) acEdit.findViewById(R.id.yc_train_txt_num)).getText().toString().equals("2/5"));
		acEdit.findViewById(R.id.btn_train).performClick();
		assertArrayEquals(FrameEncoder20.encode(8, 1, gree, 1, 0), sent(150));
		remotes.performItemClick(null, 1, 1);
		IPCSettingRemoteCtrlEdit dvdEdit = Robolectric.buildActivity(IPCSettingRemoteCtrlEdit.class, shadowOf(list).getNextStartedActivity()).setup().get();
		assertEquals("2/" + dvdCodes, ((TextView) dvdEdit.findViewById(R.id.yc_train_txt_num)).getText().toString());
		dvdEdit.findViewById(R.id.btn_train).performClick();
		assertArrayEquals(FrameEncoder20.encode(9, 2, pioneer, 1, dvdCode), sent(150));
	}

	/** The list's add-by-code row: the type from the type dialog, then the brand from the sorted brand list. */
	private static IPCSettingRemoteCtrlAddByCode addByCode(IPCSettingRemoteCtrl list, int type, String brand) {
		((ListView) list.findViewById(R.id.remotectrler_add_item)).performItemClick(null, 0, 0);
		IPCSettingRemoteCtrlAddByCode add = Robolectric.buildActivity(IPCSettingRemoteCtrlAddByCode.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		add.findViewById(R.id.ll_step1).performClick();
		AlertDialog types = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(types).clickOnItem(type);
		press(types, AlertDialog.BUTTON_POSITIVE);
		add.findViewById(R.id.ll_step2).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
		assertEquals(type, pick.intent.getIntExtra("DeviceType", -1));
		SortListviewActivityNew brands = Robolectric.buildActivity(SortListviewActivityNew.class, pick.intent).setup().get();
		ListView rows = (ListView) brands.findViewById(R.id.country_lvcountry);
		SortAdapter adapter = (SortAdapter) rows.getAdapter();
		int row = -1;
		for (int i = 0; i < adapter.getCount(); i++) if (adapter.getItem(i).getName().equals(brand)) row = i;
		rows.performItemClick(null, row, row);
		brands.findViewById(R.id.tv_btn_save).performClick();
		assertTrue(brands.isFinishing());
		shadowOf(add).receiveResult(pick.intent, shadowOf(brands).getResultCode(), shadowOf(brands).getResultIntent());
		return add;
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void learnTvKeyRefusesEmptyNameAndRenames() throws Exception {
		IPCSettingRemoteCtrl list = Robolectric.buildActivity(IPCSettingRemoteCtrl.class).setup().get();
		((ListView) list.findViewById(R.id.remotectrler_add_item)).performItemClick(null, 1, 1);
		IPCSettingApplianceAddByTrain add = Robolectric.buildActivity(IPCSettingApplianceAddByTrain.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		((ListView) add.findViewById(R.id.remotectrler_items)).performItemClick(null, 0, 0);
		AlertDialog types = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(types).clickOnItem(0);
		press(types, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("TV1", ((EditText) add.findViewById(R.id.remote_text)).getText().toString());
		add.findViewById(R.id.yc_btn_save).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		CardRecord2 request = new CardRecord2(sent(0x84), 0, true);
		assertEquals("TV1", request.getLabel());
		assertEquals(0, request.getCardTypeUnsigned());
		assertEquals(2, request.getMode());

		// The hub adds it as appliance 9; its training screen opens and asks for the key list.
		deliver(133, record(9, 0, 2, 0, "TV1"));
		until(() -> shadowOf(add).peekNextStartedActivity() != null);
		Intent next = shadowOf(add).getNextStartedActivity();
		assertEquals(IPCSettingTrainTV.class.getName(), next.getComponent().getClassName());
		IPCSettingTrainTV train = Robolectric.buildActivity(IPCSettingTrainTV.class, next).setup().get();
		PanelsTest.assertKeysShownAndReachable(train.getWindow().getDecorView()); // on a phone screen
		assertArrayEquals(IntEncoder2.intToBytes(9), sent(118));
		deliver(119, keys(new int[] { 5, 4 }, new int[] { 0, 0 }));

		// Power (key 5) is trained; the device's reply marks it trained, so it can be played.
		ShadowAlertDialog.reset();
		clickUntilDialog(train.findViewById(R.id.btn_tv_power));
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		CounterRecord trained = new CounterRecord(sent(152), 0);
		assertEquals(9, trained.first);
		assertEquals(5, trained.third);
		CounterRecord ok = new CounterRecord();
		ok.first = 9;
		ok.third = 5;
		deliver(153, ok.toBytes());
		until(() -> app.getString(R.string.txt_train_button_ok).equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.reset();
		train.findViewById(R.id.btn_tv_power).performClick();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.txt_train_button_trained), String.valueOf(shadowOf(again).getMessage()));
		press(again, AlertDialog.BUTTON_NEGATIVE);
		assertArrayEquals(play(9, 5), sent(155));

		// An empty name is refused with a message and nothing is sent; a name is stored with 136.
		EditText name = (EditText) train.findViewById(R.id.remote_text);
		name.setText("");
		train.findViewById(R.id.tv_btn_save).performClick();
		assertEquals(app.getString(R.string.txt_name_empty),
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertNotSent(136);
		name.setText("Bedroom TV");
		train.findViewById(R.id.tv_btn_save).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		CardRecord2 renamed = new CardRecord2(sent(136), 0, true);
		assertEquals("Bedroom TV", renamed.getLabel());
		assertEquals(9, renamed.getSerial());
		assertTrue(train.isFinishing());
	}

	@Test
	public void editTrainedRemotePlaysRenamesAndDeletes() throws Exception {
		IPCSettingRemoteCtrl list = Robolectric.buildActivity(IPCSettingRemoteCtrl.class).setup().get();
		sent(116);
		deliver(117, devices(record(9, 0, 2, 0, "TV1")));
		ListView remotes = (ListView) list.findViewById(R.id.remotectrler_test);
		until(() -> remotes.getAdapter().getCount() == 1);
		remotes.performItemClick(null, 0, 0);
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(IPCSettingEditTrainTV.class.getName(), next.getComponent().getClassName());

		IPCSettingEditTrainTV edit = Robolectric.buildActivity(IPCSettingEditTrainTV.class, next).setup().get();
		assertArrayEquals(IntEncoder2.intToBytes(9), sent(118));
		deliver(119, keys(new int[] { 5 }, new int[] { 1 }));
		clickUntilDialog(edit.findViewById(R.id.btn_tv_power));
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertArrayEquals(play(9, 5), sent(155));

		((EditText) edit.findViewById(R.id.remote_text)).setText("Kitchen TV");
		edit.findViewById(R.id.yc_btn_save).performClick();
		CardRecord2 renamed = new CardRecord2(sent(136), 0, true);
		assertEquals("Kitchen TV", renamed.getLabel());
		assertEquals(9, renamed.getSerial());

		IPCSettingEditTrainTV del = Robolectric.buildActivity(IPCSettingEditTrainTV.class, next).setup().get();
		sent(118);
		del.findViewById(R.id.yc_btn_del).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		byte[] serial = new byte[8];
		System.arraycopy(ByteConverter.intToBytes(9), 0, serial, 0, 4);
		assertArrayEquals(serial, sent(134));
		assertEquals(Activity.RESULT_OK, shadowOf(del).getResultCode());
		closes(edit);
		closes(del);
	}

	@Test
	public void blankRenameOfLearnedTvAndFanSendsOldName() throws Exception {
		IPCSettingRemoteCtrl list = Robolectric.buildActivity(IPCSettingRemoteCtrl.class).setup().get();
		sent(116);
		deliver(117, devices(record(9, 0, 2, 0, "TV1"), record(10, 4, 2, 0, "Fan1")));
		ListView remotes = (ListView) list.findViewById(R.id.remotectrler_test);
		until(() -> remotes.getAdapter().getCount() == 2);
		Class<?>[] editors = { IPCSettingEditTrainTV.class, IPCSettingEditTrainFan.class };
		String[] names = { "TV1", "Fan1" };
		for (int i = 0; i < 2; i++) {
			remotes.performItemClick(null, i, i);
			Intent next = shadowOf(list).getNextStartedActivity();
			assertEquals(editors[i].getName(), next.getComponent().getClassName());
			Activity edit = Robolectric.buildActivity(editors[i].asSubclass(Activity.class), next).setup().get();
			((EditText) edit.findViewById(R.id.remote_text)).setText(" ");
			edit.findViewById(R.id.yc_btn_save).performClick();
			assertEquals(names[i], new CardRecord2(sent(136), 0, true).getLabel());
			closes(edit);
		}
	}

	@Test
	public void editCodeRemoteTestsCodeAndRenames() throws Exception {
		IPCSettingRemoteCtrl list = Robolectric.buildActivity(IPCSettingRemoteCtrl.class).setup().get();
		sent(116);
		int brand = IPCSettingRemoteCtrl.irCode.getTvBrandIndex("Sony");
		deliver(117, devices(record(7, 0, 3, brand, "TV1")));
		ListView remotes = (ListView) list.findViewById(R.id.remotectrler_test);
		until(() -> remotes.getAdapter().getCount() == 1);
		remotes.performItemClick(null, 0, 0);
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(IPCSettingRemoteCtrlEdit.class.getName(), next.getComponent().getClassName());

		// The stored code is asked for (148); the current code is test-sent (150), then the next one.
		IPCSettingRemoteCtrlEdit edit = Robolectric.buildActivity(IPCSettingRemoteCtrlEdit.class, next).setup().get();
		assertArrayEquals(ShortFrameEncoder.encode(7, 0, brand), sent(148));
		edit.findViewById(R.id.btn_train).performClick();
		assertArrayEquals(FrameEncoder20.encode(7, 0, brand, 0, IPCSettingRemoteCtrl.sendIrKey(brand, 0)), sent(150));
		edit.findViewById(R.id.yc_btn_next).performClick();
		int code = IPCSettingRemoteCtrl.sendIrKey(brand, 1);
		assertArrayEquals(FrameEncoder20.encode(7, 0, brand, 1, code), sent(150));

		((EditText) edit.findViewById(R.id.remote_text)).setText("Den TV");
		edit.findViewById(R.id.yc_btn_save).performClick();
		CardRecord2 saved = new CardRecord2(sent(136), 0, true);
		assertEquals("Den TV", saved.getLabel());
		assertEquals(brand, saved.getLimitA());
		assertEquals(1, saved.getLimitC());
		closes(edit);

		// Opened again, an empty name keeps and sends the old one.
		IPCSettingRemoteCtrlEdit again = Robolectric.buildActivity(IPCSettingRemoteCtrlEdit.class, next).setup().get();
		((EditText) again.findViewById(R.id.remote_text)).setText("");
		again.findViewById(R.id.yc_btn_save).performClick();
		assertEquals("Den TV", new CardRecord2(sent(136), 0, true).getLabel());
		closes(again);
	}

	/** A device record as the hub sends it: serial, name, card type, mode and brand code. */
	private static byte[] record(int serial, int type, int mode, int brand, String label) {
		CardRecord2 r = new CardRecord2();
		r.setLabel(label);
		r.setCardType((byte) type);
		r.setMode((byte) mode);
		r.setLimitA((short) brand);
		byte[] b = r.toBytes();
		System.arraycopy(ByteConverter.intToBytes(serial), 0, b, 0, 4);
		return b;
	}

	/** Reply 117: the record count, protocol version 0, then the 76-byte records. */
	private static byte[] devices(byte[]... records) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(ByteConverter.intToBytes(records.length), 0, 4);
		o.write(new byte[4], 0, 4);
		for (byte[] r : records) o.write(r, 0, r.length);
		return o.toByteArray();
	}

	/** Reply 149: the brand's code count at byte offset 8. */
	private static byte[] codeCount(int n) {
		byte[] b = new byte[12];
		System.arraycopy(ByteConverter.intToBytes(n), 0, b, 8, 4);
		return b;
	}

	/** Reply 119: a 12-byte header with the key count, then a 40-byte entry per key (code, trained flag). */
	private static byte[] keys(int[] codes, int[] trained) {
		byte[] b = new byte[12 + 40 * codes.length];
		System.arraycopy(ByteConverter.intToBytes(codes.length), 0, b, 4, 4);
		for (int i = 0; i < codes.length; i++) {
			System.arraycopy(ByteConverter.intToBytes(codes[i]), 0, b, 12 + i * 40 + 28, 4);
			b[12 + i * 40 + 32] = (byte) trained[i];
		}
		return b;
	}

	/** Command 155: the appliance, the key twice, then 12 zero bytes. */
	private static byte[] play(int appliance, int key) {
		byte[] b = new byte[24];
		System.arraycopy(ByteConverter.intToBytes(appliance), 0, b, 0, 4);
		System.arraycopy(ByteConverter.intToBytes(key), 0, b, 4, 4);
		System.arraycopy(ByteConverter.intToBytes(key), 0, b, 8, 4);
		return b;
	}

	/** The payload of the next command of this type the app sent to the hub. */
	private byte[] sent(int type) {
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end) {
			byte[] pkt = PPCS_APIs.deviceTake(handle, 2, 200);
			if (pkt == null) continue;
			Object[] d = DeviceSessionTest.decode(pkt);
			if ((Integer) d[0] == type) return (byte[]) d[1];
		}
		fail("command " + type + " not sent");
		return null;
	}

	private void assertNotSent(int type) {
		byte[] pkt;
		while ((pkt = PPCS_APIs.deviceTake(handle, 2, 300)) != null) {
			assertTrue("command " + type + " sent", (Integer) DeviceSessionTest.decode(pkt)[0] != type);
		}
	}

	/** The hub replies; the screens get it on the main looper. */
	private void deliver(int type, byte[] payload) {
		PPCS_APIs.deviceQueue(handle, 2, DeviceSessionTest.reply(type, payload));
		try { Thread.sleep(200); } catch (InterruptedException e) { }
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Save and delete close their screen a second later, from a thread of their own. */
	private static void closes(Activity a) throws InterruptedException {
		until(() -> a.isFinishing());
	}

	/** Presses a dialog button; the dialog runs its listener through the main looper. */
	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A key's dialog opens once the key list (reply 119) is in. */
	private static void clickUntilDialog(android.view.View key) throws InterruptedException {
		until(() -> {
			key.performClick();
			return ShadowAlertDialog.getLatestAlertDialog() != null;
		});
	}

	private static void until(BooleanSupplier c) throws InterruptedException {
		for (int i = 0; i < 150; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (c.getAsBoolean()) return;
			Thread.sleep(20);
		}
		fail("timed out");
	}
}
