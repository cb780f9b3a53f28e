package protocol;

import java.util.Arrays;
import net.zalvelix.plus.ByteConverter;

public class CredentialRecord {

    public int keyId = 0;
    public int deviceId = 0;
    public int counter = 0;
    public int timestamp = 0;
    public byte modeA = 0;
    public byte dataLength = 0;
    public byte statusA = 0;
    public byte statusB = 0;
    public byte statusC = 0;
    private byte[] headerBytes = new byte[7];
    private byte[] dataBytes = new byte[16];

    public CredentialRecord() {
        clearBuffers();
    }

    /**
     * Needs 44 bytes from offset: four ints, five bytes, 7 header bytes and 16 data bytes
     * (16+5+7+16). Null data throws, because data.length is read before any check.
     */
    public CredentialRecord(byte[] data, int offset) {
        int length = data.length;
        clearBuffers();
        if (offset < 0 || length - offset < 44) {
            return;
        }
        keyId = ByteConverter.readInt(data, offset);
        int index = offset + 4;
        deviceId = ByteConverter.readInt(data, index);
        index += 4;
        counter = ByteConverter.readInt(data, index);
        index += 4;
        timestamp = ByteConverter.readInt(data, index);
        index += 4;
        modeA = data[index++];
        dataLength = data[index++];
        statusA = data[index++];
        statusB = data[index++];
        statusC = data[index++];
        System.arraycopy(data, index, headerBytes, 0, headerBytes.length);
        index += headerBytes.length;
        System.arraycopy(data, index, dataBytes, 0, dataBytes.length);
    }

    private void clearBuffers() {
        Arrays.fill(this.headerBytes, (byte)0);
        Arrays.fill(this.dataBytes, (byte)0);
    }

    /**
     * Writes fields in the same order and at the same 44-byte size that the constructor reads.
     */
    public byte[] toBytes() {
        byte[] buffer = new byte[44];
        Arrays.fill(buffer, (byte)0);
        int index = 0;
        byte[] intBytes = ByteConverter.intToBytes(keyId);
        System.arraycopy(intBytes, 0, buffer, index, intBytes.length);
        index += intBytes.length;
        intBytes = ByteConverter.intToBytes(deviceId);
        System.arraycopy(intBytes, 0, buffer, index, intBytes.length);
        index += intBytes.length;
        intBytes = ByteConverter.intToBytes(counter);
        System.arraycopy(intBytes, 0, buffer, index, intBytes.length);
        index += intBytes.length;
        intBytes = ByteConverter.intToBytes(timestamp);
        System.arraycopy(intBytes, 0, buffer, index, intBytes.length);
        index += intBytes.length;
        buffer[index++] = modeA;
        buffer[index++] = dataLength;
        buffer[index++] = statusA;
        buffer[index++] = statusB;
        buffer[index++] = statusC;
        System.arraycopy(headerBytes, 0, buffer, index, headerBytes.length);
        index += headerBytes.length;
        System.arraycopy(dataBytes, 0, buffer, index, dataBytes.length);
        return buffer;
    }

    public String getDataString() {
        return ByteConverter.readString(dataBytes, 0, dataBytes.length);
    }

    /**
     * Throws if value is longer than 16 bytes. dataLength is a signed byte, so lengths of 128 or
     * more also wrap negative before the copy. Null is ignored.
     */
    public void setData(byte[] value) {
        if (value == null) {
            return;
        }
        Arrays.fill(this.dataBytes, (byte)0);
        dataLength = (byte)value.length;
        System.arraycopy(value, 0, dataBytes, 0, dataLength);
    }
}
