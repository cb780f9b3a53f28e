/*
 * Decodes an exact 52-byte record into three ints, a kind byte, a 7-byte token, a 4-byte salt,
 * priority and status bytes and a 26-byte payload. Only the status has a getter.
 */
package protocol;

import net.zalvelix.plus.ByteConverter;

public class CardRecord3 {
    private int createdAt;
    private int updatedAt;
    private int ownerId;
    private byte kind;
    private byte[] token = new byte[7];
    private byte[] salt = new byte[4];
    private byte priority;
    private byte status;
    private byte[] payload = new byte[26];
    private final int length = 52;

    public CardRecord3(byte[] data) {
        // A null array or any other length leaves every field at its default, so getStatus then
        // returns 0.
        if (data == null || data.length != length) return;

        int offset = 0;

        // One 4-byte scratch buffer is reused for each int; each arraycopy overwrites all of it
        // before ByteConverter.bytesToInt reads it.
        byte[] tmep7 = new byte[4];

        System.arraycopy(data, offset, tmep7, 0, tmep7.length);
        this.createdAt = ByteConverter.bytesToInt(tmep7);
        offset += 4;

        System.arraycopy(data, offset, tmep7, 0, tmep7.length);
        this.updatedAt = ByteConverter.bytesToInt(tmep7);
        offset += 4;

        System.arraycopy(data, offset, tmep7, 0, tmep7.length);
        this.ownerId = ByteConverter.bytesToInt(tmep7);
        offset += 4;

        this.kind = data[offset++];

        System.arraycopy(data, offset, this.token, 0, this.token.length);
        offset += this.token.length;

        System.arraycopy(data, offset, this.salt, 0, this.salt.length);
        offset += this.salt.length;

        // The three ints end at 12, kind is at 12, the token fills 13..19 and the salt 20..23.
        // That puts priority at 24, status at 25 and the payload at 26..51.
        this.priority = data[offset++];
        this.status = data[offset++];

        System.arraycopy(data, offset, this.payload, 0, this.payload.length);
    }

    public byte getStatus() {
        return status;
    }
}
