/*
 * Parses a timestamp, a 16-byte key, an expiry, a 16-bit crc and one flag byte from an offset,
 * reading 4+16+4+2+1 = 27 bytes. flagsB is not filled by the parser.
 */
package protocol;

import java.util.Arrays;

import net.zalvelix.plus.ByteConverter;

public class KeyRecord {

    public int timestamp = 0;
    public byte[] key = new byte[16];
    public int expiry = 0;
    public short crc = 0;
    public byte flagsA = 0;
    public byte flagsB = 0;

    public KeyRecord(byte[] data, int offset) {
        // The key is cleared before the null check, so a null array still yields a zeroed key.
        clearKey();
        if (data == null) {
            return;
        }

        this.timestamp = ByteConverter.readInt(data, offset);
        offset += 4;

        System.arraycopy(data, offset, this.key, 0, 16);
        offset += 16;

        this.expiry = ByteConverter.readInt(data, offset);
        offset += 4;

        this.crc = ByteConverter.readShort(data, offset);
        offset += 2;

        this.flagsA = data[offset++];
    }

    private void clearKey() {
        Arrays.fill(this.key, (byte) 0);
    }
}
