/*
 * Runs a screen for training, replaying and naming the keys of a stereo remote stored on a
 * connected device. onCreate picks the CardRecord2 in currentDevice2.busyChannels whose serial
 * equals the "intent_device_id" extra. It then registers this activity as a data listener and
 * sends request 0x76 with that id. Replies reach onDataReceived, which posts them to
 * messageHandler. Message 119 rebuilds device.entries and message 153 reports a training result.
 * Key taps look up the matching entry and send play (0x9b) or train (0x98) commands, and Save
 * sends the edited label with command 136.
 */
package net.zalvelix.plus;

import static net.zalvelix.plus.ActivityLiveView_v3.currentDevice2;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import protocol.BufferRecord;
import protocol.CardRecord2;
import protocol.CounterRecord;
import protocol.IntEncoder2;
import protocol.RangeHeader;

public class IPCSettingTrainStereo extends Activity implements DataCallback {

	private Button backButton = null;
	private TextView saveButton = null;
	/**
	 * Stays -1 until onCreate reads the extra, which defaults to 0. It is both the serial used to
	 * find the device and the first field of every outgoing payload.
	 */
	private int deviceId = -1;
	/**
	 * Null when no busy channel has a matching serial; then key taps return at once and
	 * sendRemoteText does nothing.
	 */
	private CardRecord2 device = null;
	private EditText remoteText;
	private BufferRecord selectedEntry = null;
	/**
	 * Kept in a field because the dialog buttons call sendKeyCommand or sendTrainCommand later,
	 * and they read this value when the user chooses.
	 */
	private int currentKeyCode;

	/**
	 * Handles the back and save controls; both paths that leave the screen call unregisterListener
	 * before finish.
	 */
	private OnClickListener buttonListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_back:
				unregisterListener();
				finish();
				break;
			case R.id.tv_btn_save:
				if (currentDevice2 == null)
					break;

