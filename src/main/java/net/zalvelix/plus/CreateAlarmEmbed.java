/*
 * Hosts a form for adding a built-in temperature or humidity alarm to the device picked in
 * ActivityMain, and sends it to that device as raw IO control 212. onCreate builds the views with
 * high-temperature defaults and subscribes the activity as a data listener on that device. The
 * radio group swaps code, sub-type, threshold and name together, and the save button validates the
 * inputs, rejects a sub-type already present on ActivityLiveView_v3.currentDevice2 and asks for
 * confirmation before sending. The device's reply comes back through onDataReceived and is shown
 * on the UI thread, and the dialog's OK closes the screen.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Iterator;

import protocol.CardState;

public class CreateAlarmEmbed extends Activity implements DataCallback {
	// 基本变量
	public static CreateAlarmEmbed instance = null;

	// 私有变量
	private Button closeButton = null;
	private Button saveButton = null;
	private EditText thresholdInput = null;
	private EditText deviceNameInput = null;
	private TextView backButton = null;
	private CheckBox soundCheck = null;
	private CheckBox recordCheck = null;
	private CheckBox emailCheck = null;
	private CheckBox pushCheck = null;
	private CheckBox snapshotCheck = null;
	private RadioGroup alarmTypeGroup = null;
	private RadioButton highTempRadio = null;
	private RadioButton lowTempRadio = null;
	private RadioButton highHumidRadio = null;
	private RadioButton lowHumidRadio = null;
	/**
	 * Labels indexed 0 to 3 in the order high temperature, low temperature, high humidity, low
	 * humidity; static, so the resource array is read once and shared by later instances.
	 */
	public static String alarmTypes[] = null;
	/**
	 * Defaults for these three fields match the high-temperature radio choice (120, 3, 40), so a
	 * save without touching the radio group sends that choice.
	 */
	private int alarmCode = 120;
	private int alarmSubType = 3;
	private int presetThreshold = 40;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The fullscreen flag is set before super.onCreate and setContentView; the keep-screen-on
		// flag only needs setting before the activity becomes visible.
		getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setContentView(R.layout.setting_alarm_embed);
		CreateAlarmEmbed.instance = this;
		if (alarmTypes == null)
			alarmTypes = this.getResources().getStringArray(R.array.ENUM_ALARM_EMBED_TYPE);
		// Views must exist before registering, because a reply can reach messageHandler, which
		// builds dialogs on this activity.
		initViews();
		// 注册回调监听器
		registerListener();
	}

	@Override
	protected void onDestroy() {
		// 删除当前设备的回调监听器
		if (ActivityMain.selectedDevIndex >= 0)
			ActivityMain.devices.get(ActivityMain.selectedDevIndex).removeDataListener(this);
		super.onDestroy();
	}

	@Override
	public void onDataReceived(int type, Object data, byte[] msg) {
		Message msgObj = messageHandler.obtainMessage();
		msgObj.what = type;
		msgObj.obj = data;
		if (msg != null) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", msg);
			msgObj.setData(bundle);
		}
		messageHandler.sendMessage(msgObj);
	}

	// 处理设备回调消息
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			byte[] byteArray = null;
			if (data != null)
				byteArray = data.getByteArray("data");
			switch (msg.what) {
			case 213:
				// The reply must carry at least 5 bytes: an int error code read from offset 0 and
				// a zone id byte at offset 4; shorter replies are ignored with no dialog.
				if (byteArray != null && byteArray.length >= 5) {
					int errorId = ByteConverter.readInt(byteArray, 0);
					byte retZoneId = byteArray[4];
					System.out.println("IOCTRL_TYPE_ADD_ALARM_ZONE_RESP=" + errorId + ",zoneIdResp=" + retZoneId);
					AlertDialog.Builder builder = new AlertDialog.Builder(CreateAlarmEmbed.this);
					// Error codes 0 to -6 each pick a message; any other code leaves the dialog
					// with only the OK button.
					switch (errorId) {
					case 0:
						builder.setMessage(R.string.Store_Success);
						break;

					case -1:
						builder.setMessage(R.string.add_fsk_ret_wait);
						break;

					case -2:
						builder.setMessage(R.string.add_fsk_ret_exist);
						break;

					case -3:
						builder.setMessage(R.string.add_fsk_ret_password);
						break;

					case -4:
						builder.setMessage(R.string.add_fsk_ret_communication);
						break;

					case -5:
						builder.setMessage(R.string.add_fsk_ret_internal);
						break;

					case -6:
						builder.setMessage(R.string.add_fsk_ret_no_idle_error);
						break;
					}
					builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 关闭当前界面
							finish();
						}
					});
					builder.show();
				}
				break;

			// Opens IOS_Dialog and stops listening; the send-failure path in the save handler does
			// the same.
			case 101:
				startActivity(new Intent(CreateAlarmEmbed.this, IOS_Dialog.class));
				unregisterListener();
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	protected void initViews() {
		this.backButton = (TextView) this.findViewById(R.id.btn_back);
		this.backButton.setOnClickListener(clickListener);
		this.backButton.setTypeface(ActivityMain.typeface);
		this.closeButton = (Button) this.findViewById(R.id.yc_btn_close);
		this.saveButton = (Button) this.findViewById(R.id.yc_btn_save);
		this.closeButton.setOnClickListener(clickListener);
		this.saveButton.setOnClickListener(clickListener);
		this.thresholdInput = (EditText) this.findViewById(R.id.et_threshold_value);
		// Fills the inputs from the current preset so they agree with the default checked radio.
		this.thresholdInput.setText(Integer.toString(this.presetThreshold));
		this.deviceNameInput = (EditText) this.findViewById(R.id.et_dev_name);
		this.deviceNameInput.setText(alarmTypes[0]);
		this.highTempRadio = (RadioButton) this.findViewById(R.id.radio_high_temp);
		this.lowTempRadio = (RadioButton) this.findViewById(R.id.radio_low_temp);
		this.highHumidRadio = (RadioButton) this.findViewById(R.id.radio_high_humid);
		this.lowHumidRadio = (RadioButton) this.findViewById(R.id.radio_low_humid);
		this.alarmTypeGroup = (RadioGroup) this.findViewById(R.id.radio_alm_type);
		this.alarmTypeGroup.setOnCheckedChangeListener(new AlarmTypeListener());
		this.soundCheck = (CheckBox) this.findViewById(R.id.cb_sound);
		this.recordCheck = (CheckBox) this.findViewById(R.id.cb_record);
		this.snapshotCheck = (CheckBox) this.findViewById(R.id.cb_snapshot);
		this.emailCheck = (CheckBox) this.findViewById(R.id.cb_email);
		this.pushCheck = (CheckBox) this.findViewById(R.id.cb_push);
		this.soundCheck.setChecked(true);
		this.recordCheck.setChecked(true);
		this.snapshotCheck.setChecked(true);
		this.emailCheck.setChecked(false);
		this.pushCheck.setChecked(true);
		TextView tv = (TextView) this.findViewById(R.id.tv_new_input_tip);
		tv.setFocusable(true);
		tv.setFocusableInTouchMode(true);
		// Moving focus to the tip label keeps both EditText fields unfocused when the screen
		// opens.
		tv.requestFocus();
		tv.requestFocusFromTouch();
	}

	protected void registerListener() {
		// Shows an error toast instead of subscribing when no device is selected; the activity
		// then stays open but receives no replies.
		if (ActivityMain.selectedDevIndex < 0)
			MessageUtils.showToast(this, this.getResources().getString(R.string.yc_err_invalid_index));
		else
			ActivityMain.devices.get(ActivityMain.selectedDevIndex).addDataListener(this);
	}

	protected void unregisterListener() {
		if (ActivityMain.selectedDevIndex < 0)
			MessageUtils.showToast(this, this.getResources().getString(R.string.yc_err_invalid_index));
		else
			ActivityMain.devices.get(ActivityMain.selectedDevIndex).removeDataListener(this);
	}

	// 点击事件监听器
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Back and close share one path: stop listening, then finish.
			case R.id.btn_back:
			case R.id.yc_btn_close:
				unregisterListener();
				finish();
				break;

			case R.id.yc_btn_save:
				// An empty threshold is reported first; only when it is filled is the name
				// checked.
				if (thresholdInput.getText().toString().length() == 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(CreateAlarmEmbed.this);
					builder.setMessage(R.string.threshold_empty);
					builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					builder.show();
				} else if (deviceNameInput.getText().toString().length() == 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(CreateAlarmEmbed.this);
					builder.setMessage(R.string.dev_name_empty);
					builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					builder.show();
				} else {
					// Duplicate check: each scene item of ActivityLiveView_v3.currentDevice2 is
					// compared by state byte with the chosen sub-type. If currentDevice2 is null,
					// no check is made and the send is allowed.
					boolean exists = false;
					if (ActivityLiveView_v3.currentDevice2 != null) {
						Iterator<CardState> iterator = ActivityLiveView_v3.currentDevice2.sceneItems.iterator();
						// 暴力解法,循环遍历已存在的场景项
						while (iterator.hasNext()) {
							CardState dev = iterator.next();
							if (dev.getStateByte() == alarmSubType) {
								// 设备已存在
								exists = true;
								break;
							}
						}
					}
					if (!exists) {
						AlertDialog.Builder builder = new AlertDialog.Builder(CreateAlarmEmbed.this);
						builder.setTitle(CreateAlarmEmbed.this.getText(R.string.fsk_create_defense_device_title));
						builder.setMessage(CreateAlarmEmbed.this.getText(R.string.fsk_create_defense_device));
						// The send action is bound to the negative button, which carries the OK
						// label; the positive button, labelled cancel, only closes the dialog.
						builder.setNegativeButton(CreateAlarmEmbed.this.getText(R.string.btn_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Check boxes are passed as 1 or 0 in the order sound,
										// snapshot, record, email, push, which differs from the
										// order of the fields; the alarm code is the one left by
										// the radio group.
										CardState state = new CardState(alarmCode, soundCheck.isChecked() ? 1 : 0,
												snapshotCheck.isChecked() ? 1 : 0, recordCheck.isChecked() ? 1 : 0,
												emailCheck.isChecked() ? 1 : 0, pushCheck.isChecked() ? 1 : 0,
												12);
										// The sub-type goes into the state byte, the same value
										// the duplicate scan compares against.
										state.setStateByte(alarmSubType);
										state.setName(deviceNameInput.getText().toString());
										// The threshold is stored through setTimeout; input that
										// parseInt rejects, such as "-" or a value outside int
										// range, is reported and nothing is sent.
										try {
											state.setTimeout(Integer.parseInt(thresholdInput.getText().toString()));
										} catch (NumberFormatException e) {
											MessageUtils.showToast(CreateAlarmEmbed.this,
													CreateAlarmEmbed.this.getResources().getString(R.string.threshold_empty));
											return;
										}
										// Serialized only after the name and threshold are set, so
										// both are included in the payload.
										byte[] outBuf = state.toBytes();
										if (ActivityMain.selectedDevIndex < 0) {
											MessageUtils.showToast(
													CreateAlarmEmbed.this,
													CreateAlarmEmbed.this.getResources().getString(
															R.string.yc_err_invalid_index));
										} else {
											// 发送IOCTRL
											int ret = ActivityMain.devices.get(ActivityMain.selectedDevIndex)
													.sendIoCtrlRaw(212, outBuf,
															outBuf.length);
											// 发送失败判断
											if (ret < 0) {
												CreateAlarmEmbed.this.startActivity(new Intent(
														CreateAlarmEmbed.this, IOS_Dialog.class));
												unregisterListener();
											}
										}
									}
								});
						builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

							}
						});
						builder.create().show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(CreateAlarmEmbed.this);
						builder.setMessage(R.string.add_fsk_ret_embed_alm_duplicated);
						builder.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

							}
						});
						builder.show();
					}
				}
				break;
			}
		}
	};

	/**
	 * Maps the checked radio to a preset: high temperature gives code 120, sub-type 3, threshold
	 * 40 and label 0; low temperature gives 120, 4, 0 and label 1; high humidity gives 121, 5, 90
	 * and label 2; low humidity gives 121, 6, 15 and label 3.
	 */
	private class AlarmTypeListener implements RadioGroup.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			String strAlarmType = null;
			// Reloads the labels if the shared static array is null when a check changes.
			if (alarmTypes == null)
				alarmTypes = CreateAlarmEmbed.this.getResources().getStringArray(R.array.ENUM_ALARM_EMBED_TYPE);
			if (getHighTempRadio().getId() == checkedId) {
				setAlarmCode(120);
				setAlarmSubType(3);
				setPresetThreshold(40);
				strAlarmType = alarmTypes[0];
				Log.i("CreateAlarmEmbed", "OnCheckedChangeListener temperature high");
			} else if (getLowTempRadio().getId() == checkedId) {
				setAlarmCode(120);
				setAlarmSubType(4);
				setPresetThreshold(0);
				strAlarmType = alarmTypes[1];
				Log.i("CreateAlarmEmbed", "OnCheckedChangeListener temperature low");
			} else if (getHighHumidRadio().getId() == checkedId) {
				setAlarmCode(121);
				setAlarmSubType(5);
				setPresetThreshold(90);
				strAlarmType = alarmTypes[2];
				Log.i("CreateAlarmEmbed", "OnCheckedChangeListener humid high");
			} else if (getLowHumidRadio().getId() == checkedId) {
				setAlarmCode(121);
				setAlarmSubType(6);
				setPresetThreshold(15);
				strAlarmType = alarmTypes[3];
				Log.i("CreateAlarmEmbed", "OnCheckedChangeListener humid low");
			}
			// Both inputs are rewritten on each change, so typed values are replaced by the new
			// preset. If checkedId matches no button, the fields keep their old values and the
			// name is set from a null strAlarmType.
			getThresholdInput(CreateAlarmEmbed.this).setText(Integer.toString(CreateAlarmEmbed.this.getPresetThreshold()));
			getDeviceNameInput(CreateAlarmEmbed.this).setText(strAlarmType);
		}
	}

	/**
	 * Static accessors take the instance explicitly; the inner listener reaches the fields through
	 * them and through the instance wrappers below.
	 */
	static EditText getDeviceNameInput(CreateAlarmEmbed instance) {
		return instance.deviceNameInput;
	}

	static EditText getThresholdInput(CreateAlarmEmbed instance) {
		return instance.thresholdInput;
	}

	static int getAlarmCode(CreateAlarmEmbed instance) {
		return instance.alarmCode;
	}

	static int getPresetThreshold(CreateAlarmEmbed instance) {
		return instance.presetThreshold;
	}

	static int getAlarmSubType(CreateAlarmEmbed instance) {
		return instance.alarmSubType;
	}

	static RadioButton getHighHumidRadio(CreateAlarmEmbed instance) {
		return instance.highHumidRadio;
	}

	static RadioButton getLowHumidRadio(CreateAlarmEmbed instance) {
		return instance.lowHumidRadio;
	}

	static RadioButton getHighTempRadio(CreateAlarmEmbed instance) {
		return instance.highTempRadio;
	}

	static RadioButton getLowTempRadio(CreateAlarmEmbed instance) {
		return instance.lowTempRadio;
	}

	static CheckBox getSoundCheck(CreateAlarmEmbed instance) {
		return instance.soundCheck;
	}

	static CheckBox getRecordCheck(CreateAlarmEmbed instance) {
		return instance.recordCheck;
	}

	static CheckBox getSnapshotCheck(CreateAlarmEmbed instance) {
		return instance.snapshotCheck;
	}

	static CheckBox getEmailCheck(CreateAlarmEmbed instance) {
		return instance.emailCheck;
	}

	static CheckBox getPushCheck(CreateAlarmEmbed instance) {
		return instance.pushCheck;
	}

	static void setAlarmCode(CreateAlarmEmbed instance, int code) {
		instance.alarmCode = code;
	}

	static void setPresetThreshold(CreateAlarmEmbed instance, int threshold) {
		instance.presetThreshold = threshold;
	}

	static void setAlarmSubType(CreateAlarmEmbed instance, int subtype) {
		instance.alarmSubType = subtype;
	}

	/**
	 * Instance wrappers forward to the static forms with this, letting AlarmTypeListener call them
	 * without naming the outer instance.
	 */
	void setAlarmCode(int code) {
		setAlarmCode(this, code);
	}

	void setPresetThreshold(int threshold) {
		setPresetThreshold(this, threshold);
	}

	void setAlarmSubType(int subtype) {
		setAlarmSubType(this, subtype);
	}

	int getPresetThreshold() {
		return getPresetThreshold(this);
	}

	int getAlarmSubType() {
		return getAlarmSubType(this);
	}

	RadioButton getHighHumidRadio() {
		return getHighHumidRadio(this);
	}

	RadioButton getLowHumidRadio() {
		return getLowHumidRadio(this);
	}

	RadioButton getHighTempRadio() {
		return getHighTempRadio(this);
	}

	RadioButton getLowTempRadio() {
		return getLowTempRadio(this);
	}
}
