/*
 * Shows a live video dialog for one alarm zone, where the user steers the camera with arrow
 * buttons before confirming. The constructor finds the zone's CardState, binds the stream to a
 * TouchedView and starts AV on ActivityLiveView_v3.currentDevice2. Pressing an arrow sends a move
 * frame, and releasing it schedules a stop frame. Each button and a cancel stop the stream, and
 * only OK with a found zone sets resultFlags[0] and sends a record for the zone.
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
import protocol.RecordBuilder;

public class PositionAdjustDialog extends AlertDialog implements
android.content.DialogInterface.OnClickListener{
	private TouchedView touchedView = null;
	
	private int zoneId = -1;
	private CardState alarmZone = null;
	/**
	 * An array owned by the caller. Element 0 is set to 1 when OK sends the zone record, which is
	 * how the result reaches the caller.
	 */
	private int[] resultFlags = null;
	private int pendingState = 0;
	private Context context;
	
	public PositionAdjustDialog(Context context, int alarm, int[] result,
			int pending_state, String zone_name) {
		super(context);
		this.context = context;
		this.zoneId = alarm;
		this.resultFlags = result;
		this.pendingState = pending_state;
		
		// Find alarm zone info.
		this.alarmZone = null;
		// currentDevice2 must be non-null here. The first item whose getMode equals the zone id
		// wins, searching sceneItems before pendingScenes. If neither list matches, alarmZone
		// stays null and OK sends nothing.
		for (CardState zone : ActivityLiveView_v3.currentDevice2.sceneItems) {
			if (zone.getMode() == this.zoneId) {
				this.alarmZone = zone;
				break;
			}
		}
		// Fall back to the pending zones.
		if (this.alarmZone == null) {
			for (CardState zone : ActivityLiveView_v3.currentDevice2.pendingScenes) {
				if (zone.getMode() == this.zoneId) {
					this.alarmZone = zone;
					break;
				}
			}
		}

		// Build dialog
		LayoutInflater factory = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = factory.inflate(R.layout.setting_alarm_edit_snap, null);
		
		this.setView(view);
		this.setTitle(context.getText(R.string.please_adjust_tip) + " " + zone_name + " " + context.getText(R.string.position_tip));
		// setButton reports BUTTON1 and setButton2 reports BUTTON2, so onClick treats BUTTON2 as
		// OK.
		this.setButton(context.getText(R.string.btn_cancel), this);
		this.setButton2(context.getText(R.string.btn_ok), this);
		// Back key or outside touch: stop the stream as the cancel button does.
		this.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				onClick(dialog, DialogInterface.BUTTON1);
			}
		});
		
		Button btnRight = (Button)view.findViewById(R.id.btn_lv_pt_right);
		Button btnDown = (Button)view.findViewById(R.id.btn_lv_pt_down);
		Button btnLeft = (Button)view.findViewById(R.id.btn_lv_pt_left);
		Button btnUp = (Button)view.findViewById(R.id.btn_lv_pt_up);

		btnRight.setOnTouchListener(touchListener);
		btnDown.setOnTouchListener(touchListener);
		btnLeft.setOnTouchListener(touchListener);
		btnUp.setOnTouchListener(touchListener);

		// Set on the shared static field before startAV reads it below.
		ActivityMain.liveViewMode = 1;

		// Bind the AVStream.
		touchedView = (TouchedView)view.findViewById(R.id.view_live);
		
		int devIndex = ActivityMain.selectedDevIndex;
		if (ActivityLiveView_v3.currentDevice2 != null) {
			touchedView.bindDevice(ActivityLiveView_v3.currentDevice2, 0);
			ActivityLiveView_v3.currentDevice2.startAV(ActivityMain.liveViewMode, (byte)devIndex, 0);
		}
	}


	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent e) {

			int nAction = e.getAction();
			// On press, each arrow id maps to a move code sent with value 1: up 1, down 2, left 3,
			// right 4, centre 12. Ids not listed return false without sending.
			if(nAction == MotionEvent.ACTION_DOWN)
			{
				// move
				switch(v.getId())
				{
					case R.id.btn_lv_pt_left:
						sendMoveCommand((byte)3, (byte)1);
						break;
					case R.id.btn_lv_pt_right:
						sendMoveCommand((byte)4, (byte)1);
						Log.d("Vendral", "lv1_pt_right touch");
						break;
					case R.id.btn_lv_pt_up:
						sendMoveCommand((byte)1, (byte)1);
						break;
					case R.id.btn_lv_pt_down:
						sendMoveCommand((byte)2, (byte)1);
						break;
					case R.id.lv1_pt_center:
						sendMoveCommand((byte)12, (byte)1);
						break;
					case R.id.lv1_pt_left:
						sendMoveCommand((byte)3, (byte)1);
						break;
					case R.id.lv1_pt_right:
						sendMoveCommand((byte)4, (byte)1);
						Log.d("Vendral", "lv1_pt_right touch");
						break;
					case R.id.lv1_pt_up:
						sendMoveCommand((byte)1, (byte)1);
						break;
					case R.id.lv1_pt_down:
						sendMoveCommand((byte)2, (byte)1);
						break;
					default:
						return false;
				}
			}
			else if(nAction == MotionEvent.ACTION_UP)
			{
				// A release schedules the stop frame rather than sending it at once.
				sendStopDelayed();
			}

			return false;
		}
	};

	private void sendStopDelayed() {
		// The Handler binds to the calling thread's looper, here the thread delivering the touch,
		// and runs 500 ms later. It sends move code 0 with value 1 on control 9, checking only
		// that a device exists, not isConnected.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (ActivityLiveView_v3.currentDevice2 != null) {
					byte[] data = ApduCommands.FrameBuilder.frameWithByte(0, (byte)1);
					ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(9, data, 8);
				}
			}
		}, 500);
	}

	private void sendMoveCommand(byte msg, byte value) {
		// Frames are dropped without notice when no device is set or the device is not connected.
		if (ActivityLiveView_v3.currentDevice2 != null && ActivityLiveView_v3.currentDevice2.isConnected()) {
			byte[] data = ApduCommands.FrameBuilder.frameWithByte(msg, value);
			ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(9, data, 8);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// If the view or the device is missing, this returns before the stream is stopped.
		// Otherwise every button unbinds the view and stops AV before any OK work.
		if (touchedView == null)
			return;
		
		if (ActivityLiveView_v3.currentDevice2 == null)
			return;

		// Unbind the AVStream.
		touchedView.unbindDevice();
		
		ActivityLiveView_v3.currentDevice2.stopAV();

		if (which == DialogInterface.BUTTON2) {
			// Send alarm info.
			if (this.alarmZone == null)
				return;
			
			// Set before sending, so resultFlags[0] is 1 even if sendIoCtrlRaw returns a negative
			// code.
			resultFlags[0] = 1;
			byte[] record_bytes = RecordBuilder.buildRecord(zoneId, 1, alarmZone.getName());
			int nRet = ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(199, record_bytes, record_bytes.length);

			System.out.println("AlertDialog OK: nRet=" + nRet + ",stAlarmZone.getZoneId()=" + zoneId + ", stAlarmZone.getName()=" + alarmZone.getName());
		}
	}
}
