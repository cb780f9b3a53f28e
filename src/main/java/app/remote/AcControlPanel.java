/*
 * Drives an air-conditioner remote screen: the constructor reads the record's payload to show the
 * set and room temperatures, tags each control with the record's serial and attaches one shared
 * click listener, plus a long-click listener on the name button. On a click, the handler looks the
 * record up again in session.cacheChannels by that serial and branches on its mode. For any mode
 * other than 2, it rewrites fields of the payload array (temperature, fan speed, swing, mode,
 * power) and sends a 20-byte frame as request 154. In mode 2, it maps the control to a
 * learned-button code and either sends it through SmartButtonSender or offers training through
 * CommandSender. The name button sends request 181 on click, and its long click offers a preset
 * dialog that sends request 180.
 */
package app.remote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.ActivityMain;
import net.zalvelix.plus.ByteConverter;
import net.zalvelix.plus.DeviceSession;
import net.zalvelix.plus.R;

import protocol.BufferRecord;
import protocol.CardRecord2;

public class AcControlPanel {

    /**
     * Set temperature shown at start, read from payload byte 0 once a record is given.
     */
    private int defaultTemp;

    /**
     * Payload bytes 6 and 1 shifted down by one, or 0 when the byte is 0.
     */
    private int mode;
    private int fanSpeed;

    /**
     * Same view as tv_settemp; the click handler writes the new set temperature to it.
     */
    private TextView setTempView;
    /**
     * Room temperature shown beside the set value.
     */
    private int realTemp;
    private Context context;
    private DeviceSession session;
    private ActivityLiveView_v3 liveView;
    /**
     * Pulsed for 150 ms on each click that finds its record.
     */
    private Vibrator vibrator;

    /**
     * Record given at construction; the handlers look records up by serial in the session cache
     * instead.
     */
    private CardRecord2 device;

