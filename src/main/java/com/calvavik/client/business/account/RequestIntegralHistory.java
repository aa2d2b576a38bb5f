/*
 * Fetches a page of points history with a GET to the score list endpoint, adding the caller's
 * query data, which MyIntegralFragment passes as "page=1", and an authorization value built from
 * the access token.
 */
package com.calvavik.client.business.account;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.account.login.LoginResult;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.framework.net.RequestGet;

class RequestIntegralHistory extends RequestGet<MyIntegralHistory> {

	private String data ;

	public RequestIntegralHistory(String data){
		this.data = data;
	}

	@Override
	public MyIntegralHistory request() {
		DebugLog.d(getTag(), "request()");

		MyIntegralHistory result = null;

		try {
			LoginResult login = UserManager.getInstance().getLogin().getLoginResult();
			String Auth=UrlConfig.getAuthorization(login.getAccessToken());
			result = get("https://api.crowdtask.example/api/person/scorelist?"+data,Auth);
		} catch (Exception e) {
			DebugLog.e(getTag(), "request()", e);
			// Any exception, including a missing login result, is logged and a new
			// MyIntegralHistory is returned in place of null.
			result = new MyIntegralHistory();
		}

		return result;
	}

}
