package com.calvavik.client.business.config;

/**
 * Server addresses that the requests share, and the Authorization header's value.
 */
public final class UrlConfig {

	/** POST {"userName", "password"}: base fields, "accessToken", "userInfo", "configuration". */
	public static final String LOGIN = "https://api.crowdtask.example/api/account/login";

	/** POST multipart, one part "json" describing a file in blob storage: base fields. */
	public static final String UPLOAD_FILE = "http://api.taskhub.example/api/file/upload";

	/** GET, followed by the task id: base fields. */
	public static final String FINISH_TASK = "http://api.taskhub.example/api/task/finish?id=";

	private UrlConfig() {
	}

	public static String getAuthorization(String accessToken) {
		return "Bearer " + accessToken;
	}
}
