/*
 * Packs a count, four single-byte fields and 12 reserved bytes into a 20-byte array.
 */
package protocol;

import java.util.Arrays;

import net.zalvelix.plus.ByteConverter;

public class RecordBlock {
	public int count = 0;
	public byte status = 0;
	public byte mode = 0;
	public byte level = 0;
	public byte type = 0;
	private byte[] reserved = new byte[12];

	public RecordBlock() {
		clearReserved();
	}

	private void clearReserved() {
		Arrays.fill(reserved, (byte) 0);
	}

	public byte[] toBytes() {
		int pos = 0;
		// Layout: count 0..3, status 4, mode 5, level 6, type 7, reserved 8..19, filling all 20
		// bytes.
		byte[] b = new byte[4 + 4 + 12];
		Arrays.fill(b, (byte) 0);
		byte[] bb = ByteConverter.intToBytes(count);
		System.arraycopy(bb, 0, b, pos, bb.length);
		pos = pos + bb.length;
		b[pos] = status;
		pos++;
		b[pos] = mode;
		pos++;
		b[pos] = level;
		pos++;
		b[pos] = type;
		pos++;
		System.arraycopy(reserved, 0, b, pos, reserved.length);
		pos = pos + reserved.length;
		return b;
	}

	/**
	 * Copies min(12, r.length) bytes. A 5-byte r replaces only reserved[0..4] and leaves the rest
	 * unchanged. A null r is ignored.
	 */
	public void setReserved(byte[] r) {
		if (r == null)
			return;
		int l = reserved.length;
		if (l > r.length)
			l = r.length;
		System.arraycopy(r, 0, reserved, 0, l);
	}

}
