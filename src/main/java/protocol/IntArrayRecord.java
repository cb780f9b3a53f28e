/*
 * Converts a record of an id, a flag byte and two four-int arrays to and from a 40-byte layout.
 * The byte-array constructor and toBytes walk the same offsets: id 0..3, flag 4, padding 5..7,
 * valuesA 8..23, valuesB 24..39.
 */
package protocol;

import java.io.Serializable;
import java.util.Arrays;

import net.zalvelix.plus.ByteConverter;

public class IntArrayRecord implements Serializable {
	public int id = 0;
	public byte flag = 0;
	public int[] valuesA = new int[4];
	public int[] valuesB = new int[4];

	public IntArrayRecord() {
		clearArrays();
	}

	/**
	 * Reads 40 bytes from pos. A null array leaves id, flag and both arrays zero.
	 */
	public IntArrayRecord(byte[] b, int pos) {
		clearArrays();
		if (b == null)
			return;
		id = ByteConverter.readInt(b, pos);
		pos = pos + 4;
		flag = b[pos];
		pos++;
		// Skips three padding bytes so valuesA starts at offset 8 from pos, matching the gap that
		// toBytes leaves.
		pos = pos + 3;
		for (int i = 0; i < 4; i++) {
			valuesA[i] = ByteConverter.readInt(b, pos);
			pos = pos + 4;
		}
		for (int i = 0; i < 4; i++) {
			valuesB[i] = ByteConverter.readInt(b, pos);
			pos = pos + 4;
		}

	}

	private void clearArrays() {
		Arrays.fill(valuesA, 0);
		Arrays.fill(valuesB, 0);
	}

	public byte[] toBytes() {
		int pos = 0;
		// 4 + 1 + 3 + 16 + 16 = 40 bytes, in the same order the reading constructor expects.
		byte[] b = new byte[4 + 1 + 3 + 4 * 4 + 4 * 4];
		Arrays.fill(b, (byte) 0);
		byte[] bb;
		bb = ByteConverter.intToBytes(id);
		System.arraycopy(bb, 0, b, pos, bb.length);
		pos = pos + bb.length;
		b[pos] = flag;
		pos++;
		// Padding bytes 5..7 keep the zero fill and are skipped when read back.
		pos = pos + 3;

		for (int i = 0; i < 4; i++) {
			bb = ByteConverter.intToBytes(valuesA[i]);
			System.arraycopy(bb, 0, b, pos, bb.length);
			pos = pos + bb.length;
		}
		for (int i = 0; i < 4; i++) {
			bb = ByteConverter.intToBytes(valuesB[i]);
			System.arraycopy(bb, 0, b, pos, bb.length);
			pos = pos + bb.length;
		}

		return b;
	}

}
