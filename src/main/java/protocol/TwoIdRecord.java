/*
 * Packs two ids and two flag bytes into a 12-byte array.
 */
package protocol;

import java.util.Arrays;

import net.zalvelix.plus.ByteConverter;

public class TwoIdRecord {
	public int firstId = 0;
	public int secondId = 0;
	public byte flagA = 0;
	public byte flagB = 0;
	private byte[] reserved = new byte[2];

	public TwoIdRecord() {
		clearReserved();
	}

	private void clearReserved() {
		Arrays.fill(reserved, (byte) 0);
	}

	public byte[] toBytes() {
		int pos = 0;
		// 4 + 4 + 4 = 12 bytes: firstId 0..3, secondId 4..7, flagA 8, flagB 9, and offsets 10 and
		// 11 keep the zero fill.
		byte[] b = new byte[4 + 4 + 4];
		Arrays.fill(b, (byte) 0);
		byte[] bb;
		bb = ByteConverter.intToBytes(firstId);
		System.arraycopy(bb, 0, b, pos, bb.length);
		pos = pos + bb.length;
		bb = ByteConverter.intToBytes(secondId);
		System.arraycopy(bb, 0, b, pos, bb.length);
		pos = pos + bb.length;
		b[pos] = flagA;
		pos++;
		b[pos] = flagB;
		pos++;

		return b;
	}

}
