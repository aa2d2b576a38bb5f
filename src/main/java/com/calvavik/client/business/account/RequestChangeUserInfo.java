package com.calvavik.client.business.account;

import org.json.JSONObject;

/**
 * POSTs a change of the user's profile (UrlConfig BIND_PHONE, BIND_ALIPAY, AVATAR); the server
 * answers with the changed profile.
 */
class RequestChangeUserInfo extends RequestPostWithLogin<UserInfo> {

	private final String url;
	private final JSONObject body;

	public RequestChangeUserInfo(String url, JSONObject body) {
		this.url = url;
		this.body = body;
	}

	@Override
	protected String getUrl() {
		return url;
	}

	@Override
	protected JSONObject getBody() {
		return body;
	}
}
