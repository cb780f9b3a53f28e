package protocol;

import java.io.Serializable;
import java.util.Arrays;
import net.zalvelix.plus.ByteConverter;

/**
 * Fixed 96-byte record. Some middle sections change layout depending on the card type byte and two
 * flag bytes further ahead in the data.
 */
public class BinaryRecord implements Serializable {

    private int serialNumber = 0;
    private byte[] label = new byte[32];
    private int issueDate = 0;
    private int expireDate = 0;
    private byte cardType = 0;
    private byte cardFlag = 0;
    private byte cardStatus = 0;
    private byte cardLevel = 0;
    private short codeA = 0;
    private short codeB = 0;
    private short codeC = 0;
    private byte typeByte = 0;
    private byte subTypeByte = 0;
    private byte[] primaryCode = new byte[3];
    private byte[] secondaryCode = new byte[3];
    private byte tagA = 0;
    private byte tagB = 0;
    private byte[] bodyData = new byte[10];
    private byte recordKind = 0;
    private byte recordSubKind = 0;
    private int countA = 0;
    private int countB = 0;
    private byte flagA = 0;
    private byte flagB = 0;
    private byte[] bodyA = new byte[4];
    private byte[] bodyB = new byte[4];
    private short lengthA = 0;
    private short lengthB = 0;
    private byte[] blockA = new byte[2];
    private byte[] blockB = new byte[2];
    private byte[] blockC = new byte[2];
    private byte checkA = 0;
    private byte checkB = 0;
    private int amount = 0;
    private byte[] keyA = new byte[6];
    private byte[] keyB = new byte[6];
    private int totalA = 0;
    private int totalB = 0;

    /**
     * Leaves every numeric field at zero and every byte array zero-filled.
     */
    public BinaryRecord() {
        clearBuffers();
    }

    /**
     * Parses one 96-byte record starting at offset. If data is null, offset is negative or fewer
     * than 96 bytes remain, the record stays all zeros and no exception is thrown.
     */
    public BinaryRecord(byte[] data, int offset) {
        clearBuffers();
        if (data == null || offset < 0 || data.length - offset < 96) {
            return;
        }
        serialNumber = ByteConverter.readInt(data, offset);
        // Fixed prefix: 4-byte serial, 32-byte label, two 4-byte dates and four card bytes, 48
        // bytes in all before the first variable section.
        int index = offset + 4;
        System.arraycopy(data, index, label, 0, label.length);
        index += label.length;
        issueDate = ByteConverter.readInt(data, index);
        index += 4;
        expireDate = ByteConverter.readInt(data, index);
        index += 4;
        // The signed byte is kept here and masked to 0..255 below, so type comparisons such as 19
        // or 30 see the unsigned value.
        int rawType = data[index];
        cardType = (byte)rawType;
        index++;
        cardFlag = data[index++];
        cardStatus = data[index++];
        cardLevel = data[index++];
        rawType &= 0xFF;
        // Peek ahead at the bytes that select the layout of the following sections
        int flagMask = data[index + 8 + 10] & 0xFF;
        int flagLimit = data[index + 8 + 12 + 2] & 0xFF;
        // Bit 1 of the byte at offset+66 chooses the section form. Both forms take exactly 8
        // bytes, so later offsets do not depend on this choice.
        if ((flagMask & 2) == 0) {
            codeA = ByteConverter.readShort(data, index);
            index += 2;
            codeB = ByteConverter.readShort(data, index);
            index += 2;
            codeC = ByteConverter.readShort(data, index);
            index += 2;
            typeByte = data[index++];
            subTypeByte = data[index++];
        } else {
            System.arraycopy(data, index, primaryCode, 0, primaryCode.length);
            index += primaryCode.length;
            System.arraycopy(data, index, secondaryCode, 0, secondaryCode.length);
            index += secondaryCode.length;
            tagA = data[index++];
            tagB = data[index++];
        }
        // Type 19 with a zero byte at offset+70 takes the bodyA/bodyB form. Every other
        // combination uses one of the two 12-byte forms below.
        if (rawType != 19 || flagLimit != 0) {
            if (rawType == 1 || rawType == 23) {
                // Types 1 and 23 take 10 body bytes followed by the kind bytes; other types take
                // two counts, two flags and the kind bytes.
                System.arraycopy(data, index, bodyData, 0, bodyData.length);
                index += bodyData.length;
                recordKind = data[index++];
                recordSubKind = data[index++];
            } else {
                countA = ByteConverter.readInt(data, index);
                index += 4;
                countB = ByteConverter.readInt(data, index);
                index += 4;
                flagA = data[index++];
                flagB = data[index++];
                recordKind = data[index++];
                recordSubKind = data[index++];
            }
        } else {
            System.arraycopy(data, index, bodyA, 0, bodyA.length);
            index += bodyA.length;
            System.arraycopy(data, index, bodyB, 0, bodyB.length);
            index += bodyB.length;
            // Skips two bytes without storing them, so lengthA is never filled by parsing.
            index += 2;
            recordKind = data[index++];
            recordSubKind = data[index++];
        }
        // 2-byte block whose meaning depends on type. The checks run in order, so types 8, 27, 12
        // and 30 match the first branch whatever the flag byte holds.
        if (rawType == 8 || rawType == 27 || rawType == 12 || rawType == 30) {
            System.arraycopy(data, index, blockA, 0, blockA.length);
            index += blockA.length;
        } else if (rawType == 19 && flagLimit == 0) {
            System.arraycopy(data, index, blockB, 0, blockB.length);
            index += blockB.length;
        } else if (rawType == 20) {
            System.arraycopy(data, index, blockC, 0, blockC.length);
            index += blockC.length;
        } else {
            lengthB = ByteConverter.readShort(data, index);
            index += 2;
        }
        checkA = data[index++];
        checkB = data[index++];
        amount = ByteConverter.readInt(data, index);
        index += 4;
        System.arraycopy(data, index, keyA, 0, keyA.length);
        index += keyA.length;
        System.arraycopy(data, index, keyB, 0, keyB.length);
        index += keyB.length;
        totalA = ByteConverter.readInt(data, index);
        // The last int is read at index+4 without advancing index, because nothing follows it.
        totalB = ByteConverter.readInt(data, index + 4);
    }

