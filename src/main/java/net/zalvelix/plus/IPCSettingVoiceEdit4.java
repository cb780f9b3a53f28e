/*
 * Lets the user bind each voice command of one selected device to other devices, scene names or
 * states, and save those bindings to the connected unit. Tapping a command runs populateItems,
 * which fills itemList with CardSlot rows and marks those already stored in selectedDevice.slots;
 * CommandAdapter then edits those rows in place. Save rewrites the stored entries for that command
 * and sends them as request 317, but first sends join (410) or quit (412) requests, one at a time,
 * for changed region cards. Replies reach messageHandler through onDataReceived and drive that
 * queue and the result dialogs.
 */
package net.zalvelix.plus;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import protocol.ChannelRecord;
import protocol.CommandMessage;
import protocol.Message2;
import protocol.NameRecord;
import protocol.ShortIntRecord;

/**
 * Implements DataCallback so the connected device object can push replies into this screen.
 * attachListener registers it as the last step of onCreate, and detachListener removes it when the
 * screen is closed or destroyed and after a send fails, so no reply is posted to this activity
 * after those points.
 */
public class IPCSettingVoiceEdit4 extends Activity implements DataCallback {
    /**
     * Left list: one row per voice command of the selected device's sequence type, fed by
     * VoiceCommandAdapter, which turns a tapped row into the command index passed to
     * populateItems.
     */
    private ListView cmdListView = null;
    /**
     * Right list: the CardSlot rows of itemList for the command picked on the left, fed by
     * CommandAdapter, whose checkboxes write straight into those slots.
     */
    private ListView cmdItemList = null;
    private TextView backText = null;
    public Button closeButton = null;
    public Button saveButton = null;
    /**
     * Bound to the id_btn_delete view in initViews, so its click runs the delete branch of
     * clickListener.
     */
    public Button addButton = null;
    private VoiceCommandAdapter cmdStore = null;
    private CommandAdapter adapter = null;
    /**
     * Command name tables loaded in onCreate. VoiceCommandAdapter.getItem picks one by sequence
     * type: 0 cmdNames, 1 cmdDescriptions, 2 cmdKeys, 6 cmdValues, 7 cmdIcons, 9 and 10 cmdGroups,
     * 11 and 12 cmdTips, 13 cmdUnits, 14 voiceCmdWsArray4En. The save confirmation reads the same
     * table with the same offset, so the name in the prompt is the tapped row.
     */
    private String[] cmdNames = null;
    private String[] cmdDescriptions = null;
    private String[] cmdKeys = null;
    private String[] cmdValues = null;
    private String[] cmdIcons = null;
    private String[] cmdGroups = null;
    private String[] cmdTips = null;
    private String[] cmdUnits = null;
    private String[] voiceCmdWsArray4En = null;
    /**
     * Command index being edited, as passed to populateItems: the tapped position shifted per
     * sequence type. It is -1 until a command is tapped, and save does nothing while it is
     * negative. It keys selectedDevice.slots, goes into every saved record as codeA, into the
     * packet header, and into region requests as timeLimit.
     */
    private int selectedIndex = -1;
    /**
     * Progress dialog shown while the delete thread runs; that thread dismisses it just before
     * finishing the activity.
     */
    private ProgressDialog deletingDialog = null;
    /**
     * Device whose voice commands are edited, found in pollChannels by the serial in the intent.
     * It stays null when the extra is missing or no channel matches, and the adapters,
     * isCodeAllowed and populateItems dereference it without a check.
     */
    private CardRecord2 selectedDevice = null;
    /**
     * Rows of the right-hand list for selectedIndex. populateItems clears and refills it;
     * CommandAdapter listeners change flagOne and dataA[0] in place and save reads them back. For
     * rows with a stored entry, populateItems also copies the stored values into flagTwo and
     * dataB[0], which save compares against to spot changed region cards.
     */
    private List<CardSlot> itemList = new ArrayList<>();
    /**
     * Names for the scene-mode rows: the scene_mode_item_2 array, with rows 4 to 8 overwritten by
     * device group names in loadSceneModeItems. onCreate turns each mapped row into a NameRecord
     * in deviceList.
     */
    private String[] sceneModeItems = null;
    /**
     * The scene modes a command can drive, one NameRecord per mode (built in onCreate). Source
     * list for the name-based entries (sequence 0, index 15 or 19). Those rows match stored
     * entries by NameRecord.code, not by a device serial.
     */
    public List<NameRecord> deviceList = new ArrayList<>();
    /**
     * Queue of region join or quit requests built when saving. The head is the request in flight;
     * matching replies, time-outs and the user's choices remove entries, and the save packet is
     * only sent once the queue has been worked through.
     */
    private List<CardInfo> items = new ArrayList<>();
    /**
     * Main-thread handler created in onCreate; it runs timeoutTask 8 seconds after each region
     * request is sent.
     */
    private Handler timeoutHandler;
    /**
     * Pending time-out for the request at the head of items. It is set when a request goes out and
     * cancelled and cleared when a matching reply arrives or the time-out fires, so at most one is
     * pending at a time.
     */
    private Runnable timeoutTask = null;
    /**
     * Set once a region request of the current run has failed or timed out, so that a later
     * successful final reply asks the user before saving instead of saving at once. The last-entry
     * branches of the failure, time-out and final success paths clear it again.
     */
    private boolean busy = false;
    /**
     * Progress dialog shown during region requests. processNextRegion only changes its text, so it
     * must still be showing when that runs; the end-of-run and cancel paths dismiss it and set it
     * to null.
     */
    public ProgressDialog progressDialog;

    // Accessors the listeners, the handler and the adapters call with the activity as argument.
    static CardRecord2 getSelectedDevice(IPCSettingVoiceEdit4 edit) { return edit.selectedDevice; }
    static int getSelectedIndex(IPCSettingVoiceEdit4 edit) { return edit.selectedIndex; }
    static List<CardSlot> getItemList(IPCSettingVoiceEdit4 edit) { return edit.itemList; }
    static List<CardInfo> getItems(IPCSettingVoiceEdit4 edit) { return edit.items; }
    static void setItems(IPCSettingVoiceEdit4 edit, List<CardInfo> items) { edit.items = items; }
    static ProgressDialog getDeletingDialog(IPCSettingVoiceEdit4 edit) { return edit.deletingDialog; }
    static void setDeletingDialog(IPCSettingVoiceEdit4 edit, ProgressDialog dialog) { edit.deletingDialog = dialog; }
    static Handler getHandler(IPCSettingVoiceEdit4 edit) { return edit.messageHandler; }
    static void setBusy(IPCSettingVoiceEdit4 edit, boolean busy) { edit.busy = busy; }
    static void setTimeoutTask(IPCSettingVoiceEdit4 edit, Runnable task) { edit.timeoutTask = task; }
    // The command name tables onCreate loads, one per device sequence (see VoiceCommandAdapter).
    static String[] getVoiceCmdArray(IPCSettingVoiceEdit4 edit) { return edit.cmdNames; }
    static String[] getVoiceCmdWsArray(IPCSettingVoiceEdit4 edit) { return edit.cmdDescriptions; }
    static String[] getVoiceCmdGroupArray(IPCSettingVoiceEdit4 edit) { return edit.cmdKeys; }
    static String[] getVoiceCmdWsArray2(IPCSettingVoiceEdit4 edit) { return edit.cmdValues; }
    static String[] getVoiceCmdWsArray2En(IPCSettingVoiceEdit4 edit) { return edit.cmdIcons; }
    static String[] getVoiceCmdWsArray3(IPCSettingVoiceEdit4 edit) { return edit.cmdGroups; }
    static String[] getVoiceCmdWsArray3En(IPCSettingVoiceEdit4 edit) { return edit.cmdTips; }
    static String[] getVoiceCmdWsArray4(IPCSettingVoiceEdit4 edit) { return edit.cmdUnits; }
    static String[] getVoiceCmdWsArray4En(IPCSettingVoiceEdit4 edit) { return edit.voiceCmdWsArray4En; }
    /** Row of the sequence 9 to 12 tables for a command index: the inverse of fromProtocolIndex. */
    static int mapGroupIndex(IPCSettingVoiceEdit4 edit, int index) { return edit.toProtocolIndex(index); }
    /** Goes on with the next pending region after a failure or time-out was confirmed. */
    static void refreshCommandList(IPCSettingVoiceEdit4 edit) { edit.processNextRegion(); }
    /** The 8-second time-out of a region request: the prompt for the request that got no reply. */
    static void refreshRegions(IPCSettingVoiceEdit4 edit) { edit.showTimeoutDialog(); }
    /**
     * Entry point for parsed region replies from messageHandler: isJoin is true for a 411 reply
     * and false for a 413 reply.
     */
    static void updateRegion(IPCSettingVoiceEdit4 edit, CardInfo reply, boolean isJoin) { edit.onRegionResult(reply, isJoin); }

    /**
     * Handles the back, close, delete and save buttons; initViews attaches it to each of them.
     * Every branch starts with a 150 ms vibration through the shared vibrator of
     * ActivityLiveView_v3.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            switch (viewId) {
                case R.id.btn_back:
                // The listener is detached before finish so that no reply is delivered to this
                // activity once it is closing.
                case R.id.id_btn_close: {
                    ActivityLiveView_v3.vibrator.vibrate(150);
                    IPCSettingVoiceEdit4.this.detachListener();
                    IPCSettingVoiceEdit4.this.finish();
                    break;
                }
                case R.id.id_btn_delete: {
                    ActivityLiveView_v3.vibrator.vibrate(150);
                    // Delete needs a selected device; without one the click only vibrates and
                    // nothing else happens.
                    if (IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this) == null) { break; }
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append(IPCSettingVoiceEdit4.this.getText(R.string.tips_del2)).append(" '").append(IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this).getLabel()).append("' ?");
                    AlertDialog.Builder buidler = new AlertDialog.Builder(IPCSettingVoiceEdit4.this).setTitle(IPCSettingVoiceEdit4.this.getText(R.string.tips_del1)).setMessage(stringBuffer.toString());
                    // Yes is set as the negative button and starts the delete; no, set as the
                    // positive button below, only closes the dialog.
                    buidler.setNegativeButton(IPCSettingVoiceEdit4.this.getText(R.string.btn_yes),
                                              new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Shows a progress dialog on the main thread, then hands the delete to
                            // a background thread that waits 1 second before doing the work.
                            IPCSettingVoiceEdit4.setDeletingDialog(IPCSettingVoiceEdit4.this, ProgressDialog.show(IPCSettingVoiceEdit4.this, null, IPCSettingVoiceEdit4.this.getString(R.string.device_deleting)));
                            (new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        // The delete work sits in the finally block, so it still
                                        // runs if the sleep is interrupted.
                                        sleep(1000);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        byte[] portBytes1, portBytes2, portBytes3;
                                        // 8-byte request body: the selected device serial's bytes
                                        // from ByteConverter.intToBytes at the start, the
                                        // remaining bytes left at zero.
                                        byte[] newItemBytes = new byte[8];
                                        Arrays.fill(newItemBytes, (byte) 0);
                                        byte[] devSerialBytes = ByteConverter.intToBytes(IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this).getSerial());
                                        byte[] devDataBytes = IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this).getDataB();
                                        // Without an address only the device itself goes; otherwise every device sharing its address
                                        if (devDataBytes[0] == 0 && devDataBytes[1] == 0 && devDataBytes[2] == 0) {
                                            // Removing and then breaking at once keeps the
                                            // for-each from stepping on after the list was
                                            // changed; only the first card with this serial goes.
                                            for (CardRecord2 card : ActivityMain.pendingMessages) {
                                                if (card.getSerial() == IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this).getSerial()) {
                                                    ActivityMain.pendingMessages.remove(card);
                                                    break;
                                                }

                                            }
                                        } else {
                                            // Every card whose first three dataB bytes equal those
                                            // of the selected device is dropped. Iterator.remove
                                            // lets all matches go in one pass without a
                                            // ConcurrentModificationException.
                                            portBytes1 = devDataBytes;
                                            for (Iterator<CardRecord2> iter = ActivityMain.pendingMessages.iterator(); iter.hasNext();) {
                                                CardRecord2 card = iter.next();
                                                portBytes2 = card.getDataB();
                                                if ((portBytes1[0] == portBytes2[0]) && (portBytes1[1] == portBytes2[1]) && (portBytes1[2] == portBytes2[2])) {
                                                    iter.remove();
                                                }
                                            }
                                        }

                                        // The serial bytes are copied into the zeroed buffer;
                                        // intToBytes must return at most 8 bytes for this copy to
                                        // fit.
                                        System.arraycopy(devSerialBytes, 0, newItemBytes, 0, devSerialBytes.length);
                                        portBytes3 = newItemBytes;
                                        // Sends the delete as request 134 with the 8-byte body,
                                        // then closes the progress dialog and finishes the
                                        // activity from this background thread.
                                        ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(134, portBytes3, portBytes3.length);
                                        IPCSettingVoiceEdit4.getDeletingDialog(IPCSettingVoiceEdit4.this).dismiss();
                                        IPCSettingVoiceEdit4.this.finish();
                                    }

                                }
                            }).start();
                        }
                    });

                    // No only dismisses the confirmation; nothing is sent and the lists stay as
                    // they are.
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
                    // Save needs rows and a chosen command. A list led by a kind 3 row, the fixed
                    // read-only text, is not saved either, so the click only vibrates.
                    if (IPCSettingVoiceEdit4.getItemList(IPCSettingVoiceEdit4.this).size() == 0) { break; }
                    if (IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) < 0) { break; }
                    if (((CardSlot) IPCSettingVoiceEdit4.getItemList(IPCSettingVoiceEdit4.this).get(0)).index == 3) { break; }
                    AlertDialog.Builder buidler = new AlertDialog.Builder(IPCSettingVoiceEdit4.this);
                    buidler.setTitle(IPCSettingVoiceEdit4.this.getText(R.string.txt_voice_recognition));
                    String sval = null;
                    // Builds the confirmation from the same name table and offset the left list
                    // used, so the prompt names the tapped row. Example: sequence 1, tapped
                    // position 4, populateItems got 5, and the prompt reads cmdDescriptions[5 -
                    // 1], the row that was tapped.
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
                        // Sequences 9 to 12 map the command index back to its table row:
                        // selectedIndex 54, reached by tapping row 6, gives toProtocolIndex(54) =
                        // 6, so cmdGroups[6] names it.
                        int groupIndex = IPCSettingVoiceEdit4.mapGroupIndex(IPCSettingVoiceEdit4.this, IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this));
                        sval = IPCSettingVoiceEdit4.this.getText(R.string.txt_voice_edit_confirm)  + " " + IPCSettingVoiceEdit4.getVoiceCmdWsArray3(IPCSettingVoiceEdit4.this)[groupIndex]  + IPCSettingVoiceEdit4.this.getText(R.string.txt_voice_edit_confirm2);
                    } else if ((IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this).getSequenceUnsigned() == 11) || (IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this).getSequenceUnsigned() == 12)) {
                        int groupIndex = IPCSettingVoiceEdit4.mapGroupIndex(IPCSettingVoiceEdit4.this, IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this));
                        sval = IPCSettingVoiceEdit4.this.getText(R.string.txt_voice_edit_confirm) + " " + IPCSettingVoiceEdit4.getVoiceCmdWsArray3En(IPCSettingVoiceEdit4.this)[groupIndex]  + IPCSettingVoiceEdit4.this.getText(R.string.txt_voice_edit_confirm2);
                    } else if (IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this).getSequenceUnsigned() == 13) {
                        // Sequences 13 and 14 undo the +2 that the click handler added, so index 4
                        // reads row 2 of the table.
                        sval = IPCSettingVoiceEdit4.this.getText(R.string.txt_voice_edit_confirm) + IPCSettingVoiceEdit4.getVoiceCmdWsArray4(IPCSettingVoiceEdit4.this)[IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) - 2]  + IPCSettingVoiceEdit4.this.getText(R.string.txt_voice_edit_confirm2);
                    } else if (IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this).getSequenceUnsigned() == 14) {
                        sval = IPCSettingVoiceEdit4.this.getText(R.string.txt_voice_edit_confirm) + IPCSettingVoiceEdit4.getVoiceCmdWsArray4En(IPCSettingVoiceEdit4.this)[IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) - 2]  + IPCSettingVoiceEdit4.this.getText(R.string.txt_voice_edit_confirm2);
                    }
                    // A sequence type matched by none of the branches above reaches this point
                    // with sval still null.
                    buidler.setMessage(sval);
                    buidler.setNegativeButton(IPCSettingVoiceEdit4.this.getText(R.string.btn_ok),
                                              new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // A fresh list replaces any queue left over from an earlier save, so
                            // stale requests are never sent again.
                            IPCSettingVoiceEdit4.setItems(IPCSettingVoiceEdit4.this, new ArrayList<>());
                            // Changed region entries are collected; saving them takes long, so the user is asked first
                            for (CardSlot item : (List<CardSlot>) IPCSettingVoiceEdit4.getItemList(IPCSettingVoiceEdit4.this)) {
                                if (item.index != 0) {
                                    continue;
                                }
                                CardRecord2 card = (CardRecord2) (item.owner);
                                // Only kind 0 rows whose card has type 8 and sequence 8 or 9 can
                                // need a region request; every other row is handled by the plain
                                // save alone.
                                if ((card.getCardTypeUnsigned() == 8) && ((card.getSequenceUnsigned() == 8) || (card.getSequenceUnsigned() == 9))) {
                                    // A row counts as changed when its enable state differs from
                                    // the stored one, or when it stays enabled with a new value.
                                    // Example: a stored row with flagTwo true and dataB[0] 1,
                                    // switched to off, has flagOne true and dataA[0] 2, so it is
                                    // queued as a join with mode 2; unticking it instead queues a
                                    // quit.
                                    if ((item.flagOne != item.flagTwo) || ((item.flagOne && item.dataA[0] != item.dataB[0]))) {
                                        CardInfo region = new CardInfo();
                                        // serial, sequenceNo and timeLimit identify the request:
                                        // onRegionResult matches replies on exactly these three,
                                        // so sequenceNo carries the selected device serial cast to
                                        // short and timeLimit the command index.
                                        region.serial = card.getSerial();
                                        region.sequenceNo = (short) (IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this).getSerial());
                                        region.timeLimit = (short) (IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this));
                                        region.cardType = 1;
                                        byte[] values = item.dataA;
                                        // Any first value other than 1 or 2 is turned into 2. This
                                        // writes into item.dataA itself, so the list entry is
                                        // changed too.
                                        if ((values[0] != 1) && (values[0] != 2)) {
                                            values[0] = 2;
                                        }
                                        region.mode = values[0];
                                        // expiry 0 marks a join, for a row that is now enabled,
                                        // and 1 a quit, for one that is now unticked.
                                        // processNextRegion, onRegionResult and showTimeoutDialog
                                        // all branch on this value.
                                        if (item.flagOne) {
                                            region.expiry = 0;
                                        } else {
                                            region.expiry = 1;
                                        }
                                        // The card label is put in front of every progress,
                                        // failure and time-out message about this request.
                                        region.holder = card.getLabel();
                                        IPCSettingVoiceEdit4.getItems(IPCSettingVoiceEdit4.this).add(region);
                                    }
                                }

                            }
                            // When there are region changes the user is warned that saving takes
                            // long. OK starts the join or quit requests, which end in the save,
                            // and Cancel just closes; the plain save below does not run in this case.
                            if (IPCSettingVoiceEdit4.getItems(IPCSettingVoiceEdit4.this).size() > 0) {
                                AlertDialog.Builder buidler1 = new AlertDialog.Builder(IPCSettingVoiceEdit4.this);
                                buidler1.setTitle(IPCSettingVoiceEdit4.this.getText(R.string.txt_save));
                                buidler1.setMessage(IPCSettingVoiceEdit4.this.getText(R.string.txt_region_long_time_warning));
                                buidler1.setNegativeButton(IPCSettingVoiceEdit4.this.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        IPCSettingVoiceEdit4.callJoinOrQuitRegion(IPCSettingVoiceEdit4.this);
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

                            // Plain save, reached only when no region request is needed: the
                            // stored list for this command is emptied and rebuilt from the enabled
                            // rows, so rows the user unticked drop out. sendPacket repeats the
                            // same steps for the region paths.
                            Integer intKey = new Integer(IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this));
                            // The list held under this key is cleared and refilled in place, so
                            // selectedDevice is updated before the send and stays updated even
                            // when the send fails. slots must already hold a list for this key.
                            List<ArrayRecord> removeItems = IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this).slots.get(intKey);
                            for (ArrayRecord item : removeItems) {
                            }
                            removeItems.clear();
                            for (CardSlot item : (List<CardSlot>) IPCSettingVoiceEdit4.getItemList(IPCSettingVoiceEdit4.this)) {
                                if (!item.flagOne) {
                                    continue;
                                }
                                ArrayRecord seq = new ArrayRecord();
                                // codeB per row kind: 0 the card serial cast to short, 1 the
                                // NameRecord's minorVersion, 2 the CardState mode. codeA is the
                                // command index in all three, and tag[0] carries the chosen value
                                // except for kind 1. Fixed-text kinds are skipped.
                                if (item.index == 0) {
                                    seq.codeB = (short) (((CardRecord2) item.owner).getSerial());
                                    seq.codeA = (short) IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this);
                                    seq.tag[0] = item.dataA[0];
                                } else if (item.index == 1) {
                                    seq.codeB = (short) (((NameRecord) item.owner).minorVersion);
                                    seq.codeA = (short) IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this);
                                } else if (item.index == 2) {
                                    seq.codeB = (short) (((CardState) item.owner).getMode());
                                    seq.codeA = (short) IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this);
                                    seq.tag[0] = item.dataA[0];
                                } else {
                                    continue;
                                }
                                removeItems.add(seq);
                            }
                            // A 12-byte header followed by one 12-byte record per entry
                            int bufSize = 12 + 12 * removeItems.size();
                            // Example: three entries give 12 + 3 * 12 = 48 bytes, with the header
                            // at offset 0 and records copied at 12, 24 and 36. Each toBytes result
                            // must fit in 12 bytes or the copy throws.
                            byte[] zoneDataArry = new byte[bufSize];
                            ShortIntRecord sinRec = new ShortIntRecord();
                            // Header: selected device serial in total, command index in checksum,
                            // entry count in codeB.
                            sinRec.total = IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this).getSerial();
                            sinRec.checksum = (short) IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this);
                            sinRec.codeB = (short) removeItems.size();
                            byte[] zDataBytes = sinRec.toBytes();
                            System.arraycopy(zDataBytes, 0, zoneDataArry, 0, zDataBytes.length);
                            int offset = 12;
                            for (ArrayRecord seq : removeItems) {
                                zDataBytes = seq.toBytes();
                                System.arraycopy(zDataBytes, 0, zoneDataArry, offset, zDataBytes.length);
                                offset += 12;
                            }
                            // A negative return opens IOS_Dialog and detaches the listener while
                            // this activity stays open; otherwise the outcome arrives later as a
                            // 318 reply in messageHandler.
                            if (ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(317, zoneDataArry, bufSize) < 0) {
                                Intent netOff = new Intent(IPCSettingVoiceEdit4.this, IOS_Dialog.class);
                                IPCSettingVoiceEdit4.this.startActivity(netOff);
                                IPCSettingVoiceEdit4.this.detachListener();
                            }

                        }

                    });
                    // Cancel closes the confirmation without touching itemList, slots or the
                    // device.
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



	/**
	 * Static forwarders that dialog and adapter listeners call with the activity: sendPacket
	 * builds and sends the save packet for the current command.
	 */
	static void callSendPacket(IPCSettingVoiceEdit4 edit) {
		edit.sendPacket();
	}

