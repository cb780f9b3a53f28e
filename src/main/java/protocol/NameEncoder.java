/*
 * Copies at most the first eight default-charset bytes of a name into a zeroed 16-byte array, so
 * bytes 8-15 stay zero; null returns null.
 */
package protocol;

import java.util.Arrays;

public class NameEncoder {

    // 이름 앞 최대 8바이트를 16바이트 버퍼에 복사
    public static byte[] encodeName(String name) {
        if(name == null)
            return null;
        byte[] n = new byte[16];
        Arrays.fill(n, (byte)0);
        byte[] b = name.getBytes();
        int len = b.length;
        len = (len > 8) ? 8 : len;
        System.arraycopy(b, 0, n, 0, len);
        return n;
    }
}
