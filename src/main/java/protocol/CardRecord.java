package protocol;

import java.util.Arrays;
import net.zalvelix.plus.ByteConverter;

/**
 * Fixed 128-byte record. The middle section's layout depends on kind, so the field order here has
 * to match the reader and toBytes exactly.
 */
public class CardRecord
{
    private byte[] uid = new byte[25];
    private byte flagA = (byte) 0x00;
    private byte flagB = (byte) 0xFF;
    private byte flagC = 0;
    private short length = 0;
    public byte typeCode = (byte) 0x00;
    public byte subCode = 0;
    private int sequence = 0;
    private int maxSeq = 1;
    private int cycle = 1;
    private int counter = 1;
    private byte cfgA;
    private byte cfgB;
    private byte cfgC;
    private byte cfgD = 0;
    private byte cfgE = 0;
    private byte cfgF = 0;
    private byte cfgG = 0;
    private byte blockSize = 0;
    public byte[] reserved = new byte[3];
    private byte checksum = (byte) 0x00;
    private short balance = 0;
    private short limit = 0;
    private byte[] dataA = new byte[16];
    private byte[] dataB = new byte[16];
    private byte[] dataC = new byte[16];
    private byte[] dataD = new byte[16];
    private int amountA = 0;
    private int amountB = 0;
    private byte flagE =0;
    private byte[] padding = new byte[23];
    public short minLevel = 0;
    public short maxLevel = 0;
    public short stepSize = 0;
    public short gainA = 0;
    public short gainB = 0;
    public short offsetA = 0;
    public short offsetB = 0;
    public short rangeA = 0;
    public short rangeB = 0;
    public byte slotA = -1;
    public byte slotB = -1;
    public byte slotC = -1;
    public byte slotD = -1;
    public byte slotE = -1;
    public byte slotF = -1;
    public byte slotG = 0;
    public byte[] pad = new byte[7];
    private short magic = 0x53CA;
    public byte stateA = 0;
    public byte stateB = 0;
    public byte stateC = 0;
    private byte stateD = 0;
    private byte stateE = 0;
    private byte stateF = 0;
    private byte[] key = new byte[4];
    private int token = 0;
    private byte keyIndex = 0;
    private byte[] nonce = new byte[5];
    private byte kind = 0;
    private byte[] name = new byte[6];
    private byte status = 0;
    private byte[] tail = new byte[5];
    private int totalA = 0;
    private int total = 0;

    /**
     * Sets up a new record of the given kind. The three config bytes are built from small bit
     * fields, so callers must keep each input inside its width.
     */
    public CardRecord(int recordType, int minorRecordType, int assistiveDevice, int sex,  int unitSelection, int configByte)
    {
        clearBuffers();

        sequence = 1;
        maxSeq = 1;
        cycle = 1;
        kind = (byte) recordType;
        cfgF = 0;
        counter = 0;
        // Bit 0 is always set and sex sits at bit 1. For example, sex 1 gives 0x03.
        cfgA = (byte) ((sex << 1) | 0x01);
        // configByte goes in bits 5-7, unitSelection in bits 3-4 and assistiveDevice in bit 2. For
        // example, (1,2,1) gives 0x20|0x10|0x04 = 0x34. A wider input spills into the next field.
        cfgB = (byte) ((configByte << 5) | (unitSelection << 3) | (assistiveDevice << 2));
        cfgC = (byte) minorRecordType;

        blockSize = 11;

        keyIndex = 3;
    }

