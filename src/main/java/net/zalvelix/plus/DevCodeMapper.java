package net.zalvelix.plus;

/**
 * Maps a device type code read from a device or a QR code (for example "A013") to the device's
 * name. An unknown code gives "".
 */
public class DevCodeMapper {

    public static String get(String code) {
        return ResourceStrings.get(code);
    }
}
