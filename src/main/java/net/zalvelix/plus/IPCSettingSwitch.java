/*
 * Shows a list of a device's smart switches and alarm zones, with a fixed menu for adding new
 * switches and two buttons that sort the list by name. Each onStart clears the list and registers
 * this activity as data listener on ActivityLiveView_v3.currentDevice2. It then sends two I/O
 * control requests. Replies reach onDataReceived and are handed to messageHandler, which fills
 * three parallel lists: entries holds the records, itemLabels the display names and entryTypes the
 * type names. parseSmartDevices also files each smart-device record into the session's per-type
 * lists for other screens. Tapping an item opens an editor and detaches the listener until the
 * next onStart.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import protocol.CardRecord2;
import protocol.CardState;
import protocol2.FIXEDHEADER;
import protocol.Message2;
import protocol.TimedFlags;

/**
 * Serves as the click listener for both list views and as the data callback that the device
 * session delivers replies to.
 */
public class IPCSettingSwitch extends Activity implements AdapterView.OnItemClickListener, net.zalvelix.plus.DataCallback {

    /**
     * Labels of the fixed add-switch menu; position 0, 1 and 2 pick the QR, manual and training
     * screens in onItemClick.
     */
    private List<String> addItemLabels = null;
    private ListView addItemList = null;
    private List<String> itemLabels = null;
    private ListView itemListView = null;
    private TextView backButton = null;
    private TextView ascendButton = null;
    private TextView descendButton = null;
    /**
     * Index i of entries, itemLabels and entryTypes describes the same row, so every code path
     * that adds to or clears one of them does the same to the other two.
     */
    public List<protocol.Message2> entries = new ArrayList<protocol.Message2>();
    /**
     * One type name per row: the DevCodeMapper result for a smart-device record, or an empty
     * string for an alarm zone.
     */
    private List<String> entryTypes = null;
    /**
     * Captured once in onCreate; both compare methods build their Collator from it.
     */
    private Locale locale = null;
    /**
     * 0 means unsorted, 1 ascending, 2 descending. The reply handlers read it to re-sort after
     * appending, so a chosen order survives later replies.
     */
    private int sortMode = 0;
    /**
     * Scratch holder for a truncated label; the 202 handler declares its own local of the same
     * name, which hides this field there.
     */
    String shortName;
    /**
     * Static, so it is shared by every instance. It is set to the number of records kept from the
     * latest 117 reply, or 0 when that reply kept none.
     */
    public static int itemCount;

