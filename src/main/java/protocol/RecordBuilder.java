/*
 * Builds a 32-byte record from a code, a switch and optional text, and returns null when the code
 * is negative.
 */
package protocol;

import java.util.Arrays;
import net.zalvelix.plus.ByteConverter;

public class RecordBuilder {
    public static byte[] buildRecord(int n, int n2, String string) {
        if (n < 0) {
            return null;
        }
        byte[] byArray = new byte[32];
        Arrays.fill(byArray, (byte)0);
        int n3 = 0;
        // The cast keeps the low 16 bits, so 40000 is stored as -25536.
        byte[] byArray2 = ByteConverter.shortToBytes((short)n);
        System.arraycopy(byArray2, 0, byArray, n3, byArray2.length);
        n3 += byArray2.length;
        if (n2 == 1) {
            // Byte 2 is 1 only when n2 equals 1; the text starts at byte 3 and is cut to 24 bytes,
            // leaving bytes 27 to 31 zero.
            byArray[n3] = 1;
        } else {
            byArray[n3] = 0;
        }
        ++n3;
        if (string != null) {
            byArray2 = string.getBytes();
            System.arraycopy(byArray2, 0, byArray, n3, byArray2.length <= 24 ? byArray2.length : 24);
        }
        return byArray;
    }
}
