/*
 * Decides, from the stored login status, phone and cookie, which auth screen must be shown before
 * the app proceeds; null means none is needed. The single instance is created lazily, and its
 * other methods pass straight through to AuthHelper.
 */
package app.auth;

import android.util.Log;

import net.zalvelix.signin.view.AuthLoginActivity;
import net.zalvelix.signin.view.AuthRegisterVerifyActivity;

public class LoginGate{

	private static LoginGate instance;

	private LoginGate(){
		
	}

	public static LoginGate getInstance(){
		if (instance == null){
			instance = new LoginGate();
		}
		return instance;
	}

	public String getPassword(){
		return AuthHelper.getPassword();
	}

	public String getPhone(){
		return AuthHelper.getPhone();
	}

	/**
	 * Status -3 and any unlisted status lead to AuthLoginActivity; -2 leads to
	 * AuthRegisterVerifyActivity when a phone is stored; 2, 3 and 4 pass only when both phone and
	 * cookie are non-empty, so status 3 with an empty cookie still returns AuthLoginActivity.
	 */
	public Class getNeedAuthClass(){
		Class next = AuthLoginActivity.class;
		int loginStatus = AuthHelper.getLoginStatus();
		Log.d(getClass().getCanonicalName(), "getNeedAuthClass: loginStatus=" + loginStatus);
		switch (loginStatus){
			case -3:
				break;

			case -2:
			{
				// 已有手机号时转到注册验证页面
				next = AuthLoginActivity.class;
				String phone = AuthHelper.getPhone();
				if (phone != null && !phone.isEmpty()){
					next = AuthRegisterVerifyActivity.class;
				}
				break;
			}

			case 2:
			case 3:
			case 4:
			{
				next = null;
				// 手机号和cookie都存在才放行
				String phone = AuthHelper.getPhone();
				String c = AuthHelper.getCookie();
				if ((phone == null) || phone.isEmpty() || (c == null) || c.isEmpty()){
					next = AuthLoginActivity.class;
				}
				break;
			}
		}
		Log.d(AuthHelper.class.getCanonicalName(), "getNeedAuthClass: loginStatus=" + loginStatus + "/next=" + next);
		// With auth disabled, every status passes, after the checks above have run and been
		// logged.
		if (!AppConfig.authEnabled) {
			next = null;
		}

		return next;
	}
}
