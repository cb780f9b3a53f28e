/*
 * Activity that lets the user pick one entry from a list of type names and ask the selected device
 * record to add it. The record is found by the intent's device serial among the shared push
 * channels. The list adapter stores the tapped row in selectedType. Add turns that index into a
 * command code and rejects it if the record's events already hold that code; otherwise it
 * confirms, then sends a WindowRecord through the shared device. Replies come through
 * onDataReceived and are forwarded to the handler, so their dialogs are shown on the thread that
 * created the activity.
 */
package net.zalvelix.plus;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import protocol.CardRecord2;
import protocol.WindowRecord;

public class VocHostNewDevice extends Activity implements DataCallback {

	private TextView backView;
	private ListView listView;
	public Button closeButton;
	public Button addButton;
	private TypeListAdapter adapter = null;
	private String[] typeNames = null;

	/**
	 * Index of the highlighted row, or -1 until a row is tapped; while it is negative, Add shows a
	 * prompt instead of sending.
	 */
	private int selectedType = -1;

	/**
	 * Set by the Add switch and read later by the confirm dialog's OK handler.
	 */
	private int pendingCommand = -1;

	private CardRecord2 device = null;

	protected void initViews() {
		backView = (TextView) findViewById(R.id.tv_back);
		backView.setTypeface(ActivityMain.typeface);
		backView.setOnClickListener(clickListener);
		TextView tvName = (TextView) findViewById(R.id.tv_name);
		if (device != null) {
			tvName.setText(device.getLabel());
		}

		listView = (ListView) findViewById(R.id.obj_item);

		closeButton = (Button) findViewById(R.id.btn_close);
		closeButton.setOnClickListener(clickListener);
		addButton = (Button) findViewById(R.id.btn_add);
		addButton.setOnClickListener(clickListener);

		adapter = null;
		adapter = new TypeListAdapter(this);
		listView.setAdapter(adapter);

	}

	protected void loadDevice() {
		device = null;

		int serial = -1;
		Intent intent = getIntent();
		serial = intent.getIntExtra("intent_device_id", -1);
		// A missing or negative extra leaves device null, so Add then does nothing beyond
		// vibrating. When a serial is given, the shared device must be non-null, since it is read
		// without a check.
		if (serial >= 0) {
			for (CardRecord2 device : ActivityLiveView_v3.currentDevice2.pushChannels) {
				if (device.getSerial() == serial) {
					this.device = device;
					break;
				}
			}
		}
	}

	protected void registerObserver() {
		if (ActivityLiveView_v3.currentDevice2 == null) {
			return;
		}
		ActivityLiveView_v3.currentDevice2.addDataListener(this);
	}

	protected void unregisterObserver() {
		if (ActivityLiveView_v3.currentDevice2 == null) {
			return;
		}
		ActivityLiveView_v3.currentDevice2.removeDataListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.voc_new_device);

		// typeNames and device are set before initViews because the adapter's getCount reads
		// typeNames.length and the title reads device.
		typeNames = getResources().getStringArray(
				R.array.ELECTRIC_TYPE_LIST_TRAIN);

		loadDevice();
		initViews();

		selectedType = -1;

