package net.zalvelix.plus;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import protocol.CardInfo;
import protocol.CardRecord2;
import protocol.CardSlot;
import protocol.CommandMessage;
import protocol.NameRecord;

public class IPCSettingVoiceEdit4 extends Activity implements DataCallback {

	private TextView backText = null; // 返回
	public ProgressDialog progressDialog; // 进度对话框
	/* timeout timer */
	private Handler timeoutHandler;

	private ListView cmdListView = null;
	private ListView cmdItemList = null;
	public Button closeButton = null;
	public Button saveButton = null;
	public Button addButton = null;

	private VoiceCommandAdapter cmdStore = null;
	private CommandAdapter adapter = null;

	private String cmdNames[] = null;
	private String cmdDescriptions[] = null;
	private String cmdKeys[] = null;
	private String cmdValues[] = null;
	private String cmdIcons[] = null;
	private String cmdGroups[] = null;
	private String cmdTips[] = null;
	private String cmdUnits[] = null;
	
	private String voiceCmdWsArray4En[] = null;

	private int selectedIndex = -1;
	private ProgressDialog deletingDialog = null;
	private CardRecord2 selectedDevice = null;
	private List<CardSlot> itemList = new ArrayList<CardSlot>();
	private String[] sceneModeItems = null;
	public List<NameRecord> deviceList = new ArrayList<NameRecord>();
	private List<CardInfo> items = new ArrayList<CardInfo>();
	private Runnable timeoutTask = null;
	private boolean busy = false;
 
	private void joinOrQuitRegion() {
		if (items.size() == 0) {
			return;
		}
		// The timeout posts message 39323 to messageHandler after 8 seconds. timeoutTask is kept
		// so the timeout can be removed with the same Runnable once a reply arrives.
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
		// Only the first entry of items is handled. When its expiry is 0 the device is asked to
		// join the region; any other value sends a quit request.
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

	/**
	 * Maps a row of sceneModeItems to the command code stored in its NameRecord. Indices outside 0
	 * to 8 give -1, and onCreate skips those rows. For example, row 2 gives code 10 and row 8
	 * gives code 1.
	 */
	private int toCommandCode(int itemIndex) {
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
		if (ActivityLiveView_v3.currentDevice2 == null)
			return;
		byte[] data = ca.toBytes();
		// join region request
		ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(410, data, data.length);
	}

	protected void sendQuitRegion(CardInfo ca) {
		if (ActivityLiveView_v3.currentDevice2 == null)
			return;
		byte[] data = ca.toBytes();
		// quit region request
		ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(412, data, data.length);
	}

	protected void initViews() {
 
		// ----------- init UI -----------------
		backText = (TextView) findViewById(R.id.btn_back);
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
		 
		cmdStore = new VoiceCommandAdapter(this);
		cmdListView.setAdapter(cmdStore);
		adapter = null;
		 
		adapter = new CommandAdapter(this);
		cmdItemList.setAdapter(adapter);
	}

	String[] loadSceneModeItems() {
		String[] sceneModeItemsTemp = getResources().getStringArray(
				R.array.scene_mode_item_2);
		sceneModeItems = sceneModeItemsTemp;
		// Needs currentDevice2 to be non-null when this runs, unlike the send and listener
		// helpers, which return early when it is null. Every name is written into the array
		// fetched just above, so scene_mode_item_2 must hold at least 10 entries (indices 5 to 9).
		// Group ids other than 0, 1, 7, 8 and 9 are ignored.
		for (int i = 0; i < ActivityLiveView_v3.currentDevice2.groupInfos.size(); i++) {
			CommandMessage cd = ActivityLiveView_v3.currentDevice2.groupInfos.get(i);
			switch (cd.getId()) {
			case 0:
				sceneModeItems[5] = cd.getName();
				break;
			case 1:
				sceneModeItems[9] = cd.getName();
				break;
			case 7:
				sceneModeItems[6] = cd.getName();
				break;
			case 8:
				sceneModeItems[7] = cd.getName();
				break;
			case 9:
				sceneModeItems[8] = cd.getName();
				break;
			}
		}

		return sceneModeItems;
	}

	protected void selectDeviceFromIntent() {
		selectedDevice = null;
		Intent intent = getIntent();
		// A missing or negative id leaves selectedDevice null. Otherwise the first poll channel
		// whose serial matches is chosen.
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
		if (ActivityLiveView_v3.currentDevice2 == null)
			return;
		ActivityLiveView_v3.currentDevice2.addDataListener(this);
	}

	protected void detachListener() {
		if (ActivityLiveView_v3.currentDevice2 == null)
			return;
		ActivityLiveView_v3.currentDevice2.removeDataListener(this);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏软键盘
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.setting_voice_recog);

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

		itemList.clear();
		selectedIndex = -1;

		sceneModeItems = loadSceneModeItems();

		// Clears any entries left from an earlier create, so that the list is rebuilt only from
		// sceneModeItems.
		if (!deviceList.isEmpty()) {
			for (NameRecord di : deviceList) {
			}
			deviceList.clear();
		}
		// Only rows that have a command code become NameRecords, so each record's index is its row
		// in sceneModeItems.
		for (int i = 0; i < sceneModeItems.length; i++) {
			int code = toCommandCode(i);
			if (code == -1)
				continue;
			NameRecord di = new NameRecord(i, code);
			di.setName(sceneModeItems[i]);

			deviceList.add(di);
		}
		// Registering last means replies are handled only after the lists and adapters exist.
		// onDestroy removes the listener again.
		attachListener();
	}
 
