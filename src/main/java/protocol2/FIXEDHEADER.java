package protocol2;

import net.zalvelix.plus.ByteConverter;

/**
 * The 12-byte header in front of a list reply (IPCSettingSwitch reads the alarm list reply 202
 * with it): the first 4 bytes, little-endian, are the number of records that follow. Read like
 * protocol.HeaderRecord2; data shorter than 12 bytes leaves the count at 0.
 */
public class FIXEDHEADER {
    private int version = 0;

    public FIXEDHEADER(byte[] data) {
        if (data == null || data.length < 12) {
            return;
        }
        version = ByteConverter.readInt(data, 0);
    }

    /** The first int of the header; its callers use it as the record count. */
    public int getVersion() {
        return version;
    }
}
