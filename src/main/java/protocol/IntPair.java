/*
 * Holds two private ints with a byte-array reader, an 8-byte writer and accessors.
 */
package protocol;

import java.io.Serializable;
import java.util.Arrays;

import net.zalvelix.plus.ByteConverter;

public class IntPair implements Serializable {
	private int first = 0;
	private int second = 0;

	public IntPair() {
	}

	/**
	 * Reads first at pos and second at pos + 4. A null array leaves both zero.
	 */
	public IntPair(byte[] b, int pos) {
		if (b == null)
			return;
		first = ByteConverter.readInt(b, pos);
		pos = pos + 4;
		second = ByteConverter.readInt(b, pos);
	}

	public byte[] toBytes() {
		int pos = 0;
		// Eight bytes, with first at offsets 0..3. Offsets 4..7 keep the zero fill.
		byte[] b = new byte[4 + 4];
		Arrays.fill(b, (byte) 0);
		byte[] bb;
		bb = ByteConverter.intToBytes(first);
		System.arraycopy(bb, 0, b, pos, bb.length);
		pos = pos + bb.length;
		return b;
	}

	public int getFirst() {
		return first;
	}

	public int getSecond() {
		return second;
	}

	public void setFirst(int i) {
		first = i;
	}

}
