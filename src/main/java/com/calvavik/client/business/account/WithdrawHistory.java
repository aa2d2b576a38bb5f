/*
 * Turns a withdrawal-history response into a list of BalanceInfo. The base class parses the
 * response first, then each element of the "list" array supplies the "time" and "money" strings of
 * one entry.
 */
package com.calvavik.client.business.account;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.framework.net.RequestResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 历史记录
 * 
 */
class WithdrawHistory extends RequestResult {
	private static final String TAG = WithdrawHistory.class.getSimpleName();
	private List<BalanceInfo> balanceInfos;

	public List<BalanceInfo> getBalanceInfos() {
		return balanceInfos;
	}

	public void setBalanceInfos(List<BalanceInfo> balanceInfos) {
		this.balanceInfos = balanceInfos;
	}

	@Override
	public String toString() {
		return "WithdrawHistory [balanceInfos=" + balanceInfos
				+ super.toString();
	}

	@Override
	public WithdrawHistory parse(String jsonStr) {
		super.parse(jsonStr);
		
		try {
			// Any JSON error is logged and swallowed. The list stays null if "list" is missing, or
			// keeps the entries read before a bad element, and this is still returned.
			JSONArray jsonArray = new JSONObject(jsonStr).getJSONArray("list");

			balanceInfos = new ArrayList<BalanceInfo>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				BalanceInfo balanceInfo = new BalanceInfo();
				balanceInfo.setTaskExcuteTime(jsonObject.getString("time"));
				balanceInfo.setTaskPrice(jsonObject.getString("money"));
				
				balanceInfos.add(balanceInfo);
			}
		} catch (Exception e) {
			DebugLog.e(TAG, "parse()", e);
		}
		
		return this;
	}

}
