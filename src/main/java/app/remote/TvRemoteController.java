/*
 * Wires a TV remote-control layout to a device session. The constructor finds each key view, gives
 * all of them the same click and long-click listeners, and tags every one with the index passed
 * in. A tap looks up the CardRecord2 in session.retryChannels whose serial equals that tag and
 * maps the view id to a key code through keyCodeForButton. It then either sends the key through
 * the SmartButtonSender or, for a mode 2 entry not of type 1, asks before sending through the
 * CommandSender. A long press offers that confirmed send, or for the name button a raw 12-byte
 * control message, while a tap on the name button sends the tag itself as a raw message.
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
import net.zalvelix.plus.ByteConverter;
import net.zalvelix.plus.DeviceSession;
import net.zalvelix.plus.R;

import protocol.BufferRecord;
import protocol.CardRecord2;

/**
 * Keeps no per-press state except selectedDeviceId; each press searches session.retryChannels
 * afresh, so records added or changed after construction are seen by later presses.
 */
public class TvRemoteController {

    /**
     * Its retryChannels list is searched on every press, and its sendIoCtrlRaw carries the name
     * button's raw messages. Long presses do nothing while it is null; taps do not check it.
     */
    private DeviceSession session;
    /**
     * Builds the tap dialogs and supplies every dialog string; the name button's long-press dialog
     * is built on ActivityLiveView_v3.instance instead.
     */
    private Context context;
    /**
     * Receives setSelectedItem with the matched record just before a confirmed training send.
     */
    private ActivityLiveView_v3 activity;

    /**
     * Gives a 150 ms buzz on every tap; long presses do not vibrate.
     */
    private Vibrator vibrator;

    /**
     * Sends keys on a tap: always in modes other than 2, and in mode 2 only for a trained entry of
     * type 1.
     */
    private SmartButtonSender commandSender;
    /**
     * Sends keys only after the user confirms one of the training dialogs.
     */
    private CommandSender trainingSender;

    /**
     * Written by each long press from the view's tag and read again when its dialog's OK is
     * pressed, so a second long press before that OK changes which serial the first dialog acts
     * on.
     */
    private int selectedDeviceId;

    /**
     * Its label becomes the name button's text; presses never read it and go by the tag instead.
     */
    private CardRecord2 device;

