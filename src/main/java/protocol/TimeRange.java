/*
 * Decodes start, end and interval ints from bytes 0..11 of an array at least 16 bytes long. A
 * shorter array leaves start and end at -1 and interval at 0, and a null array throws on the
 * length check.
 */
package protocol;

import net.zalvelix.plus.ByteConverter;

public class TimeRange {
    private int startTime = -1;
    private int endTime = -1;
    private int interval = 0;

    public TimeRange(byte[] data) {
        if (data.length < 16) {
            return;
        }

        // One 4-byte buffer is reused, and each copy fills it completely before bytesToInt reads
        // it. Bytes 12..15 are required by the length check but never read.
        byte b[] = new byte[4];

        System.arraycopy(data, 0, b, 0, b.length);
        this.startTime = ByteConverter.bytesToInt(b);

        System.arraycopy(data, 4, b, 0, b.length);
        this.endTime = ByteConverter.bytesToInt(b);

        System.arraycopy(data, 8, b, 0, b.length);
        this.interval = ByteConverter.bytesToInt(b);
    }

    public int getStartTime() {
        return startTime;
    }

    public int getInterval() {
        return interval;
    }

    public int getEndTime() {
        return endTime;
    }
}
