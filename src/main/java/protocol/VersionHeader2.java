/*
 * Reads a version int from the first four bytes of an array at least 8 bytes long. A shorter array
 * leaves the version at 0, and a null array throws on the length check.
 */
package protocol;

import net.zalvelix.plus.ByteConverter;

public class VersionHeader2 {
    private int version = 0;

    public VersionHeader2(byte[] data) {
        if (data.length < 8) {
            return;
        }

        byte b[] = new byte[4];

        System.arraycopy(data, 0, b, 0, b.length);
        version = ByteConverter.bytesToInt(b);
    }

    public int getVersion() {
        return version;
    }
}
