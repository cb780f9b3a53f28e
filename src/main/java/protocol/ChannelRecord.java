/*
 * Maps an 8-byte record to fields and back: a 4-byte id, a 2-byte status and two single flag
 * bytes. Fields are read from any offset and written from offset zero.
 */
package protocol;

import java.util.Arrays;
import net.zalvelix.plus.ByteConverter;

public class ChannelRecord {
    public int recordId = 0;
    /**
     * The -1 defaults of status and flagB remain when the constructor receives a null array.
     */
    public short status = -1;
    public byte flagA = 0;
    public byte flagB = -1;

    public ChannelRecord(byte[] byArray, int n) {
        if (byArray == null) {
            return;
        }
        // With n = 10, the fields come from bytes 10, 14, 16 and 17, so the buffer needs at least
        // n + 8 bytes.
        this.recordId = ByteConverter.readInt(byArray, n);
        this.status = ByteConverter.readShort(byArray, n += 4);
        this.flagA = byArray[n += 2];
        this.flagB = byArray[n + 1];
    }

    public ChannelRecord() {
    }

    public byte[] toBytes() {
        byte[] byArray = new byte[8];
        Arrays.fill(byArray, (byte)0);
        int n = 0;
        byte[] byArray2 = ByteConverter.intToBytes(this.recordId);
        System.arraycopy(byArray2, 0, byArray, n, byArray2.length);
        n += byArray2.length;
        byArray2 = ByteConverter.shortToBytes(this.status);
        System.arraycopy(byArray2, 0, byArray, n, byArray2.length);
        n += byArray2.length;
        byArray2 = new byte[]{this.flagA};
        System.arraycopy(byArray2, 0, byArray, n, 1);
        ++n;
        byArray2 = new byte[]{this.flagB};
        System.arraycopy(byArray2, 0, byArray, n, 1);
        return byArray;
    }
}
