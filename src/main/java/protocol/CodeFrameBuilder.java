package protocol;

import java.util.Arrays;

public class CodeFrameBuilder
{
    /**
     * Only the low 8 bits of code go into byte 4. Every other byte is zero.
     */
    public static byte[] frameWithCode(int code)
    {
        byte[] output = new byte[8];
        Arrays.fill(output, (byte)0);
        output[4] = (byte)code;
        return output;
    }

}
