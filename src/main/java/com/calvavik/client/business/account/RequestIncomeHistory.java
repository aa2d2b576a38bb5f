/*
 * Fetches an income history page with a GET to the profit list endpoint, adding the caller's query
 * data and an authorization value built from the login access token.
 */
package com.calvavik.client.business.account;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.account.login.LoginResult;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.framework.net.RequestGet;

class RequestIncomeHistory extends RequestGet<IncomeHistory> {

	private String data ;

	public RequestIncomeHistory(String data){
		this.data = data;
	}

	@Override
	public IncomeHistory request() {
		DebugLog.d(getTag(), "request()");
		// Null here is replaced in the catch: any exception, including a missing login, is logged
		// and a new IncomeHistory is returned.
		IncomeHistory result=null;
		try {
			LoginResult login = UserManager.getInstance().getLogin().getLoginResult();
			String Auth=UrlConfig.getAuthorization(login.getAccessToken());
			// data is added after "?" verbatim, with no encoding, for example "page=1".
			result = get("https://api.crowdtask.example/api/money/profitList?"+data,Auth);
		} catch (Exception e) {
			DebugLog.e(getTag(), "request()", e);
			result = new IncomeHistory();
		}
		return result;
	}

}
