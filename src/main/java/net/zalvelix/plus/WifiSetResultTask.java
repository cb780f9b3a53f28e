/*
 * Runs ten seconds after a Wi-Fi change is sent: it closes the progress dialog held by
 * ApplyWifiClickListener and shows a fixed success alert with an OK button.
 */
package net.zalvelix.plus;

import android.app.AlertDialog;

class WifiSetResultTask implements Runnable {
    final ApplyWifiClickListener applyListener;

    WifiSetResultTask(ApplyWifiClickListener listener) {
        this.applyListener = listener;
    }

    @Override
    public void run() {
        this.applyListener.progressDialog.dismiss();
        AlertDialog.Builder alert = new AlertDialog.Builder(this.applyListener.manageListener.settingActivity);
        alert.setMessage(R.string.dialogWifiSetSuccess).setNeutralButton(R.string.btn_ok, new NeutralButtonListener(this));
        alert.show();
    }
}
