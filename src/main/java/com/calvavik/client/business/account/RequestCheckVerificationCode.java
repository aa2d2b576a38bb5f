package com.calvavik.client.business.account;

import org.json.JSONObject;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.account.login.LoginResult;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.framework.net.RequestPostJson;
import com.calvavik.client.framework.net.RequestResult;

/**
 * Checks an SMS code that RequestVerificationCode had sent, for the same type and phone.
 */
class RequestCheckVerificationCode extends RequestPostJson<RequestResult> {

	private final int type;
	private final String phone;
	private final String code;

	public RequestCheckVerificationCode(int type, String phone, String code) {
		this.type = type;
		this.phone = phone;
		this.code = code;
	}

	@Override
	public RequestResult request() {
		DebugLog.d(getTag(), "request() type=" + type);
		try {
			JSONObject body = new JSONObject();
			body.put("type", type);
			body.put("phone", phone);
			body.put("code", code);
			LoginResult login = UserManager.getInstance().getLogin().getLoginResult();
			return post(UrlConfig.SMS_CODE_CHECK, body, UrlConfig.getAuthorization(login.getAccessToken()));
		} catch (Exception e) {
			DebugLog.e(getTag(), "request()", e);
			return new RequestResult();
		}
	}
}
