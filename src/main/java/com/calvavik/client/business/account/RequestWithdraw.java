package com.calvavik.client.business.account;

import org.json.JSONObject;

import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.framework.net.RequestResult;

/**
 * Withdraws the amount, as the user typed it, to the bound Alipay account.
 */
class RequestWithdraw extends RequestPostWithLogin<RequestResult> {

	private final String amount;

	public RequestWithdraw(String amount) {
		this.amount = amount;
	}

	@Override
	protected String getUrl() {
		return UrlConfig.WITHDRAW;
	}

	@Override
	protected JSONObject getBody() throws Exception {
		return new JSONObject().put("amount", amount);
	}
}
