/*
 * Runs a screen for adding and training a light, curtain or smart device on the device chosen in
 * ActivityMain. Button handlers build binary records and send them with sendIoCtrlRaw on
 * ActivityLiveView_v3.currentDevice2. Incoming data reaches onDataReceived, which turns it into
 * Handler messages so they're handled on the activity's thread. dev_id holds the stored record id
 * and stays -1 until message 133 supplies one; tmpRsFlag decides whether that message ends in a
 * result dialog or starts training at once, and rsFlag records that saving was confirmed.
 * Smart-device training fills VlmyContent and rfModel from message 208, which createNewTask and
 * updateConfig later pack into the record, while attachToManager in onCreate and detachFromManager
 * or onDestroy add and remove the listener.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Random;

import protocol.CardRecord2;
import protocol.DeviceProfile;
import protocol.KeyRecord;
import protocol.LabelRecord;
import protocol.LimitRecord;

/**
 * Implements DataCallback so the device entry at ActivityMain.selectedDevIndex can push incoming
 * data into onDataReceived.
 */
public class CreateSwTrain extends Activity implements DataCallback {

	/**
	 * Set to the newest instance in onCreate; onDestroy leaves it as is.
	 */
	public static CreateSwTrain instance = null;
	/**
	 * String lists from resources shared by every instance: flb is the type menu, type the model
	 * list of the chosen type, sbName the smart-device names. They load only while null, so type
	 * keeps whichever model list the type dialog loaded last, even in a new screen.
	 */
	public static String[] flb = null, type = null, sbName = null;

	// 页面控件相关变量
	private Button btnClose = null;
	private Button btnSave = null;
	private EditText fskDevNameEditText = null;
	/**
	 * Record parsed from message 133; updateConfig edits and resends it, so saving an existing
	 * device needs it non-null.
	 */
	private CardRecord2 trainRet = null;
	private TextView btnBack = null;

	private TextView fskDevAddressTextView = null;
	private TextView fskDevRoomTextView = null;

	private TextView tvRoomSet = null;
	private TextView tvStartTrain = null;

	/**
	 * These two labels also act as buttons: their ids dev_type and dev_model open the type and
	 * model pickers.
	 */
	private TextView devTypeValue = null;
	private TextView devModelValue = null;

	/*
	 * 设备类型
	 */
	private int deviceType = 37;
	/*
	 * 训练数据中返回的型号
	 */
	private int rfModel = 0;
	// 训练得到的设备地址
	private byte[] VlmyContent = new byte[3];
	/**
	 * devTypeIdx indexes flb and devModelType indexes type; tmpType and tmpModel hold the pending
	 * choice while a picker is open.
	 */
	private int devTypeIdx = 0, tmpType = 0, devModelType = 0, tmpModel = 0;
	/**
	 * Room index passed to and returned from ActivityRoom; 0 stands for the default room name.
	 */
	private int rsIdx = 0;
	/**
	 * Stored record id; -1 means none, and changing type or starting smart-device training resets
	 * it so the next save creates a record instead of updating one.
	 */
	private int dev_id = -1;
	// 1: 添加设备后接着开始训练
	private int tmpRsFlag = 0;
	// 1: 已确认保存
	private int rsFlag = 0;

