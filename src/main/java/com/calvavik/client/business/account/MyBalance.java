/*
 * Holds an account's balance summary parsed from a server JSON reply on top of the base
 * RequestResult fields: balance, amount awaiting payment, profit, withdrawable amount, reward and
 * card number.
 */
package com.calvavik.client.business.account;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.framework.net.RequestResult;

import org.json.JSONObject;

class MyBalance extends RequestResult {
	private static final String TAG = MyBalance.class.getSimpleName();
	private double balance;// 账户余额
	private double waitPay;// 待支付
	private double profit;// 收益
	private double withdrawals;// 可提现金额
	private double reward;// 奖励
	private String cardNumber;// 银行卡号

	public double getBalance() {
		return balance;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}

	public double getWaitPay() {
		return waitPay;
	}

	public void setWaitPay(double waitPay) {
		this.waitPay = waitPay;
	}

	public double getProfit() {
		return profit;
	}

	public void setProfit(double profit) {
		this.profit = profit;
	}

	public double getWithdrawals() {
		return withdrawals;
	}

	public void setWithdrawals(double withdrawals) {
		this.withdrawals = withdrawals;
	}

	public double getReward() {
		return reward;
	}

	public void setReward(double reward) {
		this.reward = reward;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	@Override
	public String toString() {
		return "MyBalance [balance=" + balance + ", waitPay=" + waitPay
				+ ", profit=" + profit + ", withdrawals=" + withdrawals
				+ ", reward=" + reward + ", cardNumber=" + cardNumber
				+ super.toString();
	}

	@Override
	public MyBalance parse(String returnResult) {
		// The base class reads its fields from the same text before this class reads the balance
		// keys.
		super.parse(returnResult);
         try {
			JSONObject mJSONObject = new JSONObject(returnResult);
			// Keys are read in order, and each getDouble or getString throws if its key is absent.
			// A missing key therefore leaves that field and every later one at its previous value,
			// which is 0.0 or null on a fresh object.
			balance = mJSONObject.getDouble("balance");
			waitPay = mJSONObject.getDouble("waitPay");
			profit = mJSONObject.getDouble("profit");
			withdrawals = mJSONObject.getDouble("withdrawals");
			reward = mJSONObject.getDouble("reward");
			cardNumber = mJSONObject.getString("cardNumber");
		} catch (Exception e) {
			// Failures are only logged; parse still returns this object.
			DebugLog.e(TAG, "parse()", e);
		}
		return this;

	}

}
