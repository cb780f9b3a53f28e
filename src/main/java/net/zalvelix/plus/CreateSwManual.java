/*
 * Runs a screen that adds a wireless unit to the session held in
 * ActivityLiveView_v3.currentDevice2. The user starts a search, picks a discovered unit from the
 * list, edits its name, password and room, and confirms to send an add request. Session events
 * arrive through onDataReceived and are reposted to handler, which fills the devices list that
 * FskItemAdapter draws and shows the add result. The adapter's getView also writes each entry's
 * display name and tail flag, and the item click listener later reads them to keep that name or
 * suggest a numbered default. The static helpers findDeviceName and getDeviceTypeName resolve
 * labels from the session's channel lists and the cached deviceNames array.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import protocol.BinaryRecord;
import protocol.CardRecord2;
import protocol.LabelRecord;
import protocol.NamedHeader;

/**
 * Implements DataCallback so the session can push events to this screen. It is registered only by
 * registerListener in onCreate. It is detached on back or close, on a failed send, on message type
 * 101 and in onDestroy.
 */
public class CreateSwManual extends Activity implements DataCallback {
    /**
     * Set to the newest instance in onCreate; nothing in this class clears it.
     */
    public static CreateSwManual instance;
    /**
     * Loaded lazily from R.array.ENUM_SMART_DEVICE_LIST by onCreate or getDeviceTypeName,
     * whichever runs first, and shared by every instance. getDeviceTypeName reads it by fixed
     * index up to 43, so the array needs at least 44 entries.
     */
    public static String[] deviceNames;
    private FskItemAdapter adapter;
    private Button closeButton = null;
    private Button saveButton = null;
    private EditText nameEdit = null;
    private EditText passwordEdit = null;
    private LinearLayout alarmItemLayout = null;
    private LinearLayout radioTypeLayout = null;
    private TextView backView = null;
    private TextView addressText = null;
    private TextView searchText = null;
    private TextView roomText = null;
    private TextView searchAllText = null;
    private TextView roomSetText = null;
    private RadioGroup typeGroup = null;
    private RadioButton lightRadio = null;
    private RadioButton switchRadio = null;
    private TextView searchCurtainText = null;
    private boolean ready = true;
    /**
     * Type code written into the add record. It starts at 6, the hidden radio group sets it to 6
     * or 7, and each list click overwrites it with the chosen entry's kind.
     */
    private byte deviceType = 6;
    private int tempCount = 0;
    /**
     * Room index sent with the add request. 0 stands for the default room shown as
     * fsk_room_default; onActivityResult replaces it with the value ActivityRoom returns.
     */
    private int roomId = 0;
    private ListView listView = null;
    /**
     * Discovered units. Handler case 241 fills this list, FskItemAdapter and the click listener
     * read it, and it is cleared in onCreate and before every search.
     */
    private List<NamedHeader> devices = Collections.synchronizedList(new ArrayList<>());
    /**
     * Entry last tapped in the list. It stays null until the first tap, and the save button stops
     * at its first check while it is null.
     */
    private NamedHeader selectedDevice = null;


    /**
     * Maps the two radio buttons to type codes 6 and 7. Any other checked id, including -1 when
     * the group is cleared, returns without changing deviceType.
     */
    private class SwTypeCheckListener implements RadioGroup.OnCheckedChangeListener {
        private SwTypeCheckListener() {
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            String msg = null;
            if (lightRadio.getId() == checkedId) {
                deviceType = 6;
                msg = "OnCheckedChangeListener ESD_LAMP";
            } else if (switchRadio.getId() == checkedId) {
                deviceType = 7;
                msg = "OnCheckedChangeListener ESD_SWITCH";
            } else
                return;
            Log.i("CreateSwManual", msg);
        }
    }

