/*
 * Serializes an id, four single-byte settings and a 12-byte reserved block into a 20-byte array.
 * Callers set the public fields directly, then call toBytes.
 */
package protocol;

import java.util.Arrays;

import net.zalvelix.plus.ByteConverter;

public class ControlBlock {
    /**
     * u32, 4 bytes
     */
    public int id = 0;

    /**
     * u8, 1 byte
     */
    public byte mode = 0;

    /**
     * u8
     */
    public byte flags = 0;

    /**
     * u8
     */
    public byte level = 0;

    /**
     * u8
     */
    public byte channel = 0;

    /**
     * reserve, 12bytes, offset = 8
     */
    public byte[] padding = new byte[12];

    public ControlBlock() {
        clearPadding();
    }

    private void clearPadding() {
        Arrays.fill(this.padding, (byte) 0);
    }

    public byte[] toBytes() {

        // 20 bytes = 4 (id) + 4 single bytes + 12 padding, the layout the field comments give.
        byte[] arr = new byte[20];
        Arrays.fill(arr, (byte) 0);

        int offset = 0;

        byte[] tmp = ByteConverter.intToBytes(this.id);
        System.arraycopy(tmp, 0, arr, offset, tmp.length);
        offset += tmp.length;

        arr[offset++] = this.mode;
        arr[offset++] = this.flags;
        arr[offset++] = this.level;
        arr[offset++] = this.channel;

        // Padding is copied as it is held, so any nonzero bytes a caller puts in it are written
        // out.
        System.arraycopy(this.padding, 0, arr, offset, this.padding.length);
        offset += this.padding.length;

        return arr;
    }
}
