/*
 * Wires the buttons of an on-screen remote layout to a device session, and sends each tap as a key
 * code for the device whose serial is stored in the button's tag. Both listeners look that serial
 * up in client.timedChannels when the event fires and turn the view id into a key code through
 * mapButtonId. A tap on the label button sends a raw control message carrying the serial. Other
 * taps send the key code through presetSender, except that in mode 2 the code must match a stored
 * entry, and an entry of another type leads to a prompt that can start training through
 * trainingSender. A long press offers retraining for matched keys in mode 2, or, on the label
 * button, a prompt that sends a 12-byte raw control message.
 */
package app.remote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.ActivityMain;
import net.zalvelix.plus.R;

import protocol.BufferRecord;
import protocol.CardRecord2;

/**
 * Holds no state of its own beyond the constructor arguments and selectedChannel; every send goes
 * through client, presetSender or trainingSender.
 */
public class RemoteControlPanel {

    private ActivityLiveView_v3 activity;
    private net.zalvelix.plus.DeviceSession client;
    /**
     * Written by each long press and read later by that press's dialog OK handler, so the handler
     * targets whichever serial was long-pressed most recently, not necessarily the one that opened
     * the dialog.
     */
    private int selectedChannel;
    private Vibrator vibrator;
    private Context context;
    private SmartButtonSender presetSender;
    private CommandSender trainingSender;
    /**
     * Only used for the label text in the constructor; the listeners resolve the device from the
     * session by serial instead.
     */
    private CardRecord2 device;

