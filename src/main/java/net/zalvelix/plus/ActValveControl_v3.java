/*
 * Shows an on/off control for one valve and sends the chosen state as a raw packet with command
 * 154. onCreate takes the device session by list index and the matching CardRecord2 from
 * ActivityMain.pendingMessages by serial, closes the screen if either is missing, and otherwise
 * registers this activity as a data listener and sets buttons and image from the record's sequence
 * value. Incoming data passes from onDataReceived through messageHandler, where messages with what
 * 117 go to parseDeviceList, which appends new CardRecord2 entries to
 * ActivityMain.pendingMessages. onDestroy removes the listener when a device was found.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

import protocol.CardRecord2;
import protocol.TimedFlags;

public class ActValveControl_v3 extends Activity implements DataCallback {

	protected Button onButton;
	protected Button offButton;
	protected ImageView valveImage;
	
    private int listIndex = -1;						// Device list index
	private DeviceSession device = null;
	private int deviceId = -1;
	private int reservedInt = -1;
	private String sectionRfid = "";
	/**
	 * Set only in onCreate; its getSequenceUnsigned value decides which buttons and which valve
	 * image are shown.
	 */
	private CardRecord2 deviceInfo = null;

    /**
     * Must run after setContentView; both buttons share controlListener, which tells them apart by
     * view id.
     */
    private void bindViews() {
		onButton = (Button) findViewById(R.id.on);
		offButton = (Button) findViewById(R.id.off);
		valveImage = (ImageView) findViewById(R.id.imageView);
		
		onButton.setOnClickListener(controlListener);
        offButton.setOnClickListener(controlListener);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.valve_v3);
		
		bindViews();
		
		Log.i("AC Control", "Oncreate!");
		Intent intent = getIntent();
		listIndex = intent.getIntExtra("index", -1);
		deviceId = intent.getIntExtra("devID", -1);

        // When several records share the serial, the last one wins. With no match, deviceInfo
        // stays null and the screen closes below.
        for( CardRecord2 device : ActivityMain.pendingMessages) {
            if(device.getSerial() == deviceId) {
                deviceInfo = device;
            }
        }

		// Get device instance by index
		if(listIndex >= 0) {
			device = ActivityMain.devices.get(listIndex);
		}
		
		// This branch returns after finish(), so the subtype switch does not run.
		if(device == null || deviceInfo == null) {
			ActValveControl_v3.this.finish(); 
			return;
		} else {
			device.addDataListener(this);
		}
		
		Log.i("smartdevice.subType",  "devID=" + deviceId + ", smartdevice.subType=" + deviceInfo.getSequenceUnsigned());
        // Subtype 0 shows both buttons, 1 shows only Off, 2 shows only On. Any other value leaves the layout defaults.
        switch(deviceInfo.getSequenceUnsigned()) {
            case 0:
                onButton.setVisibility(View.VISIBLE);
                offButton.setVisibility(View.VISIBLE);
                valveImage.setImageResource(R.drawable.valve0);
                break;
            case 1:
                onButton.setVisibility(View.GONE);
                offButton.setVisibility(View.VISIBLE);
                valveImage.setImageResource(R.drawable.valve1);
                break;
            case 2:
                onButton.setVisibility(View.VISIBLE);
                offButton.setVisibility(View.GONE);
                valveImage.setImageResource(R.drawable.valve3);
                break;
            default:
                break;
        }
    }

    /**
     * The packet is four bytes of intToLeBytes(deviceId), a state byte of 0x02 for Off or 0x01 for
     * On, three zero bytes, then twelve 0x01 bytes, 20 bytes in all. The trailing run uses pad1,
     * so it is 0x01 bytes rather than the zero bytes written after the state.
     */
    private View.OnClickListener controlListener = new View.OnClickListener() {        // on, off button control
    	public void onClick(View v) {
    		v.playSoundEffect(SoundEffectConstants.CLICK);	// Sound effect
    		
			Vibrator vibrator = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
			vibrator.vibrate(250);    		
    		
			Log.i("devid",  "devid=" + deviceId);
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		
    		byte[] pad = new byte[1];
    		pad[0] = (byte) 0x00;
    		
    		byte[] pad1 = new byte[1];
    		pad1[0] = (byte) 0x01;
    		
    		baos.write(ActivityMain.intToLeBytes(deviceId), 0, 4);		// net_tx_pkt.device_id
    		
    		byte[] status = new byte[1];
    		byte[] status1 = new byte[1];
    		status[0] = (byte) 0x01;
    		status1[0] = (byte) 0x02;

        	switch(v.getId())
        	{
        		case R.id.off:
            		Log.i("Valve", "Off");
            		baos.write(status1, 0, 1);
            		baos.write(pad, 0, 1);
            		baos.write(pad, 0, 1);
            		baos.write(pad, 0, 1);
            		break;
        		case R.id.on:
            		Log.i("Valve", "On");
            		baos.write(status, 0, 1);
            		baos.write(pad, 0, 1);
            		baos.write(pad, 0, 1);
            		baos.write(pad, 0, 1);
            		break;
        	}        		
        	
			for(int i = 0; i < 12; i++) {
				baos.write(pad1, 0, 1);
			}   		

    		device.sendIoCtrlRaw(154, baos.toByteArray(), baos.toByteArray().length);
    	}
    };

   	/**
   	 * Created with the default constructor while the activity is being built, so handleMessage
   	 * runs on that thread's looper rather than on the thread that delivered the data.
   	 */
   	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			byte[] data = null;
			
			if(null != bundle) {
				data = bundle.getByteArray("data");				// Get message data
			}
			
			DeviceSession device = (DeviceSession)msg.obj;
			
			// parseDeviceList catches any exception it raises, so a short or missing payload only
			// prints the exception and adds no records.
			if(msg.what == 117) {
                Log.i("ActSwitchControl_v3:", msg.what + "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                parseDeviceList(data);
			}
		}
   	};
	
	/**
	 * Copies what, the sender object and the payload into a Message so processing happens in
	 * messageHandler; with null data no bundle is attached and the handler sees a null array.
	 */
	@Override
	public void onDataReceived(int what, Object obj, byte[] data) {
		Message msg = messageHandler.obtainMessage();	// Obtain message object
		
		msg.what = what;			// Same as the 'what' parameter
		msg.obj = obj;        // Catch device object
		
		if(data != null) {  
   	    	Bundle bundle = new Bundle();
   	    	bundle.putByteArray("data", data);
   	    	String dataStr = new String(data);
   	    	
			msg.setData(bundle);
		}
		
		messageHandler.sendMessage(msg);
	}

    /**
     * The null check covers the path where onCreate finished early without finding a device
     * session.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (device != null)
            device.removeDataListener(this);
    }

    /**
     * Reads a TimedFlags header, then getTimestamp() CardRecord2 entries starting at offset 8,
     * each 76 bytes long or 92 when getFlags() is 1. For example three entries with flags 0 start
     * at offsets 8, 84 and 160; with flags 1 at 8, 100 and 192. Entries parsed before an exception
     * stay in pendingMessages, and the method returns 0 in every case.
     */
    private int parseDeviceList(byte[] data) {
        try {
            TimedFlags stamped = new TimedFlags(data);
            int start = 8;
            int step = 76;

            if (stamped.getFlags() == 1) {
                step = 92;
            }

            for (int c = 0; c < stamped.getTimestamp(); c++) {
                CardRecord2 info = new CardRecord2(data, start + step * c, false);

                ActivityMain.pendingMessages.add(info);
                System.out.println(" ** id:" + info.getSerial() + ", :" + info.getLabel() + ", devType:" + info.getCardTypeUnsigned());
            }
        } catch (Exception ex) {
            System.out.println("Exception: " + ex);
        }
        return 0;
    }
}
