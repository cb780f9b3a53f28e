/*
 * Edits one alarm card (a CardState passed in the intent): it shows the name, a threshold field
 * for protocols 120, 121 and 123, a room row, a duration row and several flag toggles, then sends
 * the card back to the current device. Save copies the edited fields into the CardState,
 * serializes it with toBytes and sends it as command 214's sibling 205, while delete sends a code
 * frame as command 214, drops the matching event item and reports the mode back with result code
 * 99. onCreate must run initData before initViews, because initViews reads both the card and the
 * duration strings. It then registers this activity as a DataCallback on the selected device, and
 * every exit path unregisters it.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import protocol.CardState;
import protocol.CodeFrameBuilder;
import protocol.LabelRecord;
import protocol.Message2;

/**
 * List rows are handled by onItemClick, and device callbacks arrive through onDataReceived, which
 * forwards them to the handler.
 */
public class IPCSettingECOAlarmEdit extends Activity implements AdapterView.OnItemClickListener, DataCallback {
	
	private List<String> titles = null;
	/**
	 * Holds the row texts by position: 0 is the mapped code, 1 is the room label, 2 is the
	 * duration; onActivityResult and the duration dialog overwrite positions 1 and 2 directly.
	 */
	private List<String> values = null;
	private List<EditText> editFields = null;
	
	private ListView settingList = null;
	private Button backButton = null;
	private Button closeButton = null;
	private Button deleteButton = null;
	private Button saveButton = null;
	private TextView summaryLabel = null;
	private TextView thresholdLabel = null;
	private TextView addressLabel = null;
	private EditText nameEdit = null;
	private EditText thresholdEdit = null;
	
	/**
	 * Room index: loaded from getPendingValue, replaced by the room picker's result, and written
	 * back with setPendingValue on save.
	 */
	private int roomId = 0;
	/**
	 * Filled from R.array.DURATION_TIME; durationIndex defaults to 1 unless the card's stored
	 * version is in range, and it is saved as the version byte.
	 */
	private String[] durations = null;
	private int durationIndex = 1;
	/**
	 * Keeps the last row tapped in the duration dialog until OK is pressed; it is never reset
	 * between openings.
	 */
	private int durationSelTmp = -1;
	/**
	 * Single-element array so AlarmNameDialog can write the chosen value back into this field.
	 * onCreate sets it to -1, meaning nothing has been picked yet.
	 */
	private int[] selTmp = new int[1];
	
	private ProgressDialog progressDialog = null;
	public boolean busy = false;
	
	private CardState device = null;
	
