/*
 * Wires an on and an off button to one listener that sends a single ControlBlock command for the
 * given feeder through the session. The button's id picks a command code, which is packed with the
 * feeder's serial and flags 2 and sent as a raw IO-control packet of type 154.
 */
package app.remote;

import android.content.Context;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.ActivityMain;
import net.zalvelix.plus.DeviceSession;
import net.zalvelix.plus.R;

import protocol.CardRecord2;
import protocol.ControlBlock;

public class SwitchPanel {
	private Context context;
	private ActivityLiveView_v3 liveView;
	private DeviceSession session;
	
	private CardRecord2 feeder;
	
	public SwitchPanel(Context context, ActivityLiveView_v3 liveView, DeviceSession session, View contentView, CardRecord2 feeder){
		this.context = context;
		this.session = session;
		this.liveView = liveView;
		this.feeder = feeder;
		
		bindViews(contentView);
	}
	
	private void bindViews(View contentView){
		TextView nameView = (TextView) contentView.findViewById(R.id.tv_name);
		if(nameView != null && feeder != null){
			nameView.setText(feeder.getLabel());
		}
		
		ImageButton on = (ImageButton) contentView.findViewById(R.id.ib_on);
		ImageButton off = (ImageButton) contentView.findViewById(R.id.ib_off);
		on.setOnClickListener(clickListener);
		off.setOnClickListener(clickListener);
	}
	
	/**
	 * Field initialisers run before the constructor body, so this listener already exists when
	 * bindViews attaches it to both buttons.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			if(session == null) return;
			
			view.playSoundEffect(SoundEffectConstants.CLICK);
			ActivityMain.vibrator.vibrate(150);
			
			int command = commandFor(view.getId());
			// Ids other than the two buttons map to -1, so nothing is sent for them.
			if(command <= 0) return;
			
			// command code is sent big-endian in the first two bytes
			ControlBlock cmd = new ControlBlock();
	        cmd.id = feeder.getSerial();
	        cmd.flags = 2;
	        cmd.padding[0] = (byte) ((command>>8)&0xFF);
	        cmd.padding[1] = (byte) (command&0xFF);
	        
	        byte[] bytes = cmd.toBytes();
			session.sendIoCtrlRaw(154, bytes, bytes.length);
		}
	};
	
	/**
	 * Maps ib_on to 1577 and ib_off to 1578; any other id yields -1.
	 */
	private int commandFor(int resourceId){
		switch (resourceId) {
		case R.id.ib_on:
			return 1577;

		case R.id.ib_off:
			return 1578;

		default:
			return -1;
		}
	}
}
