/*
 * Toggles whether the Wi-Fi password field shows its text, driven by the dialog's show-password
 * checkbox.
 */
package net.zalvelix.plus;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.CompoundButton;
import android.widget.EditText;

class PasswordVisibilityListener implements CompoundButton.OnCheckedChangeListener {

    final ManageWifiClickListener manageListener;
    final EditText passwordEdit;

    PasswordVisibilityListener(ManageWifiClickListener listener, EditText editText) {
        this.manageListener = listener;
        this.passwordEdit = editText;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checked uses HideReturnsTransformationMethod, which shows characters as typed; unchecked
        // masks them again with PasswordTransformationMethod.
        this.passwordEdit.setTransformationMethod(isChecked ? HideReturnsTransformationMethod.getInstance()
                : PasswordTransformationMethod.getInstance());
    }
}
