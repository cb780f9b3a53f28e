/*
 * Turns taps on a remote-control button layout into device commands for one card identified by a
 * serial ID. Every button is tagged with that ID and shares one click listener and one long-click
 * listener. Each handler looks up the live card by serial in the session's waitingChannels and
 * maps the button's view id to a command code through resolveCommandCode. Cards in mode 2 must
 * have a matching stored entry, and either send it or offer a training dialog; other cards send
 * straight through SmartButtonSender. Long clicks store the chosen serial in selectedId, which the
 * dialog callbacks read back later.
 */
package app.remote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.ImageButton;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.ActivityMain;
import net.zalvelix.plus.ByteConverter;
import net.zalvelix.plus.DeviceSession;
import net.zalvelix.plus.R;

import protocol.BufferRecord;
import protocol.CardRecord2;

/**
 * Holds no per-button state besides the tags; a card is always looked up again from the session at
 * the moment of a press, so later changes to waitingChannels are seen.
 */
public class RemoteControlPanel2 {
    private CardRecord2 device;
    /**
     * Source of the card list (waitingChannels) and of the raw I/O control channel that the name
     * button uses.
     */
    private DeviceSession session;
    private ActivityLiveView_v3 liveView;
    private Context context;
    private Vibrator vibrator;
    /**
     * Used for a normal send: on a card outside mode 2, or on a mode 2 card whose matching entry
     * has type 1.
     */
    private SmartButtonSender presetSender;
    /**
     * Used only after the user confirms the training dialog, together with view_trainbutton.
     */
    private CommandSender keySender;
    /**
     * Written by each long click and read by the long-click dialogs' OK callbacks, so a second
     * long click before OK is pressed redirects that OK to the newer serial.
     */
    private int selectedId;

