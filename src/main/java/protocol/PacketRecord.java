/*
 * Decodes a fixed record of type, version, length, two int triples and trailing status bytes from
 * a byte array.
 */
package protocol;

import net.zalvelix.plus.ByteConverter;

public class PacketRecord {
	public int[] values = new int[3];
	public byte flagA = 0;
	public byte flagB = 0;
	public int[] extra = new int[3];
	public byte tail = 0;
	public byte status = 0;
	public byte type;
	public byte version;
	public short length;

	/**
	 * Reads 34 bytes from pos: type 0, version 1, length 2..3, values 4..15, flagA 16, flagB 17,
	 * padding 18..19, extra 20..31, tail 32, status 33. A null array leaves all fields zero.
	 */
	public PacketRecord(byte[] b, int pos) {
		clearArrays();
		if (b == null)
			return;
		type = b[pos];
		pos++;
		version = b[pos];
		pos++;
		length = ByteConverter.readShort(b, pos);
		pos = pos + 2;
		for (int i = 0; i < 3; i++) {
			values[i] = ByteConverter.readInt(b, pos);
			pos = pos + 4;
		}
		flagA = b[pos];
		pos++;
		flagB = b[pos];
		pos = pos + 1;
		// Skips two padding bytes so extra starts at offset 20 from pos.
		pos = pos + 2;
		for (int i = 0; i < 3; i++) {
			extra[i] = ByteConverter.readInt(b, pos);
			pos = pos + 4;
		}
		tail = b[pos];
		pos++;
		status = b[pos];
	}

	private void clearArrays() {
		for (int i = 0; i < 3; i++) {
			values[i] = 0;
			extra[i] = 0;
		}
	}

}
