package protocol;

import java.util.Arrays;
import net.zalvelix.plus.ByteConverter;

public class ProfileRecord {

    public int recordId = 0;
    public short statusWord = 0;
    public byte flagsA = 0;
    public byte flagsB = 0;
    public short codeWord = 0;
    public byte levelA = 0;
    public byte levelB = 0;
    public byte[] nameBytes = new byte[16];
    public int[] counters = new int[2];

    /**
     * Needs 28 bytes from offset: 12 bytes of fixed fields plus 16 name bytes. counters is never
     * filled here.
     */
    public ProfileRecord(byte[] data, int offset) {
        clearNameBytes();
        if (data == null || offset < 0 || data.length - offset < 28) {
            return;
        }
        int index = offset;
        recordId = ByteConverter.readInt(data, index);
        index += 4;
        statusWord = ByteConverter.readShort(data, index);
        index += 2;
        flagsA = data[index++];
        flagsB = data[index++];
        codeWord = ByteConverter.readShort(data, index);
        index += 2;
        levelA = data[index++];
        levelB = data[index++];
        System.arraycopy(data, index, nameBytes, 0, nameBytes.length);
    }

    private void clearNameBytes() {
        Arrays.fill(this.nameBytes, (byte)0);
    }

    public String getNameString() {
        return ByteConverter.readString(this.nameBytes, 0, this.nameBytes.length);
    }

    public int getFlagState() {
        // Reports bit 1 of flagsA as 0 or 1.
        return (this.flagsA & 2) == 0 ? 0 : 1;
    }
}
