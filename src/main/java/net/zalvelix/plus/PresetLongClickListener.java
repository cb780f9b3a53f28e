/*
 * Handles long presses on the live view's preset buttons. It works out which preset the pressed
 * view stands for, stores it in presetIndex and shows a confirmation dialog. The dialog's OK
 * button is a PresetMonitorConfirmListener, which reads that index back through getPresetIndex
 * when clicked, so the two share this listener's state.
 */
package net.zalvelix.plus;

import android.app.AlertDialog;
import android.view.View;

class PresetLongClickListener implements View.OnLongClickListener{
	private int presetIndex;
	final ActivityLiveView_v3 activity;

	@Override
	public boolean onLongClick(View view){
		// Returning false when no device is selected leaves the long press unconsumed and shows no
		// dialog.
		if(ActivityLiveView_v3.currentDevice2 == null)return false;
		try{
			System.out.println("PT Preset long click");
	    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityLiveView_v3.instance);
	    	alertDialog.setTitle(activity.getText(R.string.txt_ptz_preset));
	    	// Buttons 1 to 4 take their slot from getPresetSlot, and the monitor button uses the
	    	// fixed marker 100, which the confirm listener checks. An unmatched id keeps the
	    	// previous presetIndex and leaves the message empty.
	    	switch(view.getId()){
	    	case R.id.tv_lv_ptpreset_1:
	    		presetIndex = ActivityLiveView_v3.getPresetSlot(activity, 1);
	    		alertDialog.setMessage(activity.getText(R.string.txt_set_preset1));
	    		break;
	    	case R.id.tv_lv_ptpreset_2:
	    		presetIndex = ActivityLiveView_v3.getPresetSlot(activity, 2);
	    		alertDialog.setMessage(activity.getText(R.string.txt_set_preset2));
	    		break;
	    	case R.id.tv_lv_ptpreset_3:
	    		presetIndex = ActivityLiveView_v3.getPresetSlot(activity, 3);
	    		alertDialog.setMessage(activity.getText(R.string.txt_set_preset3));
	    		break;
	    	case R.id.tv_lv_ptpreset_4:
	    		presetIndex = ActivityLiveView_v3.getPresetSlot(activity, 4);
	    		alertDialog.setMessage(activity.getText(R.string.txt_set_preset4));
	    		break;
	    	case R.id.tv_lv_ptpreset_monitor:
	    		presetIndex = 100;
	    		alertDialog.setMessage(activity.getText(R.string.txt_set_preset_monitor));
	    		break;
	    	}
	    	int ok = R.string.btn_ok;
	    	alertDialog.setNegativeButton(activity.getText(ok), new PresetMonitorConfirmListener(this));
			alertDialog.setPositiveButton(R.string.btn_cancel, new PresetCancelListener(this));
			alertDialog.create().show();
		}catch(Exception e){
			System.out.println(e);
		}
		// The press counts as handled even when building the dialog threw.
		return true;
	}
	PresetLongClickListener(ActivityLiveView_v3 co)
	{
		activity = co;
		presetIndex = 1;
	}
	static int getPresetIndex(PresetLongClickListener listener)
	{
	    return listener.presetIndex;
	}
}
