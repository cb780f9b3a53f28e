/*
 * Shows a dialog with a live video view and four arrow buttons for steering the current device's
 * camera while a zone's snap position is adjusted. The constructor finds the zone's CardState
 * among ActivityLiveView_v3.currentDevice2.eventItems, binds the live view and starts the stream;
 * arrow presses send move commands and releases send a stop 500 ms later. Every close path stops
 * the stream, and only the OK-labelled button also sets the caller's result flag and sends the
 * zone record as I/O control type 199. ActivityLiveView_v3.currentDevice2 must be non-null when
 * the dialog is built.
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

import net.zalvelix.liveview.TouchedView;
import protocol.ApduCommands;
import protocol.CardState;
import protocol.Message2;
import protocol.RecordBuilder;

public class AlarmZoneAdjustDialog extends AlertDialog implements
		DialogInterface.OnClickListener {

	private TouchedView liveView = null;
	private Context context = null;
	private int zoneId = 0;
	/**
	 * Stays null when no event item matches zoneId; the OK button then only stops the stream.
	 */
	private CardState alarmZone = null;
	/**
	 * Caller-owned array; element 0 is set to 1 when the zone record is sent.
	 */
	private int[] resultBuffer = null;
	private int snapIndex = 0;

	public AlarmZoneAdjustDialog(Context context, int zoneId, final int[] result, int snapIndex, String zoneName) {
        super(context);
        this.context = context;
        this.zoneId = zoneId;
        this.resultBuffer = result;
        this.snapIndex = snapIndex;
        this.alarmZone = null;
       	// Keeps the first event item whose code equals Message2.nextId and whose CardState mode
       	// equals zoneId; the payload cast relies on such items carrying a CardState.
       	for (Message2 item : ActivityLiveView_v3.currentDevice2.eventItems) {
            if (item.code == Message2.nextId) {

				CardState obj = (CardState) item.payload;
				if (obj.getMode() == this.zoneId) {
					this.alarmZone = obj;
					break;
				}
			}
		}
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.setting_alarm_edit_snap,
                null);
        setView(view);
        setTitle(context.getText(R.string.please_adjust_tip) + " " + zoneName + " " + context.getText(R.string.position_tip));
       
        // setButton binds the cancel label to BUTTON_POSITIVE and setButton2 binds the OK label to
        // BUTTON_NEGATIVE, which is why onClick treats BUTTON_NEGATIVE as confirmation.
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
    	// liveViewMode is a shared static, set to 1 here before it is passed to startAV below.
    	ActivityMain.liveViewMode = 1;
        liveView = (TouchedView) view.findViewById(R.id.view_live);
    	final int index = ActivityMain.selectedDevIndex;
    	
    	liveView.bindDevice(ActivityLiveView_v3.currentDevice2, 0);
    	// The selected device index is narrowed to a byte for startAV and is not range-checked
    	// here.
    	ActivityLiveView_v3.currentDevice2.startAV(ActivityMain.liveViewMode, (byte)index, 0);
		 
    }
	
	// Direction codes: 1 up, 2 down, 3 left, 4 right, 12 home; speed 1
	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			// A press starts a move and a release schedules the stop, so the camera turns while
			// the button is held plus 500 ms.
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
			// Returning false leaves the event unconsumed, so the button still gets its normal
			// pressed and click handling.
			return false;
		}
	};
	
	private void sendStopDelayed() {
		// The Handler is created on the thread handling the touch, so the stop runs there; the
		// device is read when the stop fires, not at release time.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				DeviceSession device = ActivityLiveView_v3.currentDevice2;
				if ( device != null ) {
					// Direction 0 is sent as the stop code; unlike moves, it only requires a
					// non-null device, not isConnected.
					byte[] sBuf = ApduCommands.FrameBuilder.frameWithByte(0, (byte) 1);
					device.sendIoCtrlRaw(9, sBuf, 8);
				}
			}
		}, 500);
	}
	
	private void sendMoveCommand(byte direct, byte speed) {
		DeviceSession device = ActivityLiveView_v3.currentDevice2;
		// Moves are dropped silently when the device is missing or not connected.
		if ( device != null && device.isConnected() ) {
			byte[] sBuf = ApduCommands.FrameBuilder.frameWithByte(direct, speed);
			ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(9, sBuf, 8);
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	
		if ( liveView == null ) {
			return ;
		}

		if (ActivityLiveView_v3.currentDevice2 == null) return;
		
		// The view is unbound and the stream stopped before the button check, so both buttons and
		// cancel end the stream.
		liveView.unbindDevice();
		
		ActivityLiveView_v3.currentDevice2.stopAV();
		int nRet = -1;
		if (which == DialogInterface.BUTTON_NEGATIVE) {
			
			if (alarmZone == null)
				return ;
			// The flag is set before sending and stays 1 even if sendIoCtrlRaw fails; nRet is only
			// logged.
			resultBuffer[0] = 1;

			byte[] bytes = RecordBuilder.buildRecord(alarmZone.getMode(), 1, alarmZone.getName());
			
			nRet = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(199, bytes, bytes.length);
			System.out.println("AlertDialog OK: nRet=" + nRet + ",stAlarmZone.getZoneId()=" + alarmZone.getMode() + ", stAlarmZone.getName()=" + alarmZone.getName());
			
		}
	}
}