    private void clearBuffers() {
        Arrays.fill(this.label, (byte)0);
        Arrays.fill(this.primaryCode, (byte)0);
        Arrays.fill(this.secondaryCode, (byte)0);
        Arrays.fill(this.bodyData, (byte)0);
        Arrays.fill(this.bodyA, (byte)0);
        Arrays.fill(this.bodyB, (byte)0);
        Arrays.fill(this.blockA, (byte)0);
        Arrays.fill(this.blockB, (byte)0);
        Arrays.fill(this.blockC, (byte)0);
        Arrays.fill(this.keyA, (byte)0);
        Arrays.fill(this.keyB, (byte)0);
    }

    /**
     * Always produces 96 bytes, zero-filled first so any bytes a branch skips stay zero.
     */
    public byte[] toBytes() {
        byte[] buffer = new byte[96];
        Arrays.fill(buffer, (byte)0);
        byte[] intBytes = ByteConverter.intToBytes(serialNumber);
        System.arraycopy(intBytes, 0, buffer, 0, intBytes.length);
        int offset = intBytes.length;
        System.arraycopy(label, 0, buffer, offset, label.length);
        offset += label.length;
        intBytes = ByteConverter.intToBytes(issueDate);
        System.arraycopy(intBytes, 0, buffer, offset, intBytes.length);
        offset += intBytes.length;
        intBytes = ByteConverter.intToBytes(expireDate);
        System.arraycopy(intBytes, 0, buffer, offset, intBytes.length);
        offset += intBytes.length;
        buffer[offset++] = cardType;
        buffer[offset++] = cardFlag;
        buffer[offset++] = cardStatus;
        buffer[offset++] = cardLevel;
        // Branch choice here depends on cardType and checkA only. The flag bytes at offsets 66 and
        // 70 are not consulted.
        int rawType = cardType & 0xFF;
        int flagMask = checkA & 0xFF;
        // This section is always written in the primaryCode/secondaryCode/tag form. codeA, codeB,
        // codeC, typeByte and subTypeByte never reach the output.
        System.arraycopy(primaryCode, 0, buffer, offset, primaryCode.length);
        offset += primaryCode.length;
        System.arraycopy(secondaryCode, 0, buffer, offset, secondaryCode.length);
        offset += secondaryCode.length;
        buffer[offset++] = tagA;
        buffer[offset++] = tagB;
        // Type 19 with checkA of zero writes bodyA, bodyB, lengthA and the kind bytes, 12 bytes
        // like the other two branches.
        if (rawType == 19 && flagMask == 0) {
            System.arraycopy(bodyA, 0, buffer, offset, bodyA.length);
            offset += bodyA.length;
            System.arraycopy(bodyB, 0, buffer, offset, bodyB.length);
            offset += bodyB.length;
            byte[] shortBytes = ByteConverter.shortToBytes(lengthA);
            System.arraycopy(shortBytes, 0, buffer, offset, shortBytes.length);
            offset += shortBytes.length;
            buffer[offset++] = recordKind;
            buffer[offset++] = recordSubKind;
        } else if (rawType == 1 || rawType == 23) {
            System.arraycopy(bodyData, 0, buffer, offset, bodyData.length);
            offset += bodyData.length;
            buffer[offset++] = recordKind;
            buffer[offset++] = recordSubKind;
        } else {
            intBytes = ByteConverter.intToBytes(countA);
            System.arraycopy(intBytes, 0, buffer, offset, intBytes.length);
            offset += intBytes.length;
            intBytes = ByteConverter.intToBytes(countB);
            System.arraycopy(intBytes, 0, buffer, offset, intBytes.length);
            offset += intBytes.length;
            buffer[offset++] = flagA;
            buffer[offset++] = flagB;
            buffer[offset++] = recordKind;
            buffer[offset++] = recordSubKind;
        }
        if (rawType == 8 || rawType == 27 || rawType == 12 || rawType == 30) {
            System.arraycopy(blockA, 0, buffer, offset, blockA.length);
            offset += blockA.length;
        } else if (rawType == 19 || flagMask == 0) {
            System.arraycopy(blockB, 0, buffer, offset, blockB.length);
            offset += blockB.length;
        } else if (rawType == 20) {
            System.arraycopy(blockC, 0, buffer, offset, blockC.length);
            offset += blockC.length;
        } else {
            byte[] shortBytes = ByteConverter.shortToBytes(lengthB);
            System.arraycopy(shortBytes, 0, buffer, offset, shortBytes.length);
            offset += shortBytes.length;
        }
        buffer[offset++] = checkA;
        buffer[offset++] = checkB;
        intBytes = ByteConverter.intToBytes(amount);
        System.arraycopy(intBytes, 0, buffer, offset, intBytes.length);
        offset += intBytes.length;
        System.arraycopy(keyA, 0, buffer, offset, keyA.length);
        offset += keyA.length;
        System.arraycopy(keyB, 0, buffer, offset, keyB.length);
        offset += keyB.length;
        intBytes = ByteConverter.intToBytes(totalA);
        System.arraycopy(intBytes, 0, buffer, offset, intBytes.length);
        offset += intBytes.length;
        intBytes = ByteConverter.intToBytes(totalB);
        System.arraycopy(intBytes, 0, buffer, offset, intBytes.length);
        offset += intBytes.length;
        return buffer;
    }

