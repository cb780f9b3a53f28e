/*
 * Converts a card record to and from a fixed 76-byte frame. toBytes writes the fields in order,
 * and the byte-array constructor reads them back. Both pick among alternative field groups at four
 * points, using card type, mode, sequence and flag bit 0x02, so a change to a group's size or
 * selection rule must be made in both places. The parser reads cardType, mode, sequence and flags
 * at their fixed positions before it reaches them, because these bytes decide how the earlier
 * bytes are laid out. Flag bits are set and tested through paired accessors, and input longer than
 * 76 bytes from the start offset carries an extension that only the parser reads.
 */
package protocol;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.zalvelix.plus.ByteConverter;

/**
 * 76バイトの通信フレームとの相互変換を行うレコード
 * 
 * フレーム上の配置はカードタイプ・モード・フラグ・シーケンスによって切り替わる。
 */
public class CardRecord2 implements Serializable {

	// 長さ：４byte
	private int serial = 0;
	
	// 長さ：３２byte
	private byte[] label = new byte[32];

	/**
	 * Frame byte 36. setIndex narrows an int into it, and getIndexUnsigned reads it back as 0 to
	 * 255.
	 */
	private byte index = 0;
	
	/**
	 * Frame byte 37; only the frame code reads or writes it.
	 */
	private byte kind = 0x00;

	private short counter = 0;

	/**
	 * posA to posD fill frame bytes 40 to 43 when the card type is 36 and the mode is not 0x07.
	 */
	private byte posA = 0x00;

	private byte posB = 0x00;

	private byte posC = 0x00;

	private byte posD = 0x00;

	/**
	 * typeA, typeB and valueA fill bytes 40 to 43 for card type 37 when the mode is not 0x07.
	 */
	private byte typeA = 0x00;

	private byte typeB = 0x00;

	private short valueA = 0;

	/**
	 * Fills bytes 40 to 43 whenever the mode is 0x07, ahead of any card-type choice.
	 */
	private int totalLength = 0;

	/**
	 * typeC, typeD and valueB are the fallback contents of bytes 40 to 43. Bit 0x01 of typeD is
	 * the P flag.
	 */
	private byte typeC = 0x00;

	private byte typeD = 0x00;

	private short valueB = 0;

	/**
	 * Frame byte 44. Its unsigned value picks the field groups at bytes 40, 48, 56 and 68.
	 */
	private byte cardType = 0x00;

	private byte version = 0x00;

	/**
	 * Frame byte 45. Value 0x07 picks the totalLength slot. Values 0 and 1 pick the dataA group at
	 * byte 48 for card types other than 1 and 23.
	 */
	private byte mode = 0x00;

	private byte phase = 0x00;

	/**
	 * limitA, limitB, limitC, extraY and extraZ make up the 8-byte group at bytes 48 to 55 when
	 * the limits layout is chosen.
	 */
	private short limitA = 0;

	private short limitB = 0;

	private short limitC = 0;
	
	private byte extraY = 0;

	private byte extraZ = 0;

	/**
	 * dataA, dataB, checkC and checkD are the other 8-byte group for bytes 48 to 55.
	 */
	private byte[] dataA = new byte[3];

	private byte[] dataB = new byte[3];

	private byte   checkC = 0x00;
	
	private byte   checkD = 0x00;

	// 長さ：１０byte
	private byte[] payload = new byte[10];

	/**
	 * Frame byte 66, used as a bit field. 0x80 is set by setAltIndexA and 0x40 by setAltIndexB as
	 * well as setBusy. 0x20 is data, 0x08 secure, 0x04 retry, and 0x02 picks the layout of bytes
	 * 48 to 55.
	 */
	private byte flags = 0x00;
	
	private byte extra = 0x00;

	/**
	 * amountA, amountB, codeJ and codeK are the fallback 10-byte group at bytes 56 to 65.
	 */
	private int amountA = 0;

	private int amountB = 0;

	private byte codeJ = 0x00;

	private byte codeK = 0x00;

	/**
	 * keysA, keysB and valueC fill bytes 56 to 65 for card type 19 with sequence 0.
	 */
	private byte[] keysA = new byte[4];

	private byte[] keysB = new byte[4];

	private short valueC = 0;

	/**
	 * slotO to slotV fill bytes 56 to 63 and sizeW fills 64 to 65 for card type 36.
	 */
	private byte slotO = 0;

	private byte slotP = 0;

	private byte slotQ = 0;

	private byte slotR = 0;

	private byte slotS = 0;

	private byte slotT = 0;

	private byte slotU = 0;

	private byte slotV = 0;

	private short sizeW = 0;

	/**
	 * Fallback contents of bytes 68 and 69.
	 */
	private short sizeX = 0;

	/**
	 * Bytes 68 and 69 for card types 8, 12, 27 and 30.
	 */
	private byte[] pairY = new byte[2];

