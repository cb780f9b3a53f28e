/*
 * Builds a 12-byte status frame holding the sequence, a type byte, a version byte, two zero bytes
 * and the device id, in that order.
 */
package protocol;

import java.util.Arrays;

import net.zalvelix.plus.ByteConverter;

public class DeviceStatusFrame {

    /**
     * u32 sequence
     */
    public int sequence = 0;

    /**
     * u8, frame type
     */
    public byte type = 0;

    /**
     * u8, protocol version
     */
    public byte version = 15;

    /**
     * reserved u16, not serialized
     */
    public short reserved = 0;

    /**
     * u32, device id
     */
    public int deviceId = 0;

    public byte[] toBytes() {
        byte[] temp = new byte[12];
        Arrays.fill(temp, (byte) 0);

        int offset = 0;

        byte[] b0 = ByteConverter.intToBytes(this.sequence);
        System.arraycopy(b0, 0, temp, offset, b0.length);
        offset += b0.length;

        temp[offset++] = this.type;
        temp[offset++] = this.version;

        // The two-byte gap stays zero from the fill, whatever value the reserved field holds.
        offset += 2;

        byte[] b1 = ByteConverter.intToBytes(this.deviceId);
        System.arraycopy(b1, 0, temp, offset, b1.length);

        return temp;
    }
}
