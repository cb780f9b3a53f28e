/*
 * Packs a device id and then two values cut to 16 bits into a new 20-byte frame; all bytes after
 * them stay zero.
 */
package protocol;

import java.util.Arrays;

import net.zalvelix.plus.ByteConverter;

public class ShortFrameEncoder {
    public static byte[] encode(int deviceId, int field0, int field1) {
        byte[] frame = new byte[20];
        Arrays.fill(frame, (byte) 0);
        int offset = 0;

        byte[] deviceIdBytes = ByteConverter.intToBytes(deviceId);
        System.arraycopy(deviceIdBytes, 0, frame, offset, deviceIdBytes.length);
        offset += deviceIdBytes.length;

        // Only the low 16 bits are kept, so -1 and 65535 both encode as 0xFFFF.
        byte[] field0Bytes = ByteConverter.shortToBytes((short) field0);
        System.arraycopy(field0Bytes, 0, frame, offset, field0Bytes.length);
        offset += field0Bytes.length;

        byte[] field1Bytes = ByteConverter.shortToBytes((short) field1);
        System.arraycopy(field1Bytes, 0, frame, offset, field1Bytes.length);
        return frame;
    }
}
