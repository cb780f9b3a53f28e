package config;

/**
 * The account and push server's address and the JSON keys of the push calls. The address is a
 * setting: the system property "zalvelix.server" (scheme, host and port), this machine by
 * default.
 */
public class ApiConfig {
	public static final String BASE_URL = System.getProperty("zalvelix.server", "http://127.0.0.1:18080");
	public static final String CN_BASE_URL = BASE_URL;
	public static final String baseUrl = BASE_URL;
	/** Retrofit's base URL, which must end with a slash. */
	public static final String serverUrl = BASE_URL + "/";

	public static final int TIMEOUT_MS = 10000;

	public static final String KEY_RESULT = "ret";
	public static final String KEY_DEVICE_TOKEN = "deviceToken";
	public static final String KEY_TYPE = "type";
	public static final String KEY_TOPIC = "topic";
}
