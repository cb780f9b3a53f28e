package protocol;

import java.util.Arrays;
import net.zalvelix.plus.ByteConverter;

public class SessionRecord {

    public int startTime = 0;
    public int endTime = 0;
    public byte modeC = 0;
    public byte modeD = 0;
    public byte modeE = 0;
    private byte[] shortBlock = new byte[5];
    private byte[] longBlock = new byte[20];

    /**
     * Needs 36 bytes from offset: two ints, three mode bytes, then 5 and 20 byte blocks
     * (8+3+5+20). Null data throws.
     */
    public SessionRecord(byte[] data, int offset) {
        int length = data.length;
        clearBlocks();
        if (offset < 0 || length - offset < 36) {
            return;
        }
        startTime = ByteConverter.readInt(data, offset);
        int index = offset + 4;
        endTime = ByteConverter.readInt(data, index);
        index += 4;
        modeC = data[index++];
        modeD = data[index++];
        modeE = data[index++];
        System.arraycopy(data, index, shortBlock, 0, shortBlock.length);
        index += shortBlock.length;
        System.arraycopy(data, index, longBlock, 0, longBlock.length);
    }

    private void clearBlocks() {
        Arrays.fill(this.shortBlock, (byte)0);
        Arrays.fill(this.longBlock, (byte)0);
    }
}
