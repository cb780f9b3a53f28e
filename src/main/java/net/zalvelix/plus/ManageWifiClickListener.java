/*
 * Builds and shows the Wi-Fi management dialog when its button is clicked. It inflates the form
 * and fills the SSID spinner from the shared access-point list of ActivitySettingAdvanced. It then
 * wires the spinner, the password checkbox, OK and Cancel to helper listeners, each given this
 * object so they can reach settingActivity. The spinner's positions match that list's indices, and
 * SsidSelectionListener and ApplyWifiClickListener rely on this.
 */
package net.zalvelix.plus;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

class ManageWifiClickListener implements Button.OnClickListener {

    /**
     * Context for the dialog, strings and toasts, and the activity whose camera and Wi-Fi labels
     * the helpers use.
     */
    final ActivitySettingAdvanced settingActivity;

    ManageWifiClickListener(ActivitySettingAdvanced activityParam) {
        this.settingActivity = activityParam;
    }

    @Override
    public void onClick(View view) {
        AlertDialog wifiDialog = new AlertDialog.Builder(this.settingActivity).create();
        wifiDialog.setTitle(this.settingActivity.getText(R.string.dialog_ManagWiFiNetworks));
        wifiDialog.setIcon(android.R.drawable.ic_menu_more);

        LayoutInflater factory = wifiDialog.getLayoutInflater();
        final View wifiConfigForm = factory.inflate(R.layout.manage_device_wifi, null);
        wifiDialog.setView(wifiConfigForm);

        final Spinner ssidSpinner = (Spinner) wifiConfigForm.findViewById(R.id.spinWiFiSSID);
        final TextView wifiSignalText = (TextView) wifiConfigForm.findViewById(R.id.txtWiFiSignal);
        final TextView wifiSecretyMode = (TextView) wifiConfigForm.findViewById(R.id.txtWiFiSecurity);
        final EditText passwordEdit = (EditText) wifiConfigForm.findViewById(R.id.edtWiFiPassword);
        CheckBox showHiddenPasswordCheckBox = (CheckBox) wifiConfigForm.findViewById(R.id.chbShowHiddenPassword);
        Button btnOk = (Button) wifiConfigForm.findViewById(R.id.btn_ok);
        Button btnCancel = (Button) wifiConfigForm.findViewById(R.id.btn_cancel);

        final String[] ssidArray = new String[ActivitySettingAdvanced.getWifiList().size()];

        for (int i = 0; i < ActivitySettingAdvanced.getWifiList().size(); i++) {
            // Turns the raw SSID into text; trim removes padding at both ends, since every
            // character up to U+0020, NUL included, is stripped.
            ssidArray[i] = (new String(ActivitySettingAdvanced.getWifiList().get(i).ssid)).trim();
        }

        // With no access points the controls are disabled, so OK can never index into an empty
        // list; Cancel stays usable.
        if (ActivitySettingAdvanced.getWifiList().size() == 0) {
            ssidSpinner.setEnabled(false);
            btnOk.setEnabled(false);
            showHiddenPasswordCheckBox.setEnabled(false);
            passwordEdit.setEnabled(false);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this.settingActivity,
                android.R.layout.simple_spinner_item,
                ssidArray
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ssidSpinner.setAdapter(adapter);

        ssidSpinner.setOnItemSelectedListener(new SsidSelectionListener(this, wifiSecretyMode, wifiSignalText));

        // Converts 5 dp to pixels for extra left padding; at density 2.0 this adds 10 px.
        final float scale = this.settingActivity.getResources().getDisplayMetrics().density;
        showHiddenPasswordCheckBox.setPadding(showHiddenPasswordCheckBox.getPaddingLeft() + (int) (5.0f * scale),
                showHiddenPasswordCheckBox.getPaddingTop(),
                showHiddenPasswordCheckBox.getPaddingRight(),
                showHiddenPasswordCheckBox.getPaddingBottom());
        showHiddenPasswordCheckBox.setOnCheckedChangeListener(new PasswordVisibilityListener(this, passwordEdit));

        // OK gets the dialog so it can dismiss it after sending.
        btnOk.setOnClickListener(new ApplyWifiClickListener(this, passwordEdit, ssidSpinner, wifiDialog));
        btnCancel.setOnClickListener(new CancelClickListener(this, wifiDialog));
        wifiDialog.show();
    }
}
