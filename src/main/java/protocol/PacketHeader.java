/*
 * Decodes a packet header of id, kind, flags, count and a 32-byte payload from a byte array,
 * exposing id and kind through getters.
 */
package protocol;

import java.util.Arrays;

import net.zalvelix.plus.ByteConverter;

public class PacketHeader {
	private int id = 0;
	private short kind = 0;
	private byte flags = 0;
	private byte[] reserved = new byte[5];
	private int count = 0;
	private byte[] payload = new byte[32];

	/**
	 * Needs 48 bytes from pos: id 0..3, kind 4..5, flags 6, reserved 7..11, count 12..15, payload
	 * 16..47. A null array leaves the payload zeroed.
	 */
	public PacketHeader(byte[] b, int pos) {
		clearPayload();
		if (b == null)
			return;
		id = ByteConverter.readInt(b, pos);
		pos = pos + 4;
		kind = ByteConverter.readShort(b, pos);
		pos = pos + 2;
		flags = b[pos];
		pos++;
		// The five reserved bytes are skipped, not copied, so count starts at offset 12 from pos.
		pos = pos + reserved.length;
		count = ByteConverter.readInt(b, pos);
		pos = pos + 4;
		System.arraycopy(b, pos, payload, 0, payload.length);
		pos = pos + payload.length;
	}

	private void clearPayload() {
		Arrays.fill(payload, (byte) 0);
	}

	public int getId() {
		return id;
	}

	public short getKind() {
		return kind;
	}

}
