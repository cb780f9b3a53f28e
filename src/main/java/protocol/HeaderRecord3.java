/*
 * Decodes a header record from a byte array at a given offset into public fields; there is no
 * encoder. It reads three ints, a flag, a 7-byte code, a 4-byte token and two status bytes, 26
 * bytes in all, and leaves the payload zeroed.
 */
package protocol;

import java.util.Arrays;
import net.zalvelix.plus.ByteConverter;

public class HeaderRecord3 {
    public int timestamp = 0;
    public int countA = 0;
    public int countB = 0;
    public byte flag = 0;
    public byte[] code = new byte[7];
    public byte[] token = new byte[4];
    public byte statusA = 0;
    public byte statusB = 0;
    public byte[] payload = new byte[26];

    private void clearBuffers() {
        Arrays.fill(this.code, (byte)0);
        Arrays.fill(this.token, (byte)0);
        Arrays.fill(this.payload, (byte)0);
    }

    public HeaderRecord3(byte[] byArray, int n) {
        this.clearBuffers();
        if (byArray == null) {
            return;
        }
        this.timestamp = ByteConverter.readInt(byArray, n);
        this.countA = ByteConverter.readInt(byArray, n += 4);
        this.countB = ByteConverter.readInt(byArray, n += 4);
        this.flag = byArray[n += 4];
        // The pre-increment steps past the flag, so with n = 0 the code comes from 13 to 19, the
        // token from 20 to 23, statusA from 24 and statusB from 25.
        System.arraycopy(byArray, ++n, this.code, 0, this.code.length);
        System.arraycopy(byArray, n += this.code.length, this.token, 0, this.token.length);
        this.statusA = byArray[n += this.token.length];
        this.statusB = byArray[n + 1];
    }
}
