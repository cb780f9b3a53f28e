/*
 * Decodes a fixed-layout record from a byte array into public fields. The no-argument constructor
 * only clears the byte arrays, so every field stays zero.
 */
package protocol;

import java.util.Arrays;

import net.zalvelix.plus.ByteConverter;

public class BufferRecord {
	public int id = 0;
	public byte[] payload = new byte[24];
	public int length = 0;
	public byte type = 0;
	public byte[] extra = new byte[4];
	public byte[] tail = new byte[3];

	public BufferRecord() {
		clearBuffers();
	}

	/**
	 * Reads 4 + 24 + 4 + 1 + 4 = 37 bytes from pos in field order: id, payload, length, type,
	 * extra. A null array keeps the cleared defaults. The payload copy throws
	 * IndexOutOfBoundsException if fewer than 24 bytes follow the id.
	 */
	public BufferRecord(byte[] data, int pos) {
		clearBuffers();
		if (data == null)
			return;
		id = ByteConverter.readInt(data, pos);
		pos = pos + 4;
		System.arraycopy(data, pos, payload, 0, payload.length);
		pos = pos + payload.length;
		length = ByteConverter.readInt(data, pos);
		pos = pos + 4;
		type = data[pos];
		pos++;
		System.arraycopy(data, pos, extra, 0, extra.length);
		pos = pos + extra.length;
	}

	private void clearBuffers() {
		Arrays.fill(payload, (byte) 0);
		Arrays.fill(extra, (byte) 0);
		Arrays.fill(tail, (byte) 0);
	}

}
