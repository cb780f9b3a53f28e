/*
 * Models one 108-byte card record as typed fields and converts it both ways. The byte-array
 * constructor decodes a record at a given offset, and toBytes encodes the current fields into a
 * fresh 108-byte array at the same offsets. Both directions choose the 32-byte block at offset 52
 * from the protocol byte and, for 0x66, the kind byte, so those two values decide which fields
 * reach the output. Each constructor first allocates the arrays and calls reset, which supplies
 * the defaults. Setters then adjust values and status bits that the getters decode.
 */
package protocol;

import java.io.Serializable;
import java.util.Arrays;
import net.zalvelix.plus.ByteConverter;

/**
 * Fixed 108-byte card record.
 *
 * The header occupies offsets 0-51. The 32-byte block at offset 52 depends on the
 * protocol byte (offset 106):
 *   - 0x6c: blocks A/B (16 bytes each)
 *   - 0x66 with kind == 2, or 0x87: timeSeconds/extraTime/tag + 23 reserved bytes
 *   - 0x85: range, offset and gain shorts, seven code bytes + 7 skipped bytes
 *   - 0x86: three ints, two shorts, three flag bytes + 13 skipped bytes
 *   - everything else: label A + label B (16 bytes each)
 * The common trailer follows at offset 84.
 */
public class CardState implements Serializable {

	// Offset  Type        Field              Notes
	//   0     byte[25]    name
	//  25     byte        sequence
	//  26     byte        slot               0xFF = no slot
	//  27     (unused)
	//  28     short       timeout
	//  30     byte        prefixA
	//  31     byte        prefixB
	//  32     byte        mode
	//  33     byte        level
	//  34     byte        phase
	//  35     byte        version
	//  36     byte        optionsA           bit1: flag A; bit2: flag B; bit3/bit4: timeout entries
	//  37     byte        optionsB           bit2: flag C; bit3: flag D; bit5: flag F
	//  38     byte        enabled            0=disabled 1=enabled
	//  39     byte        code
	//  40     byte        page               0xFF = no specific page
	//  41     byte        retries
	//  42     byte        pending
	//  43     byte        statusFlags        bit4=page set; bit5=slot assigned; bit7=high flag
	//  44     byte[3]     serial
	//  47     byte        extra
	//  48     short       altTimeout
	//  50     short       lastValue
	//  52     (protocol-specific block, 32 bytes)
	//  84     short       magic              always 0x53CA
	//  86     byte        reservedA
	//  87     byte        reservedB
	//  88     byte        kind
	//  89     byte        reservedC
	//  90     byte        stateByte
	//  91     byte        reservedD
	//  92     byte[4]     tokenA
	//  96     int         tokenValue
	// 100     byte        tokenFlag
	// 101     byte[5]     codeText
	// 106     byte        protocol
	// 107     byte        pendingValue

	private byte[] name;								// offset 0, size 25
	private byte sequence;								// offset 25
	private byte slot;									// offset 26 (0xFF=none)
	private short timeout;								// offset 28
	public byte prefixA;								// offset 30
	public byte prefixB;								// offset 31

	/**
	 * These four are held as int. Parsing stores the unsigned value 0–255, while setLevel,
	 * setPhase and setVersion store a sign-extended byte, so setLevel((byte) 200) makes getLevel
	 * return -56. toBytes casts each back to one byte either way.
	 */
	private int mode;									// offset 32
	private int level;									// offset 33
	private int phase;									// offset 34
	private int version;								// offset 35
	private byte optionsA;								// offset 36
	private byte optionsB;								// offset 37
	private byte enabled;								// offset 38; 0=disabled 1=enabled
	private byte code;									// offset 39
	private byte page;									// offset 40; 0xFF = no specific page
	private byte retries;								// offset 41
	private byte pending;								// offset 42
	private byte statusFlags;							// offset 43; bit4=page set, bit5=slot set, bit7=high flag
	public  byte[] serial;								// offset 44, 3 bytes
	private byte extra;									// offset 47
	private short altTimeout;							// offset 48
	private short lastValue;							// offset 50
	// Protocol-specific block starts at offset 52 (32 bytes); its layout depends on the protocol byte
	private byte[] blockA;								// offset 52, 16 bytes (protocol 0x6c)
	private byte[] blockB;								// offset 68, 16 bytes (protocol 0x6c)
	/**
	 * Holds the count built by setTimeOfDay. It is only serialized when the protocol byte is 0x87,
	 * or 0x66 with kind 2.
	 */
	private int timeSeconds;							// offset 52, 4 bytes (protocol 0x66 with kind 2 / 0x87)
	private int extraTime;								// offset 56, 4 bytes
	private byte tag;									// offset 60
	/**
	 * Parsing skips these 23 bytes and toBytes leaves their slots zero, so this array's contents
	 * never reach the record.
	 */
	private byte[] reserved;							// 23 bytes; offset 61

