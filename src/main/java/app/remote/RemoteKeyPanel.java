/*
 * Turns presses on a TV-style remote layout into raw control commands for one device. The
 * constructor stores the session and device, then bindButtons shows the device label and attaches
 * one shared click listener to every key. On a press, the listener maps the view id to a key code
 * through getCommandCode. It then packs the device serial, a flag and the code into a ControlBlock
 * and sends its bytes as raw command 154.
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

/**
 * 遥控键盘布局面板，封装其控件事件处理与指令发送。
 */
public class RemoteKeyPanel {

    private Context context;
    private DeviceSession client;
    private ActivityLiveView_v3 activity;
    private CardRecord2 device;

    /**
     * One listener serves every key, so the pressed view's id alone decides which code is sent.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Without a session the press is ignored entirely, with no sound or vibration.
            if (client == null) {
                return;
            }
            // The click sound and a 150 ms vibration come before the id is checked, so even an
            // unmapped view gives feedback.
            v.playSoundEffect(SoundEffectConstants.CLICK);
            ActivityMain.vibrator.vibrate(150);
            int keyCode = getCommandCode(v.getId());
            // getCommandCode returns -1 for any id it does not map; such presses send nothing.
            if (keyCode == -1) {
                return;
            }
            // 按键码以高字节在前写入前两个字节
            ControlBlock control = new ControlBlock();
            // The target is the device passed to the constructor, identified by its serial. flags
            // is set to 2 for every key.
            control.id = device.getSerial();
            control.flags = 2;
            // Worked example: volume up is 1106, which is 0x0452, so padding[0] becomes 0x04 and
            // padding[1] becomes 0x52. The mask keeps each value to one byte.
            control.padding[0] = (byte) ((keyCode >> 8) & 0xff);
            control.padding[1] = (byte) (keyCode & 0xff);
            byte[] data = control.toBytes();
            // Sent as raw command 154 with the full length of the serialized block; the return
            // value is not examined here.
            client.sendIoCtrlRaw(154, data, data.length);
        }
    };

    /**
     * Maps each remote key's view id to its device key code. Power is 1100, the named keys run
     * from 1101 to 1114, the digits 1 to 9 run from 1115 to 1123 with 0 at 1124, and playback is
     * 1547. Any other id yields -1.
     */
    private int getCommandCode(int viewId) {
        switch (viewId) {
            case R.id.btn_tv_vol_inc:
                return 1106;// 音量加
            case R.id.btn_tv_vol_dec:
                return 1107;// 音量减
            case R.id.btn_tv_ch_inc:
                return 1108;// 频道加
            case R.id.btn_tv_ch_dec:
                return 1109;// 频道减
            case R.id.btn_tv_up:
                return 1110;// 方向键上
            case R.id.btn_tv_down:
                return 1111;// 方向键下
            case R.id.btn_tv_left:
                return 1112;// 方向键左
            case R.id.btn_tv_right:
                return 1113;// 方向键右
            case R.id.btn_tv_ok:
                return 1114;// 确认
            case R.id.btn_tv_1:
                return 1115;// 1
            case R.id.btn_tv_2:
                return 1116;// 2
            case R.id.btn_tv_3:
                return 1117;// 3
            case R.id.btn_tv_4:
                return 1118;// 4
            case R.id.btn_tv_5:
                return 1119;// 5
            case R.id.btn_tv_6:
                return 1120;// 6
            case R.id.btn_tv_7:
                return 1121;// 7
            case R.id.btn_tv_8:
                return 1122;// 8
            case R.id.btn_tv_9:
                return 1123;// 9
            case R.id.btn_tv_0:
                return 1124;// 0
            case R.id.btn_tv_av:
                return 1101;// AV
            case R.id.btn_tv_back:
                return 1103;// 回上页
            case R.id.btn_tv_ch:
                return 1104;// 频道
            case R.id.btn_tv_mute:
                return 1105;// 静音
            case R.id.btn_tv_menu:
                return 1102;// 选单
            case R.id.btn_tv_playback:
                return 1547;// 播放
            case R.id.ib_power:
                return 1100;// 电源
            default:
                return -1;
        }
    }

    /**
     * Stores the collaborators before binding, because bindButtons reads device for the title and
     * the listener later reads client and device on each press.
     */
    public RemoteKeyPanel(Context context, ActivityLiveView_v3 activity, DeviceSession client, View rootView, CardRecord2 device) {
        this.context = context;
        this.client = client;
        this.activity = activity;
        this.device = device;
        bindButtons(rootView);
    }

