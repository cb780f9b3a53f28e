/*
 * Shows a list row for each lamp of a DeviceSession's sub-channels, with buttons for cold, warm,
 * color, marquee start and stop, off, speed and timer, plus a brightness bar. Each row handler
 * finds its lamp again by the serial stored in the clicked view's tag. It then builds a payload of
 * the 4-byte serial from ActivityMain.intToLeBytes, four control bytes and a 12-byte value frame.
 * Lamps whose last result is 100 or 101 get that payload through FskConfirmDialog; other lamps get
 * it directly through sendIoCtrlRaw. The adapter's fields warmFlag, brightness and autoSpeed are
 * shared by every row, so the last cold or warm choice on any lamp decides which channel the next
 * brightness drag drives.
 */
package app.remote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.ActivityMain;
import net.zalvelix.plus.ByteConverter;
import net.zalvelix.plus.DeviceSession;
import net.zalvelix.plus.R;

import protocol.CardRecord2;

import colorpicker.ColorPickerView;

/**
 * Holds the views found under the parent passed to the constructor, the services the lamp handlers
 * need, and a factory for the adapter that fills the list.
 */
public class ColorLampPanel {
	private CheckBox syncBox;
	private ListView listView;
	private TextView titleView; 
	private Context context;
	
	/**
	 * Lamps whose last result is 100 or 101 get their payloads through this dialog instead of a
	 * direct send.
	 */
	private FskConfirmDialog sender;
	private DeviceSession device;
	private ActivityLiveView_v3 liveView;
	private Vibrator vibrator;
	
	/**
	 * Indexed as speedNames[level - 1] for speed levels 1 to 4, so the resource must hold at least
	 * four entries.
	 */
	private String [] speedNames;
	
	/**
	 * Binds the views at once, so parent must already contain the list, title and checkbox ids; a
	 * missing title or checkbox is skipped, a missing list leaves getListView returning null.
	 */
	public ColorLampPanel(Context context, ActivityLiveView_v3 activity, DeviceSession camera, View parent) {
    	this.context = context;
    	this.liveView = activity;
    	this.device = camera;
    	
    	this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);   	
		this.sender = new FskConfirmDialog(this.context, this.device, this.liveView);    	

		this.speedNames = context.getResources().getStringArray(R.array.ARRAY_RGB_COLOR_SPEED);
		
