/*
 * Closes the Wi-Fi management dialog when its Cancel button is pressed, leaving the camera
 * settings and the activity's Wi-Fi labels unchanged.
 */
package net.zalvelix.plus;

import android.app.AlertDialog;
import android.view.View;

class CancelClickListener implements View.OnClickListener {

    final ManageWifiClickListener manageListener;
    final AlertDialog dialog;

    CancelClickListener(ManageWifiClickListener listener, AlertDialog dialog) {
        this.manageListener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        this.dialog.dismiss();
    }
}
