/*
 * Shows a list of one row per session item whose protocol is 0x21, and turns taps on a row's
 * controls into byte records sent to the live view's current device through sendIoCtrlRaw. The
 * outer class reads the type-name array, binds the list and title views, and createAdapter hands a
 * new adapter to the activity through setAdapter8. The adapter counts and indexes rows over
 * panel.sceneItems. Each row control carries the item's getMode value as its tag, and click
 * handlers use that value to find the matching item again in lv.currentDevice2.sceneItems. The
 * handlers and their dialogs share the adapter fields selectedZone, selectedZoneId, soundIndex and
 * extSoundZoneId, which dialog buttons read when they are pressed.
 */
package app.remote;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.ActivityMain;
import net.zalvelix.plus.DeviceSession;
import net.zalvelix.plus.R;

import protocol.CardState;
import protocol.CredentialRecord;
import protocol.FlaggedRecord;
import protocol.RecordBlock;
import protocol.TwoIdRecord;

public class AlarmDeviceList2 {
	private ActivityLiveView_v3 lv;
	private Context context = null;
	private DeviceSession panel = null;
	private int deviceType;
	private ListView lst;
	private String[] deviceTypeName;
	private TextView _tvNewListName;

	public AlarmDeviceList2(int deviceType, ActivityLiveView_v3 lv, Context context, DeviceSession panel, View view) {
		this.context = context;
		this.lv = lv;
		this.panel = panel;
		this.deviceType = deviceType;
		// deviceType is used directly as an index into this array in bindViews, so it must lie
		// between 0 and the array length minus one whenever the title view exists.
		deviceTypeName = context.getResources().getStringArray(R.array.ENUM_ALARM_DEVICE_TYPE_LIST);
		bindViews(view);
	}

	private void bindViews(View view) {
		lst = (ListView) view.findViewById(R.id.list_view);
		_tvNewListName = (TextView) view.findViewById(R.id.tv_list_name);
		// The title view may be absent from the passed layout, in which case no title is set and
		// deviceType is never used as an index.
		if (_tvNewListName != null) {
			_tvNewListName.setText(deviceTypeName[deviceType]);
		}
	}

	/**
	 * Each call builds a fresh adapter and registers it with the activity, and also returns it so
	 * the caller can attach it to the list view from getListView.
	 */
	public BaseAdapter createAdapter() {
		BaseAdapter b = new AlarmDeviceAdapter();
		this.lv.setAdapter8(b);
		return b;
	}

	public ListView getListView() {
		return lst;
	}

	private class AlarmDeviceAdapter extends BaseAdapter {

		/**
		 * Set by each click handler's lookup and read later by dialog buttons, so a dialog acts on
		 * whatever item this field holds when its button is pressed.
		 */
		private CardState selectedZone = null;
		private int selectedZoneId = 0;
		private int soundIndex;
		private int extSoundZoneId;
		private String[] soundNames = null;
		private LayoutInflater inflater = null;
		private int pendingZoneId = -1;

		/**
		 * Caches one row's child views and is stored as the row's tag, so a recycled row skips the
		 * findViewById calls.
		 */
		public final class ItemHolder {
			public TextView nameView;
			public TextView lockIconView;
			public TextView masterPinView;
			public TextView userPinView;
			public TextView sceneView;
			public TextView extSoundView;
			public ImageView signalView;
			public CheckBox armCheckBox;
			public CheckBox audioCheckBox;
		}