				// An empty name only shows a notice; nothing is sent and the screen stays open.
				if (remoteText.getText().toString().length() == 0) {
					Builder builder = new Builder(IPCSettingTrainStereo.this);
					builder.setMessage(R.string.txt_name_empty);
					builder.setNeutralButton(getText(R.string.btn_ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					builder.show();
					break;
				}

				Builder builder = new Builder(IPCSettingTrainStereo.this);
				builder.setTitle(getText(R.string.txt_save_appliance_title));
				builder.setMessage(R.string.txt_save_appliance);
				// OK is attached as the negative button and Cancel as the positive one. Only OK
				// sends the label and closes the screen.
				builder.setNegativeButton(getText(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								sendRemoteText();
								unregisterListener();
								finish();
							}
						});
				builder.setPositiveButton(R.string.btn_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
				builder.create().show();

				break;
			}
		}
	};

	/**
	 * Translates a keypad view id into the key code that is compared with BufferRecord.length. For
	 * example, the mute button gives 2 and vol_dec gives 4. Ids not listed give -1.
	 */
	private int mapViewIdToKeyCode(int id) {
		switch (id) {
		case R.id.img_ste_play:
			return 7;
		case R.id.img_ste_next:
			return 17;
		case R.id.img_ste_prev:
			return 16;
		case R.id.img_ste_power:
			return 0;
		case R.id.img_ste_bass_inc:
			return 5;
		case R.id.img_ste_bass_dec:
			return 6;
		case R.id.img_ste_vol_inc:
			return 3;
		case R.id.img_ste_vol_dec:
			return 4;
		case R.id.img_ste_1:
			return 12;
		case R.id.img_ste_2:
			return 13;
		case R.id.img_ste_3:
			return 14;
		case R.id.img_ste_effect:
			return 1;
		case R.id.img_ste_surround:
			return 15;
		case R.id.img_ste_mute:
			return 2;
		default:
			return -1;
		}
	}

	private OnClickListener stereoKeyListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Nothing happens until the device is known and a 119 reply has filled its entry list.
			if (device == null || currentDevice2 == null
					|| device.entries == null)
				return;

			Integer imageTag = (Integer) v.getTag();

			// play a sound
			v.playSoundEffect(SoundEffectConstants.CLICK);
			Vibrator vibrator = (Vibrator) getApplication().getSystemService(
					Service.VIBRATOR_SERVICE);
			vibrator.vibrate(150);

			// Cleared before each lookup so a failed search cannot reuse the previous key's entry.
			selectedEntry = null;
			currentKeyCode = mapViewIdToKeyCode(v.getId());

			// The first entry whose length equals the key code is used; if none matches, the tap
			// ends after the click sound and vibration.
			for (BufferRecord record : device.entries) {
				if (record.length == currentKeyCode) {
					selectedEntry = record;
					break;
				}
			}

			if (selectedEntry == null)
				return;

			// Type 1 marks a trained key; the 153 handler sets it after a successful training.
			if (selectedEntry.type == 1) {
				// button is trained, offer to play it or train it again
				Builder builder = new Builder(IPCSettingTrainStereo.this);
				builder.setTitle(getText(R.string.txt_train_button_title));
				builder.setMessage(R.string.txt_train_button_trained);
				builder.setNegativeButton(
						getText(R.string.txt_train_button_play),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								sendKeyCommand(currentKeyCode);
							}
						});
				builder.setNeutralButton(
						getText(R.string.txt_train_button_again),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								sendTrainCommand(currentKeyCode);
							}
						});
				builder.setPositiveButton(R.string.btn_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				builder.create().show();
			} else {
				Builder builder = new Builder(IPCSettingTrainStereo.this);
				builder.setTitle(getText(R.string.txt_train_button_title));
				builder.setMessage(R.string.txt_train_button);
				builder.setNegativeButton(getText(R.string.btn_ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								sendTrainCommand(currentKeyCode);
							}
						});
				builder.setPositiveButton(R.string.btn_cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				builder.create().show();
			}
		}
	};

	/**
	 * Builds a 24-byte payload: 4 bytes from deviceId, the key code written twice as 4 bytes each,
	 * then 12 zero bytes. It sends this as command 0x9b. A negative send result opens IOS_Dialog,
	 * detaches the listener and closes the screen.
	 */
	private void sendKeyCommand(int keyCode) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] b = new byte[1];
		b[0] = 0;

		buffer.write(ActivityMain.intToLeBytes(deviceId), 0, 4);
		buffer.write(ActivityMain.intToLeBytes(keyCode), 0, 4);
		buffer.write(ActivityMain.intToLeBytes(keyCode), 0, 4);

		for (int i = 0; i < 12; i++)
			buffer.write(b, 0, 1);

		if (currentDevice2.sendIoCtrlRaw(0x9b, buffer.toByteArray(),
				buffer.toByteArray().length) < 0) {
			startActivity(new Intent(this, IOS_Dialog.class));
			unregisterListener();
			finish();
		}
	}

	/**
	 * Only first and third are set on the CounterRecord; the other fields keep whatever
	 * CounterRecord gives them. The 153 reply is parsed back into the same type.
	 */
	private void sendTrainCommand(int keyCode) {
		CounterRecord counter = new CounterRecord();

		counter.first = deviceId;
		counter.third = keyCode;
		byte[] bytes = counter.toBytes();

		if (currentDevice2.sendIoCtrlRaw(0x98, bytes, bytes.length) < 0) {
			startActivity(new Intent(this, IOS_Dialog.class));
			unregisterListener();
			finish();
		}
	}

	/**
	 * Created during construction with the no-argument Handler constructor, so it runs on that
	 * thread's looper. That is what lets these cases show dialogs.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Bundle b = msg.getData();
			byte[] data = null;

			if (b != null) {
				data = b.getByteArray("data");
			}

			switch (msg.what) {
			// Opens the error dialog and stops listening but, unlike the send failures, does not
			// finish the activity.
			case 101:
				Intent exIntent = new Intent(IPCSettingTrainStereo.this,
						IOS_Dialog.class);
				startActivity(exIntent);
				unregisterListener();
				break;
			// Rebuilds the entry list from the reply; the old list is emptied and dropped first.
			case 119:
				if (device == null)
					break;
				if (device.entries != null) {
					for (BufferRecord entry : device.entries) {
					}
					device.entries.clear();
					device.entries = null;
				}
				try {
					RangeHeader rh = new RangeHeader(data);
					int rangeEnd = rh.getRangeEnd();

					// A range end of 0 or above 100 leaves entries null, so key taps are ignored
					// until a later valid reply.
					if (rangeEnd == 0 || rangeEnd > 100)
						break;

					device.entries = new ArrayList<BufferRecord>();

					// each record is 40 bytes, after a 12-byte header
					for (int i = 0; i < rangeEnd; i++) {
						BufferRecord record = new BufferRecord(data, 12
								+ i
								* 40);
						device.entries.add(record);
					}
				} catch (Exception e) {
					System.out.println("Exception: " + e);
				}
				break;
			// A fifth field of 0 means success, acted on only when first matches this deviceId. A
			// nonzero fifth shows the failure text with that code whatever the id.
			case 153:
				CounterRecord cr = new CounterRecord(data, 0);

				if (cr.fifth == 0) {
					if (cr.first == deviceId) {
						if (device.entries != null)
						for (BufferRecord entry : device.entries) {
							// Marks the trained key, so its next tap offers play or train again
							// instead of training.
							if (entry.length == cr.third) {
								entry.type = 1;
								break;
							}
						}
						Builder builder = new Builder(IPCSettingTrainStereo.this);
						builder.setMessage(R.string.txt_train_button_ok);
						builder.setNeutralButton(getText(R.string.btn_ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
						builder.show();
					}
				} else {
					Builder builder = new Builder(IPCSettingTrainStereo.this);
					builder.setMessage(getString(R.string.txt_train_button_failed) + " ret " + cr.fifth);
					builder.setNeutralButton(getText(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					builder.show();
				}
				break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Writes the edited text into the device record and sends the whole serialized record as
	 * command 136. A send failure only shows a toast and does not keep the screen open.
	 */
	private void sendRemoteText() {
		if (device == null || currentDevice2 == null)
			return;

		String remoteString = remoteText.getText().toString();
		device.setLabel(remoteString);

		byte[] resultData = device.toBytes();

		if (currentDevice2.sendIoCtrlRaw(136, resultData, resultData.length) < 0) {
			MessageUtils.showToast(this,
					getResources().getString(R.string.yc_err_send_io));
		}
	}

	ImageButton powerButton;
	ImageButton effectButton;
	ImageButton surroundButton;
	ImageButton muteButton;
	ImageButton playButton;
	ImageButton prevButton;
	ImageButton nextButton;
	ImageButton volUpButton;
	ImageButton volDownButton;
	ImageButton bassUpButton;
	ImageButton bassDownButton;
	ImageButton presetOneButton;
	ImageButton presetTwoButton;
	ImageButton presetThreeButton;

	/**
	 * The fullscreen flag is set before super.onCreate and the layout. The device lookup runs
	 * before bindViews because bindViews fills the name field from it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// fullscreen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);

		getWindow()
				.setFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// content
		setContentView(R.layout.ipc_setting_train_stereo);

		Intent intent = getIntent();
		deviceId = intent.getIntExtra("intent_device_id", 0);
		device = null;
		selectedEntry = null;

		if (currentDevice2 != null) {
			for (CardRecord2 dev : currentDevice2.busyChannels) {
				if (dev.getSerial() == deviceId) {
					device = dev;
					break;
				}
			}
		}

		bindViews();
		// The listener is registered before the 0x76 request is sent.
		registerListener();

		// Asks the device for data about this id; a failed send leaves the screen with the error
		// dialog.
		byte[] requestData = IntEncoder2.intToBytes(deviceId);
		if (currentDevice2 != null
				&& currentDevice2.sendIoCtrlRaw(0x76, requestData, requestData.length) < 0) {
			Intent exIntent = new Intent(IPCSettingTrainStereo.this,
					IOS_Dialog.class);
			startActivity(exIntent);
			unregisterListener();
			finish();
		}
	}

	/**
	 * Removes the listener again; unregisterListener may already have removed it on leaving by
	 * back, save or an error.
	 */
	@Override
	protected void onDestroy() {
		if (currentDevice2 != null)
			currentDevice2.removeDataListener(this);
		super.onDestroy();
	}

	/**
	 * Repackages the callback as a Message: type becomes what, commData becomes obj, and the bytes
	 * go under the "data" key that handleMessage reads. A null array adds no bundle.
	 */
	@Override
	public void onDataReceived(int type, Object commData, byte[] data) {
		Message msg = messageHandler.obtainMessage();

		msg.what = type;
		msg.obj = commData;
		if (data != null) {
			Bundle b = new Bundle();

			b.putByteArray("data", data);
			msg.setData(b);
		}
		messageHandler.sendMessage(msg);
	}

	/**
	 * Every stereo key shares stereoKeyListener, which tells the buttons apart by view id through
	 * mapViewIdToKeyCode.
	 */
	protected void bindViews() {
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(buttonListener);

		saveButton = (TextView) findViewById(R.id.tv_btn_save);
		saveButton.setTypeface(ActivityMain.typeface);
		saveButton.setOnClickListener(buttonListener);

		powerButton = (ImageButton) findViewById(R.id.img_ste_power);
		effectButton = (ImageButton) findViewById(R.id.img_ste_effect);
		surroundButton = (ImageButton) findViewById(R.id.img_ste_surround);
		muteButton = (ImageButton) findViewById(R.id.img_ste_mute);
		playButton = (ImageButton) findViewById(R.id.img_ste_play);
		prevButton = (ImageButton) findViewById(R.id.img_ste_prev);
		nextButton = (ImageButton) findViewById(R.id.img_ste_next);
		volDownButton = (ImageButton) findViewById(R.id.img_ste_vol_dec);
		volUpButton = (ImageButton) findViewById(R.id.img_ste_vol_inc);
		bassDownButton = (ImageButton) findViewById(R.id.img_ste_bass_dec);
		bassUpButton = (ImageButton) findViewById(R.id.img_ste_bass_inc);
		presetOneButton = (ImageButton) findViewById(R.id.img_ste_1);
		presetTwoButton = (ImageButton) findViewById(R.id.img_ste_2);
		presetThreeButton = (ImageButton) findViewById(R.id.img_ste_3);

		powerButton.setOnClickListener(stereoKeyListener);
		effectButton.setOnClickListener(stereoKeyListener);
		surroundButton.setOnClickListener(stereoKeyListener);
		muteButton.setOnClickListener(stereoKeyListener);
		playButton.setOnClickListener(stereoKeyListener);
		prevButton.setOnClickListener(stereoKeyListener);
		nextButton.setOnClickListener(stereoKeyListener);
		volDownButton.setOnClickListener(stereoKeyListener);
		volUpButton.setOnClickListener(stereoKeyListener);
		bassDownButton.setOnClickListener(stereoKeyListener);
		bassUpButton.setOnClickListener(stereoKeyListener);
		presetOneButton.setOnClickListener(stereoKeyListener);
		presetTwoButton.setOnClickListener(stereoKeyListener);
		presetThreeButton.setOnClickListener(stereoKeyListener);

		remoteText = (EditText) findViewById(R.id.remote_text);

		// Without a matched device the name field starts empty.
		if (device != null)
			remoteText.setText(device.getLabel());
	}

	/**
	 * Does nothing when no device connection exists; the same guard applies in unregisterListener.
	 */
	protected void registerListener() {
		if (currentDevice2 == null)
			return;
		currentDevice2.addDataListener(this);
	}

	protected void unregisterListener() {
		if (currentDevice2 == null)
			return;
		currentDevice2.removeDataListener(this);
	}

}
