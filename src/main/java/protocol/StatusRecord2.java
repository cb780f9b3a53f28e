/*
 * Converts an 8-byte status record of an int id, a short status and two mode bytes to and from
 * bytes, reading from any offset and writing from zero. status stays at -1 when no data is parsed.
 */
package protocol;

import java.util.Arrays;
import net.zalvelix.plus.ByteConverter;

public class StatusRecord2 {
    public int recordId = 0;
    public short status = -1;
    public byte modeA = 0;
    public byte modeB = 0;

    public StatusRecord2(byte[] byArray, int n) {
        if (byArray == null) {
            return;
        }
        this.recordId = ByteConverter.readInt(byArray, n);
        this.status = ByteConverter.readShort(byArray, n += 4);
        this.modeA = byArray[n += 2];
        this.modeB = byArray[n + 1];
    }

    public StatusRecord2() {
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
        // The compound assignment moves n past the status, to 6 when the converter returns 4 and 2
        // bytes, so modeA lands at 6 and modeB at 7.
        byArray[n += byArray2.length] = this.modeA;
        byArray[n + 1] = this.modeB;
        return byArray;
    }
}