	private byte[] labelA;								// offset 52, 16 bytes (other protocols)
	private byte[] labelB;								// offset 68, 16 bytes (other protocols)

	// Protocol 0x86 fields start at offset 52:
	//   52   int    valueA
	//   56   int    valueB
	//   60   int    valueC
	//   64   short  countA
	//   66   short  countB
	//   68   byte   flagX
	//   69   byte   flagY
	//   70   byte   flagZ
	//   71   byte[13] extraData
	public short rangeMin;								// protocol 0x85 fields start at offset 52:
	public short rangeMax;
	public short offsetA;
	public short offsetB;
	public short offsetC;
	public short gainA;
	public short gainB;
	public short gainC;
	public short gainD;
	public byte codeA;
	public byte codeB;
	public byte codeC;
	public byte codeD;
	public byte codeE;
	public byte codeF;
	public byte codeG;
	/**
	 * Like reserved, these bytes are skipped by parsing and left zero by toBytes, so this array is
	 * not part of the encoded record.
	 */
	public byte[] extraBytes;							// 7 bytes skipped after codeG

	/**
	 * Protocol 0x86 fields, in the order of the table above. They keep the reset default of zero
	 * unless that protocol is parsed or they are assigned directly.
	 */
	public int valueA;
	public int valueB;
	public int valueC;
	public short countA;
	public short countB;
	public byte flagX;
	public byte flagY;
	public byte flagZ;
	/**
	 * The 13 bytes after flagZ are skipped in both directions, so this array is never filled from
	 * or written to the record.
	 */
	public byte[] extraData;

	// Post-protocol common fields (all protocols), starting after the protocol-specific block.
	private short magic;								// 0x53CA; offset 84
	public byte reservedA;								// offset 86
	public byte reservedB;								// offset 87
	public byte kind;									// offset 88
	private byte reservedC;								// offset 89
	private byte stateByte;								// offset 90
	private byte reservedD;								// offset 91
	private byte[] tokenA;								// offset 92, 4 bytes
	private int tokenValue;								// offset 96
	private byte tokenFlag;								// offset 100
	private byte[] codeText;							// 5 bytes; offset 101
	private byte protocol;								// offset 106
	private byte pendingValue;							// offset 107

	/**
	 * These fields and rawBytes lie outside the 108-byte record: neither parsing nor toBytes
	 * touches them, and here only reset gives them values (defaultOne 1, defaultMinusOne -1,
	 * threshold 50).
	 */
	public byte flagS;
	public byte defaultOne;
	public byte defaultMinusOne;
	public byte threshold;
	public int counterW;
	public int counterX;
	public int counterY;
	public int counterZ;
	public int counterAA;
	public int counterAB;
	public int counterAC;
	public int counterAD;
	public int counterAE;
	public double ratioF;
	public double ratioG;
	public double ratioH;
	public int totalI;
	public int totalJ;
	public int totalK;
	public byte[] rawBytes;

	/**
	 * Builds an empty record from the reset defaults. toBytes of it gives zeros apart from 0xFF at
	 * offsets 26 (slot) and 40 (page), version 1 at offset 35 and the magic at 84. Protocol 0
	 * selects the label layout, whose labels are zero.
	 */
	public CardState() {
		name = new byte[25];
		serial = new byte[3];
		labelA = new byte[16];
		labelB = new byte[16];
		tokenA = new byte[4];
		codeText = new byte[5];
		blockA = new byte[16];
		blockB = new byte[16];
		reserved = new byte[23];
		extraBytes = new byte[7];
		extraData = new byte[13];
		rawBytes = new byte[10];
		reset();
	}
	
