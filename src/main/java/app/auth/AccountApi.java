package app.auth;

import net.zalvelix.signin.model.Result;

import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * Every call posts a raw String body as JSON; the caller builds the JSON text itself, and the
 * Scalars converter sends the String unchanged rather than letting Gson wrap it in quotes.
 */
public interface AccountApi {
	@Headers("Content-Type: application/json")
	@POST("app/3/delHost")
	g4.a_2<Result> delHost(@Body String body);

	@Headers("Content-Type: application/json")
	@POST("app/3/delUser")
	g4.a_2<Result> delUser(@Body String body);

	@Headers("Content-Type: application/json")
	@POST("app/3/discardHost")
	g4.a_2<Result> discardHost(@Body String body);

	@Headers("Content-Type: application/json")
	@POST("app/3/editHost")
	g4.a_2<Result> editHost(@Body String body);

	/**
	 * All endpoints share the "app/3/" prefix relative to the base URL, so the base URL must end
	 * with a slash for Retrofit to resolve these paths.
	 */
	@Headers("Content-Type: application/json")
	@POST("app/3/getGrant")
	g4.a_2<Result> getGrant(@Body String body);

	@Headers("Content-Type: application/json")
	@POST("app/3/getHost")
	g4.a_2<Result> getHost(@Body String body);

	@Headers("Content-Type: application/json")
	@POST("app/3/getPrivilege")
	g4.a_2<Result> getPrivilege(@Body String body);

	// 分配用户权限
	@Headers("Content-Type: application/json")
	@POST("app/3/grantUser")
	g4.a_2<Result> grantUser(@Body String body);

	@Headers("Content-Type: application/json")
	@POST("app/3/newEmpty")
	g4.a_2<Result> newEmpty(@Body String body);

	@Headers("Content-Type: application/json")
	@POST("app/3/newHost")
	g4.a_2<Result> newHost(@Body String body);

	@Headers("Content-Type: application/json")
	@POST("app/3/pushStatus")
	g4.a_2<Result> pushStatus(@Body String body);

	@Headers("Content-Type: application/json")
	@POST("app/3/refreshCookie")
	g4.a_2<Result> refreshCookie(@Body String body);

	@Headers("Content-Type: application/json")
	@POST("app/3/resendVerify")
	g4.a_2<Result> resendVerify(@Body String body);

	@Headers("Content-Type: application/json")
	@POST("app/3/resetPassword")
	g4.a_2<Result> resetPassword(@Body String body);

	/**
	 * Both the request and the reply are Result, so success or failure is read from the body
	 * rather than from the HTTP status alone.
	 */
	@Headers("Content-Type: application/json")
	@POST("app/3/userLogin")
	g4.a_2<Result> userLogin(@Body String body);

	@Headers("Content-Type: application/json")
	@POST("app/3/userSignup")
	g4.a_2<Result> userSignup(@Body String body);

	@Headers("Content-Type: application/json")
	@POST("app/3/verifySignup")
	g4.a_2<Result> verifySignup(@Body String body);
}