	// 4ビットずつ4つの値を格納する
	private byte[] nibbles = new byte[2];

	/**
	 * Bytes 68 and 69 for card type 20, accessed one byte at a time by index 0 or 1.
	 */
	private byte[] trailer = new byte[2];

	/**
	 * Frame byte 70. The parser reads it early to pick the groups at bytes 56 and 68, then reads
	 * it again at its own position.
	 */
	private byte sequence = 0;

	private byte statusByte = 0;

	/**
	 * Frame bytes 72 to 75, the last field of the frame.
	 */
	private int tickCount = 0;
	
	/**
	 * dataBlock, lastResult and the two alt indexes come from the extension after the 76-byte
	 * frame; toBytes does not write them.
	 */
	private byte[] dataBlock = new byte[8];
	
	private byte lastResult = 0;

	/**
	 * -1 means no index is held. getAltIndexA masks it, so the caller sees 255.
	 */
	private byte altIndexA = -1;

	private byte altIndexB = -1;

	/**
	 * Has no frame position; only getTimeout and setTimeout use it.
	 */
	private int timeout = 25;

	public long stamp = 0;

	public int lastIndex = -1;

	public int prevIndex = -1;

	public int pending = 0;

	public int retries = 0;

	public boolean enabled = false;

	/**
	 * Set by the byte-array constructor. When true, the extension yields expiry instead of
	 * dataBlock and the bytes after it.
	 */
	public boolean compact = false;

	/**
	 * In compact mode, read from the 4 bytes that start 80 bytes after the start offset.
	 */
	public int expiry = 0;

	public byte pinA = 0;

	public byte pinB = 0;

	public byte pinC = 0;

	public byte pinD = 0;

	public byte pinE = 0;

	public byte pinF = 0;

	public byte pinG = 0;

	public byte pinH = 0;

	public byte pinI;

	public byte pinJ = 0;

	public short capA = 0;

	public short capB = 0;

	public int spanD = 0;

	public int spanE = 0;

	public int spanF = 0;

	public int spanG = 0;

	public int spanH = 0;

	public int spanI = 0;

	public short versionMajor = 3;

	public short versionMinor = 1;

	public byte maxLength = 38;

	public byte minLength = 10;

	public byte[] buffer = new byte[40];

	public List<BufferRecord> entries = null;

	/**
	 * resetSlots fills it with 240 empty lists keyed 0 to 239, and clearSlots empties it.
	 */
	public Map<Integer, List> slots = new HashMap<Integer, List>();

	public List<WindowRecord> events = new java.util.ArrayList<WindowRecord>();

	public IntArrayRecord config = null;

	/**
	 * Leaves every scalar at its declared default and every byte array zero-filled.
	 */
	public CardRecord2() {
		resetBuffers();
	}

	/**
	 * Zero-fills every frame array except dataBlock, so a constructor that returns early on null
	 * data still holds zeroed groups.
	 */
	private void resetBuffers() {
		Arrays.fill(this.label, (byte) 0x00);
		Arrays.fill(this.dataA, (byte) 0x00);
		Arrays.fill(this.dataB, (byte) 0x00);
		Arrays.fill(this.payload, (byte) 0x00);
		Arrays.fill(this.keysA, (byte) 0x00);
		Arrays.fill(this.keysB, (byte) 0x00);
		Arrays.fill(this.pairY, (byte) 0x00);
		Arrays.fill(this.nibbles, (byte) 0x00);
		Arrays.fill(this.trailer, (byte) 0x00);
	}

	public int getTimeout() {
		return timeout;
	}

	public byte[] getDataB() {
		return dataB;
	}

	public String getDataBHex() {
		// toHexString gives lowercase hex without padding; for example, dataB {0x0A, 0xFF, 0x00}
		// gives "0xa-0xff-0x0".
		return "0x" + Integer.toHexString(dataB[0] & 0xFF) + "-0x" + Integer.toHexString(dataB[1] & 0xFF) + "-0x"
				+ Integer.toHexString(dataB[2] & 0xFF);
	}

	public byte getPairYFirst() {
		return pairY[0];
	}

	/**
	 * 0:nibbles[0]の下位4ビット 1:nibbles[0]の上位4ビット 2:nibbles[1]の下位4ビット 3:nibbles[1]の上位4ビット
	 */
	public byte getNibble(int index) {
		// An index outside 0 to 3 matches no branch and returns 0.
		byte result = 0;
		if (index == 0) {
			result = (byte) (0x0F & nibbles[0] & 0xFF);
		} else if (index == 1) {
			// The shift sign-extends a negative byte, but the 0x0F mask removes the extension: for
			// 0xA5 (-91), -91 >> 4 is -6, and -6 & 0x0F is 0x0A.
			result = (byte) (0x0F & (nibbles[0] >> 4) & 0xFF);
		} else if (index == 2) {
			result = (byte) (0x0F & nibbles[1] & 0xFF);
		} else if (index == 3) {
			result = (byte) (0x0F & (nibbles[1] >> 4) & 0xFF);
		}
		return result;
	}