	/**
	 * Decodes the record that starts at data[offset], and the offset parameter is then reused as
	 * the read cursor. The array needs at least offset + 108 bytes, since direct indexing throws
	 * ArrayIndexOutOfBoundsException on a shorter one. A null array leaves the reset defaults.
	 */
	public CardState(byte[] data, int offset) {
		// Byte arrays — initialized before use
		name = new byte[25];
		serial = new byte[3];
		labelA = new byte[16];
		labelB = new byte[16];
		tokenA = new byte[4];
		codeText = new byte[5];
		blockA = new byte[16];
		blockB = new byte[16];
		reserved = new byte[23];
		extraBytes = new byte[7];
		extraData = new byte[13];
		rawBytes = new byte[10];
		reset();
		if (data == null) {
			return;
		}
		// kind and protocol are read at their absolute positions first, because the branch for the
		// block at offset 52 needs them before the cursor reaches 88 and 106. The sequential reads
		// at the end store the same bytes again.
		kind = data[88 + offset];
		protocol = data[106 + offset];
				
		// +0 (offset 0 , 25 bytes)
		System.arraycopy(data, offset, name, 0, name.length);
		offset += name.length;

		sequence         = (byte)data[offset++];
		slot         = (byte)data[offset++];
		offset++;  // skip spare byte at +27
		timeout             = (short)ByteConverter.readShort(data, offset);
		offset += 2;
		prefixA  = (byte)data[offset++];
		prefixB  = (byte)data[offset++];

		// +32 (offset 32, size 4)
		mode       = (int)(data[offset++] & 0xFF);
		// Like mode, these are masked with 0xFF, so a byte 0xC8 becomes 200 rather than -56.
		level  = (int)(data[offset++] & 0xFF);
		phase = (int)(data[offset++] & 0xFF);
		version = (int)(data[offset++] & 0xFF);

		// +36 (offset 36, size 3)
		optionsA = (byte) data[offset++];
		optionsB = (byte) data[offset++];
		enabled = (byte) data[offset++];
		
		// +39 (offset 39, size 1)
		code = (byte)data[offset++];

		// +40 (offset 40, size 2)
		page  = (byte)data[offset++];   // 255 - means no page number
		retries  = (byte)data[offset++];
		
		// +42 (offset 42, size 2)
		pending      = (byte)data[offset++];
		statusFlags = (byte)data[offset++];

		System.arraycopy(data, offset, serial, 0, serial.length);
		offset += serial.length;

		// +47 (offset 47, size 1)
		extra      = (byte)data[offset++];

		//  +48	(offset 48, size 2)
		altTimeout =   (short)ByteConverter.readShort(data, offset);
		offset += 2;
		//  +50	(offset 50, size 2)	
		lastValue  =   (short)ByteConverter.readShort(data, offset);
		offset += 2;
		
		// The mask is needed for the comparisons: without it a byte 0x85 would be -123 and never
		// equal the constant 0x85.
		int pt = protocol & 0xFF;
		if ( pt == 0x6c) {

			// Protocol 0x6c: two 16-byte blocks
			System.arraycopy(data, offset, blockA, 0, blockA.length);
			offset += blockA.length;
			System.arraycopy(data, offset, blockB, 0, blockB.length);
			offset += blockB.length;
		} else if ((pt == 0x66 && kind == 2) || pt == 0x87) {
			// This branch consumes 4 + 4 + 1 + 23 = 32 bytes, the same width as every other
			// branch, so the trailer always starts at offset 84.
			timeSeconds = (int)ByteConverter.readInt(data, offset);
			offset += 4;
			extraTime = (int)ByteConverter.readInt(data, offset);
			offset += 4;
			tag = (byte)data[offset++];

			// skip 23 reserved bytes
			offset += 23;
		} else if (pt == 0x85) {
			// Nine shorts (18 bytes), seven code bytes and seven skipped bytes also total 32.
			rangeMin = (short)ByteConverter.readShort(data, offset);
			offset += 2;
			rangeMax = (short)ByteConverter.readShort(data, offset);
			offset += 2;
			offsetA = (short)ByteConverter.readShort(data, offset);
			offset += 2;
			offsetB = (short)ByteConverter.readShort(data, offset);
			offset += 2;
			offsetC = (short)ByteConverter.readShort(data, offset);
			offset += 2;
			gainA = (short)ByteConverter.readShort(data, offset);
			offset += 2;
			gainB = (short)ByteConverter.readShort(data, offset);
			offset += 2;
			gainC = (short)ByteConverter.readShort(data, offset);
			offset += 2;
			gainD = (short)ByteConverter.readShort(data, offset);
			offset += 2;
			codeA = (byte)data[offset++];
			codeB = (byte)data[offset++];
			codeC = (byte)data[offset++];
			codeD = (byte)data[offset++];
			codeE = (byte)data[offset++];
			codeF = (byte)data[offset++];
			codeG = (byte)data[offset++];
			// skip 7 bytes
			offset += 7;
		} else if (pt == 0x86) {
			// Three ints (12 bytes), two shorts (4), three flag bytes (3) and 13 skipped bytes
			// total 32.
			valueA = (int)ByteConverter.readInt(data, offset);
			offset += 4;
			valueB = (int)ByteConverter.readInt(data, offset);
			offset += 4;
			valueC = (int)ByteConverter.readInt(data, offset);
			offset += 4;
			countA = (short)ByteConverter.readShort(data, offset);
			offset += 2;
			countB = (short)ByteConverter.readShort(data, offset);
			offset += 2;
			flagX = (byte)data[offset++];
			flagY = (byte)data[offset++];
			flagZ = (byte)data[offset++];
			offset += 13;
		} else {
			// Taken for every other protocol value, including 0x66 when kind is not 2.
			System.arraycopy(data, offset, labelA, 0, labelA.length);
			offset += labelA.length;
			System.arraycopy(data, offset, labelB, 0, labelB.length);
			offset += labelB.length;
		}
		// The magic field keeps 0x53CA from reset whatever the input holds, and toBytes writes
		// that value back.
		offset += 2; // skip the magic
		reservedA       = (byte)data[offset++];
		reservedB       = (byte)data[offset++];
		kind            = (byte)data[offset++];
		reservedC       = (byte)data[offset++];
		stateByte       = (byte)data[offset++];
		reservedD       = (byte)data[offset++];
		System.arraycopy(data, offset, tokenA, 0, tokenA.length);
		offset += tokenA.length;
		tokenValue      = (int)ByteConverter.readInt(data, offset);
		offset += 4;
		tokenFlag       = (byte)data[offset++];
		System.arraycopy(data, offset, codeText, 0, codeText.length);
		offset += codeText.length;
		protocol        = (byte)data[offset];
		offset++;
		pendingValue    = (byte)data[offset];
	}

