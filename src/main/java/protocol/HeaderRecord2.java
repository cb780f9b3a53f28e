package protocol;

import net.zalvelix.plus.ByteConverter;

public class HeaderRecord2 {

    private int version = 0;
    private int typeCode = 0;
    private int subCode = 0;

    /**
     * Reads a 4-byte version and two unsigned type bytes. Input shorter than 12 bytes leaves all
     * three at zero, and null data throws.
     */
    public HeaderRecord2(byte[] data) {
        if (data.length < 12) {
            return;
        }
        byte[] temp = new byte[4];
        System.arraycopy(data, 0, temp, 0, temp.length);
        version = ByteConverter.bytesToInt(temp);
        typeCode = data[4] & 0xFF;
        subCode = data[5] & 0xFF;
    }

    public int getVersion() {
        return this.version;
    }
}
