package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import protocol.ArrayRecord;
import protocol.CardInfo;
import protocol.CardRecord2;
import protocol.CardSlot;
import protocol.CardState;
import protocol.NameRecord;
import protocol.ShortIntRecord;

public class IPCSettingVoiceEdit4 extends Activity  implements DataCallback {


    private VoiceCommandAdapter cmdStore = null;
    private CommandAdapter adapter = null;
    private int selectedIndex = -1;
    private CardRecord2 selectedDevice = null;
    private List<CardSlot> itemList = new ArrayList<CardSlot>();
    public List<NameRecord> deviceList = new ArrayList<NameRecord>();

    private Handler timeoutHandler;
    public ProgressDialog progressDialog;
    private List<CardInfo> items = new ArrayList<CardInfo>();
    private Runnable timeoutTask = null;
    private boolean busy = false;


    /**
     * Shows one timeout prompt per call and consumes the head of items. The last item gets a save
     * prompt whose OK applies the pending changes. Earlier items get a continue prompt whose OK
     * refreshes the command list. An empty list does nothing and leaves busy unchanged.
     */
    private void showTimeoutDialog () {
        if(items.size() == 0)
        {
            return;
        }
        busy = true;
        // Any pending timeout task is cancelled first so it cannot fire again while this prompt is
        // showing.
        if(timeoutTask != null){
            if(timeoutHandler != null){
                timeoutHandler.removeCallbacks(timeoutTask);
            }
            timeoutTask = null;
        }

        // The progress dialog is dismissed and busy is cleared only when the final item is
        // handled.
        if(items.size() == 1){
            if(progressDialog != null){
                progressDialog.dismiss();
                progressDialog = null;
            }
            busy = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingVoiceEdit4.this);
            builder.setTitle(getText(R.string.txt_save));
            // An expiry of 0 picks the join wording. Any other value picks the quit wording.
            if(items.get(0).expiry == 0){
                builder.setMessage(items.get(0).holder + getString(R.string.txt_region_join_timeouted_continue_save));
            }
            else
            {
                builder.setMessage(items.get(0).holder + getString(R.string.txt_region_quit_timeouted_continue_save));
            }
            // The item is removed before the dialog shows, so cancel also drops it.
            items.remove(0);
            builder.setNegativeButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    applyPending(IPCSettingVoiceEdit4.this);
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

        // Earlier items leave busy set to true and keep the progress dialog open.
        CardInfo c = items.get(0);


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
                }
            });
            builder.create().show();
        }
    }


    private void sendPacket()
    {
        Integer store = Integer.valueOf(selectedIndex);

        // The list for this index is cleared and refilled in place, so the entry in
        // selectedDevice.slots itself holds the rebuilt records. A missing key gives null here.
        List<ArrayRecord> out = selectedDevice.slots.get(store);
        for(ArrayRecord arr : out)
        {
        }

        out.clear();

        // Only flagged slots become records. The slot index picks which owner type is cast and
        // read, and any other index is skipped.
        for(CardSlot slot : itemList)
        {
            if(slot.flagOne)
            {
                ArrayRecord arr = new ArrayRecord();
                if(slot.index == 0)
                {
                    // The serial is cut to a short, so only its low 16 bits go into the record.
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
        byte[] data = new byte[dataSize];

        ShortIntRecord r = new ShortIntRecord();
        // The header carries the device serial, the selected index and the record count, so the
        // receiver can size the records that follow.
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
        // Command 317 with the whole buffer. A negative result opens the error dialog and detaches
        // this screen as a listener.
        int ret = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(317, data, dataSize);
        if(ret < 0)
        {
            Intent intent = new Intent();
            intent.setClass(this, IOS_Dialog.class);
            startActivity(intent);
            detachListener();
        }
    }

}