	/**
	 * Builds a fresh record from flag inputs: mode, level and phase become 1, version becomes 0
	 * (overriding reset's 1), and tokenFlag becomes 3. The flag arguments are shifted unmasked, so
	 * they should be 0 or 1. For example, flagA = 1 gives optionsA = 3 (bit0 is always set), and
	 * flagC = flagD = 1 with flagF = 0 gives optionsB = 0x0C. flagA = 2 would spill into bit2
	 * instead.
	 */
	public CardState(int protocol, int enabled, int flagC, int flagA, int flagD, int flagF, int statusFlags) {
		name = new byte[25];
		serial = new byte[3];
		labelA = new byte[16];
		labelB = new byte[16];
		tokenA = new byte[4];
		codeText = new byte[5];
		blockA = new byte[16];
		blockB = new byte[16];
		reserved = new byte[23];
		extraBytes = new byte[7];
		extraData = new byte[13];
		rawBytes = new byte[10];
		reset();
		this.mode = 1;
		this.level = 1;
		this.phase = 1;
		this.protocol = (byte) protocol;
		this.retries = 0;
		this.version = 0;
		this.optionsA = (byte) (flagA << 1 | 1);
		this.optionsB = (byte) ((flagF << 5) | (flagD << 3) | (flagC << 2));
		this.enabled = (byte) enabled;
		this.statusFlags = (byte) statusFlags;
		this.tokenFlag = 3;
	}

	/**
	 * Restores every field to its default. The -1 in slot and page encodes 0xFF (none), codeA to
	 * codeF default to 0xFF while codeG is 0, and magic gets its only assignment here.
	 * Constructors must allocate the arrays before calling this, since Arrays.fill throws
	 * NullPointerException on a null array.
	 */
	private void reset() {
		Arrays.fill(name, (byte) 0);
		Arrays.fill(serial, (byte) 0);
		Arrays.fill(labelA, (byte) 0);
		Arrays.fill(labelB, (byte) 0);
		Arrays.fill(tokenA, (byte) 0);
		Arrays.fill(codeText, (byte) 0);
		Arrays.fill(blockA, (byte) 0);
		Arrays.fill(blockB, (byte) 0);
		Arrays.fill(reserved, (byte) 0);
		Arrays.fill(extraBytes, (byte) 0);
		Arrays.fill(extraData, (byte) 0);
		Arrays.fill(rawBytes, (byte) 0);
		sequence = 0;
		slot = -1;
		timeout = 0;
		prefixA = 0;
		prefixB = 0;
		mode = 0;
		level = 0;
		phase = 0;
		version = 1;
		optionsA = 0;
		optionsB = 0;
		enabled = 0;
		code = 0;
		page = -1;
		retries = 0;
		pending = 0;
		statusFlags = 0;
		extra = 0;
		altTimeout = 0;
		lastValue = 0;
		timeSeconds = 0;
		extraTime = 0;
		tag = 0;
		rangeMin = 0;
		rangeMax = 0;
		offsetA = 0;
		offsetB = 0;
		offsetC = 0;
		gainA = 0;
		gainB = 0;
		gainC = 0;
		gainD = 0;
		codeA = -1;
		codeB = -1;
		codeC = -1;
		codeD = -1;
		codeE = -1;
		codeF = -1;
		codeG = 0;
		valueA = 0;
		valueB = 0;
		valueC = 0;
		countA = 0;
		countB = 0;
		flagX = 0;
		flagY = 0;
		flagZ = 0;
		magic = 0x53CA;
		reservedA = 0;
		reservedB = 0;
		kind = 0;
		reservedC = 0;
		stateByte = 0;
		reservedD = 0;
		tokenValue = 0;
		tokenFlag = 0;
		protocol = 0;
		pendingValue = 0;
		flagS = 0;
		defaultOne = 1;
		defaultMinusOne = -1;
		threshold = 50;
		counterW = 0;
		counterX = 0;
		counterY = 0;
		counterZ = 0;
		counterAA = 0;
		counterAB = 0;
		counterAC = 0;
		counterAD = 0;
		counterAE = 0;
		ratioF = 0;
		ratioG = 0;
		ratioH = 0;
		totalI = 0;
		totalJ = 0;
		totalK = 0;
	}

