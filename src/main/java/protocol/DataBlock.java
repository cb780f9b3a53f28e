/*
 * Copies a 16-byte block from a source array and decodes two ints from its start.
 */
package protocol;

import net.zalvelix.plus.ByteConverter;

public class DataBlock {
	private byte[] data = new byte[16];
	private int timestamp = 0;
	private int sequence = 0;

	public DataBlock(byte[] b, int pos) {
		if (b == null)
			return;
		// timestamp and sequence are read from the first 8 of these same 16 bytes, so they overlap
		// the raw copy.
		System.arraycopy(b, pos, data, 0, data.length);
		timestamp = ByteConverter.readInt(b, pos);
		pos = pos + 4;
		sequence = ByteConverter.readInt(b, pos);
	}

	public byte[] getData() {
		return data;
	}

}
