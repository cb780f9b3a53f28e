package protocol;

import java.util.Arrays;
import net.zalvelix.plus.ByteConverter;

public class ConfigRecord {

    public int seqNo = 0;
    public byte typeA = 0;
    public byte typeB = 0;
    public short lengthWord = 0;
    private byte[] payloadBytes = new byte[16];

    public ConfigRecord() {
        clearPayload();
    }

    private void clearPayload() {
        Arrays.fill(this.payloadBytes, (byte)0);
    }

    /**
     * 24-byte layout: 4-byte seqNo, two type bytes, two skipped bytes, then 16 payload bytes.
     * lengthWord is never written.
     */
    public byte[] toBytes() {
        byte[] buffer = new byte[24];
        Arrays.fill(buffer, (byte)0);
        int index = 0;
        byte[] encoded = ByteConverter.intToBytes(seqNo);
        System.arraycopy(encoded, 0, buffer, index, encoded.length);
        index += encoded.length;
        buffer[index++] = typeA;
        buffer[index++] = typeB;
        index += 2;
        System.arraycopy(payloadBytes, 0, buffer, index, payloadBytes.length);
        return buffer;
    }

    /**
     * Copies at most 16 bytes without clearing, so a shorter value keeps the old tail bytes.
     */
    public void setPayload(byte[] value) {
        if (value == null) {
            return;
        }
        int length = payloadBytes.length;
        System.arraycopy(value, 0, payloadBytes, 0, length > value.length ? value.length : length);
    }
}
