package protocol;

import java.io.Serializable;
import java.util.Arrays;
import net.zalvelix.plus.ByteConverter;

public class StatusRecord implements Serializable {

    public byte kindCode = 0;
    public int valueA = 0;
    public int valueB = 0;
    public int valueC = 0;

    public StatusRecord() {
    }

    /**
     * Needs 16 bytes from offset: one kind byte, three skipped bytes, then three ints. Short or
     * null input leaves all fields zero.
     */
    public StatusRecord(byte[] data, int offset) {
        if (data == null || offset < 0 || data.length - offset < 16) {
            return;
        }
        int index = offset;
        kindCode = data[index++];
        index += 3;
        valueA = ByteConverter.readInt(data, index);
        index += 4;
        valueB = ByteConverter.readInt(data, index);
        index += 4;
        valueC = ByteConverter.readInt(data, index);
    }

    public byte[] toBytes() {
        // Output is 24 bytes, wider than the 16 parsed. Only kindCode, valueA and valueB are
        // written, and the rest stays zero.
        byte[] buffer = new byte[24];
        Arrays.fill(buffer, (byte)0);
        int index = 0;
        buffer[index++] = kindCode;
        index += 3;
        byte[] intBytes = ByteConverter.intToBytes(valueA);
        System.arraycopy(intBytes, 0, buffer, index, intBytes.length);
        index += intBytes.length;
        intBytes = ByteConverter.intToBytes(valueB);
        System.arraycopy(intBytes, 0, buffer, index, intBytes.length);
        return buffer;
    }
}
