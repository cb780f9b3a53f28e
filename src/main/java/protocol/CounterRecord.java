/*
 * Reads five ints from consecutive 4-byte positions at an offset, and toBytes writes the first
 * four of them into a 24-byte array. The sixth field is neither read nor written.
 */
package protocol;

import java.util.Arrays;

import net.zalvelix.plus.ByteConverter;

public class CounterRecord {
    public int first = 0;
    public int second = 0;
    /**
     * third starts at -1 both after the no-argument constructor and when the parsing constructor
     * gets a null array.
     */
    public int third = -1;
    public int fourth = 0;
    public int fifth = 0;
    public int sixth = 0;

    public CounterRecord() {
    }

    /**
     * With a non-null array, the five reads cover offset through offset + 19.
     */
    public CounterRecord(byte[] data, int offset) {
        if (data == null) {
            return;
        }

        this.first = ByteConverter.readInt(data, offset);
        offset += 4;

        this.second = ByteConverter.readInt(data, offset);
        offset += 4;

        this.third = ByteConverter.readInt(data, offset);
        offset += 4;

        this.fourth = ByteConverter.readInt(data, offset);
        offset += 4;

        this.fifth = ByteConverter.readInt(data, offset);
    }

    public byte[] toBytes() {

        // Only first through fourth are written. The remaining bytes stay zero from the fill, and
        // fifth is not included.
        byte[] arr = new byte[24];
        Arrays.fill(arr, (byte) 0);

        int offset = 0;

        byte[] tmp = ByteConverter.intToBytes(this.first);
        System.arraycopy(tmp, 0, arr, offset, tmp.length);
        offset += tmp.length;

        tmp = ByteConverter.intToBytes(this.second);
        System.arraycopy(tmp, 0, arr, offset, tmp.length);
        offset += tmp.length;

        tmp = ByteConverter.intToBytes(this.third);
        System.arraycopy(tmp, 0, arr, offset, tmp.length);
        offset += tmp.length;

        tmp = ByteConverter.intToBytes(this.fourth);
        System.arraycopy(tmp, 0, arr, offset, tmp.length);

        return arr;
    }

}
