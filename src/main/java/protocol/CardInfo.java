package protocol;

import java.util.Arrays;
import net.zalvelix.plus.ByteConverter;

public class CardInfo
{
    public int serial = 0;
    public short sequenceNo = 0;
    public short timeLimit = 0;
    public byte cardType = 0;
    public byte mode = 0;
    public byte flagA = 0;
    public byte flagB = 0;
    public int expiry = 0;
    public String holder = "";

    public CardInfo() {  }

    /**
     * Reads 12 bytes: a 4-byte serial, two shorts, then four single bytes. expiry and holder are
     * not read.
     */
    public CardInfo(byte[] data, int offset)
    {
        if (data == null) return;

        serial = ByteConverter.readInt(data, offset); offset += 4;
        sequenceNo = ByteConverter.readShort(data, offset); offset += 2;
        timeLimit = ByteConverter.readShort(data, offset);
        offset += 2;
        cardType = data[offset++];
        mode = data[offset++];
        flagA = data[offset++];
        flagB = data[offset++];
    }

    /**
     * 12-byte buffer in the order the constructor reads: flagA lands at index 10 and flagB at 11.
     * expiry and holder are not written.
     */
    public byte[] toBytes()
    {
        int offset = 0;
        byte[] data = new byte[12];
        Arrays.fill(data, (byte) 0);
        byte[] temp;

        temp =  ByteConverter.intToBytes(serial);
        System.arraycopy(temp,0,data,offset,temp.length);
        offset += temp.length;

        temp =  ByteConverter.shortToBytes(sequenceNo);
        System.arraycopy(temp,0,data,offset,temp.length);
        offset += temp.length;

        temp =  ByteConverter.shortToBytes(timeLimit);
        System.arraycopy(temp,0,data,offset,temp.length);
        offset += temp.length;

        data[offset++] = cardType;
        data[offset++] = mode;
        data[offset++] = flagA;
        data[offset] = flagB;

        return data;
    }
}
