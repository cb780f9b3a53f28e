package app.auth;

import config.ApiConfig;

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
}
