/*
 * Lists the alarm zones reported by ActivityLiveView_v3.currentDevice2 and offers two screens for
 * adding one. On each onStart, requestAlarmSettings clears the device's sceneItems and
 * pendingScenes lists, empties the labels and sends a 4-byte request of type 201. The reply comes
 * through onDataReceived to messageHandler as type 202. Its 108-byte zone records follow a 12-byte
 * header and are sorted into pendingScenes or sceneItems; protocols 122 and 124 go to
 * pendingScenes and get a label. Tapping label i opens IPCSettingHealthEdit with the mode of
 * pendingScenes entry i, which relies on both lists filling in step.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import protocol.CardState;
import protocol.HeaderRecord2;
import protocol.Message2;

public class IPCSettingHealth extends Activity implements AdapterView.OnItemClickListener, DataCallback {
    /**
     * Static, so it outlives instances and other classes can read it; after a 202 reply it holds
     * the number of non-zero-mode zones in both lists, or 0 when no label was made.
     */
    public static int alarmCount = 0;

    /**
     * Two fixed entries: position 0 opens the QR-code flow, position 1 the manual one.
     */
    private List<String> addItems = null;
    private ListView addItemList = null;

    /**
     * Entry i describes pendingScenes entry i; both are cleared and filled together.
     */
    private List<String> alarmLabels = null;
    private ListView alarmList = null;

    private ImageButton backButton = null;
    /**
     * Only btn_back is handled; it stops listening before finishing.
     */
    private View.OnClickListener backClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int vId = v.getId();
                    if (vId == R.id.btn_back) {
                        detachListener();
                        finish();
                    }
                }
            };

    /**
     * Both lists use this activity as their click listener; onItemClick tells them apart by parent
     * id.
     */
    protected void initViews() {
        backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(backClickListener);

        addItemList = findViewById(R.id.alarm_add_item);
        addItems = new ArrayList<>();
        addItems.add(getResources().getString(R.string.ipc_health_add_item));
        addItems.add(getResources().getString(R.string.ipc_health_add_item_manual));
        OneStringAdapter addAdapter = new OneStringAdapter(this, addItems);
        addItemList.setAdapter(addAdapter);
        addItemList.setOnItemClickListener(this);

        alarmList = findViewById(R.id.alarm_items);
        alarmLabels = new ArrayList<>();
        AlarmItemAdapter alarmAdapter = new AlarmItemAdapter(this, alarmLabels);
        alarmList.setAdapter(alarmAdapter);
        alarmList.setOnItemClickListener(this);
    }

    /**
     * Needs initViews to have run, since it refreshes alarmList's adapter; called from onStart, so
     * it runs on first show and on each return.
     */
    protected void requestAlarmSettings() {
        if (ActivityLiveView_v3.currentDevice2 == null)
            return;
        // The empty loops do nothing; the clear then lets the coming reply rebuild the list
        // instead of appending duplicate zones on each onStart.
        if (!ActivityLiveView_v3.currentDevice2.sceneItems.isEmpty()) {
            for (CardState m : ActivityLiveView_v3.currentDevice2.sceneItems) {

            }
            ActivityLiveView_v3.currentDevice2.sceneItems.clear();
        }
        if (!ActivityLiveView_v3.currentDevice2.pendingScenes.isEmpty()) {
            for (CardState m : ActivityLiveView_v3.currentDevice2.pendingScenes) {

            }
            ActivityLiveView_v3.currentDevice2.pendingScenes.clear();
        }
        if (!ActivityLiveView_v3.currentDevice2.eventItems.isEmpty()) {
            // Iterator.remove is used because removing inside a for-each loop would throw
            // ConcurrentModificationException; only entries with code 0 are dropped.
            for (Iterator<Message2> iter = ActivityLiveView_v3.currentDevice2.eventItems.iterator(); iter
                    .hasNext(); ) {
                Message2 m = iter.next();
                if (m.code == 0)
                    iter.remove();
            }
        }
        // Cleared together with pendingScenes above, so label positions keep matching zone
        // positions.
        this.alarmLabels.clear();
        ((AlarmItemAdapter) alarmList.getAdapter()).notifyDataSetChanged();
        // Registered before the request goes out, so the 202 reply can be received.
        ActivityLiveView_v3.currentDevice2.addDataListener(this);
        {
            // Request payload: first byte 1, the other three zero.
            byte[] data = new byte[4];
            Arrays.fill(data, (byte) 0);
            data[0] = 1;
            if (ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(201,
                    data, data.length) < 0) {
                // On failure IOS_Dialog opens and listening stops, so no reply is handled.
                startActivity(new Intent(IPCSettingHealth.this, IOS_Dialog.class));
                detachListener();
            }
        }
    }

    protected void attachListener() {
        if (ActivityLiveView_v3.currentDevice2 == null)
            return;
        ActivityLiveView_v3.currentDevice2.addDataListener(this);
    }

    protected void detachListener() {
        if (ActivityLiveView_v3.currentDevice2 == null)
            return;
        ActivityLiveView_v3.currentDevice2.removeDataListener(this);
    }

    @SuppressWarnings({"unchecked", "unused"})
    public void onCreate(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.ipc_setting_health);
        initViews();

        attachListener();

    }

    /**
     * Same removal as detachListener, done inline.
     */
    protected void onDestroy() {
        if (ActivityLiveView_v3.currentDevice2 != null) {
            ActivityLiveView_v3.currentDevice2.removeDataListener(this);
        }
        super.onDestroy();
    }

    /**
     * Results from IPCSettingHealthEdit (request code 2) are ignored; the list is reloaded by
     * onStart when this activity shows again.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The add-item list maps positions 0 and 1 to screens; any other position returns without
        // action.
        if (parent.getId() == R.id.alarm_add_item) {
            Intent intent = null;
            switch (position) {
                case 0:
                    intent = new Intent(this, CreateAlarmQrcode.class);
                    break;
                case 1:
                    intent = new Intent(this, CreateAlarmManual.class);
                    break;
                default:
                    break;
            }
            if (null == intent)
                return;
            // Both create screens get device type 1.
            intent.putExtra("intent_alarm_device_type", 1);
            startActivity(intent);
            // Listening stops while the create screen is open; requestAlarmSettings registers
            // again in onStart on return.
            detachListener();
        } else if (parent.getId() == R.id.alarm_items) {
            Intent intent = new Intent(this, IPCSettingHealthEdit.class);
            // The extra is the zone's mode, not the row position; position indexes pendingScenes
            // directly because labels are added only alongside pendingScenes entries.
            intent.putExtra("intent_alarmzone_index", ActivityLiveView_v3.currentDevice2.pendingScenes.get(position).getMode());
            startActivityForResult(intent, 2);
        }
    }

    /**
     * Asks for fresh settings every time the activity becomes visible.
     */
    protected void onStart() {
        requestAlarmSettings();
        super.onStart();
    }

    /**
     * Packs type, param and rawData (key data) into a Message so messageHandler handles it on the
     * main looper.
     */
    @Override
    public void onDataReceived(int type, Object param, byte[] rawData) {
        Message msg = this.messageHandler.obtainMessage();
        msg.what = type;
        msg.obj = param;
        if (rawData != null) {
            Bundle bb = new Bundle();
            bb.putByteArray("data", rawData);
            msg.setData(bb);
        }
        messageHandler.sendMessage(msg);

    }

    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            byte[] data = null;
            Bundle bundle = msg.getData();
            if (bundle != null) {
                data = bundle.getByteArray("data");
            }
            // Types 101, 202 and 213 are handled; others fall through to the default.
            switch (msg.what) {
                case 101:
                    startActivity(new Intent(IPCSettingHealth.this, IOS_Dialog.class));
                    detachListener();
                    break;
                case 202:
                    // Below 12 bytes there is no full header, and the reply is ignored.
                    if (data == null || data.length < 12)
                        break;
                    HeaderRecord2 cmdRecv = new HeaderRecord2(data);
                    System.out.println("AUTH_AV_IO_Proto.IOCTRL_TYPE_GET_ALARM_SETTINGS_RESP,getNumZone="
                            + cmdRecv.getVersion());

                    if (ActivityLiveView_v3.currentDevice2 != null) {
                        int ac = 0;
                        // The version field is used as the zone count and capped to the records
                        // that fit: 340 bytes gives (340 - 12) / 108 = 3 zones.
                        int zoneCount = cmdRecv.getVersion();
                        int maxZones = (data.length - 12) / 108;
                        if (zoneCount > maxZones)
                            zoneCount = maxZones;
                        for (int j = 0; j < zoneCount; ++j) {
                            // 每个防区记录108字节，紧跟在12字节的头部之后
                            CardState zoneItem = new CardState(data, j * 108 + 12);
                            // Zones with mode 0 are neither stored nor counted.
                            if (zoneItem.getMode() == 0) {

                            } else {
                                List<CardState> tmp = null;
                                if (zoneItem.getProtocol() == 122 || zoneItem
                                        .getProtocol() == 124) {
                                    // The first three serial bytes as unpadded lowercase hex:
                                    // 0x0A, 0xFF, 0x03 give "0xa-0xff-0x3"; the serial needs at
                                    // least three bytes.
                                    byte[] macByte = zoneItem.getSerial();
                                    String mac = "0x" + Integer.toHexString(macByte[0] & 0xff) + "-0x"
                                            + Integer.toHexString(macByte[1] & 0xff) + "-0x"
                                            + Integer.toHexString(macByte[2] & 0xff);
                                    // Label form: name, then in brackets the zone label text, the
                                    // mode, a space and the hex serial.
                                    String alarmLabel = zoneItem.getName() + " ["
                                            + IPCSettingHealth.this.getString(
                                            R.string.txt_zone_label)
                                            + zoneItem.getMode() + " " + mac + "]";
                                    IPCSettingHealth.this.alarmLabels.add(alarmLabel);

                                    tmp = ActivityLiveView_v3.currentDevice2.pendingScenes;
                                } else {
                                    tmp = ActivityLiveView_v3.currentDevice2.sceneItems;
                                }
                                tmp.add(zoneItem);
                                ++ac;
                                // Written only inside the loop, so if every zone has mode 0 it
                                // keeps its old value until the reset below.
                                IPCSettingHealth.alarmCount = ac;
                            }
                        }
                    }
                    // When no labels were added the count is reset to 0, even if unlisted zones
                    // were counted, and the adapter is not refreshed: it already shows the list
                    // that requestAlarmSettings emptied.
                    if (IPCSettingHealth.this.alarmLabels.size() <= 0)
                        IPCSettingHealth.alarmCount = 0;
                    else {
                        AlarmItemAdapter alarmAdapter = (AlarmItemAdapter) alarmList
                                .getAdapter();
                        alarmAdapter.notifyDataSetChanged();
                    }
                    break;
                case 213: {
                    if (data == null || data.length < 5)
                        break;
                    // The result is the int from the first four bytes via
                    // ByteConverter.bytesToInt, and byte 4 is the zone id; both are only logged.
                    int result = ByteConverter.bytesToInt(data);
                    byte zoneIdResp = data[4];
                    System.out.println("IOCTRL_TYPE_ADD_ALARM_ZONE_RESP=" + result + ",zoneIdResp=" + (int) zoneIdResp);
                    break;
                }
                default:
                    break;
            }
            // Called after every branch, including the early breaks on short data.
            super.handleMessage(msg);
        }
    };
}
