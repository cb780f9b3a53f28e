/*
 * Reads two ints and two shorts from a byte array at n, n + 4, n + 8 and n + 10, using 12 bytes; a
 * null array leaves the numeric fields at zero.
 */
package protocol;

import net.zalvelix.plus.ByteConverter;

public class ParsedRecord {
    public int valueA = 0;
    public int valueB = 0;
    public short shortA = 0;
    public short shortB = 0;
    public int[] ids = new int[2];

    public ParsedRecord(byte[] byArray, int n) {
        if (byArray == null) {
            return;
        }
        this.valueA = ByteConverter.readInt(byArray, n);
        this.valueB = ByteConverter.readInt(byArray, n += 4);
        this.shortA = ByteConverter.readShort(byArray, n += 4);
        this.shortB = ByteConverter.readShort(byArray, n + 2);
    }
}
