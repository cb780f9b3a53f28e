/*
 * Remote control panel for a speaker reached through one device. Five buttons send two-byte
 * commands via sendPasswordCmd, addressed with the "section_rfid" extra. A long press on the
 * learning button flips learningMode between 0 and 1. The mode switches the handler pair sent with
 * each command, and in mode 1 every press also shows a learning dialog guarded by a timeout timer.
 * The dialog's OK button sends a fixed command and stops the timer. onDestroy stops the timer and
 * closes the dialog.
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
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class ActSpeakerControl extends Activity {
	
	protected Button learningButton;	
	protected Button powerOnButton;
	protected Button powerOffButton;
	protected Button muteButton;
	protected Button volUpButton;
	protected Button volDownButton;

	protected TextView modeText;
	private Timer learnTimer;
	private AlertDialog learnDialog;
	private int index = -1;
	private DeviceSession device = null;
	private String rfid = "";
	/**
	 * 0 means normal operation and 1 means learning; only the long-press listener changes it.
	 */
	private int learningMode = 0;
	
	private View.OnLongClickListener  learningListener = new  View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			
			// Each long press flips the mode and updates the label, its colour and the button text
			// to match.
			if(learningMode == 0){
				modeText.setText(getString(R.string.txt_learning_mode));
				modeText.setTextColor(0xEEFF1111);
				learningButton.setText(getString(R.string.btn_quit_learning));
				learningMode = 1;
			} else {
				modeText.setText(getString(R.string.txt_op_mode));
				modeText.setTextColor(0xEE1111FF);
				learningButton.setText(getString(R.string.btn_into_learning));
				learningMode = 0;
			}
			
			v.playSoundEffect(SoundEffectConstants.CLICK);
			Vibrator vibrator = (Vibrator) getApplication().getSystemService(
					Service.VIBRATOR_SERVICE);
			vibrator.vibrate(250);
			Log.v("dvd","Learning");
			return true;
		}
		
	};
	
	private View.OnClickListener speakerListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// The handler pair is chosen from the mode at press time, so a button sends the same
			// cmd with a different handler while learning.
			byte[] handler = (learningMode==0)?new byte[]{14, -15}:
													   new byte[]{16, 73};
								byte[] cmd = null;
							boolean validAction = false;
							// Only the five speaker button ids set validAction. Any other id sends
							// nothing and gives no sound or vibration.
							switch (v.getId()) {

							case R.id.spOn:
								Log.v("speaker", "spPower On");
								
								cmd = new byte[]{(byte) 0x49, (byte) 0x01};
								validAction = true;
								break;

							case R.id.spOff:
								Log.v("speaker", "spPower Off");
								
								cmd = new byte[]{(byte) 0x59, (byte) 0x01};
								validAction = true;
								break;

							case R.id.spMute:
								Log.v("speaker", "spMute");
								
								cmd = new byte[]{(byte) 0x59, (byte) 0x02};
								validAction = true;
								break;

							case R.id.spVolUp:
								Log.v("speaker", "spVolUp");
								
								cmd = new byte[]{(byte) 0x49, (byte) 0x0c};
								validAction = true;
								break;

							case R.id.spVolDown:
								Log.v("speaker", "spVolDown");
								
								cmd = new byte[]{(byte) 0x49, (byte) 0x0d};
								validAction = true;
								break;


							default:
								break;
							}

							if (validAction) {
								v.playSoundEffect(SoundEffectConstants.CLICK);
								Vibrator vibrator = (Vibrator) getApplication()
										.getSystemService(Service.VIBRATOR_SERVICE);
								vibrator.vibrate(250);
								device.sendPasswordCmd(rfid,handler, cmd);
								if(learningMode == 1){
									// A running timer is cancelled first so only one timeout is
									// pending. The first run comes 14800 ms after the press, and
									// the 10000 ms period never repeats because LearnTimeoutTask
									// cancels the timer on that first run.
									if (learnTimer != null)
										learnTimer.cancel();
									learnTimer = new Timer(true);
									learnTimer.schedule(new LearnTimeoutTask(),14800, 10000);
									showLearningDialog();
								}
							}
						
					
			
		}
	};
	
	private void bindViews(){
		learningButton = (Button)findViewById(R.id.learning);
		modeText = (TextView)findViewById(R.id.mode);
		learningButton.setOnLongClickListener(learningListener);

		powerOnButton = (Button)findViewById(R.id.spOn);
		powerOffButton = (Button)findViewById(R.id.spOff);
		muteButton = (Button)findViewById(R.id.spMute);
		volUpButton = (Button)findViewById(R.id.spVolUp);
		volDownButton = (Button)findViewById(R.id.spVolDown);
		powerOnButton.setOnClickListener(speakerListener);
		powerOffButton.setOnClickListener(speakerListener);
		muteButton.setOnClickListener(speakerListener);
		volUpButton.setOnClickListener(speakerListener);
		volDownButton.setOnClickListener(speakerListener);
	}
	
	/**
	 * Runs on the Timer's own daemon thread. It closes the learning dialog and ends the timer
	 * after one run.
	 */
	private class LearnTimeoutTask extends TimerTask{

		@Override
		public void run() {
			learnDialog.dismiss();
			learnTimer.cancel();
		}
		
	}
	void showLearningDialog(){
		// A new dialog is built on every learning press and stored in learnDialog, so the timeout
		// and onDestroy act on the latest one.
		learnDialog = new AlertDialog.Builder(this).create();
		learnDialog.setTitle(getString(R.string.txt_learning_mode));
		learnDialog.setMessage(getString(R.string.txt_learning_btn_desc));
		learnDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// OK uses a zero handler pair, unlike the button presses. It cancels the timer so
				// the timeout no longer fires.
				byte[] handler = {0, 0};
				device.sendPasswordCmd(rfid, handler, new byte[] {(byte)0xab,0x54});
				dialog.dismiss();
				learnTimer.cancel();
			}
		});
		learnDialog.show();

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.speaker);
		bindViews();
		Intent intent = getIntent();
		index = intent.getIntExtra("index",-1);
		rfid = intent.getStringExtra("section_rfid");
		if(index >= 0)
			device = ActivityMain.devices.get(index);
		// Without a device at the given index, the screen closes.
		if(device == null)
			finish();
	}

	@Override
	protected void onDestroy() {
		// Released here because a pending timeout would otherwise still fire after the screen is
		// gone.
		if (learnTimer != null)
			learnTimer.cancel();
		if (learnDialog != null)
			learnDialog.dismiss();
		super.onDestroy();
	}

}
