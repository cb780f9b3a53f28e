/*
 * Wires every control on the air conditioner panel layout to one shared click listener. The
 * listener turns the tapped view's id into a numeric command and sends it for the bound device.
 * The constructor stores the session and device, then calls bindViews, which looks up each control
 * and attaches the listener; resolveCommand supplies the code at click time. Each click packs the
 * device serial, a flag of 0x02 and the command's two low bytes, high byte first, into a
 * ControlBlock and passes its bytes to the session with request code 0x9a.
 */
package app.remote;

import android.content.Context;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.ActivityMain;
import net.zalvelix.plus.DeviceSession;
import net.zalvelix.plus.R;

import protocol.ControlBlock;
import protocol.CardRecord2;

/**
 * Drives the air conditioner remote panel: every button plays the click
 * sound, vibrates and sends its command code for the device through the
 * session.
 */
public class AcPanelController {

    private Context context;
    private ActivityLiveView_v3 activity;
    /**
     * Checked at the top of every click; when null, a tap produces no sound, no vibration and no
     * send.
     */
    private DeviceSession session;
    /**
     * Supplies the serial written into each ControlBlock and the label shown in tv_name.
     */
    private CardRecord2 device;

    public AcPanelController(Context context, ActivityLiveView_v3 activity,
                              DeviceSession session, View rootView, CardRecord2 device) {
        this.context = context;
        this.session = session;
        this.activity = activity;
        this.device = device;
        // Runs after the fields are assigned, so the label lookup sees the device; buttonListener
        // is already set here because field initializers run before the constructor body.
        bindViews(rootView);
    }

    /**
     * One listener instance is shared by all panel controls, and only the view id tells them
     * apart.
     */
    private OnClickListener buttonListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (session == null) return;
            // Feedback comes before the command lookup, so a view without a mapped id still clicks
            // and vibrates for 150 ms but sends nothing.
            v.playSoundEffect(SoundEffectConstants.CLICK);
            ActivityMain.vibrator.vibrate(150);

            int command = resolveCommand(v.getId());
            if (command == -1) return;