		registerObserver();

	}

	@Override
	protected void onDestroy() {
		unregisterObserver();
		super.onDestroy();
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			int id = arg0.getId();
			// Views other than Add, close and back are ignored.
			if (id != R.id.btn_add) {
				if (id == R.id.btn_close || id == R.id.tv_back) {
					ActivityMain.vibrator.vibrate(150L);
					unregisterObserver();
					finish();
				}
			} else {
				ActivityMain.vibrator.vibrate(150L);
				if (device != null) {
					// 添加设备
					if (selectedType >= 0) {
						
						// Each list index from 0 to 7 maps to one command code; any other index
						// returns without a dialog.
						switch (selectedType) {
						case 0:
							pendingCommand = 0x00C9;
							break;

						case 1:
							pendingCommand = 0x00C8;
							break;

						case 2:
							pendingCommand = 0x00CB;
							break;

						case 3:
							pendingCommand = 0x00CD;
							break;

						case 4:
							pendingCommand = 0x00CC;
							break;

						case 5:
							pendingCommand = 0x00D1;
							break;

						case 6:
							pendingCommand = 0x00CF;
							break;

						case 7:
							pendingCommand = 0x00D0;
							break;

						default:
							return;
						}
						

						boolean duplicated = false;
						// The code is compared with the first field of each stored event, so
						// adding the same type a second time after a successful send shows the
						// duplicated error.
						for (WindowRecord event : VocHostNewDevice.this.device.events) {
							if (event.first == pendingCommand) {
								duplicated = true;
								break;
							}
						}

						if (duplicated != true) {

							AlertDialog.Builder builder = new AlertDialog.Builder(
									VocHostNewDevice.this);
							builder.setTitle(getText(R.string.btn_add));

							StringBuilder strBuilder = new StringBuilder();
							strBuilder
									.append(getText(R.string.ipc_remotectrler_add))
									.append(" ")
									.append(typeNames[selectedType]);

							builder.setMessage(strBuilder.toString() + "?");
							builder.setNegativeButton(
									getText(R.string.btn_ok),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface arg0, int arg1) {
											// The record carries the device serial in base and the
											// command code in first, and its bytes go to
											// sendIoCtrlRaw together with the value 386.
											WindowRecord item = new WindowRecord();
											item.base = device.getSerial();
											item.first = (short) pendingCommand;

											byte[] data = item.toBytes();
											int ret = ActivityLiveView_v3.currentDevice2
													.sendIoCtrlRaw(
															386,
															data, data.length);
											// A negative return from the send opens IOS_Dialog and
											// detaches the listener. The item is then not appended
											// to events, so a later Add of the same type is not
											// counted as a duplicate.
											if (ret < 0) {

												Intent intent = new Intent(
														VocHostNewDevice.this,
														IOS_Dialog.class);
												startActivity(intent);
												unregisterObserver();
												return;
											}

											device.events.add(item);
										}
									});
							builder.setPositiveButton(R.string.btn_cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface arg0, int arg1) {
										}
									});

							builder.create().show();

						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									VocHostNewDevice.this);
							builder.setTitle(getText(R.string.error_happen));
							builder.setMessage(getText(R.string.txt_voc_dev_duplicated));
							builder.setNegativeButton(
									getText(R.string.btn_ok),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
							builder.create().show();	
						}

					} else {

						AlertDialog.Builder builder = new AlertDialog.Builder(
								VocHostNewDevice.this);
						builder.setTitle(getText(R.string.error_happen));
						builder.setMessage(getText(R.string.txt_voc_dev_add_step1));
						builder.setNegativeButton(getText(R.string.btn_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						builder.create().show();
					}

				}
			}
		}
	};

	private class TypeListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;

		public TypeListAdapter(Context context) {
			inflater = null;

			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return typeNames.length;
		}

		public Object getItem(int position) {
			if (position >= typeNames.length) {
				return null;
			} else {
				return typeNames[position];
			}

		}

		public long getItemId(int position) {
			return 0L;
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			String dname = (String) getItem(position);

			ViewHolder viewHolder;
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.lv_item, null);
				viewHolder = new ViewHolder();

				// 得到各个控件的对象
				viewHolder.nameView = (TextView) convertView
						.findViewById(R.id.tv_name);
				convertView.setTag(viewHolder); // 绑定ViewHolder对象
			}

			if (dname != null) {
				// 在设置值
				viewHolder.nameView.setText(dname);
			}

			// The background is set on every bind so that a recycled row loses the highlight once
			// it is no longer the selected one.
			convertView
					.setBackgroundColor(position == selectedType ? getResources()
							.getColor(R.color.def_blue_base) : 0);

			viewHolder.nameView.setTag(position);

			// Only the name view is clickable; tapping it stores its tagged position in
			// selectedType and redraws every row so only the new choice is highlighted.
			viewHolder.nameView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int pos = ((Integer) v.getTag()).intValue();

					selectedType = pos;
					adapter.notifyDataSetChanged();
				}
			});

			return convertView;
		}

		public final class ViewHolder {
			public TextView nameView;

		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {

			byte[] payload = null;
			Bundle data = message.getData();
			// A payload is present only when onDataReceived was given non-null data.
			if (data != null) {
				payload = data.getByteArray("data");
			}

			switch (message.what) {
			case 101:

				// This case opens IOS_Dialog and stops listening, the same path as a negative send
				// result.
				Intent intent = new Intent(VocHostNewDevice.this,
						IOS_Dialog.class);
				startActivity(intent);
				unregisterObserver();
				break;

			case 388:

				// The reply must hold at least eight bytes before it is parsed as a WindowRecord
				// from offset 0. A second field of 0 shows the success text and any other value
				// the failure text; shorter or missing payloads show nothing.
				if (payload != null && payload.length >= 8) {
					WindowRecord pm25_rec = new WindowRecord(payload, 0);
					AlertDialog.Builder builder = new AlertDialog.Builder(
							VocHostNewDevice.this);
					builder.setMessage(pm25_rec.second == 0 ? R.string.Store_Success
							: R.string.Store_Failed);
					builder.setNeutralButton(getText(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
					builder.show();

				}

				break;

			default: {
				break;
			}
			}

			super.handleMessage(message);
		}
	};

	@Override
	public void onDataReceived(int dstDevice, Object userData, byte[] data) {
		Message message = handler.obtainMessage();
		// The callback's dstDevice value becomes message.what and selects the handler case; the
		// data array travels in a Bundle under the key data.
		message.what = dstDevice;
		message.obj = userData;

		if (data != null) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			message.setData(bundle);
		}
		handler.sendMessage(message);

	}

}