    /**
     * The layout must contain every id looked up below with the widget type it is cast to, or
     * construction fails with a cast or null-pointer exception; ID is the card serial that every
     * handler later matches against getSerial().
     */
    public RemoteControlPanel2(Context context, ActivityLiveView_v3 liveview, DeviceSession session, View layout, CardRecord2 device, int ID) {
        this.session = session;
        this.liveView = liveview;
        this.context = context;
        // Vibrator obtained once here and reused on every click for the 150 ms haptic pulse.
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        this.device = device;

        // Both senders receive the live view activity rather than the context argument.
        presetSender = new SmartButtonSender(liveView);
        keySender = new CommandSender(liveView);

        ImageButton btnPowerOn = (ImageButton) layout.findViewById(R.id.btn_power_on);
        ImageButton btnPowerOff = (ImageButton) layout.findViewById(R.id.btn_power_off);
        Button btnNameTag = (Button) layout.findViewById(R.id.btn_pjt_name);
        ImageButton btnVolumeInc = (ImageButton) layout.findViewById(R.id.btn_pjt_vol_inc);
        ImageButton btnVolumeDec = (ImageButton) layout.findViewById(R.id.btn_pjt_vol_dec);
        ImageButton btnMute = (ImageButton) layout.findViewById(R.id.btn_pjt_mute);
        ImageButton btnMenu = (ImageButton) layout.findViewById(R.id.btn_pjt_menu);
        ImageButton btnSource = (ImageButton) layout.findViewById(R.id.btn_pjt_source);
        ImageButton btnBack = (ImageButton) layout.findViewById(R.id.btn_pjt_back);
        ImageButton btnZoomIn = (ImageButton) layout.findViewById(R.id.btn_pjt_zoom_inc);
        ImageButton btnZoomOut = (ImageButton) layout.findViewById(R.id.btn_pjt_zoom_dec);
        Button btnLeft = (Button) layout.findViewById(R.id.btn_tv_left);
        Button btnRight = (Button) layout.findViewById(R.id.btn_tv_right);
        Button btnUp = (Button) layout.findViewById(R.id.btn_tv_up);
        Button btnDown = (Button) layout.findViewById(R.id.btn_tv_down);
        Button btnEnter = (Button) layout.findViewById(R.id.btn_tv_ok);
        ImageButton btnPause = (ImageButton) layout.findViewById(R.id.btn_pjt_pause);
        ImageButton btnAuto = (ImageButton) layout.findViewById(R.id.btn_pjt_auto);
        ImageButton btnBright = (ImageButton) layout.findViewById(R.id.btn_pjt_bright);

        // The listener fields are already set here because Java runs field initializers before the
        // constructor body; every control, including the name button set further down, gets both
        // listeners.
        btnPowerOn.setOnClickListener(clickListener);
        btnPowerOn.setOnLongClickListener(longClickListener);

        btnPowerOff.setOnClickListener(clickListener);
        btnPowerOff.setOnLongClickListener(longClickListener);
        btnVolumeInc.setOnClickListener(clickListener);
        btnVolumeInc.setOnLongClickListener(longClickListener);

        btnVolumeDec.setOnClickListener(clickListener);
        btnVolumeDec.setOnLongClickListener(longClickListener);

        btnMute.setOnClickListener(clickListener);
        btnMute.setOnLongClickListener(longClickListener);

        btnMenu.setOnClickListener(clickListener);
        btnMenu.setOnLongClickListener(longClickListener);

        btnSource.setOnClickListener(clickListener);
        btnSource.setOnLongClickListener(longClickListener);

        btnBack.setOnClickListener(clickListener);
        btnBack.setOnLongClickListener(longClickListener);

        btnZoomIn.setOnClickListener(clickListener);
        btnZoomIn.setOnLongClickListener(longClickListener);

        btnZoomOut.setOnClickListener(clickListener);
        btnZoomOut.setOnLongClickListener(longClickListener);

        btnLeft.setOnClickListener(clickListener);
        btnLeft.setOnLongClickListener(longClickListener);

        btnRight.setOnClickListener(clickListener);
        btnRight.setOnLongClickListener(longClickListener);

        btnUp.setOnClickListener(clickListener);
        btnUp.setOnLongClickListener(longClickListener);

        btnDown.setOnClickListener(clickListener);
        btnDown.setOnLongClickListener(longClickListener);

        btnEnter.setOnClickListener(clickListener);
        btnEnter.setOnLongClickListener(longClickListener);

        btnPause.setOnClickListener(clickListener);
        btnPause.setOnLongClickListener(longClickListener);

        btnAuto.setOnClickListener(clickListener);
        btnAuto.setOnLongClickListener(longClickListener);

        btnBright.setOnClickListener(clickListener);
        btnBright.setOnLongClickListener(longClickListener);

        // The tag is the only link from a pressed view back to its card; both listeners cast it to
        // Integer and would fail on a button left untagged.
        btnNameTag.setTag(ID);
        btnPowerOn.setTag(ID);
        btnPowerOff.setTag(ID);
        btnVolumeInc.setTag(ID);
        btnVolumeDec.setTag(ID);
        btnMute.setTag(ID);
        btnMenu.setTag(ID);
        btnZoomIn.setTag(ID);
        btnZoomOut.setTag(ID);
        btnSource.setTag(ID);
        btnBack.setTag(ID);
        btnLeft.setTag(ID);
        btnUp.setTag(ID);
        btnRight.setTag(ID);
        btnDown.setTag(ID);
        btnEnter.setTag(ID);
        btnAuto.setTag(ID);
        btnPause.setTag(ID);
        btnBright.setTag(ID);
        // The name button shows the label of the card passed in, while commands always go to the
        // card found by serial at press time.
        btnNameTag.setText(device.getLabel());
        btnNameTag.setOnClickListener(clickListener);
        btnNameTag.setOnLongClickListener(longClickListener);
    }

