/*
 * Lets the user pick an entry from a list of names chosen by the device's mode, then choose which
 * records that entry acts on and with what setting. Picking a row turns it into a key, and
 * loadCommands fills cmdItems for that key from the live session lists in
 * ActivityLiveView_v3.currentDevice2, seeded from device.slots. Save rewrites device.slots for the
 * key and sends the enabled rows as 12-byte records with request code 317. Delete drops the device
 * from ActivityMain.pendingMessages and sends its serial with code 134. Session data arrives
 * through onDataReceived and is handled on the handler's thread.
 */
package net.zalvelix.plus;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import protocol.ArrayRecord;
import protocol.CardRecord2;
import protocol.CardSlot;
import protocol.CardState;
import protocol.ChannelRecord;
import protocol.CommandMessage;
import protocol.Message2;
import protocol.NameRecord;
import protocol.ShortIntRecord;

/**
 * The activity registers itself as a DataCallback on the shared session in
 * ActivityLiveView_v3.currentDevice2 at the end of onCreate. It unregisters on close, on a failed
 * send, on handler code 101 and in onDestroy, so session data reaches onDataReceived only while it
 * is attached. Both inner adapters read the outer fields directly. Any change to selectedIndex or
 * cmdItems therefore needs a following notifyDataSetChanged, or the lists keep showing the old
 * rows.
 */
public class IPCSettingVoiceEdit3 extends Activity implements DataCallback {
    private ListView voiceItemList = null;
    private ListView cmdItemList = null;
    private TextView backView = null;
    public Button closeButton = null;
    public Button saveButton = null;
    public Button deleteButton = null;
    private VoiceItemAdapter voiceAdapter = null;
    private CmdItemAdapter cmdAdapter = null;
    /**
     * Name arrays for the left list, all loaded from resources in onCreate. The device mode
     * decides which one getCount, getItem and the save dialog read: mode 0 uses voiceCmdNames,
     * mode 1 wsNames, mode 2 groupNames, modes 6 and 7 wsNames2 and wsNames2En, modes 9 to 12
     * wsNames3 and wsNames3En, and modes 13 and 14 wsNames4 and wsNames4En.
     */
    private String[] voiceCmdNames = null;
    private String[] wsNames = null;
    private String[] groupNames = null;
    private String[] wsNames2 = null;
    private String[] wsNames2En = null;
    private String[] wsNames3 = null;
    private String[] wsNames3En = null;
    private String[] wsNames4 = null;
    private String[] wsNames4En = null;
    /**
     * Key of the entry picked in the left list, as passed to loadCommands after the mode's offset,
     * not the raw row. Row r becomes r in modes 0, 6 and 7, r + 1 in modes 1 and 2, r + 2 in modes
     * 13 and 14, and toUiPosition(r) in modes 9 to 12. The key also indexes device.slots and is
     * written into every saved record. It stays -1 until the first pick, and while it is -1 the
     * save button returns at once.
     */
    private int selectedIndex = -1;
    /**
     * Created when deletion is confirmed and dismissed by the worker thread once the delete
     * request has been sent.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Record being edited, found by findDevice through the serial passed as intent_device_id. Its
     * getMode value selects every mode-dependent branch in this class. Its slots map holds one
     * stored target list per key, which loadCommands reads to pre-tick rows and the save handler
     * overwrites.
     */
    private CardRecord2 device = null;
    /**
     * Rows of the right list for the current key, rebuilt by loadCommands and read by
     * CmdItemAdapter and the save handler. A slot's index is its kind: 0 wraps a CardRecord2, 1 a
     * NameRecord, 2 a CardState, and 3 to 7 are ownerless rows that only show a fixed text.
     * flagOne marks a target as enabled. dataA[0] holds the chosen setting, which the option boxes
     * in getView write and the save handler copies into tag[0].
     */
    private List<CardSlot> cmdItems = new ArrayList<>();
    /**
     * Display names for scene positions, filled by loadSceneModeNames from a resource array and
     * overwritten at some positions with names reported by the session.
     */
    private String[] sceneModeNames = null;
    /**
     * Scene entries built in onCreate, one per position for which toSceneValue does not return -1.
     * Mode 0 keys 15 and 19 turn them into kind 1 rows of the right list.
     */
    public List<NameRecord> sceneItems = new ArrayList<>();

