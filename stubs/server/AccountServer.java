/*
 * Stand-in for the app's account server, for tests and local tries: the real server behind
 * app.auth.AccountApi ("app/3/*"), the push subscription call of app.network.PushSubscribeTask
 * ("app/subPush") and the alarm history of ActivityEventList ("app/getAlarm") can't be had.
 *
 * A small local HTTP server (JDK HttpServer + gson). It keeps accounts, their cookies and install
 * ids, the verification codes "sent by SMS", each account's hosts (cameras and hubs) with the grants
 * between users, push subscriptions and alarms in memory, and computes every reply from what was
 * sent. Replies carry the fields net.zalvelix.signin.model.Result reads (ret, msg, cookie, token,
 * privilege, pushStatus, ipcams, users). The app's base URL must end with '/' (see url()).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BiFunction;

public final class AccountServer {

	// ret codes. Where a screen branches on a value or a message text, that value and text are used.
	public static final int OK = 0;
	/** getPrivilege: nobody holds the host yet (ActivitySetting then takes privilege 100/101). */
	public static final int HOST_FREE = 1;
	/** getPrivilege/newEmpty/discardHost/getGrant/grantUser: the host is another user's (ActivitySetting checks -1). */
	public static final int NO_PRIVILEGE = -1;
	/** userLogin: "Mobile is not verified" (AuthLoginActivity goes to AuthRegisterVerifyActivity). */
	public static final int NOT_VERIFIED = -2;
	/** userLogin/grantUser: "Password is incorrect"; changePassword: wrong old password, sent without msg. */
	public static final int WRONG_PASSWORD = -3;
	/** userSignup: "Mobile has been registered" (AuthRegisterActivity matches this text). */
	public static final int MOBILE_REGISTERED = -5;
	public static final int UNKNOWN_MOBILE = -10;
	public static final int WRONG_CODE = -11;
	public static final int ALREADY_VERIFIED = -12;
	/** resendVerify: "The interval is too short" (AuthRegisterVerifyActivity matches this text). */
	public static final int TOO_SOON = -13;
	public static final int BAD_TOKEN = -14;
	public static final int BAD_COOKIE = -20;
	public static final int COOKIE_EXPIRED = -21;
	public static final int NO_SUCH_HOST = -30;
	public static final int HOST_OWNED = -31;
	/** Missing InstID: the message names "InstID", which every sign-in screen matches. */
	public static final int NO_INSTID = -40;
	public static final int BAD_REQUEST = -41;

	public static final int PRIVILEGE_OWNER = 0;
	public static final int PRIVILEGE_IDLE = 99;
	static final long COOKIE_TTL_MS = 7L * 24 * 3600 * 1000;

	/** One camera or hub in an account. privilege 0 = host (owner), 1..3 = granted by grantedBy, 99 = idle. */
	public static final class Host {
		public final String did;
		public String type, name, pass, grantedBy;
		public int channel, privilege;

		public Host(String type, String did, String name, String pass, int privilege) {
			this.type = type;
			this.did = did;
			this.name = name;
			this.pass = pass;
			this.privilege = privilege;
		}

		Host copy() {
			Host h = new Host(type, did, name, pass, privilege);
			h.channel = channel;
			h.grantedBy = grantedBy;
			return h;
		}

		@Override
		public String toString() {
			return "Host{" + type + " " + did + " '" + name + "' privilege=" + privilege
					+ (grantedBy == null ? "" : " grantedBy=" + grantedBy) + "}";
		}
	}

	/** A push subscription: the install id (the app's device token) and the device id (topic). */
	public record Subscription(String installId, String did) {}

	private record Alarm(String did, long epochSeconds, int type, String name, String viewURL, String reason) {}

	private static final class Account {
		final String mobile;
		String mobileCC, name, email, password, code, token;
		boolean verified;
		long codeSentAt;
		final Set<String> installIds = new LinkedHashSet<>();
		final Map<String, Host> hosts = new LinkedHashMap<>();

		Account(String mobile) {
			this.mobile = mobile;
		}
	}

	private static final class Session {
		final String mobile, installId;
		long expiresAt;

		Session(String mobile, String installId, long expiresAt) {
			this.mobile = mobile;
			this.installId = installId;
			this.expiresAt = expiresAt;
		}
	}

	/** A failed request: its ret and message (null = no msg in the reply). */
	private static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int ret;

		Fail(int ret, String msg) {
			super(msg, null, false, false);
			this.ret = ret;
		}
	}

	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final Map<String, Session> cookies = new HashMap<>();
	private final Set<Subscription> subscriptions = new LinkedHashSet<>();
	private final List<Alarm> alarms = new ArrayList<>();
	/** Phone check codes "sent by SMS": "uid,phone" -> code. */
	private final Map<String, String> phoneCodes = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private long resendIntervalMs = 0;
	private final HttpServer http;

	private AccountServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::exchange);
	}

	/** Starts the server on 127.0.0.1:port (0 = any free port). */
	public static AccountServer start(int port) throws IOException {
		AccountServer s = new AccountServer(port);
		s.http.start();
		return s;
	}

	/** The base URL for the app, with the trailing '/' Retrofit needs, e.g. "http://127.0.0.1:18080/". */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	/** Runs the server on the port in args[0] (default 18080) until the process is killed. */
	public static void main(String[] args) throws IOException, InterruptedException {
		AccountServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
		System.out.println("Account server stand-in listening at " + s.url());
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- test-side accessors

	/** Adds an account as if registered (and verified when verified is true). */
	public synchronized void addAccount(String mobile, String mobileCC, String name, String password, String email, boolean verified) {
		Account a = new Account(mobile);
		a.mobileCC = mobileCC;
		a.name = name;
		a.password = password;
		a.email = email;
		a.verified = verified;
		accounts.put(mobile, a);
	}

	public synchronized boolean hasAccount(String mobile) {
		return accounts.containsKey(mobile);
	}

	public synchronized boolean isVerified(String mobile) {
		return account(mobile).verified;
	}

	/** The account's current password (after a reset it is the one "sent by SMS"). */
	public synchronized String password(String mobile) {
		return account(mobile).password;
	}

	/** The last verification code "sent by SMS" to this mobile, or null. */
	public synchronized String lastVerificationCode(String mobile) {
		Account a = accounts.get(mobile);
		return a == null ? null : a.code;
	}

	/** The install ids that registered or signed in to this account. */
	public synchronized List<String> installIds(String mobile) {
		return new ArrayList<>(account(mobile).installIds);
	}

	/** Puts a host into an account (privilege 0 = its host/owner, 99 = idle). */
	public synchronized void addHost(String mobile, String type, String did, String name, String pass, int privilege) {
		account(mobile).hosts.put(did, new Host(type, did, name, pass, privilege));
	}

	/** Copies of the account's hosts, in the order added. */
	public synchronized List<Host> hosts(String mobile) {
		List<Host> list = new ArrayList<>();
		for (Host h : account(mobile).hosts.values()) list.add(h.copy());
		return list;
	}

	/** Makes every cookie of the account expired, as if COOKIE_TTL_MS had passed. */
	public synchronized void expireCookies(String mobile) {
		for (Session s : cookies.values()) if (s.mobile.equals(mobile)) s.expiresAt = 0;
	}

	/** Shortest time between two codes for one mobile ("The interval is too short"); 0 (the default) = no limit. */
	public synchronized void setResendInterval(long millis) {
		resendIntervalMs = millis;
	}

	public synchronized List<Subscription> pushSubscriptions() {
		return new ArrayList<>(subscriptions);
	}

	/** Records an alarm of a device for app/getAlarm. */
	public synchronized void addAlarm(String did, long epochSeconds, int type, String name, String viewURL, String reason) {
		alarms.add(new Alarm(did, epochSeconds, type, name, viewURL, reason));
	}

	/** The last phone check code "sent by SMS" for this device uid and phone, or null. */
	public synchronized String phoneCheckCode(String uid, String phone) {
		return phoneCodes.get(uid + "," + phone);
	}

	private Account account(String mobile) {
		Account a = accounts.get(mobile);
		if (a == null) throw new IllegalArgumentException("no account " + mobile);
		return a;
	}

	// ---------------------------------------------------------------- HTTP

	private void exchange(HttpExchange ex) throws IOException {
		if ("GET".equals(ex.getRequestMethod()) && ex.getRequestURI().getPath().endsWith(".php")) {
			phoneCheck(ex);
			return;
		}
		int status = 200;
		JsonObject reply;
		try (InputStream in = ex.getRequestBody()) {
			String path = ex.getRequestURI().getPath();
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			JsonObject req = null;
			try {
				JsonElement e = JsonParser.parseString(body);
				if (e.isJsonObject()) req = e.getAsJsonObject();
			} catch (RuntimeException e) {
				// not JSON: answered below
			}
			if (!"POST".equals(ex.getRequestMethod())) {
				status = 405;
				reply = result(BAD_REQUEST, "POST only");
			} else if (req == null) {
				reply = result(BAD_REQUEST, "Body is not a JSON object");
			} else {
				reply = answer(path, req);
				if (reply == null) {
					status = 404;
					reply = result(BAD_REQUEST, "No such endpoint: " + path);
				}
			}
		} catch (RuntimeException e) {
			status = 500;
			reply = result(BAD_REQUEST, "Server error: " + e);
		}
		byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static JsonObject result(int ret, String msg) {
		JsonObject o = new JsonObject();
		o.addProperty("ret", ret);
		if (msg != null) o.addProperty("msg", msg);
		return o;
	}

	/** The app/3 endpoints: each gets the request and its InstID. */
	private final Map<String, BiFunction<JsonObject, String, JsonObject>> app3 = Map.ofEntries(
			Map.entry("userSignup", this::register),
			Map.entry("verifySignup", this::registerVerify),
			Map.entry("resendVerify", this::sendVerification),
			Map.entry("userLogin", this::login),
			Map.entry("resetPassword", this::resetPassword),
			Map.entry("refreshCookie", this::refreshCookie),
			Map.entry("changePassword", this::changePassword),
			Map.entry("delUser", this::deleteUser),
			Map.entry("getHost", (req, inst) -> withHosts(ok(), session(req, inst))),
			Map.entry("newHost", this::newHost),
			Map.entry("newEmpty", this::newIdle),
			Map.entry("editHost", this::editHost),
			Map.entry("delHost", this::delHost),
			Map.entry("discardHost", this::discardHost),
			Map.entry("getPrivilege", this::queryPrivilege),
			Map.entry("getGrant", this::getAuthedUser),
			Map.entry("grantUser", this::grantUser),
			Map.entry("pushStatus", this::pushStatus));

	/** The reply for a path, or null for an unknown path. */
	private synchronized JsonObject answer(String path, JsonObject req) {
		try {
			if (path.equals("/app/subPush")) return subPush(req);
			if (path.equals("/app/getAlarm")) return getAlarm(req);
			BiFunction<JsonObject, String, JsonObject> endpoint =
					path.startsWith("/app/3/") ? app3.get(path.substring("/app/3/".length())) : null;
			if (endpoint == null) return null;
			String inst = str(req, "InstID");
			if (inst == null) throw new Fail(NO_INSTID, "InstID is missing");
			return endpoint.apply(req, inst);
		} catch (Fail f) {
			return result(f.ret, f.getMessage());
		}
	}

	// ---------------------------------------------------------------- account endpoints

	private JsonObject register(JsonObject req, String inst) {
		String mobile = need(req, "mobile"), password = need(req, "password");
		if (accounts.containsKey(mobile)) throw new Fail(MOBILE_REGISTERED, "Mobile has been registered");
		Account a = new Account(mobile);
		a.mobileCC = str(req, "mobileCC");
		a.name = str(req, "fullname");
		a.email = str(req, "email");
		a.password = password;
		a.installIds.add(inst);
		accounts.put(mobile, a);
		sendCode(a);
		JsonObject r = result(OK, "Verification code has been sent");
		r.addProperty("token", a.token);
		return r;
	}

	private JsonObject sendVerification(JsonObject req, String inst) {
		Account a = known(need(req, "mobile"));
		if (a.verified) throw new Fail(ALREADY_VERIFIED, "Mobile is already verified");
		if (System.currentTimeMillis() - a.codeSentAt < resendIntervalMs) throw new Fail(TOO_SOON, "The interval is too short");
		sendCode(a);
		JsonObject r = result(OK, "Verification code has been sent");
		r.addProperty("token", a.token);
		return r;
	}

	/** Checks a code sent at sign-up, at resendVerify or for a new host (newHost). */
	private JsonObject registerVerify(JsonObject req, String inst) {
		Account a = known(need(req, "mobile"));
		String token = str(req, "token");
		if (token != null && !token.equals(a.token)) throw new Fail(BAD_TOKEN, "Token is invalid");
		if (a.code == null || !a.code.equals(str(req, "code"))) throw new Fail(WRONG_CODE, "Verification code is incorrect");
		a.verified = true;
		a.installIds.add(inst);
		JsonObject r = ok();
		r.addProperty("cookie", newCookie(a, inst));
		return r;
	}

	private JsonObject login(JsonObject req, String inst) {
		Account a = known(need(req, "mobile"));
		if (!a.password.equals(str(req, "password"))) throw new Fail(WRONG_PASSWORD, "Password is incorrect");
		if (!a.verified) throw new Fail(NOT_VERIFIED, "Mobile is not verified");
		a.installIds.add(inst);
		JsonObject r = ok();
		r.addProperty("cookie", newCookie(a, inst));
		return withHosts(r, a);
	}

	/** Sets a new 6-digit password and "sends it by SMS" (read it with password(mobile)). */
	private JsonObject resetPassword(JsonObject req, String inst) {
		Account a = known(need(req, "mobile"));
		a.password = digits(6);
		return result(OK, "A new password has been sent by SMS");
	}

	private JsonObject refreshCookie(JsonObject req, String inst) {
		Account a = session(req, inst);
		cookies.remove(str(req, "cookie"));
		JsonObject r = ok();
		r.addProperty("cookie", newCookie(a, inst));
		return r;
	}

	private JsonObject changePassword(JsonObject req, String inst) {
		Account a = session(req, inst);
		// No msg: AuthChangePasswdActivity shows its wrong-password text only for ret -3 without msg.
		if (!a.password.equals(str(req, "oldPassword"))) throw new Fail(WRONG_PASSWORD, null);
		a.password = need(req, "newPassword");
		return ok();
	}

	private JsonObject deleteUser(JsonObject req, String inst) {
		Account a = session(req, inst);
		for (Host h : a.hosts.values()) if (h.privilege == PRIVILEGE_OWNER) dropGrants(a.mobile, h.did);
		accounts.remove(a.mobile);
		cookies.values().removeIf(s -> s.mobile.equals(a.mobile));
		return ok();
	}

	// ---------------------------------------------------------------- host endpoints

	private JsonObject newHost(JsonObject req, String inst) {
		Account a = session(req, inst);
		String did = need(req, "hostID");
		Account owner = owner(did);
		if (owner != null && owner != a) throw new Fail(HOST_OWNED, "Host is owned by another user");
		Host h = a.hosts.computeIfAbsent(did, d -> new Host(null, d, null, null, PRIVILEGE_OWNER));
		h.privilege = PRIVILEGE_OWNER;
		h.grantedBy = null;
		setHostFields(h, req);
		// A code "sent by SMS" for the new host, which AuthIpcamVerifyActivity checks through verifySignup.
		sendCode(a);
		JsonObject r = ok();
		r.addProperty("token", a.token);
		return r;
	}

	private JsonObject newIdle(JsonObject req, String inst) {
		Account a = session(req, inst);
		String did = need(req, "hostID");
		Host h = a.hosts.get(did);
		if (h == null) {
			if (owner(did) != null) throw new Fail(NO_PRIVILEGE, "No privilege");
			h = new Host(null, did, null, null, PRIVILEGE_IDLE);
			a.hosts.put(did, h);
		}
		setHostFields(h, req);
		return ok();
	}

	private JsonObject editHost(JsonObject req, String inst) {
		setHostFields(held(session(req, inst), req), req);
		return ok();
	}

	private JsonObject delHost(JsonObject req, String inst) {
		Account a = session(req, inst);
		Host h = held(a, req);
		if (h.privilege == PRIVILEGE_OWNER) dropGrants(a.mobile, h.did);
		a.hosts.remove(h.did);
		return ok();
	}

	/** Gives up being the host's owner; the host stays in the account as idle (99). */
	private JsonObject discardHost(JsonObject req, String inst) {
		Host h = held(session(req, inst), req);
		if (h.privilege != PRIVILEGE_OWNER) throw new Fail(NO_PRIVILEGE, "No privilege");
		h.privilege = PRIVILEGE_IDLE;
		return ok();
	}

	/** ret 0 + privilege when the account holds the host, 1 when nobody owns it, -1 when another user does. */
	private JsonObject queryPrivilege(JsonObject req, String inst) {
		Account a = session(req, inst);
		String did = need(req, "hostID");
		Host h = a.hosts.get(did);
		if (h != null) {
			JsonObject r = ok();
			r.addProperty("privilege", h.privilege);
			return r;
		}
		if (owner(did) != null) throw new Fail(NO_PRIVILEGE, "No privilege");
		return result(HOST_FREE, "Host is free");
	}

	private JsonObject getAuthedUser(JsonObject req, String inst) {
		Account a = session(req, inst);
		Host h = held(a, req);
		if (h.privilege != PRIVILEGE_OWNER) throw new Fail(NO_PRIVILEGE, "No privilege");
		JsonArray users = new JsonArray();
		for (Account other : accounts.values()) {
			Host g = other.hosts.get(h.did);
			if (g != null && a.mobile.equals(g.grantedBy)) {
				JsonObject u = new JsonObject();
				u.addProperty("mobile", other.mobile);
				u.addProperty("privilege", g.privilege);
				users.add(u);
			}
		}
		JsonObject r = ok();
		r.add("users", users);
		return r;
	}

	/** The owner grants toMobile a privilege of 1..3 on the host, or takes it back with -1. */
	private JsonObject grantUser(JsonObject req, String inst) {
		Account a = session(req, inst);
		if (!a.password.equals(str(req, "password"))) throw new Fail(WRONG_PASSWORD, "Password is incorrect");
		Host h = held(a, req);
		if (h.privilege != PRIVILEGE_OWNER) throw new Fail(NO_PRIVILEGE, "No privilege");
		Account to = known(need(req, "toMobile"));
		if (to == a) throw new Fail(BAD_REQUEST, "Cannot grant to yourself");
		int privilege = num(req, "privilege");
		Host g = to.hosts.get(h.did);
		if (privilege == -1) {
			if (g == null || !a.mobile.equals(g.grantedBy)) throw new Fail(NO_SUCH_HOST, "Host not granted to " + to.mobile);
			to.hosts.remove(h.did);
			return ok();
		}
		if (privilege < 1 || privilege > 3) throw new Fail(BAD_REQUEST, "privilege must be 1..3 or -1");
		if (g == null) {
			g = h.copy();
			to.hosts.put(h.did, g);
		}
		g.privilege = privilege;
		g.grantedBy = a.mobile;
		return ok();
	}

	private JsonObject pushStatus(JsonObject req, String inst) {
		session(req, inst);
		JsonObject r = ok();
		r.addProperty("pushStatus", subscriptions.contains(new Subscription(inst, need(req, "DID"))) ? 1 : 0);
		return r;
	}

	// ---------------------------------------------------------------- push and alarms

	/** {deviceToken, type, topic}: type 1 subscribes the install id to the device, 0 unsubscribes. */
	private JsonObject subPush(JsonObject req) {
		String token = str(req, "deviceToken");
		if (token == null) throw new Fail(NO_INSTID, "InstID (deviceToken) is missing");
		Subscription s = new Subscription(token, need(req, "topic"));
		switch (num(req, "type")) {
			case 1: subscriptions.add(s); break;
			case 0: subscriptions.remove(s); break;
			default: throw new Fail(BAD_REQUEST, "type must be 0 or 1");
		}
		return ok();
	}

	/** {InstID, DID, durStart, durEnd} (epoch seconds): the device's alarms in that span, oldest first. */
	private JsonObject getAlarm(JsonObject req) {
		String did = need(req, "DID");
		long from = seconds(req, "durStart", Long.MIN_VALUE), to = seconds(req, "durEnd", Long.MAX_VALUE);
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		List<Alarm> found = new ArrayList<>();
		for (Alarm al : alarms) if (al.did().equals(did) && al.epochSeconds() >= from && al.epochSeconds() <= to) found.add(al);
		found.sort((x, y) -> Long.compare(x.epochSeconds(), y.epochSeconds()));
		JsonArray list = new JsonArray();
		for (Alarm al : found) {
			JsonObject o = new JsonObject();
			o.addProperty("time", utc.format(new Date(al.epochSeconds() * 1000)));
			o.addProperty("type", al.type());
			o.addProperty("name", al.name());
			o.addProperty("viewURL", al.viewURL());
			o.addProperty("reason", al.reason());
			list.add(o);
		}
		JsonObject r = ok();
		r.add("alarms", list);
		return r;
	}

	// ---------------------------------------------------------------- camera phone check

	/** The service key ActivitySettingAdvanced encrypts V with (crypto.CryptoHelper). */
	static final String SERVICE_KEY = "YOUR_SERVICE_KEY";

	/**
	 * GET appEnableAppSetting.php?V=E("$MM/dd,phone,uid,HH:mm:ss"): 1 = a code "sent by SMS" for that
	 * uid and phone (read it with phoneCheckCode), 0 = no account holds the uid, 2 = the phone is not
	 * digits. GET appEnableAppCheck.php?V=E("$MM/dd,uid,code,HH:mm:ss"): 1 = the code is one sent for
	 * that uid, 0 = not. The body is the number alone, as ActivitySettingAdvanced.onServerResponse reads it.
	 */
	private void phoneCheck(HttpExchange ex) throws IOException {
		int status = 200;
		String reply;
		try {
			String q = ex.getRequestURI().getRawQuery();
			String v = q == null || !q.startsWith("V=") ? null : java.net.URLDecoder.decode(q.substring(2), StandardCharsets.UTF_8);
			String[] f = v == null ? new String[0] : decrypt(v).split(",", -1);
			if (f.length != 4 || !f[0].matches("\\$\\d\\d/\\d\\d") || !f[3].matches("\\d\\d:\\d\\d:\\d\\d")) {
				status = 400;
				reply = "V is not $MM/dd,...,...,HH:mm:ss";
			} else {
				synchronized (this) {
					switch (ex.getRequestURI().getPath()) {
						case "/appEnableAppSetting.php":
							if (!f[1].matches("\\d+")) reply = "2";
							else if (anyHolder(f[2]) == null) reply = "0";
							else {
								phoneCodes.put(f[2] + "," + f[1], digits(6));
								reply = "1";
							}
							break;
						case "/appEnableAppCheck.php":
							reply = "0";
							for (Map.Entry<String, String> e : phoneCodes.entrySet())
								if (e.getKey().startsWith(f[1] + ",") && e.getValue().equals(f[2])) reply = "1";
							break;
						default:
							status = 404;
							reply = "No such endpoint";
					}
				}
			}
		} catch (RuntimeException | java.security.GeneralSecurityException e) {
			status = 400;
			reply = "V cannot be read: " + e;
		}
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** CryptoHelper.encrypt undone: AES/ECB/PKCS5 with the service key's MD5 as key, Base64 text. */
	private static String decrypt(String base64) throws java.security.GeneralSecurityException {
		byte[] k = java.security.MessageDigest.getInstance("MD5").digest(SERVICE_KEY.getBytes(StandardCharsets.UTF_8));
		javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(k, "AES"));
		return new String(c.doFinal(java.util.Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
	}

	// ---------------------------------------------------------------- helpers

	private static JsonObject ok() {
		return result(OK, "OK");
	}

	private void sendCode(Account a) {
		a.code = digits(6);
		a.token = hex(8);
		a.codeSentAt = System.currentTimeMillis();
	}

	private String newCookie(Account a, String inst) {
		String c = hex(16);
		cookies.put(c, new Session(a.mobile, inst, System.currentTimeMillis() + COOKIE_TTL_MS));
		return c;
	}

	/** The account of a live cookie issued to this install id. */
	private Account session(JsonObject req, String inst) {
		Session s = cookies.get(String.valueOf(str(req, "cookie")));
		if (s == null || !s.installId.equals(inst) || !accounts.containsKey(s.mobile)) throw new Fail(BAD_COOKIE, "Cookie is invalid");
		if (s.expiresAt <= System.currentTimeMillis()) throw new Fail(COOKIE_EXPIRED, "Cookie has expired");
		return accounts.get(s.mobile);
	}

	private Account known(String mobile) {
		Account a = accounts.get(mobile);
		if (a == null) throw new Fail(UNKNOWN_MOBILE, "Mobile is not registered");
		return a;
	}

	private Host held(Account a, JsonObject req) {
		Host h = a.hosts.get(need(req, "hostID"));
		if (h == null) throw new Fail(NO_SUCH_HOST, "Host not found");
		return h;
	}

	private Account owner(String did) {
		for (Account a : accounts.values()) {
			Host h = a.hosts.get(did);
			if (h != null && h.privilege == PRIVILEGE_OWNER) return a;
		}
		return null;
	}

	/** An account that holds the host (any privilege), or null. */
	private Account anyHolder(String did) {
		for (Account a : accounts.values()) if (a.hosts.containsKey(did)) return a;
		return null;
	}

	private void dropGrants(String ownerMobile, String did) {
		for (Account a : accounts.values()) {
			Host h = a.hosts.get(did);
			if (h != null && ownerMobile.equals(h.grantedBy)) a.hosts.remove(did);
		}
	}

	private static void setHostFields(Host h, JsonObject req) {
		if (str(req, "hostType") != null) h.type = str(req, "hostType");
		if (str(req, "hostName") != null) h.name = str(req, "hostName");
		if (str(req, "hostPassword") != null) h.pass = str(req, "hostPassword");
		if (req.has("hostChannel")) h.channel = num(req, "hostChannel");
	}

	private static JsonObject withHosts(JsonObject r, Account a) {
		JsonArray list = new JsonArray();
		for (Host h : a.hosts.values()) {
			JsonObject o = new JsonObject();
			o.addProperty("DID", h.did);
			o.addProperty("name", h.name);
			o.addProperty("ipcpassword", h.pass);
			o.addProperty("privilege", h.privilege);
			list.add(o);
		}
		r.add("ipcams", list);
		return r;
	}

	/** A non-empty string field, or null. */
	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) return null;
		String s = e.getAsString();
		return s.isEmpty() ? null : s;
	}

	private static String need(JsonObject o, String key) {
		String s = str(o, key);
		if (s == null) throw new Fail(BAD_REQUEST, key + " is missing");
		return s;
	}

	private static int num(JsonObject o, String key) {
		try {
			return Integer.parseInt(need(o, key));
		} catch (NumberFormatException e) {
			throw new Fail(BAD_REQUEST, key + " is not a number");
		}
	}

	private static long seconds(JsonObject o, String key, long dflt) {
		String s = str(o, key);
		try {
			return s == null ? dflt : Long.parseLong(s);
		} catch (NumberFormatException e) {
			throw new Fail(BAD_REQUEST, key + " is not a number");
		}
	}

	private String digits(int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) b.append(random.nextInt(10));
		return b.toString();
	}

	private String hex(int bytes) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < bytes; i++) b.append(String.format("%02x", random.nextInt(256)));
		return b.toString();
	}
}
