/*
 * Holds a record with an id, three counts, mode and flag bytes, five int slots, a 5-by-8 byte grid
 * and an extra byte. It can be parsed from bytes at an offset or built with setters, and toBytes
 * writes the same field order into a 76-byte array. The cell and slot accessors check indexes and
 * return a sentinel instead of throwing.
 */
package protocol;

import java.util.Arrays;

import net.zalvelix.plus.ByteConverter;

public class GridRecord {
    private int id = 0;
    private int rowCount = 0;
    private int colCount = 0;
    private int count = 0;
    private byte mode = 0;
    private byte flags = 0;
    public int[] slots = new int[5];
    /**
     * Holds 5 rows of 8 columns in row-major order. getCell and setCell use these fixed
     * dimensions, not rowCount or colCount.
     */
    public byte[] grid = new byte[40];
    private byte extra = 0;

    public GridRecord() {
        this.clearState();
    }

    /**
     * From offset: id at +0, the counts at +4, +6 and +8, mode at +10, flags at +11, slots at
     * +12..+31, the grid at +32..+71 and extra at +72, 73 bytes in all. A null array leaves zeroed
     * slots and grid.
     */
    public GridRecord(byte[] data, int offset) {
        this.clearState();
        if (data == null) {
            return;
        }

        this.id = ByteConverter.readInt(data, offset);
        offset += 4;

        // The 0xFF mask keeps only the low byte of each 16-bit count. For example, 300 (0x012C)
        // reads back as 44.
        this.rowCount = ByteConverter.readShort(data, offset) & 0xFF;
        offset += 2;

        this.colCount = ByteConverter.readShort(data, offset) & 0xFF;
        offset += 2;

        this.count = ByteConverter.readShort(data, offset) & 0xFF;
        offset += 2;

        this.mode = data[offset++];
        this.flags = data[offset++];

        for (int i = 0; i < this.slots.length; i++) {
            this.slots[i] = ByteConverter.readInt(data, offset);
            offset += 4;
        }

        System.arraycopy(data, offset, this.grid, 0, this.grid.length);
        offset += this.grid.length;

        // read from the byte after the grid
        this.extra = data[offset];
    }

    private void clearState() {
        Arrays.fill(this.slots, 0);
        Arrays.fill(this.grid, (byte) 0);
    }

    public byte[] toBytes() {
        // The 73 bytes of the parse layout are followed by three zero bytes.
        byte[] arr = new byte[76];
        Arrays.fill(arr, (byte) 0);

        int offset = 0;

        byte[] tmp = ByteConverter.intToBytes(this.id);
        System.arraycopy(tmp, 0, arr, offset, tmp.length);
        offset += tmp.length;

        // Counts set through setters are cut to 16 bits here; after a round trip through the
        // parser, only their low 8 bits remain.
        tmp = ByteConverter.shortToBytes((short) this.rowCount);
        System.arraycopy(tmp, 0, arr, offset, tmp.length);
        offset += tmp.length;

        tmp = ByteConverter.shortToBytes((short) this.colCount);
        System.arraycopy(tmp, 0, arr, offset, tmp.length);
        offset += tmp.length;

        tmp = ByteConverter.shortToBytes((short) this.count);
        System.arraycopy(tmp, 0, arr, offset, tmp.length);
        offset += tmp.length;

        arr[offset++] = this.mode;
        arr[offset++] = this.flags;

        for (int i = 0; i < this.slots.length; i++) {
            tmp = ByteConverter.intToBytes(this.slots[i]);
            System.arraycopy(tmp, 0, arr, offset, tmp.length);
            offset += tmp.length;
        }

        System.arraycopy(this.grid, 0, arr, offset, this.grid.length);
        offset += this.grid.length;

        arr[offset++] = this.extra;

        return arr;
    }

    public byte getCell(int row, int col) {
        // An out-of-range cell returns 0xFF (-1 as a byte), the same value a cell holding 0xFF
        // returns.
        if (row < 0 || row >= 5 || col < 0 || col >= 8) {
            return (byte) 0xFF;
        }
        // Index = row * 8 + col; for example, row 2, column 3 is grid[19].
        return this.grid[(row * 8) + col];
    }

    public byte getMode() {
        return this.mode;
    }


    public int getId() {
        return this.id;
    }

    public int getCount() {
        return this.count;
    }

    public int getSlot(int index) {
        // -1 marks a bad index, but a stored slot can also hold -1.
        if (index < 0 || index >= this.slots.length) {
            return -1;
        }
        return this.slots[index];
    }

    /**
     * Returns 0 after storing, or -1 without changing the grid when the cell is outside the 5-by-8
     * bounds.
     */
    public int setCell(int row, int col, byte value) {
        if (row < 0 || row >= 5 || col < 0 || col >= 8) {
            return -1;
        }
        this.grid[(row * 8) + col] = value;
        return 0;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public void setColCount(int colCount) {
        this.colCount = colCount;
    }

    public int setSlot(int index, int value) {
        if (index < 0 || index >= this.slots.length) {
            return -1;
        }
        this.slots[index] = value;
        return 0;
    }
}
