package protocol;

import java.util.Arrays;
import net.zalvelix.plus.ByteConverter;

public class VariantRecord {

    public int sessionId = 0;
    public short commandCode = 0;
    public byte commandFlags = 0;
    public byte lengthHint = 0;
    public int balanceA = 0;
    public int balanceB = 0;
    public int balanceC = 0;
    public int balanceD = 0;
    public int balanceE = 0;
    public byte trailerByte = 0;
    public byte[] trailerBytes = new byte[7];
    public byte extraByte = 0;
    public byte[] tailBytes = new byte[8];

    /**
     * Needs 44 bytes from offset: an 8-byte header, a 28-byte variable body and an 8-byte tail.
     * Null data throws.
     */
    public VariantRecord(byte[] data, int offset) {
        int length = data.length;
        clearBuffers();
        if (offset < 0 || length - offset < 44) {
            return;
        }
        int index = offset;
        sessionId = ByteConverter.readInt(data, index);
        index += 4;
        commandCode = ByteConverter.readShort(data, index);
        index += 2;
        commandFlags = data[index++];
        lengthHint = data[index++];
        int flags = commandFlags & 0xFF;
        // Command 7 with these flag values carries five balances (20 bytes), a trailer byte and 7
        // trailer bytes, 28 bytes in total.
        if (commandCode == 7 && (flags == 23 || flags == 24 || flags == 150 || flags == 0)) {
            balanceA = ByteConverter.readInt(data, index);
            index += 4;
            balanceB = ByteConverter.readInt(data, index);
            index += 4;
            balanceC = ByteConverter.readInt(data, index);
            index += 4;
            balanceD = ByteConverter.readInt(data, index);
            index += 4;
            balanceE = ByteConverter.readInt(data, index);
            index += 4;
            trailerByte = data[index++];
            System.arraycopy(data, index, trailerBytes, 0, trailerBytes.length);
            index += trailerBytes.length;
        } else if (commandCode == 131 && flags == 3 || commandCode == 132) {
            extraByte = data[index++];
            index += 27;
        } else {
            index += 28;
        }
        // All three branches leave index at offset+36, so the tail always comes from the same
        // place.
        System.arraycopy(data, index, tailBytes, 0, tailBytes.length);
    }

    private void clearBuffers() {
        Arrays.fill(this.trailerBytes, (byte)0);
        Arrays.fill(this.tailBytes, (byte)0);
    }
}