    /**
     * Reads the layout written by toBytes, starting at offset. A null buffer leaves the defaults
     * in place. A short buffer throws ArrayIndexOutOfBoundsException.
     */
    public CardRecord(byte[] data, int offset)
    {
        clearBuffers();

        if (data == null) return;

        System.arraycopy(data, offset, uid, 0, uid.length);
        offset += uid.length;
        flagA = data[offset++];
        flagB = data[offset++];
        flagC = data[offset++];
        length = ByteConverter.readShort(data, offset); offset += 2;
        typeCode = data[offset++];
        subCode = data[offset++];
        // These four are read as unsigned 0-255 so they round-trip through the (byte) casts in
        // toBytes.
        sequence = 0xFF &  (int) data[offset++];
        maxSeq = 0xFF &  (int) data[offset++];
        cycle = 0xFF &  (int) data[offset++];
        counter = 0xFF &  (int) data[offset++];
        cfgA = data[offset++];
        cfgB = data[offset++];
        cfgC = data[offset++];
        cfgD = data[offset++];
        cfgE = data[offset++];
        cfgF = data[offset++];
        cfgG = data[offset++];
        blockSize = data[offset++];
        System.arraycopy(data, offset, reserved, 0, reserved.length);
        offset += reserved.length;
        checksum = data[offset++];
        balance = ByteConverter.readShort(data, offset); offset += 2;
        limit = ByteConverter.readShort(data, offset); offset += 2;

        // kind and stateC sit after the middle section, so they are read ahead here to pick the
        // branch, and kind is masked to unsigned as in toBytes.
        kind = data[offset + 54];
        stateC = data[offset + 36];
        int kindInt = 0xFF &  (int) kind;
        if (kindInt == 0x6C) // 'l'
        {
            System.arraycopy(data, offset, dataC, 0, dataC.length);
            offset += dataC.length;

            System.arraycopy(data, offset, dataD, 0, dataD.length);
            offset += dataD.length;
        }
        else if ((kindInt == 0x66) && stateC == 2 || (kindInt == 0x87)) // 'f'
        {
            amountA = ByteConverter.readInt(data, offset); offset += 4;
            amountB = ByteConverter.readInt(data, offset); offset += 4;
            flagE = data[offset++];

            // Skipping 23 bytes keeps this branch at 32 bytes, the same as the two 16-byte arrays
            // in the other branches.
            offset += 23; // padding
        }
        else if (kindInt == 0x85)
        {
            minLevel = ByteConverter.readShort(data,  offset); offset += 2;
            maxLevel = ByteConverter.readShort(data,  offset); offset += 2;
            stepSize = ByteConverter.readShort(data,  offset); offset += 2;
            gainA = ByteConverter.readShort(data,  offset); offset += 2;
            gainB = ByteConverter.readShort(data,  offset); offset += 2;
            offsetA = ByteConverter.readShort(data,  offset); offset += 2;
            offsetB = ByteConverter.readShort(data,  offset); offset += 2;
            rangeA = ByteConverter.readShort(data,  offset); offset += 2;
            rangeB = ByteConverter.readShort(data,  offset); offset += 2;
            slotA = data[offset++];
            slotB = data[offset++];
            slotC = data[offset++];
            slotD = data[offset++];
            slotE= data[offset++];
            slotF = data[offset++];
            slotG = data[offset++];

            // 9 shorts, 7 slots and 7 skipped bytes add up to 32 bytes, matching the other
            // branches.
            offset += 7; // padding
        }
        else
        {
            System.arraycopy(data, offset, dataA, 0, dataA.length);
            offset += dataA.length;

            System.arraycopy(data, offset, dataB, 0, dataB.length);
            offset += dataB.length;
        }

        // The two magic bytes are skipped, so the field keeps its initializer and toBytes always
        // writes that value back.
        offset += 2; // magic, not read back
        stateA = data[offset++];
        stateB = data[offset++];
        stateC = data[offset++];
        stateD = data[offset++];
        stateE = data[offset++];
        stateF = data[offset++];
        System.arraycopy(data, offset, key, 0, key.length);
        offset += key.length;
        token = ByteConverter.readInt(data, offset); offset += 4;
        keyIndex = data[offset++];
        System.arraycopy(data, offset, nonce, 0, nonce.length);
        offset += nonce.length;
        kind = data[offset++];
        // One gap byte after kind. toBytes leaves it zero too.
        offset++;
        System.arraycopy(data, offset, name, 0, name.length);
        offset += name.length;
        status = data[offset++];
        System.arraycopy(data, offset, tail, 0, tail.length);
        offset += tail.length;
        totalA = ByteConverter.readInt(data, offset); offset += 4;
        this.total = ByteConverter.readInt(data, offset);  offset += 4;
    }