	public int getMode() {
		return mode;
	}

	public int getStateByte() {
		return stateByte;
	}

	/**
	 * Prints each serial byte unsigned in lowercase hex without zero padding, so {0x0A, 0x01,
	 * 0xFF} gives 0xa-0x1-0xff.
	 */
	public String formatSerial() {
		int hi    = serial[0] & 0xFF;
		int mid   = serial[1] & 0xFF;
		int lo    = serial[2] & 0xFF;
		return "0x" + Integer.toHexString(hi) 
		+ "-0x"    + Integer.toHexString(mid)
		+ "-0x"    + Integer.toHexString(lo);
	}

	/**
	 * Returns the live array rather than a copy, so writes through it change the bytes toBytes
	 * emits at offsets 44–46.
	 */
	public byte[] getSerial() {
		return serial;
	}

	public void setEnabled(boolean b) {
		enabled = (byte) (b ? 1 : 0);
	}

	public void setLastValue(int v) {
		lastValue = (short) v;
	}

	public void setVersion(byte b) {
		version = b;
	}

	/**
	 * Only param 1 sets bit7 of statusFlags; every other value clears it.
	 */
	public void setFlagsHigh(int param) {
		statusFlags = (byte) (param == 1 ? statusFlags | 128 : statusFlags & 127);
	}

	/**
	 * Toggles bit3 of optionsB; the mask 247 (0xF7) clears only that bit.
	 */
	public void setFlagD(boolean b) {
		optionsB = (byte) (b ? optionsB | 8 : optionsB & 247);
	}

	public void setLevel(byte b) {
		level = b;
	}

	public void setPhase(byte b) {
		phase = b;
	}

	/**
	 * Both -1 and 255 store 0xFF (no slot), while other values keep only their low byte, so 256
	 * becomes 0. Unlike setSlotIndex, this leaves statusFlags bit5 unchanged.
	 */
	public void setSlot(int b) {
		if (b == -1 || b == 255) this.slot = -1;
		else this.slot  = (byte) b;
	}

	public void setSequence(int b) {
		sequence = (byte) b;
	}
	
	/**
	 * Clears the label, then copies the string's default-charset bytes cut at 16 bytes, counting
	 * bytes rather than characters. Shorter strings leave trailing zeros and null leaves the label
	 * empty. The label only reaches toBytes under the label layout.
	 */
	public void setLabelA(String v) {
		Arrays.fill(labelA, (byte) 0);
		if (v == null) return;
		byte[] vBytes = v.getBytes();
		int max = vBytes.length;
		if (max > labelA.length) max = labelA.length;
		System.arraycopy(vBytes, 0, labelA, 0, max);
	}
	/**
	 * Same copy and truncation rule as setLabelA, for the second 16-byte label at offset 68.
	 */
	public void setLabelB(String v) {
		Arrays.fill(labelB, (byte) 0);
		if (v == null) return;
		byte[] vBytes = v.getBytes();
		int max = vBytes.length;
		if (max > labelB.length) max = labelB.length;
		System.arraycopy(vBytes, 0, labelB, 0, max);
	}
	/**
	 * Same copy rule as the labels with a 25-byte limit, and the name is written for every
	 * protocol.
	 */
	public void setName(String v) {
		Arrays.fill(name, (byte) 0);
		if (v == null) return;
		byte[] vBytes = v.getBytes();
		int max = vBytes.length;
		if (max > name.length) max = name.length;
		System.arraycopy(vBytes, 0, name, 0, max);
	}

	/**
	 * Keeps bit4 of statusFlags in step with page. A real page sets bit4 (16) and stores its low
	 * byte, while -1 or 255 clears the bit (mask 239) and stores 0xFF. getPage relies on this bit.
	 */
	public void setPage(int b) {
		if (b != -1 && b != 255) {
			statusFlags = (byte) (statusFlags | 16);
			page = (byte) b;
		} else {
			statusFlags = (byte) (statusFlags & 239);
			page = -1;
		}
	}

