package picker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

/**
 * The time or number picker shown inside a dialog's view. It places Android NumberPickers in the
 * view the caller hands in (the caller's layout holds none).
 * Mode 3 picks hour and minute and getTime() gives "HH:mm"; any other mode picks date and time and
 * getTime() gives "yyyy-MM-dd HH:mm". setTime takes the month 0-based (as Calendar.MONTH) and a
 * negative field for "not given", which starts at the current time; getMonth() is 1-based.
 * initNumberPicker/initListPicker make a single wheel whose getValue() is the selected index.
 */
public class TimePickerView {
	public static final int START_YEAR = 1970, END_YEAR = 2100;

	/** Screen height from TimePickerBuilder.getHeight(); the wheels take a share of it. */
	public int screenheight;

	private final View view;
	private final int mode;
	private final String[] labels;
	private NumberPicker yearPicker, monthPicker, dayPicker, hourPicker, minutePicker, valuePicker;

	public TimePickerView(View view) {
		this(view, 0, null);
	}

	public TimePickerView(View view, int mode, String[] labels) {
		this.view = view;
		this.mode = mode;
		this.labels = labels;
	}

	public void setTime(int year, int month, int day, int hour, int minute) {
		Calendar now = Calendar.getInstance();
		LinearLayout row = newRow();
		if (mode != 3) {
			yearPicker = addPicker(row, START_YEAR, END_YEAR, year < 0 ? now.get(Calendar.YEAR) : year, label(0));
			monthPicker = addPicker(row, 1, 12, (month < 0 ? now.get(Calendar.MONTH) : month) + 1, label(1));
			dayPicker = addPicker(row, 1, 31, day < 0 ? now.get(Calendar.DAY_OF_MONTH) : day, label(2));
		}
		hourPicker = addPicker(row, 0, 23, hour < 0 ? now.get(Calendar.HOUR_OF_DAY) : hour, label(3));
		minutePicker = addPicker(row, 0, 59, minute < 0 ? now.get(Calendar.MINUTE) : minute, label(4));
	}

	public String getTime() {
		String time = String.format(Locale.US, "%02d:%02d", getHour(), getMinute());
		if (mode == 3) {
			return time;
		}
		return String.format(Locale.US, "%04d-%02d-%02d ", getYear(), getMonth(), getDay()) + time;
	}

	public int getYear() {
		return yearPicker == null ? 0 : yearPicker.getValue();
	}

	public int getMonth() {
		return monthPicker == null ? 0 : monthPicker.getValue();
	}

	public int getDay() {
		return dayPicker == null ? 0 : dayPicker.getValue();
	}

	public int getHour() {
		return hourPicker == null ? 0 : hourPicker.getValue();
	}

	public int getMinute() {
		return minutePicker == null ? 0 : minutePicker.getValue();
	}

	/** One wheel showing min..max, opened at index current (the value min + current). */
	public void initNumberPicker(int current, String label, int min, int max) {
		valuePicker = addPicker(newRow(), 0, Math.max(0, max - min), current, label);
		String[] shown = new String[max - min + 1];
		for (int i = 0; i < shown.length; i++) {
			shown[i] = Integer.toString(min + i);
		}
		valuePicker.setDisplayedValues(shown);
	}

	/** One wheel showing the first count of values, opened at index current. */
	public void initListPicker(int current, String label, String[] values, int count) {
		String[] shown = new String[Math.min(count, values.length)];
		System.arraycopy(values, 0, shown, 0, shown.length);
		valuePicker = addPicker(newRow(), 0, Math.max(0, shown.length - 1), current, label);
		valuePicker.setDisplayedValues(shown);
	}

	/** The selected index of the number or list wheel. */
	public int getValue() {
		return valuePicker == null ? 0 : valuePicker.getValue();
	}

	private String label(int i) {
		return labels != null && i < labels.length ? labels[i] : null;
	}

	private LinearLayout newRow() {
		LinearLayout row = new LinearLayout(view.getContext());
		row.setOrientation(LinearLayout.HORIZONTAL);
		if (view instanceof ViewGroup) {
			((ViewGroup) view).addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					screenheight > 0 ? screenheight / 4 : ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		return row;
	}

	private NumberPicker addPicker(LinearLayout row, int min, int max, int value, String label) {
		NumberPicker picker = new NumberPicker(view.getContext());
		picker.setMinValue(min);
		picker.setMaxValue(max);
		picker.setValue(Math.max(min, Math.min(max, value)));
		row.addView(picker);
		if (label != null) {
			TextView text = new TextView(view.getContext());
			text.setText(label);
			row.addView(text);
		}
		return picker;
	}
}
