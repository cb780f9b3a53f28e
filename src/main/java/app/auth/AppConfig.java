package app.auth;

import android.content.Context;

import config.ApiConfig;
import config.InstallIdProvider;

import net.zalvelix.plus.wiflyhome;

public class AppConfig{

	public static final String baseUrl = ApiConfig.serverUrl;

	/**
	 * Name of the JSON field that carries the server result code.
	 */
	public static String resultField = "ret";
	
	/**
	 * When false, LoginGate never redirects to a login screen.
	 */
	public static boolean authEnabled = true;

	/** The stored phone number's value before any login. */
	public static final String DEFAULT_VALUE = "";

	/** The stored phone number, or DEFAULT_VALUE. */
	public static String readValue(Context context){
		return wiflyhome.getLoginPrefs().getString("LOGIN_PHONE", DEFAULT_VALUE);
	}

	/** The push token the server knows this installation by. */
	public static String getDeviceToken(Context context){
		return InstallIdProvider.getInstallId(context);
	}
}
