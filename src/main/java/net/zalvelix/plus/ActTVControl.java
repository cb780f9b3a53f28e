/*
 * Runs a TV remote screen for the device picked by the "index" extra: each key button maps to a
 * two-byte scancode, which is sent with a two-byte head and the "section_rfid" value through
 * sendPasswordCmd. The head depends on mode, which a long press on the learn button toggles
 * between operation (0) and learning (1). In learning mode every key press also opens a dialog and
 * starts a Timer that closes it later. Pressing OK in that dialog instead sends a fixed command
 * with a zero head and stops the timer. The mode, timer and dialog fields are shared between these
 * listeners and also exposed through the static accessors.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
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

public class ActTVControl extends Activity{
    protected Button learnButton;
    protected TextView modeLabel;
    protected Button tvPowerOn, tvPowerOff, tvMute;
    protected Button tvChUp, tvChDown, tvVolUp, tvVolDown;
    protected Button tvLeft, tvUp, tvRight, tvDown, tvEnter;
    protected Button tvInput, tvMenu, tvOption, tvBack;
    /**
     * One button per remote key; bindViews wires every one of them to keyListener.
     */
    protected Button tv1, tv2, tv3, tv4, tv5, tv6, tv7, tv8, tv9, tv0;
    
    private int index = -1;
    private DeviceSession remote = null;
    private String section = "";
    /**
     * 0 selects the operation head, 1 selects the learning head and makes each key press open the
     * learning dialog.
     */
    private int mode = 0;
    /**
     * Timer and dialog belong to the latest learning-mode key press; onCancel and
     * DialogTimeoutTask both dismiss the dialog and cancel the timer.
     */
    private Timer timer;
    private AlertDialog dialog;
    
    @Override
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.tv);
    	
        bindViews();
    	Intent intent = getIntent();
    	index = intent.getIntExtra("index", -1);
    	// May be null if the extra is absent; every command sends it unchanged.
    	section = intent.getStringExtra("section_rfid");
    	Log.v("ActTVControl", "section_rfid=" + section);
    	
    	if(index >= 0)	remote = ActivityMain.devices.get(index);
    	// finish() only asks for the activity to close, so the rest of onCreate still runs in this
    	// call.
    	if(remote == null) 	finish(); // if remote == null
    	
    }
    
    /**
     * Must run after setContentView so findViewById finds the buttons; the listener fields are
     * already set because field initializers run before onCreate.
     */
    private void bindViews(){
        learnButton = (Button)findViewById(R.id.learning);
        modeLabel = (TextView)findViewById(R.id.mode);
        // Only a long press is handled, so a short tap on learnButton sends nothing.
        learnButton.setOnLongClickListener(learnListener);
        tvPowerOn = (Button)findViewById(R.id.tvPowerOn);
        tvPowerOff = (Button)findViewById(R.id.tvPowerOff);
        tvMute = (Button)findViewById(R.id.tvMute);
        tvChUp = (Button)findViewById(R.id.tvChUp);
        tvChDown = (Button)findViewById(R.id.tvChDown);
        tvVolUp = (Button)findViewById(R.id.tvVolUp);
        tvVolDown = (Button)findViewById(R.id.tvVolDown);
        tvLeft = (Button)findViewById(R.id.tvLeft);
        tvUp = (Button)findViewById(R.id.tvUp);
        tvRight = (Button)findViewById(R.id.tvRight);
        tvDown = (Button)findViewById(R.id.tvDown);
        tvEnter = (Button)findViewById(R.id.tvEnter);
        tvInput = (Button)findViewById(R.id.tvInput);
        tvMenu = (Button)findViewById(R.id.tvMenu);
        tvOption = (Button)findViewById(R.id.tvOption);
        tvBack = (Button)findViewById(R.id.tvBack);
        tv1 = (Button)findViewById(R.id.tv1); 
        tv2 = (Button)findViewById(R.id.tv2); 
        tv3 = (Button)findViewById(R.id.tv3); 
        tv4 = (Button)findViewById(R.id.tv4); 
        tv5 = (Button)findViewById(R.id.tv5); 
        tv6 = (Button)findViewById(R.id.tv6); 
        tv7 = (Button)findViewById(R.id.tv7); 
        tv8 = (Button)findViewById(R.id.tv8); 
        tv9 = (Button)findViewById(R.id.tv9); 
        tv0 = (Button)findViewById(R.id.tv0); 
        
        // All key buttons share one listener, which tells them apart by view id.
        tvPowerOn.setOnClickListener(keyListener);
        tvPowerOff.setOnClickListener(keyListener);
        tvMute.setOnClickListener(keyListener);
        tvChUp.setOnClickListener(keyListener);
        tvChDown.setOnClickListener(keyListener);
        tvVolUp.setOnClickListener(keyListener);
        tvVolDown.setOnClickListener(keyListener);
        tvLeft.setOnClickListener(keyListener);
        tvUp.setOnClickListener(keyListener);
        tvRight.setOnClickListener(keyListener);
        tvDown.setOnClickListener(keyListener);
        tvEnter.setOnClickListener(keyListener);
        tvInput.setOnClickListener(keyListener);
        tvMenu.setOnClickListener(keyListener);
        tvOption.setOnClickListener(keyListener);
        tvBack.setOnClickListener(keyListener);
        tv1.setOnClickListener(keyListener);
        tv2.setOnClickListener(keyListener);
        tv3.setOnClickListener(keyListener);
        tv4.setOnClickListener(keyListener);
        tv5.setOnClickListener(keyListener);
        tv6.setOnClickListener(keyListener);
        tv7.setOnClickListener(keyListener);
        tv8.setOnClickListener(keyListener);
        tv9.setOnClickListener(keyListener);
        tv0.setOnClickListener(keyListener);
    }
    
    /**
     * A long press toggles mode, swaps the label text, its colour and the button caption, then
     * plays a click and vibrates for 250 ms; returning true consumes the press so no ordinary
     * click follows.
     */
    private View.OnLongClickListener learnListener = new View.OnLongClickListener(){
        @Override
        public boolean onLongClick(View view) {
        	if(mode == 0){
        		modeLabel.setText(getString(R.string.txt_learning_mode));
        		modeLabel.setTextColor(-285273839);
        		learnButton.setText(getString(R.string.btn_quit_learning));
        		mode = 1;
        	}
        	else {
        		modeLabel.setText(getString(R.string.txt_op_mode));
        		modeLabel.setTextColor(-300871169);
        		learnButton.setText(getString(R.string.btn_into_learning));
        		mode = 0;
        	}
            view.playSoundEffect(SoundEffectConstants.CLICK);
            Vibrator t_vibrator = (Vibrator)getApplication().getSystemService(VIBRATOR_SERVICE);
            t_vibrator.vibrate(250);
            Log.v("tv", "Learning");
            return true;
        }
    };
    
    private View.OnClickListener keyListener = new View.OnClickListener(){
      	@Override
      	public void onClick(View v){
      		byte[] head = null;
      		byte[] scancode = null;
      		// Set to true by every mapped case; a view id outside the switch leaves it false, so
      		// nothing is sent.
      		boolean type = false;
      		
      		// the header differs between operation and learning mode
      		if(mode == 0){
      			head = new byte[]{(byte)0x0d, (byte)0xf2};
      		}
      		else{
      			head = new byte[]{(byte)0x20, (byte)0x49};
      		}
      		
      		// Example: in mode 0, tvVolUp sends head 0x0d 0xf2 with scancode 0x49 0x0c; in mode 1
      		// the same key sends head 0x20 0x49 with the same scancode.
      		switch(v.getId()){
      		case R.id.tvPowerOn:
      			Log.v("TV", "Power On");
      			type = true;
      			scancode = new byte[]{(byte)0x49, (byte)0x01};
      			break;
  			case R.id.tvPowerOff:
  				Log.v("TV", "Power Off");
      			type = true;
  				scancode = new byte[]{(byte)0x59, (byte)0x04};
  				break;
  			case R.id.tvMute:
  				Log.v("TV", "Mute");
      			type = true;
  				scancode = new byte[]{(byte)0x59, (byte)0x02};
  				break;
  			case R.id.tvChUp:
  				Log.v("TV", "tvChUp");
      			type = true;
  				scancode = new byte[]{(byte)0x49, (byte)0x0e};
  				break;
  			case R.id.tvChDown:
  				Log.v("TV", "tvChDown");
      			type = true;
  				scancode = new byte[]{(byte)0x49, (byte)0x0f};
  				break;
  			case R.id.tvVolUp:
  				Log.v("TV", "tvVolUp");
      			type = true;
  				scancode = new byte[]{(byte)0x49, (byte)0x0c};
  				break;
  			case R.id.tvVolDown:
  				Log.v("TV", "tvVolDown");
      			type = true;
  				scancode = new byte[]{(byte)0x49, (byte)0x0d};
  				break;
  			case R.id.tvLeft:
  				Log.v("TV", "tvLeft");
      			type = true;
  				scancode = new byte[]{(byte)0x49, (byte)0x08};
  				break;
  			case R.id.tvUp:
  				Log.v("TV", "tvUp");
      			type = true;
  				scancode = new byte[]{(byte)0x49, (byte)0x06};
  				break;
  			case R.id.tvRight:
  				Log.v("TV", "tvRight");
      			type = true;
  				scancode = new byte[]{(byte)0x49, (byte)0x09};
  				break;
  			case R.id.tvDown:
  				Log.v("TV", "tvDown");
      			type = true;
  				scancode = new byte[]{(byte)0x49, (byte)0x07};
  				break;
  			case R.id.tvEnter:
  				Log.v("TV", "tvEnter");
      			type = true;
  				scancode = new byte[]{(byte)0x49, (byte)0x02};
  				break;
  			case R.id.tvInput:
  				Log.v("TV", "tvInput");
      			type = true;
  				scancode = new byte[]{(byte)0x59, (byte)0x03};
  				break;
  			case R.id.tvMenu:
  				Log.v("TV", "tvMenu");
      			type = true;
  				scancode = new byte[]{(byte)0x49, (byte)0x03};
  				break;
  			case R.id.tvOption:
  				Log.v("TV", "tvOption");
      			type = true;
  				scancode = new byte[]{(byte)0x49, (byte)0x05};
  				break;
  			case R.id.tvBack:
  				Log.v("TV", "tvBack");
      			type = true;
  				scancode = new byte[]{(byte)0x49, (byte)0x04};
  				break;
  			
  			// Digit keys share first byte 0x96 with the digit in the second byte, except the 0
  			// key, which uses 0x0a.
  			case R.id.tv1:
  				Log.v("TV", "1");
      			type = true;
  				scancode = new byte[]{(byte)0x96, (byte)0x01};
  				break;
  			case R.id.tv2:
  				Log.v("TV", "2");
      			type = true;
  				scancode = new byte[]{(byte)0x96, (byte)0x02};
  				break;
  			case R.id.tv3:
  				Log.v("TV", "3");
      			type = true;
  				scancode = new byte[]{(byte)0x96, (byte)0x03};
  				break;
  			case R.id.tv4:
  				Log.v("TV", "4");
      			type = true;
  				scancode = new byte[]{(byte)0x96, (byte)0x04};
  				break;
  			case R.id.tv5:
  				Log.v("TV", "5");
      			type = true;
  				scancode = new byte[]{(byte)0x96, (byte)0x05};
  				break;
  			case R.id.tv6:
  				Log.v("TV", "6");
      			type = true;
  				scancode = new byte[]{(byte)0x96, (byte)0x06};
  				break;
  			case R.id.tv7:
  				Log.v("TV", "7");
      			type = true;
  				scancode = new byte[]{(byte)0x96, (byte)0x07};
  				break;
  			case R.id.tv8:
  				Log.v("TV", "8");
      			type = true;
  				scancode = new byte[]{(byte)0x96, (byte)0x08};
  				break;
  			case R.id.tv9:
  				Log.v("TV", "9");
      			type = true;
  				scancode = new byte[]{(byte)0x96, (byte)0x09};
  				break;
  			case R.id.tv0:
  				Log.v("TV", "0");
      			type = true;
  				scancode = new byte[]{(byte)0x96, (byte)0x0a};
  				break;
      		}
      		
      		// The click sound and vibration happen only when a command is actually sent.
      		if(type){
      			v.playSoundEffect(SoundEffectConstants.CLICK);
      			Vibrator t_vibrator = (Vibrator)getApplication().getSystemService(VIBRATOR_SERVICE);
      			t_vibrator.vibrate(250);
      			remote.sendPasswordCmd(section, head, scancode);
      			if(mode == 1){
      				// Each key press in learning mode replaces timer and dialog, so an earlier
      				// timer and dialog are cancelled and dismissed here first.
      				if(timer != null) timer.cancel();
      				if(dialog != null) dialog.dismiss();
      				// Timer(true) runs on a daemon thread, so it does not keep the process alive.
      				timer = new Timer(true);
      				// The first run comes after 1480*10 = 14800 ms and repeats every 10000 ms, but
      				// run() cancels the timer, so in practice it fires once.
      				timer.schedule(new DialogTimeoutTask(), 1480*10, 10000);
                    // Replaces the dialog field with a new dialog, so the timeout task and the
                    // next key press act on this one.
                    showLearningDialog();
      			}
      		}
      	}
      };
      
      /**
       * The OK button handler sends head 0x00 0x00 with scancode 0xab 0x54 for the same section,
       * then closes the dialog and stops its timer; its dialog parameter shadows the field.
       */
      DialogInterface.OnClickListener onCancel=new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			byte[] head = {0x00, 0x00};
			byte[] scancode = {(byte)0xab, (byte)0x54};
			remote.sendPasswordCmd(section, head, scancode);
			dialog.dismiss();
			// keyListener assigns timer before it shows the dialog, so the timer exists whenever
			// this dialog's OK is pressed.
			timer.cancel();
		}
      };
    
      /**
       * Runs on the Timer's own thread, not on the UI thread; cancelling the timer stops the
       * periodic repeats after the first run.
       */
      private class DialogTimeoutTask extends TimerTask{
  		@Override
  		public void run(){
  			dialog.dismiss();
  			timer.cancel();
  		}
      }    
      
      /**
       * Builds the learning dialog with one positive "OK" button wired to onCancel and stores it
       * in the dialog field before showing it.
       */
      void showLearningDialog(){
    	  dialog = new AlertDialog.Builder(this).create();
          dialog.setTitle(getString(R.string.txt_learning_mode));
          dialog.setMessage(getString(R.string.txt_learning_btn_desc));

          dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", onCancel);
          dialog.show();
      }
      
      /**
       * Static accessors for other package code; setTimer replaces the field without cancelling
       * the timer it held.
       */
      static int getMode(ActTVControl p_Activity) {
  		return p_Activity.mode;
  	}
      static DeviceSession getRemote(ActTVControl p_Activity) {
  		return p_Activity.remote;
  	}
      static String getSection(ActTVControl p_Activity) {
  		return p_Activity.section;
  	}
  	static Timer getTimer(ActTVControl p_Activity) {
  		return p_Activity.timer;
  	}
  	static AlertDialog getDialog(ActTVControl p_Activity) {
  		return p_Activity.dialog;
  	}
  	static void setMode(ActTVControl p_Activity, int p_mode) {
  		p_Activity.mode = p_mode;
  	}
  	static void setTimer(ActTVControl p_Activity, Timer p_timer) {
  		p_Activity.timer = p_timer;
  	}

}
