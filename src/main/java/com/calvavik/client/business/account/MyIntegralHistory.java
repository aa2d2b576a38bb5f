/*
 * Turns a points history response into BalanceInfo entries, mapping each item's name, time and
 * score to task name, execution time and price. The base parse runs first on the same string, and
 * the list is then read from the "list" array.
 */
package com.calvavik.client.business.account;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.framework.net.RequestResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class MyIntegralHistory extends RequestResult {

	private static final String TAG = MyIntegralHistory.class.getSimpleName();

	private List<BalanceInfo> balanceInfos;

		public List<BalanceInfo> getBalanceInfos() {
		return balanceInfos;
	}

	public void setBalanceInfos(List<BalanceInfo> balanceInfos) {
		this.balanceInfos = balanceInfos;
	}

		@Override
	public String toString() {
		return "MyIntegralHistory [balanceInfos=" + balanceInfos
				+ super.toString();
	}

	@Override
	public MyIntegralHistory parse(String jsonStr) {
		super.parse(jsonStr);
		try {
			JSONObject json = new JSONObject(jsonStr);
			JSONArray jsonArray = json.getJSONArray("list");
			// A fresh list is made on each parse, but only after the "list" array has been found.
			balanceInfos = new ArrayList<BalanceInfo>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonO = jsonArray.getJSONObject(i);
				BalanceInfo balanceInfo = new BalanceInfo();
				// "name" is optional, while "time" and "score" are required; if one is missing,
				// the exception is logged and the entries added before it stay in the list.
				if (jsonO.has("name")) {
					String name = jsonO.getString("name");
					balanceInfo.setTaskName(name);
				}
				String time = jsonO.getString("time");
				balanceInfo.setTaskExcuteTime(time);
				// The score is kept as a string through setTaskPrice.
				String profit = jsonO.getString("score");
				balanceInfo.setTaskPrice(profit);
				balanceInfos.add(balanceInfo);
			}
		} catch (Exception e) {
			DebugLog.e(TAG, "parse()", e);
		}
		return this;

	}
}
