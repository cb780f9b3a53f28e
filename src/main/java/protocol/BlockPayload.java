/*
 * Parses a state byte, a revision byte, a 4-byte header and a 64-byte body from a byte array at an
 * offset. A null array or one shorter than 80 bytes resets every field to its initial value
 * instead.
 */
package protocol;

import java.util.Arrays;

public class BlockPayload {
    /**
     * u8
     */
    byte state = 0;

    /**
     * u8
     */
    byte revision = 1;
    byte[] header = new byte[4];
    byte[] body = new byte[64];

    /**
     * Restores the initializer values, so a rejected parse keeps no bytes from an earlier parse.
     */
    private void reset() {
        this.state = 0;
        this.revision = 1;
        Arrays.fill(this.header, (byte) 0);
        Arrays.fill(this.body, (byte) 0);
    }

    public void parse(byte[] data, int offset) {
        // The 80-byte minimum applies to the whole array, not to the bytes that remain after
        // offset.
        if (data == null || data.length < 80) {
            reset();
            return;
        }

        this.state = data[offset++];
        this.revision = data[offset++];
        // Two bytes after the revision are skipped, so the header starts at offset + 4 and the
        // body at offset + 8.
        offset += 2;

        System.arraycopy(data, offset, this.header, 0, this.header.length);
        offset += this.header.length;

        System.arraycopy(data, offset, this.body, 0, this.body.length);
        offset += this.body.length;
    }
}
