/*
 * Binds an air-conditioner remote panel to one device record and turns button taps into
 * fixed-length control packets. initViews reads the record's payload and last result to fill the
 * set and room temperature labels and a signal icon, then tags each control button with the
 * record's serial and attaches one shared listener. On a tap, the listener looks the serial up
 * again in the session's queuedChannels, builds a 20-byte packet from the serial, a function code
 * and a value, sends it with sendIoCtrlRaw code 154, and asks the live view to refresh its pager.
 * Temperature steps are kept in the looked-up record's timeout field.
 */
package app.remote;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.ActivityMain;
import net.zalvelix.plus.R;

import protocol.CardRecord2;

public class AcRemoteController {

    private Context context;
    private Vibrator vibrator;
    private TextView setTempView;
    /**
     * Starts at 4 in the constructor and is replaced in initViews by the payload value or 25; the
     * click listener works from the record's timeout instead.
     */
    private int setTemp;
    /**
     * Taken from payload byte 4 with no range check, so a byte above 127 reads as a negative
     * number.
     */
    private int realTemp;
    private ActivityLiveView_v3 liveView;
    private net.zalvelix.plus.DeviceSession deviceManager;
    private CardRecord2 acDevice;

    public AcRemoteController(Context context,
                               ActivityLiveView_v3 liveView,
                               net.zalvelix.plus.DeviceSession deviceManager,
                               View viewRoot,
                               CardRecord2 acDevice) {
        this.context = context;
        this.deviceManager = deviceManager;
        this.liveView = liveView;
        this.acDevice = acDevice;
        // Kept for the click listener, which vibrates for 150 ms on each accepted tap.
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        this.setTemp = 4;
        // Must run after acDevice is assigned, because initViews reads its payload, result and
        // serial.
        initViews(viewRoot);
    }

    private void initViews(View viewRoot) {
        ImageButton btnH = (ImageButton) viewRoot.findViewById(R.id.img_coldair);
        ImageButton btnL = (ImageButton) viewRoot.findViewById(R.id.img_hotair);
        ImageButton btnT_Inc = (ImageButton) viewRoot.findViewById(R.id.id_img_temp_inc);
        ImageButton btnT_Dec = (ImageButton) viewRoot.findViewById(R.id.id_img_temp_dec);
        ImageButton btnP_ON = (ImageButton) viewRoot.findViewById(R.id.btn_power_on);
        ImageButton btnP_OFF = (ImageButton) viewRoot.findViewById(R.id.btn_power_off);
        ImageButton img_speed_low = (ImageButton) viewRoot.findViewById(R.id.img_speed_low);
        ImageButton img_speed_medium = (ImageButton) viewRoot.findViewById(R.id.img_speed_medium);
        ImageButton img_speed_high = (ImageButton) viewRoot.findViewById(R.id.img_speed_high);
        ImageButton img_speed_auto = (ImageButton) viewRoot.findViewById(R.id.img_speed_auto);

        ImageView imgSignal = (ImageView) viewRoot.findViewById(R.id.id_img_signal);
        // The field keeps this label for the click listener, which rewrites it on temperature
        // steps; tempSetView below is a local lookup of the same view id.
        this.setTempView = (TextView) viewRoot.findViewById(R.id.id_tv_set_temp);
        TextView tempSetView = (TextView) viewRoot.findViewById(R.id.id_tv_set_temp);
        TextView tempRealView = (TextView) viewRoot.findViewById(R.id.id_tv_temp_real);
        Button btnACName = (Button) viewRoot.findViewById(R.id.btn_ac_name);

        byte payload[] = acDevice.getPayload();
        // Falls back to 25 when payload byte 1 is outside 5..40; for example 22 shows "22˚c", 3
        // shows "25˚c", and bytes above 127 read negative and also give 25.
        this.setTemp = 25;
        if(payload[1] >= 5 && payload[1] <= 40) {
            this.setTemp = (int)payload[1];
        }
        tempSetView.setText(setTemp + "˚c");

        this.realTemp = (int)payload[4];
        tempRealView.setText(realTemp + "˚c");

        // Stays the full icon for any last result other than the cases below.
        int serialResId = R.drawable.wifi_full;

        // Results 0, 100 and 101 show the empty icon, and 1, 2 and 3 pick progressively fuller
        // icons.
        switch (acDevice.getLastResult()) {
            case 0:
                serialResId = R.drawable.wifi_00;
                break;
            case 1:
                serialResId = R.drawable.wifi_20;
                break;
            case 2:
                serialResId = R.drawable.wifi_40;
                break;
            case 3:
                serialResId = R.drawable.wifi_80;
                break;
            case 100:
            case 101:
                serialResId = R.drawable.wifi_00;
        }
        imgSignal.setImageResource(serialResId);

        // The listener casts these tags back to Integer, so each button finds its device by serial
        // at tap time rather than holding this record.
        btnP_ON.setTag(acDevice.getSerial());
        btnP_OFF.setTag(acDevice.getSerial());

        btnH.setTag(acDevice.getSerial());
        btnL.setTag(acDevice.getSerial());
        btnT_Inc.setTag(acDevice.getSerial());
        btnT_Dec.setTag(acDevice.getSerial());
        img_speed_low.setTag(acDevice.getSerial());
        img_speed_medium.setTag(acDevice.getSerial());
        img_speed_high.setTag(acDevice.getSerial());
        img_speed_auto.setTag(acDevice.getSerial());
        btnACName.setTag(acDevice.getSerial());

        // One listener serves every button and tells them apart by view id.
        btnP_ON.setOnClickListener(clickListener);
        btnP_OFF.setOnClickListener(clickListener);

        btnH.setOnClickListener(clickListener);
        btnL.setOnClickListener(clickListener);
        btnT_Inc.setOnClickListener(clickListener);
        btnT_Dec.setOnClickListener(clickListener);
        img_speed_low.setOnClickListener(clickListener);
        img_speed_medium.setOnClickListener(clickListener);
        img_speed_high.setOnClickListener(clickListener);
        img_speed_auto.setOnClickListener(clickListener);

        btnACName.setText(acDevice.getLabel());
    }