	public void setCode(int b) {
		code = (byte) b;
	}

	/**
	 * Toggles bit5 of optionsB (32); the mask 223 clears only that bit.
	 */
	public void setFlagF(boolean b) {
		optionsB = (byte) (b ? optionsB | 32 : optionsB & 223);
	}

	/**
	 * Toggles bit1 of optionsA (2); the mask 253 leaves bit0 and the timeout bits intact.
	 */
	public void setFlagA(boolean b) {
		optionsA = (byte) (b ? optionsA | 2 : optionsA & 253);
	}

	public void setPendingValue(int b) {
		pendingValue = (byte) b;
	}

	/**
	 * Toggles bit2 of optionsB (4); the mask 251 clears only that bit.
	 */
	public void setFlagC(boolean b) {
		optionsB = (byte) (b ? optionsB | 4 : optionsB & 251);
	}

	/**
	 * Sets bit5 (32) and stores the slot's low byte. -1 only clears bit5 (mask 223) and keeps the
	 * old slot value, so getSlot still reports it; setSlot(-1) is what stores 0xFF.
	 */
	public void setSlotIndex(int param) {
		if (param == -1) {
			statusFlags = (byte) (statusFlags & 223);
		} else {
			statusFlags = (byte) (statusFlags | 32);
			slot = (byte) param;
		}
	}

	/**
	 * For protocol 0x66, this switches toBytes between the time layout (kind 2) and the label
	 * layout (any other kind).
	 */
	public void setKind(byte b) {
		kind = b;
	}

	public void setTimeout(int b) {
		timeout = (short) b;
	}

