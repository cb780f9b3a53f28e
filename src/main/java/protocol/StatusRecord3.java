/*
 * Reads and writes a 12-byte status record. The parsing constructor reads version, mode, level,
 * interval, count, kind and offset in that order. toBytes writes only version through count and
 * leaves the last bytes zero, so kind and offset are not written.
 */
package protocol;

import java.util.Arrays;
import net.zalvelix.plus.ByteConverter;

public class StatusRecord3 {

    public StatusRecord3() {
        reset();
    }

    public StatusRecord3(byte[] src, int offset) {
        reset();
        // A null src keeps the defaults: version 1, mode 1, interval 600, all else zero.
        if(src == null)
            return;
        version = ByteConverter.readInt(src, offset);
        offset += 4;
        mode = src[offset];
        offset++;
        level = src[offset];
        offset++;
        interval = ByteConverter.readShort(src, offset);
        offset += 2;
        count = src[offset];
        offset++;
        kind = src[offset];
        offset++;
        // The parameter offset is the read cursor here; the field of the same name is set through
        // this.offset.
        this.offset = ByteConverter.readShort(src, offset);
    }

    private void reset() {
    }

    public byte[] toBytes() {
        byte[] data = new byte[12];
        Arrays.fill(data, (byte)0);

        byte[] d = ByteConverter.intToBytes(version);
        int offset = 0;
        System.arraycopy(d, 0, data, offset, d.length);
        offset += d.length;
        data[offset] = mode;
        offset++;
        data[offset] = level;
        offset++;
        d = ByteConverter.shortToBytes(interval);
        System.arraycopy(d, 0, data, offset, d.length);
        offset += d.length;
        // count is the last byte written, at index 8 if intToBytes yields four bytes; indexes 9-11
        // stay zero.
        data[offset] = count;
        return data;
    }

    public short getOffset() {
        return offset;
    }
    /**
     * The short is widened with its sign, so a stored negative interval stays negative.
     */
    public int getInterval() {
        return interval;
    }
    public byte getKind() {return kind;}

    public int version = 1;
    public byte mode = (byte)1;
    public byte level = 0;
    public short interval = 600;
    public byte count = 0;
    public byte kind = 0;
    public short offset = 0;

}
