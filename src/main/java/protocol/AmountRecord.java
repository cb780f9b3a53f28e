package protocol;

import java.util.Arrays;
import net.zalvelix.plus.ByteConverter;

public class AmountRecord
{
    public int amount = 0;
    public byte flag = 0;
    public byte[] reserved = new byte[7];
    public int balance;

    public AmountRecord()
    {
        clearReserved();
    }

    /**
     * Layout is a 4-byte amount, a 1-byte flag, 7 skipped bytes, then a 4-byte balance at offset
     * 12, which is 16 bytes in all.
     */
    public AmountRecord(byte[] data, int offset)
    {
        clearReserved();

        if (data == null) return;

        amount = ByteConverter.readInt(data, offset); offset += 4;
        flag = data[offset++];
        offset += reserved.length;

        this.balance = ByteConverter.readInt(data, offset);
    }

    private void clearReserved()
    {
        Arrays.fill(reserved, (byte) 0);
    }

    /**
     * Writes only amount and flag into 16 bytes. Bytes 5-15, including where balance sits, stay
     * zero.
     */
    public byte[] toBytes()
    {
        int offset = 0;
        byte[] data = new byte[16];
        Arrays.fill(data, (byte) 0);
        byte[] temp;

        temp = ByteConverter.intToBytes(amount);
        System.arraycopy(temp, 0, data, offset, temp.length);
        offset += temp.length;

        data[offset++] = flag;

        return data;
    }
}