	/**
	 * Only index 0 or 1 is valid; any other index throws ArrayIndexOutOfBoundsException.
	 */
	public byte getTrailerAt(int index) {
		return trailer[index];
	}

	public int getLimitA() {
		// Masking returns the field unsigned, so a stored -1 comes back as 65535.
		return (this.limitA & 0xFFFF);
	}

	public short getLimitC() {
		return limitC;
	}

	public byte[] getPayload() {
		return payload;
	}

	public byte[] getDataA() {
		return dataA;
	}

	public byte getCodeJ() {
		return codeJ;
	}

	public int getAmountB() {
		return amountB;
	}

	public int getAmountA() {
		return amountA;
	}

	/**
	 * Removes every WindowRecord but keeps the same list object.
	 */
	public void clearEvents() {
		for (WindowRecord rec : events) {
		}
		events.clear();
	}

	/**
	 * Always ends with 240 fresh empty lists under keys 0 to 239. Old lists are emptied before
	 * removal, so any other holder of one also sees it cleared.
	 */
	public void resetSlots() {
		if (slots.size() != 0) {
			for (Map.Entry<Integer, List> entry : slots.entrySet()) {
				entry.getValue().clear();
			}
			slots.clear();
		}

		for (int j = 0; j < 0xF0; j++) {
			Integer key = new Integer(j);
			List bytesList = new java.util.ArrayList();
			slots.put(key, bytesList);
		}
	}

	public boolean isPFlagSet() {
		return (typeD & 0x01) != 0;
	}

	public boolean isAltIndexAFlag() {
		return (this.flags & 0x80) != 0;
	}

	public boolean isBusyFlag() {
		return (this.flags & 0x40) != 0;
	}

	/**
	 * Unlike resetSlots, this leaves the map with no keys at all.
	 */
	public void clearSlots() {
		if (this.slots.size() != 0) {
			for (Map.Entry<Integer, List> entry : this.slots.entrySet()) {
				entry.getValue().clear();
			}
			this.slots.clear();
		}
	}

	public void setVersion(byte version) {
		this.version = version;
	}

	public void setMode(byte mode) {
		this.mode = mode;
	}

	public void setCardType(byte cardType) {
		this.cardType = cardType;
	}

	/**
	 * Touches only bit 0x01 of typeD. That bit reaches frame byte 41 only when the fallback layout
	 * of bytes 40 to 43 is in use.
	 */
	public void setPFlag(boolean flag) {
		if (flag) {
			typeD = (byte) (typeD | 0x01);
		} else {
			typeD = (byte) (typeD & 0xFE);
		}
	}

	/**
	 * Positions outside 0 to 3 are ignored without error.
	 */
	public void setKeyA(int cnt, byte key) {
		if ((cnt < 4) && (cnt >= 0)) {
			keysA[cnt] = key;
		}
	}

	public void setKeyB(int cnt, byte key) {
		if ((cnt < 4) && (cnt >= 0)) {
			keysB[cnt] = key;
		}
	}

	public boolean isDataFlag() {
		return (this.flags & 0x20) != 0;
	}

	public void setFlags(byte flags) {
		this.flags = flags;
	}

	public void setBusy(boolean flag) {
		if (flag) {
			this.flags = (byte) (this.flags | 0x40);
		} else {
			// 0xBF clears only bit 0x40 and keeps the other flag bits.
			this.flags = (byte) (this.flags & 0xBF);
		}
	}

	public void setSizeX(short sizeX) {
		this.sizeX = sizeX;
	}

	public void setSlotV(byte slotV) {
		this.slotV = slotV;
	}

	/**
	 * 文字列のバイト列を32バイトまでlabelへ格納する。nullの場合はクリアのみ行う。
	 */
	public void setLabel(String label) {
		// Clearing first means a shorter new label leaves no tail from the previous one.
		java.util.Arrays.fill(this.label, (byte) 0x00);

		if (label == null) {
			return;
		}
		// getBytes uses the platform default charset, and bytes past 32 are dropped, so a
		// multibyte character can be split. For example, "ABC" stores 3 bytes followed by 29
		// zeros.
		byte[] temp = label.getBytes();
		int len = temp.length;
		System.arraycopy(temp, 0, this.label, 0, (len > this.label.length) ? this.label.length : len);
	}

	public void setSecureFlag(boolean flag) {
		if (flag) {
			this.flags = (byte) (this.flags | 0x08);
		} else {
			this.flags = (byte) (this.flags & 0xF7);
		}
	}

	/**
	 * フラグ0x80を設定し、altIndexBに値を保持する。解除時は-1に戻す。
	 */
	public void setAltIndexA(boolean flag, byte altIndex) {
		// The index given here is stored in altIndexB and is read back by getAltIndexB.
		if (flag) {
			this.flags |= 0x80;
			this.altIndexB = altIndex;
		} else {
			this.flags &= 0x7F;
			this.altIndexB = -1;
		}
	}

