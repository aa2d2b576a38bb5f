package com.calvavik.client.business.config;

/**
 * Server addresses that the requests share, and the Authorization header's value.
 */
public final class UrlConfig {

	/** POST {"userName", "password"}: base fields, "accessToken", "userInfo", "configuration". */
	public static final String LOGIN = "https://api.crowdtask.example/api/account/login";

	/** POST multipart, one part "json" describing a file in blob storage: base fields. */
	public static final String UPLOAD_FILE = "https://api.taskhub.example/api/file/upload";

	/** GET, followed by the task id: base fields. */
	public static final String FINISH_TASK = "https://api.taskhub.example/api/task/finish?id=";

	/** POST {"type", "phone"}: the server sends an SMS code; base fields. */
	public static final String SMS_CODE = "https://api.crowdtask.example/api/sms/send";

	/** POST {"type", "phone", "code"}: checks the code; base fields. */
	public static final String SMS_CODE_CHECK = "https://api.crowdtask.example/api/sms/check";

	/** POST {"amount"}: a withdrawal to the bound Alipay account; base fields. */
	public static final String WITHDRAW = "https://api.crowdtask.example/api/money/withdraw";

	/** GET: base fields and the user's profile, as the login's "userInfo". */
	public static final String USER_INFO = "https://api.crowdtask.example/api/person/info";

	/** POST {"phone", "code"}: binds the phone; answers like USER_INFO. */
	public static final String BIND_PHONE = "https://api.crowdtask.example/api/person/bindPhone";

	/** POST {"alipayNumber", "realName"}: binds the Alipay account; answers like USER_INFO. */
	public static final String BIND_ALIPAY = "https://api.crowdtask.example/api/person/bindAlipay";

	/** POST {"avatar": the image, Base64}: answers like USER_INFO. */
	public static final String AVATAR = "https://api.crowdtask.example/api/person/avatar";

	/** GET: base fields and "versionCode", the newest version of the app. */
	public static final String VERSION_INFO = "http://api.taskhub.example/api/app/version";

	/** The page the app's newest version is downloaded from. */
	public static final String APP_DOWNLOAD = "http://app.example/download.html";

	/** POST {"content", "email"}: keeps the user's feedback; base fields. */
	public static final String FEEDBACK = "https://api.crowdtask.example/api/feedback";

	private UrlConfig() {
	}

	public static String getAuthorization(String accessToken) {
		return "Bearer " + accessToken;
	}
}