    /**
     * Zeroes every array field so a record read from null data, or a partly filled one, serialises
     * with zeros rather than stale bytes.
     */
    private void clearBuffers()
    {
        Arrays.fill(uid, (byte) 0);
        Arrays.fill(reserved, (byte) 0);
        Arrays.fill(dataA, (byte) 0);
        Arrays.fill(dataB, (byte) 0);
        Arrays.fill(key, (byte) 0);
        Arrays.fill(nonce, (byte) 0);
        Arrays.fill(name, (byte) 0);
        Arrays.fill(tail, (byte) 0);

        Arrays.fill(dataC, (byte) 0);
        Arrays.fill(dataD, (byte) 0);
        Arrays.fill(padding, (byte) 0);
        Arrays.fill(pad, (byte) 0);
    }

    /**
     * Always returns a new 128-byte buffer, zero-filled so that skipped padding and gaps come out
     * as zero.
     */
    public byte[] toBytes()
    {
        int offset = 0;
        byte[] data = new byte[128];
        Arrays.fill(data, (byte) 0);

        System.arraycopy(uid, 0, data, offset, uid.length);
        offset = offset + uid.length;
        data[offset++] = flagA;
        data[offset++] = flagB;
        data[offset++] = flagC;

        byte[] temp;

        temp = ByteConverter.shortToBytes(length);
        System.arraycopy(temp, 0, data, offset, temp.length);
        offset += temp.length;

        data[offset++] = typeCode;
        data[offset++] = subCode;
        data[offset++] = (byte) sequence;
        data[offset++] = (byte) maxSeq;
        data[offset++] = (byte) cycle;
        data[offset++] = (byte) counter;
        data[offset++] = cfgA;
        data[offset++] = cfgB;
        data[offset++] = cfgC;
        data[offset++] = cfgD;
        data[offset++] = cfgE;
        data[offset++] = cfgF;
        data[offset++] = cfgG;
        data[offset++] = blockSize;

        System.arraycopy(reserved, 0, data, offset, reserved.length);
        offset += reserved.length;

        data[offset++] = checksum;

        temp = ByteConverter.shortToBytes(balance);
        System.arraycopy(temp,0 , data, offset, temp.length);
        offset += temp.length;

        temp = ByteConverter.shortToBytes(limit);
        System.arraycopy(temp,0 , data, offset, temp.length);
        offset += temp.length;

        // Masks to unsigned so 0x85 and 0x87 compare equal to the signed byte values. Without the
        // mask those bytes are negative and would never match.
        int kindInt = 0xFF &  (int) kind;

        if (kindInt == 0x6C) // 'l'
        {
            System.arraycopy(dataC, 0, data, offset, dataC.length);
            offset += dataC.length;

            System.arraycopy(dataD, 0, data, offset, dataD.length);
            offset += dataD.length;
        }
        else if ((kindInt == 0x66) && (stateC == 2) || (kindInt  == 0x87)) // 'f'
        {
            temp = ByteConverter.intToBytes(amountA);
            System.arraycopy(temp, 0, data, offset, temp.length);
            offset += temp.length;

            temp = ByteConverter.intToBytes(amountB);
            System.arraycopy(temp, 0, data, offset, temp.length);
            offset += temp.length;

            data[offset++] = flagE;

            // Padding advances the offset without writing, leaving the zeros from the fill.
            offset += 23; // padding
        }
        else if (kindInt == 0x85)
        {
            temp = ByteConverter.shortToBytes(minLevel);
            System.arraycopy(temp, 0, data, offset, temp.length);
            offset += temp.length;

            temp = ByteConverter.shortToBytes(maxLevel);
            System.arraycopy(temp, 0, data, offset, temp.length);
            offset += temp.length;

            temp = ByteConverter.shortToBytes(stepSize);
            System.arraycopy(temp, 0, data, offset, temp.length);
            offset += temp.length;

            temp = ByteConverter.shortToBytes(gainA);
            System.arraycopy(temp, 0, data, offset, temp.length);
            offset += temp.length;

            temp = ByteConverter.shortToBytes(gainB);
            System.arraycopy(temp, 0, data, offset, temp.length);
            offset += temp.length;

            temp = ByteConverter.shortToBytes(offsetA);
            System.arraycopy(temp, 0, data, offset, temp.length);
            offset += temp.length;

            temp = ByteConverter.shortToBytes(offsetB);
            System.arraycopy(temp, 0, data, offset, temp.length);
            offset += temp.length;

            temp = ByteConverter.shortToBytes(rangeA);
            System.arraycopy(temp, 0, data, offset, temp.length);
            offset += temp.length;

            temp = ByteConverter.shortToBytes(rangeB);
            System.arraycopy(temp, 0, data, offset, temp.length);
            offset += temp.length;

            data[offset++] = slotA;
            data[offset++] = slotB;
            data[offset++] = slotC;
            data[offset++] = slotD;
            data[offset++] = slotE;
            data[offset++] = slotF;
            data[offset++] = slotG;

            offset += 7; // padding
        }
        else
        {
            System.arraycopy(dataA, 0, data, offset, dataA.length); 
            offset += dataA.length;

            System.arraycopy(dataB, 0, data, offset, dataB.length); 
            offset += dataB.length;
        }

        // Always writes the constant from the initializer, since no code path ever changes magic.
        temp = ByteConverter.shortToBytes(magic);
        System.arraycopy(temp, 0, data, offset, temp.length);
        offset += temp.length;

        data[offset++] = stateA;
        data[offset++] = stateB;
        data[offset++] = stateC;
        data[offset++] = stateD;
        data[offset++] = stateE;
        data[offset++] = stateF;

        System.arraycopy(key, 0, data, offset, key.length);
        offset += key.length;

        temp = ByteConverter.intToBytes(token);
        System.arraycopy(temp, 0, data, offset, temp.length);
        offset += temp.length;

        data[offset++] = keyIndex;

        System.arraycopy(nonce, 0, data, offset, nonce.length);
        offset += nonce.length;

        data[offset++] = kind;
        // Gap byte, kept zero to match the read side.
        offset++;

        System.arraycopy(name, 0, data, offset, name.length);
        offset += name.length;

        data[offset++] = status;

        System.arraycopy(tail, 0, data, offset, tail.length);
        offset += tail.length;

        temp = ByteConverter.intToBytes(totalA);
        System.arraycopy(temp, 0, data, offset, temp.length);
        offset += temp.length;

        temp = ByteConverter.intToBytes(total);
        System.arraycopy(temp, 0, data, offset, temp.length);

        return data;
    }

