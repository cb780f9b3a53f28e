/*
 * Turns taps on a fan panel's eight image buttons into device commands. The constructor keeps the
 * session and the target record, then bindViews labels the panel with the record and hooks every
 * button to one shared click listener. On a tap the listener maps the button id to a command code
 * with commandForButton, packs the code into a ControlBlock addressed by the record's serial, and
 * sends the bytes over the session.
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

public class FanControlPanel2 {
    private Context context;
    private DeviceSession connection;
    private ActivityLiveView_v3 liveView;
    private CardRecord2 device;

    public FanControlPanel2(Context context, ActivityLiveView_v3 liveView, DeviceSession connection, View panelView, CardRecord2 device) {
        this.context = context;
        this.connection = connection;
        this.liveView = liveView;
        this.device = device;
        bindViews(panelView);
    }

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no session there is nothing to send, so the tap does nothing at all, not even
            // sound or vibration.
            if (connection == null) return;
            // 按鍵音效與震動
            v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
            ActivityMain.vibrator.vibrate(150);
            int command = commandForButton(v.getId());
            // Ids with no entry come back as -1 and are dropped here, after the click feedback has
            // already played.
            if (command <= 0) return;
            ControlBlock ctrl = new ControlBlock();
            ctrl.id = device.getSerial();
            ctrl.flags = 2;
            // The code is stored high byte first in the first two padding bytes; power is 1280+20
            // = 1300 = 0x0514, giving 0x05 then 0x14.
            ctrl.padding[0] = (byte) ((command >> 8) & 0x0FF);
            ctrl.padding[1] = (byte) ((command) & 0x0FF);
            byte [] data = ctrl.toBytes();
            // The length passed is taken from the serialized block, so it follows whatever size
            // toBytes produces.
            connection.sendIoCtrlRaw(0x9a, data, data.length);
        }
    };

    /**
     * Each code is 1280 plus an offset from 20 to 27, so the high byte is 0x05 for every button;
     * any other id gives -1.
     */
    private int commandForButton(int id) {
        switch (id) {
            case R.id.ib_power:
                return 1280+20;
            case R.id.ib_mode:
                return 1280+24;
            case R.id.ib_air_speed:
                return 1280+23;
            case R.id.ib_oscillate:
                return 1280+22;
            case R.id.ib_timer:
                return 1280+21;
            case R.id.ib_normal:
                return 1280+25;
            case R.id.ib_nature:
                return 1280+26;
            case R.id.ib_sleep:
                return 1280+27;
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
        ImageButton ibMode = panelView.findViewById(R.id.ib_mode);
        ImageButton ibAirSpeed = panelView.findViewById(R.id.ib_air_speed);
        ImageButton ibOscillate = panelView.findViewById(R.id.ib_oscillate);
        ImageButton ibTimer = panelView.findViewById(R.id.ib_timer);
        ImageButton ibNormal = panelView.findViewById(R.id.ib_normal);
        ImageButton ibNature = panelView.findViewById(R.id.ib_nature);
        ImageButton ibSleep = panelView.findViewById(R.id.ib_sleep);
        // One listener serves all eight buttons and tells them apart by view id, so the panel
        // layout must contain every id looked up above, since each result is used directly.
        ibPower.setOnClickListener(clickListener);
        ibMode.setOnClickListener(clickListener);
        ibAirSpeed.setOnClickListener(clickListener);
        ibOscillate.setOnClickListener(clickListener);
        ibTimer.setOnClickListener(clickListener);
        ibNormal.setOnClickListener(clickListener);
        ibNature.setOnClickListener(clickListener);
        ibSleep.setOnClickListener(clickListener);
    }
}
