/*
 * Reads two consecutive shorts from src at offset into first and second; a null src leaves both
 * zero, and extra is never filled.
 */
package protocol;

import net.zalvelix.plus.ByteConverter;

public class ShortPairRecord {

    public ShortPairRecord(byte[] src, int offset) {
        if(src == null)
            return;
        first = ByteConverter.readShort(src, offset);
        offset += 2;
        second = ByteConverter.readShort(src, offset);
    }

    public short first = 0;
    public short second = 0;
    public short[] extra = new short[2];
}
