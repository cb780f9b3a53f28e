/*
 * Decodes a header of reserved bytes, kind, version, mode, flag bytes and a timestamp from a byte
 * array. A separate 25-byte name field is set from and read back as a string.
 */
package protocol;

import java.io.Serializable;
import java.util.Arrays;

import net.zalvelix.plus.ByteConverter;

public class NamedHeader implements Serializable {
	public byte[] reserved = new byte[4];
	public byte kind = 0;
	public byte version = 0;
	public byte mode = 0;
	public int timestamp = 0;
	public byte flagA = 0;
	public byte flagB = 0;
	public byte flagC = 0;
	public byte flagD = 0;
	public byte[] nameBytes = new byte[25];
	public byte tail = 0;

	public NamedHeader() {
		clearReserved();
	}

	/**
	 * Layout from pos2: reserved 0..3, kind 4, version 5, mode 6, flagC 7, timestamp 8..11, flagA
	 * 12, flagB 13, flagD 14, for 15 bytes. There is no null check, so a null array throws
	 * NullPointerException at b.length.
	 */
	public NamedHeader(byte[] b, int pos2) {
		int pos = pos2;
		int L = b.length;
		clearReserved();
		System.arraycopy(b, pos, reserved, 0, reserved.length);
		pos = pos + reserved.length;
		kind = b[pos];
		pos++;
		version = b[pos];
		pos++;
		mode = b[pos];
		pos++;
		flagC = b[pos];
		pos++;
		timestamp = ByteConverter.readInt(b, pos);
		pos = pos + 4;
		flagA = b[pos];
		pos++;
		flagB = b[pos];
		pos++;
		flagD = b[pos];
		pos++;
	}

	private void clearReserved() {
		Arrays.fill(reserved, (byte) 0);
	}

	public String getName() {
		String s = ByteConverter.readString(nameBytes, 0, nameBytes.length);
		return s;
	}

	/**
	 * Clearing first means a null name empties the field and a shorter name leaves zeros after it.
	 * getBytes uses the platform default charset, and encodings over 25 bytes are cut, which can
	 * split a multi-byte character.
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
