/*
 * Holds a device's settings and packs them into an 84-byte record whose layout depends on the
 * field values. toBytes first writes a fixed head: serial, a 32-byte name, region, code, type,
 * mode, category and flag. Next comes a block chosen by flagsA, mode and category, then a block
 * chosen by type and level, then flagsA and flagsB. After that is a third block chosen by type,
 * and a fixed tail of level, status, stamp and extraC. The setters fill the inputs that steer
 * these choices; the public fields from extraD onward are not written by toBytes.
 */
package protocol;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.zalvelix.plus.ByteConverter;

public class DeviceProfile implements Serializable {

    public DeviceProfile() {
        // Zeroes every byte array before use.
        reset();
    }

    private void reset() {
        Arrays.fill(name,(byte)0);
        Arrays.fill(pin,(byte)0);
        Arrays.fill(key,(byte)0);
        Arrays.fill(data,(byte)0);
        Arrays.fill(dataA,(byte)0);
        Arrays.fill(dataB,(byte)0);
        Arrays.fill(fieldD,(byte)0);
        Arrays.fill(fieldE,(byte)0);
        Arrays.fill(fieldF,(byte)0);
    }

    /**
     * Inside this method, data is the output buffer; the 10-byte field of the same name is reached
     * only as this.data.
     */
    public byte[] toBytes() {
        byte[] data = new byte[84];
        Arrays.fill(data, (byte)0);
        byte[] d=null;
        d = ByteConverter.intToBytes(serial);
        int offset = 0;
        System.arraycopy(d, 0, data, offset, d.length);

        offset += d.length;
        System.arraycopy(name, 0, data, offset, name.length);
        offset += name.length;
        d = ByteConverter.intToBytes(region);
        System.arraycopy(d, 0, data, offset, d.length);
        offset += d.length;
        d = ByteConverter.intToBytes(code);
        System.arraycopy(d, 0, data, offset, d.length);
        offset += d.length;

        int tps = 0;
        int lvl = 0;

        // Masking keeps 0..255 so the comparisons use unsigned values; a type byte of -1 becomes
        // 255 and falls to the default branches.
        tps = type&0xff;
        lvl = level&0xff;
        data[offset] = type; offset++;
        data[offset] = mode; offset++;
        data[offset] = category; offset++;
        data[offset] = flag; offset++;

        // flagsA의 bit1이 설정되면 항상 pin/key 블록을 기록
        if((flagsA & 2) == 0) {
            // With bit 1 clear, modes 0 and 1 write the pin/key block only for category 2 or 4 and
            // nothing otherwise; any other mode writes three shorts and two bytes. With four-byte
            // ints and two-byte shorts, either block is eight bytes, so writing nothing moves
            // every later field eight bytes earlier.
            switch(mode) {
                case 0:
                case 1:
                    if(category == 2 || category == 4) {
                        System.arraycopy(pin, 0, data, offset, pin.length);
                        offset += pin.length;
                        System.arraycopy(key, 0, data, offset, key.length);
                        offset += key.length;
                        data[offset] = counterA; offset++;
                        data[offset] = counterB; offset++;
                    }
                    break;
                default:
                    d = ByteConverter.shortToBytes(lengthA);
                    System.arraycopy(d, 0, data, offset, d.length);
                    offset += d.length;

                    d = ByteConverter.shortToBytes(lengthB);
                    System.arraycopy(d, 0, data, offset, d.length);
                    offset += d.length;

                    d = ByteConverter.shortToBytes(lengthC);
                    System.arraycopy(d, 0, data, offset, d.length);
                    offset += d.length;

                    data[offset] = extraA;
                    offset++;
                    data[offset] = extraB;
                    offset++;
                    break;
            }
        }
        else {
            System.arraycopy(pin, 0, data, offset, pin.length);
            offset += pin.length;
            System.arraycopy(key, 0, data, offset, key.length);
            offset += key.length;
            data[offset] = counterA; offset++;
            data[offset] = counterB; offset++;
        }

        // Type 19 with level 0 writes dataA, dataB and shortA; types 1 and 23 copy the 10-byte
        // field; any other type writes valueA, valueB, tagA and tagB. With four-byte ints and
        // two-byte shorts, each branch is ten bytes, so the choice changes content but not the
        // later offsets.
        if(tps == 19 && lvl == 0) {
            System.arraycopy(dataA, 0, data, offset, dataA.length);
            offset += dataA.length;
            System.arraycopy(dataB, 0, data, offset, dataB.length);
            offset += dataB.length;
            d = ByteConverter.shortToBytes(shortA);
            System.arraycopy(d, 0, data, offset, d.length);
            offset += d.length;
        }
        else if(tps == 1 || tps == 23) {
            System.arraycopy(this.data, 0, data, offset, this.data.length);
            offset += this.data.length;
        }
        else {
            d = ByteConverter.intToBytes(valueA);
            System.arraycopy(d, 0, data, offset, d.length);
            offset += d.length;
            d = ByteConverter.intToBytes(valueB);
            System.arraycopy(d, 0, data, offset, d.length);
            offset += d.length;
            data[offset] = tagA;
            offset++;
            data[offset] = tagB;
            offset++;
        }

        // flagsA is written here, after the block it selected.
        data[offset] = flagsA; offset++;
        data[offset] = flagsB; offset++;

        // Types 8, 12, 27 and 30 write fieldD, type 20 writes fieldF, and type 19 writes fieldE at
        // level 0 and shortB otherwise; all other types write shortB. Each option is two bytes.
        switch(tps) {
            case 8:
            case 27:
            case 30:
            case 12:
                System.arraycopy(fieldD, 0, data, offset, fieldD.length);
                offset += fieldD.length;
                break;
            case 19:
                if(lvl == 0) {
                    System.arraycopy(fieldE, 0, data, offset, fieldE.length);
                    offset += fieldE.length;
                }
                else {
                    d = ByteConverter.shortToBytes(shortB);
                    System.arraycopy(d, 0, data, offset, d.length);
                    offset += d.length;
                }
                break;
            case 20:
                System.arraycopy(fieldF, 0, data, offset, fieldF.length);
                offset += fieldF.length;
                break;
            default:
                d = ByteConverter.shortToBytes(shortB);
                System.arraycopy(d, 0, data, offset, d.length);
                offset += d.length;
                break;
        }
        // Worked case, assuming four-byte ints and two-byte shorts: type 1, mode 0, category 3,
        // flagsA 0. The head ends at 48 and no pin block is written, so data fills 48-57, flags
        // 58-59 and shortB 60-61. Then level sits at 62, status at 63, stamp at 64-67 and extraC
        // at 68-71. The rest stays zero.
        data[offset] = level;
        offset++;
        data[offset] = status;
        offset++;
        d = ByteConverter.intToBytes(stamp);
        System.arraycopy(d, 0, data, offset, d.length); offset += d.length;
        // extraC is the last field, so the cursor is not advanced; any space after it stays zero.
        d = ByteConverter.intToBytes(extraC);
        System.arraycopy(d, 0, data, offset, d.length);

        return data;
    }

