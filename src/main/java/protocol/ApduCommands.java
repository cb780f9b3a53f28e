package protocol;

import java.util.Arrays;

public class ApduCommands
{
    public static int counter = 0;

    public static class FrameBuilder
    {
        /**
         * Builds an 8-byte frame with the command in byte 1 and the value in byte 2, and every
         * other byte zero. Byte 0 is never set.
         */
        public static byte[] frameWithByte(int command, byte value)
        {
            byte[] frame = new byte[8];
            Arrays.fill(frame, (byte) 0);

            frame[1] = (byte) command;
            frame[2] = value;

            return frame;
        }

        /**
         * Same layout as frameWithByte, plus a second argument byte in position 3.
         */
        public static byte[] frameWith2Bytes(int command, byte byte1, byte byte2)
        {
            byte[] frame = new byte[8];
            Arrays.fill(frame, (byte) 0);

            frame[1] = (byte) command;
            frame[2] = byte1;
            frame[3] = byte2;

            return frame;
        }

        /**
         * Copies exactly data[0..3] into frame bytes 4 to 7. A payload shorter than 4 bytes
         * throws, and anything past index 3 is ignored.
         */
        public static byte[] frameWithPayload(int command, byte[] data)
        {
            byte[] frame = new byte[8];
            Arrays.fill(frame, (byte) 0);

            frame[1] = (byte) command;

            frame[4] = data[0];
            frame[5] = data[1];
            frame[6] = data[2];
            frame[7] = data[3];

            return frame;
        }

    }


}
