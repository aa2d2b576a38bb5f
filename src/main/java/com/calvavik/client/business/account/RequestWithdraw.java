package com.calvavik.client.business.account;

import org.json.JSONObject;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.account.login.LoginResult;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.framework.net.RequestPostJson;
import com.calvavik.client.framework.net.RequestResult;

/**
 * Withdraws the amount, as the user typed it, to the bound Alipay account.
 */
class RequestWithdraw extends RequestPostJson<RequestResult> {

	private final String amount;

	public RequestWithdraw(String amount) {
		this.amount = amount;
	}

	@Override
	public RequestResult request() {
		DebugLog.d(getTag(), "request() amount=" + amount);
		try {
			JSONObject body = new JSONObject();
			body.put("amount", amount);
			LoginResult login = UserManager.getInstance().getLogin().getLoginResult();
			return post(UrlConfig.WITHDRAW, body, UrlConfig.getAuthorization(login.getAccessToken()));
		} catch (Exception e) {
			DebugLog.e(getTag(), "request()", e);
			return new RequestResult();
		}
	}
}
