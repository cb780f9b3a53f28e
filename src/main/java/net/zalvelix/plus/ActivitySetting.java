/*
 * Adds a new camera to the shared list ActivityMain.devices, or edits one already in it. It checks
 * the form, saves through CameraDatabase and tells the caller the outcome through setResult with
 * the extras P2PDev_index, EqualsDefaultPWD and Create_insert. onCreate has to run bindViews, then
 * populateFields, then bindListeners, because populateFields reads the widgets and sets editing,
 * and bindListeners depends on editing. When packageType is 0 and the phone is online, a new
 * camera is saved later: onResult, or the verify screen's result at request 1000, finishes it
 * through saveDeviceAndFinish. LAN search and QR scanning only fill in the device ID field.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import app.remote.LoadingController;
import listener.ResultListener;
import camera.control.AuthPresenter;
import camera.control.AuthPresenterImpl;

import com.p2p.pppp_api.SearchLAN;
import com.p2p.pppp_api.SearchLAN_Result;

import java.util.ArrayList;
import java.util.List;

import net.zalvelix.signin.model.Result;
import net.zalvelix.signin.view.AuthIpcamVerifyActivity;

import network.NetworkChecker;
import permission.PermissionChecker;
import stats.StatsReporter;

/**
 * onCreate passes this activity to AuthPresenterImpl as its ResultListener, so server replies come
 * back in onResult. The fields hold the form widgets and the state of the one device being edited
 * or created.
 */
public class ActivitySetting extends Activity implements ResultListener {
    private EditText camNameEdit = null;
    private EditText devIdEdit = null;
    private EditText viewPwdEdit = null;
    private CheckBox defaultPwdCheck = null;
    private CheckBox hostCheck = null;
    private Button cancelButton = null;
    private Button saveButton = null;
    private Button qrcodeButton = null;
    private Button searchButton = null;
    private Button advancedButton = null;
    private TableRow passwordRow;
    private Spinner devTypeSpinner = null;
    /**
     * Created in onCreate. qrcodeListener gives it the camera permission name when that permission
     * is missing, and isLoading keeps a second load from starting while one is running.
     */
    private LoadingController pppHelper;

    /**
     * Set to true in populateFields whenever the intent has extras. It chooses between the update
     * and insert paths in saveListener, shows the advanced button in bindListeners, and makes
     * onResult cases 8 and 11 finish as an edit.
     */
    private boolean editing = false;
    /**
     * When editing, this is the element taken from ActivityMain.devices, so writing its fields
     * changes that list entry directly. For a new device it is a fresh DeviceSession, which the
     * save paths add to the list.
     */
    private DeviceSession device = null;
    /**
     * The device's position in ActivityMain.devices, read from the P2PDev_index extra, and -1 for
     * a new device. The edit result and the advanced screen receive it, and the duplicate check
     * skips that position.
     */
    private int deviceIndex = -1;
    /**
     * Holds the device UID as it was loaded, before any change made in the form.
     */
    private String originalDevId = null;
    /**
     * Set to true on each save click. It is cleared when packageType is 0 and there is no network,
     * which sends a new device down the path that gives it a negative id and Create_insert 99.
     */
    private boolean saving = false;

    /**
     * Created in onCreate with this activity as its listener. The replies to its addHost,
     * discardHost, editHost, queryPrivilege and addIdleHost calls are handled in onResult.
     */
    AuthPresenter serverRegistrar = null;

    /**
     * Backing list for SearchResultAdapter. Each LAN search clears and refills it, so a position
     * clicked in the search dialog indexes straight into this list.
     */
    private List<SearchLAN_Result> lanResults = new ArrayList<SearchLAN_Result>();

    private final int defaultOne = 1;

