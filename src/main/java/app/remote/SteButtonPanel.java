/*
 * Wires a set of buttons for one device to commands sent through a DeviceSession. Every button is
 * tagged with the device id. A click gives sound and vibration feedback, then looks the device up
 * again in busyChannels. The name button sends command 181 with the id. Other buttons map their
 * view id to a channel code. For mode 2 devices, the button must match a BufferRecord entry: a
 * trained entry sends through SmartButtonSender, and an untrained one offers training through
 * CommandSender. Long clicks on the name button offer command 180, and on other buttons offer to
 * retrain. The long-click paths share the selectedDeviceId field with their dialog callbacks.
 */
package app.remote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.ActivityMain;
import net.zalvelix.plus.ByteConverter;
import net.zalvelix.plus.DeviceSession;
import net.zalvelix.plus.R;

import protocol.BufferRecord;
import protocol.CardRecord2;

public class SteButtonPanel {
    private ActivityLiveView_v3 liveView;
    private DeviceSession controller;
    private Context context;
    private Vibrator vibrator;
    private CardRecord2 device;
    /**
     * Written by each long click and read later by the dialog callbacks, so they act on the id of
     * the last long-pressed button.
     */
    private int selectedDeviceId;
    /**
     * Used for training: sends the channel after the device has been made the selected item.
     */
    private CommandSender effectSender;
    /**
     * Used for direct presses: sends the button data for an already usable channel.
     */
    private SmartButtonSender commandSender;
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int vId = v.getId();

            // The tag is the Integer id set in the constructor; it is unboxed here, so every
            // button wired to this listener must carry one.
            int deviceId = (int) v.getTag();
            v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
            // Vibrates for 150 milliseconds as press feedback, before the device is known to
            // exist.
            vibrator.vibrate(150);

            CardRecord2 device = null;

            // The device is looked up on each press instead of reusing the constructor's record;
            // if it is no longer in busyChannels, the press ends here.
            for (CardRecord2 dEntry : controller.busyChannels) {
                if (dEntry.getSerial() == deviceId) {
                    device = dEntry;
                    break;
                }
            }

            if (device == null) return;

            // The name button needs no channel: it sends command 181 with only the 4-byte
            // little-endian id.
            if (vId == R.id.btn_ste_name) {
                ByteArrayOutputStream clientData = new ByteArrayOutputStream();
                clientData.write(ActivityMain.intToLeBytes(deviceId), 0, 4);
                controller.sendIoCtrlRaw(181, clientData.toByteArray(), clientData.toByteArray().length);
                return;
            }

            // A view id not known to getButtonChannel ends the press with nothing sent.
            final int buttonId = getButtonChannel(v.getId());

            if (buttonId == -1) {
                return;
            }

