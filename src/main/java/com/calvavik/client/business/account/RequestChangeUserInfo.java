package com.calvavik.client.business.account;

import org.json.JSONObject;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.account.login.LoginResult;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.framework.net.RequestPostJson;

/**
 * POSTs a change of the user's profile (UrlConfig BIND_PHONE, BIND_ALIPAY, AVATAR); the server
 * answers with the changed profile.
 */
class RequestChangeUserInfo extends RequestPostJson<UserInfo> {

	private final String url;
	private final JSONObject body;

	public RequestChangeUserInfo(String url, JSONObject body) {
		this.url = url;
		this.body = body;
	}

	@Override
	public UserInfo request() {
		DebugLog.d(getTag(), "request() " + url);
		try {
			LoginResult login = UserManager.getInstance().getLogin().getLoginResult();
			return post(url, body, UrlConfig.getAuthorization(login.getAccessToken()));
		} catch (Exception e) {
			DebugLog.e(getTag(), "request()", e);
			return new UserInfo();
		}
	}
}