    private View.OnClickListener ascendClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            sortAscending();
        }
    };

    private View.OnClickListener descendClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            sortDescending();
        }
    };

    /**
     * Sorts entries by their text with the locale collator, then rebuilds itemLabels and
     * entryTypes from the sorted entries and binds a new adapter to them. This keeps row positions
     * aligned with entries, as onItemClick requires. Rebuilt labels carry no bracketed hex suffix,
     * unlike the labels the reply handlers add.
     */
    private void sortAscending() {
        // 设置排序(升序)字段及排序方式
        Comparator comparator = new Comparator()
        {
            @Override
            public int compare(Object o1, Object o2)
            {
                Message2 m1 = (Message2)o1;
                Message2 m2 = (Message2)o2;
                return compareAscending(m1.text, m2.text);
            }
        };
        // The mode is stored before the empty check, so pressing the button on an empty list still
        // makes later replies sort in this order.
        sortMode = 1;
        // 设置排序字段，按照ascending进行多条记录排序
        if(entries.size()>0){
            // Collections.sort is stable, so entries whose names the collator ranks equal keep
            // their previous relative order.
            Collections.sort(entries, comparator);
            itemLabels.clear();
            entryTypes.clear();
            CardState state = null;
            CardRecord2 data = null;
            // Smart-device entries carry code Message2.version and a CardRecord2 payload; any
            // other code is treated as a CardState alarm zone.
            for (Message2 message : entries) {
                if(message.code == Message2.version){
                    data = (CardRecord2) message.payload;
                }else{
                    state = (CardState) message.payload;
                }
                if(message.code == Message2.version){
                    String type = null;
                    // The type code is read from the record's dataA bytes, decoded with the
                    // platform default charset.
                    String cardType2 = new String(data.getDataA());
                    if (cardType2.equals("134"))
                    {
                        type = "A013";
                    }
                    else if (cardType2.equals("121"))
                    {
                        type = "A011";
                    }
                    else if (cardType2.equals("135"))
                    {
                        type = "A019";
                    }
                    // When dataA matches none of the three codes, type is still null here and is
                    // passed to DevCodeMapper.get as it is.
                    type = DevCodeMapper.get(type);
                    entryTypes.add(type);
                    // A label of 12 or more characters is cut to its first 12 and given "...". For
                    // example, "KitchenCeilingLamp" (18 characters) becomes "KitchenCeili...". A
                    // label of exactly 12 characters also gets the suffix.
                    if(data.getLabel().length() >= 12){
                        shortName = data.getLabel().substring(0, 12)+"...";
                        itemLabels.add(shortName);
                    }else{
                        itemLabels.add(data.getLabel());
                    }
                }else{
                    // Alarm zones have no device type, so an empty string keeps entryTypes the
                    // same length as itemLabels.
                    entryTypes.add("");
                    if(state.getName().length() >= 12){
                        shortName = state.getName().substring(0, 12)+"...";
                        itemLabels.add(shortName);
                    }else{
                        itemLabels.add(state.getName());
                    }
                }
            }
            // A new adapter is bound because the lists were cleared and refilled. The old adapter
            // held the same list objects but was never notified.
            TwoStringAdapter itemAdapter2 = new TwoStringAdapter(this, itemLabels, entryTypes);
            itemListView.setAdapter(itemAdapter2);
        }
    }

    /**
     * Mirror of sortAscending with the collator order reversed through compareDescending;
     * everything after the sort is the same.
     */
    private void sortDescending() {
        // 设置排序(降序)字段及排序方式
        Comparator comparator = new Comparator()
        {
            @Override
            public int compare(Object o1, Object o2)
            {
                Message2 m1 = (Message2)o1;
                Message2 m2 = (Message2)o2;
                return compareDescending(m1.text, m2.text);
            }
        };
        // Set before the empty check for the same reason as in sortAscending.
        sortMode = 2;
        // 设置排序字段，按照descending进行多条记录排序
        if(entries.size()>0) {
            Collections.sort(entries, comparator);
            itemLabels.clear();
            entryTypes.clear();
            CardState state = null;
            CardRecord2 data = null;
            for (Message2 message : entries) {
                if (message.code == Message2.version) {
                    data = (CardRecord2) message.payload;
                } else {
                    state = (CardState) message.payload;
                }
                if (message.code == Message2.version) {

                    String cardType2 = new String(data.getDataA());
                    String type = null;
                    if (cardType2.equals("134")) {
                        type = "A013";
                    } else if (cardType2.equals("121")) {
                        type = "A011";
                    } else if (cardType2.equals("135")) {
                        type = "A019";
                    }
                    type = DevCodeMapper.get(type);
                    entryTypes.add(type);
                    if(data.getLabel().length() >= 12){
                        shortName = data.getLabel().substring(0, 12)+"...";
                        itemLabels.add(shortName);
                    }else{
                        itemLabels.add(data.getLabel());
                    }
                } else {
                    entryTypes.add("");
                    if(state.getName().length() >= 12){
                        shortName = state.getName().substring(0, 12)+"...";
                        itemLabels.add(shortName);
                    }else{
                        itemLabels.add(state.getName());
                    }
                }
            }
            TwoStringAdapter itemAdapter2 = new TwoStringAdapter(this, itemLabels, entryTypes);
            itemListView.setAdapter(itemAdapter2);
        }
    }

    /**
     * Finishes the screen from the back button, after detaching from the session so no reply is
     * delivered to a finishing activity.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View theView) {
            // The ID check means the listener acts only if it is attached to the back button.
            if (theView.getId() == R.id.btn_back) {
                releaseDeviceSession();
                finish();
            }
        }
    };

    /**
     * 初始化控件
     */
    protected void initViews()
    {
        // Called from both onCreate and onStart. Each call creates new label and type lists and
        // new adapters, replacing the previous ones, but it does not touch entries, so callers
        // must clear entries themselves to keep the three lists aligned.
        this.backButton = ((TextView) findViewById(R.id.btn_back));
        this.backButton.setTypeface(ActivityMain.typeface);
        this.backButton.setOnClickListener(this.backClickListener);

        this.addItemList = ((ListView)findViewById(R.id.sw_add_item));
        this.addItemLabels = new ArrayList<String>();
        this.addItemLabels.add(getResources().getString(R.string.yc_sw_add_item_qr));
        this.addItemLabels.add(getResources().getString(R.string.yc_sw_add_item_manual));
        this.addItemLabels.add(getResources().getString(R.string.yc_sw_add_item_train));
        // The add menu uses a one-column adapter; the device list below uses a two-column adapter
        // of name and type.
        OneStringAdapter addItemAdapter = new OneStringAdapter(this, this.addItemLabels);
        this.addItemList.setAdapter(addItemAdapter);
        this.addItemList.setOnItemClickListener(this);

        this.itemListView = ((ListView)findViewById(R.id.sw_items));
        // Replacing the list objects here is why onStart's later clear works on the lists the
        // fresh adapter actually shows.
        this.itemLabels = null;
        this.itemLabels = new ArrayList<String>();
        this.itemListView.setOnItemClickListener(this);

        this.entryTypes = null;
        this.entryTypes = new ArrayList<String>();

        // Both sort buttons share the typeface loaded by ActivityMain.
        this.ascendButton = ((TextView)findViewById(R.id.tv_lv_ascend));
        this.ascendButton.setTypeface(ActivityMain.typeface);
        this.descendButton = ((TextView)findViewById(R.id.tv_lv_descend));
        this.descendButton.setTypeface(ActivityMain.typeface);
        this.ascendButton.setOnClickListener(this.ascendClickListener);
        this.descendButton.setOnClickListener(this.descendClickListener);

        // The adapter keeps references to itemLabels and entryTypes, so the handler can append to
        // them and then call notifyDataSetChanged without rebinding.
        TwoStringAdapter itemAdapter = new TwoStringAdapter(this, this.itemLabels, this.entryTypes);
        this.itemListView.setAdapter(itemAdapter);
    }


    /**
     * Sends I/O control type 201 with a 4-byte payload in which only the first byte is 1. Replies
     * are handled by the 202 case of messageHandler. Without a session it returns silently.
     */
    protected void requestAlarmSettings() {
        if(ActivityLiveView_v3.currentDevice2==null){
            return;
        }
        Log.i("IPCSettingSwitch","reqAlarmSettedList");
        byte[] d2 = new byte[4];

        Arrays.fill(d2, (byte) 0);

        d2[0] = 1;
        // A negative return means nothing was sent. The dialog is then shown and the listener
        // removed, so this screen stops listening until the next onStart.
        int res2 = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(201,d2, 4);
        if(res2<0){
            //没有发送数据
            Intent intent2 = new Intent(IPCSettingSwitch.this, IOS_Dialog.class);
            startActivity(intent2);
            releaseDeviceSession();
        }
    }


    /**
     * Sends nothing. It only registers this activity on the current session so that replies reach
     * onDataReceived, and shows an error toast when no session is selected.
     */
    protected void requestDeviceList() {
        if(ActivityLiveView_v3.currentDevice2==null){
            MessageUtils.showToast(IPCSettingSwitch.this,getResources().getString(R.string.yc_err_invalid_index));
            return;
        }
        ActivityLiveView_v3.currentDevice2.addDataListener(this);
    }
    /**
     * 发送智能设备列表请求
     */
    protected void requestSmartDevSettings() {
        if(ActivityLiveView_v3.currentDevice2==null){
            return;
        }
        Log.i("IPCSettingSwitch","reqSmartDevSettedList");
        // Four zero bytes are sent as the payload of type 116. The handler's 117 case parses the
        // smart-device list.
        byte[] d2 = new byte[4];

        Arrays.fill(d2, (byte) 0);
        int res = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(116,d2, 4);

        // On a failed send it handles the error the same way as requestAlarmSettings.
        if(res<0){
            //没有发送数据
            Intent intent2 = new Intent(IPCSettingSwitch.this, IOS_Dialog.class);
            startActivity(intent2);
            releaseDeviceSession();
        }

    }


    /**
     * Results from the editors are ignored. When this activity becomes visible again, onStart
     * clears the list and requests it anew.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("YcActSettingSw", "onCreate");
        // Starts unsorted; the chosen order lives only as long as this instance.
        this.sortMode = 0;
        // 去掉信息栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        // Keeps the screen on while this activity is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.setting_switch);
        getIntent();
        // The locale of the current configuration at creation time; a later locale change does not
        // update it.
        this.locale = getResources().getConfiguration().locale;

        // onStart runs right after onCreate and repeats initViews and requestDeviceList before it
        // sends the requests.
        initViews();
        requestDeviceList();
    }

    @Override
    protected void onDestroy() {
        // The listener is removed from the device at ActivityMain.selectedDevIndex. That may not
        // be the same object as ActivityLiveView_v3.currentDevice2, which requestDeviceList registered
        // on.
        int deviceIndex = ActivityMain.selectedDevIndex;

        // A negative selected index means no device, so no listener is removed.
        if (deviceIndex>=0)
        {
            ActivityMain.devices.get(deviceIndex).removeDataListener(this);
        }
        super.onDestroy();
    }

    /**
     * Reads reply 117 (the smart-device list: 8-byte header, then 76- or 92-byte records) into the
     * session's lists, by card type, and returns the records this screen lists. The live view
     * (ActivityLiveView_v3) fills its pages' lists with it too.
     */
    public static List<CardRecord2> parseSmartDevices(DeviceSession session, byte[] d) {
        // Records that pass the type filter, in reply order; excluded types never reach it, but
        // every other record does, even when session is null.
        List<CardRecord2> kept = new ArrayList<CardRecord2>();
        // The 8-byte header is read through TimedFlags: getFlags picks the record size and
        // getTimestamp gives the record count.
        TimedFlags rsp = new TimedFlags(d);
        CardRecord2 data = null;
        int size = 76;
        Log.i("YcActSettingSW", "IOCTRL_TYPE_GET_SMART_DEVICE_RESP");
        // Flag 1 means 92-byte records; any other flag keeps 76.
        if (rsp.getFlags() == 1) size = 92;
        // The ECO switches (code-1 events) are listed again from each reply, as the 202 reply
        // (IPCSettingAlarm.parseAlarmZones) lists its code-0 ones again.
        if (session != null) {
            // Removal goes through the iterator so the list can shrink while it is being walked;
            // code-0 alarm events stay.
            for (Iterator<Message2> it = session.eventItems.iterator(); it.hasNext(); ) {
                if (it.next().code == 1) it.remove();
            }
        }
        // The loop stops at the header's count or at the first record that would run past the
        // buffer. For example, with count 3, size 76 and a 200-byte reply: i=0 needs 84 bytes and
        // i=1 needs 160, but i=2 would need 236, so only 2 records are read.
        for (int i = 0; i < rsp.getTimestamp() && 8 + (i + 1) * size <= d.length; i++)
        {
            // Record i starts at byte 8 + i*size, just after the header.
            data = new CardRecord2(d, i*size + 8, false);
            int channel = data.getCardTypeUnsigned();
            int cidx = data.getSequenceUnsigned();
            // these card types are not listed
            if ((channel == 0) || (channel == 3) ||
                    (channel == 2) || (channel == 1) ||
                    (channel == 13) || (channel == 14) ||
                    (channel == 5) || (channel == 17) ||
                    ((channel == 4)&&(cidx==0))) {
                // IR appliances go to the lists the trainer keeps them in
                if (session != null) IPCSettingApplianceAddByTrain.storeAppliance(session, data);
                // Records of excluded types are not added to kept, so this screen does not list
                // them.
                continue;
            }
            // Most cases add the record to one session list only if no record with the same serial
            // is there. Only a newly added record also goes to ActivityMain.pendingMessages, and
            // some cases bump a session counter at the same time.
            switch (channel) {
                // Type 4 with sequence 0 was excluded above. Only sequence 1 is stored here; other
                // sequences are only kept.
                case 4:
                    if (session!=null && data.getSequenceUnsigned() == 1) {
                        boolean found = false;
                        for (CardRecord2 item: session.snapshotChannels
                                ) {
                            if (item.getSerial() == data.getSerial()) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            ActivityMain.pendingMessages.add(data);
                            session.snapshotChannels.add(data);
                        }
                    }
                    break;
                // A new type-8 record also raises session.mainCount. The queryChannels check below
                // runs even when the record was already in pendingChannels, and addOnce guards it
                // separately.
                case 8:
                    if (session!=null) {
                        boolean found = false;
                        for (CardRecord2 item: session.pendingChannels
                                ) {
                            if (item.getSerial() == data.getSerial()) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            ActivityMain.pendingMessages.add(data);
                            session.pendingChannels.add(data);
                            session.mainCount++;
                        }
                        // Sequences 6, 7 and 9 are window controls: page 89 (DeviceListView 702)
                        // lists them too.
                        if (cidx == 6 || cidx == 7 || cidx == 9) {
                            // addOnce does not add to pendingMessages, so this second listing does
                            // not queue the record again.
                            addOnce(session.queryChannels, data);
                        }
                    }
                    break;
                case 11:
                    if (session!=null) {
                        // Sequence 0 (a lock) goes to alarmChannels and any other sequence
                        // (a gate) goes to closedChannels. Both are checked for
                        // duplicates by serial alone.
                        if (data.getSequenceUnsigned() == 0) {
                            boolean found = false;
                            for (CardRecord2 item : session.alarmChannels
                                    ) {
                                if (item.getSerial() == data.getSerial()) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                ActivityMain.pendingMessages.add(data);
                                session.alarmChannels.add(data);
                            }
                        } else {
                            boolean found = false;
                            for (CardRecord2 item: session.closedChannels
                                    ) {
                                if (item.getSerial() == data.getSerial()) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                ActivityMain.pendingMessages.add(data);
                                session.closedChannels.add(data);
                            }
                            // Sequence 4 (a lift) is also listed on pages 88 and 508
                            // (DeviceListView 701 and 703).
                            if (cidx == 4) {
                                // Each of the two lists is checked for duplicates on its own.
                                addOnce(session.idleChannels, data);
                                addOnce(session.staleChannels, data);
                            }
                        }
                    }
                    break;
                case 12:
                    // Sequences 2 to 6 are left out of recordChannels and staleCount, but the
                    // record is still added to kept below.
                    if (session!=null
                            && data.getSequenceUnsigned() != 2 && data.getSequenceUnsigned() != 3
                            && data.getSequenceUnsigned() != 4 && data.getSequenceUnsigned() != 5
                            && data.getSequenceUnsigned() != 6) {
                        boolean found = false;
                        for (CardRecord2 item: session.recordChannels
                                ) {
                            if (item.getSerial() == data.getSerial()) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            ActivityMain.pendingMessages.add(data);
                            session.recordChannels.add(data);
                            session.staleCount++;
                        }
                    }
                    break;
                case 28:
                    if (session!=null) {
                        boolean found = false;
                        for (CardRecord2 item: session.listenChannels
                                ) {
                            if (item.getSerial() == data.getSerial()) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            ActivityMain.pendingMessages.add(data);
                            session.listenChannels.add(data);
                        }
                    }
                    break;
                // Type 19 records go to playbackChannels and raise cardType19Count when new.
                case 19:
                    if (session!=null) {
                        boolean found = false;
                        for (CardRecord2 item: session.playbackChannels
                                ) {
                            if (item.getSerial() == data.getSerial()) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            ActivityMain.pendingMessages.add(data);
                            session.playbackChannels.add(data);
                            session.cardType19Count++;
                        }
                    }
                    break;
                // Type 20 records go to subChannels and raise cardType20Count when new.
                case 20:
                    if (session!=null) {
                        boolean found = false;
                        for (CardRecord2 item: session.subChannels
                                ) {
                            if (item.getSerial() == data.getSerial()) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            ActivityMain.pendingMessages.add(data);
                            session.subChannels.add(data);
                            session.cardType20Count++;
                        }
                    }
                    break;
                // Type 23 records go to queuedChannels; onItemClick opens the RF air-conditioner
                // editor for this type.
                case 23:
                    if (session!=null) {
                        boolean found = false;
                        for (CardRecord2 item: session.queuedChannels
                                ) {
                            if (item.getSerial() == data.getSerial()) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            ActivityMain.pendingMessages.add(data);
                            session.queuedChannels.add(data);
                        }
                    }
                    break;
                // Type 7 is split by sequence: 100 to 111 join liveChannels and raise idleCount,
                // and any other sequence joins liveSubChannels and raises liveCount.
                case 7:
                    switch (cidx) {
                        case 100:
                        case 101:
                        case 102:
                        case 103:
                        case 104:
                        case 105:
                        case 106:
                        case 107:
                        case 108:
                        case 109:
                        case 110:
                        case 111: {
                            if (session!=null) {
                                boolean found = false;
                                for (CardRecord2 item: session.liveChannels
                                        ) {
                                    if (item.getSerial() == data.getSerial()) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    ActivityMain.pendingMessages.add(data);
                                    session.liveChannels.add(data);
                                    session.idleCount++;
                                }
                            }
                            break;
                        }
                        default: {
                            if (session!=null) {
                                boolean found = false;
                                for (CardRecord2 item: session.liveSubChannels
                                        ) {
                                    if (item.getSerial() == data.getSerial()) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    ActivityMain.pendingMessages.add(data);
                                    session.liveSubChannels.add(data);
                                    session.liveCount++;
                                }
                            }

                            break;
                        }
                    }
                    break;
                // Type 190 is filed like type 7 with sequence 100 to 111, so both share one
                // duplicate check by serial.
                case 190:
                    if (session!=null) {
                        boolean found = false;
                        for (CardRecord2 item: session.liveChannels
                                ) {
                            if (item.getSerial() == data.getSerial()) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            ActivityMain.pendingMessages.add(data);
                            session.liveChannels.add(data);
                            session.idleCount++;
                        }
                    }
                    break;
                // These types are filed like type 7 with any other sequence and share
                // liveSubChannels and liveCount with it.
                case 6:
                case 21:
                case 191:
                case 192:
                    if ( session!=null) {
                        boolean found = false;
                        for (CardRecord2 item: session.liveSubChannels
                                ) {
                            if (item.getSerial() == data.getSerial()) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            ActivityMain.pendingMessages.add(data);
                            session.liveSubChannels.add(data);
                            session.liveCount++;
                        }
                    }
                    break;
                // Types 18 and 180 share motionChannels and one duplicate check.
                case 18:
                case 180:
                    if (session!=null) {
                        boolean found = false;
                        for (CardRecord2 item: session.motionChannels
                                ) {
                            if (item.getSerial() == data.getSerial()) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            ActivityMain.pendingMessages.add(data);
                            session.motionChannels.add(data);
                        }
                    }
                    break;
                // Types 35 and 37 share pollChannels. resetSlots runs only for a newly added
                // record, so a repeat reply leaves the stored slots as they are.
                case 35:
                case 37:
                    if(session!=null) {
                        boolean found = false;
                        for (CardRecord2 item : session.pollChannels
                                ) {
                            if (item.getSerial() == data.getSerial()) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            ActivityMain.pendingMessages.add(data);
                            // Every voice command index gets its empty list of targets
                            // (IPCSettingVoiceEdit4 reads and fills them).
                            data.resetSlots();
                            session.pollChannels.add(data);
                        }
                    }
                    break;
                // These types share closedChannels with type 11 gates, so one serial is stored
                // once across all of them.
                case 24:
                case 27:
                case 30:
                    if (session!=null) {
                        boolean found = false;
                        for (CardRecord2 item: session.closedChannels
                                ) {
                            if (item.getSerial() == data.getSerial()) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            ActivityMain.pendingMessages.add(data);
                            session.closedChannels.add(data);
                        }
                        // Type 24 and type 27 with sequence 6 are also listed on page 88
                        // (DeviceListView 701).
                        if (channel == 24 || (channel == 27 && cidx == 6)) {
                            addOnce(session.idleChannels, data);
                        }
                    }
                    break;
                case 29:
                    // an ECO switch: the ECO page (EcoListController) lists it as a code-1 event
                    if (session != null) {
                        boolean found = false;
                        for (Message2 item : session.eventItems) {
                            // The loop has no break, so it scans every event. The && means the
                            // payload is cast only for code-1 events; code-0 alarm events may hold
                            // another payload type.
                            found |= item.code == 1 && ((CardRecord2) item.payload).getSerial() == data.getSerial();
                        }
                        if (!found) {
                            Message2 m = new Message2();
                            m.code = 1;
                            m.payload = data;
                            // ECO switches are wrapped as code-1 events and are not added to
                            // pendingMessages.
                            session.eventItems.add(m);
                        }
                    }
                    break;
                case 41:
                    // a voice/IR host (VOC): IrListPanel and the appliance pages list them
                    if (session != null) {
                        boolean found = false;
                        // Voice/IR hosts are stored without being added to pendingMessages.
                        for (CardRecord2 item : session.pushChannels) found |= item.getSerial() == data.getSerial();
                        if (!found) session.pushChannels.add(data);
                    }
                    break;
                // Types 16 and 22 share mainChannels and raise cardType16Count when new.
                case 16:
                case 22:
                    if (session!=null) {
                        boolean found = false;
                        for (CardRecord2 item: session.mainChannels
                                ) {
                            if (item.getSerial() == data.getSerial()) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            ActivityMain.pendingMessages.add(data);
                            session.mainChannels.add(data);
                            session.cardType16Count++;
                        }
                    }
                    break;
                default:
                    // Unknown types go to the appliance lists like the excluded types, but unlike
                    // those they are still added to kept.
                    if (session != null) IPCSettingApplianceAddByTrain.storeAppliance(session, data);
                    break;
            }
            kept.add(data);
        }
        return kept;
    }

    /** Adds the record to the list unless one with its serial is there. */
    private static void addOnce(List<CardRecord2> list, CardRecord2 data) {
        // A linear scan by serial, so each call costs time in proportion to the list length; it
        // never touches pendingMessages.
        for (CardRecord2 item : list) {
            if (item.getSerial() == data.getSerial()) {
                return;
            }
        }
        list.add(data);
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * constructs the activity, where the list views may be changed.
     */
    private Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            byte[] d = null;
            Bundle bundle = msg.getData();
            if (bundle != null) {
                // d stays null when the message has no "data" bytes; each case checks for null
                // before parsing.
                d = bundle.getByteArray("data");
            }
            switch (msg.what)
            {
                // The add-device reply is only logged; the list is not refreshed from it.
                case 133:
                    if ((d != null)
                            && (d.length >= 76))
                    {
                        // A reply shorter than 76 bytes is ignored. The record is read from offset
                        // 0 with flag true, unlike the false used in parseSmartDevices.
                        CardRecord2 cr = new CardRecord2(d, 0, true);
                        System.out.println("IOCTRL_TYPE_ADD_SMART_DEVICE_RESP= ret=" + cr.expiry + ", SmartDevName=" + cr.getLabel());
                    }
                    break;
                case 117:
                    // 返回：8字节头 + 记录数组；flag为1时每项92字节，否则每项76字节
                    if ((d != null)
                            && (d.length >= 8))
                    {
                        // Nothing is cleared here: onStart empties the three lists before asking,
                        // and alarm zones from 202 may already be in them. A repeated response
                        // appends to all three, which stay parallel because each kept record adds
                        // exactly one item to each.
                        int index = 0;
                        // With no current session, parseSmartDevices files nothing into session
                        // lists but still returns the records to list here.
                        for (CardRecord2 data : parseSmartDevices(ActivityLiveView_v3.currentDevice2, d))
                        {
                            String cardType2 = new String(data.getDataA());
                            // The same three-code mapping as in the sort methods; an unmatched
                            // code passes null to DevCodeMapper.get.
                            String type = DevCodeMapper.get(cardType2.equals("134") ? "A013"
                                    : cardType2.equals("121") ? "A011" : cardType2.equals("135") ? "A019" : null);
                            int length = data.getLabel().length();
                            byte[] dataB = data.getDataB();
                            // The first three bytes of dataB as unpadded lowercase hex. Bytes
                            // 0x0A, 0xFF and 0x03 give "0xa-0xff-0x3". The record must hold at
                            // least three dataB bytes.
                            String hexBytes = "0x" + Integer.toHexString(dataB[0]&0xFF) + "-0x"
                                    + Integer.toHexString(dataB[1]&0xFF) + "-0x" + Integer.toHexString(dataB[2]&0xFF);
                            if (length >= 12) {
                                // Truncated labels take the hex with no space before the bracket,
                                // as in "KitchenCeili...[0xa-0xff-0x3]", while shorter labels get
                                // a space before it.
                                shortName = data.getLabel().substring(0,12)+"...["+hexBytes+"]";
                                itemLabels.add(shortName);
                            } else {
                                itemLabels.add(data.getLabel() + " [" + hexBytes + "]");
                            }
                            entryTypes.add(type);
                            Message2 message = new Message2();
                            // Message2.version marks a smart-device entry; both the sort methods
                            // and onItemClick rely on this code to pick the payload type.
                            message.code = Message2.version;
                            message.text = data.getLabel();
                            message.payload = data;
                            entries.add(message);
                            index++;
                            itemCount = index;
                        }
                        // With a sort mode set, the sort rebuilds the labels and rebinds the
                        // adapter, and the hex suffixes added above are dropped. Unsorted, the
                        // existing adapter is just notified.
                        if (index > 0) {
                            if(sortMode==1){
                                sortAscending();
                            } else if(sortMode==2){
                                sortDescending();
                            } else {
                                TwoStringAdapter itemAdapter = (TwoStringAdapter) itemListView.getAdapter();
                                itemAdapter.notifyDataSetChanged();
                            }
                        } else {
                            itemCount = 0;
                        }
                    }
                    break;
                case 202:
                    if ((d != null)
                            && (d.length >= 12))
                    {
                        // The reply has a 12-byte header whose getVersion gives the zone count,
                        // followed by 108-byte zone records.
                        FIXEDHEADER rsp	= new FIXEDHEADER(d);
                        System.out.println("AUTH_AV_IO_Proto.IOCTRL_TYPE_GET_ALARM_SETTINGS_RESP,getNumZone=" + rsp.getVersion());
                        int cnt = rsp.getVersion();
                        int size = 108;
                        CardState state = null;
                        int index = 0;
                        // The bound works as in parseSmartDevices with a 12-byte header. For
                        // example, count 2 in a 200-byte reply reads only zone 0, because zone 1
                        // would need 228 bytes.
                        for (int i = 0; i < cnt && 12 + (i + 1) * size <= d.length; i++)
                        {
                            state = new CardState(d, 12+i*size);
                            // Zones with mode 0 are skipped, and so are zones whose protocol is
                            // neither 126 nor 127.
                            if (state.getMode()==0)
                                continue;
                            if(state.getProtocol()!= 126&&state.getProtocol()!=127){
                              continue;
                            }

                            String shortName = "";
                            index++;
                            if(state.getName().length()>=12){
                                // Same label format as the 117 case, built from the first three
                                // serial bytes instead of dataB.
                                shortName = state.getName().substring(0,12)+"..."+"["+String.format("0x%s-0x%s-0x%s", Integer.toHexString(state.getSerial()[0]&0xFF),Integer.toHexString(state.getSerial()[1]&0xFF),Integer.toHexString((state.getSerial()[2]&0xFF)))+"]";
                             }else {
                                shortName = state.getName() + " [" + String.format("0x%s-0x%s-0x%s", Integer.toHexString(state.getSerial()[0]&0xFF), Integer.toHexString(state.getSerial()[1]&0xFF), Integer.toHexString((state.getSerial()[2]&0xFF))) + "]";
                            }
                            itemLabels.add(shortName);
                            entryTypes.add("");    // set device type
                            Message2 message = new Message2();
                            // Message2.nextId marks an alarm-zone entry; onItemClick opens the ECO
                            // alarm editor for it.
                            message.code = Message2.nextId;
                            message.text = state.getName();
                            message.payload = state;
                            entries.add(message);
                        }
                        // Refreshes the list as in the 117 case, but only when at least one zone
                        // was added.
                        if(index>0){
                            if(sortMode==1){
                                sortAscending();
                            } else if(sortMode==2){
                                sortDescending();
                            } else {
                                TwoStringAdapter itemAdapter = (TwoStringAdapter) itemListView.getAdapter();
                                itemAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Opens the same dialog as a failed send and detaches from the session.
                case 101:
                    Intent intent2 = new Intent(IPCSettingSwitch.this, IOS_Dialog.class);
                    startActivity(intent2);
                    releaseDeviceSession();
                    break;
                default:
                    break;

            }
            // Passed on to the base Handler after the switch, for every message type.
            super.handleMessage(msg);

        }
    };

    /**
     * Compares two names with the collator of the current locale.
     * @return -1小于，0等于，1大于
     */
    public int compareAscending(Object o1, Object o2)
    {
        // Both arguments must be Strings; the sort comparators pass Message2.text.
        String s1 = (String) o1;
        String p2 = (String) o2;
        // A new Collator is obtained on every call, and the strings are compared up to twice; the
        // result is reduced to -1, 0 or 1.
        Collator collator = Collator.getInstance(this.locale);
        if (collator.compare(s1, p2) < 0) {
            return -1;
        } else if (collator.compare(s1, p2) > 0) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Compares two names with the collator of the current locale, in reverse order.
     * @return 1小于，0等于，-1大于
     */
    public int compareDescending(Object o1, Object o2)
    {
        // The same comparison as compareAscending with the signs swapped, so sorting with it
        // reverses the collator order.
        String s1 = (String) o1;
        String p2 = (String) o2;
        Collator collator = Collator.getInstance(this.locale);
        if (collator.compare(s1, p2) < 0) {
            return 1;
        } else if (collator.compare(s1, p2) > 0) {
            return -1;
        } else {
            return 0;
        }
    }

    protected void releaseDeviceSession()
    {
        // Removes the listener from the session that is current now, which may differ from the one
        // it was added to if currentDevice2 changed in between.
        DeviceSession session = ActivityLiveView_v3.currentDevice2;
        if(session==null){
            MessageUtils.showToast(
                    IPCSettingSwitch.this,
                    getResources().getString(R.string.yc_err_invalid_index)
            );
            return;
        }
        session.removeDataListener(this);
    }

    @Override
    protected void onStart() {
        // Runs on first start and again each time the activity becomes visible, including the
        // return from an editor, which re-registers the listener that onItemClick removed.
        initViews();
        requestDeviceList();
        for (protocol.Message2 msg:entries
             ) {
        }
        // entries is cleared here because initViews does not clear it. itemLabels and entryTypes
        // were just created empty, so the three lists start aligned before any reply arrives.
        entries.clear();
        itemLabels.clear();
        entryTypes.clear();
        // The smart-device list is requested before the alarm settings, but each handler appends
        // whenever its reply arrives, so the unsorted order follows reply arrival.
        requestSmartDevSettings();
        requestAlarmSettings();
        // super.onStart is called only after the requests are sent.
        super.onStart();
    }


    /**
     * Passes a device response to the UI thread.
     */
    @Override
    public void onDataReceived(int ioType, Object ioRespType, byte[] data) {

        // The reply type becomes msg.what, which is what the handler switches on; the payload goes
        // under the "data" key that handleMessage reads.
        Message message = this.messageHandler.obtainMessage();
        message.what = ioType;
        message.obj = ioRespType;
        // Without data no bundle is set, and every handler case that reads d checks it for null.
        if (data!=null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            message.setData(bundle);
        }
        this.messageHandler.sendMessage(message);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Intent intent = null;
        // An add-menu position outside 0 to 2 returns before the listener is removed.
        if (parent.getId() == R.id.sw_add_item) {
            switch (position) {
                case 0:
                    intent = new Intent(this, CreateSwQrcode.class);
                    startActivity(intent);
                    break;
                case 1:
                    intent = new Intent(this, CreateSwManual.class);
                    startActivity(intent);
                    break;
                case 2:
                    intent = new Intent(this, CreateSwTrain.class);
                    startActivity(intent);
                    break;
                default:
                    return;
            }
        } else if (parent.getId() == R.id.sw_items) {
            // position indexes entries directly. This holds only while itemLabels and entries are
            // in the same order, which the sort methods restore.
            Message2 entry = entries.get(position);
            // Smart-device entries open an editor with the record and its row position, using
            // request code 3; alarm entries use code 1. onActivityResult ignores both.
            if(entry.code==Message2.version){
                CardRecord2 record = (CardRecord2) entry.payload;
                if (record==null) {
                    return;
                }
                // Only card type 23 opens the RF air-conditioner editor; every other type opens
                // the switch editor.
                if(record.getCardTypeUnsigned()!=23)
                    intent = new Intent(this, IPCSettingSwitchEdit2.class);
                else
                    intent = new Intent(this, IPCSettingAircRFEdit.class);
                intent.putExtra("intent_smartdevice_object", record);
                // The position passed is the row index in entries, which after a sort differs from
                // the order of the reply.
                intent.putExtra("intent_smartdevice_index", position);
                startActivityForResult(intent, 3);
            }else if(entry.code==Message2.nextId){
                // Alarm zones are sent to the ECO alarm editor without a position.
                CardState alarmState = (CardState) entry.payload;
                if (alarmState==null) {
                    return;
                }
                intent = new Intent(this, IPCSettingECOAlarmEdit.class);
                intent.putExtra("intent_smartdevice_object", alarmState);
                startActivityForResult(intent, 1);
            }

        } else {
            return;
        }
        // Reached after any started screen, including the add screens. The listener stays off
        // until onStart registers it again, so replies arriving in the meantime are not delivered
        // here.
        releaseDeviceSession();
    }
}
