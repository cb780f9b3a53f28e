package app.remote;

import android.content.Context;
import android.view.View;

import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.DeviceSession;

import protocol.CardRecord2;

/**
 * Set-top box remote page of a VOC host (LiveViewHost type 13, layout voc_stb). The set-top box
 * keys (power, AV, menu, channel, volume, arrows, digits, playback: codes 1100 to 1124 and 1547)
 * are RemoteKeyPanel's, which binds them and sends each press as its sibling panels do (154).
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
        new RemoteKeyPanel(context, liveView, session, root, device);
    }
}
