/*
 * Lazily builds one Retrofit for AppConfig.baseUrl and reuses it for every AccountApi proxy it
 * creates.
 */
package app.auth;

import retrofit2.Retrofit;

public class ApiClient{
	private static Retrofit retrofit = null;

	public static AccountApi getAccountApi(){
		return getRetrofit().create(AccountApi.class);
	}

	public static Retrofit getRetrofit(){
		if (retrofit == null){
			retrofit = AuthHelper.createRetrofit(AppConfig.baseUrl);
		}
		return retrofit;
	}
}
