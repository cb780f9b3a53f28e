/*
 * Collects a room name, asks the selected device to create the room, and returns the new room id
 * to the caller. Confirm rejects an empty name or one equal to any label in the shared taskList,
 * then asks for confirmation and sends command 120 with a HeaderBlock holding the name. The 121
 * reply passes through onDataReceived to viewInterface. A negative expiry field shows a failure;
 * otherwise a LabelRecord is appended to taskList and RESULT_OK is returned with the room code.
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
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import protocol.HeaderBlock;
import protocol.LabelRecord;

public class IPCSettingAreaAdd extends Activity implements DataCallback {
	private Button confirmButton = null;
	private EditText nameInput = null;

	private RelativeLayout newRoomLayout = null;

	private TextView backButton = null;

	private OnClickListener clickListener = new OnClickListener() {
		public void onClick(View v) {
			int tag = v.getId();

			if (tag == R.id.btn_add_confirm) {
				// Only an empty string is refused; a name made of spaces passes.
				if (nameInput.getText().toString().length() == 0) {
					AlertDialog.Builder b = new AlertDialog.Builder(
							IPCSettingAreaAdd.this);
					b.setMessage(R.string.fsk_room_name_empty);
					b.setNeutralButton(getText(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									return;
								}
							});

					b.show();
				} else {
					String name = nameInput.getText().toString();
					// Without a current device the click does nothing, with no message.
					if (ActivityLiveView_v3.currentDevice2 != null) {
						for (LabelRecord l : ActivityLiveView_v3.currentDevice2.taskList) {
							// The match is exact and case-sensitive.
							if (name.equals(l.getLabel())) {
								AlertDialog.Builder b6 = new AlertDialog.Builder(
										IPCSettingAreaAdd.this);
								b6.setMessage(R.string.fsk_room_name_duplicate);
								b6.setNeutralButton(
										getText(R.string.btn_ok),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												return;
											}
										});

								b6.show();
								return;
							}
						}
					} else
						return;

					AlertDialog.Builder b = new AlertDialog.Builder(
							IPCSettingAreaAdd.this);
					b.setTitle(getText(R.string.fsk_room_new_title));
					b.setMessage(getText(R.string.fsk_room_new_content) + " ["
							+ name + "] ?");
					// The sending action is placed in the negative slot and Cancel in the positive
					// slot, so the button layout follows those slots.
					b.setNegativeButton(getText(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogConfirm,
										int whichConfirmButton) {
									HeaderBlock hb = new HeaderBlock();
									hb.setText(nameInput.getText().toString());

									byte[] data = hb.toBytes();
									// The device index is checked again because the dialog can be
									// confirmed later.
									int index = ActivityMain.selectedDevIndex;
									if (index < 0) {
										MessageUtils.showToast(IPCSettingAreaAdd.this, getResources().getString(R.string.yc_err_invalid_index));
										return;
									}
									DeviceSession device = ActivityMain.devices
											.get(index);
									// request a new area
									if (device.sendIoCtrlRaw(120,
											data, data.length) < 0) {
										startActivity(new Intent(
												IPCSettingAreaAdd.this,
												IOS_Dialog.class));
										removeListener();
									}

								}
							});

					b.setPositiveButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									return;
								}
							});

					AlertDialog dialog1 = b.create();
					dialog1.show();
				}

			} else if (tag == R.id.btn_back) {
				removeListener();

				Intent i = new Intent();
				// The parent reads intent_room_id only on RESULT_OK, so this extra is not
				// consulted there.
				i.putExtra("current_room_id", -1);
				setResult(RESULT_CANCELED, i);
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
			
			switch (msg.what) {
			// online check
			case 101:
				startActivity(new Intent(IPCSettingAreaAdd.this, IOS_Dialog.class));
				removeListener();
				break;

			// new area reply
			case 121: {
				// The reply is parsed from offset 0; a negative expiry field marks a refused
				// request.
				HeaderBlock hb = new HeaderBlock(data, 0);
				if (hb.getExpiry() < 0) {
					AlertDialog.Builder b6 = new AlertDialog.Builder(
						IPCSettingAreaAdd.this);
					b6.setMessage(R.string.fsk_room_new_failed);
					b6.setNeutralButton(getText(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
										int whichButton) {
								return;
							}
						});

					b6.show();
				} else {
					// Without a current device the record is not stored, but the id is still
					// returned.
					if(ActivityLiveView_v3.currentDevice2 != null) {
						LabelRecord lr;
						lr = new LabelRecord();
						lr.setIndex(hb.getCode());
						lr.setLabel(hb.getText());
						ActivityLiveView_v3.currentDevice2.taskList.add(lr);
					}
					Intent i = new Intent();
					// The parent treats an id of zero or below as nothing to refresh.
					i.putExtra("intent_room_id", hb.getCode());
					// The result is set and the screen finished here, so the back button path
					// cannot overwrite this with RESULT_CANCELED.
					setResult(RESULT_OK, i);
					finish();
				}
			}
				break;

			default:
				break;
			}

			super.handleMessage(msg);
		}
	};

	protected void initViews() {
		backButton = (TextView) findViewById(R.id.btn_back);
		backButton.setOnClickListener(clickListener);

		backButton.setTypeface(ActivityMain.typeface);
		newRoomLayout = (RelativeLayout) findViewById(R.id.rl_new_room);
		nameInput = (EditText) findViewById(R.id.room_name);

		confirmButton = (Button) findViewById(R.id.btn_add_confirm);
		confirmButton.setOnClickListener(clickListener);
	}

	/**
	 * With a negative index no listener is attached, so no reply can ever complete the add.
	 */
	protected void addListener() {
		int index = ActivityMain.selectedDevIndex;
		if (index < 0) {
			MessageUtils.showToast(this, getResources().getString(R.string.yc_err_invalid_index));
			return;
		}
		DeviceSession device = ActivityMain.devices.get(index);
		device.addDataListener(this);
	}

	/**
	 * Unlike onDestroy, a negative index here also shows a toast.
	 */
	protected void removeListener() {
		int index = ActivityMain.selectedDevIndex;
		if (index < 0) {
			MessageUtils.showToast(this, getResources().getString(R.string.yc_err_invalid_index));
		} else {
			DeviceSession device = ActivityMain.devices.get(index);
			device.removeDataListener(this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.ipc_setting_area_add);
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
	 * Replies are copied into a Message so the handler's UI work runs on the handler's thread.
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
