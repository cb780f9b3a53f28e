/*
 * Holds configuration fields and writes them into a byte array whose size comes from the shared
 * static bufferSize.
 */
package protocol;

import java.util.Arrays;

import net.zalvelix.plus.ByteConverter;

public class ConfigBlock {
	/**
	 * Static and mutable, so a change affects toBytes for every instance. The layout written there
	 * needs at least 40 bytes, or the reserved copy throws.
	 */
	public static int bufferSize = 40;
	public int id = 0;
	public short count = 0;
	public short limit = 0;
	public byte flagA = 0;
	public byte flagB = 0;
	public byte[] reserved = new byte[30];

	public ConfigBlock() {
		clearPadding();
	}

	private void clearPadding() {
		Arrays.fill(reserved, (byte) 0);
	}

	/**
	 * Layout: id at 0..3, count at 4..5, two zero bytes, flagA at 8, flagB at 9, reserved at
	 * 10..39, which exactly fills the default 40 bytes.
	 */
	public byte[] toBytes() {
		int pos = 0;
		byte[] b = new byte[bufferSize];
		Arrays.fill(b, (byte) 0);
		byte[] bb;
		bb = ByteConverter.intToBytes(id);
		System.arraycopy(bb, 0, b, pos, bb.length);
		pos = pos + bb.length;
		bb = ByteConverter.shortToBytes(count);
		System.arraycopy(bb, 0, b, pos, bb.length);
		pos = pos + bb.length;
		// Two bytes after count are skipped and keep the zero fill.
		pos = pos + 2;
		b[pos] = flagA;
		pos++;
		b[pos] = flagB;
		pos++;
		System.arraycopy(reserved, 0, b, pos, reserved.length);
		pos = pos + reserved.length;

		return b;
	}
}
