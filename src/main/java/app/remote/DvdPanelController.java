/*
 * Binds the DVD panel's seventeen controls to one shared listener that maps the tapped view id to
 * a command code and sends it for the bound device. The constructor stores the session and device
 * and then runs bindViews. At click time resolveCommand picks the code, and the listener packs the
 * device serial, flag 0x02 and the code's high and low bytes into a ControlBlock sent with request
 * code 0x9a. The packet layout matches the air conditioner panel; only the code table and the set
 * of views differ.
 */
package app.remote;

import android.content.Context;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.ActivityMain;
import net.zalvelix.plus.DeviceSession;
import net.zalvelix.plus.R;

import protocol.ControlBlock;
import protocol.CardRecord2;

/**
 * Drives the DVD player remote panel: every button triggers a 150 ms
 * vibrate and the click sound effect and sends its command code for the
 * device through the session.
 */
public class DvdPanelController {

    private Context context;
    private ActivityLiveView_v3 activity;
    /**
     * A null session turns every click into a no-op, including the sound and vibration.
     */
    private DeviceSession session;
    private CardRecord2 device;

    public DvdPanelController(Context context, ActivityLiveView_v3 activity,
                                DeviceSession session, View rootView, CardRecord2 device) {
        this.context = context;
        this.session = session;
        this.activity = activity;
        this.device = device;
        // Called last so that device is already set when the label is filled; the listener field
        // is initialized before this body runs.
        bindViews(rootView);
    }

    private OnClickListener buttonListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (session == null) return;
            v.playSoundEffect(SoundEffectConstants.CLICK);
            ActivityMain.vibrator.vibrate(150);

            int command = resolveCommand(v.getId());
            // resolveCommand returns either -1 or a code of at least 1200, so this <= 0 test
            // rejects exactly the unmapped ids.
            if (command <= 0) return;

            ControlBlock cb = new ControlBlock();
            cb.id = device.getSerial();
            cb.flags = 0x02;
            // High byte first: 1362 is 0x0552, giving padding[0] = 0x05 and padding[1] = 0x52;
            // likewise 1200 is 0x04B0.
            cb.padding[0] = (byte) ((command >> 8) & 0xFF);
            cb.padding[1] = (byte) ((command) & 0xFF);
            byte[] sendByte = cb.toBytes();
            session.sendIoCtrlRaw(0x9a, sendByte, sendByte.length);
        }
    };

    /** Maps a DVD-panel button view-id to its command code, or -1 if unknown. */
    private int resolveCommand(int viewId) {
        switch (viewId) {
            // Codes 1200 to 1215 form one continuous block; btn_play_random alone sits outside it
            // at 1362.
            case R.id.ib_power:          return 1200;
            case R.id.btn_dvd_eject:     return 1201;
            case R.id.btn_dvd_menu:      return 1202;
            case R.id.btn_dvd_mute:      return 1203;
            case R.id.btn_tv_up:         return 1204;
            case R.id.btn_tv_down:       return 1205;
            case R.id.btn_tv_left:       return 1206;
            case R.id.btn_tv_right:      return 1207;
            case R.id.btn_tv_ok:         return 1208;
            case R.id.btn_dvd_play:      return 1209;
            case R.id.btn_pause:         return 1210;
            case R.id.btn_stop:          return 1211;
            case R.id.btn_dvd_backward:  return 1212;
            case R.id.btn_dvd_forward:   return 1213;
            case R.id.btn_dvd_prev:      return 1214;
            case R.id.btn_dvd_next:      return 1215;
            case R.id.btn_play_random:   return 1362;
            default:                     return -1;
        }
    }

    private void bindViews(View rootView) {
        TextView tvName = (TextView) rootView.findViewById(R.id.tv_name);
        if (tvName != null) {
            if (device != null) tvName.setText(device.getLabel());
        }
        ImageButton ib_power = (ImageButton) rootView.findViewById(R.id.ib_power);
        ImageButton btn_dvd_menu = (ImageButton) rootView.findViewById(R.id.btn_dvd_menu);
        ImageButton btn_dvd_mute = (ImageButton) rootView.findViewById(R.id.btn_dvd_mute);
        ImageButton btn_dvd_eject = (ImageButton) rootView.findViewById(R.id.btn_dvd_eject);

        // These five controls are cast to Button and the rest to ImageButton, so the layout's view
        // types must match these casts. None of the lookups after tv_name is null-checked.
        Button btn_tv_left  = (Button) rootView.findViewById(R.id.btn_tv_left);
        Button btn_tv_right = (Button) rootView.findViewById(R.id.btn_tv_right);
        Button btn_tv_up    = (Button) rootView.findViewById(R.id.btn_tv_up);
        Button btn_tv_down  = (Button) rootView.findViewById(R.id.btn_tv_down);
        Button btn_tv_ok    = (Button) rootView.findViewById(R.id.btn_tv_ok);

        ImageButton btn_dvd_prev      = (ImageButton) rootView.findViewById(R.id.btn_dvd_prev);
        ImageButton btn_dvd_backward  = (ImageButton) rootView.findViewById(R.id.btn_dvd_backward);
        ImageButton btn_dvd_play      = (ImageButton) rootView.findViewById(R.id.btn_dvd_play);
        ImageButton btn_dvd_forward   = (ImageButton) rootView.findViewById(R.id.btn_dvd_forward);
        ImageButton btn_dvd_next      = (ImageButton) rootView.findViewById(R.id.btn_dvd_next);
        ImageButton btn_pause         = (ImageButton) rootView.findViewById(R.id.btn_pause);
        ImageButton btn_stop          = (ImageButton) rootView.findViewById(R.id.btn_stop);
        ImageButton btn_play_random   = (ImageButton) rootView.findViewById(R.id.btn_play_random);

        // Seventeen controls share buttonListener, one for each case in resolveCommand.
        ib_power.setOnClickListener(buttonListener);
        btn_dvd_menu.setOnClickListener(buttonListener);
        btn_dvd_mute.setOnClickListener(buttonListener);
        btn_dvd_eject.setOnClickListener(buttonListener);

        btn_tv_left.setOnClickListener(buttonListener);
        btn_tv_right.setOnClickListener(buttonListener);
        btn_tv_up.setOnClickListener(buttonListener);
        btn_tv_down.setOnClickListener(buttonListener);
        btn_tv_ok.setOnClickListener(buttonListener);

        btn_dvd_prev.setOnClickListener(buttonListener);
        btn_dvd_backward.setOnClickListener(buttonListener);
        btn_dvd_play.setOnClickListener(buttonListener);
        btn_dvd_forward.setOnClickListener(buttonListener);
        btn_dvd_next.setOnClickListener(buttonListener);
        btn_pause.setOnClickListener(buttonListener);
        btn_stop.setOnClickListener(buttonListener);
        btn_play_random.setOnClickListener(buttonListener);
    }
}