	/**
	 * 页面按钮点击事件
	 */
	private View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = null;
			AlertDialog aDialog = null;
			// The dialogs below show the confirm action on the negative button and cancel on the
			// positive one.
			switch (v.getId()) {
			// Back sends the close command only when a record exists and saving wasn't confirmed,
			// then falls through into the close case, so both leave by detaching and finishing.
			case R.id.btn_back:
				if (rsFlag == 0 && dev_id != -1) {
					sendCloseCommand();
				}
			case R.id.yc_btn_close:
				// Removes this listener before finishing so later data isn't routed to a closing
				// screen.
				detachFromManager();
				finish();
				break;
			case R.id.yc_btn_save:
				String devName = fskDevNameEditText.getText().toString().trim();
				/******** 输入框判断 ********/
				if (fskDevNameEditText.getText().toString().length() == 0) {
					builder = new AlertDialog.Builder(CreateSwTrain.this);
					builder.setMessage(R.string.dev_name_empty);
					builder.setNeutralButton(CreateSwTrain.this
							.getText(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
					builder.show();
					break;
				}

				/******** 保存设备 ********/
				builder = new AlertDialog.Builder(CreateSwTrain.this);
				builder.setTitle(CreateSwTrain.this
						.getText(R.string.txt_save_device_title));
				builder.setMessage(CreateSwTrain.this
						.getText(R.string.txt_save_device));
				builder.setNegativeButton(
						CreateSwTrain.this.getText(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Marking the save as confirmed keeps the back button from sending
								// the close command.
								rsFlag = 1;
								if (deviceType == 37) {
									// An all-zero VlmyContent, its value after onCreate until
									// message 208 fills it, leads to a retrain prompt and nothing
									// is sent.
									if (VlmyContent[0] == 0
											&& VlmyContent[1] == 0
											&& VlmyContent[2] == 0) {
										// 如果地址是0，提示重新训练之
										AlertDialog.Builder builder = new AlertDialog.Builder(
												CreateSwTrain.this);
										builder.setMessage(R.string.txt_train_request);
										builder.setNeutralButton(
												CreateSwTrain.this
														.getText(R.string.btn_ok),
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {

													}
												});
										builder.show();
										return;
									}
								}
								// With no record yet a new one is created and tmpRsFlag 0 makes
								// message 133 show the result dialog; otherwise the edited record
								// is resent.
								if (dev_id < 0) {
									tmpRsFlag = 0;
									createNewTask();
								} else
									updateConfig();
							}
						});
				builder.setPositiveButton(R.string.btn_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
				aDialog = builder.create();
				aDialog.show();
				break;
			case R.id.tv_start_train: {
				String devName1 = fskDevNameEditText.getText().toString()
						.trim();
				/******** 输入框判断 ********/
				if (fskDevNameEditText.getText().toString().length() == 0) {
					builder = new AlertDialog.Builder(CreateSwTrain.this);
					builder.setMessage(R.string.dev_name_empty);
					builder.setNeutralButton(CreateSwTrain.this
							.getText(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
					builder.show();
					break;
				}

				/******** 训练设备 ********/
				builder = new AlertDialog.Builder(CreateSwTrain.this);
				builder.setTitle(CreateSwTrain.this
						.getText(R.string.txt_train_device_title));
				builder.setMessage(CreateSwTrain.this
						.getText(R.string.txt_train_device));
				builder.setNegativeButton(
						CreateSwTrain.this.getText(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (deviceType == 37) { // 智能设备
									// Clearing dev_id makes the next save create a new record
									// holding the address that message 208 reports.
									dev_id = -1;
									byte[] s = new byte[8];
									Arrays.fill(s, (byte) 0);

									devTypeValue.setText(flb[devTypeIdx]);
									// The shown address is blank until message 208 fills it in.
									fskDevAddressTextView.setText("");
									// The 8-byte buffer carries the int 2, converted by
									// ByteConverter.intToBytes, at its start and zeros after it.
									int searchRoomId = 2;
									byte[] bOutValue1 = ByteConverter
											.intToBytes(searchRoomId);
									System.arraycopy(bOutValue1, 0, s, 0,
											bOutValue1.length);
									/* 2. 将结构体发送出去 */
									if (ActivityLiveView_v3.currentDevice2 != null) {
										int ret = ActivityLiveView_v3.currentDevice2
												.sendIoCtrlRaw(0xcf, s, 8);
										// A negative return opens IOS_Dialog and detaches the
										// listener, but the screen stays open.
										if (ret < 0) {
											startActivity(new Intent(
													CreateSwTrain.this,
													IOS_Dialog.class));
											detachFromManager();
										}
									}
								} else {
									if (dev_id == -1) { // 尚未添加设备，先添加再训练
										// tmpRsFlag 1 makes message 133 send the training command
										// as soon as the new record's id arrives.
										tmpRsFlag = 1;
										createNewTask();
									} else { // 已添加设备
										// Training an existing record sends 0x92 with only the
										// limit (the first int) set to the record id.
										LimitRecord limitRecord = new LimitRecord();
										limitRecord.limit = dev_id;
										byte[] saveData = limitRecord.toBytes();
										if (ActivityLiveView_v3.currentDevice2 != null) {
											int ret = ActivityLiveView_v3.currentDevice2
													.sendIoCtrlRaw(0x92,
															saveData,
															saveData.length);
											if (ret < 0) {
												startActivity(new Intent(
														CreateSwTrain.this,
														IOS_Dialog.class));
												detachFromManager();
											}
										}
									}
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
				aDialog = builder.create();
				aDialog.show();
			}
				break;

			case R.id.tv_room_set: {
				Intent intent = new Intent(CreateSwTrain.this,
						ActivityRoom.class);
				intent.putExtra("room_id", rsIdx);
				CreateSwTrain.this.startActivityForResult(intent, 11);
			}
				break;

			case R.id.dev_type:
				tmpType = devTypeIdx;
				builder = new AlertDialog.Builder(CreateSwTrain.this);
				builder.setTitle(CreateSwTrain.this
						.getText(R.string.switch_model));
				builder.setSingleChoiceItems(flb, devTypeIdx,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								tmpType = which; // 设置选择的具体设备类型
							}
						});
				builder.setNegativeButton(
						CreateSwTrain.this.getText(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// tmpType is reset to the current type when the dialog opens, so
								// pressing OK without a pick keeps the current type.
								if (tmpType < 0) {
									return;
								}
								// A changed type drops dev_id so the next save creates a new
								// record rather than updating the old one.
								if (devTypeIdx != tmpType) {
									devTypeIdx = tmpType;

									dev_id = -1;
									// Menu index 0 maps to deviceType 37, 1 to 7 and 2 to 8, each
									// with model 0 and a fresh default name.
									switch (devTypeIdx) {
									case 0: // 智能设备
										deviceType = 37;
										sbName = null;
										sbName = getResources().getStringArray(
												R.array.ENUM_SMART_DEVICE_LIST);
										devModelType = 0;
										// sbName needs at least 39 entries; entry 38 is the
										// default smart-device name.
										fskDevNameEditText.setText(sbName[38]);
										break;

									case 1: // 灯光
										deviceType = 7;
										type = null;
										type = getResources().getStringArray(
												R.array.ENUM_LIGHT_SWITCH_TRAIN_MODEL_LIST);
										devModelType = 0;
										// Default name is the prefix, a space and the model label,
										// for example the light prefix followed by " " and
										// type[0].
										fskDevNameEditText
												.setText(getString(R.string.switch_name_prefix)
														+ " " + type[devModelType]);
										break;

									case 2: // 窗帘
										deviceType = 8;
										type = null;
										type = getResources().getStringArray(
												R.array.ENUM_CURTAIN_TRAIN_MODEL_LIST);
										devModelType = 0;
										fskDevNameEditText
												.setText(getString(R.string.curtain_name_prefix)
														+ " " + type[devModelType]);
										break;

									default:
										return;
									}

									// 更新UI
									devTypeValue.setText(flb[devTypeIdx]);
									// Smart devices have no model, so the model label is blanked.
									if (deviceType == 37) {
										devModelValue.setText("");
									} else {
										devModelValue
												.setText(type[devModelType]);
									}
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
				aDialog = builder.create();
				aDialog.show();
				break;
			case R.id.dev_model:
				// The model list is whatever type holds; for a smart device that is the list
				// loaded last.
				tmpModel = devModelType;
				builder = new AlertDialog.Builder(CreateSwTrain.this);
				builder.setTitle(CreateSwTrain.this
						.getText(R.string.switch_model));
				/* 列出当前设备类型的型号列表 */
				builder.setSingleChoiceItems(type, devModelType,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								tmpModel = which; // 设置选择的具体设备型号
							}
						});
				builder.setNegativeButton(
						CreateSwTrain.this.getText(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (tmpModel < 0)
									return;

								if (devModelType == tmpModel) // 型号未改变
									return;

								devModelType = tmpModel;
								// 更新UI
								devModelValue.setText(type[devModelType]);
								// Only lights and curtains get a new default name; a smart-device
								// name is kept.
								if (deviceType == 7) { // 灯光
									fskDevNameEditText
											.setText(getString(R.string.switch_name_prefix)
													+ " "
													+ type[devModelType]);
								} else if (deviceType == 8) { // 窗帘
									fskDevNameEditText
											.setText(getString(R.string.curtain_name_prefix)
													+ " "
													+ type[devModelType]);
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
				aDialog = builder.create();
				aDialog.show();
				break;
			}
		}
	};

	/**
	 * Opens the room picker like tv_room_set; request code 11 routes the result to
	 * onActivityResult.
	 */
	private View.OnClickListener roomListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 房间设定
			Intent intent = new Intent(CreateSwTrain.this, ActivityRoom.class);
			intent.putExtra("room_id", rsIdx);
			CreateSwTrain.this.startActivityForResult(intent, 11);

		}
	};

	/**
	 * Built with the activity, so it handles messages on the thread that constructed it; data
	 * stays null when onDataReceived had no bytes.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int msgType = msg.what;
			byte[] data = null;
			Bundle bundle = msg.getData();
			if (bundle != null) {
				data = bundle.getByteArray("data");
			}
			switch (msgType) {
			// Opens IOS_Dialog and stops listening without finishing the screen.
			case 101:
				startActivity(new Intent(CreateSwTrain.this, IOS_Dialog.class));
				detachFromManager();
				break;
			case 133:
				// data must be non-null here; the record's serial becomes dev_id, which later
				// saves use to update instead of create.
				trainRet = new CardRecord2(data, 0, true);
				/* 更新UI界面 */
				dev_id = trainRet.getSerial();
				String name = trainRet.getLabel();
				fskDevNameEditText.setText(name);
				// Without the train-after-add flag the expiry field picks the message: 0, -1, -2
				// or -3; any other value shows the dialog with only its OK button.
				if (tmpRsFlag != 1) {
					// 提示已经完成
					AlertDialog.Builder builder = new AlertDialog.Builder(
							CreateSwTrain.this);
					if (trainRet.expiry == 0) { // 保存成功
						builder.setMessage(R.string.Store_Success);
					} else if (trainRet.expiry == -1) { // 内部错误
						builder.setMessage(R.string.add_fsk_ret_internal);
					} else if (trainRet.expiry == -2) { // 已经存在
						builder.setMessage(R.string.add_fsk_ret_exist);
					} else if (trainRet.expiry == -3) { // 带密码
						builder.setMessage(R.string.add_fsk_ret_password);
					}
					builder.setNeutralButton(getText(R.string.btn_ok), null).show();
				} else {
					// 设备已添加，开始训练
					LimitRecord limitRecord = new LimitRecord();
					limitRecord.limit = dev_id;
					byte[] saveData = limitRecord.toBytes();
					if (ActivityLiveView_v3.currentDevice2 != null) {
						int ret = ActivityLiveView_v3.currentDevice2
								.sendIoCtrlRaw(0x92, saveData, saveData.length);
						if (ret < 0) {
							startActivity(new Intent(CreateSwTrain.this,
									IOS_Dialog.class));
							detachFromManager();
						}
					}
				}
				break;
			// Message 137 closes the screen.
			case 137:
				detachFromManager();
				finish();
				break;
			case 208: {
				// The bytes are masked with 0xff so negatives print as two hex digits; for example
				// 0x1a, 0x02, 0xff show as 0x1a-0x2-0xff since toHexString drops leading zeros.
				// Only a timestamp of 37 updates the screen; other values are just logged.
				KeyRecord keyRecord = new KeyRecord(data, 0);
				Log.i("CreateSwTrain", "IOCTRL_TYPE_RF_TRAINED_DATA addr: 0x"
						+ Integer.toHexString(keyRecord.key[0] & 0xff)
						+ " 0x"
						+ Integer.toHexString(keyRecord.key[1] & 0xff)
						+ " 0x"
						+ Integer.toHexString(keyRecord.key[2] & 0xff));
				if (keyRecord.timestamp == 37) {
					String address = "0x"
							+ Integer.toHexString(keyRecord.key[0] & 0xff)
							+ "-0x"
							+ Integer.toHexString(keyRecord.key[1] & 0xff)
							+ "-0x"
							+ Integer.toHexString(keyRecord.key[2] & 0xff);
					fskDevAddressTextView.setText(address);
					deviceType = keyRecord.timestamp;
					rfModel = keyRecord.expiry;
					VlmyContent[0] = keyRecord.key[0];
					VlmyContent[1] = keyRecord.key[1];
					VlmyContent[2] = keyRecord.key[2];
					// Name becomes the type label plus a random number from 0 to 999, such as the
					// label followed by 512.
					int nextInt = new Random().nextInt(1000);
					fskDevNameEditText.setText(flb[devTypeIdx] + nextInt);
				}
			}
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Copies the type, object and bytes into a Message; the bytes go under the "data" key only
	 * when non-null.
	 */
	@Override
	public void onDataReceived(int i, Object o, byte[] bytes) {
		Message msg = mHandler.obtainMessage();

		msg.what = i;
		msg.obj = o;

		if (bytes != null) {
			Bundle b = new Bundle();
			b.putByteArray("data", bytes);
			msg.setData(b);
		}

		mHandler.sendMessage(msg);
	}

	/**
	 * Sends command 134 with dev_id at the start of a zeroed 8-byte buffer; it returns early with
	 * no record, and a failed send only shows a toast.
	 */
	private void sendCloseCommand() {
		if (dev_id == -1) {
			return;
		}
		if (ActivityLiveView_v3.currentDevice2 != null) {
			/*
			 * 1. 定义buffer缓存
			 */
			byte[] s = new byte[8];
			Arrays.fill(s, (byte) 0);

			byte[] bOutValue = ByteConverter.intToBytes(dev_id);// int转数组
			System.arraycopy(bOutValue, 0, s, 0, bOutValue.length);
			/* 2. 将结构体发送出去 */
			int ret = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(
					134, s, s.length);
			if (ret < 0) {
				MessageUtils.showToast(this, getResources().getString(
						R.string.yc_err_send_io));
			}
		}
	}

	/**
	 * Rewrites trainRet from the current name, type and model and sends it as command 136; without
	 * both dev_id and trainRet nothing is sent.
	 */
	private void updateConfig() {
		if (dev_id == -1 || trainRet == null) {
			return;
		}
		String name = fskDevNameEditText.getText()
				.toString();
		trainRet.setLabel(name);
		int priority = 4;
		int flags = 0;
		int level = 100;
		/* 根据不同的设备类型设置对应的level等值 */
		switch (deviceType) {
		// Light models 1 to 11 get level 100 plus the model, and the version cycles 1, 2, 3 from
		// model 0; model 4, for example, gives level 104 and version 2. Model 0 keeps level 100,
		// and models outside 0 to 11 keep level 100 and the existing version.
		case 7: // 灯光
			switch (devModelType) {
			case 0:
				trainRet.setVersion((byte) 1);
				break;
			case 1:
				level = 101;
				trainRet.setVersion((byte) 2);
				break;
			case 2:
				level = 102;
				trainRet.setVersion((byte) 3);
				break;
			case 3:
				level = 103;
				trainRet.setVersion((byte) 1);
				break;
			case 4:
				level = 104;
				trainRet.setVersion((byte) 2);
				break;
			case 5:
				level = 105;
				trainRet.setVersion((byte) 3);
				break;
			case 6:
				level = 106;
				trainRet.setVersion((byte) 1);
				break;
			case 7:
				level = 107;
				trainRet.setVersion((byte) 2);
				break;
			case 8:
				level = 108;
				trainRet.setVersion((byte) 3);
				break;
			case 9:
				level = 109;
				trainRet.setVersion((byte) 1);
				break;
			case 10:
				level = 110;
				trainRet.setVersion((byte) 2);
				break;
			case 11:
				level = 111;
				trainRet.setVersion((byte) 3);
				break;
			default:
				break;
			}
			flags = 1;
			break;

		case 8: // 窗帘
			// Curtain model 0 gets level 0 and version 1; other models get level 100 and keep the
			// existing version.
			if (devModelType != 0) {
				level = 100;
			} else {
				level = 0;
				trainRet.setVersion((byte) 1);
			}
			flags = 1;
			break;

		// Smart device: level comes from rfModel, the three address bytes go in via setDataB,
		// priority drops to 2 and flags stay 0.
		case 37: // 智能设备
			level = rfModel;
			trainRet.setDataB(VlmyContent);
			trainRet.setVersion((byte) 1);
			priority = 2;
			break;

		default:
			flags = 1;
			break;
		}

		// Only the low byte of level is kept, so an rfModel of 300 is sent as 44.
		trainRet.setSequence((byte) (level & 0xFF)); // sequence
		trainRet.setPhase((byte) (priority & 0xFF)); // priority
		trainRet.setMode((byte) flags); // mode

		/*
		 * 2. 将数据发送到前端
		 */
		byte[] byteValue2 = trainRet.toBytes();
		if (ActivityLiveView_v3.currentDevice2 != null) {
			int ret = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(
					136, byteValue2,
					byteValue2.length);
			if (ret < 0) {
				MessageUtils.showToast(this,
						getResources().getString(R.string.yc_err_send_io));
			}
		}
	}

	/**
	 * Builds a DeviceProfile from the current name, type and model and sends it as command 132;
	 * unlike updateConfig it needs no earlier record, and its default priority is 2.
	 */
	private void createNewTask() {
		String name = fskDevNameEditText.getText()
				.toString();
		DeviceProfile taskInfo = new DeviceProfile();
		taskInfo.setName(name);
		taskInfo.setType((byte) (deviceType & 0xFF)); // type
		int flags = 0;
		int level = 100;
		int priority = 2;
		/* 根据不同的设备类型设置对应的level等值 */
		switch (deviceType) {

		// Same level table as updateConfig, with setFlag taking the 1, 2, 3 cycle: model 7 gives
		// level 107 and flag 2; lights then use priority 4 and mode 1.
		case 7: // 灯光
			switch (devModelType) {
			case 0:
				taskInfo.setFlag((byte) 1);
				break;
			case 1:
				level = 101;
				taskInfo.setFlag((byte) 2);
				break;
			case 2:
				level = 102;
				taskInfo.setFlag((byte) 3);
				break;
			case 3:
				level = 103;
				taskInfo.setFlag((byte) 1);
				break;
			case 4:
				level = 104;
				taskInfo.setFlag((byte) 2);
				break;
			case 5:
				level = 105;
				taskInfo.setFlag((byte) 3);
				break;
			case 6:
				level = 106;
				taskInfo.setFlag((byte) 1);
				break;
			case 7:
				level = 107;
				taskInfo.setFlag((byte) 2);
				break;
			case 8:
				level = 108;
				taskInfo.setFlag((byte) 3);
				break;
			case 9:
				level = 109;
				taskInfo.setFlag((byte) 1);
				break;
			case 10:
				level = 110;
				taskInfo.setFlag((byte) 2);
				break;
			case 11:
				level = 111;
				taskInfo.setFlag((byte) 3);
				break;
			default:
				break;
			}
			flags = 1;
			priority = 4;
			break;

		// Curtain model 0 gets level 0 and flag 1; other models level 100; both use priority 4 and
		// mode 1.
		case 8: // 窗帘
			if (devModelType != 0) {
				level = 100;
			} else {
				level = 0;
				taskInfo.setFlag((byte) 1);
			}
			flags = 1;
			priority = 4;
			break;

		// Smart device keeps priority 2 and mode 0, stores the three address bytes as the key and
		// sets extraC to 14.
		case 37: // 智能设备
			level = rfModel;
			taskInfo.setKey(VlmyContent);
			taskInfo.setFlag((byte) 1); // marker
			taskInfo.extraC = 14;
			break;

		default:
			flags = 1;
			priority = 4;
			break;
		}

		// Level and category are cut to their low byte, as in updateConfig.
		taskInfo.setLevel((byte) (level & 0xFF)); // level
		taskInfo.setCategory((byte) (priority & 0xFF)); // category
		taskInfo.setMode((byte) flags); // mode

		byte[] byteValue2 = taskInfo.toBytes();
		if (ActivityLiveView_v3.currentDevice2 != null) {
			int ret = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(
					132, byteValue2,
					byteValue2.length);
			if (ret < 0) {
				MessageUtils.showToast(this,
						getResources().getString(R.string.yc_err_send_io));
			}
		}

	}

	/**
	 * 初始化页面UI
	 */
	protected void initViews() {

		// Looks up each view and wires the shared click listener; the back and room labels use
		// ActivityMain.typeface.
		btnBack = (TextView) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(click);
		btnBack.setTypeface(ActivityMain.typeface);

		btnClose = ((Button) findViewById(R.id.yc_btn_close));
		btnSave = ((Button) findViewById(R.id.yc_btn_save));
		btnClose.setOnClickListener(click);
		btnSave.setOnClickListener(click);

		// 名称输入框
		fskDevNameEditText = (EditText) findViewById(R.id.fsk_dev_name);

		// 地址输入框
		fskDevAddressTextView = (TextView) findViewById(R.id.fsk_dev_address);

		// 房间
		fskDevRoomTextView = (TextView) findViewById(R.id.fsk_dev_room);
		// The room view is null-checked here and in onActivityResult.
		if (fskDevRoomTextView != null) {
			fskDevRoomTextView.setText(getString(R.string.fsk_room_default));
		}

		// 房间设置
		tvRoomSet = (TextView) findViewById(R.id.tv_room_set);
		tvRoomSet.setOnClickListener(click);
		tvRoomSet.setTypeface(ActivityMain.typeface);

		// 开始训练
		tvStartTrain = (TextView) findViewById(R.id.tv_start_train);
		tvStartTrain.setOnClickListener(click);

		devTypeValue = (TextView) findViewById(R.id.dev_type);
		// flb must already be loaded, which onCreate does before calling this.
		devTypeValue.setText(flb[devTypeIdx]);
		devTypeValue.setOnClickListener(click);

		devModelValue = (TextView) findViewById(R.id.dev_model);
		devModelValue.setOnClickListener(click);

		{
			// deviceType is still its initial 37 when onCreate calls this, so the name starts as
			// sbName[38] and the model label keeps its layout text.
			String tip = null;
			if (deviceType == 7) { // 灯光
				tip = getString(R.string.switch_name_prefix) + " "
						+ type[devModelType];
				devModelValue.setText(type[devModelType]);
			} else if (deviceType == 8) { // 窗帘
				tip = getString(R.string.curtain_name_prefix) + " "
						+ type[devModelType];
				devModelValue.setText(type[devModelType]);
			} else if (deviceType == 37) {
				tip = sbName[38];
			}

			if (tip != null) {
				fskDevNameEditText.setText(tip);
			}
		}

		// Focus goes to the tip view so the name field doesn't start focused.
		TextView tvNewInputTipTextView = (TextView) findViewById(R.id.tv_new_input_tip);
		tvNewInputTipTextView.setFocusable(true);
		tvNewInputTipTextView.setFocusableInTouchMode(true);
		tvNewInputTipTextView.requestFocus();
		tvNewInputTipTextView.requestFocusFromTouch();
	}

	/**
	 * Registers with the device at ActivityMain.selectedDevIndex; a negative index only shows a
	 * toast, and then no data reaches this screen.
	 */
	protected void attachToManager() {
		if (ActivityMain.selectedDevIndex < 0) {
			MessageUtils.showToast(this,
					getResources().getString(R.string.yc_err_invalid_index));
		} else {
			ActivityMain.devices.get(ActivityMain.selectedDevIndex)
					.addDataListener(this);
		}
	}

	/**
	 * Mirror of attachToManager, removing the listener from the same device entry.
	 */
	protected void detachFromManager() {
		if (ActivityMain.selectedDevIndex < 0) {
			MessageUtils.showToast(this,
					getResources().getString(R.string.yc_err_invalid_index));
		} else {
			ActivityMain.devices.get(ActivityMain.selectedDevIndex)
					.removeDataListener(this);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("CreateSwManual", "** onActivityResult **, requestCode "
				+ requestCode + " resultCode " + resultCode);
		// Request 11 is the room picker; resultCode -1 is Activity.RESULT_OK.
		if (requestCode == 11) {
			if (resultCode == -1) {
				// A missing extra gives -1; 0 shows the default room name, other indices are
				// matched against taskList labels, and no match leaves the shown name unchanged.
				rsIdx = data.getIntExtra("current_room_id", -1);

				// 更新空间名称
				if (rsIdx == 0) {
					if (fskDevRoomTextView != null) {
						fskDevRoomTextView
								.setText(getString(R.string.fsk_room_default));
					}
				} else if (ActivityLiveView_v3.currentDevice2 != null) {
					for (LabelRecord room : ActivityLiveView_v3.currentDevice2.taskList) {
						if (room.getIndex() == rsIdx) {
							if (fskDevRoomTextView != null) {
								fskDevRoomTextView.setText(room.getLabel());
							}

							break;
						}
					}
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Fullscreen is set before super.onCreate and keep-screen-on after it, both before
		// setContentView.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.setting_sw_train);

		instance = this;

		// Resets the training state, since the static lists below may survive from an earlier
		// screen.
		dev_id = -1;
		tmpType = 0;
		devTypeIdx = 0;
		tmpModel = 0;
		devModelType = 0;
		tmpRsFlag = 0;
		rsFlag = 0;
		trainRet = null;
		rfModel = 0;
		VlmyContent[2] = VlmyContent[1] = VlmyContent[0] = 0;

		// 从资源中初始化
		if (flb == null) {
			flb = getResources().getStringArray(R.array.ENUM_TRAIN_DEVICE_TYPE_LIST);
		}

		if (type == null) {
			type = getResources().getStringArray(
					R.array.ENUM_LIGHT_SWITCH_TRAIN_MODEL_LIST);
		}

		if (sbName == null) {
			sbName = getResources().getStringArray(R.array.ENUM_SMART_DEVICE_LIST);
		}

		// initViews reads flb, type and sbName, so it runs after they load; listening starts only
		// once the views exist.
		this.initViews();

		attachToManager();
	}

	@Override
	protected void onDestroy() {
		// 释放资源
		if (ActivityMain.selectedDevIndex >= 0) {
			// Removes the listener without the toast that detachFromManager shows for a negative
			// index.
			ActivityMain.devices.get(ActivityMain.selectedDevIndex)
					.removeDataListener(this);
		}
		super.onDestroy();
	}

}
