package com.calvavik.client.business.config;

/**
 * Server addresses that the requests share, and the Authorization header's value.
 */
public final class UrlConfig {

	/** POST {"userName", "password"}: base fields, "accessToken", "userInfo", "configuration". */
	public static final String LOGIN = "https://api.crowdtask.example/api/account/login";

	private UrlConfig() {
	}

	public static String getAuthorization(String accessToken) {
		return "Bearer " + accessToken;
	}
}