    /**
     * Handles a tap on a discovered entry: stores it, copies its kind into deviceType, fills the
     * name field, highlights the row and shows the unit's address.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            System.out.println("listViewOnItemClickListener");
            // Ignores a position that is no longer in devices, as happens when a new search has
            // just cleared the list.
            if (devices.size() == 0 || devices.size() <= position) {
                return;
            }
            selectedDevice = devices.get(position);
            if (selectedDevice == null) {
                return;
            }
            deviceType = selectedDevice.kind;
            // The mode byte is read unsigned here, so (byte) 0x65 gives 101, which falls inside
            // the 100 to 111 band tested for type 7 below.
            int subMode = (selectedDevice.mode) & 0xFF;
            // getView sets tail to 1 only when findDeviceName found a label for the entry. A unit
            // that already has a name keeps it; any other unit gets a suggested default name.
            if (selectedDevice.tail == 0x01) {
                nameEdit.setText(selectedDevice.getName());
            } else {
                // Suggest a default name: type label plus the next free number of that kind
                switch (deviceType) {
                    case 4:
                        // Type 4 gets a default name only when mode is 1; it counts
                        // snapshotChannels.
                        if (ActivityLiveView_v3.currentDevice2 != null && selectedDevice.mode == 1) {
                            nameEdit.setText(getString(R.string.txt_switch_fan) + (ActivityLiveView_v3.currentDevice2.snapshotChannels.size() + 1));
                        }
                        break;
                    case 6:
                        if (ActivityLiveView_v3.currentDevice2 != null) {
                            nameEdit.setText(getString(R.string.txt_switch_light) + (ActivityLiveView_v3.currentDevice2.liveSubChannels.size() + 1));
                        }
                        break;
                    case 7:
                        if (ActivityLiveView_v3.currentDevice2 != null) {
                            // Within type 7, modes 100 to 111 count liveChannels under the switch
                            // label; any other mode counts liveSubChannels under the outlet label.
                            if (subMode >= 100
                                    && subMode <= 111) {
                                nameEdit.setText(getString(R.string.txt_switch_switch) + (ActivityLiveView_v3.currentDevice2.liveChannels.size() + 1));
                            } else {
                                nameEdit.setText(getString(R.string.txt_switch_outlet) + (ActivityLiveView_v3.currentDevice2.liveSubChannels.size() + 1));
                            }
                        }
                        break;
                    case 8:
                        if (ActivityLiveView_v3.currentDevice2 != null) {
                            nameEdit.setText(getString(R.string.txt_switch_curtain) + (ActivityLiveView_v3.currentDevice2.pendingChannels.size() + 1));
                        }
                        break;
                    case 11:
                        if (ActivityLiveView_v3.currentDevice2 != null) {
                            // Type 11 picks the label and the list to count by mode. Mode 0 counts
                            // alarmChannels, mode 3 counts motionChannels, and every other mode
                            // counts closedChannels with the roll gate label.
                            if (selectedDevice.mode == 0) {
                                nameEdit.setText(getString(R.string.txt_switch_lock_name)
                                        + (ActivityLiveView_v3.currentDevice2.alarmChannels.size() + 1));
                            } else if (selectedDevice.mode == 3) {
                                nameEdit.setText(getString(R.string.txt_switch_window) + (ActivityLiveView_v3.currentDevice2.motionChannels.size() + 1));
                            } else {
                                nameEdit.setText(getString(R.string.txt_switch_roll_gate) + (ActivityLiveView_v3.currentDevice2.closedChannels.size() + 1));
                            }
                        }
                        break;
                    case 12:
                        if (ActivityLiveView_v3.currentDevice2 != null) {
                            // Both valve labels count recordChannels; mode 8 changes only the
                            // label text.
                            if (selectedDevice.mode == 8) {
                                nameEdit.setText(getString(R.string.txt_switch_valve_water_pro)
                                        + (ActivityLiveView_v3.currentDevice2.recordChannels.size() + 1));
                            } else {
                                nameEdit.setText(getString(R.string.txt_switch_valve) + (ActivityLiveView_v3.currentDevice2.recordChannels.size() + 1));
                            }
                        }
                        break;
                    case 16:
                        if (ActivityLiveView_v3.currentDevice2 != null) {
                            nameEdit.setText(getString(R.string.txt_switch_adjlight_name) + (ActivityLiveView_v3.currentDevice2.mainChannels.size() + 1));
                        }
                        break;
                    case 19:
                        if (ActivityLiveView_v3.currentDevice2 != null) {
                            nameEdit.setText(getString(R.string.txt_switch_feed) + (ActivityLiveView_v3.currentDevice2.playbackChannels.size() + 1));
                        }
                        break;
                    case 20:
                        if (ActivityLiveView_v3.currentDevice2 != null) {
                            nameEdit.setText(getString(R.string.txt_switch_clr_adjlight_name) + (ActivityLiveView_v3.currentDevice2.subChannels.size() + 1));
                        }
                        break;
                    case 21:
                        if (ActivityLiveView_v3.currentDevice2 != null) {
                            nameEdit.setText(getString(R.string.txt_switch_switch_multi) + (ActivityLiveView_v3.currentDevice2.liveSubChannels.size() + 1));
                        }
                        break;
                    case 22:
                        if (ActivityLiveView_v3.currentDevice2 != null) {
                            nameEdit.setText(getString(R.string.txt_switch_adjlight_multi_name)
                                    + (ActivityLiveView_v3.currentDevice2.mainChannels.size() + 1));
                        }
                        break;
                    case 23:
                        if (ActivityLiveView_v3.currentDevice2 != null) {
                            nameEdit.setText(getString(R.string.txt_switch_ac_controller) + (ActivityLiveView_v3.currentDevice2.queuedChannels.size() + 1));
                        }
                        break;
                    case 27:
                        if (ActivityLiveView_v3.currentDevice2 != null) {
                            // For type 27 only modes 0 and 1 set a name. Both count
                            // closedChannels, the list that types 11 and 30 also count.
                            if (selectedDevice.mode == 0) {
                                nameEdit.setText(getString(R.string.txt_switch_roll_gate) + (ActivityLiveView_v3.currentDevice2.closedChannels.size() + 1));
                            } else if (selectedDevice.mode == 1) {
                                nameEdit.setText(getString(R.string.txt_switch_garage_gate) + (ActivityLiveView_v3.currentDevice2.closedChannels.size() + 1));
                            }
                        }
                        break;
                    case 28:
                        if (ActivityLiveView_v3.currentDevice2 != null) {
                            nameEdit.setText(getString(R.string.txt_switch_auto_bed) + (ActivityLiveView_v3.currentDevice2.listenChannels.size() + 1));
                        }
                        break;
                    case 30:
                        if (ActivityLiveView_v3.currentDevice2 != null) {
                            nameEdit.setText(getString(R.string.txt_switch_shrink_door) + (ActivityLiveView_v3.currentDevice2.closedChannels.size() + 1));
                        }
                        break;
                    case 35:
                        if (ActivityLiveView_v3.currentDevice2 != null) {
                            nameEdit.setText(getString(R.string.txt_switch_voice_reg) + (ActivityLiveView_v3.currentDevice2.pollChannels.size() + 1));
                        }
                        break;
                    case 41:
                        if (ActivityLiveView_v3.currentDevice2 != null) {
                            nameEdit.setText(getString(R.string.txt_switch_voice_host) + (ActivityLiveView_v3.currentDevice2.pushChannels.size() + 1));
                        }
                        break;
                }
            }

            // Stores the index so getView shades that row, then redraws the rows.
            adapter.setSelectedPosition(position);
            adapter.notifyDataSetChanged();

            // The address is shown as three unpadded lowercase hex bytes: reserved bytes 0x12,
            // 0x3A, 0x05 give 0x12-0x3a-0x5. Only the first three reserved bytes are used, the
            // same bytes the duplicate checks compare.
            String addr = "0x" + Integer.toHexString(selectedDevice.reserved[0] & 0xff)
                    + "-0x" + Integer.toHexString(selectedDevice.reserved[1] & 0xff)
                    + "-0x" + Integer.toHexString(selectedDevice.reserved[2] & 0xff);
            addressText.setText(addr);
        }
    };

    /**
     * Dispatches every button wired in initViews. Each action first vibrates for 150 ms through
     * ActivityLiveView_v3.vibrator.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_back:
                case R.id.yc_btn_close:
                    ActivityLiveView_v3.vibrator.vibrate(150);
                    // Detaching before finish means handler gets no more session messages for this
                    // screen.
                    unregisterListener();
                    finish();
                    break;
                case R.id.tv_lv_search: {
                    ActivityLiveView_v3.vibrator.vibrate(150);
                    // Builds an 8-byte zeroed payload whose leading bytes hold the integer from
                    // ByteConverter.intToBytes. The three search buttons differ only in that
                    // integer: 0 here, 1 for search all, 2 for the curtain search. All three send
                    // command 240.
                    byte[] cmd = new byte[8];
                    byte[] data;
                    Arrays.fill(cmd, (byte) 0);
                    data = ByteConverter.intToBytes(0);
                    System.arraycopy(data, 0, cmd, 0, data.length);
                    // Clears the old results before sending so handler case 241 fills the list
                    // afresh. The adapter is notified at once, so the old rows disappear even if
                    // no unit answers.
                    devices.clear();
                    adapter.notifyDataSetChanged();

                    if (ActivityLiveView_v3.currentDevice2 != null) {
                        // A negative return from sendIoCtrlRaw opens IOS_Dialog and detaches this
                        // screen from the session. With no session, nothing is sent and the list
                        // stays empty.
                        int res = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(240, cmd, cmd.length);
                        if (res < 0) {
                            startActivity(new Intent(CreateSwManual.this, IOS_Dialog.class));
                            unregisterListener();
                        }
                    }
                }
                break;
                // Same as the plain search with 1 in the payload. initViews makes this view
                // invisible, so taps reach it only if its visibility changes.
                case R.id.tv_lv_search_all: {
                    ActivityLiveView_v3.vibrator.vibrate(150);
                    byte[] cmd = new byte[8];
                    byte[] data;
                    Arrays.fill(cmd, (byte) 0);
                    data = ByteConverter.intToBytes(1);
                    System.arraycopy(data, 0, cmd, 0, data.length);
                    devices.clear();
                    adapter.notifyDataSetChanged();

                    if (ActivityLiveView_v3.currentDevice2 != null) {
                        int res = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(240, cmd, cmd.length);
                        if (res < 0) {
                            startActivity(new Intent(CreateSwManual.this, IOS_Dialog.class));
                            unregisterListener();
                        }
                    }
                }
                break;
                // Same as the plain search with 2 in the payload.
                case R.id.tv_lv_search_ws_curtain: {
                    ActivityLiveView_v3.vibrator.vibrate(150);
                    byte[] cmd = new byte[8];
                    byte[] data;
                    Arrays.fill(cmd, (byte) 0);
                    data = ByteConverter.intToBytes(2);
                    System.arraycopy(data, 0, cmd, 0, data.length);
                    devices.clear();
                    adapter.notifyDataSetChanged();

                    if (ActivityLiveView_v3.currentDevice2 != null) {
                        int res = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(240, cmd, cmd.length);
                        if (res < 0) {
                            startActivity(new Intent(CreateSwManual.this, IOS_Dialog.class));
                            unregisterListener();
                        }
                    }
                }
                break;
                case R.id.tv_room_set: {
                    ActivityLiveView_v3.vibrator.vibrate(150);
                    Intent intent = new Intent(CreateSwManual.this, ActivityRoom.class);
                    intent.putExtra("room_id", roomId);
                    // Request code 11 is the one onActivityResult checks to take the chosen room.
                    startActivityForResult(intent, 11);
                }
                break;
                case R.id.yc_btn_save: { // 添加设备 保存
                    ActivityLiveView_v3.vibrator.vibrate(150);
                    BinaryRecord record = new BinaryRecord();
                    // Validation runs in a fixed order: an entry is selected, the name is not
                    // empty, and the password has 4 to 6 characters. Each failure shows a dialog
                    // whose OK button does nothing, leaving the form as it was.
                    if (selectedDevice == null) {
                        AlertDialog.Builder dlg = new AlertDialog.Builder(CreateSwManual.this);
                        dlg.setMessage(R.string.dev_not_selected);
                        dlg.setNeutralButton(getText(R.string.btn_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        dlg.show();
                    } else {
                        String pwd = passwordEdit.getText().toString().trim();
                        String devStr = nameEdit.getText().toString();
                        if (devStr.length() == 0) {
                            AlertDialog.Builder dlg = new AlertDialog.Builder(CreateSwManual.this);
                            dlg.setMessage(R.string.dev_name_empty);
                            dlg.setNeutralButton(getText(R.string.btn_ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                            dlg.show();
                        } else {
                            // Length is measured on the untrimmed text, so spaces count. For
                            // example, 1234 passes while 123 and 1234567 are refused.
                            if (passwordEdit.getText().toString().length() < 4
                                    || passwordEdit.getText().toString().length() > 6) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(CreateSwManual.this);
                                builder.setTitle(getText(R.string.fsk_pass_error_title));
                                builder.setMessage(getText(R.string.fsk_pass_length_not_qualified));
                                builder.setNeutralButton(getText(R.string.btn_ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                builder.show();
                            } else {
                                boolean existAddr = false;
                                // Looks for an already stored unit with the same address. It
                                // checks ActivityMain.pendingMessages entries whose mode is 0 or 1
                                // and compares the first three bytes of getDataB with the selected
                                // entry's reserved bytes.
                                if (ActivityMain.pendingMessages.size() > 0) {
                                    for (CardRecord2 cardRecord : ActivityMain.pendingMessages) {
                                        if (cardRecord.getMode() == 0 || cardRecord.getMode() == 1) {
                                            byte[] addr = cardRecord.getDataB();
                                            if (addr[0] == selectedDevice.reserved[0]
                                                    && addr[1] == selectedDevice.reserved[1]
                                                    && addr[2] == selectedDevice.reserved[2]) {
                                                existAddr = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                                // The duplicate dialog finishes the activity when dismissed. The
                                // confirm dialog below is then not shown.
                                if (existAddr) {
                                    AlertDialog.Builder dlg = new AlertDialog.Builder(CreateSwManual.this);
                                    dlg.setMessage(R.string.add_fsk_ret_addr_duplicated);
                                    dlg.setNeutralButton(getText(R.string.btn_ok),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            });
                                    dlg.show();
                                    return;
                                }
                                // The confirm dialog's negative button carries the OK label and
                                // performs the send. The positive button carries the Cancel label
                                // and only closes the dialog.
                                AlertDialog.Builder builder = new AlertDialog.Builder(CreateSwManual.this);
                                builder.setTitle(getText(R.string.fsk_create_device_title));
                                builder.setMessage(getText(R.string.fsk_create_device));
                                builder.setNegativeButton(getText(R.string.btn_ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Built when OK is pressed, from the current field
                                                // text, selectedDevice, roomId and deviceType. The
                                                // secondary code takes the unit's reserved bytes, so
                                                // the request targets the chosen address.
                                                BinaryRecord record = new BinaryRecord();
                                                record.setLabel(nameEdit.getText().toString());
                                                record.setKeyA(passwordEdit.getText().toString());
                                                record.setCardFlag((byte) 1);
                                                record.setCheckA(selectedDevice.mode);
                                                record.setCardStatus((byte) 2);
                                                record.setIssueDate(roomId);
                                                record.setCardType(deviceType);

                                                record.setSecondaryCode(selectedDevice.reserved);
                                                byte[] code = record.getSecondaryCode();
                                                Log.i("CreateSwManual", "create device password " + record.getKeyAString() + " addr " + code[0] + " " + code[1] + " " + code[2]);
                                                // Serialized with toBytes and sent as command 243;
                                                // handler case 244 reports the outcome.
                                                byte[] data = record.toBytes();
                                                if (ActivityLiveView_v3.currentDevice2 != null) {
                                                    int res = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(243, data, data.length);
                                                    if (res < 0) {
                                                        startActivity(new Intent(CreateSwManual.this, IOS_Dialog.class));
                                                        unregisterListener();
                                                    }
                                                }
                                            }
                                        });
                                builder.setPositiveButton(R.string.btn_cancel,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                return;
                                            }
                                        });
                                builder.create().show();
                            }
                        }
                    }
                }
                break;
                default:
                    break;
            }
        }
    };

    private View.OnClickListener roomClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(CreateSwManual.this, ActivityRoom.class);
            intent.putExtra("room_id", roomId);
            startActivityForResult(intent, 11);
        }
    };

    /**
     * Finds and wires every view of setting_sw_manual. It must run after setContentView and before
     * anything touches adapter or the edit fields.
     */
    protected void initViews() {
        backView = (TextView) findViewById(R.id.btn_back);
        backView.setOnClickListener(clickListener);
        backView.setTypeface(ActivityMain.typeface);

        closeButton = (Button) findViewById(R.id.yc_btn_close);
        saveButton = (Button) findViewById(R.id.yc_btn_save);
        closeButton.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);

