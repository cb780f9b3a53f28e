/*
 * Gathers the login-session helpers: cached reads of the cookie and install ID, typed reads and
 * synchronous writes of the preferences from wiflyhome.getLoginPrefs(), UserDb records keyed by
 * install ID, CameraDatabase rows, alert dialogs, and the Retrofit builder that ApiClient uses.
 * The cookie and install ID sit in static fields and are refilled from storage when they are unset
 * or hold their default values. setCookie writes through to the LOGIN_COOKIE preference, which
 * getCookie falls back to.
 */
package app.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import config.InstallIdProvider;

import net.zalvelix.plus.CameraDatabase;
import net.zalvelix.plus.wiflyhome;
import net.zalvelix.signin.model.IpcamDataV2;
import net.zalvelix.signin.model.User;
import net.zalvelix.signin.model.UserDb;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class AuthHelper{
	/**
	 * getCookie treats this value like an empty cache and rereads the stored cookie; the field is
	 * public and not final, so other code can change what counts as the default.
	 */
	public static String defaultCookie = "default_cookie";
	private static String installId;
	private static String cookie;

	public static boolean deleteInstallUser(){
		UserDb userDb = new UserDb(wiflyhome.getAppContext());
		return userDb.delete(AuthHelper.getInstallId());
	}

	/**
	 * Returns the cached value unless it is null, empty or defaultCookie, in which case it reloads
	 * LOGIN_COOKIE; with nothing stored the result is "" and the next call reads storage again.
	 */
	public static String getCookie(){
		if (cookie == null || cookie.equals("") || cookie.equals(defaultCookie)){
			cookie = wiflyhome.getLoginPrefs().getString("LOGIN_COOKIE", "");
		}
		return cookie;
	}

	public static String getCountryCode(){
		return wiflyhome.getLoginPrefs().getString("LOGIN_COUNTRYCODE", "+86");
	}

	/**
	 * Queries InstallIdProvider again while the cache is null or still equals
	 * InstallIdProvider.defaultId, so a default returned once is replaced when a real ID becomes
	 * available.
	 */
	public static String getInstallId(){
		if (installId == null || installId.equals(InstallIdProvider.defaultId)){
			installId = InstallIdProvider.getInstallId(wiflyhome.getAppContext());
		}
		return installId;
	}

	public static String getPassword(){
		return wiflyhome.getLoginPrefs().getString("LOGIN_PASSWORD", "");
	}

	public static String getPhone(){
		return wiflyhome.getLoginPrefs().getString("LOGIN_PHONE", "");
	}

	/**
	 * A missing status reads as 0, which LoginGate.getNeedAuthClass handles like any unlisted
	 * status and sends to the login screen.
	 */
	public static int getLoginStatus(){
		return wiflyhome.getLoginPrefs().getInt("LOGIN_STATUS", 0);
	}

	public static AlertDialog createAlertDialog(Context ctx, String title, String msg){
		return new AlertDialog.Builder(ctx).setTitle(title).setMessage(msg).setCancelable(true).setPositiveButton("ok", (DialogInterface.OnClickListener) null).create();
	}

	/**
	 * Looks up the user with a fresh InstallIdProvider value rather than the cached installId from
	 * getInstallId.
	 */
	public static User getCurrentUser(){
		Context context = wiflyhome.getAppContext();
		UserDb userDb = new UserDb(context);
		User user = userDb.findUserByInstallId(InstallIdProvider.getInstallId(wiflyhome.getAppContext()));
		return user;
	}

	/**
	 * True only when the stored int for this key is exactly 1; a missing key reads as -1, so it
	 * gives false, while the log reads with -100 to show missing keys apart from stored values.
	 */
	public static boolean isAuthorized(String action){
		boolean newRet = true;
		int newVal = 1;
		int newVal0 = -100;
		int newVal1 = -1;
		if (wiflyhome.getLoginPrefs().getInt(action, newVal1) != newVal){
			newRet = false;
		}
		Log.d(AuthHelper.class.getSimpleName(), "isAuthoorized: " + newRet + "/" + wiflyhome.getLoginPrefs().getInt(action, newVal0));
		return newRet;
	}

	public static boolean isBlank(String str){
		return (str == null) || str.isEmpty();
	}

	public static boolean isZero(int privilege){
		return privilege == 0;
	}

	public static boolean isValidEmail(String email){
		Pattern p = Pattern.compile("^[a-zA-Z0-9_.-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.[a-zA-Z0-9]{2,6}$");
		Matcher m = p.matcher(email);
		boolean b = m.matches();
		if (b){
			return true;
		}
		return false;
	}

	/**
	 * Retrofit tries converters in the order added, so scalars comes before Gson to keep String
	 * bodies raw; the RxJava adapter makes the rx.Observable return types in AccountApi possible.
	 */
	public static Retrofit createRetrofit(String baseUrl){
		return new Retrofit.Builder().baseUrl(baseUrl)
				.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
				.addConverterFactory(ScalarsConverterFactory.create())
				.addConverterFactory(GsonConverterFactory.create())
				.build();
	}

	/**
	 * A null array returns with the stored cameras untouched, while an empty array clears the
	 * tables and inserts nothing.
	 */
	public static void saveCameras(Context activity, IpcamDataV2[] cameras){
		if (cameras == null){
			return;
		}
		CameraDatabase camDb = new CameraDatabase(activity);
		for (IpcamDataV2 cam1 : cameras){
			if (cam1 != null && cam1.getPrivilege() != -1){
				cam1.getPrivilege();
			}
		}
		// If clearing fails, the error is only printed and the inserts below still run.
		try{
			camDb.clearAllTables();
		}catch (Exception e){
			e.printStackTrace();
		}
		camDb.close();
		for (IpcamDataV2 cam : cameras){
			if (cam == null){
				continue;
			}
			// 权限为 -1 时按 99 保存
			int privilege = cam.getPrivilege() == -1 ? 99 : cam.getPrivilege();
			AuthHelper.saveCamera(cam.getDid(), cam.getName(), cam.getPass(), privilege);
		}
	}

	/**
	 * The raw did is the lookup key for insertCameraIfAbsent, while the stored dev_id1 and
	 * view_pwd go through CameraDatabase.encodeName; name must be non-null because it is trimmed,
	 * and insert failures are printed and swallowed.
	 */
	public static void saveCamera(String did, String name, String pass, int privilege){
		ContentValues values = new ContentValues();
		values.put("cam_name", name.trim());
		values.put("dev_id1", CameraDatabase.encodeName(did));
		values.put("dev_id2", "c");
		values.put("view_pwd", CameraDatabase.encodeName(pass));
		values.put("reserv4", privilege);
		try{
			CameraDatabase.insertCameraIfAbsent(wiflyhome.getAppContext(), did, values);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Same row layout as saveCamera plus the isverify column.
	 */
	public static void saveCameraVerify(String did, String name, String pass, int privilege, int verify){
		ContentValues values = new ContentValues();
		values.put("cam_name", name.trim());
		values.put("dev_id1", CameraDatabase.encodeName(did));
		values.put("dev_id2", "c");
		values.put("view_pwd", CameraDatabase.encodeName(pass));
		values.put("isverify", verify);
		values.put("reserv4", privilege);
		try{
			CameraDatabase.insertCameraIfAbsent(wiflyhome.getAppContext(), did, values);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * commit() writes synchronously on the calling thread, so the value is on disk when this
	 * returns; its boolean result is ignored.
	 */
	public static void putIntPref(String key, int value){
		SharedPreferences.Editor editor = wiflyhome.getLoginPrefs().edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public static void putStringPref(String key, String value){
		SharedPreferences.Editor editor = wiflyhome.getLoginPrefs().edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static User insertUser(User user){
		UserDb userDb = new UserDb(wiflyhome.getAppContext());
		user = userDb.insert(user);
		return user;
	}

	/**
	 * An unchanged value returns early without a write; otherwise a copy is cached and persisted
	 * under LOGIN_COOKIE for getCookie to reload later.
	 */
	public static void setCookie(String c){
		if (cookie != null){
			if (cookie.equals(c)){
				return;
			}
			cookie = null;
		}
		cookie = new String(c);
		putStringPref("LOGIN_COOKIE", cookie);
	}

	/**
	 * The Handler binds to the calling thread's Looper, so this must run on such a thread; after
	 * timeLong milliseconds the dialog is dismissed and the activity finished, even if the user
	 * already pressed ok.
	 */
	public static void showAlertAndFinish(final Activity activity, String title, String msg, int timeLong){
		final AlertDialog dialog = AuthHelper.createAlertDialog(activity, title, msg);
		dialog.show();
		// dialog 的自动消失
		Handler hd = new Handler();
		hd.postDelayed(new Runnable(){
			@Override
			public void run(){
				dialog.dismiss();
				activity.finish();
			}
		},timeLong);
	}

	/**
	 * The dialog is not returned, so the caller cannot dismiss it; the user closes it with ok or
	 * back.
	 */
	public static void showAlert(Context ctx, String title, String msg){
		new AlertDialog.Builder(ctx).setTitle(title).setMessage(msg).setCancelable(true).setPositiveButton("ok",(DialogInterface.OnClickListener) null).show();
	}
}
