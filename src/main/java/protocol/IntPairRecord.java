/*
 * Packs two ints into 8 bytes and back, valueA first and valueB next, writing from offset zero and
 * reading from any offset n.
 */
package protocol;

import java.util.Arrays;
import net.zalvelix.plus.ByteConverter;

public class IntPairRecord {
    public int valueA = 0;
    public int valueB = 0;

    public byte[] toBytes() {
        byte[] byArray = new byte[8];
        Arrays.fill(byArray, (byte)0);
        int n = 0;
        byte[] byArray2 = ByteConverter.intToBytes(this.valueA);
        System.arraycopy(byArray2, 0, byArray, n, byArray2.length);
        n += byArray2.length;
        byArray2 = ByteConverter.intToBytes(this.valueB);
        System.arraycopy(byArray2, 0, byArray, n, byArray2.length);
        return byArray;
    }

    public IntPairRecord(byte[] byArray, int n) {
        if (byArray == null) {
            return;
        }
        this.valueA = ByteConverter.readInt(byArray, n);
        // valueB starts 4 bytes after valueA, so n + 8 bytes must be readable.
        this.valueB = ByteConverter.readInt(byArray, n + 4);
    }

    public IntPairRecord() {
    }
}
