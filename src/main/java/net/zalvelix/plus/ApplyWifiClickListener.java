/*
 * Sends the Wi-Fi network picked in the management dialog to the camera when OK is pressed. It
 * finds the access point by its spinner position in the shared list from ActivitySettingAdvanced
 * and encodes it with the typed password. It then shows a progress dialog and posts a
 * WifiSetResultTask that later reads progressDialog.
 */
package net.zalvelix.plus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.p2p.pppp_api.Ex_IOCTRLSetWifiReq;
import com.p2p.pppp_api.Ex_SWifiAp;

class ApplyWifiClickListener implements View.OnClickListener {

    final ManageWifiClickListener manageListener;
    final EditText passwordEdit;
    final Spinner ssidSpinner;
    final AlertDialog dialog;
    /**
     * Set on each send, before the delayed task is posted, because WifiSetResultTask dismisses the
     * dialog through this field.
     */
    ProgressDialog progressDialog;

    ApplyWifiClickListener(ManageWifiClickListener listener, EditText editText, Spinner spinner, AlertDialog dialog) {
        this.manageListener = listener;
        this.passwordEdit = editText;
        this.ssidSpinner = spinner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        String wifiPassword = this.passwordEdit.getText().toString();
        Ex_SWifiAp selectedWifi = ActivitySettingAdvanced.getWifiList().get(this.ssidSpinner.getSelectedItemPosition());

        // An empty password shows a toast and returns before the dismiss below, so the dialog
        // stays open for another try.
        if (wifiPassword.length() == 0) {
            MessageUtils.showToast(this.manageListener.settingActivity, this.manageListener.settingActivity.getText(R.string.tips_all_field_can_not_empty).toString());
            return;
        } else if (ActivitySettingAdvanced.getCamera(this.manageListener.settingActivity) != null && selectedWifi != null) {
            byte[] wifiSettings = Ex_IOCTRLSetWifiReq.toBytes(selectedWifi.ssid, selectedWifi.mode, selectedWifi.enctype, wifiPassword.getBytes());
            // 29 is the IO control type of the set-Wi-Fi request built above
            ActivitySettingAdvanced.getCamera(this.manageListener.settingActivity).sendIoCtrlRaw(29, wifiSettings, wifiSettings.length);
            progressDialog = new ProgressDialog(this.manageListener.settingActivity);
            progressDialog.setTitle(R.string.dialogSettingStatus);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
            // The Handler is made on the UI thread, so the result task runs there after 10000 ms.
            new Handler().postDelayed(new WifiSetResultTask(this), 10000L);

            // The activity's labels switch at once to the chosen SSID in bold and a connecting
            // status, without waiting for a result.
            ActivitySettingAdvanced.getWifiSsidText(this.manageListener.settingActivity).setText(new String(selectedWifi.ssid).trim());
            ActivitySettingAdvanced.getWifiSsidText(this.manageListener.settingActivity).setTypeface(null, Typeface.BOLD);
            ActivitySettingAdvanced.getWifiStatusText(this.manageListener.settingActivity).setText(this.manageListener.settingActivity.getText(R.string.tips_wifi_connecting));
        }

        // Also reached when the camera or the access point is null; then the dialog closes and
        // nothing is sent.
        this.dialog.dismiss();
    }
}
