/*
 * Converts a record of two shorts and a four-byte tag to and from bytes in the order codeA, codeB,
 * tag. The parsing constructor reads from any offset n in a larger buffer, and toBytes writes the
 * same fields from offset zero of a 12-byte array.
 */
package protocol;

import java.util.Arrays;
import net.zalvelix.plus.ByteConverter;

public class ArrayRecord {
    public short codeA = 0;
    public short codeB = 0;
    public byte[] tag = new byte[4];
    public int total = 0;

    public byte[] toBytes() {
        // With the 2-byte shorts the parser's steps assume, only bytes 0 to 7 are written and the
        // last four stay zero.
        byte[] byArray = new byte[12];
        Arrays.fill(byArray, (byte)0);
        int n = 0;
        byte[] byArray2 = ByteConverter.shortToBytes(this.codeA);
        System.arraycopy(byArray2, 0, byArray, n, byArray2.length);
        n += byArray2.length;
        byArray2 = ByteConverter.shortToBytes(this.codeB);
        System.arraycopy(byArray2, 0, byArray, n, byArray2.length);
        n += byArray2.length;
        System.arraycopy(this.tag, 0, byArray, n, 4);
        return byArray;
    }

    public ArrayRecord(byte[] byArray, int n) {
        if (byArray == null) {
            return;
        }
        this.codeA = ByteConverter.readShort(byArray, n);
        this.codeB = ByteConverter.readShort(byArray, n += 2);
        // With n = 0, the tag comes from bytes 4 to 7, so at least n + 8 bytes must be readable.
        this.tag[0] = byArray[n += 2];
        this.tag[1] = byArray[++n];
        this.tag[2] = byArray[++n];
        this.tag[3] = byArray[n + 1];
    }

    public ArrayRecord() {
    }
}
