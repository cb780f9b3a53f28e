/*
 * Confirms the preset dialog. For the monitor marker 100 it sends a StatusRecord3 to the current
 * device as raw IO control 190; otherwise it asks the live view to apply the stored preset slot.
 */
package net.zalvelix.plus;

import android.content.DialogInterface;

import protocol.StatusRecord3;

class PresetMonitorConfirmListener  implements DialogInterface.OnClickListener{

	final PresetLongClickListener presetListener;
	PresetMonitorConfirmListener(PresetLongClickListener listener){
		presetListener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(PresetLongClickListener.getPresetIndex(presetListener) == 100){
    		StatusRecord3 r = new StatusRecord3();
    		r.mode = 1;
    		r.level = 1;
    		// The interval field carries the current camera index, narrowed to a short.
    		r.interval = (short) ActivityLiveView_v3.currentDevice2.camIndex;
    		r.count = 0;
    		r.kind = 0;
    		byte[] data = r.toBytes();
    		ActivityLiveView_v3.currentDevice2.sendIoCtrlRaw(190, data, data.length);
    	}else{
    		ActivityLiveView_v3.setPreset(presetListener.activity, PresetLongClickListener.getPresetIndex(presetListener));
    	}
	}
}