    /**
     * Every id looked up below must exist in acView, because the results are used without a null
     * check.
     */
    public AcControlPanel(Context context, ActivityLiveView_v3 liveView, DeviceSession session, View acView, CardRecord2 ac_record) {
        this.context = context;

        this.session = session;
        this.liveView = liveView;
        this.device = ac_record;

        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // These values remain if ac_record is null, because the constructor returns before reading
        // the payload.
        defaultTemp = 4;
        mode = 0;

        ImageButton btn_cold_air = (ImageButton) acView.findViewById(R.id.img_coldair);
        ImageButton btn_hot_air = (ImageButton) acView.findViewById(R.id.img_hotair);
        ImageButton btn_deh = (ImageButton) acView.findViewById(R.id.img_blast);
        ImageButton btn_dehum = (ImageButton) acView.findViewById(R.id.img_deh);
        ImageButton btn_auto = (ImageButton) acView.findViewById(R.id.img_auto);
        ImageButton btn_temp_up = (ImageButton) acView.findViewById(R.id.id_img_temp_inc);
        ImageButton btn_temp_down = (ImageButton) acView.findViewById(R.id.id_img_temp_dec);
        ImageButton btn_power_on = (ImageButton) acView.findViewById(R.id.btn_power_on);
        ImageButton btn_power_off = (ImageButton) acView.findViewById(R.id.btn_power_off);
        ImageButton btn_sway = (ImageButton) acView.findViewById(R.id.btn_sway);
        ImageButton btn_fan_veloc = (ImageButton) acView.findViewById(R.id.id_img_air_speed);

        setTempView = (TextView) acView.findViewById(R.id.id_tv_set_temp);

        TextView tv_settemp = (TextView) acView.findViewById(R.id.id_tv_set_temp);
        TextView tv_realtemp = (TextView) acView.findViewById(R.id.id_tv_temp_real);

        Button btn_ac_name = (Button) acView.findViewById(R.id.btn_ac_name);

        // With no record, nothing is tagged or wired, so the controls get no listeners.
        if (ac_record == null) return;
        byte[] payload = ac_record.getPayload();

        // Byte 0 holds the set temperature, and anything outside 16..30 shows as 25, e.g. 0 or 31
        // gives 25˚c. The payload must hold at least 7 bytes, since index 6 is read below.
        if ((payload[0] >= 16) && (payload[0] <= 30))
            defaultTemp = payload[0];
        else
            defaultTemp = 25;

        tv_settemp.setText(defaultTemp + "\u02DAc");
        // Room temperature comes from the session's cameraStatus pair when present; otherwise the
        // set temperature is shown in its place.
        if (session.cameraStatus != null)
            realTemp = session.cameraStatus.first;
        else
            realTemp = defaultTemp;
        tv_realtemp.setText(realTemp + "\u02DAc");

        // The record stores mode and fan speed one-based, so e.g. payload[6] = 2 (Cool, as the
        // click handler writes it) gives mode 1.
        mode = payload[6] == 0 ? 0 : (int) payload[6] - 1;
        fanSpeed = payload[1] == 0 ? 0 : (int) payload[1] - 1;

        // The handlers read this tag back as an Integer and use it to find the record again, so
        // every wired control needs it.
        btn_power_on.setTag(ac_record.getSerial());        // "PWR ON";
        btn_power_off.setTag(ac_record.getSerial());        // "PWR OFF";
        btn_sway.setTag(ac_record.getSerial());        // "SWAY";
        btn_cold_air.setTag(ac_record.getSerial());        // "MODE_Cool";
        btn_hot_air.setTag(ac_record.getSerial());        // "MODE_Heat"
        btn_deh.setTag(ac_record.getSerial());            // "MODE_Blast";
        btn_dehum.setTag(ac_record.getSerial());        // "MODE_Dehumid"
        btn_auto.setTag(ac_record.getSerial());        // "MODE_Auto";
        btn_temp_up.setTag(ac_record.getSerial());        // "Temp+"
        btn_temp_down.setTag(ac_record.getSerial());        // "Temp-"
        btn_fan_veloc.setTag(ac_record.getSerial());        // "Speed"
        btn_ac_name.setTag(ac_record.getSerial());        // "Renaming"

        btn_power_on.setOnClickListener(clickListener);
        btn_power_off.setOnClickListener(clickListener);
        btn_sway.setOnClickListener(clickListener);
        btn_cold_air.setOnClickListener(clickListener);
        btn_hot_air.setOnClickListener(clickListener);
        btn_deh.setOnClickListener(clickListener);
        btn_dehum.setOnClickListener(clickListener);
        btn_auto.setOnClickListener(clickListener);
        btn_temp_up.setOnClickListener(clickListener);
        btn_temp_down.setOnClickListener(clickListener);
        btn_fan_veloc.setOnClickListener(clickListener);

        btn_ac_name.setText(ac_record.getLabel());
        btn_ac_name.setOnClickListener(clickListener);
        // Only the name button gets a long-click listener.
        btn_ac_name.setOnLongClickListener(longClickListener);
    }

    // Maps a button view id to the code of its learned button, -1 if it has none.
    private int buttonCodeFor(int buttonId) {
        // The result is matched against BufferRecord.length in a record's learned entries, e.g.
        // Cool gives 3 and the 25-degree view gives 17. Ids not listed, including the temperature
        // arrows, sway, fan speed and auto buttons, give -1.
        switch (buttonId) {
            case R.id.btn_power_on:
                return 0;
            case R.id.btn_power_off:
                return 1;
            case R.id.img_blast:
                return 5;
            case R.id.img_deh:
                return 4;
            case R.id.img_coldair:
                return 3;
            case R.id.img_hotair:
                return 6;
            case R.id.tv_temp_21:
                return 13;
            case R.id.tv_temp_22:
                return 14;
            case R.id.tv_temp_23:
                return 15;
            case R.id.tv_temp_24:
                return 16;
            case R.id.tv_temp_25:
                return 17;
            case R.id.tv_temp_26:
                return 18;
            case R.id.tv_temp_27:
                return 19;
            case R.id.tv_temp_28:
                return 20;
            default:
                return -1;
        }
    }

