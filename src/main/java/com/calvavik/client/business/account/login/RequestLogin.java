/*
 * Posts the user name and password as JSON to the login address, with no Authorization header
 * because nobody is logged in yet, and parses the reply as LoginResult.
 */
package com.calvavik.client.business.account.login;

import org.json.JSONObject;

import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.framework.net.RequestPostJson;

/**
 * Logs in with the app's own account.
 */
final class RequestLogin extends RequestPostJson<LoginResult> {

	private final String userName;
	private final String password;

	RequestLogin(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	@Override
	public LoginResult request() {
		JSONObject body = new JSONObject();
		try {
			body.put("userName", userName);
			body.put("password", password);
		} catch (Exception e) {
			// If the body cannot be built, an empty, unsuccessful result comes back and no request
			// is sent.
			return new LoginResult();
		}
		return post(UrlConfig.LOGIN, body, null);
	}
}