		bindViews(parent);
    }
	
	// Builds a 12-byte custom command frame and sends it to the device
	private void sendFrame(byte type, byte blue, byte cool, byte pad1, int count, byte[] data) {
	    byte[] frame = new byte[12];
	    Arrays.fill(frame, (byte) 0);

	    frame[0] = 0x14;
	    frame[1] = type;
	    frame[2] = blue;
	    frame[3] = cool;

	    byte[] speedBytes = ByteConverter.intToBytes(count);
	    System.arraycopy(speedBytes, 0, frame, 4, 4);

	    frame[8] = pad1;
	    // Only data[0..2] are read, so data must hold at least three bytes or this throws
	    // ArrayIndexOutOfBoundsException.
	    frame[9] = data[0];
	    frame[10] = data[1];
	    frame[11] = data[2];

	    device.sendIoCtrlRaw(254, frame, frame.length);
	}

	
	/**
	 * Caches one row's child views so a recycled row skips the findViewById calls; getView stores
	 * it as the row's tag.
	 */
	public class ItemHolder {
		public TextView nameText;
		public ImageView coldIcon;
		public ImageView warmIcon;
		public ImageView colorIcon;
		public ImageView marqueeIcon;
		public ImageView marqueeStopIcon;
		public ImageView offIcon;
		public TextView speedText;
		public SeekBar brightnessBar;
		
		public ImageView timerIcon;
		public ImageView signalIcon;		
	};	
	
	private void bindViews(View parent) {
		listView = (ListView) parent.findViewById(R.id.list_view);

		titleView = (TextView) parent.findViewById(R.id.tv_list_name);
		if (titleView != null) {
			titleView.setText(context.getText(R.string.fsk_light_list));
		}
		
		syncBox = (CheckBox) parent.findViewById(R.id.adjlight_synch);
		if (syncBox != null) {
			// The checkbox starts unchecked and the live view unmuted so both begin in the same
			// state; later clicks keep them paired through syncListener.
			syncBox.setVisibility(View.VISIBLE);
			syncBox.setChecked(false);
			this.liveView.setMuted(false);
			syncBox.setOnClickListener(syncListener);			
		}
	}	

	public BaseAdapter createAdapter() {
		return new LampItemAdapter();
	}
	
	public ListView getListView() {
		return listView;
	}
	
	/**
	 * Sets the live view's muted state to the checkbox state after each click, so checked means
	 * muted.
	 */
	private OnClickListener syncListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
				CheckBox checkBox = (CheckBox) v;
				liveView.setMuted(checkBox.isChecked());
		}
		
	};
	
	/**
	 * One adapter instance serves all rows, so the fields below are shared state, not per-row
	 * state.
	 */
	class LampItemAdapter extends BaseAdapter {
		/**
		 * Holds the bar value between touch start and touch stop; it stays -1 only until the first
		 * drag begins.
		 */
		private int brightness = -1;
		/**
		 * 0 points brightness changes at the cold channel pinB, 1 at the warm channel pinF; set by
		 * the cold and warm buttons and recalculated when a drag ends.
		 */
		private int warmFlag = 0; 
		private int autoSpeed = 0;
		private boolean busy = false;
		private LayoutInflater inflater;
		/**
		 * Lamp whose speed dialog is open; the dialog's OK handler reads it later, so it must stay
		 * set until that dialog closes.
		 */
		CardRecord2 selectedLamp = null;
		
		public LampItemAdapter() {
			super();
			this.inflater = LayoutInflater.from(context);
		}

		/**
		 * Shared by every row's timer icon; the tag must be an Integer serial as set in getView,
		 * or the cast throws.
		 */
		private OnClickListener timerListener = new OnClickListener() {
			@Override
			public void onClick(View view){
				int id = (Integer) view.getTag();
				CardRecord2 lamp = null;
				for (CardRecord2 item : device.subChannels) {
					if (item.getSerial() == id) {
						lamp = item;
						break;
					}
				}				
				
				if (lamp == null) {
					return;
				}

				// Only the timer icon id opens the settings page for the lamp; any other view id
				// does nothing.
				switch (view.getId()) {
				case R.id.item_icon_time: {
					liveView.openSettingsPage(context, liveView, 3, 
							6,
							0, 0, lamp);					
					break;
				}
				default:
					break;
				}	
			}			
		};

		@Override
		public int getCount() {
			// In view mode 5 with a scene state of 0 or more, only lamps whose unsigned index
			// equals that state are counted; for example indices 2, 0, 2 with state 2 give 2. A
			// negative state counts all lamps.
			if (device == null) {
				return 0;
			} else if (liveView.getViewMode() == 5
					&& liveView.getSceneModeState() >= 0) {
				int n = 0;

				for (CardRecord2 lamp : device.subChannels) {
					if (lamp.getIndexUnsigned() == liveView.getSceneModeState()) {
						n++;
					}
				}
				return n;
			} else {
				return device.subChannels.size();
			}
		}

		@Override
		public Object getItem(int position) {
			// Walks the same filter as getCount, counting only matches, so position 1 with indices
			// 2, 0, 2 and state 2 returns the third lamp. Past the last match it returns null, and
			// getView would then fail, so both methods must filter alike.
			if (device == null){
				return null;
			} else if (liveView.getViewMode() == 5
					&& liveView.getSceneModeState() >= 0 ) {
				int n = 0;

				for (CardRecord2 lamp : device.subChannels) {
					if (lamp.getIndexUnsigned() == liveView.getSceneModeState()) {
						if (n == position) {
							return lamp;
						} else {
							n++;
						}
					}
				}
				
				return null;
			} else
				return device.subChannels.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so callers cannot tell rows apart by id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ItemHolder holder;
			CardRecord2 lamp = (CardRecord2) getItem(position);
			// A new row is inflated only when there is no recycled view; otherwise the cached
			// holder is reused and only the data binding below runs.
			if (convertView == null) {
				convertView = this.inflater.inflate(R.layout.ipc_liveview_color_lamp_item4, null);
				holder = new ItemHolder();
				holder.nameText = (TextView) convertView.findViewById(R.id.item_name);
				holder.coldIcon = (ImageView) convertView.findViewById(R.id.iv_cold);
				holder.warmIcon = (ImageView) convertView.findViewById(R.id.iv_warm);
				holder.colorIcon = (ImageView) convertView.findViewById(R.id.iv_color);
				holder.marqueeIcon = (ImageView) convertView.findViewById(R.id.iv_marquee);
				holder.marqueeStopIcon = (ImageView) convertView.findViewById(R.id.iv_marquee_stop);
				holder.offIcon = (ImageView) convertView.findViewById(R.id.iv_off);
				holder.speedText = (TextView) convertView.findViewById(R.id.tv_auto_speed_value);
				holder.brightnessBar = (SeekBar) convertView.findViewById(R.id.seekbar);

				holder.timerIcon = (ImageView) convertView.findViewById(R.id.item_icon_time);
				holder.signalIcon = (ImageView) convertView.findViewById(R.id.item_icon_signal);

				// The scene on and off labels are hidden once when the row is created and never
				// shown again by this adapter.
				TextView sceneOnText = (TextView) convertView.findViewById(R.id.item_icon_scene_on);
				sceneOnText.setVisibility(View.GONE);
				
				TextView sceneOffText = (TextView) convertView.findViewById(R.id.item_icon_scene_off);
				sceneOffText.setVisibility(View.GONE);

				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			holder.nameText.setText(lamp.getLabel());

			// Results 0 to 3 pick graded signal icons; 100 and 101, which also trigger the confirm
			// dialog path, show the empty icon like 0; any other value shows full signal.
			switch (lamp.getLastResult()) {
			case 0:
				holder.signalIcon.setImageResource(R.drawable.wifi_00);
				break;
			case 1:
				holder.signalIcon.setImageResource(R.drawable.wifi_20);
				break;
			case 2:
				holder.signalIcon.setImageResource(R.drawable.wifi_40);
				break;
			case 3:
				holder.signalIcon.setImageResource(R.drawable.wifi_80);
				break;
			case 100:
			case 101:
				holder.signalIcon.setImageResource(R.drawable.wifi_00);
				break;
			default:
				holder.signalIcon.setImageResource(R.drawable.wifi_full);
				break;
			}

			// The pins are bytes, so masking gives 0..255; pinB is treated as the cold level and
			// pinF as the warm level.
			int coldValue = lamp.pinB & 0xFF;
			if (coldValue < 0) {
				coldValue = 0;
			}
			
			int warmValue = lamp.pinF & 0xFF;
			if (warmValue < 0) {
				warmValue = 0;
			}
			
			// Speed levels outside 1 to 4 are shown as level 1, so a stored 0 displays
			// speedNames[0].
			int speedLevel = lamp.getTrailerAt(0) & 0xFF;
			if (speedLevel < 1 || speedLevel > 4) {
				speedLevel = 1;
			}
			
			holder.speedText.setText(speedNames[speedLevel -1]);

			// Each clickable view carries the lamp serial, and handlers look the lamp up at click
			// time, because recycled rows may later show a different lamp.
			holder.colorIcon.setTag(lamp.getSerial());
			holder.coldIcon.setTag(lamp.getSerial());
			holder.warmIcon.setTag(lamp.getSerial());
			holder.marqueeIcon.setTag(lamp.getSerial());
			holder.marqueeStopIcon.setTag(lamp.getSerial());
			holder.offIcon.setTag(lamp.getSerial());
			holder.speedText.setTag(lamp.getSerial());

			// Lamps with sequence 0 get no warm button and show the marquee stop button instead;
			// any other sequence shows warm and hides marquee stop.
			if (lamp.getSequenceUnsigned() == 0) {
				holder.warmIcon.setVisibility(View.GONE);
				holder.marqueeStopIcon.setVisibility(View.VISIBLE);
			} else {
				holder.warmIcon.setVisibility(View.VISIBLE);
				holder.marqueeStopIcon.setVisibility(View.GONE);
			}

			holder.brightnessBar.setEnabled(true);
			holder.brightnessBar.setMax(255);
			// The bar shows cold when cold is nonzero, or when both are zero and warmFlag is 0;
			// otherwise it shows warm. For example pinB 0, pinF 128 shows 128, and pinB 0, pinF 0
			// with warmFlag 1 shows 0.
			if ((coldValue > 0) || ((warmValue <= 0) && (warmFlag == 0))) {
				holder.brightnessBar.setProgress(coldValue);
			} else {
				holder.brightnessBar.setProgress(warmValue);
			}

			holder.brightnessBar.setTag(lamp.getSerial());

			// Opens a color picker seeded with the lamp's stored red, green and blue, or for 100
			// and 101 lamps sends a short request through the confirm dialog instead.
			holder.colorIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = (Integer) v.getTag();
					CardRecord2 lamp = null;
					for (CardRecord2 item : device.subChannels) {
						if (item.getSerial() == id) {
							lamp = item;
							break;
						}
					}
					if (lamp == null) {
						return;
					}

					vibrator.vibrate(150);

					LinearLayout linLayout = new LinearLayout(context);
					linLayout.setOrientation(LinearLayout.VERTICAL);

					TextView message = new TextView(context);
					int color = 0xFF000000;
					// Packs the stored channels into opaque ARGB: pinC is red, pinE green, pinD
					// blue. The pins are bytes, so each is masked to 0..255 before shifting.
					color |= ((lamp.pinE & 0xFF) << 8) | (lamp.pinD & 0xFF) | ((lamp.pinC & 0xFF) << 16);

					ColorPickerView pickerView = new ColorPickerView(context, color, 2.0, message, id, liveView);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.FILL_PARENT);
					params.gravity = Gravity.CENTER_HORIZONTAL;

					linLayout.addView(pickerView, params);
					linLayout.addView(message, params);

					AlertDialog.Builder builder = null;
					// lamps reporting result 100/101 go through the confirm dialog
					if (lamp.getLastResult() == 100 || lamp.getLastResult() == 101) {
						// This payload is the serial plus control bytes 0, 4, 5, 0 with no 12-byte
						// frame, and the method returns before the picker dialog is built, so the
						// picker made above goes unused on this path.
						ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
						byte[] bytes = new byte[1];

						outputStream.write(ActivityMain.intToLeBytes(id), 0, 4);
						bytes[0] = (byte) 0;
						outputStream.write(bytes, 0, 1);
						bytes[0] = (byte) 4;
						outputStream.write(bytes, 0, 1);
						bytes[0] = (byte) 5;
						outputStream.write(bytes, 0, 1);
						bytes[0] = (byte) 0;
						outputStream.write(bytes, 0, 1);
						sender.showConfirmDialog(outputStream);
						
						return;
					} else {
						builder = new AlertDialog.Builder(context);
						builder.setTitle(R.string.txt_choose_color);
						builder.setView(linLayout);

						builder.setPositiveButton(context.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});

						builder.setNeutralButton(context.getString(R.string.btn_close), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});

						builder.setNegativeButton(context.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});

						// Buttons exist only once the dialog is shown, so OK and Cancel are hidden
						// after show, leaving only Close visible.
						AlertDialog dialog = builder.create();
						dialog.show();

						Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
						if (button != null) {
							button.setVisibility(View.INVISIBLE);
						}

						button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
						if (button != null) {
							button.setVisibility(View.INVISIBLE);
						}
					}
				}
			});

			// Switches the lamp to full cold: the frame's byte 0 is 0xFF and all other pins are
			// cleared in the local model before the send or confirm step.
			holder.coldIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = (Integer) v.getTag();
					CardRecord2 lamp = null;
					for (CardRecord2 item : device.subChannels) {
						if (item.getSerial() == id) {
							lamp = item;
							break;
						}
					}
					if (lamp == null) {
						return;
					}
					// Later drags on any row will drive the cold channel until warm is chosen or a
					// drag end recalculates the flag.
					warmFlag = 0;
					vibrator.vibrate(150);

					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					outputStream.write(ActivityMain.intToLeBytes(id), 0, 4);
					
					byte[] bytes = new byte[1];
					bytes[0] = 0;
					Log.i("SetViewColorLight2", "ESD_COLOR_ADJLAMP cold light");
					outputStream.write(bytes, 0, 1);
					// The second control byte is 4 for sequence 0 lamps and 5 otherwise; the cold,
					// warm and off handlers and the drag-end send all use the same header.
					if (lamp.getSequenceUnsigned() == 0){
						bytes[0] = (byte) 4;
						outputStream.write(bytes, 0, 1);
					}else{
						bytes[0] = (byte) 5;
						outputStream.write(bytes, 0, 1);
					}
					bytes[0] = (byte) 5;
					outputStream.write(bytes, 0, 1);
					bytes[0] = 0;
					outputStream.write(bytes, 0, 1);

					byte[] frame = new byte[12];
					Arrays.fill(frame, (byte) 0);
					frame[0] = (byte) 0xFF;
					// The local model changes even when the payload only goes to the confirm
					// dialog, so the row shows full cold before any send.
					lamp.pinB = (byte) 0xFF;
					lamp.pinF = 0;
					lamp.pinD = 0;
					lamp.pinC = 0;
					lamp.pinE = 0;

					outputStream.write(frame, 0, frame.length);					

					if(lamp.getLastResult()==100 || lamp.getLastResult()==101){ 
						sender.showConfirmDialog(outputStream);
					}else{
						device.sendIoCtrlRaw(154, outputStream.toByteArray(), outputStream.toByteArray().length);
						// Moving the bar from code calls onProgressChanged with fromUser false,
						// which returns early, so this only updates the display and sends nothing.
						holder.brightnessBar.setProgress(255);
					}
				}
			});

			// Same as the cold handler but targets warm: the frame's byte 4 carries 0xFF, pinF
			// becomes full and warmFlag is set to 1.
			holder.warmIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = (Integer) v.getTag();
					CardRecord2 lamp = null;
					for (CardRecord2 item : device.subChannels) {
						if (item.getSerial() == id) {
							lamp = item;
							break;
						}
					}

					if (lamp == null) {
						return;
					}
					warmFlag = 1;
					vibrator.vibrate(150);

					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					
					outputStream.write(ActivityMain.intToLeBytes(id), 0, 4);
					
					byte[] bytes = new byte[1];
					bytes[0] = 0;
					Log.i("SetViewColorLight2", "ESD_COLOR_ADJLAMP warm light");
					outputStream.write(bytes, 0, 1);
					if (lamp.getSequenceUnsigned() == 0){
						bytes[0] = (byte) 4;
						outputStream.write(bytes, 0, 1);
					}else{
						bytes[0] = (byte) 5;
						outputStream.write(bytes, 0, 1);
					}
					bytes[0] = (byte) 5;
					outputStream.write(bytes, 0, 1);
					bytes[0] = 0;
					outputStream.write(bytes, 0, 1);
					
					
					byte[] frame = new byte[12];
					Arrays.fill(frame, (byte) 0);
					frame[4] = (byte) 0xFF;
					lamp.pinF = (byte) 0xFF;
					lamp.pinB = 0;
					lamp.pinD = 0;
					lamp.pinC = 0;
					lamp.pinE = 0;

					outputStream.write(frame, 0, frame.length);					

					if(lamp.getLastResult()==100 || lamp.getLastResult()==101){ 
						sender.showConfirmDialog(outputStream);
					}else{
						device.sendIoCtrlRaw(154,
								outputStream.toByteArray(), outputStream.toByteArray().length);
						holder.brightnessBar.setProgress(255);
					}
				}
			});

			// Sends the common header with an all-zero frame; unlike cold and warm, the local pin
			// values are left unchanged.
			holder.offIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// off
					int id = (Integer) v.getTag();
					CardRecord2 lamp = null;
					for (CardRecord2 item : device.subChannels) {
						if (item.getSerial() == id) {
							lamp = item;
							break;
						}
					}


					if (lamp == null) {
						return;
					}

					vibrator.vibrate(150);

					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					byte[] bytes = new byte[1];
					bytes[0] = 0;
					
					outputStream.write(ActivityMain.intToLeBytes(id), 0, 4);
					Log.i("SetViewColorLight2", "ESD_COLOR_ADJLAMP tv_off");
					outputStream.write(bytes, 0, 1);
					if (lamp.getSequenceUnsigned() == 0){
						bytes[0] = (byte) 4;
						outputStream.write(bytes, 0, 1);
					}else{
						bytes[0] = (byte) 5;
						outputStream.write(bytes, 0, 1);
					}
					bytes[0] = (byte) 5;
					outputStream.write(bytes, 0, 1);
					bytes[0] = 0;
					outputStream.write(bytes, 0, 1);
					
					byte[] frame = new byte[12];
					Arrays.fill(frame, (byte) 0);
							
					outputStream.write(frame, 0, frame.length);					

					if(lamp.getLastResult()==100 || lamp.getLastResult()==101){ 
						sender.showConfirmDialog(outputStream);
					}else{
						device.sendIoCtrlRaw(154,
								outputStream.toByteArray(), outputStream.toByteArray().length);
						
					}

				}
			});

			// Uses command code 319 and control byte 0x11 with a zero frame; the header does not
			// depend on the lamp's sequence value.
			holder.marqueeIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = (Integer) v.getTag();
					CardRecord2 lamp = null;
					for (CardRecord2 item : device.subChannels) {
						if (item.getSerial() == id) {
							lamp = item;
							break;
						}
					}

					if (lamp == null) {
						return;
					}

					vibrator.vibrate(150);

					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					
					outputStream.write(ActivityMain.intToLeBytes(id), 0, 4);
					byte[] bytes = new byte[1];
					bytes[0] = 0;
					Log.i("SetViewColorLight2", "ESD_COLOR_ADJLAMP tv_marquee");
					outputStream.write(bytes, 0, 1);
					bytes[0] = 0;
					outputStream.write(bytes, 0, 1);
					bytes[0] = 0x11;
					outputStream.write(bytes, 0, 1);
					bytes[0] = 0;
					outputStream.write(bytes, 0, 1);

					byte[] frame = new byte[12];
					Arrays.fill(frame, (byte) 0);
					
					outputStream.write(frame, 0, frame.length);					

					if(lamp.getLastResult()==100 || lamp.getLastResult()==101){ 
						sender.showConfirmDialog(outputStream);
					}else{
						device.sendIoCtrlRaw(319, outputStream.toByteArray(),
								outputStream.toByteArray().length);
						
					}

				}
			});			

			// Same shape as the marquee start handler, with control byte 0x12 in place of 0x11.
			holder.marqueeStopIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = (Integer) v.getTag();
					CardRecord2 lamp = null;
					for (CardRecord2 item : device.subChannels) {
						if (item.getSerial() == id) {
							lamp = item;
							break;
						}
					}

					if (lamp == null) {
						return;
					}

					vibrator.vibrate(150);

					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					
					outputStream.write(ActivityMain.intToLeBytes(id), 0, 4);
					
					byte[] bytes = new byte[1];
					bytes[0] = 0;
					Log.i("SetViewLightColor3", "ESD_COLOR_ADJLAMP item_auto_stop");
					outputStream.write(bytes, 0, 1);
					bytes[0] = (byte) 0;
					outputStream.write(bytes, 0, 1);
					bytes[0] = (byte) 0x12;
					outputStream.write(bytes, 0, 1);
					bytes[0] = 0;
					outputStream.write(bytes, 0, 1);

					byte[] frame = new byte[12];
					Arrays.fill(frame, (byte) 0);
					
					outputStream.write(frame, 0, frame.length);

					if(lamp.getLastResult()==100 || lamp.getLastResult()==101){ 
						sender.showConfirmDialog(outputStream);
					}else{
						device.sendIoCtrlRaw(319, outputStream.toByteArray(),
								outputStream.toByteArray().length);
					}

				}
			});

			holder.speedText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// speed
					int id = (Integer) v.getTag();
					selectedLamp = null;
					for (CardRecord2 item : device.subChannels) {
						if (item.getSerial() == id) {
							selectedLamp = item;
							break;
						}
					}

					if (selectedLamp == null) {
						return;
					}

					vibrator.vibrate(150);

					// The current level is read the same way as in getView, so an out-of-range
					// stored value preselects level 1.
					autoSpeed = selectedLamp.getTrailerAt(0) & 0xFF;
					if (autoSpeed < 1 || autoSpeed > 4) {
						autoSpeed = 1;
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(liveView);
					builder.setTitle(context.getText(R.string.txt_select_auto_color_speed));
					// The checked item is level - 1, and a tap only records which + 1 in
					// autoSpeed; nothing is sent until the OK button.
					builder.setSingleChoiceItems(speedNames, autoSpeed - 1, new AlertDialog.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							autoSpeed = which + 1;
						}

					});

					// OK sits on the dialog's negative button and Cancel on the positive one; only
					// the OK handler stores and sends the level.
					builder.setNegativeButton(context.getText(R.string.btn_ok), new AlertDialog.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Stores the level in trailer byte 0 and updates the label, then sends
							// command 319 with control byte 0x13 and the level in frame byte 0;
							// picking the third name gives which 2, level 3, frame[0] 3. This path
							// goes out directly, with no confirm dialog.
							selectedLamp.setTrailerAt(0, (byte) autoSpeed);
							holder.speedText.setText(speedNames[autoSpeed - 1]);
							
							ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
							
							outputStream.write(ActivityMain.intToLeBytes(selectedLamp.getSerial()), 0, 4);
							
							byte[] bytes = new byte[1];
							bytes[0] = 0;
							Log.i("ActivityListView_v3", "ESD_COLOR_ADJLAMP item_auto_speed");
							outputStream.write(bytes, 0, 1);
							bytes[0] = (byte) 0;
							outputStream.write(bytes, 0, 1);
							bytes[0] = (byte) 0x13;
							outputStream.write(bytes, 0, 1);
							bytes[0] = 0;
							outputStream.write(bytes, 0, 1);

							byte[] frame = new byte[12];
							Arrays.fill(frame, (byte) 0);
							frame[0] = (byte) autoSpeed;

							outputStream.write(frame, 0, frame.length);							
							
							device.sendIoCtrlRaw(319, outputStream.toByteArray(),
									outputStream.toByteArray().length);
						}
					});

					builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

					builder.create().show();
				}
			});

			// Captures this row's lamp for the scene branch of the drag-end handler, which updates
			// rowLamp rather than the lamp found by tag.
			final CardRecord2 rowLamp = lamp;
			holder.brightnessBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (!fromUser) {
						return;
					}

					int id = (Integer) seekBar.getTag();
					CardRecord2 lamp = null;
					for (CardRecord2 item : device.subChannels) {
						if (item.getSerial() == id) {
							lamp = item;
							break;
						}
					}

					if (lamp == null) {
						return;
					}

					// Only records the value; nothing is sent until the touch ends, so dragging
					// produces one command instead of one per step. The field is taken from the
					// bar when the touch starts, so a release with no user move resends that level.
					brightness = progress;
				}

				// Seeds brightness with the current bar value and turns off the pager's scan
				// scroll while the finger drags the bar.
				public void onStartTrackingTouch(SeekBar seekBar) {
					brightness = seekBar.getProgress();
					if (liveView.isSceneActive()) {
						vibrator.vibrate(150);
					}
					liveView.getLiveViewPager().setScanScroll(false);
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
					int id = (Integer) seekBar.getTag();
					CardRecord2 lamp = null;
					for (CardRecord2 item : device.subChannels) {
						if (item.getSerial() == id) {
							lamp = item;
							break;
						}
					}

					// Scan scroll is restored before the null check, so it comes back on even when
					// the lamp is no longer in the list.
					liveView.getLiveViewPager().setScanScroll(true);

					if (lamp == null) {
						return;
					}

					// A nonzero warm value selects warm, otherwise a nonzero cold value selects
					// cold; with both zero the earlier flag is kept.
					if (lamp.pinF != 0) {
						warmFlag = 1;
					} else if (lamp.pinB != 0) {
						warmFlag = 0;
					}

					// Outside a scene, sends command 154 with the common header. Sequence 0 always
					// writes cold to frame byte 0; sequence 2 writes byte 4 for warm or byte 0 for
					// cold; any other sequence sends a zero frame and leaves the pins unchanged.
					if (!liveView.isSceneActive()) {
						ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
						outputStream.write(ActivityMain.intToLeBytes(lamp.getSerial()), 0, 4);
						
						byte[] bytes = new byte[1];
						bytes[0] = 0;
						Log.i("SetViewLightColor", "SeekBar onStopTrackingTouch " + brightness);
						outputStream.write(bytes, 0, 1);
						if (lamp.getSequenceUnsigned() == 0){
							bytes[0] = (byte) 4;
							outputStream.write(bytes, 0, 1);
						}else{
							bytes[0] = (byte) 5;
							outputStream.write(bytes, 0, 1);
						}						
						bytes[0] = (byte) 5;
						outputStream.write(bytes, 0, 1);
						bytes[0] = 0;
						outputStream.write(bytes, 0, 1);
						byte[] frame = new byte[12];
						Arrays.fill(frame, (byte) 0);
						if (lamp.getSequenceUnsigned() == 0){
							// The level goes in as a signed byte, so 180 is stored as -76; the
							// masking on read in getView turns it back into 180.
							frame[0] = (byte) (brightness & 0xFF);
							lamp.pinB = frame[0];
						}else if (lamp.getSequenceUnsigned() == 2){
							if (warmFlag != 0) {
								frame[4] = (byte) (brightness & 0xFF);
								lamp.pinF = frame[4];
							} else {
								frame[0] = (byte) (brightness & 0xFF);
								lamp.pinB = frame[0];
							}
						}
						outputStream.write(frame, 0, frame.length);
						device.sendIoCtrlRaw(154, outputStream.toByteArray(),
								outputStream.toByteArray().length);
					} else {
						// Narrowing to byte first makes values above 127 negative, so 200 becomes
						// -56 before widening to short.
						rowLamp.setStatusFromShort((short) (byte) brightness);
						
						byte[] data = new byte[3];

						data[0] = (byte) (brightness & 0xFF);
						
						data[2] = data[1] = 0;

						// In a scene, sendFrame sends type 0 for cold or type 6 for warm, with
						// count -1 and the level in the first data byte; sequence 0 lamps always
						// use cold.
						if (lamp.getSequenceUnsigned() == 0) {
							rowLamp.pinB = data[0];
							sendFrame((byte) 0, (byte) 0, (byte) 0, (byte) 0, -1, data);
						} else {
							if (warmFlag == 0) {
								rowLamp.pinB = data[0];
								sendFrame((byte) 0, (byte) 0, (byte) 0, (byte) 0, -1, data);
							} else {
								rowLamp.pinF = data[0];
								sendFrame((byte) 6, (byte) 0, (byte) 0, (byte) 0, -1, data);
							}
						}
					}
				}
			});
			
			// The timer icon is bound on every call so a recycled row always opens the settings
			// page for its current lamp.
			holder.timerIcon.setImageResource(R.drawable.timer);
			holder.timerIcon.setTag(lamp.getSerial());
			holder.timerIcon.setOnClickListener(timerListener);

			return convertView;
		}
	}
}
