/*
 * Converts two shorts, an int and a checksum short to and from bytes in the order codeA, codeB,
 * total, checksum. Parsing starts at any offset n, and toBytes fills a 16-byte array from zero.
 */
package protocol;

import java.util.Arrays;
import net.zalvelix.plus.ByteConverter;

public class MixedRecord {
    public short codeA = 0;
    public short codeB = 0;
    public int total = 0;
    public short checksum = 0;
    public short[] reserved = new short[3];

    public MixedRecord(byte[] byArray, int n) {
        if (byArray == null) {
            return;
        }
        this.codeA = ByteConverter.readShort(byArray, n);
        this.codeB = ByteConverter.readShort(byArray, n += 2);
        this.total = ByteConverter.readInt(byArray, n += 2);
        // Because the int is 4 bytes wide, the fields come from n, n + 2, n + 4 and n + 8, so ten
        // bytes from n are read.
        this.checksum = ByteConverter.readShort(byArray, n + 4);
    }

    public MixedRecord() {
    }

    public byte[] toBytes() {
        // With the parser's 2- and 4-byte sizes, bytes 10 to 15 stay zero after the four fields
        // are written.
        byte[] byArray = new byte[16];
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
}
