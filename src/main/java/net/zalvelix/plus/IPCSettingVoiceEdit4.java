package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import protocol.ArrayRecord;
import protocol.CardInfo;
import protocol.CardRecord2;
import protocol.CardSlot;
import protocol.CardState;
import protocol.NameRecord;
import protocol.ShortIntRecord;

/**
 * Settings screen for one voice command of the selected device: lets the user delete the device or
 * choose which devices, names and modes the chosen command drives, then sends the result.
 */
public class IPCSettingVoiceEdit4 extends Activity implements DataCallback {
    private ListView cmdListView = null;
    private ListView cmdItemList = null;
    private TextView backText = null;
    public Button closeButton = null;
    public Button saveButton = null;
    public Button addButton = null;
    private VoiceCommandAdapter cmdStore = null;
    private CommandAdapter adapter = null;
    private String[] cmdNames = null;
    private String[] cmdDescriptions = null;
    private String[] cmdKeys = null;
    private String[] cmdValues = null;
    private String[] cmdIcons = null;
    private String[] cmdGroups = null;
    private String[] cmdTips = null;
    private String[] cmdUnits = null;
    private String[] voiceCmdWsArray4En = null;
    private int selectedIndex = -1;
    private ProgressDialog deletingDialog = null;
    private CardRecord2 selectedDevice = null;
    private List<CardSlot> itemList = new ArrayList<>();
    private String[] sceneModeItems = null;
    public List<NameRecord> deviceList = new ArrayList<>();
    private List<CardInfo> items = new ArrayList<>();
    private Handler timeoutHandler;
    private Runnable timeoutTask = null;
    private boolean busy = false;
    public ProgressDialog progressDialog;

