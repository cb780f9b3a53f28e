/*
 * Lists the rooms held by the current camera session and opens the add or edit screens for them.
 * On each start it rebuilds the views, attaches ActivityLiveView_v3.currentDevice2 and sends
 * command 116 to the selected device. onDataReceived wraps each reply in a Message for
 * viewInterface, so replies are handled on the handler's thread. A 113 reply replaces the shared
 * taskList and redraws the names, and a 117 reply appends card records to deviceList. The add and
 * edit screens change the same taskList, and onActivityResult redraws the list when they return.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import protocol.CardRecord2;
import protocol.LabelRecord;
import protocol.TimedFlags;
import protocol.VersionHeader2;

public class IPCSettingArea extends Activity implements OnItemClickListener,
		DataCallback {
	/**
	 * Static, so it is shared beyond this instance; requestAreaList empties it and each 117 reply
	 * appends to it.
	 */
	public static List<CardRecord2> deviceList = new ArrayList<CardRecord2>();
	private List<String> addItemLabels = null;
	private ListView addListView = null;

	private List<String> areaNames = null;
	private ListView areaListView = null;

	private TextView backButton = null;

	/**
	 * Back detaches from the current device before finishing, so no further replies are posted to
	 * this screen.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		public void onClick(View v) {
			int tag = v.getId();

			if (tag == R.id.btn_back) {
				removeListener();
				finish();
			}
		}
	};

	private Handler viewInterface = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			byte[] data = null;
			Bundle bd = msg.getData();
			if (bd != null)
				data = bd.getByteArray("data");
			// Every message, including 101, is dropped while no current device is set.
			if (ActivityLiveView_v3.currentDevice2 == null)
				return;
			switch (msg.what) {
			// online check
			case 101:
				startActivity(new Intent(IPCSettingArea.this, IOS_Dialog.class));
				removeListener();
				break;

			// area list reply
			case 113:
				Log.i("IPCSettingArea:", msg.what + "!");
				loadAreasFrom(data);

				// This list backs the adapter built in initViews, so it is refilled in place and
				// the adapter is then told to redraw. Its order matches taskList entry for entry,
				// which onItemClick relies on.
				areaNames.clear();
				for (LabelRecord l : ActivityLiveView_v3.currentDevice2.taskList) {
					// index 0 with flag 1 is the default room
					if (l.getIndex() == 0 && l.getFlags() == 1) {
						areaNames.add(getString(R.string.fsk_room_default));
					} else
						areaNames.add(l.getLabel());
				}

				TwoStringSettingAdapter adapterSetting = (TwoStringSettingAdapter) areaListView
						.getAdapter();
				adapterSetting.notifyDataSetChanged();

				break;
			// card list reply
			case 117:
				// The payload is an 8-byte header followed by fixed-size records; anything shorter
				// than the header is ignored.
				if (data != null && data.length >= 8)
				{
					TimedFlags nTimedFlags;
					nTimedFlags = new TimedFlags(data);
					int nCardRecordSize = 76;
					if (nTimedFlags.getFlags() == 1)
						nCardRecordSize = 92;
					long nCount = nTimedFlags.getTimestamp();
					// The claimed count is capped by what the bytes can hold. With 160 bytes and
					// flags 0: (160-8)/76 = 2, so a claim of 5 becomes 2 and the records sit at
					// offsets 8 and 84. With flags 1 only one 92-byte record fits.
					long nAvailable = (data.length - 8) / nCardRecordSize;
					if (nCount > nAvailable)
						nCount = nAvailable;
					if (nCount > 0) {
						for (int i = 0; i < nCount; i++) {
							CardRecord2 m_cardRecord = new CardRecord2(data, 8
									+ i * nCardRecordSize, false);
							deviceList.add(m_cardRecord);
						}
					}
				}
				break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Clears taskList before parsing, so a rejected header leaves it empty. The header's version
	 * field is used as the record count, 1 to 128. Records are 36 bytes from offset 8; a count of
	 * 3 reads offsets 8, 44 and 80. Any parse exception is printed, and records already added
	 * stay.
	 */
	private void loadAreasFrom(byte[] data) {
		if (ActivityLiveView_v3.currentDevice2 == null)
			return;
		if (!ActivityLiveView_v3.currentDevice2.taskList.isEmpty()) {
			for (LabelRecord r : ActivityLiveView_v3.currentDevice2.taskList) {
			}
			ActivityLiveView_v3.currentDevice2.taskList.clear();
		}

		try {
			VersionHeader2 ph = new VersionHeader2(data);
			// If the version number is zero, or greater than 128, give up
			if (ph.getVersion() == 0)
				return;
			if (ph.getVersion() > 128)
				return;

			for (int i = 0; i < (int) ph.getVersion(); i++) {
				LabelRecord r = new LabelRecord(data, 8 + i * 36);
				ActivityLiveView_v3.currentDevice2.taskList.add(r);
			}

		} catch (Exception e) {

			System.out.println("Exception: " + e);
		}

	}

	/**
	 * Runs from both onCreate and onStart, so each start installs new adapters over a fresh empty
	 * areaNames; names come back only with the next 113 reply.
	 */
	protected void initViews() {
		backButton = (TextView) findViewById(R.id.btn_back);
		backButton.setTypeface(ActivityMain.typeface);
		backButton.setOnClickListener(clickListener);

		addListView = (ListView) this.findViewById(R.id.area_add_item);

		addItemLabels = new ArrayList<String>();
		addItemLabels.add(getResources().getString(R.string.txt_area_add));

		IpcSettingAdapter ias = new IpcSettingAdapter(this, addItemLabels);
		addListView.setAdapter(ias);
		addListView.setOnItemClickListener(this);

		areaListView = (ListView) this.findViewById(R.id.area_item);

		areaNames = null;
		areaNames = new ArrayList<String>();
		areaListView.setOnItemClickListener(this);

		TwoStringSettingAdapter tss = new TwoStringSettingAdapter(this,
				areaNames);
		areaListView.setAdapter(tss);

	}

	protected void loadRooms() {
		if (ActivityLiveView_v3.currentDevice2 != null)
			ActivityLiveView_v3.attachDevice(ActivityLiveView_v3.currentDevice2);
	}

	protected void addListener() {
		if (ActivityLiveView_v3.currentDevice2 != null)
			ActivityLiveView_v3.currentDevice2.addDataListener(this);
	}

	/**
	 * Clears deviceList, then sends command 116 with a four-byte zero payload. The listener goes
	 * on ActivityMain.devices[selectedDevIndex]. A negative index shows a toast and sends nothing.
	 * A negative send result opens IOS_Dialog and detaches.
	 */
	protected void requestAreaList() {
		deviceList.clear();
		
		int index = ActivityMain.selectedDevIndex;
		if (index < 0) {
			MessageUtils.showToast(this, getResources().getString(R.string.yc_err_invalid_index));
			return;
		}
		DeviceSession device = ActivityMain.devices.get(index);
		device.addDataListener(this);

		byte[] buffer = new byte[4];
		java.util.Arrays.fill(buffer, (byte) 0);
		int sent = device.sendIoCtrlRaw(116, buffer, 4);
		if (sent < 0) {
			startActivity(new Intent(this, IOS_Dialog.class));
			removeListener();
		}
	}

	protected void removeListener() {
		if (ActivityLiveView_v3.currentDevice2 != null)
			ActivityLiveView_v3.currentDevice2.removeDataListener(this);
	}

	/**
	 * Request 11 comes from the edit screen and 13 from the add screen; a missing or non-positive
	 * room id only ends the case.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// room edited
		case 11:
			switch (resultCode) {
			case RESULT_OK:
				int id = data.getIntExtra("intent_room_id", -1);
				if (id <= 0)
					break;

				// The record whose index equals the returned id is taken out of the shared
				// taskList.
				if (ActivityLiveView_v3.currentDevice2 != null) {
					LabelRecord lab = null;
					for (LabelRecord r : ActivityLiveView_v3.currentDevice2.taskList) {
						if (r.getIndex() == id) {
							lab = r;
							break;
						}
					}

					if (lab != null)
						ActivityLiveView_v3.currentDevice2.taskList.remove(lab);
				}

				@SuppressWarnings("rawtypes")
				TwoStringSettingAdapter adapter = (TwoStringSettingAdapter) areaListView
						.getAdapter();
				adapter.notifyDataSetChanged();

				break;
			case RESULT_CANCELED:
				break;
			}
			break;
		// room added
		case 13:
			switch (resultCode) {
			case RESULT_OK:
				int id = data.getIntExtra("intent_room_id", -1);
				if (id <= 0)
					break;

				@SuppressWarnings("rawtypes")
				TwoStringSettingAdapter adapter = (TwoStringSettingAdapter) areaListView
						.getAdapter();
				adapter.notifyDataSetChanged();

				break;
			case RESULT_CANCELED:
				break;
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("IPCSettingArea", "onCreate");
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.ipc_setting_area);
		initViews();

		addListener();
	}

	@Override
	protected void onDestroy() {
		int index = ActivityMain.selectedDevIndex;
		if (index >= 0) {
			DeviceSession device = ActivityMain.devices.get(index);
			device.removeDataListener(this);
		}

		super.onDestroy();
	}

	/**
	 * A row position maps straight into taskList, because areaNames was built in the same order.
	 * The listener is removed only after a child screen is started; other lists return without
	 * detaching.
	 */
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Intent intent = null;

		switch (parent.getId()) {
		case R.id.area_add_item:
			intent = new Intent(this, IPCSettingAreaAdd.class);
			startActivityForResult(intent, 13);
			break;
		case R.id.area_item:
			intent = new Intent(this, IPCSettingAreaEdit.class);
			if (ActivityLiveView_v3.currentDevice2 != null) {
				intent.putExtra("intent_room_id", ActivityLiveView_v3.currentDevice2.taskList
						.get(position).getIndex());
				startActivityForResult(intent, 11);
			}
			break;
		default:
			return;
		}
		removeListener();
	}

	/**
	 * Views come first so the adapters exist before the attach and the request can produce
	 * replies.
	 */
	protected void onStart() {
		initViews();
		loadRooms();
		requestAreaList();
		super.onStart();
	}

	/**
	 * A null payload adds no Bundle, so the handler sees null data.
	 */
	public void onDataReceived(int cmd, Object obj, byte[] data) {
		Message msg = viewInterface.obtainMessage();
		msg.what = cmd;
		msg.obj = obj;

		if (data != null) {
			Bundle bd = new Bundle();
			bd.putByteArray("data", data);
			msg.setData(bd);
		}

		msg.sendToTarget();

	}
}
