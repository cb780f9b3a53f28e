package net.zalvelix.plus;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * The Application: holds the app-wide context, the package type that picks the start route and
 * the login preferences that AuthHelper reads and writes.
 */
public class wiflyhome extends Application {
	/**
	 * 0 goes through the login checks at start; any other type opens the main screen. The setting
	 * "zalvelix.package" (a system property, 0 by default) picks it.
	 */
	public static int packageType = Integer.getInteger("zalvelix.package", 0);
	/** Set once the host query after a login has started, so it runs once per splash. */
	public static int unusedFlag = 0;
	/** 1 once a login has succeeded in this process. */
	public static int loginFlag = 0;
	/** The device locale's country, e.g. "CN"; it picks the server and probe addresses. */
	public static String countryCode = "";

	private static Context appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		countryCode = Locale.getDefault().getCountry();
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static Context getContext() {
		return appContext;
	}

	public static SharedPreferences getLoginPrefs() {
		return appContext.getSharedPreferences("Login", Context.MODE_PRIVATE);
	}
}