		public AlarmDeviceAdapter() {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {

			// With no session the list is empty.
			if (panel == null)
				return 0;
			int n = 0;

			// Only items with protocol 0x21 count. For example, protocols [0x21, 0x22, 0x21] give
			// a count of 2.
			for (CardState item : panel.sceneItems) {
				if (item.getProtocol() == 0x21) {
					n++;
				}
			}
			return n;
		}

		@Override
		public Object getItem(int position) {

			// Returns the position-th protocol-0x21 item in panel.sceneItems order, using the same
			// filter as getCount. For [0x21, 0x22, 0x21], position 1 returns the third item. A
			// position past the last match returns null.
			if (lv.currentDevice2 == null)
				return null;
			int n = 0;

			for (CardState item : panel.sceneItems) {
				if (item.getProtocol() == 0x21) {

					if (position == n) {
						return item;
					}

					n++;

				}
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so rows have no stable ids.
			return 0;
		}

		@TargetApi(16)
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			CardState item = (CardState) getItem(position);
			ItemHolder itemHolder = null;
			// Inflates and binds the holder only for a new row. A recycled row reuses its holder,
			// and every value below is set again, because the recycled row still shows the
			// previous item.
			if (convertView == null) {

				itemHolder = new ItemHolder();
				convertView = inflater.inflate(R.layout.liveview_fingerprint_lock_item_new, null);

				itemHolder.lockIconView = (TextView) convertView.findViewById(R.id.item_icon);
				itemHolder.lockIconView.setTypeface(ActivityMain.typeface);

				itemHolder.nameView = (TextView) convertView.findViewById(R.id.item_name);
				itemHolder.signalView = (ImageView) convertView.findViewById(R.id.item_icon_signal);

				itemHolder.masterPinView=(TextView)convertView.findViewById(R.id.item_icon_master_pin);
				itemHolder.masterPinView.setTypeface(ActivityMain.typeface);

				itemHolder.userPinView=(TextView)convertView.findViewById(R.id.item_icon_user_pin);
				itemHolder.userPinView.setTypeface(ActivityMain.typeface);

				itemHolder.armCheckBox =(CheckBox)convertView.findViewById(R.id.item_check_arm);

				itemHolder.audioCheckBox =(CheckBox)convertView.findViewById(R.id.item_check_audio);

				itemHolder.sceneView = (TextView) convertView.findViewById(R.id.item_icon_scene);
				itemHolder.sceneView.setTypeface(ActivityMain.typeface);

				itemHolder.extSoundView = (TextView) convertView.findViewById(R.id.item_icon_ext_sound);
				itemHolder.extSoundView.setTypeface(ActivityMain.typeface);

				convertView.setTag(itemHolder);
			} else {
				itemHolder = (ItemHolder) convertView.getTag();
			}

			itemHolder.nameView.setText(item.getName());

			// prefixA selects the signal icon. The values 0, 100 and 101 show the empty icon, 1 to
			// 3 show the rising icons, and any other value shows the full icon. For example,
			// prefixA 5 gives wifi_full.
			switch (item.prefixA) {
			case 0x0:
			case 100:
			case 101: {
				itemHolder.signalView.setImageResource(R.drawable.wifi_00);
				break;
			}
			case 0x1: {
				itemHolder.signalView.setImageResource(R.drawable.wifi_20);
				break;
			}
			case 0x2: {
				itemHolder.signalView.setImageResource(R.drawable.wifi_40);
				break;
			}
			case 0x3: {
				itemHolder.signalView.setImageResource(R.drawable.wifi_80);
				break;
			}
			default: {
				itemHolder.signalView.setImageResource(R.drawable.wifi_full);
			}
			}

			// flagS checks the arm box when it is nonzero, while defaultOne checks the audio box
			// only when it is exactly 1.
			itemHolder.armCheckBox.setEnabled(true);
			itemHolder.armCheckBox.setChecked(item.flagS!=0?true:false);
			itemHolder.audioCheckBox.setChecked(item.defaultOne==1?true:false);

			// Each control is tagged with the item's mode value so its handler can find the item
			// by looking it up at click time. The pin views use the keyed tag lock_dev_id instead
			// of the plain tag.
			itemHolder.armCheckBox.setTag(item.getMode());
			itemHolder.audioCheckBox.setTag(item.getMode());
			itemHolder.extSoundView.setTag(item.getMode());
			itemHolder.lockIconView.setTag(item.getMode());
			itemHolder.masterPinView.setTag(R.id.lock_dev_id,item.getMode());
			itemHolder.userPinView.setTag(R.id.lock_dev_id,item.getMode());

			// The two PIN buttons appear only for items whose kind is 1.
			if(item.kind==1){
				itemHolder.masterPinView.setVisibility(View.VISIBLE);
				itemHolder.userPinView.setVisibility(View.VISIBLE);
			}else{
				itemHolder.masterPinView.setVisibility(View.GONE);
				itemHolder.userPinView.setVisibility(View.GONE);
			}
			// The external-sound button is hidden on every row here.
			itemHolder.extSoundView.setVisibility(View.GONE);

        	// A lastValue of 1 shows the locked glyph. Any other value shows the unlocked glyph.
        	if (item.getLastValue() == 1) {
        		itemHolder.lockIconView.setText(R.string.ifont_lock_locked);
        	} else {
        		itemHolder.lockIconView.setText(R.string.ifont_lock_unlocked);
        	}

			itemHolder.nameView.setTag(item.getMode());
			itemHolder.nameView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The zone id is read from the tag at click time, so the listener stays
					// correct after the row is recycled for another item.
					int zoneId = (Integer) v.getTag();
					selectedZone = null;

					if (lv.currentDevice2 == null)
						return;
					// The first item whose mode matches is used. If no item matches, the click
					// does nothing.
					for (CardState card : lv.currentDevice2.sceneItems) {
						if (card.getMode() == zoneId) {
							selectedZone = card;
							Log.i("ListAdapter_Alarm", "item_icon_scene zoneId " + zoneId);
							break;
						}
					}
					if (selectedZone == null)
						return;

					lv.openSettingsPage(context, lv, 2, selectedZone.getMode(), 0, 0, null);
				}
			});

