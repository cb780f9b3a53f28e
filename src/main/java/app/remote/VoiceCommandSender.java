/*
 * Packs four command bytes into a fixed 12-byte payload, zero after the first four, and sends it
 * through the shared device session as raw IO-control code 254 with length 12.
 */
package app.remote;

import java.util.Arrays;

import net.zalvelix.plus.DeviceSession;

/**
 * 語音指令發送相關的封裝。
 */
public class VoiceCommandSender {

    private DeviceSession session;

    public VoiceCommandSender(DeviceSession session) {
        this.session = session;
    }

    /**
     * 組出 12 位元組的指令資料（前 4 個位元組為參數，其餘為 0），以指令碼 254 送出。
     */
    public void sendCommand(byte cmd1, byte cmd2, byte cmd3, byte cmd4) {
        byte[] data = new byte[12];
        Arrays.fill(data, (byte) 0);
        data[0] = cmd1;
        data[1] = cmd2;
        data[2] = cmd3;
        data[3] = cmd4;
        session.sendIoCtrlRaw(254, data, data.length);
    }

}
