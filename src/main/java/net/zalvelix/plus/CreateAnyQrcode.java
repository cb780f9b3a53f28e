/*
 * Adds a device to the currently selected device session by scanning a 28-character QR code,
 * checking it against entries the session already holds, and asking the device to identify it.
 * Tapping the scan row opens the scanner activity, and onActivityResult reads which path the code
 * takes, looks for duplicates, and sends the code's prefix as a query. The reply arrives through
 * onDataReceived and messageHandler, which fills in a default name and enables Save. Save then
 * sends either an add-alarm or an add-device record, and the reply shows a result dialog that
 * closes the screen. Shared state in fields such as qrCode, mode, recognized and pendingName
 * carries each step's result into the next, so the steps must happen in this order.
 */
package net.zalvelix.plus;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.remote.LoadingController;
import permission.PermissionChecker;
import protocol.CardKeyPair;
import protocol.CardRecord2;
import protocol.CardState;
import protocol.ChannelRecord;
import protocol.ConfigRecord2;
import protocol.ExtendedRecord3;
import protocol.Message2;
import protocol.NameEncoder;

public class CreateAnyQrcode extends Activity implements AdapterView.OnItemClickListener,
        CompoundButton.OnCheckedChangeListener, DataCallback {

    private Button closeButton = null;
    private Button saveButton = null;
    private Button backButton = null;

    /**
     * Parallel lists backing the list adapter: index 0 is always the scan row, and index 1 is
     * added only when the device names a scanned code, so both lists must grow and shrink
     * together.
     */
    private List<String> itemNames = null;
    private List<String> itemValues = null;
    private ListView itemList = null;
    private EditText devNameEdit = null;
    /**
     * Holds the scanned code only after it passed the length and duplicate checks; it stays empty
     * until then and is cleared when a failed scan is retried.
     */
    private String qrCode = "";
    /**
     * Key text from the identification reply; the add-device reply compares it again to decide
     * whether to send the partition command.
     */
    private String pendingName = "";
    /**
     * Set only by an identification reply with a known name; Save refuses to proceed while this is
     * false.
     */
    private boolean recognized = false;
    /**
     * 0 sends the add-device record and 1 (fixedMode) sends the add-alarm record; onActivityResult
     * sets it from characters 3-4 of the scanned code.
     */
    private int mode = 0;
    private LinearLayout partitionLayout = null;
    private CheckBox checkBox1 = null;
    private CheckBox checkBox2 = null;
    private CheckBox checkBox3 = null;
    private CheckBox checkBox4 = null;
    private CheckBox checkBox5 = null;
    /**
     * Index 0-4 of the checked partition box, or -1 while none has been chosen.
     */
    private int selectedPartition = -1;
    public Button sentButton;
    public Dialog otherDialog;
    private TextView openScopeView;
    private TextView messageView;
    private LoadingController permissionHelper;
    private int zoneType = 0;
    /**
     * The value mode takes for scene-type codes, compared against mode when checking for
     * duplicates and when saving.
     */
    private final int fixedMode = 1;

    /**
     * Builds the add record from the scanned code and the name field and sends it to the device
     * picked by ActivityMain.selectedDevIndex; the reply comes back through messageHandler as type
     * 213 (mode 1) or 133 (mode 0).
     */
    private void sendAddRequest() {
        if (mode == 1) {
            ConfigRecord2 alarmConfig = new ConfigRecord2(qrCode, 0);
            if (devNameEdit.getText().toString().length() == 0)//add the nick name empty message
            {
                AlertDialog.Builder dialog1 = new AlertDialog.Builder(CreateAnyQrcode.this);
                dialog1.setMessage(getText(R.string.fsk_name_tip));
                dialog1.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        return;
                    }
                });
                dialog1.show();
                return;
            } else {
                alarmConfig.setLabel(devNameEdit.getText().toString());
                // The name check comes first, so an empty name is reported even when the code is
                // also wrong; an empty qrCode also fails here.
                if (qrCode.length() != 28) {
                    AlertDialog.Builder dialog1 = new AlertDialog.Builder(CreateAnyQrcode.this);
                    dialog1.setMessage(R.string.not_Correct_QRcodr);
                    dialog1.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            return;
                        }
                    });
                    dialog1.show();
                    return;
                }
                System.out.println("--alarm, m_strQrCode=" + qrCode);
            }
            byte[] ioCtrlData = alarmConfig.toBytes();
            // A negative index means no device is selected; the user only sees a toast and nothing
            // is sent.
            int selectedDeviceIndex = ActivityMain.selectedDevIndex;
            if (selectedDeviceIndex < 0) {
                MessageUtils.showToast(CreateAnyQrcode.this, getResources()
                        .getString(R.string.yc_err_invalid_index));
                return;
            }
            DeviceSession device = ActivityMain.devices.get(selectedDeviceIndex);
            // A negative return means the send failed: the error screen opens and this activity
            // stops listening to the device.
            int nRetSendIO = device.sendIoCtrlRaw(212, ioCtrlData, ioCtrlData.length);
            if (nRetSendIO < 0) {
                startActivity(new Intent(CreateAnyQrcode.this, IOS_Dialog.class));
                detachFromDevice();
            }
        } else {
            // Mode 0 copies fixed character ranges of the 28-character code into the record's
            // fields before encoding it.
            ExtendedRecord3 camera = new ExtendedRecord3();
            // As above, an empty name shows the notice and sends nothing.
            if (devNameEdit.getText().toString().length() == 0)//add the nick name empty message
            {
                AlertDialog.Builder dialog1 = new AlertDialog.Builder(CreateAnyQrcode.this);
                dialog1.setMessage(R.string.dev_name_empty);
                dialog1.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        return;
                    }
                });
                dialog1.show();
                return;
            } else {
                camera.setName(devNameEdit.getText().toString());
                // The code layout is: char 0, char 1 (codeC), char 2 (typeB), chars 3-4, chars 7-9
                // (tokenA as bytes), chars 10-17 (hex value), chars 18-19 (codeB), chars 20-27
                // (tokenB). The scan has checked that the leading fields are digits.
                int temp1 = Integer.parseInt(qrCode.substring(0, 1));
                int temp2 = Integer.parseInt(qrCode.substring(1, 2));
                camera.setCodeC(qrCode.substring(1, 2));
                temp2 = Integer.parseInt(qrCode.substring(2, 3));
                camera.setTypeB(qrCode.substring(2, 3));
                temp2 = Integer.parseInt(qrCode.substring(3, 5));
                String devidpre = qrCode.substring(7, 10);
                camera.setTokenA(qrCode.substring(7, 10).getBytes());
                String sn = qrCode.substring(10, 18);
                camera.setHexValue(qrCode.substring(10, 18));
                qrCode.substring(18, 20);
                camera.setCodeB(qrCode.substring(18, 20));
                devidpre = qrCode.substring(20, 28);
                camera.setTokenB(qrCode.substring(20, 28));
                camera.setByteC((byte) 2);
            }

            byte[] ioCtrlData = camera.toBytes();
            int selectedDeviceIndex = ActivityMain.selectedDevIndex;
            if (selectedDeviceIndex < 0) {
                MessageUtils.showToast(CreateAnyQrcode.this, getResources()
                        .getString(R.string.yc_err_invalid_index));
                return;
            }
            DeviceSession device = ActivityMain.devices.get(selectedDeviceIndex);
            // Sends the record as command type 132; the reply is handled under type 133.
            int nRetSendIO = device.sendIoCtrlRaw(132, ioCtrlData,
                    ioCtrlData.length);
            if (nRetSendIO < 0) {
                startActivity(new Intent(CreateAnyQrcode.this, IOS_Dialog.class));
                detachFromDevice();
            }
        }
    }

    /**
     * Counts how many entries already on the selected device use this address, across the scene
     * list (by code text) and eleven channel lists (by data block string). The caller adds one to
     * form the default name. It reads ActivityMain.selectedDevIndex without checking it, so a
     * device must already be selected.
     */
    private int countDuplicateAddresses(String dataB) {
        DeviceSession dev = ActivityMain.devices.get(ActivityMain.selectedDevIndex);
        int count = 0;
        for (CardState state : dev.sceneItems) {
            if (state.getCodeText().equals(dataB)) {
                count++;
            }
        }
        for (CardRecord2 rec : dev.liveChannels) {
            if (rec.getDataBlockString().equals(dataB)) {
                count++;
            }
        }
        for (CardRecord2 rec : dev.mainChannels) {
            if (rec.getDataBlockString().equals(dataB)) {
                count++;
            }
        }
        for (CardRecord2 rec : dev.subChannels) {
            if (rec.getDataBlockString().equals(dataB)) {
                count++;
            }
        }
        for (CardRecord2 rec : dev.pendingChannels) {
            if (rec.getDataBlockString().equals(dataB)) {
                count++;
            }
        }
        for (CardRecord2 rec : dev.closedChannels) {
            if (rec.getDataBlockString().equals(dataB)) {
                count++;
            }
        }
        for (CardRecord2 rec : dev.liveSubChannels) {
            if (rec.getDataBlockString().equals(dataB)) {
                count++;
            }
        }
        for (CardRecord2 rec : dev.recordChannels) {
            if (rec.getDataBlockString().equals(dataB)) {
                count++;
            }
        }
        for (CardRecord2 rec : dev.alarmChannels) {
            if (rec.getDataBlockString().equals(dataB)) {
                count++;
            }
        }
        for (CardRecord2 rec : dev.motionChannels) {
            if (rec.getDataBlockString().equals(dataB)) {
                count++;
            }
        }
        for (CardRecord2 rec : dev.playbackChannels) {
            if (rec.getDataBlockString().equals(dataB)) {
                count++;
            }
        }
        for (CardRecord2 rec : dev.snapshotChannels) {
            if (rec.getDataBlockString().equals(dataB)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sends command type 315 with the record id returned by the add reply and the chosen partition
     * index; the return value is not checked.
     */
    private void sendPartitionCommand(int zoneId) {
        DeviceSession device = ActivityMain.devices.get(ActivityMain.selectedDevIndex);
        ChannelRecord partition = new ChannelRecord();
        partition.recordId = zoneId;
        // selectedPartition is 0-4 here because Save is blocked while the partition row is visible
        // and nothing is chosen.
        partition.flagB = (byte) selectedPartition;
        device.sendIoCtrlRaw(315, partition.toBytes(),
                partition.toBytes().length);
    }

    /**
     * Handles the scanner's return; only result code 1 is acted on, and any other result leaves
     * the screen unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == 1) {
            String bundle = intent.getStringExtra("SCAN_RESULT");
            // Only 28-character codes go on; any other length shows the retry dialog in the else
            // branch.
            if (bundle.length() == 28) {
                mode = 0;
                // The duplicate check and the query below both use
                // ActivityLiveView_v3.currentDevice2, so without it the scan is ignored.
                if (ActivityLiveView_v3.currentDevice2 == null) {
                    return;
                }
                recognized = false;
                // Characters 3-4 of the code pick the path. A nonzero value marks a scene-type
                // entry and is checked against scene serials. Zero is checked against pending card
                // records and version events. A non-digit there, or in characters 0-2 that Save
                // reads, leaves the code unrecognized.
                try {
                    Integer.parseInt(bundle.substring(0, 1));
                    Integer.parseInt(bundle.substring(1, 2));
                    Integer.parseInt(bundle.substring(2, 3));
                    if (Integer.parseInt(bundle.substring(3, 5)) != 0) {
                        mode = fixedMode;
                    }
                } catch (NumberFormatException e) {
                    return;
                }

                // Characters 20-27 are the serial; eight digits always fit in an int, and a
                // non-digit ends the scan silently.
                int serial;
                try {
                    serial = Integer.parseInt(bundle.substring(20, 28));
                } catch (NumberFormatException e) {
                    return;
                }
                // Each candidate serial is the first three bytes read little-endian, for example
                // {0x39, 0x30, 0x00} gives 57 + (48 << 8) = 12345, which matches a code ending
                // "00012345". Because only three bytes are summed, a scanned serial above 16777215
                // can never match.
                int sum = 0;
                boolean found = false;
                if (mode == fixedMode) {
                    for (CardState state : ActivityLiveView_v3.currentDevice2.sceneItems) {
                        byte[] sn = state.getSerial();
                        sum = 0;
                        for (int b = 0; b < 3; b++) {
                            sum += (sn[b] & 0xFF) << (b * 8);
                        }
                        if (serial == sum) {
                            found = true;
                            break;
                        }
                    }
                    // Scene-type codes are looked for in the current scenes, then the pending
                    // scenes, then queued events, and the search stops at the first match.
                    if (!found) {
                        for (CardState state : ActivityLiveView_v3.currentDevice2.pendingScenes) {
                            sum = 0;
                            byte[] sn = state.getSerial();
                            for (int b = 0; b < 3; b++) {
                                sum += (sn[b] & 0xFF) << (b * 8);
                            }
                            if (serial == sum) {
                                found = true;
                                break;
                            }
                        }
                    }
                    if (!found) {
                        // Only events whose code is Message2.nextId carry a CardState payload; the
                        // cast depends on that filter.
                        for (Message2 msg : ActivityLiveView_v3.currentDevice2.eventItems) {
                            if (msg.code != Message2.nextId) {
                                continue;
                            }
                            byte[] sn = ((CardState) msg.payload).getSerial();
                            sum = 0;
                            for (int b = 0; b < 3; b++) {
                                sum += (sn[b] & 0xFF) << (b * 8);
                            }
                            if (serial == sum) {
                                found = true;
                                break;
                            }
                        }
                    }
                } else {
                    // Only pending card records in mode 0 or 1 are compared; the rest are skipped.
                    for (CardRecord2 rec : ActivityMain.pendingMessages) {
                        if (rec.getMode() != 0
                                && rec.getMode() != 1) {
                            continue;
                        }
                        byte[] dataB = rec.getDataB();
                        sum = 0;
                        for (int b = 0; b < 3; b++) {
                            sum += (dataB[b] & 0xFF) << (b * 8);
                        }
                        if (serial == sum) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        for (Message2 msg : ActivityLiveView_v3.currentDevice2.eventItems) {
                            // Only events whose code is Message2.version carry a CardRecord2
                            // payload, which the cast below relies on.
                            if (msg.code != Message2.version) {
                                continue;
                            }
                            byte[] dataB = ((CardRecord2) msg.payload).getDataB();
                            sum = 0;
                            for (int b = 0; b < 3; b++) {
                                sum += (dataB[b] & 0xFF) << (b * 8);
                            }
                            if (serial == sum) {
                                found = true;
                                break;
                            }
                        }
                    }
                }

                // A duplicate serial ends the flow: the dialog's OK closes the activity, and
                // qrCode stays empty.
                if (found) {
                    AlertDialog.Builder dialog1 = new AlertDialog.Builder(CreateAnyQrcode.this);
                    dialog1.setMessage(R.string.add_fsk_ret_addr_duplicated);
                    dialog1.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            CreateAnyQrcode.this.finish();
                            return;
                        }
                    });
                    dialog1.show();
                    return;
                }
                qrCode = bundle;
                String prefix = bundle.substring(7, 10);
                // The activity listens on currentDevice2 before sending so that the type 217 reply
                // reaches messageHandler.
                ActivityLiveView_v3.currentDevice2.addDataListener(CreateAnyQrcode.this);
                // Only characters 7-9 of the code are sent, as command type 216; the reply carries
                // the key text that names the device.
                byte[] ioCtrlData = NameEncoder.encodeName(prefix);
                int nRetSendIO = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(
                        216, ioCtrlData, ioCtrlData.length);
                if (nRetSendIO < 0) {
                    startActivity(new Intent(CreateAnyQrcode.this, IOS_Dialog.class));
                    detachFromDevice();
                    System.out.println("REQUEST_CODE_GETTEXT_BY_SCAN_QRCODE,nRetSendIO=" + nRetSendIO);
                }
            } else {
                // A wrong-length scan shows a dialog whose single button dismisses it and reopens
                // the scanner with the same request code.
                otherDialog = new Dialog(this, R.style.other_verify_diaog);
                otherDialog.setContentView(R.layout.other_dialog);
                sentButton = (Button) otherDialog.findViewById(R.id.btn_sent);
                sentButton.setText(this.getResources().getString(R.string.ok));
                openScopeView = (TextView) otherDialog.findViewById(R.id.other_open_scope);
                openScopeView.setVisibility(View.GONE);
                messageView = (TextView) otherDialog.findViewById(R.id.other_open_scope_msg);
                messageView.setText(getResources().getString(R.string.yc_err_qrcode_scan));
                sentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        otherDialog.dismiss();
                        qrCode = "";
                        startActivityForResult(new Intent(CreateAnyQrcode.this, CreateAnyQrcodePage.class), 1);
                    }
                });
                otherDialog.show();
            }
        }
    }

    private void showSaveDialog() {
        // When the partition row is shown, saving is allowed only once a box has been chosen.
        // No choice (-1) only shows a prompt.
        if (partitionLayout.getVisibility() == View.VISIBLE
                && selectedPartition == -1) {
            showSelectPartitionDialog();
        } else {
            showAddConfirmDialog();
        }
    }

    /**
     * Confirming here is the only path that calls sendAddRequest.
     */
    private void showAddConfirmDialog() {
        AlertDialog.Builder dialog1 = new AlertDialog.Builder(CreateAnyQrcode.this);
        dialog1.setTitle(R.string.txt_notice_trigger);
        dialog1.setMessage(R.string.txt_notice_add_confirm);
        dialog1.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                sendAddRequest();
            }
        });
        dialog1.show();
    }

    /**
     * The OK button only closes the prompt, so the user stays on the screen to pick a partition.
     */
    private void showSelectPartitionDialog() {
        AlertDialog.Builder dialog1 = new AlertDialog.Builder(CreateAnyQrcode.this);
        dialog1.setTitle(R.string.txt_notice_trigger);
        dialog1.setMessage(R.string.txt_select_partition_confirm);
        dialog1.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                return;
            }
        });
        dialog1.show();
    }

    /**
     * Back and close stop listening to the device before finishing; save needs a recognized scan,
     * and if there is none the dialog's OK also closes the screen.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_back:
                case R.id.btn_close:
                    detachFromDevice();
                    finish();
                    break;
                case R.id.btn_save:
                    if (!recognized) {
                        AlertDialog.Builder dialog1 = new AlertDialog.Builder(CreateAnyQrcode.this);
                        dialog1.setMessage(R.string.txt_qr_not_recognized_cannot_save);
                        dialog1.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                CreateAnyQrcode.this.finish();
                            }
                        });
                        dialog1.show();
                        return;
                    }
                    showSaveDialog();
                    break;
            }
        }

    };

    /**
     * Makes the five boxes act as a single choice and records which index was picked in
     * selectedPartition.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The setChecked calls below fire this listener again; the pressed check ignores those
        // calls so they do not loop or overwrite the selection.
        if (!buttonView.isPressed()) {
            return;
        }
        // Clearing all boxes and then re-checking the pressed one means tapping a checked box
        // keeps it checked, so once chosen a partition can be changed but not cleared.
        checkBox1.setChecked(false);
        checkBox2.setChecked(false);
        checkBox3.setChecked(false);
        checkBox4.setChecked(false);
        checkBox5.setChecked(false);
        switch (buttonView.getId()) {
            case R.id.chkbox1:
                checkBox1.setChecked(true);
                selectedPartition = 0;
                break;
            case R.id.chkbox2:
                checkBox2.setChecked(true);
                selectedPartition = 1;
                break;
            case R.id.chkbox3:
                checkBox3.setChecked(true);
                selectedPartition = 2;
                break;
            case R.id.chkbox4:
                checkBox4.setChecked(true);
                selectedPartition = 3;
                break;
            case R.id.chkbox5:
                checkBox5.setChecked(true);
                selectedPartition = 4;
                break;
        }
    }

    /**
     * Sets up the views and then registers for device data; without the registration, replies to
     * commands would not reach the handler.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fullscreen flag is set before super.onCreate and keep-screen-on after it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.setting_any_qrcode);
        initViews();
        attachToDevice();
    }

    /**
     * Unregisters from whichever device is selected now; if the index is negative, nothing is
     * removed.
     */
    @Override
    protected void onDestroy() {
        int selectedDeviceIndex = ActivityMain.selectedDevIndex;
        if (selectedDeviceIndex >= 0) {
            DeviceSession device = ActivityMain.devices.get(selectedDeviceIndex);
            device.removeDataListener(CreateAnyQrcode.this);
        }
        super.onDestroy();
    }

    /**
     * Only row 0, the scan row, does anything; other rows are ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case 0:
                // Removes the row left by a previous scan so that a new scan starts with only the
                // scan row.
                if (itemNames.size() > 1) {
                    itemNames.remove(1);
                    itemValues.remove(1);
                }
                if (ActivityMain.selectedDevIndex < 0) {
                    MessageUtils.showToast(CreateAnyQrcode.this, getResources()
                            .getString(R.string.yc_err_invalid_index));
                    return;
                }
                // Without camera permission it starts a permission request (unless one is already
                // running) and returns; the user must tap again once access is granted.
                if (PermissionChecker.hasPermission(wiflyhome.getAppContext(), Manifest.permission.CAMERA) == false) {
                    if (!permissionHelper.isLoading()) {
                        permissionHelper.load(Manifest.permission.CAMERA);
                    }
                    return;
                }

                Intent intent = new Intent(this, CreateAnyQrcodePage.class);
                this.startActivityForResult(intent, 1);
                break;
        }
    }

    /**
     * Runs device replies on the thread that built the activity, where the dialogs and views it
     * touches must be used. The what field holds the reply type and the bundle's "data" entry
     * holds the raw bytes.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            byte[] data = null;
            if (bundle != null) {
                data = bundle.getByteArray("data");
            }
            switch (msg.what) {
                // Identification reply to command 216; replies under 16 bytes are ignored, which
                // leaves Save disabled.
                case 217: {
                    if (data != null && data.length >= 16) {
                        CardKeyPair keys = new CardKeyPair(data);
                        String dataB = keys.getKeyBText();
                        pendingName = dataB;
                        // Maps the key text to a display name; an empty name means the code is not
                        // recognized.
                        String name = DevCodeMapper.get(dataB);
                        // Only the key "B019" shows the partition row, which makes a partition
                        // choice required before saving.
                        if (dataB.equalsIgnoreCase("B019")) {
                            partitionLayout.setVisibility(View.VISIBLE);
                        }
                        if (name != "") {
                            recognized = true;
                            // The default name is the mapped name plus one more than the number of
                            // existing entries with that address, for example a name "Door" with
                            // two matches gives "Door3".
                            devNameEdit.setText(name + (countDuplicateAddresses(dataB) + 1));
                            itemNames.add(name);
                            itemValues.add("");
                            ((AlarmQrcodeAdapter) itemList.getAdapter()).notifyDataSetChanged();
                        } else {
                            recognized = false;
                            AlertDialog.Builder dialog1 = new AlertDialog.Builder(CreateAnyQrcode.this);
                            dialog1.setMessage(R.string.txt_qr_not_recognized);
                            dialog1.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    CreateAnyQrcode.this.finish();
                                }
                            });
                            dialog1.show();
                        }
                    }
                }
                break;
                // Reply to the add-device record (command 132); on success with key "B019" the
                // partition command follows using the record id it returns. Any other value still
                // shows the dialog, with only the OK button, and OK always closes the screen.
                case 133: {
                    ExtendedRecord3 extra = new ExtendedRecord3(data, 0);
                    int ret = extra.getIntC();
                    AlertDialog.Builder dialog1 = new AlertDialog.Builder(CreateAnyQrcode.this);
                    if (ret == 0) {
                        dialog1.setMessage(R.string.Store_Success);
                        if (pendingName.equalsIgnoreCase("B019")) {
                            sendPartitionCommand(extra.getRecordId());
                        }
                    }
                    if (ret == -1) {
                        dialog1.setMessage(R.string.QRcode_add_sumerror);
                    }
                    if (ret == -2) {
                        dialog1.setMessage(R.string.QRcode_add_error);
                    }
                    dialog1.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            CreateAnyQrcode.this.finish();
                        }
                    });
                    dialog1.show();
                }
                break;
                case 101:
                    Intent ios_dialog = new Intent(CreateAnyQrcode.this, IOS_Dialog.class);
                    startActivity(ios_dialog);
                    detachFromDevice();
                    break;
                // Reply to the add-alarm record (command 212); replies under 5 bytes are dropped.
                case 213: {
                    if (data == null || data.length < 5) {
                        break;
                    }
                    // Bytes 0-3 are the result code and byte 4 is the zone id, which is only
                    // logged.
                    int ret = ByteConverter.readInt(data, 0);
                    byte zoneIdResp = data[4];
                    AlertDialog.Builder dialog1 = new AlertDialog.Builder(CreateAnyQrcode.this);
                    if (ret == 0) {
                        dialog1.setMessage(R.string.Store_Success);
                    } else if (ret == -1) {
                        dialog1.setMessage(R.string.add_fsk_ret_no_idle_error);
                    } else if (ret == -2) {
                        dialog1.setMessage(R.string.add_fsk_ret_sn_duplicated);
                    } else if (ret == -3 || ret == -4) {
                        dialog1.setMessage(R.string.add_fsk_ret_param_invalid);
                    } else {
                        // unknown result codes show no dialog
                        super.handleMessage(msg);
                        return;
                    }
                    dialog1.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            CreateAnyQrcode.this.finish();
                        }
                    });
                    dialog1.show();
                    System.out.println("IOCTRL_TYPE_ADD_ALARM_ZONE_RESP=" + ret + ",zoneIdResp=" + zoneIdResp);
                }
                break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Forwards device data into messageHandler, so the handling happens on its thread and not on
     * the thread that delivered the data. When data is null no bundle is attached, and each case
     * handles that as its own code allows.
     */
    @Override
    public void onDataReceived(int type, Object who, byte[] data) {
        Message msg = messageHandler.obtainMessage();
        msg.what = type;
        msg.obj = who;
        if (data != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            msg.setData(bundle);
        }
        messageHandler.sendMessage(msg);
    }

    /**
     * Creates the permission helper used by the scan row, connects the buttons and boxes to this
     * activity's listeners, and builds the list with the scan row as its only initial entry.
     */
    protected void initViews() {
        permissionHelper = new LoadingController(this);
        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(clickListener);
        closeButton = (Button) findViewById(R.id.btn_close);
        saveButton = (Button) findViewById(R.id.btn_save);
        closeButton.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);

        devNameEdit = (EditText) findViewById(R.id.dev_name);

        // Row 0 is the scan entry that onItemClick reacts to; its value column starts empty.
        itemNames = new ArrayList<String>();
        itemNames.add(getResources().getString(R.string.txt_qrcode_scan));
        itemList = (ListView) findViewById(R.id.alarm_add_item);
        itemValues = new ArrayList<String>();
        itemValues.add("");
        AlarmQrcodeAdapter itemAdapter = new AlarmQrcodeAdapter(this, itemNames, itemValues);
        itemList.setAdapter(itemAdapter);
        itemList.setOnItemClickListener(this);

        partitionLayout = (LinearLayout) findViewById(R.id.layout_select_partition);
        checkBox1 = (CheckBox) findViewById(R.id.chkbox1);
        checkBox2 = (CheckBox) findViewById(R.id.chkbox2);
        checkBox3 = (CheckBox) findViewById(R.id.chkbox3);
        checkBox4 = (CheckBox) findViewById(R.id.chkbox4);
        checkBox5 = (CheckBox) findViewById(R.id.chkbox5);
        checkBox1.setOnCheckedChangeListener(this);
        checkBox2.setOnCheckedChangeListener(this);
        checkBox3.setOnCheckedChangeListener(this);
        checkBox4.setOnCheckedChangeListener(this);
        checkBox5.setOnCheckedChangeListener(this);
    }

    /**
     * Registers this activity with the device at ActivityMain.selectedDevIndex; a negative index
     * shows a toast and registers nothing.
     */
    protected void attachToDevice() {
        int selectedDeviceIndex = ActivityMain.selectedDevIndex;
        if (selectedDeviceIndex < 0) {
            MessageUtils.showToast(CreateAnyQrcode.this, getResources()
                    .getString(R.string.yc_err_invalid_index));
            return;
        }
        DeviceSession device = ActivityMain.devices.get(selectedDeviceIndex);
        device.addDataListener(CreateAnyQrcode.this);
    }

    /**
     * Mirror of attachToDevice: unregisters from the device that is selected now, or only shows a
     * toast when none is.
     */
    protected void detachFromDevice() {
        int selectedDeviceIndex = ActivityMain.selectedDevIndex;
        if (selectedDeviceIndex < 0) {
            MessageUtils.showToast(CreateAnyQrcode.this, getResources()
                    .getString(R.string.yc_err_invalid_index));
            return;
        }
        DeviceSession device = ActivityMain.devices.get(selectedDeviceIndex);
        device.removeDataListener(CreateAnyQrcode.this);
    }
}
