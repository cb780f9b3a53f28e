package net.zalvelix.plus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The older hub's DVD tab: ActivitySmartHome opens it for a tab labelled func_dvd, with the hub's
 * "index" in ActivityMain.devices. Like its sibling tabs it holds that device and closes when
 * there is none; this tree has no DVD commands for it to send.
 */
public class ActDVDControl extends Activity {
	private DeviceSession device = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		int index = intent.getIntExtra("index", -1);
		if (index >= 0)
			device = ActivityMain.devices.get(index);
		// Closes the tab when no device matched, including when the index is missing.
		if (device == null)
			finish();
	}
}
