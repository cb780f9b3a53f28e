/*
 * Holds an id, kind and flag bytes, and count and values fields. toBytes builds a 20-byte array
 * with id, kind and flags at its start.
 */
package protocol;

import java.util.Arrays;

import net.zalvelix.plus.ByteConverter;

public class FlaggedRecord {
	public int id = 0;
	public byte kind = 0;
	public byte flags = 0;
	public byte[] reserved = new byte[2];
	public int count = 0;
	public int[] values = new int[2];

	public FlaggedRecord() {
		clearArrays();
	}

	private void clearArrays() {
		Arrays.fill(reserved, (byte) 0);
		for (int i = 0; i < 2; i++)
			values[i] = 0;
	}

	public byte[] toBytes() {
		int pos = 0;
		// Size is 4 + 1 + 1 + 2 + 4 + 2*4 = 20 bytes. Offsets 6..19 keep the zero fill.
		byte[] b = new byte[4+1+1+2+4+2*4];
		Arrays.fill(b, (byte) 0);
		byte[] bb;
		bb = ByteConverter.intToBytes(id);
		System.arraycopy(bb, 0, b, pos, bb.length);
		pos = pos + bb.length;
		b[pos] = kind;
		pos++;
		b[pos] = flags;
		pos++;

		return b;
	}

}
