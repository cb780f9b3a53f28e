/*
 * Reads a timestamp int from bytes 0..3 and a flag byte from byte 4 of an array at least 8 bytes
 * long. A shorter array leaves both values 0.
 */
package protocol;

import net.zalvelix.plus.ByteConverter;

public class TimedFlags {
    private int timestamp = 0;
    private byte flags = 0;

    public TimedFlags(byte[] data) {
        if (data.length < 8) {
            return;
        }

        byte b[] = new byte[4];

        System.arraycopy(data, 0, b, 0, b.length);
        timestamp = ByteConverter.bytesToInt(b);

        this.flags = data[4];
    }

    public int getTimestamp() {
        return timestamp;
    }

    /**
     * For example, a stored byte 0xF0 (-16 signed) is returned as 240.
     */
    public int getFlags() {
        return flags & 0xFF; // 转换为无符号整数
    }
}
