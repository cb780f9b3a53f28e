package protocol;

import java.util.Arrays;
import net.zalvelix.plus.ByteConverter;

public class IntEncoder2 {

    /**
     * Places the ByteConverter encoding at the start of an 8-byte buffer. The bytes after it stay
     * zero.
     */
    public static byte[] intToBytes(int value) {
        byte[] buffer = new byte[8];
        Arrays.fill(buffer, (byte)0);
        byte[] encoded = ByteConverter.intToBytes(value);
        System.arraycopy(encoded, 0, buffer, 0, encoded.length);
        return buffer;
    }
}