	protected void onDestroy() {
		detachListener();
		super.onDestroy();
	}
	
	@Override
	public void onDataReceived(int serial, Object data, byte[] xmlcontent) {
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
 
	
	
	private class VoiceCommandAdapter extends BaseAdapter {
		 
		private LayoutInflater inflater = null;
		private Context context = null;

		public VoiceCommandAdapter(Context ctx) {
			context = ctx;
			inflater = LayoutInflater.from(context);
		}
 
		public int getCount() {
			// Every branch reads selectedDevice, which stays null when the intent carries no
			// matching serial. Row count depends on the sequence value, and any value not listed
			// here shows an empty list.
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
	
				// Labels are numbered from 1, so position 0 shows as "1." followed by the name.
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
			// This fallback returns an Integer, not a String, so the String cast in getView would
			// fail for an unlisted sequence. That cannot be reached while getCount returns 0 for
			// those values.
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
		 * This adapter keeps its own selectedIndex, which hides the activity field of the same
		 * name. The gray row highlight follows only the row clicked in this list.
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

			convertView
					.setBackgroundColor(position == selectedIndex ? getResources()
							.getColor(R.color.gray) : 0);

			if (isCodeAllowed(position)) {
				holder.stateView.setImageResource(R.drawable.voice_set);
				holder.nameView.setTextColor(getResources()
						.getColor(R.color.blue_base));
			} else {
				holder.stateView.setImageResource(R.drawable.voice_unset);
				holder.nameView.setTextColor(getResources()
						.getColor(R.color.red_base));
			}
			// The position is stored as a tag, so a recycled view's click reports the row it
			// currently shows.
			holder.nameView.setTag(Integer.valueOf(position));
			holder.nameView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = (Integer) v.getTag();
					selectedIndex = pos;

					if (selectedDevice.getSequenceUnsigned() == 0) {
						IPCSettingVoiceEdit4.applyIndex(IPCSettingVoiceEdit4.this, pos);
					}
					else if(selectedDevice.getSequenceUnsigned() == 1 || selectedDevice.getSequenceUnsigned() == 2) {
						// Groups 1 and 2 offset the position by 1, so row 0 applies index 1.
						IPCSettingVoiceEdit4.applyIndex(IPCSettingVoiceEdit4.this, pos + 1);
					}
					else if(selectedDevice.getSequenceUnsigned() == 6 || selectedDevice.getSequenceUnsigned() == 7) {
						IPCSettingVoiceEdit4.applyIndex(IPCSettingVoiceEdit4.this, pos);
					}
					else if(selectedDevice.getSequenceUnsigned() == 9 || selectedDevice.getSequenceUnsigned() == 11 || selectedDevice.getSequenceUnsigned() == 10 || selectedDevice.getSequenceUnsigned() == 12) {
						// Groups 9 to 12 go through fromProtocolIndex, unlike the other groups,
						// which pass the row position with a fixed offset.
						IPCSettingVoiceEdit4.applyIndex(IPCSettingVoiceEdit4.this, fromProtocolIndex(pos));
					}
					else if(selectedDevice.getSequenceUnsigned() == 13 || selectedDevice.getSequenceUnsigned() == 14) {
						// Groups 13 and 14 offset the position by 2, so row 0 applies index 2.
						IPCSettingVoiceEdit4.applyIndex(IPCSettingVoiceEdit4.this, pos + 2);
					}
					
					// Redraws the list so the new selection's background and state icon appear.
					notifyDataSetChanged();
				}
			});

			return convertView;
		}
	};

	/**
	 * Rows come straight from itemList, which onCreate clears. Positions past the end give null.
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
 
	};
}
