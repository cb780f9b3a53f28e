/*
 * Binds the air-conditioner control views in a given root view to one shared click handler and one
 * shared long-click handler, and tags each view with the card's serial. A click finds the card
 * again by serial in the session's cacheChannels and then branches on the card's mode. For modes
 * other than 2, most views edit the card's payload bytes and send a 20-byte frame with command
 * 154. In mode 2, the view id is mapped to a code and the matching BufferRecord is either sent
 * through SmartButtonSender or offered for training in a dialog. Long clicks open confirmation
 * dialogs that send command 180 for the name button, or a training command for other buttons in
 * mode 2.
 */
package app.remote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.ActivityMain;
import net.zalvelix.plus.ByteConverter;
import net.zalvelix.plus.DeviceSession;
import net.zalvelix.plus.R;

import protocol.BufferRecord;
import protocol.CardRecord2;

public class AcControlPanel2 {

	private Context context;

	private DeviceSession connection;

	private Vibrator vibrator;

	private ActivityLiveView_v3 liveView;

	/**
	 * Card given at construction; its serial tags every view and its label names the name button,
	 * but the handlers look the card up afresh in the session cache instead of using this
	 * reference.
	 */
	private CardRecord2 device;

	public AcControlPanel2(Context context, ActivityLiveView_v3 liveView,
						   DeviceSession connection, View root, CardRecord2 cardRecord) {
		this.context = context;
		this.connection = connection;
		this.liveView = liveView;
		this.device = cardRecord;
		// Obtained once here; every click that finds its card vibrates for 150 ms.
		this.vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);