            ControlBlock cb = new ControlBlock();
            cb.id = device.getSerial();
            cb.flags = 0x02;
            // The command goes into the first two padding bytes, high byte first: 1000 is 0x03E8,
            // giving padding[0] = 0x03 and padding[1] = 0xE8. Only the low 16 bits are kept, which
            // is enough for every code resolveCommand returns.
            cb.padding[0] = (byte) ((command >> 8) & 0xFF);
            cb.padding[1] = (byte) ((command) & 0xFF);
            byte[] sendByte = cb.toBytes();
            // Request code 0x9a is decimal 154, the same code the lamp list sends its toggle
            // packet with; the length passed is that of the whole serialized block.
            session.sendIoCtrlRaw(0x9a, sendByte, sendByte.length);
        }
    };

    /** Maps an AC panel button view-id to its command code, or -1 if unknown. */
    private int resolveCommand(int viewId) {
        // Codes run in fixed blocks: 1000 and 1001 for the two power buttons and 1002 to 1005 for
        // the air buttons. Within that block ib_air1 takes the highest code (1004) and ib_air3 the
        // lowest (1002). Swing uses 1006 to 1009, the five mode images use 1010 to 1014, and the
        // two rows of temperature labels follow.
        switch (viewId) {
            case R.id.btn_power_on:               return 1000;
            case R.id.btn_power_off:              return 1001;
            case R.id.img_coldair:                return 1010;
            case R.id.img_hotair:                 return 1011;
            case R.id.img_blast:                  return 1012;
            case R.id.img_deh:                    return 1013;
            case R.id.img_auto:                   return 1014;
            case R.id.ib_air1:                    return 1004;
            case R.id.ib_air2:                    return 1003;
            case R.id.ib_air3:                    return 1002;
            case R.id.ib_airauto:                 return 1005;
            // Each tv_temp_N maps to 995 + N, so tv_temp_20 gives 1015 and tv_temp_29 gives 1024.
            case R.id.tv_temp_20:                 return 1015;
            case R.id.tv_temp_21:                 return 1016;
            case R.id.tv_temp_22:                 return 1017;
            case R.id.tv_temp_23:                 return 1018;
            case R.id.tv_temp_24:                 return 1019;
            case R.id.tv_temp_25:                 return 1020;
            case R.id.tv_temp_26:                 return 1021;
            case R.id.tv_temp_27:                 return 1022;
            case R.id.tv_temp_28:                 return 1023;
            case R.id.tv_temp_29:                 return 1024;
            // Each tv_hot_N maps to 1005 + N, so tv_hot_20 gives 1025 and tv_hot_29 gives 1034,
            // directly after the tv_temp row.
            case R.id.tv_hot_20:                  return 1025;
            case R.id.tv_hot_21:                  return 1026;
            case R.id.tv_hot_22:                  return 1027;
            case R.id.tv_hot_23:                  return 1028;
            case R.id.tv_hot_24:                  return 1029;
            case R.id.tv_hot_25:                  return 1030;
            case R.id.tv_hot_26:                  return 1031;
            case R.id.tv_hot_27:                  return 1032;
            case R.id.tv_hot_28:                  return 1033;
            case R.id.tv_hot_29:                  return 1034;
            case R.id.ib_swing_vertical_start:    return 1006;
            case R.id.ib_swing_vertical_stop:     return 1007;
            case R.id.ib_swing_horizontal_start:  return 1008;
            case R.id.ib_swing_horizontal_stop:   return 1009;
            // Every view that bindViews attaches the listener to has a case above; any other id
            // ends the click right after the feedback.
            default:                              return -1;
        }
    }

    private void bindViews(View rootView) {
        // Only tv_name is null-checked. Every other id below is dereferenced directly, so the
        // layout must contain all of them, with the view types used in the casts.
        TextView tvName = (TextView) rootView.findViewById(R.id.tv_name);
        if (tvName != null) {
            if (device != null) tvName.setText(device.getLabel());
        }
        ImageButton imgColdair = (ImageButton) rootView.findViewById(R.id.img_coldair);
        ImageButton imgHotair  = (ImageButton) rootView.findViewById(R.id.img_hotair);
        ImageButton imgBlast   = (ImageButton) rootView.findViewById(R.id.img_blast);
        ImageButton imgDeh     = (ImageButton) rootView.findViewById(R.id.img_deh);
        ImageButton imgAuto    = (ImageButton) rootView.findViewById(R.id.img_auto);

        ImageButton btn_poweron  = (ImageButton) rootView.findViewById(R.id.btn_power_on);
        ImageButton btn_poweroff = (ImageButton) rootView.findViewById(R.id.btn_power_off);

        ImageButton ib_air1 = (ImageButton) rootView.findViewById(R.id.ib_air1);
        ImageButton ib_air2 = (ImageButton) rootView.findViewById(R.id.ib_air2);
        ImageButton ib_air3 = (ImageButton) rootView.findViewById(R.id.ib_air3);
        ImageButton ib_airauto = (ImageButton) rootView.findViewById(R.id.ib_airauto);

        ImageButton ib_swing_v_start = (ImageButton) rootView.findViewById(R.id.ib_swing_vertical_start);
        ImageButton ib_swing_v_stop = (ImageButton) rootView.findViewById(R.id.ib_swing_vertical_stop);
        ImageButton ib_swing_h_start = (ImageButton) rootView.findViewById(R.id.ib_swing_horizontal_start);
        ImageButton ib_swing_h_stop = (ImageButton) rootView.findViewById(R.id.ib_swing_horizontal_stop);

        TextView tv_temp_20 = (TextView) rootView.findViewById(R.id.tv_temp_20);
        TextView tv_temp_21 = (TextView) rootView.findViewById(R.id.tv_temp_21);
        TextView tv_temp_22 = (TextView) rootView.findViewById(R.id.tv_temp_22);
        TextView tv_temp_23 = (TextView) rootView.findViewById(R.id.tv_temp_23);
        TextView tv_temp_24 = (TextView) rootView.findViewById(R.id.tv_temp_24);
        TextView tv_temp_25 = (TextView) rootView.findViewById(R.id.tv_temp_25);
        TextView tv_temp_26 = (TextView) rootView.findViewById(R.id.tv_temp_26);
        TextView tv_temp_27 = (TextView) rootView.findViewById(R.id.tv_temp_27);
        TextView tv_temp_28 = (TextView) rootView.findViewById(R.id.tv_temp_28);
        TextView tv_temp_29 = (TextView) rootView.findViewById(R.id.tv_temp_29);

        TextView tv_hot_20 = (TextView) rootView.findViewById(R.id.tv_hot_20);
        TextView tv_hot_21 = (TextView) rootView.findViewById(R.id.tv_hot_21);
        TextView tv_hot_22 = (TextView) rootView.findViewById(R.id.tv_hot_22);
        TextView tv_hot_23 = (TextView) rootView.findViewById(R.id.tv_hot_23);
        TextView tv_hot_24 = (TextView) rootView.findViewById(R.id.tv_hot_24);
        TextView tv_hot_25 = (TextView) rootView.findViewById(R.id.tv_hot_25);
        TextView tv_hot_26 = (TextView) rootView.findViewById(R.id.tv_hot_26);
        TextView tv_hot_27 = (TextView) rootView.findViewById(R.id.tv_hot_27);
        TextView tv_hot_28 = (TextView) rootView.findViewById(R.id.tv_hot_28);
        TextView tv_hot_29 = (TextView) rootView.findViewById(R.id.tv_hot_29);

        // Thirty-five controls get the same listener, one for each of the thirty-five cases in
        // resolveCommand.
        btn_poweron.setOnClickListener(buttonListener);
        btn_poweroff.setOnClickListener(buttonListener);

        imgColdair.setOnClickListener(buttonListener);
        imgHotair.setOnClickListener(buttonListener);
        imgBlast.setOnClickListener(buttonListener);
        imgDeh.setOnClickListener(buttonListener);
        imgAuto.setOnClickListener(buttonListener);

        tv_temp_20.setOnClickListener(buttonListener);
        tv_temp_21.setOnClickListener(buttonListener);
        tv_temp_22.setOnClickListener(buttonListener);
        tv_temp_23.setOnClickListener(buttonListener);
        tv_temp_24.setOnClickListener(buttonListener);
        tv_temp_25.setOnClickListener(buttonListener);
        tv_temp_26.setOnClickListener(buttonListener);
        tv_temp_27.setOnClickListener(buttonListener);
        tv_temp_28.setOnClickListener(buttonListener);
        tv_temp_29.setOnClickListener(buttonListener);

        tv_hot_20.setOnClickListener(buttonListener);
        tv_hot_21.setOnClickListener(buttonListener);
        tv_hot_22.setOnClickListener(buttonListener);
        tv_hot_23.setOnClickListener(buttonListener);
        tv_hot_24.setOnClickListener(buttonListener);
        tv_hot_25.setOnClickListener(buttonListener);
        tv_hot_26.setOnClickListener(buttonListener);
        tv_hot_27.setOnClickListener(buttonListener);
        tv_hot_28.setOnClickListener(buttonListener);
        tv_hot_29.setOnClickListener(buttonListener);

        ib_air1.setOnClickListener(buttonListener);
        ib_air2.setOnClickListener(buttonListener);
        ib_air3.setOnClickListener(buttonListener);
        ib_airauto.setOnClickListener(buttonListener);

        ib_swing_h_start.setOnClickListener(buttonListener);
        ib_swing_h_stop.setOnClickListener(buttonListener);
        ib_swing_v_start.setOnClickListener(buttonListener);
        ib_swing_v_stop.setOnClickListener(buttonListener);
    }
}
