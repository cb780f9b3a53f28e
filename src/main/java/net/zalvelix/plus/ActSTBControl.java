package net.zalvelix.plus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The older hub's set-top box tab: ActivitySmartHome opens it for a tab labelled func_stb, with
 * the hub's "index" in ActivityMain.devices. Like its sibling tabs it holds that device and closes
 * when there is none; this tree has no set-top box commands for it to send.
 */
public class ActSTBControl extends Activity {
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
