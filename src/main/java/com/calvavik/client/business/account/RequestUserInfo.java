/*
 * Fetches the logged-in user's profile with a bearer token taken from UserManager's current login,
 * and parses the reply as UserInfo.
 */
package com.calvavik.client.business.account;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.account.login.LoginResult;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.framework.net.RequestGet;

/**
 * GET of the logged-in user's profile.
 */
class RequestUserInfo extends RequestGet<UserInfo> {

	@Override
	public UserInfo request() {
		DebugLog.d(getTag(), "request()");
		try {
			LoginResult login = UserManager.getInstance().getLogin().getLoginResult();
			// With NoLogin the token is empty, so the header is "Bearer " alone.
			return get(UrlConfig.USER_INFO, UrlConfig.getAuthorization(login.getAccessToken()));
		} catch (Exception e) {
			DebugLog.e(getTag(), "request()", e);
			// On any exception the caller gets an empty profile, never null.
			return new UserInfo();
		}
	}
}