    /**
     * Looks up each key by id in the given layout and attaches the shared listener to all 26 of
     * them. The layout must contain every one of these ids, as the lookup results are used without
     * checks.
     */
    private void bindButtons(View pRemoteKeyLayout) {
        TextView nameText = (TextView) pRemoteKeyLayout.findViewById(R.id.tv_name);
        // The name field is optional: it is filled only when both the view and the device exist.
        if (nameText != null && device != null) {
            nameText.setText(device.getLabel());
        }
        ImageButton ibPower = (ImageButton) pRemoteKeyLayout.findViewById(R.id.ib_power);//电源
        Button btnVolInc = (Button) pRemoteKeyLayout.findViewById(R.id.btn_tv_vol_inc);//音量加
        Button btnVolDec = (Button) pRemoteKeyLayout.findViewById(R.id.btn_tv_vol_dec);//音量减
        Button btnChInc = (Button) pRemoteKeyLayout.findViewById(R.id.btn_tv_ch_inc);//频道加
        Button btnChDec = (Button) pRemoteKeyLayout.findViewById(R.id.btn_tv_ch_dec);//频道减
        Button btnUp = (Button) pRemoteKeyLayout.findViewById(R.id.btn_tv_up);//上
        Button btnLeft = (Button) pRemoteKeyLayout.findViewById(R.id.btn_tv_left);//左
        Button btnDown = (Button) pRemoteKeyLayout.findViewById(R.id.btn_tv_down);//下
        Button btnRight = (Button) pRemoteKeyLayout.findViewById(R.id.btn_tv_right);//右
        Button btnOk = (Button) pRemoteKeyLayout.findViewById(R.id.btn_tv_ok);//ok
        // The AV, menu, channel, back, mute, playback and digit keys are ImageButtons and the rest
        // are Buttons. The cast for each id has to match the widget type used in the layout.
        ImageButton ibAv = (ImageButton) pRemoteKeyLayout.findViewById(R.id.btn_tv_av);//av
        ImageButton ibMenu = (ImageButton) pRemoteKeyLayout.findViewById(R.id.btn_tv_menu);//menu
        ImageButton ibCh = (ImageButton) pRemoteKeyLayout.findViewById(R.id.btn_tv_ch);//CH
        ImageButton ibBack = (ImageButton) pRemoteKeyLayout.findViewById(R.id.btn_tv_back);//BACK
        ImageButton ibMute = (ImageButton) pRemoteKeyLayout.findViewById(R.id.btn_tv_mute);//MUTE
        ImageButton ibPlayback = (ImageButton) pRemoteKeyLayout.findViewById(R.id.btn_tv_playback);//PLAYBACK
        ImageButton ibButton1 = (ImageButton) pRemoteKeyLayout.findViewById(R.id.btn_tv_1);//1
        ImageButton ibButton2 = (ImageButton) pRemoteKeyLayout.findViewById(R.id.btn_tv_2);//2
        ImageButton ibButton3 = (ImageButton) pRemoteKeyLayout.findViewById(R.id.btn_tv_3);//3
        ImageButton ibButton4 = (ImageButton) pRemoteKeyLayout.findViewById(R.id.btn_tv_4);//4
        ImageButton ibButton5 = (ImageButton) pRemoteKeyLayout.findViewById(R.id.btn_tv_5);//5
        ImageButton ibButton6 = (ImageButton) pRemoteKeyLayout.findViewById(R.id.btn_tv_6);//6
        ImageButton ibButton7 = (ImageButton) pRemoteKeyLayout.findViewById(R.id.btn_tv_7);//7
        ImageButton ibButton8 = (ImageButton) pRemoteKeyLayout.findViewById(R.id.btn_tv_8);//8
        ImageButton ibButton9 = (ImageButton) pRemoteKeyLayout.findViewById(R.id.btn_tv_9);//9
        ImageButton ibButton0 = (ImageButton) pRemoteKeyLayout.findViewById(R.id.btn_tv_0);//0

        //按鈕監聽
        ibPower.setOnClickListener(clickListener);//電源
        btnVolInc.setOnClickListener(clickListener);//音量加
        btnVolDec.setOnClickListener(clickListener);//音量減
        btnChInc.setOnClickListener(clickListener);//頻道加
        btnChDec.setOnClickListener(clickListener);//頻道減
        btnUp.setOnClickListener(clickListener);//方上
        btnLeft.setOnClickListener(clickListener);//方左
        btnDown.setOnClickListener(clickListener);//方下
        btnRight.setOnClickListener(clickListener);//方右
        btnOk.setOnClickListener(clickListener);//確定
        ibAv.setOnClickListener(clickListener);//AV
        ibMenu.setOnClickListener(clickListener);//MENU
        ibCh.setOnClickListener(clickListener);//CH
        ibBack.setOnClickListener(clickListener);//BACK
        ibMute.setOnClickListener(clickListener);//MUTE
        ibPlayback.setOnClickListener(clickListener);//PLAYBACK
        ibButton1.setOnClickListener(clickListener);//1
        ibButton2.setOnClickListener(clickListener);//2
        ibButton3.setOnClickListener(clickListener);//3
        ibButton4.setOnClickListener(clickListener);//4
        ibButton5.setOnClickListener(clickListener);//5
        ibButton6.setOnClickListener(clickListener);//6
        ibButton7.setOnClickListener(clickListener);//7
        ibButton8.setOnClickListener(clickListener);//8
        ibButton9.setOnClickListener(clickListener);//9
        ibButton0.setOnClickListener(clickListener);//0
    }

}
