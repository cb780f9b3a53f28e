/*
 * Edits one learned DVD remote: it renames or deletes the remote, and trains or plays its keys
 * over the live connection held in ActivityLiveView_v3.currentDevice2. onCreate picks the remote
 * by intent index, binds the views, registers this activity as a data listener and sends request
 * 118 with the remote's serial. Replies pass through onDataReceived into responseHandler. What 119
 * fills device.entries, 153 marks a key as trained and 101 reports a failure. Key taps look up the
 * entry whose length equals the button's key code and offer to train it (152) or play it (155).
 * Save (136) and delete (134) close the screen after one second.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import protocol.BufferRecord;
import protocol.CardRecord2;
import protocol.CounterRecord;
import protocol.IntEncoder2;
import protocol.RangeHeader;

public class IPCSettingEditTrainDVD extends Activity implements DataCallback {

	/**
	 * The remote being edited. It is the same object as the one in
	 * IPCSettingRemoteCtrl.smartDevices, so changes to its label and entries show there as well.
	 */
	private CardRecord2 device;
	/**
	 * Shown only while a save or delete is pending. The one-second closer thread dismisses it.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Key code of the last tapped key button, read later by the dialog callbacks. A second tap
	 * before the user chooses changes which key the open dialog acts on.
	 */
	private int selectedKey;
	/**
	 * The entry whose length matched selectedKey, or null when no entry matched.
	 */
	private BufferRecord selectedItem;
	
	ImageButton powerButton, homeButton, menuButton, muteButton, ejectButton, prevButton, backwardButton, playButton, forwardButton,
			nextButton;
	private Button upButton, downButton, leftButton, rightButton,okButton;

	protected void loadDevice() {

		// A missing extra gives -1, and device then keeps the null that onCreate set.
		int nDevIdx = getIntent().getIntExtra("intent_smartdevice_index", -1);
		if (nDevIdx >= 0) {
			device = IPCSettingRemoteCtrl.smartDevices[nDevIdx];
		}
	}

	protected void registerListener() {
		// Without a live connection there is nothing to listen to, so this does nothing.
		if (ActivityLiveView_v3.currentDevice2 == null) {
			return;
		}
		// After this call onDataReceived gets the connection's replies. Each add needs a matching
		// unregisterListener before the screen goes away.
		ActivityLiveView_v3.currentDevice2.addDataListener(this);
	}

	protected void unregisterListener() {
		if (ActivityLiveView_v3.currentDevice2 == null) {
			return;
		}
		ActivityLiveView_v3.currentDevice2.removeDataListener(this);
	}

	private Button closeButton = null;
	private Button saveButton = null;
	private Button backButton = null;
	private Button deleteButton = null;
	private EditText remoteText = null;

	protected void bindViews() {
		backButton = (Button) findViewById(R.id.yc_btn_back);
		backButton.setOnClickListener(actionClickListener);

		// title bar
		closeButton = (Button) findViewById(R.id.yc_btn_close);
		saveButton = (Button) findViewById(R.id.yc_btn_save);
		closeButton.setOnClickListener(actionClickListener);
		saveButton.setOnClickListener(actionClickListener);

		remoteText = (EditText) findViewById(R.id.remote_text);
		deleteButton = (Button) findViewById(R.id.yc_btn_del);
		deleteButton.setOnClickListener(actionClickListener);
		// This reads device, so loadDevice must have found a remote. The current label becomes the
		// editable default.
		remoteText.setText(device.getLabel());

		upButton = (Button) findViewById(R.id.btn_tv_up);
		downButton = (Button) findViewById(R.id.btn_tv_down);
		leftButton = (Button) findViewById(R.id.btn_tv_left);
		rightButton = (Button) findViewById(R.id.btn_tv_right);
		okButton = (Button) findViewById(R.id.btn_tv_ok);

		powerButton = (ImageButton) findViewById(R.id.btn_dvd_power);
		homeButton = (ImageButton) findViewById(R.id.btn_dvd_home);
		menuButton = (ImageButton) findViewById(R.id.btn_dvd_menu);
		muteButton = (ImageButton) findViewById(R.id.btn_dvd_mute);
		ejectButton = (ImageButton) findViewById(R.id.btn_dvd_eject);
		prevButton = (ImageButton) findViewById(R.id.btn_dvd_prev);
		backwardButton = (ImageButton) findViewById(R.id.btn_dvd_backward);
		playButton = (ImageButton) findViewById(R.id.btn_dvd_play);
		forwardButton = (ImageButton) findViewById(R.id.btn_dvd_forward);
		nextButton = (ImageButton) findViewById(R.id.btn_dvd_next);

		// All fifteen key buttons share keyClickListener, which tells them apart by view id.
		powerButton.setOnClickListener(keyClickListener);
		upButton.setOnClickListener(keyClickListener);
		downButton.setOnClickListener(keyClickListener);
		leftButton.setOnClickListener(keyClickListener);
		rightButton.setOnClickListener(keyClickListener);
		okButton.setOnClickListener(keyClickListener);
		homeButton.setOnClickListener(keyClickListener);
		menuButton.setOnClickListener(keyClickListener);
		muteButton.setOnClickListener(keyClickListener);
		ejectButton.setOnClickListener(keyClickListener);
		prevButton.setOnClickListener(keyClickListener);
		backwardButton.setOnClickListener(keyClickListener);
		playButton.setOnClickListener(keyClickListener);
		forwardButton.setOnClickListener(keyClickListener);
		nextButton.setOnClickListener(keyClickListener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setContentView(R.layout.ipc_setting_edit_dvd);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Cleared first so a missing intent index leaves device null instead of keeping an older
		// value.
		device = null;

		loadDevice();
		bindViews();
		// The listener is registered before request 118 is sent, so the reply that fills the key
		// list can reach this activity.
		registerListener();
		// 取所有bp数据
		if (device != null) {
			// The serial, packed by IntEncoder2, is the whole payload. The resulting list is
			// handled when a 119 message arrives.
			byte[] data = IntEncoder2.intToBytes(device.getSerial());
			// A negative return from sendIoCtrlRaw counts as a send failure. The screen then shows
			// IOS_Dialog, stops listening and closes.
			if (ActivityLiveView_v3.currentDevice2 != null
					&& ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(
							118, data,
							data.length) < 0) {
				// 错误
				Intent intent = new Intent(IPCSettingEditTrainDVD.this,
						IOS_Dialog.class);
				startActivity(intent);
				unregisterListener();
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Detaches even when the screen ends by a path that did not call unregisterListener.
		unregisterListener();
		super.onDestroy();
	}

	/**
	 * Created on the activity's thread, so each reply is handled there and can touch views and
	 * device.entries.
	 */
	private final Handler responseHandler = new Handler() {

		@Override
		public void handleMessage(final Message msg) {

			byte[] buf = null;
			Bundle bundle = msg.getData();
			if (bundle != null) {
				// buf stays null when the message has no data. Cases 153 and 119 still parse it,
				// and only case 119 does so inside a try.
				buf = bundle.getByteArray("data");
			}

			switch (msg.what) {
			case 153:
				// CounterRecord is read from offset 0. Its field first holds a serial, third holds
				// a key code and fifth holds the status.
				final CounterRecord cr = new CounterRecord(buf, 0);
				// A nonzero status always shows the failure dialog. A zero status is acted on only
				// when the serial matches this remote, so a success for another remote passes
				// silently.
				if (cr.fifth == 0)
				{
					//成功
					if (cr.first == device.getSerial())
					{
						//匹配
						if (device.entries != null)
						for (BufferRecord br : device.entries) {
							// Only the first entry with this key code is marked. Type 1 makes the
							// next tap offer play or retrain instead of train.
							if (br.length == cr.third) {
								br.type = 1;
								break;
							}
						}
						
						AlertDialog.Builder build = new AlertDialog.Builder(
								IPCSettingEditTrainDVD.this);
						build.setMessage(R.string.txt_train_button_ok);
						build.setNeutralButton(getText(R.string.btn_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								});
						build.show();
					}
				} else {
					//失败
					AlertDialog.Builder build = new AlertDialog.Builder(IPCSettingEditTrainDVD.this);
					// The raw status number is appended after the localized text.
					build.setMessage(getString(R.string.txt_train_button_failed) + " ret "+cr.fifth);
					build.setNeutralButton(getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					build.show();
				}
				
				break;
			case 119:
				// The old list is dropped before parsing. A rejected or failing reply therefore
				// leaves few or no entries, and key taps with no matching entry do nothing.
				if (device != null) {
					// 清空
					if (device.entries != null) {
						for (BufferRecord br : device.entries) {
						}
						device.entries.clear();
						device.entries = null;
					}

					try {
						RangeHeader rh = new RangeHeader(buf);
						// The range end is the record count. A count of 0 or over 100 returns
						// early, which also skips super.handleMessage.
						int max = rh.getRangeEnd();
						if (max == 0 || max > 100) {
							return;
						}
						device.entries = new ArrayList<BufferRecord>();
						for (int i = 0; i < max; i++) {
							// Records are 40 bytes each after a 12-byte header. For a count of 3
							// they start at offsets 12, 52 and 92, so buf must reach byte 132.
							BufferRecord br = new BufferRecord(buf, 12 + i
									* 40);
							device.entries.add(br);
						}
					} catch (Exception e) {
						// A parse error is only printed, and any records added before it stay in
						// the list.
						System.out.println("Exception: " + e);
					}
				}
				break;
			case 101:
				// Shows the error screen and stops listening, but unlike the send failures it
				// leaves this screen open.
				startActivity(new Intent(IPCSettingEditTrainDVD.this, IOS_Dialog.class));
				unregisterListener();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onDataReceived(int what, Object arg1, byte[] data) {
		// what, arg1 and the payload are copied into a Message. The payload goes under key "data",
		// which handleMessage reads back.
		Message msg = responseHandler.obtainMessage();
		msg.what = what;
		msg.obj = arg1;
		if (data != null) {
			Bundle b = new Bundle();
			b.putByteArray("data", data);
			msg.setData(b);
		}

		responseHandler.sendMessage(msg);
	}

	private View.OnClickListener actionClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Back and close both leave without sending anything, so unsaved label edits are lost.
			switch (v.getId()) {

			case R.id.yc_btn_back:
			case R.id.yc_btn_close:
				unregisterListener();
				IPCSettingEditTrainDVD.this.finish();
				break;
			case R.id.yc_btn_save:
				// The trimmed text is only used for the blank check. A non-blank label is saved as
				// typed, with its spaces.
				String tmpStr=remoteText.getText().toString().trim();
				// A blank label keeps the old one and shows no progress dialog.
				if("".equals(tmpStr)){
					device.setLabel(device.getLabel());
				}else{
					device.setLabel(remoteText.getText().toString());
					progressDialog = ProgressDialog.show(IPCSettingEditTrainDVD.this, null, getString(R.string.settings_saving));
				}
				// Both branches start this thread, so the screen closes about one second later
				// whether or not command 136 was sent.
				new Thread() {
					public void run() {
						try {
							sleep(1000);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							IPCSettingEditTrainDVD.this.finish();
						}
					}
				}.start();
				if (device != null) {
					if (ActivityLiveView_v3.currentDevice2 != null) {
						// The whole record, with its new label, is serialized and sent as command
						// 136.
						byte[] data = device.toBytes();
						if (ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(136,
								data, data.length) < 0) {
							// 打开对话框
							Intent intent = new Intent(IPCSettingEditTrainDVD.this, IOS_Dialog.class);
							startActivity(intent);
							unregisterListener();
						}
					}
				}
				break;
			case R.id.yc_btn_del:
				if( device == null ){
					return;
				}
				// Captured as a final local so the confirm callback deletes the remote that was
				// shown in the prompt.
				final CardRecord2 crr = device;
				StringBuffer sb = new StringBuffer();
				sb.append(getText(R.string.tips_del2));
				sb.append(" '");
				sb.append(crr.getLabel());
				sb.append("' ?");

				AlertDialog.Builder builder = new AlertDialog.Builder(IPCSettingEditTrainDVD.this);
				builder.setTitle(getText(R.string.tips_del1))
						.setMessage(sb.toString())
						.setNegativeButton(getText(R.string.btn_yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// 显示进度框，1秒后关闭
								progressDialog = ProgressDialog.show(IPCSettingEditTrainDVD.this, null, getString(R.string.del_remote_tip));
								new Thread() {
									public void run() {
										try {
											sleep(1000);
										} catch (Exception e) {
											e.printStackTrace();
										} finally {
											// Dismisses the progress dialog and closes the screen
											// about one second after "yes", whatever the send
											// below returns.
											progressDialog.dismiss();
											IPCSettingEditTrainDVD.this.finish();
										}
									}
								}.start();
								if (ActivityLiveView_v3.currentDevice2 != null) {
									// The payload is 8 bytes. The serial's bytes come first and
									// any bytes after it stay zero.
									byte[] data = new byte[8];
									Arrays.fill(data, (byte) 0);
									byte[] bs = ByteConverter.intToBytes(crr.getSerial());
									System.arraycopy(bs, 0, data, 0, bs.length);
									if (ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(134,
											data, data.length) < 0) {
										// 打开对话框
										Intent intent = new Intent(IPCSettingEditTrainDVD.this, IOS_Dialog.class);
										startActivity(intent);
										unregisterListener();
									}
									// RESULT_OK is set whenever a connection exists, even if the
									// send failed, so the caller is told a delete was attempted.
									Intent intent = new Intent();
									IPCSettingEditTrainDVD.this.setResult(Activity.RESULT_OK, intent);
								}
							}
						}).setPositiveButton(getText(R.string.btn_no), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();

				break;
			}
		}
	};

	/**
	 * Maps each button to the key code stored in BufferRecord.length; the numbers must match
	 * those saved for the device. Unknown views give -1, which no entry is expected to carry.
	 */
	private int mapViewIdToKeyCode(int viewId) {
		switch (viewId) {
		case R.id.btn_tv_up:
			return 1;
		case R.id.btn_tv_down:
			return 3;
		case R.id.btn_tv_left:
			return 0;
		case R.id.btn_tv_right:
			return 4;
		case R.id.btn_tv_ok:
			return 2;
		case R.id.btn_dvd_power:
			return 5;
		case R.id.btn_dvd_home:
			return 29;
		case R.id.btn_dvd_menu:
			return 17;
		case R.id.btn_dvd_mute:
			return 6;
		case R.id.btn_dvd_eject:
			return 16;
		case R.id.btn_dvd_prev:
			return 10;
		case R.id.btn_dvd_backward:
			return 7;
		case R.id.btn_dvd_play:
			return 8;
		case R.id.btn_dvd_forward:
			return 9;
		case R.id.btn_dvd_next:
			return 12;
		default:
			return -1;
		}
	}
	
	/**
	 * Builds a 24-byte payload and sends it as command 155. The layout is the serial, then the key
	 * code twice, four bytes each, then 12 zero bytes. For play (code 8), bytes 4–7 and 8–11 both
	 * hold the encoding of 8.
	 */
	private void sendKeyCommand(final int keyCode) {
		if (device == null) {
			return;
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] b0 = new byte[] { (byte) 0x00 };
		byte[] b = ActivityMain.intToLeBytes(device.getSerial());
		bos.write(b, 0, 4);
		b = ActivityMain.intToLeBytes(keyCode);
		bos.write(b, 0, 4);
		b = ActivityMain.intToLeBytes(keyCode);
		bos.write(b, 0, 4);

		for (int j = 0; j < 12; j++) {
			bos.write(b0, 0, 1);
		}

		// This uses currentDevice2 without a null check. keyClickListener has already returned
		// when it was null.
		if (ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(155,
				bos.toByteArray(), bos.toByteArray().length) < 0) {

			// 错误
			Intent intent = new Intent(IPCSettingEditTrainDVD.this, IOS_Dialog.class);
			startActivity(intent);
			unregisterListener();
			finish();
		}
	}

	private void sendTrainCommand(int keyCode) {
		if (device == null) {
			return;
		}

		// Only the serial and the key code are set. The 153 reply is matched back to this remote
		// and entry by those same two fields.
		CounterRecord sr = new CounterRecord();
		sr.first = device.getSerial();
		sr.third = keyCode;

		byte[] data = sr.toBytes();
		if (ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(152, data,
				data.length) < 0) {

			Intent intent = new Intent(IPCSettingEditTrainDVD.this, IOS_Dialog.class);
			startActivity(intent);
			unregisterListener();
			finish();
		}
	}

	private View.OnClickListener keyClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Taps are ignored until there is a connection and the 119 reply has built the key
			// list.
			if (device == null || ActivityLiveView_v3.currentDevice2 == null) {
				return;
			}
			if( device.entries == null ){
				return;
			}
			
			Integer tag = (Integer) v.getTag();

			// The click sound and the 150 ms vibration come before the lookup, so a key with no
			// entry still gives feedback.
			v.playSoundEffect(SoundEffectConstants.CLICK);
			Vibrator vb = (Vibrator) getApplication().getSystemService(
					Service.VIBRATOR_SERVICE);
			vb.vibrate(150);

			selectedItem = null;
			// For example, the eject button maps to 16 and selects the entry whose length is 16.
			// If no entry has that length, the tap ends here.
			selectedKey = mapViewIdToKeyCode(v.getId());
			for (BufferRecord br : device.entries) {
				if (br.length == selectedKey) {
					selectedItem = br;
					break;
				}
			}
			if (selectedItem == null) {
				return;
			}

			// A trained key (type 1) offers play, retrain or cancel. Any other type offers only
			// training.
			if (selectedItem.type == 1) {
				// 打开已学
				AlertDialog.Builder build = new AlertDialog.Builder(
						IPCSettingEditTrainDVD.this);
				build.setTitle(getText(R.string.txt_train_button_title));
				build.setMessage(R.string.txt_train_button_trained);
				build.setNegativeButton(getText(R.string.txt_train_button_play),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Replays the stored code for the chosen key as command 155.
								sendKeyCommand(selectedKey);
							}
						});
				build.setNeutralButton(
						getText(R.string.txt_train_button_again),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// do Train
								sendTrainCommand(selectedKey);
							}
						});
				build.setPositiveButton(R.string.btn_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Nothing
							}
						});

				build.create().show();
			} else {
				// 打开未学
				AlertDialog.Builder build = new AlertDialog.Builder(
						IPCSettingEditTrainDVD.this);
				build.setTitle(getText(R.string.txt_train_button_title));
				build.setMessage(R.string.txt_train_button);
				build.setNegativeButton(getText(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// do train
								sendTrainCommand(selectedKey);
							}
						});
				build.setPositiveButton(R.string.btn_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Nothing
							}
						});

				build.create().show();
			}
		}
	};

}
