package protocol;

import java.util.Arrays;
import net.zalvelix.plus.ByteConverter;

/**
 * Layout is a 4-byte index, a 24-byte label and a 1-byte flags field.
 */
public class LabelRecord
{
    private int index = 0;
    private byte[] data = new byte[24];
    private byte flags = 0;

    public LabelRecord()
    {
        clearLabel();
    }

    public LabelRecord(byte[] newData, int offset)
    {
        clearLabel();

        if (newData == null) return;

        index = ByteConverter.readInt(newData, offset); offset += 4;
        System.arraycopy(newData, offset, data, 0, data.length); offset += data.length;
        flags = newData[offset++];
    }

    private void clearLabel()
    {
        Arrays.fill(data, (byte)0);
    }

    /**
     * Returns flags as unsigned 0-255, so 0xFF reads as 255 rather than -1.
     */
    public int getFlags()
    {
        return 0xFF & (int)flags;
    }

    public String getLabel()
    {
        return ByteConverter.readString(data, 0, data.length);
    }

    public int getIndex()
    {
        return index;
    }

    /**
     * Keeps only the low 8 bits. For example, 256 is stored as 0.
     */
    public void setFlags(int newValue)
    {
        flags = (byte)newValue;
    }

    /**
     * Clears the label first, so a shorter or null label leaves only zeros behind. Uses the
     * default charset and truncates to 24 bytes, which may cut a multibyte character.
     */
    public void setLabel(String newLabel)
    {
        Arrays.fill(data, (byte)0);

        if (newLabel == null) return;

        byte[] temp = newLabel.getBytes();

        int tempLength = temp.length;

        System.arraycopy(temp, 0, data, 0, (tempLength > data.length ? data.length : tempLength));
    }

    public void setIndex(int newValue)
    {
        index = newValue;
    }


}