    /**
     * Shared handler: finds the tapped serial's record, chooses function and value bytes by view
     * id, then sends the packet and refreshes the pager.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Integer devId = (Integer) v.getTag();
            // Without a session nothing happens, not even sound or vibration.
            if(deviceManager == null) return;
            CardRecord2 device = null;
            for(CardRecord2 cr : deviceManager.queuedChannels) {
                // The comparison is between an int and an Integer, so the tag is unboxed and
                // compared by value. Because the loop does not break, the last match in queuedChannels
                // wins.
                if (cr.getSerial() == devId) {
                    device = cr;
                }
            }
            // A serial no longer present in queuedChannels ends the click silently, with no feedback
            // and no packet.
            if(device == null) return;

            // Feedback comes only after a matching record is found, but before the view id is
            // checked.
            v.playSoundEffect(SoundEffectConstants.CLICK);
            vibrator.vibrate(150);
            Log.i("ActivityLiveView", "btnListener_ac_rf devid=" + devId);
            // The current set-point is read from the record's timeout field, so each tap continues
            // from the last stored value.
            int temp = device.getTimeout();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // These 4 bytes open the packet.
            byte[] devSN = ActivityMain.intToLeBytes(devId);
            byte[] func = {(byte) 0};
            // This byte is always 1; the fan-speed buttons put their level in val, not here.
            byte[] speed = {(byte) 1};
            byte[] val = {(byte) 0};
            byte[] dummy = {(byte) 0};

            baos.write(devSN, 0, 4);

            switch (v.getId()) {
                case R.id.btn_power_off:
                    func[0] = (byte) 3;
                    val[0] = (byte) 0;
                    Log.i("ActivityLiveView" ,"btnListener_ac_rf EBAC_POWER_OFF ");
                    break;
                case R.id.btn_power_on:
                    func[0] = (byte) 3;
                    val[0] = (byte) 1;
                    Log.i("ActivityLiveView" ,"btnListener_ac_rf EBAC_POWER_ON ");
                    break;
                // At 40 the branch is skipped, yet the packet is still built and sent with
                // function 0 and value 0.
                case R.id.id_img_temp_inc:
                    if (temp < 40) {
                        temp++;
                        setTempView.setText(temp + "˚c");
                        func[0] = (byte) 6;
                        val[0] = (byte)(temp);
                        Log.i("AC RF", "temp up, set temp to " + temp);
                        // Storing the new set-point back keeps the next step and the next pager
                        // refresh in step with the label.
                        device.setTimeout(temp);
                    }
                    break;
                case R.id.id_img_temp_dec:
                    // Mirrors the increase with a floor of 5; at 5 a packet with function 0 and
                    // value 0 is sent.
                    if (temp > 5) {
                        temp--;
                        setTempView.setText(temp + "˚c");
                        func[0] = (byte) 6;
                        val[0] = (byte) (temp);
                        Log.i("AC RF", "temp down, set temp to " + temp);
                        device.setTimeout(temp);
                    }
                    break;
                // Mode uses function 4, with 0 for heat and 1 for cool.
                case R.id.img_hotair:
                    func[0] = (byte) 4;
                    val[0] = (byte) 0;
                    Log.i("AC RF", "Mode Heat ");
                    break;

                case R.id.img_coldair:
                    func[0] = (byte) 4;
                    val[0] = (byte) 1;
                    Log.i("AC RF", "Mode Cool ");
                    break;
                // Fan speed uses function 5 with levels 1 to 4, auto being 4.
                case R.id.img_speed_low:
                    func[0] = (byte) 5;
                    val[0] = (byte) 1;
                    Log.i("AC RF", "Air speed low");
                    break;
                case R.id.img_speed_medium:
                    func[0] = (byte) 5;
                    val[0] = (byte) 2;
                    Log.i("AC RF", "Air speed medium");
                    break;
                case R.id.img_speed_high:
                    func[0] = (byte) 5;
                    val[0] = (byte) 3;
                    Log.i("AC RF", "Air speed high");
                    break;
                case R.id.img_speed_auto:
                    func[0] = (byte) 5;
                    val[0] = (byte) 4;
                    Log.i("AC RF", "Air speed auto");
                    break;
                default:
                    // An unrecognised view id returns before anything is sent, after sound and
                    // vibration have already played.
                    return;
            }

            // Layout: bytes 0-3 serial, 4 function, 5 fixed 1, 6-7 zero, 8 value, 9-19 zero; power
            // on, for example, puts 3 at offset 4 and 1 at offset 8.
            baos.write(func, 0, func.length);
            baos.write(speed, 0, speed.length);
            baos.write(dummy, 0, dummy.length);
            baos.write(dummy, 0, dummy.length);
            baos.write(val, 0, val.length);
            for(int i = 0; i<11; i++) {
                baos.write(dummy, 0, dummy.length);
            }
            // Both toByteArray calls give the same 20 bytes, so the length passed is 20; the send
            // result is not checked here.
            deviceManager.sendIoCtrlRaw(154, baos.toByteArray(), baos.toByteArray().length);

            // The pager is refreshed after every send, whether or not the temperature changed.
            liveView.refreshPager();
        }
    };
}
