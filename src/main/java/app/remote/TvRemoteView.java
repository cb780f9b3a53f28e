/*
 * Turns taps on a TV remote layout into device commands, the same way as the projector remote but
 * with its own key table. The constructor stores the session and device and binds every button
 * found in the root view to one shared listener. Each tap maps the view id to a key code, packs it
 * with the device serial into a ControlBlock, and sends the bytes over the session with command
 * 154.
 */
package app.remote;

import android.content.Context;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.ActivityMain;
import net.zalvelix.plus.DeviceSession;
import net.zalvelix.plus.R;

import protocol.CardRecord2;
import protocol.ControlBlock;

public class TvRemoteView {

    private Context context;
    private ActivityLiveView_v3 liveView;
    private CardRecord2 device;
    private DeviceSession session;

    public TvRemoteView(Context context, ActivityLiveView_v3 liveView, DeviceSession session, View root, CardRecord2 device) {
        this.context = context;
        this.session = session;
        this.liveView = liveView;
        this.device = device;

        bindViews(root);

    }

    /**
     * Assigned as a field initializer, which runs before the constructor body, so the listener
     * exists when bindViews attaches it.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // A missing session drops the tap before any sound or vibration.
            if (session == null) return;
            v.playSoundEffect(SoundEffectConstants.CLICK);
            // Vibrates for 150 milliseconds using ActivityMain's static vibrator.
            ActivityMain.vibrator.vibrate(150);

            int keyCode = mapButtonToCode(v.getId());
            // Only the -1 returned for unmapped ids is skipped here; every code in the table is
            // positive.
            if (keyCode == -1) return;

            ControlBlock controlBlock = new ControlBlock();
            // The device must be non-null at this point; bindViews is the only place that checks
            // it.
            controlBlock.id = device.getSerial();
            controlBlock.flags = 2;

            // key code goes into the first two padding bytes, high byte first
            controlBlock.padding[0] = (byte) ((keyCode >> 8) & 0xff);
            // For example btn_tv_0 gives 0x495, so padding[0] is 0x04 and padding[1] is 0x95.
            controlBlock.padding[1] = (byte) (keyCode & 0xff);

            byte[] data = controlBlock.toBytes();

            // The full serialized block goes out, with its length read from the array.
            session.sendIoCtrlRaw(154, data, data.length);

        }
    };

    // key code sent for each button, -1 for an unknown view
    private int mapButtonToCode(int viewId) {
        // Codes run in sequence from 0x47e for power to 0x495 for the 0 key, one distinct code per
        // button.
        switch (viewId) {
            case R.id.ib_power: return 0x47e;
            case R.id.btn_tv_vol_inc: return 0x47f;
            case R.id.btn_tv_vol_dec: return 0x480;
            case R.id.btn_tv_ch_inc: return 0x481;
            case R.id.btn_tv_ch_dec: return 0x482;
            case R.id.btn_tv_menu: return 0x483;
            case R.id.btn_tv_up: return 0x484;
            case R.id.btn_tv_down: return 0x485;
            case R.id.btn_tv_left: return 0x486;
            case R.id.btn_tv_right: return 0x487;
            case R.id.btn_tv_ok: return 0x488;
            case R.id.btn_tv_back: return 0x489;
            case R.id.btn_tv_mute: return 0x48a;
            case R.id.btn_tv_play: return 0x48b;
            case R.id.btn_tv_1: return 0x48c;
            case R.id.btn_tv_2: return 0x48d;
            case R.id.btn_tv_3: return 0x48e;
            case R.id.btn_tv_4: return 0x48f;
            case R.id.btn_tv_5: return 0x490;
            case R.id.btn_tv_6: return 0x491;
            case R.id.btn_tv_7: return 0x492;
            case R.id.btn_tv_8: return 0x493;
            case R.id.btn_tv_9: return 0x494;
            case R.id.btn_tv_0: return 0x495;
            default: return -1;
        }
    }

    /**
     * The label is set only when both its view and the device exist, but the twenty-four buttons
     * are used without null checks, so the layout must contain every id. Every bound id has a case
     * in mapButtonToCode, so each of them sends a code.
     */
    private void bindViews(View root) {

        TextView tvPowerName = (TextView) root.findViewById(R.id.tv_name);
        if (tvPowerName != null && device != null) {
            tvPowerName.setText(device.getLabel());
        }

        ImageButton ibPower = (ImageButton) root.findViewById(R.id.ib_power);
        Button btnVolInc = (Button) root.findViewById(R.id.btn_tv_vol_inc);
        Button btnVolDec = (Button) root.findViewById(R.id.btn_tv_vol_dec);
        Button btnChInc = (Button) root.findViewById(R.id.btn_tv_ch_inc);
        Button btnChDec = (Button) root.findViewById(R.id.btn_tv_ch_dec);

        Button btnUp = (Button) root.findViewById(R.id.btn_tv_up);
        Button btnLeft = (Button) root.findViewById(R.id.btn_tv_left);
        Button btnDown = (Button) root.findViewById(R.id.btn_tv_down);
        Button btnRight = (Button) root.findViewById(R.id.btn_tv_right);
        Button btnOk = (Button) root.findViewById(R.id.btn_tv_ok);

        ImageButton btnPlay = (ImageButton) root.findViewById(R.id.btn_tv_play);
        ImageButton btnMenu = (ImageButton) root.findViewById(R.id.btn_tv_menu);
        ImageButton btnBack = (ImageButton) root.findViewById(R.id.btn_tv_back);
        ImageButton btnMute = (ImageButton) root.findViewById(R.id.btn_tv_mute);

        // Digit buttons are cast to ImageButton, while the arrows, OK, volume and channel keys are
        // cast to Button, so each cast must match the view type in the layout.
        ImageButton btn1 = (ImageButton) root.findViewById(R.id.btn_tv_1);
        ImageButton btn2 = (ImageButton) root.findViewById(R.id.btn_tv_2);
        ImageButton btn3 = (ImageButton) root.findViewById(R.id.btn_tv_3);
        ImageButton btn4 = (ImageButton) root.findViewById(R.id.btn_tv_4);
        ImageButton btn5 = (ImageButton) root.findViewById(R.id.btn_tv_5);
        ImageButton btn6 = (ImageButton) root.findViewById(R.id.btn_tv_6);
        ImageButton btn7 = (ImageButton) root.findViewById(R.id.btn_tv_7);
        ImageButton btn8 = (ImageButton) root.findViewById(R.id.btn_tv_8);
        ImageButton btn9 = (ImageButton) root.findViewById(R.id.btn_tv_9);
        ImageButton btn0 = (ImageButton) root.findViewById(R.id.btn_tv_0);

        ibPower.setOnClickListener(clickListener);
        btnVolInc.setOnClickListener(clickListener);
        btnVolDec.setOnClickListener(clickListener);
        btnChInc.setOnClickListener(clickListener);
        btnChDec.setOnClickListener(clickListener);

        btnUp.setOnClickListener(clickListener);
        btnLeft.setOnClickListener(clickListener);
        btnDown.setOnClickListener(clickListener);
        btnRight.setOnClickListener(clickListener);
        btnOk.setOnClickListener(clickListener);

        btnPlay.setOnClickListener(clickListener);
        btnMenu.setOnClickListener(clickListener);
        btnBack.setOnClickListener(clickListener);
        btnMute.setOnClickListener(clickListener);

        btn1.setOnClickListener(clickListener);
        btn2.setOnClickListener(clickListener);
        btn3.setOnClickListener(clickListener);
        btn4.setOnClickListener(clickListener);
        btn5.setOnClickListener(clickListener);
        btn6.setOnClickListener(clickListener);
        btn7.setOnClickListener(clickListener);
        btn8.setOnClickListener(clickListener);
        btn9.setOnClickListener(clickListener);
        btn0.setOnClickListener(clickListener);
    }
}
