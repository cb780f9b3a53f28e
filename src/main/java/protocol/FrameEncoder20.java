/*
 * Packs a device id, two values cut to 16 bits, a third int, a zero int and a fourth int into a
 * new 20-byte frame, in that order.
 */
package protocol;

import java.util.Arrays;

import net.zalvelix.plus.ByteConverter;

public class FrameEncoder20 {
    public static byte[] encode(int deviceId, int field0, int field1, int field2, int field3) {
        byte[] frame = new byte[20];
        Arrays.fill(frame, (byte) 0);
        int offset = 0;

        byte[] deviceIdBytes = ByteConverter.intToBytes(deviceId);
        System.arraycopy(deviceIdBytes, 0, frame, offset, deviceIdBytes.length);
        offset += deviceIdBytes.length;

        // The cast keeps only the low 16 bits. For example, field0 = 70000 (0x11170) is written as
        // 0x1170 = 4464.
        byte[] field0Bytes = ByteConverter.shortToBytes((short) field0);
        System.arraycopy(field0Bytes, 0, frame, offset, field0Bytes.length);
        offset += field0Bytes.length;

        byte[] field1Bytes = ByteConverter.shortToBytes((short) field1);
        System.arraycopy(field1Bytes, 0, frame, offset, field1Bytes.length);
        offset += field1Bytes.length;

        byte[] field2Bytes = ByteConverter.intToBytes(field2);
        System.arraycopy(field2Bytes, 0, frame, offset, field2Bytes.length);
        offset += field2Bytes.length;

        // A zero int is always written between field2 and field3. With 4-byte ints and 2-byte
        // shorts, the parts total 4+2+2+4+4+4 = 20 bytes, filling the frame exactly.
        byte[] zeroBytes = ByteConverter.intToBytes(0);
        System.arraycopy(zeroBytes, 0, frame, offset, zeroBytes.length);
        offset += zeroBytes.length;

        byte[] field3Bytes = ByteConverter.intToBytes(field3);
        System.arraycopy(field3Bytes, 0, frame, offset, field3Bytes.length);
        return frame;
    }
}
