/*
 * Parses a fixed head (serial, 4-byte code, count, kind and a reserved byte), then a variant
 * section whose layout depends on a cmd byte four bytes into it. Only the constructor fills
 * fields; callers read the public fields directly.
 */
package protocol;

import java.util.Arrays;

import net.zalvelix.plus.ByteConverter;

public class ExtendedRecord2 {
    public int serial = 0;
    public byte[] code = new byte[4];
    public short count = 0;
    public byte kind = 0;

    /**
     * offset 11, reserve 1byte
     */
    public byte channel = 0;

    public byte mode = 0;
    public byte[] partA = new byte[2];
    public byte[] partB = new byte[2];
    public byte typeCode = 0;
    public byte subtype = 0;
    public byte extraA = 0;
    public byte extraB = 0;
    public byte stateA = 0;
    public byte stateB = 0;
    public byte cmd = 0;
    public byte subCmd = 0;
    public byte tail = 0;
    public short[] limits = new short[3];

    public ExtendedRecord2(byte[] data, int offset) {
        // Zeroes the arrays before any read, so a null array yields an all-zero record.
        reset();
        if (data == null) return;

        this.serial = ByteConverter.readInt(data, offset);
        offset += 4;

        System.arraycopy(data, offset, this.code, 0, this.code.length);
        offset += this.code.length;

        this.count = ByteConverter.readShort(data, offset);
        offset += 2;

        // The fixed head holds serial at +0..+3, code at +4..+7, count at +8..+9, kind at +10 and
        // the reserved byte at +11, so the variant part starts at offset + 12.
        this.kind = data[offset++];

        // skip the reserved byte
        offset += 1;

        // the command bytes follow the 4-byte variant part
        this.cmd = data[offset + 4];
        this.subCmd = data[offset + 5];

        // cmd is read ahead without moving offset, so each case reads its fields from the start of
        // the variant. Cases 8, 27 and 30 fill partA and partB. Case 23 fills stateA and stateB.
        // Case 20 fills typeCode to extraB, skips the two bytes that hold cmd and subCmd, and
        // reads tail at variant + 6. Any other cmd leaves the variant fields zero.
        switch (this.cmd) {
        case 8, 27, 30:
            System.arraycopy(data, offset, this.partA, 0, this.partA.length);
            offset += this.partA.length;

            System.arraycopy(data, offset, this.partB, 0, this.partB.length);
            offset += this.partB.length;
            break;
        case 23:
            this.stateA = data[offset++];
            this.stateB = data[offset++];
            break;
        case 20:
            this.typeCode = data[offset++];
            this.subtype = data[offset++];
            this.extraA = data[offset++];
            this.extraB = data[offset++];

            offset += 2;

            this.tail = data[offset++];
            break;
        }
    }

    private void reset() {
        Arrays.fill(this.code, (byte) 0);
        Arrays.fill(this.partA, (byte) 0);
        Arrays.fill(this.partB, (byte) 0);
        Arrays.fill(this.limits, (short) 0);
    }
}
