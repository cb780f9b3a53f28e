/*
 * Handles taps on a row's duration label. onClick opens a dialog listing the VALVE_DURATION_STR
 * choices and passes the picked position to DurationItemClickListener, which calls applyDuration.
 * applyDuration turns that position into a raw byte with SwitchListView.toRawDuration, stores the
 * byte on the matching record and sends it through the device session as a DeviceStatusFrame with
 * command 245. One instance is shared by every row of a SwitchAdapter.
 */
package app.remote;

import android.app.Dialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.R;

import app.remote.SwitchListView.SwitchAdapter;
import protocol.CardRecord2;
import protocol.DeviceStatusFrame;

class DurationClickListener implements View.OnClickListener {

    /**
     * Gives access to the owning SwitchListView (adapter.list) for the session and the duration
     * mapping. It also gives the list type, which picks the record list to search.
     */
    final SwitchAdapter adapter;
    /**
     * Holds the most recently opened dialog. DurationItemClickListener dismisses whatever this
     * field holds when an item is picked.
     */
    Dialog durationDialog;

    DurationClickListener(SwitchAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * serial comes from the tag of the tapped label, and index is the dialog position. Example:
     * index 8 maps to raw 20, which is stored on the record and sent as the frame's version byte.
     */
    public void applyDuration(int serial, int index) {

        CardRecord2 zi = null;
        // Without a session nothing is stored or sent.
        if (SwitchListView.getController(adapter.list) == null) return;

        // List type 0 searches liveChannels, and any other value searches liveSubChannels.
        if (adapter.getListType() == 0) {
            for (CardRecord2 z : SwitchListView.getController(adapter.list).liveChannels) {
                if (z.getSerial() == serial) {
                    zi = z;
                    break;
                }
            }
        }
        else {
            for (CardRecord2 z : SwitchListView.getController(adapter.list).liveSubChannels) {
                if (z.getSerial() == serial) {
                    zi = z;
                    break;
                }
            }
        }

        // Storing the byte locally lets the next getView show the new choice. The frame is sent
        // even when no record matches.
        if (zi != null)
            zi.setPairYFirst((byte) SwitchListView.toRawDuration(adapter.list, index));

        DeviceStatusFrame frame = new DeviceStatusFrame();
        frame.sequence = serial;
        frame.version = (byte) SwitchListView.toRawDuration(adapter.list, index);
        frame.type = 0;

        byte[] data = frame.toBytes();
        SwitchListView.getController(adapter.list).sendIoCtrlRaw(245, data, data.length);
    }

    @Override
    public void onClick(View view) {

        final TextView durationView = (TextView) view;
        final Integer tag = (Integer) view.getTag();

        durationDialog = new Dialog(ActivityLiveView_v3.instance);
        durationDialog.setTitle(ActivityLiveView_v3.instance.getResources().getString(R.string.fsk_set_curt_duration));
        durationDialog.setContentView(R.layout.search_criteria_dialog);

        ListView valveListView = (ListView) durationDialog.findViewById(R.id.listView5);
        String[] valveVoices = ActivityLiveView_v3.instance.getResources().getStringArray(R.array.VALVE_DURATION_STR);
        ArrayAdapter<String> valveAdapter = new ArrayAdapter<String>(ActivityLiveView_v3.instance,
                R.layout.simple_list_item,R.id.textView13, valveVoices);
        valveListView.setAdapter(valveAdapter);

        valveListView.setOnItemClickListener(new DurationItemClickListener(this, tag, durationView));

        durationDialog.show();
    }

}
