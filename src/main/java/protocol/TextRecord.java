/*
 * Builds a 36-byte record from an id and a 24-byte text field set from a string.
 */
package protocol;

import java.util.Arrays;

import net.zalvelix.plus.ByteConverter;

public class TextRecord {
	private int id = 0;
	private byte[] textBytes = new byte[24];
	private int version = 0;
	private int checksum = 0;

	public TextRecord() {
		clearText();
	}

	private void clearText() {
		Arrays.fill(textBytes, (byte) 0);
	}

	public byte[] toBytes() {
		int pos = 0;
		// 4 + 24 + 4 + 4 = 36 bytes: id at 0..3, text at 4..27, and offsets 28..35 keep the zero
		// fill.
		byte[] b = new byte[4 + 24 + 4 + 4];
		Arrays.fill(b, (byte) 0);
		byte[] bb;
		bb = ByteConverter.intToBytes(id);
		System.arraycopy(bb, 0, b, pos, bb.length);
		pos = pos + bb.length;
		System.arraycopy(textBytes, 0, b, pos, textBytes.length);
		pos = pos + textBytes.length;
		
		return b;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Clearing first means null empties the text. Encodings over 24 bytes are cut, and shorter
	 * ones leave zero bytes after them.
	 */
	public void setText(String text) {
		Arrays.fill(textBytes, (byte) 0);
		if (text == null)
			return;
		byte[] b = text.getBytes();
		int l = b.length;
		if (l > textBytes.length)
			l = textBytes.length;
		System.arraycopy(b, 0, this.textBytes, 0, l);
	}

}
