package stats;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts events per device in the app's preferences, e.g. each time a device is added.
 */
public class StatsReporter {
	public static void report(Context context, String deviceId, int event) {
		SharedPreferences prefs = context.getSharedPreferences("Stats", Context.MODE_PRIVATE);
		String key = deviceId + "/" + event;
		prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
	}
}
