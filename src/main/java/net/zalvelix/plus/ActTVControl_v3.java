/*
 * Shows a TV remote-control screen for one device taken from ActivityMain.devices and turns each
 * key press into a raw control packet sent through DeviceSession.sendIoCtrlRaw with command 155.
 * onCreate has to inflate the layout, run bindViews and resolve the device from the "index" extra
 * before any key can be pressed; if no device is found the activity finishes at once. All fifteen
 * key views share keyListener, which builds a packet from deviceId, one or two key values chosen
 * by view id, and trailing zero padding. A separate long-press listener flips a learning-mode flag
 * and swaps its labels.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

public class ActTVControl_v3 extends Activity {

	protected ImageButton chUpButton;
	protected ImageButton chDownButton;
	protected ImageButton volUpButton;
	protected ImageButton volDownButton;
	protected ImageButton powerButton;
	protected Button digit1Button;
	protected Button digit2Button;
	protected Button digit3Button;
	protected Button digit4Button;
	protected Button digit5Button;
	protected Button digit6Button;
	protected Button digit7Button;
	protected Button digit8Button;
	protected Button digit9Button;
	protected Button digit0Button;
	ScrollView  scrollView;							// Scroll view
	protected Button learnButton;
	protected TextView modeText;
	
    /**
     * Position in ActivityMain.devices from the "index" extra; -1 when the extra is absent, which
     * leaves device null and closes the screen.
     */
    private int listIndex = -1;						// Device list index
	/**
	 * Written as the first four bytes of every packet; stays -1 when the "devID" extra is missing.
	 */
	private int deviceId = -1;
	private DeviceSession device = null;
	private String sectionRfid = "";
	/**
	 * 0 means operating mode and 1 learning mode; only learnListener reads and flips it, and
	 * keyListener builds the same packets in either mode.
	 */
	private int learningMode = 0;

    /**
     * Must run after setContentView, because findViewById searches the inflated tv_v3 layout;
     * every key is routed to the single keyListener, which tells the keys apart by view id.
     */
    private void bindViews() {
    	scrollView = (ScrollView) findViewById(R.id.scrollView);

    	powerButton = (ImageButton)findViewById(R.id.power);
    	chUpButton = (ImageButton)findViewById(R.id.tv_ch_up);
    	chDownButton = (ImageButton)findViewById(R.id.tv_ch_down);
    	volUpButton = (ImageButton)findViewById(R.id.tv_vol_up);
    	volDownButton = (ImageButton)findViewById(R.id.tv_vol_down);
    	
    	digit1Button = (Button)findViewById(R.id.tv1);
    	digit2Button = (Button)findViewById(R.id.tv2);
    	digit3Button = (Button)findViewById(R.id.tv3);
    	digit4Button = (Button)findViewById(R.id.tv4);
    	digit5Button = (Button)findViewById(R.id.tv5);
    	digit6Button = (Button)findViewById(R.id.tv6);
    	digit7Button = (Button)findViewById(R.id.tv7);
    	digit8Button = (Button)findViewById(R.id.tv8);
    	digit9Button = (Button)findViewById(R.id.tv9);
    	digit0Button = (Button)findViewById(R.id.tv0);
    	
    	powerButton.setOnClickListener(keyListener);
    	chUpButton.setOnClickListener(keyListener);
    	chDownButton.setOnClickListener(keyListener);
    	volUpButton.setOnClickListener(keyListener);
    	volDownButton.setOnClickListener(keyListener);
    	
    	digit1Button.setOnClickListener(keyListener);
    	digit2Button.setOnClickListener(keyListener);
    	digit3Button.setOnClickListener(keyListener);
    	digit4Button.setOnClickListener(keyListener);
    	digit5Button.setOnClickListener(keyListener);
    	digit6Button.setOnClickListener(keyListener);
    	digit7Button.setOnClickListener(keyListener);
    	digit8Button.setOnClickListener(keyListener);
    	digit9Button.setOnClickListener(keyListener);
    	digit0Button.setOnClickListener(keyListener);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tv_v3);
		bindViews();
		
		Intent intent = getIntent();
		listIndex = intent.getIntExtra("index", -1);
		deviceId = intent.getIntExtra("devID", -1);
		// Only logged here; getStringExtra gives null when the extra is absent, replacing the
		// empty default.
		sectionRfid = intent.getStringExtra("section_rfid");
		Log.v("ActTVControl", "section_rfid=" + sectionRfid);

		// Get device instance by index
		if(listIndex >= 0) {
			device = ActivityMain.devices.get(listIndex);
		}
		// Also covers a negative index, since device is then still null; returning after finish
		// keeps the rest of onCreate from running.
		if(device == null) {
			ActTVControl_v3.this.finish(); 
			return;
		}
	}

    /**
     * Flips learningMode between 0 and 1 and sets the mode text, its colour and the button label
     * to match, then clicks and vibrates for 250 ms; returning true consumes the long press so no
     * ordinary click follows.
     */
    private View.OnLongClickListener learnListener = new Button.OnLongClickListener() {
    	public boolean onLongClick(View v) {
    		if(learningMode == 0) {
    			modeText.setText(getString(R.string.txt_learning_mode));
    			modeText.setTextColor(0xEEFF1111);
    			learnButton.setText(getString(R.string.btn_quit_learning));
    			learningMode = 1;
    		} else {
    			modeText.setText(getString(R.string.txt_op_mode));
    			modeText.setTextColor(0xEE1111FF);
    			learnButton.setText(getString(R.string.btn_into_learning));
    			learningMode = 0;
    		}
    		v.playSoundEffect(SoundEffectConstants.CLICK);	// Sound effect
    		
			Vibrator vibrator = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
			vibrator.vibrate(250);    		
    		Log.v("tv", "Learning");
			return true;
    	}     	
    };

    /**
     * Builds one packet per press: four bytes from intToLeBytes(deviceId), the key value, then 12
     * zero bytes. Digit keys write their value once, while power, channel and volume keys write it
     * twice. For example digit 5 gives deviceId, 11 and 12 zeros, 20 bytes; channel up gives
     * deviceId, 1, 1 and 12 zeros, 24 bytes.
     */
    private View.OnClickListener keyListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		v.playSoundEffect(SoundEffectConstants.CLICK);	// Sound effect

			Vibrator vibrator = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
			vibrator.vibrate(250);
				
    		byte[] pad = new byte[1];
    		pad[0] = (byte) 0x00;
    		
    		Log.i("devid",  "devid=" + deviceId);
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		baos.write(ActivityMain.intToLeBytes(deviceId), 0, 4);		// net_tx_pkt.device_id
        
        	// A view id not listed below writes no key value, leaving only the device id and
        	// padding, 16 bytes.
        	switch(v.getId())
        	{
        		case R.id.power:
            		Log.i("TV", "Power On");
            		baos.write(ActivityMain.intToLeBytes(5), 0, 4);
            		baos.write(ActivityMain.intToLeBytes(5), 0, 4);
            		break;

            	case R.id.tv0:
            		Log.v("TV", "0");	
            		baos.write(ActivityMain.intToLeBytes(17), 0, 4);
            		break;
            	case R.id.tv1:
            		Log.i("TV", "1");	
            		baos.write(ActivityMain.intToLeBytes(7), 0, 4);
            		break;
            			
            	case R.id.tv2:
            		Log.i("TV", "2");	
            		baos.write(ActivityMain.intToLeBytes(8), 0, 4);
            		break;
            		
            	case R.id.tv3:
            		Log.v("TV", "3");	
            		baos.write(ActivityMain.intToLeBytes(9), 0, 4);
            		break;
            		
            	case R.id.tv4:
            		Log.v("TV", "4");	
            		baos.write(ActivityMain.intToLeBytes(10), 0, 4);
            		break;
            	case R.id.tv5:
            		Log.v("TV", "5");	
            		baos.write(ActivityMain.intToLeBytes(11), 0, 4);
            		break;
            			
            	case R.id.tv6:
            		Log.v("TV", "6");	
            		baos.write(ActivityMain.intToLeBytes(12), 0, 4);
            		break;
            		
            	case R.id.tv7:
            		Log.v("TV", "7");	
            		baos.write(ActivityMain.intToLeBytes(13), 0, 4);
            		break;
            			
            	case R.id.tv8:
            		Log.v("TV", "8");	
            		baos.write(ActivityMain.intToLeBytes(14), 0, 4);
            		break;
            		
            	case R.id.tv9:
            		Log.v("TV", "9");	
            		baos.write(ActivityMain.intToLeBytes(15), 0, 4);
            		break;
            		
            	// These ids are the ones bound in bindViews (tv_ch_up and the others).
            	case R.id.tv_ch_up:
            		Log.i("TV", "tvChUp");	
            		baos.write(ActivityMain.intToLeBytes(1), 0, 4);
            		baos.write(ActivityMain.intToLeBytes(1), 0, 4);
            		break;
            	
            	case R.id.tv_ch_down:
            		Log.v("TV", "tvChDown");	
            		baos.write(ActivityMain.intToLeBytes(3), 0, 4);
            		baos.write(ActivityMain.intToLeBytes(3), 0, 4);
            		break;
            		
            	case R.id.tv_vol_up:
            		Log.v("TV", "tvVolUp");
            		baos.write(ActivityMain.intToLeBytes(4), 0, 4);
            		baos.write(ActivityMain.intToLeBytes(4), 0, 4);
            		break;
            	            	
            	case R.id.tv_vol_down:
            		Log.v("TV", "tvVolDown");
            		baos.write(ActivityMain.intToLeBytes(0), 0, 4);
            		baos.write(ActivityMain.intToLeBytes(0), 0, 4);
            		break;
            		
        	}
        	
			// The padding always follows the key value, so the packet length depends only on
			// whether the value was written once or twice.
			for(int i = 0; i < 12; i++) {
				baos.write(pad, 0, 1);
			}   		
    		
    		// Both toByteArray calls return arrays of the same length, so the length argument
    		// matches the data passed.
    		device.sendIoCtrlRaw(155, baos.toByteArray(), baos.toByteArray().length);
    	   }
    };
}
