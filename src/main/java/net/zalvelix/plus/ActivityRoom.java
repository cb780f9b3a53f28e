/*
 * Lets the user pick, add and delete rooms held in the taskList of
 * ActivityLiveView_v3.currentDevice2, then returns the chosen room's index to the caller.
 * RoomAdapter reads that shared list directly, so the rows always mirror it. A row click sets
 * selectedRoom and the highlighted row. Adds are sent as raw IO control command 0x78 through
 * currentDevice2, and deletes as 0x7a through ActivityMain.devices at selectedDevIndex. In this
 * activity the list changes only when 0x79 or 0x7b messages arrive through onDataReceived, which
 * hands them to messageHandler on the UI thread.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import protocol.HeaderBlock;
import protocol.IntPair;
import protocol.LabelRecord;

/**
 * 設定房間名稱
 * 
 */
public class ActivityRoom extends Activity implements DataCallback {

	private TextView deleteText = null; // 刪除鍵 TextView
	private TextView addText = null; // 新增鍵 TextView
	private TextView confirmText = null; // 確定鍵 TextView
	private Button addConfirmButton = null; // 新增確定鍵 Button
	private EditText roomNameInput = null; // 房間名稱輸入框
	private RelativeLayout newRoomLayout = null; // 新增房間
	private TextView backView = null; // 返回鍵 TextView
	private TextView placeholderView = null;
	private TextView hintView = null;
	private ListView roomList = null; // 房間列表
	private RoomAdapter adapter; // 房間列表適配器
	/**
	 * Null until a room is found in onCreate or a row is clicked, and cleared again when that
	 * record is removed by a 0x7b reply. Delete and confirm refuse to act while it is null.
	 */
	private LabelRecord selectedRoom = null; // 所選房間
	/**
	 * Toggled by the add key; it must stay in step with newRoomLayout's visibility, so both are
	 * reset together in initViews.
	 */
	private boolean newRoomVisible = false; // 新增房間是否可視
	/**
	 * Holds the room_id extra at first, then the clicked list position; getView compares it with
	 * each row position to pick the highlight.
	 */
	private int selectedIndex = 0; // 選中房間索引

	/**
	 * Must run after setContentView, because every view here is looked up in the setting_room
	 * layout. The add-room panel starts hidden.
	 */
	protected void initViews() {

		backView = (TextView) findViewById(R.id.btn_back);
		backView.setOnClickListener(clickListener);
		backView.setTypeface(ActivityMain.typeface);

		newRoomLayout = (RelativeLayout) findViewById(R.id.rl_new_room);

		roomNameInput = (EditText) findViewById(R.id.room_name);

		deleteText = (TextView) findViewById(R.id.tv_room_del);
		deleteText.setTypeface(ActivityMain.typeface);
		addText = (TextView) findViewById(R.id.tv_room_add);
		addText.setTypeface(ActivityMain.typeface);
		confirmText = (TextView) findViewById(R.id.tv_room_confirm);
		confirmText.setTypeface(ActivityMain.typeface);
		addConfirmButton = (Button) findViewById(R.id.btn_add_confirm);

		deleteText.setOnClickListener(clickListener);
		addText.setOnClickListener(clickListener);
		confirmText.setOnClickListener(clickListener);
		addConfirmButton.setOnClickListener(clickListener);

		adapter = new RoomAdapter(this);
		roomList = (ListView) findViewById(R.id.room_item);
		roomList.setOnItemClickListener(itemClickListener);
		roomList.setAdapter(adapter);

		newRoomVisible = false;
		newRoomLayout.setVisibility(View.GONE);

	}

	// 註冊資料監聽者
	protected void registerListener() {
		// With no current device there is nothing to listen to, so registration is skipped
		// quietly; unregisterListener mirrors this check.
		if (ActivityLiveView_v3.currentDevice2 == null)
			return;
		ActivityLiveView_v3.currentDevice2.addDataListener(this);
	}

	// 取消註冊資料監聽者
	protected void unregisterListener() {
		if (ActivityLiveView_v3.currentDevice2 == null)
			return;
		ActivityLiveView_v3.currentDevice2.removeDataListener(this);
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.setting_room);

		selectedRoom = null;

		initViews();

		Intent intent = getIntent();
		// A missing extra gives 0, which matches the room whose index is 0, the one the adapter
		// labels as the default room.
		selectedIndex = intent.getIntExtra("room_id", 0);

