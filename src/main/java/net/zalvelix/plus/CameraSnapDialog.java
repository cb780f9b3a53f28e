/*
 * Shows the live-view adjust dialog for a zone, working on the session at
 * ActivityMain.devices[selectedDevIndex] kept in alarmZone, and confirms with a 12-byte request of
 * type 180 carrying the zone id. Arrow presses send move commands and releases send a stop 500 ms
 * later. When the selected index is negative nothing is bound or streamed, move and stop commands
 * are dropped, and closing only unbinds the view.
 */
package net.zalvelix.plus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import java.util.Arrays;

import net.zalvelix.liveview.TouchedView;
import protocol.ApduCommands;

public class CameraSnapDialog extends AlertDialog implements
		DialogInterface.OnClickListener {

	private TouchedView liveView;
	private Context context;
	private int zoneIndex = -1;
	private int zoneId = 0;
	private int[] pixelData = null;
	/**
	 * Device session captured at construction; null when the index was negative, which makes the
	 * move and stop senders do nothing.
	 */
	private DeviceSession alarmZone = null;

	public CameraSnapDialog(Context context, String zoneName, int zoneId) {
        super(context);
        this.liveView = null;
        this.pixelData = null;
        this.alarmZone = null;
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.setting_alarm_edit_snap,
                null);
        setView(view);
        this.zoneId = zoneId;
        setTitle(context.getText(R.string.please_adjust_tip) + " " + zoneName + " " + context.getText(R.string.position_tip));
       
        // As in the zone dialog, the cancel label sits on BUTTON_POSITIVE and the OK label on
        // BUTTON_NEGATIVE.
        setButton(context.getText(R.string.btn_cancel), this);
        setButton2(context.getText(R.string.btn_ok), this);
        // Back key or outside touch: stop the stream as the cancel button does.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            }
        });
        Button imgRightBtn = (Button) view.findViewById(R.id.btn_lv_pt_right);
    	Button imgDownBtn = (Button) view.findViewById(R.id.btn_lv_pt_down);
    	Button imgLeftBtn = (Button) view.findViewById(R.id.btn_lv_pt_left);
    	Button imgUpBtn = (Button) view.findViewById(R.id.btn_lv_pt_up);
    	imgRightBtn.setOnTouchListener(touchListener);
    	imgDownBtn.setOnTouchListener(touchListener);
    	imgLeftBtn.setOnTouchListener(touchListener);
    	imgUpBtn.setOnTouchListener(touchListener);
    	ActivityMain.liveViewMode = 1;
        liveView = (TouchedView) view.findViewById(R.id.view_live);
    	final int index = ActivityMain.selectedDevIndex;
    	
    	if ( index >= 0 ) {
    		alarmZone = ActivityMain.devices.get(index);
    		liveView.bindDevice(alarmZone, 0);
    		
			alarmZone.startAV(ActivityMain.liveViewMode, (byte)index, 0);
		}
		 
    }
	
	// Direction codes: 1 up, 2 down, 3 left, 4 right, 12 home; speed 1
	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			// Move on press, delayed stop on release; returning false keeps the button's own touch
			// handling.
			if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
				
				switch (v.getId()) {
				case R.id.lv1_pt_right:
				case R.id.btn_lv_pt_right:
					sendMoveCommand((byte) 4, (byte) 1);
					Log.d("Marlo", "lv1_pt_right touch");
					break;
				case R.id.lv1_pt_left:
				case R.id.btn_lv_pt_left:
					sendMoveCommand((byte) 3, (byte) 1);
					break;
				case R.id.lv1_pt_up:
				case R.id.btn_lv_pt_up:
					sendMoveCommand((byte) 1, (byte) 1);
					break;
				case R.id.lv1_pt_down:
				case R.id.btn_lv_pt_down:
					sendMoveCommand((byte) 2, (byte) 1);
					break;
				case R.id.lv1_pt_center:
					sendMoveCommand((byte) 12, (byte) 1);
					break;
				}
			} else if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
				sendStopDelayed();
			}
			return false;
		}
	};
	
	private void sendStopDelayed() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// The field is read when the stop fires, after the 500 ms delay, not when the
				// button is released.
				DeviceSession device = alarmZone;
				if ( device != null ) {
					byte[] sBuf = ApduCommands.FrameBuilder.frameWithByte(0, (byte) 1);
					device.sendIoCtrlRaw(9, sBuf, 8);
				}
			}
		}, 500);
	}
	
	private void sendMoveCommand(byte direct, byte speed) {
		DeviceSession device = alarmZone;
		if ( device != null && device.isConnected() ) {
			byte[] sBuf = ApduCommands.FrameBuilder.frameWithByte(direct, speed);
			device.sendIoCtrlRaw(9, sBuf, 8);
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	
		if ( liveView == null ) {
			return ;
		}
		
		liveView.unbindDevice();
		
		// The index is read again here instead of using alarmZone, so the stream is stopped on the
		// device selected at close time.
		int validate = ActivityMain.selectedDevIndex;
		if (validate >= 0) {
		
			DeviceSession device = ActivityMain.devices.get(validate);
			device.stopAV();

			// BUTTON_NEGATIVE is the OK-labelled button, so only confirmation sends the request.
			if (which == DialogInterface.BUTTON_NEGATIVE) {
				// 12-byte request: zone id bytes, then a flag at offset 4
				byte[] sBuf = new byte[12];
				Arrays.fill(sBuf, (byte)0);
				// Bytes covered by neither the zone id nor the flag stay 0.
				byte[] bZoneId = ByteConverter.intToBytes(zoneId);
				System.arraycopy(bZoneId, 0, sBuf, 0, bZoneId.length);
			
				sBuf[4] = 	1;
				
				device.sendIoCtrlRaw(180, sBuf, 12);
			}
		}
	}
}