	public void setDataFlag(boolean flag) {
		if (flag) {
			this.flags = (byte) (this.flags | 0x20);
		} else {
			this.flags = (byte) (this.flags & 0xDF);
		}
	}

	/**
	 * setSecureFlagと等価
	 */
	public void setSecureEnabled(boolean flg) {
		if (flg) {
			this.flags = (byte) (this.flags | 0x08);
		} else {
			this.flags = (byte) (this.flags & 0xF7);
		}
	}

	/**
	 * Sets or clears bit 0x04, exactly as setRetryEnabled does.
	 */
	public void setRetryFlag(boolean flg) {
		if (flg) {
			this.flags = (byte) (this.flags | 0x04);
		} else {
			this.flags = (byte) (this.flags & 0xFB);
		}
	}

	/**
	 * フラグ0x40を設定し、altIndexAに値を保持する。解除時は-1に戻す。
	 */
	public void setAltIndexB(boolean flag, byte altIndex) {
		// Bit 0x40 is the same bit that setBusy and isBusyFlag use, so each of these calls changes
		// what the others report.
		if (flag) {
			this.flags |= 0x40;
			this.altIndexA = altIndex;
		} else {
			this.flags &= 0xBF;
			this.altIndexA = -1;
		}
	}

	/**
	 * このレコードを76バイトのフレームへ直列化する
	 * 
	 * @return
	 */
	public byte[] toBytes() {
		// Every branch below adds the same byte count, so with the 0x02 flag set the frame is laid
		// out as 4 serial, 32 label, index, kind, 2 blank, 4 mode/type-dependent, cardType at 44, mode
		// 45, phase 46, version 47, 8 bytes, 10 bytes, flags 66, extra 67, 2 bytes, sequence 70,
		// status 71 and 4-byte tick count, ending exactly at 76.
		byte[] result = new byte[76];
		// A new array is already zero. The explicit fill also keeps bytes 38 and 39 at zero, since
		// nothing writes them.
		java.util.Arrays.fill(result, (byte) 0x00);

		// Masking makes card types above 127 compare as 128 to 255, not as negatives.
		int unsignedCardType = this.cardType & 0xFF;
		int unsignedSequence = this.sequence & 0xFF;

		// Each copy advances the offset by the returned length, so the fixed positions hold only
		// while intToBytes yields 4 bytes and shortToBytes yields 2.
		byte[] serialBytes = ByteConverter.intToBytes(serial);
		System.arraycopy(serialBytes, 0, result, 0, serialBytes.length);
		int offset = serialBytes.length;

		System.arraycopy(label, 0, result, offset, label.length);
		offset += label.length;
		result[offset] = index;
		offset++;
		result[offset] = kind;
		offset++;
		// Bytes 38 and 39 are skipped here, and the parser skips them too.
		offset += 2;

		// The 4-byte slot is chosen as the parser chooses it: mode 0x07 first, then card type.
		if (this.mode == 0x07) {
			byte[] totalLengthBytes = ByteConverter.intToBytes(totalLength);
			System.arraycopy(totalLengthBytes, 0, result, offset, totalLengthBytes.length);
			offset += totalLengthBytes.length;
		} else if (unsignedCardType == 36) {
			result[offset] = this.posA;
			offset++;
			result[offset] = this.posB;
			offset++;
			result[offset] = this.posC;
			offset++;
			result[offset] = this.posD;
			offset++;
		} else if (unsignedCardType == 37) {
			result[offset] = this.typeA;
			offset++;
			result[offset] = this.typeB;
			offset++;
			System.arraycopy(ByteConverter.shortToBytes(valueA), 0, result, offset, 2);
			offset += 2;
		} else {
			result[offset++] = this.typeC;
			result[offset++] = this.typeD;
			System.arraycopy(ByteConverter.shortToBytes(valueB), 0, result, offset, 2);
			offset += 2;
		}

		// cardType and mode are written after the slot whose choice depended on them, which is why
		// the parser must read them ahead.
		result[offset] = cardType;
		offset++;
		result[offset] = mode;
		offset++;
		result[offset] = phase;
		offset++;
		result[offset] = version;
		offset++;

		int unsignedFlags = flags & 0xFF;

		// Card types 1 and 23 always carry the limit fields here, as the parser reads them; for
		// the others flag bit 0x02 forces the dataA, dataB, checkC, checkD layout regardless of
		// mode or phase.
		boolean limits = (unsignedCardType == 1) || (unsignedCardType == 23);
		// Example: card type 5 with flags 0x02 and mode 3 gets the dataA group; the same card with
		// flags 0 and mode 3 gets the limits. Card type 1 gets the limits whatever the flags.
		if (limits || (unsignedFlags & 0x02) == 0) {
			if (limits || ((mode != 0) && (mode != 1))) {
				byte[] limitABytes = ByteConverter.shortToBytes(limitA);
				System.arraycopy(limitABytes, 0, result, offset, limitABytes.length);
				offset += limitABytes.length;
				byte[] limitBBytes = ByteConverter.shortToBytes(limitB);
				System.arraycopy(limitBBytes, 0, result, offset, limitBBytes.length);
				offset += limitBBytes.length;
				byte[] limitCBytes = ByteConverter.shortToBytes(limitC);
				System.arraycopy(limitCBytes, 0, result, offset, limitCBytes.length);
				offset += limitCBytes.length;
				result[offset] = extraY;
				offset++;
				result[offset] = extraZ;
				offset++;
			} else {
				byte[] dataABytes = dataA;
				System.arraycopy(dataABytes, 0, result, offset, dataABytes.length);
				offset += dataABytes.length;
				byte[] dataBBytes = dataB;
				System.arraycopy(dataBBytes, 0, result, offset, dataBBytes.length);
				offset += dataBBytes.length;
				result[offset] = checkC;
				offset++;
				result[offset] = checkD;
				offset++;
			}
		} else {
			byte[] dataABytes = dataA;
			System.arraycopy(dataABytes, 0, result, offset, dataABytes.length);
			offset += dataABytes.length;
			byte[] dataBBytes = dataB;
			System.arraycopy(dataBBytes, 0, result, offset, dataBBytes.length);
			offset += dataBBytes.length;
			result[offset] = checkC;
			offset++;
			result[offset] = checkD;
			offset++;
		}

		// Card type 19 with sequence 0 is tested first. A card of type 36 gets the slot group here
		// even when mode 0x07 chose totalLength for bytes 40 to 43.
		if ((unsignedCardType == 19) && (unsignedSequence == 0)) {
			byte[] keysABytes = keysA;
			System.arraycopy(keysABytes, 0, result, offset, keysABytes.length);
			offset += keysABytes.length;
			byte[] keysBBytes = keysB;
			System.arraycopy(keysBBytes, 0, result, offset, keysBBytes.length);
			offset += keysBBytes.length;
			byte[] value0Bytes = ByteConverter.shortToBytes(valueC);
			System.arraycopy(value0Bytes, 0, result, offset, value0Bytes.length);
			offset += value0Bytes.length;
		} else if (unsignedCardType == 36) {
			result[offset] = this.slotO;
			offset++;
			result[offset] = this.slotP;
			offset++;
			result[offset] = this.slotQ;
			offset++;
			result[offset] = this.slotR;
			offset++;
			result[offset] = this.slotS;
			offset++;
			result[offset] = this.slotT;
			offset++;
			result[offset] = this.slotU;
			offset++;
			result[offset] = this.slotV;
			offset++;
			byte[] sizeWBytes = ByteConverter.shortToBytes(sizeW);
			System.arraycopy(sizeWBytes, 0, result, offset, sizeWBytes.length);
			offset += sizeWBytes.length;
		} else if ((unsignedCardType == 1) || (unsignedCardType == 23)) {
			// The 10-byte payload fills bytes 56 to 65 for card types 1 and 23.
			byte[] payloadBytes = payload;
			System.arraycopy(payloadBytes, 0, result, offset, payloadBytes.length);
			offset += payloadBytes.length;
		} else {
			byte[] amountABytes = ByteConverter.intToBytes(amountA);
			System.arraycopy(amountABytes, 0, result, offset, amountABytes.length);
			offset += amountABytes.length;
			byte[] amountBBytes = ByteConverter.intToBytes(amountB);
			System.arraycopy(amountBBytes, 0, result, offset, amountBBytes.length);
			offset += amountBBytes.length;
			result[offset] = codeJ;
			offset++;
			result[offset] = codeK;
			offset++;
		}

		// Byte 66 is written after bytes 48 to 55, whose layout depended on its bit 0x02; the
		// parser reads it at this position ahead of time.
		result[offset] = flags;
		offset++;
		result[offset] = extra;
		offset++;

		// Chooses the contents of bytes 68 and 69 by card type, with the same sequence-0 rule for
		// type 19 as bytes 56 to 65.
		if ((unsignedCardType == 8)
				|| (unsignedCardType == 27) || (unsignedCardType == 30)
				|| (unsignedCardType == 12)) {
			byte[] pairYBytes = pairY;
			System.arraycopy(pairYBytes, 0, result, offset, pairYBytes.length);
			offset += pairYBytes.length;
		} else if ((unsignedCardType == 19) && (unsignedSequence == 0)) {
			byte[] hbBytes = nibbles;
			System.arraycopy(hbBytes, 0, result, offset, hbBytes.length);
			offset += hbBytes.length;
		} else if (unsignedCardType == 20)

		{
			byte[] trailerBytes = trailer;
			System.arraycopy(trailerBytes, 0, result, offset, trailerBytes.length);
			offset += trailerBytes.length;
		} else {
			byte[] sizeXBytes = ByteConverter.shortToBytes(sizeX);
			System.arraycopy(sizeXBytes, 0, result, offset, sizeXBytes.length);
			offset += sizeXBytes.length;
		}

		result[offset] = sequence;
		offset++;
		result[offset] = statusByte;
		offset++;
		// The tick count fills bytes 72 to 75, so the offset finishes at 76.
		byte[] ticksBytes = ByteConverter.intToBytes(tickCount);
		System.arraycopy(ticksBytes, 0, result, offset, ticksBytes.length);
		offset += ticksBytes.length;
		return result;
	}