    /**
     * One listener serves every tagged control and dispatches on view.getId().
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final Integer _id = (Integer) view.getTag();
            if (session == null) return;

            CardRecord2 device = null;
            // The loop does not break, so if two cached records share a serial, the last one wins.
            for (CardRecord2 dev : session.cacheChannels) {
                if (dev.getSerial() == _id) {
                    device = dev;
                }
            }
            // With an unknown serial, the click is dropped with no sound or vibration.
            if (device == null) return;

            view.playSoundEffect(SoundEffectConstants.CLICK);
            vibrator.vibrate(150);

            Log.i("SetViewRemoteAC", "btnListener_ac devid=" + _id);
            // Mode 2 records use learned buttons (else branch); every other mode uses the frame
            // built here.
            if (device.getMode() != 2) {
                byte[] data;
                byte[] tmp = {0};
                byte[] cmd = {7};
                // The set temperature is payload byte 0, read with the constructor's rule (16..30,
                // else 25). Temp+ and Temp- write it back there and into the record's timeout field.
                int temp = (device.getPayload()[0] >= 16 && device.getPayload()[0] <= 30) ? device.getPayload()[0] : 25;

                // header: device id, then the fixed command bytes
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // Header of 8 bytes: the 4 bytes from intToLeBytes(_id), then 0, 7, 0, 0.
                data = ActivityMain.intToLeBytes(_id);

                outputStream.write(data, 0, 4);
                outputStream.write(tmp, 0, 1);
                outputStream.write(cmd, 0, 1);
                outputStream.write(tmp, 0, 1);
                outputStream.write(tmp, 0, 1);

                // From here on, cmd is the array returned by getPayload, and bytes 0..6 are edited
                // below before being copied into the frame. Byte 5 names the action: 1 power, 2
                // mode, 3 fan speed, 4 swing, 6 temp up, 7 temp down.
                cmd = device.getPayload();

                switch (view.getId()) {

                    // The rename request carries only the 4-byte id as request 181, and the header
                    // built above is dropped.
                    case R.id.btn_ac_name:
                        ByteArrayOutputStream ostream = new ByteArrayOutputStream();

                        ostream.write(ActivityMain.intToLeBytes(_id), 0, 4);

                        session.sendIoCtrlRaw(181, ostream.toByteArray(), ostream.toByteArray().length);

                        return;
                    // Byte 4 holds the power state: 1 on, 0 off.
                    case R.id.btn_power_on:
                        cmd[4] = 0x01;
                        cmd[5] = 1;
                        Log.i("SetViewRemoteAC", "btnListener_ac EBAC_POWER_ON");
                        break;
                    case R.id.btn_power_off:
                        cmd[4] = 0x00;
                        cmd[5] = 1;
                        Log.i("SetViewRemoteAC", "btnListener_ac EBAC_POWER_OFF");
                        break;
                    case R.id.btn_sway: {
                        // Swing position in byte 2 cycles 1, 2, 3, back to 1; any other value,
                        // including 0, restarts at 2.
                        if (cmd[2] == 1) {
                            cmd[2] = 2;
                        } else if (cmd[2] == 2) {
                            cmd[2] = 3;
                        } else if (cmd[2] == 3) {
                            cmd[2] = 1;
                        } else {
                            cmd[2] = 2;
                        }
                        cmd[5] = 4;
                        Log.i("SetViewRemoteAC", "btnListener_ac EBAC_AIR_DIRECT_MANUAL");
                    }
                    break;
                    case R.id.id_img_air_speed: {
                        Log.i("AC", "Air speed");
                        cmd[5] = 3;
                        // Fan speed in byte 1 cycles 1, 2, 3, 4, back to 1; any other value
                        // becomes 1.
                        if (cmd[1] == 1) {
                            cmd[1] = 2;
                        } else if (cmd[1] == 2) {
                            cmd[1] = 3;
                        } else if (cmd[1] == 3) {
                            cmd[1] = 4;
                        } else if (cmd[1] == 4) {
                            cmd[1] = 1;
                        } else
                            cmd[1] = 0x01;
                    }
                    break;
                    // Byte 6 takes the mode: 1 Auto, 2 Cool, 3 img_deh, 4 img_blast, 5 Heat.
                    case R.id.img_coldair:
                        Log.i("AC", "Mode Cool");
                        cmd[5] = 0x02;
                        cmd[6] = 2;
                        Log.i("SetViewRemoteAC", "btnListener_ac Mode Cool");
                        break;
                    case R.id.img_hotair:
                        Log.i("AC", "Mode Heat");
                        cmd[5] = 0x02;
                        cmd[6] = 5;
                        Log.i("SetViewRemoteAC", "btnListener_ac Mode Heat");
                        break;
                    case R.id.img_blast:
                        cmd[5] = 0x02;
                        cmd[6] = 4;
                        Log.i("SetViewRemoteAC", "btnListener_ac Mode Blast");
                        break;
                    case R.id.img_deh:
                        Log.i("AC", "Mode Dehumid");
                        cmd[5] = 0x02;
                        cmd[6] = 3;
                        Log.i("SetViewRemoteAC", "btnListener_ac Mode Dehumid");
                        break;
                    case R.id.img_auto:
                        cmd[5] = 0x02;
                        cmd[6] = 1;
                        Log.i("SetViewRemoteAC", "btnListener_ac Mode Auto");
                        break;
                    case R.id.id_img_temp_inc:
                        // Steps by one within 16..30. A stored 24 becomes 25 and is written to
                        // byte 0, the on-screen text and setTimeout; a stored 0 reads as 25, so it
                        // becomes 26. At 30 the branch is skipped, and the frame keeps bytes 0 and
                        // 5 as the payload had them.
                        if (temp < 30) {
                            temp++;
                            setTempView.setText(temp + "˚c");
                            Log.i("SetViewRemoteAC", "temp up, set temp to " + temp);
                            cmd[0] = (byte) temp;
                            cmd[5] = 6;
                            device.setTimeout(temp);
                        }
                        break;
                    case R.id.id_img_temp_dec:
                        // Same rule downward: a stored 16 stays put, and 17 becomes 16 with byte 5
                        // set to 7.
                        if (temp > 16) {
                            temp--;
                            setTempView.setText(temp + "˚c");
                            Log.i("AC", "temp down, set temp to " + temp);
                            cmd[0] = (byte) temp;
                            cmd[5] = 7;
                            device.setTimeout(temp);
                        }
                        break;
                }

                // The frame is 8 header bytes, payload bytes 0..6 and 5 zero bytes, 20 in all.
                outputStream.write(cmd, 0, 7);
                for (int i = 0; i < 5; i++)
                    outputStream.write(tmp, 0, 1);

                session.sendIoCtrlRaw(154, outputStream.toByteArray(), outputStream.toByteArray().length);
            } else {
                // In learned mode, the name button still sends rename request 181.
                if (view.getId() == R.id.btn_ac_name) {
                    ByteArrayOutputStream ostream = new ByteArrayOutputStream();

                    ostream.write(ActivityMain.intToLeBytes(_id), 0, 4);
                    session.sendIoCtrlRaw(181, ostream.toByteArray(), ostream.toByteArray().length);

                    return;
                }
                int buttonCode = buttonCodeFor(view.getId());
                if (buttonCode == -1) return;
                BufferRecord detected_button = null;
                // The learned button is the first entry whose length field equals the button code;
                // with no entries or no match, the click does nothing further.
                if (device.entries != null)
                    for (BufferRecord entry : device.entries) {
                        if (entry.length == buttonCode) {
                            detected_button = entry;
                            break;
                        }
                    }
                if (detected_button == null) return;
                // Type 1 entries are sent directly; any other type shows the not-trained dialog.
                if (detected_button.type == 1) {
                    final SmartButtonSender sender = new SmartButtonSender(liveView);

                    sender.sendButtonData(_id, buttonCode);
                } else {
                    AlertDialog.Builder dialog1 = new AlertDialog.Builder(context);
                    dialog1.setTitle(context.getText(R.string.txt_train_button_title));
                    dialog1.setMessage(R.string.txt_train_button_not_trained);
                    // The OK handler repeats the record and entry lookup when it runs, so it acts
                    // on the cache as it stands then and stops silently if either is gone.
                    dialog1.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog1, int which) {
                            CardRecord2 rec = null;
                            for (CardRecord2 card : session.cacheChannels) {
                                if (card.getSerial() == _id) {
                                    rec = card;
                                    break;
                                }
                            }
                            if (rec == null) return;
                            BufferRecord detected_button = null;
                            if (rec.entries != null)
                                for (BufferRecord entry : rec.entries) {
                                    if (entry.length == buttonCode) {
                                        detected_button = entry;
                                        break;
                                    }
                                }
                            if (detected_button == null) return;
                            // Selects the record in the live view before CommandSender sends the
                            // code.
                            liveView.setSelectedItem(rec);
                            CommandSender sender = new CommandSender(liveView);
                            sender.sendCommand(_id, buttonCode);
                        }
                    });
                    // Cancel is set as the positive button and does nothing; OK is the negative
                    // one.
                    dialog1.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog1, int which) {

                        }
                    });
                    AlertDialog ad = dialog1.create();
                    ad.show();
                }
            }
        }
    };

    /**
     * Always returns true, which consumes the long click so Android does not also fire the click
     * listener; any exception is printed and swallowed.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            try {
                System.out.println("long click");

                AlertDialog ad = null;

                // For views other than the name button, a training dialog appears only for mode-2
                // records that already hold an entry for this button code.
                if (view.getId() != R.id.btn_ac_name) {
                    final int _id = (Integer) view.getTag();
                    CardRecord2 device = null;
                    for (CardRecord2 dev : session.cacheChannels) {
                        if (dev.getSerial() == _id) {
                            device = dev;
                        }
                    }
                    if (device == null) return true;

                    final int buttonCode = buttonCodeFor(view.getId());
                    if (buttonCode == -1) return true;
                    // Checked after the lookup and button code, so any other mode returns without
                    // a dialog.
                    if (device.getMode() != 2) return true;
                    BufferRecord detected_button = null;
                    if (device.entries != null)
                        for (BufferRecord entry : device.entries) {
                            if (entry.length == buttonCode) {
                                detected_button = entry;
                                break;
                            }
                        }
                    else
                        return true;
                    if (detected_button == null) return true;

                    AlertDialog.Builder dialog = new AlertDialog.Builder(liveView);
                    dialog.setTitle(context.getText(R.string.txt_train_button_title));
                    dialog.setMessage(R.string.txt_train_button);
                    dialog.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CardRecord2 rec = null;
                            for (CardRecord2 card : session.cacheChannels) {
                                if (card.getSerial() == _id) {
                                    rec = card;
                                    break;
                                }
                            }
                            if (rec == null) return;
                            BufferRecord detected_button = null;
                            if (rec.entries != null)
                                for (BufferRecord entry : rec.entries) {
                                    if (entry.length == buttonCode) {
                                        detected_button = entry;
                                        break;
                                    }
                                }
                            if (detected_button == null) return;
                            liveView.setSelectedItem(rec);
                            CommandSender sender = new CommandSender(liveView);
                            sender.sendCommand(_id, buttonCode);
                        }
                    });
                    dialog.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    ad = dialog.create();
                } else {
                    // For the name button, a preset dialog whose OK sends request 180 for this
                    // record.
                    final DeviceSession c = session;
                    if (c == null) return true;

                    final int _id = (Integer) view.getTag();
                    CardRecord2 device = null;
                    for (CardRecord2 card : c.cacheChannels) {
                        if (card.getSerial() == _id) {
                            device = card;
                        }
                    }
                    if (device == null) return true;

                    // Uses the static ActivityLiveView_v3.instance as the dialog's context, not
                    // the liveView field.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(ActivityLiveView_v3.instance);
                    dialog.setTitle(context.getText(R.string.txt_ptz_preset));
                    dialog.setMessage(context.getText(R.string.txt_set_sh_preset));
                    dialog.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 12-byte request: device id followed by the flag byte
                            byte[] data = new byte[12];
                            Arrays.fill(data, (byte) 0);
                            byte[] tmp = ByteConverter.intToBytes(_id);
                            System.arraycopy(tmp, 0, data, 0, tmp.length);
                            // Byte 4 is set to 1 and all other bytes stay zero. The id goes first
                            // in whatever byte order ByteConverter.intToBytes uses, which may differ
                            // from intToLeBytes in the click handler.
                            data[4] = 1;
                            c.sendIoCtrlRaw(180, data, 12);
                        }
                    });
                    dialog.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    ad = dialog.create();
                }

                // Both branches that reach this line have set ad.
                ad.show();
            } catch (Exception ex) {
                System.out.println(ex);
            }

            return true;
        }
    };
}