    /**
     * Sets up the device-type spinner, then fills the form. With no intent extras it prepares a
     * new camera; with extras it loads the device at P2PDev_index for editing.
     */
    private void populateFields() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Position 0 maps to streamCodec "c" and position 1 to "s". The selection listener, the
        // loading code below and saveListener all rely on this order.
        String[] items = {getString(R.string.str_cam), getString(R.string.str_smarthome)};
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        devTypeSpinner.setAdapter(adapter);
        devTypeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView adapterView, View view, int i, long l) {
                // This writes to device on every selection, so both branches below set device
                // before they select a spinner entry.
                device.streamCodec = (i == 0)
                        ? "c"
                        : "s";
            }

            @Override
            public void onNothingSelected(AdapterView adapterView) {
            }
        });
        // Any extras at all put the screen into edit mode, even when P2PDev_index is absent.
        if (bundle == null) {
            // new device: default password, camera type, first free preset name
            device = new DeviceSession(this.getApplication());
            defaultPwdCheck.setChecked(true);
            devTypeSpinner.setSelection(0);

            // The name search starts at the device count plus one and counts up until
            // ActivityMain.hasDevice reports the name unused. For example, with 2 devices and the
            // preset name with 3 already taken, it tries 3 and then settles on 4.
            int maxCamId = ActivityMain.devices.size() + 1;
            String camName = "";
            while (maxCamId >= 0) {
                camName = getText(R.string.cam_name_preset) + " " + maxCamId;
                if (!ActivityMain.hasDevice(camName)) {
                    break;
                }
                maxCamId++;
            }
            camNameEdit.setText(camName);
        } else {
            try {
                // editing is set before the device lookup, so the screen stays in edit mode even
                // if the steps after it throw.
                editing = true;
                // The host box starts unchecked and is checked only when deviceType is 0, the
                // value the save path treats as host.
                hostCheck.setChecked(false);
                deviceIndex = intent.getIntExtra("P2PDev_index", -1);
                // A device is loaded from the shared list only for a non-negative index.
                if (deviceIndex >= 0) {
                    device = ActivityMain.devices.get(deviceIndex);
                    camNameEdit.setText(device.userName);
                    devIdEdit.setText(device.deviceUid);
                    viewPwdEdit.setText(device.password);
                    originalDevId = device.deviceUid;
                    if (device.deviceType == 0) {
                        hostCheck.setChecked(true);
                    }
                }

                // Selecting the spinner entry also fires its listener, which writes the codec for
                // that position back into device.
                int index = device.streamCodec.equalsIgnoreCase("c")
                        ? 0
                        : 1;
                devTypeSpinner.setSelection(index);
                // For each codec type, the default-password box is checked when the stored
                // password matches that type's default literal, compared without case. Otherwise
                // the box is cleared and the password row is shown.
                if (device.streamCodec.equalsIgnoreCase("c")) {
                    if (device.password.equalsIgnoreCase("1234")) {
                        defaultPwdCheck.setChecked(true);
                    } else {
                        defaultPwdCheck.setChecked(false);
                        passwordRow.setVisibility(View.VISIBLE);
                    }
                } else if (device.streamCodec.equalsIgnoreCase("s")) {
                    if (device.password.equalsIgnoreCase("88888888")) {
                        defaultPwdCheck.setChecked(true);
                        passwordRow.setVisibility(View.GONE);
                    } else {
                        defaultPwdCheck.setChecked(false);
                        passwordRow.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception ex) {
                MessageUtils.showToast(this, "Exception:" + ex.getMessage());
            }
        }
    }

    /**
     * Checks the name and UID and rejects duplicates, then copies the form into device and asks
     * for confirmation. The actual save runs only in the dialog's positive button.
     */
    private View.OnClickListener saveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saving = true;
            String camName = camNameEdit.getText().toString().trim();
            // The UID is trimmed and upper-cased before it is checked and stored.
            String devUid = devIdEdit.getText().toString().trim().toUpperCase();
            if (camName.length() <= 0) {
                MessageUtils.showAlertDialog(ActivitySetting.this, ActivitySetting.this.getText(R.string.tips), ActivitySetting.this.getText(R.string.tips_input_camname), ActivitySetting.this.getText(R.string.btn_ok));
                return;
            }
            // Only an 18-character UID gets past these checks. A 5-character UID fails the first
            // one; a 12-character UID passes the first and is rejected by the second.
            if ((devUid.length() < 11) && (devUid.length() > 0)) {
                MessageUtils.showAlertDialog(ActivitySetting.this, ActivitySetting.this.getText(R.string.tips), ActivitySetting.this.getText(R.string.tips_devid_incorrect), ActivitySetting.this.getText(R.string.btn_ok));
                return;
            }
            if (devUid.length() != 18) {
                MessageUtils.showAlertDialog(ActivitySetting.this, ActivitySetting.this.getText(R.string.tips), ActivitySetting.this.getText(R.string.tips_devid_incorrect), ActivitySetting.this.getText(R.string.btn_ok));
                return;
            }
            if (devUid.length() == 0) {
                MessageUtils.showAlertDialog(ActivitySetting.this, ActivitySetting.this.getText(R.string.tips), ActivitySetting.this.getText(R.string.tips_input_devid), ActivitySetting.this.getText(R.string.btn_ok));
                return;
            }

            StringBuffer strMsg = new StringBuffer();
            String strTitle = "";
            boolean has = false;
            // For a new device, the UID is compared with the deviceUid of every device in the
            // list.
            if (!editing) {
                // new device
                for (DeviceSession dev : ActivityMain.devices) {
                    if (dev.deviceUid.equalsIgnoreCase(devUid)) {
                        has = true;
                        break;
                    }
                }
                strMsg.append(getText(R.string.tips_save5));
                strTitle = getText(R.string.tips_save6).toString();

                // When packageType is 0 and there is no network, clearing saving makes the confirm
                // handler take the path that lists the device with a negative id.
                if (wiflyhome.packageType == 0 && NetworkChecker.isOffline(getApplicationContext())) {
                    saving = false;
                }
            } else {
                // edit device, lookup same device, skip current index
                int i = -1;
                // For an edit, the UID is compared with the connectUid of every other entry. The
                // device's own position is skipped, so keeping its current UID does not count as a
                // duplicate.
                for (DeviceSession dev : ActivityMain.devices) {
                    i++;
                    if (i == deviceIndex) continue;
                    if (dev.connectUid.equalsIgnoreCase(devUid)) {
                        has = true;
                        break;
                    }
                }
                strMsg.append(getText(R.string.tips_save4));
                strTitle = getText(R.string.tips).toString();
            }

            // A duplicate ends the click with an alert before device is changed.
            if (has == true) {
                MessageUtils.showAlertDialog(ActivitySetting.this, ActivitySetting.this.getText(R.string.tips), ActivitySetting.this.getText(R.string.tips_same_did), ActivitySetting.this.getText(R.string.btn_ok));
                return;
            }

            // The form values are copied into device here, before the confirmation dialog, and the
            // confirm handler reads the UID and password back from device.
            device.userName = camName;
            device.deviceUid = devUid;
            device.password = viewPwdEdit.getText().toString();
            device.streamCodec = "c";

            // Spinner position 0 gives "c" and any other position gives "s", replacing the "c" set
            // just above.
            if (devTypeSpinner.getSelectedItemId() == 0) {
                device.streamCodec = "c";
            } else {
                device.streamCodec = "s";
            }
            new AlertDialog.Builder(ActivitySetting.this).setTitle(strTitle).setMessage(strMsg.toString()).setPositiveButton(ActivitySetting.this.getText(R.string.btn_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {

                        // The row values are the trimmed name, the UID and password encoded with
                        // CameraDatabase.encodeName, and the codec stored as is.
                        ContentValues values = new ContentValues();
                        String cam_name = ActivitySetting.this.camNameEdit.getText().toString().trim();
                        values.put("cam_name", cam_name);
                        values.put("dev_id1", CameraDatabase.encodeName(device.deviceUid));
                        values.put("dev_id2", device.streamCodec);
                        values.put("view_pwd", CameraDatabase.encodeName(device.password));

                        // index and equalsDefaPW become the P2PDev_index and EqualsDefaultPWD
                        // extras of the result.
                        int index = -1;
                        boolean equalsDefaPW = true;

                        boolean yourchoice = false;
                        // In the edit path, a change of host status is sent to the server and
                        // written to the database only when the network is up.
                        if (editing) {
                            if (!NetworkChecker.isOffline(getApplicationContext())) {
                                // deviceType 0 means host here. If the device is not a host and
                                // the host box is checked, addHost is called and the type becomes
                                // 0.
                                if (device.deviceType != 0) {
                                    // it was *not* host
                                    yourchoice = ActivitySetting.this.hostCheck.isChecked();
                                    if (yourchoice) {
                                        // take privilege
                                        serverRegistrar.addHost("ipcam", device.deviceUid, device.userName, device.password, 0);
                                        // set property
                                        device.deviceType = 0;
                                        // A failure when storing the new type in the database is
                                        // swallowed, and the save goes on.
                                        try {
                                            // set database
                                            CameraDatabase.setCameraReserv4(ActivitySetting.this, (int) device.userId, device.deviceType);
                                        } catch (Exception ex) {
                                        }
                                    }
                                } else {
                                    // If the device is a host and the box is unchecked,
                                    // discardHost is called and the type becomes 99.
                                    yourchoice = !ActivitySetting.this.hostCheck.isChecked();
                                    if (yourchoice) {
                                        // retract privilege
                                        serverRegistrar.discardHost("ipcam", device.deviceUid);
                                        device.deviceType = 99;
                                        try {
                                            CameraDatabase.setCameraReserv4(ActivitySetting.this, (int) device.userId, device.deviceType);
                                        } catch (Exception ex) {
                                        }
                                    }
                                }
                            }
                            // The edit result reports the device's own position.
                            index = deviceIndex;

                            // Called after deviceUid may have been replaced by the form value, and
                            // before the database row is updated.
                            device.syncUid();

                            // The database row is updated only for a non-negative userId. Devices
                            // added offline get negative ids from CameraDatabase.nextNegativeId.
                            if (device.userId >= 0) CameraDatabase.updateCameraById(ActivitySetting.this, values, (int) device.userId);

                            equalsDefaPW = false;
                            // When packageType is 0 and the network is up, editHost sends the
                            // current name and password to the server before the result is
                            // returned.
                            if (wiflyhome.packageType == 0 && !NetworkChecker.isOffline(getApplicationContext())) {
                                sendRegisterDevice(device.deviceUid, cam_name, device.password);

                                boolean choice = false;
                                if (device.deviceType != 0) {
                                    choice = ActivitySetting.this.hostCheck.isChecked();
                                    if (choice) {
                                        serverRegistrar.addHost("ipcam", device.deviceUid, device.userName, device.password, 0);
                                        return;
                                    }
                                } else {
                                    choice = !ActivitySetting.this.hostCheck.isChecked();
                                    if (choice) {
                                        // retract privilege
                                        serverRegistrar.discardHost("ipcam", device.deviceUid);
                                        device.deviceType = 99;
                                        return;
                                    }
                                }
                            }
                        } else { // new camera
                            // For a new camera with packageType 0 and a network, nothing is stored
                            // here. onResult case 14 finishes the save after queryPrivilege
                            // answers.
                            if (wiflyhome.packageType == 0) {
                                if (!NetworkChecker.isOffline(getApplicationContext())) {
                                    // ask the server about this device; adding the host continues in the callback
                                    serverRegistrar.queryPrivilege("ipcam", device.deviceUid);
                                    return;
                                } else {
                                    saving = false;
                                }
                            }

                            // saving is still true here only when packageType is not 0, because
                            // packageType 0 either returned above or cleared saving.
                            if (saving) {
                                // A negative return from insertCameraIfAbsent keeps the device out
                                // of the list, and the result carries index -1.
                                device.userId = CameraDatabase.insertCameraIfAbsent(ActivitySetting.this, device.deviceUid, values);
                                if (device.userId < 0) {
                                    index = -1;
                                    equalsDefaPW = false;
                                } else {
                                    // The stats report is sent only after a successful database
                                    // insert.
                                    StatsReporter.report(getBaseContext(), device.deviceUid, 1);
                                    device.syncUid();
                                    ActivityMain.devices.add(device);
                                    index = ActivityMain.devices.size() - 1;
                                    equalsDefaPW = device.password.equals("1234");
                                }
                            } else {
                                // Offline, the device gets a negative id from nextNegativeId and
                                // is added to the list without a database insert.
                                device.userId = CameraDatabase.nextNegativeId();
                                device.syncUid();
                                ActivityMain.devices.add(device);
                                index = ActivityMain.devices.size() - 1;
                                equalsDefaPW = device.password.equals("1234");
                            }
                        }

                        // Create_insert is 100 for a new device stored in the database, 99 for a
                        // new device listed offline and 0 for an edit. Result code -1 is
                        // Activity.RESULT_OK.
                        Intent intent = new Intent();
                        intent.putExtra("P2PDev_index", index);
                        intent.putExtra("EqualsDefaultPWD", equalsDefaPW);
                        if (!editing) {
                            if (saving) {
                                intent.putExtra("Create_insert", 100);
                            } else {
                                intent.putExtra("Create_insert", 99);
                            }
                        } else {
                            intent.putExtra("Create_insert", 0);
                        }
                        ActivitySetting.this.setResult(-1, intent);
                        ActivitySetting.this.finish();
                    } catch (Exception ex) {
                        String errText = "Exception: " + ex.getMessage();
                        MessageUtils.showToast(ActivitySetting.this, errText);
                    }
                }
            }).setNegativeButton(ActivitySetting.this.getText(R.string.btn_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).show();
        }
    };

    /**
     * Opens a dialog listing devices found by SearchLAN.searchLAN, which is called directly from
     * the click handler. Tapping a result copies its ID into the UID field.
     */
    private View.OnClickListener searchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog searchDialog = new AlertDialog.Builder(ActivitySetting.this).create();
            searchDialog.setTitle(getText(R.string.title_dlg_search));
            searchDialog.setIcon(android.R.drawable.ic_menu_more);

            LayoutInflater baseLayout = searchDialog.getLayoutInflater();
            View dialog = baseLayout.inflate(R.layout.search_dev, null);
            searchDialog.setView(dialog);

            final ListView lstSearch = (ListView) dialog.findViewById(R.id.lstSearchResult);
            final Button btnAgain = (Button) dialog.findViewById(R.id.btn_again);
            final Button btnBack = (Button) dialog.findViewById(R.id.btn_back);

            lanResults.clear();
            int[] cntResult = new int[1];
            // searchLAN writes the number of valid entries into cntResult[0], and only that many
            // entries of the returned array are copied.
            SearchLAN_Result[] searchResults = SearchLAN.searchLAN(cntResult, 2);
            for (int i = 0; i < cntResult[0]; i++) {
                Log.v("lan search", "add");
                lanResults.add(searchResults[i]);
            }

            // The adapter reads lanResults directly, so refilling that list and calling
            // notifyDataSetChanged refreshes the dialog.
            final SearchResultAdapter adapter = new SearchResultAdapter(searchDialog.getLayoutInflater());
            lstSearch.setAdapter(adapter);
            lstSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The clicked position indexes lanResults. Picking a result only fills the UID
                    // field; nothing is saved.
                    SearchLAN_Result sr = lanResults.get(position);
                    String strID = sr.getDevId();
                    devIdEdit.setText(strID);
                    searchDialog.dismiss();
                }
            });
            btnAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // "Again" repeats the same search into the same list.
                    lanResults.clear();
                    int[] cntResult = new int[1];
                    SearchLAN_Result[] searchResults = SearchLAN.searchLAN(cntResult, 2);
                    for (int i = 0; i < cntResult[0]; i++) {
                        lanResults.add(searchResults[i]);
                    }
                    adapter.notifyDataSetChanged();
                }
            });
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchDialog.dismiss();
                }
            });

            searchDialog.show();
        }
    };

    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Result code 0 is Activity.RESULT_CANCELED, so the caller gets no extras.
            ActivitySetting.this.setResult(0);
            ActivitySetting.this.finish();
        }
    };

    private View.OnClickListener advancedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // launch activity settingAdv

            Intent intent = new Intent();
            // The advanced button is wired only when editing, so this index is the position of the
            // device being edited.
            intent.putExtra("P2PDev_index", ActivitySetting.this.deviceIndex);
            intent.setClass(ActivitySetting.this, ActivitySettingAdvanced.class);
            ActivitySetting.this.startActivity(intent);
            // This screen closes without setting a result, and form changes that were not saved
            // are dropped.
            ActivitySetting.this.finish();
        }
    };

    private View.OnClickListener qrcodeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With the camera permission granted, the scanner page opens with request code 1 and
            // its answer arrives in onActivityResult. Without it, pppHelper is asked to obtain the
            // permission instead.
            if (PermissionChecker.hasPermission(wiflyhome.getAppContext(), "android.permission.CAMERA")) {
                Intent intent = new Intent(ActivitySetting.this, CreateAnyQrcodePage.class);
                ActivitySetting.this.startActivityForResult(intent, 1);
                return;
            }
            if (!pppHelper.isLoading()) {
                pppHelper.load("android.permission.CAMERA");
            }
        }
    };

    /**
     * Adapter for the search dialog, backed by lanResults. Each item id is its position.
     */
    private class SearchResultAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public SearchResultAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return lanResults.size();
        }

        @Override
        public Object getItem(int position) {
            return lanResults.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SearchLAN_Result tmpItem = (SearchLAN_Result) getItem(position);
            ViewHolder holder;
            // A row view is inflated only when there is none to reuse; its ViewHolder is kept in
            // the view's tag, so a reused row skips findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.search_dev_result, null);
                holder = new ViewHolder();
                holder.didView = (TextView) convertView.findViewById(R.id.did);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.didView.setText(tmpItem.getDevId());

            return convertView;
        }

        public final class ViewHolder {
            public TextView didView;
        }
    }

    /**
     * Finishes saving a new device once the server has decided its category. The category becomes
     * deviceType and the reserv4 column; for example, code 1 with the host box unchecked arrives
     * as 101. A negative insert id leaves the device out of the list and still finishes with
     * RESULT_OK, index -1 and Create_insert 0.
     */
    private void saveDeviceAndFinish(int category) {
        Log.d("ActivitySetting", "saveNupdateUi() called privilege "+category);
        try {

            ContentValues values = new ContentValues();
            String cam_name = ActivitySetting.this.camNameEdit.getText().toString().trim();
            values.put("cam_name", cam_name);
            values.put("dev_id1", CameraDatabase.encodeName(device.deviceUid));
            values.put("dev_id2", device.streamCodec);
            values.put("view_pwd", CameraDatabase.encodeName(device.password));

            int index = -1;
            boolean equalsDefaPW = false;
            device.deviceType = category;
            values.put("reserv4", category);

            // save database
            device.userId = CameraDatabase.insertCameraIfAbsent(ActivitySetting.this, device.deviceUid, values);
            if (device.userId >= 0) {
                device.syncUid();
                ActivityMain.devices.add(device);
                index = ActivityMain.devices.size() - 1;
                equalsDefaPW = device.password.equals("1234");
            }
            Intent intent = new Intent();
            intent.putExtra("P2PDev_index", index);
            intent.putExtra("EqualsDefaultPWD", equalsDefaPW);
            intent.putExtra("Create_insert", 0);
            ActivitySetting.this.setResult(-1, intent);
            ActivitySetting.this.finish();


        } catch (Exception ex) {
            MessageUtils.showToast(ActivitySetting.this, "Exception: " + ex.getMessage());
        }
    }

    /**
     * Sends the edited name and password for this UID through editHost. The reply comes back in
     * onResult.
     */
    private void sendRegisterDevice(String did, String name, String pwd)
    {
        serverRegistrar.editHost("ipcam", did, name, pwd, 1);
    }

    /**
     * Handles server replies by cmd number, using result.getRet() as the code. Cases 8 and 11
     * finish an edit by recording type 0 or 99; for a new device, code 0 saves it with that
     * category and any other code shows an alert. Other cmd values are ignored.
     */
    @Override
    public void onResult(int cmd, Result result) {
        int privilege = 0;
        Intent intent;
        int code = result.getRet();
        String msg = result.getMsg();
        switch (cmd) {
            case 8:
                if (this.editing) {
                    device.deviceType = 0;
                    try {
                      // set database
                      CameraDatabase.setCameraReserv4(this, (int) device.userId, device.deviceType);
                    } catch (Exception ex) {
                    }
                    intent = new Intent();
                    intent.putExtra("P2PDev_index", ActivitySetting.this.deviceIndex);
                    if (device.password.equals("1234")) {
                        intent.putExtra("EqualsDefaultPWD", true);
                    } else {
                        intent.putExtra("EqualsDefaultPWD", false);
                    }
                    intent.putExtra("Create_insert", 0);
                    ActivitySetting.this.setResult(-1, intent);
                    ActivitySetting.this.finish();
                    return;
                }
                if (code != 0) {
                    String str = getString(R.string.txt_new_host_failed);
                    MessageUtils.showAlertDialog(this, "", str, getString(R.string.btn_ok));
                    return;
                }
                saveDeviceAndFinish(0);
                return;
            case 11:
                if (this.editing) {
                    device.deviceType = 99;
                    try {
                        // set database
                        CameraDatabase.setCameraReserv4(this, (int) device.userId, device.deviceType);
                    } catch (Exception ex) {
                    }
                    intent = new Intent();
                    intent.putExtra("P2PDev_index", ActivitySetting.this.deviceIndex);
                    if (device.password.equals("1234")) {
                        intent.putExtra("EqualsDefaultPWD", true);
                    } else {
                        intent.putExtra("EqualsDefaultPWD", false);
                    }
                    intent.putExtra("Create_insert", 0);
                    ActivitySetting.this.setResult(-1, intent);
                    ActivitySetting.this.finish();
                    return;
                }
                if (code == 0) {
                    saveDeviceAndFinish(99);
                    return;
                }
                String str2 = getString(R.string.txt_new_host_failed);
                MessageUtils.showAlertDialog(this, "", str2, getString(R.string.btn_ok));
                return;
            case 14:
                // Code 1 saves with 100 or 101 depending on the host box, code 0 saves with the
                // server's privilege, code -1 shows a no-privilege alert, and any other code
                // leaves the screen open with no message.
                if (code == 1) {
                    if (device == null) {
                        return;
                    }
                    // The host box chooses between category 100 and 101.
                    privilege = this.hostCheck.isChecked() ? 100 : 101;
                    // Taking a free camera as its host passes the code check first; its result
                    // (request 1000) saves the device with the category it returns.
                    if (privilege == 100) {
                        Intent verify = new Intent(this, AuthIpcamVerifyActivity.class);
                        verify.putExtra(getString(R.string.key_auth_type), getString(R.string.auth_ipcam));
                        verify.putExtra(getString(R.string.key_did), device.deviceUid);
                        verify.putExtra(getString(R.string.key_did_name), device.userName);
                        verify.putExtra(getString(R.string.key_did_pass), device.password);
                        startActivityForResult(verify, 1000);
                        return;
                    }
                    saveDeviceAndFinish(privilege);
                    return;
                } else if (code == 0) {
                    if (device == null) {
                        return;
                    }
                    privilege = result.getPrivilege();
                    saveDeviceAndFinish(privilege);
                    return;
                } else if (code != -1) {
                    return;
                } else {
                    String str3 = getString(R.string.txt_server_no_privilege);
                    MessageUtils.showAlertDialog(this, "", str3, getString(R.string.btn_ok));
                    return;
                }
            case 18:
                // Only a zero code while online triggers addIdleHost with the device's current
                // UID, name and password.
                if (code != 0 || NetworkChecker.isOffline(getApplicationContext())) {
                    return;
                }
                this.serverRegistrar.addIdleHost("ipcam", this.device.deviceUid, this.device.userName, this.device.password);
                return;
            default:
        }
    }

    @Override
    public void onStatus(int status) {
    }

    /**
     * Request 1 is the QR scanner, which answers with result code 1 and the UID in SCAN_RESULT.
     * Request 1000 is the verify screen, whose RESULT_OK saves the device using its Code extra, or
     * 0 if the extra is missing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == 1) {
                String uidQr = data.getStringExtra("SCAN_RESULT");
                if (uidQr != null) {
                    devIdEdit.setText(uidQr);
                } else {
                    super.onActivityResult(requestCode, resultCode, data);
                }
            }
        } else if (requestCode == 1000 && resultCode == -1) {
            saveDeviceAndFinish(data.getIntExtra("Code", 0));
            // finish() does not stop this method, so the stats report still runs after
            // saveDeviceAndFinish.
            StatsReporter.report(getBaseContext(), device.deviceUid, 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_host2);

        // Reset before populateFields, which sets it to true when the intent has extras.
        editing = false;

        // find views/buttons/spinners/...
        bindViews();

        // populate the view values here
        populateFields();

        // bind listeners to view after populated
        bindListeners();

        // focus editText
        if (devIdEdit.isEnabled()) devIdEdit.requestFocus();

        // The presenter is created after the form is filled, so populateFields and bindListeners
        // cannot use it.
        if (serverRegistrar == null) {
            serverRegistrar = new AuthPresenterImpl(this, this);
        }
        pppHelper = new LoadingController(this);
    }

    @Override
    protected void onDestroy() {
        System.out.println(" ActivitySetting, onDestroy()");
        super.onDestroy();
    }

    /**
     * Looks up every widget the other methods use and puts the first default password literal into
     * the password field. For an edit, populateFields later replaces that value with the stored
     * password.
     */
    private void bindViews() {
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        saveButton = (Button) findViewById(R.id.btn_save);
        qrcodeButton = (Button) findViewById(R.id.btn_qrcode);
        searchButton = (Button) findViewById(R.id.btn_search);
        advancedButton = (Button) findViewById(R.id.btn_advanced);
        defaultPwdCheck = (CheckBox) findViewById(R.id.check_default_pwd);
        passwordRow = (TableRow) findViewById(R.id.rowPassword);
        hostCheck = (CheckBox) findViewById(R.id.chkHost);
        camNameEdit = (EditText) findViewById(R.id.cam_name);
        devIdEdit = (EditText) findViewById(R.id.dev_id1);
        viewPwdEdit = (EditText) findViewById(R.id.view_pwd);
        viewPwdEdit.setText("1234");
        devTypeSpinner = (Spinner) findViewById(R.id.dev_type);
        TextView textId = (TextView) findViewById(R.id.text_app_name);
        textId.setText("SmartbearS Plus");
    }

    /**
     * Runs after populateFields, so the initial setChecked calls there happen before this change
     * listener exists and do not change the password row's visibility.
     */
    protected void bindListeners() {
        qrcodeButton.setOnClickListener(qrcodeListener);
        saveButton.setOnClickListener(saveListener);
        cancelButton.setOnClickListener(cancelListener);
        searchButton.setOnClickListener(searchListener);
        // Only an existing device has advanced settings.
        if (editing) {
            advancedButton.setVisibility(View.VISIBLE);
            advancedButton.setOnClickListener(advancedListener);
        }
        defaultPwdCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // set the password text view visibility depends on checked
                passwordRow.setVisibility(checked ? View.GONE : View.VISIBLE);
            }
        });
    }
}
