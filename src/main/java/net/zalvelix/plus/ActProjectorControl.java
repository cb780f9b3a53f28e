/*
 * Remote-control screen that sends projector commands through a device session. Each of the twelve
 * command buttons maps to a two-byte op code, which sendPasswordCmd sends together with the
 * section's rfid string and a two-byte device code chosen by the current mode. A long press on the
 * learning button flips mode between 0 and 1. In mode 1 each command also opens a dialog that a
 * timer closes; the dialog's OK button sends a fixed code pair and stops that timer. The activity
 * finishes at once when no session exists for the intent's index.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class ActProjectorControl extends Activity {

	protected Button powerOnButton;
	protected Button powerOffButton;
	protected Button comp1Button;
	protected Button comp2Button;
	protected Button videoButton;
	protected Button sVideoButton;
	protected Button blankButton;
	protected Button autoButton;
	protected Button volUpButton;
	protected Button volDownButton;
	protected Button networkButton;
	protected Button sourceButton;
	protected Button learningButton;
	protected TextView modeText;
	private int index = -1;
	private DeviceSession link = null;
	/**
	 * Taken from the intent in onCreate; it is null when the extra is missing.
	 */
	private String sectionRfid = "";
	/**
	 * 0 means operation mode and 1 learning mode; the value picks the device code and decides
	 * whether the learning dialog opens.
	 */
	private int mode = 0;
	/**
	 * Replaced by a new timer for each command sent in learning mode.
	 */
	private Timer timer;
	private AlertDialog learningDialog;

	/**
	 * Captures learningDialog and timer when it is built. It is constructed only after both are
	 * assigned, so it closes the dialog it was made for even if a later command replaces the
	 * fields.
	 */
	private class DismissTimerTask extends TimerTask {

		private final AlertDialog dialog = learningDialog;
		private final Timer owner = timer;

		@Override
		public void run() {
			dialog.dismiss();
			// Cancelling its own timer makes the task run once; the 10 s period is never reached.
			owner.cancel();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.projector);
		bindViews();
		Intent intent = getIntent();

		index = intent.getIntExtra("index", -1);
		sectionRfid = intent.getStringExtra("section_rfid");

		if (index >= 0) {
			link = ActivityMain.devices.get(index);
		}

		// finish only requests the close; onCreate still returns normally with the listeners
		// already attached.
		if (link == null) {
			finish();
		}
	}

	/**
	 * The command buttons all share clickListener, which tells them apart by view id.
	 */
	private void bindViews() {
		learningButton = (Button) findViewById(R.id.learning);
		modeText = (TextView) findViewById(R.id.mode);
		learningButton.setOnLongClickListener(longClickListener);

		powerOnButton = (Button) findViewById(R.id.proPowerOn);
		powerOffButton = (Button) findViewById(R.id.proPowerOff);
		comp1Button = (Button) findViewById(R.id.proComp1);
		comp2Button = (Button) findViewById(R.id.proComp2);
		videoButton = (Button) findViewById(R.id.proVideo);
		sVideoButton = (Button) findViewById(R.id.proSVideo);
		blankButton = (Button) findViewById(R.id.proBlank);
		autoButton = (Button) findViewById(R.id.proAuto);
		volUpButton = (Button) findViewById(R.id.proVolUp);
		volDownButton = (Button) findViewById(R.id.proVolDown);
		networkButton = (Button) findViewById(R.id.proNetwork);
		sourceButton = (Button) findViewById(R.id.proSource);

		powerOnButton.setOnClickListener(clickListener);
		powerOffButton.setOnClickListener(clickListener);
		comp1Button.setOnClickListener(clickListener);
		comp2Button.setOnClickListener(clickListener);
		videoButton.setOnClickListener(clickListener);
		sVideoButton.setOnClickListener(clickListener);
		blankButton.setOnClickListener(clickListener);
		autoButton.setOnClickListener(clickListener);
		volUpButton.setOnClickListener(clickListener);
		volDownButton.setOnClickListener(clickListener);
		networkButton.setOnClickListener(clickListener);
		sourceButton.setOnClickListener(clickListener);
	}

	// long press toggles between operation and learning mode
	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			// Each long press flips the mode and updates the label and button text to match.
			if (mode == 0) {
				modeText.setText(getString(R.string.txt_learning_mode));
				modeText.setTextColor(0xEEFF1111);
				learningButton.setText(getString(R.string.btn_quit_learning));
				mode = 1;
			} else {
				modeText.setText(getString(R.string.txt_op_mode));
				modeText.setTextColor(0xEE1111FF);
				learningButton.setText(getString(R.string.btn_into_learning));
				mode = 0;
			}
			v.playSoundEffect(0);
			Vibrator aVibrator = (Vibrator) getApplication().getSystemService(
					VIBRATOR_SERVICE);
			aVibrator.vibrate(250);
			Log.v("dvd", "Learning");
			return true;
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			byte[] devCode = null;
			byte[] opCode = null;

			// The device code depends only on the mode, not on which button was pressed.
			if (mode == 0) {
				devCode = new byte[] { 0x0A, -11 };
			} else {
				devCode = new byte[] { 0x50, 0x49 };
			}

			// Stays false for any view id not listed below, so nothing is sent and no feedback is
			// given.
			boolean isValid = false;

			switch (v.getId()) {
			case R.id.proAuto:
				isValid = true;
				opCode = new byte[] { -106, 9 };
				Log.v("Projector", "proAuto");
				break;
			case R.id.proBlank:
				isValid = true;
				opCode = new byte[] { -106, 8 };
				Log.v("Projector", "proBlank");
				break;
			case R.id.proComp1:
				isValid = true;
				opCode = new byte[] { -106, 1 };
				Log.v("Projector", "proComp1");
				break;
			case R.id.proComp2:
				isValid = true;
				opCode = new byte[] { -106, 4 };
				Log.v("Projector", "proComp2");
				break;
			case R.id.proNetwork:
				isValid = true;
				opCode = new byte[] { -106, 3 };
				Log.v("Projector", "proNetwork");
				break;
			case R.id.proPowerOff:
				isValid = true;
				opCode = new byte[] { 89, 1 };
				Log.v("Projector", "proPowerOff");
				break;
			case R.id.proPowerOn:
				isValid = true;
				opCode = new byte[] { 73, 1 };
				Log.v("Projector", "proPowerOn");
				break;
			case R.id.proSVideo:
				isValid = true;
				opCode = new byte[] { -106, 5 };
				Log.v("Projector", "proSVideo");
				break;
			case R.id.proSource:
				isValid = true;
				opCode = new byte[] { -106, 6 };
				Log.v("Projector", "proSource");
				break;
			case R.id.proVideo:
				isValid = true;
				opCode = new byte[] { -106, 2 };
				Log.v("Projector", "proVideo");
				break;
			case R.id.proVolDown:
				isValid = true;
				opCode = new byte[] { 73, 13 };
				Log.v("Projector", "proVolDown");
				break;
			case R.id.proVolUp:
				isValid = true;
				opCode = new byte[] { 73, 12 };
				Log.v("Projector", "proVolUp");
				break;
			}

			if (isValid) {
				v.playSoundEffect(0);
				Vibrator aVibrator = (Vibrator) getApplication()
						.getSystemService(VIBRATOR_SERVICE);
				aVibrator.vibrate(250);
				link.sendPasswordCmd(sectionRfid, devCode, opCode);

				// In learning mode each command opens a new dialog and starts a new timer that
				// closes it after 14.8 s.
				if (mode == 1) {
					showLearningDialog();
					timer = new Timer(true);
					timer.schedule(new DismissTimerTask(), 14800, 10000);
				}
			}
		}
	};

	void showLearningDialog() {
		learningDialog = new AlertDialog.Builder(this).create();
		learningDialog.setTitle(getString(R.string.txt_learning_mode));
		learningDialog.setMessage(getString(R.string.txt_learning_btn_desc));
		learningDialog.setButton(AlertDialog.BUTTON1, "OK",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Sends a fixed code pair with a zero device code, then closes the dialog
						// and cancels the timer so the dismiss task does not run later.
						link.sendPasswordCmd(sectionRfid, new byte[] { 0, 0 },
								new byte[] { -85, 84 });
						arg0.dismiss();
						timer.cancel();
					}
				});
		learningDialog.show();
	}
}