	/**
	 * Writes the fields in the same order and widths as the parsing constructor, so each field
	 * lands at the offset it was read from. Bytes the parser skips (offset 27 and the reserved
	 * tails of the 32-byte block) come out zero, and the magic always comes from the field.
	 */
	public byte[] toBytes() {
		byte[] buf = new byte[108];
		java.util.Arrays.fill(buf, (byte)0);
		int offset = 0;

		// Name (0-24)
		System.arraycopy(name, 0, buf, offset, name.length);
		offset += name.length;

		// SEQ/SLOT (25-26)
		buf[offset++] = sequence;
		buf[offset++] = slot;
		offset++;  // skip spare BYTE at +27
		
		// TIMEOUT (28-29)
		byte[] timeoutBytes = ByteConverter.shortToBytes((short)timeout);
		System.arraycopy(timeoutBytes, 0, buf, offset, timeoutBytes.length);
		offset += timeoutBytes.length;

		// Header bytes (30-43)
		buf[offset++] = prefixA;
		buf[offset++] = prefixB;
		buf[offset++] = (byte) mode;
		buf[offset++] = (byte) level;
		buf[offset++] = (byte) phase;
		buf[offset++] = (byte) version;
		buf[offset++] = optionsA;
		buf[offset++] = optionsB;
		buf[offset++] = enabled;
		buf[offset++] = code;
		buf[offset++] = page;
		buf[offset++] = retries;
		buf[offset++] = pending;
		buf[offset++] = statusFlags;

		// serial (44-46)
		System.arraycopy(serial, 0, buf, offset, serial.length);
		offset += serial.length;

		// extra (47)
		buf[offset++] = (byte)extra;

		// altTimeout (48-49)
		byte[] altTimeoutBytes = ByteConverter.shortToBytes((short)altTimeout);
		System.arraycopy(altTimeoutBytes, 0, buf, offset, altTimeoutBytes.length);
		offset += altTimeoutBytes.length;

		// lastValue (50-51)
		byte[] lastValueBytes = ByteConverter.shortToBytes((short)lastValue);
		System.arraycopy(lastValueBytes, 0, buf, offset, lastValueBytes.length);
		offset += lastValueBytes.length;

		// Protocol-specific block (52-83)
		int pt = protocol & 0xFF;
		if (pt == 0x6c) {
			// blockA (16 bytes) + blockB (16 bytes) = 32 bytes
			System.arraycopy(blockA, 0, buf, offset, blockA.length);
			offset += blockA.length;
			System.arraycopy(blockB, 0, buf, offset, blockB.length);
			offset += blockB.length;
		} else if ((pt == 0x66 && kind == 2) || pt == 0x87) {
			// 4 bytes
			byte[] t0Bytes = ByteConverter.intToBytes((int)timeSeconds);
			System.arraycopy(t0Bytes, 0, buf, offset, t0Bytes.length);
			offset += t0Bytes.length;
			// 4 bytes
			byte[] t1Bytes = ByteConverter.intToBytes((int)extraTime);
			System.arraycopy(t1Bytes, 0, buf, offset, t1Bytes.length);
			offset += t1Bytes.length;
			// 1 byte
			buf[offset++] = tag;
			// 23 reserved bytes
			offset += 23;
		} else if (pt == 0x85) {
			// 2 shorts
			byte[] rangeMinBytes = ByteConverter.shortToBytes((short)rangeMin);
			System.arraycopy(rangeMinBytes, 0, buf, offset, rangeMinBytes.length);
			offset += rangeMinBytes.length;
			byte[] rangeMaxBytes = ByteConverter.shortToBytes((short)rangeMax);
			System.arraycopy(rangeMaxBytes, 0, buf, offset, rangeMaxBytes.length);
			offset += rangeMaxBytes.length;
			// 7 shorts
			byte[] sOffsetA = ByteConverter.shortToBytes((short)offsetA);
			System.arraycopy(sOffsetA, 0, buf, offset, sOffsetA.length);
			offset += sOffsetA.length;
			byte[] sOffsetB = ByteConverter.shortToBytes((short)offsetB);
			System.arraycopy(sOffsetB, 0, buf, offset, sOffsetB.length);
			offset += sOffsetB.length;
			byte[] sOffsetC = ByteConverter.shortToBytes((short)offsetC);
			System.arraycopy(sOffsetC, 0, buf, offset, sOffsetC.length);
			offset += sOffsetC.length;
			byte[] sGainA = ByteConverter.shortToBytes((short)gainA);
			System.arraycopy(sGainA, 0, buf, offset, sGainA.length);
			offset += sGainA.length;
			byte[] sGainB = ByteConverter.shortToBytes((short)gainB);
			System.arraycopy(sGainB, 0, buf, offset, sGainB.length);
			offset += sGainB.length;
			byte[] sGainC = ByteConverter.shortToBytes((short)gainC);
			System.arraycopy(sGainC, 0, buf, offset, sGainC.length);
			offset += sGainC.length;
			byte[] sGainD = ByteConverter.shortToBytes((short)gainD);
			System.arraycopy(sGainD, 0, buf, offset, sGainD.length);
			offset += sGainD.length;
			// 7 bytes
			buf[offset++] = codeA;
			buf[offset++] = codeB;
			buf[offset++] = codeC;
			buf[offset++] = codeD;
			buf[offset++] = codeE;
			buf[offset++] = codeF;
			buf[offset++] = codeG;
			// 7 bytes extra
			offset += 7;
		} else if (pt == 0x86) {
			byte[] bA = ByteConverter.intToBytes((int)valueA);
			System.arraycopy(bA, 0, buf, offset, bA.length);
			offset += bA.length;
			byte[] bB = ByteConverter.intToBytes((int)valueB);
			System.arraycopy(bB, 0, buf, offset, bB.length);
			offset += bB.length;
			byte[] bC = ByteConverter.intToBytes((int)valueC);
			System.arraycopy(bC, 0, buf, offset, bC.length);
			offset += bC.length;
			byte[] bCountA = ByteConverter.shortToBytes((short)countA);
			System.arraycopy(bCountA, 0, buf, offset, bCountA.length);
			offset += bCountA.length;
			byte[] bCountB = ByteConverter.shortToBytes((short)countB);
			System.arraycopy(bCountB, 0, buf, offset, bCountB.length);
			offset += bCountB.length;
			buf[offset++] = flagX;
			buf[offset++] = flagY;
			buf[offset++] = flagZ;
			offset += 13;
		} else {
			System.arraycopy(labelA, 0, buf, offset, labelA.length);
			offset += labelA.length;
			System.arraycopy(labelB, 0, buf, offset, labelB.length);
			offset += labelB.length;
		}

		// offset is 84 here for every branch, since each one writes or skips exactly 32 bytes.
		byte[] magicBytes = ByteConverter.shortToBytes((short)magic);
		System.arraycopy(magicBytes, 0, buf, offset, magicBytes.length);
		offset += magicBytes.length;
		buf[offset++] = reservedA;
		buf[offset++] = reservedB;
		buf[offset++] = kind;
		buf[offset++] = reservedC;
		buf[offset++] = stateByte;
		buf[offset++] = reservedD;

		System.arraycopy(tokenA, 0, buf, offset, tokenA.length);
		offset += tokenA.length;

		byte[] tokenValueBytes = ByteConverter.intToBytes((int)tokenValue);
		System.arraycopy(tokenValueBytes, 0, buf, offset, tokenValueBytes.length);
		offset += tokenValueBytes.length;
		buf[offset++] = tokenFlag;
		System.arraycopy(codeText, 0, buf, offset, codeText.length);
		offset += codeText.length;
		buf[offset++] = protocol;
		buf[offset++] = pendingValue;

		// offset has reached 108, the full buffer length.
		return buf;
	}

