/*
 * Shows and edits one smart-device record passed in through the launching Intent, letting the user
 * rename it, move it to another room, or delete it from the currently selected camera session.
 * onCreate calls loadIntentData and then initViews, which fills the name field and a two-column
 * settings list from the record and the room list held by ActivityLiveView_v3. Save and delete
 * each show a progress dialog and start a worker thread. After a one-second pause, the thread
 * sends a raw IO-control command through the selected DeviceSession, stores the record and an
 * "action" string in the result Intent, and finishes the activity.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import protocol.CardRecord2;
import protocol.LabelRecord;

public class IPCSettingECOSwitchEdit extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Shared by every instance and by the static getDeviceTypeName. It is filled lazily from
     * R.array.ENUM_SMART_DEVICE_LIST the first time either loadIntentData or getDeviceTypeName
     * finds it null.
     */
    private static String[] deviceTypeNames = null;

    /**
     * Display text for the device type, built once in loadIntentData and shown as the first entry
     * of infoItems.
     */
    private String deviceName = null;
    
    /**
     * Left-column labels for settingListView. initViews adds only the first entry of
     * setting_item_alarm_set.
     */
    private List<String> settingItems = null;
    /**
     * Right-column values paired with settingItems. Index 0 holds deviceName, and index 1 holds
     * the room name once a matching room record is found; onActivityResult replaces that entry.
     */
    private List<String> infoItems = null;
    private ListView settingListView = null;

    private Button backButton = null;                //返回
    private Button closeButton = null;               //关闭(有时跟返回效果是一样的)
    private Button deleteButton = null;              //删除
    private Button saveButton = null;                //保存
    
    /**
     * Deserialized from the Intent in loadIntentData. It is mutated in place by save (index and
     * label) and returned to the caller inside the result Intent on both save and delete.
     */
    private CardRecord2 smartDevice = null;  //智能设备对象
    
    private TextView nameLabel = null;
    private EditText nameEditText = null;

    /**
     * Starts as the record's unsigned index in initViews and is replaced by the room chosen in
     * ActivityRoom. It is written into smartDevice only when Save is pressed, so picking a room
     * without saving changes nothing on the record.
     */
    private int roomId = 0;             //房间id

    /**
     * Shared by the save and delete flows. Each flow creates it before starting its thread, and
     * the thread dismisses it just before finish.
     */
    private ProgressDialog progressDialog = null; //提示进度条

    /**
     * 保存按钮点击
     */
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Text of 33 or more characters is rejected before anything is sent, and the dialog
        	// leaves the typed text in place.
        	if(nameEditText.getText().length() > 32){ //名称长度不超过32
            	showMessageDialog(getResources().getString(R.string.dev_name_too_long));
            	return;
            }
            // Only a truly empty field is refused here, and the old label is restored. A
            // whitespace-only name such as "  " has length 2 and passes, but saveSettings then
            // keeps the old label because the trimmed text is empty.
            if(nameEditText.getText().length() == 0){
            	showMessageDialog(getResources().getString(R.string.dev_name_cannot_be_null));
            	nameEditText.setText(smartDevice.getLabel());
            	return;
            }
            // Copies the room picked in this session into the record before it is serialized, so
            // the room change travels in the same edit request as the name.
            smartDevice.setIndex(roomId);
            progressDialog = ProgressDialog.show(IPCSettingECOSwitchEdit.this,
                    null, getString(R.string.settings_saving));
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Runs in finally, so the save happens even if the sleep is interrupted.
                        // The result code is 1 when sendIoCtrlRaw returned non-negative and 0
                        // otherwise; 0 is the same value as Activity.RESULT_CANCELED.
                        int resultCode = saveSettings() ? 1 : 0;
                        Intent intent = new Intent();
                        intent.putExtra("intent_smartdevice_object", smartDevice);
                        intent.putExtra("action", "save");
                        IPCSettingECOSwitchEdit.this.setResult(resultCode, intent);
                        progressDialog.dismiss();
                        IPCSettingECOSwitchEdit.this.finish();
                    }
                }
            }.start();
        }
    };
    
    /**
     * 删除按钮点击
     */
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a record there is no serial to delete, so the tap is ignored.
            if(smartDevice == null){
                return;
            }
            StringBuffer sb = new StringBuffer();
            sb.append(getText(R.string.tips_del2)).append(" '").append(smartDevice.getLabel()).append("' ?");
            new AlertDialog.Builder(IPCSettingECOSwitchEdit.this)
                    .setTitle(getText(R.string.tips_del1))
                    .setMessage(sb.toString())
                    .setNegativeButton(getText(R.string.btn_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            progressDialog = ProgressDialog.show(IPCSettingECOSwitchEdit.this,
                                    null, getString(R.string.device_deleting));
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        // Stays true unless there is no selected session or the
                                        // send returns a negative value.
                                        boolean result = true;
                                        if (ActivityMain.selectedDevIndex >= 0) {
                                            DeviceSession dev = ActivityMain.devices.get(ActivityMain.selectedDevIndex);

                                            // An 8-byte request payload that stays zero apart from
                                            // the serial bytes copied to its start below.
                                            byte[] buffer = new byte[8];
                                            Arrays.fill(buffer, (byte) 0);
                                            byte[] obj = ByteConverter.intToBytes(smartDevice.getSerial());
                                            byte[] ff = smartDevice.getDataB();
                                            // When the first three data bytes are all zero,
                                            // pending messages are matched by serial, and only the
                                            // first match is removed. The break stops the for-each
                                            // loop right after the removal, so it never advances
                                            // past a list it has just changed.
                                            if(ff[0] == 0 && ff[1] == 0 && ff[2] == 0){
                                                for(CardRecord2 cardrecords : ActivityMain.pendingMessages){
                                                    if(cardrecords.getSerial() == smartDevice.getSerial()){

                                                        ActivityMain.pendingMessages.remove(cardrecords);
                                                        break;
                                                    }
                                                }
                                            }
                                            else{
                                                // Otherwise every pending message whose first three
                                                // data bytes equal this record's is dropped.
                                                // Iterator.remove is used because it allows removal
                                                // while walking the list, so several records sharing
                                                // that prefix are all removed.
                                                Iterator<CardRecord2> iterator = ActivityMain.pendingMessages.iterator();
                                                while(iterator.hasNext()){
                                                    byte[] temp = iterator.next().getDataB();
                                                    if(ff[0] == temp[0] && ff[1] == temp[1] && ff[2] == temp[2]){
                                                        iterator.remove();
                                                    }
                                                }
                                            }
                                            System.arraycopy(obj, 0, buffer, 0, obj.length);
                                            Log.i("IPCSettingSwitchEdit", "IOCTRL_TYPE_DEL_SMART_DEVICE_REQ");
                                            // Command code 134 with the serial payload; any
                                            // negative return marks the delete as failed in the
                                            // result code.
                                            if(dev.sendIoCtrlRaw(134, buffer,
                                                    buffer.length) < 0){
                                                result = false;
                                            }
                                        } else {
                                            // With no selected session nothing is sent and nothing
                                            // is removed from pendingMessages, but the activity
                                            // still finishes with result 0.
                                            result = false;
                                            MessageUtils.showToast(IPCSettingECOSwitchEdit.this, getResources().getString(
                                                    R.string.yc_err_invalid_index));
                                        }
                                        Intent intent = new Intent();
                                        intent.putExtra("intent_smartdevice_object", smartDevice);
                                        intent.putExtra("action", "delete");
                                        IPCSettingECOSwitchEdit.this.setResult(result ? 1 : 0, intent);
                                        progressDialog.dismiss();
                                        IPCSettingECOSwitchEdit.this.finish();
                                    }
                                }
                            }.start();
                        }
                    })
                    .setPositiveButton(getText(R.string.btn_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
    };

    /**
     * Back and close behave alike: both finish with RESULT_CANCELED and an empty Intent, so the
     * caller receives no record. Views with any other id are ignored.
     */
    private View.OnClickListener backCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = null;
            switch(v.getId()){
                case R.id.yc_btn_back:
                    intent = new Intent();
                    break;
                case R.id.yc_btn_close:
                    intent = new Intent();
                    break;
                default:
                    return;
            }
            IPCSettingECOSwitchEdit.this.setResult(Activity.RESULT_CANCELED, intent);
            IPCSettingECOSwitchEdit.this.finish();
        }
    };

    /**
     * 获取设备类型文字描述
     * @param context
     * @param deviceType 设备类型
     * @return 设备类型文字描述
     */

    public static final String getDeviceTypeName(Context context, int deviceType, int subDeviceType){
        // Maps a device type code to a display string. The type code is not used directly as an
        // array index: for example, 18 and 110 both give entry 23, and 6 and 7 both give entry 7.
        // Type 11 gives entry 11 when subDeviceType is 0 and entry 20 otherwise. Type 12 with
        // subDeviceType 8 uses a separate string resource instead of the array. Any code not
        // listed returns fsk_type_unknown.
        String result = null;
        if(deviceTypeNames == null){
            deviceTypeNames = context.getResources().getStringArray(R.array.ENUM_SMART_DEVICE_LIST);
        }
        switch(deviceType){
            case 6:
                result = deviceTypeNames[7];
                break;
            case 7:
                result = deviceTypeNames[7];
                break;
            case 8:
                result = deviceTypeNames[8];
                break;
            case 11:
                result = subDeviceType == 0 ? deviceTypeNames[11] : deviceTypeNames[20];
                break;
            case 12:
                result = subDeviceType == 8 ? context.getResources().getString(R.string.txt_switch_valve_water_pro):deviceTypeNames[12];
                break;
            case 16:
                result = deviceTypeNames[16];
                break;
            case 18:
                result = deviceTypeNames[23];
                break;
            case 19:
                result = deviceTypeNames[25];
                break;
            case 20:
                result = deviceTypeNames[26];
                break;
            case 21:
                result = deviceTypeNames[27];
                break;
            case 22:
                result = deviceTypeNames[28];
                break;
            case 23:
                result = deviceTypeNames[18];
                break;
            case 27:
                result = deviceTypeNames[31];
                break;
            case 28:
                result = deviceTypeNames[32];
                break;
            case 29:
                result = deviceTypeNames[34];
                break;
            case 30:
                result = deviceTypeNames[35];
                break;
            case 110:
                result = deviceTypeNames[23];
                break;
            case 180:
                result = deviceTypeNames[24];
                break;
            default:
                result = context.getText(R.string.fsk_type_unknown).toString();
                break;
        }
        return result;
    }

    /**
     * 保存设置到设备
     */
    private boolean saveSettings(){
        if(smartDevice == null){
            return false;
        }
        // An empty or whitespace-only field keeps the existing label; otherwise the untrimmed
        // field text becomes the new label.
        smartDevice.setLabel("".equals(nameEditText.getText().toString().trim()) ?
                smartDevice.getLabel() : nameEditText.getText().toString());

        //发送编辑请求
        int index = ActivityMain.selectedDevIndex;
        // No session is selected, so a toast is shown and false is returned before anything is
        // serialized.
        if (index < 0) {
            MessageUtils.showToast(IPCSettingECOSwitchEdit.this,
                    getResources().getString(R.string.yc_err_invalid_index));
            return false;
        }
        // The whole record, including the index set by the save handler, is serialized and sent
        // with command code 136. Only a negative return from sendIoCtrlRaw is treated as failure.
        byte[] sendEditRequest = smartDevice.toBytes();
        DeviceSession dev = ActivityMain.devices.get(index);
        if(dev.sendIoCtrlRaw(136, sendEditRequest,
                sendEditRequest.length) < 0){
            return false;
        }
        return true;
    }

    /**
     * 展示提示对话框
     * @param message 消息
     */
    private void showMessageDialog(String message){
    	// Uses the message as the dialog title with no body; the OK button only dismisses the
    	// dialog.
    	AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingECOSwitchEdit.this);
        builder.setTitle(message.toString());
 		builder.setPositiveButton(R.string.btn_ok,
 				new android.content.DialogInterface.OnClickListener() {
 					public void onClick(DialogInterface dialog, int which) {
 					}
 				});
 		builder.create().show();
    }

    /**
     * 初始化界面信息
     */
    protected void initViews() {
        backButton = (Button)findViewById(R.id.yc_btn_back);
        closeButton = (Button)findViewById(R.id.yc_btn_close);
        deleteButton = (Button)findViewById(R.id.yc_btn_del);
        //设置界面删除按钮控制,部分设备类型隐藏删除按钮
        if(smartDevice.getCardTypeUnsigned() == 7)
        	switch(smartDevice.getSequenceUnsigned()){
	        	case 101:
	        	case 102:
	        	case 104:
	        	case 105:
	        	case 107:
	        	case 108:
	        	case 110:
	        	case 111:
	        		deleteButton.setVisibility(View.INVISIBLE);
	        		break;
	        	default: deleteButton.setVisibility(View.VISIBLE);break;
        	}
        	else if((smartDevice.getCardTypeUnsigned() == 21) || (smartDevice.getCardTypeUnsigned() == 22)){
        		deleteButton.setVisibility(View.INVISIBLE);
        	}
        	else deleteButton.setVisibility(View.VISIBLE);
        
        saveButton = (Button)findViewById(R.id.yc_btn_save);
        settingListView = (ListView)findViewById(R.id.setting_item);
        nameEditText = (EditText)findViewById(R.id.sw_text);
        nameLabel = (TextView)findViewById(R.id.sw_name);
        backButton.setOnClickListener(backCloseClickListener);
        closeButton.setOnClickListener(backCloseClickListener);
        deleteButton.setOnClickListener(deleteClickListener);
        saveButton.setOnClickListener(saveClickListener);
        // This dereferences smartDevice, so the record must already be loaded by loadIntentData;
        // the null check a few lines below comes after this point.
        nameEditText.setText(smartDevice.getLabel());
        String[] items_arr_alarm = getResources().getStringArray(R.array.setting_item_alarm_set); // 从资源获取设置列表数据
        settingItems = new ArrayList<String>();
        infoItems = new ArrayList<String>();
        settingItems.add(items_arr_alarm[0]);
        if(smartDevice != null) { //通过房间id在LabelRecord中查找房间名称
            infoItems.add(deviceName);
            roomId = smartDevice.getIndexUnsigned();
            if(ActivityLiveView_v3.currentDevice2 != null) {
                // Looks up the room whose index equals the record's index. A record with flags
                // 0x01 is shown as the default-room string instead of its own label. If no record
                // matches, or there is no current device, infoItems holds only the device name.
                for (LabelRecord record : ActivityLiveView_v3.currentDevice2.taskList) {
                    if (record.getIndex() == smartDevice.getIndexUnsigned()) {
                        infoItems.add((record.getFlags() == (byte) 0x01) ? getString(R.string.fsk_room_default) : record.getLabel());
                        break;
                    }
                }
            }
        }

        ArrayAdapterHolder adapter = new ArrayAdapterHolder(this, settingItems, infoItems);
        settingListView.setAdapter(adapter);
        settingListView.setOnItemClickListener(this);
    }

    /**
     * 初始化Intent中具有的数据
     */
    protected void loadIntentData() {
        Intent intent = getIntent();
        // The caller must supply this extra, because the record is dereferenced immediately below.
        smartDevice = (CardRecord2)intent.getSerializableExtra("intent_smartdevice_object");
        if(deviceTypeNames == null){
            deviceTypeNames = getResources().getStringArray(R.array.ENUM_SMART_DEVICE_LIST);
        }
        // Raw data-block bytes decoded with the platform charset and trimmed. A blank result falls
        // back to the type-name table, using the card type masked to its low 8 bits and the
        // sequence as subtype; any other text is looked up through DevCodeMapper.
        String strName = new String(smartDevice.getDataBlock()).trim();
        if(strName.equals("")){
            strName = getDeviceTypeName(this, smartDevice.getCardTypeUnsigned() & 0xFF, smartDevice.getSequenceUnsigned());
        }else{
            strName = DevCodeMapper.get(strName);
        }
        deviceName = strName;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        Log.i("IPCSettingSwitchEdit", "** onActivityResult **, requestCode "+requestCode + " resultCode "+resultCode);
        // Request code 11 is the one used in onItemClick to open ActivityRoom; other requests and
        // non-OK results are ignored.
        if(	requestCode == 11 && //房间选择返回
        	resultCode == Activity.RESULT_OK ){
        	// A missing extra gives -1. roomId is updated even if no room record matches, and in
        	// that case the displayed room name is left as it was.
        	int index = data.getIntExtra("current_room_id", -1);
        	roomId = index;
            if(ActivityLiveView_v3.currentDevice2 != null){
                for(LabelRecord record : ActivityLiveView_v3.currentDevice2.taskList){
                    if(record.getIndex() == index){
                        // Overwrites the room entry at position 1 that initViews appended, then
                        // tells the adapter to redraw.
                        infoItems.set(1, (record.getFlags() == (byte)0x01) ? getString(R.string.fsk_room_default) : record.getLabel());
                        ((ArrayAdapterHolder) settingListView.getAdapter()).notifyDataSetChanged();
                        break;
                    }
                }

            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fullscreen flag is set before super.onCreate, and keep-screen-on after it.
        getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
        		LayoutParams.FLAG_FULLSCREEN); // 全屏显示
        super.onCreate(savedInstanceState);
        getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON,
        		LayoutParams.FLAG_KEEP_SCREEN_ON); // 保持屏幕常亮
        setContentView(R.layout.ipc_setting_eco_sw_edit);
        // Must run before initViews, which reads smartDevice and deviceName.
        loadIntentData();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
        // Position 1 opens the room picker with the current roomId; its answer arrives in
        // onActivityResult under request code 11. Other positions do nothing.
        if (position == 1) { // 选择房间
            Intent intent = new Intent(this, ActivityRoom.class);
            intent.putExtra("room_id", roomId);
            startActivityForResult(intent, 11);
        }

    }
}
