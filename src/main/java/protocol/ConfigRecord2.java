/*
 * Builds a binary configuration record from one fixed-column text line and serializes it into 108
 * bytes. The constructor takes these fields from fixed character positions: a type digit, a
 * two-digit device count, three code characters, an eight-digit hex device number, a two-digit
 * length and an eight-digit decimal address. It maps the type to a protocol byte and sets the
 * remaining fields to fixed values. toBytes then writes every field, in declaration order, at a
 * fixed position. setLabel can replace the leading name bytes at any time before that.
 */
package protocol;

import java.util.Arrays;
import net.zalvelix.plus.ByteConverter;

public class ConfigRecord2 {
    public ConfigRecord2(String line, int index)  {
        // Zeroes every byte array, so a null line gives a record holding only the field
        // initializer values: enabled 1, magic 21450, all else zero.
        reset();
        if(line == null)
            return;

        // 값은 쓰지 않지만 숫자 형식은 검사됨
        Integer.valueOf(line.substring(0, 1));
        // Character 1 is the type digit; it later selects protocol and is stored as both kind and
        // tag.
        int ntype = Integer.valueOf(line.substring(1, 2));
        Integer.valueOf(line.substring(2, 3));
        // Characters 3-4 are the device count; characters 5 and 6 are never read.
        int ndevCt = Integer.valueOf(line.substring(3, 5));
        // Characters 7-9 are kept as raw text and end up in codeBytes.
        String sfreq = line.substring(7, 10);
        // The eight hex digits are parsed as a long and then narrowed, so values above 7FFFFFFF
        // wrap instead of throwing; "FFFFFFFF" gives 4294967295, then -1.
        int code = (int)Long.parseLong(line.substring(10, 18), 16);
        int length = Integer.valueOf(line.substring(18, 20));
        // This is the last field, so the line needs at least 28 characters; a shorter line throws
        // StringIndexOutOfBoundsException, and a non-digit field throws NumberFormatException.
        int address = Integer.parseInt(line.substring(20, 28), 10);

        // These assignments override the initializers; enabled becomes 0 even though the field
        // defaults to 1.
        channel = ndevCt;
        stepA = 1;
        stepB = 1;
        enabled = 0;
        rate = 1;
        size = 36;
        port = 1;
        // Types 1, 2 and 3 give protocol 0, 4 and 8; any other type leaves protocol at its initial
        // 0, which is the same as type 1.
        if(ntype == 2)
            protocol = 4;
        else if(ntype == 1)
            protocol = 0;
        else if(ntype == 3)
            protocol = 8;

        // Only the low eight bits are kept; a two-digit field is at most 99, so the value fits
        // unchanged.
        this.length = (byte) (length & 0xff);
        kind = (byte) (ntype & 0xff);

        // Only the first three bytes of the intToBytes result are copied, so which part of the
        // address survives depends on ByteConverter's byte order.
        byte[] d = ByteConverter.intToBytes(address);
        System.arraycopy(d, 0, this.address, 0, this.address.length);
        // getBytes uses the platform default charset; three bytes are copied and codeBytes[3]
        // stays zero from reset.
        byte[] code_ = sfreq.getBytes();
        codeBytes[0] = code_[0];	codeBytes[1] = code_[1];	codeBytes[2] = code_[2];
        deviceNo = code;
        tag = kind;
    }

    // 버퍼 초기화
    private void reset() {
        Arrays.fill(label,(byte)0);
        Arrays.fill(address,(byte)0);
        Arrays.fill(bufferIn,(byte)0);
        Arrays.fill(bufferOut,(byte)0);
        Arrays.fill(ident,(byte)0);
        Arrays.fill(codeBytes,(byte)0);
        Arrays.fill(reserved,(byte)0);
    }

