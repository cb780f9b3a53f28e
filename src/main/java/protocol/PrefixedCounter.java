/*
 * Writes a 16-byte prefix followed by a counter into a 24-byte array.
 */
package protocol;

import java.util.Arrays;

import net.zalvelix.plus.ByteConverter;

public class PrefixedCounter {
	private byte[] prefix = new byte[4 * 4];
	private int counter = 0;

	public byte[] toBytes() {
		int pos = 0;
		// 16 + 4 + 4 = 24 bytes: prefix at 0..15, counter at 16..19, and offsets 20..23 keep the
		// zero fill.
		byte[] b = new byte[4 * 4 + 4 + 4];
		Arrays.fill(b, (byte) 0);
		System.arraycopy(prefix, 0, b, pos, prefix.length);
		pos = pos + prefix.length;
		byte[] bb = ByteConverter.intToBytes(counter);
		System.arraycopy(bb, 0, b, pos, bb.length);
		pos = pos + bb.length;
		return b;
	}

	public void setCounter(int count_) {
		counter = count_;
	}

	/**
	 * Copies exactly 16 bytes, so p must hold at least that many or arraycopy throws. A null p
	 * throws NullPointerException.
	 */
	public void setPrefix(byte[] p) {
		System.arraycopy(p, 0, prefix, 0, prefix.length);
	}

}
