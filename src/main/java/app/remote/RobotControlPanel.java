/*
 * Turns taps on a robot panel's nine image buttons into device commands, in the same way as the
 * fan panel. The constructor keeps the session and target record and calls bindViews, which labels
 * the panel and gives every button one shared listener. A tap plays click feedback, maps the
 * button id to a code in commandForButton, packs the code into a ControlBlock for the record's
 * serial, and sends it over the session.
 */
package app.remote;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.ActivityMain;
import net.zalvelix.plus.DeviceSession;
import net.zalvelix.plus.R;

import protocol.CardRecord2;
import protocol.ControlBlock;

public class RobotControlPanel {
    private Context context;
    private DeviceSession connection;
    private ActivityLiveView_v3 liveView;
    private CardRecord2 device;

    public RobotControlPanel(Context context, ActivityLiveView_v3 liveView, DeviceSession connection, View panelView, CardRecord2 device) {
        this.context = context;
        this.connection = connection;
        this.liveView = liveView;
        this.device = device;
        bindViews(panelView);
    }

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // No session means nothing can be sent, so the tap is ignored before any sound or
            // vibration.
            if (connection == null) return;
            // 按鍵音效與震動
            v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
            ActivityMain.vibrator.vibrate(150);
            int command = commandForButton(v.getId());
            // Ids outside the table give -1 and stop here, after feedback has played.
            if (command <= 0) return;
            ControlBlock ctrl = new ControlBlock();
            ctrl.id = device.getSerial();
            ctrl.flags = 2;
            // High byte first: ib_start's 1368 is 0x0558, stored as 0x05 then 0x58.
            ctrl.padding[0] = (byte) ((command >> 8) & 0x0FF);
            ctrl.padding[1] = (byte) ((command) & 0x0FF);
            byte [] data = ctrl.toBytes();
            connection.sendIoCtrlRaw(0x9a, data, data.length);
        }
    };

    /**
     * Codes run consecutively from 1367 to 1375, all with high byte 0x05; their order differs from
     * the order in which the buttons are bound.
     */
    private int commandForButton(int id) {
        switch (id) {
            case R.id.ib_power:
                return 1367;
            case R.id.ib_start:
                return 1368;
            case R.id.ib_auto:
                return 1369;
            case R.id.ib_stop:
                return 1370;
            case R.id.ib_charge:
                return 1371;
            case R.id.ib_left:
                return 1372;
            case R.id.ib_right:
                return 1373;
            case R.id.ib_forward:
                return 1374;
            case R.id.ib_backward:
                return 1375;
            default:
                return -1;
        }
    }

    private void bindViews(View panelView) {
        TextView tvName = panelView.findViewById(R.id.tv_name);
        if (tvName != null && device != null) {
            tvName.setText(device.getLabel());
        }
        ImageButton ibPower = panelView.findViewById(R.id.ib_power);
        ImageButton ibForward = panelView.findViewById(R.id.ib_forward);
        ImageButton ibBackward = panelView.findViewById(R.id.ib_backward);
        ImageButton ibLeft = panelView.findViewById(R.id.ib_left);
        ImageButton ibRight = panelView.findViewById(R.id.ib_right);
        ImageButton ibAuto = panelView.findViewById(R.id.ib_auto);
        ImageButton ibStart = panelView.findViewById(R.id.ib_start);
        ImageButton ibStop = panelView.findViewById(R.id.ib_stop);
        ImageButton ibCharge = panelView.findViewById(R.id.ib_charge);
        // One listener serves all nine buttons and tells them apart by view id, so the layout must
        // hold every id looked up above, since each result is used directly.
        ibPower.setOnClickListener(clickListener);
        ibForward.setOnClickListener(clickListener);
        ibBackward.setOnClickListener(clickListener);
        ibLeft.setOnClickListener(clickListener);
        ibRight.setOnClickListener(clickListener);
        ibAuto.setOnClickListener(clickListener);
        ibStart.setOnClickListener(clickListener);
        ibStop.setOnClickListener(clickListener);
        ibCharge.setOnClickListener(clickListener);
    }
}
