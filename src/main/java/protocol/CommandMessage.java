/*
 * Holds a command record that can be read from bytes at an offset and written back by toBytes as a
 * 44-byte array, in one field order: id, type, category, kind, flags, timestamp, a 28-byte name
 * and sequence. The flags byte packs a level in bits 4 and 5 and three switches in bits 1 to 3.
 * setFlagBits keeps only bit 0, so setLevel must be called after it for a level to survive. The
 * ready field is not written by toBytes.
 */
package protocol;

import java.util.Arrays;

import net.zalvelix.plus.ByteConverter;

public class CommandMessage {
    private int id = 0;

    private byte type = 0;

    private byte category = 0;

    private byte kind = 0;

    private byte flags;

    private int timestamp = 0;
    /**
     * The fixed 28-byte size places the name right after the timestamp in both the parsed and the
     * serialized layout.
     */
    private byte name[] = new byte[28];
    public boolean ready;
    public int sequence;

    public CommandMessage() {
        clearName();
    }

    private void clearName() {
        Arrays.fill(this.name, (byte) 0);
    }

    /**
     * Reads the same layout toBytes writes, starting at offset. A null array leaves the defaults
     * and a zeroed name.
     */
    public CommandMessage(byte[] data, int offset) {
        clearName();
        if (data == null) {
            return;
        }

        this.id = ByteConverter.readInt(data, offset);
        offset += 4;

        this.type = data[offset++];
        this.category = data[offset++];
        this.kind = data[offset++];
        this.flags = data[offset++];

        this.timestamp = ByteConverter.readInt(data, offset);
        offset += 4;

        System.arraycopy(data, offset, this.name, 0, this.name.length);
        offset += this.name.length;

        this.sequence = ByteConverter.readInt(data, offset);
    }

    public byte[] toBytes() {
        // The size matches the parse steps: 4 (id) + 4 single bytes + 4 (timestamp) + 28 (name) +
        // 4 (sequence) = 44.
        byte[] arr = new byte[44];
        Arrays.fill(arr, (byte) 0);

        int offset = 0;

        byte[] tmp = ByteConverter.intToBytes(this.id);
        System.arraycopy(tmp, 0, arr, offset, tmp.length);
        offset += tmp.length;

        arr[offset++] = this.type;
        arr[offset++] = this.category;

        arr[offset++] = this.kind;
        arr[offset++] = this.flags;

        tmp = ByteConverter.intToBytes(this.timestamp);
        System.arraycopy(tmp, 0, arr, offset, tmp.length);
        offset += tmp.length;

        System.arraycopy(this.name, 0, arr, offset, this.name.length);
        offset += this.name.length;

        tmp = ByteConverter.intToBytes(this.sequence);
        System.arraycopy(tmp, 0, arr, offset, tmp.length);

        return arr;
    }

    public byte getType() {
        return type;
    }

    public String getName() {
        return ByteConverter.readString(name, 0, name.length);
    }

    /**
     * When bit 4 is clear the level is 0, whatever bit 5 holds. When bit 4 is set, the level is 1,
     * or 2 if bit 5 is also set. Examples: flags 0x30 gives 2, 0x10 gives 1 and 0x20 gives 0.
     */
    public int getLevel() {
        int level = 0;
        if ((this.flags & 16) == 0) {
            return 0;
        }
        if ((this.flags & 32) == 0) {
            ++level;
        } else {
            level += 2;
        }
        return level;
    }


    public int getTimestamp() {
        return this.timestamp;
    }

    public int getId() {
        return this.id;
    }

    public byte getCategory() {
        return this.category;
    }

    public int getSequence() {
        return this.sequence;
    }

    public byte getKind() {
        return this.kind;
    }

    /**
     * Keeps bit 0 of the flags and sets bits 1, 2 and 3 for each parameter equal to <code>1</code>.
     */
    public void setFlagBits(byte param1, byte param2, byte param3) {
        // Masking with 1 clears bits 1 to 7, including level bits 4 and 5, so a level set earlier
        // reads back as 0 afterwards.
        this.flags &= 1;

        if (param1 == 1) {
            this.flags |= 2;
        }
        if (param2 == 1) {
            this.flags |= 4;
        }
        if (param3 == 1) {
            this.flags |= 8;
        }
    }


    public void setType(byte type) {
        this.type = type;
    }

    /**
     * Only the first min(string length, 28) bytes of the name buffer are overwritten. The rest of
     * the buffer keeps its earlier contents.
     */
    public void setName(String str) {
        if (str == null) return;
        byte[] strArr = str.getBytes();
        int min = Math.min(strArr.length, this.name.length);
        System.arraycopy(strArr, 0, this.name, 0, min);
    }

    /**
     * <code>level</code> can be <code>0</code> <code>1</code> <code>2</code>
     */
    public void setLevel(int level) {
        // 0xCF clears only bits 4 and 5. Level 1 then sets 0x10, level 2 sets 0x30 and any other
        // value leaves level 0, which matches what getLevel decodes.
        this.flags &= (byte) (0xCF);
        switch (level) {
            case 0:
                break;
            case 1:
                this.flags |= (byte) (16);
                break;
            case 2:
                this.flags |= (byte) (48);
                break;
        }
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCategory(byte category) {
        this.category = category;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setKind(byte kind) {
        this.kind = kind;
    }
}
