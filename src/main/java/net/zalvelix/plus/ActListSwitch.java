/*
 * Shows and edits the switches of one section on a connected device. onCreate takes the device
 * session from ActivityMain.devices by the intent's index, registers as its data listener and asks
 * for the section's switch list. Replies come in through onDataReceived and go to the handler,
 * which splits the text on "&&" into entries of the form field0##field1##name##state. The adapter
 * draws each entry as a toggle, or as a dimmer slider when the name starts with "^". Changing
 * either control, or renaming through the dialog, rewrites the entry in items and sends a
 * little-endian packed request over the same session, while a daemon timer repeats the list
 * request.
 */
package net.zalvelix.plus;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ActListSwitch extends ListActivity implements DataCallback {
	/**
	 * The handler runs on the thread that created the activity, so items and the adapter are only
	 * changed here; onDataReceived and the onCreate timer task just post messages to it.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			Bundle bundle = msg.getData();
			byte[] bytes = null;

			// The bundle is null for messages sent without data, such as the timer's 0x01 message;
			// bytes then stays null.
			if (bundle != null)
				bytes = bundle.getByteArray("data");

			System.out.println("====LiveView, handler, msg.what="
					+ msg.what);

			switch (msg.what) {

			// Posted by the refresh task in onCreate; it sends the list request again.
			case 0x01: {
				sendSectionId(m_section_id);
			}
				break;
			// Reply to the list request: the payload is text whose fields are separated by "&&".
			case 0x1012: {
				String resultStr = new String(bytes);

				String[] resultArray = resultStr.trim().split("&&");

				if (resultArray.length > 0) {
					// The list is replaced, not merged. For example, "h1&&h2&&h3&&0##1##Lamp##1"
					// leaves the single entry "0##1##Lamp##1", and a reply with three or fewer
					// fields leaves the list empty.
					items.clear();

					// the first three fields are a header, the rest are switch entries
					for (int i = 3; i < resultArray.length; i++) {
						items
								.add(resultArray[i]);
					}

					// adapter is assigned in onCreate after the first request is sent. The reply
					// still finds it set, because it is handled by a posted message that runs
					// after onCreate returns.
					setListAdapter(adapter);
					adapter.notifyDataSetChanged();

				}
			}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * These are static, so a timer left by an earlier instance of this activity is cancelled by
	 * the next onCreate.
	 */
	private static Timer refreshTimer;
	public static TimerTask refreshTask;

	private SwitchListAdapter adapter;

	/**
	 * Entries as received from the device; an entry's index in this list is the switch number sent
	 * back in rename and state packets.
	 */
	private ArrayList<String> items = new ArrayList<String>();

	/**
	 * Comes from the intent, and is -1 when the extra is missing.
	 */
	private int m_section_id = 0;

	private int counter = 0;
	private int m_curIndex = -1;

	/**
	 * The session picked by the intent's index; onDestroy unregisters this listener from it.
	 */
	private DeviceSession link = null;

	/**
	 * Packs the id into four little-endian bytes and sends it with command 0x1012; for example,
	 * 258 becomes 02 01 00 00. Returns 0 in every case.
	 */
	public int sendSectionId(int section_id) {
		byte[] buffer = new byte[4];

		// little-endian section id
		for (int i = 0; i < 4; i++) {
			// The unsigned shift and cast keep one byte per step, so -1 becomes FF FF FF FF.
			buffer[i] = (byte) (section_id >>> (i * 8));
		}

		link.sendIoCtrlRaw(0x1012, buffer, 4);
		return 0;
	}

	/**
	 * Renames entry number locally, then sends command 0x1122 with the section id (4 bytes LE),
	 * the entry number (4 bytes LE) and the name bytes padded with zeros to 64. For example,
	 * "Lamp" gives 4 name bytes plus 60 zeros, 72 bytes in all. The entry needs at least four "##"
	 * fields or reading parMsg[3] throws.
	 */
	public void saveItemName(int section_id, int number, String name) {

		String[] parMsg = items.get(number).split("##");

		parMsg[2] = name;

		// Fields 0, 1 and 3 are kept as they were; anything after the fourth field is dropped.
		String msg = parMsg[0] + "##" + parMsg[1]+"##"+name+"##"+parMsg[3];

		items.set(number, msg);

		ByteArrayOutputStream outBytes = new ByteArrayOutputStream();

		byte[] tempData = new byte[4];
		for (int u = 0; u < 4; u++) {
			tempData[u] = (byte) ((section_id) >>> (u * 8));
		}
		outBytes.write(tempData, 0, 4);

		for (int u = 0; u < 4; u++) {
			tempData[u] = (byte) ((number) >>> (u * 8));
		}
		outBytes.write(tempData, 0, 4);

		byte[] tem_single = new byte[1];
		tem_single[0] = (byte) 0;

		// name padded with zeros to 64 bytes
		outBytes.write(name.getBytes(), 0, name.getBytes().length);
		// getBytes uses the platform default charset. When the name is 64 bytes or longer this
		// loop does not run, and the packet grows with the name.
		for (int i = 0; i < (64 - name.getBytes().length); i++) {
			outBytes.write(tem_single, 0, 1);
		}

		link.sendIoCtrlRaw(0x1122, outBytes.toByteArray(),
				(outBytes.toByteArray()).length);

		// The redraw shows the new label. A "^" prefix added by the dialog also switches the row
		// between toggle and slider.
		adapter.notifyDataSetChanged();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.v("ActListSwitch", "onCreate");
		adapter = null;

		link = null;

		Intent intent = getIntent();

		m_curIndex = intent.getIntExtra("index", -1);

		m_section_id = intent.getIntExtra("section_id", -1);

		if (m_curIndex >= 0) {
			link = ActivityMain.devices.get(m_curIndex);
		}

		Log.v("ActListSwitch", "m_curIndex=" + m_curIndex
				+ ",section_id=" + m_section_id);

		// Registers before the first request is sent, so the reply to it reaches onDataReceived.
		link.addDataListener(this);

		sendSectionId(m_section_id);

		adapter = new SwitchListAdapter(this);

		{
			// Stops the static timer and task that an earlier instance may have left running, so
			// that only one refresh schedule exists.
			if (refreshTimer != null) {
				refreshTimer.cancel();
				refreshTimer.purge();
				refreshTimer = null;
			}

			if (refreshTask != null) {
				refreshTask.cancel();
				refreshTask = null;
			}
		}

		if (refreshTask == null) {
			refreshTask = new TimerTask() {

				@Override
				public void run() {
					if (sendSectionId(m_section_id) > 0) {
						Message msg = new Message();
						msg.what = 0x01;
						System.out.println("Timer called");
						handler.sendMessage(msg);
					}
				}
			};

			// A daemon timer, so it does not keep the process alive; the first run comes after 25
			// s, then every 20 s.
			refreshTimer = new Timer(true);
			refreshTimer.schedule(refreshTask, 25000, 20000);

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancelling the timer and removing the listener stop the session from calling back into a
		// destroyed activity.
		refreshTimer.cancel();
		link.removeDataListener(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// A cancelled Timer cannot be scheduled again, so onRestart builds a new timer and task.
		refreshTimer.cancel();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// This task calls sendSectionId directly on the timer thread instead of posting to the
		// handler.
		refreshTask = new TimerTask() {
			@Override
			public void run() {
				sendSectionId(m_section_id);
			}
		};
		refreshTimer = new Timer(true);
		refreshTimer.schedule(refreshTask, 25000, 20000);
	}

	// interface DataCallback
	@Override
	public void onDataReceived(int ioctrlType, Object sender, byte[] data) {
		// obtainMessage takes a message from the pool. what carries the command type the handler
		// switches on, and the payload goes into the bundle under "data".
		Message msg = handler.obtainMessage();

		msg.what = ioctrlType;
		msg.obj = sender;

		if (data != null) {
			new String(data);

			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			msg.setData(bundle);

		}

		handler.sendMessage(msg);
	}

	/**
	 * Reads the activity's items list directly, so getCount and getView always follow the latest
	 * reply or local edit.
	 */
	private class SwitchListAdapter extends BaseAdapter {
		private Context context = null;

		private LayoutInflater inflater = null;

		public SwitchListAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The entry is split again on every bind; rows expect at least four "##" fields.
			String[] parMsg = ((String) getItem(position)).split("##");

			// a leading "^" in the name marks a dimmable switch
			boolean isDimmable = (parMsg[2].indexOf("^")==0);

			ViewHolder holder = null;

			// A row view is inflated only when none is recycled. The slider listener is attached
			// once per inflated view and finds its row through the slider's tag, which getView
			// resets on every bind.
			if (convertView == null) {

				convertView = inflater.inflate(net.zalvelix.plus.R.layout.swlistview_t2_set, null);

				holder = new ViewHolder();

				holder.toggle = (ToggleButton) convertView
						.findViewById(net.zalvelix.plus.R.id.swButton);

				holder.seekBar = (SeekBar) convertView
						.findViewById(net.zalvelix.plus.R.id.seekBar);

				holder.label = (TextView) convertView
						.findViewById(net.zalvelix.plus.R.id.textView1);

				holder.editButton = (Button) convertView
						.findViewById(net.zalvelix.plus.R.id.btnHomeListMod);

				convertView.setTag(holder);

				holder.seekBar
						.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							// Holds the last value reported during the drag; onStopTrackingTouch
							// reads it when the finger lifts.
							int progress = 0;

							@Override
							public void onProgressChanged(SeekBar arg0,
									int progresValue, boolean arg2) {
								progress = progresValue;
							}

							@Override
							public void onStartTrackingTouch(SeekBar arg0) {
							}

							@Override
							public void onStopTrackingTouch(SeekBar arg0) {
								// snap to 20% steps and map to a dimmer level
								int stat=0;
								// Example: released at 45, the slider snaps to 40 and level code 4
								// is sent; below 10 gives 0 and code 0. Codes 1 and 2 are never
								// produced here.
								if(progress<10)
								{
									progress=0;
									arg0.setProgress(0);
									stat=0;
								}
								else if(progress>=10 && progress<30)
								{
									progress=20;
									arg0.setProgress(20);
									stat=3;
								}
								else if(progress>=30 && progress<50)
								{
									progress=40;
									arg0.setProgress(40);
									stat=4;
								}
								else if(progress>=50 && progress<70)
								{
									progress=60;
									arg0.setProgress(60);
									stat=5;
								}
								else if(progress>=70 && progress<90)
								{
									progress=80;
									arg0.setProgress(80);
									stat=6;
								}

								else
								{
									progress=100;
									arg0.setProgress(100);
									stat=7;
								}

								Toast.makeText(ActListSwitch.this,
										progress+"%", Toast.LENGTH_SHORT)
										.show();

								// The tag is the row position stored as an Integer in getView.
								String[] parMsg = items.get(Integer.parseInt(arg0.getTag().toString())).split("##");

								String msg = parMsg[0] + "##" + parMsg[1]+"##"+parMsg[2]+"##"+stat;

								items.set(Integer.parseInt(
										arg0.getTag().toString()), msg);

								// Command 0x1123 packet: section id, entry number, 64 zero bytes
								// in the name slot, then the level code, all little-endian, 76
								// bytes in total.
								ByteArrayOutputStream outBytes = new ByteArrayOutputStream();

								byte[] tempData2 = new byte[4];
								for (int u = 0; u < 4; u++) {
									tempData2[u] = (byte)((m_section_id) >>> (u * 8));
								}
								byte[] tempData3 = new byte[4];
								for (int u = 0; u < 4; u++) {
									tempData3[u] = (byte)(Integer.parseInt(
											arg0.getTag().toString()) >>> (u * 8));
								}

								byte[] tem_single = new byte[1];
								tem_single[0] = (byte) 0;
								outBytes.write(tempData2, 0, 4);
								outBytes.write(tempData3, 0, 4);

								for (int u = 0; u < 64; u++) {
									outBytes.write(tem_single, 0, 1);
								}

								byte[] tempData4 = new byte[4];
								for (int u = 0; u < 4; u++) {
									tempData4[u] = (byte)((stat) >>> (u * 8));
								}
								outBytes.write(tempData4, 0, 4);

								link.sendIoCtrlRaw(0x1123,
										outBytes.toByteArray(),
										(outBytes.toByteArray()).length);

								// 0 is SoundEffectConstants.CLICK.
								arg0.playSoundEffect(0);

								Vibrator aVibrator = (Vibrator) getApplication()
										.getSystemService(
												VIBRATOR_SERVICE);
								aVibrator.vibrate(200);

							}
						});

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Tags are set on every bind, so a recycled view's listeners act on the position it
			// now shows.
			holder.toggle.setTag(new Integer(position));
			holder.label.setTag(new Integer(position));
			holder.seekBar.setTag(new Integer(position));

			holder.editButton.setTag(new Integer(position));

			// replace removes every "^" in the name, not only the leading one.
			holder.label.setText(isDimmable? (parMsg[2].trim().replace("^", "")):parMsg[2].trim());

			holder.editButton.setOnClickListener(buttonClickListener);

			if (!isDimmable) {
				holder.seekBar.setVisibility(View.GONE);
				holder.toggle.setVisibility(View.VISIBLE);

				// The listener is removed before setChecked so that binding a row does not fire
				// toggleListener and send a command; it is put back afterwards.
				holder.toggle.setOnCheckedChangeListener(null);
				// State 0 shows off; any other value shows on.
				if (Integer.valueOf(parMsg[3]) == 0) {
					holder.toggle.setChecked(false);
				} else {
					holder.toggle.setChecked(true);
				}
				holder.toggle.setOnCheckedChangeListener(toggleListener);
			} else {
				holder.seekBar.setVisibility(View.VISIBLE);
				holder.toggle.setVisibility(View.GONE);

				// Inverse of the level codes: 3..7 map to 20..100; code 0 maps to 0.
				holder.seekBar.setProgress(Integer.valueOf(parMsg[3]) == 0 ? 0 : Math.abs((Integer.valueOf(parMsg[3]))- 2) * 20);

			}
			return convertView;
		}

		/**
		 * One listener serves all rows; the button's tag gives the entry position passed to the
		 * dialog.
		 */
		private View.OnClickListener buttonClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				showRenameDialog(m_section_id, v.getTag().toString());
			}
		};

		/**
		 * Sends command 0x1123 in the same 76-byte layout as the slider, with state 1 for on and 0
		 * for off.
		 */
		private CompoundButton.OnCheckedChangeListener toggleListener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				{
					String[] parMsg = items.get(Integer
							.parseInt(buttonView.getTag().toString())).split("##");

					// The local entry is rewritten before sending, so a later redraw shows the new
					// state.
					String msg = (parMsg[0]+"##") + parMsg[1]+"##"+parMsg[2]+"##" + (isChecked ? "1" : "0");

					items.set(Integer
							.parseInt(buttonView.getTag().toString()), msg);

					ByteArrayOutputStream outBytes = new ByteArrayOutputStream();

					byte[] tempData2 = new byte[4];
					for (int u = 0; u < 4; u++) {
						tempData2[u] = (byte)(m_section_id >>> (u * 8));
					}
					byte[] tempData3 = new byte[4];
					for (int u = 0; u < 4; u++) {
						tempData3[u] = (byte)(Integer.parseInt(buttonView.getTag().toString()) >>> (u * 8));
					}

					byte[] tem_single = new byte[1];
					tem_single[0] = (byte) 0;
					outBytes.write(tempData2, 0, 4);
					outBytes.write(tempData3, 0, 4);

					for (int u = 0; u < 64; u++) {
						outBytes.write(tem_single, 0, 1);
					}

					Log.v("sw isChecked", "isChecked="
							+ (isChecked ? "true" : "false"));

					// The state word is written as 01 00 00 00 or 00 00 00 00.
					if (isChecked) {

						byte[] tempData4 = new byte[4];
						for (int u = 0; u < 4; u++) {
							tempData4[u] = (byte) (1 >>> (u * 8));
						}
						outBytes.write(tempData4, 0, 4);
					} else {

						byte[] tempData4 = new byte[4];
						for (int u = 0; u < 4; u++) {
							tempData4[u] = (byte) (0 >>> (u * 8));
						}
						outBytes.write(tempData4, 0, 4);
					}

					link.sendIoCtrlRaw(0x1123, outBytes.toByteArray(),
							(outBytes.toByteArray()).length);

					buttonView.playSoundEffect(0);

					Vibrator aVibrator = (Vibrator) getApplication()
							.getSystemService(VIBRATOR_SERVICE);
					aVibrator.vibrate(200);

				}

			}

		};

		public final class ViewHolder {

			public TextView label;
			public ToggleButton toggle;
			public Button editButton;
			public SeekBar seekBar;

		}

		/**
		 * Prefills the name without "^" and ticks the dimmable box when the name starts with it.
		 * Save passes the edited text, prefixed with "^" when the box is ticked, to saveItemName.
		 */
		void showRenameDialog(final int sectionid, final String pos) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

			View textEntryView = inflater.inflate(
					net.zalvelix.plus.R.layout.swsetview, null);
			final EditText nameEdit = (EditText) textEntryView
					.findViewById(net.zalvelix.plus.R.id.roomname);
			final CheckBox isDimmableCheckBox = (CheckBox) textEntryView
					.findViewById(net.zalvelix.plus.R.id.chkDimmable);

			String[] parMsg = items.get(Integer.valueOf(pos)).split("##");

			// lastIndexOf returns 0 only when the first character is the only "^", so "^a^b" opens
			// unticked even though getView draws it as a slider.
			if (parMsg[2].lastIndexOf("^") == 0) {
				nameEdit.setText(parMsg[2].trim().replace("^", ""));
				isDimmableCheckBox.setChecked(true);
			}
			else
			{
				nameEdit.setText(parMsg[2].trim());
				isDimmableCheckBox.setChecked(false);
			}

			nameEdit.setSelection(nameEdit.getText().length());

			AlertDialog mlertDialog = new AlertDialog.Builder(
					ActListSwitch.this).create();

			mlertDialog.setTitle(getText(net.zalvelix.plus.R.string.txt_sw_name_set));
			mlertDialog.setView(textEntryView, 4, 0, 4, 0);
			// Save is attached as the negative button and Cancel as the positive one; the button
			// kind decides where each appears.
			mlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					getText(net.zalvelix.plus.R.string.txt_save),
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String st = nameEdit.getText().toString();

							saveItemName(sectionid, Integer.valueOf(pos), isDimmableCheckBox.isChecked()?("^"+st):st);
						}
					});
			mlertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
					getText(net.zalvelix.plus.R.string.txt_cancel),
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			mlertDialog.show();
		}
	}
}
