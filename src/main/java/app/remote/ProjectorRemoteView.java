/*
 * Turns taps on a projector remote layout into device commands. The constructor stores the session
 * and device, then wires every button found in the root view to one shared click listener. On a
 * tap the listener looks up a key code for the view id, packs it with the device serial into a
 * ControlBlock, and sends the serialized bytes over the session with command 154.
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

public class ProjectorRemoteView {
    private Context context;
    private ActivityLiveView_v3 liveView;
    private CardRecord2 device;
    private DeviceSession session;

    public ProjectorRemoteView(Context context, ActivityLiveView_v3 liveView, DeviceSession session, View root, CardRecord2 device) {
        this.context = context;
        this.session = session;
        this.liveView = liveView;
        this.device = device;
        bindViews(root);
    }

    /**
     * Assigned as a field initializer, which runs before the constructor body, so the listener
     * already exists when bindViews attaches it.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Without a session nothing can be sent, so the tap gets no sound or vibration either.
            if (session == null) return;
            v.playSoundEffect(SoundEffectConstants.CLICK);
            // Vibrates for 150 milliseconds through the static vibrator held by ActivityMain.
            ActivityMain.vibrator.vibrate(150);

            int keyCode = mapButtonToCode(v.getId());
            // Skips the -1 returned for ids not in the table, as well as any zero or negative
            // code.
            if (keyCode <= 0) return;

            ControlBlock controlBlock = new ControlBlock();
            // The device must be non-null at this point; only the label step in bindViews checks
            // it for null.
            controlBlock.id = device.getSerial();
            controlBlock.flags = 2;
            // key code goes into the first two padding bytes, high byte first
            controlBlock.padding[0] = (byte) ((keyCode >> 8) & 0xff);
            // For example ib_power gives 0x4e2, so padding[0] is 0x04 and padding[1] is 0xe2; any
            // code above 0xffff would lose its upper bits.
            controlBlock.padding[1] = (byte) (keyCode & 0xff);

            byte[] data = controlBlock.toBytes();

            // The whole serialized block is sent, with its length taken from the array itself.
            session.sendIoCtrlRaw(154, data, data.length);
        }

    };

    // key code sent for each button, -1 for an unknown view
    private int mapButtonToCode(int viewId) {
        // Codes for the remote keys run from 0x4e2 to 0x4ef, and the three screen buttons use
        // 0x569 to 0x56b.
        switch (viewId) {
            case R.id.ib_power: return 0x4e2;
            case R.id.ib_menu: return 0x4e3;
            case R.id.ib_back: return 0x4e4;
            case R.id.btn_tv_up: return 0x4e5;
            case R.id.btn_tv_down: return 0x4e6;
            case R.id.btn_tv_left: return 0x4e7;
            case R.id.btn_tv_right: return 0x4e8;
            case R.id.btn_tv_ok: return 0x4e9;
            case R.id.ib_open_screen: return 0x569;
            case R.id.ib_stop_screen: return 0x56a;
            case R.id.ib_close_screen: return 0x56b;
            case R.id.btn_pjt_vol_inc: return 0x4ea;
            case R.id.btn_pjt_vol_dec: return 0x4eb;
            case R.id.btn_pjt_zoom_inc: return 0x4ec;
            case R.id.btn_pjt_zoom_dec: return 0x4ed;
            case R.id.ib_off: return 0x4ee;
            case R.id.ib_input: return 0x4ef;
            default: return -1;
        }
    }

    /**
     * The name label is set only when both the label view and the device exist, but the seventeen
     * buttons are used without null checks, so the layout must contain every id. Each id bound
     * here also has a case in mapButtonToCode, so every bound button sends a code.
     */
    private void bindViews(View root) {

        TextView tvPowerName = (TextView) root.findViewById(R.id.tv_name);
        if (tvPowerName != null && device != null) {
            tvPowerName.setText(device.getLabel());
        }

        ImageButton ibPower = (ImageButton) root.findViewById(R.id.ib_power);
        ImageButton ibOff = (ImageButton) root.findViewById(R.id.ib_off);
        ImageButton ibVolInc = (ImageButton) root.findViewById(R.id.btn_pjt_vol_inc);
        ImageButton ibVolDec = (ImageButton) root.findViewById(R.id.btn_pjt_vol_dec);
        ImageButton ibZoomInc = (ImageButton) root.findViewById(R.id.btn_pjt_zoom_inc);
        ImageButton ibZoomDec = (ImageButton) root.findViewById(R.id.btn_pjt_zoom_dec);

        Button btnUp = (Button) root.findViewById(R.id.btn_tv_up);
        Button btnLeft = (Button) root.findViewById(R.id.btn_tv_left);
        Button btnDown = (Button) root.findViewById(R.id.btn_tv_down);
        Button btnRight = (Button) root.findViewById(R.id.btn_tv_right);
        Button btnOk = (Button) root.findViewById(R.id.btn_tv_ok);

        ImageButton ibMenu = (ImageButton) root.findViewById(R.id.ib_menu);
        ImageButton ibBack = (ImageButton) root.findViewById(R.id.ib_back);
        ImageButton ibInput = (ImageButton) root.findViewById(R.id.ib_input);
        ImageButton ibScreenOpen = (ImageButton) root.findViewById(R.id.ib_open_screen);
        ImageButton ibScreenClose = (ImageButton) root.findViewById(R.id.ib_close_screen);
        ImageButton ibScreenStop = (ImageButton) root.findViewById(R.id.ib_stop_screen);

        ibPower.setOnClickListener(clickListener);
        ibOff.setOnClickListener(clickListener);
        ibVolInc.setOnClickListener(clickListener);
        ibVolDec.setOnClickListener(clickListener);
        ibZoomInc.setOnClickListener(clickListener);
        ibZoomDec.setOnClickListener(clickListener);

        btnUp.setOnClickListener(clickListener);
        btnLeft.setOnClickListener(clickListener);
        btnDown.setOnClickListener(clickListener);
        btnRight.setOnClickListener(clickListener);
        btnOk.setOnClickListener(clickListener);

        ibMenu.setOnClickListener(clickListener);
        ibBack.setOnClickListener(clickListener);
        ibInput.setOnClickListener(clickListener);

        ibScreenOpen.setOnClickListener(clickListener);
        ibScreenClose.setOnClickListener(clickListener);
        ibScreenStop.setOnClickListener(clickListener);
    }
}
