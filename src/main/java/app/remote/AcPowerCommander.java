/*
 * Sends power-state requests for one air conditioner over a DeviceSession: each public method
 * passes its state byte to one helper, which packs the id and that byte into a 12-byte frame sent
 * as request 278.
 */
package app.remote;

import java.util.Arrays;

import net.zalvelix.plus.ByteConverter;
import net.zalvelix.plus.DeviceSession;

public class AcPowerCommander {
    private DeviceSession session;
    private int acId;

    public AcPowerCommander(DeviceSession session, int acId) {
        this.session = session;

        this.acId = acId;
    }

    // 12-byte request: device id followed by the state byte
    private void sendPowerCommand(byte data) {
        byte[] request = new byte[12];
        Arrays.fill(request, (byte) 0);
        byte[] temp = ByteConverter.intToBytes(acId);
        System.arraycopy(temp, 0, request, 0, temp.length);
        request[4] = data;
        session.sendIoCtrlRaw(278, request, 12);
    }

    public void powerOff() {
        sendPowerCommand((byte) 0);
    }

    public void reset() {
        // The state byte -1 goes out as 0xFF.
        sendPowerCommand((byte) -1);
    }

    public void sleep() {
        sendPowerCommand((byte) 2);
    }

    public void powerOn() {
        sendPowerCommand((byte) 1);
    }
}
