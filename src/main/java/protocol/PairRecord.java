/*
 * Holds two public ints, read from a byte array and written into an 8-byte array.
 */
package protocol;

import java.util.Arrays;

import net.zalvelix.plus.ByteConverter;

public class PairRecord {
	public int first = 0;
	public int second = 0;

	public PairRecord() {
	}

	/**
	 * Reads first at pos and second at pos + 4. A null array keeps both zero.
	 */
	public PairRecord(byte[] b, int pos) {
		if (b == null)
			return;
		first = ByteConverter.readInt(b, pos);
		pos = pos + 4;
		second = ByteConverter.readInt(b, pos);
	}

	/**
	 * Copies first into offsets 0..3 of a zero-filled 8-byte array.
	 */
	public byte[] toBytes() {
		int pos = 0;
		byte[] b = new byte[4 + 4];
		Arrays.fill(b, (byte) 0);
		byte[] bb;
		bb = ByteConverter.intToBytes(first);
		System.arraycopy(bb, 0, b, pos, bb.length);
		return b;
	}

}
