/*
 * Decodes three consecutive ints from bytes 0..11. An array shorter than 12 bytes leaves all three
 * at -1, the same value a decoded -1 gives. Only the second and third values have getters.
 */
package protocol;

import net.zalvelix.plus.ByteConverter;

public class TriIntRecord {
    private int first = -1;
    private int second = -1;
    private int third = -1;

    public TriIntRecord(byte[] data) {
        if (data.length < 12) {
            return;
        }

        // Reusing one buffer works because each copy fills all four bytes before the next decode.
        byte b[] = new byte[4];

        System.arraycopy(data, 0, b, 0, b.length);
        this.first = ByteConverter.bytesToInt(b);

        System.arraycopy(data, 4, b, 0, b.length);
        this.second = ByteConverter.bytesToInt(b);

        System.arraycopy(data, 8, b, 0, b.length);
        this.third = ByteConverter.bytesToInt(b);
    }

    public int getSecond() {
        return second;
    }

    public int getThird() {
        return third;
    }
}