		// Searches taskList for the record whose index equals room_id; if none matches or there is
		// no device, selectedRoom stays null.
		DeviceSession currentDev = ActivityLiveView_v3.currentDevice2;
		if (currentDev != null) {
			for (LabelRecord record : currentDev.taskList) {
				if (record.getIndex() == selectedIndex) {
					selectedRoom = record;
					break;
				}
			}
		}

		// Registered only after initViews has built the adapter, because incoming messages call
		// adapter.notifyDataSetChanged.
		registerListener();

		return;
	}

	@Override
	protected void onDestroy() {
		// A negative selectedDevIndex means no device is selected, so get is not called with an
		// invalid index.
		if (ActivityMain.selectedDevIndex >= 0)
			ActivityMain.devices.get(ActivityMain.selectedDevIndex)
					.removeDataListener(this);
		super.onDestroy();
	}

	// 點擊事件
	private OnClickListener clickListener = new OnClickListener() {

		// Dispatches on the clicked view's id. Each dialog-only branch breaks out early, and the
		// duplicate-name branch returns directly.
		@Override
		public void onClick(View v) {
			int id = v.getId();
			AlertDialog.Builder builder;
			AlertDialog dialog;
			switch (id) {
			// Passes -1 as current_room_id with RESULT_CANCELED, so the caller can tell that no
			// room was picked.
			case R.id.btn_back:
				unregisterListener();
				Intent intent_back = new Intent();
				intent_back.putExtra("current_room_id", -1);
				setResult(RESULT_CANCELED, intent_back);
				finish();
				break;

			case R.id.tv_room_del:
				// 點選刪除
				if (selectedRoom == null) {
					builder = new AlertDialog.Builder(ActivityRoom.this);
					builder.setMessage(R.string.fsk_room_not_selected);
					builder.setNeutralButton(getText(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							});
					builder.show();
					break;
				}

				// The room with index 0 is refused locally and never sent to the device.
				if (selectedRoom.getIndex() == 0) {
					builder = new AlertDialog.Builder(ActivityRoom.this);
					builder.setMessage(R.string.fsk_room_del_failed_default);
					builder.setNeutralButton(getText(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							});
					builder.show();
					break;
				}

				// The OK action sits on the negative button and cancel on the positive one; the
				// send happens only in the OK handler.
				builder = new AlertDialog.Builder(ActivityRoom.this);
				builder.setTitle(ActivityRoom.this.getText(R.string.fsk_room_del_title));
				builder.setMessage(ActivityRoom.this.getText(R.string.fsk_room_del_content)
						+ " [" + selectedRoom.getLabel() + "] ?");
				builder.setNegativeButton(getText(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// 傳送删除房間指令
								// 送出IOCTRL CMD，刪除房間
								IntPair data = new IntPair();
								// Example: with room index 3 selected, the IntPair's first value
								// is 3, and its bytes go out as command 0x7a. The list entry is
								// removed only when a 0x7b reply arrives carrying first value 3.
								data.setFirst(selectedRoom.getIndex());
								byte[] request = data.toBytes();
								int devid = ActivityMain.selectedDevIndex;
								// With no valid device index only a toast is shown. A negative
								// send result opens IOS_Dialog and stops listening.
								if(devid<0){
									MessageUtils.showToast(ActivityRoom.this,
											getResources().getString(R.string.yc_err_invalid_index));
								}else
								if (ActivityMain.devices.get(devid).sendIoCtrlRaw(
										0x7a, request, request.length) < 0) {
									startActivity(new Intent(ActivityRoom.this,
											IOS_Dialog.class));
									unregisterListener();
								}
							}
						});
				builder.setPositiveButton(R.string.btn_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});

				dialog = builder.create();
				dialog.show();
				break;

			case R.id.tv_room_add:
				// 點選新增
				newRoomVisible = !newRoomVisible;
				// The same key both opens and closes the add-room panel.
				if (newRoomVisible) {
					newRoomLayout.setVisibility(View.VISIBLE);
				} else {
					newRoomLayout.setVisibility(View.GONE);
				}
				break;

			case R.id.tv_room_confirm:
				// 點選確定
				if (selectedRoom == null) {
					builder = new AlertDialog.Builder(ActivityRoom.this);
					builder.setMessage(R.string.fsk_room_not_selected);
					builder.setNeutralButton(getText(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							});
					builder.show();
					break;
				}
				// Listening stops before finish so that no later message reaches this activity's
				// handler or adapter.
				unregisterListener();
				Intent intent = new Intent();
				intent.putExtra("current_room_id", selectedRoom.getIndex());
				setResult(RESULT_OK, intent);
				finish();
				break;

			case R.id.btn_add_confirm:

				// Without a current device, nothing can be checked for duplicates or sent, so the
				// click does nothing.
				if (ActivityLiveView_v3.currentDevice2 == null)
					break;

				HeaderBlock roomData = new HeaderBlock();

				// An empty name is rejected before the duplicate check and before any dialog asks
				// for confirmation.
				if (roomNameInput.getText().toString().length() == 0) {
					builder = new AlertDialog.Builder(ActivityRoom.this);
					builder.setMessage(R.string.fsk_room_name_empty);
					builder.setNeutralButton(getText(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							});
					builder.show();
					break;
				}

				String label = roomNameInput.getText().toString();
				// The comparison is exact and case-sensitive against every existing label. One
				// match shows a dialog and returns, so no add is offered.
				for (LabelRecord rec : ActivityLiveView_v3.currentDevice2.taskList) {
					if (label.equals(rec.getLabel())) {
						builder = new AlertDialog.Builder(ActivityRoom.this);
						builder.setMessage(R.string.fsk_room_name_duplicate);
						builder.setNeutralButton(getText(R.string.btn_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								});
						builder.show();
						return;
					}
				}

				builder = new AlertDialog.Builder(ActivityRoom.this);
				builder.setTitle(ActivityRoom.this.getText(R.string.fsk_room_new_title));
				builder.setMessage(ActivityRoom.this.getText(R.string.fsk_room_new_content)
						+ " [" + label + "] ?");
				builder.setNegativeButton(getText(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// 送出新增房間
								HeaderBlock req = new HeaderBlock();
								// The text is read again when OK is pressed, not taken from the
								// label checked earlier, so edits made while the dialog is open
								// are what gets sent.
								req.setText(roomNameInput.getText().toString());
								// 送出IOCTRL CMD，新增房間
								byte[] request = req.toBytes();
								// A negative return is treated as a failed send: IOS_Dialog is
								// opened and the listener is removed.
								if (ActivityLiveView_v3.currentDevice2
										.sendIoCtrlRaw(0x78, request,
												request.length) < 0) {
									startActivity(new Intent(ActivityRoom.this,
											IOS_Dialog.class));
									unregisterListener();
								}
							}
						});
				builder.setPositiveButton(R.string.btn_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});

				dialog = builder.create();
				dialog.show();
				break;

			default:
				break;
			}
			return;
		}

	};

	/**
	 * ListView Adapter
	 * 
	 */
	public class RoomAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public RoomAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		/**
		 * Changes only the highlight index; the caller must call notifyDataSetChanged to redraw
		 * the rows.
		 */
		public void selectPosition(int pos) {
			selectedIndex = pos;
		}

		/**
		 * Counts the shared taskList live, so adds and removals made by the handler show up after
		 * the next notifyDataSetChanged.
		 */
		@Override
		public int getCount() {
			if (ActivityLiveView_v3.currentDevice2 == null)
				return 0;
			return ActivityLiveView_v3.currentDevice2.taskList.size();
		}

		/**
		 * With no device or an empty list, no row is clickable.
		 */
		@Override
		public boolean isEnabled(int position) {
			if (ActivityLiveView_v3.currentDevice2 == null)
				return false;
			if (ActivityLiveView_v3.currentDevice2.taskList.size() == 0) {
				return false;
			}
			return super.isEnabled(position);
		}

		@Override
		public Object getItem(int position) {
			if (ActivityLiveView_v3.currentDevice2 == null)
				return null;
			return ActivityLiveView_v3.currentDevice2.taskList.get(position);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// The record is fetched before the view is recycled or inflated. Holder views are
			// created once per inflated row and reused through the tag.
			LabelRecord rec = (LabelRecord) getItem(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.room_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.item_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The record with index 0 always shows the localized default-room string, whatever its
			// stored label is.
			if (rec.getIndex() == 0)
				holder.name.setText(getString(R.string.fsk_room_default));
			else
				holder.name.setText(rec.getLabel());

			// The selected row gets a light grey background (rgb 240, 240, 240) and every other
			// row is transparent. For example, with selectedIndex 2 only the third row is grey.
			convertView.setBackgroundColor((position == selectedIndex) ? Color.rgb(240, 240, 240) : Color.TRANSPARENT);
			return convertView;
		}

		private final class ViewHolder {
			public TextView name;
		}

	}

	// 設定列表點擊事件
	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			System.out.println("ActivityRoom listViewOnItemClickListener");

			// The position is used directly as a taskList index, because the adapter's rows map
			// one-to-one onto that list.
			if (ActivityLiveView_v3.currentDevice2 != null)
				selectedRoom = ActivityLiveView_v3.currentDevice2.taskList.get(position);

			// The highlight is updated even when there is no device; only selectedRoom depends on
			// the device being present.
			adapter.selectPosition(position);
			adapter.notifyDataSetChanged();

		}
	};

	/**
	 * This may be called off the UI thread, so it only wraps the event in a Message: what holds
	 * the command code, obj holds the sender, and any payload goes in a Bundle under the key
	 * "data".
	 */
	@Override
	public void onDataReceived(int what, Object sender, byte[] data) {
		Message msg = messageHandler.obtainMessage();
		msg.what = what;
		msg.obj = sender;

		// A null payload adds no Bundle, so the handler finds no data array for that message.
		if (data != null) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			msg.setData(bundle);
		}

		messageHandler.sendMessage(msg);

		return;
	}

	// 從Server端回傳訊息的Handler
	private Handler messageHandler = new Handler() {
		// Runs on the thread that created the activity, so it can safely touch the adapter, the
		// dialogs and the shared taskList.
		@Override
		public void handleMessage(Message msg) {

			AlertDialog.Builder builder;
			Bundle bundle = msg.getData();

			byte[] data = null;
			if (bundle != null) {
				data = bundle.getByteArray("data");
			}

			switch (msg.what) {
			case 0x79:
				HeaderBlock req = new HeaderBlock(data, 0);
				// A negative expiry shows the failure dialog. Otherwise the code and text become a
				// new record, appended to taskList and shown in the list.
				if (req.getExpiry() >= 0) {
					LabelRecord rec = new LabelRecord();
					rec.setIndex(req.getCode());
					rec.setLabel(req.getText());
					if (ActivityLiveView_v3.currentDevice2 != null)
						ActivityLiveView_v3.currentDevice2.taskList.add(rec);
					adapter.notifyDataSetChanged();
				} else {
					builder = new AlertDialog.Builder(ActivityRoom.this);
					builder.setMessage(R.string.fsk_room_new_failed);
					builder.setNeutralButton(getText(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							});
					builder.show();
				}
				break;

			// The first int is the room index and the second is the status. For example, (5, 0) or
			// (5, -2) removes room 5, while (5, -1) shows the still-associated dialog. Any other
			// status is ignored.
			case 0x7b:
				IntPair result = new IntPair(data, 0);
				int errorCode = result.getSecond();
				int roomId = result.getFirst();

				if (ActivityLiveView_v3.currentDevice2 == null)
					break;
				if (errorCode == 0 || errorCode == -2) {
					// 刪除房間成功
					LabelRecord delTarget = null;
					for (LabelRecord record : ActivityLiveView_v3.currentDevice2.taskList) {
						if (record.getIndex() == roomId) {
							delTarget = record;
							break;
						}
					}
					// If no record matches roomId, the list is left as it is. A removed record
					// that was selected also clears selectedRoom, so later confirm or delete
					// clicks ask for a new choice.
					if (delTarget != null) {
						ActivityLiveView_v3.currentDevice2.taskList.remove(delTarget);
						if (delTarget == selectedRoom)
							selectedRoom = null;

						adapter.notifyDataSetChanged();
					}

				} else if (errorCode == -1) {
					// Pressing OK here closes the whole activity, not just the dialog.
					builder = new AlertDialog.Builder(ActivityRoom.this);
					builder.setMessage(R.string.fsk_room_del_failed_stillAssociated);
					builder.setNeutralButton(getText(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							});
					builder.show();
					break;
				}
				break;

			// Handled like a failed send: IOS_Dialog is opened and the activity stops listening
			// for data.
			case 101:

				startActivity(new Intent(ActivityRoom.this, IOS_Dialog.class));
				unregisterListener();

				break;
			}
			// Reached for every message, including codes that no case handles.
			super.handleMessage(msg);
		}
	};

}