	/**
	 * Back and close unregister and finish; delete and save need both the card and currentDevice2.
	 * The builder is shown at the end only for the paths that break out of the switch: the delete
	 * confirmation and the two validation errors.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = null;
			switch (v.getId()) {
				case R.id.yc_btn_back:
				case R.id.yc_btn_close: {
					detachFromMain();
					finish();
				}
				return;
				
				case R.id.yc_btn_del: {
					if (device == null) {
						return;
					}
					
					if (ActivityLiveView_v3.currentDevice2 == null) {
						return;
					}
					
					StringBuffer sb1 = new StringBuffer();
					sb1.append(getText(R.string.tips_del2)).append(" '").append(device.getName()).append("' ?");
					// The "yes" label sits on the negative button and "no" on the positive one, so
					// the delete work runs in the negative listener.
					builder = new AlertDialog.Builder(IPCSettingECOAlarmEdit.this)
									.setTitle(getText(R.string.tips_del1))
									.setMessage(sb1.toString())
									.setNegativeButton(getText(R.string.btn_yes), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// The background thread waits one second, then
											// dismisses the progress dialog and finishes, so the
											// screen closes whatever the send returns; the steps
											// below run on the UI thread meanwhile.
											progressDialog = ProgressDialog.show(IPCSettingECOAlarmEdit.this, null, "Deleting...");
											new Thread() {
												public void run() {
													try {
														Thread.sleep(1000);
													} catch (Exception e) {
														e.printStackTrace();
													} finally {
														progressDialog.dismiss();
														finish();
													}
												}
											}.start();
											
											byte[] buf = null;
											buf = CodeFrameBuilder.frameWithCode(device.getMode());
											
											if (ActivityLiveView_v3.currentDevice2 == null) {
												return;
											}
											
											int mode = device.getMode();
											
											// Removes only the first event item whose code equals
											// Message2.nextId and whose payload has this card's
											// mode; the break ends the loop right after the
											// removal.
											for (Message2 ri : ActivityLiveView_v3.currentDevice2.eventItems) {
												if (ri.code == Message2.nextId) {
													if (((CardState) ri.payload).getMode() == device
																					.getMode()) {
														ActivityLiveView_v3.currentDevice2.eventItems.remove(ri);
														break;
													}
												}
											}
											
											// A negative return shows IOS_Dialog and unregisters;
											// the result intent is still set afterwards.
											int ret = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(214, buf, buf.length);
											if (ret < 0) {
												startActivity(new Intent(IPCSettingECOAlarmEdit.this, IOS_Dialog.class));
												detachFromMain();
											}
											
											// The caller receives the deleted card's mode under
											// "intent_alarmzone_index", with result code 99.
											Intent ret_intent = new Intent();
											ret_intent.putExtra("intent_alarmzone_index", mode);
											setResult(99, ret_intent);
											
										}
									})
									.setPositiveButton(getText(R.string.btn_no), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									});
				}
				break;
				
				case R.id.yc_btn_save: {
					if (device == null) {
						return;
					}
					
					if (ActivityLiveView_v3.currentDevice2 == null) {
						return;
					}
					
					AlarmEditAdapter adapter = (AlarmEditAdapter) settingList.getAdapter();
					// The trim applies only to this emptiness check; the name stored later is read
					// again without trimming.
					String dev_name = nameEdit.getText().toString().trim();
					
					int arrMsg = 0;
					if ("".equals(dev_name)) {
						arrMsg = R.string.dev_name_empty;
						builder = new AlertDialog.Builder(IPCSettingECOAlarmEdit.this);
						builder.setMessage(arrMsg).setNeutralButton(getText(R.string.btn_ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												
											}
										});
					} else if (((device.getProtocol() == 120) || (device.getProtocol() == 121) ||
									(device.getProtocol() == 123))
									&& !thresholdEdit.getText().toString().matches("-?\\d{1,9}")) {
						builder = new AlertDialog.Builder(IPCSettingECOAlarmEdit.this);
						arrMsg = R.string.threshold_empty;
						builder.setMessage(arrMsg).setNeutralButton(getText(R.string.btn_ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												
											}
										});
					} else {
						// Same one-second close as the delete path: the screen finishes even if
						// the send below fails.
						progressDialog = ProgressDialog.show(IPCSettingECOAlarmEdit.this, null, getString(R.string.settings_saving));
						new Thread() {
							public void run() {
								try {
									Thread.sleep(1000);
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									progressDialog.dismiss();
									finish();
								}
							}
						}.start();
						
						device.setName(nameEdit.getText().toString());
						device.setPendingValue(roomId);
						
						if (device.getProtocol() == 120 || device.getProtocol() == 121 ||
										device.getProtocol() == 123) {
							// The text was checked above to be a plain integer, so parseInt does
							// not throw here.
							int to = Integer.parseInt(thresholdEdit.getText().toString());
							device.setTimeout(to);
						}
						
						// The index is stored as the version byte; initViews reads it back only
						// when it is a valid position in durations.
						device.setVersion((byte) durationIndex);
						device.setEnabled(adapter.isEnableBtn());
						
						// The adapter's toggle states are copied into the card before
						// serialization, so toBytes includes them.
						device.setFlagA(adapter.isShowEdit());
						device.setFlagC(adapter.isShowCheck());
						device.setFlagD(adapter.isShowName());
						device.setFlagF(adapter.isShowColor());

						// selTmp[0] is at least 0 only after AlarmNameDialog has written a choice;
						// onCreate sets it to -1.
						if (selTmp[0] >= 0) {
							device.setCode(device.getMode());
						}
						
						byte[] buf = device.toBytes();
						
						// Sends the whole serialized card as command 205.
						int ret = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(205, buf, buf.length);
						
						if (ret < 0) {
							startActivity(new Intent(IPCSettingECOAlarmEdit.this, IOS_Dialog.class));
							detachFromMain();
						}
						// builder is still null on this path, so returning here keeps the
						// builder.show call below from running.
						return;
					}
					
				}
				
				break;
				
				default:
					return;
			}
			builder.show();
		}
	};
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A message whose what is 0x65 shows IOS_Dialog and unregisters; any other message is
			// passed to the base handler.
			if (msg.what == 0x65) {
				startActivity(new Intent(IPCSettingECOAlarmEdit.this, IOS_Dialog.class));
				detachFromMain();
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Only the first title is added. The values list stays empty unless both the card and
	 * currentDevice2 exist. If no room matches roomId, no room text is added and the duration text
	 * takes position 1 instead.
	 */
	protected void initViews() {
		backButton = (Button) findViewById(R.id.yc_btn_back);
		settingList = (ListView) findViewById(R.id.setting_item);
		backButton.setOnClickListener(clickListener);
		nameEdit = (EditText) findViewById(R.id.et_alarm_name);
		
		thresholdLabel = (TextView) findViewById(R.id.tv_threshold_label);
		thresholdEdit = (EditText) findViewById(R.id.et_threshold_value);
		
		closeButton = (Button) findViewById(R.id.yc_btn_close);
		deleteButton = (Button) findViewById(R.id.yc_btn_del);
		saveButton = (Button) findViewById(R.id.yc_btn_save);
		
		closeButton.setOnClickListener(clickListener);
		deleteButton.setOnClickListener(clickListener);
		saveButton.setOnClickListener(clickListener);
		
		String[] titles_name = getResources().getStringArray(R.array.setting_item_alarm_set);
		
		titles = new ArrayList<String>();
		values = new ArrayList<String>();
		
		titles.add(titles_name[0]);
		
		CardState item = device;
		
		if (item != null && ActivityLiveView_v3.currentDevice2 != null) {
			nameEdit.setText(item.getName());
			
			// only these device types use a threshold value
			if (item.getProtocol() == 120 || item.getProtocol() == 121 ||
							item.getProtocol() == 123) {
				thresholdLabel.setVisibility(View.VISIBLE);
				thresholdEdit.setVisibility(View.VISIBLE);
				thresholdEdit.setText(Integer.toString(item.getTimeout()));
			} else {
				thresholdLabel.setVisibility(View.INVISIBLE);
				thresholdEdit.setVisibility(View.INVISIBLE);
			}
			
			// Row 0 shows the card's code text after mapping through DevCodeMapper.
			String code = DevCodeMapper.get(item.getCodeText());
			
			addressLabel = (TextView) findViewById(R.id.tv_addr);
			addressLabel.setText(item.formatSerial());
			
			values.add(code);
			
			roomId = item.getPendingValue();
			
			// Uses the first room whose index equals roomId; rooms with flags equal to 1 show the
			// default room string instead of their label.
			for (LabelRecord ri : ActivityLiveView_v3.currentDevice2.taskList) {
				if (ri.getIndex() == roomId) {
					values.add(ri.getFlags() == 1 ? getString(R.string.fsk_room_default) : ri.getLabel());
					break;
				}
			}
			
			// Takes the stored version as the index only when it lies within the DURATION_TIME
			// array; otherwise durationIndex keeps its default.
			if (item.getVersion() >= 0 && item.getVersion() < durations.length) {
				durationIndex = item.getVersion();
			}
			values.add(durations[durationIndex]);
		}
		
		
		AlarmEditAdapter adapter = new AlarmEditAdapter(this, titles, values);
		
		// The toggles are applied only when the card was loaded; otherwise the adapter keeps its
		// own defaults.
		if (item != null && ActivityLiveView_v3.currentDevice2 != null) {
			adapter.setShowCheck(item.isFlagC());
			adapter.setEnableBtn(item.isEnabled());
			adapter.setShowEdit(item.isFlagA());
			adapter.setShowName(item.isFlagD());
			adapter.setShowColor(item.isFlagF());
		}
		
		settingList.setAdapter(adapter);
		
		settingList.setOnItemClickListener(this);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("IPCSettingAlarmEdit", "** onActivityResult **, requestCode " + requestCode + " resultCode " + resultCode);
		
		// Request code 11 is the room picker started from row 1. A missing extra makes roomId -1,
		// which then matches no room, so the label stays unchanged.
		if (requestCode == 11 && resultCode == RESULT_OK) {
			roomId = data.getIntExtra("current_room_id", -1);
			
			if (ActivityLiveView_v3.currentDevice2 == null) {
				return;
			}
			
			Iterator<LabelRecord> devIter = ActivityLiveView_v3.currentDevice2.taskList.iterator();
			
			while (devIter.hasNext()) {
				LabelRecord dev = devIter.next();
				
				if (dev.getIndex() == roomId) {
					values.set(1, dev.getFlags() == 1 ? getString(R.string.fsk_room_default) : dev.getLabel());
					
					AlarmEditAdapter adapter = (AlarmEditAdapter) settingList.getAdapter();
					
					adapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Fullscreen is set before super.onCreate, and keep-screen-on after it.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.setting_alarm_edit);
		
		device = null;
		
		Log.i("IPCSettingAlarmEdit", "onCreate");
		
		// Marks that no name choice has been made yet, which the save path checks.
		selTmp[0] = -1;
		
		initData();
		initViews();
		
		// The listener registered here is removed by detachFromMain on back, close, send
		// failure or destroy.
		attachToMain();
	}
	
	@Override
	protected void onDestroy() {
		detachFromMain();
		super.onDestroy();
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Row 1 opens the room picker, row 2 the duration chooser and row 8 the name dialog; any
		// other row does nothing.
		if (position == 1) {
			Intent intent = new Intent(IPCSettingECOAlarmEdit.this, ActivityRoom.class);
			intent.putExtra("room_id", roomId);
			startActivityForResult(intent, 11);
		} else {
			AlertDialog adialog = null;
			
			switch (position) {
				case 2:
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getText(R.string.txt_alarm_add_tip5));
					// The dialog opens with the current durationIndex checked; a tap only records
					// it in durationSelTmp.
					builder.setSingleChoiceItems(durations, durationIndex, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							durationSelTmp = which;
						}
					});
					
					builder.setNegativeButton(getText(R.string.btn_ok),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											System.out.println("AlertDialog m_arrDurationCurSelTmp=" + durationSelTmp);
											
											// Row 2 is updated only when the choice changed and is
											// not -1; the -1 check comes before the array lookup.
											if (durationIndex != durationSelTmp) {
												durationIndex = durationSelTmp;
												if (durationIndex == -1)
													return;
												
												values.set(2, durations[durationIndex]);
												AlarmEditAdapter adapter = (AlarmEditAdapter) settingList.getAdapter();
												adapter.notifyDataSetChanged();
											}
											
											
										}
									});
					builder.setPositiveButton(R.string.btn_cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface di, int arg2) {
										
										}
									});
					adialog = builder.create();
					break;
				case 8:
					String code = nameEdit.getText().toString();
					// The selTmp array is passed so the dialog can write its selection back into
					// this activity.
					adialog = new AlarmNameDialog(this, device.getMode(), selTmp, 0, code);
					break;
				
				default:
					return;
			}
			
			adialog.show();
		}
	}
	
	@Override
	public void onDataReceived(int cmdIndex, Object devObj, byte[] data) {
		Message msg = handler.obtainMessage();
		
		msg.what = cmdIndex;
		msg.obj = devObj;
		
		if (data != null) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			msg.setData(bundle);
		}
		
		handler.sendMessage(msg);
	}
	
	protected void initData() {
		// The card comes from the "intent_smartdevice_object" extra and may be null, which the
		// buttons and initViews check for.
		device = (CardState) getIntent().getSerializableExtra("intent_smartdevice_object");
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.DURATION_TIME,
						android.R.layout.simple_spinner_item);
		
		int len = adapter.getCount();
		
		// With an empty resource array, durations stays null.
		if (len > 0) {
			durations = new String[len];
		}
		
		for (int i = 0; i < len; i++) {
			durations[i] = adapter.getItem(i).toString();
		}
	}
	
	protected void attachToMain() {
		// A negative selected index shows a toast, and no listener is registered.
		int selected = ActivityMain.selectedDevIndex;
		
		if (selected < 0) {
			MessageUtils.showToast(this, getResources().getString(R.string.yc_err_invalid_index));
			return;
		}
		
		ActivityMain.devices.get(selected).addDataListener(this);
	}
	
	protected void detachFromMain() {
		// Mirrors attachToMain on the same selected device; it can run more than once, for example
		// after close and again in onDestroy.
		int selected = ActivityMain.selectedDevIndex;
		
		if (selected < 0) {
			MessageUtils.showToast(this, getResources().getString(R.string.yc_err_invalid_index));
			return;
		}
		
		ActivityMain.devices.get(selected).removeDataListener(this);
	}
}
