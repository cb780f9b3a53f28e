/*
 * Reads a start int, an end int and a 16-bit checksum from bytes 0..9 of an array at least 12
 * bytes long. A shorter array leaves all three values 0.
 */
package protocol;

import net.zalvelix.plus.ByteConverter;

public class RangeHeader {
    private int rangeStart = 0;
    private int rangeEnd = 0;
    private short checksum = 0;
    private short reserved = 0;

    public RangeHeader(byte[] data) {
        // data must not be null, because its length is read directly.
        if (data.length < 12) {
            return;
        }

        this.rangeStart = ByteConverter.readInt(data, 0);

        this.rangeEnd = ByteConverter.readInt(data, 4);

        this.checksum = ByteConverter.readShort(data, 8);
    }

    public int getRangeEnd() {
        return rangeEnd;
    }

    public int getRangeStart() {
        return rangeStart;
    }

    public short getChecksum() {
        return checksum;
    }
}
