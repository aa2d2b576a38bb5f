/*
 * Sends a phone number, the SMS code the user typed and the code's type, with the logged-in user's
 * token, and yields a base result; any exception in getBody or the post becomes an empty,
 * unsuccessful result in RequestPostWithLogin.
 */
package com.calvavik.client.business.account;

import org.json.JSONObject;

import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.framework.net.RequestResult;

/**
 * Checks an SMS code that RequestVerificationCode had sent, for the same type and phone.
 */
class RequestCheckVerificationCode extends RequestPostWithLogin<RequestResult> {

	private final int type;
	private final String phone;
	private final String code;

	public RequestCheckVerificationCode(int type, String phone, String code) {
		this.type = type;
		this.phone = phone;
		this.code = code;
	}

	@Override
	protected String getUrl() {
		return UrlConfig.SMS_CODE_CHECK;
	}

	@Override
	protected JSONObject getBody() throws Exception {
		// The type must be the one the code was requested with.
		return new JSONObject().put("type", type).put("phone", phone).put("code", code);
	}
}
