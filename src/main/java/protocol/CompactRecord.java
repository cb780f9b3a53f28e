package protocol;

import java.util.Arrays;
import net.zalvelix.plus.ByteConverter;

public class CompactRecord {

    /**
     * This is a mutable static field shared by all instances. Changing it resizes every later
     * toBytes output, and a value below 6 makes the short copy throw.
     */
    public static int blockSize = 8;
    public int sequence = 0;
    public short codeValue = 0;
    public byte kindA = 0;
    public byte kindB = 0;

    public byte[] toBytes() {
        // Only sequence and codeValue are written. kindA and kindB are not encoded.
        byte[] buffer = new byte[blockSize];
        Arrays.fill(buffer, (byte)0);
        int index = 0;
        byte[] encoded = ByteConverter.intToBytes(sequence);
        System.arraycopy(encoded, 0, buffer, index, encoded.length);
        index += encoded.length;
        encoded = ByteConverter.shortToBytes(codeValue);
        System.arraycopy(encoded, 0, buffer, index, encoded.length);
        return buffer;
    }
}
