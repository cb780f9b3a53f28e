package config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The id of this installation: made once and kept in the app's preferences.
 */
public class InstallIdProvider {
	/** What stands for "no install id yet". */
	public static final String defaultId = "";

	public static synchronized String getInstallId(Context context) {
		if (context == null) {
			return defaultId;
		}
		SharedPreferences prefs = context.getSharedPreferences("Install", Context.MODE_PRIVATE);
		String id = prefs.getString("InstallId", defaultId);
		if (id.equals(defaultId)) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("InstallId", id).commit();
		}
		return id;
	}
}
