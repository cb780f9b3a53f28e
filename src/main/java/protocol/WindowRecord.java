/*
 * Holds an int base and several shorts in a 12-byte layout. base, first, second and third are read
 * and written in that order; with four-byte ints and two-byte shorts they fill indexes 0-9, and
 * the last two bytes stay zero. fourth is neither read nor written.
 */
package protocol;

import java.util.Arrays;
import net.zalvelix.plus.ByteConverter;

public class WindowRecord {

    public WindowRecord() {

    }
    public WindowRecord(byte[] src, int offset) {
        // A null src leaves every field zero; otherwise src needs ten bytes from offset.
        if(src == null)
            return;
        base = ByteConverter.readInt(src, offset);
        offset = offset + 4;
        first = ByteConverter.readShort(src, offset);
        offset = offset + 2;
        second = ByteConverter.readShort(src, offset);
        offset = offset + 2;
        third = ByteConverter.readShort(src, offset);
    }

    public byte[] toBytes() {
        byte[] data = new byte[12];
        Arrays.fill(data, (byte)0);

        byte[] d = ByteConverter.intToBytes(base);
        int offset = 0;
        System.arraycopy(d, 0, data, offset, d.length);
        offset += d.length;

        d = ByteConverter.shortToBytes(first);
        System.arraycopy(d, 0, data, offset, d.length);
        offset += d.length;

        d = ByteConverter.shortToBytes(second);
        System.arraycopy(d, 0, data, offset, d.length);
        offset += d.length;

        // third is the last field, so the cursor is not advanced after it.
        d = ByteConverter.shortToBytes(third);
        System.arraycopy(d, 0, data, offset, d.length);
        return  data;
    }

    public int base = 0;
    public short first = 0;
    public short second = 0;
    public short third = 0;
    public short fourth = 0;
}
