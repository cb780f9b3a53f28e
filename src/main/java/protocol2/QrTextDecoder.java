package protocol2;

import net.zalvelix.plus.ByteConverter;

/**
 * Reads the reply 217 (0xD9) to request 216: the device type text of a scanned QR code, in the
 * first 16 bytes, zero-padded. The callers check the length (at least 16) before decoding.
 */
public class QrTextDecoder {
    private final String devType;

    public QrTextDecoder(byte[] data) {
        String text = (data == null) ? "" : ByteConverter.readString(data, 0, Math.min(16, data.length));
        // The callers test for no type with == "", so an empty text is returned as that literal.
        devType = text.isEmpty() ? "" : text;
    }

    public String getDevType() {
        return devType;
    }
}