    public byte[] toBytes() {
        byte[] data = new byte[108];
        Arrays.fill(data, (byte)0);

        // The cursor moves past each field by that field's full array length, so every position is
        // fixed: 25 label bytes plus a 7-byte zero gap put channel at index 32.
        int offset = 0;
        System.arraycopy(label, 0, data, 0, label.length);

        offset += label.length;
        // 7바이트 건너뜀
        offset += 7;
        // The int fields are cast to byte and keep only their low eight bits; a channel of 300
        // would be written as 44.
        data[offset] = (byte)(channel);
        offset++;

        data[offset] = (byte)(stepA);
        offset++;
        data[offset] = (byte)(stepB);
        offset++;

        data[offset] = (byte)(enabled);
        offset++;
        data[offset] = (byte)(rate);
        offset++;

        data[offset] = (byte)size;
        offset++;

        data[offset] = port;
        offset++;

        data[offset] = bus;
        offset++;
        data[offset] = slot;
        offset++;
        data[offset] = speed;
        offset++;
        data[offset] = parity;
        offset++;

        data[offset] = protocol;
        offset++;

        // At this point offset is 44, so address fills 44-46 and length goes to 47.
        System.arraycopy(address, 0, data, offset, address.length);
        offset += address.length;

        data[offset] = length;
        offset++;
        // If shortToBytes yields two bytes and intToBytes four, the fields that follow end with
        // tail at index 106, and index 107 stays zero.
        byte[] tpsBytes = ByteConverter.shortToBytes(timeout);
        System.arraycopy(tpsBytes, 0, data, offset, tpsBytes.length);
        offset += tpsBytes.length;

        tpsBytes = ByteConverter.shortToBytes(retries);
        System.arraycopy(tpsBytes, 0, data, offset, tpsBytes.length);
        offset += tpsBytes.length;

        System.arraycopy(bufferIn, 0, data, offset, bufferIn.length);
        offset += bufferIn.length;

        System.arraycopy(bufferOut, 0, data, offset, bufferOut.length);
        offset += bufferOut.length;

        tpsBytes = ByteConverter.shortToBytes(magic);
        System.arraycopy(tpsBytes, 0, data, offset, tpsBytes.length);
        offset += tpsBytes.length;

        System.arraycopy(ident, 0, data, offset, ident.length);
        offset += ident.length;

        data[offset] = rev;
        offset++;
        data[offset] = kind;
        offset++;

        System.arraycopy(codeBytes, 0, data, offset, codeBytes.length);
        offset += codeBytes.length;

        byte[] intBytes = ByteConverter.intToBytes(deviceNo);
        System.arraycopy(intBytes, 0, data, offset, intBytes.length);
        offset += intBytes.length;

        data[offset] = tag;
        offset++;
        System.arraycopy(reserved, 0, data, offset, reserved.length);
        offset += reserved.length;

        data[offset] = tail;

        return data;
    }

    /**
     * Clears the label first so a shorter name leaves no old bytes behind. Truncation is to 25
     * bytes, not characters, and a null name leaves the label all zero.
     */
    public void setLabel(String name) {
        Arrays.fill(label,(byte)0);
        if(name == null)
            return;
        byte[] b = name.getBytes();
        int len = b.length;
        len = (len > label.length) ? label.length : len;
        System.arraycopy(b, 0, label, 0, len);
    }

    private byte[] label = new byte[25];
    private int channel = 0;
    private int stepA = 0;
    private int stepB = 0;
    private int enabled = 1;
    private byte rate = 0;
    private int size = 0;
    private byte port = 0;
    private byte bus = 0;
    private byte slot = 0;
    private byte speed = 0;
    private byte parity = 0;
    private byte protocol = 0;
    private byte[] address = new byte[3];
    private byte length = 0;
    private short timeout = 0;
    private short retries = 0;
    private byte[] bufferIn = new byte[16];
    private byte[] bufferOut = new byte[16];
    /**
     * Written as a two-byte value; the constructor does not change it.
     */
    private short magic = (short)21450;

    private byte[] ident = new byte[4];
    private byte rev = 0;
    private byte kind = 0;
    private byte[] codeBytes = new byte[4];
    private int deviceNo = 0;
    private byte tag = 0;

    private byte[] reserved = new byte[5];
    private byte tail = 0;

}
