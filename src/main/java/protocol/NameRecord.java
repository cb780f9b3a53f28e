package protocol;

import net.zalvelix.plus.ByteConverter;

/**
 * A two-part version number plus a fixed 28-byte name field.
 */
public class NameRecord {
	public int majorVersion;
	public int minorVersion;
	private byte[] nameBytes = new byte[28];

	public NameRecord(int majorVersion, int minorVersion) {
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
	}

	public String getName() {
		int len = nameBytes.length;
		String s = ByteConverter.readString(nameBytes, 0, len);
		return s;
	}

	public void setName(String name) {
		if (name == null)
			return;
		// Uses the platform default charset, so the byte count can differ from the character
		// count.
		byte[] b = name.getBytes();
		int l = b.length;
		// Names longer than 28 bytes are cut to 28. Bytes past a shorter name are set to zero.
		if (l > nameBytes.length)
			l = nameBytes.length;
		java.util.Arrays.fill(this.nameBytes, (byte) 0);
		System.arraycopy(b, 0, this.nameBytes, 0, l);
	}

}