    public String getKeyAString() {
        // Decodes all 6 bytes; how trailing zero padding appears in the string depends on
        // ByteConverter.readString.
        return ByteConverter.readString(keyA, 0, keyA.length);
    }

    public byte[] getSecondaryCode() {
        // Returns the internal array itself, so writes through it change this record.
        return this.secondaryCode;
    }

    public int getTotalB() {
        return this.totalB;
    }

    public void setCardFlag(byte value) {
        this.cardFlag = value;
    }

    public void setCardType(byte value) {
        this.cardType = value;
    }

    /**
     * Clears the 32-byte label first, so a shorter or null value leaves no old bytes. Bytes use
     * the platform default charset, and anything past 32 bytes is cut off.
     */
    public void setLabel(String value) {
        Arrays.fill(this.label, (byte)0);
        if (value == null) {
            return;
        }
        byte[] bytes = value.getBytes();
        int length = bytes.length;
        System.arraycopy(bytes, 0, this.label, 0, length > this.label.length ? this.label.length : length);
    }

    public void setKeyA(String value) {
        // Same rules as setLabel with a 6-byte limit. A 6-byte value leaves no zero terminator.
        Arrays.fill(this.keyA, (byte)0);
        if (value == null) {
            return;
        }
        byte[] bytes = value.getBytes();
        int length = bytes.length;
        System.arraycopy(bytes, 0, this.keyA, 0, length > this.keyA.length ? this.keyA.length : length);
    }

    public void setCardStatus(byte value) {
        this.cardStatus = value;
    }

    public void setIssueDate(int value) {
        this.issueDate = value;
    }

    public void setCheckA(byte value) {
        this.checkA = value;
    }

    /**
     * Copies at most 3 bytes and does not clear first, so a shorter value keeps the old trailing
     * bytes. Null leaves the array unchanged.
     */
    public void setSecondaryCode(byte[] value) {
        if (value == null) {
            return;
        }
        int length = this.secondaryCode.length;
        System.arraycopy(value, 0, this.secondaryCode, 0, length > value.length ? value.length : length);
    }
}
