/*
 * Splits the first 16 bytes of the input into two 8-byte keys. Input shorter than 16 bytes leaves
 * both keys all zero, and only the second key is exposed, as text.
 */
package protocol;

import java.util.Arrays;
import net.zalvelix.plus.ByteConverter;

public class CardKeyPair {
	private byte[] keyA;
	private byte[] keyB;

	public CardKeyPair(byte[] param) {
		keyA = new byte[8];
		keyB = new byte[8];
        Arrays.fill(keyA,(byte) 0);
        Arrays.fill(keyB,(byte) 0);

		if(param.length < 16) return;
        System.arraycopy(param, 0, keyA, 0, keyA.length);
        System.arraycopy(param, 0 + keyA.length, keyB, 0, keyB.length);
	}

	public String getKeyBText() {
		return ByteConverter.readString(keyB, 0, keyB.length);
	}
	
}
