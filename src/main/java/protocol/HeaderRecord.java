/*
 * Parses a fixed 56-byte header from a byte array into package-visible fields. Multi-byte numbers
 * are decoded by hand as little-endian. load either decodes every field in order from pos, or
 * calls reset when the array is null or too short. The getters expose some of the decoded values.
 */
package protocol;

import java.util.Arrays;

public class HeaderRecord {
	byte kind;
	byte verMinor;
	byte verMajor;
	byte[] token;
	byte[] salt;
	int timestamp;
	short width;
	short height;
	int offset;
	int checksum;
	short mode;
	short level;
	short tagA;
	short tagB;

	/**
	 * Allocates the 16-byte token and 12-byte salt that load copies into. kind and the version
	 * bytes start at Java's default of zero.
	 */
	public HeaderRecord() {
		token = new byte[16];
		salt = new byte[12];
		timestamp = 0;
		width = 0;
		height = 0;
		checksum = 0;
		mode = 0;
		level = 0;
		tagA = 0;
		tagB = 0;
	}

	/**
	 * Zeroes token, salt and most scalars. mode and level are not touched, so after a rejected
	 * load they keep their earlier values.
	 */
	private void reset() {
		Arrays.fill(token, (byte) 0);
		Arrays.fill(salt, (byte) 0);
		kind = 0;
		verMinor = 0;
		verMajor = 0;
		timestamp = 0;
		width = 0;
		height = 0;
		offset = 0;
		checksum = 0;
		tagA = 0;
		tagB = 0;
	}

	public short getLevel() {
		return level;
	}

	public short getMode() {
		return mode;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public int getWidth() {
		return width;
	}

	public byte getVerMinor() {
		return verMinor;
	}

	public byte getVerMajor() {
		return verMajor;
	}

	public byte getKind() {
		return kind;
	}

	public short getTagB() {
		return tagB;
	}

	public void load(byte[] b, int pos) {
		// 16 + 12 + 7*4 = 56 bytes, the total that load reads. The check uses the whole array
		// length, so a caller passing pos > 0 must make sure 56 bytes remain from pos.
		if ((b == null) || (b.length < (16 + 12 + 7 * 4)))
			reset();
		else {
			System.arraycopy(b, pos, token, 0, 16);
			pos = pos + 16;
			System.arraycopy(b, pos, salt, 0, 12);
			pos = pos + 12;

			kind = b[pos];
			pos++;
			verMinor = b[pos];
			pos++;
			verMajor = b[pos];
			pos++;
			pos++; // one more reserved
			// The byte at pos is the lowest: bytes 0x10,0x00,0x00,0x00 give 16. Masking with 0x0ff
			// stops negative bytes from sign-extending into higher bits.
			timestamp = ((b[pos + 3] & 0x0ff) << 24) | ((b[pos + 2] & 0x0ff) << 16)
					| ((b[pos + 1] & 0x0ff) << 8) | (b[pos] & 0x0ff);
			pos = pos + 4;
			// Two bytes are combined little-endian and cast to short, so 0xFF,0xFF gives -1.
			// getWidth widens it to int and keeps the sign.
			width = (short) (((b[pos + 1] & 0x0ff) << 8) | (b[pos] & 0x0ff));
			pos = pos + 2;
			height = (short) (((b[pos + 1] & 0x0ff) << 8) | (b[pos] & 0x0ff));
			pos = pos + 2;
			offset = ((b[pos + 3] & 0x0ff) << 24) | ((b[pos + 2] & 0x0ff) << 16)
					| ((b[pos + 1] & 0x0ff) << 8) | (b[pos] & 0x0ff);
			pos = pos + 4;
			checksum = ((b[pos + 3] & 0x0ff) << 24) | ((b[pos + 2] & 0x0ff) << 16)
					| ((b[pos + 1] & 0x0ff) << 8) | (b[pos] & 0x0ff);
			pos = pos + 4;
			mode = (short) (((b[pos + 1] & 0x0ff) << 8) | (b[pos] & 0x0ff));
			pos = pos + 2;
			level = (short) (((b[pos + 1] & 0x0ff) << 8) | (b[pos] & 0x0ff));
			pos = pos + 2;
			tagA = (short) (((b[pos + 1] & 0x0ff) << 8) | (b[pos] & 0x0ff));
			pos = pos + 2;
			tagB = (short) (((b[pos + 1] & 0x0ff) << 8) | (b[pos] & 0x0ff));
			pos = pos + 2;

		}
	}
}