        nameEdit = (EditText) findViewById(R.id.fsk_dev_name);
        passwordEdit = (EditText) findViewById(R.id.fsk_dev_password);
        addressText = (TextView) findViewById(R.id.fsk_dev_address);
        alarmItemLayout = (LinearLayout) this.findViewById(R.id.linearLayout_alarm_add_item);

        roomText = (TextView) findViewById(R.id.fsk_dev_room);
        // roomText is null-checked here and in onActivityResult, so the layout may leave out
        // fsk_dev_room.
        if (roomText != null) {
            roomText.setText(getString(R.string.fsk_room_default));
        }

        searchText = (TextView) findViewById(R.id.tv_lv_search);
        searchText.setOnClickListener(clickListener);
        searchText.setTypeface(ActivityMain.typeface);

        searchAllText = (TextView) findViewById(R.id.tv_lv_search_all);
        searchAllText.setOnClickListener(clickListener);
        searchAllText.setTypeface(ActivityMain.typeface);

        searchCurtainText = (TextView) findViewById(R.id.tv_lv_search_ws_curtain);
        searchCurtainText.setOnClickListener(clickListener);
        searchCurtainText.setTypeface(ActivityMain.typeface);

        // INVISIBLE keeps the search-all button's space in the layout, but the button takes no
        // taps.
        searchAllText.setVisibility(View.INVISIBLE);

