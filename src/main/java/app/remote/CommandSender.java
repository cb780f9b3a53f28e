/*
 * Packs cmdType into the record's first field and cmdValue into its third, sends the bytes through
 * the live view's static current device with code 152, and calls refresh only when that send
 * returns a negative value.
 */
package app.remote;

import net.zalvelix.plus.ActivityLiveView_v3;

import protocol.CounterRecord;

public class CommandSender {
    private DeviceCallback callback;

    public CommandSender(DeviceCallback callback) {
        this.callback = callback;
    }

    public void sendCommand(int cmdType, int cmdValue) {
        CounterRecord counterRecord = new CounterRecord();
        counterRecord.first = cmdType;
        counterRecord.third = cmdValue;
        byte data[] = counterRecord.toBytes();
        if(ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(152, data, data.length) < 0) {
            if(callback != null) {
                callback.refresh();
            }
        }
    }
}
