package com.calvavik.client.business.account;

import org.json.JSONObject;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.account.login.LoginResult;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.framework.net.RequestPostJson;
import com.calvavik.client.framework.net.RequestResult;

/**
 * POSTs a JSON body with the logged-in user's authorization; subclasses give the URL and the
 * body. Any failure gives an empty, unsuccessful result.
 */
abstract class RequestPostWithLogin<T extends RequestResult> extends RequestPostJson<T> {

	protected abstract String getUrl();

	protected abstract JSONObject getBody() throws Exception;

	@Override
	public T request() {
		DebugLog.d(getTag(), "request()");
		try {
			JSONObject body = getBody();
			LoginResult login = UserManager.getInstance().getLogin().getLoginResult();
			return post(getUrl(), body, UrlConfig.getAuthorization(login.getAccessToken()));
		} catch (Exception e) {
			DebugLog.e(getTag(), "request()", e);
			return newResult();
		}
	}
}
