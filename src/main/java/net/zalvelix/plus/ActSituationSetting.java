/*
 * Edits one stored situation for a device connection: a name, a schedule, and target states for
 * switch rows, zone rows, four curtains and several appliances, and writes it back. onCreate binds
 * the form, registers for replies and requests the section's switches, zones and curtain labels
 * plus the stored situation. Replies come through onDataReceived into responseHandler, which fills
 * the list data or feeds each '##'-separated sub-command of the situation to applyCommand. A
 * RefreshTask repeats those requests every two seconds until the switch list and the name field
 * are filled. On Save, saveSituation turns the form back into the same comma-separated
 * sub-commands, checks them and sends them behind a binary header; switchValues and zoneValues
 * hold the row states that both the load and the save paths read.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements DataCallback so the connection can hand replies to onDataReceived; the listener is
 * registered in onCreate only when a connection exists and is removed in onDestroy.
 */
public class ActSituationSetting extends Activity implements DataCallback {
    /**
     * Scratch reference to a list view's layout params, reused by the zone and section-switch
     * reply handlers to fix each list's height to the sum of its rows.
     */
    public ViewGroup.LayoutParams listLayoutParams = null;
    /**
     * Reset to the current time each time the date-time picker opens, and used as the picker's
     * starting value.
     */
    public Date selectedDate;
    /**
     * Written whenever a dimmable switch row is bound: its seek-bar container's measured height
     * plus 8.
     */
    public static int seekBarViewHeith;
    
    protected EditText situationNameEdit;
    
    protected RadioGroup scheduleTypeGroup;
    /**
     * Bound to R.id.schd_onetime; checking it shows scheduleOnetimeView, and it is saved as
     * schedule type 1.
     */
    protected RadioButton schdRepeatRadio;
    protected RadioButton scheduleRepeatButton;
    protected RadioButton scheduleOffButton;
    protected LinearLayout scheduleOnetimeView;
    protected LinearLayout scheduleRepeatView;

    /**
     * Day checkboxes 0 to 6 map to bits 0 to 6 of the repeat-day mask, both when applyCommand
     * loads it and when saveSituation builds it.
     */
    protected CheckBox repeatDay0Check;
    protected CheckBox repeatDay1Check;
    protected CheckBox repeatDay2Check;
    protected CheckBox repeatDay3Check;
    protected CheckBox repeatDay4Check;
    protected CheckBox repeatDay5Check;
    protected CheckBox repeatDay6Check;
    
    /**
     * Holds the one-time schedule as yyyy-MM-dd HH:mm, copied verbatim into the "sc,1"
     * sub-command.
     */
    private TextView dateTimeText;
    /**
     * Holds the repeat time as HH:mm, copied verbatim into the "sc,2" sub-command.
     */
    private TextView timeText;
    Button showDateTimeButton;
    Button showTimeButton;

	/**
	 * Each of the four curtain blocks has a label filled from the section-curtains reply, an
	 * on/off/ignore group and a seconds spinner whose position is half the saved seconds value.
	 */
	protected TextView curtain0Label;
    protected RadioGroup curtain0PowerGroup;
    protected RadioButton curtain0OnButton;
    protected RadioButton curtain0OffButton;
    protected RadioButton curtain0IgnoreButton;
    protected LinearLayout curtain0FuncView;
    protected Spinner  curtain0SecSpinner;
    
	protected TextView curtain1Label;
    protected RadioGroup curtain1PowerGroup;
    protected RadioButton curtain1OnButton;
    protected RadioButton curtain1OffButton;
    protected RadioButton curtain1IgnoreButton;
    protected Spinner  curtain1SecSpinner;   
    protected LinearLayout curtain1FuncView;

	protected TextView curtain2Label;
    protected RadioGroup curtain2PowerGroup;
    protected RadioButton curtain2OnButton;
    protected RadioButton curtain2OffButton;
    protected RadioButton curtain2IgnoreButton;
    protected Spinner  curtain2SecSpinner; 
    protected LinearLayout curtain2FuncView;

	protected TextView curtain3Label;
    protected RadioGroup curtain3PowerGroup;
    protected RadioButton curtain3OnButton;
    protected RadioButton curtain3OffButton;
    protected RadioButton curtain3IgnoreButton;
    protected Spinner  curtain3SecSpinner;
    protected LinearLayout curtain3FuncView;

	/**
	 * The AC block saves wait seconds, a function index and a temperature index; the TV, st, dv
	 * and pr blocks follow the same on/off/ignore pattern with fewer settings.
	 */
	protected LinearLayout acFuncView;
    protected RadioGroup acPowerGroup;
    protected RadioButton acOnButton;
    protected RadioButton acOffButton;
    protected RadioButton acIgnoreButton;
    protected EditText acSecEdit;
    protected Spinner  acFuncSpinner;
    protected Spinner  acTempSpinner;
    protected CheckBox acFuncCheck;

	protected LinearLayout tvFuncView;
    protected RadioGroup tvPowerGroup;
    protected RadioButton tvOnButton;
    protected RadioButton tvOffButton;
    protected RadioButton tvIgnoreButton;
    protected EditText tvSecEdit;
    protected EditText tvChannelEdit;
    protected CheckBox tvFuncCheck;

	protected LinearLayout stFuncView;
    protected RadioGroup stPowerGroup;
    protected RadioButton stOnButton;
    protected RadioButton stOffButton;
    protected RadioButton stIgnoreButton;
    protected EditText stSecEdit;
    protected EditText stChannelEdit;
    protected CheckBox stFuncCheck;

	protected LinearLayout dvFuncView;
    protected RadioGroup dvPowerGroup;
    protected RadioButton dvOnButton;
    protected RadioButton dvOffButton;
    protected RadioButton dvIgnoreButton;
    protected EditText dvSecEdit;
    protected CheckBox dvFuncCheck;

    /**
     * The sp block has only a power group and no settings view, so it saves a single state field.
     */
    protected RadioGroup spPowerGroup;
    protected RadioButton spOnButton;
    protected RadioButton spOffButton;
    protected RadioButton spIgnoreButton;
    
	protected LinearLayout prFuncView;
   
    protected RadioGroup prPowerGroup;
    protected RadioButton prOnButton;
    protected RadioButton prOffButton;
    protected RadioButton prIgnoreButton;
    protected EditText prSecEdit;
    protected Spinner  prFuncSpinner;
    protected CheckBox prFuncCheck;
    
    
    private ListView switchListView;
	private SwitchAdapter switchAdapter;

    private ListView zoneListView;
	private ZoneAdapter zoneAdapter;
    
    int pendingCount = 0;
    /**
     * Raw '##'-separated switch records from the section-switches reply, in display order; while
     * it is empty RefreshTask keeps re-sending the section request.
     */
    private ArrayList<String> switchList = new ArrayList<String>();    
	/**
	 * Receives a switch's previous value each time that row's power group changes.
	 */
	private String[] defaultSwitchValues = {"1","1","1","1","1","1","1","1"};  
	/**
	 * State per switch row, indexed by list position: "1" on, "0" off, "2" ignore, or a dimmer
	 * level 3 to 7 from the seek bar. All eight start as ignore, and saveSituation always writes
	 * all eight.
	 */
	private String[] switchValues = {"2","2","2","2","2","2","2","2"};

	/**
	 * Both come from the launching Intent and are -1 when the extra is missing; requests go out
	 * only for a section id of 0 or more and a serial above 0.
	 */
	int sectionId = 0;
	int situSerial = 0;
    /**
     * Index into ActivityMain.devices; with -1 no connection is looked up.
     */
    private int curIndex = -1;
    private DeviceSession connection = null;
    
    /**
     * Raw '##'-separated zone records from the zone-switches reply, one per zone row.
     */
    private ArrayList<String> zoneCommands = new ArrayList<String>(); 
    /**
     * "zoneId,state" strings with state 1, 0 or 2, looked up by numeric zone id rather than by row
     * position, so their order need not match zoneCommands.
     */
    private ArrayList<String> zoneValues = new ArrayList<String>(); 
    
    /**
     * Daemon timer running RefreshTask; cancelled by the task itself once nothing is pending, and
     * again in onDestroy.
     */
    private Timer refreshTimer;
    