    /**
     * SMART_BUTTON_INDEX is stored as each button's tag. It is what both listeners unbox and match
     * against CardRecord2.getSerial(), so it must equal the serial of an entry in
     * session.retryChannels or every press does nothing.
     */
    public TvRemoteController(Context context, final ActivityLiveView_v3 activity, final DeviceSession session, View view, CardRecord2 device, final int SMART_BUTTON_INDEX) {
        this.session = session;
        this.activity = activity;
        this.context = context;
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        this.device = device;

        // Both senders exist before any listener is attached below, so no press can reach a null
        // sender.
        commandSender = new SmartButtonSender(activity);
        trainingSender = new CommandSender(activity);

        ImageButton power;
        Button tv_name;
        Button tv_ch_inc;
        Button tv_ch_dec;
        Button tv_vol_inc;
        Button tv_vol_dec;
        Button tv_left;
        Button tv_right;
        Button tv_up;
        Button tv_down;
        Button tv_ok;
        ImageButton tv_av;
        ImageButton tv_menu;
        ImageButton tv_home;
        ImageButton tv_mute;
        ImageButton tv_back;

        ImageButton tv_1;
        ImageButton tv_2;
        ImageButton tv_3;
        ImageButton tv_4;
        ImageButton tv_5;
        ImageButton tv_6;
        ImageButton tv_7;
        ImageButton tv_8;
        ImageButton tv_9;
        ImageButton tv_0;
        ImageButton tv_backspace;
        ImageButton tv_change;

        // Each id must exist in the view's layout; a missing one leaves a null that the listener
        // calls below would throw on.
        power = (ImageButton) view.findViewById(R.id.power);
        tv_name = (Button) view.findViewById(R.id.btn_tv_name);
        tv_ch_inc = (Button) view.findViewById(R.id.btn_tv_ch_inc);
        tv_ch_dec = (Button) view.findViewById(R.id.btn_tv_ch_dec);
        tv_vol_inc = (Button) view.findViewById(R.id.btn_tv_vol_inc);
        tv_vol_dec = (Button) view.findViewById(R.id.btn_tv_vol_dec);

        tv_left = (Button) view.findViewById(R.id.btn_tv_left);
        tv_right = (Button) view.findViewById(R.id.btn_tv_right);
        tv_up = (Button) view.findViewById(R.id.btn_tv_up);
        tv_down = (Button) view.findViewById(R.id.btn_tv_down);
        tv_ok = (Button) view.findViewById(R.id.btn_tv_ok);

        tv_av = (ImageButton) view.findViewById(R.id.btn_tv_av);
        tv_menu = (ImageButton) view.findViewById(R.id.btn_tv_menu);
        tv_home = (ImageButton) view.findViewById(R.id.btn_tv_home);
        tv_mute = (ImageButton) view.findViewById(R.id.btn_tv_mute);
        tv_back = (ImageButton) view.findViewById(R.id.btn_tv_back);
        tv_1 = (ImageButton) view.findViewById(R.id.btn_tv_1);

        tv_2 = (ImageButton) view.findViewById(R.id.btn_tv_2);
        tv_3 = (ImageButton) view.findViewById(R.id.btn_tv_3);
        tv_4 = (ImageButton) view.findViewById(R.id.btn_tv_4);
        tv_5 = (ImageButton) view.findViewById(R.id.btn_tv_5);
        tv_6 = (ImageButton) view.findViewById(R.id.btn_tv_6);

        tv_7 = (ImageButton) view.findViewById(R.id.btn_tv_7);
        tv_8 = (ImageButton) view.findViewById(R.id.btn_tv_8);
        tv_9 = (ImageButton) view.findViewById(R.id.btn_tv_9);
        tv_0 = (ImageButton) view.findViewById(R.id.btn_tv_0);
        tv_backspace = (ImageButton) view.findViewById(R.id.btn_tv_backspace);

        tv_change = (ImageButton) view.findViewById(R.id.btn_tv_change);


        // clickListener and longClickListener are field initializers, so they are already assigned
        // when the constructor body runs.
        power.setOnClickListener(clickListener);
        power.setOnLongClickListener(longClickListener);

        tv_ch_inc.setOnClickListener(clickListener);
        tv_ch_inc.setOnLongClickListener(longClickListener);

        tv_ch_dec.setOnClickListener(clickListener);
        tv_ch_dec.setOnLongClickListener(longClickListener);

        tv_vol_inc.setOnClickListener(clickListener);
        tv_vol_inc.setOnLongClickListener(longClickListener);

        tv_vol_dec.setOnClickListener(clickListener);
        tv_vol_dec.setOnLongClickListener(longClickListener);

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

        tv_av.setOnClickListener(clickListener);
        tv_av.setOnLongClickListener(longClickListener);

        tv_menu.setOnClickListener(clickListener);
        tv_menu.setOnLongClickListener(longClickListener);

        tv_home.setOnClickListener(clickListener);
        tv_home.setOnLongClickListener(longClickListener);

        tv_back.setOnClickListener(clickListener);
        tv_back.setOnLongClickListener(longClickListener);

        tv_mute.setOnClickListener(clickListener);
        tv_mute.setOnLongClickListener(longClickListener);

        tv_1.setOnClickListener(clickListener);
        tv_1.setOnLongClickListener(longClickListener);

        tv_2.setOnClickListener(clickListener);
        tv_2.setOnLongClickListener(longClickListener);

        tv_3.setOnClickListener(clickListener);
        tv_3.setOnLongClickListener(longClickListener);

        tv_4.setOnClickListener(clickListener);
        tv_4.setOnLongClickListener(longClickListener);

        tv_5.setOnClickListener(clickListener);
        tv_5.setOnLongClickListener(longClickListener);

        tv_6.setOnClickListener(clickListener);
        tv_6.setOnLongClickListener(longClickListener);

        tv_7.setOnClickListener(clickListener);
        tv_7.setOnLongClickListener(longClickListener);

        tv_8.setOnClickListener(clickListener);
        tv_8.setOnLongClickListener(longClickListener);

        tv_9.setOnClickListener(clickListener);
        tv_9.setOnLongClickListener(longClickListener);

        tv_0.setOnClickListener(clickListener);
        tv_0.setOnLongClickListener(longClickListener);

        tv_backspace.setOnClickListener(clickListener);
        tv_backspace.setOnLongClickListener(longClickListener);

        tv_change.setOnClickListener(clickListener);
        tv_change.setOnLongClickListener(longClickListener);

        // Every key carries the same tag, so all of them address one record; which key was pressed
        // is told apart by view id in keyCodeForButton instead.
        tv_name.setTag(SMART_BUTTON_INDEX);
        power.setTag(SMART_BUTTON_INDEX);
        tv_ch_inc.setTag(SMART_BUTTON_INDEX);
        tv_ch_dec.setTag(SMART_BUTTON_INDEX);
        tv_vol_inc.setTag(SMART_BUTTON_INDEX);
        tv_vol_dec.setTag(SMART_BUTTON_INDEX);
        tv_left.setTag(SMART_BUTTON_INDEX);
        tv_up.setTag(SMART_BUTTON_INDEX);
        tv_right.setTag(SMART_BUTTON_INDEX);
        tv_down.setTag(SMART_BUTTON_INDEX);
        tv_ok.setTag(SMART_BUTTON_INDEX);
        tv_av.setTag(SMART_BUTTON_INDEX);
        tv_menu.setTag(SMART_BUTTON_INDEX);
        tv_home.setTag(SMART_BUTTON_INDEX);
        tv_back.setTag(SMART_BUTTON_INDEX);
        tv_mute.setTag(SMART_BUTTON_INDEX);
        tv_1.setTag(SMART_BUTTON_INDEX);
        tv_2.setTag(SMART_BUTTON_INDEX);
        tv_3.setTag(SMART_BUTTON_INDEX);
        tv_4.setTag(SMART_BUTTON_INDEX);
        tv_5.setTag(SMART_BUTTON_INDEX);
        tv_6.setTag(SMART_BUTTON_INDEX);
        tv_7.setTag(SMART_BUTTON_INDEX);
        tv_8.setTag(SMART_BUTTON_INDEX);
        tv_9.setTag(SMART_BUTTON_INDEX);
        tv_0.setTag(SMART_BUTTON_INDEX);
        tv_backspace.setTag(SMART_BUTTON_INDEX);
        tv_change.setTag(SMART_BUTTON_INDEX);
        // The name button gets its listeners last, but tag and listeners are all in place before
        // the constructor returns, so no press can see a missing tag.
        tv_name.setText(device.getLabel());
        tv_name.setOnClickListener(clickListener);
        tv_name.setOnLongClickListener(longClickListener);


    }

