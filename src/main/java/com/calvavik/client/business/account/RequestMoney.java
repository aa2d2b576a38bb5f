/*
 * Fetches the current balance summary with a GET that has no query, authorized with the login
 * access token; on any exception it logs and returns a new MyBalance, which MyBalanceFragment then
 * reads through isSuccessful.
 */
package com.calvavik.client.business.account;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.account.login.LoginResult;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.framework.net.RequestGet;

class RequestMoney extends RequestGet<MyBalance> {

	@Override
	public MyBalance request() {
		DebugLog.d(getTag(), "request()");

		MyBalance result = null;

		try {
			LoginResult login = UserManager.getInstance().getLogin().getLoginResult();
			String Auth=UrlConfig.getAuthorization(login.getAccessToken());
			result = get("https://api.crowdtask.example/api/money/get",Auth);
		} catch (Exception e) {
			DebugLog.e(getTag(), "request()", e);
			result = new MyBalance();
		}
		return result;
	}

}
