/*
 * Maps a record of a 32-byte name, a short code, kind and flags bytes and a size to and from
 * bytes. The reader and toBytes share offsets: name 0..31, code 32..33, kind 34, flags 35, size
 * 36..39.
 */
package protocol;

import java.util.Arrays;

import net.zalvelix.plus.ByteConverter;

public class NamedRecord {
	public byte[] nameBytes = new byte[32];
	public short code = 0;
	public byte kind = 0;
	public byte flags = 0;
	public int size = 0;
	public int offset = 0;

	public NamedRecord() {
		clearName();
	}

	/**
	 * Reads 40 bytes from pos. A null array leaves the name zeroed and the numbers zero.
	 */
	public NamedRecord(byte[] b, int pos) {
		clearName();
		if (b == null)
			return;
		System.arraycopy(b, pos, nameBytes, 0, nameBytes.length);
		pos = pos + nameBytes.length;
		code = ByteConverter.readShort(b, pos);
		pos = pos + 2;
		kind = b[pos];
		pos++;
		flags = b[pos];
		pos++;
		size = ByteConverter.readInt(b, pos);
		pos = pos + 4;
	}

	private void clearName() {
		Arrays.fill(nameBytes, (byte) 0);
	}

	public byte[] toBytes() {
		int pos = 0;
		// 32 + 4 + 8 = 44 bytes. After size at 36..39, offsets 40..43 keep the zero fill.
		byte[] b = new byte[32 + 4 + 8];
		Arrays.fill(b, (byte) 0);
		System.arraycopy(nameBytes, 0, b, pos, nameBytes.length);
		pos = pos + nameBytes.length;
		byte[] bb = ByteConverter.shortToBytes((short) code);
		System.arraycopy(bb, 0, b, pos, bb.length);
		pos = pos + bb.length;
		b[pos] = kind;
		pos++;
		b[pos] = flags;
		pos++;
		bb = ByteConverter.intToBytes(size);
		System.arraycopy(bb, 0, b, pos, bb.length);
		pos = pos + bb.length;

		return b;
	}

	public String getName() {
		String s = ByteConverter.readString(nameBytes, 0, nameBytes.length);
		return s;
	}

	/**
	 * Clearing before the null check makes setName(null) empty the name. Encodings longer than 32
	 * bytes are cut to 32, and shorter ones leave trailing zeros.
	 */
	public void setName(String name) {
		Arrays.fill(nameBytes, (byte) 0);
		if (name == null)
			return;
		byte[] b = name.getBytes();
		int l = b.length;
		if (l > nameBytes.length)
			l = nameBytes.length;
		System.arraycopy(b, 0, this.nameBytes, 0, l);
	}

}
