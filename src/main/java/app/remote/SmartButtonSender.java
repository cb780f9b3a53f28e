/*
 * Packs two button codes into a 24-byte payload and sends it as raw command 155 through the
 * current device held statically by the live view. When the send returns a negative value, it asks
 * the callback, if one is set, to refresh.
 */
package app.remote;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.ActivityMain;

/**
 * 智能按钮发送实现
 */
public class SmartButtonSender {

    private DeviceCallback listener;

    public SmartButtonSender(DeviceCallback listener) {
        this.listener = listener;
    }

    public void sendButtonData(int buttonCode1, int buttonCode2) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] padding = new byte[1];
        padding[0] = (byte) 0;
        // Payload layout: buttonCode1, then buttonCode2 twice, four bytes each, followed by 12
        // zero bytes, for 24 bytes in total.
        bos.write(ActivityMain.intToLeBytes(buttonCode1), 0, 4);
        bos.write(ActivityMain.intToLeBytes(buttonCode2), 0, 4);
        bos.write(ActivityMain.intToLeBytes(buttonCode2), 0, 4);
        for (int i = 0; i < 12; i++) {
            bos.write(padding, 0, 1);
        }
        Log.v("Jordan", "smartButtons.getDataForBytes() =" + Arrays.toString(bos.toByteArray()));
        int ret = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(155, bos.toByteArray(), bos.toByteArray().length);
        if (ret < 0) {
            if (listener != null) {
                listener.refresh();
            }
        }
    }
}