		// Field initializers run before the constructor body, so both listener fields are already
		// set when bindButtons registers them.
		bindButtons(root);
	}

	private void bindButtons(View root) {

		ImageButton btnCooler_ac = (ImageButton) root
				.findViewById(R.id.img_coldair);
		ImageButton btnHeat_ac = (ImageButton) root
				.findViewById(R.id.img_hotair);
		ImageButton btnDry_ac = (ImageButton) root.findViewById(R.id.img_deh);
		ImageButton btnBlast_ac = (ImageButton) root
				.findViewById(R.id.img_blast);

		ImageButton btnPowerOn = (ImageButton) root
				.findViewById(R.id.btn_power_on);
		ImageButton btnPowerOff = (ImageButton) root
				.findViewById(R.id.btn_power_off);

		Button btnName = (Button) root.findViewById(R.id.btn_ac_name);

		TextView temp21 = (TextView) root.findViewById(R.id.tv_temp_21);
		TextView temp22 = (TextView) root.findViewById(R.id.tv_temp_22);
		TextView temp23 = (TextView) root.findViewById(R.id.tv_temp_23);
		TextView temp24 = (TextView) root.findViewById(R.id.tv_temp_24);
		TextView temp25 = (TextView) root.findViewById(R.id.tv_temp_25);
		TextView temp26 = (TextView) root.findViewById(R.id.tv_temp_26);
		TextView temp27 = (TextView) root.findViewById(R.id.tv_temp_27);
		TextView temp28 = (TextView) root.findViewById(R.id.tv_temp_28);

		// All views carry the same serial tag, and each handler reads it back as an Integer to
		// find the card.
		btnPowerOn.setTag(device.getSerial());
		btnPowerOff.setTag(device.getSerial());

		btnCooler_ac.setTag(device.getSerial());
		btnHeat_ac.setTag(device.getSerial());
		btnBlast_ac.setTag(device.getSerial());
		btnDry_ac.setTag(device.getSerial());

		temp21.setTag(device.getSerial());
		temp22.setTag(device.getSerial());
		temp23.setTag(device.getSerial());
		temp24.setTag(device.getSerial());
		temp25.setTag(device.getSerial());
		temp26.setTag(device.getSerial());
		temp27.setTag(device.getSerial());
		temp28.setTag(device.getSerial());

		btnName.setTag(device.getSerial());

		btnPowerOn.setOnClickListener(clickListener);
		btnPowerOn.setOnLongClickListener(longClickListener);
		btnPowerOff.setOnClickListener(clickListener);
		btnPowerOff.setOnLongClickListener(longClickListener);

		btnCooler_ac.setOnClickListener(clickListener);
		btnCooler_ac.setOnLongClickListener(longClickListener);
		btnHeat_ac.setOnClickListener(clickListener);
		btnHeat_ac.setOnLongClickListener(longClickListener);
		btnBlast_ac.setOnClickListener(clickListener);
		btnBlast_ac.setOnLongClickListener(longClickListener);
		btnDry_ac.setOnClickListener(clickListener);
		btnDry_ac.setOnLongClickListener(longClickListener);

		temp21.setOnClickListener(clickListener);
		temp21.setOnLongClickListener(longClickListener);
		temp22.setOnClickListener(clickListener);
		temp22.setOnLongClickListener(longClickListener);
		temp23.setOnClickListener(clickListener);
		temp23.setOnLongClickListener(longClickListener);
		temp24.setOnClickListener(clickListener);
		temp24.setOnLongClickListener(longClickListener);
		temp25.setOnClickListener(clickListener);
		temp25.setOnLongClickListener(longClickListener);
		temp26.setOnClickListener(clickListener);
		temp26.setOnLongClickListener(longClickListener);
		temp27.setOnClickListener(clickListener);
		temp27.setOnLongClickListener(longClickListener);
		temp28.setOnClickListener(clickListener);
		temp28.setOnLongClickListener(longClickListener);

		btnName.setText(device.getLabel());
		btnName.setOnClickListener(clickListener);
		btnName.setOnLongClickListener(longClickListener);
	}

	/**
	 * Gives the code that mode-2 handling matches against BufferRecord.length. The temperature
	 * views map with an offset of 8, so tv_temp_24 gives 16. Any other id, including the name
	 * button, returns -1, which every caller treats as "do nothing".
	 */
	private int mapButtonToCode(int id) {
		switch (id) {
			case R.id.btn_power_on:
				return 0;
			case R.id.btn_power_off:
				return 1;

			case R.id.img_coldair:
				return 3;
			case R.id.img_deh:
				return 4;
			case R.id.img_blast:
				return 5;
			case R.id.img_hotair:
				return 6;

			case R.id.tv_temp_21:
				return 13;
			case R.id.tv_temp_22:
				return 14;
			case R.id.tv_temp_23:
				return 15;
			case R.id.tv_temp_24:
				return 16;
			case R.id.tv_temp_25:
				return 17;
			case R.id.tv_temp_26:
				return 18;
			case R.id.tv_temp_27:
				return 19;
			case R.id.tv_temp_28:
				return 20;
		}
		return -1;
	}

	/**
	 * Shared by every bound view; the view's id picks the action and its tag picks the card.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {

			Integer camSerial = (Integer) v.getTag();

			if (connection == null)
				return;

			// get selected device
			CardRecord2 acRecord = null;
			// The scan has no break, so if two cached cards share a serial, the last one wins.
			for (CardRecord2 item : connection.cacheChannels) {
				if (item.getSerial() == camSerial)
					acRecord = item;
			}
			if (acRecord == null)
				return;

			// Sound and vibration happen only once a card was found, before either branch runs.
			v.playSoundEffect(SoundEffectConstants.CLICK);
			vibrator.vibrate(150);

			Log.i("SetViewRemoteAC", "btnListener_ac devid="
					+ camSerial);

			// Mode 2 uses stored button codes; every other mode edits and sends the payload
			// directly.
			if (acRecord.getMode() != 2) {
				// Read as the current set temperature; only the two temperature cases use it.
				int settemp = acRecord.getTimeout();
				// Frame header: the serial as 4 little-endian bytes, then the bytes 0, 7, 0, 0;
				// the payload and padding follow after the switch.
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] reservedByte = { 0 };
				byte[] acType = { 7 };
				out.write(ActivityMain.intToLeBytes(camSerial), 0, 4);
				out.write(reservedByte, 0, 1);
				out.write(acType, 0, 1);
				out.write(reservedByte, 0, 1);
				out.write(reservedByte, 0, 1);

				// Each case that edits the array sets byte 5 to an action value (1 power, 2 mode,
				// 3 fan, 4 sway, 6 and 7 temperature); the mode cases also set byte 6 and power
				// sets byte 4.
				byte[] stData = acRecord.getPayload();
				switch (v.getId()) {
					// Pressing power on button
					case R.id.btn_power_on:
						stData[4] = 1;
						stData[5] = 1;
						Log.i("SetViewRemoteAC",
								"btnListener_ac EBAC_POWER_ON");
						break;

					// Pressing auto button
					case R.id.img_auto:
						stData[5] = 2;
						stData[6] = 1;
						Log.i("SetViewRemoteAC",
								"btnListener_ac Mode Auto");
						break;

					case R.id.btn_power_off:
						stData[4] = 0;
						stData[5] = 1;
						Log.i("SetViewRemoteAC",
								"btnListener_ac EBAC_POWER_OFF");
						break;

					// Pressing wind speed button
					case R.id.id_img_air_speed:
						Log.i("AC", "Air speed");
						stData[5] = 3;
						// Cycles the fan byte 1→2→3→4→1; any other value restarts at 1. For
						// example, 4 becomes 1.
						if (stData[1] == 1) {
							stData[1] = 2;
						} else if (stData[1] == 2) {
							stData[1] = 3;
						} else if (stData[1] == 3) {
							stData[1] = 4;
						} else if (stData[1] == 4) {
							stData[1] = 1;
						} else {
							stData[1] = 1;
						}
						break;

					// Pressing cool wind button
					case R.id.img_coldair:
						Log.i("AC", "Mode Cool");
						stData[5] = 2;
						stData[6] = 2;
						Log.i("SetViewRemoteAC",
								"btnListener_ac Mode Cool");
						break;

					// Pressing hot wind button
					case R.id.img_hotair:
						Log.i("AC", "Mode Heat");
						stData[5] = 2;
						stData[6] = 5;
						Log.i("SetViewRemoteAC",
								"btnListener_ac Mode Heat");
						break;

					// Pressing blast button
					case R.id.img_blast:
						stData[5] = 2;
						stData[6] = 4;
						Log.i("SetViewRemoteAC",
								"btnListener_ac Mode Blast");
						break;

					// Pressing dehumidify button
					case R.id.img_deh:
						Log.i("AC", "Mode Dehumid");
						stData[5] = 2;
						stData[6] = 3;
						Log.i("SetViewRemoteAC",
								"btnListener_ac Mode Dehumid");
						break;

					// Pressing sway button
					case R.id.btn_sway:
						// Cycles 1→2→3→1; an unknown value jumps to 2.
						if(stData[2] == 0x01){
							stData[2] = 0x02;
						}else if(stData[2] == 0x02){
							stData[2] = 0x03;
						}else if (stData[2] == 0x03) {
							stData[2] = 0x01;
						} else{
							stData[2] = 0x02;
						}
						stData[5] = 4;
						Log.i("SetViewRemoteAC",
								"btnListener_ac EBAC_AIR_DIRECT_MANUAL");
						break;

					// Pressing increase temperature button
					case R.id.id_img_temp_inc:
						// Upper limit 30: from 24, byte 0 becomes 25 and setTimeout stores 25, so
						// the next press starts from there. At 30 nothing changes, but the break
						// still sends the unchanged payload.
						if (settemp < 30) {
							final int st = settemp + 1;
							Log.i("SetViewRemoteAC",
									"temp up, set temp to " + st);
							stData[0] = (byte) st;
							stData[5] = 6;
							acRecord.setTimeout(st);
						}
						break;

					// Pressing decrease temperature button
					case R.id.id_img_temp_dec:
						// Lower limit 16, handled the same way as the increase case.
						if (settemp > 16) {
							final int st = settemp - 1;
							Log.i("AC",
									"temp down, set temp to " + st);
							stData[0] = (byte) st;
							stData[5] = 7;
							acRecord.setTimeout(st);
						}
						break;

					// Pressing AC name button
					case R.id.btn_ac_name:
						// The name button sends only the 4-byte serial with command 181 and
						// returns before the payload frame is built.
						ByteArrayOutputStream name = new ByteArrayOutputStream();
						name.write(
								ActivityMain.intToLeBytes(camSerial),
								0, 4);
						connection.sendIoCtrlRaw(181,
								name.toByteArray(),
								name.toByteArray().length);
						return;

					// Unlisted ids send nothing, so the temperature text views do nothing outside
					// mode 2.
					default:
						return;
				}

				// Requires a payload of at least 7 bytes. Then 5 zero bytes pad the frame to
				// 4+4+7+5 = 20 bytes.
				out.write(stData, 0, 7);
				// Fill in 0
				for (int i = 0; i < 5; i++) {
					out.write(reservedByte, 0, 1);
				}
				connection.sendIoCtrlRaw(154,
						out.toByteArray(), out.toByteArray().length);

			} else {
				// The name button behaves the same as in the other branch, and is checked before
				// mapping because mapButtonToCode returns -1 for it.
				if (v.getId() == R.id.btn_ac_name) {
					ByteArrayOutputStream name = new ByteArrayOutputStream();
					name.write(
							ActivityMain.intToLeBytes(camSerial),
							0, 4);
					connection.sendIoCtrlRaw(181,
							name.toByteArray(),
							name.toByteArray().length);
					return;
				}
				int buttonCode = mapButtonToCode(v.getId());
				if (buttonCode == -1)
					return;
				BufferRecord selectedItem = null;

				if (acRecord.entries != null) {

					// Takes the first entry whose length field equals the code; a missing list or
					// no match sends nothing.
					for (BufferRecord item : acRecord.entries) {
						if (item.length == buttonCode) {
							selectedItem = item;
							break;
						}
					}
					if (selectedItem == null)
						return;
				} else {
					return;
				}

				// Type 1 entries go straight to SmartButtonSender; any other type triggers a
				// prompt to train the button first.
				if (selectedItem.type == 1) {
					SmartButtonSender sbs = new SmartButtonSender(liveView);
					sbs.sendButtonData(camSerial, buttonCode);

				} else {

					// The OK label sits on the negative button and Cancel on the positive button.
					// On OK, the card and entry are looked up again, so the send uses what is
					// cached at that moment, and nothing is sent if either is gone.
					AlertDialog dialog;
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
					builder.setTitle(context
							.getText(R.string.txt_train_button_title));
					builder.setMessage(R.string.txt_train_button_not_trained);
					builder.setNegativeButton(
							context.getText(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int whichButton) {

									// send button code
									CardRecord2 acRecord = null;
									for (CardRecord2 item : connection.cacheChannels) {
										if (item.getSerial() == camSerial) {
											acRecord = item;
											break;
										}
									}
									if (acRecord == null)
										return;

									BufferRecord selectedItem = null;
									if (acRecord.entries != null) {
										for (BufferRecord item : acRecord.entries) {
											if (item.length == buttonCode) {
												selectedItem = item;
												break;
											}
										}
										if (selectedItem == null)
											return;
									} else {
										return;
									}

									// The card is made the live view's selected item before
									// CommandSender sends the code; the long-click dialog keeps
									// the same order.
									liveView.setSelectedItem(acRecord);
									CommandSender ss = new CommandSender(liveView);
									ss.sendCommand(camSerial, buttonCode);
								}
							});

					builder.setPositiveButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int whichButton) {

								}
							});

					dialog = builder.create();
					dialog.show();
				}
			}
		}
	};

	/**
	 * The whole body is inside a try, and any exception is only printed. The method always returns
	 * true, so the long press is consumed and no click follows it.
	 */
	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(final View v) {
			try {
				System.out.println("long click");
				AlertDialog dialog;

				// The name button gets a preset dialog in any mode; every other view goes through
				// the mode-2 training path.
				if (v.getId() == R.id.btn_ac_name) {
					if (connection == null)
						return true;

					final int camSerial = (Integer) v.getTag();

					// get selected device
					CardRecord2 acRecord = null;
					for (CardRecord2 item : connection.cacheChannels) {
						if (item.getSerial() == camSerial)
							acRecord = item;
					}
					if (acRecord == null)
						return true;

					AlertDialog.Builder builder = new AlertDialog.Builder(
							ActivityLiveView_v3.instance);
					builder.setTitle(context.getText(R.string.txt_ptz_preset));
					builder.setMessage(context.getText(R.string.txt_set_sh_preset));
					builder.setNegativeButton(
							context.getText(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int whichButton) {
									// A 12-byte zeroed buffer holds the serial from
									// ByteConverter.intToBytes at the start and 1 at byte 4, and
									// is sent with command 180.
									byte[] data = new byte[12];
									Arrays.fill(data, (byte) 0);
									byte[] btData = ByteConverter
											.intToBytes(camSerial);
									System.arraycopy(btData, 0, data, 0,
											btData.length);
									data[4] = 1;
									connection.sendIoCtrlRaw(
											180,
											data, data.length);
								}
							});

					builder.setPositiveButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int whichButton) {

								}
							});

					dialog = builder.create();
					dialog.show();
				} else {
					int camSerial = (Integer) v.getTag();

					// get selected device
					CardRecord2 acRecord = null;
					for (CardRecord2 item : connection.cacheChannels) {
						if (item.getSerial() == camSerial)
							acRecord = item;
					}

					if (acRecord == null)
						return true;

					// Views without a code (-1) are ignored before the mode and entry checks.
					final int buttonCode = mapButtonToCode(v.getId());
					if (buttonCode == -1)
						return true;
					// A final copy of the serial so the dialog's listener can capture it.
					final int deviceId = camSerial;
					int operMode = acRecord.getMode();
					// Training by long press applies only in mode 2; in other modes the press is
					// consumed with no effect.
					if (operMode != 2)
						return true;

					BufferRecord selectedItem = null;
					if (acRecord.entries != null) {

						for (BufferRecord item : acRecord.entries) {
							if (item.length == buttonCode) {
								selectedItem = item;
								break;
							}
						}
						if (selectedItem == null)
							return true;
					} else {
						return true;
					}

					// The prompt text differs from the click path's not-trained message, but OK
					// repeats the same fresh lookup and sends through CommandSender.
					AlertDialog.Builder builder = new AlertDialog.Builder(
							liveView);
					builder.setTitle(context
							.getText(R.string.txt_train_button_title));
					builder.setMessage(R.string.txt_train_button);
					builder.setNegativeButton(
							context.getText(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int whichButton) {

									// send button code
									CardRecord2 acRecord = null;
									for (CardRecord2 item : connection.cacheChannels) {
										if (item.getSerial() == deviceId) {
											acRecord = item;
											break;
										}
									}
									if (acRecord == null)
										return;

									BufferRecord selectedItem = null;
									if (acRecord.entries != null) {
										for (BufferRecord item : acRecord.entries) {
											if (item.length == buttonCode) {
												selectedItem = item;
												break;
											}
										}
										if (selectedItem == null)
											return;
									} else {
										return;
									}

									liveView.setSelectedItem(acRecord);
									CommandSender ss = new CommandSender(liveView);
									ss.sendCommand(deviceId, buttonCode);
								}
							});

					builder.setPositiveButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int whichButton) {

								}
							});

					dialog = builder.create();
					dialog.show();
				}

			} catch (Exception ex) {
				System.out.println(ex);
			}

			return true;
		}
	};
}
