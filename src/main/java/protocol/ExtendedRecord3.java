/*
 * Encodes and decodes an 84-byte record in which two middle sections each take one of two shapes.
 * A fixed 48-byte head holds the id, a 32-byte name, two ints and four mode bytes. Bit 1 of byteC
 * selects the next 8 bytes: either three shorts and two flags, or two 3-byte tokens and two codes.
 * The unsigned mode value 1 or 23 selects the following 12 bytes: either a 10-byte buffer and two
 * type bytes, or two ints and four bytes. A fixed 16-byte tail follows, and setByteC changes which
 * first-section shape toBytes writes.
 */
package protocol;

import java.io.Serializable;
import java.util.Arrays;
import net.zalvelix.plus.ByteConverter;

public class ExtendedRecord3
implements Serializable {
    private int recordId = 0;
    private byte[] name = new byte[32];
    private int createTime = 0;
    private int expireTime = 0;
    private byte mode = 0;
    private byte level = 0;
    private byte kind = 0;
    private byte category = 0;
    private short offsetA = 0;
    private short offsetB = 0;
    private short offsetC = 0;
    private byte flagB = 0;
    private byte flagC = 0;
    private byte[] tokenA = new byte[3];
    private byte[] tokenB = new byte[3];
    private byte codeB = 0;
    private byte codeC = 0;
    private byte[] buffer = new byte[10];
    private byte typeA = 0;
    private byte typeB = 0;
    private int valueA = 0;
    private int valueB = 0;
    private byte byteA = 0;
    private byte byteB = 0;
    private byte byteC = 0;
    private byte byteD = 0;
    private short shortA = 0;
    private byte tailA = 0;
    private byte tailB = 0;
    private int hexValue = 0;
    private int intB = 0;
    private int intC = 0;

    public int getRecordId() {
        return this.recordId;
    }

    public byte[] toBytes() {
        // With the 2- and 4-byte sizes the parser steps use, the head is 0 to 47, the first
        // section 48 to 55, the second 56 to 67, then shortA 68 to 69, tailA 70, tailB 71,
        // hexValue 72 to 75, intB 76 to 79 and intC 80 to 83.
        byte[] byArray = new byte[84];
        Arrays.fill(byArray, (byte)0);
        byte[] byArray2 = ByteConverter.intToBytes(this.recordId);
        System.arraycopy(byArray2, 0, byArray, 0, byArray2.length);
        int n = byArray2.length + 0;
        System.arraycopy(this.name, 0, byArray, n, this.name.length);
        n += this.name.length;
        byArray2 = ByteConverter.intToBytes(this.createTime);
        System.arraycopy(byArray2, 0, byArray, n, byArray2.length);
        n += byArray2.length;
        byArray2 = ByteConverter.intToBytes(this.expireTime);
        System.arraycopy(byArray2, 0, byArray, n, byArray2.length);
        n += byArray2.length;
        byArray[n++] = this.mode;
        byArray[n++] = this.level;
        byArray[n++] = this.kind;
        byArray[n++] = this.category;
        // Masking makes the mode 0 to 255, so a stored 23 gives 23, while (byte)0x81 gives 129 and
        // takes the int branch below.
        int n2 = this.mode & 0xFF;
        // Both branches write 8 bytes, so n is 56 after either one and the later offsets do not
        // shift.
        if ((this.byteC & 0xFF & 2) == 0) {
            byArray2 = ByteConverter.shortToBytes(this.offsetA);
            System.arraycopy(byArray2, 0, byArray, n, byArray2.length);
            n += byArray2.length;
            byArray2 = ByteConverter.shortToBytes(this.offsetB);
            System.arraycopy(byArray2, 0, byArray, n, byArray2.length);
            n += byArray2.length;
            byArray2 = ByteConverter.shortToBytes(this.offsetC);
            System.arraycopy(byArray2, 0, byArray, n, byArray2.length);
            n += byArray2.length;
            byArray[n++] = this.flagB;
            byArray[n++] = this.flagC;
        } else {
            System.arraycopy(this.tokenA, 0, byArray, n, this.tokenA.length);
            n += this.tokenA.length;
            System.arraycopy(this.tokenB, 0, byArray, n, this.tokenB.length);
            n += this.tokenB.length;
            byArray[n++] = this.codeB;
            byArray[n++] = this.codeC;
        }
        // Both branches write 12 bytes, 10 + 1 + 1 or 4 + 4 + 4, so n is 68 after either one.
        if (n2 == 1 || n2 == 23) {
            System.arraycopy(this.buffer, 0, byArray, n, this.buffer.length);
            n += this.buffer.length;
            byArray[n++] = this.typeA;
            byArray[n++] = this.typeB;
        } else {
            byArray2 = ByteConverter.intToBytes(this.valueA);
            System.arraycopy(byArray2, 0, byArray, n, byArray2.length);
            n += byArray2.length;
            byArray2 = ByteConverter.intToBytes(this.valueB);
            System.arraycopy(byArray2, 0, byArray, n, byArray2.length);
            n += byArray2.length;
            byArray[n++] = this.byteA;
            byArray[n++] = this.byteB;
            byArray[n++] = this.byteC;
            byArray[n++] = this.byteD;
        }
        byArray2 = ByteConverter.shortToBytes(this.shortA);
        System.arraycopy(byArray2, 0, byArray, n, byArray2.length);
        n += byArray2.length;
        byArray[n++] = this.tailA;
        byArray[n++] = this.tailB;
        byArray2 = ByteConverter.intToBytes(this.hexValue);
        System.arraycopy(byArray2, 0, byArray, n, byArray2.length);
        n += byArray2.length;
        byArray2 = ByteConverter.intToBytes(this.intB);
        System.arraycopy(byArray2, 0, byArray, n, byArray2.length);
        n += byArray2.length;
        byArray2 = ByteConverter.intToBytes(this.intC);
        System.arraycopy(byArray2, 0, byArray, n, byArray2.length);
        return byArray;
    }

    public ExtendedRecord3(byte[] byArray, int n) {
        // Zeroing the arrays first means a null input still yields an empty name, tokens and
        // buffer.
        this.clearBuffers();
        if (byArray == null) {
            return;
        }
        // The input must hold 84 bytes from n; arraycopy and the direct index reads throw
        // IndexOutOfBoundsException when fewer remain.
        this.recordId = ByteConverter.readInt(byArray, n);
        n += 4;
        System.arraycopy(byArray, n, this.name, 0, this.name.length);
        n += this.name.length;
        this.createTime = ByteConverter.readInt(byArray, n);
        n += 4;
        this.expireTime = ByteConverter.readInt(byArray, n);
        n += 4;
        this.mode = byArray[n++];
        this.level = byArray[n++];
        this.kind = byArray[n++];
        this.category = byArray[n++];
        // Here n is offset + 48, so the look-ahead at n + 18 reads offset + 66, which is where
        // byteC sits in the int shape of the second section.
        int n2 = this.mode & 0xFF;
        // bit 1 of the byte read ahead selects the layout of the next 8 bytes
        if ((byArray[n + 8 + 10] & 0xFF & 2) == 0) {
            this.offsetA = ByteConverter.readShort(byArray, n);
            this.offsetB = ByteConverter.readShort(byArray, n += 2);
            this.offsetC = ByteConverter.readShort(byArray, n += 2);
            this.flagB = byArray[n += 2];
            this.flagC = byArray[++n];
            // The final increment leaves n at offset + 56, the same point the token branch
            // reaches.
            ++n;
        } else {
            System.arraycopy(byArray, n, this.tokenA, 0, this.tokenA.length);
            n += this.tokenA.length;
            System.arraycopy(byArray, n, this.tokenB, 0, this.tokenB.length);
            n += this.tokenB.length;
            this.codeB = byArray[n++];
            this.codeC = byArray[n++];
        }
        if (n2 == 1 || n2 == 23) {
            System.arraycopy(byArray, n, this.buffer, 0, this.buffer.length);
            n += this.buffer.length;
            this.typeA = byArray[n++];
            this.typeB = byArray[n++];
        } else {
            this.valueA = ByteConverter.readInt(byArray, n);
            n += 4;
            this.valueB = ByteConverter.readInt(byArray, n);
            n += 4;
            this.byteA = byArray[n++];
            this.byteB = byArray[n++];
            this.byteC = byArray[n++];
            this.byteD = byArray[n++];
        }
        // From here the offsets are fixed: shortA at offset + 68 through intC at offset + 80.
        this.shortA = ByteConverter.readShort(byArray, n);
        n += 2;
        this.tailA = byArray[n++];
        this.tailB = byArray[n++];
        this.hexValue = ByteConverter.readInt(byArray, n);
        n += 4;
        this.intB = ByteConverter.readInt(byArray, n);
        n += 4;
        this.intC = ByteConverter.readInt(byArray, n);
    }

    public ExtendedRecord3() {
        this.clearBuffers();
    }

    public void setName(String string) {
        // Clearing all 32 bytes first stops a shorter new name from keeping bytes of the old one;
        // null leaves the name empty.
        Arrays.fill(this.name, (byte)0);
        if (string == null) {
            return;
        }
        byte[] byArray = string.getBytes();
        int n = byArray.length;
        System.arraycopy(byArray, 0, this.name, 0, n > this.name.length ? this.name.length : n);
    }

    public void setHexValue(String string) {
        if (string == null) {
            return;
        }
        try {
            // Parsing as a long accepts values up to FFFFFFFF, and the cast keeps the low 32 bits,
            // so "FFFFFFFF" becomes -1 and "1F" becomes 31. Invalid text is printed and leaves
            // hexValue unchanged.
            this.hexValue = (int)Long.parseLong(string, 16);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void setTypeB(String string) {
        // There is no null check, so null or non-numeric text throws NumberFormatException to the
        // caller. The cast keeps the low 8 bits, so "300" gives 44 and "200" gives -56.
        this.typeB = (byte)Integer.parseInt(string);
    }

    public int getIntC() {
        return this.intC;
    }

    public void setTokenB(String string) {
        if (string == null) {
            return;
        }
        // Non-numeric text throws NumberFormatException. The token gets the first three bytes of
        // the array that ByteConverter.intToBytes returns, so which bytes of the number are kept
        // depends on that method's byte order.
        int n = Integer.parseInt(string);
        byte[] byArray = ByteConverter.intToBytes(n);
        System.arraycopy(byArray, 0, this.tokenB, 0, this.tokenB.length);
    }

    public void setCodeC(String string) {
        if (string == null) {
            return;
        }
        // Only the low 8 bits are kept, and non-numeric text throws NumberFormatException.
        this.codeC = (byte)Integer.parseInt(string);
    }

    public void setCodeB(String string) {
        if (string == null) {
            return;
        }
        this.codeB = (byte)Integer.parseInt(string);
    }

    public void setTokenA(byte[] byArray) {
        if (byArray == null) {
            return;
        }
        int n = this.tokenA.length;
        // At most 3 bytes are copied; if the input is shorter, the remaining token bytes keep
        // their earlier values.
        System.arraycopy(byArray, 0, this.tokenA, 0, n > byArray.length ? byArray.length : n);
    }

    public void setByteC(byte by) {
        // Setting bit 1 here makes toBytes write tokens and codes into bytes 48 to 55 instead of
        // the shorts and flags.
        this.byteC = by;
    }

    private void clearBuffers() {
        Arrays.fill(this.name, (byte)0);
        Arrays.fill(this.tokenA, (byte)0);
        Arrays.fill(this.tokenB, (byte)0);
        Arrays.fill(this.buffer, (byte)0);
    }
}
