/*
 * Handles the Cancel button of the preset dialog; it does nothing itself, and the dialog closes on
 * its own.
 */
package net.zalvelix.plus;

import android.content.DialogInterface;

class PresetCancelListener implements DialogInterface.OnClickListener {
	final PresetLongClickListener presetListener;
	PresetCancelListener(PresetLongClickListener listener){
		presetListener = listener;
	}

	@Override
    public void onClick(DialogInterface dialog, int which) {
       
    }
}
