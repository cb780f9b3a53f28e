/*
 * Converts a record of two shorts and an 8-byte serial to and from bytes in the order codeA,
 * codeB, serial. It reads from offset n and writes into a 16-byte array.
 */
package protocol;

import java.util.Arrays;
import net.zalvelix.plus.ByteConverter;

public class KeyRecord2 {
    public short codeA = 0;
    public short codeB = 0;
    public byte[] serial = new byte[8];
    public int stamp = 0;

    public byte[] toBytes() {
        // With 2-byte shorts, only bytes 0 to 11 are written and bytes 12 to 15 stay zero.
        byte[] byArray = new byte[16];
        Arrays.fill(byArray, (byte)0);
        int n = 0;
        byte[] byArray2 = ByteConverter.shortToBytes(this.codeA);
        System.arraycopy(byArray2, 0, byArray, n, byArray2.length);
        n += byArray2.length;
        byArray2 = ByteConverter.shortToBytes(this.codeB);
        System.arraycopy(byArray2, 0, byArray, n, byArray2.length);
        n += byArray2.length;
        System.arraycopy(this.serial, 0, byArray, n, 8);
        return byArray;
    }

    public KeyRecord2(byte[] byArray, int n) {
        if (byArray == null) {
            return;
        }
        this.codeA = ByteConverter.readShort(byArray, n);
        n += 2;
        this.codeB = ByteConverter.readShort(byArray, n);
        n += 2;
        // Copies the serial from n + 4 through n + 11 one byte at a time, advancing n after each
        // byte.
        for (int i = 0; i < 8; ++i) {
            this.serial[i] = byArray[n];
            ++n;
        }
    }

    public KeyRecord2() {
    }
}