    /**
     * Plays the click sound and vibrates before any check, so taps that end up sending nothing
     * still give feedback.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Integer smartButtonIndexInteger = (Integer) v.getTag();
            v.playSoundEffect(SoundEffectConstants.CLICK);
            vibrator.vibrate(150);


            CardRecord2 buttonInfo = null;

            // Takes the first record whose serial matches; the long-press path takes the last, so
            // the two agree only when serials in retryChannels are unique.
            for(CardRecord2 button : session.retryChannels) {
                if(button.getSerial() == smartButtonIndexInteger) {
                    buttonInfo = button;
                    break;
                }
            }

            if(buttonInfo == null) {
                return;
            }

            // Handled before the key-code lookup, because keyCodeForButton has no case for the
            // name button and would return -1.
            if (v.getId() == R.id.btn_tv_name) {

                ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
                // Writes exactly the first four bytes of intToLeBytes' result, so that array must
                // hold at least four bytes or write throws IndexOutOfBoundsException.
                dataStream.write(ActivityMain.intToLeBytes(smartButtonIndexInteger), 0, 4);

                // Message 181 carries only those four bytes as payload; the tap ends here whatever
                // the record's mode.
                session.sendIoCtrlRaw(181, dataStream.toByteArray(), dataStream.toByteArray().length);
                return;
            }

            // Example: R.id.btn_tv_ok maps to 20, which is then compared with each entry's length
            // field below.
            int buttonType = keyCodeForButton(v.getId());
            if(buttonType == -1) {
                return;
            }

            // Only mode 2 consults the record's entries; any other mode sends the key code
            // straight through commandSender in the else branch.
            if(buttonInfo.getMode() == 2) {

                if(buttonInfo.entries == null) {
                    return;
                }
                boolean ifTrained = false;
                BufferRecord trainedEntry = null;
                // An entry counts as trained for this key when its length field equals the key
                // code; the first such entry decides the type.
                for(BufferRecord trainedButton : buttonInfo.entries) {
                    if(trainedButton.length == buttonType) {
                        ifTrained = true;
                        trainedEntry = trainedButton;
                        break;
                    }
                }

                // A key with no matching entry sends nothing and shows no dialog.
                if(!ifTrained) {
                    return;
                }


                // Type 1 sends at once; every other type asks first and, on OK, sends through
                // trainingSender instead.
                if(trainedEntry.type == 1) {
                    commandSender.sendButtonData(smartButtonIndexInteger, buttonType);
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getText(R.string.txt_train_button_title));

                    builder.setMessage(R.string.txt_train_button_not_trained);

                    // Copied into finals for the dialog callback, which runs later and may see a
                    // changed retryChannels.
                    final int finalSmartButtonIndex = smartButtonIndexInteger;
                    final int finalCommand = buttonType;
                    // The OK text sits on the negative button and Cancel on the positive one; only
                    // OK acts.
                    builder.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {


                            // The lookup and trained check are repeated at OK time because the
                            // record found above may have left retryChannels or lost its entry
                            // while the dialog was open.
                            CardRecord2 buttonInfo = null;

                            for(CardRecord2 button : session.retryChannels) {
                                if(button.getSerial() == finalSmartButtonIndex) {
                                    buttonInfo = button;
                                    break;
                                }
                            }

                            if(buttonInfo == null) {
                                return;
                            }

                            if(buttonInfo.entries == null) {
                                return;
                            }
                            boolean ifTrained = false;
                            for(BufferRecord trainedButton : buttonInfo.entries) {
                                if(trainedButton.length == finalCommand) {
                                    ifTrained = true;
                                    break;
                                }
                            }

                            if(!ifTrained) {
                                return;
                            }

                            // The activity learns which record is in use before the command goes
                            // out.
                            activity.setSelectedItem(buttonInfo);

                            trainingSender.sendCommand(finalSmartButtonIndex, finalCommand);
                        }
                    });
                    // Cancel only closes the dialog.
                    builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
            else {
                commandSender.sendButtonData(smartButtonIndexInteger, buttonType);
            }
        }
    };

    /**
     * Always returns true, so a long press is consumed and the tap handler does not also run for
     * it; any exception is printed and swallowed.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            try {
                AlertDialog alert;
                System.out.println("long click");
                // Without a session there is no record list to search, so the press is consumed
                // with no effect.
                if(session == null) {
                    return true;
                }


                // The name button opens its own dialog and returns, so it never reaches the
                // key-code path below.
                if(v.getId() == R.id.btn_tv_name) {
                    selectedDeviceId = (Integer) v.getTag();
                    CardRecord2 buttonInfo = null;

                    // the last device with a matching serial wins
                    for(CardRecord2 button : session.retryChannels) {
                        if(button.getSerial() == selectedDeviceId) {
                            buttonInfo = button;
                        }
                    }
                    if(buttonInfo == null) {
                        return true;
                    }


                    // Built on the static ActivityLiveView_v3.instance rather than context, so
                    // that field must be set when the name button is long-pressed.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityLiveView_v3.instance);
                    builder.setTitle(context.getText(R.string.txt_ptz_preset));
                    builder.setMessage(context.getText(R.string.txt_set_sh_preset));
                    builder.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Payload layout: the converted id from offset 0, byte 4 set to 0x01,
                            // the rest zero, 12 bytes in all.
                            byte[] buffer = new byte[12];
                            Arrays.fill(buffer, (byte)0);


                            // Reads selectedDeviceId at OK time, not the value from this long
                            // press; intToBytes' result must fit in 12 bytes or arraycopy throws.
                            byte[] buf = ByteConverter.intToBytes(selectedDeviceId);
                            System.arraycopy(buf, 0, buffer, 0, buf.length);

                            // Set after the copy, so byte 4 holds 0x01 even if the converted id
                            // spans more than four bytes.
                            buffer[4] = (byte) 0x01;

                            session.sendIoCtrlRaw(180, buffer, buffer.length);
                        }
                    });
                    builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    alert = builder.create();
                    alert.show();
                    return true;
                }


                // From here every key but the name button is handled: a long press offers to send
                // its code through trainingSender.
                selectedDeviceId = (Integer) v.getTag();
                CardRecord2 buttonInfo = null;

                // the last device with a matching serial wins
                for(CardRecord2 button : session.retryChannels) {
                    if(button.getSerial() == selectedDeviceId) {
                        buttonInfo = button;
                    }
                }
                if(buttonInfo == null) {
                    return true;
                }

                int buttonType = keyCodeForButton(v.getId());
                if(buttonType == -1) {
                    return true;
                }

                // Unlike a tap, a long press outside mode 2 does nothing.
                if(buttonInfo.getMode() != 2) {
                    return true;
                }

                if(buttonInfo.entries == null) {
                    return true;
                }
                boolean ifTrained = false;
                for(BufferRecord trainedButton : buttonInfo.entries) {
                    if(trainedButton.length == buttonType) {
                        ifTrained = true;
                        break;
                    }
                }

                // Any matching entry gets the dialog here, whatever its type; the type field is
                // not read on this path.
                if(ifTrained == false) {
                    return true;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getText(R.string.txt_train_button_title));

                builder.setMessage(R.string.txt_train_button);

                // Only the key code is captured; the serial is read from selectedDeviceId when OK
                // is pressed.
                final int command = buttonType;
                builder.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {


                        CardRecord2 buttonInfo = null;

                        // This lookup stops at the first match, unlike the last-match loop above;
                        // both find the same record when serials are unique.
                        for(CardRecord2 button : session.retryChannels) {
                            if(button.getSerial() == selectedDeviceId) {
                                buttonInfo = button;
                                break;
                            }
                        }

                        if(buttonInfo == null) {
                            return;
                        }

                        if(buttonInfo.entries == null) {
                            return;
                        }
                        boolean ifTrained = false;
                        for(BufferRecord trainedButton : buttonInfo.entries) {
                            if(trainedButton.length == command) {
                                ifTrained = true;
                                break;
                            }
                        }

                        if(ifTrained == false) {
                            return;
                        }

                        // Same order as the tap dialog: the activity gets the record, then the
                        // command is sent.
                        activity.setSelectedItem(buttonInfo);

                        trainingSender.sendCommand(selectedDeviceId, command);
                    }
                });
                builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                alert = builder.create();
                alert.show();
            }
            catch (Exception e) {
                // A null or non-Integer tag fails on the cast or unboxing above and lands here;
                // the press is still consumed.
                System.out.println(e);
            }
            return true;
        }
    };


    // maps a button view id to its key code, -1 if the view has none
    private int keyCodeForButton(int buttonId) {

        // Plain locals rebuilt on every call; these are the values compared with each
        // BufferRecord's length and passed to both senders.
        int KEY_SMART_BUTTON_CH_INC = 1;
        int KEY_SMART_BUTTON_CH_DEC = 3;
        int KEY_SMART_BUTTON_VOL_INC = 4;
        int KEY_SMART_BUTTON_VOL_DEC = 0;
        int KEY_SMART_BUTTON_MUTE = 6;
        int KEY_SMART_BUTTON_CHANGE = 16;
        int KEY_SMART_BUTTON_MENU = 2;
        int KEY_SMART_BUTTON_POWER = 5;
        int KEY_SMART_BUTTON_HOME = 25; //HOME
        int KEY_SMART_BUTTON_AV = 18;
        int KEY_SMART_BUTTON_BACK = 19; //back
        int KEY_SMART_BUTTON_SETUP = 20; //OK

        int KEY_SMART_BUTTON_LEFT = 22;
        int KEY_SMART_BUTTON_RIGHT = 23;
        int KEY_SMART_BUTTON_UP = 21;
        int KEY_SMART_BUTTON_DOWN = 24;

        int KEY_SMART_BUTTON_1 = 7;
        int KEY_SMART_BUTTON_2 = 8;
        int KEY_SMART_BUTTON_3 = 9;
        int KEY_SMART_BUTTON_4 = 10;
        int KEY_SMART_BUTTON_5 = 11;
        int KEY_SMART_BUTTON_6 = 12;
        int KEY_SMART_BUTTON_7 = 13;
        int KEY_SMART_BUTTON_8 = 14;
        int KEY_SMART_BUTTON_9 = 15;
        int KEY_SMART_BUTTON_0 = 17;
        int KEY_SMART_BUTTON_BACKSPACE = 37;



        // Each case matches one view id, for example power gives 5 and btn_tv_change gives 16;
        // R.id.btn_tv_name has no case and falls through to -1.
        switch (buttonId) {

            case R.id.power:
                return KEY_SMART_BUTTON_POWER;
            case R.id.btn_tv_ch_inc:
                return KEY_SMART_BUTTON_CH_INC;
            case R.id.btn_tv_ch_dec:
                return KEY_SMART_BUTTON_CH_DEC;
            case R.id.btn_tv_vol_inc:
                return KEY_SMART_BUTTON_VOL_INC;
            case R.id.btn_tv_vol_dec:
                return KEY_SMART_BUTTON_VOL_DEC;
            case R.id.btn_tv_left:
                return KEY_SMART_BUTTON_LEFT;
            case R.id.btn_tv_right:
                return KEY_SMART_BUTTON_RIGHT;
            case R.id.btn_tv_up:
                return KEY_SMART_BUTTON_UP;
            case R.id.btn_tv_down:
                return KEY_SMART_BUTTON_DOWN;

            case R.id.btn_tv_menu:
            return KEY_SMART_BUTTON_MENU;
            case R.id.btn_tv_mute:
                return KEY_SMART_BUTTON_MUTE;
            case R.id.btn_tv_av:
                return KEY_SMART_BUTTON_AV;
            case R.id.btn_tv_ok:
                return KEY_SMART_BUTTON_SETUP;
            case R.id.btn_tv_home:
                return KEY_SMART_BUTTON_HOME;
            case R.id.btn_tv_back:
                return KEY_SMART_BUTTON_BACK;

            case R.id.btn_tv_1:
                return KEY_SMART_BUTTON_1;
            case R.id.btn_tv_2:
                return KEY_SMART_BUTTON_2;
            case R.id.btn_tv_3:
                return KEY_SMART_BUTTON_3;
            case R.id.btn_tv_4:
                return KEY_SMART_BUTTON_4;
            case R.id.btn_tv_5:
                return KEY_SMART_BUTTON_5;
            case R.id.btn_tv_6:
                return KEY_SMART_BUTTON_6;
            case R.id.btn_tv_7:
                return KEY_SMART_BUTTON_7;
            case R.id.btn_tv_8:
                return KEY_SMART_BUTTON_8;
            case R.id.btn_tv_9:
                return KEY_SMART_BUTTON_9;
            case R.id.btn_tv_0:
                return KEY_SMART_BUTTON_0;
            case R.id.btn_tv_backspace:
                return KEY_SMART_BUTTON_BACKSPACE;
            case R.id.btn_tv_change:
                return KEY_SMART_BUTTON_CHANGE;
        }

        // Both listeners treat -1 as stop without sending; no key code above is negative, so it
        // cannot collide with a real key.
        return -1;
    }
}
