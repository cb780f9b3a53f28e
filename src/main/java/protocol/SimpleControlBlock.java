/*
 * Serializes id, mode, flags and level into a 16-byte array whose other bytes are zero. The
 * counter field is not written.
 */
package protocol;

import java.util.Arrays;

import net.zalvelix.plus.ByteConverter;

public class SimpleControlBlock {
    /**
     * offset 0, [4]
     */
    public int id = 0;

    /**
     * offset 4, [1]
     */
    public byte mode = 0;

    /**
     * offset 5, [1]
     */
    public byte flags = 0;

    /**
     * offset 6, [1]
     */
    public byte level = 0;
    public int counter = 0;

    public SimpleControlBlock() {
        reset();
    }

    /**
     * The body is empty, so the field initializers alone set the starting values.
     */
    private void reset() {
    }

    public byte[] toBytes() {
        byte[] arr = new byte[16];
        // Follows the field comments: id at 0, mode at 4, flags at 5 and level at 6, leaving bytes
        // 7..15 zero.
        Arrays.fill(arr, (byte) 0);

        int offset = 0;

        byte[] tmp = ByteConverter.intToBytes(this.id);
        System.arraycopy(tmp, 0, arr, offset, tmp.length);
        offset += tmp.length;

        arr[offset++] = this.mode;
        arr[offset++] = this.flags;
        arr[offset++] = this.level;

        return arr;
    }
}
