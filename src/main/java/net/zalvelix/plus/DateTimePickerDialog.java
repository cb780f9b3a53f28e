/*
 * Shows an alert dialog holding a date picker and a time picker that start ten minutes after the
 * given date, and keeps the title showing the picked date and time. The constructor seeds five int
 * fields from that shifted time. The two change callbacks update those fields and rebuild the
 * title through updateDateTime. The positive button reads the pickers themselves and hands the
 * values to the OnDateTimeSetListener. Picker values go into the saved-state bundle and are read
 * back when the dialog is recreated.
 */
package net.zalvelix.plus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener, DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {

  private final DatePicker datePicker;
  private final TimePicker timePicker;
  private final OnDateTimeSetListener listener;
  /**
   * Scratch calendar used only to format the title; its seconds and milliseconds stay as they were
   * at creation, and the short time style hides them.
   */
  private final Calendar calendar;
  private final DateFormat dateFormat;

  /**
   * Picked date and time as last reported by the pickers; month is zero-based as in Calendar, so
   * January is 0.
   */
  private int year;
  private int month;
  private int day;
  private int hourOfDay;
  private int minute;

  public interface OnDateTimeSetListener {
    void onDateTimeSet(DatePicker datePicker, TimePicker timePicker, int year, int month, int day, int hourOfDay, int minute);
  }

  public DateTimePickerDialog(Context context, OnDateTimeSetListener callBack, Date date, boolean is24HourView) {
    super(context);    
    this.listener = callBack;
    GregorianCalendar gc = new GregorianCalendar();
    gc.setTime(date);

    // add 10 minutes
    gc.add(Calendar.MINUTE, 10);

    // Fields are read after the shift, so a start of 23:55 becomes 00:05, with the day, and if
    // needed the month and year, rolled forward.
    this.year = gc.get(Calendar.YEAR);
    this.month = gc.get(Calendar.MONTH);
    this.day = gc.get(Calendar.DAY_OF_MONTH);
    this.hourOfDay = gc.get(Calendar.HOUR_OF_DAY);
    this.minute = gc.get(Calendar.MINUTE);    
    this.dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
    this.calendar = Calendar.getInstance();
    // The title is set before the view exists; updateDateTime touches only the calendar and the
    // title, not the pickers.
    updateDateTime(this.year, this.month, this.day, this.hourOfDay, this.minute);
    setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
    // With a null listener the negative button just dismisses the dialog without telling the
    // caller.
    setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.datetimepicker, null);
    setView(view);
    datePicker = (DatePicker) view.findViewById(R.id.date_picker);
    // init sets the date and registers this dialog for onDateChanged in one call.
    datePicker.init(this.year, this.month, this.day, this);
    timePicker = (TimePicker) view.findViewById(R.id.time_picker);
    timePicker.setIs24HourView(is24HourView);
    timePicker.setCurrentHour(this.hourOfDay);
    timePicker.setCurrentMinute(this.minute);
    timePicker.setOnTimeChangedListener(this);
  }

  private void updateDateTime(int year, int month, int day, int hourOfDay, int minute) {
    calendar.set(Calendar.YEAR, year);
    calendar.set(Calendar.MONTH, month);
    calendar.set(Calendar.DAY_OF_MONTH, day);
    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
    calendar.set(Calendar.MINUTE, minute);
    setTitle(dateFormat.format(calendar.getTime()));
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Only the positive button registers this listener, so which is not checked.
    if (listener != null) {
      // Focus is cleared first so a value still being typed into a picker field is committed
      // before the getters run; the values come from the pickers, not from the cached fields.
      datePicker.clearFocus();
      listener.onDateTimeSet(datePicker, timePicker, datePicker.getYear(),
          datePicker.getMonth(), datePicker.getDayOfMonth(),
          timePicker.getCurrentHour(), timePicker.getCurrentMinute());
    }
  }

  @Override
  public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    this.year = year;
    this.month = monthOfYear;
    this.day = dayOfMonth;
    updateDateTime(this.year, this.month, this.day, this.hourOfDay, this.minute);
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Keys match those written by onSaveInstanceState; the title is rebuilt from the restored
    // values.
    int newYear = savedInstanceState.getInt("year");
    int newMonth = savedInstanceState.getInt("month");
    int newDay = savedInstanceState.getInt("day");
    int newHourOfDay = savedInstanceState.getInt("hourOfDay");
    int newMinute = savedInstanceState.getInt("minute");
    datePicker.init(newYear, newMonth, newDay, this);
    timePicker.setCurrentHour(newHourOfDay);
    timePicker.setCurrentMinute(newMinute);
    updateDateTime(newYear, newMonth, newDay, newHourOfDay, newMinute);
  }

  @Override
  public Bundle onSaveInstanceState() {
    Bundle state = super.onSaveInstanceState();
    state.putInt("year", datePicker.getYear());
    state.putInt("month", datePicker.getMonth());
    state.putInt("day", datePicker.getDayOfMonth());
    state.putInt("hourOfDay", timePicker.getCurrentHour());
    state.putInt("minute", timePicker.getCurrentMinute());
    return state;
  }

  @Override
  public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
    this.hourOfDay = hourOfDay;
    this.minute = minute;
    updateDateTime(this.year, this.month, this.day, this.hourOfDay, this.minute);
  }

}
