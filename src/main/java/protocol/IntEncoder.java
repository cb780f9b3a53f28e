/*
 * Encodes an int into a reused 8-byte buffer.
 */
package protocol;

import java.util.Arrays;

import net.zalvelix.plus.ByteConverter;

public class IntEncoder {
	private byte[] buffer = new byte[8];

	public IntEncoder() {
		Arrays.fill(buffer, (byte) 0);
	}

	/**
	 * Returns the same internal array every time, so a later call overwrites bytes 0..3 of an
	 * earlier result. Bytes 4..7 stay zero.
	 */
	public byte[] intToBytes(int v) {
		byte[] b = ByteConverter.intToBytes(v);
		System.arraycopy(b, 0, buffer, 0, 4);
		return buffer;
	}
}