    public void setFlag(byte f) {
        flag = f;
    }

    public void setMode(byte m) {
        mode = m;
    }

    public void setType(byte t) {
        type = t;
    }

    /**
     * Clears first so a shorter name leaves no old bytes. The name is truncated to 32 bytes, and
     * null leaves it all zero.
     */
    public void setName(String n) {
        Arrays.fill(name,(byte)0);
        if(n==null)
            return;
        byte[] b = n.getBytes();
        int len = b.length;
        len = (len > name.length) ? name.length : len;
        System.arraycopy(b, 0, name, 0, len);
    }

    public void setCategory(byte cat) {
        category = cat;
    }

    public void setLevel(byte lvl) {level = lvl;}

    /**
     * Copies exactly three bytes. A null argument leaves the old key in place, unlike setName,
     * which clears; an array shorter than three throws IndexOutOfBoundsException.
     */
    public void setKey(byte[] n) {
        if(n==null)
            return;
        System.arraycopy(n, 0, key, 0, key.length);
    }

    private int		serial = 0;
    private byte[]	name = new byte[32];// 장치명
    private int		region = 0;
    private int		code = 0;
    private byte	type = 0;
    private byte	mode = 0;
    private byte	category = 0;
    private byte	flag = 0;
    private short	lengthA = 0;
    private short	lengthB = 0;
    private short	lengthC = 0;
    private byte	extraA = 0;
    private byte	extraB = 0;
    private byte[] pin = new byte[3];
    private byte[] key = new byte[3];
    private byte counterA = 0;
    private byte counterB = 0;
    private byte[] data = new byte[10];
    /**
     * If bit value 2 is set, toBytes writes the pin/key block whatever the mode and category.
     */
    private byte flagsA = 0;
    private byte flagsB = 0;
    private int valueA = 0;
    private int valueB = 0;
    private byte tagA = 0;
    private byte tagB = 0;
    private byte[] dataA = new byte[4];
    private byte[] dataB = new byte[4];
    private short shortA = 0;
    private short shortB = 0;
    private byte[] fieldD = new byte[2];
    private byte[] fieldE = new byte[2];
    private byte[] fieldF = new byte[2];

    private byte	level = 0;
    private byte	status = 0;
    private int		stamp = 0;
    /**
     * extraC is the last value toBytes writes; extraD and all fields after it are not serialized.
     */
    public int extraC = 0;
    public int extraD = 0;

    private byte[] bytes8 = new byte[8];
    private byte	mA = 0;
    private byte	mB = 0;
    private byte	mC = 0;
    private int		retries = 25;

    public long token = 0L;
    public int selected = -1;
    public int countS = 0;
    public int countT = 0;

    public boolean enabled = false;
    public boolean active = false;

    public byte typeA = 0;
    public byte typeB = 0;
    public byte typeC = 0;
    public byte typeD = 0;
    public byte typeE = 0;
    public byte typeF = 0;
    public byte typeG = 0;


    public short widthS = 0;
    public short heightS = 0;
    public int		lineA = 0;
    public int		lineB = 0;

    public int		rows = 0;
    public int		cols = 0;

    public int		ticks = 0;
    public int		ticksB = 0;
    public List<BufferRecord> records = null;

    public Map<Integer, List> indexMap = new HashMap<>();
}