            // Mode 2 devices keep a list of trainable buttons
            if (device.getMode() == 2) {
                // A mode 2 device with no entries list ignores the press.
                List<BufferRecord> entries = device.entries;
                BufferRecord target = null;

                if (entries == null) {
                    return;
                }

                for (BufferRecord bEntry : entries) {
                    // BufferRecord.length holds the channel code that is compared here. A mode 2
                    // button with no matching entry is silently ignored.
                    if (bEntry.length == buttonId) {
                        target = bEntry;
                        break;
                    }
                }

                if (target == null) {
                    return;
                }

                // Type 1: the button is already trained
                if (target.type == 1) {
                    commandSender.sendButtonData(deviceId, buttonId);
                } else {
                    // The button exists but is not trained yet, so a dialog asks before training
                    // starts.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setTitle(context.getText(R.string.txt_train_button_title));
                    builder.setMessage(R.string.txt_train_button_not_trained);

                    // The OK label sits on the negative button, so the training send runs from
                    // this callback.
                    builder.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            BufferRecord target2 = null;
                            CardRecord2 device = null;

                            // The device and entry are looked up again when the dialog is
                            // answered, so one removed while it was open ends the callback without
                            // sending.
                            for (CardRecord2 dEntry : controller.busyChannels) {
                                if (dEntry.getSerial() == deviceId) {
                                    device = dEntry;
                                    break;
                                }
                            }

                            if (device == null) return;

                            List<BufferRecord> entries = device.entries;

                            if (entries == null) {
                                return;
                            }

                            for (BufferRecord bEntry : entries) {
                                if (bEntry.length == buttonId) {
                                    target2 = bEntry;
                                    break;
                                }
                            }

                            if (target2 == null) {
                                return;
                            }

                            // The device is made the selected item before the training command is
                            // sent.
                            liveView.setSelectedItem(device);
                            effectSender.sendCommand(deviceId, buttonId);
                        }
                    });

                    // The button labelled Cancel only closes the dialog.
                    builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    builder.create().show();
                }
            } else {
                // Devices in any mode other than 2 send every mapped button directly, with no
                // entry check.
                commandSender.sendButtonData(deviceId, buttonId);
            }
        }
    };
    /**
     * Long presses on the name button offer command 180; on other buttons they offer retraining
     * for mode 2 devices. Every path returns true, which consumes the event so the click listener
     * does not also fire.
     */
    private View.OnLongClickListener buttonLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            try {
                System.out.println("long click");
                if (controller == null) {
                    return true;
                }
                int vId = v.getId();
                CardRecord2 device = null;

                if (vId == R.id.btn_ste_name) {
                    selectedDeviceId = (int) v.getTag();
                    // This loop has no break, so if several entries share the serial the last one
                    // is kept.
                    for (CardRecord2 dEntry : controller.busyChannels) {
                        if (dEntry.getSerial() == selectedDeviceId) {
                            device = dEntry;
                        }
                    }
                    if (device == null) {
                        return true;
                    }
                    // This dialog is built on the static activity instance, while the others use
                    // context.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityLiveView_v3.instance);

                    builder.setTitle(context.getText(R.string.txt_ptz_preset));
                    builder.setMessage(context.getText(R.string.txt_set_sh_preset));

                    builder.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            byte[] wirePayload;
                            // The payload is 12 bytes: the converted id is copied from offset 0
                            // and the byte at index 4 is set to 1. All other bytes stay zero.
                            wirePayload = new byte[12];
                            Arrays.fill(wirePayload, (byte) 0);

                            byte[] buddy = ByteConverter.intToBytes(selectedDeviceId);

                            System.arraycopy(buddy, 0, wirePayload, 0, buddy.length);

                            wirePayload[4] = 1;

                            // Sent only when the user confirms with the OK label on the negative
                            // button.
                            controller.sendIoCtrlRaw(180, wirePayload, wirePayload.length);
                        }
                    });

                    builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    builder.create().show();

                    return true;
                }

                selectedDeviceId = (int) v.getTag();

                for (CardRecord2 dEntry : controller.busyChannels) {
                    if (dEntry.getSerial() == selectedDeviceId) {
                        device = dEntry;
                    }
                }

                if (device == null) {
                    return true;
                }

                final int channel = getButtonChannel(v.getId());

                if (channel == -1) {
                    return true;
                }

                // Retraining applies only to mode 2 devices with a matching entry; any other case
                // just consumes the long press.
                if (device.getMode() != 2) {
                    return true;
                }

                List<BufferRecord> entries = device.entries;
                BufferRecord target = null;

                if (entries == null) {
                    return true;
                }

                for (BufferRecord bEntry : entries) {
                    if (bEntry.length == channel) {
                        target = bEntry;
                        break;
                    }
                }

                if (target == null) {
                    return true;
                }

                // Unlike a short click, this dialog is shown whatever the entry's type, so a
                // trained button can be retrained.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setTitle(context.getText(R.string.txt_train_button_title));
                builder.setMessage(R.string.txt_train_button);

                builder.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses selectedDeviceId and the captured channel at answer time, and
                        // repeats the lookups so a vanished device or entry sends nothing.
                        CardRecord2 device = null;

                        for (CardRecord2 dEntry : controller.busyChannels) {
                            if (dEntry.getSerial() == selectedDeviceId) {
                                device = dEntry;
                                break;
                            }
                        }

                        if (device == null) return;

                        List<BufferRecord> entries = device.entries;
                        BufferRecord target = null;

                        if (entries == null) {
                            return;
                        }

                        for (BufferRecord bEntry : entries) {
                            if (bEntry.length == channel) {
                                target = bEntry;
                                break;
                            }
                        }

                        if (target == null) {
                            return;
                        }

                        liveView.setSelectedItem(device);
                        effectSender.sendCommand(selectedDeviceId, channel);
                    }
                });

                builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                builder.create().show();
            } catch (Exception e) {
                System.out.println(e);
            }

            return true;
        }
    };

    /**
     * The device record is used only to label the name button; clicks resolve their device from
     * busyChannels by the id tag.
     */
    public SteButtonPanel(Context context, ActivityLiveView_v3 activity, DeviceSession session, View parent, CardRecord2 device, int deviceId) {
        this.controller = session;
        this.liveView = activity;
        this.context = context;

        // The vibrator service is fetched once and used by every click.
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        this.device = device;

        commandSender = new SmartButtonSender(activity);
        effectSender = new CommandSender(activity);

        ImageButton btnPower = (ImageButton) parent.findViewById(R.id.btn_power);
        Button btnName = (Button) parent.findViewById(R.id.btn_ste_name);
        ImageButton btnEffect = (ImageButton) parent.findViewById(R.id.img_ste_effect);
        ImageButton btnSurround = (ImageButton) parent.findViewById(R.id.img_ste_surround);
        ImageButton btnMute = (ImageButton) parent.findViewById(R.id.img_ste_mute);
        ImageButton btnPlay = (ImageButton) parent.findViewById(R.id.img_ste_play);
        ImageButton btnPrevious = (ImageButton) parent.findViewById(R.id.img_ste_prev);
        ImageButton btnNext = (ImageButton) parent.findViewById(R.id.img_ste_next);
        ImageButton btnVolInc = (ImageButton) parent.findViewById(R.id.img_ste_vol_inc);
        ImageButton btnVolDec = (ImageButton) parent.findViewById(R.id.img_ste_vol_dec);

        ImageButton btnBassInc = (ImageButton) parent.findViewById(R.id.img_ste_bass_inc);
        ImageButton btnBassDec = (ImageButton) parent.findViewById(R.id.img_ste_bass_dec);

        ImageButton btnSte1 = (ImageButton) parent.findViewById(R.id.img_ste_1);
        ImageButton btnSte2 = (ImageButton) parent.findViewById(R.id.img_ste_2);
        ImageButton btnSte3 = (ImageButton) parent.findViewById(R.id.img_ste_3);

        // Power gets only a click listener, so it has no long-press retraining.
        btnPower.setOnClickListener(buttonClickListener);

        btnEffect.setOnClickListener(buttonClickListener);
        btnEffect.setOnLongClickListener(buttonLongClickListener);

        btnSurround.setOnClickListener(buttonClickListener);
        btnSurround.setOnLongClickListener(buttonLongClickListener);

        btnMute.setOnClickListener(buttonClickListener);
        btnMute.setOnLongClickListener(buttonLongClickListener);

        btnPlay.setOnClickListener(buttonClickListener);
        btnPlay.setOnLongClickListener(buttonLongClickListener);

        btnPrevious.setOnClickListener(buttonClickListener);
        btnPrevious.setOnLongClickListener(buttonLongClickListener);

        btnNext.setOnClickListener(buttonClickListener);
        btnNext.setOnLongClickListener(buttonLongClickListener);

        btnVolInc.setOnClickListener(buttonClickListener);
        btnVolInc.setOnLongClickListener(buttonLongClickListener);

        btnVolDec.setOnClickListener(buttonClickListener);
        btnVolDec.setOnLongClickListener(buttonLongClickListener);

        btnBassInc.setOnClickListener(buttonClickListener);
        btnBassInc.setOnLongClickListener(buttonLongClickListener);

        btnBassDec.setOnClickListener(buttonClickListener);
        btnBassDec.setOnLongClickListener(buttonLongClickListener);

        btnSte1.setOnClickListener(buttonClickListener);
        btnSte1.setOnLongClickListener(buttonLongClickListener);

        btnSte2.setOnClickListener(buttonClickListener);
        btnSte2.setOnLongClickListener(buttonLongClickListener);

        btnSte3.setOnClickListener(buttonClickListener);
        btnSte3.setOnLongClickListener(buttonLongClickListener);

        // Every wired button, including power and name, gets the same id tag, which both listeners
        // unbox.
        btnName.setTag(deviceId);
        btnPower.setTag(deviceId);
        btnEffect.setTag(deviceId);
        btnSurround.setTag(deviceId);
        btnMute.setTag(deviceId);
        btnPlay.setTag(deviceId);
        btnPrevious.setTag(deviceId);
        btnNext.setTag(deviceId);
        btnVolInc.setTag(deviceId);
        btnVolDec.setTag(deviceId);

        btnBassInc.setTag(deviceId);
        btnBassDec.setTag(deviceId);

        btnSte1.setTag(deviceId);
        btnSte2.setTag(deviceId);
        btnSte3.setTag(deviceId);

        btnName.setText(device.getLabel());

        btnName.setOnClickListener(buttonClickListener);
        btnName.setOnLongClickListener(buttonLongClickListener);
    }

    // Maps a button view id to its channel code, -1 if unknown
    private int getButtonChannel(int viewId) {
        int buttonId;

        // The codes are not in view order. For example, img_ste_prev maps to 0x10 and
        // img_ste_surround to 0x0f, while the three numbered buttons take 0x0c to 0x0e.
        switch (viewId) {
            case R.id.btn_power:
                buttonId = 0x0;
                break;

            case R.id.img_ste_effect:
                buttonId = 0x1;
                break;

            case R.id.img_ste_mute:
                buttonId = 0x2;
                break;

            case R.id.img_ste_vol_inc:
                buttonId = 0x3;
                break;

            case R.id.img_ste_vol_dec:
                buttonId = 0x4;
                break;

            case R.id.img_ste_bass_inc:
                buttonId = 0x5;
                break;

            case R.id.img_ste_bass_dec:
                buttonId = 0x6;
                break;

            case R.id.img_ste_play:
                buttonId = 0x7;
                break;

            case R.id.img_ste_prev:
                buttonId = 0x10;
                break;

            case R.id.img_ste_next:
                buttonId = 0x11;
                break;

            case R.id.img_ste_surround:
                buttonId = 0x0f;
                break;

            case R.id.img_ste_1:
                buttonId = 0x0c;
                break;

            case R.id.img_ste_2:
                buttonId = 0x0d;
                break;

            case R.id.img_ste_3:
                buttonId = 0x0e;
                break;

            default:
                // -1 tells both listeners to stop without sending; the name button lands here, but
                // both listeners handle it before calling this method.
                buttonId = -1;
                break;
        }

        return buttonId;
    }

}
