package net.zalvelix.plus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.decoder.util.AESCodec;
import com.p2p.pppp_api.PPCS_APIs;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device session over the device link: sign-in to the device, commands out, replies in, link loss. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSessionTest {
	static final byte[] KEY = "0123456789abcdef".getBytes();

	/** Plays the device's auth-OK: the session key encrypted with the device password, on channel 2. */
	static void authOk(int handle, String password) {
		byte[] enc = new byte[16];
		AESCodec.AES_Encrypt(128, KEY, 16, password.getBytes(), password.length(), enc);
		byte[] auth = new byte[36];
		auth[0] = 32; auth[3] = 1;
		auth[4] = 3; auth[6] = 16;
		System.arraycopy(enc, 0, auth, 20, 16);
		PPCS_APIs.deviceQueue(handle, 2, auth);
	}

	/** The IO control type and payload of one packet the app wrote. */
	static Object[] decode(byte[] pkt) {
		byte[] head = new byte[32];
		AESCodec.AES_Decrypt(128, Arrays.copyOfRange(pkt, 4, 20), 16, KEY, 16, head);
		int type = (head[0] & 0xFF) | (head[1] & 0xFF) << 8;
		int len = (head[2] & 0xFF) | (head[3] & 0xFF) << 8;
		byte[] body = new byte[len];
		for (int i = 0; i < len; i++) body[i] = (byte) (pkt[20 + i] ^ head[4]);
		return new Object[] { type, body };
	}

	/** A device reply of the given IO control type, encrypted as the app expects. */
	static byte[] reply(int type, byte[] payload) {
		byte[] h16 = new byte[16];
		h16[0] = (byte) type; h16[1] = (byte) (type >> 8); h16[2] = (byte) payload.length; h16[3] = (byte) (payload.length >> 8); h16[4] = 0x5A;
		byte[] eh = new byte[16];
		AESCodec.AES_Encrypt(128, h16, 16, KEY, 16, eh);
		byte[] r = new byte[20 + payload.length];
		r[0] = (byte) (16 + payload.length); r[1] = (byte) ((16 + payload.length) >> 8); r[3] = 4;
		System.arraycopy(eh, 0, r, 4, 16);
		for (int i = 0; i < payload.length; i++) r[20 + i] = (byte) (payload[i] ^ 0x5A);
		return r;
	}

	@Test
	public void sessionSignsInSendsCommandsAndReceivesReplies() throws Exception {
		DeviceSession s = new DeviceSession(RuntimeEnvironment.getApplication());
		s.deviceUid = "WSIT-000001-ABCDE";
		s.password = "secret";
		s.syncUid();
		BlockingQueue<Object[]> got = new LinkedBlockingQueue<>();
		s.addDataListener((type, src, payload) -> got.add(new Object[] { type, payload }));
		s.connect(0);
		int h = PPCS_APIs.deviceHandle("WSIT-000001-ABCDE", 3000);
		assertTrue(h > 0);

		authOk(h, "secret");
		for (int i = 0; i < 150 && !s.sessionReady; i++) Thread.sleep(20);
		assertTrue(s.sessionReady);
		assertEquals(2110, s.statusCode);
		while (PPCS_APIs.deviceTake(h, 2, 300) != null) { }

		byte[] payload = { 1, 2, 3, 4, 5, 6, 7, 8 };
		assertTrue(s.sendIoCtrlRaw(0x1234, payload, payload.length) >= 0);
		byte[] pkt = PPCS_APIs.deviceTake(h, 2, 1000);
		assertNotNull(pkt);
		Object[] sent = decode(pkt);
		assertEquals(0x1234, sent[0]);
		assertArrayEquals(payload, (byte[]) sent[1]);

		PPCS_APIs.deviceQueue(h, 2, reply(0x1235, new byte[] { 9, 8, 7 }));
		Object[] e = got.poll(3, TimeUnit.SECONDS);
		assertNotNull(e);
		assertEquals(0x1235, e[0]);
		assertArrayEquals(new byte[] { 9, 8, 7 }, (byte[]) e[1]);

		PPCS_APIs.deviceClose(h);
		for (int i = 0; i < 150 && s.statusCode != 2106; i++) Thread.sleep(20);
		assertEquals(2106, s.statusCode);
		s.disconnect();
	}
}