	/**
	 * Fills the right-hand list for a command index; VoiceCommandAdapter passes the tapped
	 * position already converted.
	 */
	static void callPopulateItems(IPCSettingVoiceEdit4 edit, int index) {
		edit.populateItems(index);
	}

	/**
	 * Starts the region queue after the user accepts the long-save warning.
	 */
	static void callJoinOrQuitRegion(IPCSettingVoiceEdit4 edit) {
		edit.joinOrQuitRegion();
	}

	//保存时，配置机型是否允许录入该类型命令的判别
	private boolean isCodeAllowed(int index){
		// Decides whether a left-list position is drawn as set (blue) or unset (red). The position
		// is first turned into the command index the click handler passes to populateItems; the
		// accepted indices are those where populateItems builds a device, name or state list, plus
		// 60, whose case only clears the list. Example: sequence 1, position 9 becomes 10, which
		// is accepted.
		int  realIndex = index;
		// convert the list position to the command index of the selected model
		if(selectedDevice.getSequenceUnsigned() != 0){
      		if(selectedDevice.getSequenceUnsigned() == 1 || selectedDevice.getSequenceUnsigned() == 2){
					realIndex += 1;
				}
      		else if(selectedDevice.getSequenceUnsigned() == 9 || selectedDevice.getSequenceUnsigned() == 11 || selectedDevice.getSequenceUnsigned() == 10 || selectedDevice.getSequenceUnsigned() == 12){
      			// fromProtocolIndex turns a table row into the command index: row 0 becomes 2 and
      			// row 74 becomes 76.
      			realIndex = fromProtocolIndex(realIndex);
			}
      		else if(selectedDevice.getSequenceUnsigned() == 13 || selectedDevice.getSequenceUnsigned() == 14){
				// Sequences 13 and 14 get the +2 shift but match none of the branches below, so
				// every one of their rows returns false.
				realIndex += 2;
			}
		}
		if(selectedDevice.getSequenceUnsigned() == 9 || selectedDevice.getSequenceUnsigned() == 11 || selectedDevice.getSequenceUnsigned() == 10 || selectedDevice.getSequenceUnsigned() == 12){
			// Even indices 77 to 171 are accepted; odd ones in that range skip the switch and end
			// in false. Example: row 80 maps to 82 and is accepted, row 81 maps to 83 and is not.
			if(realIndex >= 77 && realIndex <= 171){
				if(realIndex % 2 == 0){
					return true;
				}
			}
			else{
				// Outside the 77 to 171 range only the listed indices are accepted; everything
				// else falls through to false.
				switch(realIndex){
					case 10:
					case 13:
					case 15:
					case 21:
					case 23:
					case 35:
					case 37:
					case 56:
					case 58:
					case 60:
					case 62:
					case 64:
					case 66:
					case 68:
					case 70:
					case 73:
					case 76:
					case 172:
					case 174:
					case 176:
					case 188:
					case 190:
						return true;
					case 39:
					case 40:
					case 41:
					case 42:
					case 43:
					case 44:
					case 45:
					case 46:
					case 47:
					case 48:
						return true;
					case 180:
					case 181:
					case 182:
					case 183:
						return true;
				}
			}
		}
		else if(selectedDevice.getSequenceUnsigned() == 0){
			// Sequence 0 uses the position unchanged; 16 to 18 are refused because populateItems
			// leaves their list empty.
			switch(realIndex)
			{
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 19:
					return true;
			}	
		}
		else if(selectedDevice.getSequenceUnsigned() == 1 || selectedDevice.getSequenceUnsigned() == 2){
			// realIndex already carries the +1 of sequences 1 and 2, so positions 9 to 15 are the
			// accepted ones.
			switch(realIndex)
			{
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
					return true;
			}	
		}		
		else if(selectedDevice.getSequenceUnsigned() == 6 || selectedDevice.getSequenceUnsigned() == 7){
			// Models 6 and 7 apply no offset, so realIndex is the index argument itself.
			switch(realIndex)
			{
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
					return true;
			}	
		}

	    // Unlisted indices and sequence types without a branch all end here.
	    return false;
	}
	//界面的命令的序号与数据结构里预按键的序号之间的转换
	private int  toProtocolIndex(int i) {
		// Turns a command index of sequences 9 to 12 into its row in cmdGroups or cmdTips, undoing
		// fromProtocolIndex for every row. Indices 76 and above shift down by 2; lower ones go
		// through the table, and 0 to 2, which have no entry, give 0, the row that
		// fromProtocolIndex sends to 2.
		int i1;
		
		// Example: index 100 gives 74 + 100 - 76 = 98, and fromProtocolIndex(98) gives 100 again.
		if (i >= 76)
			i1 = 74 + i - 76;
		else  {
			switch (i) {
			case 3:
				i1 = 1;
				break;
			case 4:
				i1 = 2;
				break;
			case 5:
				i1 = 3;
				break;
			case 6:
				i1 = 4;
				break;
			case 7:
				i1 = 5;
				break;
			case 8:
				i1 = 8;
				break;
			case 9:
				i1 = 9;
				break;
			// Command indices and table rows follow different orders (10 maps to row 22 while 41
			// maps to row 10), so any pair changed here must be changed the other way round in
			// fromProtocolIndex too.
			case 10:
				i1 = 22;
				break;
			case 11:
				i1 = 23;
				break;
			case 12:
				i1 = 24;
				break;
			case 13:
				i1 = 25;
				break;
			case 14:
				i1 = 26;
				break;
			case 15:
				i1 = 39;
				break;
			case 16:
				i1 = 40;
				break;
			case 17:
				i1 = 42;
				break;
			case 18:
				i1 = 41;
				break;
			case 19:
				i1 = 43;
				break;
			case 20:
				i1 = 44;
				break;
			case 21:
				i1 = 37;
				break;
			case 22:
				i1 = 38;
				break;
			case 23:
				i1 = 33;
				break;
			case 24:
				i1 = 34;
				break;
			case 25:
				i1 = 20;
				break;
			case 26:
				i1 = 21;
				break;
			case 27:
				i1 = 12;
				break;
			case 28:
				i1 = 13;
				break;
			case 29:
				i1 = 14;
				break;
			case 30:
				i1 = 15;
				break;
			case 31:
				i1 = 16;
				break;
			case 32:
				i1 = 17;
				break;
			case 33:
				i1 = 18;
				break;
			case 34:
				i1 = 19;
				break;
			case 35:
				i1 = 27;
				break;
			case 36:
				i1 = 28;
				break;
			case 37:
				i1 = 29;
				break;
			case 38:
				i1 = 30;
				break;
			case 39:
				i1 = 50;
				break;
			case 40:
				i1 = 52;
				break;
			case 41:
				i1 = 10;
				break;
			case 42:
				i1 = 11;
				break;
			case 43:
				i1 = 7;
				break;
			case 44:
				i1 = 31;
				break;
			case 45:
				i1 = 32;
				break;
			case 46:
				i1 = 35;
				break;
			case 47:
				i1 = 36;
				break;
			case 48:
				i1 = 45;
				break;
			case 49:
				i1 = 46;
				break;
			case 50:
				i1 = 47;
				break;
			case 51:
				i1 = 48;
				break;
			case 52:
				i1 = 49;
				break;
			case 53:
				i1 = 53;
				break;
			case 54:
				i1 = 6;
				break;
			case 55:
				i1 = 51;
				break;
			case 56:
				i1 = 54;
				break;
			case 57:
				i1 = 55;
				break;
			case 58:
				i1 = 56;
				break;
			case 59:
				i1 = 57;
				break;
			case 60:
				i1 = 58;
				break;
			case 61:
				i1 = 59;
				break;
			case 62:
				i1 = 60;
				break;
			case 63:
				i1 = 61;
				break;
			case 64:
				i1 = 62;
				break;
			case 65:
				i1 = 63;
				break;
			case 66:
				i1 = 64;
				break;
			case 67:
				i1 = 65;
				break;
			case 68:
				i1 = 66;
				break;
			case 69:
				i1 = 67;
				break;
			case 70:
				i1 = 68;
				break;
			case 71:
				i1 = 69;
				break;
			case 72:
				i1 = 70;
				break;
			case 73:
				i1 = 71;
				break;
			case 74:
				i1 = 72;
				break;
			case 75:
				i1 = 73;
				break;
			// Reached by 0, 1, 2 and any negative input.
			default:
				i1 = 0;
				break;
			}
		}
		return i1;
	}
	//界面的命令的序号与数据结构里预按键的序号之间的转换
	private int fromProtocolIndex(int i) {
		// Turns a row of the sequence 9 to 12 tables into the command index used by populateItems,
		// isCodeAllowed and the slots map. Rows 74 and above shift up by 2; rows below use the
		// table, which yields values from 2 to 75 and never 0 or 1.
		int i1;

		// Example: row 100 gives 76 + 100 - 74 = 102.
		if (i >= 74)
			i1 = 76 + i - 74;
		else {
			switch (i) {
			case 0:
				i1 = 2;
				break;
			case 1:
				i1 = 3;
				break;
			case 2:
				i1 = 4;
				break;
			case 3:
				i1 = 5;
				break;
			case 4:
				i1 = 6;
				break;
			case 5:
				i1 = 7;
				break;
			// Row 6 jumps to 54 and row 7 to 43; toProtocolIndex holds the reverse pairs, 54 to 6
			// and 43 to 7.
			case 6:
				i1 = 54;
				break;
			case 7:
				i1 = 43;
				break;
			case 8:
				i1 = 8;
				break;
			case 9:
				i1 = 9;
				break;
			case 10:
				i1 = 41;
				break;
			case 11:
				i1 = 42;
				break;
			case 12:
				i1 = 27;
				break;
			case 13:
				i1 = 28;
				break;
			case 14:
				i1 = 29;
				break;
			case 15:
				i1 = 30;
				break;
			case 16:
				i1 = 31;
				break;
			case 17:
				i1 = 32;
				break;
			case 18:
				i1 = 33;
				break;
			case 19:
				i1 = 34;
				break;
			case 20:
				i1 = 25;
				break;
			case 21:
				i1 = 26;
				break;
			case 22:
				i1 = 10;
				break;
			case 23:
				i1 = 11;
				break;
			case 24:
				i1 = 12;
				break;
			case 25:
				i1 = 13;
				break;
			case 26:
				i1 = 14;
				break;
			case 27:
				i1 = 35;
				break;
			case 28:
				i1 = 36;
				break;
			case 29:
				i1 = 37;
				break;
			case 30:
				i1 = 38;
				break;
			case 31:
				i1 = 44;
				break;
			case 32:
				i1 = 45;
				break;
			case 33:
				i1 = 23;
				break;
			case 34:
				i1 = 24;
				break;
			case 35:
				i1 = 46;
				break;
			case 36:
				i1 = 47;
				break;
			case 37:
				i1 = 21;
				break;
			case 38:
				i1 = 22;
				break;
			case 39:
				i1 = 15;
				break;
			case 40:
				i1 = 16;
				break;
			case 41:
				i1 = 18;
				break;
			case 42:
				i1 = 17;
				break;
			case 43:
				i1 = 19;
				break;
			case 44:
				i1 = 20;
				break;
			case 45:
				i1 = 48;
				break;
			case 46:
				i1 = 49;
				break;
			case 47:
				i1 = 50;
				break;
			case 48:
				i1 = 51;
				break;
			case 49:
				i1 = 52;
				break;
			case 50:
				i1 = 39;
				break;
			case 51:
				i1 = 55;
				break;
			case 52:
				i1 = 40;
				break;
			case 53:
				i1 = 53;
				break;
			case 54:
				i1 = 56;
				break;
			case 55:
				i1 = 57;
				break;
			case 56:
				i1 = 58;
				break;
			case 57:
				i1 = 59;
				break;
			case 58:
				i1 = 60;
				break;
			case 59:
				i1 = 61;
				break;
			case 60:
				i1 = 62;
				break;
			case 61:
				i1 = 63;
				break;
			case 62:
				i1 = 64;
				break;
			case 63:
				i1 = 65;
				break;
			case 64:
				i1 = 66;
				break;
			case 65:
				i1 = 67;
				break;
			case 66:
				i1 = 68;
				break;
			case 67:
				i1 = 69;
				break;
			case 68:
				i1 = 70;
				break;
			case 69:
				i1 = 71;
				break;
			case 70:
				i1 = 72;
				break;
			case 71:
				i1 = 73;
				break;
			case 72:
				i1 = 74;
				break;
			case 73:
				i1 = 75;
				break;
			// Only negative rows reach this default.
			default:
				i1 = 0;
				break;
			}
		}
		return i1;
	}
	