			itemHolder.sceneView.setTag(item.getMode());

			// getPage selects the scene glyph. The case labels are hexadecimal, so 0x10 to 0x13
			// are decimal 16 to 19, and decimal 10 to 15 are not listed. Any unlisted value leaves
			// the text unchanged from the row's previous binding.
			switch (item.getPage()) {
			case 0x0:
				itemHolder.sceneView.setText(R.string.ifont_lv_sce_home);
				break;
			case 0x2:
				itemHolder.sceneView.setText(R.string.ifont_lv_sce_theatre);
				break;
			case 0x3:
				itemHolder.sceneView.setText(R.string.ifont_lv_alarm_arm_out);
				break;
			case 0x4:
				itemHolder.sceneView.setText(R.string.ifont_lv_alarm_disarm);
				break;
			case 0x5:
				itemHolder.sceneView.setText(R.string.ifont_lv_sce_romantic);
				break;
			case 0x6:
				itemHolder.sceneView.setText(R.string.ifont_lv_sce_feast);
				break;
			case 0x7:
				itemHolder.sceneView.setText(R.string.ifont_lv_sce_out);
				break;
			case 0x8:
				itemHolder.sceneView.setText(R.string.ifont_lv_sce_sleep);
				break;
			case 0x9:
				itemHolder.sceneView.setText(R.string.ifont_lv_sce_getup);
				break;
			case 0x10:
				itemHolder.sceneView.setText(R.string.ifont_lv_sce_cust1);
				break;
			case 0x11:
				itemHolder.sceneView.setText(R.string.ifont_lv_sce_cust2);
				break;
			case 0x12:
				itemHolder.sceneView.setText(R.string.ifont_lv_sce_cust3);
				break;
			case 0x13:
				itemHolder.sceneView.setText(R.string.ifont_lv_sce_cust4);
				break;
			case 0xfe:
				itemHolder.sceneView.setText(R.string.ifont_lv_sce_cust6);
				break;
			case 0xff:
				itemHolder.sceneView.setText(R.string.ifont_lv_sce_unset);
				break;
			}

