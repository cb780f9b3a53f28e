/*
 * Handles OK on the success alert with an empty body; the alert still closes through AlertDialog's
 * default button handling.
 */
package net.zalvelix.plus;

import android.content.DialogInterface;

class NeutralButtonListener implements DialogInterface.OnClickListener {

    final WifiSetResultTask wifiSetResultTask;

    NeutralButtonListener(WifiSetResultTask listener) {
        this.wifiSetResultTask = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
