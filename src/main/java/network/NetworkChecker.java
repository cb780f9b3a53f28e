package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the system whether a network is connected.
 */
public class NetworkChecker {
	/** True when no network is connected (DeviceSession registers a new camera on !check). */
	public static boolean check(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info == null || !info.isConnected();
	}

	public static boolean isOffline(Context context) {
		return check(context);
	}

	public static boolean isNetworkUnavailable(Context context) {
		return check(context);
	}
}