	/**
	 * Index 0 drives bit3 (8) of optionsA and timeout; any other index drives bit4 (16) and
	 * altTimeout. action 1 sets the bit, and any other action clears it. seconds is truncated to a
	 * short, so 40000 is stored as -25536. For example, setTimeoutEntry(1, 1, 90) sets bit4 and
	 * makes altTimeout 90.
	 */
	public void setTimeoutEntry(int index, int action, int seconds) {
		// the stored timeout only changes when the entry is switched on
		if (index == 0) {
			optionsA = (byte) (action == 1 ? optionsA | 8 : optionsA & 247);
			if (action == 1) timeout = (short) seconds;
		} else {
			optionsA = (byte) (action == 1 ? optionsA | 16 : optionsA & 239);
			if (action == 1) altTimeout = (short) seconds;
		}
	}

	public int getLastValue() {
		return lastValue;
	}

	public void setTimeSeconds(int b) {
		timeSeconds = b;
	}

	public String getCodeText() {
		return ByteConverter.readString(codeText, 0, codeText.length);
	}

	/**
	 * No range checks are made: 13, 5, 9 gives 46800 + 300 + 9 = 47109, which getHours and
	 * getMinutes turn back into 13 and 5.
	 */
	public void setTimeOfDay(int h, int m, int s) {
		timeSeconds = h * 3600 + m * 60 + s;
	}

	/**
	 * Masked so that values above 0x7F come back positive, for example 0x85 as 133.
	 */
	public int getProtocol() { return protocol & 0xFF; }

	public void setTag(int i) {
		tag = (byte) i;
	}

	public int getVersion() {
		return version;
	}

	public void setExtraTime(int b) {
		this.extraTime = b;
	}

	public void setStateByte(int i) {
		stateByte = (byte) i;
	}

	public int getSequence() {
		return sequence & 0xFF;
	}

	/**
	 * Reports no slot as 255 and any other slot as its unsigned value.
	 */
	public int getSlot() {
		if (slot == 255 || slot == -1) return 255;
		else 
			return slot & 0xFF;
	}

	public int getLevel() {
		return level;
	}

	public int getPhase() {
		return phase;
	}

	/**
	 * Only the exact byte 1 counts as enabled, so a parsed value such as 2 reads as disabled.
	 */
	public boolean isEnabled() {
		return enabled == 1;
	}

	/**
	 * Bit2 of optionsA.
	 */
	public boolean isFlagB() {
		return (optionsA & 4) != 0;
	}

	public boolean isFlagD() {
		return (optionsB & 8) != 0;
	}
	
	public boolean isFlagF() {
		return (optionsB & 32) != 0;
	}
	
	public boolean isFlagA() {
		return (optionsA & 2) != 0;
	}

	public boolean isFlagC() {
		return (optionsB & 4) != 0;
	}

	public String getName() {
		return ByteConverter.readString(name, 0, name.length);
	}

	public int getRetries() {
		return retries & 0xFF;
	}

	/**
	 * Decides by bit4 of statusFlags, not by the page byte. When the bit is clear, it returns 255
	 * and also writes 0xFF into page, so a later toBytes emits 0xFF at offset 40 even if the
	 * parsed byte differed.
	 */
	public int getPage() {
		int statusFlag = (statusFlags & 0xFF);
		if ((statusFlag&0x10) == 0) {
			page = -1;
			return 255;
		}else return page & 0xFF;
	}

	public int getPendingValue() {
		return pendingValue & 0xFF;
	}

	public int getKind() {
		return kind & 0xFF;
	}

	/**
	 * The short is sign-extended, so stored values above 32767 come back negative.
	 */
	public int getTimeout() {
		return timeout;
	}

	public int getTimeSeconds() {
		return timeSeconds;
	}

	/**
	 * Uses integer division, so 47109 gives 13. Hours are not wrapped at 24.
	 */
	public int getHours() {
		return timeSeconds / 3600;
	}

	/**
	 * Removes the whole hours and divides the remainder by 60: 47109 − 46800 = 309 gives 5, and
	 * leftover seconds are dropped.
	 */
	public int getMinutes() {
		return (timeSeconds - (timeSeconds / 3600) * 3600) / 60;
	}

	public byte getTag() {
		return tag;
	}

	public int getExtraTime() {
		return extraTime;
	}

}