    public byte getBlockSize()
    {
        return blockSize;
    }

    public int getTotal()
    {
        return total;
    }

    public void setBlockSize(byte size)
    {
        blockSize = size;
    }

    /**
     * Clears uid first, so a shorter or null text leaves no trailing bytes from before. Uses the
     * platform default charset and truncates to 25 bytes.
     */
    public void setUid(String text)
    {
        Arrays.fill(uid, (byte) 0);
        if (text == null) return;

        byte[] temp = text.getBytes();
        int length = temp.length;

        System.arraycopy(temp, 0, uid, 0, (length > uid.length ? uid.length : length));
    }

    /**
     * Unlike setUid, this does not clear name first. A shorter text keeps the old trailing bytes,
     * and null leaves the name unchanged. Truncates to 6 bytes.
     */
    public void setName(String text)
    {
        if (text == null) return;

        byte[] temp = text.getBytes();
        int length = temp.length;

        System.arraycopy(temp, 0, name, 0, (length > name.length ? name.length : length));
    }

    /**
     * Copies at most 3 bytes. Shorter input changes only the leading bytes.
     */
    public void setReserved(byte[] data)
    {
        if (data == null) return;
        System.arraycopy(data, 0, reserved, 0, (reserved.length > data.length ? data.length : reserved.length));
    }

    public void setStatus(byte newStatus)
    {
        status = newStatus;
    }
}
