/*
 * Declares the server's account and host endpoints as Retrofit POST calls under the app/3/ path.
 * Each call sends a JSON string that the caller has already built as the request body, with a
 * Content-Type: application/json header, and returns an rx.Observable of Result. The String body
 * goes out exactly as written because AuthHelper.createRetrofit adds the scalars converter ahead
 * of Gson. Callers get an implementation from ApiClient.getAccountApi, and the request runs only
 * when the Observable is subscribed.
 */
package app.auth;

import net.zalvelix.signin.model.Result;

import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface AccountApi {
	@Headers("Content-Type: application/json")
	@POST("app/3/changePassword")
	rx.Observable<Result> changePassword(@Body String body);

	@Headers("Content-Type: application/json")
	@POST("app/3/delHost")
	rx.Observable<Result> delHost(@Body String body);

	@Headers("Content-Type: application/json")
	@POST("app/3/delUser")
	rx.Observable<Result> delUser(@Body String body);

	@Headers("Content-Type: application/json")
	@POST("app/3/discardHost")
	rx.Observable<Result> discardHost(@Body String body);

	@Headers("Content-Type: application/json")
	@POST("app/3/editHost")
	rx.Observable<Result> editHost(@Body String body);

	@Headers("Content-Type: application/json")
	@POST("app/3/getGrant")
	rx.Observable<Result> getGrant(@Body String body);

	@Headers("Content-Type: application/json")
	@POST("app/3/getHost")
	rx.Observable<Result> getHost(@Body String body);

	@Headers("Content-Type: application/json")
	@POST("app/3/getPrivilege")
	rx.Observable<Result> getPrivilege(@Body String body);

	// 分配用户权限
	@Headers("Content-Type: application/json")
	@POST("app/3/grantUser")
	rx.Observable<Result> grantUser(@Body String body);

	@Headers("Content-Type: application/json")
	@POST("app/3/newEmpty")
	rx.Observable<Result> newEmpty(@Body String body);

	@Headers("Content-Type: application/json")
	@POST("app/3/newHost")
	rx.Observable<Result> newHost(@Body String body);

	@Headers("Content-Type: application/json")
	@POST("app/3/pushStatus")
	rx.Observable<Result> pushStatus(@Body String body);

	@Headers("Content-Type: application/json")
	@POST("app/3/refreshCookie")
	rx.Observable<Result> refreshCookie(@Body String body);

	@Headers("Content-Type: application/json")
	@POST("app/3/resendVerify")
	rx.Observable<Result> resendVerify(@Body String body);

	@Headers("Content-Type: application/json")
	@POST("app/3/resetPassword")
	rx.Observable<Result> resetPassword(@Body String body);

	@Headers("Content-Type: application/json")
	@POST("app/3/userLogin")
	rx.Observable<Result> userLogin(@Body String body);

	@Headers("Content-Type: application/json")
	@POST("app/3/userSignup")
	rx.Observable<Result> userSignup(@Body String body);

	@Headers("Content-Type: application/json")
	@POST("app/3/verifySignup")
	rx.Observable<Result> verifySignup(@Body String body);
}
