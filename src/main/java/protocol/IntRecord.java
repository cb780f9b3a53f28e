package protocol;

import java.util.Arrays;
import net.zalvelix.plus.ByteConverter;

public class IntRecord
{
    public int value = 0;
    public int padding = 0;

    /**
     * Stores the value. padding is never written by toBytes.
     */
    public IntRecord(int newValue)
    {
        value = newValue;
    }

    public IntRecord(byte[] data, int offset)
    {
        if (data == null) return;
        value = ByteConverter.readInt(data, offset);
    }

    /**
     * Writes value into the first 4 bytes of an 8-byte buffer. The last 4 are always zero.
     */
    public byte[] toBytes()
    {
        int offset = 0;
        byte[] data = new byte[8];
        Arrays.fill(data, (byte) 0);
        byte[] temp;

        temp = ByteConverter.intToBytes(value);
        System.arraycopy(temp, 0, data, offset, temp.length);
        offset += temp.length;

        return data;
    }
}
