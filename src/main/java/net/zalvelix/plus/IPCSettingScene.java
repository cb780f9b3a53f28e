/*
 * Lists a device's scenes and opens the scene editor for a tapped row. On opening it requests the
 * scenes with I/O control 156, and reply 157 is read into the static sceneList by parseScenes.
 * When started without extras, refreshSceneList then rebuilds the nine rows, showing a not-set
 * suffix on each scene the device did not report. With extras it shows one of two fixed
 * remote-control lists instead and maps the tapped row to a scene index. Returning from the editor
 * requests the scenes again.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import java.util.List;
import java.util.Vector;

import protocol.CommandMessage;
import protocol.TriIntRecord;

public class IPCSettingScene extends Activity implements AdapterView.OnItemClickListener, DataCallback{
	
	/**
	 * One entry per scene-name index: set to 1 by buildSceneName when the scene is found in
	 * sceneList; initList resets every entry to 0.
	 */
	public static int[] sceneSetFlags = new int[13];
	/**
	 * Public static, so it outlives this screen; filled by parseScenes and cleared in onCreate
	 * before each request.
	 */
	public static Vector<CommandMessage> sceneList = new Vector<CommandMessage>();
	public static String[] sceneModeItems;
	public static String[] remoteSceneModeItems;
	public static String[] remoteSceneModeItemsSelf;
	private List<String> itemNames = null;
	private ListView sceneListView = null;
	private ImageButton backButton = null;
	/**
	 * True when the activity was started with any extras; a remote-control list is then shown, and
	 * reply 157 does not rebuild the rows.
	 */
	private boolean hasIntentExtras = false;
	private boolean isRemoteControl = false;
	
	/**
	 * Maps plain remote-list rows to scene indexes offset by 4, e.g. row 0 → 4 and row 2 → 6.
	 */
	private int toSceneIndex(int org)
	{
		return org + 4;
	}
	
	/**
	 * Uses the same offset, except that row 3 becomes 8 like row 4, e.g. 2 → 6, 3 → 8, 4 → 8.
	 */
	private int toRemoteSceneIndex(int org)
	{
		if(org == 3){
			org = 4;
		}
		return org + 4;
	}
	
	/**
	 * The OK button only dismisses the dialog.
	 */
	private void showAlert(String msg) {  
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);  
	    builder.setTitle(msg.toString());  
	    builder.setPositiveButton(R.string.btn_ok, new android.content.DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}});
	    builder.create().show();  
	}
	
	private View.OnClickListener backClickListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.btn_back:
				releaseSession();
				finish();
				break;
			}
		}
	};
	
	private Handler messageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			byte[] data = null;
			if(b != null){
				data = b.getByteArray("data");
			}
			switch(msg.what){
				// Reply 101 opens the error dialog and stops listening.
				case 101:
					Intent intent = new Intent(IPCSettingScene.this, IOS_Dialog.class);
					startActivity(intent);
					releaseSession();
					break;
				// Reply 157 is parsed only if it holds the 12-byte header; sceneList is updated in
				// both modes, but rows are rebuilt only on the plain list.
				case 157:
					if(data != null && data.length >= 12){
						parseScenes(sceneList, data);
						if(hasIntentExtras == false){
							refreshSceneList();
						}
					}
					break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Reads reply 157 (the scenes: a 12-byte header whose second int is the count, then 44-byte
	 * entries) into scenes, in place of what it held. The live view (ActivityLiveView_v3) fills the
	 * session's groupInfos with it too.
	 */
	public static void parseScenes(List<CommandMessage> scenes, byte[] data) {
						TriIntRecord groupsRecord = new TriIntRecord(data);
						// The header count is capped at the number of whole 44-byte entries that
						// follow, e.g. 100 bytes hold (100 − 12) / 44 = 2 entries, so a count of 5
						// becomes 2.
						int groupCount = groupsRecord.getSecond();
						int maxGroups = (data.length - 3 * 4) / 0x2C;
						if(groupCount > maxGroups){
							groupCount = maxGroups;
						}
						System.out.println("Ex_IOCTRLGetSubGroupsResp, getGroupCount()=" + groupCount);
						scenes.clear();
						// 12-byte header followed by 44-byte group entries
						for(int i = 0; i < groupCount; i++){
							CommandMessage command = new CommandMessage(data, 3 * 4 + i * 0x2C);
							// Ids above 11 are dropped and so are 2, 5 and 6, leaving only ids 0,
							// 1, 3, 4 and 7–11.
							if(command.getId() > 0x0B){
								continue;
							}
							if(command.getId() != 2 && command.getId() != 5 && command.getId() != 6){
								scenes.add(command);
							}
						}
	}

	/**
	 * Returns the scene_mode_item name at index id, with the not-set suffix unless sceneList holds
	 * a scene whose id equals mask; a match also sets sceneSetFlags[id] to 1, marks that scene
	 * ready and stores the plain name in sceneModeItems[id].
	 */
	public String buildSceneName(int id, int mask)
	{
		String r = null;
		StringBuffer sb;
		String[] items = getResources().getStringArray(R.array.scene_mode_item);

		sb = new StringBuffer();
		r = items[id];
		IPCSettingScene.sceneSetFlags[id] = 0;
		sb.append(items[id]);

		sb.append(getString(R.string.other_no_set));
		r = sb.toString();

		boolean exists = false;
		for(int i = 0; i < sceneList.size(); i++){
			CommandMessage command = sceneList.get(i);
			if(command.getId() == mask){
				exists = true;
				IPCSettingScene.sceneSetFlags[id] = 1;
				command.setReady(true);
				break;
			}
		}
		if(exists){
			r = items[id];
			sceneModeItems[id] = r;
		}

		return r;
	}
	
	protected void initList()
	{
		backButton = (ImageButton) findViewById(R.id.btn_back);
		sceneListView = (ListView) findViewById(R.id.scene_items);
		backButton.setOnClickListener(backClickListener);
		
		for(int i = 0; i < sceneSetFlags.length; i++){
			sceneSetFlags[i] = 0;
		}

		itemNames = new ArrayList<String>();
		sceneModeItems = getResources().getStringArray(R.array.scene_mode_item);
		remoteSceneModeItems = getResources().getStringArray(R.array.remote_ctrl_scene_mode_item);
		remoteSceneModeItemsSelf = getResources().getStringArray(R.array.remote_ctrl_scene_mode_item_self);

		// Every flag was reset just above, so each plain row starts with the not-set suffix until
		// reply 157 is handled.
		if(hasIntentExtras == false){
			for(int i=0; i<sceneModeItems.length; i++){
				String item;
				if(sceneSetFlags[i] == 0){//not set
					item = sceneModeItems[i] + getString(R.string.other_no_set);
				}else{
					item = sceneModeItems[i];
				}
				itemNames.add(item);
			}
		}else{
			if(isRemoteControl){
				for(int i=0; i<remoteSceneModeItemsSelf.length; i++){
					itemNames.add(remoteSceneModeItemsSelf[i]);
				}
			}else{
				for(int i=0; i<remoteSceneModeItems.length; i++){
					itemNames.add(remoteSceneModeItems[i]);
				}
			}
		}

		// The adapter must be in place before any reply 157 arrives, because refreshSceneList
		// casts it back to IpcSettingAdapter.
		IpcSettingAdapter adapter = new IpcSettingAdapter(this, itemNames);
		adapter.notifyDataSetChanged();
		sceneListView.setAdapter(adapter);
		sceneListView.setOnItemClickListener(this);
	}
	
	/**
	 * Registers this activity on the selected device and sends I/O control 156, whose 4-byte
	 * parameter holds the int 2 as ByteConverter.intToBytes lays it out; a negative send result
	 * opens the error dialog and stops listening, and a negative selectedDevIndex only shows a
	 * toast.
	 */
	protected void registerAndRequestScenes()
	{
		int index = ActivityMain.selectedDevIndex;
		if(index >= 0){
			DeviceSession session = ActivityMain.devices.get(index);
			session.addDataListener(this);
			
			byte[] param = new byte[4];
			Arrays.fill(param, (byte)0);
			byte[] tmp = ByteConverter.intToBytes(2);
			System.arraycopy(tmp, 0, param, 0, tmp.length);
			if(session.sendIoCtrlRaw(156, param, param.length) < 0){
				Intent intent = new Intent(IPCSettingScene.this, IOS_Dialog.class);
				startActivity(intent);
				releaseSession();
			}
		}else{
			MessageUtils.showToast(IPCSettingScene.this, getResources().getString(R.string.yc_err_invalid_index));
		}
	}
	
	/**
	 * Sends the same request without registering again; onActivityResult uses it while the
	 * listener is still registered.
	 */
	protected void requestScenes() {

		int index = ActivityMain.selectedDevIndex;
		if(index >= 0){
			DeviceSession session = ActivityMain.devices.get(index);
			byte[] param = new byte[4];
			Arrays.fill(param, (byte)0);
			byte[] tmp = ByteConverter.intToBytes(2);
			System.arraycopy(tmp, 0, param, 0, tmp.length);
			if(session.sendIoCtrlRaw(156, param, param.length) < 0){
				Intent intent = new Intent(IPCSettingScene.this, IOS_Dialog.class);
				startActivity(intent);
				releaseSession();
			}
		}else{
			MessageUtils.showToast(IPCSettingScene.this, getResources().getString(R.string.yc_err_invalid_index));
		}
	}
	
	protected void releaseSession(){
		int index = ActivityMain.selectedDevIndex;
		if(index >= 0){
			DeviceSession session = ActivityMain.devices.get(index);
			session.removeDataListener(this);
		}else{
			MessageUtils.showToast(IPCSettingScene.this, getResources().getString(R.string.yc_err_invalid_index));
		}
	}
	
	/**
	 * Rows follow a fixed order that differs from the scene ids: row 0 shows name 0 when id 3 is
	 * present, row 1 name 1 for id 4, then ids 10, 11, 0, 7, 8, 9 and 1 for rows 2–8.
	 */
	protected void refreshSceneList(){
		this.itemNames = new ArrayList<String>();
		
		
		String name0 = buildSceneName(0, 3);
		itemNames.add(name0);
		String name1 = buildSceneName(1, 4);
		itemNames.add(name1);
		String name2 = buildSceneName(2, 10);
		itemNames.add(name2);
		String name3 = buildSceneName(3, 11);
		itemNames.add(name3);
		String name4 = buildSceneName(4, 0);
		itemNames.add(name4);
		String name5 = buildSceneName(5, 7);
		itemNames.add(name5);
		String name6 = buildSceneName(6, 8);
		itemNames.add(name6);
		String name7 = buildSceneName(7, 9);
		itemNames.add(name7);
		String name8 = buildSceneName(8, 1);
		itemNames.add(name8);
		
		IpcSettingAdapter adapter = (IpcSettingAdapter) this.sceneListView.getAdapter();
		adapter.setItems(itemNames);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Runs for any request or result code, so the list is requested again after each editor visit.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		//request again
		requestScenes();
	}

	/**
	 * Removes the listener the same way releaseSession does.
	 */
	@Override
	protected void onDestroy() {
		int index = ActivityMain.selectedDevIndex;
		if(index >= 0){
			DeviceSession session = ActivityMain.devices.get(index);
			session.removeDataListener(this);
		}else{
			MessageUtils.showToast(IPCSettingScene.this, getResources().getString(R.string.yc_err_invalid_index));
		}
		
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Full screen is requested before super.onCreate and setContentView.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.setting_scene);

		isRemoteControl = false;
		Intent intent = getIntent();
		hasIntentExtras = false;
		if(intent.getExtras() != null){
			hasIntentExtras = true;
			// Only tab id 8 selects the self-named remote list; any other extras select the other
			// remote list.
			int tabId = intent.getIntExtra("intent_action_id", -1);
			if(tabId == 8){
				isRemoteControl = true;
			}
		}

		initList();
		
		for(CommandMessage comm : sceneList){
		}
		// Emptied before the request, so no scenes from an earlier opening remain until reply 157
		// refills the list.
		sceneList.clear();

		registerAndRequestScenes();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// On the plain list, rows 0–3 only raise an alert; other rows pass their position as the
		// scene index unchanged.
		if(hasIntentExtras == false && (arg2 == 0 || arg2 == 1 || arg2 == 2 || arg2 == 3)){
			showAlert(getResources().getString(R.string.scene_cant_modify));
			return;
		}
		
		if(hasIntentExtras){
			if(isRemoteControl){
				arg2 = toRemoteSceneIndex(arg2);
			}else{
				arg2 = toSceneIndex(arg2);
			}
		}
		
		// The editor receives the index under intent_scene_index, and its result triggers
		// onActivityResult.
		Intent intent = new Intent(IPCSettingScene.this, IPCSettingSceneEdit.class);
		intent.putExtra("intent_scene_index", arg2);
		startActivityForResult(intent, 0);
	}

	@Override
	public void onDataReceived(int arg0, Object arg1, byte[] arg2) {
		// Forwards each callback to messageHandler with the same layout as the preset screen: the
		// command number in msg.what and the bytes under "data".
		Message msg = messageHandler.obtainMessage();
		msg.what = arg0;
		msg.obj = arg1;
		if(arg2 != null){
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", arg2);
			msg.setData(bundle);
		}
		messageHandler.sendMessage(msg);
	}

}
