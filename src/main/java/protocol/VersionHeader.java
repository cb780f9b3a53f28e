/*
 * Decodes an 8-byte header of version, type and length from a byte array.
 */
package protocol;

import net.zalvelix.plus.ByteConverter;

public class VersionHeader {
	public short version = 1;
	public short type = 0;
	public int length = 0;

	/**
	 * Reads version at pos, type at pos + 2 and length at pos + 4. A null array keeps version at
	 * its default of 1.
	 */
	public VersionHeader(byte[] b, int pos) {
		if (b == null)
			return;
		version = ByteConverter.readShort(b, pos);
		pos = pos + 2;
		type = ByteConverter.readShort(b, pos);
		pos = pos + 2;
		length = ByteConverter.readInt(b, pos);
		pos = pos + 4;

	}
}
