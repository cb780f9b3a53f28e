/*
 * Wires the twelve buttons of one remote-control panel to click and long-press handlers that send
 * commands over a DeviceSession for a single channel. The constructor stores the channel id as
 * every button's tag. Each handler reads that tag back, finds the CardRecord2 in
 * session.syncChannels whose serial matches, and maps the button's view id to a key index 0–10
 * through mapButtonToIndex. A click either sends the key at once through SmartButtonSender or, for
 * a mode 2 card whose key entry is not type 1, first asks for confirmation and then sends through
 * CommandSender. A long press asks for confirmation too, and on the name button it instead sends a
 * 12-byte command 180.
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

public class PtzButtonHandler {
    /**
     * Used to build the dialogs, to resolve their strings and to get the vibrator service.
     */
    private Context context;
    /**
     * Passed to both sender classes, and given the chosen card through setSelectedItem before a
     * confirmed CommandSender send.
     */
    private ActivityLiveView_v3 liveView;
    private DeviceSession session;
    /**
     * Written from the long-pressed button's tag; the confirm listeners read this field when OK is
     * tapped, not a captured local.
     */
    private int selectedChannel;
    private Vibrator vibrator;

    /**
     * One listener serves all twelve buttons and tells them apart by view id; the channel comes
     * from the tag.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override // android.view.View.OnClickListener
        public void onClick(View v) {
            // The cast and later unboxing rely on the constructor having tagged every wired button
            // with an Integer channel id.
            Integer tag = (Integer) v.getTag();
            BufferRecord targetBuffer = null;

            // Sound effect 0 is SoundEffectConstants.CLICK. Both the sound and the 150 ms
            // vibration happen before any lookup, so even a press that ends up sending nothing
            // gives feedback.
            v.playSoundEffect(0);
            PtzButtonHandler.this.vibrator.vibrate(150L);

            CardRecord2 targetCard = null;
            // Takes the first card whose serial equals the channel id; if none matches, the click
            // ends silently below.
            for (CardRecord2 card : PtzButtonHandler.this.session.syncChannels) {
                if (card.getSerial() == tag) {
                    targetCard = card;
                    break;
                }
            }

            if (targetCard == null) {
                return;
            }

            // The name button is handled before key mapping, because mapButtonToIndex returns -1
            // for it.
            if (v.getId() == R.id.btn_name) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Writes the four bytes that intToLeBytes gives for the channel id, then sends
                // them as raw command 181 with length 4.
                bos.write(ActivityMain.intToLeBytes(tag), 0, 4);
                PtzButtonHandler.this.session.sendIoCtrlRaw(181, bos.toByteArray(), bos.toByteArray().length);
                return;
            }

            // For example, btn_up maps to 9; a view id with no mapping returns -1 and the click is
            // dropped.
            int buttonId = PtzButtonHandler.this.mapButtonToIndex(v.getId());
            if (buttonId == -1) {
                return;
            }

            // Mode 2 cards must hold an entry for the key before anything is sent; other modes
            // skip to the direct send at the end.
            if (targetCard.getMode() == 2) {
                List<BufferRecord> entries = targetCard.entries;
                if (entries == null) {
                    return;
                }
                for (BufferRecord buffer : entries) {
                    // Entries are matched by their length field against the key index, so key 9
                    // needs an entry whose length is 9.
                    if (buffer.length == buttonId) {
                        targetBuffer = buffer;
                        break;
                    }
                }
                if (targetBuffer == null) {
                    return;
                }
                // A type 1 entry is sent straight away with the channel id and key index.
                if (targetBuffer.type == 1) {
                    final SmartButtonSender presetSender = new SmartButtonSender(PtzButtonHandler.this.liveView);
                    presetSender.sendButtonData(tag, buttonId);
                    return;
                }

                // Any other entry type gets a not-trained dialog. OK sits on the negative button
                // and Cancel on the positive one, so the send lives in the negative listener.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(PtzButtonHandler.this.context);
                dialogBuilder.setTitle(PtzButtonHandler.this.context.getText(R.string.txt_train_button_title));
                dialogBuilder.setMessage(R.string.txt_train_button_not_trained);
                dialogBuilder.setNegativeButton(PtzButtonHandler.this.context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Resolves the card and entry again from syncChannels at the moment OK is
                        // tapped; if either is gone by then, nothing is sent.
                        final CommandSender keySender;
                        CardRecord2 card = null;
                        for (CardRecord2 card2 : PtzButtonHandler.this.session.syncChannels) {
                            if (card2.getSerial() == tag) {
                                card = card2;
                                break;
                            }
                        }
                        if (card == null) {
                            return;
                        }
                        List<BufferRecord> cardEntries = card.entries;
                        if (cardEntries == null) {
                            return;
                        }
                        BufferRecord buffer = null;
                        for (BufferRecord buffer2 : cardEntries) {
                            if (buffer2.length == buttonId) {
                                buffer = buffer2;
                                break;
                            }
                        }
                        if (buffer == null) {
                            return;
                        }
                        // The live view is given the card before CommandSender is created and
                        // sends the key.
                        PtzButtonHandler.this.liveView.setSelectedItem(card);
                        keySender = new CommandSender(PtzButtonHandler.this.liveView);
                        keySender.sendCommand(tag, buttonId);
                    }
                });
                // Cancel does nothing beyond the dialog's own dismissal.
                dialogBuilder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialogBuilder.create().show();
                return;
            }

            // Reached only for cards not in mode 2; these send without any entry lookup.
            SmartButtonSender presetSender2 = new SmartButtonSender(PtzButtonHandler.this.liveView);
            presetSender2.sendButtonData(tag, buttonId);
        }
    };

    // Maps a button view id to its remote key index, or -1 if unknown.
    private int mapButtonToIndex(int buttonId) {
        // The returned index is matched against BufferRecord.length and passed to the senders as
        // the key number; for example the 30, 60 and 120 minute buttons give 3, 4 and 5.
        switch (buttonId) {
            case R.id.btn_120_min:
                return 5;
            case R.id.btn_30_min:
                return 3;
            case R.id.btn_60_min:
                return 4;
            case R.id.btn_auto:
                return 6;
            case R.id.btn_charge:
                return 2;
            case R.id.btn_down:
                return 10;
            case R.id.btn_heavy_clean:
                return 1;
            case R.id.btn_left:
                return 7;
            case R.id.btn_right:
                return 8;
            case R.id.btn_start:
                return 0;
            case R.id.btn_up:
                return 9;
            default:
                return -1;
        }
    }

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override // android.view.View.OnLongClickListener
        public boolean onLongClick(View v) {
            // The try covers only the synchronous part; the dialog listeners run later, outside
            // it.
            try {
                System.out.println("long click");
                // With no session, the long press is still consumed but does nothing.
                if (PtzButtonHandler.this.session == null) {
                    return true;
                }

                // Key buttons open the training dialog; the name button takes the else branch
                // below.
                if (v.getId() != R.id.btn_name) {
                    AlertDialog dialogObj;
                    PtzButtonHandler.this.selectedChannel = (Integer) v.getTag();
                    CardRecord2 targetCard = null;
                    // This loop has no break, so when several cards share the serial the last one
                    // is used, whereas the click handler uses the first.
                    for (CardRecord2 card : PtzButtonHandler.this.session.syncChannels) {
                        if (card.getSerial() == PtzButtonHandler.this.selectedChannel) {
                            targetCard = card;
                        }
                    }
                    if (targetCard == null) {
                        return true;
                    }
                    final int buttonId = PtzButtonHandler.this.mapButtonToIndex(v.getId());
                    if (buttonId == -1) {
                        return true;
                    }
                    // A long press on a key acts only for a mode 2 card with an entry for that
                    // key; every other case returns true, so the click does not fire either.
                    if (targetCard.getMode() != 2) {
                        return true;
                    }
                    List<BufferRecord> entries = targetCard.entries;
                    if (entries == null) {
                        return true;
                    }
                    BufferRecord targetBuffer = null;
                    for (BufferRecord buffer : entries) {
                        if (buffer.length == buttonId) {
                            targetBuffer = buffer;
                            break;
                        }
                    }
                    if (targetBuffer == null) {
                        return true;
                    }
                    // Same dialog layout as the click path, but its message is txt_train_button.
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(PtzButtonHandler.this.context);
                    dialogBuilder.setTitle(PtzButtonHandler.this.context.getText(R.string.txt_train_button_title));
                    dialogBuilder.setMessage(R.string.txt_train_button);
                    dialogBuilder.setNegativeButton(PtzButtonHandler.this.context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Repeats the lookup of the click confirm, keyed by the
                            // selectedChannel field as it stands when OK is tapped.
                            final CommandSender keySender;
                            CardRecord2 card = null;
                            for (CardRecord2 card2 : PtzButtonHandler.this.session.syncChannels) {
                                if (card2.getSerial() == PtzButtonHandler.this.selectedChannel) {
                                    card = card2;
                                    break;
                                }
                            }
                            if (card == null) {
                                return;
                            }
                            List<BufferRecord> cardEntries = card.entries;
                            if (cardEntries == null) {
                                return;
                            }
                            BufferRecord buffer = null;
                            for (BufferRecord buffer2 : cardEntries) {
                                if (buffer2.length == buttonId) {
                                    buffer = buffer2;
                                    break;
                                }
                            }
                            if (buffer == null) {
                                return;
                            }
                            PtzButtonHandler.this.liveView.setSelectedItem(card);
                            keySender = new CommandSender(PtzButtonHandler.this.liveView);
                            // The field is boxed to match the Integer channel argument the click
                            // path passes.
                            keySender.sendCommand(Integer.valueOf(PtzButtonHandler.this.selectedChannel), buttonId);
                        }
                    });
                    dialogBuilder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    dialogObj = dialogBuilder.create();
                    dialogObj.show();
                } else {
                    // Name button: confirm, then send the 12-byte command to the stored channel.
                    PtzButtonHandler.this.selectedChannel = (Integer) v.getTag();
                    CardRecord2 targetCard2 = null;
                    for (CardRecord2 card2 : PtzButtonHandler.this.session.syncChannels) {
                        if (card2.getSerial() == PtzButtonHandler.this.selectedChannel) {
                            targetCard2 = card2;
                        }
                    }
                    // A long press on a channel with no matching card shows no dialog.
                    if (targetCard2 == null) {
                        return true;
                    }
                    // This dialog is built on the static ActivityLiveView_v3.instance, while its
                    // strings still come from context.
                    AlertDialog.Builder dialogBuilder2 = new AlertDialog.Builder(ActivityLiveView_v3.instance);
                    dialogBuilder2.setTitle(PtzButtonHandler.this.context.getText(R.string.txt_ptz_preset));
                    dialogBuilder2.setMessage(PtzButtonHandler.this.context.getText(R.string.txt_set_sh_preset));
                    dialogBuilder2.setNegativeButton(PtzButtonHandler.this.context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Payload layout: twelve zero bytes, the intToBytes output copied from
                            // offset 0, then byte 4 set to 1. If intToBytes returns four bytes,
                            // bytes 0–3 hold the channel, byte 4 is 1 and bytes 5–11 stay 0.
                            byte[] data = new byte[12];
                            Arrays.fill(data, (byte) 0);
                            byte[] chBytes = ByteConverter.intToBytes(PtzButtonHandler.this.selectedChannel);
                            System.arraycopy(chBytes, 0, data, 0, chBytes.length);
                            data[4] = 1;
                            // Sent as raw command 180 with the full length of 12.
                            PtzButtonHandler.this.session.sendIoCtrlRaw(180, data, data.length);
                        }
                    });
                    dialogBuilder2.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    AlertDialog dialogObj2 = dialogBuilder2.create();
                    dialogObj2.show();
                }
            } catch (Exception ex) {
                System.out.println(ex);
            }
            // Returning true on every path tells Android the long press was consumed, so no click
            // follows it.
            return true;
        }
    };

    /**
     * The card argument is used only for the name button's label; the listeners find cards again
     * from session.syncChannels on every press.
     */
    public PtzButtonHandler(Context context, ActivityLiveView_v3 liveView, DeviceSession session, View parent, CardRecord2 card, int channelId) {
        this.context = context;
        this.liveView = liveView;
        this.session = session;
        // The string "vibrator" is the value of Context.VIBRATOR_SERVICE.
        this.vibrator = (Vibrator) context.getSystemService("vibrator");
        // parent must contain all twelve ids, or the listener calls below fail on a null view.
        Button btnName = (Button) parent.findViewById(R.id.btn_name);
        ImageButton btnStart = (ImageButton) parent.findViewById(R.id.btn_start);
        ImageButton btnHeavyClean = (ImageButton) parent.findViewById(R.id.btn_heavy_clean);
        ImageButton btnCharge = (ImageButton) parent.findViewById(R.id.btn_charge);
        ImageButton btn30Min = (ImageButton) parent.findViewById(R.id.btn_30_min);
        ImageButton btn60Min = (ImageButton) parent.findViewById(R.id.btn_60_min);
        ImageButton btn120Min = (ImageButton) parent.findViewById(R.id.btn_120_min);
        ImageButton btnAuto = (ImageButton) parent.findViewById(R.id.btn_auto);
        ImageButton btnUp = (ImageButton) parent.findViewById(R.id.btn_up);
        ImageButton btnDown = (ImageButton) parent.findViewById(R.id.btn_down);
        ImageButton btnLeft = (ImageButton) parent.findViewById(R.id.btn_left);
        ImageButton btnRight = (ImageButton) parent.findViewById(R.id.btn_right);

        // Every key button gets the same pair of listeners; mapButtonToIndex tells them apart
        // later.
        btnStart.setOnClickListener(this.clickListener);
        btnStart.setOnLongClickListener(this.longClickListener);

        btnHeavyClean.setOnClickListener(this.clickListener);
        btnHeavyClean.setOnLongClickListener(this.longClickListener);

        btnCharge.setOnClickListener(this.clickListener);
        btnCharge.setOnLongClickListener(this.longClickListener);

        btn30Min.setOnClickListener(this.clickListener);
        btn30Min.setOnLongClickListener(this.longClickListener);

        btn60Min.setOnClickListener(this.clickListener);
        btn60Min.setOnLongClickListener(this.longClickListener);

        btn120Min.setOnClickListener(this.clickListener);
        btn120Min.setOnLongClickListener(this.longClickListener);

        btnAuto.setOnClickListener(this.clickListener);
        btnAuto.setOnLongClickListener(this.longClickListener);

        btnUp.setOnClickListener(this.clickListener);
        btnUp.setOnLongClickListener(this.longClickListener);

        btnDown.setOnClickListener(this.clickListener);
        btnDown.setOnLongClickListener(this.longClickListener);

        btnLeft.setOnClickListener(this.clickListener);
        btnLeft.setOnLongClickListener(this.longClickListener);

        btnRight.setOnClickListener(this.clickListener);
        btnRight.setOnLongClickListener(this.longClickListener);

        // These tags are the only link from the views to the channel; both listeners read them
        // back to find the card.
        btnStart.setTag(Integer.valueOf(channelId));
        btnHeavyClean.setTag(Integer.valueOf(channelId));
        btnCharge.setTag(Integer.valueOf(channelId));
        btn30Min.setTag(Integer.valueOf(channelId));
        btn60Min.setTag(Integer.valueOf(channelId));
        btn120Min.setTag(Integer.valueOf(channelId));
        btnAuto.setTag(Integer.valueOf(channelId));
        btnLeft.setTag(Integer.valueOf(channelId));
        btnRight.setTag(Integer.valueOf(channelId));
        btnUp.setTag(Integer.valueOf(channelId));
        btnDown.setTag(Integer.valueOf(channelId));
        btnName.setTag(Integer.valueOf(channelId));
        // The label is read once here and does not follow later changes to the card.
        btnName.setText(card.getLabel());
        btnName.setOnClickListener(this.clickListener);
        btnName.setOnLongClickListener(this.longClickListener);
    }
}