    /**
     * One listener serves the back text and the close, save and delete buttons. Each branch starts
     * with a 150 ms vibration through the vibrator held by ActivityLiveView_v3.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.btn_back:
                case R.id.id_btn_close:
                    ActivityLiveView_v3.vibrator.vibrate(150);
                    // Detaching before finish stops further session callbacks from being posted to
                    // the handler of an activity that is closing.
                    detachSession();
                    finish();
                    break;
                case R.id.id_btn_save:
                    ActivityLiveView_v3.vibrator.vibrate(150);
                    // Save does nothing when the right list is empty, nothing has been picked yet,
                    // or the first row is a kind 3 row. loadCommands adds a kind 3 row only as the
                    // sole entry of a freshly cleared list. Fixed-text kinds 4 to 7 pass this
                    // check and reach the dialog; their rows are skipped when records are built,
                    // so such a save sends a header with a record count of 0.
                    if (cmdItems.size() == 0 || selectedIndex < 0 || cmdItems.get(0).index == 3) {
                        return;
                    }
                    AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(IPCSettingVoiceEdit3.this);
                    confirmBuilder.setTitle(getText(R.string.txt_voice_recognition));
                    String confirmMessage = null;
                    // The dialog names the picked entry, so the row is recovered from
                    // selectedIndex by undoing the offset applied when it was picked: minus 1 in
                    // modes 1 and 2, minus 2 in modes 13 and 14, and toCommandCode in modes 9 to
                    // 12. For a mode outside these branches the message stays null and the dialog
                    // shows only the title.
                    if (device.getMode() == 0) {
                        confirmMessage = getText(R.string.txt_voice_edit_confirm)
                                + " "
                                + voiceCmdNames[selectedIndex]
                                + getText(R.string.txt_voice_edit_confirm2);
                    } else if (device.getMode() == 1) {
                        confirmMessage = getText(R.string.txt_voice_edit_confirm)
                                + " "
                                + wsNames[selectedIndex - 1]
                                + getText(R.string.txt_voice_edit_confirm2);
                    } else if (device.getMode() == 2) {
                        confirmMessage = getText(R.string.txt_voice_edit_confirm)
                                + " "
                                + groupNames[selectedIndex - 1]
                                + getText(R.string.txt_voice_edit_confirm2);
                    } else if (device.getMode() == 6) {
                        confirmMessage = getText(R.string.txt_voice_edit_confirm)
                                + " "
                                + wsNames2[selectedIndex]
                                + getText(R.string.txt_voice_edit_confirm2);
                    } else if (device.getMode() == 7) {
                        confirmMessage = getText(R.string.txt_voice_edit_confirm)
                                + " "
                                + wsNames2En[selectedIndex]
                                + getText(R.string.txt_voice_edit_confirm2);
                    } else if (device.getMode() == 9 || device.getMode() == 10) {
                        // Example: picking row 17 in mode 9 stores toUiPosition(17) = 32 as
                        // selectedIndex. toCommandCode(32) = 17 brings the row back, so the dialog
                        // quotes wsNames3[17], the same text the left list showed for that row.
                        int index = toCommandCode(selectedIndex);
                        confirmMessage = getText(R.string.txt_voice_edit_confirm)
                                + " "
                                + wsNames3[index]
                                + getText(R.string.txt_voice_edit_confirm2);
                    } else if (device.getMode() == 11 || device.getMode() == 12) {
                        int index = toCommandCode(selectedIndex);
                        confirmMessage = getText(R.string.txt_voice_edit_confirm)
                                + " "
                                + wsNames3En[index]
                                + getText(R.string.txt_voice_edit_confirm2);
                    } else if (device.getMode() == 13) {
                        confirmMessage = getText(R.string.txt_voice_edit_confirm)
                                + wsNames4[selectedIndex - 2]
                                + getText(R.string.txt_voice_edit_confirm2);
                    } else if (device.getMode() == 14) {
                        confirmMessage = getText(R.string.txt_voice_edit_confirm)
                                + wsNames4En[selectedIndex - 2]
                                + getText(R.string.txt_voice_edit_confirm2);
                    }
                    confirmBuilder.setMessage(confirmMessage);
                    // The confirming button is registered as the negative button and Cancel as the
                    // positive one. OK therefore runs the save below, and Cancel only closes the
                    // dialog.
                    confirmBuilder.setNegativeButton(getText(R.string.btn_ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The stored list for this key is emptied and refilled in
                                    // place, so device.slots must already hold a list for
                                    // selectedIndex. Because the list changes before the send, the
                                    // in-memory targets match the new choice even when
                                    // sendIoCtrlRaw later returns a negative result.
                                    Integer temp = new Integer(selectedIndex);
                                    List dataList = device.slots.get(temp);
                                    for (ArrayRecord arrayRecord : (List<ArrayRecord>) dataList) {
                                        arrayRecord = null;
                                    }
                                    dataList.clear();
                                    // Only enabled slots become records. codeA is the picked key,
                                    // and codeB identifies the target: the card serial for kind 0,
                                    // minorVersion for kind 1 scene rows, and getMode for kind 2
                                    // states. Kinds 0 and 2 also carry the chosen setting from
                                    // dataA[0] in tag[0]; kind 1 leaves tag[0] as the new
                                    // ArrayRecord has it. Fixed-text kinds hit continue before the
                                    // add.
                                    for (CardSlot cmdIndex : cmdItems) {
                                        if (cmdIndex.flagOne) {
                                            ArrayRecord arrayRecord = new ArrayRecord();
                                            if (cmdIndex.index == 0) {
                                                CardRecord2 data = (CardRecord2) cmdIndex.owner;
                                                // The int serial is narrowed to a short, so only its
                                                // low 16 bits reach codeB.
                                                arrayRecord.codeB = (short) data.getSerial();
                                                arrayRecord.codeA = (short) selectedIndex;
                                                arrayRecord.tag[0] = cmdIndex.dataA[0];
                                            } else if (cmdIndex.index == 1) {
                                                NameRecord data = (NameRecord) cmdIndex.owner;
                                                arrayRecord.codeB = (short) data.minorVersion;
                                                arrayRecord.codeA = (short) selectedIndex;
                                            } else if (cmdIndex.index == 2) {
                                                CardState data = (CardState) cmdIndex.owner;
                                                arrayRecord.codeB = (short) data.getMode();
                                                arrayRecord.codeA = (short) selectedIndex;
                                                arrayRecord.tag[0] = cmdIndex.dataA[0];
                                            } else {
                                                continue;
                                            }
                                            dataList.add(arrayRecord);
                                        }
                                    }

                                    // The payload is a 12-byte header followed by one 12-byte slot
                                    // per record, so n records need (n + 1) * 12 bytes. Example: 3
                                    // enabled targets give 48 bytes, with the header at offset 0
                                    // and records at 12, 24 and 36. Zero records give a 12-byte
                                    // header only.
                                    int size = (dataList.size() + 1) * 12;
                                    byte[] tempData = new byte[size];
                                    ShortIntRecord arrayRecords = new ShortIntRecord();
                                    // Header fields: total carries the device serial, checksum the
                                    // picked key, and codeB the number of records that follow.
                                    arrayRecords.total = device.getSerial();
                                    arrayRecords.checksum = (short) selectedIndex;
                                    arrayRecords.codeB = (short) dataList.size();
                                    byte[] dataB = arrayRecords.toBytes();
                                    System.arraycopy(dataB, 0, tempData, 0, dataB.length);
                                    // Records start right after the header. idx advances by 12 per
                                    // record whatever length toBytes returned, so each record must
                                    // serialize to no more than 12 bytes to stay inside its slot.
                                    int idx = 12;
                                    for (ArrayRecord item : (List<ArrayRecord>) dataList) {
                                        dataB = item.toBytes();
                                        System.arraycopy(dataB, 0, tempData, idx, dataB.length);
                                        idx += 12;
                                    }
                                    // The request goes out through the shared session with code
                                    // 317 and the buffer's full size. A negative result opens
                                    // IOS_Dialog and detaches this activity from the session, but
                                    // the activity itself stays open. The handler shows a success
                                    // or failure dialog when a 318 message arrives.
                                    int res = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(317, tempData, size);
                                    if (res < 0) {
                                        startActivity(new Intent(IPCSettingVoiceEdit3.this, IOS_Dialog.class));
                                        detachSession();
                                    }
                                }
                            });
                    // Cancel changes nothing: cmdItems keeps the user's unsaved ticks and
                    // device.slots is untouched.
                    confirmBuilder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    confirmBuilder.create().show();
                    break;
                case R.id.id_btn_delete:
                    ActivityLiveView_v3.vibrator.vibrate(150);
                    // Delete needs a resolved device; when findDevice found none, the tap only
                    // vibrates.
                    if (device == null) {
                        return;
                    }
                    StringBuffer sb = new StringBuffer();
                    // The confirmation text quotes the device label between single quotes and ends
                    // with a question mark.
                    sb.append(getText(R.string.tips_del2)).append(" '").append(device.getLabel()).append("' ?");
                    AlertDialog.Builder ab = new AlertDialog.Builder(IPCSettingVoiceEdit3.this);
                    ab.setTitle(getText(R.string.tips_del1));
                    ab.setMessage(sb.toString());
                    // Yes is registered as the negative button. It shows a progress dialog and
                    // then does the work on a new thread, so the one-second wait does not hold up
                    // the thread that runs the dialogs.
                    ab.setNegativeButton(getText(R.string.btn_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            progressDialog = ProgressDialog.show(IPCSettingVoiceEdit3.this, null,
                                    getString(R.string.device_deleting));

                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        // The removal and the send sit in finally, so they still
                                        // run if sleep is interrupted; the exception is only
                                        // printed.
                                        sleep(1000);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        // An 8-byte request buffer. The serial bytes from
                                        // ByteConverter.intToBytes are copied in at offset 0
                                        // before it is sent with request code 134, and the
                                        // remaining bytes stay zero.
                                        byte[] data = new byte[8];
                                        Arrays.fill(data, (byte) 0x00);
                                        byte[] serial = ByteConverter.intToBytes(device.getSerial());
                                        byte[] dataB = device.getDataB();
                                        // When the first three bytes of the device's dataB are all
                                        // zero, only the pendingMessages entry with the same
                                        // serial is removed. Otherwise every entry whose dataB
                                        // starts with the same three bytes is removed, which can
                                        // take out several entries, the device's own among them.
                                        if (dataB[0] == 0x00 && dataB[1] == 0x00 && dataB[2] == 0x00) {
                                            for (CardRecord2 del : ActivityMain.pendingMessages) {
                                                if (del.getSerial() == device.getSerial()) {
                                                    // The break ends the for-each right after remove,
                                                    // before its iterator advances again over the
                                                    // changed list. Removing several entries needs
                                                    // Iterator.remove, as the other branch does.
                                                    ActivityMain.pendingMessages.remove(del);
                                                    break;
                                                }
                                            }
                                        } else {
                                            Iterator<CardRecord2> iterator = ActivityMain.pendingMessages.iterator();
                                            while (iterator.hasNext()) {
                                                CardRecord2 del = iterator.next();
                                                byte[] delB = del.getDataB();
                                                if (dataB[0] == delB[0] && dataB[1] == delB[1] && dataB[2] == delB[2]) {
                                                    iterator.remove();
                                                }
                                            }
                                        }
                                        // The serial is copied in after the list update, so the
                                        // request is sent even when no pendingMessages entry
                                        // matched.
                                        System.arraycopy(serial, 0, data, 0, serial.length);
                                        ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(134, data, 8);
                                        // Runs after the send returns, closing the progress dialog
                                        // and the activity. The session listener is removed later
                                        // by onDestroy.
                                        progressDialog.dismiss();
                                        finish();
                                    }
                                }
                            }.start();
                        }
                    });
                    ab.setPositiveButton(getText(R.string.btn_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    ab.show();
                    break;
                default:

                    break;
            }
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity.
     * onDataReceived posts every session callback here, so dialogs and activity starts happen on
     * that thread and not on whichever thread delivered the data.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            byte[] data = null;
            // Raw bytes travel in the message Bundle under the key data, packed by onDataReceived.
            // A message without bytes leaves data null, and case 318 then does nothing.
            Bundle bundle = msg.getData();
            if (bundle != null) {
                data = bundle.getByteArray("data");
            }
            switch (msg.what) {
                // Code 101 opens IOS_Dialog and stops listening to the session, the same reaction
                // as a failed save send; the activity stays open.
                case 101:
                    startActivity(new Intent(IPCSettingVoiceEdit3.this, IOS_Dialog.class));
                    detachSession();
                    break;
                case 318:
                    // ChannelRecord is parsed from offset 0 and needs at least 8 bytes; shorter or
                    // missing payloads are ignored. flagA 0 shows Store_Success and any other
                    // value Store_Failed, in a dialog whose OK button only closes it.
                    if (data != null && data.length >= 8) {
                        ChannelRecord record = new ChannelRecord(data, 0);
                        AlertDialog.Builder ab = new AlertDialog.Builder(IPCSettingVoiceEdit3.this);
                        ab.setMessage(record.flagA == 0 ? R.string.Store_Success : R.string.Store_Failed);
                        ab.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        ab.show();
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    // Maps a position in the voice list to a command code; positions from 76 on are shifted down by two.
    private int toCommandCode(int uiPosition) {
        // Example: positions 3 to 7 give codes 1 to 5, position 17 gives 42 and position 18 gives
        // 41, so neighbouring rows need not have neighbouring codes. Position 80 gives 80 + 74 -
        // 76 = 78. toUiPosition undoes each listed case; for example toUiPosition(42) = 17.
        switch (uiPosition) {
            case 3:
                return 1;
            case 4:
                return 2;
            case 5:
                return 3;
            case 6:
                return 4;
            case 7:
                return 5;
            case 8:
                return 8;
            case 9:
                return 9;
            case 10:
                return 22;
            case 11:
                return 23;
            case 12:
                return 24;
            case 13:
                return 25;
            case 14:
                return 26;
            case 15:
                return 39;
            case 16:
                return 40;
            case 17:
                return 42;
            case 18:
                return 41;
            case 19:
                return 43;
            case 20:
                return 44;
            case 21:
                return 37;
            case 22:
                return 38;
            case 23:
                return 33;
            case 24:
                return 34;
            case 25:
                return 20;
            case 26:
                return 21;
            case 27:
                return 12;
            case 28:
                return 13;
            case 29:
                return 14;
            case 30:
                return 15;
            case 31:
                return 16;
            case 32:
                return 17;
            case 33:
                return 18;
            case 34:
                return 19;
            case 35:
                return 27;
            case 36:
                return 28;
            case 37:
                return 29;
            case 38:
                return 30;
            case 39:
                return 50;
            case 40:
                return 52;
            case 41:
                return 10;
            case 42:
                return 11;
            case 43:
                return 7;
            case 44:
                return 31;
            case 45:
                return 32;
            case 46:
                return 35;
            case 47:
                return 36;
            case 48:
                return 45;
            case 49:
                return 46;
            case 50:
                return 47;
            case 51:
                return 48;
            case 52:
                return 49;
            case 53:
                return 53;
            case 54:
                return 6;
            case 55:
                return 51;
            case 56:
                return 54;
            case 57:
                return 55;
            case 58:
                return 56;
            case 59:
                return 57;
            case 60:
                return 58;
            case 61:
                return 59;
            case 62:
                return 60;
            case 63:
                return 61;
            case 64:
                return 62;
            case 65:
                return 63;
            case 66:
                return 64;
            case 67:
                return 65;
            case 68:
                return 66;
            case 69:
                return 67;
            case 70:
                return 68;
            case 71:
                return 69;
            case 72:
                return 70;
            case 73:
                return 71;
            case 74:
                return 72;
            case 75:
                return 73;
            default:
                if (uiPosition >= 76) {
                    // Position 76 gives 74 and position 77 gives 75, which continues the table's
                    // last pairs, 74 to 72 and 75 to 73.
                    return uiPosition + 74 - 76;
                }
                // Cases 3 to 75 are all listed, so only positions below 3 end here. Positions 0, 1
                // and 2 and any negative value all give code 0.
                return 0;
        }
    }

    // Inverse of toCommandCode: command codes from 74 on are shifted up by two.
    private int toUiPosition(int commandCode) {
        // In modes 9 to 12 the clicked row is passed in here and the result becomes the key for
        // loadCommands. Codes 0 to 73 map one to one onto positions 2 to 75, and larger codes
        // shift up by two. toCommandCode therefore returns any non-negative code unchanged after
        // this method. Examples: row 6 gives key 54, row 0 gives key 2, row 100 gives key 102.
        switch (commandCode) {
            case 0:
                return 2;
            case 1:
                return 3;
            case 2:
                return 4;
            case 3:
                return 5;
            case 4:
                return 6;
            case 5:
                return 7;
            case 6:
                return 54;
            case 7:
                return 43;
            case 8:
                return 8;
            case 9:
                return 9;
            case 10:
                return 41;
            case 11:
                return 42;
            case 12:
                return 27;
            case 13:
                return 28;
            case 14:
                return 29;
            case 15:
                return 30;
            case 16:
                return 31;
            case 17:
                return 32;
            case 18:
                return 33;
            case 19:
                return 34;
            case 20:
                return 25;
            case 21:
                return 26;
            case 22:
                return 10;
            case 23:
                return 11;
            case 24:
                return 12;
            case 25:
                return 13;
            case 26:
                return 14;
            case 27:
                return 35;
            case 28:
                return 36;
            case 29:
                return 37;
            case 30:
                return 38;
            case 31:
                return 44;
            case 32:
                return 45;
            case 33:
                return 23;
            case 34:
                return 24;
            case 35:
                return 46;
            case 36:
                return 47;
            case 37:
                return 21;
            case 38:
                return 22;
            case 39:
                return 15;
            case 40:
                return 16;
            case 41:
                return 18;
            case 42:
                return 17;
            case 43:
                return 19;
            case 44:
                return 20;
            case 45:
                return 48;
            case 46:
                return 49;
            case 47:
                return 50;
            case 48:
                return 51;
            case 49:
                return 52;
            case 50:
                return 39;
            case 51:
                return 55;
            case 52:
                return 40;
            case 53:
                return 53;
            case 54:
                return 56;
            case 55:
                return 57;
            case 56:
                return 58;
            case 57:
                return 59;
            case 58:
                return 60;
            case 59:
                return 61;
            case 60:
                return 62;
            case 61:
                return 63;
            case 62:
                return 64;
            case 63:
                return 65;
            case 64:
                return 66;
            case 65:
                return 67;
            case 66:
                return 68;
            case 67:
                return 69;
            case 68:
                return 70;
            case 69:
                return 71;
            case 70:
                return 72;
            case 71:
                return 73;
            case 72:
                return 74;
            case 73:
                return 75;
            default:
                if (commandCode >= 74) {
                    // Example: code 74 gives 76 and code 100 gives 102, the inverse of the shift
                    // by two in toCommandCode.
                    return commandCode + 76 - 74;
                }
                // Cases 0 to 73 are all listed, so only negative codes end here, and they give
                // position 0.
                return 0;
        }
    }

    /**
     * Rebuilds cmdItems for one key. selectedIndex is set first. Then, by device mode and key, the
     * method either adds a single fixed-text row or collects candidate records from the session
     * lists in ActivityLiveView_v3.currentDevice2. Finally it ticks each candidate that
     * device.slots already stores for the key and copies the stored tag[0] into dataA[0]. A key
     * without a branch returns early, after selectedIndex has changed but before cmdItems is
     * rebuilt or the adapter refreshed.
     */
    private void loadCommands(int sceneIndex) {

        selectedIndex = sceneIndex;
        // In mode 0 the keys are the raw row positions of voiceCmdNames, and keys 0 to 19 have
        // branches.
        if (device.getMode() == 0) {
            switch (selectedIndex) {
                // Keys 0 and 1 use the four-list collection also used elsewhere. It takes
                // liveChannels, then liveSubChannels, skipping records whose unsigned card type is
                // 190, 191 or 192 in those two, then every record of mainChannels and subChannels,
                // in that order. Example: 3 live records, one of type 191, plus 2 main channels
                // give 4 rows numbered 0 to 3.
                case 0:
                case 1: {
                    if (!cmdItems.isEmpty()) {
                        for (CardSlot item : cmdItems) {
                            item = null;
                        }
                        cmdItems.clear();
                    }
                    int index = 0;
                    for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.liveChannels) {
                        if (temp.getCardTypeUnsigned() != 190 && temp.getCardTypeUnsigned() != 191
                                && temp.getCardTypeUnsigned() != 192) {
                            cmdItems.add(new CardSlot(index, 0, temp));
                            index++;
                        }
                    }
                    for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.liveSubChannels) {
                        if (temp.getCardTypeUnsigned() != 190 && temp.getCardTypeUnsigned() != 191
                                && temp.getCardTypeUnsigned() != 192) {
                            cmdItems.add(new CardSlot(index, 0, temp));
                            index++;
                        }
                    }
                    for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.mainChannels) {
                        cmdItems.add(new CardSlot(index, 0, temp));
                        index++;
                    }
                    for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.subChannels) {
                        cmdItems.add(new CardSlot(index, 0, temp));
                        index++;
                    }
                    // Seeding from the stored list: a candidate is ticked when a stored record's
                    // codeB equals its serial. The first match wins, and its tag[0] becomes the
                    // row's setting. Candidates without a match keep the default flagOne and dataA
                    // from construction. This lookup expects device.slots to hold a list for every
                    // key that reaches it.
                    Integer type = new Integer(selectedIndex);
                    List arrayRecords = device.slots.get(type);
                    for (CardSlot cmdSlot : cmdItems) {
                        CardRecord2 cardRecord = (CardRecord2) cmdSlot.owner;
                        for (ArrayRecord arrayRecord : (List<ArrayRecord>) arrayRecords) {
                            if (arrayRecord.codeB == cardRecord.getSerial()) {
                                cmdSlot.dataA[0] = arrayRecord.tag[0];
                                cmdSlot.flagOne = true;
                                break;
                            }
                        }
                    }
                    break;
                }
                // Keys 2 to 5 list cacheChannels followed by queuedChannels, but only when
                // cacheChannels is non-empty. With an empty cache, queued records are not shown
                // either, and the list stays empty.
                case 2:
                case 3:
                case 4:
                case 5: {
                    if (!cmdItems.isEmpty()) {
                        for (CardSlot item : cmdItems) {
                            item = null;
                        }
                        cmdItems.clear();
                    }
                    if (!ActivityLiveView_v3.currentDevice2.cacheChannels.isEmpty()) {
                        int index = 0;
                        for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.cacheChannels) {
                            cmdItems.add(new CardSlot(index, 0, temp));
                            index++;
                        }
                        for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.queuedChannels) {
                            cmdItems.add(new CardSlot(index, 0, temp));
                            index++;
                        }
                    }
                    Integer type = new Integer(selectedIndex);
                    List arrayRecords = device.slots.get(type);
                    for (CardSlot cmdSlot : cmdItems) {
                        CardRecord2 cardRecord = (CardRecord2) cmdSlot.owner;
                        for (ArrayRecord arrayRecord : (List<ArrayRecord>) arrayRecords) {
                            if (arrayRecord.codeB == cardRecord.getSerial()) {
                                cmdSlot.dataA[0] = arrayRecord.tag[0];
                                cmdSlot.flagOne = true;
                                break;
                            }
                        }
                    }
                    break;
                }
                // Keys 6 and 7 list every record of auxChannels, with no card type filter.
                case 6:
                case 7: {
                    if (!cmdItems.isEmpty()) {
                        for (CardSlot item : cmdItems) {
                            item = null;
                        }
                        cmdItems.clear();
                    }
                    int index = 0;
                    for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.auxChannels) {
                        cmdItems.add(new CardSlot(index, 0, temp));
                        index++;
                    }
                    Integer type = new Integer(selectedIndex);
                    List arrayRecords = device.slots.get(type);
                    for (CardSlot cmdSlot : cmdItems) {
                        CardRecord2 cardRecord = (CardRecord2) cmdSlot.owner;
                        for (ArrayRecord arrayRecord : (List<ArrayRecord>) arrayRecords) {
                            if (arrayRecord.codeB == cardRecord.getSerial()) {
                                cmdSlot.dataA[0] = arrayRecord.tag[0];
                                cmdSlot.flagOne = true;
                                break;
                            }
                        }
                    }
                    break;
                }
                // Keys 8 and 9 list every record of failedChannels.
                case 8:
                case 9: {
                    if (!cmdItems.isEmpty()) {
                        for (CardSlot item : cmdItems) {
                            item = null;
                        }
                        cmdItems.clear();
                    }
                    int index = 0;
                    for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.failedChannels) {
                        cmdItems.add(new CardSlot(index, 0, temp));
                        index++;
                    }
                    Integer type = new Integer(selectedIndex);
                    List arrayRecords = device.slots.get(type);
                    for (CardSlot cmdSlot : cmdItems) {
                        CardRecord2 cardRecord = (CardRecord2) cmdSlot.owner;
                        for (ArrayRecord arrayRecord : (List<ArrayRecord>) arrayRecords) {
                            if (arrayRecord.codeB == cardRecord.getSerial()) {
                                cmdSlot.dataA[0] = arrayRecord.tag[0];
                                cmdSlot.flagOne = true;
                                break;
                            }
                        }
                    }
                    break;
                }
                // Keys 10 to 12 list every record of pendingChannels.
                case 10:
                case 11:
                case 12: {
                    if (!cmdItems.isEmpty()) {
                        for (CardSlot item : cmdItems) {
                            item = null;
                        }
                        cmdItems.clear();
                    }
                    int index = 0;
                    for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.pendingChannels) {
                        cmdItems.add(new CardSlot(index, 0, temp));
                        index++;
                    }
                    Integer type = new Integer(selectedIndex);
                    List arrayRecords = device.slots.get(type);
                    for (CardSlot cmdSlot : cmdItems) {
                        CardRecord2 cardRecord = (CardRecord2) cmdSlot.owner;
                        for (ArrayRecord arrayRecord : (List<ArrayRecord>) arrayRecords) {
                            if (arrayRecord.codeB == cardRecord.getSerial()) {
                                cmdSlot.dataA[0] = arrayRecord.tag[0];
                                cmdSlot.flagOne = true;
                                break;
                            }
                        }
                    }
                    break;
                }
                // Keys 13 and 14 list every record of queryChannels.
                case 13:
                case 14: {
                    if (!cmdItems.isEmpty()) {
                        for (CardSlot item : cmdItems) {
                            item = null;
                        }
                        cmdItems.clear();
                    }
                    int index = 0;
                    for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.queryChannels) {
                        cmdItems.add(new CardSlot(index, 0, temp));
                        index++;
                    }
                    Integer type = new Integer(selectedIndex);
                    List arrayRecords = device.slots.get(type);
                    for (CardSlot cmdSlot : cmdItems) {
                        CardRecord2 cardRecord = (CardRecord2) cmdSlot.owner;
                        for (ArrayRecord arrayRecord : (List<ArrayRecord>) arrayRecords) {
                            if (arrayRecord.codeB == cardRecord.getSerial()) {
                                cmdSlot.dataA[0] = arrayRecord.tag[0];
                                cmdSlot.flagOne = true;
                                break;
                            }
                        }
                    }
                    break;
                }
                // Keys 15 and 19 list the scene entries from sceneItems instead of channel
                // records. A scene is ticked when a stored codeB equals its minorVersion, which is
                // also what the save handler writes for kind 1 rows. Unlike the channel branches,
                // a missing stored list is accepted here and leaves every scene unticked.
                case 15:
                case 19: {
                    if (!cmdItems.isEmpty()) {
                        for (CardSlot item : cmdItems) {
                            item = null;
                        }
                        cmdItems.clear();
                    }
                    int index = 0;
                    for (NameRecord temp : sceneItems) {
                        cmdItems.add(new CardSlot(index, 1, temp));
                        index++;
                    }
                    Integer type = new Integer(selectedIndex);
                    List arrayRecords = device.slots.get(type);
                    if (arrayRecords != null) {
                        for (CardSlot cmdSlot : cmdItems) {
                            NameRecord nameRecord = (NameRecord) cmdSlot.owner;
                            for (ArrayRecord arrayRecord : (List<ArrayRecord>) arrayRecords) {
                                if (arrayRecord.codeB == nameRecord.minorVersion) {
                                    cmdSlot.flagOne = true;
                                    cmdSlot.dataA[0] = arrayRecord.tag[0];
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
                // Keys 16 to 18 leave the right list empty. The adapter refresh still runs, and
                // the save button returns at once for these keys.
                case 16:
                case 17:
                case 18:
                    if (!cmdItems.isEmpty()) {
                        for (CardSlot item : cmdItems) {
                            item = null;
                        }
                        cmdItems.clear();
                    }
                    break;
                // Any other mode 0 key, 20 or above, returns before the adapter refresh.
                default:
                    return;
            }
        } else if (device.getMode() == 1 || device.getMode() == 2) {
            // Modes 1 and 2 receive row + 1, so row 0 arrives as key 1. Keys 1 to 9, rows 0 to 8,
            // get a single kind 3 row, which blocks saving.
            switch (selectedIndex) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    if (!cmdItems.isEmpty()) {
                        for (CardSlot item : cmdItems) {
                            item = null;
                        }
                        cmdItems.clear();
                    }
                    cmdItems.add(new CardSlot(0, 3, null));
                    break;
                // Keys 10 and 11 use the four-list collection with the 190, 191 and 192 card type
                // filter on the live lists.
                case 10:
                case 11: {
                    if (!cmdItems.isEmpty()) {
                        for (CardSlot item : cmdItems) {
                            item = null;
                        }
                        cmdItems.clear();
                    }
                    int index = 0;
                    for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.liveChannels) {
                        if (temp.getCardTypeUnsigned() != 190 && temp.getCardTypeUnsigned() != 191
                                && temp.getCardTypeUnsigned() != 192) {
                            cmdItems.add(new CardSlot(index, 0, temp));
                            index++;
                        }
                    }
                    for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.liveSubChannels) {
                        if (temp.getCardTypeUnsigned() != 190 && temp.getCardTypeUnsigned() != 191
                                && temp.getCardTypeUnsigned() != 192) {
                            cmdItems.add(new CardSlot(index, 0, temp));
                            index++;
                        }
                    }
                    for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.mainChannels) {
                        cmdItems.add(new CardSlot(index, 0, temp));
                        index++;
                    }
                    for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.subChannels) {
                        cmdItems.add(new CardSlot(index, 0, temp));
                        index++;
                    }
                    Integer type = new Integer(selectedIndex);
                    List arrayRecords = device.slots.get(type);
                    for (CardSlot cmdSlot : cmdItems) {
                        CardRecord2 cardRecord = (CardRecord2) cmdSlot.owner;
                        for (ArrayRecord arrayRecord : (List<ArrayRecord>) arrayRecords) {
                            if (arrayRecord.codeB == cardRecord.getSerial()) {
                                cmdSlot.flagOne = true;
                                cmdSlot.dataA[0] = arrayRecord.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                // Keys 12 to 14 list every record of pendingChannels.
                case 12:
                case 13:
                case 14: {
                    if (!cmdItems.isEmpty()) {
                        for (CardSlot item : cmdItems) {
                            item = null;
                        }
                        cmdItems.clear();
                    }
                    int index = 0;
                    for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.pendingChannels) {
                        cmdItems.add(new CardSlot(index, 0, temp));
                        index++;
                    }
                    Integer type = new Integer(selectedIndex);
                    List arrayRecords = device.slots.get(type);
                    for (CardSlot cmdSlot : cmdItems) {
                        CardRecord2 cardRecord = (CardRecord2) cmdSlot.owner;
                        for (ArrayRecord arrayRecord : (List<ArrayRecord>) arrayRecords) {
                            if (arrayRecord.codeB == cardRecord.getSerial()) {
                                cmdSlot.flagOne = true;
                                cmdSlot.dataA[0] = arrayRecord.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                // Keys 15 and 16 list cache then queued channels, again only when cacheChannels is
                // non-empty.
                case 15:
                case 16: {
                    if (!cmdItems.isEmpty()) {
                        for (CardSlot item : cmdItems) {
                            item = null;
                        }
                        cmdItems.clear();
                    }
                    if (!ActivityLiveView_v3.currentDevice2.cacheChannels.isEmpty()) {
                        int index = 0;
                        for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.cacheChannels) {
                            cmdItems.add(new CardSlot(index, 0, temp));
                            index++;
                        }
                        for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.queuedChannels) {
                            cmdItems.add(new CardSlot(index, 0, temp));
                            index++;
                        }
                    }
                    Integer type = new Integer(selectedIndex);
                    List arrayRecords = device.slots.get(type);
                    for (CardSlot cmdSlot : cmdItems) {
                        CardRecord2 cardRecord = (CardRecord2) cmdSlot.owner;
                        for (ArrayRecord arrayRecord : (List<ArrayRecord>) arrayRecords) {
                            if (arrayRecord.codeB == cardRecord.getSerial()) {
                                cmdSlot.flagOne = true;
                                cmdSlot.dataA[0] = arrayRecord.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                // Keys above 16 (rows 16 and later) return without rebuilding the list.
                default:
                    return;
            }
        } else if (device.getMode() == 6 || device.getMode() == 7) {
            // Modes 6 and 7 use the raw row as the key. Keys 0 to 8 get a single kind 3 row, and
            // keys 9 to 23 build lists.
            switch (selectedIndex) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    if (!cmdItems.isEmpty()) {
                        for (CardSlot item : cmdItems) {
                            item = null;
                        }
                        cmdItems.clear();
                    }
                    cmdItems.add(new CardSlot(0, 3, null));
                    break;
                // Keys 9 and 10 use the four-list collection. In getView, key 9 also shows the
                // colour panel for type 20 records whose mode is not 1.
                case 9:
                case 10: {
                    if (!cmdItems.isEmpty()) {
                        for (CardSlot item : cmdItems) {
                            item = null;
                        }
                        cmdItems.clear();
                    }
                    int index = 0;
                    for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.liveChannels) {
                        if (temp.getCardTypeUnsigned() != 190 && temp.getCardTypeUnsigned() != 191
                                && temp.getCardTypeUnsigned() != 192) {
                            cmdItems.add(new CardSlot(index, 0, temp));
                            index++;
                        }
                    }
                    for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.liveSubChannels) {
                        if (temp.getCardTypeUnsigned() != 190 && temp.getCardTypeUnsigned() != 191
                                && temp.getCardTypeUnsigned() != 192) {
                            cmdItems.add(new CardSlot(index, 0, temp));
                            index++;
                        }
                    }
                    for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.mainChannels) {
                        cmdItems.add(new CardSlot(index, 0, temp));
                        index++;
                    }
                    for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.subChannels) {
                        cmdItems.add(new CardSlot(index, 0, temp));
                        index++;
                    }
                    Integer type = new Integer(selectedIndex);
                    List arrayRecords = device.slots.get(type);
                    for (CardSlot cmdSlot : cmdItems) {
                        CardRecord2 cardRecord = (CardRecord2) cmdSlot.owner;
                        for (ArrayRecord arrayRecord : (List<ArrayRecord>) arrayRecords) {
                            if (arrayRecord.codeB == cardRecord.getSerial()) {
                                cmdSlot.flagOne = true;
                                cmdSlot.dataA[0] = arrayRecord.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                // Keys 11 and 12 list every record of pendingChannels.
                case 11:
                case 12: {
                    if (!cmdItems.isEmpty()) {
                        for (CardSlot item : cmdItems) {
                            item = null;
                        }
                        cmdItems.clear();
                    }
                    int index = 0;
                    for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.pendingChannels) {
                        cmdItems.add(new CardSlot(index, 0, temp));
                        index++;
                    }
                    Integer type = new Integer(selectedIndex);
                    List arrayRecords = device.slots.get(type);
                    for (CardSlot cmdSlot : cmdItems) {
                        CardRecord2 cardRecord = (CardRecord2) cmdSlot.owner;
                        for (ArrayRecord arrayRecord : (List<ArrayRecord>) arrayRecords) {
                            if (arrayRecord.codeB == cardRecord.getSerial()) {
                                cmdSlot.flagOne = true;
                                cmdSlot.dataA[0] = arrayRecord.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                // Keys 13 and 14 list cache then queued channels, only when cacheChannels is
                // non-empty.
                case 13:
                case 14: {
                    if (!cmdItems.isEmpty()) {
                        for (CardSlot item : cmdItems) {
                            item = null;
                        }
                        cmdItems.clear();
                    }
                    if (!ActivityLiveView_v3.currentDevice2.cacheChannels.isEmpty()) {
                        int index = 0;
                        for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.cacheChannels) {
                            cmdItems.add(new CardSlot(index, 0, temp));
                            index++;
                        }
                        for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.queuedChannels) {
                            cmdItems.add(new CardSlot(index, 0, temp));
                            index++;
                        }
                    }
                    Integer type = new Integer(selectedIndex);
                    List arrayRecords = device.slots.get(type);
                    for (CardSlot cmdSlot : cmdItems) {
                        CardRecord2 cardRecord = (CardRecord2) cmdSlot.owner;
                        for (ArrayRecord arrayRecord : (List<ArrayRecord>) arrayRecords) {
                            if (arrayRecord.codeB == cardRecord.getSerial()) {
                                cmdSlot.flagOne = true;
                                cmdSlot.dataA[0] = arrayRecord.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                // Keys 15 and 16 list filtered liveSubChannels first, then filtered liveChannels,
                // then all failedChannels; the sub list leads here, unlike the four-list
                // collection. getView shows the fan panel under key 15 only, for type 4, mode 0
                // records.
                case 15:
                case 16: {
                    if (!cmdItems.isEmpty()) {
                        for (CardSlot item : cmdItems) {
                            item = null;
                        }
                        cmdItems.clear();
                    }
                    int index = 0;
                    for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.liveSubChannels) {
                        if (temp.getCardTypeUnsigned() != 190 && temp.getCardTypeUnsigned() != 191
                                && temp.getCardTypeUnsigned() != 192) {
                            cmdItems.add(new CardSlot(index, 0, temp));
                            index++;
                        }
                    }
                    for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.liveChannels) {
                        if (temp.getCardTypeUnsigned() != 190 && temp.getCardTypeUnsigned() != 191
                                && temp.getCardTypeUnsigned() != 192) {
                            cmdItems.add(new CardSlot(index, 0, temp));
                            index++;
                        }
                    }
                    for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.failedChannels) {
                        cmdItems.add(new CardSlot(index, 0, temp));
                        index++;
                    }
                    Integer type = new Integer(selectedIndex);
                    List arrayRecords = device.slots.get(type);
                    for (CardSlot cmdSlot : cmdItems) {
                        CardRecord2 cardRecord = (CardRecord2) cmdSlot.owner;
                        for (ArrayRecord arrayRecord : (List<ArrayRecord>) arrayRecords) {
                            if (arrayRecord.codeB == cardRecord.getSerial()) {
                                cmdSlot.flagOne = true;
                                cmdSlot.dataA[0] = arrayRecord.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                // Key 17 lists every record of playbackChannels.
                case 17: {
                    if (!cmdItems.isEmpty()) {
                        for (CardSlot item : cmdItems) {
                            item = null;
                        }
                        cmdItems.clear();
                    }
                    int index = 0;
                    for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.playbackChannels) {
                        cmdItems.add(new CardSlot(index, 0, temp));
                        index++;
                    }
                    Integer type = new Integer(selectedIndex);
                    List arrayRecords = device.slots.get(type);
                    for (CardSlot cmdSlot : cmdItems) {
                        CardRecord2 cardRecord = (CardRecord2) cmdSlot.owner;
                        for (ArrayRecord arrayRecord : (List<ArrayRecord>) arrayRecords) {
                            if (arrayRecord.codeB == cardRecord.getSerial()) {
                                cmdSlot.flagOne = true;
                                cmdSlot.dataA[0] = arrayRecord.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                // Keys 18 and 19 list every record of recordChannels.
                case 18:
                case 19: {
                    if (!cmdItems.isEmpty()) {
                        for (CardSlot item : cmdItems) {
                            item = null;
                        }
                        cmdItems.clear();
                    }
                    int index = 0;
                    for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.recordChannels) {
                        cmdItems.add(new CardSlot(index, 0, temp));
                        index++;
                    }
                    Integer type = new Integer(selectedIndex);
                    List arrayRecords = device.slots.get(type);
                    for (CardSlot cmdSlot : cmdItems) {
                        CardRecord2 cardRecord = (CardRecord2) cmdSlot.owner;
                        for (ArrayRecord arrayRecord : (List<ArrayRecord>) arrayRecords) {
                            if (arrayRecord.codeB == cardRecord.getSerial()) {
                                cmdSlot.flagOne = true;
                                cmdSlot.dataA[0] = arrayRecord.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                // Keys 20 and 21 list liveSubChannels without types 190, 191 and 192, followed by
                // every record of linkedChannels.
                case 20:
                case 21: {
                    if (!cmdItems.isEmpty()) {
                        for (CardSlot item : cmdItems) {
                            item = null;
                        }
                        cmdItems.clear();
                    }
                    int index = 0;
                    for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.liveSubChannels) {
                        if (temp.getCardTypeUnsigned() != 190 && temp.getCardTypeUnsigned() != 191
                                && temp.getCardTypeUnsigned() != 192) {
                            cmdItems.add(new CardSlot(index, 0, temp));
                            index++;
                        }
                    }
                    for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.linkedChannels) {
                        cmdItems.add(new CardSlot(index, 0, temp));
                        index++;
                    }
                    Integer type = new Integer(selectedIndex);
                    List arrayRecords = device.slots.get(type);
                    for (CardSlot cmdSlot : cmdItems) {
                        CardRecord2 cardRecord = (CardRecord2) cmdSlot.owner;
                        for (ArrayRecord arrayRecord : (List<ArrayRecord>) arrayRecords) {
                            if (arrayRecord.codeB == cardRecord.getSerial()) {
                                cmdSlot.flagOne = true;
                                cmdSlot.dataA[0] = arrayRecord.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                // Keys 22 and 23 list mainChannels followed by subChannels, with no filter.
                case 22:
                case 23: {
                    if (!cmdItems.isEmpty()) {
                        for (CardSlot item : cmdItems) {
                            item = null;
                        }
                        cmdItems.clear();
                    }
                    int index = 0;
                    for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.mainChannels) {
                        cmdItems.add(new CardSlot(index, 0, temp));
                        index++;
                    }
                    for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.subChannels) {
                        cmdItems.add(new CardSlot(index, 0, temp));
                        index++;
                    }
                    Integer type = new Integer(selectedIndex);
                    List arrayRecords = device.slots.get(type);
                    for (CardSlot cmdSlot : cmdItems) {
                        CardRecord2 cardRecord = (CardRecord2) cmdSlot.owner;
                        for (ArrayRecord arrayRecord : (List<ArrayRecord>) arrayRecords) {
                            if (arrayRecord.codeB == cardRecord.getSerial()) {
                                cmdSlot.flagOne = true;
                                cmdSlot.dataA[0] = arrayRecord.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                default:
                    return;
            }
        } else if (device.getMode() == 13 || device.getMode() == 14) {
            // Modes 13 and 14 receive row + 2, so only rows 0 to 4 (keys 2 to 6) pass this check,
            // and every other row returns early. Each accepted key gets a single kind 6 row with
            // fixed text. Saving it clears the stored list for the key and sends a header with a
            // record count of 0.
            if (selectedIndex != 2 && selectedIndex != 3 && selectedIndex != 4 && selectedIndex != 5
                    && selectedIndex != 6) {
                return;
            }
            if (!cmdItems.isEmpty()) {
                for (CardSlot item : cmdItems) {
                    item = null;
                }
                cmdItems.clear();
            }
            cmdItems.add(new CardSlot(0, 6, null));
        } else if (device.getMode() == 9 || device.getMode() == 11 || device.getMode() == 10
                || device.getMode() == 12) {
            // Modes 9 to 12 receive toUiPosition(row). Keys 77 to 171 are split by parity: even
            // keys get a channel list and odd keys a single kind 7 row. Example: row 80 gives key
            // 82, a channel list; row 79 gives key 81, a kind 7 row.
            if (selectedIndex >= 77 && selectedIndex <= 171) {
                if (selectedIndex % 2 == 0) {
                    if (!cmdItems.isEmpty()) {
                        for (CardSlot item : cmdItems) {
                            item = null;
                        }
                        cmdItems.clear();
                    }
                    int index = 0;
                    // Key 92 (row 90) lists linkedChannels whose mode is not 3 or 4, then every
                    // record of remoteChannels. Other even keys use the four-list collection.
                    if (selectedIndex == 92) {
                        for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.linkedChannels) {
                            if (temp.getMode() != 3 && temp.getMode() != 4) {
                                cmdItems.add(new CardSlot(index, 0, temp));
                                index++;
                            }
                        }
                        for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.remoteChannels) {
                            cmdItems.add(new CardSlot(index, 0, temp));
                            index++;
                        }
                    } else {
                        for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.liveChannels) {
                            if (temp.getCardTypeUnsigned() != 190 && temp.getCardTypeUnsigned() != 191
                                    && temp.getCardTypeUnsigned() != 192) {
                                cmdItems.add(new CardSlot(index, 0, temp));
                                index++;
                            }
                        }
                        for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.liveSubChannels) {
                            if (temp.getCardTypeUnsigned() != 190 && temp.getCardTypeUnsigned() != 191
                                    && temp.getCardTypeUnsigned() != 192) {
                                cmdItems.add(new CardSlot(index, 0, temp));
                                index++;
                            }
                        }
                        for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.mainChannels) {
                            cmdItems.add(new CardSlot(index, 0, temp));
                            index++;
                        }
                        for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.subChannels) {
                            cmdItems.add(new CardSlot(index, 0, temp));
                            index++;
                        }
                    }
                    // The seeding covers both even-key lists and expects a stored list for the
                    // key.
                    Integer type = new Integer(selectedIndex);
                    List arrayRecords = device.slots.get(type);
                    for (CardSlot cmdSlot : cmdItems) {
                        CardRecord2 cardRecord = (CardRecord2) cmdSlot.owner;
                        for (ArrayRecord arrayRecord : (List<ArrayRecord>) arrayRecords) {
                            if (arrayRecord.codeB == cardRecord.getSerial()) {
                                cmdSlot.flagOne = true;
                                cmdSlot.dataA[0] = arrayRecord.tag[0];
                                break;
                            }
                        }
                    }
                } else {
                    if (!cmdItems.isEmpty()) {
                        for (CardSlot item : cmdItems) {
                            item = null;
                        }
                        cmdItems.clear();
                    }
                    cmdItems.add(new CardSlot(0, 7, null));
                }
            } else {
                // Keys outside 77 to 171 are matched one by one. The keys in this first group get
                // a single kind 3 row and cannot be saved; key 54, for example, comes from row 6,
                // and key 2 from row 0.
                switch (selectedIndex) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 54:
                    case 178:
                    case 179:
                    case 184:
                    case 185:
                    case 186:
                    case 187:
                        if (!cmdItems.isEmpty()) {
                            for (CardSlot item : cmdItems) {
                                item = null;
                            }
                            cmdItems.clear();
                        }
                        cmdItems.add(new CardSlot(0, 3, null));
                        break;
                    // Keys 10, 70 and 73 list every record of pendingChannels.
                    case 10:
                    case 70:
                    case 73: {
                        if (!cmdItems.isEmpty()) {
                            for (CardSlot item : cmdItems) {
                                item = null;
                            }
                            cmdItems.clear();
                        }
                        int index = 0;
                        for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.pendingChannels) {
                            cmdItems.add(new CardSlot(index, 0, temp));
                            index++;
                        }
                        Integer type = new Integer(selectedIndex);
                        List arrayRecords = device.slots.get(type);
                        for (CardSlot cmdSlot : cmdItems) {
                            CardRecord2 cardRecord = (CardRecord2) cmdSlot.owner;
                            for (ArrayRecord arrayRecord : (List<ArrayRecord>) arrayRecords) {
                                if (arrayRecord.codeB == cardRecord.getSerial()) {
                                    cmdSlot.flagOne = true;
                                    cmdSlot.dataA[0] = arrayRecord.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    // These keys show a single kind 7 row. Unlike kind 3, it does not stop the
                    // save handler, which then clears the stored list and sends a header with a
                    // record count of 0, because kind 7 rows are skipped when records are built.
                    case 11:
                    case 12:
                    case 14:
                    case 24:
                    case 36:
                    case 38:
                    case 53:
                    case 55:
                    case 57:
                    case 59:
                    case 61:
                    case 63:
                    case 65:
                    case 67:
                    case 69:
                    case 71:
                    case 72:
                    case 74:
                    case 75:
                    case 173:
                    case 175:
                    case 177:
                    case 189:
                        if (!cmdItems.isEmpty()) {
                            for (CardSlot item : cmdItems) {
                                item = null;
                            }
                            cmdItems.clear();
                        }
                        cmdItems.add(new CardSlot(0, 7, null));
                        break;
                    // Key 13 lists groupChannels. The list is checked for null and emptiness
                    // first, and either case leaves the right list empty.
                    case 13: {
                        if (!cmdItems.isEmpty()) {
                            for (CardSlot item : cmdItems) {
                                item = null;
                            }
                            cmdItems.clear();
                        }
                        List<CardRecord2> groupChannels = ActivityLiveView_v3.currentDevice2.groupChannels;
                        if (groupChannels != null && !groupChannels.isEmpty()) {
                            int index = 0;
                            for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.groupChannels) {
                                cmdItems.add(new CardSlot(index, 0, temp));
                                index++;
                            }
                        }
                        Integer type = new Integer(selectedIndex);
                        List arrayRecords = device.slots.get(type);
                        for (CardSlot cmdSlot : cmdItems) {
                            CardRecord2 cardRecord = (CardRecord2) cmdSlot.owner;
                            for (ArrayRecord arrayRecord : (List<ArrayRecord>) arrayRecords) {
                                if (arrayRecord.codeB == cardRecord.getSerial()) {
                                    cmdSlot.flagOne = true;
                                    cmdSlot.dataA[0] = arrayRecord.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    // Key 15 lists every record of auxChannels.
                    case 15: {
                        if (!cmdItems.isEmpty()) {
                            for (CardSlot item : cmdItems) {
                                item = null;
                            }
                            cmdItems.clear();
                        }
                        int index = 0;
                        for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.auxChannels) {
                            cmdItems.add(new CardSlot(index, 0, temp));
                            index++;
                        }
                        Integer type = new Integer(selectedIndex);
                        List arrayRecords = device.slots.get(type);
                        for (CardSlot cmdSlot : cmdItems) {
                            CardRecord2 cardRecord = (CardRecord2) cmdSlot.owner;
                            for (ArrayRecord arrayRecord : (List<ArrayRecord>) arrayRecords) {
                                if (arrayRecord.codeB == cardRecord.getSerial()) {
                                    cmdSlot.flagOne = true;
                                    cmdSlot.dataA[0] = arrayRecord.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    // Keys 16 to 20 show a single kind 5 row with fixed text.
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                        if (!cmdItems.isEmpty()) {
                            for (CardSlot item : cmdItems) {
                                item = null;
                            }
                            cmdItems.clear();
                        }
                        cmdItems.add(new CardSlot(0, 5, null));
                        break;
                    // Keys 21 and 22 list liveSubChannels, then liveChannels, both also skipping
                    // unsigned card types 22 and 16, then every record of failedChannels. getView
                    // shows the fan panel for type 4, mode 0 records under these keys and no panel
                    // for the rest.
                    case 21:
                    case 22: {
                        if (!cmdItems.isEmpty()) {
                            for (CardSlot item : cmdItems) {
                                item = null;
                            }
                            cmdItems.clear();
                        }
                        int index = 0;
                        for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.liveSubChannels) {
                            if (temp.getCardTypeUnsigned() != 190 && temp.getCardTypeUnsigned() != 191
                                    && temp.getCardTypeUnsigned() != 192 && temp.getCardTypeUnsigned() != 22
                                    && temp.getCardTypeUnsigned() != 16) {
                                cmdItems.add(new CardSlot(index, 0, temp));
                                index++;
                            }
                        }
                        for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.liveChannels) {
                            if (temp.getCardTypeUnsigned() != 190 && temp.getCardTypeUnsigned() != 191
                                    && temp.getCardTypeUnsigned() != 192 && temp.getCardTypeUnsigned() != 22
                                    && temp.getCardTypeUnsigned() != 16) {
                                cmdItems.add(new CardSlot(index, 0, temp));
                                index++;
                            }
                        }
                        for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.failedChannels) {
                            cmdItems.add(new CardSlot(index, 0, temp));
                            index++;
                        }
                        Integer type = new Integer(selectedIndex);
                        List arrayRecords = device.slots.get(type);
                        for (CardSlot cmdSlot : cmdItems) {
                            CardRecord2 cardRecord = (CardRecord2) cmdSlot.owner;
                            for (ArrayRecord arrayRecord : (List<ArrayRecord>) arrayRecords) {
                                if (arrayRecord.codeB == cardRecord.getSerial()) {
                                    cmdSlot.flagOne = true;
                                    cmdSlot.dataA[0] = arrayRecord.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    // Keys 23 and 176 use the same linked and remote channel collection as key 92.
                    case 23:
                    case 176: {
                        if (!cmdItems.isEmpty()) {
                            for (CardSlot item : cmdItems) {
                                item = null;
                            }
                            cmdItems.clear();
                        }
                        int index = 0;
                        for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.linkedChannels) {
                            if (temp.getMode() != 3 && temp.getMode() != 4) {
                                cmdItems.add(new CardSlot(index, 0, temp));
                                index++;
                            }
                        }
                        for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.remoteChannels) {
                            cmdItems.add(new CardSlot(index, 0, temp));
                            index++;
                        }
                        Integer type = new Integer(selectedIndex);
                        List arrayRecords = device.slots.get(type);
                        for (CardSlot cmdSlot : cmdItems) {
                            CardRecord2 cardRecord = (CardRecord2) cmdSlot.owner;
                            for (ArrayRecord arrayRecord : (List<ArrayRecord>) arrayRecords) {
                                if (arrayRecord.codeB == cardRecord.getSerial()) {
                                    cmdSlot.flagOne = true;
                                    cmdSlot.dataA[0] = arrayRecord.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    // Keys 25 to 34 show a single kind 6 row with fixed text.
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                        if (!cmdItems.isEmpty()) {
                            for (CardSlot item : cmdItems) {
                                item = null;
                            }
                            cmdItems.clear();
                        }
                        cmdItems.add(new CardSlot(0, 6, null));
                        break;
                    // Key 35 uses the four-list collection. In getView its type 20 records with a
                    // mode other than 1 get the warm, cold and colour choices.
                    case 35: {
                        if (!cmdItems.isEmpty()) {
                            for (CardSlot item : cmdItems) {
                                item = null;
                            }
                            cmdItems.clear();
                        }
                        int index = 0;
                        for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.liveChannels) {
                            if (temp.getCardTypeUnsigned() != 190 && temp.getCardTypeUnsigned() != 191
                                    && temp.getCardTypeUnsigned() != 192) {
                                cmdItems.add(new CardSlot(index, 0, temp));
                                index++;
                            }
                        }
                        for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.liveSubChannels) {
                            if (temp.getCardTypeUnsigned() != 190 && temp.getCardTypeUnsigned() != 191
                                    && temp.getCardTypeUnsigned() != 192) {
                                cmdItems.add(new CardSlot(index, 0, temp));
                                index++;
                            }
                        }
                        for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.mainChannels) {
                            cmdItems.add(new CardSlot(index, 0, temp));
                            index++;
                        }
                        for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.subChannels) {
                            cmdItems.add(new CardSlot(index, 0, temp));
                            index++;
                        }
                        Integer type = new Integer(selectedIndex);
                        List arrayRecords = device.slots.get(type);
                        for (CardSlot cmdSlot : cmdItems) {
                            CardRecord2 cardRecord = (CardRecord2) cmdSlot.owner;
                            for (ArrayRecord arrayRecord : (List<ArrayRecord>) arrayRecords) {
                                if (arrayRecord.codeB == cardRecord.getSerial()) {
                                    cmdSlot.flagOne = true;
                                    cmdSlot.dataA[0] = arrayRecord.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    // Key 37 lists every record of recordChannels.
                    case 37: {
                        if (!cmdItems.isEmpty()) {
                            for (CardSlot item : cmdItems) {
                                item = null;
                            }
                            cmdItems.clear();
                        }
                        int index = 0;
                        for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.recordChannels) {
                            cmdItems.add(new CardSlot(index, 0, temp));
                            index++;
                        }
                        Integer type = new Integer(selectedIndex);
                        List arrayRecords = device.slots.get(type);
                        for (CardSlot cmdSlot : cmdItems) {
                            CardRecord2 cardRecord = (CardRecord2) cmdSlot.owner;
                            for (ArrayRecord arrayRecord : (List<ArrayRecord>) arrayRecords) {
                                if (arrayRecord.codeB == cardRecord.getSerial()) {
                                    cmdSlot.flagOne = true;
                                    cmdSlot.dataA[0] = arrayRecord.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    // Keys 39 and 56 list the CardState payloads of eventItems entries whose code
                    // is 0 and whose protocol is 126 for key 39 or 127 for key 56. They are kind 2
                    // rows, matched to stored records by getMode instead of a serial.
                    case 39:
                    case 56: {
                        if (!cmdItems.isEmpty()) {
                            for (CardSlot item : cmdItems) {
                                item = null;
                            }
                            cmdItems.clear();
                        }
                        int protocol = selectedIndex == 39 ? 126 : 127;
                        List<Message2> eventItems = ActivityLiveView_v3.currentDevice2.eventItems;
                        if (eventItems != null && !eventItems.isEmpty()) {
                            int index = 0;
                            for (Message2 msg : ActivityLiveView_v3.currentDevice2.eventItems) {
                                if (msg.code == 0) {
                                    CardState temp = (CardState) msg.payload;
                                    if (temp.getProtocol() == protocol) {
                                        cmdItems.add(new CardSlot(index, 2, temp));
                                        index++;
                                    }
                                }
                            }
                        }
                        Integer type = new Integer(selectedIndex);
                        List arrayRecords = device.slots.get(type);
                        for (CardSlot cmdSlot : cmdItems) {
                            // For kind 2 rows the match value is the state's getMode, the same
                            // value the save handler writes into codeB for them.
                            int code = cmdSlot.index == 2 ? ((CardState) cmdSlot.owner).getMode() : 0;
                            for (ArrayRecord arrayRecord : (List<ArrayRecord>) arrayRecords) {
                                if (arrayRecord.codeB == code) {
                                    cmdSlot.flagOne = true;
                                    cmdSlot.dataA[0] = arrayRecord.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    // Keys 40 and 62 list deviceStates as kind 2 rows. Key 40 takes protocol 102
                    // or 180 with getKind 2, and key 62 takes protocol 129.
                    case 40:
                    case 62: {
                        if (!cmdItems.isEmpty()) {
                            for (CardSlot item : cmdItems) {
                                item = null;
                            }
                            cmdItems.clear();
                        }
                        List<CardState> deviceStates = ActivityLiveView_v3.currentDevice2.deviceStates;
                        if (deviceStates != null && !deviceStates.isEmpty()) {
                            int index = 0;
                            for (CardState temp : ActivityLiveView_v3.currentDevice2.deviceStates) {
                                if (selectedIndex == 40) {
                                    if ((temp.getProtocol() == 102 || temp.getProtocol() == 180)
                                            && temp.getKind() == 2) {
                                        cmdItems.add(new CardSlot(index, 2, temp));
                                        index++;
                                    }
                                } else if (selectedIndex == 62 && temp.getProtocol() == 129) {
                                    cmdItems.add(new CardSlot(index, 2, temp));
                                    index++;
                                }
                            }
                        }
                        Integer type = new Integer(selectedIndex);
                        List arrayRecords = device.slots.get(type);
                        for (CardSlot cmdSlot : cmdItems) {
                            int code = cmdSlot.index == 2 ? ((CardState) cmdSlot.owner).getMode() : 0;
                            for (ArrayRecord arrayRecord : (List<ArrayRecord>) arrayRecords) {
                                if (arrayRecord.codeB == code) {
                                    cmdSlot.flagOne = true;
                                    cmdSlot.dataA[0] = arrayRecord.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    // Keys 41 to 43 and 180 to 183 mix two kinds. First come pendingMessages
                    // records as kind 0, except unsigned card types 29, 35 and 37. Then come
                    // deviceStates as kind 2. The state filter reads as (protocol 102 and kind not
                    // 2) or protocol 101, 113 or 180, since && binds tighter than ||.
                    case 41:
                    case 42:
                    case 43:
                    case 180:
                    case 181:
                    case 182:
                    case 183: {
                        if (!cmdItems.isEmpty()) {
                            for (CardSlot item : cmdItems) {
                                item = null;
                            }
                            cmdItems.clear();
                        }
                        int index = 0;
                        for (CardRecord2 temp : ActivityMain.pendingMessages) {
                            if (temp.getCardTypeUnsigned() != 29 && temp.getCardTypeUnsigned() != 35
                                    && temp.getCardTypeUnsigned() != 37) {
                                cmdItems.add(new CardSlot(index, 0, temp));
                                index++;
                            }
                        }
                        List<CardState> deviceStates = ActivityLiveView_v3.currentDevice2.deviceStates;
                        if (deviceStates != null && !deviceStates.isEmpty()) {
                            for (CardState temp : ActivityLiveView_v3.currentDevice2.deviceStates) {
                                if (temp.getProtocol() == 102 && temp.getKind() != 2 || temp.getProtocol() == 101
                                        || temp.getProtocol() == 113 || temp.getProtocol() == 180) {
                                    cmdItems.add(new CardSlot(index, 2, temp));
                                    index++;
                                }
                            }
                        }
                        Integer type = new Integer(selectedIndex);
                        List arrayRecords = device.slots.get(type);
                        for (CardSlot cmdSlot : cmdItems) {
                            // Kind 0 rows match by serial and kind 2 rows by getMode, the same
                            // values the save handler writes into codeB. Any other kind would
                            // compare against 0.
                            int code = cmdSlot.index == 0 ? ((CardRecord2) cmdSlot.owner).getSerial()
                                    : cmdSlot.index == 2 ? ((CardState) cmdSlot.owner).getMode() : 0;
                            for (ArrayRecord arrayRecord : (List<ArrayRecord>) arrayRecords) {
                                if (arrayRecord.codeB == code) {
                                    cmdSlot.flagOne = true;
                                    cmdSlot.dataA[0] = arrayRecord.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    // Keys 44 and 45 list liveChannels, then liveSubChannels, both skipping
                    // unsigned card types 190, 191, 192, 22 and 16, then only those failedChannels
                    // records whose mode is 1.
                    case 44:
                    case 45: {
                        if (!cmdItems.isEmpty()) {
                            for (CardSlot item : cmdItems) {
                                item = null;
                            }
                            cmdItems.clear();
                        }
                        int index = 0;
                        for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.liveChannels) {
                            if (temp.getCardTypeUnsigned() != 190 && temp.getCardTypeUnsigned() != 191
                                    && temp.getCardTypeUnsigned() != 192 && temp.getCardTypeUnsigned() != 22
                                    && temp.getCardTypeUnsigned() != 16) {
                                cmdItems.add(new CardSlot(index, 0, temp));
                                index++;
                            }
                        }
                        for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.liveSubChannels) {
                            if (temp.getCardTypeUnsigned() != 190 && temp.getCardTypeUnsigned() != 191
                                    && temp.getCardTypeUnsigned() != 192 && temp.getCardTypeUnsigned() != 22
                                    && temp.getCardTypeUnsigned() != 16) {
                                cmdItems.add(new CardSlot(index, 0, temp));
                                index++;
                            }
                        }
                        for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.failedChannels) {
                            if (temp.getMode() == 1) {
                                cmdItems.add(new CardSlot(index, 0, temp));
                                index++;
                            }
                        }
                        Integer type = new Integer(selectedIndex);
                        List arrayRecords = device.slots.get(type);
                        for (CardSlot cmdSlot : cmdItems) {
                            CardRecord2 cardRecord = (CardRecord2) cmdSlot.owner;
                            for (ArrayRecord arrayRecord : (List<ArrayRecord>) arrayRecords) {
                                if (arrayRecord.codeB == cardRecord.getSerial()) {
                                    cmdSlot.flagOne = true;
                                    cmdSlot.dataA[0] = arrayRecord.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    // Keys 46 and 47 list every record of playbackChannels.
                    case 46:
                    case 47: {
                        if (!cmdItems.isEmpty()) {
                            for (CardSlot item : cmdItems) {
                                item = null;
                            }
                            cmdItems.clear();
                        }
                        int index = 0;
                        for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.playbackChannels) {
                            cmdItems.add(new CardSlot(index, 0, temp));
                            index++;
                        }
                        Integer type = new Integer(selectedIndex);
                        List arrayRecords = device.slots.get(type);
                        for (CardSlot cmdSlot : cmdItems) {
                            CardRecord2 cardRecord = (CardRecord2) cmdSlot.owner;
                            for (ArrayRecord arrayRecord : (List<ArrayRecord>) arrayRecords) {
                                if (arrayRecord.codeB == cardRecord.getSerial()) {
                                    cmdSlot.flagOne = true;
                                    cmdSlot.dataA[0] = arrayRecord.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    // Key 48 lists cache then queued channels, only when cacheChannels is
                    // non-empty.
                    case 48: {
                        if (!cmdItems.isEmpty()) {
                            for (CardSlot item : cmdItems) {
                                item = null;
                            }
                            cmdItems.clear();
                        }
                        if (!ActivityLiveView_v3.currentDevice2.cacheChannels.isEmpty()) {
                            int index = 0;
                            for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.cacheChannels) {
                                cmdItems.add(new CardSlot(index, 0, temp));
                                index++;
                            }
                            for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.queuedChannels) {
                                cmdItems.add(new CardSlot(index, 0, temp));
                                index++;
                            }
                        }
                        Integer type = new Integer(selectedIndex);
                        List arrayRecords = device.slots.get(type);
                        for (CardSlot cmdSlot : cmdItems) {
                            CardRecord2 cardRecord = (CardRecord2) cmdSlot.owner;
                            for (ArrayRecord arrayRecord : (List<ArrayRecord>) arrayRecords) {
                                if (arrayRecord.codeB == cardRecord.getSerial()) {
                                    cmdSlot.flagOne = true;
                                    cmdSlot.dataA[0] = arrayRecord.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    // Keys 49 to 52 show a single kind 4 row with fixed text.
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                        if (!cmdItems.isEmpty()) {
                            for (CardSlot item : cmdItems) {
                                item = null;
                            }
                            cmdItems.clear();
                        }
                        cmdItems.add(new CardSlot(0, 4, null));
                        break;
                    // Keys 58 and 64 list pendingScenes states as kind 2 rows: protocol 124 for
                    // key 58, 122 for key 64. A missing stored list is accepted here and leaves
                    // every row unticked.
                    case 58:
                    case 64: {
                        if (!cmdItems.isEmpty()) {
                            for (CardSlot item : cmdItems) {
                                item = null;
                            }
                            cmdItems.clear();
                        }
                        List<CardState> pendingScenes = ActivityLiveView_v3.currentDevice2.pendingScenes;
                        if (pendingScenes != null && !pendingScenes.isEmpty()) {
                            int index = 0;
                            for (CardState temp : ActivityLiveView_v3.currentDevice2.pendingScenes) {
                                if (selectedIndex == 58) {
                                    if (temp.getProtocol() == 124) {
                                        cmdItems.add(new CardSlot(index, 2, temp));
                                        index++;
                                    }
                                } else if (selectedIndex == 64 && temp.getProtocol() == 122) {
                                    cmdItems.add(new CardSlot(index, 2, temp));
                                    index++;
                                }
                            }
                        }
                        Integer type = new Integer(selectedIndex);
                        List arrayRecords = device.slots.get(type);
                        if (arrayRecords != null) {
                            for (CardSlot cmdSlot : cmdItems) {
                                int code = cmdSlot.index == 2 ? ((CardState) cmdSlot.owner).getMode() : 0;
                                for (ArrayRecord arrayRecord : (List<ArrayRecord>) arrayRecords) {
                                    if (arrayRecord.codeB == code) {
                                        cmdSlot.flagOne = true;
                                        cmdSlot.dataA[0] = arrayRecord.tag[0];
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    // Key 60 empties the right list, so the save button returns at once for it.
                    case 60:
                        if (!cmdItems.isEmpty()) {
                            for (CardSlot item : cmdItems) {
                                item = null;
                            }
                            cmdItems.clear();
                        }
                        break;
                    // Keys 66 and 68 list every record of liveChannels and liveSubChannels,
                    // without the card type filter used elsewhere. Key 66 adds idleChannels
                    // records of unsigned card type 24, or of type 27 with mode 6.
                    case 66:
                    case 68: {
                        if (!cmdItems.isEmpty()) {
                            for (CardSlot item : cmdItems) {
                                item = null;
                            }
                            cmdItems.clear();
                        }
                        int index = 0;
                        for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.liveChannels) {
                            cmdItems.add(new CardSlot(index, 0, temp));
                            index++;
                        }
                        for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.liveSubChannels) {
                            cmdItems.add(new CardSlot(index, 0, temp));
                            index++;
                        }
                        if (selectedIndex == 66) {
                            for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.idleChannels) {
                                if (temp.getCardTypeUnsigned() == 24
                                        || (temp.getCardTypeUnsigned() == 27 && temp.getMode() == 6)) {
                                    cmdItems.add(new CardSlot(index, 0, temp));
                                    index++;
                                }
                            }
                        }
                        Integer type = new Integer(selectedIndex);
                        List arrayRecords = device.slots.get(type);
                        for (CardSlot cmdSlot : cmdItems) {
                            CardRecord2 cardRecord = (CardRecord2) cmdSlot.owner;
                            for (ArrayRecord arrayRecord : (List<ArrayRecord>) arrayRecords) {
                                if (arrayRecord.codeB == cardRecord.getSerial()) {
                                    cmdSlot.flagOne = true;
                                    cmdSlot.dataA[0] = arrayRecord.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    // Key 76 (row 74) lists subChannels only. getView hides the warm and cold
                    // choices under this key.
                    case 76: {
                        if (!cmdItems.isEmpty()) {
                            for (CardSlot item : cmdItems) {
                                item = null;
                            }
                            cmdItems.clear();
                        }
                        int index = 0;
                        for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.subChannels) {
                            cmdItems.add(new CardSlot(index, 0, temp));
                            index++;
                        }
                        Integer type = new Integer(selectedIndex);
                        List arrayRecords = device.slots.get(type);
                        for (CardSlot cmdSlot : cmdItems) {
                            CardRecord2 cardRecord = (CardRecord2) cmdSlot.owner;
                            for (ArrayRecord arrayRecord : (List<ArrayRecord>) arrayRecords) {
                                if (arrayRecord.codeB == cardRecord.getSerial()) {
                                    cmdSlot.flagOne = true;
                                    cmdSlot.dataA[0] = arrayRecord.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    // Key 172 lists staleChannels records of unsigned card type 11 with mode 4.
                    case 172: {
                        if (!cmdItems.isEmpty()) {
                            for (CardSlot item : cmdItems) {
                                item = null;
                            }
                            cmdItems.clear();
                        }
                        int index = 0;
                        for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.staleChannels) {
                            if (temp.getCardTypeUnsigned() == 11 && temp.getMode() == 4) {
                                cmdItems.add(new CardSlot(index, 0, temp));
                                index++;
                            }
                        }
                        Integer type = new Integer(selectedIndex);
                        List arrayRecords = device.slots.get(type);
                        for (CardSlot cmdSlot : cmdItems) {
                            CardRecord2 cardRecord = (CardRecord2) cmdSlot.owner;
                            for (ArrayRecord arrayRecord : (List<ArrayRecord>) arrayRecords) {
                                if (arrayRecord.codeB == cardRecord.getSerial()) {
                                    cmdSlot.flagOne = true;
                                    cmdSlot.dataA[0] = arrayRecord.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    // Key 174 lists liveChannels and liveSubChannels, skipping types 190, 191 and
                    // 192.
                    case 174: {
                        if (!cmdItems.isEmpty()) {
                            for (CardSlot item : cmdItems) {
                                item = null;
                            }
                            cmdItems.clear();
                        }
                        int index = 0;
                        for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.liveChannels) {
                            if (temp.getCardTypeUnsigned() != 190 && temp.getCardTypeUnsigned() != 191
                                    && temp.getCardTypeUnsigned() != 192) {
                                cmdItems.add(new CardSlot(index, 0, temp));
                                index++;
                            }
                        }
                        for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.liveSubChannels) {
                            if (temp.getCardTypeUnsigned() != 190 && temp.getCardTypeUnsigned() != 191
                                    && temp.getCardTypeUnsigned() != 192) {
                                cmdItems.add(new CardSlot(index, 0, temp));
                                index++;
                            }
                        }
                        Integer type = new Integer(selectedIndex);
                        List arrayRecords = device.slots.get(type);
                        for (CardSlot cmdSlot : cmdItems) {
                            CardRecord2 cardRecord = (CardRecord2) cmdSlot.owner;
                            for (ArrayRecord arrayRecord : (List<ArrayRecord>) arrayRecords) {
                                if (arrayRecord.codeB == cardRecord.getSerial()) {
                                    cmdSlot.flagOne = true;
                                    cmdSlot.dataA[0] = arrayRecord.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    // Key 188 lists liveChannels and liveSubChannels, skipping types 190, 191,
                    // 192, 22 and 16, then every record of recordChannels.
                    case 188: {
                        if (!cmdItems.isEmpty()) {
                            for (CardSlot item : cmdItems) {
                                item = null;
                            }
                            cmdItems.clear();
                        }
                        int index = 0;
                        for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.liveChannels) {
                            if (temp.getCardTypeUnsigned() != 190 && temp.getCardTypeUnsigned() != 191
                                    && temp.getCardTypeUnsigned() != 192 && temp.getCardTypeUnsigned() != 22
                                    && temp.getCardTypeUnsigned() != 16) {
                                cmdItems.add(new CardSlot(index, 0, temp));
                                index++;
                            }
                        }
                        for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.liveSubChannels) {
                            if (temp.getCardTypeUnsigned() != 190 && temp.getCardTypeUnsigned() != 191
                                    && temp.getCardTypeUnsigned() != 192 && temp.getCardTypeUnsigned() != 22
                                    && temp.getCardTypeUnsigned() != 16) {
                                cmdItems.add(new CardSlot(index, 0, temp));
                                index++;
                            }
                        }
                        for (CardRecord2 temp : ActivityLiveView_v3.currentDevice2.recordChannels) {
                            cmdItems.add(new CardSlot(index, 0, temp));
                            index++;
                        }
                        Integer type = new Integer(selectedIndex);
                        List arrayRecords = device.slots.get(type);
                        for (CardSlot cmdSlot : cmdItems) {
                            CardRecord2 cardRecord = (CardRecord2) cmdSlot.owner;
                            for (ArrayRecord arrayRecord : (List<ArrayRecord>) arrayRecords) {
                                if (arrayRecord.codeB == cardRecord.getSerial()) {
                                    cmdSlot.flagOne = true;
                                    cmdSlot.dataA[0] = arrayRecord.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    // Keys without a case return before the refresh. Example: row 188 gives key
                    // 190, which has no case.
                    default:
                        return;
                }
            }
        } else {
            // Modes other than 0, 1, 2, 6, 7 and 9 to 14 never build a list.
            return;
        }
        // Reached after every branch that handled the key, including those that only cleared the
        // list, so the right list redraws from the new cmdItems.
        cmdAdapter.notifyDataSetChanged();
    }

    // Value attached to each scene mode entry, -1 for entries that are not offered.
    private int toSceneValue(int position) {
        // Positions 0 to 8 each get a value, and only those positions become scene entries.
        // Example: position 2 gives 10, and position 9 or beyond gives -1. sceneItems therefore
        // holds at most nine entries however long the resource array is.
        int value;
        switch (position) {
            case 0:
                value = 3;
                break;
            case 1:
                value = 4;
                break;
            case 2:
                value = 10;
                break;
            case 3:
                value = 11;
                break;
            case 4:
                value = 0;
                break;
            case 5:
                value = 7;
                break;
            case 6:
                value = 8;
                break;
            case 7:
                value = 9;
                break;
            case 8:
                value = 1;
                break;
            default:
                value = -1;
                break;
        }
        return value;
    }

    /**
     * Called from close, a failed save send, handler code 101 and onDestroy, so it can run more
     * than once for one activity. It does nothing when no session is open in ActivityLiveView_v3.
     */
    protected void detachSession() {
        DeviceSession session = ActivityLiveView_v3.currentDevice2;
        if (session == null) {
            return;
        }
        session.removeDataListener(this);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The soft keyboard stays hidden on entry, and the screen stays on while this activity is
        // visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.setting_voice_recog);
        // All nine name arrays are loaded; each mode reads only its own, per the branches in
        // getCount, getItem and the save dialog.
        voiceCmdNames = getResources().getStringArray(R.array.VOICE_CMD_ARRAY);
        wsNames = getResources().getStringArray(R.array.VOICE_CMD_WS_ARRAY);
        groupNames = getResources().getStringArray(R.array.VOICE_CMD_GROUP_ARRAY);
        wsNames2 = getResources().getStringArray(R.array.VOICE_CMD_WS_ARRAY_2);
        wsNames3 = getResources().getStringArray(R.array.VOICE_CMD_WS_ARRAY_3);
        wsNames4 = getResources().getStringArray(R.array.VOICE_CMD_WS_ARRAY_4);
        wsNames2En = getResources().getStringArray(R.array.VOICE_CMD_WS_ARRAY_2_EN);
        wsNames3En = getResources().getStringArray(R.array.VOICE_CMD_WS_ARRAY_3_EN);
        wsNames4En = getResources().getStringArray(R.array.VOICE_CMD_WS_ARRAY_4_EN);
        // findDevice must run before initViews, because ListView.setAdapter asks VoiceItemAdapter
        // for its count and that reads device.getMode. A device must therefore have been found by
        // then.
        findDevice();
        initViews();
        // Starts with an empty right list and no pick, so the save button returns until a row is
        // picked.
        cmdItems.clear();
        selectedIndex = -1;
        // The scene names must be loaded before sceneItems is built from them, because each entry
        // takes its display name from sceneModeNames at its position.
        loadSceneModeNames();
        if (!sceneItems.isEmpty()) {
            for (NameRecord item : sceneItems) {
                item = null;
            }
            sceneItems.clear();
        }
        // Example: position 5 gives value 7, so sceneItems gains a NameRecord built from 5 and 7
        // and named sceneModeNames[5]. Positions from 9 on get -1 and are skipped.
        for (int i = 0; i < sceneModeNames.length; i++) {
            int value = toSceneValue(i);
            if (value != -1) {
                NameRecord record = new NameRecord(i, value);
                record.setName(sceneModeNames[i]);
                sceneItems.add(record);
            }
        }
        // Listening starts last, once the views, adapters and scene list that the handler and
        // loadCommands rely on exist.
        attachSession();
    }

    @Override
    protected void onDestroy() {
        // Detaching before the superclass call also covers exits that skip the close button, such
        // as finish from the delete thread or the system back key.
        detachSession();
        super.onDestroy();
    }

    @Override
    public void onDataReceived(int what, Object obj, byte[] data) {
        // Whatever thread calls this, it only packs what, obj and the bytes into a Message and
        // hands it to the handler. obj is forwarded, but the handler reads only what and the
        // bytes.
        Message message = handler.obtainMessage();
        message.what = what;
        message.obj = obj;
        if (data != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            message.setData(bundle);
        }
        handler.sendMessage(message);
    }

    /**
     * Wires the back text and the three buttons to clickListener and attaches new adapters to both
     * lists; the back text uses ActivityMain.typeface.
     */
    protected void initViews() {
        backView = (TextView) findViewById(R.id.btn_back);
        backView.setTypeface(ActivityMain.typeface);
        backView.setOnClickListener(clickListener);
        voiceItemList = (ListView) findViewById(R.id.voice_item);
        cmdItemList = (ListView) findViewById(R.id.cmd_item);
        closeButton = (Button) findViewById(R.id.id_btn_close);
        closeButton.setOnClickListener(clickListener);
        saveButton = (Button) findViewById(R.id.id_btn_save);
        saveButton.setOnClickListener(clickListener);
        deleteButton = (Button) findViewById(R.id.id_btn_delete);
        deleteButton.setOnClickListener(clickListener);
        voiceAdapter = null;
        voiceAdapter = new VoiceItemAdapter(this);
        voiceItemList.setAdapter(voiceAdapter);
        cmdAdapter = null;
        cmdAdapter = new CmdItemAdapter(this);
        cmdItemList.setAdapter(cmdAdapter);
    }

    String[] loadSceneModeNames() {
        sceneModeNames = getResources().getStringArray(R.array.scene_mode_item_2);
        // Scene modes reported by the session replace the default names at fixed slots, the
        // ones toSceneValue gives their id: id 0 goes to slot 4, 7 to slot 5, 8 to slot 6, 9 to
        // slot 7 and 1 to slot 8. Other ids keep the resource names. The resource array needs at
        // least nine entries.
        for (int i = 0; i < ActivityLiveView_v3.currentDevice2.groupInfos.size(); i++) {
            // groupInfos entries with ids other than 0, 1, 7, 8 and 9 are ignored. When two
            // entries share an id, the later name overwrites the earlier one.
            CommandMessage sceneMode = ActivityLiveView_v3.currentDevice2.groupInfos.get(i);
            int modeType = sceneMode.getId();
            if (modeType == 0) {
                sceneModeNames[4] = sceneMode.getName();
            } else if (modeType == 1) {
                sceneModeNames[8] = sceneMode.getName();
            } else if (modeType == 7) {
                sceneModeNames[5] = sceneMode.getName();
            } else if (modeType == 8) {
                sceneModeNames[6] = sceneMode.getName();
            } else if (modeType == 9) {
                sceneModeNames[7] = sceneMode.getName();
            }
        }
        return sceneModeNames;
    }

    /**
     * Leaves device null when intent_device_id is absent (read as -1) or matches no serial in the
     * session's devices list. The delete button checks for null, but the adapters need a device to
     * report their counts.
     */
    protected void findDevice() {
        device = null;
        int deviceId = getIntent().getIntExtra("intent_device_id", -1);
        if (deviceId >= 0) {
            for (CardRecord2 candidate : ActivityLiveView_v3.currentDevice2.devices) {
                if (candidate.getSerial() == deviceId) {
                    device = candidate;
                    return;
                }
            }
        }
    }

    /**
     * The counterpart of detachSession; it does nothing when no session is open in
     * ActivityLiveView_v3.
     */
    protected void attachSession() {
        DeviceSession session = ActivityLiveView_v3.currentDevice2;
        if (session == null) {
            return;
        }
        session.addDataListener(this);
    }

    /**
     * Left list: one row per name in the mode's array. A tap on a row's name highlights that row
     * and loads its targets into the right list.
     */
    private class VoiceItemAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        /**
         * Highlighted row as a list position. It differs from selectedIndex, which holds the key
         * after the mode's offset.
         */
        private int selectedPosition = -1;
        private int pressedPosition = -1;
        private ViewHolder lastHolder = null;
        private Context context;

        public VoiceItemAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Row count per mode. For a mode outside those listed the list is empty, so getItem's
            // fallback value 0 is not reached through getView.
            if (device.getMode() == 0) {
                return voiceCmdNames.length;
            }
            if (device.getMode() == 1) {
                return wsNames.length;
            }
            if (device.getMode() == 2) {
                return wsNames.length;
            }
            if (device.getMode() == 6 || device.getMode() == 7) {
                return wsNames2.length;
            }
            if (device.getMode() == 9 || device.getMode() == 11 || device.getMode() == 10
                    || device.getMode() == 12) {
                return wsNames3.length;
            }
            if (device.getMode() == 13 || device.getMode() == 14) {
                return wsNames4.length;
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            if (device.getMode() == 0) {
                // A position past the end of the mode's array gives null, and getView's setText
                // then shows an empty name.
                if (position >= voiceCmdNames.length) {
                    return null;
                }
                return voiceCmdNames[position];
            }
            if (device.getMode() == 1) {
                if (position >= wsNames.length) {
                    return null;
                }
                return wsNames[position];
            }
            if (device.getMode() == 2) {
                if (position >= groupNames.length) {
                    return null;
                }
                return groupNames[position];
            }
            if (device.getMode() == 6) {
                if (position >= wsNames2.length) {
                    return null;
                }
                return wsNames2[position];
            }
            if (device.getMode() == 7) {
                if (position >= wsNames2En.length) {
                    return null;
                }
                return wsNames2En[position];
            }
            if (device.getMode() == 9 || device.getMode() == 10) {
                if (position >= wsNames3.length) {
                    return null;
                }
                return wsNames3[position];
            }
            if (device.getMode() == 11 || device.getMode() == 12) {
                if (position >= wsNames3En.length) {
                    return null;
                }
                return wsNames3En[position];
            }
            if (device.getMode() == 13) {
                if (position >= wsNames4.length) {
                    return null;
                }
                return wsNames4[position];
            }
            if (device.getMode() == 14) {
                if (position >= wsNames4En.length) {
                    return null;
                }
                return wsNames4En[position];
            }
            return 0;
        }

        @Override
        public long getItemId(int position) {
            return 0L;
        }

        @Override
        @TargetApi(16)
        public View getView(int position, View view, ViewGroup group) {
            String item = (String) getItem(position);
            ViewHolder holder;
            // Standard recycling: a new row inflates the layout and keeps its holder in the view's
            // tag, and a reused row takes the holder back from the tag.
            if (view == null) {
                view = inflater.inflate(R.layout.ipc_setting_voice_cmd_item, null);
                holder = new ViewHolder();
                holder.name = (TextView) view.findViewById(R.id.tv_name);
                holder.enableBox = (CheckBox) view.findViewById(R.id.cb_enable);
                // The checkbox keeps its space in the voice list but is never shown.
                holder.enableBox.setVisibility(View.INVISIBLE);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.name.setText(item);
            lastHolder = holder;
            // Only the highlighted row gets the blue background. Every other row is set to 0,
            // which clears a colour left over from the row this view showed before.
            view.setBackgroundColor(position == selectedPosition
                    ? getResources().getColor(R.color.def_blue_base) : 0);
            // The position is stored in the name's tag and read back on click, because a recycled
            // view may since have been rebound to another position.
            holder.name.setTag(Integer.valueOf(position));
            holder.name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Turns the row into the key loadCommands expects, with the same per-mode
                    // offsets the save dialog undoes. Example in mode 1: row 0 becomes key 1,
                    // which loads a single kind 3 row.
                    int clicked = (Integer) v.getTag();
                    selectedPosition = clicked;
                    if (device.getMode() == 0) {
                        loadCommands(clicked);
                    } else if (device.getMode() == 1 || device.getMode() == 2) {
                        loadCommands(clicked + 1);
                    } else if (device.getMode() == 6 || device.getMode() == 7) {
                        loadCommands(clicked);
                    } else if (device.getMode() == 9 || device.getMode() == 11 || device.getMode() == 10
                            || device.getMode() == 12) {
                        loadCommands(toUiPosition(clicked));
                    } else if (device.getMode() == 13 || device.getMode() == 14) {
                        loadCommands(clicked + 2);
                    }
                    // Redraws the left list so the new highlight shows. The right list is
                    // refreshed inside loadCommands when a branch handles the key.
                    VoiceItemAdapter.this.notifyDataSetChanged();
                }
            });
            return view;
        }

        public final class ViewHolder {
            public TextView name;
            public CheckBox enableBox;
        }
    }

    /**
     * Right list over cmdItems. Each row shows a name and an enable box. Depending on the slot's
     * kind, the device mode and selectedIndex, a row may also show one of three option panels:
     * on/off, fan/speed or colour. Their boxes write dataA[0] and set flagOne.
     */
    private class CmdItemAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        /**
         * selectedPosition and context are assigned but not read in this adapter.
         */
        private int selectedPosition = 0;
        private Context context;

        public CmdItemAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return cmdItems.size();
        }

        @Override
        public Object getItem(int position) {
            if (position >= cmdItems.size()) {
                return null;
            }
            return cmdItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0L;
        }

        @Override
        @TargetApi(16)
        public View getView(int position, View view, ViewGroup group) {
            CardSlot item = (CardSlot) getItem(position);
            new Integer(selectedIndex);
            View itemView;
            CmdViewHolder viewHolder;
            if (view == null) {
                itemView = inflater.inflate(R.layout.ipc_setting_voice_cmd_item2, null);
                viewHolder = new CmdViewHolder();
                viewHolder.name = (TextView) itemView.findViewById(R.id.tv_name);
                viewHolder.enableBox = (CheckBox) itemView.findViewById(R.id.cb_enable);
                viewHolder.advanceLayout = (RelativeLayout) itemView.findViewById(R.id.rl_advance);
                viewHolder.onOffLayout = (RelativeLayout) itemView.findViewById(R.id.rl_onOff);
                viewHolder.fanLayout = (RelativeLayout) itemView.findViewById(R.id.rl_fan);
                viewHolder.rgbLayout = (RelativeLayout) itemView.findViewById(R.id.rl_rgb);
                viewHolder.warmText = (TextView) itemView.findViewById(R.id.tv_warm);
                viewHolder.coldText = (TextView) itemView.findViewById(R.id.tv_cold);
                viewHolder.fanBox = (CheckBox) itemView.findViewById(R.id.checkbox_fan);
                viewHolder.speedBox = (CheckBox) itemView.findViewById(R.id.checkbox_speed);
                viewHolder.onBox = (CheckBox) itemView.findViewById(R.id.cb_on);
                viewHolder.offBox = (CheckBox) itemView.findViewById(R.id.cb_off);
                viewHolder.rgbOffBox = (CheckBox) itemView.findViewById(R.id.cb_rgbOff);
                viewHolder.coldBox = (CheckBox) itemView.findViewById(R.id.cb_cold);
                viewHolder.warmBox = (CheckBox) itemView.findViewById(R.id.cb_warm);
                viewHolder.rgbBox = (CheckBox) itemView.findViewById(R.id.cb_rgb);
                viewHolder.rgbOffText = (TextView) itemView.findViewById(R.id.tv_rgbOff);
                itemView.setTag(viewHolder);
            } else {
                viewHolder = (CmdViewHolder) view.getTag();
                itemView = view;
            }
            // Views are recycled, so every bind first hides the optional panels and then
            // shows only those this entry needs.
            viewHolder.onOffLayout.setVisibility(View.GONE);
            viewHolder.advanceLayout.setVisibility(View.GONE);
            // Kinds 3 to 7 show one fixed text per kind and hide the enable box. Kind 0 shows a
            // card label, kind 1 a scene name and kind 2 a state name.
            int type = item.index;
            if (type == 3) {
                viewHolder.name.setText(getResources().getText(R.string.scene_cant_modify2));
                viewHolder.enableBox.setVisibility(View.GONE);
            } else if (type == 4) {
                viewHolder.name.setText(getResources().getText(R.string.voicecmd_ac_free));
                viewHolder.enableBox.setVisibility(View.GONE);
            } else if (type == 5) {
                viewHolder.name.setText(getResources().getText(R.string.voicecmd_tv_free));
                viewHolder.enableBox.setVisibility(View.GONE);
            } else if (type == 6) {
                viewHolder.name.setText(getResources().getText(R.string.voicecmd_cmd_free));
                viewHolder.enableBox.setVisibility(View.GONE);
            } else if (type == 7) {
                viewHolder.name.setText(getResources().getText(R.string.voicecmd_dev_free));
                viewHolder.enableBox.setVisibility(View.GONE);
            } else if (type == 0) {
                viewHolder.enableBox.setVisibility(View.VISIBLE);
                CardRecord2 record = (CardRecord2) item.owner;
                viewHolder.name.setText(record.getLabel());
                // In modes 9 to 12 the panel for a card row depends on the key. Keys 41 to 43 and
                // 180 to 183 pick it by card type and mode, keys 21 and 22 show only the fan
                // panel, and key 35 and even keys from 76 show the colour panel.
                if (device.getMode() == 9 || device.getMode() == 11 || device.getMode() == 10
                        || device.getMode() == 12) {
                    if (selectedIndex == 43 || selectedIndex == 41 || selectedIndex == 42 || selectedIndex == 180
                            || selectedIndex == 181 || selectedIndex == 182 || selectedIndex == 183) {
                        // Reads as (card type 12 and mode 1) or mode 9, since && binds tighter
                        // than ||. Such rows get no panel, and their setting is set to 1 on every
                        // bind, so an enabled one is saved with tag 1.
                        if (record.getCardTypeUnsigned() == 12 && record.getMode() == 1 || record.getMode() == 9) {
                            item.dataA[0] = 1;
                        } else if (record.getCardTypeUnsigned() == 4 && record.getMode() == 0) {
                            // Type 4, mode 0 records get the fan panel: setting 20 checks speed,
                            // and any other value checks fan.
                            viewHolder.advanceLayout.setVisibility(View.VISIBLE);
                            viewHolder.fanLayout.setVisibility(View.VISIBLE);
                            viewHolder.rgbLayout.setVisibility(View.GONE);
                            if (item.dataA[0] == 20) {
                                viewHolder.speedBox.setChecked(true);
                                viewHolder.fanBox.setChecked(false);
                            } else {
                                viewHolder.speedBox.setChecked(false);
                                viewHolder.fanBox.setChecked(true);
                            }
                        } else if (record.getCardTypeUnsigned() != 20 || record.getMode() == 1) {
                            // Records not of type 20, or of type 20 with mode 1, get the on/off
                            // panel: a non-zero setting shows on, and 0 shows off.
                            viewHolder.onOffLayout.setVisibility(View.VISIBLE);
                            if (item.dataA[0] != 0) {
                                viewHolder.onBox.setChecked(true);
                                viewHolder.offBox.setChecked(false);
                            } else {
                                viewHolder.onBox.setChecked(false);
                                viewHolder.offBox.setChecked(true);
                            }
                        } else {
                            // The remaining records, type 20 with a mode other than 1, get the
                            // full colour panel including its off choice: 1 checks cold, 2 warm, 3
                            // colour, and any other value off.
                            viewHolder.advanceLayout.setVisibility(View.VISIBLE);
                            viewHolder.fanLayout.setVisibility(View.GONE);
                            viewHolder.rgbLayout.setVisibility(View.VISIBLE);
                            viewHolder.rgbOffBox.setVisibility(View.VISIBLE);
                            viewHolder.rgbOffText.setVisibility(View.VISIBLE);
                            viewHolder.warmText.setVisibility(View.VISIBLE);
                            viewHolder.coldText.setVisibility(View.VISIBLE);
                            if (item.dataA[0] == 1) {
                                viewHolder.rgbOffBox.setChecked(false);
                                viewHolder.coldBox.setChecked(true);
                                viewHolder.warmBox.setChecked(false);
                                viewHolder.rgbBox.setChecked(false);
                            } else if (item.dataA[0] == 2) {
                                viewHolder.rgbOffBox.setChecked(false);
                                viewHolder.coldBox.setChecked(false);
                                viewHolder.warmBox.setChecked(true);
                                viewHolder.rgbBox.setChecked(false);
                            } else if (item.dataA[0] == 3) {
                                viewHolder.rgbOffBox.setChecked(false);
                                viewHolder.coldBox.setChecked(false);
                                viewHolder.warmBox.setChecked(false);
                                viewHolder.rgbBox.setChecked(true);
                            } else {
                                viewHolder.rgbOffBox.setChecked(true);
                                viewHolder.coldBox.setChecked(false);
                                viewHolder.warmBox.setChecked(false);
                                viewHolder.rgbBox.setChecked(false);
                            }
                        }
                    } else if (selectedIndex == 21 || selectedIndex == 22) {
                        // Under keys 21 and 22, only type 4, mode 0 records get a panel, the fan
                        // panel; other rows show just the name and enable box.
                        if (record.getCardTypeUnsigned() == 4 && record.getMode() == 0) {
                            viewHolder.advanceLayout.setVisibility(View.VISIBLE);
                            viewHolder.fanLayout.setVisibility(View.VISIBLE);
                            viewHolder.rgbLayout.setVisibility(View.GONE);
                            if (item.dataA[0] == 20) {
                                viewHolder.speedBox.setChecked(true);
                                viewHolder.fanBox.setChecked(false);
                            } else {
                                viewHolder.speedBox.setChecked(false);
                                viewHolder.fanBox.setChecked(true);
                            }
                        }
                    } else if ((selectedIndex == 35
                            || selectedIndex >= 76 && selectedIndex <= 170 && selectedIndex % 2 == 0)
                            && record.getCardTypeUnsigned() == 20 && record.getMode() != 1) {
                        // Key 35 and even keys 76 to 170 show the colour panel without its off
                        // choice, for type 20 records whose mode is not 1. Key 76 comes from its
                        // own case in loadCommands, and keys 78 to 170 from the even-key lists.
                        // Settings 2 and 3 check warm and colour; anything else, including 0,
                        // shows cold.
                        viewHolder.advanceLayout.setVisibility(View.VISIBLE);
                        viewHolder.fanLayout.setVisibility(View.GONE);
                        viewHolder.rgbLayout.setVisibility(View.VISIBLE);
                        // Key 76 hides the warm and cold boxes. Their labels become invisible
                        // rather than gone, which keeps their space in the row.
                        if (selectedIndex == 76) {
                            viewHolder.warmBox.setVisibility(View.GONE);
                            viewHolder.coldBox.setVisibility(View.GONE);
                            viewHolder.warmText.setVisibility(View.INVISIBLE);
                            viewHolder.coldText.setVisibility(View.INVISIBLE);
                        } else {
                            viewHolder.warmBox.setVisibility(View.VISIBLE);
                            viewHolder.coldBox.setVisibility(View.VISIBLE);
                            viewHolder.warmText.setVisibility(View.VISIBLE);
                            viewHolder.coldText.setVisibility(View.VISIBLE);
                        }
                        viewHolder.rgbOffBox.setVisibility(View.INVISIBLE);
                        viewHolder.rgbOffText.setVisibility(View.INVISIBLE);
                        if (item.dataA[0] == 2) {
                            viewHolder.rgbOffBox.setChecked(false);
                            viewHolder.coldBox.setChecked(false);
                            viewHolder.warmBox.setChecked(true);
                            viewHolder.rgbBox.setChecked(false);
                        } else if (item.dataA[0] == 3) {
                            viewHolder.rgbOffBox.setChecked(false);
                            viewHolder.coldBox.setChecked(false);
                            viewHolder.warmBox.setChecked(false);
                            viewHolder.rgbBox.setChecked(true);
                        } else {
                            viewHolder.rgbOffBox.setChecked(false);
                            viewHolder.coldBox.setChecked(true);
                            viewHolder.warmBox.setChecked(false);
                            viewHolder.rgbBox.setChecked(false);
                        }
                    }
                } else if (device.getMode() == 6 || device.getMode() == 7) {
                    if (selectedIndex != 9) {
                        // Modes 6 and 7: key 15 shows the fan panel for type 4, mode 0 records.
                        if (selectedIndex == 15 && record.getCardTypeUnsigned() == 4 && record.getMode() == 0) {
                            viewHolder.advanceLayout.setVisibility(View.VISIBLE);
                            viewHolder.fanLayout.setVisibility(View.VISIBLE);
                            viewHolder.rgbLayout.setVisibility(View.GONE);
                            if (item.dataA[0] == 20) {
                                viewHolder.speedBox.setChecked(true);
                                viewHolder.fanBox.setChecked(false);
                            } else {
                                viewHolder.speedBox.setChecked(false);
                                viewHolder.fanBox.setChecked(true);
                            }
                        }
                    } else if (record.getCardTypeUnsigned() == 20 && record.getMode() != 1) {
                        // Key 9 shows the colour panel without its off choice for type 20 records
                        // whose mode is not 1, with the same setting-to-box rule as the panel in
                        // modes 9 to 12.
                        viewHolder.advanceLayout.setVisibility(View.VISIBLE);
                        viewHolder.fanLayout.setVisibility(View.GONE);
                        viewHolder.rgbLayout.setVisibility(View.VISIBLE);
                        viewHolder.warmText.setVisibility(View.VISIBLE);
                        viewHolder.coldText.setVisibility(View.VISIBLE);
                        viewHolder.rgbOffBox.setVisibility(View.INVISIBLE);
                        viewHolder.rgbOffText.setVisibility(View.INVISIBLE);
                        if (item.dataA[0] == 2) {
                            viewHolder.rgbOffBox.setChecked(false);
                            viewHolder.coldBox.setChecked(false);
                            viewHolder.warmBox.setChecked(true);
                            viewHolder.rgbBox.setChecked(false);
                        } else if (item.dataA[0] == 3) {
                            viewHolder.rgbOffBox.setChecked(false);
                            viewHolder.coldBox.setChecked(false);
                            viewHolder.warmBox.setChecked(false);
                            viewHolder.rgbBox.setChecked(true);
                        } else {
                            viewHolder.rgbOffBox.setChecked(false);
                            viewHolder.coldBox.setChecked(true);
                            viewHolder.warmBox.setChecked(false);
                            viewHolder.rgbBox.setChecked(false);
                        }
                    }
                }
            } else if (type == 1) {
                // Kind 1 rows are scene entries: only the name and the enable box, no panel.
                viewHolder.enableBox.setVisibility(View.VISIBLE);
                NameRecord nameRecord = (NameRecord) item.owner;
                viewHolder.name.setText(nameRecord.getName());
            } else if (type == 2) {
                // Kind 2 rows show the on/off panel only under keys 43 and 180 to 183. Under keys
                // 41 and 42 the same states show just the name and enable box.
                if (selectedIndex == 43 || selectedIndex == 180 || selectedIndex == 181 || selectedIndex == 182
                        || selectedIndex == 183) {
                    if (item.dataA[0] != 0) {
                        viewHolder.onBox.setChecked(true);
                        viewHolder.offBox.setChecked(false);
                    } else {
                        viewHolder.onBox.setChecked(false);
                        viewHolder.offBox.setChecked(true);
                    }
                    viewHolder.onOffLayout.setVisibility(View.VISIBLE);
                }
                viewHolder.enableBox.setVisibility(View.VISIBLE);
                CardState state = (CardState) item.owner;
                viewHolder.name.setText(state.getName());
            }
            // The enable box mirrors flagOne on every bind, because a recycled box may still carry
            // the previous row's state.
            if (item.flagOne) {
                viewHolder.enableBox.setChecked(true);
            } else {
                viewHolder.enableBox.setChecked(false);
            }
            // Each checkbox is tagged with the entry's group (its running number) rather than the
            // row position. The handlers find the CardSlot by scanning cmdItems for that id, so ids
            // must be unique within one list. Each branch of loadCommands numbers entries from 0
            // with a running counter.
            viewHolder.enableBox.setTag(Integer.valueOf(item.group));
            viewHolder.speedBox.setTag(Integer.valueOf(item.group));
            viewHolder.fanBox.setTag(Integer.valueOf(item.group));
            viewHolder.offBox.setTag(Integer.valueOf(item.group));
            viewHolder.onBox.setTag(Integer.valueOf(item.group));
            viewHolder.rgbBox.setTag(Integer.valueOf(item.group));
            viewHolder.warmBox.setTag(Integer.valueOf(item.group));
            viewHolder.coldBox.setTag(Integer.valueOf(item.group));
            viewHolder.rgbOffBox.setTag(Integer.valueOf(item.group));
            // The listeners close over this holder, so a click can switch the sibling boxes of its
            // own row at once. The notifyDataSetChanged that follows rebinds all rows from the
            // slots.
            final CmdViewHolder holder = viewHolder;
            viewHolder.speedBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each of the seven option handlers finds its slot by the group id in the tag
                    // and returns if none matches. It then checks its own box, clears its
                    // siblings, stores its value and enables the slot. Values: speed 20, fan 0, on
                    // 1, off 0, colour off 0, cold 1, warm 2, colour 3.
                    int tag = (Integer) ((CheckBox) v).getTag();
                    CardSlot target = null;
                    for (CardSlot slot : cmdItems) {
                        if (slot.group == tag) {
                            target = slot;
                            break;
                        }
                    }
                    if (target == null) {
                        return;
                    }
                    holder.fanBox.setChecked(false);
                    holder.speedBox.setChecked(true);
                    // Choosing an option also enables the target, so a save includes it without a
                    // separate tick of the enable box.
                    target.dataA[0] = 20;
                    target.flagOne = true;
                    CmdItemAdapter.this.notifyDataSetChanged();
                }
            });
            viewHolder.fanBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int tag = (Integer) ((CheckBox) v).getTag();
                    CardSlot target = null;
                    for (CardSlot slot : cmdItems) {
                        if (slot.group == tag) {
                            target = slot;
                            break;
                        }
                    }
                    if (target == null) {
                        return;
                    }
                    holder.speedBox.setChecked(false);
                    holder.fanBox.setChecked(true);
                    target.dataA[0] = 0;
                    target.flagOne = true;
                    CmdItemAdapter.this.notifyDataSetChanged();
                }
            });
            viewHolder.onBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int tag = (Integer) ((CheckBox) v).getTag();
                    CardSlot target = null;
                    for (CardSlot slot : cmdItems) {
                        if (slot.group == tag) {
                            target = slot;
                            break;
                        }
                    }
                    if (target == null) {
                        return;
                    }
                    holder.offBox.setChecked(false);
                    holder.onBox.setChecked(true);
                    target.dataA[0] = 1;
                    target.flagOne = true;
                    CmdItemAdapter.this.notifyDataSetChanged();
                }
            });
            viewHolder.offBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int tag = (Integer) ((CheckBox) v).getTag();
                    CardSlot target = null;
                    for (CardSlot slot : cmdItems) {
                        if (slot.group == tag) {
                            target = slot;
                            break;
                        }
                    }
                    if (target == null) {
                        return;
                    }
                    holder.onBox.setChecked(false);
                    holder.offBox.setChecked(true);
                    target.dataA[0] = 0;
                    target.flagOne = true;
                    CmdItemAdapter.this.notifyDataSetChanged();
                }
            });
            viewHolder.rgbOffBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int tag = (Integer) ((CheckBox) v).getTag();
                    CardSlot target = null;
                    for (CardSlot slot : cmdItems) {
                        if (slot.group == tag) {
                            target = slot;
                            break;
                        }
                    }
                    if (target == null) {
                        return;
                    }
                    holder.coldBox.setChecked(false);
                    holder.warmBox.setChecked(false);
                    holder.rgbBox.setChecked(false);
                    holder.rgbOffBox.setChecked(true);
                    target.dataA[0] = 0;
                    target.flagOne = true;
                    CmdItemAdapter.this.notifyDataSetChanged();
                }
            });
            viewHolder.coldBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int tag = (Integer) ((CheckBox) v).getTag();
                    CardSlot target = null;
                    for (CardSlot slot : cmdItems) {
                        if (slot.group == tag) {
                            target = slot;
                            break;
                        }
                    }
                    if (target == null) {
                        return;
                    }
                    holder.rgbOffBox.setChecked(false);
                    holder.warmBox.setChecked(false);
                    holder.rgbBox.setChecked(false);
                    holder.coldBox.setChecked(true);
                    target.dataA[0] = 1;
                    target.flagOne = true;
                    CmdItemAdapter.this.notifyDataSetChanged();
                }
            });
            viewHolder.warmBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int tag = (Integer) ((CheckBox) v).getTag();
                    CardSlot target = null;
                    for (CardSlot slot : cmdItems) {
                        if (slot.group == tag) {
                            target = slot;
                            break;
                        }
                    }
                    if (target == null) {
                        return;
                    }
                    holder.rgbOffBox.setChecked(false);
                    holder.coldBox.setChecked(false);
                    holder.rgbBox.setChecked(false);
                    holder.warmBox.setChecked(true);
                    target.dataA[0] = 2;
                    target.flagOne = true;
                    CmdItemAdapter.this.notifyDataSetChanged();
                }
            });
            viewHolder.rgbBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int tag = (Integer) ((CheckBox) v).getTag();
                    CardSlot target = null;
                    for (CardSlot slot : cmdItems) {
                        if (slot.group == tag) {
                            target = slot;
                            break;
                        }
                    }
                    if (target == null) {
                        return;
                    }
                    holder.rgbOffBox.setChecked(false);
                    holder.coldBox.setChecked(false);
                    holder.warmBox.setChecked(false);
                    holder.rgbBox.setChecked(true);
                    target.dataA[0] = 3;
                    target.flagOne = true;
                    CmdItemAdapter.this.notifyDataSetChanged();
                }
            });
            // Unlike the option boxes, the enable box only toggles flagOne and leaves dataA[0] as
            // it is.
            viewHolder.enableBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox box = (CheckBox) v;
                    int tag = (Integer) box.getTag();
                    CardSlot target = null;
                    for (CardSlot slot : cmdItems) {
                        if (slot.group == tag) {
                            target = slot;
                            break;
                        }
                    }
                    if (target == null) {
                        return;
                    }
                    // A CheckBox toggles itself before its click listener runs, so isChecked
                    // already holds the new state that is copied into flagOne.
                    target.flagOne = box.isChecked();
                    CmdItemAdapter.this.notifyDataSetChanged();
                }
            });
            return itemView;
        }

        public final class CmdViewHolder {
            public TextView name;
            public TextView warmText;
            public TextView coldText;
            public CheckBox enableBox;
            public RelativeLayout advanceLayout;
            public RelativeLayout onOffLayout;
            public RelativeLayout fanLayout;
            public RelativeLayout rgbLayout;
            public CheckBox fanBox;
            public CheckBox speedBox;
            public CheckBox onBox;
            public CheckBox offBox;
            public CheckBox rgbOffBox;
            public CheckBox coldBox;
            public CheckBox warmBox;
            public CheckBox rgbBox;
            public TextView rgbOffText;
        }
    }
}
