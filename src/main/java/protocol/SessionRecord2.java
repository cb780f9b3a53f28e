/*
 * Converts a session record of two ints, a 4-byte tag and an interval int to and from bytes, in
 * that order. The defaults of 30 and 3600 apply to the no-argument constructor and stay in place
 * when the parsing constructor gets a null array.
 */
package protocol;

import java.util.Arrays;
import net.zalvelix.plus.ByteConverter;

public class SessionRecord2 {
    public int maxRetries = 30;
    public int counter = 0;
    public byte[] tag = new byte[4];
    public int interval = 3600;
    public int extra = 0;

    public SessionRecord2(byte[] byArray, int n) {
        if (byArray == null) {
            return;
        }
        this.clearTag();
        this.maxRetries = ByteConverter.readInt(byArray, n);
        this.counter = ByteConverter.readInt(byArray, n += 4);
        System.arraycopy(byArray, n += 4, this.tag, 0, this.tag.length);
        // With n = 0 the fields come from 0, 4, 8 to 11 and 12, so 16 bytes from n are read; extra
        // is not read.
        this.interval = ByteConverter.readInt(byArray, n += this.tag.length);
    }

    private void clearTag() {
        Arrays.fill(this.tag, (byte)0);
    }

    public byte[] toBytes() {
        // With 4-byte ints, bytes 16 to 19 stay zero after interval is written at 12.
        byte[] byArray = new byte[20];
        Arrays.fill(byArray, (byte)0);
        int n = 0;
        byte[] byArray2 = ByteConverter.intToBytes(this.maxRetries);
        System.arraycopy(byArray2, 0, byArray, n, byArray2.length);
        n += byArray2.length;
        byArray2 = ByteConverter.intToBytes(this.counter);
        System.arraycopy(byArray2, 0, byArray, n, byArray2.length);
        n += byArray2.length;
        System.arraycopy(this.tag, 0, byArray, n, this.tag.length);
        n += this.tag.length;
        byArray2 = ByteConverter.intToBytes(this.interval);
        System.arraycopy(byArray2, 0, byArray, n, byArray2.length);
        return byArray;
    }

    public SessionRecord2() {
        this.clearTag();
    }
}