	public void setRetryEnabled(boolean flg) {
		if (flg) {
			this.flags = (byte) (this.flags | 0x04);
		} else {
			this.flags = (byte) (this.flags & 0xFB);
		}
	}

	/**
	 * Returns the signed byte widened to int, so 0x80 comes back as -128, unlike
	 * getCardTypeUnsigned.
	 */
	public int getMode() {
		return this.mode;
	}

	public void setPhase(byte phase) {
		this.phase = phase;
	}

	public byte[] getDataBlock() {
		return dataBlock;
	}

	public void setIndex(int index) {
		// The cast keeps only the low 8 bits; for example, 300 is stored as 44.
		this.index = (byte) index;
	}

	public String getDataBlockString() {
		return ByteConverter.readString(dataBlock, 0, dataBlock.length);
	}

	public void setLastResult(byte b) {
		this.lastResult = b;
	}

	public int getCardTypeUnsigned() {
		return this.cardType & 0xFF;
	}

	public void setStatusFromShort(short value) {
		// The narrowing cast keeps the low byte; for example, 0x0305 stores 0x05.
		this.statusByte = (byte) value;
		// The flag and slotV mapping below applies only when the card type is 36.
		if (this.cardType == 36) {

			// 先頭バイトの各ビットをフラグへ反映し、2バイト目をslotVへ設定する
			byte[] shortBytes = ByteConverter.shortToBytes(value);

			// 0x01
			byte testNibble = (byte) (shortBytes[0] & 0x01);

			if (testNibble != 0) {
				setRetryFlag(true);
			} else {
				setRetryFlag(false);
			}

			// 0x02
			testNibble = (byte) (shortBytes[0] & 0x02);

			if (testNibble != 0) {
				setSecureFlag(true);
			} else {
				setSecureFlag(false);
			}

			// 0x04
			testNibble = (byte) (shortBytes[0] & 0x04);

			if (testNibble != 0) {
				setBusy(true);
			} else {
				setBusy(false);
			}

			// 0x08
			testNibble = (byte) (shortBytes[0] & 0x08);

			if (testNibble != 0) {
				if (!isDataFlag()) {
					setDataFlag(true);
				}
			} else if (isDataFlag()) {
				setDataFlag(false);
			}

			// slotV becomes frame byte 63 the next time toBytes runs for card type 36.
			this.setSlotV(shortBytes[1]);
			return;
		}
	}

