/*
 * Writes two private ints into an 8-byte array, first at offsets 0..3 and second at 4..7.
 */
package protocol;

import java.util.Arrays;

import net.zalvelix.plus.ByteConverter;

public class PairPacket {
	private int first = 0;
	private int second = 0;

	public byte[] toBytes() {
		int pos = 0;
		byte[] b = new byte[4 + 4 ];
		Arrays.fill(b, (byte) 0);
		byte[] bb;
		bb = ByteConverter.intToBytes(first);
		System.arraycopy(bb, 0, b, pos, bb.length);
		pos = pos + bb.length;
		bb = ByteConverter.intToBytes(second);
		System.arraycopy(bb, 0, b, pos, bb.length);
		pos = pos + bb.length;

		return b;
	}

	/**
	 * second is private and has no setter, so toBytes writes zero at offsets 4..7.
	 */
	public void setFirst(int id) {
		first = id;
	}

}