    /**
     * One listener serves the back, close, delete and save buttons; every branch vibrates for 150
     * ms first.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            switch (viewId) {
                case R.id.btn_back:
                case R.id.id_btn_close: {
                    ActivityLiveView_v3.vibrator.vibrate(150);
                    // The listener is detached before finishing so no further data callbacks reach
                    // a closing screen.
                    IPCSettingVoiceEdit4.this.detachListener();
                    IPCSettingVoiceEdit4.this.finish();
                    break;
                }
                case R.id.id_btn_delete: {
                    ActivityLiveView_v3.vibrator.vibrate(150);
                    // Nothing happens without a selected device, since both the confirmation text
                    // and the delete payload read from it.
                    if (IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this) == null) { break; }
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append(IPCSettingVoiceEdit4.this.getText(R.string.tips_del2)).append(" '").append(IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this).getLabel()).append("' ?");
                    AlertDialog.Builder buidler = new AlertDialog.Builder(IPCSettingVoiceEdit4.this).setTitle(IPCSettingVoiceEdit4.this.getText(R.string.tips_del1)).setMessage(stringBuffer.toString());
                    // The negative button carries the "yes" label and the positive button "no", so
                    // the delete runs from the negative side.
                    buidler.setNegativeButton(IPCSettingVoiceEdit4.this.getText(R.string.btn_yes),
                                              new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The progress dialog is stored on the activity so the worker thread
                            // can dismiss it once the command is sent.
                            IPCSettingVoiceEdit4.setDeletingDialog(IPCSettingVoiceEdit4.this, ProgressDialog.show(IPCSettingVoiceEdit4.this, null, IPCSettingVoiceEdit4.this.getString(R.string.device_deleting)));
                            (new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        // The one-second pause keeps the progress dialog on screen
                                        // before the work starts; an interrupted sleep still falls
                                        // through to the finally block, so the delete always
                                        // proceeds.
                                        sleep(1000);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        byte[] portBytes1, portBytes2, portBytes3;
                                        // The delete payload is eight bytes, zeroed, with the
                                        // device serial copied to the front.
                                        byte[] newItemBytes = new byte[8];
                                        Arrays.fill(newItemBytes, (byte) 0);
                                        byte[] devSerialBytes = ByteConverter.intToBytes(IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this).getSerial());
                                        byte[] devDataBytes = IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this).getDataB();
                                        // Without an address only the device itself goes; otherwise every device sharing its address
                                        if (devDataBytes[0] == 0 && devDataBytes[1] == 0 && devDataBytes[2] == 0) {
                                            // Only the first pending message with the same serial
                                            // is removed; the loop breaks right after remove(),
                                            // which keeps the for-each iterator from being used on
                                            // the changed list.
                                            for (CardRecord2 card : ActivityMain.pendingMessages) {
                                                if (card.getSerial() == IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this).getSerial()) {
                                                    ActivityMain.pendingMessages.remove(card);
                                                    break;
                                                }

                                            }
                                        } else {
                                            portBytes1 = devDataBytes;
                                            // The explicit iterator lets every matching entry be
                                            // removed during one pass without a
                                            // ConcurrentModificationException.
                                            for (Iterator<CardRecord2> iter = ActivityMain.pendingMessages.iterator(); iter.hasNext();) {
                                                CardRecord2 card = iter.next();
                                                portBytes2 = card.getDataB();
                                                // Only the first three data bytes are compared,
                                                // matching the three bytes tested for zero above.
                                                if ((portBytes1[0] == portBytes2[0]) && (portBytes1[1] == portBytes2[1]) && (portBytes1[2] == portBytes2[2])) {
                                                    iter.remove();
                                                }
                                            }
                                        }

                                        // devSerialBytes must be at most eight bytes long, or
                                        // arraycopy throws.
                                        System.arraycopy(devSerialBytes, 0, newItemBytes, 0, devSerialBytes.length);
                                        portBytes3 = newItemBytes;
                                        ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(134, portBytes3, portBytes3.length);
                                        // dismiss() and finish() run on the worker thread, not the
                                        // UI thread.
                                        IPCSettingVoiceEdit4.getDeletingDialog(IPCSettingVoiceEdit4.this).dismiss();
                                        IPCSettingVoiceEdit4.this.finish();
                                    }

                                }
                            }).start();
                        }
                    });

                    buidler.setPositiveButton(IPCSettingVoiceEdit4.this.getText(R.string.btn_no),
                                              new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();

                    break;
                }
                case R.id.id_btn_save: {
                    ActivityLiveView_v3.vibrator.vibrate(150);
                    // Save needs a non-empty item list and a selected command index.
                    if (IPCSettingVoiceEdit4.getItemList(IPCSettingVoiceEdit4.this).size() == 0) { break; }
                    if (IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) < 0) { break; }
                    // A list whose first entry is type 3 is never saved.
                    if (((CardSlot) IPCSettingVoiceEdit4.getItemList(IPCSettingVoiceEdit4.this).get(0)).type == 3) { break; }
                    AlertDialog.Builder buidler = new AlertDialog.Builder(IPCSettingVoiceEdit4.this);
                    buidler.setTitle(IPCSettingVoiceEdit4.this.getText(R.string.txt_voice_recognition));
                    String sval = null;
                    // The confirmation names the command from a different table for each device
                    // sequence. Sequences 1 and 2 index one below the selection, 13 and 14 two
                    // below, and 9 to 12 go through mapGroupIndex; for example, selection 3 on
                    // sequence 13 reads entry 1. Any other sequence leaves the message null.
                    if (IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this).getSequenceUnsigned() == 0) {
                        sval = IPCSettingVoiceEdit4.this.getText(R.string.txt_voice_edit_confirm) + " " + IPCSettingVoiceEdit4.getVoiceCmdArray(IPCSettingVoiceEdit4.this)[IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this)]  + IPCSettingVoiceEdit4.this.getText(R.string.txt_voice_edit_confirm2);
                    } else if (IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this).getSequenceUnsigned() == 1) {
                        sval = IPCSettingVoiceEdit4.this.getText(R.string.txt_voice_edit_confirm) + " " + IPCSettingVoiceEdit4.getVoiceCmdWsArray(IPCSettingVoiceEdit4.this)[IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) - 1]  + IPCSettingVoiceEdit4.this.getText(R.string.txt_voice_edit_confirm2);
                    } else if (IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this).getSequenceUnsigned() == 2) {
                        sval = IPCSettingVoiceEdit4.this.getText(R.string.txt_voice_edit_confirm) + " " + IPCSettingVoiceEdit4.getVoiceCmdGroupArray(IPCSettingVoiceEdit4.this)[IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) - 1]  + IPCSettingVoiceEdit4.this.getText(R.string.txt_voice_edit_confirm2);
                    } else if (IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this).getSequenceUnsigned() == 6) {
                        sval = IPCSettingVoiceEdit4.this.getText(R.string.txt_voice_edit_confirm) + " " + IPCSettingVoiceEdit4.getVoiceCmdWsArray2(IPCSettingVoiceEdit4.this)[IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this)]  + IPCSettingVoiceEdit4.this.getText(R.string.txt_voice_edit_confirm2);
                    } else if (IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this).getSequenceUnsigned() == 7) {
                        sval = IPCSettingVoiceEdit4.this.getText(R.string.txt_voice_edit_confirm) + " " + IPCSettingVoiceEdit4.getVoiceCmdWsArray2En(IPCSettingVoiceEdit4.this)[IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this)]  + IPCSettingVoiceEdit4.this.getText(R.string.txt_voice_edit_confirm2);
                    } else if ((IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this).getSequenceUnsigned() == 9) || (IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this).getSequenceUnsigned() == 10)) {
                        int groupIndex = IPCSettingVoiceEdit4.mapGroupIndex(IPCSettingVoiceEdit4.this, IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this));
                        sval = IPCSettingVoiceEdit4.this.getText(R.string.txt_voice_edit_confirm)  + " " + IPCSettingVoiceEdit4.getVoiceCmdWsArray3(IPCSettingVoiceEdit4.this)[groupIndex]  + IPCSettingVoiceEdit4.this.getText(R.string.txt_voice_edit_confirm2);
                    } else if ((IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this).getSequenceUnsigned() == 11) || (IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this).getSequenceUnsigned() == 12)) {
                        int groupIndex = IPCSettingVoiceEdit4.mapGroupIndex(IPCSettingVoiceEdit4.this, IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this));
                        sval = IPCSettingVoiceEdit4.this.getText(R.string.txt_voice_edit_confirm) + " " + IPCSettingVoiceEdit4.getVoiceCmdWsArray3En(IPCSettingVoiceEdit4.this)[groupIndex]  + IPCSettingVoiceEdit4.this.getText(R.string.txt_voice_edit_confirm2);
                    } else if (IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this).getSequenceUnsigned() == 13) {
                        // Unlike the branches above, no space is put between the prompt and the
                        // command name here and in the next branch.
                        sval = IPCSettingVoiceEdit4.this.getText(R.string.txt_voice_edit_confirm) + IPCSettingVoiceEdit4.getVoiceCmdWsArray4(IPCSettingVoiceEdit4.this)[IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) - 2]  + IPCSettingVoiceEdit4.this.getText(R.string.txt_voice_edit_confirm2);
                    } else if (IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this).getSequenceUnsigned() == 14) {
                        sval = IPCSettingVoiceEdit4.this.getText(R.string.txt_voice_edit_confirm) + IPCSettingVoiceEdit4.getVoiceCmdWsArray4En(IPCSettingVoiceEdit4.this)[IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) - 2]  + IPCSettingVoiceEdit4.this.getText(R.string.txt_voice_edit_confirm2);
                    }
                    buidler.setMessage(sval);
                    buidler.setNegativeButton(IPCSettingVoiceEdit4.this.getText(R.string.btn_ok),
                                              new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The list of region changes is rebuilt on each confirmation, so
                            // entries from an earlier attempt never carry over.
                            IPCSettingVoiceEdit4.setItems(IPCSettingVoiceEdit4.this, new ArrayList<>());
                            // Changed region entries are collected; saving them takes long, so the user is asked first
                            for (CardSlot item : (List<CardSlot>) IPCSettingVoiceEdit4.getItemList(IPCSettingVoiceEdit4.this)) {
                                // Only device entries (type 0) can yield region changes.
                                if (item.type != 0) {
                                    continue;
                                }
                                CardRecord2 card = (CardRecord2) (item.entry);
                                // A region entry is a card of type 8 with sequence 8 or 9. It
                                // counts only if its checked state changed, or if it is still
                                // checked and its first value changed.
                                if ((card.getCardTypeUnsigned() == 8) && ((card.getSequenceUnsigned() == 8) || (card.getSequenceUnsigned() == 9))) {
                                    if ((item.checked != item.initialChecked) || ((item.checked && item.values[0] != item.initialValues[0]))) {
                                        CardInfo region = new CardInfo();
                                        region.memberSerial = card.getSerial();
                                        region.deviceSerial = (short) (IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this).getSerial());
                                        region.commandIndex = (short) (IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this));
                                        region.action = 1;
                                        byte[] values = item.values;
                                        // Any first value other than 1 or 2 is turned into 2. This
                                        // writes into item.values itself, so the list entry is
                                        // changed too.
                                        if ((values[0] != 1) && (values[0] != 2)) {
                                            values[0] = 2;
                                        }
                                        region.value = values[0];
                                        // An unchecked region is sent as disabled (1); a checked
                                        // one is sent as enabled (0).
                                        if (item.checked) {
                                            region.disabled = 0;
                                        } else {
                                            region.disabled = 1;
                                        }
                                        region.name = card.getLabel();
                                        IPCSettingVoiceEdit4.getItems(IPCSettingVoiceEdit4.this).add(region);
                                    }
                                }

                            }
                            // When there are region changes the user is warned that saving takes
                            // long. OK only refreshes the list and Cancel just closes, so the
                            // plain save below does not run in this case.
                            if (IPCSettingVoiceEdit4.getItems(IPCSettingVoiceEdit4.this).size() > 0) {
                                AlertDialog.Builder buidler1 = new AlertDialog.Builder(IPCSettingVoiceEdit4.this);
                                buidler1.setTitle(IPCSettingVoiceEdit4.this.getText(R.string.txt_save));
                                buidler1.setMessage(IPCSettingVoiceEdit4.this.getText(R.string.txt_region_long_time_warning));
                                buidler1.setNegativeButton(IPCSettingVoiceEdit4.this.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        IPCSettingVoiceEdit4.refreshList(IPCSettingVoiceEdit4.this);
                                    }
                                });
                                buidler1.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                buidler1.create().show();
                                return;
                            }

                            Integer intKey = new Integer(IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this));
                            // This list is held by the selected device's slot map for the command
                            // index. Clearing and refilling it updates the device's stored mapping
                            // in place. If the map has no entry for the index it is null and the
                            // loop throws.
                            List<ArrayRecord> removeItems = IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this).slots.get(intKey);
                            for (ArrayRecord item : removeItems) {
                            }
                            removeItems.clear();
                            // Unchecked entries are skipped, so the rebuilt slot list holds only
                            // the checked targets.
                            for (CardSlot item : (List<CardSlot>) IPCSettingVoiceEdit4.getItemList(IPCSettingVoiceEdit4.this)) {
                                if (!item.checked) {
                                    continue;
                                }
                                ArrayRecord seq = new ArrayRecord();
                                // Type 0 targets a device serial and type 2 a mode, and both carry
                                // the first value as a parameter. Type 1 targets a name id with no
                                // parameter, and any other type is left out.
                                if (item.type == 0) {
                                    seq.targetId = (short) (((CardRecord2) item.entry).getSerial());
                                    seq.commandIndex = (short) IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this);
                                    seq.params[0] = item.values[0];
                                } else if (item.type == 1) {
                                    seq.targetId = (short) (((NameRecord) item.entry).id);
                                    seq.commandIndex = (short) IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this);
                                } else if (item.type == 2) {
                                    seq.targetId = (short) (((CardState) item.entry).getMode());
                                    seq.commandIndex = (short) IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this);
                                    seq.params[0] = item.values[0];
                                } else {
                                    continue;
                                }
                                removeItems.add(seq);
                            }
                            // A 12-byte header followed by one 12-byte record per entry
                            int bufSize = 12 + 12 * removeItems.size();
                            byte[] zoneDataArry = new byte[bufSize];
                            ShortIntRecord sinRec = new ShortIntRecord();
                            sinRec.deviceSerial = IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this).getSerial();
                            sinRec.commandIndex = (short) IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this);
                            // The header count equals the number of records written, so it must be
                            // taken after the list is rebuilt.
                            sinRec.count = (short) removeItems.size();
                            byte[] zDataBytes = sinRec.toBytes();
                            System.arraycopy(zDataBytes, 0, zoneDataArry, 0, zDataBytes.length);
                            int offset = 12;
                            for (ArrayRecord seq : removeItems) {
                                zDataBytes = seq.toBytes();
                                System.arraycopy(zDataBytes, 0, zoneDataArry, offset, zDataBytes.length);
                                offset += 12;
                            }
                            // A negative result from sendCommand opens the network-off dialog and
                            // detaches the listener. This screen stays open behind it.
                            if (ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(317, zoneDataArry, bufSize) < 0) {
                                Intent netOff = new Intent(IPCSettingVoiceEdit4.this, IOS_Dialog.class);
                                IPCSettingVoiceEdit4.this.startActivity(netOff);
                                IPCSettingVoiceEdit4.this.detachListener();
                            }

                        }

                    });
                    buidler.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    buidler.create().show();
                    break;
                }
            }

        }


    };


}
