package net.zalvelix.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;

import com.decoder.util.AESCodec;
import com.p2p.pppp_api.PPCS_APIs;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import net.zalvelix.liveview.TouchedView;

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

	/** Issue 6: an H.264 frame from the device is decoded onto the live view; snapshot saves it, record writes it to an AVI. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // RGB_565 frames: the legacy Bitmap shadow takes 4-byte pixels only
	public void deviceFrameReachesTheScreenAndIsSnapshottedAndRecorded() throws Exception {
		ActivityLiveView_v3 live = openFromMain();
		int handle = PPCS_APIs.deviceHandle(UID, 3000);
		DeviceSessionTest.authOk(handle, PASSWORD);
		assertEquals(1, nextIoType(handle, 1)); // the live stream is asked for: frames go on channel 1

		byte[] h264 = orangeFrame(64, 48);
		PPCS_APIs.deviceQueue(handle, 1, videoPacket(h264, 0));
		TouchedView view = live.findViewById(R.id.lv_video);
		MainScreenTest.await(() -> view.getLastFrame() != null);
		Bitmap shown = view.getLastFrame();
		assertEquals(64, shown.getWidth());
		assertEquals(48, shown.getHeight());
		int px = shown.getPixel(32, 24);
		assertTrue(Integer.toHexString(px), Color.red(px) > 200 && Color.blue(px) < 50);

		File folder = new File(ActivityMain.storagePath, "SmartbearS Plus");
		live.findViewById(R.id.btn_lv_snapshot).performClick();
		assertEquals(live.getString(R.string.tips_snapshot1), ShadowToast.getTextOfLatestToast());
		File[] jpgs = folder.listFiles((d, n) -> n.endsWith(".jpg"));
		assertEquals(1, jpgs.length);
		java.awt.image.BufferedImage saved = javax.imageio.ImageIO.read(jpgs[0]); // a real JPEG of the frame
		assertEquals(64, saved.getWidth());
		assertEquals(48, saved.getHeight());
		assertEquals(px & 0xF0F0F0, saved.getRGB(32, 24) & 0xF0F0F0);

		// Recording: the recorder starts writing once it holds 25 frames, from the first key frame.
		live.findViewById(R.id.btn_lv_record).performClick();
		assertEquals(live.getString(R.string.tips_record_succ), ShadowToast.getTextOfLatestToast());
		File avi = folder.listFiles((d, n) -> n.endsWith(".avi"))[0];
		int[] stamp = { 0 };
		MainScreenTest.await(() -> { // the device streams on until the first frame is in the file
			PPCS_APIs.deviceQueue(handle, 1, videoPacket(h264, stamp[0] += 66));
			return avi.length() >= 224 + 8 + h264.length;
		});
		live.findViewById(R.id.btn_lv_record).performClick();
		assertEquals(live.getString(R.string.tips_record_stop), ShadowToast.getTextOfLatestToast());

		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(avi.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(b.array(), 0, 4));
		assertEquals(b.capacity() - 8, b.getInt(4));
		int frames = b.getInt(48), idx1 = 220 + b.getInt(216); // frames in avih; the index after the movi list
		assertTrue(frames >= 1);
		assertEquals("idx1", new String(b.array(), idx1, 4));
		assertEquals(16 * frames, b.getInt(idx1 + 4));
		assertEquals(64, b.getInt(64));
		assertEquals(48, b.getInt(68));
		assertEquals("00dc", new String(b.array(), 224, 4));
		assertEquals(h264.length, b.getInt(228));
		assertTrue(Arrays.equals(h264, Arrays.copyOfRange(b.array(), 232, 232 + h264.length)));
	}

	/** One H.264 key frame (SPS, PPS, IDR) of a flat orange picture, made with jcodec's encoder. */
	private static byte[] orangeFrame(int w, int h) {
		Picture pic = Picture.create(w, h, ColorSpace.YUV420J);
		byte[][] planes = pic.getData(); // values stored as value - 128
		Arrays.fill(planes[0], (byte) 0);
		Arrays.fill(planes[1], (byte) -100);
		Arrays.fill(planes[2], (byte) 100);
		H264Encoder enc = H264Encoder.createH264Encoder();
		ByteBuffer out = enc.encodeFrame(pic, ByteBuffer.allocate(enc.estimateBufferSize(pic))).getData();
		byte[] data = new byte[out.remaining()];
		out.get(data);
		return data;
	}

	/**
	 * A video frame as the device sends it (AVStreamIOHead, AVFrameHead): stream type 2, then the frame
	 * head (codec 3 = H.264, flag 0 = key frame, XOR key, data size, time stamp) encrypted with the
	 * session key, then the payload XORed with the key.
	 */
	private static byte[] videoPacket(byte[] h264, int stampMs) {
		ByteBuffer head = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		head.putShort(0, (short) 3).put(4, (byte) 0x5A).put(5, (byte) 1).putInt(8, h264.length).putInt(12, stampMs);
		byte[] enc = new byte[16];
		AESCodec.AES_Encrypt(128, head.array(), 16, DeviceSessionTest.KEY, 16, enc);
		byte[] p = new byte[20 + h264.length];
		int size = 16 + h264.length;
		p[0] = (byte) size; p[1] = (byte) (size >> 8); p[2] = (byte) (size >> 16); p[3] = 2;
		System.arraycopy(enc, 0, p, 4, 16);
		for (int i = 0; i < h264.length; i++) p[20 + i] = (byte) (h264[i] ^ 0x5A);
		return p;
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
	public void settingsButtonOpensIpcSettingsAndItsBackReturns() throws Exception {
		ActivityLiveView_v3 live = openFromMain();
		live.findViewById(R.id.btn_lv_setting).performClick();
		Intent next = shadowOf(live).getNextStartedActivity();
		assertEquals(IPCSettings.class.getName(), next.getComponent().getClassName());

		// IPCSettings' back button starts the live view again and closes itself; the live view shows the same device.
		IPCSettings settings = Robolectric.buildActivity(IPCSettings.class, next).setup().get();
		settings.findViewById(R.id.btn_back).performClick();
		assertTrue(settings.isFinishing());
		Intent back = shadowOf(settings).getNextStartedActivity();
		assertEquals(ActivityLiveView_v3.class.getName(), back.getComponent().getClassName());
		ActivityLiveView_v3 again = Robolectric.buildActivity(ActivityLiveView_v3.class, back).setup().get();
		assertSame(ActivityMain.devices.get(0), ActivityLiveView_v3.currentDevice2);
		assertNotNull(again.findViewById(R.id.btn_lv_setting));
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
