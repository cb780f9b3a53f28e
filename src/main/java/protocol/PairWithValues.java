/*
 * Reads two ints from a byte array into public fields. The values array starts zeroed.
 */
package protocol;

import java.util.Arrays;

import net.zalvelix.plus.ByteConverter;

public class PairWithValues {
	public int first = 0;
	public int second = 0;
	public int[] values = new int[2];

	/**
	 * first comes from pos and second from pos + 4. A null array keeps zeros.
	 */
	public PairWithValues(byte[] b, int pos) {
		clearValues();
		if (b == null)
			return;
		first = ByteConverter.readInt(b, pos);
		pos = pos + 4;
		second = ByteConverter.readInt(b, pos);
	}

	private void clearValues() {
		Arrays.fill(values, 0);
	}

}
