package com.calvavik.client.business.account;

import org.json.JSONObject;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.account.login.LoginResult;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.framework.net.RequestPostJson;
import com.calvavik.client.framework.net.RequestResult;

/**
 * Asks the server to send an SMS code to the phone. type: 2 the bound phone before binding
 * another, 3 a new phone to bind, 5 a withdrawal.
 */
class RequestVerificationCode extends RequestPostJson<RequestResult> {

	private final int type;
	private final String phone;

	public RequestVerificationCode(int type, String phone) {
		this.type = type;
		this.phone = phone;
	}

	@Override
	public RequestResult request() {
		DebugLog.d(getTag(), "request() type=" + type);
		try {
			JSONObject body = new JSONObject();
			body.put("type", type);
			body.put("phone", phone);
			LoginResult login = UserManager.getInstance().getLogin().getLoginResult();
			return post(UrlConfig.SMS_CODE, body, UrlConfig.getAuthorization(login.getAccessToken()));
		} catch (Exception e) {
			DebugLog.e(getTag(), "request()", e);
			return new RequestResult();
		}
	}
}
