/*
 * Binds the buttons of a remote-control panel to one shared click handler that sends a key code to
 * a device. The constructor stores the session and device record, then wires each button found in
 * the given layout. It also labels the panel with the device label when both the name view and the
 * device exist. On a click, keyToCode turns the button id into a key code. That code is packed
 * with the device serial into a ControlBlock and sent through the session with command 154. Clicks
 * do nothing while the session is null.
 */
package app.remote;

import android.content.Context;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.ActivityMain;
import net.zalvelix.plus.DeviceSession;
import net.zalvelix.plus.R;

import protocol.CardRecord2;
import protocol.ControlBlock;

public class RemoteKeyController {
    private Context context;
    private DeviceSession session;
    private ActivityLiveView_v3 liveView;
    /**
     * Record of the target device; its serial goes into every control block and its label names
     * the panel.
     */
    private CardRecord2 device;

    /**
     * The layout must contain all fourteen button ids, since each found button gets a listener
     * with no null check; the name view is optional.
     */
    public RemoteKeyController(Context context,
                               ActivityLiveView_v3 liveView,
                               DeviceSession session,
                               View layout,
                               CardRecord2 device) {
        this.context = context;
        this.session = session;
        this.liveView = liveView;
        this.device = device;
        bindButtons(layout);
    }

    private void bindButtons(View view) {
        TextView tvName = (TextView) view.findViewById(R.id.tv_name);
        // The label is set only when the name view exists and a device was given; otherwise the
        // view keeps its layout text.
        if (tvName != null && device != null) {
            tvName.setText(device.getLabel());
        }

        ImageButton powerButton = (ImageButton) view.findViewById(R.id.ib_power);
        ImageButton volIncButton = (ImageButton) view.findViewById(R.id.ib_vol_inc);
        ImageButton volDecButton = (ImageButton) view.findViewById(R.id.ib_vol_dec);
        ImageButton radioPowerButton = (ImageButton) view.findViewById(R.id.ib_radio_power);
        ImageButton radioPrevButton = (ImageButton) view.findViewById(R.id.ib_radio_prev);
        ImageButton radioNextButton = (ImageButton) view.findViewById(R.id.ib_radio_next);
        ImageButton bluetoothPowerButton = (ImageButton) view.findViewById(R.id.ib_bluetooth_power);
        ImageButton cdPowerButton = (ImageButton) view.findViewById(R.id.ib_cd_power);
        ImageButton cdEjectButton = (ImageButton) view.findViewById(R.id.ib_cd_eject);
        ImageButton cdMuteButton = (ImageButton) view.findViewById(R.id.ib_cd_mute);
        ImageButton cdPrevButton = (ImageButton) view.findViewById(R.id.ib_cd_prev);
        ImageButton cdPlayButton = (ImageButton) view.findViewById(R.id.ib_cd_play);
        ImageButton cdStopButton = (ImageButton) view.findViewById(R.id.ib_cd_stop);
        ImageButton cdNextButton = (ImageButton) view.findViewById(R.id.ib_cd_next);

        // Every button shares the one listener, which tells the buttons apart by view id in
        // keyToCode.
        powerButton.setOnClickListener(clickListener);
        volIncButton.setOnClickListener(clickListener);
        volDecButton.setOnClickListener(clickListener);
        radioPowerButton.setOnClickListener(clickListener);
        radioPrevButton.setOnClickListener(clickListener);
        radioNextButton.setOnClickListener(clickListener);
        bluetoothPowerButton.setOnClickListener(clickListener);
        cdPowerButton.setOnClickListener(clickListener);
        cdEjectButton.setOnClickListener(clickListener);
        cdMuteButton.setOnClickListener(clickListener);
        cdPrevButton.setOnClickListener(clickListener);
        cdPlayButton.setOnClickListener(clickListener);
        cdStopButton.setOnClickListener(clickListener);
        cdNextButton.setOnClickListener(clickListener);
    }

    /**
     * Java runs this field initializer before the constructor body, so the listener already exists
     * when bindButtons attaches it.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A null session stops the click before any sound or vibration, so the user gets no
            // feedback at all.
            if (session == null) {
                return;
            }
            v.playSoundEffect(SoundEffectConstants.CLICK);
            // Vibrates for 150 milliseconds through the static vibrator held by ActivityMain.
            ActivityMain.vibrator.vibrate(150);

            int code = keyToCode(v.getId());
            // Guards against unmapped views; every mapped button yields a positive code.
            if (code <= 0) {
                return;
            }

            // The key code is sent big-endian in the first two padding bytes
            ControlBlock control = new ControlBlock();
            control.id = device.getSerial();
            control.flags = 2;
            // Example: power gives 1359, so padding[0] is 1359 >> 8 = 5 and padding[1] is 1359 &
            // 0xff = 79.
            control.padding[0] = (byte) ((code >> 8) & 0xff);
            control.padding[1] = (byte) (code & 0xff);
            byte[] data = control.toBytes();
            // The whole serialized block is sent with command 154, using its own length as the
            // size.
            session.sendIoCtrlRaw(154, data, data.length);
        }
    };

    // Maps a button id to its remote key code; -1 for any other view
    private int keyToCode(int keyId) {
        // The CD keys take 1352 to 1358 and the other keys take 1359 to 1366; no case returns
        // 1362.
        switch (keyId) {
            case R.id.ib_power:
                return 1359;
            case R.id.ib_vol_dec:
                return 1361;
            case R.id.ib_vol_inc:
                return 1360;
            case R.id.ib_radio_power:
                return 1363;
            case R.id.ib_radio_next:
                return 1364;
            case R.id.ib_radio_prev:
                return 1365;
            case R.id.ib_bluetooth_power:
                return 1366;
            case R.id.ib_cd_power:
                return 1352;
            case R.id.ib_cd_eject:
                return 1353;
            case R.id.ib_cd_mute:
                return 1354;
            case R.id.ib_cd_prev:
                return 1357;
            case R.id.ib_cd_play:
                return 1355;
            case R.id.ib_cd_stop:
                return 1356;
            case R.id.ib_cd_next:
                return 1358;
            default:
                return -1;
        }
    }
}