    /**
     * Click path: feedback, card lookup, then either the name-button raw request or a command code
     * send; every failed lookup ends the click silently.
     */
    private OnClickListener clickListener = new OnClickListener() {
        public void onClick(View v) {
            Integer ID = (Integer) v.getTag();
            v.playSoundEffect(SoundEffectConstants.CLICK);
            // Sound and vibration fire before any lookup, so the user gets feedback even when
            // nothing is sent.
            getVibrator(RemoteControlPanel2.this).vibrate(150);
            CardRecord2 selectedDevice = null;
            // First card whose serial equals the tag wins, because of the break.
            for(CardRecord2 card: getSession(RemoteControlPanel2.this).waitingChannels){
                if(card.getSerial()==ID){
                    selectedDevice = card;
                    break;
                }
            }

            if (selectedDevice == null) {
                return;
            }

            // The name button has no command code (resolveCommandCode returns -1 for it), so it is
            // handled before the code lookup.
            if(v.getId()==R.id.btn_pjt_name){
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Packs the serial as the four bytes returned by ActivityMain.intToLeBytes;
                // toByteArray builds a new array on each call, and both calls give the same
                // four-byte content and length.
                stream.write(ActivityMain.intToLeBytes(ID), 0, 4);
                // Sends that payload as I/O control type 181.
                getSession(RemoteControlPanel2.this).sendIoCtrlRaw(181, stream.toByteArray(), stream.toByteArray().length);
                return;
            }

            // An unmapped view id gives -1 and the click ends without sending.
            final int commandCode = getCommandCode(RemoteControlPanel2.this, v.getId());
            if (commandCode == -1)
                return;

			/** 發送訊號 */
            if(selectedDevice.getMode()==2){
                // In mode 2 a command is only usable if the card holds a BufferRecord whose length
                // field equals the code; for example the up button maps to 11 and needs an entry
                // with length 11.
                if(selectedDevice.entries==null){
                    return;
                }
                BufferRecord entry_original = null;
                for(BufferRecord entry: selectedDevice.entries){
                    if(entry.length==commandCode){
                        entry_original = entry;
                        break;
                    }
                }
                if(entry_original==null){
                    return;
                }

                // Type 1 entries are sent directly; any other type opens a dialog about the button
                // not being trained.
                if(entry_original.type==1){
                    getPresetSender(RemoteControlPanel2.this).sendButtonData(ID, commandCode);
                }else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            getContext(RemoteControlPanel2.this));
                    builder.setTitle(getContext(RemoteControlPanel2.this).getText(R.string.txt_train_button_title));
                    builder.setMessage(R.string.txt_train_button_not_trained);

                    // The negative slot carries the OK action and the positive slot carries
                    // Cancel, so button order on screen follows that placement.
                    builder.setNegativeButton(getContext(RemoteControlPanel2.this).getText(R.string.btn_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The card and entry are looked up again when OK is pressed,
                                    // because the session list can change while the dialog is
                                    // open; this loop stops at the first matching card, but the
                                    // entry loop below keeps the last match.
                                    CardRecord2 selectedDevice = null;
                                    for(CardRecord2 card: getSession(RemoteControlPanel2.this).waitingChannels){
                                        if(card.getSerial()==ID){
                                            selectedDevice = card;
                                            break;
                                        }
                                    }

                                    if (selectedDevice == null) {
                                        return;
                                    }

                                    BufferRecord entry_original = null;
                                    if(selectedDevice.entries==null){
                                        return;
                                    }
                                    for(BufferRecord entry: selectedDevice.entries){
                                        if(entry.length==commandCode){
                                            entry_original = entry;
                                        }
                                    }
                                    if(entry_original==null){
                                        return;
                                    }

                                    // Opens the training view for the card, then sends the command
                                    // code through CommandSender with the serial captured from the
                                    // tag.
                                    getLiveView(RemoteControlPanel2.this).view_trainbutton(selectedDevice);
                                    getKeySender(RemoteControlPanel2.this).sendCommand(ID, commandCode);
                                }
                            });

                    builder.setPositiveButton(R.string.btn_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                    AlertDialog ad = builder.create();
                    ad.show();
                }

            }else{
                // Cards outside mode 2 need no entry lookup and send the code directly.
                getPresetSender(RemoteControlPanel2.this).sendButtonData(ID, commandCode);
            }
        }
    };

    /**
     * Long-click path: the name button offers a preset-setting dialog, a mode 2 command button
     * offers training; every path returns true, which consumes the event so Android does not also
     * deliver a click.
     */
    private OnLongClickListener longClickListener = new OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            AlertDialog dlg = null;
            try{
                System.out.println("long click");
                // Without a session no card list can be searched, so the long click is consumed
                // and ignored.
                if (getSession(RemoteControlPanel2.this) == null)
                    return true;

                if(v.getId()==R.id.btn_pjt_name){
                    // Stores the tag so the OK callback, which runs later, can read the serial
                    // through getSelectedId.
                    setSelectedId(RemoteControlPanel2.this, (Integer) v.getTag());
                    CardRecord2 selectedDevice = null;
                    // No break here, so if several cards share the serial the last one is chosen.
                    for(CardRecord2 card: getSession(RemoteControlPanel2.this).waitingChannels){
                        if(card.getSerial()==getSelectedId(RemoteControlPanel2.this)){
                            selectedDevice = card;
                        }
                    }

                    if (selectedDevice == null)
                        return true;

                    // This builder uses the static ActivityLiveView_v3.instance, not the panel's
                    // context, so that instance must be set when the name button is long-pressed.
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                            ActivityLiveView_v3.instance);
                    builder.setTitle(getContext(RemoteControlPanel2.this).getText(R.string.txt_ptz_preset));
                    builder.setMessage(getContext(RemoteControlPanel2.this).getText(R.string.txt_set_sh_preset));

                    builder.setNegativeButton(getContext(RemoteControlPanel2.this).getText(R.string.btn_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Builds a 12-byte zeroed payload: the bytes from
                                    // ByteConverter.intToBytes(selected serial) are copied to the
                                    // start, then index 4 is set to 1; this assumes intToBytes
                                    // returns at most four bytes, or the flag overwrites part of
                                    // the serial.
                                    byte[] data = new byte[12];
                                    Arrays.fill(data, (byte) 0);
                                    byte[] cam = ByteConverter.intToBytes(getSelectedId(RemoteControlPanel2.this));
                                    System.arraycopy(cam, 0, data, 0, cam.length);
                                    data[4] = 1;
                                    // Sent as I/O control type 180 with the full 12-byte length.
                                    getSession(RemoteControlPanel2.this).sendIoCtrlRaw(180, data, 12);
                                }
                            });

                    builder.setPositiveButton(R.string.btn_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    dlg = builder.create();
                    dlg.show();
                }else{
                    // Same selection step as for the name button; the serial is saved before any
                    // lookup, so it changes even if the lookup later fails.
                    setSelectedId(RemoteControlPanel2.this, (Integer) v.getTag());

                    CardRecord2 selectedDevice = null;
                    for(CardRecord2 card: getSession(RemoteControlPanel2.this).waitingChannels){
                        if(card.getSerial()==getSelectedId(RemoteControlPanel2.this)){
                            selectedDevice = card;
                        }
                    }

                    if (selectedDevice == null) {
                        return true;
                    }


                    // Codes come from the same table as the click path, so a long click and a
                    // click on the same button refer to the same entry.
                    final int commandCode = getCommandCode(RemoteControlPanel2.this, v.getId());
                    if (commandCode == -1)
                        return true;

                    // Only mode 2 cards with a matching entry get the training dialog; for other
                    // cards the long click is consumed with no effect.
                    if(selectedDevice.getMode()==2){
                        if(selectedDevice.entries==null){
                            return true;
                        }
                        BufferRecord entry_original = null;
                        for(BufferRecord entry: selectedDevice.entries){
                            if(entry.length==commandCode){
                                entry_original = entry;
                            }
                        }
                        if(entry_original==null){
                            return true;
                        }

                        // Unlike the click path, this dialog appears whatever the entry type,
                        // letting an already trained button be trained again.
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                getContext(RemoteControlPanel2.this));
                        builder.setTitle(getContext(RemoteControlPanel2.this).getText(R.string.txt_train_button_title));
                        builder.setMessage(R.string.txt_train_button);

                        builder.setNegativeButton(getContext(RemoteControlPanel2.this).getText(R.string.btn_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        CardRecord2 selectedDevice = null;
                                        for(CardRecord2 card: getSession(RemoteControlPanel2.this).waitingChannels){
                                            // Matches against selectedId rather than the tag, so
                                            // the card chosen is the one from the most recent long
                                            // click.
                                            if(card.getSerial()==getSelectedId(RemoteControlPanel2.this)){
                                                selectedDevice = card;
                                                break;
                                            }
                                        }

                                        if (selectedDevice == null) {
                                            return;
                                        }

                                        BufferRecord entry_original = null;
                                        if(selectedDevice.entries==null){
                                            return;
                                        }
                                        for(BufferRecord entry: selectedDevice.entries){
                                            if(entry.length==commandCode){
                                                entry_original = entry;
                                            }
                                        }
                                        if(entry_original==null){
                                            return;
                                        }

                                        // Same training step as in the click path, but both the
                                        // training view and the command use the serial from
                                        // selectedId.
                                        getLiveView(RemoteControlPanel2.this).view_trainbutton(selectedDevice);
                                        getKeySender(RemoteControlPanel2.this).sendCommand(getSelectedId(RemoteControlPanel2.this), commandCode);
                                    }
                                });

                        builder.setPositiveButton(R.string.btn_cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });

                        dlg = builder.create();
                        dlg.show();
                    }
                }
            }catch(Exception exc){
                // Any exception in the long-click handling, such as a failed tag cast or a missing
                // live view instance, is printed and swallowed, and the event is still consumed.
                System.out.println(exc);
            }
            return true;
        }

    };

    /**
     * Fixed table from button view id to command code, used by both listeners; codes in mode 2 are
     * compared with BufferRecord.length, and any id not listed, including the name button, returns
     * -1.
     */
    private int resolveCommandCode(int viewId) {
        switch (viewId) {
            case R.id.btn_power_on:
                return 0;
            case R.id.btn_power_off:
                return 1;
            case R.id.btn_pjt_vol_inc:
                return 16;
            case R.id.btn_pjt_vol_dec:
                return 17;
            case R.id.btn_pjt_mute:
                return 18;
            case R.id.btn_pjt_menu:
                return 9;
            case R.id.btn_pjt_zoom_inc:
                return 7;
            case R.id.btn_pjt_zoom_dec:
                return 8;
            case R.id.btn_pjt_source:
                return 4;
            case R.id.btn_pjt_back:
                return 15;
            case R.id.btn_tv_left:
                return 12;
            case R.id.btn_tv_right:
                return 13;
            case R.id.btn_tv_up:
                return 11;
            case R.id.btn_tv_down:
                return 14;
            case R.id.btn_tv_ok:
                return 10;
            case R.id.btn_pjt_pause:
                return 20;
            case R.id.btn_pjt_auto:
                return 19;
            case R.id.btn_pjt_bright:
                return 21;
            // -1 is the only value the callers treat as no command.
            default:
                return -1;
        }
    }

    /**
     * Static accessors take the panel explicitly; the anonymous listeners call them with
     * RemoteControlPanel2.this to reach the private fields.
     */
    static ActivityLiveView_v3 getLiveView(RemoteControlPanel2 panel) {
        return panel.liveView;
    }

    static Context getContext(RemoteControlPanel2 panel) {
        return panel.context;
    }

    static DeviceSession getSession(RemoteControlPanel2 panel) {
        return panel.session;
    }

    static int getSelectedId(RemoteControlPanel2 panel) {
        return panel.selectedId;
    }

    static SmartButtonSender getPresetSender(RemoteControlPanel2 panel) {
        return panel.presetSender;
    }

    static CommandSender getKeySender(RemoteControlPanel2 panel) {
        return panel.keySender;
    }

    static Vibrator getVibrator(RemoteControlPanel2 panel) {
        return panel.vibrator;
    }

    /**
     * Only the long-click listener writes selectedId; the click path never reads or changes it.
     */
    static void setSelectedId(RemoteControlPanel2 panel, int id) {
        panel.selectedId = id;
    }

    /**
     * Routes through the instance method so that each listener uses the same mapping.
     */
    static int getCommandCode(RemoteControlPanel2 panel, int viewId) {
        return panel.resolveCommandCode(viewId);
    }
}
