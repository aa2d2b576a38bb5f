/*
 * Part of the server stand-in (see StubServer): accounts, login and tokens.
 */
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Accounts {

	/** token -> user id */
	static final Map<String, String> TOKENS = new ConcurrentHashMap<String, String>();

	static void register() throws Exception {
	}

	/** The user id for an Authorization header value ("Bearer <token>"), or null. */
	static String userOfAuthorization(String authorization) {
		if (authorization == null || !authorization.startsWith("Bearer ")) {
			return null;
		}
		return TOKENS.get(authorization.substring(7).trim());
	}
}
