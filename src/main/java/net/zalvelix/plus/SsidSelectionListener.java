/*
 * Updates the security and signal labels of the Wi-Fi dialog whenever a network is chosen in the
 * spinner. It reads the access point at the same position in the shared list.
 */
package net.zalvelix.plus;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.p2p.pppp_api.Ex_SWifiAp;

class SsidSelectionListener implements AdapterView.OnItemSelectedListener {

    final ManageWifiClickListener manageListener;
    final TextView securityText;
    final TextView signalText;

    SsidSelectionListener(ManageWifiClickListener listener, TextView holdText, TextView signalText) {
        this.manageListener = listener;
        this.securityText = holdText;
        this.signalText = signalText;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the list directly, so the spinner must have been filled from this
        // same list, in the same order.
        Ex_SWifiAp wifiInfo = ActivitySettingAdvanced.getWifiList().get(position);
        String securityLabel;

        // Maps the numeric enctype to a label; values outside 0 to 6 show Unknown.
        if (wifiInfo.enctype == 0) {
            securityLabel = "Invalid";
        } else if (wifiInfo.enctype == 1) {
            securityLabel = "None";
        } else if (wifiInfo.enctype == 2) {
            securityLabel = "WEP";
        } else if (wifiInfo.enctype == 6) {
            securityLabel = "WPA2 AES";
        } else if (wifiInfo.enctype == 5) {
            securityLabel = "WPA2 TKIP";
        } else if (wifiInfo.enctype == 4) {
            securityLabel = "WPA AES";
        } else if (wifiInfo.enctype == 3) {
            securityLabel = "WPA TKIP";
        } else {
            securityLabel = "Unknown";
        }

        this.securityText.setText(securityLabel);
        // The signal is cast to int and shown as a percentage; for example, 73 becomes "73 %".
        this.signalText.setText(((int) wifiInfo.signal) + " %");
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
