/*
 * Builds one page of the live-view screen as a support-library Fragment. onCreateView reads a page
 * index from the arguments, takes that page's {device type, device id} row from the activity's
 * preset table, and switches on the type to inflate a layout and attach a panel object to it.
 * Device-remote types first look the id up in the session's pushChannels and pick a voice layout
 * on a match; otherwise they search a per-type session list, send command 118 for a mode 2 device,
 * and pick the regular layout. List types build a panel that supplies a ListView and an adapter,
 * which are joined after the switch. The session and activity from the constructor are passed to
 * the panels, while rootView, selectedDevice and the panel fields keep whatever the last call left
 * in them.
 */
package app.remote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import android.support.v4.app.Fragment;

import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.ActivityMain;
import net.zalvelix.plus.DeviceSession;
import net.zalvelix.plus.R;

import protocol.CardRecord2;
import protocol.IntEncoder2;

/**
 * The annotation silences lint's ValidFragment check, which flags fragment classes whose only
 * constructor takes arguments, as the one below does.
 */
@SuppressLint("ValidFragment")
public class LiveViewHost
        extends Fragment {


    /**
     * The 32x2 array set here is only the value before the first view is built, because
     * onCreateView replaces it with the activity's preset table. Each row is read as {device type,
     * device id}.
     */
    private int[][] stateTable = new int[32][2];
    private int currentIndex = 0;
    /**
     * Because this is a field, any case that inflates nothing returns whatever view an earlier
     * call left here. On the first call that is null.
     */
    View rootView = null;

    /**
     * Argument key whose int value picks the preset table row for this page. Bundle.getInt returns
     * 0 when the key is absent, so such a page reads row 0.
     */
    final public String bundleKey = "object1";
    /**
     * Written only by the AlarmDeviceSection cases, 100 to 121. It holds the same adapter those
     * cases hand to their list after the switch.
     */
    private BaseAdapter currentAdapter;
    /**
     * Written only by cases 7 and 9, which store the SwitchListView adapter here and in mAdapter.
     */
    private BaseAdapter pageAdapter;



    /**
     * Holds the device the lookup loops matched to the page id. It survives between calls, and
     * only cases 25, 0, 3 and 4 clear it before searching, so in the other device cases a device
     * from an earlier call can pass their null tests.
     */
    private CardRecord2 selectedDevice = null;
    private Context appContext;
    /**
     * Its channel lists are searched by id, it receives command 118, and it is passed to each
     * panel. When it is null, each device-lookup case stops before inflating anything.
     */
    private DeviceSession deviceHost;
    /**
     * Supplies the preset table, receives refresh() when command 118 returns a negative result,
     * receives the control bar in case 999 and the clicked row in case 1004, and is passed to each
     * panel. onCreateView uses it without a null check.
     */
    private ActivityLiveView_v3 liveView;
    /**
     * Set by case 1004. The item-click listener reads it through getSortPanel at click time, so a
     * click uses whichever panel the latest call built.
     */
    private SceneSortPanel sortPanel;
    /**
     * Null until case 999 first runs. That null test is how case 999 tells a first build from a
     * rebuild.
     */
    private LiveViewControlBar liveViewControl;
    /**
     * The panel fields here and below are written only by the switch in onCreateView and keep the
     * last panel of their kind. Several cases share one field: fskPanel serves 508, 27, 8, 88 and
     * 89; airPanel serves 9 and 7; healthPanel serves 122 and 124; scenePanel serves 100 to 121.
     */
    private FeederPanel ledStripPanel;



    private SoundListView acPanel;
    private EcoListController roomPanel;
    private AlarmDeviceSection scenePanel;
    private SceneListView deviceGroupPanel;
    private AreaListPanel remoteControlPanel;
    private LampListPanel curtainPanel;
    private ColorLampPanel gatePanel;
    private SwitchListView airPanel;
    private DeviceListView fskPanel;
    private AutoBedList doorPanel;

    private AlarmDeviceList weatherPanel;
    private AlarmSettingsPanel motionPanel;
    private LampListController climateSchedulePanel;
    private DoorLockListPanel lockPanel;
    /**
     * schedulePanel and medicationPanel share the type MedicationListView. Case 507 fills the
     * first and case 135 the second, each on the listview_schedule layout with its own title
     * string.
     */
    private MedicationListView schedulePanel;
    private MedicationListView medicationPanel;
    private ValveListController sensorPanel;
    private ZoneListView healthPanel;
    private VoiceListPanel alarmPanel;

    private IrListPanel dimmerPanel;


    private LightGroupPanelImpl lightGroupPanel;

    private IrTvListView sceneGroupPanel;

    private VocIrPanel timerPanel;

    private IrOtherListView ruleListPanel;
    private AlarmDeviceList2 lightPanel;

    /**
     * Stores the session and the activity that every page built by this fragment uses. Both are
     * passed unchanged to the panels created in onCreateView.
     */
    @SuppressLint("ValidFragment")
    public LiveViewHost(DeviceSession camCtl, ActivityLiveView_v3 activity) {
        super();
        this.appContext = getActivity();
        deviceHost = camCtl;
        liveView = activity;
    }
    /**
     * Package-level accessor for another instance's activity. The case 1004 click listener reaches
     * the activity through it.
     */
    static ActivityLiveView_v3 getLiveView(LiveViewHost liveViewPager) {
        return liveViewPager.liveView;
    }

    /**
     * Package-level accessor for another instance's sort panel. The case 1004 click listener calls
     * it on each click, so it returns the field's value at that moment.
     */
    static SceneSortPanel getSortPanel(LiveViewHost liveViewPager) {
        return liveViewPager.sortPanel;
    }

    /**
     * Builds the view for one page. The row at the argument index gives the type, which picks a
     * case, and the id used to find the device or to seed some list panels. List cases only set
     * listview and mAdapter, which are joined after the switch; the other cases attach their panel
     * to the inflated layout themselves. Example: index 2 with row {9, 40} reaches case 9, which
     * builds a SwitchListView, asks it for adapter 1 and returns the inflated listview layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        int dtype;  // device type
        int serial; // device id
        // getArguments() must return a Bundle, because the lookups below dereference it without a
        // check.
        Bundle bundle = getArguments();


        // Both stay null for cases that wire their own views, so the adapter step after the switch
        // is skipped for them.
        BaseAdapter mAdapter = null;
        ListView listview = null;

        // each row of the preset table holds {device type, device id} for a page
        stateTable = liveView.getPresetTable();
        serial = stateTable[bundle.getInt(bundleKey)][1];
        dtype = stateTable[bundle.getInt(bundleKey)][0];

        // Types not listed reach default, which inflates ac_v3 with no panel. Type 106 is listed
        // but builds nothing.
        switch (dtype) {

                // Device pages follow one pattern: a match in pushChannels leads to the voice
                // layout, and a match only in a per-type list leads to the regular layout. For
                // this type the per-type list is timedChannels. Example: id 7 is absent from
                // pushChannels but present in timedChannels with mode 2, so command 118 is sent
                // with the bytes of 7 and dvd_v5 is inflated.
                case 2://DVD

                    {


                        // With no session, nothing is inflated and rootView keeps its earlier
                        // value.
                        if (deviceHost == null)
                            break;

                        // mFlag records a match in pushChannels, and only that match leads to the
                        // voice layout below.
                        boolean mFlag = false;
                        for (CardRecord2 tmp :deviceHost.pushChannels) {
                            if (tmp.getSerial() == serial) {
                                selectedDevice = tmp;
                                mFlag = true;
                                break;
                            }
                        }

                        // selectedDevice is not cleared in this case, so a device kept from an
                        // earlier call passes the null test below even when timedChannels holds no
                        // match.
                        if (!mFlag) {

                            for (CardRecord2 tmp : deviceHost.timedChannels) {
                                if (tmp.getSerial() == serial) {
                                    selectedDevice = tmp;
                                    // A mode 2 device gets command 118 carrying the id encoded by
                                    // IntEncoder2, with the byte length passed alongside. A
                                    // negative result only triggers liveView.refresh(), and the
                                    // page is still built.
                                    if (selectedDevice.getMode() == 2) {
                                        byte[] y = IntEncoder2.intToBytes(serial);
                                        if (deviceHost != null && deviceHost.sendIoCtrlRaw(118, y, y.length) < 0) {
                                            liveView .refresh();

                                        }
                                    }
                                    break;
                                }
                            }

                            // This break sits outside the loop, so it leaves the whole switch. An
                            // id found in neither list builds no page.
                            if (selectedDevice == null)
                                break;

                            rootView = inflater.inflate(R.layout.dvd_v5, container, false);
                            new RemoteControlPanel(getActivity(), liveView, deviceHost, rootView, selectedDevice, serial);
                            // Leaves the switch so that the voice layout below is reached only
                            // after a pushChannels match.
                            break;

                        }
                        // Reached only when mFlag is true, with selectedDevice holding the
                        // pushChannels entry.
                        rootView = inflater.inflate(R.layout.voc_dvd, container, false);

                        new DvdPanelController(getActivity(), liveView, deviceHost, rootView, selectedDevice);


                    }break;
                // The DeviceListView cases each pass their own title string and an adapter code.
                // The code differs from the page type for 508 (703), 88 (701) and 89 (702), while
                // 27 and 8 pass their own type.
                case 508: {

                    rootView = inflater.inflate(R.layout.listview, container, false);
                    String mStr = getString(R.string.fsk_lift_list).toString();
                    fskPanel = new DeviceListView(getActivity(), liveView, deviceHost, rootView, mStr );
                    listview = fskPanel.getListView();
                    mAdapter = fskPanel.createAdapter(703);
                }
        break;
                case 27: {

                    rootView = inflater.inflate(R.layout.listview, container, false);
                    String mStr = getString(R.string.fsk_roll_gate_list).toString();
                    fskPanel = new DeviceListView(getActivity(), liveView, deviceHost, rootView, mStr );
                    listview = fskPanel.getListView();
                    mAdapter = fskPanel.createAdapter(27);
                }
                break;
                case 8: {

                    rootView = inflater.inflate(R.layout.listview, container, false);
                    String mStr = getString(R.string.fsk_curtain_list).toString();
                    fskPanel = new DeviceListView(getActivity(), liveView, deviceHost, rootView, mStr );
                    listview = fskPanel.getListView();
                    mAdapter = fskPanel.createAdapter(8);
                }
                break;
                case 88: {

                    rootView = inflater.inflate(R.layout.listview, container, false);
                    String mStr = getString(R.string.fsk_other_list).toString();
                    fskPanel = new DeviceListView(getActivity(), liveView, deviceHost, rootView, mStr );
                    listview = fskPanel.getListView();
                    mAdapter = fskPanel.createAdapter(701);
                }
                break;
                case 89: {

                    rootView = inflater.inflate(R.layout.listview, container, false);
                    String mStr = getString(R.string.fsk_window_control_list).toString();
                    fskPanel = new DeviceListView(getActivity(), liveView, deviceHost, rootView, mStr );
                    listview = fskPanel.getListView();
                    mAdapter = fskPanel.createAdapter(702);
                }
                break;
            // Builds a SceneListView list that takes the static ActivityMain.typeface. Its adapter
            // takes no argument and is attached after the switch.
            case 501: {
                rootView = inflater.inflate(R.layout.listview, container, false);
                deviceGroupPanel = new SceneListView(getActivity(), liveView, deviceHost, rootView, ActivityMain.typeface);
                listview = deviceGroupPanel.getListView();
                mAdapter = deviceGroupPanel.createAdapter();
            }
            break;
            // For type 14 the fallback list is busyChannels (where the trainer keeps stereos), and the regular page uses the stereo
            // layout.
            case 14: //音像
                {

                    int i;
                    // Uses the same lookup as the DVD case with an index loop over pushChannels.
                    // selectedDevice is not cleared first, so an earlier device survives a miss.
                    if (deviceHost == null)
                        break;

                    boolean mFlag = false;
                    for (i = 0; i < deviceHost.pushChannels.size(); i++) {
                        CardRecord2 tmp = (CardRecord2) deviceHost.pushChannels.get(i);
                        if (tmp.getSerial() == serial) {
                            selectedDevice = tmp;
                            mFlag = true;
                            break;
                        }
                    }

                    if (!mFlag) {

                        for (CardRecord2 tmp : deviceHost.busyChannels) {
                            if (tmp.getSerial() == serial) {
                                selectedDevice = tmp;
                                // Mode 2 stereos get command 118 with the encoded id. A negative
                                // result calls refresh() and the stereo page is still inflated.
                                if (selectedDevice.getMode() == 2) {
                                    byte[] y = IntEncoder2.intToBytes(serial);
                                    if (deviceHost != null && deviceHost.sendIoCtrlRaw(118, y, y.length) < 0) {
                                        liveView .refresh();

                                    }
                                }
                                break;
                            }
                        }

                        // Ends the switch with no new view when busyChannels has no match and no
                        // earlier device is held.
                        if (selectedDevice == null)
                            break;

                        rootView = inflater.inflate(R.layout.stereo, container, false);
                        new SteButtonPanel(getActivity(), liveView, deviceHost, rootView, selectedDevice, serial);


                        break;
                    }

                    // Voice layout, built only when the id was found in pushChannels.
                    rootView = inflater.inflate(R.layout.voc_stereo, container, false);
                    new RemoteKeyPanel(getActivity(), liveView, deviceHost, rootView, selectedDevice);




                }
            break;

            case 25:
                {

                    // Cleared here, unlike the DVD and stereo cases, so the null test below
                    // reflects only this call's search of syncChannels.
                    selectedDevice = null;
                    int y;
                    if (deviceHost == null)
                        break;
                    boolean mFlag = false;
                    for (y = 0; y < deviceHost.pushChannels.size(); y++) {
                        CardRecord2 m = (CardRecord2) deviceHost.pushChannels.get(y);
                        if (m.getSerial() == serial) {
                            selectedDevice = m;
                            mFlag = true;
                            break;
                        }
                    }

                    if (!mFlag) {

                        // For type 25 the fallback list is syncChannels (where the trainer keeps sweepers).
                        for (CardRecord2 m : deviceHost.syncChannels) {
                            if (m.getSerial() == serial) {
                                selectedDevice = m;
                                // A mode 2 device gets command 118 with the encoded id. Failure
                                // only triggers refresh() before droid_sweep is inflated.
                                if (selectedDevice.getMode() == 2) {
                                    byte[] u = IntEncoder2.intToBytes(serial);
                                    if (deviceHost != null && deviceHost.sendIoCtrlRaw(118, u, u.length) < 0) {
                                        liveView .refresh();

                                    }
                                }
                                break;
                            }
                        }

                        if (selectedDevice == null)
                            break;
                        // The regular layout's handler also receives the id read from the preset
                        // row.
                        rootView = inflater.inflate(R.layout.droid_sweep, container, false);
                        new PtzButtonHandler(getActivity(), liveView, deviceHost, rootView, selectedDevice, serial);



                    } else {

                        // Voice layout for an id found in pushChannels.
                        rootView = inflater.inflate(R.layout.voc_droid_sweep, container, false);
                        new RobotControlPanel(getActivity(), liveView, deviceHost, rootView, selectedDevice);

                    }

                }
                break;
            // Cases 9 and 7 build the same SwitchListView list and differ only in the adapter
            // argument: 1 for type 9 and 0 for type 7. The adapter is kept in pageAdapter and also
            // joined to the list after the switch.
            case 9: {


                    rootView = inflater.inflate(R.layout.listview, container, false);
                    airPanel = new SwitchListView(getActivity(), liveView, deviceHost, rootView, ActivityMain.typeface);
                    pageAdapter = airPanel.createAdapter(1);
                    listview = airPanel.getListView();
                    mAdapter = pageAdapter;
                }break;
            case 7:{
                    rootView = inflater.inflate(R.layout.listview, container, false);
                    airPanel = new SwitchListView(getActivity(), liveView, deviceHost, rootView, ActivityMain.typeface);
                    pageAdapter = airPanel.createAdapter(0);
                    listview = airPanel.getListView();
                    mAdapter =pageAdapter;
                }break;
            // Lookup order is pushChannels, then cacheChannels, then queuedChannels. A device from
            // a fallback list is routed by its unsigned card type: 1 goes to ac_v4, or to
            // ac_trained_v3 in mode 2, and 23 goes to ac_central; any other type builds no view.
            // Example: card type 1, mode 2, and command 118 returns -1, so refresh() runs and the
            // switch ends with no view.
            case 1:

               {
                    int i;

                    if (deviceHost == null)
                        break;

                    boolean mFlag = false;
                    for (i = 0; i < deviceHost.pushChannels.size(); i++) {
                        CardRecord2 tmp = (CardRecord2) deviceHost.pushChannels.get(i);
                        if (tmp.getSerial() == serial) {
                            selectedDevice = tmp;
                            mFlag = true;
                            break;
                        }
                    }

                    if (!mFlag) {
                        // This search has no mode check. Command 118 is sent only in the card type
                        // 1, mode 2 branch below.
                        for (CardRecord2 tmp : deviceHost.cacheChannels) {
                            if (tmp.getSerial() == serial) {
                                selectedDevice = tmp;
                                break;
                            }
                        }
                        // queuedChannels is searched only when selectedDevice is still null. Since
                        // this case does not clear it, a device held from an earlier call skips
                        // this search.
                        if (selectedDevice == null) {
                            for (CardRecord2 tmp : deviceHost.queuedChannels) {
                                if (tmp.getSerial() == serial) {
                                    selectedDevice = tmp;
                                    break;
                                }
                            }
                            if (selectedDevice == null)
                                break;
                        }

                        if (selectedDevice.getCardTypeUnsigned() == 1) {
                            if (selectedDevice.getMode() != 2) {
                                if (selectedDevice == null)
                                    break;
                                rootView = inflater.inflate(R.layout.ac_v4, container, false);
                                new AcControlPanel(getActivity(), liveView, deviceHost, rootView, selectedDevice);

                            } else {

                                byte[] y = IntEncoder2.intToBytes(serial);
                                // Unlike the other device cases, a failed send here ends the case
                                // with no trained layout inflated.
                                if (deviceHost.sendIoCtrlRaw(118, y, y.length) < 0) {
                                    liveView .refresh();

                                    break;
                                }

                                rootView = inflater.inflate(R.layout.ac_trained_v3, container, false);
                                new AcControlPanel2(getActivity(), liveView, deviceHost, rootView, selectedDevice);

                            }
                            break;
                        }

                        // Card types other than 1 and 23 reach the break below with no layout
                        // inflated.
                        if (selectedDevice.getCardTypeUnsigned() == 23) {
                            rootView = inflater.inflate(R.layout.ac_central, container, false);
                            new AcRemoteController(getActivity(), liveView, deviceHost, rootView, selectedDevice);
                        }
                        break;
                    }

                    // Voice layout for an id found in pushChannels, whatever its card type.
                    rootView = inflater.inflate(R.layout.voc_ac, container, false);

                    new AcPanelController(getActivity(), liveView, deviceHost, rootView, selectedDevice);





                }break;
            // Types 0 and 3 share one TV page. The fallback list is retryChannels, and
            // selectedDevice is cleared first.
            case 0 :
            case 3 :
                 {

                    selectedDevice = null;
                    if (deviceHost == null)
                        break;

                    boolean mFlag = false;
                    for (CardRecord2 tmp :deviceHost.pushChannels) {
                        if (tmp.getSerial() == serial) {
                            selectedDevice = tmp;
                            mFlag = true;
                            break;
                        }
                    }
                    if (!mFlag) {

                        for (CardRecord2 tmp :deviceHost.retryChannels) {
                            if (tmp.getSerial() == serial) {
                                selectedDevice = tmp;
                                // A mode 2 device gets command 118 with the encoded id. A negative
                                // result calls refresh() and tv_v5 is still built.
                                if (selectedDevice.getMode() == 2) {
                                    byte[] y = IntEncoder2.intToBytes(serial);
                                    if (deviceHost != null && deviceHost.sendIoCtrlRaw(118, y, y.length) < 0) {
                                        liveView .refresh();

                                    }
                                }
                                break;
                            }
                        }
                        if (selectedDevice == null)
                            break;
                        // Regular TV layout; its controller receives the id from the preset row as
                        // well as the device.
                        rootView = inflater.inflate(R.layout.tv_v5, container, false);
                        new TvRemoteController(getActivity(), liveView, deviceHost, rootView, selectedDevice, serial);



                    } else {

                        rootView = inflater.inflate(R.layout.voc_tv, container, false);
                        new TvRemoteView(getActivity(), liveView, deviceHost, rootView, selectedDevice);

                    }

                }break;
            // The fallback list is waitingChannels. selectedDevice is not cleared first, so an
            // earlier device can pass the null test below.
            case 5:
                {
                    if (deviceHost == null)
                        break;

                    boolean mFlag = false;
                    for (CardRecord2 tmp :deviceHost.pushChannels) {
                        if (tmp.getSerial() == serial) {
                            selectedDevice = tmp;
                            mFlag = true;
                            break;
                        }
                    }
                    if (!mFlag) {

                        for (CardRecord2 tmp : deviceHost.waitingChannels) {
                            if (tmp.getSerial() == serial) {
                                selectedDevice = tmp;
                                if (selectedDevice.getMode() == 2) {
                                    byte[] y = IntEncoder2.intToBytes(serial);
                                    if (deviceHost != null && deviceHost.sendIoCtrlRaw(118, y, y.length) < 0) {
                                        liveView .refresh();

                                    }
                                }
                                break;
                            }
                        }
                        if (selectedDevice == null)
                            break;

                        // Regular layout built on a waitingChannels match; RemoteControlPanel2
                        // also receives the id.
                        rootView = inflater.inflate(R.layout.project, container, false);
                        new RemoteControlPanel2(getActivity(), liveView, deviceHost, rootView, selectedDevice, serial);

                    } else {

                        // Voice layout for an id found in pushChannels.
                        rootView = inflater.inflate(R.layout.voc_project, container, false);

                        new ProjectorRemoteView(getActivity(), liveView, deviceHost, rootView, selectedDevice);

                    }

                }
            break;

            // Builds a DoorLockListPanel list whose no-argument adapter is attached after the
            // switch.
            case 11:
                {
                    rootView = inflater.inflate(R.layout.listview, container, false);
                    lockPanel = new DoorLockListPanel(getActivity(), liveView, deviceHost, rootView);
                    listview = lockPanel.getListView();
                    mAdapter = lockPanel.createAdapter();

                }break;

            // The fallback list is doneChannels. The regular page uses tv_v3 and the voice page
            // uses voc_stb, and selectedDevice is not cleared first.
            case 13: {

                    if (deviceHost == null)
                        break;

                    boolean mFlag = false;
                    for (CardRecord2 deviceHandler :deviceHost.pushChannels) {
                        if (deviceHandler.getSerial() == serial) {
                            selectedDevice = deviceHandler;
                            mFlag = true;
                            break;
                        }
                    }

                    if (!mFlag) {

                        for (CardRecord2 deviceHandler :deviceHost.doneChannels) {
                            if (deviceHandler.getSerial() == serial) {
                                selectedDevice = deviceHandler;
                                // A mode 2 device gets command 118 with the encoded id. A negative
                                // result calls refresh() and the page is still built.
                                if (selectedDevice.getMode() == 2) {
                                    byte[] y = IntEncoder2.intToBytes(serial);
                                    if (deviceHost != null && deviceHost.sendIoCtrlRaw(118, y, y.length) < 0) {
                                        liveView .refresh();

                                    }
                                }
                                break;
                            }
                        }

                        if (selectedDevice == null)
                            break;

                        rootView = inflater.inflate(R.layout.tv_v3, container, false);
                        new TvRemoteHandler(getActivity(), liveView, deviceHost, rootView, selectedDevice, serial);

                    } else {

                        rootView = inflater.inflate(R.layout.voc_stb, container, false);

                         new StbRemoteView(getActivity(), liveView, deviceHost, rootView, selectedDevice);


                    }

                }break;

            // Cases 16, 20, 19 and 28 each build one list panel with a no-argument adapter, which
            // is attached to the list after the switch.
            case 16:
                {
                    rootView = inflater.inflate(R.layout.listview, container, false);
                    curtainPanel = new LampListPanel(getActivity(), liveView, deviceHost, rootView);
                    listview = curtainPanel.getListView();
                    mAdapter = curtainPanel.createAdapter();
                }break;

            case 20:
                {
                    rootView = inflater.inflate(R.layout.listview, container, false);
                    gatePanel = new ColorLampPanel(getActivity(), liveView, deviceHost, rootView);
                    listview = gatePanel.getListView();
                    mAdapter = gatePanel.createAdapter();



                }break;
            case 19:
                {
                    rootView = inflater.inflate(R.layout.listview, container, false);
                    ledStripPanel = new FeederPanel(getActivity(), liveView, deviceHost, rootView);
                    listview = ledStripPanel.getListView();
                    mAdapter = ledStripPanel.createAdapter();

                }break;

            case 28:
                {
                    rootView = inflater.inflate(R.layout.listview, container, false);
                    doorPanel = new AutoBedList(getActivity(), liveView, deviceHost, rootView);
                    listview = doorPanel.getListView();
                    mAdapter = doorPanel.createAdapter();
                }break;

            case 17: //dehumidifier

                {

                    int i;
                    // Same lookup as the stereo case, and selectedDevice is not cleared first. The
                    // regular page is dehum with ControlPanel, which also receives the id.
                    if (deviceHost == null)
                        break;

                    boolean mFlag = false;
                    for (i = 0; i < deviceHost.pushChannels.size(); i++) {
                        CardRecord2 tmp = (CardRecord2) deviceHost.pushChannels.get(i);
                        if (tmp.getSerial() == serial) {
                            selectedDevice = tmp;
                            mFlag = true;
                            break;
                        }
                    }
                    if (!mFlag) {
                        // For type 17 the fallback list is readyChannels (where the trainer keeps dehumidifiers).
                        for (CardRecord2 tmp : deviceHost.readyChannels) {
                            if (tmp.getSerial() == serial) {
                                selectedDevice = tmp;
                                if (selectedDevice.getMode() == 2) {
                                    byte[] y = IntEncoder2.intToBytes(serial);
                                    if (deviceHost != null && deviceHost.sendIoCtrlRaw(118, y, y.length) < 0) {
                                        liveView .refresh();

                                    }
                                }
                                break;
                            }
                        }
                        if (selectedDevice == null)
                            break;

                        rootView = inflater.inflate(R.layout.dehum, container, false);
                         new ControlPanel(getActivity(), liveView, deviceHost, rootView, selectedDevice, serial);

                    } else {

                        // Voice layout for an id found in pushChannels.
                        rootView = inflater.inflate(R.layout.voc_dehumidifier, container, false);

                        new SwitchPanel(getActivity(), liveView, deviceHost, rootView, selectedDevice);

                    }

                }break;

       // The fallback list is failedChannels, and selectedDevice is cleared before the search, as
       // in cases 25, 0 and 3.
       case 4:{

                int i;
               selectedDevice = null;
               if (deviceHost == null)
                   break;


               boolean mFlag = false;
               for (i = 0; i < deviceHost.pushChannels.size(); i++) {
                   CardRecord2 tmp = (CardRecord2) deviceHost.pushChannels.get(i);
                   if (tmp.getSerial() == serial) {
                       selectedDevice = tmp;

                       mFlag = true;
                       break;
                   }
               }

               if (!mFlag) {



                   for (CardRecord2 tmp :deviceHost.failedChannels) {
                       if (tmp.getSerial() == serial) {
                           selectedDevice = tmp;
                           // A mode 2 device gets command 118 with the encoded id. A negative
                           // result calls refresh() before fan_v4 is inflated.
                           if (selectedDevice.getMode() == 2) {
                               byte[] y = IntEncoder2.intToBytes(serial);
                               if (deviceHost != null && deviceHost.sendIoCtrlRaw(118, y, y.length) < 0) {
                                   liveView .refresh();

                               }
                           }
                           break;
                       }
                   }
                   if (selectedDevice == null)
                       break;

                   rootView = inflater.inflate(R.layout.fan_v4, container, false);
                    new FanControlPanel(getActivity(), liveView, deviceHost, rootView, selectedDevice, serial);

               } else {

                   rootView = inflater.inflate(R.layout.voc_fan, container, false);

                   new FanControlPanel2(getActivity(), liveView, deviceHost, rootView, selectedDevice);
               }

           }break;




                // IrListPanel is the first list panel here to take the id from the preset row, as
                // cases 1110 to 1113 also do.
                case 41:
                {
                    rootView = inflater.inflate(R.layout.listview, container, false);
                    dimmerPanel= new IrListPanel(getActivity(),liveView,deviceHost,rootView,serial);
                    listview = dimmerPanel.getListView();

                    mAdapter = dimmerPanel.createAdapter();

                }
                break;
            // Builds a ValveListController list with a no-argument adapter.
            case 12:
                {
                    rootView = inflater.inflate(R.layout.listview, container, false);
                    sensorPanel = new ValveListController(getActivity(), liveView, deviceHost,rootView );
                    listview = sensorPanel.getListView();
                    mAdapter = sensorPanel.createAdapter();
                }
                break;

           // AlarmDeviceList2 takes a leading 1 and the activity before the context, an argument
           // order unlike most panels in this switch.
           case 33: {

                rootView = inflater.inflate(R.layout.listview, container, false);


               lightPanel = new AlarmDeviceList2(1, liveView, getActivity(), deviceHost, rootView);
                    listview = lightPanel.getListView();
                    mAdapter = lightPanel.createAdapter();
            }
            break;
            // SoundListView also takes the activity before the context, followed by the static
            // typeface.
            case 34:
                {
                    rootView = inflater.inflate(R.layout.listview, container, false);
                    acPanel = new SoundListView(liveView, getActivity(), deviceHost,rootView,ActivityMain.typeface);
                    listview = acPanel.getListView();
                    mAdapter = acPanel.createAdapter();

                }
                break;
            // Builds a VoiceListPanel list with a no-argument adapter.
            case 35:
                {
                    rootView = inflater.inflate(R.layout.listview, container, false);
                    alarmPanel = new VoiceListPanel(getActivity(), liveView, deviceHost,rootView );
                    listview = alarmPanel.getListView();
                    mAdapter = alarmPanel.createAdapter();
                }
                break;
            // Types 100 to 121 share AlarmDeviceSection. The first constructor argument varies by
            // type, with 120 and 121 both passing 0, and the adapter is created with the page
            // type. scenePanel and currentAdapter keep only the last page built.
            case 100:
                {
                    rootView = inflater.inflate(R.layout.listview, container, false);
                    scenePanel = new AlarmDeviceSection(3, liveView, getActivity(), deviceHost, rootView);
                    // Example: type 103 builds AlarmDeviceSection(6, ...) and calls
                    // createAdapter(103). Each of these cases follows the same order: inflate,
                    // construct, create the adapter, then fetch the list.
                    currentAdapter = scenePanel.createAdapter(100);
                    listview = scenePanel.getListView();
                    mAdapter = currentAdapter;
                }
                break;
            case 101:
                {
                    rootView = inflater.inflate(R.layout.listview, container, false);
                    scenePanel = new AlarmDeviceSection(5, liveView, getActivity(), deviceHost, rootView);
                    currentAdapter = scenePanel.createAdapter(101);
                    listview = scenePanel.getListView();
                    mAdapter = currentAdapter;
                }
                break;
            case 102:
                {
                    rootView = inflater.inflate(R.layout.listview, container, false);
                    scenePanel = new AlarmDeviceSection(4, liveView, getActivity(), deviceHost, rootView);
                    currentAdapter = scenePanel.createAdapter(102);
                    listview = scenePanel.getListView();
                    mAdapter = currentAdapter;
                }
                break;
            case 103:
                {
                    rootView = inflater.inflate(R.layout.listview, container, false);
                    scenePanel = new AlarmDeviceSection(6, liveView, getActivity(), deviceHost, rootView);
                    currentAdapter = scenePanel.createAdapter(103);
                    listview = scenePanel.getListView();
                    mAdapter = currentAdapter;
                }
                break;
            case 104:
                {
                    rootView = inflater.inflate(R.layout.listview, container, false);
                    scenePanel = new AlarmDeviceSection(7, liveView, getActivity(), deviceHost, rootView);
                    currentAdapter = scenePanel.createAdapter(104);
                    listview = scenePanel.getListView();
                    mAdapter = currentAdapter;
                }
                break;
            case 105:
                {
                    rootView = inflater.inflate(R.layout.listview, container, false);
                    scenePanel = new AlarmDeviceSection(9, liveView, getActivity(), deviceHost, rootView);
                    currentAdapter = scenePanel.createAdapter(105);
                    listview = scenePanel.getListView();
                    mAdapter = currentAdapter;
                }
                break;
            // rootView is not reassigned here, so the view returned is whatever an earlier call
            // left, or null on the first call.
            case 106:
                // no page is built for this type
                break;
            case 107:
                {
                    rootView = inflater.inflate(R.layout.listview, container, false);
                    scenePanel = new AlarmDeviceSection(8, liveView, getActivity(), deviceHost, rootView);
                    currentAdapter = scenePanel.createAdapter(107);
                    listview = scenePanel.getListView();
                    mAdapter = currentAdapter;
                }
                break;
            case 110:
                {
                    rootView = inflater.inflate(R.layout.listview, container, false);
                    scenePanel = new AlarmDeviceSection(2, liveView, getActivity(), deviceHost, rootView);
                    currentAdapter = scenePanel.createAdapter(110);
                    listview = scenePanel.getListView();
                    mAdapter = currentAdapter;
                }
                break;
            case 111:
                {
                    rootView = inflater.inflate(R.layout.listview, container, false);
                    scenePanel = new AlarmDeviceSection(12, liveView, getActivity(), deviceHost, rootView);
                    currentAdapter = scenePanel.createAdapter(111);
                    listview = scenePanel.getListView();
                    mAdapter = currentAdapter;
                }
                break;
            case 120:
                {
                    rootView = inflater.inflate(R.layout.listview, container, false);
                    scenePanel = new AlarmDeviceSection(0, liveView, getActivity(), deviceHost, rootView);
                    currentAdapter = scenePanel.createAdapter(120);
                    listview = scenePanel.getListView();
                    mAdapter = currentAdapter;
                }
                break;
            case 121:
                {
                    rootView = inflater.inflate(R.layout.listview, container, false);
                    scenePanel = new AlarmDeviceSection(0, liveView, getActivity(), deviceHost, rootView);
                    currentAdapter = scenePanel.createAdapter(121);
                    listview = scenePanel.getListView();
                    mAdapter = currentAdapter;
                }
                break;
            // Cases 122 and 124 share healthPanel and differ in title text and in the adapter
            // code, which equals the page type.
            case 122:
                {
                    rootView = inflater.inflate(R.layout.listview, container, false);
                    healthPanel = new ZoneListView(getActivity(), liveView, deviceHost, rootView,
                            getActivity().getText(R.string.txt_health_bed_wet).toString(), ActivityMain.typeface);
                    listview = healthPanel.getListView();
                    mAdapter = healthPanel.createAdapter(122);
                }
                break;
            case 124:
                {
                    rootView = inflater.inflate(R.layout.listview, container, false);
                    healthPanel = new ZoneListView(getActivity(), liveView, deviceHost, rootView,
                            getActivity().getText(R.string.txt_health_cry).toString(), ActivityMain.typeface);
                    listview = healthPanel.getListView();
                    mAdapter = healthPanel.createAdapter(124);
                }
                break;
            // Uses the listview_schedule layout, as case 507 does, with the medicine title.
            case 135:
                {
                    rootView = inflater.inflate(R.layout.listview_schedule, container, false);
                    medicationPanel = new MedicationListView(getActivity(), liveView, deviceHost, rootView,
                            getActivity().getText(R.string.tv_medication_medicine).toString());
                    listview = medicationPanel.getListView();
                    mAdapter = medicationPanel.createAdapter();
                }
                break;
            // AlarmSettingsPanel takes the motion title and the typeface, and its adapter is
            // created with the page type, 221.
            case 221:
                {
                    rootView = inflater.inflate(R.layout.listview, container, false);
                    motionPanel = new AlarmSettingsPanel(getActivity(), liveView, deviceHost, rootView,
                            getActivity().getText(R.string.txt_health_motion).toString(), ActivityMain.typeface);
                    listview = motionPanel.getListView();
                    mAdapter = motionPanel.createAdapter(221);
                }
                break;
            case 502:
                {
                    rootView = inflater.inflate(R.layout.listview, container, false);
                    remoteControlPanel = new AreaListPanel(getActivity(), deviceHost, rootView);
                    listview = remoteControlPanel.getListView();
                    // AreaListPanel gets the activity through createAdapter, not through its
                    // constructor.
                    mAdapter = remoteControlPanel.createAdapter(liveView);
                }
                break;
            // Builds a LampListController list with a no-argument adapter.
            case 504:
                {
                    rootView = inflater.inflate(R.layout.listview, container, false);
                    climateSchedulePanel = new LampListController(getActivity(), liveView, deviceHost, rootView);
                    listview = climateSchedulePanel.getListView();
                    mAdapter = climateSchedulePanel.createAdapter();
                }
                break;
            // Builds an EcoListController list with a no-argument adapter.
            case 506:
                {
                    rootView = inflater.inflate(R.layout.listview, container, false);
                    roomPanel = new EcoListController(getActivity(), liveView, deviceHost, rootView);
                    listview = roomPanel.getListView();
                    mAdapter = roomPanel.createAdapter();
                }
                break;
            // The same panel type as case 135, on the same layout, with the schedule title and
            // stored in a separate field.
            case 507:
                {
                    rootView = inflater.inflate(R.layout.listview_schedule, container, false);
                    schedulePanel = new MedicationListView(getActivity(), liveView, deviceHost, rootView,
                            getActivity().getText(R.string.txt_health_schedule).toString());
                    listview = schedulePanel.getListView();
                    mAdapter = schedulePanel.createAdapter();
                }
                break;
            case 999:
                {
                    // This case leaves listview null, so the adapter step after the switch is
                    // skipped. The fragment passes itself to LiveViewControlBar.
                    rootView = inflater.inflate(R.layout.liveview_control_v1, container, false);
                    // The control bar is built on each newly inflated layout. On later calls the
                    // new bar is handed to the activity and refreshControlBar is called.
                    boolean firstCreation = liveViewControl == null;
                    liveViewControl = new LiveViewControlBar(getActivity(), liveView, this, deviceHost, rootView);
                    // setControlBar runs on every build. refreshControlBar is called only when a
                    // bar existed before this call.
                    liveView.setControlBar(liveViewControl.getControlBar());
                    if (!firstCreation) {
                        liveView.refreshControlBar();
                    }
                }
                break;
            case 1000:
                {
                    rootView = inflater.inflate(R.layout.listview, container, false);
                    weatherPanel = new AlarmDeviceList(getActivity(), liveView, deviceHost, rootView, ActivityMain.typeface);
                    listview = weatherPanel.getListView();
                    mAdapter = weatherPanel.createAdapter();
                }
                break;
            case 1004:
                {
                    rootView = inflater.inflate(R.layout.sort_listview, container, false);
                    // The pager builds the page's views again after every list reply: the panel
                    // is built on each new layout, so its adapter reaches the list shown.
                    sortPanel = new SceneSortPanel(getActivity(), liveView, deviceHost, rootView);
                    // This page wires its own list and adapter, and listview stays null, so the
                    // step after the switch leaves this list alone.
                    sortPanel.getListView().setAdapter(sortPanel.registerAdapter());
                    // The listener reads the activity and the panel through the static accessors
                    // when a click happens, not when it is created.
                    sortPanel.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                            // Passes the clicked row position to the activity, then asks the
                            // panel's adapter to redraw. The null check covers registerAdapter
                            // returning null.
                            LiveViewHost.getLiveView(LiveViewHost.this).selectSortItem(position);
                            if (LiveViewHost.getSortPanel(LiveViewHost.this).registerAdapter() != null) {
                                LiveViewHost.getSortPanel(LiveViewHost.this).registerAdapter().notifyDataSetChanged();
                            }
                        }
                    });
                }
                break;
            // Cases 1110 to 1113 each build a list panel seeded with the id from the preset row
            // and a no-argument adapter.
            case 1110:
                {
                    rootView = inflater.inflate(R.layout.listview, container, false);
                    lightGroupPanel = new LightGroupPanelImpl(getActivity(), liveView, deviceHost, rootView, serial);
                    listview = lightGroupPanel.getListView();
                    mAdapter = lightGroupPanel.createAdapter();
                }
                break;
            case 1111:
                {
                    rootView = inflater.inflate(R.layout.listview, container, false);
                    sceneGroupPanel = new IrTvListView(getActivity(), liveView, deviceHost, rootView, serial);
                    listview = sceneGroupPanel.getListView();
                    mAdapter = sceneGroupPanel.createAdapter();
                }
                break;
            case 1112:
                {
                    rootView = inflater.inflate(R.layout.listview, container, false);
                    timerPanel = new VocIrPanel(getActivity(), liveView, deviceHost, rootView, serial);
                    listview = timerPanel.getListView();
                    mAdapter = timerPanel.createAdapter();
                }
                break;
            case 1113:
                {
                    rootView = inflater.inflate(R.layout.listview, container, false);
                    ruleListPanel = new IrOtherListView(getActivity(), liveView, deviceHost, rootView, serial);
                    listview = ruleListPanel.getListView();
                    mAdapter = ruleListPanel.createAdapter();
                }
                break;
            // Unknown types get ac_v3 with no panel or adapter, so the page shows that layout
            // unwired.
            default:
                rootView = inflater.inflate(R.layout.ac_v3, container, false);
                break;




        }//switch
        // Only the list cases set listview. The device cases and cases 999 and 1004 leave it null,
        // so no adapter is set here for them.
        if (listview != null) {
			listview.setAdapter(mAdapter);
        }// if
        // Returns the field rather than a local, so cases that inflated nothing hand back the view
        // of an earlier call.
        return rootView;

    }//onCreateView

}
