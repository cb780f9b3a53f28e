/*
 * Decodes a 12-byte key and a short code from a byte array. The constructor never fills data, so
 * it stays zero.
 */
package protocol;

import java.util.Arrays;

import net.zalvelix.plus.ByteConverter;

public class ExtendedRecord {
	public byte[] key = new byte[12];
	public short code = 0;
	public byte[] data = new byte[46];

	/**
	 * Reads 14 bytes from pos, key then code. A null array keeps the cleared buffers.
	 */
	public ExtendedRecord(byte[] b, int pos) {
		clearBuffers();
		if (b == null)
			return;
		System.arraycopy(b, pos, key, 0, key.length);
		pos = pos + key.length;
		code = ByteConverter.readShort(b, pos);
		pos = pos + 2;
	}

	private void clearBuffers() {
		Arrays.fill(key, (byte) 0);
		Arrays.fill(data, (byte) 0);
	}

}
