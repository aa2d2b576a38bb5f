/*
 * Part of the server stand-in (see StubServer): accounts, login and tokens.
 *
 * Accounts are seeded from data/accounts.json. POST https://api.crowdtask.example/api/account/login
 * with {"userName", "password"} (the user name or the phone number) answers the base fields,
 * "accessToken", "userInfo" (the account without its password) and "configuration"; a wrong
 * password or an unknown user is refused with a description. Tokens live until the server stops.
 * GET https://api.crowdtask.example/api/money/get (with the token) answers the base fields and the
 * account's "money" object (balance, waitPay, profit, withdrawals, reward, cardNumber).
 */
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Accounts {

	/** token -> user id */
	static final Map<String, String> TOKENS = new ConcurrentHashMap<String, String>();

	/** user id -> account (with its "password"); other areas may change an account's fields. */
	static final Map<String, JsonObject> ACCOUNTS = new ConcurrentHashMap<String, JsonObject>();

	/** The server's configuration, sent with every login. */
	static JsonObject configuration = new JsonObject();

	static void register() throws Exception {
		JsonObject seed = JsonParser.parseString(StubServer.readData("accounts.json")).getAsJsonObject();
		configuration = seed.getAsJsonObject("configuration");
		for (JsonElement e : seed.getAsJsonArray("accounts")) {
			JsonObject account = e.getAsJsonObject();
			ACCOUNTS.put(account.get("userId").getAsString(), account);
		}

		StubServer.route("POST", "api.crowdtask.example", "/api/account/login", Accounts::login);
		StubServer.route("GET", "api.crowdtask.example", "/api/money/get", Accounts::money);
	}

	static StubServer.Response login(StubServer.Request request) {
		JsonObject body = request.json();
		String name = body.has("userName") ? body.get("userName").getAsString() : "";
		String password = body.has("password") ? body.get("password").getAsString() : "";
		JsonObject account = null;
		for (JsonObject a : ACCOUNTS.values()) {
			if (!name.isEmpty() && (name.equals(a.get("userName").getAsString()) || name.equals(a.get("phoneNum").getAsString()))) {
				account = a;
			}
		}
		if (account == null) {
			return StubServer.fail(401, "用户不存在");
		}
		if (!password.equals(account.get("password").getAsString())) {
			return StubServer.fail(401, "密码错误");
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		TOKENS.put(token, account.get("userId").getAsString());
		JsonObject reply = StubServer.result(true, "login succeeded");
		reply.addProperty("accessToken", token);
		reply.add("userInfo", userInfo(account));
		reply.add("configuration", configuration);
		return StubServer.ok(reply);
	}

	static StubServer.Response money(StubServer.Request request) {
		String userId = request.user();
		if (userId == null) {
			return StubServer.unauthorized();
		}
		JsonObject reply = StubServer.result(true, "");
		for (Map.Entry<String, JsonElement> e : ACCOUNTS.get(userId).getAsJsonObject("money").entrySet()) {
			reply.add(e.getKey(), e.getValue());
		}
		return StubServer.ok(reply);
	}

	/** The account as the app sees it: every field but the password. */
	static JsonObject userInfo(JsonObject account) {
		JsonObject info = account.deepCopy();
		info.remove("password");
		info.remove("money");
		return info;
	}

	/** The user id for an Authorization header value ("Bearer <token>"), or null. */
	static String userOfAuthorization(String authorization) {
		if (authorization == null || !authorization.startsWith("Bearer ")) {
			return null;
		}
		return TOKENS.get(authorization.substring(7).trim());
	}
}
