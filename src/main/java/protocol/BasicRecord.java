/*
 * Holds a fixed-width record made of a 24-byte title, two kind bytes and a 28-byte description,
 * filled through setters and flattened by toBytes into 68 bytes. Each string setter zeroes its
 * field before copying at most the field's length, so short text is zero-padded and long text is
 * cut.
 */
package protocol;

import java.util.Arrays;

public class BasicRecord {
    private byte[] title = new byte[24];
    private byte kindA = 0;
    private byte kindB = 0;
    private byte[] description = new byte[28];
    private byte[] reserved = new byte[10];

    public byte[] toBytes() {
        // Layout: title at 0 to 23, kindA at 24, kindB at 25 and description at 26 to 53; bytes 54
        // to 67 stay zero.
        byte[] byArray = new byte[68];
        Arrays.fill(byArray, (byte)0);
        int n = 0;
        System.arraycopy(this.title, 0, byArray, n, this.title.length);
        n += this.title.length;
        byArray[n++] = this.kindA;
        byArray[n++] = this.kindB;
        System.arraycopy(this.description, 0, byArray, n, this.description.length);
        n += this.description.length;
        return byArray;
    }

    public void setDescription(String string) {
        Arrays.fill(this.description, (byte)0);
        if (string == null) {
            return;
        }
        // getBytes uses the platform default charset, so the byte count and where the text is cut
        // depend on it.
        byte[] byArray = string.getBytes();
        int n = byArray.length;
        System.arraycopy(byArray, 0, this.description, 0, n > this.description.length ? this.description.length : n);
    }

    public void setTitle(String string) {
        Arrays.fill(this.title, (byte)0);
        if (string == null) {
            return;
        }
        byte[] byArray = string.getBytes();
        int n = byArray.length;
        System.arraycopy(byArray, 0, this.title, 0, n > this.title.length ? this.title.length : n);
    }

    public void setKindB(byte by) {
        this.kindB = by;
    }

    public void setKindA(byte by) {
        this.kindA = by;
    }

    public BasicRecord() {
        this.clearBuffers();
    }

    private void clearBuffers() {
        Arrays.fill(this.title, (byte)0);
        Arrays.fill(this.description, (byte)0);
        Arrays.fill(this.reserved, (byte)0);
    }
}
