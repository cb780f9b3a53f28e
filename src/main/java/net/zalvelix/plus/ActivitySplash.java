/*
 * Shows the splash screen, and on first run a privacy-consent dialog, then sends the user to the
 * main screen or to sign-in. onCreate reads a stored consent flag. Agreeing stores that flag and
 * calls enterMainOrLogin, which either schedules a jump to ActivityMain or calls enterAfterDelay.
 * enterAfterDelay checks the sign-in state after a pause and may ask the presenter to refresh the
 * cookie. The presenter answers through onResult with a request code, which stores the cookie,
 * syncs the local camera table with the server's list, retries login, or logs out.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import camera.control.AuthPresenter;
import camera.control.AuthPresenterImpl;
import app.auth.AuthHelper;
import app.auth.LoginGate;
import app.network.InternetCheckTask;
import app.auth.AppConfig;
import config.InitTask;
import listener.ResultListener;
import network.NetworkChecker;
import net.zalvelix.liveview.ViewSplash;
import net.zalvelix.signin.model.IpcamDataV2;
import net.zalvelix.signin.model.Result;
import net.zalvelix.signin.view.AuthLoginActivity;

public class ActivitySplash extends Activity implements ResultListener {
	final static String TAG = "ActivitySplash";

	/**
	 * Request codes the presenter hands back to onResult to say which call finished; any other
	 * code makes onResult return without navigating.
	 */
	private static final int REQUEST_LOGIN_RESULT = 5;
	/** What AuthPresenterImpl.login reports: the re-login after a failed cookie refresh. */
	private static final int REQUEST_RELOGIN_RESULT = 4;
	private static final int REQUEST_QUERY_IPCAMS_RESULT = 15;

	/**
	 * Static, so it outlives one activity instance within the process: the first enterAfterDelay
	 * waits 2500 ms, later ones wait 1000 ms.
	 */
	private static boolean firstLaunch = true;

	/**
	 * Set from the package info in onCreate and shown on the splash view; it stays empty if the
	 * package lookup fails.
	 */
	public static String versionName = "";
	AuthPresenter loginPresenter = null;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	AlertDialog privacyDialog;

	private static ActivitySplash instance;

	/**
	 * When the stored AppConfig value is null or still the default, InitTask is started first.
	 * With packageType 0, enterAfterDelay decides the target from the sign-in state; otherwise
	 * ActivityMain opens after one second without any sign-in check.
	 */
	private void enterMainOrLogin() {
		String phone = AppConfig.readValue(this);
		if (phone == null || phone.equals(AppConfig.DEFAULT_VALUE)) {
			InitTask initTask = new InitTask(getApplicationContext());
			initTask.execute();
		}
		ViewSplash splash = findViewById(R.id.splash);
		splash.setVersion(versionName);
		if (wiflyhome.packageType == 0) {
			enterAfterDelay();
		} else {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					Intent intent = new Intent(ActivitySplash.this, ActivityMain.class);
					startActivity(intent);
					finish();
					ActivitySplash.this.overridePendingTransition(
							R.anim.fadein, R.anim.fadeout);
				}
			}, 1000);
			firstLaunch = false;
		}
		// The fade is applied here for the splash itself, as well as on leaving it.
		ActivitySplash.this.overridePendingTransition(R.anim.fadein,
				R.anim.fadeout);
	}

	private void onPrivacyAgreed() {
		prefsEditor.putBoolean("Passed", true);
		// commit writes synchronously, so the flag is stored before navigation starts and the next
		// onCreate skips the dialog.
		prefsEditor.commit();
		enterMainOrLogin();
	}

	private void onPrivacyCancel(View v) {
		exitApp();
	}

	private void onPrivacyAgree(View v) {
		onPrivacyAgreed();
	}

	/**
	 * Marks the login status, drops stored cameras and the install user, then opens
	 * AuthLoginActivity. finish runs even if one of those steps throws, so the splash never stays
	 * on the back stack.
	 */
	private void logout() {
		Log.d(getClass().getCanonicalName(), "logout: ....................");
		loginPresenter.saveLoginStatus(8);
		try {
			CameraDatabase.deleteOtherCameras(this, 99);
			AuthHelper.deleteInstallUser();
			setResult(Activity.RESULT_OK);
			Intent intent = new Intent(this, AuthLoginActivity.class);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		finish();
	}

	private void exitApp() {
		finish();
	}

	private void showPrivacyDialog() {
		privacyDialog = new AlertDialog.Builder(this).create();
		// The custom layout is set on the dialog's window after show, replacing the default alert
		// content; setCancelable(false) leaves the two buttons as the only way to close it.
		privacyDialog.show();
		privacyDialog.setCancelable(false);
		Window window = privacyDialog.getWindow();
		if (window != null) {
			window.setContentView(R.layout.privacy_dialog);
			window.setGravity(Gravity.CENTER);
			window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			lp.dimAmount = 0.5f;
			window.setAttributes(lp);
			TextView textView = window.findViewById(R.id.tv_1);
			TextView tvCancel = window.findViewById(R.id.tv_cancel);
			TextView tvAgree = window.findViewById(R.id.tv_agree);
			tvCancel.setOnClickListener(this::onPrivacyCancel);
			tvAgree.setOnClickListener(this::onPrivacyAgree);
			String source = getString(R.string.txt_privacy_agreement1) + getString(R.string.txt_privacy_policy) + getString(R.string.txt_privacy_agreement2);
			textView.setText(source);
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			ssb.append(source);
			// the policy name is shown between brackets
			int start = source.indexOf("[");
			// Adds 2 for the two brackets around the policy name: with '[' at index 10 and a
			// 6-character name, the span runs from 10 to 18, bracket to bracket.
			int end = start + getString(R.string.txt_privacy_policy).length() + 2;
			ClickableSpan clickableSpan = new ClickableSpan() {
				public void onClick(View widget) {
					Uri uri = Uri.parse("http://www.vendor.example/privacy.html");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					startActivity(intent);
				}

				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setColor(getResources().getColor(R.color.blue_base));
					ds.setUnderlineText(true);
				}
			};
			ssb.setSpan(clickableSpan, start, end, 0);
			// Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			textView.setText(ssb, TextView.BufferType.SPANNABLE);
		}
	}

	@Override
	public void onResult(int requestCode, Result result) {
		int ret = result.getRet();
		String msg = result.getMsg();
		Intent intent = null;
		if (AuthHelper.isZero(ret)) {
			switch (requestCode) {
				case REQUEST_RELOGIN_RESULT:
				case REQUEST_LOGIN_RESULT: {
					AuthHelper.setCookie(result.getCookie());
					// unusedFlag lets getHosts run once per splash; onCreate resets it to 0.
					if (!NetworkChecker.isOffline(getApplicationContext()) && wiflyhome.unusedFlag == 0) {
						wiflyhome.unusedFlag = 1;
						loginPresenter.getHosts();
					}
					if (wiflyhome.packageType == 0) {
						AuthHelper.getInstallId();
						AuthHelper.getCookie();
						LoginGate.getInstance().getPhone();
					}
					return;
				}
			case REQUEST_QUERY_IPCAMS_RESULT:
				CameraDatabase dbAdapter = new CameraDatabase(this);
				IpcamDataV2[] list = result.getIpcams();
				if (list != null) {
					for (IpcamDataV2 obj : list) {
						if (obj == null) continue;
						int p;
						// A privilege of -1 is stored as 99, so 99 in the reserv4 column stands
						// for that case.
						if (obj.getPrivilege() == -1) {
							p = 99;
						} else {
							p = obj.getPrivilege();
						}
						Cursor c;
						try {
							// A known device id only has its privilege rewritten, and only when it
							// changed. An unknown id gets a new row with its id and password
							// encoded. Each camera has its own try, so one bad entry does not stop
							// the rest.
							c = dbAdapter.queryCameraByDevId(obj.getDid());
							if (c != null) {
								long rowId = c.getLong(0);
								int oldPriv = c.getInt(1);
								if (oldPriv != p) {
									dbAdapter.setCameraReserv4Instance((int) rowId, p);
								}
								c.close();
							} else {
								ContentValues cam = new ContentValues();
								if (obj.getName() != null) {
									cam.put("cam_name", obj.getName());
								}
								cam.put("dev_id1", CameraDatabase.encodeName(obj.getDid()));
								if (obj.getPass() != null) {
									cam.put("view_pwd", CameraDatabase.encodeName(obj.getPass()));
								}
								cam.put("reserv4", p);
								dbAdapter.addCamera(obj.getDid(), cam);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// Second pass: deletes local rows that match no server camera. Rows whose
				// privilege is above 3 and not 99 are kept untouched. A stored id matches when it
				// equals the same-length prefix of a server id, for example stored "ABC1" and
				// server "ABC1X". With a null list, every row that is checked is deleted.
				try {
					Cursor c = dbAdapter.queryAllCameras();
					while (c.moveToNext()) {
						long rowId = c.getLong(0);
						String uuid = CameraDatabase.decodeName(c.getString(2));
						int priv = c.getInt(10);
						if (priv > 3 && priv != 99) {
							continue;
						}
						boolean bBCCam = false;
						if (list != null) {
							for (IpcamDataV2 obj : list) {
								if (obj == null) continue;
								String c_uuid = obj.getDid();
								if (uuid.compareTo(c_uuid.substring(0, uuid.length())) == 0) {
									bBCCam = true;
									break;
								}
							}
						}
						if (bBCCam == false) {
							dbAdapter.deleteCamera((int) rowId);
						}
					}
					c.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				dbAdapter.close();
				intent = new Intent(this, ActivityMain.class);
				break;
			default:
				return;
			}
		} else {
			switch (requestCode) {
			case REQUEST_LOGIN_RESULT:
				// With no internet, the failed login is skipped and the main screen opens anyway.
				if (!InternetCheckTask.isConnected()) {
					intent = new Intent(this, ActivityMain.class);
					startActivity(intent);
					finish();
					ActivitySplash.this.overridePendingTransition(R.anim.fadein,
							R.anim.fadeout);
					return;
				}
				String phone = AuthHelper.getPhone();
				// An empty phone shows an alert and leaves the user on the splash.
				if (phone.isEmpty()) {
					MessageUtils.showAlertDialog(this,
							"",
							getString(R.string.txt_auth_cookie_invalid),
							getText(R.string.btn_ok));

				} else if (AuthHelper.getCountryCode().charAt(0) == '+') {
					// A country code starting with '+' is prefixed to the phone, and login is
					// retried only while online. Any other code logs out.
					phone = AuthHelper.getCountryCode() + AuthHelper.getPhone();
					if (!NetworkChecker.isOffline(getApplicationContext()))
						this.loginPresenter.login(phone, AuthHelper.getPassword());
				} else {
					logout();
				}
				return;
			case REQUEST_RELOGIN_RESULT:
				// A refused re-login (the stored password no longer signs in) ends on the sign-in screen.
				logout();
				return;
			case REQUEST_QUERY_IPCAMS_RESULT:
				// A failed camera query still goes to the main screen.
				intent = new Intent(this, ActivityMain.class);
				break;
			default:
				return;
			}
		}
		// Reached only by cases that set intent and break; every other case has already returned.
		startActivity(intent);
		finish();
		ActivitySplash.this.overridePendingTransition(R.anim.fadein,
				R.anim.fadeout);
	}

	@Override
	public void onStatus(int errorId) {
	}

	/**
	 * Creates the presenter lazily, then after the delay picks a target. With packageType 0 and a
	 * network, a class from LoginGate comes first. Next, a null, empty or default cookie goes to
	 * AuthLoginActivity. Next, if unusedFlag is 0 and internet is reachable, the cookie is
	 * refreshed and navigation waits for onResult. Every other case opens ActivityMain.
	 */
	void enterAfterDelay() {
		if (loginPresenter == null) {
			loginPresenter = new AuthPresenterImpl(this, this);
		}
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (wiflyhome.packageType == 0 && !NetworkChecker.isOffline(getApplicationContext())) {
					Class<?> cls = LoginGate.getInstance().getNeedAuthClass();
					if (cls != null) {
						Intent intent = new Intent(ActivitySplash.this, cls);
						startActivity(intent);
						finish();
						return;
					}
					String authCookie = AuthHelper.getCookie();
					if (authCookie == null || authCookie.equals("")
							|| authCookie.equals(AuthHelper.defaultCookie)) {
						Intent intent = new Intent(ActivitySplash.this, AuthLoginActivity.class);
						startActivity(intent);
						finish();
						return;
					}
					if (wiflyhome.unusedFlag == 0) {
						if (InternetCheckTask.isConnected()) {
							ActivitySplash.this.loginPresenter.refreshCookie();
							return;
						} else
							Log.i("Splash", "No internet");
					}

				}
				Intent intent = new Intent(ActivitySplash.this, ActivityMain.class);
				startActivity(intent);
				finish();
				ActivitySplash.this.overridePendingTransition(R.anim.fadein,
						R.anim.fadeout);
			}
		}, firstLaunch ? 2500 : 1000);
		firstLaunch = false;
		ActivitySplash.this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hides the status bar so the splash fills the screen.
		getWindow()
				.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		setContentView(R.layout.view_splash);
		instance = this;
		Log.i(TAG, "onCreate");
		// Reset so that one cookie refresh and one hosts query can happen per launch.
		wiflyhome.unusedFlag = 0;
		System.out.println("Parse.initialize");
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		prefs = getSharedPreferences("Privacy", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		// Defaults to false, so a fresh install shows the privacy dialog.
		boolean isPassed = prefs.getBoolean("Passed", false);
		if (!isPassed) {
			showPrivacyDialog();
		} else {
			enterMainOrLogin();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		if (grantResults.length > 0) {
			int grantResult = grantResults[0];
		}
	}
}
