/*
 * Converts codeA, codeB, total and checksum to and from bytes in that order, reading from any
 * offset n and writing a 12-byte array from zero.
 */
package protocol;

import java.util.Arrays;
import net.zalvelix.plus.ByteConverter;

public class ShortIntRecord {
    public short codeA = 0;
    public short codeB = 0;
    public int total = 0;
    public short checksum = 0;
    public short flags = 0;

    public ShortIntRecord(byte[] byArray, int n) {
        if (byArray == null) {
            return;
        }
        this.codeA = ByteConverter.readShort(byArray, n);
        this.codeB = ByteConverter.readShort(byArray, n += 2);
        this.total = ByteConverter.readInt(byArray, n += 2);
        // Because total is 4 bytes wide, checksum comes from n + 8 and the read spans ten bytes;
        // flags is never read.
        this.checksum = ByteConverter.readShort(byArray, n + 4);
    }

    public byte[] toBytes() {
        // With the parser's sizes the layout is codeA 0 to 1, codeB 2 to 3, total 4 to 7 and
        // checksum 8 to 9, with bytes 10 to 11 staying zero.
        byte[] byArray = new byte[12];
        Arrays.fill(byArray, (byte)0);
        int n = 0;
        byte[] byArray2 = ByteConverter.shortToBytes(this.codeA);
        System.arraycopy(byArray2, 0, byArray, n, byArray2.length);
        n += byArray2.length;
        byArray2 = ByteConverter.shortToBytes(this.codeB);
        System.arraycopy(byArray2, 0, byArray, n, byArray2.length);
        n += byArray2.length;
        byArray2 = ByteConverter.intToBytes(this.total);
        System.arraycopy(byArray2, 0, byArray, n, byArray2.length);
        n += byArray2.length;
        byArray2 = ByteConverter.shortToBytes(this.checksum);
        System.arraycopy(byArray2, 0, byArray, n, byArray2.length);
        return byArray;
    }

    public ShortIntRecord() {
    }
}
