/*
 * Turns presses on a TV remote panel into device commands for one channel, whose number the
 * constructor stores as the tag of every button. One shared click listener finds that channel in
 * session.doneChannels by serial and maps the pressed view's id to a key code through keyCodeOf.
 * Depending on the channel's mode and stored records, it sends the key through CommandSender, asks
 * before a training send, or sends a raw 0xB5 control. A long press on the label button asks for
 * confirmation and then sends a 12-byte 0xB4 control built from the channel number.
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

import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.ActivityMain;
import net.zalvelix.plus.ByteConverter;
import net.zalvelix.plus.DeviceSession;
import net.zalvelix.plus.R;

import protocol.BufferRecord;
import protocol.CardRecord2;

public class TvRemoteHandler {

    private Context context;
    private ActivityLiveView_v3 liveView;
    private DeviceSession session;

    /**
     * Written by the long-click handler just before its dialog opens, and read later by that
     * dialog's OK callback, which runs after onLongClick has returned.
     */
    private int selectedId;

    private Vibrator vibrator;

    /**
     * srcSelectedItem only supplies the label text; the listeners look the channel up again on
     * each press, so they use doneChannels as it is at that moment.
     */
    public TvRemoteHandler(Context context, ActivityLiveView_v3 liveView, DeviceSession session,
                           View rootView, CardRecord2 srcSelectedItem, int srcSelectedChNum){

        this.context = context;
        this.liveView = liveView;
        this.session = session;

        // Set before any listener can fire, because each click vibrates through this field.
        vibrator = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);

        ImageButton tv_power = (ImageButton) rootView.findViewById(R.id.power);
        Button tv_label = (Button) rootView.findViewById(R.id.btn_tv_name);
        ImageButton tv_up = (ImageButton) rootView.findViewById(R.id.tv_ch_up);
        ImageButton tv_down = (ImageButton) rootView.findViewById(R.id.tv_ch_down);
        ImageButton tv_vol_up = (ImageButton) rootView.findViewById(R.id.tv_vol_up);
        ImageButton tv_vol_down = (ImageButton) rootView.findViewById(R.id.tv_vol_down);
        Button tv_1 = (Button) rootView.findViewById(R.id.tv1);
        Button tv_2 = (Button) rootView.findViewById(R.id.tv2);
        Button tv_3 = (Button) rootView.findViewById(R.id.tv3);
        Button tv_4 = (Button) rootView.findViewById(R.id.tv4);
        Button tv_5 = (Button) rootView.findViewById(R.id.tv5);
        Button tv_6 = (Button) rootView.findViewById(R.id.tv6);
        Button tv_7 = (Button) rootView.findViewById(R.id.tv7);
        Button tv_8 = (Button) rootView.findViewById(R.id.tv8);
        Button tv_9 = (Button) rootView.findViewById(R.id.tv9);
        Button tv_0 = (Button) rootView.findViewById(R.id.tv0);

        // Assigning the listener fields here works because instance field initializers run before
        // the constructor body, so clickListener and longClickListener are already built.
        tv_power.setOnClickListener(clickListener);
        tv_up.setOnClickListener(clickListener);
        tv_down.setOnClickListener(clickListener);
        tv_vol_up.setOnClickListener(clickListener);
        tv_vol_down.setOnClickListener(clickListener);
        tv_1.setOnClickListener(clickListener);
        tv_2.setOnClickListener(clickListener);
        tv_3.setOnClickListener(clickListener);
        tv_4.setOnClickListener(clickListener);
        tv_5.setOnClickListener(clickListener);
        tv_6.setOnClickListener(clickListener);
        tv_7.setOnClickListener(clickListener);
        tv_8.setOnClickListener(clickListener);
        tv_9.setOnClickListener(clickListener);
        tv_0.setOnClickListener(clickListener);

        // The channel number is autoboxed into an Integer tag; the listeners cast it back, so
        // every wired view needs this tag or the cast fails.
        tv_power.setTag(srcSelectedChNum);
        tv_up.setTag(srcSelectedChNum);
        tv_down.setTag(srcSelectedChNum);
        tv_vol_up.setTag(srcSelectedChNum);
        tv_vol_down.setTag(srcSelectedChNum);
        tv_label.setTag(srcSelectedChNum);
        tv_1.setTag(srcSelectedChNum);
        tv_2.setTag(srcSelectedChNum);
        tv_3.setTag(srcSelectedChNum);
        tv_4.setTag(srcSelectedChNum);
        tv_5.setTag(srcSelectedChNum);
        tv_6.setTag(srcSelectedChNum);
        tv_7.setTag(srcSelectedChNum);
        tv_8.setTag(srcSelectedChNum);
        tv_9.setTag(srcSelectedChNum);
        tv_0.setTag(srcSelectedChNum);

        tv_label.setText(srcSelectedItem.getLabel());
        // The label is the only view given both listeners; its id selects the 0xB5 path on a short
        // press and the preset dialog on a long press.
        tv_label.setOnClickListener(clickListener);
        tv_label.setOnLongClickListener(longClickListener);
    }

    /**
     * Every press plays the click sound and vibrates for 150 ms before any check, so ignored
     * presses still give feedback.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v){
            Integer srcSelectedChNum = (Integer) v.getTag();
            v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
            vibrator.vibrate(150);

            CardRecord2 srcSelectedItem = null;
            // The Integer is unboxed for the == test, and the first channel whose serial matches
            // is used.
            for(CardRecord2 item : session.doneChannels)
                if(item.getSerial() == srcSelectedChNum){
                    srcSelectedItem = item;
                    break;
                }

            // A channel absent from doneChannels silently ignores the press, after the click
            // sound and vibration have already played.
            if(srcSelectedItem == null) return;

            if(v.getId() == R.id.btn_tv_name){
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Writes 4 bytes at offset 0 of ActivityMain.intToLeBytes' result, which must
                // therefore hold at least 4 bytes; the same 4 bytes become the 0xB5 payload and
                // its length.
                baos.write(ActivityMain.intToLeBytes(srcSelectedChNum), 0, 4);
                session.sendIoCtrlRaw(0xB5, baos.toByteArray(), baos.toByteArray().length);
            }
            else{
                int keyCode = keyCodeOf(v.getId());
                // Ids outside the keyCodeOf table give -1, and such presses send nothing.
                if(keyCode == -1) return;

                // Only mode-2 channels check stored records before sending; every other mode falls
                // through to the direct send at the end.
                if(srcSelectedItem.getMode() == 2){
                    if(srcSelectedItem.entries == null) return;
                    BufferRecord srcRecord = null;
                    // A record matches when its length field equals the key code, so a volume-up
                    // press (code 0x04) needs a record with length 4; without one the press does
                    // nothing.
                    for(BufferRecord item : srcSelectedItem.entries)
                        if(item.length == keyCode){
                            srcRecord = item;
                            break;
                        }
                    if(srcRecord == null) return;

                    // A type 1 record sends immediately with no dialog.
                    if(srcRecord.type == 1){
                        new CommandSender(liveView).sendCommand(srcSelectedChNum, keyCode);
                        return;
                    }

                    // button has not been trained yet: ask before starting training
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getText(R.string.txt_train_button_title));
                    builder.setMessage(R.string.txt_train_button_not_trained);
                    // OK sits in the negative-button slot and Cancel in the positive one, so OK
                    // appears where the platform places a dismiss action.
                    builder.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // The channel and record are found again when OK is pressed, so if
                            // doneChannels or the entries changed while the dialog was open, the
                            // send is skipped unless both still exist.
                            CardRecord2 selectedItem = null;
                            for(CardRecord2 item : session.doneChannels)
                                if(item.getSerial() == srcSelectedChNum){
                                    selectedItem = item;
                                    break;
                                }

                            if(selectedItem == null) return;
                            if(selectedItem.entries == null) return;

                            BufferRecord record = null;
                            for(BufferRecord item : selectedItem.entries)
                                if(item.length == keyCode){
                                    record = item;
                                    break;
                                }

                            if(record == null) return;

                            // The live view is pointed at this channel before the command goes
                            // out.
                            liveView.setSelectedItem(selectedItem);
                            new CommandSender(liveView).sendCommand(srcSelectedChNum, keyCode);
                        }
                    });
                    builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {}
                    });
                    builder.create().show();

                    return;
                }

                // Reached for any mode other than 2, and sends the key without looking at stored
                // records.
                new CommandSender(liveView).sendCommand(srcSelectedChNum, keyCode);
            }
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener(){
        // Returning true on every path, including after a caught exception, marks the long press
        // as handled, so the platform does not also deliver a short click to clickListener.
        public boolean onLongClick (View v){
            try{
                System.out.println("long click");

                // With no session there is no channel list to search, so the press ends here.
                if(session == null)
                    return true;

                if(v.getId() == R.id.btn_tv_name){
                    selectedId = (Integer) v.getTag();

                    CardRecord2 srcSelectedItem = null;
                    // No break, so when serials repeat the last match in doneChannels wins.
                    for(CardRecord2 item : session.doneChannels) {
                        if (item.getSerial() == selectedId)
                            srcSelectedItem = item;

                    }
                    // No dialog appears when no channel with this serial exists.
                    if(srcSelectedItem != null){

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(context.getText(R.string.txt_ptz_preset));
                        builder.setMessage(context.getText(R.string.txt_set_sh_preset));
                        builder.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // A new byte array is already all zero, so after the fill only the
                                // copied id bytes and index 4 carry content; everything past them
                                // stays 0.
                                byte[] data = new byte[12];
                                Arrays.fill(data, (byte) 0);

                                // The bytes from ByteConverter.intToBytes are copied to the front
                                // of the 12-byte buffer unchanged, so their order and count are
                                // whatever that helper produces.
                                byte[] mfPWM = ByteConverter.intToBytes(selectedId);
                                System.arraycopy(mfPWM, 0, data, 0, mfPWM.length);

                                // Byte 4 is set after the copy, so it overwrites anything
                                // intToBytes placed there.
                                data[4] = (byte) 0x01;

                                session.sendIoCtrlRaw(0xB4, data, data.length );
                            }
                        });
                        builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.create().show();
                    }
                }
            }
            catch(Exception e){
                // Any exception, such as a failed cast of the tag, is printed and the press is
                // still reported as handled.
                System.out.println(e);
            }

            return true;
        } // onLongClick
    };

    /**
     * Two id sets share most codes: the short ids wired in the constructor and the btn_tv_* ids,
     * so tv1 and btn_tv_1 both give 0x07. The codes are not in button order: 0x10 goes to
     * btn_tv_change and 0x11 to the 0 key, and btn_tv_backspace jumps to 0x25. Any other id
     * returns -1.
     */
    private int keyCodeOf(int id){
        switch (id) {
            case R.id.tv_vol_down:
            case R.id.btn_tv_vol_dec:
                return 0x00;//0
            case R.id.tv_ch_up:
            case R.id.btn_tv_ch_inc:
                return 0x01;//1
            case R.id.btn_tv_menu:
                return 0x02;//2
            case R.id.tv_ch_down:
            case R.id.btn_tv_ch_dec:
                return 0x03;//3
            case R.id.tv_vol_up:
            case R.id.btn_tv_vol_inc:
                return 0x04;//4
            case R.id.power:
                return 0x05;//5
            case R.id.btn_tv_mute:
                return 0x06;//6
            case R.id.tv1:
            case R.id.btn_tv_1:
                return 0x07;//7
            case R.id.tv2:
            case R.id.btn_tv_2:
                return 0x08;//8
            case R.id.tv3:
            case R.id.btn_tv_3:
                return 0x09;//9
            case R.id.tv4:
            case R.id.btn_tv_4:
                return 0x0A;//10
            case R.id.tv5:
            case R.id.btn_tv_5:
                return 0x0B;//11
            case R.id.tv6:
            case R.id.btn_tv_6:
                return 0x0C;//12
            case R.id.tv7:
            case R.id.btn_tv_7:
                return 0x0D;//13
            case R.id.tv8:
            case R.id.btn_tv_8:
                return 0x0E;//14
            case R.id.tv9:
            case R.id.btn_tv_9:
                return 0x0F;//15
            case R.id.tv0:
            case R.id.btn_tv_0:
                return 0x11;//17
            case R.id.btn_tv_change:
                return 0x10;//16
            case R.id.btn_tv_av:
                return 0x12;//18
            case R.id.btn_tv_back:
                return 0x13;//19
            case R.id.btn_tv_ok:
                return 0x14;//20
            case R.id.btn_tv_up:
                return 0x15;//21
            case R.id.btn_tv_left:
                return 0x16;//22
            case R.id.btn_tv_right:
                return 0x17;//23
            case R.id.btn_tv_down:
                return 0x18;//24
            case R.id.btn_tv_home:
                return 0x19;//25
            case R.id.btn_tv_backspace:
                return 0x25;//37
            default:
                return -1;
        }
    }
}
