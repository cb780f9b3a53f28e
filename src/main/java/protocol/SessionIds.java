/*
 * Reads two ints from the first eight bytes of an array that must hold at least 16 bytes.
 */
package protocol;

import net.zalvelix.plus.ByteConverter;

public class SessionIds {
	private int first = 0;
	private int second = 0;
	private byte[] buffer = new byte[8];

	public SessionIds(byte[] b) {
		// A shorter array leaves both ids zero. A null array throws NullPointerException here.
		if (b.length < 16)
			return;
		// One scratch array is reused: it holds bytes 0..3 for first, then 4..7 for second.
		byte[] bb = new byte[4];
		System.arraycopy(b, 0, bb, 0, 4);
		first = ByteConverter.bytesToInt(bb);
		System.arraycopy(b, 4, bb, 0, 4);
		second = ByteConverter.bytesToInt(bb);
	}

	public int getFirst() {
		return first;
	}

	public int getSecond() {
		return second;
	}

}
