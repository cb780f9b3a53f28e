/*
 * Wires the buttons of a single device's control panel to a click and a long-click handler. Every
 * button is tagged with the same integer, and both handlers look up the device in the session's
 * ready channels by serial equal to that tag. A tap on the name button sends code 181 with the id.
 * A tap on another button turns its view id into an index 0 to 7 through indexOfButton and then
 * sends that index directly. For a mode 2 device this happens only if its entry is type 1;
 * otherwise the user is offered a training dialog that goes through CommandSender. Long clicks
 * offer a preset dialog for the name button and a training dialog for the others. The preset
 * dialog sends code 180.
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

public class ControlPanel {
    /**
     * The device session, despite its name. It supplies readyChannels for lookups and
     * sendIoCtrlRaw for raw sends.
     */
    private DeviceSession activity;
    private ActivityLiveView_v3 activity2;
    private Context context;
    private Vibrator vibrator;
    /**
     * Written by each long click and read when a dialog's OK is pressed, so OK acts on the device
     * of the most recent long click.
     */
    private int selectedId;
    private CardRecord2 device;
    private CommandSender trainSender; 
    private SmartButtonSender actionSender;
    /**
     * The value i is set as the tag of all nine views, and the handlers treat it as the device
     * serial. Here _device only provides the label and fills the field.
     */
    public ControlPanel(Context context, ActivityLiveView_v3 _activity2, DeviceSession _activity, View _parent, CardRecord2 _device, int i) {
        this.activity = _activity;
        this.activity2 = _activity2;
        this.context = context;
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        device = _device;
        actionSender = new SmartButtonSender(activity2);
        trainSender = new CommandSender(activity2);
        ImageButton btnPower = (ImageButton) _parent.findViewById(R.id.btn_power);
        Button btnDehumName = (Button) _parent.findViewById(R.id.btn_dehum_name);
        ImageButton btnMode = (ImageButton) _parent.findViewById(R.id.img_mode);
        ImageButton btnAuto = (ImageButton) _parent.findViewById(R.id.img_auto);
        ImageButton btnTimer = (ImageButton) _parent.findViewById(R.id.img_timer);
        ImageButton btnSpeedDec = (ImageButton) _parent.findViewById(R.id.img_speed_dec);
        ImageButton btnSpeedInc = (ImageButton) _parent.findViewById(R.id.img_speed_inc);
        ImageButton btnDehumDec = (ImageButton) _parent.findViewById(R.id.img_dehum_dec);
        ImageButton btnDehumInc = (ImageButton) _parent.findViewById(R.id.img_dehum_inc);
        btnPower.setOnClickListener(clickListener);
        btnMode.setOnClickListener(clickListener);
        btnMode.setOnLongClickListener(longClickListener);
        btnAuto.setOnClickListener(clickListener);
        btnAuto.setOnLongClickListener(longClickListener);
        btnTimer.setOnClickListener(clickListener);
        btnTimer.setOnLongClickListener(longClickListener);
        btnSpeedDec.setOnClickListener(clickListener);
        btnSpeedDec.setOnLongClickListener(longClickListener);
        btnSpeedInc.setOnClickListener(clickListener);
        btnSpeedInc.setOnLongClickListener(longClickListener);
        btnDehumDec.setOnClickListener(clickListener);
        btnDehumDec.setOnLongClickListener(longClickListener);
        btnDehumInc.setOnClickListener(clickListener);
        btnDehumInc.setOnLongClickListener(longClickListener);
        btnDehumName.setTag(i);
        btnPower.setTag(i);
        btnMode.setTag(i);
        btnAuto.setTag(i);
        btnTimer.setTag(i);
        btnSpeedDec.setTag(i);
        btnSpeedInc.setTag(i);
        btnDehumDec.setTag(i);
        btnDehumInc.setTag(i);
        btnDehumName.setText(_device.getLabel());
        btnDehumName.setOnClickListener(clickListener);
        btnDehumName.setOnLongClickListener(longClickListener);
    }

    private View.OnClickListener clickListener = new View.OnClickListener(){
        public void onClick(View v) {
            Integer i = (Integer)v.getTag();
            // Sound and vibration come before the lookup, so the user gets feedback even when no
            // ready device matches and nothing is sent.
            v.playSoundEffect(SoundEffectConstants.CLICK);
            vibrator.vibrate(150);
            CardRecord2 target = null;
            // Takes the first ready channel whose serial equals the tag.
            for(CardRecord2 device : activity.readyChannels){
                if(device.getSerial() == i){
                    target = device;
                    break;
                }
            }
            if(target == null) return;
            if(v.getId() == R.id.btn_dehum_name){
                ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
                // Payload for the name button: the four bytes from intToLeBytes, sent with code
                // 181.
                outBuffer.write(ActivityMain.intToLeBytes(i), 0, 4);
                activity.sendIoCtrlRaw(181, outBuffer.toByteArray(), outBuffer.toByteArray().length);
            } else {
                // Gives -1 for views that indexOfButton does not map, and such taps send nothing.
                int itemId = indexOfButton(v.getId());
                if(itemId == -1) return;
                // For mode 2 devices the button must have a matching record among the entries,
                // found by its length field equal to the button index. With no entries or no
                // record, nothing happens.
                if(target.getMode() == 2){
                    if(target.entries == null) return;
                    BufferRecord item = null;
                    for(BufferRecord button : target.entries){
                        if(button.length == itemId){
                            item = button;
                            break;
                        }
                    }
                    if(item == null) return;
                    // Type 1 sends the stored button at once through SmartButtonSender. Any other
                    // type leads to the training offer below.
                    if(item.type == 1) new SmartButtonSender(activity2).sendButtonData(i, itemId);
                    else {
                        // Button is not trained yet: offer to start training it
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        CharSequence title = context.getText(R.string.txt_train_button_title);
                        builder.setTitle(title);
                        builder.setMessage(R.string.txt_train_button_not_trained);
                        // OK sits on the negative button and Cancel on the positive. At
                        // confirmation the OK handler runs the device and record lookups again, so
                        // a device or record gone by then makes it return without sending. It sets
                        // the selected item on the activity before starting training.
                        builder.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        CardRecord2 target = null;
                                        for(CardRecord2 device : activity.readyChannels){
                                            if(device.getSerial() == i){
                                                target = device;
                                                break;
                                            }
                                        }
                                        if(target == null) return;
                                        BufferRecord item = null;
                                        if(target.entries == null) return;
                                        for(BufferRecord button : target.entries){
                                            if(button.length == itemId){
                                                item = button;
                                                break;
                                            }
                                        }
                                        if(item == null) return;
                                        activity2.setSelectedItem(target);
                                        new CommandSender(activity2).sendCommand(i, itemId);
                                    }
                                });
                        builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        builder.create().show();
                    }
                } else {
                    // Devices in any mode other than 2 send the button index straight away,
                    // without checking entries.
                    new SmartButtonSender(activity2).sendButtonData(i, itemId);
                }
            }
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View p1) {
            // The whole handler is wrapped so any exception is only printed. It returns true in
            // every path, which consumes the long press.
            try {
                System.out.println("long click");
                if(activity == null) return true;
                CardRecord2 target = null;
                if(p1.getId() == R.id.btn_dehum_name){
                    selectedId = (Integer)p1.getTag();
                    // Unlike the click handler this loop does not break, so if several channels
                    // share the serial the last one is used.
                    for(CardRecord2 device : activity.readyChannels){
                        if(device.getSerial() == selectedId) target = device;
                    }
                    if(target == null) return true;
                    // This dialog is built on the live-view activity's static instance instead of
                    // the stored context.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityLiveView_v3.instance);
                    CharSequence title = context.getText(R.string.txt_ptz_preset);
                    builder.setTitle(title);
                    builder.setMessage(context.getText(R.string.txt_set_sh_preset));
                    builder.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // 12-byte payload: device id followed by a flag byte set to 1
                                byte res[] = new byte[12];
                                Arrays.fill(res, (byte)0);
                                // The bytes from intToBytes are copied to the front of the buffer,
                                // and all other bytes stay zero except index 4. With a 4-byte
                                // result, bytes 0 to 3 hold the id, byte 4 is 1, and bytes 5 to 11
                                // are 0. The payload is sent with code 180.
                                byte arr[] = ByteConverter.intToBytes(selectedId);
                                System.arraycopy(arr, 0, res, 0, arr.length);
                                res[4] = 0x01;
                                activity.sendIoCtrlRaw(180, res, 12);
                            }
                        });
                    builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    // Control buttons carry the same tag, so selectedId again names the device.
                    selectedId = (Integer)p1.getTag();
                    target = null;
                    for(CardRecord2 device : activity.readyChannels){
                        if(device.getSerial() == selectedId) target = device;
                    }
                    if(target == null) return true;
                    int itemId = indexOfButton(p1.getId());
                    if(itemId == -1) return true;
                    // Only mode 2 devices that have a record for this button get the training
                    // dialog. For every other case the long press does nothing beyond being
                    // consumed.
                    if(target.getMode() == 2){
                        if(target.entries == null) return true;
                        BufferRecord item = null;
                        for(BufferRecord button : target.entries){
                            if(button.length == itemId){
                                item = button;
                                break;
                            }
                        }
                        if(item == null) return true;
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(context.getText(R.string.txt_train_button_title));
                        builder.setMessage(R.string.txt_train_button);
                        // This handler reads selectedId when OK is pressed, not when the dialog
                        // opened. It looks up the device and record again and returns quietly if
                        // either is gone.
                        builder.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    CardRecord2 target = null;
                                    for(CardRecord2 device : activity.readyChannels){
                                        if(device.getSerial() == selectedId){
                                            target = device;
                                            break;
                                        }
                                    }
                                    if(target == null) return;
                                    BufferRecord item = null;
                                    if(target.entries == null) return;
                                    for(BufferRecord button : target.entries){
                                        if(button.length == itemId){
                                            item = button;
                                            break;
                                        }
                                    }
                                    if(item == null) return;
                                    activity2.setSelectedItem(target);
                                    // Starts training for the button index on the selected device,
                                    // after marking that device as the activity's selected item.
                                    CommandSender sender = new CommandSender(activity2);
                                    sender.sendCommand(selectedId, itemId);
                                }
                            });
                        builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                }
            } catch(Exception e){
                System.out.println(e);
            }
            return true;
        }
    };

    // Maps a control view id to the index of its button on the device
    private int indexOfButton(int resId){
        // Speed and humidity list increase before decrease, so 4 and 6 are increase and 5 and 7
        // are decrease. Any other id, the name button included, falls through to -1.
        switch (resId) {
            case R.id.btn_power:
                return 0;
            case R.id.img_mode:
                return 1;    
            case R.id.img_auto:
                return 2;
            case R.id.img_timer:
                return 3;
            case R.id.img_speed_inc:
                return 4;
            case R.id.img_speed_dec:
                return 5;
            case R.id.img_dehum_inc:
                return 6;
            case R.id.img_dehum_dec:
                return 7;
        }
        return -1;
    }

}
