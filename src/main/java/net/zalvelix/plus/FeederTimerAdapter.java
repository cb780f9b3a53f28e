/*
 * Backs a four-row list of feeder timers, each with an on/off flag, an hour and minute, and a
 * quantity. The constructor finds the record in the static ActivityLiveView_v3.currentDevice2
 * whose serial matches id_host and copies its four slots into the public arrays. Rows are drawn
 * from those arrays, and the checkbox, time dialog and quantity dialog edit them and mark the slot
 * in changed. The selectedPos and timePicker fields link each click to its dialog's OK handler.
 * The set methods write single values back into the device record, and nothing in this class calls
 * them.
 */
package net.zalvelix.plus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import picker.TimePickerView;
import protocol.CardRecord2;

public class FeederTimerAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Loaded on the first getView and passed to the time picker, so createTimePicker relies on a
	 * row having been drawn first.
	 */
	private String[] dateTimeNames;
	private int pickerMode;
	public Context context;
	/**
	 * Replaced by each createTimePicker or createQuantityPicker call; the dialog OK handlers read
	 * whichever picker was built last.
	 */
	private TimePickerView timePicker;
	/**
	 * Set from the clicked view's tag and read later in the dialog OK handler; because it is one
	 * field, the dialog edits whichever row was clicked last.
	 */
	private int selectedPos;
	private int deviceId;
	CardRecord2 device;

	private String pendingText;

	/**
	 * Per-slot state indexed 0 to 3; a changed entry becomes true only when an edit differs from
	 * the held value, and nothing here resets it.
	 */
	public boolean[] changed = new boolean[4];
	public int[] hours = new int[4];
	public int[] minutes = new int[4];
	public int[] enabled = new int[4];
	public int[] quantities = new int[4];

	public FeederTimerAdapter(Context context, int mode, int id_host) {
		this.inflater = null;
		this.dateTimeNames = null;

		this.pendingText = "";

		this.context = context;
		this.inflater = LayoutInflater.from(context);

		this.pickerMode = mode;
		this.deviceId = id_host;

		this.device = null;

		for (int i = 0; i < 4; i++) {
			this.changed[i] = false;
			this.enabled[i] = 0;
			this.hours[i] = 0;
			this.minutes[i] = 0;
			this.quantities[i] = 0;
		}

		// If the shared device is absent or no playback channel has this serial, device stays null
		// and every slot keeps its zero defaults; the getters then return 0 and the setters do
		// nothing.
		if (ActivityLiveView_v3.currentDevice2 != null) {
			for (CardRecord2 device : ActivityLiveView_v3.currentDevice2.playbackChannels) {
				if (device.getSerial() == deviceId) {
					this.device = device;
					break;
				}
			}
		}

		if (this.device != null) {
			for (int i = 0; i < 4; i++) {
				enabled[i] = getEnabled(i);
				hours[i] = getHours(i);
				minutes[i] = getMinutes(i);
				quantities[i] = getQuantity(i);
			}
		}

	}

	/**
	 * Reads a two-digit hour at positions 0-1 and minutes at 3-4, so "07:30" gives {7, 30}; the
	 * text must be at least five characters long. Returns false on null or non-numeric digits,
	 * leaving entries not yet parsed as they were.
	 */
	private boolean parseTimeString(String textTime, int[] time) {
		if (textTime == null)
			return false;

		String h_str = textTime.substring(0, 2);
		String m_str = textTime.substring(3, 5);
		boolean ret = false;
		try {
			time[0] = Integer.parseInt(h_str);
			time[1] = Integer.parseInt(m_str);
			ret = true;
		} catch (NumberFormatException e) {
		}

		return ret;
	}

	public int getEnabled(int index) {
		if (device == null)
			return 0;

		int k = 0;

		int flags = device.getFlags();

		// Each slot maps to one flag bit: slot 0 to 0x04, 1 to 0x08, 2 to 0x20 and 3 to 0x40, and
		// any other index gives 0. With flags 0x24, only slots 0 and 2 read as enabled.
		if (index == 0) {
			k = (flags & 0x04) == 0 ? 0 : 1;
		} else if (index == 1) {
			k = (flags & 0x08) == 0 ? 0 : 1;
		} else if (index == 2) {
			k = (flags & 0x20) == 0 ? 0 : 1;
		} else if (index == 3) {
			k = (flags & 0x40) == 0 ? 0 : 1;
		}

		return k;
	}

	public int getHours(int index) {
		if (device == null)
			return 0;

		// Keeps only the low eight bits, so a byte of 0xFF reads as 255 rather than -1; minutes
		// and quantity are read the same way.
		return device.getKeyA(index) & 0xFF;
	}

	public int getMinutes(int index) {
		if (device == null)
			return 0;

		return device.getKeyB(index) & 0xFF;
	}

	public int getQuantity(int index) {
		if (device == null)
			return 0;

		byte val = device.getNibble(index);

		return val & 0xFF;
	}

	@Override
	public int getCount() {
		return 4;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		FeederTimerHolder holder;

		if (convertView == null) {
			holder = new FeederTimerHolder();

			convertView = this.inflater
					.inflate(R.layout.feeder_timer_item, null);

			holder.nameView = (TextView) convertView.findViewById(R.id.item_name);
			holder.enableBox = (CheckBox) convertView.findViewById(R.id.item_enable);
			holder.timeView = (TextView) convertView.findViewById(R.id.tv_timectrl);
			holder.quantityView = (TextView) convertView.findViewById(R.id.item_quantity);
			
			// The holder is stored on the view so recycled rows skip the findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (FeederTimerHolder) convertView.getTag();
		}

		if (this.dateTimeNames == null) {
			this.dateTimeNames = this.context.getResources()
					.getStringArray(R.array.DATE_TIME_STR);
		}

		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(context.getString(R.string.fsk_feed_timer))
				.append(Integer.toString(position + 1));

		holder.nameView.setText(strBuilder.toString());
		
		// Tags are reset on every bind because a recycled view may have shown another row, and the
		// click handlers take the row index from them.
		holder.enableBox.setTag(Integer.valueOf(position));
		holder.timeView.setTag(Integer.valueOf(position));
		holder.quantityView.setTag(Integer.valueOf(position));
		holder.position = position;

		if (enabled[position] == 1) {
			holder.enableBox.setChecked(true);
		} else {
			holder.enableBox.setChecked(false);
		}

		// Hour and minute are joined without padding, so 7 and 5 show as 7:5.
		strBuilder.setLength(0);
		strBuilder.append(Integer.toString(this.hours[position])).append(":")
				.append(Integer.toString(this.minutes[position]));
		holder.timeView.setText(strBuilder.toString());
		
		strBuilder.setLength(0);
		// Shown one higher than stored: a stored 0 displays as 1.
		strBuilder.append(Integer.toString(this.quantities[position]+1));
		holder.quantityView.setText(strBuilder.toString());
		
		// New listeners are attached on each bind and replace the ones left on a recycled view.
		holder.timeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedPos = ((Integer) v.getTag()).intValue();
				Log.i("FeederTimerAdapter", "item_time clicked pos " + selectedPos);
				// Without a device record the time dialog is not opened.
				if (device == null)
					return;

				View view_time = createTimePicker(selectedPos);
				String title = context.getResources().getString(
						R.string.yc_scene_time_select);
				String txt_ok = context.getResources().getString(
						R.string.btn_ok);
				String txt_cancle = context.getResources().getString(
						R.string.btn_cancel);

				// The OK label sits on the negative button and Cancel on the positive one; only OK
				// has a handler, so Cancel just closes the dialog.
				new AlertDialog.Builder(context)
						.setTitle(title)
						.setView(view_time)
						.setNegativeButton(txt_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										int[] time = new int[2];

										String time_str = timePicker
												.getTime();
										// The return value is ignored; hour and minute are each
										// marked changed only if they differ, and
										// notifyDataSetChanged redraws the row with the new time.
										parseTimeString(time_str, time);
										if (hours[selectedPos] != time[0]) {
											hours[selectedPos] = time[0];
											changed[selectedPos] = true;
										}

										if (minutes[selectedPos] != time[1]) {
											minutes[selectedPos] = time[1];
											changed[selectedPos] = true;
										}
										
										
										notifyDataSetChanged();
									}
								}).setPositiveButton(txt_cancle, null).show();
			}
		});
		
		holder.quantityView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedPos = ((Integer) v.getTag()).intValue();
				Log.i("FeederTimerAdapter", "item_quantity clicked pos " + selectedPos);

				View view_quantity = createQuantityPicker(quantities[selectedPos]);
				String title = context.getResources().getString(
						R.string.fsk_food_quantity);
				String txt_ok = context.getResources().getString(
						R.string.btn_ok);
				String txt_cancle = context.getResources().getString(
						R.string.btn_cancel);

				new AlertDialog.Builder(context)
						.setTitle(title)
						.setView(view_quantity)
						.setNegativeButton(txt_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										// The picker's value is stored as it is, without the +1
										// used for display.
										int quantity = timePicker.getValue();
										if ( quantity != quantities[selectedPos]) {
											quantities[selectedPos] = quantity;
											changed[selectedPos] = true;
										}
										
										
										notifyDataSetChanged();
									}
								}).setPositiveButton(txt_cancle, null).show();
			}
		});
		
		// A click listener fires only on user taps, not on setChecked during binding; the box
		// already shows the new state, so no redraw is requested.
		holder.enableBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				selectedPos = ((Integer) v.getTag()).intValue();
				
				int enable = 0;
		        if (((CheckBox) v).isChecked()) {
		        	enable = 1;
		        }
		        
		        if (enabled[selectedPos] != enable)  {
		        	enabled[selectedPos] = enable;
		        	changed[selectedPos] = true;
		        }
			}

		});
		
		return convertView;
	}

	public void setEnabled(int index, int enabled) {
		if (device == null)
			return;

		int flags = device.getFlags();

		if (index == 0) {
			// The clear masks keep only the low eight bits, which setFlags receives as a byte; for
			// flags 0x0C, disabling slot 1 gives 0x0C & 0xF7 = 0x04.
			flags = enabled == 1 ? flags | 0x04 : flags & 0xFB;
		} else if (index == 1) {
			flags = enabled == 1 ? flags | 0x08 : flags & 0xF7;
		} else if (index == 2) {
			flags = enabled == 1 ? flags | 0x20 : flags & 0xDF;
		} else if (index == 3) {
			flags = enabled == 1 ? flags | 0x40 : flags & 0xBF;
		}

		
		device.setFlags((byte) flags);
		
	}

	public void setHours(int index, byte hours) {
		if (device == null)
			return;
		
		device.setKeyA(index, hours);
	}

	public void setMinutes(int index, byte minutes) {
		if (device == null)
			return;
		
		device.setKeyB(index, minutes);
	}

	public void setQuantity(int index, int quantity) {
		if (device == null)
			return;

		// The cast keeps the low eight bits, so for example 300 is stored as 44.
		byte val = (byte) quantity;

		device.setNibble(index, val);
	}

	public final class FeederTimerHolder {
		public int position;
		public TextView nameView;
		public CheckBox enableBox;
		public TextView timeView;
		public TextView quantityView;
	}

	/**
	 * n is the stored quantity, passed to the picker with the unit text and the arguments 1 and
	 * 16; pickerMode from the constructor goes into screenheight.
	 */
	public View createQuantityPicker(int n) {
		LayoutInflater inflator = LayoutInflater.from(context);
		View timePickerLView = inflator.inflate(R.layout.timepicker, null);
		timePicker = new TimePickerView(timePickerLView);
		timePicker.screenheight = this.pickerMode;

		String unit = context.getResources().getString(
				R.string.fsk_food_quantity_unit);
		timePicker.initNumberPicker(n, unit, 1, 16);
		return timePickerLView;
	}
	
	/**
	 * Here n is a row index, not a value: the picker starts at that slot's hour and minute on a
	 * fixed date and uses dateTimeNames as loaded by getView.
	 */
	public View createTimePicker(int n) {
		LayoutInflater inflator = LayoutInflater.from(context);
		View timePickerLView = inflator.inflate(R.layout.timepicker, null);
		timePicker = new TimePickerView(timePickerLView,
				3, dateTimeNames);
		timePicker.screenheight = this.pickerMode;
		timePicker.setTime(2016, 1, 1, hours[n],
				minutes[n]);
		return timePickerLView;
	}
}