    /**
     * Stores the picked repeat time, shows it as HH:mm and then asks the gateway for its clock so
     * a wrong device time can be caught while a schedule is being set.
     */
    private TimePickerDialog.OnTimeSetListener m_timeSetListener =
    		new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    pickedHour = hourOfDay;
                    pickedMinute = minute;
                    updateTimeText();
                    sendTimeRequest();
                }
            };
    /**
     * Writes the picked one-time schedule into dateTimeText in the yyyy-MM-dd HH:mm form that
     * saveSituation sends, then triggers the gateway clock check.
     */
    protected DateTimePickerDialog.OnDateTimeSetListener dateTimeListener =
            new DateTimePickerDialog.OnDateTimeSetListener() {
				@Override
				public void onDateTimeSet(DatePicker dateView, TimePicker timeView,
						int year, int monthOfYear, int dayOfMonth,
						int hourOfDay, int minute) {
					// DatePicker months count from 0, so month index 2, day 5 and 9:07 become
					// "-03-05 09:07" after the year.
					monthOfYear +=1;
					Log.v("got date",year + "-" + monthOfYear + "-" + dayOfMonth);
					String str_month = String.format("%02d",monthOfYear);
					String str_day = String.format("%02d",dayOfMonth);

					String str_hour = String.format("%02d",hourOfDay);
					String str_minute = String.format("%02d",minute);
					
					dateTimeText.setText(year + "-" + str_month + "-" + str_day  
							+ " " + str_hour + ":" + str_minute);
					// Same clock check as after picking a repeat time; the reply is handled under
					// 0x9011 in responseHandler.
					sendTimeRequest();
				}
            };

    /**
     * Pads to two digits for HH:mm text: 7 gives "07", 12 gives "12".
     */
    private static String formatTwoDigits(int n) {
        return (n >= 10) ? String.valueOf(n) : "0" + String.valueOf(n);
    }
    
	/**
	 * Loads one sub-command of a saved situation into the form: field 0 names the block and the
	 * rest are its values. 1 means on, 0 off and any other value ignore. Each call handles one
	 * sub-command, so an early return skips only the rest of that block.
	 */
	private void applyCommand (String scheduleCmd) {
		
		System.out.println("cmd:" + scheduleCmd);
 
    	String[] subCmds;
    	// Fields are comma-separated; trimming first keeps a trailing newline or space out of the
    	// last field.
    	subCmds = scheduleCmd.trim().split(",");
		int i = 0;
			
		if (subCmds[0].equalsIgnoreCase("sc")) {
			// schedule
			if (subCmds[1].equalsIgnoreCase("0")) {
				// Schedule type 0: no schedule, so both schedule views are hidden.
				scheduleOffButton.setChecked(true);
				scheduleOnetimeView.setVisibility(View.GONE);
				scheduleRepeatView.setVisibility(View.GONE);
			} else if (subCmds[1].equalsIgnoreCase("1")) {
				// Schedule type 1 (one-time): field 3 holds the date-time text as saved.
				schdRepeatRadio.setChecked(true);
				scheduleOnetimeView.setVisibility(View.VISIBLE);
				scheduleRepeatView.setVisibility(View.GONE);
				dateTimeText.setText(subCmds[3]);
			} else if (subCmds[1].equalsIgnoreCase("2")) {
				// Schedule type 2 (repeat): field 2 is the day mask and field 3 the HH:mm time.
				scheduleRepeatButton.setChecked(true);
				scheduleOnetimeView.setVisibility(View.GONE);
				scheduleRepeatView.setVisibility(View.VISIBLE);
				
				System.out.println("76547");
				
				// Bit n checks day box n; for example a mask of 69 (1+4+64) checks boxes 0, 2 and
				// 6. Boxes are only checked here, never cleared.
				int repeatDays = Integer.valueOf(subCmds[2]);
				if (((repeatDays>>0) & 1) == 1) repeatDay0Check.setChecked(true);
				if (((repeatDays>>1) & 1) == 1) repeatDay1Check.setChecked(true);
				if (((repeatDays>>2) & 1) == 1) repeatDay2Check.setChecked(true);
				if (((repeatDays>>3) & 1) == 1) repeatDay3Check.setChecked(true);
				if (((repeatDays>>4) & 1) == 1) repeatDay4Check.setChecked(true);
				if (((repeatDays>>5) & 1) == 1) repeatDay5Check.setChecked(true);
				if (((repeatDays>>6) & 1) == 1) repeatDay6Check.setChecked(true);

				System.out.println("4321");

				timeText.setText(subCmds[3]);
				
				System.out.println("fdsafdsa");
				
				String[] cmd;
				// The time is also parsed into pickedHour and pickedMinute so the time picker
				// opens at the saved value; for "07:30" they become 7 and 30.
				cmd = subCmds[3].trim().split(":");
			
				System.out.println("fdsafdsa");
				pickedHour    = Integer.valueOf(cmd[0]);
				System.out.println("fdsafdsa");
				pickedMinute  = Integer.valueOf(cmd[1]);
				System.out.println("fdsafdsa");
			}			
		} else if  (subCmds[0].equalsIgnoreCase("zs")) {
			int j;
			// After "zs" the fields come in id,state pairs, so i steps by two from 1, and the
			// bound keeps i+1 in range; "zs,3,1,5,0" sets zone 3 on and zone 5 off.
			for (i=1;i < subCmds.length - 1;i+=2) {
				// Entries are matched by numeric id, so "03" matches "3"; they are normally seeded
				// by the zone-switches reply, which adds every zone as ignore when the list was
				// empty.
				if (zoneValues.size() > 0) {
       				for (j=0;j < zoneValues.size();j++) {
       					String[] zvs;
        				zvs = zoneValues.get(j).trim().split(",");
						if (Integer.valueOf(subCmds[i]).equals(Integer.valueOf(zvs[0]))) {
							zoneValues.set(j,subCmds[i] + "," + subCmds[i+1]);
							break;							
						}      						
   					}
				} else {
					zoneValues.add(subCmds[i] + "," + subCmds[i+1]);
				}
				// Redraws the zone rows so their radio buttons show the loaded states.
				zoneAdapter.notifyDataSetChanged();				
			}
    	} else if  (subCmds[0].equalsIgnoreCase("ac")) {
			// AC fields are state, wait seconds, function index, a fixed 0, and temperature index,
			// as written by saveSituation.
			if (subCmds[1].equalsIgnoreCase("1")) {
				acOnButton.setChecked(true);
				
				// A wait of 0 or less is what saveSituation writes when the settings checkbox was
				// off (ac,1,0,0,0,0), so the checkbox stays unchecked and the settings are not
				// loaded.
				if (Integer.valueOf(subCmds[2]) <= 0) {
					return;
				}
					
				acFuncCheck.setChecked(true);
				acSecEdit.setText(subCmds[2]);	
				acFuncSpinner.setSelection(Integer.valueOf(subCmds[3]));
				// Field 4 is skipped because saveSituation always writes 0 there.
				acTempSpinner.setSelection(Integer.valueOf(subCmds[5]));	
			} else if (subCmds[1].equalsIgnoreCase("0")) {
				// Off and ignore both hide the settings view, matching the acPowerGroup listener.
				acFuncView.setVisibility(View.GONE);
				acOffButton.setChecked(true);
			} else {
				acFuncView.setVisibility(View.GONE);
				acIgnoreButton.setChecked(true);
			}
		// TV	
		} else if  (subCmds[0].equalsIgnoreCase("tv")) {
			// TV fields are state, wait seconds and channel; a wait of 0 or less leaves the
			// settings checkbox unchecked.
			if (subCmds[1].equalsIgnoreCase("1")) {
				tvOnButton.setChecked(true);
				if (Integer.valueOf(subCmds[2]) <= 0) {
					return;
				}
					
				tvFuncCheck.setChecked(true);
				tvSecEdit.setText(subCmds[2]);
				tvChannelEdit.setText(subCmds[3]);
			} else if (subCmds[1].equalsIgnoreCase("0")) {
				tvFuncView.setVisibility(View.GONE);
				tvOffButton.setChecked(true);
			} else {
				tvFuncView.setVisibility(View.GONE);
				tvIgnoreButton.setChecked(true);				
			}		
		} else if  (subCmds[0].equalsIgnoreCase("st")) {
			// Same layout and rules as the TV block: state, wait seconds, channel.
			if (subCmds[1].equalsIgnoreCase("1")) {
				stOnButton.setChecked(true);
				if (Integer.valueOf(subCmds[2]) <= 0) {
					return;
				}
					
				stFuncCheck.setChecked(true);
				stSecEdit.setText(subCmds[2]);
				stChannelEdit.setText(subCmds[3]);
			} else if (subCmds[1].equalsIgnoreCase("0")) {
				stFuncView.setVisibility(View.GONE);
				stOffButton.setChecked(true);
			} else {
				stFuncView.setVisibility(View.GONE);
				stIgnoreButton.setChecked(true);				
			}			
		} else if  (subCmds[0].equalsIgnoreCase("dv")) {
			// dv carries state and wait seconds; the trailing field saveSituation writes is not
			// read back.
			if (subCmds[1].equalsIgnoreCase("1")) {
				dvOnButton.setChecked(true);
				if (Integer.valueOf(subCmds[2]) <= 0) {
					return;
				}
					
				dvFuncCheck.setChecked(true);
				dvSecEdit.setText(subCmds[2]);
			} else if (subCmds[1].equalsIgnoreCase("0")) {
				dvFuncView.setVisibility(View.GONE);
				dvOffButton.setChecked(true);
			} else {
				dvFuncView.setVisibility(View.GONE);
				dvIgnoreButton.setChecked(true);				
			}		
		} else if  (subCmds[0].equalsIgnoreCase("sp")) {
			// sp carries only a state field.
			if (subCmds[1].equalsIgnoreCase("1")) {
				spOnButton.setChecked(true);
			} else if (subCmds[1].equalsIgnoreCase("0")) {
				spOffButton.setChecked(true);
			} else {
				spIgnoreButton.setChecked(true);				
			}
		} else if  (subCmds[0].equalsIgnoreCase("pr")) {
			// pr fields are state, wait seconds and function index.
			if (subCmds[1].equalsIgnoreCase("1")) {
				prOnButton.setChecked(true);
				if (Integer.valueOf(subCmds[2]) <= 0) {
					return;
				}
					
				prFuncCheck.setChecked(true);
				prSecEdit.setText(subCmds[2]);
				prFuncSpinner.setSelection(Integer.valueOf(subCmds[3]));
			} else if (subCmds[1].equalsIgnoreCase("0")) {
				prFuncView.setVisibility(View.GONE);
				prOffButton.setChecked(true);
			} else {
				prFuncView.setVisibility(View.GONE);
				prIgnoreButton.setChecked(true);				
			}
		 	
		// CURTAIN	
		} else if  (subCmds[0].equalsIgnoreCase("cu")) {			
			// Curtain fields come in state,seconds pairs for curtains 0 to 3 (fields 1 to 8), and
			// all nine fields must be present.
			if (subCmds[1].equalsIgnoreCase("1")) {
				curtain0OnButton.setChecked(true);
				curtain0FuncView.setVisibility(View.VISIBLE);
			} else if (subCmds[1].equalsIgnoreCase("0")) {
				curtain0FuncView.setVisibility(View.GONE);
				curtain0OffButton.setChecked(true);
			} else {
				curtain0FuncView.setVisibility(View.GONE);
				curtain0IgnoreButton.setChecked(true);				
			}
			// Saved seconds are twice the spinner position, so "12" selects position 6; an odd
			// value rounds down, "7" also selecting 3.
			curtain0SecSpinner.setSelection(Integer.valueOf(subCmds[2])/2);
			
			if (subCmds[3].equalsIgnoreCase("1")) {
				curtain1OnButton.setChecked(true);
				curtain1FuncView.setVisibility(View.VISIBLE);
			} else if (subCmds[3].equalsIgnoreCase("0")) {
				curtain1FuncView.setVisibility(View.GONE);
				curtain1OffButton.setChecked(true);
			} else {
				curtain1FuncView.setVisibility(View.GONE);
				curtain1IgnoreButton.setChecked(true);				
			}		
			curtain1SecSpinner.setSelection(Integer.valueOf(subCmds[4])/2);
					
			if (subCmds[5].equalsIgnoreCase("1")) {
				curtain2OnButton.setChecked(true);
				curtain2FuncView.setVisibility(View.VISIBLE);
			} else if (subCmds[5].equalsIgnoreCase("0")) {
				curtain2FuncView.setVisibility(View.GONE);
				curtain2OffButton.setChecked(true);
			} else {
				curtain2FuncView.setVisibility(View.GONE);
				curtain2IgnoreButton.setChecked(true);				
			}		
			curtain2SecSpinner.setSelection(Integer.valueOf(subCmds[6])/2);

			if (subCmds[7].equalsIgnoreCase("1")) {
				curtain3OnButton.setChecked(true);
				curtain3FuncView.setVisibility(View.VISIBLE);
			} else if (subCmds[7].equalsIgnoreCase("0")) {
				curtain3FuncView.setVisibility(View.GONE);
				curtain3OffButton.setChecked(true);
			} else {
				curtain3FuncView.setVisibility(View.GONE);
				curtain3IgnoreButton.setChecked(true);				
			}		
			curtain3SecSpinner.setSelection(Integer.valueOf(subCmds[8])/2);		
		} else if  (subCmds[0].equalsIgnoreCase("sw")) {    			
    			
			// Copies up to eight switch states in order; extra fields are ignored, and with fewer
			// fields the remaining rows keep their current values.
			for (i=1;i < subCmds.length && i <= switchValues.length;i++) {
				switchValues[i - 1] = subCmds[i]; 					
			}

		}	
				
    }
    
    /**
     * Builds the situation text from the form, checks it and sends it for the given serial.
     * Returns false without sending when any check fails, so the caller keeps the screen open;
     * returns true once the packet has been handed to the connection.
     */
    private boolean saveSituation(int serial) {
      	String scheduleCmd;
    	int repeatDays=0;
	
    	// The schedule sub-command always comes first and always has three fields after "sc".
    	if (scheduleOffButton.isChecked()) {
    		scheduleCmd = "sc,0,0,0";
    	} else if (schdRepeatRadio.isChecked() == true) {
    		scheduleCmd = "sc,1,0," + dateTimeText.getText().toString();
    	} else {
    		// Repeat schedule: for Monday-style boxes 0 and 2 checked at 07:30 the result is
    		// "sc,2,5,07:30".
    		scheduleCmd = "sc,2,";
    		if (repeatDay0Check.isChecked()) repeatDays |= 0x01;
    		if (repeatDay1Check.isChecked()) repeatDays |= 0x02;
    		if (repeatDay2Check.isChecked()) repeatDays |= 0x04;
    		if (repeatDay3Check.isChecked()) repeatDays |= 0x08;
    		if (repeatDay4Check.isChecked()) repeatDays |= 0x10;
    		if (repeatDay5Check.isChecked()) repeatDays |= 0x20;
    		if (repeatDay6Check.isChecked()) repeatDays |= 0x40;
    		scheduleCmd += Integer.toString(repeatDays) + ",";
			scheduleCmd += timeText.getText().toString();			
    	}
		Log.v("sc",scheduleCmd);
		
		// Messages collect here rather than returning at the first problem, so one toast lists
		// every bad field.
		String scheduleError = "";
		
		// "##" separates sub-commands; commas separate fields inside one.
		scheduleCmd += "##";
		
		String subCmds;

		// Only zones not set to ignore are written, as id,state pairs.
		subCmds = "zs,";
		
 		for (int i=0;i < zoneValues.size();i++) {
   			String[] zvs;
    		zvs = zoneValues.get(i).trim().split(","); 
    		Log.v("zs",zvs[0] + "->" + zvs[1]);
      		// Entries in state 2 are skipped, which can leave a comma that belonged to the
      		// previous entry at the end.
      		if (!zvs[1].equalsIgnoreCase("2")) {
    			subCmds += zoneValues.get(i).trim();
    			if (i!=(zoneValues.size()-1))
        			subCmds += ",";      				    			
     		}
  		}
 		
 		// Drops that trailing comma: ["3,1","5,2"] builds "zs,3,1," and becomes "zs,3,1"; with
 		// every zone ignored "zs," becomes "zs".
 		if (subCmds.substring(subCmds.length()-1, subCmds.length()).equalsIgnoreCase(","))
 			subCmds = subCmds.substring(0, subCmds.length()-1);
 			
		// Anything longer than 4 characters holds at least one id,state pair; otherwise the whole
		// zs sub-command is left out.
		if (subCmds.length() > 4) {
			Log.v("zs",subCmds);
			scheduleCmd += subCmds + "##";
		}
		
    	// All eight switch values are always written, including ignored ones, so the sw
    	// sub-command has a fixed length.
    	subCmds = "sw,";

    	for (int i=0;i < switchValues.length;i++) {
    		subCmds += switchValues[i];
    		if (i!=(switchValues.length - 1))
    			subCmds += ",";    		    		
    	}    	    	
		Log.v("sw",subCmds);

		scheduleCmd += subCmds + "##";
    	int secVal;
    	
    	// Each curtain adds its state (1, 0, or 2 for ignore) and its spinner value doubled.
    	subCmds = "cu,";
    	if (curtain0OnButton.isChecked())
      		subCmds += "1,";
    	else if (curtain0OffButton.isChecked())
	    	subCmds += "0,";
    	else 
	    	subCmds += "2,";

    	// The selected item id, doubled, is the saved seconds: id 6 writes "12", the reverse of
    	// the halving in applyCommand.
    	secVal = (int)curtain0SecSpinner.getSelectedItemId();
	    subCmds += Long.toString(secVal*2) + ",";     	

	    if (curtain1OnButton.isChecked())
    		subCmds += "1,";
    	else if (curtain1OffButton.isChecked())
	    	subCmds += "0,";
    	else 
	    	subCmds += "2,";

    	secVal = (int)curtain1SecSpinner.getSelectedItemId();
    	subCmds += Long.toString(secVal*2) + ",";     	

    	if (curtain2OnButton.isChecked())
    		subCmds += "1,";
    	else if (curtain2OffButton.isChecked())
    		subCmds += "0,";
    	else 
    		subCmds += "2,";

    	secVal = (int)curtain2SecSpinner.getSelectedItemId();
    	subCmds += Long.toString(secVal*2) + ",";     	

    	if (curtain3OnButton.isChecked())
    		subCmds += "1,";
    	else if (curtain3OffButton.isChecked())
    		subCmds += "0,";
    	else 
    		subCmds += "2,";

    	secVal = (int) curtain3SecSpinner.getSelectedItemId();
    	subCmds += Long.toString(secVal*2);

		scheduleCmd += subCmds + "##";
    	
    	subCmds = "ac,";
		// With the settings checkbox on, ac gets wait seconds, function, a fixed 0 and
		// temperature; with it off all four are 0, which applyCommand reads back as "no settings".
		if (acOnButton.isChecked()) {
			subCmds += "1,";
			if (acFuncCheck.isChecked()) {
				// Wait seconds are required and must be at most 60; a missing or larger value adds
				// an error and leaves that field out of the text.
				if (acSecEdit.getText().toString().isEmpty()) {
					scheduleError += "Please Input AC wait sec.\n";					
				} else if (Integer.valueOf(acSecEdit.getText().toString()) <= 60) {
					subCmds += acSecEdit.getText().toString() + ",";					
				} else {
					scheduleError += "The AC max wait sec is 60.\n";					
				}
				
				subCmds += acFuncSpinner.getSelectedItemId() + ",";
				subCmds += "0,";
				subCmds += acTempSpinner.getSelectedItemId();
			} else {
				subCmds += "0,0,0,0";
			}				
		} else if (acOffButton.isChecked()) {
			// Off and ignore both write zeros for the four settings, keeping five fields after
			// "ac".
			subCmds += "0,0,0,0,0";			
		} else {
			subCmds += "2,0,0,0,0";						
		}
	
		Log.v("ac",subCmds);
		scheduleCmd += subCmds + "##";
		
		subCmds = "tv,";
		// TV writes state, wait seconds and channel; the seconds and channel checks add errors
		// instead of fields when they fail.
		if (tvOnButton.isChecked()) {
			subCmds += "1,";
			if (tvFuncCheck.isChecked()) {
				if (tvSecEdit.getText().toString().isEmpty()) {
					scheduleError += "Please Input TV wait sec.\n";
				} else if (Integer.valueOf(tvSecEdit.getText().toString()) <= 60) {
					subCmds += tvSecEdit.getText().toString() + ",";
				} else {
					scheduleError += "The TV max wait sec is 60.\n";				
				}
				// The channel must be in the range 0 to 998. A value outside that range adds an
				// error.
				if (tvChannelEdit.getText().toString().isEmpty()) {
					scheduleError += "Please Input TV wait sec.\n";
				} else if (Integer.valueOf(tvChannelEdit.getText().toString()) < 0 || Integer.valueOf(tvChannelEdit.getText().toString()) >= 999) {
					scheduleError += "The TV channel must be 0 to 998.\n";
				} else {
					subCmds += tvChannelEdit.getText().toString();
				}				 
			} else {
				// Settings off: wait and channel are both 0, which applyCommand treats as "no
				// settings".
				subCmds += "0,0";
			}				
		} else if (tvOffButton.isChecked()) {
			subCmds += "0,0,0";			
		} else {
			subCmds += "2,0,0";						
		}
	
		Log.v("tv",subCmds);
		scheduleCmd += subCmds + "##";

		subCmds = "st,";
		// Same fields and checks as TV: wait seconds at most 60 and a channel from 0 to 998.
		if (stOnButton.isChecked()) {
			subCmds += "1,";
			if (stFuncCheck.isChecked()) {
				if (stSecEdit.getText().toString().isEmpty()) {
					scheduleError += "Please Input st wait sec.\n";	
				} else if (Integer.valueOf(stSecEdit.getText().toString()) <= 60) {
					subCmds += stSecEdit.getText().toString() + ",";
				} else {
					scheduleError += "The st max wait sec is 60.\n";					
				}
				if (stChannelEdit.getText().toString().isEmpty()) {
					scheduleError += "Please Input st wait sec.\n";
				} else if (Integer.valueOf(stChannelEdit.getText().toString()) < 0 || Integer.valueOf(stChannelEdit.getText().toString()) >= 999) {
					scheduleError += "The st channel must be 0 to 998.\n";
				} else {
					subCmds += stChannelEdit.getText().toString();
				}								
			} else {
				subCmds += "0,0";
			}				
		} else if (stOffButton.isChecked()) {
			subCmds += "0,0,0";			
		} else {
			subCmds += "2,0,0";						
		}
	
		Log.v("st",subCmds);
		scheduleCmd += subCmds + "##";	
		
		subCmds = "dv,";
		// dv writes state and wait seconds, plus a fixed 1 when the settings checkbox is on.
		if (dvOnButton.isChecked()) {
			subCmds += "1,";
			if (dvFuncCheck.isChecked()) {
				if (dvSecEdit.getText().toString().isEmpty()) {
					scheduleError += "Please Input dv wait sec.\n";
				} else if (Integer.valueOf(dvSecEdit.getText().toString()) <= 60) {
					subCmds += dvSecEdit.getText().toString() + ",";
				} else {
					scheduleError += "The DVD max wait sec is 60.\n";					
				}
				
				subCmds += "1";				
			} else {
				subCmds += "0,0";
			}	
		} else if (dvOffButton.isChecked()) {
			subCmds += "0,0,0";			
		} else {
			subCmds += "2,0,0";						
		}
	
		Log.v("dv",subCmds);
		scheduleCmd += subCmds + "##";	
		
		subCmds = "sp,";
		// sp has only a state field.
		if (spOnButton.isChecked()) {
			subCmds += "1";			
		} else if (spOffButton.isChecked()) {
			subCmds += "0";					
		} else {
			subCmds += "2";						
		}
	
		Log.v("sp",subCmds);
		scheduleCmd += subCmds + "##";			
		
		subCmds = "pr,";
		// pr writes state, wait seconds and the projector function index.
		if (prOnButton.isChecked()) {
			subCmds += "1,";
			if (prFuncCheck.isChecked()) {
				if (prSecEdit.getText().toString().isEmpty()) {
					scheduleError += "Please Input Projector wait sec.\n";
				} else if (Integer.valueOf(prSecEdit.getText().toString()) <= 60) {
					subCmds += prSecEdit.getText().toString() + ",";
				} else {
					scheduleError += "The Projector max wait sec is 60.\n";					
				}
				subCmds += prFuncSpinner.getSelectedItemId();				
			} else {
				subCmds += "0,0";
			}	
		} else if (prOffButton.isChecked()) {
			subCmds += "0,0,0";			
		} else {
			subCmds += "2,0,0";						
		}
	
		Log.v("pr",subCmds);
		// The last sub-command gets no trailing "##".
		scheduleCmd += subCmds;	
				
		// Any collected error blocks the send; the form stays as it is so the user can correct it.
		if (scheduleError.length() > 0 ) {
			Toast.makeText(this, scheduleError, Toast.LENGTH_LONG).show();
			
			return false;
		}
		// Packet layout: 4-byte section id, 4-byte serial, 64-byte name, then the command text.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buff = new byte[4];
		
		// Least significant byte first: a section id of 258 is written as 02 01 00 00.
		for (int i = 0; i < 4; i++) {
			int tmp = sectionId;
			buff[i] = (byte)(tmp >>> (i * 8));
		}
		os.write(buff, 0, 4);
		
		byte[] buff2 = new byte[4];
		int tmpSerial = serial;
		// A missing serial arrives as -1 and is sent as 0.
		if (tmpSerial < 0) tmpSerial = 0;

		for (int i = 0; i < 4; i++) {
			buff2[i] = (byte)(tmpSerial >>> (i * 8));
		}
		os.write(buff2, 0, 4);
		
		byte[] buff3 = new byte[1];
        String md_name = situationNameEdit.getText().toString().trim();

    	// The name field is padded with zero bytes up to 64. A longer name is cut to 64
    	// bytes.
    	int nameLen = Math.min(md_name.getBytes().length, 64);
    	os.write(md_name.getBytes(), 0, nameLen );
    	for (int i = 0; i < 64-nameLen ; i++) {
			buff3[0] = 0;
			os.write(buff3, 0, 1);
		}

        // The command text runs to the end of the packet with no length field or terminator after
        // it.
        os.write(scheduleCmd.getBytes(), 0, scheduleCmd.length());
        
        connection.sendIoCtrlRaw(0x1113 , os.toByteArray(), os.toByteArray().length);    
        
		return true;
	}		        
    /**
     * Shared by the time picker, applyCommand and updateTimeText; they start at 0 until a time is
     * picked or loaded.
     */
    private int pickedHour;
    private int pickedMinute;
    
    /**
     * Attaches the picker buttons and every power-group listener that shows or hides a settings
     * view. Setting a listener replaces the previous one, so the second call after a situation
     * loads does not stack listeners.
     */
    private void bindRadioListeners () {

    	showDateTimeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	showDateTimePicker();
           }
    	});

    	showTimeButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
    			// Dialog id 0 is the time picker built in onCreateDialog.
    			showDialog(0);
			}
    	});
    	
    	// Each schedule type shows at most one of the one-time and repeat views.
    	scheduleTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == schdRepeatRadio.getId()) {
					scheduleOnetimeView.setVisibility(View.VISIBLE);
					scheduleRepeatView.setVisibility(View.GONE);
					
				} 
				if (checkedId == scheduleRepeatButton.getId()) {
					scheduleOnetimeView.setVisibility(View.GONE);
					scheduleRepeatView.setVisibility(View.VISIBLE);
				}
				if (checkedId == scheduleOffButton.getId()) {
					scheduleOnetimeView.setVisibility(View.GONE);
					scheduleRepeatView.setVisibility(View.GONE);					
				}
			}});
    	
    	// For curtains, both on and off show the seconds spinner; only ignore hides it.
    	curtain0PowerGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == curtain0OnButton.getId()) {
					curtain0FuncView.setVisibility(View.VISIBLE);
				} 
				if (checkedId == curtain0OffButton.getId()) {
					curtain0FuncView.setVisibility(View.VISIBLE);
				}
				if (checkedId == curtain0IgnoreButton.getId()) {
					curtain0FuncView.setVisibility(View.GONE);					
				}
			}});

    	curtain1PowerGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == curtain1OnButton.getId()) {
					curtain1FuncView.setVisibility(View.VISIBLE);
				} 
				if (checkedId == curtain1OffButton.getId()) {
					curtain1FuncView.setVisibility(View.VISIBLE);
				}
				if (checkedId == curtain1IgnoreButton.getId()) {
					curtain1FuncView.setVisibility(View.GONE);					
				}
			}});

    	curtain2PowerGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == curtain2OnButton.getId()) {
					curtain2FuncView.setVisibility(View.VISIBLE);
				} 
				if (checkedId == curtain2OffButton.getId()) {
					curtain2FuncView.setVisibility(View.VISIBLE);
				}
				if (checkedId == curtain2IgnoreButton.getId()) {
					curtain2FuncView.setVisibility(View.GONE);					
				}
			}});

    	curtain3PowerGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == curtain3OnButton.getId()) {
					curtain3FuncView.setVisibility(View.VISIBLE);
				} 
				if (checkedId == curtain3OffButton.getId()) {
					curtain3FuncView.setVisibility(View.VISIBLE);
				}
				if (checkedId == curtain3IgnoreButton.getId()) {
					curtain3FuncView.setVisibility(View.GONE);					
				}
			}});

    	// For AC and the following appliances, only on shows the settings view; off and ignore
    	// hide it.
    	acPowerGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == acOnButton.getId()) {
					acFuncView.setVisibility(View.VISIBLE);
				} 
				if (checkedId == acOffButton.getId()) {
					acFuncView.setVisibility(View.GONE);
				}
				if (checkedId == acIgnoreButton.getId()) {
					acFuncView.setVisibility(View.GONE);					
				}
			}});

    	tvPowerGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == tvOnButton.getId()) {
					tvFuncView.setVisibility(View.VISIBLE);
				} 
				if (checkedId == tvOffButton.getId()) {
					tvFuncView.setVisibility(View.GONE);
				}
				if (checkedId == tvIgnoreButton.getId()) {
					tvFuncView.setVisibility(View.GONE);					
				}
			}});

    	stPowerGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == stOnButton.getId()) {
					stFuncView.setVisibility(View.VISIBLE);
				} 
				if (checkedId == stOffButton.getId()) {
					stFuncView.setVisibility(View.GONE);
				}
				if (checkedId == stIgnoreButton.getId()) {
					stFuncView.setVisibility(View.GONE);					
				}
			}});
    	
    	dvPowerGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == dvOnButton.getId()) {
					dvFuncView.setVisibility(View.VISIBLE);
				} 
				if (checkedId == dvOffButton.getId()) {
					dvFuncView.setVisibility(View.GONE);
				}
				if (checkedId == dvIgnoreButton.getId()) {
					dvFuncView.setVisibility(View.GONE);					
				}
			}});
     
    	prPowerGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == prOnButton.getId()) {
					prFuncView.setVisibility(View.VISIBLE);
				} 
				if (checkedId == prOffButton.getId()) {
					prFuncView.setVisibility(View.GONE);
				}
				if (checkedId == prIgnoreButton.getId()) {
					prFuncView.setVisibility(View.GONE);					
				}
			}});

    }

    /**
     * Always opens at the current time rather than at the saved date-time.
     */
    private void showDateTimePicker() {
        selectedDate = new Date(System.currentTimeMillis());
        new DateTimePickerDialog(this, dateTimeListener, selectedDate, true).show();
    }

	/**
	 * Looks up every form view, so it must run after setContentView and before anything that
	 * touches these fields.
	 */
	private void bindViews() {
		situationNameEdit  = (EditText) findViewById(R.id.situ_name);
		scheduleTypeGroup = (RadioGroup) findViewById(R.id.schd_rg);
		schdRepeatRadio = (RadioButton) findViewById(R.id.schd_onetime);
		scheduleRepeatButton = (RadioButton) findViewById(R.id.schd_repeat);
		scheduleOffButton = (RadioButton) findViewById(R.id.schd_off);
		scheduleOnetimeView  = (LinearLayout) findViewById(R.id.schd_onetime_view);   
		scheduleRepeatView = (LinearLayout) findViewById(R.id.schd_repeat_view); 
		
		repeatDay0Check = (CheckBox) findViewById(R.id.schd_chk_0);
		repeatDay1Check = (CheckBox) findViewById(R.id.schd_chk_1);
		repeatDay2Check = (CheckBox) findViewById(R.id.schd_chk_2);
		repeatDay3Check = (CheckBox) findViewById(R.id.schd_chk_3);
		repeatDay4Check = (CheckBox) findViewById(R.id.schd_chk_4);
		repeatDay5Check = (CheckBox) findViewById(R.id.schd_chk_5);
		repeatDay6Check = (CheckBox) findViewById(R.id.schd_chk_6);

		dateTimeText  = (TextView) findViewById(R.id.datetime_txt);
		timeText = (TextView) findViewById(R.id.time_txt);
		showDateTimeButton = (Button) findViewById(R.id.showDateTimeBtn);
		showTimeButton = (Button) findViewById(R.id.showTimeBtn);
    
		curtain0Label = (TextView) findViewById(R.id.txt_curtain0);
	    curtain0PowerGroup = (RadioGroup) findViewById(R.id.cu0_power_rg);
	    curtain0OnButton = (RadioButton) findViewById(R.id.cu0_on);
	    curtain0OffButton = (RadioButton) findViewById(R.id.cu0_off);
	    curtain0IgnoreButton = (RadioButton) findViewById(R.id.cu0_ignore);
	    curtain0FuncView  = (LinearLayout) findViewById(R.id.cu0_func_view);
	    curtain0SecSpinner = (Spinner) findViewById(R.id.cu0_sec);
	    // Curtain settings start hidden until a power state is chosen or loaded.
	    curtain0FuncView.setVisibility(View.GONE);
	    
		curtain1Label = (TextView) findViewById(R.id.txt_curtain1);
	    curtain1PowerGroup = (RadioGroup) findViewById(R.id.cu1_power_rg);
	    curtain1OnButton = (RadioButton) findViewById(R.id.cu1_on);
	    curtain1OffButton = (RadioButton) findViewById(R.id.cu1_off);
	    curtain1IgnoreButton = (RadioButton) findViewById(R.id.cu1_ignore);
	    curtain1FuncView  = (LinearLayout) findViewById(R.id.cu1_func_view);
	    curtain1SecSpinner = (Spinner) findViewById(R.id.cu1_sec);
	    curtain1FuncView.setVisibility(View.GONE);
	    
		curtain2Label = (TextView) findViewById(R.id.txt_curtain2);
	    curtain2PowerGroup = (RadioGroup) findViewById(R.id.cu2_power_rg);
	    curtain2OnButton = (RadioButton) findViewById(R.id.cu2_on);
	    curtain2OffButton = (RadioButton) findViewById(R.id.cu2_off);
	    curtain2IgnoreButton = (RadioButton) findViewById(R.id.cu2_ignore);
	    curtain2FuncView  = (LinearLayout) findViewById(R.id.cu2_func_view);
	    curtain2SecSpinner = (Spinner) findViewById(R.id.cu2_sec);
	    curtain2FuncView.setVisibility(View.GONE);
	    
		curtain3Label = (TextView) findViewById(R.id.txt_curtain3);
	    curtain3PowerGroup = (RadioGroup) findViewById(R.id.cu3_power_rg);
	    curtain3OnButton = (RadioButton) findViewById(R.id.cu3_on);
	    curtain3OffButton = (RadioButton) findViewById(R.id.cu3_off);
	    curtain3IgnoreButton = (RadioButton) findViewById(R.id.cu3_ignore);
	    curtain3FuncView  = (LinearLayout) findViewById(R.id.cu3_func_view);
	    curtain3SecSpinner = (Spinner) findViewById(R.id.cu3_sec); 
	    curtain3FuncView.setVisibility(View.GONE);

	    acPowerGroup = (RadioGroup) findViewById(R.id.ac_power_rg);
	    acOnButton = (RadioButton) findViewById(R.id.ac_on);
	    acOffButton = (RadioButton) findViewById(R.id.ac_off);
	    acIgnoreButton = (RadioButton) findViewById(R.id.ac_ignore);
	    acFuncView  = (LinearLayout) findViewById(R.id.ac_func_view);
	    
	    acFuncCheck = (CheckBox) findViewById(R.id.ac_func_chk);
	    acSecEdit = (EditText) findViewById(R.id.ac_sec);
	    acFuncSpinner  = (Spinner) findViewById(R.id.ac_func);
	    acTempSpinner = (Spinner) findViewById(R.id.ac_temp);

	    tvPowerGroup = (RadioGroup) findViewById(R.id.tv_power_rg);
	    tvOnButton = (RadioButton) findViewById(R.id.tv_on);
	    tvOffButton = (RadioButton) findViewById(R.id.tv_off);
	    tvIgnoreButton = (RadioButton) findViewById(R.id.tv_ignore);
	    tvFuncView  = (LinearLayout) findViewById(R.id.tv_func_view);
	    
	    tvFuncCheck = (CheckBox) findViewById(R.id.tv_func_chk);
	    tvSecEdit = (EditText) findViewById(R.id.tv_sec);
	    

	    tvChannelEdit = (EditText) findViewById(R.id.tv_chan);

	    stPowerGroup = (RadioGroup) findViewById(R.id.st_power_rg);
	    stOnButton = (RadioButton) findViewById(R.id.st_on);
	    stOffButton = (RadioButton) findViewById(R.id.st_off);
	    stIgnoreButton = (RadioButton) findViewById(R.id.st_ignore);
	    stFuncView  = (LinearLayout) findViewById(R.id.st_func_view);
	    
	    stFuncCheck = (CheckBox) findViewById(R.id.st_func_chk);
	    stSecEdit = (EditText) findViewById(R.id.st_sec);
	    stChannelEdit = (EditText) findViewById(R.id.st_chan);

	    dvPowerGroup = (RadioGroup) findViewById(R.id.dv_power_rg);
	    dvOnButton = (RadioButton) findViewById(R.id.dv_on);
	    dvOffButton = (RadioButton) findViewById(R.id.dv_off);
	    dvIgnoreButton = (RadioButton) findViewById(R.id.dv_ignore);
	    dvFuncView  = (LinearLayout) findViewById(R.id.dv_func_view);
	    
	    dvFuncCheck = (CheckBox) findViewById(R.id.dv_func_chk);
	    dvSecEdit = (EditText) findViewById(R.id.dv_sec);
	    
	    spPowerGroup = (RadioGroup) findViewById(R.id.sp_power_rg);
	    spOnButton = (RadioButton) findViewById(R.id.sp_on);
	    spOffButton = (RadioButton) findViewById(R.id.sp_off);
	    spIgnoreButton = (RadioButton) findViewById(R.id.sp_ignore);
		
	    prPowerGroup = (RadioGroup) findViewById(R.id.pr_power_rg);
	    prOnButton = (RadioButton) findViewById(R.id.pr_on);
	    prOffButton = (RadioButton) findViewById(R.id.pr_off);
	    prIgnoreButton = (RadioButton) findViewById(R.id.pr_ignore);
	    prFuncView  = (LinearLayout) findViewById(R.id.pr_func_view);
	    prFuncCheck = (CheckBox) findViewById(R.id.pr_func_chk);
	    prSecEdit = (EditText) findViewById(R.id.pr_sec);
	    prFuncSpinner = (Spinner) findViewById(R.id.pr_func);
	}

    /**
     * Shows the picked time as HH:mm; 7 and 5 give "07:05", the form saveSituation sends for a
     * repeat schedule.
     */
    private void updateTimeText() {
    	    	
        timeText.setText(
        		new StringBuilder()
                .append(formatTwoDigits(pickedHour)).append(":")
                .append(formatTwoDigits(pickedMinute)));
    }

    
    /**
     * The request body is four zero bytes; the reply is checked against the phone clock in
     * responseHandler.
     */
    private void sendTimeRequest() {
    	int i;
    	byte[] buff = new byte[4];
    	for (i=0;i<4;i++)
    		buff[i] = 0;

    	connection.sendIoCtrlRaw(0x9011 , buff, 4);    	
    }
    
    /**
     * Sends the section, zone and curtain-label requests with the same 4-byte id, least
     * significant byte first (id 5 is 05 00 00 00). Replies are handled under 0x1012, 0x2014 and
     * 0x1017.
     */
    private void sendSectionRequest(int requestSectionId) {
		byte[] buff = new byte[4];
	
		int tmpSectionId = requestSectionId;
		for (int i = 0; i < 4; i++) {
			buff[i] = (byte)(tmpSectionId >>> (i * 8));
		}

        connection.sendIoCtrlRaw(0x1012 , buff, 4);

        // 50 ms pauses space out the three requests, so the call blocks its thread for about 150
        // ms in total.
        try {	
			Thread.sleep(50);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

        connection.sendIoCtrlRaw(0x2014 , buff, 4);

        try {	
			Thread.sleep(50);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

        connection.sendIoCtrlRaw(0x1017 , buff, 4);
        	
        try {	
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the 4-byte serial, least significant byte first; the reply fills the form under
	 * 0x1015.
	 */
	private void sendSituationRequest(int requestSerial) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		byte[] buff2 = new byte[4];

		for (int i = 0; i < 4; i++) {
			buff2[i] = (byte)(requestSerial >>> (i * 8));
		}
		os.write(buff2, 0, 4);

		connection.sendIoCtrlRaw(0x1015 , os.toByteArray(), os.toByteArray().length);
	}

    /**
     * Order matters: views and listeners are bound before any reply can arrive, and requests go
     * out only with a connection.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.situation_setting);
        
        bindViews();
        bindRadioListeners();

        Intent intent = getIntent();
    	
    	// All three extras default to -1, which later checks treat as "not given".
    	curIndex = intent.getIntExtra("index", -1);
    	sectionId = intent.getIntExtra("section_id", -1);
    	situSerial = intent.getIntExtra("situ_serial", -1);

    	Log.v("ActSituationSetting", "m_curIndex=" + curIndex + ",section_id=" + sectionId + "situ_serial=" + situSerial);
        if (curIndex >=0 )
        	connection = ActivityMain.devices.get(curIndex);
    		
        if (connection != null ) {
        	// Registers before sending, so replies to the requests below reach onDataReceived.
        	connection.addDataListener(this);
        	
        	// No requests are sent without a connection. In that case, the timer sends nothing
        	// and stops.
        	if (sectionId >=0) sendSectionRequest(sectionId);
        	if (situSerial > 0) sendSituationRequest(situSerial);
        }
        
		// The adapters are created after the requests are sent; responseHandler handles messages
		// on the main thread only after onCreate returns, so they exist by the time replies are
		// processed.
		switchAdapter = new SwitchAdapter(this);
        switchListView = (ListView) findViewById(R.id.listView_sw);

		zoneAdapter = new ZoneAdapter(this);
        zoneListView = (ListView) findViewById(R.id.listView_zsw);
        
        // initialize refreshTimer        
        refreshTimer = new Timer(true);
        // Daemon timer, first run after 2 s and then every 2 s, retrying whatever has not arrived
        // yet.
        refreshTimer.schedule(new RefreshTask(), 2000, 2000);
   }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Opens the time picker at pickedHour and pickedMinute in 24-hour mode; other ids get no
        // dialog.
        switch (id) {
        case 0:
        	 return new TimePickerDialog(this, 
                     m_timeSetListener, pickedHour, pickedMinute, true);
        }
        return null;
    }

    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }
    
    /**
     * Returning true lets the menu show; its Save item is added in onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {    	
        return true;
    }

    /**
     * Stops retries and detaches from the connection so no more replies reach this activity.
     */
    @Override
    protected void onDestroy () {
        super.onDestroy();
        refreshTimer.cancel();
        if (connection != null)
            connection.removeDataListener(this);
    }
    
    /**
     * The only handled item is Save (Menu.FIRST); the screen closes only when saveSituation
     * accepted and sent the form.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		final int SAVE_DEVICE_ID = Menu.FIRST;

		Intent intent = new Intent();
		boolean needFinish = false;
		
    	switch (item.getItemId()) {
		case SAVE_DEVICE_ID:
			if (saveSituation(situSerial))
				needFinish = true;
			else
				needFinish = false;			
			break;
    	}

		if (needFinish)  finish();
		return true;
    }

    /**
     * Called before every menu display, so the size check adds the Save item only once.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	int MENU_GROUP_ID = 0;
    	int MENU_ITEMS_ID;
		if (menu.size() == 0) {
			MENU_ITEMS_ID = Menu.FIRST;
			MenuItem itemSave = menu.add(MENU_GROUP_ID, MENU_ITEMS_ID, 1,
					getText(R.string.btn_save).toString());
			itemSave.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		}
    
        return super.onPrepareOptionsMenu(menu);
    }
 
    /**
     * Handles replies on the main thread. msg.what holds the reply code and the "data" bytes hold
     * '&&'-separated records whose fields are separated by "##".
     */
    protected Handler responseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	Bundle b = msg.getData();
        	String cmdString;
        	String[] cmds; 
        	String[] subCmds;
        	int i;
        	
        	// A missing payload becomes an empty string, so the parsing below still runs on empty
        	// input.
        	if (b != null && b.getByteArray("data") != null) {
        		byte[] byteArray = b.getByteArray("data");
        		cmdString = new String(byteArray);
        	}
        	else
        		cmdString = "";
        		
        	switch (msg.what) {
	        	case 0x9011: // gateway date/time
	        		Date dateTimeDest   = new Date();
	        		String dateTimeString;
	        		// The reply is expected as yyyy-MM-dd HH:mm; if parsing fails, dateTimeDest
	        		// stays at the current time and no dialog appears.
	        		dateTimeString = cmdString.trim();
	        		Log.v("SYS_GET_DATETIME",dateTimeString);
	        		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	        		try  {	        			
	        			dateTimeDest = format.parse(dateTimeString); 
	        		} catch (ParseException e) {
						e.printStackTrace();
					}
	        		Date curDate = new Date();
	        		Long dt = curDate.getTime()/1000;
	        		Long dd = dateTimeDest.getTime()/1000;
	        		// More than 300 s apart triggers the prompt: a device clock 6 minutes behind
	        		// gives 360 > 300.
	        		if (Math.abs(dd-dt) > 5*60) {
	        			AlertDialog deleteTimeZoneDialog = new AlertDialog.Builder(ActSituationSetting.this).create();
	        			deleteTimeZoneDialog.setTitle("The time may be incorrect on device!");
	        			deleteTimeZoneDialog.setMessage("智能网关(8200) 上的日期可能不正确, 是否用手机目前的时间来设置?\n(8200时间为:" + cmdString.trim() + ")");
	        			// The negative button carries the yes label and sends the phone's time;
	        			// the positive button carries cancel and only closes the dialog.
	        			deleteTimeZoneDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getText(R.string.btn_yes), 
	        			new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Builds a 24-byte body: the time-zone offset text padded with zeros
							// to 8 bytes, then the MMddHHmmyyyy date text (12 bytes) padded to 16.
							ByteArrayOutputStream os = new ByteArrayOutputStream();

	    	 				Date date = new Date();
	    	 				String dateString = new SimpleDateFormat("MMddHHmmyyyy").format(date);
	    	 				System.out.println(dateString);	
	    	 				String timeString = "";
	    	 				// The "Z" pattern gives an offset such as "+0100", 5 bytes, so 3
	    	 				// padding bytes follow.
	    	 				SimpleDateFormat formatter = new SimpleDateFormat("Z");		
	    	 				Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
	    	 				timeString =  formatter.format(calendar.getTime());
	    	 				byte[] buff = new byte[1];
	    	 				buff[0] = 0;
	    	 				os.write(timeString.getBytes(), 0, timeString.getBytes().length );
	    	 				int i;
	    	 				for (i = 0; i < 8-timeString.getBytes().length ; i++) {
	    	 						os.write(buff, 0, 1);
	    	             	}
	    	 				os.write(dateString.getBytes(), 0, dateString.getBytes().length );
	    	 				for (i = 0; i < 16-dateString.getBytes().length ; i++) {
	    	 						os.write(buff, 0, 1);
	    	 				}
	    	 				connection.sendIoCtrlRaw(0x9112 , os.toByteArray(), os.toByteArray().length);
							dialog.dismiss();
							
						}
	        			});

	        			deleteTimeZoneDialog.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.txt_cancel), 
	        			new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
						});

	        			deleteTimeZoneDialog.show();
	        		}
	        	break;	
	        	case 0x2014: // zone switches
    			Log.v("ZE_GET_SW", cmdString.trim());
    			// Each record is one zone; its rows are rebuilt from zoneCommands on every reply.
    			cmds = cmdString.trim().split("&&");
    			zoneCommands.clear();
    			if (cmds.length > 0) {
    				zoneCommands.clear();
    				int zoneListViewHeight = 0;
					// Taken before the loop, so zones are seeded as ignore only when no zone state
					// existed yet; later replies keep the states already set.
					int zoneNodes = zoneValues.size();
    				for (i=0;i < cmds.length;i++) {
    					Log.v("zsw",cmds[i]);
    					zoneCommands.add(cmds[i]);
 					
    					subCmds = cmds[i].trim().split("##");
    					if (zoneNodes < 1)
    						zoneValues.add(subCmds[0] + ",2" );
    					
 					
    					// Each row counts as curtain0OnButton's measured height plus 8, or 48 plus
    					// 8 when it measures under 46; before layout that is 56, so three zones
    					// give 168.
    					zoneListViewHeight += 
    							(curtain0OnButton.getMeasuredHeight()<46?48:curtain0OnButton.getMeasuredHeight())+8;

    				}
    		
    				zoneListView.setAdapter(zoneAdapter);

    				// The list height is set to the sum of its rows.
    				listLayoutParams = zoneListView.getLayoutParams();
       				listLayoutParams.height = zoneListViewHeight;
      	  	        zoneListView.setLayoutParams(listLayoutParams);
 
    	 	        zoneAdapter.notifyDataSetChanged();
     	 	        Log.v("z_listView", "height=" + zoneListViewHeight);

    			} else {
    				zoneListView.setVisibility(View.GONE);
    			}
    			
    			break;		
	        	case 0x1015: // situation
		        		Log.v("RF_GET_SITUATION", cmdString.trim());
		        		// A situation needs at least four records: record 1 is the name and record
		        		// 3 the "##"-joined sub-commands.
		        		cmds = cmdString.trim().split("&&");
		        		if (cmds.length > 3 ) {
		        			situationNameEdit.setText(cmds[1]);
		        			subCmds = cmds[3].trim().split("##");
		        			
		        			Log.v("RF_GET_SITUATION", "cmds.length=" + subCmds.length);
		        			for (i=0;i < subCmds.length;i++) {
		        				applyCommand(subCmds[i]);       				  
		        			}  
		        			// Switch rows read switchValues when drawn, so they are redrawn after
		        			// the sw sub-command has been applied.
		        			switchAdapter.notifyDataSetChanged();
		        			bindRadioListeners();
		        		}
		        	break;
	        	case 0x1017: // section curtains
		        		Log.v("RF_GET_SECTION_CURTAINS", cmdString.trim());
		        		cmds = cmdString.trim().split("&&");
		        		// Exactly four records, one per curtain, each with its label in field 2.
		        		if (cmds.length == 4 ) {
	    	 				 subCmds = cmds[0].split("##");
	    	 				curtain0Label.setText(subCmds[2]);
	    	 				
	    	 				 subCmds = cmds[1].split("##");
	    	 				curtain1Label.setText(subCmds[2]);
	    	 				
	    	 				 subCmds = cmds[2].split("##");
	    	 				curtain2Label.setText(subCmds[2]);
	    	 				
	    	 				 subCmds = cmds[3].split("##");
	    	 				curtain3Label.setText(subCmds[2]);
	    	 				
		        		}
		        	break;
	        	case 0x1012: // section switches
		        		Log.v("RF_GET_SECTION", cmdString.trim());
		        		cmds = cmdString.trim().split("&&");
		        		if (cmds.length > 0 ) {
		        			int switchListViewHeight = 0;
		        			switchList.clear();
		        			int switchNodes = 0;
		        			
		        			// Records 0 to 2 are not switches; each record from 3 on becomes one
		        			// switch row, labelled by field 2.
		        			for (i=3;i < cmds.length;i++) {
		        				Log.v("RF sw",cmds[i]);
		        				switchList.add(cmds[i]);		        				

			    				subCmds = cmds[i].split("##");
		       				 				    				
			    				// A label starting with "^" marks a dimmable row, which gets a
			    				// fixed 128-pixel height for its seek bar.
			    				switchNodes = subCmds[2].indexOf("^")==0?1:0;

			    				// Plain rows use the button's measured height (48 if under 10)
			    				// plus 8; before layout, two plain rows and one dimmable row give
			    				// 56+56+128 = 240.
			    				switchListViewHeight += (switchNodes==0)?
			    						(curtain0OnButton.getMeasuredHeight()<10?48:curtain0OnButton.getMeasuredHeight())+8:
			    							128;

		        			}  
		        			switchListView.setAdapter(switchAdapter);
		    	 	        Log.v("m_listView", "height=" + switchListViewHeight);

		        			listLayoutParams = switchListView.getLayoutParams();
 		       				listLayoutParams.height = switchListViewHeight;
		      	  	        switchListView.setLayoutParams(listLayoutParams);
 
		        			switchAdapter.notifyDataSetChanged();
		        		}
		        	break;			
	        	default:
	        		break;
        	}
        }
    };

	/**
	 * May be called on the connection's own thread, so it only packs the reply code and payload
	 * into a message; all parsing and view work happens in responseHandler.
	 */
	@Override
	public void onDataReceived(int cmd, Object obj, byte[] saData) {
		Message msg = this.responseHandler.obtainMessage();
		msg.what = cmd; 
		msg.obj = obj;
		String text;
		if (saData != null) {			
			text = new String(saData);
 				Bundle b = new Bundle();
 				b.putByteArray("data", saData);
 				msg.setData(b); 				 		
		}
		this.responseHandler.sendMessage(msg);	
	}
	

	/**
	 * Caches one zone row's views so a recycled row needs no new lookups.
	 */
	private final class ZoneViewHolder {
	        public TextView label;
	        public RadioGroup powerGroup;
	        public RadioButton onButton;
	        public RadioButton offButton;
	        public RadioButton ignoreButton;
	 }

	/**
	 * Shows one row per zone record with an on/off/ignore group; choices are written straight into
	 * zoneValues by zone id.
	 */
	private class ZoneAdapter extends BaseAdapter {

			private LayoutInflater inflater = null;
		    private Context context;
			public ZoneAdapter (Context context) {
		        this.context = context;
		        inflater = LayoutInflater.from(context); 
			}

			@Override
			public int getCount() {
				return zoneCommands.size();

			}

			@Override
			public Object getItem(int position) {
				return zoneCommands.get(position);
			}



			@Override
			public long getItemId(int position) {
				return position;
			}

			

			/**
			 * Binds a zone row: field 0 of the record is the zone id and field 4 its label.
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				String[] cmdList;
               
				String tmpCmd = (String) getItem(position); 
				cmdList = tmpCmd.split("##");
				
				// A zone with no entry in zoneValues is shown as ignore.
				int status=2;
                ZoneViewHolder holder;
                		
                // The listener is attached only when a row is first inflated; it reads the zone id
                // from the group's tag, so it stays correct when the row is reused for another
                // zone.
                if (convertView == null) {
                        convertView = inflater.inflate(R.layout.swlistview_z_situ, null);
                        holder = new ZoneViewHolder();
                        holder.label = (TextView)convertView.findViewById(R.id.ztextView1);
                        holder.powerGroup = (RadioGroup)convertView.findViewById(R.id.zsw_power_rg); 
                        holder.onButton = (RadioButton)convertView.findViewById(R.id.zsw_on);
                        holder.offButton = (RadioButton)convertView.findViewById(R.id.zsw_off);
                        holder.ignoreButton = (RadioButton)convertView.findViewById(R.id.zsw_ignore);
                        convertView.setTag(holder);                      
           				
                        holder.powerGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                          	public void onCheckedChanged(RadioGroup group, int checkedId) {      
            					Integer id = (Integer) group.getTag();		
            					int alreadySet = 0;
            					int i = 0;
            					
            					// Updates the existing entry for this zone, keeping its position
            					// in zoneValues.
            					for (i=0;i<zoneValues.size();i++) {
            						String[] zvs;
            						zvs = zoneValues.get(i).split(",");
            							if (Integer.valueOf(zvs[0]).equals(id)) {
            								String newValue;            							
            								newValue = zvs[0] + ",";
            								if (checkedId == R.id.zsw_on) {
    											newValue += "1";
            								} else if (checkedId == R.id.zsw_off) {
											newValue += "0";
            								} else {
											newValue += "2";
            								}
            								Log.v("update", newValue);
            								zoneValues.set(i, newValue);
						        			alreadySet = 1;
						        			break;
            							}
            						}
            					
            					// A zone not yet in zoneValues is appended, so every zone the user
            					// touches is saved.
            					if (alreadySet == 0) {
            						String newValue = id + ",";
            						if (checkedId == R.id.zsw_on) {
            							newValue += "1";
            						} else if (checkedId == R.id.zsw_off) {
            							newValue += "0";
            						} else {
            							newValue += "2";
            						}
            						Log.v("add", newValue);
            						zoneValues.add(newValue);
						        	}			        	
          						zoneAdapter.notifyDataSetChanged();
                            }});
                        
                }
                else 
                        holder = (ZoneViewHolder)convertView.getTag();
                

               	// Tags are reset on every bind because a recycled row may have shown a different
               	// zone.
               	holder.powerGroup.setTag(Integer.valueOf(cmdList[0].trim()));
        		holder.label.setTag(new Integer(position));
                holder.label.setText(cmdList[4].trim());

                // Finds this zone's saved state by numeric id; the first match wins.
                for (int i=0;i<zoneValues.size();i++) {
                	String[] zvs;
                	zvs = zoneValues.get(i).split(",");
                	if (Integer.valueOf(cmdList[0].trim()).equals(Integer.valueOf(zvs[0].trim()))) {
                		status = Integer.valueOf(zvs[1].trim());
                		break;
                	}
                	
                }
        		
                Log.v("value", "value=" + status);
                if (status == 2) {
                    holder.ignoreButton.setChecked(true);    
                } else if (status == 0) {
                    holder.offButton.setChecked(true);                	
                } else {
                	 holder.onButton.setChecked(true);                	
                }
   
             return convertView;
      }
	}
	
	/**
	 * Caches one switch row's views, including the seek bar used only by dimmable rows.
	 */
	private final class SwitchViewHolder {
        public TextView label;
        public RadioGroup powerGroup;
        public RadioButton onButton;
        public RadioButton offButton;
        public RadioButton ignoreButton;
        public SeekBar seekBar;
        public LinearLayout seekBarContainer;
 	}
	
	/**
	 * Shows one row per switch record; the row position indexes switchValues directly, so only the
	 * first eight rows have a state slot.
	 */
	private class SwitchAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
	    private Context context;
		public SwitchAdapter (Context context) {
	        this.context = context;
	        inflater = LayoutInflater.from(context); 
		}

		@Override
		public int getCount() {
			return switchList.size();

		}

		@Override
		public Object getItem(int position) {
			return switchList.get(position);
		}

		

		@Override
		public long getItemId(int position) {
			return position;
		}

		

		/**
		 * Binds a switch row from its record: field 2 is the label, with a leading "^" for a
		 * dimmable switch.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String[] cmdList;
             
			String tmpCmd = (String) getItem(position); 
			cmdList = tmpCmd.split("##");
			// a label starting with "^" marks a dimmable switch
			int switchNode = (cmdList[2].indexOf("^")==0)? 1:0;
            SwitchViewHolder holder;
          
            if (convertView == null) {
                    convertView = inflater.inflate(R.layout.swlistview_situ, null);
                    holder = new SwitchViewHolder();
                    holder.label = (TextView)convertView.findViewById(R.id.textView1);
                    holder.powerGroup = (RadioGroup)convertView.findViewById(R.id.sw_power_rg); 
                    holder.onButton = (RadioButton)convertView.findViewById(R.id.sw_on);
                    holder.offButton = (RadioButton)convertView.findViewById(R.id.sw_off);
                    holder.ignoreButton = (RadioButton)convertView.findViewById(R.id.sw_ignore);
                    holder.seekBar = (SeekBar)convertView.findViewById(R.id.seekbar);
                    holder.seekBarContainer = (LinearLayout)convertView.findViewById(R.id.seekbarView);
                    convertView.setTag(holder); 
                    
                    // Reads the row position from the group's tag and writes 1, 0 or 2 into
                    // switchValues, then redraws so a dimmable row's slider shows or hides.
                    holder.powerGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                      	public void onCheckedChanged(RadioGroup group, int checkedId) {
        					Integer id = (Integer) group.getTag();
        					defaultSwitchValues[id.intValue()] = switchValues[id.intValue()];
            					if (checkedId == R.id.sw_on) {
    								switchValues[id.intValue()]="1";
            					} else if (checkedId == R.id.sw_off) {
        							switchValues[id.intValue()]="0";
            					} else {
    								switchValues[id.intValue()]="2";
            					}
      						switchAdapter.notifyDataSetChanged();
                        }});
                    
                    // Snaps the slider to a step when the user lets go and stores the matching
                    // level.
                    holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    	int val=0;
                    	@Override
                    	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    	    // updated continuously as the user slides the thumb                    		
                    		val = progress;
                    	}

                    	@Override
                    	public void onStartTrackingTouch(SeekBar seekBar) {
                    	    // called when the user first touches the SeekBar                    		
                    	}

                    	// Release points map to levels: under 10 gives 0 (off), 10-29 gives 3,
                    	// 30-49 gives 4, 50-69 gives 5, 70-89 gives 6 and 90 or more gives 7; the
                    	// bar jumps to 0, 20, 40, 60, 80 or 100.
                    	@Override
                    	public void onStopTrackingTouch(SeekBar seekBar) {
                    	    // called after the user finishes moving the SeekBar
                    		Integer id = (Integer) seekBar.getTag();	 
                    		int scale;
                    		if (val<10) {
                    			scale = 0;
                    			val = 0;
                    			seekBar.setProgress(0);
                    		} else if ((val>=10) && (val < 30)) {
                    			scale = 3;
                    			val = 20;
                    			seekBar.setProgress(20);
                    		} else if ((val>=30) && (val < 50)) {
                    			scale = 4;
                    			val = 40;
                    			seekBar.setProgress(40);
                    		} else if ((val>=50) && (val < 70)) {
                    			scale = 5;
                    			val = 60;
                    			seekBar.setProgress(60);
                    		} else if ((val>=70) && (val < 90)) {
                    			scale = 6;
                    			val = 80;
                    			seekBar.setProgress(80);
                    		} else {
                    			scale = 7;
                    			val = 100;
                    			seekBar.setProgress(100);
                    		}                    		
                    		
                    		// Level 0 is stored as "0", the same as off, so the next redraw shows
                    		// that row as off with its slider hidden.
                    		switchValues[id.intValue()] = Integer.toString(scale); 
                    		Toast.makeText(ActSituationSetting.this, val+"%", Toast.LENGTH_SHORT).show();                    		
                    	}
                    });                                    
            }
            else 
                    holder = (SwitchViewHolder)convertView.getTag();
                          
   			// Tags carry the current position to the listeners, so they are reset on every bind of
   			// a recycled row.
   			holder.powerGroup.setTag(new Integer(position));
    		holder.label.setTag(new Integer(position));
    		holder.seekBar.setTag(new Integer(position));
    		holder.seekBarContainer.setTag(new Integer(position));
    		
            // The "^" marker is stripped from a dimmable switch's label before display.
            holder.label.setText((switchNode==0)?cmdList[2].trim() : cmdList[2].trim().replace("^",""));
 
            if (switchNode != 0 ) {
             	seekBarViewHeith = holder.seekBarContainer.getMeasuredHeight()+8; 
            	holder.seekBarContainer.setVisibility(View.VISIBLE);
            	
    			if (cmdList[3].equalsIgnoreCase("1")) {
    				cmdList[3] = "7"; 
    			}
    			// Slider position is |level - 2| x 20, inverting the snap: level 5 shows 60 and
    			// level 7 shows 100.
    			holder.seekBar.setProgress(Math.abs(Integer.valueOf(switchValues[position]).intValue() - 2) * 20);
    			if (switchValues[position].equalsIgnoreCase("2")) {
    				holder.ignoreButton.setChecked(true);    
    				holder.seekBarContainer.setVisibility(View.GONE);            	
    			} else if (switchValues[position].equalsIgnoreCase("0")) {
    				holder.offButton.setChecked(true);                	
    				holder.seekBarContainer.setVisibility(View.GONE);
    			} else {
    				holder.onButton.setChecked(true);
    			}    			
            } else {
            	   // Plain switches never show the slider; only the three radio states apply.
            	   holder.seekBarContainer.setVisibility(View.GONE);
            	   
            	   if (switchValues[position].equalsIgnoreCase("2")) {
                       holder.ignoreButton.setChecked(true);    
                   } else if (switchValues[position].equalsIgnoreCase("0")) {
                       holder.offButton.setChecked(true);                	
                   } else {
                	   holder.onButton.setChecked(true);
                   }
            }
            
 
        
         return convertView;
  }
}
	
	/**
	 * Runs on the timer's thread every two seconds, re-sending any request whose reply has not yet
	 * filled the screen.
	 */
	public class RefreshTask extends TimerTask {
        public void run(){
        	
        	// Counts the requests sent in this run only.
        	int pendingCount = 0;

        	// An empty switch list means the section reply has not arrived, so the section
        	// requests are sent again.
        	if (switchList.size() < 1 && connection != null) {
     	        if (sectionId >=0) { 
     	        	sendSectionRequest(sectionId);
         	        pendingCount++;
     	        }
        	}

        	// An empty name field means the situation reply has not arrived; with situSerial 4 and
        	// the switches loaded, only the situation request is repeated.
        	if (situationNameEdit.getText().toString().length() < 1 && connection != null) {
       	        if (situSerial >0 ) {
      	        	sendSituationRequest(situSerial);
      	        	pendingCount++;
            	}
        	}
        	
        	// With nothing re-sent in this run the timer stops for good, even if a later reply is
        	// still missing.
        	if (pendingCount == 0) {
                Log.v("timer", "timer stoped");
  	            refreshTimer.cancel();
        	}
        }
	}
	    
}