	private void processNextRegion() {
		// Sends the request at the head of items and re-arms the time-out; runs after the user
		// chooses to go on past a failed or timed-out request. It reuses progressDialog, which
		// must still be showing. The head stays in items until its reply or its time-out removes
		// it.
		if(this.items.size() == 0) return;
		
		int resId;
		String msg;
		
		CardInfo item = this.items.get(0);
		if(item.expiry == 0) {
			sendJoinRegion(item);

			resId = R.string.txt_region_join;
			msg = this.getString(R.string.txt_region_join);
		}
		else {
			sendQuitRegion(item);

			resId = R.string.txt_region_quit;
			msg = this.getString(R.string.txt_region_quit);
		}
		// The message reads label, join or quit text, then the please-wait text, the same order
		// joinOrQuitRegion uses.
		msg = item.holder + msg;
		msg += this.getString(R.string.txt_region_please_wait);
		progressDialog.setMessage(msg);
		progressDialog.setTitle(this.getString(resId));
		
		// The time-out posts 39323 instead of acting directly, so it is handled in handleMessage
		// like a reply, and onDestroy can drop a queued one with removeMessages.
		this.timeoutTask = new Runnable() {
			
			@Override
			public void run() {
				Message msg = new Message();
    			msg.what = 39323;
    			IPCSettingVoiceEdit4.getHandler(IPCSettingVoiceEdit4.this).sendMessage(msg); 
			}
		};
		// 8000 ms, the same delay joinOrQuitRegion arms for the first request.
		timeoutHandler.postDelayed(timeoutTask, 8000);
	}
	
