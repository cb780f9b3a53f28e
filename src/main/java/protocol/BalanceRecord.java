package protocol;

import java.util.Arrays;
import net.zalvelix.plus.ByteConverter;

public class BalanceRecord
{
    public int balance = 0;
    public int creditLimit;

    public BalanceRecord()
    {

    }

    /**
     * 8 bytes: balance first, then creditLimit, each 4 bytes from ByteConverter.intToBytes.
     */
    public byte[] toBytes()
    {
        int offset = 0;
        byte[] data = new byte[8];
        Arrays.fill(data, (byte) 0);
        byte[] temp;

        temp = ByteConverter.intToBytes(balance);
        System.arraycopy(temp, 0, data, offset, temp.length);
        offset += temp.length;

        temp = ByteConverter.intToBytes(creditLimit);
        System.arraycopy(temp, 0, data, offset, temp.length);

        return data;
    }
}
