package com.calvavik.client.business.account;

import org.json.JSONObject;

import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.framework.net.RequestResult;

/**
 * Asks the server to send an SMS code to the phone. type: 2 the bound phone before binding
 * another, 3 a new phone to bind, 5 a withdrawal.
 */
class RequestVerificationCode extends RequestPostWithLogin<RequestResult> {

	private final int type;
	private final String phone;

	public RequestVerificationCode(int type, String phone) {
		this.type = type;
		this.phone = phone;
	}

	@Override
	protected String getUrl() {
		return UrlConfig.SMS_CODE;
	}

	@Override
	protected JSONObject getBody() throws Exception {
		return new JSONObject().put("type", type).put("phone", phone);
	}
}
