package app.remote;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.DeviceSession;
import net.zalvelix.plus.R;

import protocol.CardRecord2;

/**
 * Set-top box remote page of a VOC host (LiveViewHost type 13, layout voc_stb). Built like
 * TvRemoteView; the tree holds no key codes for the set-top box, so the page shows the device's
 * name and binds no keys.
 */
public class StbRemoteView {

    private Context context;
    private ActivityLiveView_v3 liveView;
    private CardRecord2 device;
    private DeviceSession session;

    public StbRemoteView(Context context, ActivityLiveView_v3 liveView, DeviceSession session, View root, CardRecord2 device) {
        this.context = context;
        this.session = session;
        this.liveView = liveView;
        this.device = device;

        bindViews(root);
    }

    private void bindViews(View root) {
        TextView nameView = (TextView) root.findViewById(R.id.tv_name);
        if (nameView != null && device != null) {
            nameView.setText(device.getLabel());
        }
    }
}