	/**
	 * Out-of-range positions return 0, which cannot be told apart from a stored zero key.
	 */
	public byte getKeyA(int cnt) {
		if ((cnt < 4) && (cnt >= 0)) {
			return keysA[cnt];
		}
		return 0;
	}

	public void setSequence(byte sequence) {
		this.sequence = sequence;
	}

	public byte getKeyB(int cnt) {
		if ((cnt < 4) && (cnt >= 0)) {
			return keysB[cnt];
		}
		return 0;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public byte getFlags() {
		return flags;
	}

	public void setPairYFirst(byte pairY0) {
		this.pairY[0] = pairY0;
	}

	public int getSerial() {
		return serial;
	}

	/**
	 * The value is ORed in unmasked, so only 0 to 15 leaves the neighbouring nibble intact; for
	 * example, pos 0 with 0x12 also sets bit 0x10. The method always returns 0.
	 */
	public byte setNibble(int pos, byte value) {
		if (pos == 0) {
			nibbles[0] = (byte) (nibbles[0] & 0xF0);
			nibbles[0] = (byte) (nibbles[0] | (value));
		} else if (pos == 1) {
			nibbles[0] = (byte) (nibbles[0] & 0x0F);
			nibbles[0] = (byte) (nibbles[0] | (value << 4));
		} else if (pos == 2) {
			nibbles[1] = (byte) (nibbles[1] & 0xF0);
			nibbles[1] = (byte) (nibbles[1] | (value));
		} else if (pos == 3) {
			nibbles[1] = (byte) (nibbles[1] & 0x0F);
			nibbles[1] = (byte) (nibbles[1] | (value << 4));
		}
		return 0;
	}

	public short getSizeX() {
		return sizeX;
	}

	public void setTrailerAt(int pos, byte value) {
		this.trailer[pos] = value;
	}

	public String getLabel() {
		return ByteConverter.readString(this.label, 0, this.label.length);
	}

	public void setLimitA(short limitA) {
		this.limitA = limitA;
	}

	public int getAltIndexB() {
		// The mask turns the unset marker -1 into 255, so 255 also reads as unset.
		return altIndexB & 0xFF;
	}

	public void setLimitC(short limitC) {
		this.limitC = limitC;
	}

	public boolean isSecureFlag() {
		return (this.flags & 0x08) != 0;
	}

	public void setDataB(byte[] bytes) {
		if (bytes == null) {
			return;
		}
		// Copies exactly three bytes, so the input must hold at least three or arraycopy throws;
		// any extra bytes are ignored.
		System.arraycopy(bytes, 0, dataB, 0, dataB.length);
	}

	public int getAltIndexA() {
		return altIndexA & 0xFF;
	}

	public void setCodeK(byte b) {
		codeK = b;
	}

	public boolean isRetryFlag() {
		return (this.flags & 0x04) != 0;
	}

	public void setCodeJ(byte codeJ) {
		this.codeJ = codeJ;
	}

	public int getPhase() {
		return this.phase;
	}

	public int getIndexUnsigned() {
		return this.index & 0xFF;
	}

	public void setAmountB(int amountB) {
		this.amountB = amountB;
	}

	public void setAmountA(int amountA) {
		this.amountA = amountA;
	}

	public byte getLastResult() {
		return lastResult;
	}

	public void setPairY(byte[] bytes) {
		if (bytes == null) {
			return;
		}
		// Copies at most two bytes, so one-byte input changes only pairY[0].
		System.arraycopy(bytes, 0, this.pairY, 0, (this.pairY.length > bytes.length) ? bytes.length : this.pairY.length);
	}

	public byte getStatusByte() {
		return this.statusByte;
	}

	public int getSequenceUnsigned() {
		return this.sequence & 0xFF;
	}

	/**
	 * Needs at least 76 bytes from offset. On null data, every field keeps its default, compact
	 * included.
	 */
	public CardRecord2(byte[] data, int offset, boolean compact) {
		this.resetBuffers();
		if (data == null) {
			return;
		}

		int off = offset;
		this.serial = ByteConverter.readInt(data, off);
		// Integer.SIZE / Byte.SIZE is 4; the Short form used below is 2.
		off += (Integer.SIZE / Byte.SIZE);

		// 32byte
		System.arraycopy(data, off, this.label, 0, this.label.length);
		off += this.label.length;
		this.index = data[off];
		off++;
		this.kind = data[off];
		off++;
		// off now points 40 bytes past offset, at the start of the 4-byte slot.
		off += 2;

		// 配置の判定に使うカードタイプ・シーケンス・モードを先に読む
		this.cardType = data[off + 4];
		this.sequence = data[off + 30];
		int unsignedCardType = this.cardType & 0xFF;
		int unsignedSequence = this.sequence & 0xFF;

		this.mode = data[off + 5];

		// Mode 0x07 takes priority over card types 36 and 37 for this 4-byte slot, in toBytes too.
		if (this.mode == 0x07) {
			this.totalLength = ByteConverter.readInt(data, off);
			off += (Integer.SIZE / Byte.SIZE);
		} else if (unsignedCardType == 36) {
			this.posA = data[off];
			off++;
			this.posB = data[off];
			off++;
			this.posC = data[off];
			off++;
			this.posD = data[off];
			off++;
		} else if (unsignedCardType == 37) {
			this.typeA = data[off];
			off++;
			this.typeB = data[off];
			off++;
			this.valueA = ByteConverter.readShort(data, off);
			off += (Short.SIZE / Byte.SIZE);
		} else {
			this.typeC = data[off];
			off++;
			this.typeD = data[off];
			off++;
			this.valueB = ByteConverter.readShort(data, off);
			off += (Short.SIZE / Byte.SIZE);
		}
		// cardType, mode
		off++;
		off++;

		this.phase = data[off];
		off++;

		this.version = data[off];
		off++;

		this.compact = compact;
		// Card types 1 and 23 always read the limit fields here, whatever the mode or flag bit
		// 0x02, as toBytes writes them.
		if ((unsignedCardType == 0x01) || (unsignedCardType == 23)) {
			this.limitA = ByteConverter.readShort(data, off);
			off += (Short.SIZE / Byte.SIZE);
			this.limitB = ByteConverter.readShort(data, off);
			off += (Short.SIZE / Byte.SIZE);
			this.limitC = ByteConverter.readShort(data, off);
			off += (Short.SIZE / Byte.SIZE);

			this.extraY = data[off];
			off++;
			this.extraZ = data[off];
			off++;

		} else {
			// フラグのバイトはここから18バイト先にある
			if ((data[off + 18] & 0xFF & 0x02) == 0) {
				if ((this.mode == 0) || (this.mode == 1)) {
					System.arraycopy(data, off, dataA, 0, dataA.length);
					off += dataA.length;
					System.arraycopy(data, off, dataB, 0, dataB.length);
					off += dataB.length;
					this.checkC = data[off];
					off++;
					this.checkD = data[off];
					off++;
				} else {
					this.limitA = ByteConverter.readShort(data, off);
					off += (Short.SIZE / Byte.SIZE);
					this.limitB = ByteConverter.readShort(data, off);
					off += (Short.SIZE / Byte.SIZE);
					this.limitC = ByteConverter.readShort(data, off);
					off += (Short.SIZE / Byte.SIZE);
					this.extraY = data[off];
					off++;
					this.extraZ = data[off];
					off++;
				}

			} else {
				System.arraycopy(data, off, dataA, 0, dataA.length);
				off += dataA.length;
				System.arraycopy(data, off, dataB, 0, dataB.length);
				off += dataB.length;
				this.checkC = data[off];
				off++;
				this.checkD = data[off];
				off++;
			}
		}
		// Each branch also reads flags and extra at bytes 66 and 67, so all four layouts end at
		// the same offset.
		if ((unsignedCardType == 19) && (unsignedSequence == 0)) {

			System.arraycopy(data, off, keysA, 0, keysA.length);
			off += keysA.length;
			System.arraycopy(data, off, keysB, 0, keysB.length);
			off += keysB.length;
			off += 2; // valueCは読み込まない

			this.flags = data[off];
			off++;
			this.extra = data[off];
			off++;

		} else if (unsignedCardType == 36) {
			this.slotO = data[off];
			off++;
			this.slotP = data[off];
			off++;
			this.slotQ = data[off];
			off++;
			this.slotR = data[off];
			off++;
			this.slotS = data[off];
			off++;
			this.slotT = data[off];
			off++;
			this.slotU = data[off];
			off++;
			this.slotV = data[off];
			off++;
			this.sizeW = ByteConverter.readShort(data, off);
			off += (Short.SIZE / Byte.SIZE);

			this.flags = data[off];
			off++;
			this.extra = data[off];
			off++;

		} else if ((unsignedCardType == 1) || (unsignedCardType == 23)) {

			System.arraycopy(data, off, this.payload, 0, this.payload.length);
			off += this.payload.length;
			this.flags = data[off];
			off++;
			this.extra = data[off];
			off++;

		} else {
			this.amountA = ByteConverter.readInt(data, off);
			off += (Integer.SIZE / Byte.SIZE);
			this.amountB = ByteConverter.readInt(data, off);
			off += (Integer.SIZE / Byte.SIZE);
			this.codeJ = data[off];
			off++;
			this.codeK = data[off];
			off++;
			this.flags = data[off];
			off++;
			this.extra = data[off];
			off++;

		}

		// Uses the same card-type choice as toBytes for bytes 68 and 69.
		if ((unsignedCardType == 8)
				|| (unsignedCardType == 27)
				|| (unsignedCardType == 30)
				|| (unsignedCardType == 12)) {
			System.arraycopy(data, off, this.pairY, 0, this.pairY.length);
			off += this.pairY.length;

		} else if ((unsignedCardType == 19) && (unsignedSequence == 0)) {
			System.arraycopy(data, off, this.nibbles, 0, this.nibbles.length);
			off += this.nibbles.length;

		} else if (unsignedCardType == 20)

		{
			System.arraycopy(data, off, this.trailer, 0, this.trailer.length);
			off += this.trailer.length;
		} else {
			this.sizeX = ByteConverter.readShort(data, off);
			off += (Short.SIZE / Byte.SIZE);
		}

		// The same byte that was read ahead, now read at its own position.
		this.sequence = data[off];
		off++;
		this.statusByte = data[off];
		off++;
		// After the tick count, off equals offset + 76.
		this.tickCount = ByteConverter.readInt(data, off);
		off += (Integer.SIZE / Byte.SIZE);

		// 76バイトを超える場合のみ拡張部分を読む (counted from offset: the last 76-byte record of a
		// list has no extension after it)
		if (data.length - offset > 76) {
			if (!this.compact) {
				System.arraycopy(data, off, this.dataBlock, 0, this.dataBlock.length);
				off += this.dataBlock.length;
				this.lastResult = data[off];
				off++;
				this.altIndexA = data[off];
				off++;
				this.altIndexB = data[off];
				off++;
				this.pinF = data[off];
				off++;
				this.pinB = data[off];
				off++;
				this.pinC = data[off];
				off++;
				this.pinD = data[off];
				off++;
				this.pinE = data[off];
				off++;

			} else {
				// Skips the first 4 extension bytes and reads bytes 80 to 83.
				this.expiry = ByteConverter.readInt(data, off + 4);
			}

		}
	}

}
