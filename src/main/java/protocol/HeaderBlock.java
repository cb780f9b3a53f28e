/*
 * Reads and writes a 40-byte header: an int code, 24 text bytes, checksum, flags and expiry. The
 * parsing constructor reads all five in order from src at offset. toBytes writes only code, text
 * and checksum and leaves the remaining bytes zero. setText stores text as raw bytes truncated to
 * 24.
 */
package protocol;

import java.util.Arrays;
import net.zalvelix.plus.ByteConverter;

// 40바이트 헤더 (구분자/텍스트)
public class HeaderBlock {

    public HeaderBlock() {
        clearText();
    }

    public HeaderBlock(byte[] src, int offset) {
        clearText();
        // A null src leaves every field zero; otherwise src must hold the full 40 bytes from
        // offset, or a read or copy runs past its end.
        if(src == null)
            return;
        code = ByteConverter.readInt(src, offset);
        offset += 4;
        System.arraycopy(src, offset, text, 0, text.length);
        offset += text.length;
        checksum = ByteConverter.readInt(src, offset);
        offset += 4;
        flags = ByteConverter.readInt(src, offset);
        offset += 4;
        expiry = ByteConverter.readInt(src, offset);
    }

    // 텍스트영역 클리어
    private void clearText() {
        Arrays.fill(text,(byte)0);
    }

    // 클래스를 바이트배열로
    public byte[] toBytes() {
        byte[] data = new byte[40];
        Arrays.fill(data, (byte)0);

        byte[] d = ByteConverter.intToBytes(code);
        System.arraycopy(d, 0, data, 0, d.length);

        // With four-byte ints, text occupies bytes 4-27 and checksum starts at 28.
        int offset = 0 + d.length;
        System.arraycopy(text, 0, data, offset, text.length);

        offset += text.length;
        d = ByteConverter.intToBytes(checksum);
        System.arraycopy(d, 0, data, offset, d.length);

        return data;
    }

    public String getText() { return ByteConverter.readString(text, 0, text.length);}
    public int getExpiry() { return expiry;}

    public int getCode() {return code;}

    // 텍스트 저장
    public void setText(String str) {
        // Clears first so shorter text leaves no old bytes; truncation is by bytes, not
        // characters.
        Arrays.fill(text, (byte)0);
        if(str == null)
            return;
        byte[] s = str.getBytes();
        int len = (s.length > text.length) ? text.length : s.length;
        System.arraycopy(s, 0, text, 0, len);
    }

    // 구분자
    private int code = 0;
    // 24바이트 텍스트
    private byte[] text = new byte[24];
    // 체크섬
    private int checksum = 0;
    // 플래그
    private int flags = 0;
    // 만기일자
    private int expiry = 0;

}
