/*
 * An activity of air-conditioner remote buttons: each recognised tap sends a two-byte key and a
 * two-byte value through DeviceSession.sendPasswordCmd. The commands go to the session chosen by
 * the intent's index and are addressed with the intent's RFID string. A long press on the learning
 * button flips learningMode, which picks the key used for every later tap. In learning mode each
 * send also opens a dialog: its OK button sends one more fixed command, and a timer closes it if
 * OK is not pressed. onCreate must load the layout before bindViews, then resolve the session from
 * ActivityMain.devices.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class ActACControl extends Activity {
	protected TextView modeText;
	protected Button speed1Button;
	protected Button speed2Button;
	protected Button speed3Button;
	protected Button speed4Button;
	protected Button onButton;
	protected Button offButton;
	protected Button coolButton;
	protected Button heatButton;
	protected Button dehumidifyButton;
	protected Button blowButton;
	protected Button autoOnButton;
	protected Button autoOffButton;
	protected Button learningButton;
	protected Button temp21Button;
	protected Button temp22Button;
	protected Button temp23Button;
	protected Button temp24Button;
	protected Button temp25Button;
	protected Button temp26Button;
	protected Button temp27Button;
	protected Button temp28Button;
	/**
	 * Stays -1 when the intent has no "index" extra, and onCreate then finishes the activity.
	 */
	private int sectionIndex = -1;
	/**
	 * Session looked up in ActivityMain.devices; every command from this screen goes through it.
	 */
	private DeviceSession section = null;
	/**
	 * First argument of every sendPasswordCmd call, read from the "section_rfid" extra;
	 * getStringExtra gives null when that extra is absent.
	 */
	private String sectionRfid = "";
	private int learningMode = 0; 	// 0-normal mode 1-learning mode
	/**
	 * Replaced by a fresh dialog on each learning-mode send; DismissDialogTask and the OK handler
	 * both act on whichever dialog is current.
	 */
	private AlertDialog learningDialog;
	/**
	 * A new daemon Timer per learning-mode send, cancelled either by DismissDialogTask or by the
	 * dialog's OK button.
	 */
	private Timer learningTimer;
	
	/**
	 * Flips learningMode and sets the mode label and learning button text to match, so the screen
	 * always shows the state the next tap will use. Returning true consumes the long press, so no
	 * click is delivered for it.
	 */
	private OnLongClickListener modeToggleListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (learningMode == 0) {
				modeText.setText(getString(R.string.txt_learning_mode));
				modeText.setTextColor(0xeeff1111);
				learningButton.setText(getString(R.string.btn_quit_learning));
				learningMode = 1;
			} else {
				modeText.setText(getString(R.string.txt_op_mode));
				modeText.setTextColor(0xee1111ff);
				learningButton.setText(getString(R.string.btn_into_learning));
				learningMode = 0;
			}
			v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
			Vibrator vibrator=(Vibrator)getApplication().getSystemService(Service.VIBRATOR_SERVICE);
			vibrator.vibrate(250);
			Log.v("AC", "Learning");
			return true;
		}
	};

	/**
	 * The key comes from the mode and the value from the tapped button's id. An id not matched
	 * below leaves b false, so nothing sounds, vibrates or is sent.
	 */
	private OnClickListener buttonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			byte[] codeKey = null;
			byte[] codeValue = null;
			boolean b = false;

			// the key selects between sending a stored code and learning a new one
			if (learningMode == 0) {
				codeKey = new byte[]{ 8, (byte) 0xf7 };
			} else {
				codeKey = new byte[]{ 0x70, 0x49 };
			}

			// Each case gives its button a fixed two-byte value and sets b; the same value is used
			// in both modes, only the key differs.
			switch (v.getId()) {
			case R.id.acSpeed1:
				Log.v("AC", "acSpeed1");
				codeValue = new byte[]{ 0x49, 0x0d };
				b = true;
				break;
			case R.id.acSpeed2:
				Log.v("AC", "acSpeed2");
				codeValue = new byte[]{ 0x49, 0x0e };
				b = true;
				break;
			case R.id.acSpeed3:
				Log.v("AC", "acSpeed3");
				codeValue = new byte[]{ 0x49, 0x0c };
				b = true;
				break;
			case R.id.acSpeed4:
				Log.v("AC", "acSpeed4");
				codeValue = new byte[]{ 0x49, 0x0f };
				b = true;
				break;

			case R.id.acOn:
				Log.v("AC", "On");
				codeValue = new byte[]{ 0x49, 0x01 };
				b = true;
				break;
			case R.id.acOff:
				Log.v("AC", "Off");
				codeValue = new byte[]{ 0x59, 0x01 };
				b = true;
				break;

			case R.id.acFunc1:
				Log.v("AC", "\u51b7\u6c23");
				codeValue = new byte[]{ (byte) 0x96, 0x09 };
				b = true;
				break;
			case R.id.acFunc2:
				Log.v("AC", "\u6696\u6c23");
				codeValue = new byte[]{ (byte) 0x96, 0x0a };
				b = true;
				break;
			case R.id.acFunc3:
				Log.v("AC", "\u9664\u6ebc");
				codeValue = new byte[]{ 0x49, 0x04 };
				b = true;
				break;
			case R.id.acFunc4:
				Log.v("AC", "\u9001\u98a8");
				codeValue = new byte[]{ 0x49, 0x05 };
				b = true;
				break;

			case R.id.acAutoOn:
				Log.v("AC", "acAuto ON");
				codeValue = new byte[]{ 0x49, 0x08 };
				b = true;
				break;
			case R.id.acAutoOff:
				Log.v("AC", "acAuto OFF");
				codeValue = new byte[]{ 0x49, 0x09 };
				b = true;
				break;

			case R.id.ac21:
				Log.v("AC", "Temp 21");
				codeValue = new byte[]{ (byte) 0x96, 0x01 };
				b = true;
				break;
			case R.id.ac22:
				Log.v("AC", "Temp 22");
				codeValue = new byte[]{ (byte) 0x96, 0x02 };
				b = true;
				break;
			case R.id.ac23:
				Log.v("AC", "Temp 23");
				codeValue = new byte[]{ (byte) 0x96, 0x03 };
				b = true;
				break;
			case R.id.ac24:
				Log.v("AC", "Temp 24");
				codeValue = new byte[]{ (byte) 0x96, 0x04 };
				b = true;
				break;
			case R.id.ac25:
				Log.v("AC", "Temp 25");
				codeValue = new byte[]{ (byte) 0x96, 0x05 };
				b = true;
				break;
			case R.id.ac26:
				Log.v("AC", "Temp 26");
				codeValue = new byte[]{ (byte) 0x96, 0x06 };
				b = true;
				break;
			case R.id.ac27:
				Log.v("AC", "Temp 27");
				codeValue = new byte[]{ (byte) 0x96, 0x07 };
				b = true;
				break;
			case R.id.ac28:
				Log.v("AC", "Temp 28");
				codeValue = new byte[]{ (byte) 0x96, 0x08 };
				b = true;
				break;
			}

			// Feedback and sending happen only for recognised buttons, and the command goes out
			// before any learning dialog appears.
			if (b) {
				v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
				Vibrator vibrator=(Vibrator)getApplication().getSystemService(Service.VIBRATOR_SERVICE);
				vibrator.vibrate(250);
				section.sendPasswordCmd(sectionRfid, codeKey, codeValue);
				// The timer is scheduled before the dialog exists; its first run comes 14800 ms
				// after the tap, so a send at t=0 closes the dialog at about 14.8 s unless OK is
				// pressed first. The 10 s repeat never runs, because the task cancels the timer on
				// its first run.
				if (learningMode == 1) {
					learningTimer = new Timer(true);
					learningTimer.schedule(new DismissDialogTask(), 14800, 10 * 1000);
					showLearningDialog();
				}
			}
		}
	};

	/**
	 * Must run after setContentView, since findViewById needs the inflated layout. The learning
	 * button gets only the long-click listener here, so a short tap on it sends nothing.
	 */
	private void bindViews() {
		learningButton = (Button) findViewById(R.id.learning);
		modeText = (TextView) findViewById(R.id.mode);
		learningButton.setOnLongClickListener(modeToggleListener);

		onButton = (Button) findViewById(R.id.acOn);
		offButton = (Button) findViewById(R.id.acOff);

		coolButton = (Button) findViewById(R.id.acFunc1);
		heatButton = (Button) findViewById(R.id.acFunc2);
		dehumidifyButton = (Button) findViewById(R.id.acFunc3);
		blowButton = (Button) findViewById(R.id.acFunc4);

		autoOnButton = (Button) findViewById(R.id.acAutoOn);
		autoOffButton = (Button) findViewById(R.id.acAutoOff);

		speed1Button = (Button) findViewById(R.id.acSpeed1);
		speed2Button = (Button) findViewById(R.id.acSpeed2);
		speed3Button = (Button) findViewById(R.id.acSpeed3);
		speed4Button = (Button) findViewById(R.id.acSpeed4);

		temp21Button = (Button) findViewById(R.id.ac21);
		temp22Button = (Button) findViewById(R.id.ac22);
		temp23Button = (Button) findViewById(R.id.ac23);
		temp24Button = (Button) findViewById(R.id.ac24);
		temp25Button = (Button) findViewById(R.id.ac25);
		temp26Button = (Button) findViewById(R.id.ac26);
		temp27Button = (Button) findViewById(R.id.ac27);
		temp28Button = (Button) findViewById(R.id.ac28);

		onButton.setOnClickListener(buttonClickListener);
		offButton.setOnClickListener(buttonClickListener);
		coolButton.setOnClickListener(buttonClickListener);
		heatButton.setOnClickListener(buttonClickListener);
		dehumidifyButton.setOnClickListener(buttonClickListener);
		blowButton.setOnClickListener(buttonClickListener);
		autoOnButton.setOnClickListener(buttonClickListener);
		autoOffButton.setOnClickListener(buttonClickListener);
		speed1Button.setOnClickListener(buttonClickListener);
		speed2Button.setOnClickListener(buttonClickListener);
		speed3Button.setOnClickListener(buttonClickListener);
		speed4Button.setOnClickListener(buttonClickListener);
		temp21Button.setOnClickListener(buttonClickListener);
		temp22Button.setOnClickListener(buttonClickListener);
		temp23Button.setOnClickListener(buttonClickListener);
		temp24Button.setOnClickListener(buttonClickListener);
		temp25Button.setOnClickListener(buttonClickListener);
		temp26Button.setOnClickListener(buttonClickListener);
		temp27Button.setOnClickListener(buttonClickListener);
		temp28Button.setOnClickListener(buttonClickListener);
	}
	
	/**
	 * Runs on the Timer's own thread. It dismisses the current dialog, then cancels the timer so
	 * the periodic schedule stops after this single run.
	 */
	private class DismissDialogTask extends TimerTask {
		@Override
		public void run() {
			learningDialog.dismiss();
			learningTimer.cancel();
		}
	}

	/**
	 * Builds a new dialog on each call and stores it in learningDialog so DismissDialogTask can
	 * reach it.
	 */
	void showLearningDialog() {
		learningDialog = new AlertDialog.Builder(this).create();
		learningDialog.setTitle(getString(R.string.txt_learning_mode));
		learningDialog.setMessage(getString(R.string.txt_learning_btn_desc));
		learningDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				byte address = 0;
				byte area = 0;
				byte[] codeKey = { address, area };				
				byte[] codeValue = { (byte)0xab, 0x54 };
				
				section.sendPasswordCmd(sectionRfid, codeKey, codeValue);
				dialog.dismiss();
				learningTimer.cancel();
			}
		});		
		learningDialog.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac);
		bindViews();

		// A negative or missing index finishes the activity instead of resolving a session.
		Intent i = getIntent();
		sectionIndex = i.getIntExtra("index", -1);
		sectionRfid = i.getStringExtra("section_rfid");
		if (sectionIndex >= 0)
			section = ActivityMain.devices.get(sectionIndex);
		else
			finish();
	}
}
