package protocol;

import java.util.Arrays;
import net.zalvelix.plus.ByteConverter;

public class LimitRecord
{
    public int limit = 0;
    public int used = 0;
    public int remaining = 0;
    public byte flag = 0;

    /**
     * Writes limit, used and remaining at offsets 0, 4 and 8, then flag at 12. Bytes 13-15 stay
     * zero.
     */
    public byte[] toBytes()
    {
        int offset = 0;
        byte[] data = new byte[16];
        Arrays.fill(data, (byte) 0);
        byte[] temp;

        temp = ByteConverter.intToBytes(limit);
        System.arraycopy(temp,0,data,offset,temp.length);
        offset += temp.length;

        temp = ByteConverter.intToBytes(used);
        System.arraycopy(temp,0,data,offset,temp.length);
        offset += temp.length;

        temp = ByteConverter.intToBytes(remaining);
        System.arraycopy(temp,0,data,offset,temp.length);
        offset += temp.length;

        data[offset] = flag;

        return data;
    }
}
