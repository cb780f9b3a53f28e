/*
 * Shows the launching intent's message extra in the tv_msg text view of the auth_dialog layout.
 */
package net.zalvelix.mqtt;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import net.zalvelix.plus.R;

public class NotificationReceiverActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.auth_dialog);

        TextView tvMessage = (TextView) findViewById(R.id.tv_msg);
        tvMessage.setText(getIntent().getStringExtra("message"));
    }
}
