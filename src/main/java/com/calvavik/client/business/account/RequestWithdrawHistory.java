/*
 * Fetches a withdrawal history page with a GET to the withdrawal list endpoint, adding the
 * caller's query data and an authorization value built from the access token.
 */
package com.calvavik.client.business.account;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.account.login.LoginResult;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.framework.net.RequestGet;

class RequestWithdrawHistory extends RequestGet<WithdrawHistory> {

	private String data ;

	public RequestWithdrawHistory(String data){
		this.data = data;
	}

	@Override
	public WithdrawHistory request() {
		DebugLog.d(getTag(), "request()");
		WithdrawHistory result=null;
		try {
			LoginResult login = UserManager.getInstance().getLogin().getLoginResult();
			String Auth=UrlConfig.getAuthorization(login.getAccessToken());
			result = get("https://api.crowdtask.example/api/money/extractList?"+data,Auth);
		} catch (Exception e) {
			DebugLog.e(getTag(), "request()", e);
			// Any exception, including a missing login result, is logged and a new WithdrawHistory
			// is returned instead of null.
			result = new WithdrawHistory();
		}
		return result;
	}

}
