package net.zalvelix.plus;

import java.nio.charset.StandardCharsets;

/**
 * Byte helpers for the device protocol. Every multi-byte value is little-endian, as the device
 * link writes it (DeviceSession puts the stream type in byte 3 of a 4-byte length and writes the
 * IO control type low byte first).
 */
public class ByteConverter {

    /** Four bytes, low byte first. */
    public static byte[] intToBytes(int value) {
        return new byte[] { (byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24) };
    }

    /** Two bytes, low byte first. */
    public static byte[] shortToBytes(short value) {
        return new byte[] { (byte) value, (byte) (value >>> 8) };
    }

    /** Reads four little-endian bytes at offset. */
    public static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8
                | (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 24;
    }

    /** Reads two little-endian bytes at offset. */
    public static short readShort(byte[] data, int offset) {
        return (short) ((data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8);
    }

    /** Same as readInt(data, 0). */
    public static int bytesToInt(byte[] data) {
        return readInt(data, 0);
    }

    /** Same as readInt(data, offset). */
    public static int bytesToInt(byte[] data, int offset) {
        return readInt(data, offset);
    }

    /** Same as readInt(data, offset). */
    public static int readBytes(byte[] data, int offset) {
        return readInt(data, offset);
    }

    /**
     * Decodes at most length bytes from offset as UTF-8, stopping at the first zero byte (the
     * device pads its fixed-size text fields with zeros).
     */
    public static String readString(byte[] data, int offset, int length) {
        int end = offset;
        int limit = Math.min(data.length, offset + length);
        while (end < limit && data[end] != 0) {
            end++;
        }
        return new String(data, offset, end - offset, StandardCharsets.UTF_8);
    }
}
