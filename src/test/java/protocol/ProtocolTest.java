package protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import net.zalvelix.plus.ActivityMain;
import net.zalvelix.plus.ByteConverter;
import net.zalvelix.plus.DeviceSession;
import net.zalvelix.plus.IPCSettingAlarm;
import net.zalvelix.plus.IPCSettingSwitch;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The protocol rules the device jobs rest on: records read back as written, short replies. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    /** A frame of distinct non-zero bytes, so a field read from another offset shows. */
    private static byte[] frame(int length) {
        byte[] f = new byte[length];
        for (int i = 0; i < length; i++) f[i] = (byte) (i * 7 + 3);
        return f;
    }

    private static void assertSameBytes(String what, byte[] expected, byte[] actual, int from, int to) {
        assertArrayEquals(what, Arrays.copyOfRange(expected, from, to), Arrays.copyOfRange(actual, from, to));
    }

    @After
    public void clearPending() {
        ActivityMain.pendingMessages.clear();
    }

    @Test
    public void cardRecord2FramesReadBackAsWritten() {
        // {mode, flags, card type, sequence}: the 4-byte slot (mode 7 / type 36 / 37 / other), the
        // 8-byte block (types 1 and 23 / flag 0x02 / mode 0, 1 / other modes), the 10-byte block
        // (19 with sequence 0 / 36 / 1, 23 / other) and the 2-byte tail (8 / 19 seq 0 / 20 / other).
        int[][] layouts = {
            {0, 0, 20, 0}, {1, 0, 20, 1}, {0, 2, 20, 1}, {3, 0, 20, 1}, {7, 0, 20, 0}, {1, 2, 5, 0},
            {0, 0, 1, 0}, {3, 2, 1, 0}, {1, 0, 23, 0}, {3, 0, 23, 0},
            {0, 0, 19, 0}, {3, 2, 19, 0}, {0, 0, 19, 1},
            {0, 0, 36, 0}, {3, 2, 36, 0}, {7, 0, 36, 0}, {0, 0, 37, 0}, {7, 2, 37, 0}, {0, 0, 8, 0},
        };
        for (int[] l : layouts) {
            byte[] f = frame(76);
            f[38] = f[39] = 0; // never used
            f[44] = (byte) l[2];
            f[45] = (byte) l[0];
            f[66] = (byte) l[1];
            f[70] = (byte) l[3];
            if (l[2] == 19 && l[3] == 0) f[64] = f[65] = 0; // valueC: written, deliberately not read
            String what = "mode " + l[0] + " flags " + l[1] + " type " + l[2] + " sequence " + l[3];
            assertArrayEquals(what, f, new CardRecord2(f, 0, false).toBytes());
            // the same frame as the second record of a list
            byte[] list = new byte[8 + 2 * 76];
            System.arraycopy(f, 0, list, 8 + 76, 76);
            assertArrayEquals(what + " at 84", f, new CardRecord2(list, 8 + 76, false).toBytes());
        }

        // What the switch editor sends: a type-20 lamp, sequence 1, with the extra-timer flag.
        CardRecord2 lamp = new CardRecord2();
        lamp.setCardType((byte) 20);
        lamp.setSequence((byte) 1);
        lamp.setPFlag(true);
        lamp.setTrailerAt(1, (byte) 9);
        CardRecord2 back = new CardRecord2(lamp.toBytes(), 0, false);
        assertEquals(1, back.getSequenceUnsigned());
        assertTrue(back.isPFlagSet());
        assertEquals(9, back.getTrailerAt(1));
    }

    @Test
    public void cardStateBlocksReadBackAsWritten() {
        // {protocol, kind, bytes of the protocol block at 52 that carry fields}
        int[][] blocks = {{0x6c, 0, 32}, {0x66, 2, 9}, {0x87, 1, 9}, {0x85, 0, 25}, {0x86, 0, 19}, {0x01, 0, 32}};
        for (int[] b : blocks) {
            byte[] f = frame(108);
            f[106] = (byte) b[0];
            f[88] = (byte) b[1];
            byte[] out = new CardState(f, 0).toBytes();
            String what = "protocol 0x" + Integer.toHexString(b[0]);
            assertSameBytes(what, f, out, 0, 27);
            assertSameBytes(what, f, out, 28, 52 + b[2]);
            assertSameBytes(what, f, out, 86, 108);
            assertArrayEquals(what, out, new CardState(out, 0).toBytes());
        }
    }

    @Test
    public void commandMessageReadsBackAsWritten() {
        byte[] f = frame(44);
        assertArrayEquals(f, new CommandMessage(f, 0).toBytes());
        byte[] list = new byte[100];
        System.arraycopy(f, 0, list, 56, 44);
        assertArrayEquals(f, new CommandMessage(list, 56).toBytes());
    }

    @Test
    public void fixedRecordsReadBackWhatTheyWrite() throws Exception {
        // Requests write fewer fields than the replies carry; what a record writes must come back
        // from the same offsets.
        Class<?>[] records = {AmountRecord.class, ArrayRecord.class, BinaryRecord.class, CardInfo.class,
            CardRecord.class, ChannelRecord.class, CounterRecord.class, CredentialRecord.class,
            ExtendedRecord3.class, GridRecord.class, HeaderBlock.class, IntArrayRecord.class, IntPair.class,
            IntPairRecord.class, IntRecord.class, KeyRecord2.class, MixedRecord.class, NamedRecord.class,
            PairRecord.class, SessionRecord2.class, ShortIntRecord.class, StatusRecord.class,
            StatusRecord2.class, StatusRecord3.class, WindowRecord.class};
        for (Class<?> c : records) {
            byte[] once = write(c, frame(512));
            assertArrayEquals(c.getSimpleName(), once, write(c, Arrays.copyOf(once, 512)));
        }
        assertArrayEquals("CardInfo", frame(12), write(CardInfo.class, frame(12))); // every byte, flagB at 11
    }

    private static byte[] write(Class<?> c, byte[] data) throws Exception {
        Object record = c.getConstructor(byte[].class, int.class).newInstance(data, 0);
        return (byte[]) c.getMethod("toBytes").invoke(record);
    }

    @Test
    public void smartDeviceReplyTakesOnlyWholeRecords() {
        DeviceSession session = new DeviceSession(RuntimeEnvironment.getApplication());
        assertTrue(IPCSettingSwitch.parseSmartDevices(session, new byte[5]).isEmpty());

        CardRecord2 lamp = new CardRecord2();
        lamp.setCardType((byte) 20);
        byte[] reply = new byte[8 + 76 + 40]; // claims 3 records, holds 1 and a piece
        System.arraycopy(ByteConverter.intToBytes(3), 0, reply, 0, 4);
        System.arraycopy(lamp.toBytes(), 0, reply, 8, 76);
        List<CardRecord2> kept = IPCSettingSwitch.parseSmartDevices(session, reply);
        assertEquals(1, kept.size());
        assertEquals(20, kept.get(0).getCardTypeUnsigned());
    }

    @Test
    public void alarmZoneReplyTakesOnlyWholeRecords() {
        DeviceSession session = new DeviceSession(RuntimeEnvironment.getApplication());
        assertTrue(IPCSettingAlarm.parseAlarmZones(session, new byte[6]).isEmpty());

        byte[] zone = frame(108);
        zone[32] = 1; // mode: listed
        zone[106] = 0x6c; // protocol: a listed zone
        byte[] reply = new byte[12 + 108 + 50]; // claims 3 zones, holds 1 and a piece
        System.arraycopy(ByteConverter.intToBytes(3), 0, reply, 0, 4);
        System.arraycopy(zone, 0, reply, 12, 108);
        List<CardState> zones = IPCSettingAlarm.parseAlarmZones(session, reply);
        assertEquals(1, zones.size());
        assertEquals(0x6c, zones.get(0).getProtocol());
        assertEquals(1, session.sceneItems.size());
    }
}