	private void onRegionResult(CardInfo item, boolean isJoin) {
		// Handles one 411 or 413 reply. It takes the first queued entry of the same kind (join:
		// expiry 0, quit: expiry 1) with equal serial, sequenceNo and timeLimit; a reply that
		// matches nothing, such as one for a request the time-out already dropped, is ignored.
		if(this.items.size() == 0) return;
		
		boolean hasItem = false;
		String holder = "";
		
		Iterator<CardInfo> iter = this.items.iterator();
		while(iter.hasNext()) {
			CardInfo card = iter.next();
			
			if(isJoin) {
				if(card.expiry != 0) {
					continue;
				}
				if(card.serial == item.serial && card.sequenceNo == item.sequenceNo && card.timeLimit == item.timeLimit) {
					hasItem = true;
					holder = card.holder;
					// Removing through the list and breaking straight after keeps the iterator
					// from being used again on the changed list.
					this.items.remove(card);
					break;
				}
			}
			else {
				if(card.expiry != 1) {
					continue;
				}
				if(card.serial == item.serial && card.sequenceNo == item.sequenceNo && card.timeLimit == item.timeLimit) {
					hasItem = true;
					holder = card.holder;
					this.items.remove(card);
					break;
				}
			}
		}
		
		if(!hasItem) {
			return;
		}
		
		// A matched reply cancels the pending time-out, so showTimeoutDialog does not also handle
		// this request.
		if(timeoutTask != null) {
			timeoutHandler.removeCallbacks(timeoutTask);
			timeoutTask = null;
		}
		
		// A flagA above 0 takes the failure path; 0 or below counts as success.
		if(item.flagA > 0) {
			// Join or quit failed
			busy = true;
			
			AlertDialog.Builder builder = null;

			// The failed entry was the last one, so the run ends: progress closed, busy cleared,
			// and OK saves anyway through sendPacket while Cancel leaves everything unsaved.
			if(this.items.size() == 0) {
				if(progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;					
				}
				busy = false;
				// Last item.
				builder = new AlertDialog.Builder(this);
				builder.setTitle(this.getText(R.string.txt_save));
				if(isJoin) {
					builder.setMessage(holder + this.getString(R.string.txt_region_join_failed_continue_save));
				}
				else {
					builder.setMessage(holder + this.getString(R.string.txt_region_quit_failed_continue_save));
				}
				builder.setNegativeButton(this.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						IPCSettingVoiceEdit4.callSendPacket(IPCSettingVoiceEdit4.this);
					}
				});
				builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
			else {
				// More entries remain: OK sends the next one through processNextRegion with the
				// progress dialog still up; Cancel closes the progress dialog and ends the run
				// with busy still set and the rest of items queued.
				builder = new AlertDialog.Builder(this);
				builder.setTitle(this.getText(R.string.txt_region_join));
				if(isJoin) {
					builder.setMessage(holder + this.getString(R.string.txt_region_join_failed_continue));
				}
				else {
					builder.setMessage(holder + this.getString(R.string.txt_region_quit_failed_continue));
				}
				builder.setNegativeButton(this.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						IPCSettingVoiceEdit4.refreshCommandList(IPCSettingVoiceEdit4.this);
					}
				});
				builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface  dialog, int which) {
						dialog.dismiss();
						if(progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
					}
				});
				builder.create().show();
			}
		}
		else {
			// Join or quit succeeded.
			if(this.items.size() == 0) {
				// Last item.
				if(progressDialog != null) {
					// Success on the last entry ends the run by closing the progress dialog first.
					progressDialog.dismiss();
					progressDialog = null;
				}
				
				// busy means an earlier entry of this run failed or timed out. Example: three
				// entries where the first times out and the next two succeed end here with busy
				// true, so the user confirms before the packet is sent.
				if(busy) {
					busy = false;
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(this.getText(R.string.txt_save));
					builder.setMessage(R.string.txt_region_timeouted_failed);
					builder.setNegativeButton(this.getText(R.string.btn_ok), new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							IPCSettingVoiceEdit4.callSendPacket(IPCSettingVoiceEdit4.this);
						}
					});
					
					builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					
					builder.create().show();
				}
				else {
					this.sendPacket();
				}
			}
			else {
				// Process next item.
				this.processNextRegion();
			}
		}
	}
	
	/**
	 * Created on the main thread with the activity, so replies posted from the device callback can
	 * touch dialogs and lists. msg.what carries the command code set in onDataReceived; payload
	 * bytes, when present, sit under "data".
	 */
	private Handler messageHandler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message.getData creates an empty Bundle when none was set, so bdata stays null for a
			// reply without bytes.
			Bundle b =msg.getData();
			byte[] bdata = null;
			if(b!=null){
				bdata = b.getByteArray("data"); 	
			}
			
			switch (msg.what) {
			
				// 413 is the quit reply and 411 the join reply; both parse a CardInfo from offset
				// 0 of the payload.
				case 413: {
					CardInfo item = new CardInfo(bdata, 0);
					IPCSettingVoiceEdit4.updateRegion(IPCSettingVoiceEdit4.this, item, false);
					break;
				}
				
				case 411: {
					CardInfo item = new CardInfo(bdata, 0);
					IPCSettingVoiceEdit4.updateRegion(IPCSettingVoiceEdit4.this, item, true);
					break;
				}
				
				case 318:
					// 318 answers the 317 save packet: flagA 0 shows Store_Success, anything else
					// Store_Failed. A payload shorter than 8 bytes, or none, shows nothing.
					if(bdata!=null && bdata.length>=8){
						ChannelRecord rc = new ChannelRecord(bdata,0);
						AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingVoiceEdit4.this);
						builder.setMessage(rc.flagA==0 ? R.string.Store_Success : R.string.Store_Failed);
						builder.setNeutralButton(IPCSettingVoiceEdit4.this.getText(R.string.btn_ok),new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
						});
						builder.show();
					}
					break;
				case 39323:
				{
					// 39323 is the time-out posted by processNextRegion and joinOrQuitRegion.
					// timeoutTask is cleared because it has already run, then showTimeoutDialog
					// deals with the request.
					IPCSettingVoiceEdit4.setBusy(IPCSettingVoiceEdit4.this, true);
					IPCSettingVoiceEdit4.setTimeoutTask(IPCSettingVoiceEdit4.this, null);
					IPCSettingVoiceEdit4.refreshRegions(IPCSettingVoiceEdit4.this);
				}
					break;
				case 101:	
					// 101 opens IOS_Dialog and detaches the listener, the same reaction as a
					// failed send.
					Intent intent = new Intent(IPCSettingVoiceEdit4.this, IOS_Dialog.class);
					IPCSettingVoiceEdit4.this.startActivity(intent);
					IPCSettingVoiceEdit4.this.detachListener();
					break;
			default:
				break;
			}
			super.handleMessage(msg);

		}
		
	};
   

    private void showTimeoutDialog () {
        // Handles a request that got no reply within 8 seconds: the head of items is dropped and
        // the user decides how to go on. Because the entry is gone, a late reply for it finds
        // nothing in onRegionResult and is ignored.
        if(items.size() == 0)
        {
            return;
        }
        // busy records the time-out so a final success later in this run asks before saving.
        busy = true;
        if(timeoutTask != null){
            if(timeoutHandler != null){
                timeoutHandler.removeCallbacks(timeoutTask);
            }
            timeoutTask = null;
        }

        // For the last entry the run ends here: progress closed, busy cleared, and OK saves
        // through sendPacket while Cancel saves nothing.
        if(items.size() == 1){
            if(progressDialog != null){
                progressDialog.dismiss();
                progressDialog = null;
            }
            busy = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingVoiceEdit4.this);
            builder.setTitle(getText(R.string.txt_save));
            if(items.get(0).expiry == 0){
                builder.setMessage(items.get(0).holder + getString(R.string.txt_region_join_timeouted_continue_save));
            }
            else
            {
                builder.setMessage(items.get(0).holder + getString(R.string.txt_region_quit_timeouted_continue_save));
            }
            // The entry leaves the queue before the dialog shows, so the queue is already correct
            // whichever button is pressed.
            items.remove(0);
            builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    callSendPacket(IPCSettingVoiceEdit4.this);
                }
            });

            builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
            return;
        }

        CardInfo c = items.get(0);


        // More entries remain: OK goes on with the next one via processNextRegion with the
        // progress dialog left up; Cancel closes it and ends the run with the rest still queued.
        if(c.expiry == 0)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingVoiceEdit4.this);
            builder.setTitle(getText(R.string.txt_region_join));
            builder.setMessage(c.holder + getString(R.string.txt_region_join_timeouted_continue));
            items.remove(0);
            builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    refreshCommandList(IPCSettingVoiceEdit4.this);
                }
            });

            builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
            });
            builder.create().show();

        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingVoiceEdit4.this);
            builder.setTitle(getText(R.string.txt_region_quit));
            builder.setMessage(c.holder + getString(R.string.txt_region_quit_timeouted_continue));
            items.remove(0);
            builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    refreshCommandList(IPCSettingVoiceEdit4.this);
                }
            });

            builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
            });
            builder.create().show();
        }
    }


    private void sendPacket()
    {
        // Rebuilds and sends the stored entries for selectedIndex with the same steps as the plain
        // save in clickListener; the region paths call it when their queue ends. It reads itemList
        // as it stands, including the 1 or 2 that save wrote into region rows.
        Integer store = Integer.valueOf(selectedIndex);

        // The list under this key is cleared and refilled in place, so selectedDevice.slots shows
        // the new entries even when the send below fails.
        List<ArrayRecord> out = selectedDevice.slots.get(store);
        for(ArrayRecord arr : out)
        {
        }

        out.clear();

        for(CardSlot slot : itemList)
        {
            if(slot.flagOne)
            {
                ArrayRecord arr = new ArrayRecord();
                // codeB per row kind: card serial as short for 0, NameRecord minorVersion for 1,
                // CardState mode for 2; tag[0] is left unset for kind 1.
                if(slot.index == 0)
                {
                    arr.codeB = (short)((CardRecord2)slot.owner).getSerial();
                    arr.codeA = (short)selectedIndex;
                    arr.tag[0] = slot.dataA[0];
                }
                else if(slot.index == 1)
                {
                    arr.codeB = (short)((NameRecord)slot.owner).minorVersion;
                    arr.codeA = (short)selectedIndex;
                }
                else if(slot.index == 2)
                {
                    arr.codeB = (short)((CardState)slot.owner).getMode();
                    arr.codeA = (short)selectedIndex;
                    arr.tag[0] = slot.dataA[0];
                }
                else
                {
                    continue;
                }
                out.add(arr);
            }
        }
        // 12-byte header followed by one 12-byte record per entry
        int dataSize = out.size() * 12 + 12;
        // Example: two entries give 12 + 24 = 36 bytes, with the header at 0 and records at 12 and
        // 24.
        byte[] data = new byte[dataSize];

        ShortIntRecord r = new ShortIntRecord();
        r.total = selectedDevice.getSerial();
        r.checksum = (short)selectedIndex;
        r.codeB = (short)out.size();
        byte[] test = r.toBytes();
        System.arraycopy(test, 0, data, 0, test.length);
        int start = 12;
        for(ArrayRecord arr : out)
        {
            test = arr.toBytes();
            System.arraycopy(test, 0, data, start, test.length);
            start += 12;
        }
        // A negative return means the send failed locally and opens IOS_Dialog; otherwise the
        // result comes back as 318 in messageHandler.
        int ret = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(317, data, dataSize);
        if(ret < 0)
        {
            Intent intent = new Intent();
            intent.setClass(this, IOS_Dialog.class);
            startActivity(intent);
            detachListener();
        }
    }


    // Fills the list for the selected index; what it holds depends on the sequence type of the selected device.
    // Items that already have a stored entry for this index are marked and take over its value.
    private void populateItems(final int index) {
        // selectedIndex is set before the switch; save, the confirmation text and CommandAdapter
        // all read it afterwards.
        selectedIndex = index;
        if (selectedDevice.getSequenceUnsigned() == 0) {
            // Sequence 0 receives the tapped position unchanged. Each device case ends with the
            // same matching loop: a row whose key equals a stored record's codeB gets flagOne and
            // flagTwo set and dataA[0] and dataB[0] loaded from the record's tag.
            switch (selectedIndex) {
                case 0:
                case 1: {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }
                    // One counter runs across all four source lists, so the rows are numbered
                    // without gaps.
                    int i = 0;

                    // Lists are appended as live, live sub, main, then sub channels, and the right
                    // list shows rows in that order.
                    if (!ActivityLiveView_v3.currentDevice2.liveChannels.isEmpty()) {
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.liveChannels) {
                            // exclude card types 190 to 192
                            if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                    && item.getCardTypeUnsigned() != 192) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }
                    }

                    if (!ActivityLiveView_v3.currentDevice2.liveSubChannels.isEmpty()) {
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.liveSubChannels) {
                            if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                    && item.getCardTypeUnsigned() != 192) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }
                    }

                    // Main and sub channels are taken without the card type filter applied to the
                    // live lists.
                    if (!ActivityLiveView_v3.currentDevice2.mainChannels.isEmpty()) {
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.mainChannels) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    if (!ActivityLiveView_v3.currentDevice2.subChannels.isEmpty()) {
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.subChannels) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    // controls is iterated without a null check here, so slots must hold a list
                    // for this key; only the 15/19 and 58/64 cases check for null.
                    List<ArrayRecord> controls = selectedDevice.slots.get(key);
                    for (CardSlot item : itemList) {
                        CardRecord2 dev = (CardRecord2) item.owner;
                        for (ArrayRecord rec : controls) {
                            // codeB holds the serial cast to short when saved, so this int
                            // comparison only matches while the serial fits in a short (-32768 to
                            // 32767). The break keeps the first matching record only.
                            if (rec.codeB == dev.getSerial()) {
                                item.dataA[0] = rec.tag[0];
                                item.flagOne = true;
                                item.flagTwo = true;
                                item.dataB[0] = rec.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                case 2:
                case 3:
                case 4:
                case 5: {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }

                    // queuedChannels is read only inside this check, so when cacheChannels is
                    // empty no queued channel is listed either.
                    if (!ActivityLiveView_v3.currentDevice2.cacheChannels.isEmpty()) {
                        int i = 0;
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.cacheChannels) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.queuedChannels) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> controls = selectedDevice.slots.get(key);
                    for (CardSlot item : itemList) {
                        CardRecord2 dev = (CardRecord2) item.owner;
                        for (ArrayRecord rec : controls) {
                            if (rec.codeB == dev.getSerial()) {
                                item.dataA[0] = rec.tag[0];
                                item.flagOne = true;
                                item.flagTwo = true;
                                item.dataB[0] = rec.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                case 6:
                case 7: {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }

                    if (!ActivityLiveView_v3.currentDevice2.pirSensors.isEmpty()) {
                        int i = 0;
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.pirSensors) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> controls = selectedDevice.slots.get(key);
                    for (CardSlot item : itemList) {
                        CardRecord2 dev = (CardRecord2) item.owner;
                        for (ArrayRecord rec : controls) {
                            if (rec.codeB == dev.getSerial()) {
                                item.dataA[0] = rec.tag[0];
                                item.flagOne = true;
                                item.flagTwo = true;
                                item.dataB[0] = rec.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                case 8:
                case 9: {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }

                    if (!ActivityLiveView_v3.currentDevice2.failedChannels.isEmpty()) {
                        int i = 0;
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.failedChannels) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> controls = selectedDevice.slots.get(key);
                    for (CardSlot item : itemList) {
                        CardRecord2 dev = (CardRecord2) item.owner;
                        for (ArrayRecord rec : controls) {
                            if (rec.codeB == dev.getSerial()) {
                                item.dataA[0] = rec.tag[0];
                                item.flagOne = true;
                                item.flagTwo = true;
                                item.dataB[0] = rec.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                case 10:
                case 11:
                case 12: {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }

                    if (!ActivityLiveView_v3.currentDevice2.pendingChannels.isEmpty()) {
                        int i = 0;
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.pendingChannels) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> controls = selectedDevice.slots.get(key);
                    for (CardSlot item : itemList) {
                        CardRecord2 dev = (CardRecord2) item.owner;
                        for (ArrayRecord rec : controls) {
                            if (rec.codeB == dev.getSerial()) {
                                item.dataA[0] = rec.tag[0];
                                item.flagOne = true;
                                item.flagTwo = true;
                                item.dataB[0] = rec.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                case 13:
                case 14: {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }

                    if (!ActivityLiveView_v3.currentDevice2.queryChannels.isEmpty()) {
                        int i = 0;
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.queryChannels) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> controls = selectedDevice.slots.get(key);
                    for (CardSlot item : itemList) {
                        CardRecord2 dev = (CardRecord2) item.owner;
                        for (ArrayRecord rec : controls) {
                            if (rec.codeB == dev.getSerial()) {
                                item.dataA[0] = rec.tag[0];
                                item.flagOne = true;
                                item.flagTwo = true;
                                item.dataB[0] = rec.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                case 15:
                case 19: {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }

                    // Name rows get 1 as their second argument and carry a NameRecord as owner.
                    // The cast in the matching loop below depends on every row in this case coming
                    // from deviceList.
                    if (!deviceList.isEmpty()) {
                        int i = 0;
                        for (NameRecord entry : deviceList) {
                            CardSlot slot = new CardSlot(i, 1, entry);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> controls = selectedDevice.slots.get(key);
                    if (controls != null) {
                        for (CardSlot item : itemList) {
                            NameRecord entry = (NameRecord) item.owner;
                            for (ArrayRecord rec : controls) {
                                // Name rows match on minorVersion, the value save writes into
                                // codeB for kind 1 rows.
                                if (rec.codeB == entry.minorVersion) {
                                    item.flagOne = true;
                                    item.dataA[0] = rec.tag[0];
                                    item.flagTwo = true;
                                    item.dataB[0] = rec.tag[0];
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
                // 16 to 18 only clear the list, so the right-hand list ends empty and
                // isCodeAllowed marks them red.
                case 16:
                case 17:
                case 18: {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }
                    break;
                }
                // Other indices return before the list refresh at the end.
                default:
                    return;
            }
        } else if (selectedDevice.getSequenceUnsigned() == 1 || selectedDevice.getSequenceUnsigned() == 2) {
            // Sequences 1 and 2 receive the tapped position plus 1, so index 1 is the first row of
            // their table.
            switch (selectedIndex) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9: {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }
                    // Commands 1 to 9 show a single fixed-text row of kind 3, which also makes the
                    // save button do nothing.
                    CardSlot panelItem = new CardSlot(0, 3, null);
                    itemList.add(panelItem);
                    break;
                }
                case 10:
                case 11: {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }
                    int i = 0;

                    if (!ActivityLiveView_v3.currentDevice2.liveChannels.isEmpty()) {
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.liveChannels) {
                            // exclude card types 190 to 192
                            if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                    && item.getCardTypeUnsigned() != 192) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }
                    }

                    if (!ActivityLiveView_v3.currentDevice2.liveSubChannels.isEmpty()) {
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.liveSubChannels) {
                            if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                    && item.getCardTypeUnsigned() != 192) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }
                    }

                    if (!ActivityLiveView_v3.currentDevice2.mainChannels.isEmpty()) {
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.mainChannels) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    if (!ActivityLiveView_v3.currentDevice2.subChannels.isEmpty()) {
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.subChannels) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> controls = selectedDevice.slots.get(key);
                    for (CardSlot item : itemList) {
                        CardRecord2 dev = (CardRecord2) item.owner;
                        for (ArrayRecord rec : controls) {
                            if (rec.codeB == dev.getSerial()) {
                                item.flagOne = true;
                                item.dataA[0] = rec.tag[0];
                                item.flagTwo = true;
                                item.dataB[0] = rec.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                case 12:
                case 13:
                case 14: {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }
                    if (!ActivityLiveView_v3.currentDevice2.pendingChannels.isEmpty()) {
                        int i = 0;
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.pendingChannels) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> controls = selectedDevice.slots.get(key);
                    for (CardSlot item : itemList) {
                        CardRecord2 dev = (CardRecord2) item.owner;
                        for (ArrayRecord rec : controls) {
                            if (rec.codeB == dev.getSerial()) {
                                item.flagOne = true;
                                item.dataA[0] = rec.tag[0];
                                item.flagTwo = true;
                                item.dataB[0] = rec.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                case 15:
                case 16: {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }
                    // Like the sequence 0 case, queued channels appear only when cacheChannels is
                    // not empty.
                    if (!ActivityLiveView_v3.currentDevice2.cacheChannels.isEmpty()) {
                        int i = 0;
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.cacheChannels) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.queuedChannels) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> controls = selectedDevice.slots.get(key);
                    for (CardSlot item : itemList) {
                        CardRecord2 dev = (CardRecord2) item.owner;
                        for (ArrayRecord rec : controls) {
                            if (rec.codeB == dev.getSerial()) {
                                item.flagOne = true;
                                item.dataA[0] = rec.tag[0];
                                item.flagTwo = true;
                                item.dataB[0] = rec.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                default:
                    return;
            }
        } else if (selectedDevice.getSequenceUnsigned() == 6 || selectedDevice.getSequenceUnsigned() == 7) {
            // Sequences 6 and 7 receive the position unchanged; 0 to 8 get the kind 3 fixed row.
            switch (selectedIndex) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8: {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }
                    CardSlot panelItem = new CardSlot(0, 3, null);
                    itemList.add(panelItem);
                    break;
                }
                case 9:
                case 10: {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }
                    int i = 0;

                    if (!ActivityLiveView_v3.currentDevice2.liveChannels.isEmpty()) {
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.liveChannels) {
                            // exclude card types 190 to 192
                            if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                    && item.getCardTypeUnsigned() != 192) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }
                    }

                    if (!ActivityLiveView_v3.currentDevice2.liveSubChannels.isEmpty()) {
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.liveSubChannels) {
                            if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                    && item.getCardTypeUnsigned() != 192) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }
                    }

                    if (!ActivityLiveView_v3.currentDevice2.mainChannels.isEmpty()) {
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.mainChannels) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    if (!ActivityLiveView_v3.currentDevice2.subChannels.isEmpty()) {
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.subChannels) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> controls = selectedDevice.slots.get(key);
                    for (CardSlot item : itemList) {
                        CardRecord2 dev = (CardRecord2) item.owner;
                        for (ArrayRecord rec : controls) {
                            if (rec.codeB == dev.getSerial()) {
                                item.flagOne = true;
                                item.dataA[0] = rec.tag[0];
                                item.flagTwo = true;
                                item.dataB[0] = rec.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                case 11:
                case 12: {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }
                    if (!ActivityLiveView_v3.currentDevice2.pendingChannels.isEmpty()) {
                        int i = 0;
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.pendingChannels) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> controls = selectedDevice.slots.get(key);
                    for (CardSlot item : itemList) {
                        CardRecord2 dev = (CardRecord2) item.owner;
                        for (ArrayRecord rec : controls) {
                            if (rec.codeB == dev.getSerial()) {
                                item.flagOne = true;
                                item.dataA[0] = rec.tag[0];
                                item.flagTwo = true;
                                item.dataB[0] = rec.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                case 13:
                case 14: {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }
                    if (!ActivityLiveView_v3.currentDevice2.cacheChannels.isEmpty()) {
                        int i = 0;
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.cacheChannels) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.queuedChannels) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> controls = selectedDevice.slots.get(key);
                    for (CardSlot item : itemList) {
                        CardRecord2 dev = (CardRecord2) item.owner;
                        for (ArrayRecord rec : controls) {
                            if (rec.codeB == dev.getSerial()) {
                                item.flagOne = true;
                                item.dataA[0] = rec.tag[0];
                                item.flagTwo = true;
                                item.dataB[0] = rec.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                case 15:
                case 16: {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }
                    int i = 0;

                    // Live sub channels come before live channels here, the reverse of most cases,
                    // which changes the order of the rows.
                    if (!ActivityLiveView_v3.currentDevice2.liveSubChannels.isEmpty()) {
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.liveSubChannels) {
                            // exclude card types 190 to 192
                            if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                    && item.getCardTypeUnsigned() != 192) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }
                    }

                    if (!ActivityLiveView_v3.currentDevice2.liveChannels.isEmpty()) {
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.liveChannels) {
                            if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                    && item.getCardTypeUnsigned() != 192) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }
                    }

                    if (!ActivityLiveView_v3.currentDevice2.failedChannels.isEmpty()) {
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.failedChannels) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> controls = selectedDevice.slots.get(key);
                    for (CardSlot item : itemList) {
                        CardRecord2 dev = (CardRecord2) item.owner;
                        for (ArrayRecord rec : controls) {
                            if (rec.codeB == dev.getSerial()) {
                                item.flagOne = true;
                                item.dataA[0] = rec.tag[0];
                                item.flagTwo = true;
                                item.dataB[0] = rec.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                case 17: {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }
                    if (!ActivityLiveView_v3.currentDevice2.playbackChannels.isEmpty()) {
                        int i = 0;
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.playbackChannels) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> controls = selectedDevice.slots.get(key);
                    for (CardSlot item : itemList) {
                        CardRecord2 dev = (CardRecord2) item.owner;
                        for (ArrayRecord rec : controls) {
                            if (rec.codeB == dev.getSerial()) {
                                item.flagOne = true;
                                item.dataA[0] = rec.tag[0];
                                item.flagTwo = true;
                                item.dataB[0] = rec.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                case 18:
                case 19: {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }
                    if (!ActivityLiveView_v3.currentDevice2.recordChannels.isEmpty()) {
                        int i = 0;
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.recordChannels) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> controls = selectedDevice.slots.get(key);
                    for (CardSlot item : itemList) {
                        CardRecord2 dev = (CardRecord2) item.owner;
                        for (ArrayRecord rec : controls) {
                            if (rec.codeB == dev.getSerial()) {
                                item.flagOne = true;
                                item.dataA[0] = rec.tag[0];
                                item.flagTwo = true;
                                item.dataB[0] = rec.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                case 20:
                case 21: {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }
                    int i = 0;

                    if (!ActivityLiveView_v3.currentDevice2.liveSubChannels.isEmpty()) {
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.liveSubChannels) {
                            // exclude card types 190 to 192
                            if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                    && item.getCardTypeUnsigned() != 192) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }
                    }

                    // Primary stations are added unfiltered here, while 23, 176 and 190 of
                    // sequences 9 to 12 leave out those with sequence 3 or 4.
                    if (!ActivityLiveView_v3.currentDevice2.primaryStations.isEmpty()) {
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.primaryStations) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> controls = selectedDevice.slots.get(key);
                    for (CardSlot item : itemList) {
                        CardRecord2 dev = (CardRecord2) item.owner;
                        for (ArrayRecord rec : controls) {
                            if (rec.codeB == dev.getSerial()) {
                                item.flagOne = true;
                                item.dataA[0] = rec.tag[0];
                                item.flagTwo = true;
                                item.dataB[0] = rec.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                case 22:
                case 23: {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }
                    int i = 0;
                    if (!ActivityLiveView_v3.currentDevice2.mainChannels.isEmpty()) {
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.mainChannels) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }

                    }
                    if (!ActivityLiveView_v3.currentDevice2.subChannels.isEmpty()) {
                        for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.subChannels) {
                            CardSlot slot = new CardSlot(i, 0, item);
                            itemList.add(slot);
                            ++i;
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> controls = selectedDevice.slots.get(key);
                    for (CardSlot item : itemList) {
                        CardRecord2 dev = (CardRecord2) item.owner;
                        for (ArrayRecord rec : controls) {
                            if (rec.codeB == dev.getSerial()) {
                                item.flagOne = true;
                                item.dataA[0] = rec.tag[0];
                                item.flagTwo = true;
                                item.dataB[0] = rec.tag[0];
                                break;
                            }
                        }
                    }
                    break;
                }
                default:
                    return;
            }
        } else if (selectedDevice.getSequenceUnsigned() == 13 || selectedDevice.getSequenceUnsigned() == 14) {
            // Sequences 13 and 14 accept indices 2 to 6, positions 0 to 4 after the +2 shift, and
            // always show one kind 6 fixed row; any other index returns without changing the list.
            if (selectedIndex != 2 && selectedIndex != 3 && selectedIndex != 4 && selectedIndex != 5
                    && selectedIndex != 6) {
                return;
            }
            if (!itemList.isEmpty()) {
                for (CardSlot item : itemList) {
                }
                itemList.clear();
            }
            CardSlot panelItem = new CardSlot(0, 6, null);
            itemList.add(panelItem);
        } else if (selectedDevice.getSequenceUnsigned() == 9 || selectedDevice.getSequenceUnsigned() == 11
                || selectedDevice.getSequenceUnsigned() == 10 || selectedDevice.getSequenceUnsigned() == 12) {
            // Sequences 9 to 12 receive fromProtocolIndex of the tapped row. Even indices 77 to
            // 171 list devices; odd ones in that range show a kind 7 fixed row.
            if (selectedIndex >= 77 && selectedIndex <= 171) {
                if (selectedIndex % 2 == 0) {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }
                    int i = 0;
                    // 92 lists primary stations other than sequence 3 and 4 plus the secondary
                    // stations; 146 lists idle channels of type 24, or of type 27 with sequence 6;
                    // every other even index lists the filtered live lists and then main and sub
                    // channels.
                    if (selectedIndex == 92) {
                        if (!ActivityLiveView_v3.currentDevice2.primaryStations.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.primaryStations) {
                                if (item.getSequenceUnsigned() != 3 && item.getSequenceUnsigned() != 4) {
                                    CardSlot slot = new CardSlot(i, 0, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }
                        if (!ActivityLiveView_v3.currentDevice2.secondaryStations.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.secondaryStations) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }
                    } else if (selectedIndex == 146) {
                        if (!ActivityLiveView_v3.currentDevice2.idleChannels.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.idleChannels) {
                                if (item.getCardTypeUnsigned() == 24
                                        || (item.getCardTypeUnsigned() == 27 && item.getSequenceUnsigned() == 6)) {
                                    CardSlot slot = new CardSlot(i, 0, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }
                    } else {
                        if (!ActivityLiveView_v3.currentDevice2.liveChannels.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.liveChannels) {
                                // exclude card types 190 to 192
                                if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                        && item.getCardTypeUnsigned() != 192) {
                                    CardSlot slot = new CardSlot(i, 0, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }
                        if (!ActivityLiveView_v3.currentDevice2.liveSubChannels.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.liveSubChannels) {
                                if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                        && item.getCardTypeUnsigned() != 192) {
                                    CardSlot slot = new CardSlot(i, 0, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }
                        if (!ActivityLiveView_v3.currentDevice2.mainChannels.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.mainChannels) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }
                        if (!ActivityLiveView_v3.currentDevice2.subChannels.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.subChannels) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }
                    }

                    Integer key = new Integer(selectedIndex);
                    List<ArrayRecord> controls = selectedDevice.slots.get(key);
                    for (CardSlot item : itemList) {
                        CardRecord2 dev = (CardRecord2) item.owner;
                        for (ArrayRecord rec : controls) {
                            if (rec.codeB == dev.getSerial()) {
                                item.flagOne = true;
                                item.flagTwo = true;
                                item.dataA[0] = rec.tag[0];
                                item.dataB[0] = rec.tag[0];
                                break;
                            }
                        }
                    }
                } else {
                    if (!itemList.isEmpty()) {
                        for (CardSlot item : itemList) {
                        }
                        itemList.clear();
                    }
                    CardSlot panelItem = new CardSlot(0, 7, null);
                    itemList.add(panelItem);
                }
            } else {
                // Indices outside 77 to 171: each case either builds a list from one or more
                // device or state sources, or shows a single fixed-text row of kind 3 to 7 with no
                // stored-value matching.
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
                    case 187: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }
                        CardSlot panelItem = new CardSlot(0, 3, null);
                        itemList.add(panelItem);
                        break;
                    }
                    case 10:
                    case 70:
                    case 73: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }
                        if (!ActivityLiveView_v3.currentDevice2.pendingChannels.isEmpty()) {
                            int i = 0;
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.pendingChannels) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }

                        Integer key = new Integer(selectedIndex);
                        List<ArrayRecord> controls = selectedDevice.slots.get(key);
                        for (CardSlot item : itemList) {
                            CardRecord2 dev = (CardRecord2) item.owner;
                            for (ArrayRecord rec : controls) {
                                if (rec.codeB == dev.getSerial()) {
                                    item.flagOne = true;
                                    item.flagTwo = true;
                                    item.dataA[0] = rec.tag[0];
                                    item.dataB[0] = rec.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 11:
                    case 12:
                    case 14:
                    case 22:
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
                    case 189: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }
                        CardSlot panelItem = new CardSlot(0, 7, null);
                        itemList.add(panelItem);
                        break;
                    }
                    case 13: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }
                        // sirens is checked for null before use, unlike most source lists here.
                        List<CardRecord2> sirens = ActivityLiveView_v3.currentDevice2.sirens;
                        if (sirens != null && !sirens.isEmpty()) {
                            int i = 0;
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.sirens) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }

                        Integer key = new Integer(selectedIndex);
                        List<ArrayRecord> controls = selectedDevice.slots.get(key);
                        for (CardSlot item : itemList) {
                            CardRecord2 dev = (CardRecord2) item.owner;
                            for (ArrayRecord rec : controls) {
                                if (rec.codeB == dev.getSerial()) {
                                    item.flagOne = true;
                                    item.flagTwo = true;
                                    item.dataA[0] = rec.tag[0];
                                    item.dataB[0] = rec.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 15: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }
                        if (!ActivityLiveView_v3.currentDevice2.pirSensors.isEmpty()) {
                            int i = 0;
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.pirSensors) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }

                        Integer key = new Integer(selectedIndex);
                        List<ArrayRecord> controls = selectedDevice.slots.get(key);
                        for (CardSlot item : itemList) {
                            CardRecord2 dev = (CardRecord2) item.owner;
                            for (ArrayRecord rec : controls) {
                                if (rec.codeB == dev.getSerial()) {
                                    item.flagOne = true;
                                    item.flagTwo = true;
                                    item.dataA[0] = rec.tag[0];
                                    item.dataB[0] = rec.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }
                        CardSlot panelItem = new CardSlot(0, 5, null);
                        itemList.add(panelItem);
                        break;
                    }
                    case 21: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }
                        // 21 lists live sub before live channels, both without types 190 to 192,
                        // 22 and 16, then every failed channel.
                        int i = 0;

                        if (!ActivityLiveView_v3.currentDevice2.liveSubChannels.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.liveSubChannels) {
                                // exclude card types 190 to 192, 22 and 16
                                if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                        && item.getCardTypeUnsigned() != 192 && item.getCardTypeUnsigned() != 22
                                        && item.getCardTypeUnsigned() != 16) {
                                    CardSlot slot = new CardSlot(i, 0, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }

                        if (!ActivityLiveView_v3.currentDevice2.liveChannels.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.liveChannels) {
                                if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                        && item.getCardTypeUnsigned() != 192 && item.getCardTypeUnsigned() != 22
                                        && item.getCardTypeUnsigned() != 16) {
                                    CardSlot slot = new CardSlot(i, 0, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }

                        if (!ActivityLiveView_v3.currentDevice2.failedChannels.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.failedChannels) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }

                        Integer key = new Integer(selectedIndex);
                        List<ArrayRecord> controls = selectedDevice.slots.get(key);
                        for (CardSlot item : itemList) {
                            CardRecord2 dev = (CardRecord2) item.owner;
                            for (ArrayRecord rec : controls) {
                                if (rec.codeB == dev.getSerial()) {
                                    item.flagOne = true;
                                    item.flagTwo = true;
                                    item.dataA[0] = rec.tag[0];
                                    item.dataB[0] = rec.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 23:
                    case 176:
                    case 190: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }
                        int i = 0;

                        if (!ActivityLiveView_v3.currentDevice2.primaryStations.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.primaryStations) {
                                // Primary stations of sequence 3 or 4 are left out.
                                if (item.getSequenceUnsigned() != 3 && item.getSequenceUnsigned() != 4) {
                                    CardSlot slot = new CardSlot(i, 0, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }

                        if (!ActivityLiveView_v3.currentDevice2.secondaryStations.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.secondaryStations) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }

                        // Only 190 adds idle channels, and only those of type 27 with sequence 6.
                        if (selectedIndex == 190 && !ActivityLiveView_v3.currentDevice2.idleChannels.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.idleChannels) {
                                if (item.getCardTypeUnsigned() == 27 && item.getSequenceUnsigned() == 6) {
                                    CardSlot slot = new CardSlot(i, 0, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }

                        Integer key = new Integer(selectedIndex);
                        List<ArrayRecord> controls = selectedDevice.slots.get(key);
                        for (CardSlot item : itemList) {
                            CardRecord2 dev = (CardRecord2) item.owner;
                            for (ArrayRecord rec : controls) {
                                if (rec.codeB == dev.getSerial()) {
                                    item.flagOne = true;
                                    item.flagTwo = true;
                                    item.dataA[0] = rec.tag[0];
                                    item.dataB[0] = rec.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 34: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }
                        CardSlot panelItem = new CardSlot(0, 6, null);
                        itemList.add(panelItem);
                        break;
                    }
                    case 35: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }
                        int i = 0;

                        if (!ActivityLiveView_v3.currentDevice2.liveChannels.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.liveChannels) {
                                // exclude card types 190 to 192
                                if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                        && item.getCardTypeUnsigned() != 192) {
                                    CardSlot slot = new CardSlot(i, 0, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }

                        if (!ActivityLiveView_v3.currentDevice2.liveSubChannels.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.liveSubChannels) {
                                if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                        && item.getCardTypeUnsigned() != 192) {
                                    CardSlot slot = new CardSlot(i, 0, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }

                        if (!ActivityLiveView_v3.currentDevice2.mainChannels.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.mainChannels) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }

                        if (!ActivityLiveView_v3.currentDevice2.subChannels.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.subChannels) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }

                        Integer key = new Integer(selectedIndex);
                        List<ArrayRecord> controls = selectedDevice.slots.get(key);
                        for (CardSlot item : itemList) {
                            CardRecord2 dev = (CardRecord2) item.owner;
                            for (ArrayRecord rec : controls) {
                                if (rec.codeB == dev.getSerial()) {
                                    item.flagOne = true;
                                    item.flagTwo = true;
                                    item.dataA[0] = rec.tag[0];
                                    item.dataB[0] = rec.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 37: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }

                        if (!ActivityLiveView_v3.currentDevice2.recordChannels.isEmpty()) {
                            int i = 0;
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.recordChannels) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }

                        Integer key = new Integer(selectedIndex);
                        List<ArrayRecord> controls = selectedDevice.slots.get(key);
                        for (CardSlot item : itemList) {
                            CardRecord2 dev = (CardRecord2) item.owner;
                            for (ArrayRecord rec : controls) {
                                if (rec.codeB == dev.getSerial()) {
                                    item.flagOne = true;
                                    item.flagTwo = true;
                                    item.dataA[0] = rec.tag[0];
                                    item.dataB[0] = rec.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 39:
                    case 56: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }
                        // protocol 126 for index 39, 127 for index 56
                        int wantedProtocol = selectedIndex == 39 ? 126 : 127;
                        List<Message2> messages = ActivityLiveView_v3.currentDevice2.eventItems;
                        if (messages != null && !messages.isEmpty()) {
                            int i = 0;
                            for (Message2 item : ActivityLiveView_v3.currentDevice2.eventItems) {
                                // Only events with code 0 are used, and their payload must be a
                                // CardState for the cast.
                                if (item.code == 0) {
                                    CardState cs = (CardState) item.payload;
                                    if (cs.getProtocol() == wantedProtocol) {
                                        // Event rows are kind 2 and are matched against stored
                                        // records by their mode, not by a serial.
                                        CardSlot slot = new CardSlot(i, 2, cs);
                                        itemList.add(slot);
                                        ++i;
                                    }
                                }
                            }
                        }

                        Integer key = new Integer(selectedIndex);
                        List<ArrayRecord> controls = selectedDevice.slots.get(key);
                        for (CardSlot item : itemList) {
                            int id = 0;
                            if (item.index == 2) {
                                CardState cs = (CardState) item.owner;
                                id = cs.getMode();
                            }
                            for (ArrayRecord rec : controls) {
                                if (rec.codeB == id) {
                                    item.flagOne = true;
                                    item.flagTwo = true;
                                    item.dataA[0] = rec.tag[0];
                                    item.dataB[0] = rec.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 40:
                    case 62: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }

                        List<CardState> ioStates = ActivityLiveView_v3.currentDevice2.ioStates;
                        if (ioStates != null && !ioStates.isEmpty()) {
                            int i = 0;
                            for (CardState item : ActivityLiveView_v3.currentDevice2.ioStates) {
                                // 40 takes states of protocol 102 or 180 whose kind is 2; 62 takes
                                // states of protocol 129.
                                if (selectedIndex == 40) {
                                    if ((item.getProtocol() == 102 || item.getProtocol() == 180)
                                            && item.getKind() == 2) {
                                        CardSlot slot = new CardSlot(i, 2, item);
                                        itemList.add(slot);
                                        ++i;
                                    }
                                } else if (selectedIndex == 62 && item.getProtocol() == 129) {
                                    CardSlot slot = new CardSlot(i, 2, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }

                        Integer key = new Integer(selectedIndex);
                        List<ArrayRecord> controls = selectedDevice.slots.get(key);
                        for (CardSlot item : itemList) {
                            int id = 0;
                            if (item.index == 2) {
                                CardState cs = (CardState) item.owner;
                                id = cs.getMode();
                            }

                            for (ArrayRecord rec : controls) {
                                if (rec.codeB == id) {
                                    item.flagOne = true;
                                    item.flagTwo = true;
                                    item.dataA[0] = rec.tag[0];
                                    item.dataB[0] = rec.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 41:
                    case 42:
                    case 43:
                    case 180:
                    case 181:
                    case 182:
                    case 183: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }

                        int i = 0;
                        // Devices come from ActivityMain.pendingMessages, the shared list the
                        // delete branch trims, minus card types 29, 35 and 37.
                        if (!ActivityMain.pendingMessages.isEmpty()) {
                            for (CardRecord2 item : ActivityMain.pendingMessages) {
                                if (item.getCardTypeUnsigned() != 29 && item.getCardTypeUnsigned() != 35
                                        && item.getCardTypeUnsigned() != 37) {
                                    CardSlot slot = new CardSlot(i, 0, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }
                        List<CardState> ioStates = ActivityLiveView_v3.currentDevice2.ioStates;
                        if (ioStates != null && !ioStates.isEmpty()) {
                            for (CardState item : ActivityLiveView_v3.currentDevice2.ioStates) {
                                // && binds tighter than ||, so the kind test applies only to
                                // protocol 102: kind 2 states of 102 are left out, while 101, 113
                                // and 180 states are taken whatever their kind.
                                if (item.getProtocol() == 102 && item.getKind() != 2
                                        || item.getProtocol() == 101
                                        || item.getProtocol() == 113
                                        || item.getProtocol() == 180) {
                                    CardSlot slot = new CardSlot(i, 2, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }

                        Integer key = new Integer(selectedIndex);
                        List<ArrayRecord> controls = selectedDevice.slots.get(key);
                        for (CardSlot item : itemList) {
                            // Kind 0 rows match on serial and kind 2 rows on mode, so both kinds
                            // are looked up in the same codeB values.
                            int id = 0;
                            if (item.index == 0) {
                                CardRecord2 dev = (CardRecord2) item.owner;
                                id = dev.getSerial();
                            } else if (item.index == 2) {
                                CardState cs = (CardState) item.owner;
                                id = cs.getMode();
                            }
                            for (ArrayRecord rec : controls) {
                                if (rec.codeB == id) {
                                    item.flagOne = true;
                                    item.flagTwo = true;
                                    item.dataA[0] = rec.tag[0];
                                    item.dataB[0] = rec.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 44:
                    case 45: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }
                        int i = 0;

                        if (!ActivityLiveView_v3.currentDevice2.liveChannels.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.liveChannels) {
                                // exclude card types 190 to 192, 22 and 16
                                if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                        && item.getCardTypeUnsigned() != 192 && item.getCardTypeUnsigned() != 22
                                        && item.getCardTypeUnsigned() != 16) {
                                    CardSlot slot = new CardSlot(i, 0, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }

                        if (!ActivityLiveView_v3.currentDevice2.liveSubChannels.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.liveSubChannels) {
                                if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                        && item.getCardTypeUnsigned() != 192 && item.getCardTypeUnsigned() != 22
                                        && item.getCardTypeUnsigned() != 16) {
                                    CardSlot slot = new CardSlot(i, 0, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }

                        if (!ActivityLiveView_v3.currentDevice2.failedChannels.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.failedChannels) {
                                // Failed channels are only taken when their sequence is 1.
                                if (item.getSequenceUnsigned() == 1) {
                                    CardSlot slot = new CardSlot(i, 0, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }

                        Integer key = new Integer(selectedIndex);
                        List<ArrayRecord> controls = selectedDevice.slots.get(key);
                        for (CardSlot item : itemList) {
                            CardRecord2 dev = (CardRecord2) item.owner;
                            for (ArrayRecord rec : controls) {
                                if (rec.codeB == dev.getSerial()) {
                                    item.flagOne = true;
                                    item.flagTwo = true;
                                    item.dataA[0] = rec.tag[0];
                                    item.dataB[0] = rec.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 46:
                    case 47: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }
                        if (!ActivityLiveView_v3.currentDevice2.playbackChannels.isEmpty()) {
                            int i = 0;
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.playbackChannels) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }

                        Integer key = new Integer(selectedIndex);
                        List<ArrayRecord> controls = selectedDevice.slots.get(key);
                        for (CardSlot item : itemList) {
                            CardRecord2 dev = (CardRecord2) item.owner;
                            for (ArrayRecord rec : controls) {
                                if (rec.codeB == dev.getSerial()) {
                                    item.flagOne = true;
                                    item.flagTwo = true;
                                    item.dataA[0] = rec.tag[0];
                                    item.dataB[0] = rec.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 48: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }

                        // As in the other cache cases, queued channels appear only when
                        // cacheChannels is not empty.
                        if (!ActivityLiveView_v3.currentDevice2.cacheChannels.isEmpty()) {
                            int i = 0;
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.cacheChannels) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.queuedChannels) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }

                        Integer key = new Integer(selectedIndex);
                        List<ArrayRecord> controls = selectedDevice.slots.get(key);
                        for (CardSlot item : itemList) {
                            CardRecord2 dev = (CardRecord2) item.owner;
                            for (ArrayRecord rec : controls) {
                                if (rec.codeB == dev.getSerial()) {
                                    item.flagOne = true;
                                    item.flagTwo = true;
                                    item.dataA[0] = rec.tag[0];
                                    item.dataB[0] = rec.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 49:
                    case 50:
                    case 51:
                    case 52: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }
                        // 49 to 52 show one kind 4 fixed row.
                        CardSlot panelItem = new CardSlot(0, 4, null);
                        itemList.add(panelItem);
                        break;
                    }
                    case 58:
                    case 64: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }

                        List<CardState> guardStates = ActivityLiveView_v3.currentDevice2.guardStates;
                        if (guardStates != null && !guardStates.isEmpty()) {
                            int i = 0;
                            for (CardState item : ActivityLiveView_v3.currentDevice2.guardStates) {
                                // 58 takes guard states of protocol 124, 64 those of protocol 122.
                                if (selectedIndex == 58) {
                                    if (item.getProtocol() == 124) {
                                        CardSlot slot = new CardSlot(i, 2, item);
                                        itemList.add(slot);
                                        ++i;
                                    }
                                } else if (selectedIndex == 64 && item.getProtocol() == 122) {
                                    CardSlot slot = new CardSlot(i, 2, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }

                        Integer key = new Integer(selectedIndex);
                        List<ArrayRecord> controls = selectedDevice.slots.get(key);
                        if (controls != null) {
                            for (CardSlot item : itemList) {
                                int id = 0;
                                if (item.index == 2) {
                                    CardState cs = (CardState) item.owner;
                                    id = cs.getMode();
                                }
                                for (ArrayRecord rec : controls) {
                                    if (rec.codeB == id) {
                                        item.flagOne = true;
                                        item.flagTwo = true;
                                        item.dataA[0] = rec.tag[0];
                                        item.dataB[0] = rec.tag[0];
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    // 60 clears the list and leaves it empty, although isCodeAllowed marks it as
                    // set.
                    case 60: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }
                        break;
                    }
                    case 66:
                    case 68: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }
                        int i = 0;

                        // Unlike the other device cases, live and live sub channels go in here
                        // without the card type filter.
                        if (!ActivityLiveView_v3.currentDevice2.liveChannels.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.liveChannels) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }

                        if (!ActivityLiveView_v3.currentDevice2.liveSubChannels.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.liveSubChannels) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }

                        // Only 66 adds idle channels of type 24, or of type 27 with sequence 6.
                        if (selectedIndex == 66 && !ActivityLiveView_v3.currentDevice2.idleChannels.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.idleChannels) {
                                if (item.getCardTypeUnsigned() == 24
                                        || (item.getCardTypeUnsigned() == 27 && item.getSequenceUnsigned() == 6)) {
                                    CardSlot slot = new CardSlot(i, 0, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }

                        Integer key = new Integer(selectedIndex);
                        List<ArrayRecord> controls = selectedDevice.slots.get(key);
                        for (CardSlot item : itemList) {
                            CardRecord2 dev = (CardRecord2) item.owner;
                            for (ArrayRecord rec : controls) {
                                if (rec.codeB == dev.getSerial()) {
                                    item.flagOne = true;
                                    item.flagTwo = true;
                                    item.dataA[0] = rec.tag[0];
                                    item.dataB[0] = rec.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 76: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }
                        // 76 lists only the sub channels.
                        if (!ActivityLiveView_v3.currentDevice2.subChannels.isEmpty()) {
                            int i = 0;
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.subChannels) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }

                        Integer key = new Integer(selectedIndex);
                        List<ArrayRecord> controls = selectedDevice.slots.get(key);
                        for (CardSlot item : itemList) {
                            CardRecord2 dev = (CardRecord2) item.owner;
                            for (ArrayRecord rec : controls) {
                                if (rec.codeB == dev.getSerial()) {
                                    item.flagOne = true;
                                    item.flagTwo = true;
                                    item.dataA[0] = rec.tag[0];
                                    item.dataB[0] = rec.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 172: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }
                        if (!ActivityLiveView_v3.currentDevice2.staleChannels.isEmpty()) {
                            int i = 0;
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.staleChannels) {
                                // 172 takes stale channels of type 11 with sequence 4.
                                if (item.getCardTypeUnsigned() == 11 && item.getSequenceUnsigned() == 4) {
                                    CardSlot slot = new CardSlot(i, 0, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }

                        Integer key = new Integer(selectedIndex);
                        List<ArrayRecord> controls = selectedDevice.slots.get(key);
                        for (CardSlot item : itemList) {
                            CardRecord2 dev = (CardRecord2) item.owner;
                            for (ArrayRecord rec : controls) {
                                if (rec.codeB == dev.getSerial()) {
                                    item.flagOne = true;
                                    item.flagTwo = true;
                                    item.dataA[0] = rec.tag[0];
                                    item.dataB[0] = rec.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 174: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }
                        int i = 0;

                        if (!ActivityLiveView_v3.currentDevice2.liveChannels.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.liveChannels) {
                                // exclude card types 190 to 192
                                if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                        && item.getCardTypeUnsigned() != 192) {
                                    CardSlot slot = new CardSlot(i, 0, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }

                        if (!ActivityLiveView_v3.currentDevice2.liveSubChannels.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.liveSubChannels) {
                                if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                        && item.getCardTypeUnsigned() != 192) {
                                    CardSlot slot = new CardSlot(i, 0, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }

                        Integer key = new Integer(selectedIndex);
                        List<ArrayRecord> controls = selectedDevice.slots.get(key);
                        for (CardSlot item : itemList) {
                            CardRecord2 dev = (CardRecord2) item.owner;
                            for (ArrayRecord rec : controls) {
                                if (rec.codeB == dev.getSerial()) {
                                    item.flagOne = true;
                                    item.flagTwo = true;
                                    item.dataA[0] = rec.tag[0];
                                    item.dataB[0] = rec.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 188: {
                        if (!itemList.isEmpty()) {
                            for (CardSlot item : itemList) {
                            }
                            itemList.clear();
                        }
                        int i = 0;

                        if (!ActivityLiveView_v3.currentDevice2.liveChannels.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.liveChannels) {
                                // exclude card types 190 to 192, 22 and 16
                                if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                        && item.getCardTypeUnsigned() != 192 && item.getCardTypeUnsigned() != 22
                                        && item.getCardTypeUnsigned() != 16) {
                                    CardSlot slot = new CardSlot(i, 0, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }

                        if (!ActivityLiveView_v3.currentDevice2.liveSubChannels.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.liveSubChannels) {
                                if (item.getCardTypeUnsigned() != 190 && item.getCardTypeUnsigned() != 191
                                        && item.getCardTypeUnsigned() != 192 && item.getCardTypeUnsigned() != 22
                                        && item.getCardTypeUnsigned() != 16) {
                                    CardSlot slot = new CardSlot(i, 0, item);
                                    itemList.add(slot);
                                    ++i;
                                }
                            }
                        }

                        // 188 appends every recorded channel after the filtered live lists.
                        if (!ActivityLiveView_v3.currentDevice2.recordChannels.isEmpty()) {
                            for (CardRecord2 item : ActivityLiveView_v3.currentDevice2.recordChannels) {
                                CardSlot slot = new CardSlot(i, 0, item);
                                itemList.add(slot);
                                ++i;
                            }
                        }

                        Integer key = new Integer(selectedIndex);
                        List<ArrayRecord> controls = selectedDevice.slots.get(key);
                        for (CardSlot item : itemList) {
                            CardRecord2 dev = (CardRecord2) item.owner;
                            for (ArrayRecord rec : controls) {
                                if (rec.codeB == dev.getSerial()) {
                                    item.flagOne = true;
                                    item.flagTwo = true;
                                    item.dataA[0] = rec.tag[0];
                                    item.dataB[0] = rec.tag[0];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    default:
                        return;
                }
            }
        } else {
            return;
        }
        // Reached only when a case completed; the default branches return before it and skip the
        // refresh.
        adapter.notifyDataSetChanged();
    }

	private void joinOrQuitRegion() {
		// Starts the region queue: the time-out is armed, the head of items is sent and a progress
		// dialog is shown. Later entries are sent by onRegionResult after a success, or by
		// processNextRegion after the user goes on past a failure or time-out.
		if (items.size() == 0) {
			return;
		}
		// Replies are handled on the main thread only after this method returns, so timeoutTask
		// and progressDialog are already set when onRegionResult or the time-out reads them.
		timeoutTask = new Runnable() {
			public void run() {
				Message msg = new Message();
				// timeout notification
				msg.what = 39323;
				messageHandler.sendMessage(msg);
			}
		};
		timeoutHandler.postDelayed(timeoutTask, 1000 * 8);
		CardInfo tt = items.get(0);
		// expiry 0 sends a join and anything else a quit, the same test processNextRegion uses.
		if (tt.expiry == 0) {
			sendJoinRegion(tt);
			String msg = String.format("%s%s%s", tt.holder,
					getString(R.string.txt_region_join),
					getString(R.string.txt_region_please_wait));
			progressDialog = ProgressDialog.show(this,
					getString(R.string.txt_region_join), msg);
		} else {
			sendQuitRegion(tt);
			String msg = String.format("%s%s%s", tt.holder,
					getString(R.string.txt_region_quit),
					getString(R.string.txt_region_please_wait));
			progressDialog = ProgressDialog.show(this,
					getString(R.string.txt_region_quit), msg);
		}
	}

	private int toCommandCode(int itemIndex) {
		// Maps a scene-mode row to its command code; rows 0 to 8 have one and any other row gives
		// -1, which onCreate skips. Example: row 4 gives 0, and loadSceneModeItems puts the name
		// of group id 0 into row 4, so the row's name and code agree.
		switch (itemIndex) {
		case 0:
			return 3;
		case 1:
			return 4;
		case 2:
			return 10;
		case 3:
			return 11;
		case 4:
			return 0;
		case 5:
			return 7;
		case 6:
			return 8;
		case 7:
			return 9;
		case 8:
			return 1;
		}
		return -1;
	}

	protected void sendJoinRegion(CardInfo ca) {
		// Without a connected device nothing is sent; no reply can follow, so the 8 second
		// time-out handles the request. The reply to 410 arrives as 411.
		if (ActivityLiveView_v3.currentDevice2 == null)
			return;
		byte[] data = ca.toBytes();
		// join region request
		ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(410, data, data.length);
	}

	protected void sendQuitRegion(CardInfo ca) {
		// Same as sendJoinRegion with request 412; its reply arrives as 413.
		if (ActivityLiveView_v3.currentDevice2 == null)
			return;
		byte[] data = ca.toBytes();
		// quit region request
		ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(412, data, data.length);
	}

	protected void initViews() {
 
		// ----------- init UI -----------------
		backText = (TextView) findViewById(R.id.btn_back);
		// Back text and close button both finish the activity through clickListener; the delete
		// button is held in addButton.
		backText.setTypeface(ActivityMain.typeface);
		backText.setOnClickListener(clickListener);
		 
		cmdListView = (ListView) findViewById(R.id.voice_item);
		cmdItemList = (ListView) findViewById(R.id.cmd_item);
 
		closeButton = (Button) findViewById(R.id.id_btn_close);
		closeButton.setOnClickListener(clickListener);
		saveButton = (Button) findViewById(R.id.id_btn_save);
		saveButton.setOnClickListener(clickListener);
		addButton = (Button) findViewById(R.id.id_btn_delete);
		addButton.setOnClickListener(clickListener);

		cmdStore = null;
		 
		// Setting the adapter makes ListView ask getCount, which reads selectedDevice and the name
		// tables, so selectDeviceFromIntent and the table loading must come first.
		cmdStore = new VoiceCommandAdapter(this);
		cmdListView.setAdapter(cmdStore);
		adapter = null;
		 
		// CommandAdapter reads itemList, which stays empty until a command is tapped.
		adapter = new CommandAdapter(this);
		cmdItemList.setAdapter(adapter);
	}

	String[] loadSceneModeItems() {
		// Loads the default scene-mode names; the loop below overwrites some rows with device
		// group names.
		String[] sceneModeItemsTemp = getResources().getStringArray(
				R.array.scene_mode_item_2);
		sceneModeItems = sceneModeItemsTemp;
		// Needs currentDevice2 to be non-null when this runs, unlike the send and listener
		// helpers, which return early when it is null. Every name is written into the array
		// fetched just above, so scene_mode_item_2 must hold at least 9 entries (indices 4 to 8,
		// the rows toCommandCode gives those ids). Group ids other than 0, 1, 7, 8 and 9 are
		// ignored.
		for (int i = 0; i < ActivityLiveView_v3.currentDevice2.groupInfos.size(); i++) {
			CommandMessage cd = ActivityLiveView_v3.currentDevice2.groupInfos.get(i);
			switch (cd.getId()) {
			case 0:
				sceneModeItems[4] = cd.getName();
				break;
			case 1:
				sceneModeItems[8] = cd.getName();
				break;
			case 7:
				sceneModeItems[5] = cd.getName();
				break;
			case 8:
				sceneModeItems[6] = cd.getName();
				break;
			case 9:
				sceneModeItems[7] = cd.getName();
				break;
			}
		}

		return sceneModeItems;
	}

	protected void selectDeviceFromIntent() {
		// Clears selectedDevice, then takes the first channel in pollChannels whose serial equals
		// the intent_device_id extra. A missing or negative extra returns early and leaves it
		// null.
		selectedDevice = null;
		Intent intent = getIntent();
		int serial = intent.getIntExtra("intent_device_id", -1);
		if (serial < 0)
			return;
		Iterator<CardRecord2> itr = ActivityLiveView_v3.currentDevice2.pollChannels.iterator();
		while (itr.hasNext()) {
			CardRecord2 di = itr.next();
			if (di.getSerial() == serial) {
				selectedDevice = di;
				break;
			}
		}
	}

	protected void attachListener() {
		// Registers this activity for replies; without a connected device it does nothing, and
		// then no reply ever reaches messageHandler.
		if (ActivityLiveView_v3.currentDevice2 == null)
			return;
		ActivityLiveView_v3.currentDevice2.addDataListener(this);
	}

	protected void detachListener() {
		// Called on close, on destroy and after a failed send, so the device object stops calling
		// into this activity.
		if (ActivityLiveView_v3.currentDevice2 == null)
			return;
		ActivityLiveView_v3.currentDevice2.removeDataListener(this);
	}

	public void onCreate(Bundle savedInstanceState) {
		// The order matters: the name tables and selectedDevice must exist before initViews
		// attaches adapters that read them, timeoutHandler must exist before any request, and the
		// listener is attached last so replies only arrive once all state is built.
		super.onCreate(savedInstanceState);
		// 隐藏软键盘
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// Keeps the screen on while this activity is showing.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.setting_voice_recog);

		// The nine tables VoiceCommandAdapter chooses between by sequence type; they must be
		// loaded before initViews.
		cmdNames = getResources().getStringArray(R.array.VOICE_CMD_ARRAY);

		cmdDescriptions = getResources().getStringArray(
				R.array.VOICE_CMD_WS_ARRAY);

		cmdKeys = getResources().getStringArray(R.array.VOICE_CMD_GROUP_ARRAY);

		cmdValues = getResources().getStringArray(R.array.VOICE_CMD_WS_ARRAY_2);

		cmdGroups = getResources().getStringArray(R.array.VOICE_CMD_WS_ARRAY_3);
		
		cmdUnits = getResources().getStringArray(R.array.VOICE_CMD_WS_ARRAY_4);

		cmdIcons = getResources().getStringArray(R.array.VOICE_CMD_WS_ARRAY_2_EN);

		cmdTips = getResources().getStringArray(R.array.VOICE_CMD_WS_ARRAY_3_EN);

		voiceCmdWsArray4En = getResources().getStringArray(R.array.VOICE_CMD_WS_ARRAY_4_EN);
		busy = false;

		timeoutTask = null;
		timeoutHandler = new Handler();

		selectDeviceFromIntent();

		initViews();

		// Starts with no rows and no chosen command, so save does nothing until a command is
		// tapped.
		itemList.clear();
		selectedIndex = -1;

		sceneModeItems = loadSceneModeItems();

		// deviceList is rebuilt from scratch on each create: one NameRecord per scene-mode row
		// that toCommandCode maps, at most 9 (rows 0 to 8).
		if (!deviceList.isEmpty()) {
			for (NameRecord di : deviceList) {
			}
			deviceList.clear();
		}
		for (int i = 0; i < sceneModeItems.length; i++) {
			int code = toCommandCode(i);
			if (code == -1)
				continue;
			// The NameRecord gets the row number and its command code, and the row's name as its
			// label.
			NameRecord di = new NameRecord(i, code);
			di.setName(sceneModeItems[i]);

			deviceList.add(di);
		}
		attachListener();
	}
 
	protected void onDestroy() {
		// Stops replies, cancels any pending time-out and drops a queued 39323 message, so
		// showTimeoutDialog cannot run against a destroyed activity.
		detachListener();
		if(timeoutHandler != null && timeoutTask != null) {
			timeoutHandler.removeCallbacks(timeoutTask);
			timeoutTask = null;
		}
		messageHandler.removeMessages(39323);
		super.onDestroy();
	}
	
	@Override
	public void onDataReceived(int serial, Object data, byte[] xmlcontent) {
		// The first argument is the command code and becomes msg.what. The work is handed to
		// messageHandler so it runs on the main thread, whatever thread delivers the data. Payload
		// bytes go in the bundle under "data"; msg.obj is set as well but handleMessage does not
		// read it.
		Message msg = this.messageHandler.obtainMessage();
		msg.what = serial;
		msg.obj = data;
		if (xmlcontent != null) {
			Bundle bd = new Bundle();
			bd.putByteArray("data", xmlcontent);
			msg.setData(bd);
		}
		this.messageHandler.sendMessage(msg);
	}
 
	
	
	/**
	 * Adapter for the command list: one row per name in the table chosen by the selected device's
	 * sequence type. Tapping a row highlights it and calls populateItems with the position turned
	 * into a command index.
	 */
	private class VoiceCommandAdapter extends BaseAdapter {
		 
		private LayoutInflater inflater = null;
		private Context context = null;

		public VoiceCommandAdapter(Context ctx) {
			context = ctx;
			inflater = LayoutInflater.from(context);
		}
 
		/**
		 * Row count by sequence type; a type without a branch gives 0 rows, so getView is never
		 * asked for the 0 that getItem returns for such a type.
		 */
		public int getCount() {
			if (selectedDevice.getSequenceUnsigned() == 0) {
				return cmdNames.length;
			} else if(selectedDevice.getSequenceUnsigned() == 1) {
				return cmdDescriptions.length;
			} else if(selectedDevice.getSequenceUnsigned() == 2) {
				return cmdDescriptions.length;
			}else if(selectedDevice.getSequenceUnsigned() == 6) {
				return cmdValues.length;
			}else if(selectedDevice.getSequenceUnsigned() == 7) {
				return cmdValues.length;
			}else if(selectedDevice.getSequenceUnsigned() == 9 || selectedDevice.getSequenceUnsigned() == 11 || selectedDevice.getSequenceUnsigned() == 10 || selectedDevice.getSequenceUnsigned() == 12) {
				return cmdGroups.length;
			}else if(selectedDevice.getSequenceUnsigned() == 13 || selectedDevice.getSequenceUnsigned() == 14) {
				return cmdUnits.length;
			} 
			
			return 0;
		}

		public Object getItem(int position) {
			if (selectedDevice.getSequenceUnsigned() == 0) {
				if (position >= cmdNames.length)
					return null;
	
				// Rows are numbered from 1: position 0 shows "1." followed by the name.
				String temp = position + 1 + ".";
				temp += cmdNames[position];
				return temp;
			} 
			else if(selectedDevice.getSequenceUnsigned() == 1) {
				if (position >= cmdDescriptions.length)
					return null;
	
				String temp = position + 1 + ".";
				temp += cmdDescriptions[position];
				return temp;
			} 
			else if(selectedDevice.getSequenceUnsigned() == 2) {
				if (position >= cmdKeys.length)
					return null;
	
				String temp = position + 1 + ".";
				temp += cmdKeys[position];
				return temp;
			}
			else if(selectedDevice.getSequenceUnsigned() == 6) {
				if (position >= cmdValues.length)
					return null;
	
				String temp = position + 1 + ".";
				temp += cmdValues[position];
				return temp;
			}
			else if(selectedDevice.getSequenceUnsigned() == 7) {
				if (position >= cmdIcons.length)
					return null;
	
				String temp = position + 1 + ".";
				temp += cmdIcons[position];
				return temp;
			}
			else if(selectedDevice.getSequenceUnsigned() == 9 || selectedDevice.getSequenceUnsigned() == 10) {
				if (position >= cmdGroups.length)
					return null;
	
				String temp = position + 1 + ".";
				temp += cmdGroups[position];
				return temp;
			}
			else if(selectedDevice.getSequenceUnsigned() == 11 || selectedDevice.getSequenceUnsigned() == 12) {
				if (position >= cmdTips.length)
					return null;
	
				String temp = position + 1 + ".";
				temp += cmdTips[position];
				return temp;
			}
			else if(selectedDevice.getSequenceUnsigned() == 13) {
				if (position >= cmdUnits.length)
					return null;
	
				String temp = position + 1 + ".";
				temp += cmdUnits[position];
				return temp;
			}
			else if(selectedDevice.getSequenceUnsigned() == 14) {
				if (position >= voiceCmdWsArray4En.length)
					return null;
	
				String temp = position + 1 + ".";
				temp += voiceCmdWsArray4En[position];
				return temp;
			}
			return 0;
		}

		public long getItemId(int position) {
			return 0;
		}

		public final class ViewHolder {
			public TextView nameView;
			public ImageView stateView;
		}

		/**
		 * Shadows the activity's selectedIndex: inside this adapter it is the highlighted list
		 * position, while the activity field holds the command index. Example: sequence 1, tapping
		 * position 4 sets this field to 4 and the activity's to 5.
		 */
		private int selectedIndex = -1;
		private int clickedIndex = -1;
		private ViewHolder lastHolder = null;

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			String name = (String) getItem(position);

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.ipc_setting_voice_cmd_item1,
						null);

				holder = new ViewHolder();
				holder.nameView = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.stateView = (ImageView) convertView
						.findViewById(R.id.iv_state);

				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.nameView.setText(name);

			lastHolder = holder;

			// Only the highlighted position gets the gray background; every other row is reset to
			// 0, transparent, which recycled views need.
			convertView
					.setBackgroundColor(position == selectedIndex ? getResources()
							.getColor(R.color.gray) : 0);

			// Commands accepted by isCodeAllowed get the voice_set icon and blue text; the rest
			// get voice_unset and red text.
			if (isCodeAllowed(position)) {
				holder.stateView.setImageResource(R.drawable.voice_set);
				holder.nameView.setTextColor(getResources()
						.getColor(R.color.blue_base));
			} else {
				holder.stateView.setImageResource(R.drawable.voice_unset);
				holder.nameView.setTextColor(getResources()
						.getColor(R.color.red_base));
			}
			// The position travels in the tag because this view may later show another row.
			holder.nameView.setTag(Integer.valueOf(position));
			holder.nameView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = (Integer) v.getTag();
					// Assigns the adapter's own field, the highlight, not the activity's command
					// index.
					selectedIndex = pos;

					// Position to command index: unchanged for sequences 0, 6 and 7, +1 for 1 and
					// 2, fromProtocolIndex for 9 to 12, +2 for 13 and 14. Other sequence types
					// only move the highlight.
					if (selectedDevice.getSequenceUnsigned() == 0) {
						IPCSettingVoiceEdit4.callPopulateItems(IPCSettingVoiceEdit4.this, pos);
					}
					else if(selectedDevice.getSequenceUnsigned() == 1 || selectedDevice.getSequenceUnsigned() == 2) {
						IPCSettingVoiceEdit4.callPopulateItems(IPCSettingVoiceEdit4.this, pos + 1);
					}
					else if(selectedDevice.getSequenceUnsigned() == 6 || selectedDevice.getSequenceUnsigned() == 7) {
						IPCSettingVoiceEdit4.callPopulateItems(IPCSettingVoiceEdit4.this, pos);
					}
					else if(selectedDevice.getSequenceUnsigned() == 9 || selectedDevice.getSequenceUnsigned() == 11 || selectedDevice.getSequenceUnsigned() == 10 || selectedDevice.getSequenceUnsigned() == 12) {
						IPCSettingVoiceEdit4.callPopulateItems(IPCSettingVoiceEdit4.this, fromProtocolIndex(pos));
					}
					else if(selectedDevice.getSequenceUnsigned() == 13 || selectedDevice.getSequenceUnsigned() == 14) {
						IPCSettingVoiceEdit4.callPopulateItems(IPCSettingVoiceEdit4.this, pos + 2);
					}
					
					// Redraws the list so the highlight moves to the tapped row.
					notifyDataSetChanged();
				}
			});

			return convertView;
		}
	};

	/**
	 * Adapter for the card list. Each row is bound to a CardSlot, and every control writes its
	 * choice into that slot's dataA[0] and flagOne. Rows are then re-rendered from the slot, so
	 * the slot is the source of truth and the checkboxes only mirror it. Rows come straight from
	 * itemList, which onCreate clears. Positions past the end give null.
	 */
	private class CommandAdapter extends BaseAdapter {
 
		private LayoutInflater inflater = null;
		private Context context = null;
		private int itemIndex = 0;

		public CommandAdapter(Context ctx) {
			context = ctx;
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return itemList.size();
		}

		public Object getItem(int position) {
			if (position >= itemList.size())
				return null;
			return itemList.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public final class ViewHolder
		{
		    public LinearLayout contentLayout;
		    public LinearLayout expandLayout;
		    public RelativeLayout advanceLayout;
		    public RelativeLayout fanLayout;
		    public TextView nameText;
		    public CheckBox enableBox;
		    public CheckBox onBox;
		    public CheckBox offBox;
		    public CheckBox notifyCheck;
		    public CheckBox defaultCheck;
		    public CheckBox enableCheck;
		    public CheckBox autoCheck;
		    public CheckBox muteCheck;
		    public CheckBox coldBox;
		    public CheckBox lockCheck;
		    
		}
		
		@Override
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		public View getView(int position, View convertView, ViewGroup parent) 
	    {
			CardSlot item = (CardSlot) getItem(position);
			ViewHolder holder;
			View vi;
			new Integer(IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this));
		    if (convertView == null)
		    {
		    	vi = inflater.inflate(R.layout.ipc_setting_voice_cmd_item4, null);
		        holder = new ViewHolder();
		        holder.nameText = (TextView)vi.findViewById(R.id.tv_name);
		        holder.enableBox = (CheckBox)vi.findViewById(R.id.cb_enable);
		        holder.advanceLayout = (RelativeLayout)vi.findViewById(R.id.rl_advance);
		        holder.expandLayout = (LinearLayout)vi.findViewById(R.id.ll_onOff);
		        holder.fanLayout = (RelativeLayout)vi.findViewById(R.id.rl_fan);
		        holder.contentLayout = (LinearLayout)vi.findViewById(R.id.ll_rgb);
		        
		        holder.enableCheck = (CheckBox)vi.findViewById(R.id.checkbox_fan);
		        holder.muteCheck = (CheckBox)vi.findViewById(R.id.checkbox_speed);
		        
		        holder.onBox = (CheckBox)vi.findViewById(R.id.cb_on);
		        holder.offBox = (CheckBox)vi.findViewById(R.id.cb_off);
		        holder.notifyCheck = (CheckBox)vi.findViewById(R.id.cb_stop);
		        holder.lockCheck = (CheckBox)vi.findViewById(R.id.cb_rgbOff);
		        holder.coldBox = (CheckBox)vi.findViewById(R.id.cb_cold);
		        holder.autoCheck = (CheckBox)vi.findViewById(R.id.cb_warm);
		        holder.defaultCheck = (CheckBox)vi.findViewById(R.id.cb_rgb);
		        
		        vi.setTag(holder);
		    }
		    else
		    {
		        holder = (ViewHolder)convertView.getTag();
		        vi = convertView;
		    }
		    
		    // Both optional layouts are hidden first so a recycled view does not keep another
		    // row's controls; the branches below show only what this row needs.
		    holder.expandLayout.setVisibility(View.GONE);
            holder.advanceLayout.setVisibility(View.GONE);
		    switch(item.index)
			{
			case 0:
			{
				holder.enableBox.setVisibility(View.VISIBLE);
				// Kind 0 rows carry a CardRecord2; which extra controls appear depends on the
				// selected device's sequence type, the command index and the card's own type and
				// sequence.
				CardRecord2 record = (CardRecord2)item.owner;
		        holder.nameText.setText(record.getLabel());
				if(IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this).getSequenceUnsigned() == 9 || IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this).getSequenceUnsigned() == 11 ||
						IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this).getSequenceUnsigned() == 10 || IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this).getSequenceUnsigned() == 12)
				{
					// For 41 to 43 and 180 to 183 the card decides: type 12 with sequence 1, or
					// sequence 9, gets no extra control; type 4 with sequence 0 gets fan speed;
					// type 20 with a sequence other than 1 gets the four modes; every other card
					// gets on and off.
					if (IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) == 43 || IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) == 41 || IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) == 42
							|| IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) == 180 || IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) == 181
							|| IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) == 182 || IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) == 183)
					{
						// The value is forced to 1 while the row is drawn, so save sends 1 for
						// these cards.
						if((record.getCardTypeUnsigned() == 12 && record.getSequenceUnsigned() == 1) || record.getSequenceUnsigned() == 9)
						{
							item.dataA[0] = 1;
						}
						else if(record.getCardTypeUnsigned() == 4 && record.getSequenceUnsigned() == 0)
						{
							// fan speed option
					        holder.advanceLayout.setVisibility(View.VISIBLE);
					        holder.fanLayout.setVisibility(View.VISIBLE);
					        holder.contentLayout.setVisibility(View.GONE);
					        // 20 shows the checkbox_speed box (muteCheck) checked; any other value
					        // shows checkbox_fan (enableCheck), whose listener stores 0.
					        if(item.dataA[0] == 20)
					        {
					        	holder.muteCheck.setChecked(true);
					        	holder.enableCheck.setChecked(false);
					        }
					        else
					        {
					        	holder.muteCheck.setChecked(false);
					        	holder.enableCheck.setChecked(true);
					        }
						}
						else if(record.getCardTypeUnsigned() != 20 || record.getSequenceUnsigned() == 1)
						{
							// on / off (/ stop) options
					        holder.expandLayout.setVisibility(View.VISIBLE);
					        // Type 27 gets a third box: value 1 shows on, 2 off, and anything else
					        // the stop box.
					        if(record.getCardTypeUnsigned() == 27)
					        {
					        	holder.notifyCheck.setVisibility(View.VISIBLE);
					        	if(item.dataA[0] == 1)
					        	{
					        		holder.onBox.setChecked(true);
					        		holder.offBox.setChecked(false);
					        		holder.notifyCheck.setChecked(false);
					        	}
					        	else if(item.dataA[0] == 2)
					        	{
					        		holder.onBox.setChecked(false);
					        		holder.offBox.setChecked(true);
					        		holder.notifyCheck.setChecked(false);
					        	}
					        	else
					        	{
					        		holder.onBox.setChecked(false);
					        		holder.offBox.setChecked(false);
					        		holder.notifyCheck.setChecked(true);
					        	}
					        }
					        else
					        {
					        	holder.notifyCheck.setVisibility(View.INVISIBLE);
					        	// Type 8 keeps only 1 or 2: any other value is rewritten to 2
					        	// while the row is drawn, matching the off value its listener
					        	// stores.
					        	if(record.getCardTypeUnsigned() == 8)
					        	{
					        		if(item.dataA[0] == 1)
					        		{
					        			holder.onBox.setChecked(true);
					        			holder.offBox.setChecked(false);
					        		}
					        		else
					        		{	// anything but "on" is stored as 2
					        			item.dataA[0] = 2;
					        			holder.onBox.setChecked(false);
					        			holder.offBox.setChecked(true);
					        		}
					        	}
					        	else if(item.dataA[0] != 0 && !(record.getCardTypeUnsigned() == 30 && item.dataA[0] == 2))
					        	{
					        		// Other types count any non-zero value as on, except 2 on a
					        		// type 30 card, which is what the off listener stores for that
					        		// type. Example: a type 30 card with 2 shows off, while a card
					        		// of a type other than 8, 27 or 30 with 2 shows on.
					        		holder.onBox.setChecked(true);
					        		holder.offBox.setChecked(false);
					        	}
					        	else
					        	{
					        		holder.onBox.setChecked(false);
					        		holder.offBox.setChecked(true);
					        	}
					        }
						}
						else
						{
							// mode options: off, cold, warm, RGB
					        holder.advanceLayout.setVisibility(View.VISIBLE);
					        holder.fanLayout.setVisibility(View.GONE);
					        holder.contentLayout.setVisibility(View.VISIBLE);
					        holder.lockCheck.setVisibility(View.VISIBLE);
					        // Mode values: 1 cold, 2 warm, 3 RGB; any other value shows the off
					        // box (lockCheck), whose listener stores 0.
					        if(item.dataA[0] == 1)
					        {
					        	holder.lockCheck.setChecked(false);
					        	holder.coldBox.setChecked(true);
					        	holder.autoCheck.setChecked(false);
					        	holder.defaultCheck.setChecked(false);
					        }
					        else if(item.dataA[0] == 2)
					        {
					        	holder.lockCheck.setChecked(false);
					        	holder.coldBox.setChecked(false);
					        	holder.autoCheck.setChecked(true);
					        	holder.defaultCheck.setChecked(false);
					        }
					        else if(item.dataA[0] == 3)
					        {
					        	holder.lockCheck.setChecked(false);
					        	holder.coldBox.setChecked(false);
					        	holder.autoCheck.setChecked(false);
					        	holder.defaultCheck.setChecked(true);
					        }
					        else
					        {
					        	holder.lockCheck.setChecked(true);
					        	holder.coldBox.setChecked(false);
					        	holder.autoCheck.setChecked(false);
					        	holder.defaultCheck.setChecked(false);
					        }
						}
					}
					else if(IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) == 21 || IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) == 22)
					{
						// 21 and 22 only add the fan control, for type 4 cards with sequence 0.
						if(record.getCardTypeUnsigned() == 4 && record.getSequenceUnsigned() == 0)
						{
					        holder.advanceLayout.setVisibility(View.VISIBLE);
					        holder.fanLayout.setVisibility(View.VISIBLE);
					        holder.contentLayout.setVisibility(View.GONE);
					        if(item.dataA[0] == 20)
					        {
					        	holder.muteCheck.setChecked(true);
					        	holder.enableCheck.setChecked(false);
					        }
					        else
					        {
					        	holder.muteCheck.setChecked(false);
					        	holder.enableCheck.setChecked(true);
					        }
						}
					}
					else if((IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) == 35 || (IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) >= 76
							&& IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) <= 170 && IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) % 2 == 0))
							&& record.getCardTypeUnsigned() == 20 && record.getSequenceUnsigned() != 1)
					{
				        // Index 35, or an even index from 76 to 170, on a type 20 card whose
				        // sequence is not 1: the off box is hidden, so values other than 2 and 3
				        // show as cold. 76 also hides warm and cold, leaving RGB.
				        holder.advanceLayout.setVisibility(View.VISIBLE);
				        holder.fanLayout.setVisibility(View.GONE);
				        holder.contentLayout.setVisibility(View.VISIBLE);
				        if(IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) == 76)
				        {
				        	holder.autoCheck.setVisibility(View.GONE);
				        	holder.coldBox.setVisibility(View.GONE);
				        }
				        else
				        {
				        	holder.autoCheck.setVisibility(View.VISIBLE);
				        	holder.coldBox.setVisibility(View.VISIBLE);
				        }
				        holder.lockCheck.setVisibility(View.INVISIBLE);
				        if(item.dataA[0] == 2)
				        {
				        	holder.lockCheck.setChecked(false);
				        	holder.coldBox.setChecked(false);
				        	holder.autoCheck.setChecked(true);
				        	holder.defaultCheck.setChecked(false);
				        }
				        else if(item.dataA[0] == 3)
				        {
				        	holder.lockCheck.setChecked(false);
				        	holder.coldBox.setChecked(false);
				        	holder.autoCheck.setChecked(false);
				        	holder.defaultCheck.setChecked(true);
				        }
				        else
				        {
				        	holder.lockCheck.setChecked(false);
				        	holder.coldBox.setChecked(true);
				        	holder.autoCheck.setChecked(false);
				        	holder.defaultCheck.setChecked(false);
				        }
					}
				}
				else if(IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this).getSequenceUnsigned() == 6 || IPCSettingVoiceEdit4.getSelectedDevice(IPCSettingVoiceEdit4.this).getSequenceUnsigned() == 7)
				{
					// Sequences 6 and 7: index 9 gives type 20 cards (sequence not 1) the mode
					// boxes without off; index 15 gives type 4 cards with sequence 0 the fan
					// control.
					if(IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) == 9)
					{
						if(record.getCardTypeUnsigned() == 20 && record.getSequenceUnsigned() != 1)
						{
					        holder.advanceLayout.setVisibility(View.VISIBLE);
					        holder.fanLayout.setVisibility(View.GONE);
					        holder.contentLayout.setVisibility(View.VISIBLE);
					        holder.lockCheck.setVisibility(View.INVISIBLE);
					        if(item.dataA[0] == 2)
					        {
					        	holder.lockCheck.setChecked(false);
					        	holder.coldBox.setChecked(false);
					        	holder.autoCheck.setChecked(true);
					        	holder.defaultCheck.setChecked(false);
					        }
					        else if(item.dataA[0] == 3)
					        {
					        	holder.lockCheck.setChecked(false);
					        	holder.coldBox.setChecked(false);
					        	holder.autoCheck.setChecked(false);
					        	holder.defaultCheck.setChecked(true);
					        }
					        else
					        {
					        	holder.lockCheck.setChecked(false);
					        	holder.coldBox.setChecked(true);
					        	holder.autoCheck.setChecked(false);
					        	holder.defaultCheck.setChecked(false);
					        }
						}
					}
					else if(IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) == 15 && record.getCardTypeUnsigned() == 4 && record.getSequenceUnsigned() == 0)
					{
				        holder.advanceLayout.setVisibility(View.VISIBLE);
				        holder.fanLayout.setVisibility(View.VISIBLE);
				        holder.contentLayout.setVisibility(View.GONE);
				        if(item.dataA[0] == 20)
				        {
				        	holder.muteCheck.setChecked(true);
				        	holder.enableCheck.setChecked(false);
				        }
				        else
				        {
				        	holder.muteCheck.setChecked(false);
				        	holder.enableCheck.setChecked(true);
				        }
					}
				}
				break;
			}
			case 1:
			{
				// Kind 1 rows carry a NameRecord and show only its name and the enable box.
				holder.enableBox.setVisibility(View.VISIBLE);
				NameRecord nameRecord = (NameRecord)item.owner;
		        holder.nameText.setText(nameRecord.getName());
		        break;
			}
			case 2:
			{
				// For 43 and 180 to 183 state rows get on and off with the stop box removed; any
				// non-zero value counts as on.
				if(IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) == 43 || IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) == 180 || IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) == 181
						|| IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) == 182 || IPCSettingVoiceEdit4.getSelectedIndex(IPCSettingVoiceEdit4.this) == 183)
				{
					if(item.dataA[0] != 0)
					{
						holder.onBox.setChecked(true);
			        	holder.offBox.setChecked(false);
					}
					else
					{
						holder.onBox.setChecked(false);
			       		holder.offBox.setChecked(true);
					}
					holder.expandLayout.setVisibility(View.VISIBLE);
					holder.notifyCheck.setVisibility(View.GONE);
				}
				holder.enableBox.setVisibility(View.VISIBLE);
				// Kind 2 rows carry a CardState and show its name.
				CardState cardState = (CardState)item.owner;
		        holder.nameText.setText(cardState.getName());
		        break;
			}
			// slot types 3-7 only show a fixed text and cannot be selected
			case 3:
				holder.nameText.setText(getResources().getText(R.string.scene_cant_modify2));
				holder.enableBox.setVisibility(View.GONE);
				break;
			case 4:
				holder.nameText.setText(getResources().getText(R.string.voicecmd_ac_free));
				holder.enableBox.setVisibility(View.GONE);
				break;
			case 5:
				holder.nameText.setText(getResources().getText(R.string.voicecmd_tv_free));
				holder.enableBox.setVisibility(View.GONE);
				break;
			case 6:
				holder.nameText.setText(getResources().getText(R.string.voicecmd_cmd_free));
				holder.enableBox.setVisibility(View.GONE);
				break;
			case 7:
				holder.nameText.setText(getResources().getText(R.string.voicecmd_dev_free));
				holder.enableBox.setVisibility(View.GONE);
				break;
			}
		    
		    // The enable box mirrors flagOne for every kind, including fixed rows whose box is
		    // hidden.
		    if (item.flagOne)
		    {
		    	holder.enableBox.setChecked(true);
		    }
		    else 
		    {
		        holder.enableBox.setChecked(false);
		    }
		    // Every control is tagged with the row's group; each listener below walks itemList and
		    // acts on the first slot whose group equals the tag.
		    holder.enableBox.setTag(Integer.valueOf(item.group));
		    holder.muteCheck.setTag(Integer.valueOf(item.group));
		    holder.enableCheck.setTag(Integer.valueOf(item.group));
		    
		    holder.offBox.setTag(Integer.valueOf(item.group));
		    holder.onBox.setTag(Integer.valueOf(item.group));
		    holder.notifyCheck.setTag(Integer.valueOf(item.group));
		    
		    holder.defaultCheck.setTag(Integer.valueOf(item.group));
		    
		    holder.autoCheck.setTag(Integer.valueOf(item.group));
		    
		    holder.coldBox.setTag(Integer.valueOf(item.group));
		    
		    holder.lockCheck.setTag(Integer.valueOf(item.group));
		    
		    // Listeners are set again on every call so a recycled view acts on the row it now
		    // shows. Each one finds the slot, sets its own boxes, stores a value in dataA[0], sets
		    // flagOne and redraws. muteCheck stores 20, the fan value getView shows on this box.
		    holder.muteCheck.setOnClickListener(new View.OnClickListener()
	       	{
		 		@Override
		 		public void onClick(View v)
	         	{
		 			// A tag that matches no slot in itemList leaves everything unchanged.
		 			int checkedIndex = (Integer) ((CheckBox) v).getTag();
		 			CardSlot checkedSlot = null;
		 			Iterator iterator = IPCSettingVoiceEdit4.getItemList(IPCSettingVoiceEdit4.this).iterator();
		 			while(iterator.hasNext()) 
		 			{
		 				CardSlot tempCardSlot = (CardSlot) iterator.next();
		 				if(tempCardSlot.group == checkedIndex)
		 				{
		 					checkedSlot = tempCardSlot;
		 					break;
		 				}
		        	}
		 			if(checkedSlot == null)
		        	{
		 				return;
		        	}
		 			// Choosing any option also enables the row, so the next save includes it.
		 			holder.enableCheck.setChecked(false);
		 			holder.muteCheck.setChecked(true);
		 			checkedSlot.dataA[0] = 20;
		 			checkedSlot.flagOne = true;
		 			CommandAdapter.this.notifyDataSetChanged();
		         }
	         });
		    holder.enableCheck.setOnClickListener(new View.OnClickListener()
	       	{
		 		@Override
		 		public void onClick(View v)
	         	{
		 			int checkedIndex = (Integer) ((CheckBox) v).getTag();
		 			CardSlot checkedSlot = null;
		 			Iterator iterator = IPCSettingVoiceEdit4.getItemList(IPCSettingVoiceEdit4.this).iterator();
		 			while(iterator.hasNext()) 
		 			{
		 				CardSlot tempCardSlot = (CardSlot) iterator.next();
		 				if(tempCardSlot.group == checkedIndex)
		 				{
		 					checkedSlot = tempCardSlot;
		 					break;
		 				}
		        	}
		 			if(checkedSlot == null)
		        	{
		 				return;
		        	}
		 			holder.muteCheck.setChecked(false);
		 			holder.enableCheck.setChecked(true);
		 			// checkbox_fan (enableCheck) stores 0, which getView shows on this box.
		 			checkedSlot.dataA[0] = 0;
		 			checkedSlot.flagOne = true;
		 			CommandAdapter.this.notifyDataSetChanged();
		         }
	         });
		    
		    holder.onBox.setOnClickListener(new View.OnClickListener()
	       	{
		 		@Override
		 		public void onClick(View v)
	         	{
		 			int checkedIndex = (Integer) ((CheckBox) v).getTag();
		 			CardSlot checkedSlot = null;
		 			Iterator iterator = IPCSettingVoiceEdit4.getItemList(IPCSettingVoiceEdit4.this).iterator();
		 			while(iterator.hasNext()) 
		 			{
		 				CardSlot tempCardSlot = (CardSlot) iterator.next();
		 				if(tempCardSlot.group == checkedIndex)
		 				{
		 					checkedSlot = tempCardSlot;
		 					break;
		 				}
		        	}
		 			if(checkedSlot == null)
		        	{
		 				return;
		        	}
		 			holder.offBox.setChecked(false);
		 			holder.onBox.setChecked(true);
		 			holder.notifyCheck.setChecked(false);
		 			
		 			// On stores 1, the value every on/off branch of getView treats as on.
		 			checkedSlot.dataA[0] = 1;
		 			checkedSlot.flagOne = true;
		 			CommandAdapter.this.notifyDataSetChanged();
		         }
	         });
		    holder.offBox.setOnClickListener(new View.OnClickListener()
	       	{
		 		@Override
		 		public void onClick(View v)
	         	{
		 			int checkedIndex = (Integer) ((CheckBox) v).getTag();
		 			CardSlot checkedSlot = null;
		 			Iterator iterator = IPCSettingVoiceEdit4.getItemList(IPCSettingVoiceEdit4.this).iterator();
		 			while(iterator.hasNext()) 
		 			{
		 				CardSlot tempCardSlot = (CardSlot) iterator.next();
		 				if(tempCardSlot.group == checkedIndex)
		 				{
		 					checkedSlot = tempCardSlot;
		 					break;
		 				}
		        	}
		 			if(checkedSlot == null)
		        	{
		 				return;
		        	}
		 			holder.onBox.setChecked(false);
		 			holder.offBox.setChecked(true);
		 			holder.notifyCheck.setChecked(false);
		 			
		 			// For state rows and cards of other types off is 0. Example: a type 27 card
		 			// stores 2, which getView shows on its off box, while 0 would show stop.
		 			if(checkedSlot.index == 0)
					{
						// these card types store "off" as 2
						CardRecord2 cardRecord2 = (CardRecord2)checkedSlot.owner;
						if(cardRecord2.getCardTypeUnsigned() != 8 && cardRecord2.getCardTypeUnsigned() != 27 
								&& cardRecord2.getCardTypeUnsigned() != 30)
						{
							checkedSlot.dataA[0] = 0;
						}
						else
						{
							checkedSlot.dataA[0] = 2;
						}
					}
					else
					{
						checkedSlot.dataA[0] = 0;
					}
		 			
		 			checkedSlot.flagOne = true;
		 			CommandAdapter.this.notifyDataSetChanged();
		        }
	         });
		    
		    holder.notifyCheck.setOnClickListener(new View.OnClickListener()
	       	{
		 		@Override
		 		public void onClick(View v)
	         	{
		 			int checkedIndex = (Integer) ((CheckBox) v).getTag();
		 			CardSlot checkedSlot = null;
		 			Iterator iterator = IPCSettingVoiceEdit4.getItemList(IPCSettingVoiceEdit4.this).iterator();
		 			while(iterator.hasNext()) 
		 			{
		 				CardSlot tempCardSlot = (CardSlot) iterator.next();
		 				if(tempCardSlot.group == checkedIndex)
		 				{
		 					checkedSlot = tempCardSlot;
		 					break;
		 				}
		        	}
		 			if(checkedSlot == null)
		        	{
		 				return;
		        	}
		 			holder.onBox.setChecked(false);
		 			holder.offBox.setChecked(false);
		 			holder.notifyCheck.setChecked(true);
		 			
		 			// Stop stores 0, which type 27 rows draw as the stop box.
		 			checkedSlot.dataA[0] = 0;
		 			checkedSlot.flagOne = true;
		 			CommandAdapter.this.notifyDataSetChanged();
		        }
	         });
	    	
		    holder.lockCheck.setOnClickListener(new View.OnClickListener()
	       	{
		 		@Override
		 		public void onClick(View v)
	         	{
		 			int checkedIndex = (Integer) ((CheckBox) v).getTag();
		 			CardSlot checkedSlot = null;
		 			Iterator iterator = IPCSettingVoiceEdit4.getItemList(IPCSettingVoiceEdit4.this).iterator();
		 			while(iterator.hasNext()) 
		 			{
		 				CardSlot tempCardSlot = (CardSlot) iterator.next();
		 				if(tempCardSlot.group == checkedIndex)
		 				{
		 					checkedSlot = tempCardSlot;
		 					break;
		 				}
		        	}
		 			if(checkedSlot == null)
		        	{
		 				return;
		        	}
		 			holder.coldBox.setChecked(false);
		 			holder.autoCheck.setChecked(false);
		 			holder.defaultCheck.setChecked(false);
		 			holder.lockCheck.setChecked(true);
		 			// Off stores 0, drawn as the lockCheck box where that box is visible.
		 			checkedSlot.dataA[0] = 0;		 			
		 			checkedSlot.flagOne = true;
		 			CommandAdapter.this.notifyDataSetChanged();
		        }
	         });
	    	
	    	// The mode boxes store 1 for cold, 2 for warm and 3 for RGB, the values getView maps
	    	// back to each box.
	    	holder.coldBox.setOnClickListener(new View.OnClickListener()
	       	{
		 		@Override
		 		public void onClick(View v)
	         	{
		 			int checkedIndex = (Integer) ((CheckBox) v).getTag();
		 			CardSlot checkedSlot = null;
		 			Iterator iterator = IPCSettingVoiceEdit4.getItemList(IPCSettingVoiceEdit4.this).iterator();
		 			while(iterator.hasNext()) 
		 			{
		 				CardSlot tempCardSlot = (CardSlot) iterator.next();
		 				if(tempCardSlot.group == checkedIndex)
		 				{
		 					checkedSlot = tempCardSlot;
		 					break;
		 				}
		        	}
		 			if(checkedSlot == null)
		        	{
		 				return;
		        	}
		 			holder.lockCheck.setChecked(false);
		 			holder.autoCheck.setChecked(false);
		 			holder.defaultCheck.setChecked(false);
		 			holder.coldBox.setChecked(true);
		 			
		 			checkedSlot.dataA[0] = 1;
		 			checkedSlot.flagOne = true;
		 			CommandAdapter.this.notifyDataSetChanged();
		        }
	         });
		    
	    	holder.autoCheck.setOnClickListener(new View.OnClickListener()
	       	{
		 		@Override
		 		public void onClick(View v)
	         	{
		 			int checkedIndex = (Integer) ((CheckBox) v).getTag();
		 			CardSlot checkedSlot = null;
		 			Iterator iterator = IPCSettingVoiceEdit4.getItemList(IPCSettingVoiceEdit4.this).iterator();
		 			while(iterator.hasNext()) 
		 			{
		 				CardSlot tempCardSlot = (CardSlot) iterator.next();
		 				if(tempCardSlot.group == checkedIndex)
		 				{
		 					checkedSlot = tempCardSlot;
		 					break;
		 				}
		        	}
		 			if(checkedSlot == null)
		        	{
		 				return;
		        	}
		 			holder.lockCheck.setChecked(false);
		 			holder.coldBox.setChecked(false);
		 			holder.defaultCheck.setChecked(false);
		 			holder.autoCheck.setChecked(true);
		 			
		 			checkedSlot.dataA[0] = 2;		 			
		 			checkedSlot.flagOne = true;
		 			CommandAdapter.this.notifyDataSetChanged();
		        }
	         });
	    	
	    	holder.defaultCheck.setOnClickListener(new View.OnClickListener()
	       	{
		 		@Override
		 		public void onClick(View v)
	         	{
		 			int checkedIndex = (Integer) ((CheckBox) v).getTag();
		 			CardSlot checkedSlot = null;
		 			Iterator iterator = IPCSettingVoiceEdit4.getItemList(IPCSettingVoiceEdit4.this).iterator();
		 			while(iterator.hasNext()) 
		 			{
		 				CardSlot tempCardSlot = (CardSlot) iterator.next();
		 				if(tempCardSlot.group == checkedIndex)
		 				{
		 					checkedSlot = tempCardSlot;
		 					break;
		 				}
		        	}
		 			if(checkedSlot == null)
		        	{
		 				return;
		        	}
		 			holder.lockCheck.setChecked(false);
		 			holder.coldBox.setChecked(false);
		 			holder.autoCheck.setChecked(false);
		 			holder.defaultCheck.setChecked(true);
		 			
		 			checkedSlot.dataA[0] = 3;		 			
		 			checkedSlot.flagOne = true;
		 			CommandAdapter.this.notifyDataSetChanged();
		        }
	         });
		    
		    holder.enableBox.setOnClickListener(new View.OnClickListener()
		 	{
	            @Override     
	            public void onClick(View v) 
	            {   
	            	CheckBox box = (CheckBox) v;
	            	int checkedIndex = (Integer) box.getTag();
	            	CardSlot checkedSlot = null;
	            	Iterator iterator = IPCSettingVoiceEdit4.getItemList(IPCSettingVoiceEdit4.this).iterator();
	 				while(iterator.hasNext()) 
	 				{
	 					CardSlot tempCardSlot = (CardSlot) iterator.next();
	 					if(tempCardSlot.group == checkedIndex)
	 					{
	 						checkedSlot = tempCardSlot;
	 						break;
	 					}
	            	}
	 				if(checkedSlot == null)
	            	{
	 					return;
	            	}
        			
        			// The enable box is the only control that can turn flagOne off; an unticked
        			// row drops out of the next save, and for a stored region card it queues a
        			// quit.
        			checkedSlot.flagOne = box.isChecked();
        			CommandAdapter.this.notifyDataSetChanged();
	            }   
		 	});
		    
			return vi;
	    }
	}
}