			// Same lookup as the name handler, but opens the settings page with different
			// arguments.
			itemHolder.sceneView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					int zoneId = (Integer) v.getTag();
					selectedZone = null;

					if (lv.currentDevice2 == null)
						return;
					for (CardState card : lv.currentDevice2.sceneItems) {
						if (card.getMode() == zoneId) {
							selectedZone = card;
							Log.i("ListAdapter_Alarm", "item_icon_scene zoneId " + zoneId);
							break;
						}
					}
					if (selectedZone == null)
						return;

					lv.openSettingsPage(context, lv, 1, selectedZone.getMode(), 2, 0, null);
				}
			});

			// 设防/撤防
			itemHolder.armCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The checkbox has already toggled when onClick runs, so isChecked gives the
					// new requested state.
					CheckBox r = (CheckBox)arg0;

					int zoneId = (Integer) r.getTag();
					lv.vibrator.vibrate(150);

					if (lv.currentDevice2 == null)
						return;
					for (CardState it : lv.currentDevice2.sceneItems) {
						if (it.getMode() != zoneId) {
							continue;
						}

						// Updates the local item first, then copies flagS into the record, so the
						// local state and the sent state agree. The break stops after the first
						// matching item.
						it.flagS=   r.isChecked()? (byte) 0x1 : (byte) 0x0;
						TwoIdRecord armRecord = new TwoIdRecord();
						armRecord.firstId = it.getMode();
						armRecord.secondId = 0;
						armRecord.flagA=it.flagS;
						// Arming (flagA 1) also clears the item's high flags through
						// setFlagsHigh(0). Disarming leaves them as they are.
						if(armRecord.flagA==1)
							it.setFlagsHigh(0);

						Log.i("ListAdapter_FPRTLock", "item_arm_state zoneId " + zoneId + " arm " + armRecord.flagA);
						byte[] data = armRecord.toBytes();
						// The arm and audio records both use command 0x010c. secondId tells them
						// apart: 0 for arm here, 1 for audio below.
						lv.currentDevice2.sendIoCtrlRaw(0x010c, data, data.length);
						break;
					}
				}
			});

			// 声音报警开关
			itemHolder.audioCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					CheckBox r = (CheckBox)arg0;
					int zoneId = (Integer) r.getTag();
					lv.vibrator.vibrate(150);

					if (lv.currentDevice2 == null)
						return;
					for (CardState it : lv.currentDevice2.sceneItems) {
						if (it.getMode() != zoneId) {
							continue;
						}

						// Same pattern as arm, but it stores defaultOne and sends secondId 1.
						it.defaultOne= r.isChecked()? (byte) 0x1 : (byte) 0x0;
						TwoIdRecord soundRecord = new TwoIdRecord();
						soundRecord.firstId = it.getMode();
						soundRecord.secondId = 1;
						soundRecord.flagA=it.defaultOne;

						Log.i("ListAdapter_FPRTLock", "item_arm_sound zoneId " + zoneId + " sound " + soundRecord.flagA);
						byte[] data = soundRecord.toBytes();
						lv.currentDevice2.sendIoCtrlRaw(0x010c, data, data.length);

						break;
					}
				}
			});

			itemHolder.extSoundView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					int zoneId = (Integer) v.getTag();
					lv.vibrator.vibrate(150);

					boolean isExtSoundEnabled = false;

					// External sound needs some item in panel.sceneItems with protocol 0x22. The
					// first such item's mode becomes extSoundZoneId.
					if (panel == null)
						return;
					for (CardState card : panel.sceneItems) {
						if (card.getProtocol() == 0x22) {
							isExtSoundEnabled = true;
							extSoundZoneId = card.getMode();
							break;
						}
					}

					// With no protocol-0x22 item, only a message dialog is shown and nothing is
					// sent.
					if (isExtSoundEnabled == false) {
						AlertDialog.Builder _ExtSoundDialog = new AlertDialog.Builder(context);
						_ExtSoundDialog.setMessage(R.string.set_sound_err_no_ext_sound);
						_ExtSoundDialog.setNeutralButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
							}
						});
						_ExtSoundDialog.show();
						return;
					}

					for (CardState card : lv.currentDevice2.sceneItems) {
						if (card.getMode() == zoneId) {
							selectedZone = card;
							Log.i("ListAdapter_Alarm", "item_icon_scene zoneId " + zoneId);
							break;
						}
					}

					if (selectedZone == null)
						return;

					soundIndex = 0;

					// The stored sound is preselected only when both reserved fields are nonzero
					// and reservedA equals the current external zone. For example, reservedA 5,
					// reservedB 3 and extSoundZoneId 5 preselect index 3. With extSoundZoneId 6,
					// index 0 is preselected.
					if (selectedZone.reservedB != 0 && selectedZone.reservedA != 0
							&& selectedZone.reservedA == extSoundZoneId) {
						soundIndex = selectedZone.reservedB;
					}

					final String[] items = context.getResources().getStringArray(R.array.audio_clip_group2);

					AlertDialog.Builder b = new AlertDialog.Builder(context);
					b.setTitle(context.getString(R.string.txt_audio_select));
					b.setSingleChoiceItems(items, soundIndex, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Each tap on a choice only records its index. Nothing is sent until
							// the OK button is pressed.
							soundIndex = (byte) whichButton;
						}
					});

					// The OK label is on the negative button, and it performs the send. Cancel
					// sits on the positive button and does nothing.
					b.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The record carries the item mode, the external zone id and the
							// chosen index, and goes out as command 0x012d. The local reserved
							// fields are updated to match, so the next open preselects the same
							// choice.
							FlaggedRecord soundRecord = new FlaggedRecord();
							soundRecord.id = selectedZone.getMode();
							soundRecord.kind = (byte) extSoundZoneId;
							soundRecord.flags = (byte) soundIndex;

							selectedZone.reservedB = (byte) soundIndex;
							selectedZone.reservedA = (byte) extSoundZoneId;

							byte[] data = soundRecord.toBytes();
							lv.currentDevice2.sendIoCtrlRaw(0x012d, data, data.length);
						}
					});

					b.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					AlertDialog soundTypeDialog = b.create();
					soundTypeDialog.show();
				}
			});

			itemHolder.lockIconView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Kept in a field because the confirm button's callback reads it later as the
					// record's count.
					selectedZoneId = (Integer) v.getTag();
					selectedZone = null;

					lv.vibrator.vibrate(150);

					if (lv.currentDevice2 == null)
						return;
					for (CardState card : lv.currentDevice2.sceneItems) {
						if (card.getMode() == selectedZoneId) {
							selectedZone = card;
							break;
						}
					}

					// Only items with protocol 0x21 get the lock dialog. Others are ignored
					// silently.
					if (selectedZone == null || selectedZone.getProtocol() != 0x21)
						return;

					AlertDialog.Builder _AlertTypeDialog = new AlertDialog.Builder(context);
		        	// The confirm message follows the current state: it asks to unlock when
		        	// lastValue is 1 and to lock otherwise.
		        	_AlertTypeDialog.setMessage(selectedZone.getLastValue() == 1 ? R.string.txt_lock_unlock_confirm : R.string.txt_lock_lock_confirm);

					_AlertTypeDialog.setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							// The record sends status 2 when the item is locked (lastValue 1) and
							// status 1 otherwise, with type 1, as command 0x9a. This handler does
							// not change lastValue itself.
							RecordBlock rb = new RecordBlock();
							rb.count = selectedZoneId;

				        	if (selectedZone.getLastValue() == 1) {
				        		rb.status = 2;
				        	} else {
				        		rb.status = 1;
				        	}

				        	rb.type = 1;

				        	byte[] data = rb.toBytes();
				        	lv.currentDevice2.sendIoCtrlRaw(0x9a, data, data.length);
						}
					});
					_AlertTypeDialog.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

					AlertDialog alert = _AlertTypeDialog.create();
		        	alert.show();
				}
			});
			itemHolder.masterPinView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					int zoneId = (Integer) v.getTag(R.id.lock_dev_id);
					selectedZone = null;
					lv.vibrator.vibrate(150);

					if (lv.currentDevice2 == null)
						return;
					for (CardState card : lv.currentDevice2.sceneItems) {
						if (card.getMode() == zoneId) {
							selectedZone = card;
							break;
						}
					}

					if (selectedZone == null || selectedZone.getProtocol() != 0x21)
						return;

					final EditText edtMasterPIN = new EditText(context);
					// The key listener limits the input field to the digits 0 to 9.
					edtMasterPIN.setKeyListener(DigitsKeyListener.getInstance("1234567890"));
					AlertDialog.Builder _MasterPinDialog = new AlertDialog.Builder(context);
					_MasterPinDialog.setTitle(R.string.txt_verify_master_pin);
					_MasterPinDialog.setIcon(android.R.drawable.ic_dialog_info);
					_MasterPinDialog.setView(edtMasterPIN);
					_MasterPinDialog.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// The PIN text becomes bytes in the platform default charset. The
							// record fixes modeA 0, counter -1 and statusC 0 before the data is
							// set.
							byte data[]=edtMasterPIN.getText().toString().getBytes();
							CredentialRecord keyRecord = new CredentialRecord();
							keyRecord.keyId = selectedZone.getMode();
							keyRecord.modeA=0;
							keyRecord.counter=-1;
							keyRecord.statusC=0;
							keyRecord.setData(data);
							byte[] packet = keyRecord.toBytes();
							// lv.fontSize is set to 1 before the 0x0135 send. The user-PIN handler
							// below builds the same record but sets 0, and that value is the only
							// difference between the two sends.
							lv.fontSize=1;
							lv.currentDevice2.sendIoCtrlRaw(0x0135, packet, packet.length);
						}
					});
					_MasterPinDialog.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					AlertDialog alert = _MasterPinDialog.create();
					alert.show();
				}
			});
			itemHolder.userPinView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					int zoneId = (Integer) v.getTag(R.id.lock_dev_id);
					selectedZone = null;
					lv.vibrator.vibrate(150);

					if (lv.currentDevice2 == null)
						return;

					for (CardState card : lv.currentDevice2.sceneItems) {
						if (card.getMode() == zoneId) {
							selectedZone = card;
							break;
						}
					}

					if (selectedZone == null || selectedZone.getProtocol() != 0x21)
						return;

					// Same dialog and record as the master-PIN handler, including the title text.
					// Only the lv.fontSize value set before sending differs.
					final EditText edtMasterPIN = new EditText(context);
					edtMasterPIN.setKeyListener(DigitsKeyListener.getInstance("1234567890"));
					AlertDialog.Builder _MasterPinDialog = new AlertDialog.Builder(context);
					_MasterPinDialog.setTitle(R.string.txt_verify_master_pin);
					_MasterPinDialog.setIcon(android.R.drawable.ic_dialog_info);
					_MasterPinDialog.setView(edtMasterPIN);
					_MasterPinDialog.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							byte data[]=edtMasterPIN.getText().toString().getBytes();
							CredentialRecord keyRecord = new CredentialRecord();
							keyRecord.keyId = selectedZone.getMode();
							keyRecord.modeA=0;
							keyRecord.counter=-1;
							keyRecord.statusC=0;
							keyRecord.setData(data);
							byte[] packet = keyRecord.toBytes();
							// Set to 0 here, against 1 in the master-PIN path, before the same
							// 0x0135 command is sent.
							lv.fontSize=0;
							lv.currentDevice2.sendIoCtrlRaw(0x0135, packet, packet.length);
						}
					});
					_MasterPinDialog.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					AlertDialog alert = _MasterPinDialog.create();
					alert.show();
				}
			});
			return convertView;
		}
	}
}
