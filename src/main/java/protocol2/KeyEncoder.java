package protocol2;

import protocol.NameEncoder;

/**
 * Packs a scanned key for request 216 (0xD8, "get the device type of a QR code"): the same
 * 16-byte zero-padded buffer CreateAlarmQrcode builds with NameEncoder.encodeName.
 */
public class KeyEncoder {
    public static byte[] encode(String key) {
        return NameEncoder.encodeName(key);
    }
}
