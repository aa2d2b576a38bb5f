/*
 * Parses a server reply into a list of BalanceInfo income records, after the base RequestResult
 * has read its own part.
 */
package com.calvavik.client.business.account;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.framework.net.RequestResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 类IncomeHistory.java的实现描述：收入历史
 * 
 */
class IncomeHistory extends RequestResult {
	private static final String TAG = IncomeHistory.class.getSimpleName();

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
	public IncomeHistory parse(String returnResult) {
		// The base class parses the same JSON text first, so its fields are set even if the list
		// below fails.
		super.parse(returnResult);
		try {
			JSONObject mJSONObject = new JSONObject(returnResult);
			// A missing "list" throws before the assignment below and leaves balanceInfos null; an
			// error inside the loop keeps the entries already added.
			JSONArray mJSONArray = mJSONObject.getJSONArray("list");
			balanceInfos = new ArrayList<BalanceInfo>();
			JSONObject jsonObject;
			BalanceInfo info;
			for (int i = 0; i < mJSONArray.length(); i++) {
				jsonObject = mJSONArray.getJSONObject(i);
				info = new BalanceInfo();
				info.setTaskExcuteTime(jsonObject.getString("time"));
				info.setTaskPrice(jsonObject.getString("money"));
				info.setTaskName(jsonObject.getString("projectName"));
				balanceInfos.add(info);
			}
		} catch (Exception e) {
			// Parse errors are only logged; the object is still returned.
			DebugLog.e(TAG, "parse()", e);
		}
		return this;
	}

}