        roomSetText = (TextView) findViewById(R.id.tv_room_set);
        roomSetText.setOnClickListener(clickListener);
        roomSetText.setTypeface(ActivityMain.typeface);

        adapter = new FskItemAdapter(CreateSwManual.this);
        listView = (ListView) findViewById(R.id.switch_item);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);

        radioTypeLayout = (LinearLayout) this.findViewById(R.id.ll_radio_sw_type);
        // The type radio row is removed from the layout, so deviceType normally comes from the
        // tapped entry, not from SwTypeCheckListener.
        radioTypeLayout.setVisibility(View.GONE);

        typeGroup = (RadioGroup) this.findViewById(R.id.radio_sw_type);
        lightRadio = (RadioButton) this.findViewById(R.id.rst_light);
        switchRadio = (RadioButton) this.findViewById(R.id.rst_switch);
        typeGroup.setOnCheckedChangeListener(new SwTypeCheckListener());

        // Prefills the password field with the fsk_default_pass string.
        passwordEdit.setText(getString(R.string.fsk_default_pass));

        // Gives focus to the tip text view, so neither edit field is focused when the screen
        // opens.
        TextView input = (TextView) findViewById(R.id.tv_new_input_tip);
        input.setFocusable(true);
        input.setFocusableInTouchMode(true);
        input.requestFocus();
        input.requestFocusFromTouch();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("CreateSwManual", "** onActivityResult **, requestCode " + requestCode + " resultCode " + resultCode);
        // Only request code 11 with RESULT_OK updates the room. A missing current_room_id extra
        // gives -1, which is not 0, so it goes through the label lookup.
        if (requestCode == 11 && resultCode == RESULT_OK) {
            roomId = data.getIntExtra("current_room_id", -1);

            if (roomId == 0) {
                if (roomText != null) {
                    roomText.setText(getString(R.string.fsk_room_default));
                }
            } else {
                // Looks up the room label in the session's taskList by index. If nothing matches
                // or there is no session, roomText keeps its old text while roomId already holds
                // the new value.
                if (ActivityLiveView_v3.currentDevice2 != null) {
                    DeviceSession dev = ActivityLiveView_v3.currentDevice2;
                    for (LabelRecord lr : dev.taskList) {
                        if (lr.getIndex() == roomId) {
                            if (roomText != null) {
                                roomText.setText(lr.getLabel());
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes the window fullscreen and keeps the screen on while this activity is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.setting_sw_manual);
        // Publishes this instance, resets the selection and the list, and builds the views.
        // registerListener comes last, so the adapter and views exist before any session event is
        // handled.
        instance = this;
        selectedDevice = null;
        devices.clear();

        initViews();

        if (deviceNames == null) {
            deviceNames = getResources().getStringArray(R.array.ENUM_SMART_DEVICE_LIST);
        }

        registerListener();
    }

    @Override
    protected void onDestroy() {
        // Detaches from the session again, covering exits that did not go through the back or
        // close buttons.
        if (ActivityLiveView_v3.currentDevice2 != null) {
            ActivityLiveView_v3.currentDevice2.removeDataListener(this);
        }
        super.onDestroy();
    }

    /**
     * Created in a field initializer, so it binds to the thread that builds the activity, the main
     * thread. All list and dialog work below runs there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The payload travels in the message bundle under the data key. When onDataReceived
            // got no bytes, data stays null.
            Bundle b = msg.getData();
            byte[] data = null;
            if (b != null) {
                data = b.getByteArray("data");
            }

            switch (msg.what) {
                case 241: { // IOCTRL_TYPE_FSK_DISCOVER_RESP
                    // Parses the payload from offset 0 into a NamedHeader.
                    NamedHeader rec = new NamedHeader(data, 0);

                    // A unit is listed only once per search. An entry whose first three reserved
                    // bytes match a listed one is logged and dropped.
                    boolean exist = false;
                    Iterator<NamedHeader> it = devices.iterator();
                    while (it.hasNext()) {
                        NamedHeader temp = it.next();
                        if (temp.reserved[0] == rec.reserved[0]
                                && temp.reserved[1] == rec.reserved[1]
                                && temp.reserved[2] == rec.reserved[2]) {
                            exist = true;
                            break;
                        }
                    }
                    Log.i("CreateSwManual", "IOCTRL_TYPE_FSK_DISCOVER_RESP 0x" + (rec.reserved[0] & 0xFF)
                            + " 0x" + (rec.reserved[1] & 0xFF) + " 0x" + (rec.reserved[2] & 0xFF)
                            + " ver: " + rec.flagA + "." + rec.flagB);
                    if (!exist) {
                        // Kind is read unsigned. Type 18 and every type from 0x5A (90) upward stay
                        // out of the list; for example, a kind byte of (byte) 0xB4 reads as 180
                        // and is dropped.
                        int type = rec.kind & 0xFF;
                        if (type != 18 && type < 0x5A) {
                            devices.add(rec);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                case 244: { // result of the add-device request
                    BinaryRecord record = new BinaryRecord(data, 0);
                    // getTotalB holds the status code. 0 and -1 to -5 each pick their own message;
                    // any other value shows the dialog with only its OK button. Pressing OK
                    // finishes the activity.
                    int ret = record.getTotalB();
                    AlertDialog.Builder dlg = new AlertDialog.Builder(CreateSwManual.this);
                    if (ret == 0) {
                        dlg.setMessage(R.string.Store_Success);
                    } else if (ret == -1) {
                        dlg.setMessage(R.string.add_fsk_ret_wait);
                    } else if (ret == -2) {
                        dlg.setMessage(R.string.add_fsk_ret_exist);
                    } else if (ret == -3) {
                        dlg.setMessage(R.string.add_fsk_ret_password);
                    } else if (ret == -4) {
                        dlg.setMessage(R.string.add_fsk_ret_communication);
                    } else if (ret == -5) {
                        dlg.setMessage(R.string.add_fsk_ret_internal);
                    }
                    dlg.setNeutralButton(getText(R.string.btn_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                    dlg.show();
                }
                break;
                // Message type 101 opens IOS_Dialog and detaches from the session, the same steps
                // as a failed send.
                case 101: {
                    startActivity(new Intent(CreateSwManual.this, IOS_Dialog.class));
                    unregisterListener();
                }
                break;
            }

            super.handleMessage(msg);
        }
    };

    @Override
    public void onDataReceived(int type, Object source, byte[] data) {
        Message m = handler.obtainMessage();
        m.what = type;
        m.obj = source;
        if (data != null) {
            Bundle b = new Bundle();
            b.putByteArray("data", data);
            m.setData(b);
        }

        handler.sendMessage(m);
    }

    protected void registerListener() {
        // With no current session, nothing is registered and no session events will arrive.
        if (ActivityLiveView_v3.currentDevice2 != null) {
            ActivityLiveView_v3.currentDevice2.addDataListener(this);
        }
    }

    protected void unregisterListener() {
        if (ActivityLiveView_v3.currentDevice2 != null) {
            ActivityLiveView_v3.currentDevice2.removeDataListener(this);
        }
    }

    /**
     * Draws devices. Besides display, getView writes each entry's name and tail flag, and the item
     * click listener relies on both.
     */
    public class FskItemAdapter extends BaseAdapter {
        /**
         * -1 means no row is highlighted.
         */
        private int selectedPosition = -1;
        private LayoutInflater inflater = null;

        public FskItemAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }


        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NamedHeader data = (NamedHeader) getItem(position);
            ItemViewHolder holder = null;
            // Inflates fsk_item only when there is no recycled row; otherwise it reuses the row's
            // ItemViewHolder tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.fsk_item, null);
                holder = new ItemViewHolder();
                holder.addressView = (TextView) convertView.findViewById(R.id.item_addr);
                holder.typeView = (TextView) convertView.findViewById(R.id.item_type);
                holder.contentView = (TextView) convertView.findViewById(R.id.item_content);
                holder.versionView = (TextView) convertView.findViewById(R.id.item_version);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }

            String addr = "0x" + Integer.toHexString(data.reserved[0] & 0xff)
                    + "-0x" + Integer.toHexString(data.reserved[1] & 0xff)
                    + "-0x" + Integer.toHexString(data.reserved[2] & 0xff);
            holder.addressView.setText(addr);
            // The type column comes from getDeviceTypeName, with the kind read unsigned and the
            // raw mode byte.
            holder.typeView.setText(getDeviceTypeName(CreateSwManual.this, ((int) data.kind) & 0xff, data.mode));

            // timestamp serves as the serial passed to findDeviceName. flagC picks the case: 0
            // shows idle, 1 and 3 try a lookup when the serial is nonzero, and any other value
            // shows fsk_dev_not_set. A found label sets tail to 1 and becomes the name; otherwise
            // tail is 0 and the name is fsk_dev_not_set.
            int ref = data.timestamp;
            switch (data.flagC) {
                case 0:
                    data.setName(getString(R.string.fsk_dev_not_set));
                    data.tail = 0;
                    holder.contentView.setText(R.string.fsk_dev_idle);
                    break;
                case 1:
                    if (ref == 0) {
                        data.setName(getString(R.string.fsk_dev_not_set));
                        data.tail = 0;
                        holder.contentView.setText(R.string.fsk_dev_idle);
                    } else {
                        String name = findDeviceName(CreateSwManual.this, ref, (int) data.kind & 0xff);
                        if (name == null) {
                            data.setName(getString(R.string.fsk_dev_not_set));
                            data.tail = 0;
                            holder.contentView.setText(R.string.fsk_dev_idle);
                        } else {
                            data.setName(name);
                            data.tail = 1;
                            holder.contentView.setText(name);
                        }
                    }
                    break;
                // For flagC 3, a unit without a found name shows an empty content line instead of
                // the idle text.
                case 3:
                    if (ref != 0) {
                        String name = findDeviceName(CreateSwManual.this, ref, (int) data.kind & 0xff);
                        if (name != null) {
                            data.setName(name);
                            data.tail = 1;
                            holder.contentView.setText(name);
                        } else {
                            data.setName(getString(R.string.fsk_dev_not_set));
                            data.tail = 0;
                            holder.contentView.setText("");
                        }
                    } else {
                        data.setName(getString(R.string.fsk_dev_not_set));
                        data.tail = 0;
                        holder.contentView.setText("");
                    }
                    break;
                default:
                    data.setName(getString(R.string.fsk_dev_not_set));
                    data.tail = 0;
                    holder.contentView.setText(R.string.fsk_dev_not_set);
                    break;
            }

            // Version text, e.g. 1.2|1|0 for flagA 1, flagB 2, flagC 1, flagD 0. It is left empty
            // when flagC is 3.
            String ver = "";
            if (data.flagC != 3) {
                ver = ((int) data.flagA) + "." + ((int) data.flagB) + "|" + ((int) data.flagC) + "|" + ((int) data.flagD);
            }
            holder.versionView.setText(ver);

            // Shades the selected row light grey. Other rows are reset to transparent, which
            // clears the shade from recycled views.
            if (position == selectedPosition) {
                convertView.setBackgroundColor(Color.rgb(224, 224, 224));
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }

            return convertView;
        }

        private final class ItemViewHolder {
            public TextView addressView;
            public TextView typeView;
            public TextView contentView;
            public TextView versionView;
        }

        @Override
        public boolean isEnabled(int position) {
            if (devices.size() == 0) {
                return false;
            }
            return super.isEnabled(position);
        }
    }

    /**
     * Returns the label of the first channel record whose serial equals the given value. It scans
     * the session lists in a fixed order, from mainChannels through pollChannels, and returns null
     * when there is no session or no match.
     */
    public static final String findDeviceName(Context context, int serial, int type) {
        String name = null;
        if (ActivityLiveView_v3.currentDevice2 != null) {
            DeviceSession dev = ActivityLiveView_v3.currentDevice2;
            for (CardRecord2 light : dev.mainChannels) {
                if (serial == light.getSerial()) {
                    name = light.getLabel();
                    return name;
                }
            }

            for (CardRecord2 light : dev.subChannels) {
                if (serial == light.getSerial()) {
                    name = light.getLabel();
                    return name;
                }
            }

            for (CardRecord2 light : dev.liveChannels) {
                if (serial == light.getSerial()) {
                    name = light.getLabel();
                    return name;
                }
            }

            for (CardRecord2 light : dev.liveSubChannels) {
                if (serial == light.getSerial()) {
                    name = light.getLabel();
                    return name;
                }
            }

            for (CardRecord2 light : dev.pendingChannels) {
                if (serial == light.getSerial()) {
                    name = light.getLabel();
                    return name;
                }
            }

            for (CardRecord2 light : dev.closedChannels) {
                if (serial == light.getSerial()) {
                    name = light.getLabel();
                    return name;
                }
            }

            for (CardRecord2 light : dev.listenChannels) {
                if (serial == light.getSerial()) {
                    name = light.getLabel();
                    return name;
                }
            }
        } else {
            // With no session, returns null before the later loops read currentDevice2.
            return name;
        }

        // These loops read currentDevice2 directly; the branch above has already returned when it
        // was null.
        for (CardRecord2 light : ActivityLiveView_v3.currentDevice2.alarmChannels) {
            if (serial == light.getSerial()) {
                name = light.getLabel();
                return name;
            }
        }

        for (CardRecord2 light : ActivityLiveView_v3.currentDevice2.motionChannels) {
            if (serial == light.getSerial()) {
                name = light.getLabel();
                return name;
            }
        }

        for (CardRecord2 light : ActivityLiveView_v3.currentDevice2.recordChannels) {
            if (serial == light.getSerial()) {
                name = light.getLabel();
                return name;
            }
        }

        for (CardRecord2 light : ActivityLiveView_v3.currentDevice2.snapshotChannels) {
            if (serial == light.getSerial()) {
                name = light.getLabel();
                return name;
            }
        }

        for (CardRecord2 light : ActivityLiveView_v3.currentDevice2.playbackChannels) {
            if (serial == light.getSerial()) {
                name = light.getLabel();
                return name;
            }
        }

        for (CardRecord2 light : ActivityLiveView_v3.currentDevice2.downloadChannels) {
            if (serial == light.getSerial()) {
                name = light.getLabel();
                return name;
            }
        }

        for (CardRecord2 light : ActivityLiveView_v3.currentDevice2.queuedChannels) {
            if (serial == light.getSerial()) {
                name = light.getLabel();
                return name;
            }
        }

        for (CardRecord2 light : ActivityLiveView_v3.currentDevice2.pollChannels) {
            if (serial == light.getSerial()) {
                name = light.getLabel();
                return name;
            }
        }
        return name;
    }

    /**
     * Maps an unsigned type code and mode to a display name, mostly by fixed index into
     * deviceNames. It loads the array first if onCreate has not.
     */
    public static final String getDeviceTypeName(Context context, int deviceType, byte mode) {
        String name = "";
        if (deviceNames == null) {
            deviceNames = context.getResources().getStringArray(R.array.ENUM_SMART_DEVICE_LIST);
        }

        switch (deviceType) {
            case 6:
                name = deviceNames[7];
                break;
            case 7:
                name = deviceNames[7];
                break;
            case 8:
                // For type 8, mode 6, 7 or 9 gives deviceNames[41], mode 8 gives deviceNames[43],
                // and any other mode gives deviceNames[8].
                if (mode == 9 || mode == 6 || mode == 7) {
                    name = deviceNames[41];
                } else {
                    name = (mode == 0x08) ? deviceNames[43] : deviceNames[8];
                }
                break;
            case 11:
                name = (mode == 0) ? deviceNames[11] : deviceNames[20];
                break;
            case 12:
                // Mode 8 uses the txt_switch_valve_water_pro string, the same text the click
                // listener uses when naming that valve.
                if (mode == 0x08) {
                    name = context.getResources().getString(R.string.txt_switch_valve_water_pro);
                } else {
                    name = deviceNames[12];
                }
                break;
            case 16:
                name = deviceNames[16];
                break;
            case 18:
            case 110:
                name = deviceNames[23];
                break;
            case 19:
                name = deviceNames[25];
                break;
            case 20:
                name = deviceNames[26];
                break;
            case 21:
                name = deviceNames[27];
                break;
            case 22:
                name = deviceNames[28];
                break;
            case 23:
                name = deviceNames[18];
                break;
            case 27:
                // Only modes 0 and 1 are named; any other mode returns the empty string that name
                // started with.
                if (mode == 0) {
                    name = deviceNames[31];
                } else if (mode == 1) {
                    name = deviceNames[33];
                }
                break;
            case 28:
                name = deviceNames[32];
                break;
            case 30:
                name = deviceNames[35];
                break;
            case 35:
                name = deviceNames[37];
                break;
            case 41:
                name = deviceNames[42];
                break;
            case 180:
                name = deviceNames[24];
                break;
            // Codes not listed fall back to fsk_type_unknown. Code 4 is one of them, although the
            // click listener still suggests a name for it.
            default:
                name = context.getText(R.string.fsk_type_unknown).toString();
                break;
        }

        return name;
    }
}