    public RemoteControlPanel(Context context, ActivityLiveView_v3 activity, net.zalvelix.plus.DeviceSession client, View rootView, CardRecord2 device, int serial) {
        this.client=client;
        this.activity=activity;
        this.context=context;
        this.vibrator=(Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        this.device=device;
        this.presetSender=new SmartButtonSender(activity);
        this.trainingSender=new CommandSender(activity);

        ImageButton power = (ImageButton) rootView.findViewById(R.id.power);
        Button dvd_name = (Button) rootView.findViewById(R.id.btn_dvd_name);
        ImageButton dvd_home = (ImageButton) rootView.findViewById(R.id.btn_dvd_home);
        ImageButton dvd_menu = (ImageButton) rootView.findViewById(R.id.btn_dvd_menu);
        ImageButton dvd_mute = (ImageButton) rootView.findViewById(R.id.btn_dvd_mute);
        ImageButton dvd_eject = (ImageButton) rootView.findViewById(R.id.btn_dvd_eject);
        Button tv_left = (Button) rootView.findViewById(R.id.btn_tv_left);
        Button tv_right = (Button) rootView.findViewById(R.id.btn_tv_right);
        Button tv_up = (Button) rootView.findViewById(R.id.btn_tv_up);

        Button tv_down = (Button) rootView.findViewById(R.id.btn_tv_down);
        Button tv_ok = (Button) rootView.findViewById(R.id.btn_tv_ok);
        ImageButton dvd_prev = (ImageButton) rootView.findViewById(R.id.btn_dvd_prev);
        ImageButton dvd_backward = (ImageButton) rootView.findViewById(R.id.btn_dvd_backward);
        ImageButton dvd_play = (ImageButton) rootView.findViewById(R.id.btn_dvd_play);
        ImageButton dvd_forward = (ImageButton) rootView.findViewById(R.id.btn_dvd_forward);
        ImageButton dvd_next = (ImageButton) rootView.findViewById(R.id.btn_dvd_next);

        // The listener fields are assigned by their initializers before this constructor body
        // runs, so they are already non-null here.
        power.setOnClickListener(clickListener);
        power.setOnLongClickListener(longClickListener);
        dvd_home.setOnClickListener(clickListener);
        dvd_home.setOnLongClickListener(longClickListener);
        dvd_menu.setOnClickListener(clickListener);
        dvd_menu.setOnLongClickListener(longClickListener);
        dvd_mute.setOnClickListener(clickListener);
        dvd_mute.setOnLongClickListener(longClickListener);
        dvd_eject.setOnClickListener(clickListener);
        dvd_eject.setOnLongClickListener(longClickListener);
        tv_left.setOnClickListener(clickListener);
        tv_left.setOnLongClickListener(longClickListener);
        tv_right.setOnClickListener(clickListener);
        tv_right.setOnLongClickListener(longClickListener);
        tv_up.setOnClickListener(clickListener);
        tv_up.setOnLongClickListener(longClickListener);

        tv_down.setOnClickListener(clickListener);
        tv_down.setOnLongClickListener(longClickListener);
        tv_ok.setOnClickListener(clickListener);
        tv_ok.setOnLongClickListener(longClickListener);
        dvd_prev.setOnClickListener(clickListener);
        dvd_prev.setOnLongClickListener(longClickListener);
        dvd_backward.setOnClickListener(clickListener);
        dvd_backward.setOnLongClickListener(longClickListener);
        dvd_play.setOnClickListener(clickListener);
        dvd_play.setOnLongClickListener(longClickListener);
        dvd_forward.setOnClickListener(clickListener);
        dvd_forward.setOnLongClickListener(longClickListener);
        dvd_next.setOnClickListener(clickListener);
        dvd_next.setOnLongClickListener(longClickListener);

        // Each handler casts this tag straight to Integer, so every wired button must carry the
        // serial as an Integer tag or the cast fails.
        dvd_name.setTag(serial);
        power.setTag(serial);
        dvd_home.setTag(serial);
        dvd_menu.setTag(serial);
        dvd_mute.setTag(serial);
        dvd_eject.setTag(serial);
        tv_left.setTag(serial);
        tv_up.setTag(serial);
        tv_right.setTag(serial);
        tv_down.setTag(serial);
        tv_ok.setTag(serial);
        dvd_prev.setTag(serial);
        dvd_backward.setTag(serial);
        dvd_play.setTag(serial);
        dvd_forward.setTag(serial);
        dvd_next.setTag(serial);

        // The label button gets its listeners after its text is set; it is the one view
        // mapButtonId does not know and is handled separately in both listeners.
        dvd_name.setText(device.getLabel());
        dvd_name.setOnClickListener(clickListener);
        dvd_name.setOnLongClickListener(longClickListener);

    }

    private View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Integer serial = (Integer)v.getTag();
            v.playSoundEffect(SoundEffectConstants.CLICK);
            // Feedback is given before the device lookup, so a tap on an unlisted serial still
            // clicks and vibrates for 150 ms.
            vibrator.vibrate(150);

            CardRecord2 dev=null;
            BufferRecord btn_trained=null;

            // The device is looked up again in client.timedChannels on each tap instead of using the
            // device field, so taps go to whatever record the session currently holds; if that
            // serial is no longer listed, the tap does nothing after the sound and vibration.
            for (CardRecord2 c:client.timedChannels)
            {
                if (c.getSerial()==serial.intValue()) {
                    dev=c;
                    break;
                }
            }

            if (dev==null) return;

            // The label button never reaches mapButtonId; it sends message 181 whose payload is
            // the four bytes ActivityMain.intToLeBytes returns for the serial, and the write
            // assumes that array holds at least four bytes.
            if (v.getId()== R.id.btn_dvd_name)
            {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                stream.write(ActivityMain.intToLeBytes(serial.intValue()), 0, 4);
                // Each toByteArray call returns a new copy of the four written bytes, so the
                // length argument is always 4.
                client.sendIoCtrlRaw(181, stream.toByteArray(), stream.toByteArray().length);
                return;
            }
            int btn_code=mapButtonId(v.getId());
            // Views without a key code, which mapButtonId reports as -1, are ignored.
            if (btn_code==-1) return;

            // In mode 2 a key is sent only if an entry's length field equals the key code. For
            // example, play maps to 8: an entry of type 1 with length 8 sends code 8 through
            // presetSender, an entry of another type opens the training prompt, and no matching
            // entry does nothing. Devices in other modes send the code directly.
            if (dev.getMode()==2) {
                if (dev.entries==null) return;
                for (BufferRecord r : dev.entries) {
                    if (r.length == btn_code) {
                        btn_trained = r;
                        break;
                    }
                }
                if (btn_trained == null) return;
                if (btn_trained.type == 1) {
                    presetSender.sendButtonData(serial, btn_code);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getText(R.string.txt_train_button_title));
                    builder.setMessage(R.string.txt_train_button_not_trained);
                    // The OK label sits on the negative slot and Cancel on the positive one; the
                    // training action is tied to the OK label.
                    builder.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The device and entry are looked up again because the session's list
                            // may have changed while the dialog was open; if either is gone,
                            // pressing OK does nothing.
                            CardRecord2 dev=null;
                            BufferRecord btn_trained=null;
                            for (CardRecord2 c:client.timedChannels)
                            {
                                if (c.getSerial()==serial.intValue()) {
                                    dev=c;
                                    break;
                                }
                            }
                            if (dev==null) return;
                            if (dev.entries==null) return;
                            for (BufferRecord r : dev.entries) {
                                if (r.length == btn_code) {
                                    btn_trained = r;
                                    break;
                                }
                            }
                            if (btn_trained == null) return;

                            // The device is made the activity's selected item before the training
                            // command is sent for the serial and key code captured from the tap.
                            activity.setSelectedItem(dev);
                            trainingSender.sendCommand(serial, btn_code);
                        }
                    });
                    builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            } else presetSender.sendButtonData(serial, btn_code);
        }
    };
    private View.OnLongClickListener longClickListener=new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Any exception thrown while building a prompt is printed and swallowed, and the long
            // press is still reported as handled.
            try {
                System.out.println("long click");
                // Without a session there is nothing to look up, so the press is consumed with no
                // action.
                if (client == null) {
                    return true;
                }

                if (v.getId()!= R.id.btn_dvd_name) {
                    selectedChannel = (Integer) v.getTag();
                    CardRecord2 dev = null;

                    for (CardRecord2 c : client.timedChannels) {
                        // This loop has no break, so if several records share the serial, the last
                        // one wins, whereas the tap handler takes the first.
                        if (c.getSerial() == selectedChannel) dev = c;
                    }
                    if (dev == null) return true;
                    BufferRecord btn_trained = null;
                    int btn_code = mapButtonId(v.getId());
                    // Unknown views are consumed without a prompt, just like unmatched devices.
                    if (btn_code == -1) return true;
                    if (dev.getMode() == 2) {
                        if (dev.entries == null) return true;
                        for (BufferRecord r : dev.entries) {
                            if (r.length == btn_code) {
                                btn_trained = r;
                                break;
                            }
                        }
                        // Only keys that already have a matching entry on a mode-2 device get the
                        // retraining prompt; unmatched keys and devices in other modes do nothing
                        // on long press.
                        if (btn_trained != null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(context.getText(R.string.txt_train_button_title));
                        builder.setMessage(R.string.txt_train_button);

                        builder.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Reads selectedChannel at the time OK is pressed, not the serial
                                // captured when the dialog opened.
                                CardRecord2 dev = null;
                                BufferRecord btn_trained = null;
                                for (CardRecord2 c : client.timedChannels) {
                                    if (c.getSerial() == selectedChannel) {
                                        dev = c;
                                        break;
                                    }
                                }
                                if (dev == null) return;
                                if (dev.entries == null) return;
                                for (BufferRecord r : dev.entries) {
                                    if (r.length == btn_code) {
                                        btn_trained = r;
                                        break;
                                    }
                                }
                                if (btn_trained == null) return;

                                activity.setSelectedItem(dev);
                                trainingSender.sendCommand(selectedChannel, btn_code);
                            }
                        });
                            builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                } else {
                    CardRecord2 dev = null;
                   selectedChannel = (Integer) v.getTag();

                    for (CardRecord2 c : client.timedChannels) {
                        if (c.getSerial() == selectedChannel) dev = c;
                    }
                    if (dev == null) return true;
                    // This builder uses the static ActivityLiveView_v3.instance rather than
                    // context, so that field must hold a live activity for the dialog to show.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityLiveView_v3.instance);
                    builder.setTitle(context.getText(R.string.txt_ptz_preset));
                    builder.setMessage(context.getText(R.string.txt_set_sh_preset));
                    builder.setNegativeButton(context.getText(R.string.btn_ok),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 12-byte payload: device id bytes, then a flag byte at offset 4
                            byte[] payload = new byte[12];
                            Arrays.fill(payload, (byte) 0);
                            // The converted id is copied to the start of the buffer, and the flag
                            // is written after the copy, so it overrides byte 4 if the id is
                            // longer than four bytes; an id longer than 12 bytes would not fit the
                            // buffer.
                            byte[] device_id = net.zalvelix.plus.ByteConverter.intToBytes(selectedChannel);
                            System.arraycopy(device_id, 0, payload, 0, device_id.length);
                            payload[4] = 1;
                            // Sends message 180 with the whole 12-byte buffer. The remaining bytes
                            // stay zero from the fill above.
                            client.sendIoCtrlRaw(180, payload,payload.length);
                        }
                    });
                    builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            } catch (Exception e) {
                System.out.println(e);
            }
            // Returning true marks the long press as consumed, so Android does not also deliver a
            // click for the same press.
            return true;
        }
    };
    // Maps a button view id to the remote key code it sends; -1 for unknown views
    private int mapButtonId(int viewId) {
        // Each key of the remote layout maps to a fixed code. For example, the power button
        // returns 5 and the OK key returns 2; the label button and any other view fall to the
        // default and return -1, which both listeners treat as no action.
        switch (viewId) {
            case R.id.power:
                return 5;
            case R.id.btn_dvd_home:
                return 29;
            case R.id.btn_dvd_menu:
                return 17;
            case R.id.btn_dvd_mute:
                return 6;
            case R.id.btn_dvd_eject:
                return 16;
            case R.id.btn_tv_left:
                return 0;
            case R.id.btn_tv_right:
                return 4;
            case R.id.btn_tv_up:
                return 1;
            case R.id.btn_tv_down:
                return 3;
            case R.id.btn_tv_ok:
                return 2;
            case R.id.btn_dvd_prev:
                return 10;
            case R.id.btn_dvd_backward:
                return 7;
            case R.id.btn_dvd_play:
                return 8;
            case R.id.btn_dvd_forward:
                return 9;
            case R.id.btn_dvd_next:
                return 12;
            default:
                return -1;
        }
    }
}
