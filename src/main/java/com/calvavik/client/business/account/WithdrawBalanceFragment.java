/*
 * Shows a withdrawal form that takes the available balance from the fragment arguments and fills
 * in the account and a masked phone number from the current user. Both buttons first check the
 * typed amount against that balance and a configured minimum. The code button starts a 60-second
 * Timer countdown and requests a verification code. The withdraw button verifies the code and,
 * only on success, sends the withdrawal, chaining two async requests. Timer ticks and request
 * callbacks post message codes rather than touching views, and handleMessage turns those codes
 * into button and navigation changes.
 */
package com.calvavik.client.business.account;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.base.Environments;
import com.calvavik.client.framework.net.RequestFinishCallback;
import com.calvavik.client.framework.net.RequestResult;
import com.calvavik.client.framework.net.RequestServerManager;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.util.StringUtil;
import com.calvavik.client.framework.util.Validator;
import com.tencent.stat.StatService;

import java.text.MessageFormat;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * 提现
 */
public class WithdrawBalanceFragment extends BaseFragment implements
		OnClickListener {
	private static final String TAG = WithdrawBalanceFragment.class
			.getSimpleName();

	private Button verificationBt;
	private Button withdrawBt;
	private TextView ConuntMonry;

	private EditText Et_Withdraw_Money;
	private EditText Et_Withdraw_Account;
	private EditText Et_Withdraw_Verification;

	/**
	 * Seconds left on the code button; the timer thread decrements it and handleMessage reads it,
	 * and it is reset to 60 on every code request.
	 */
	private int count = 60; // 倒数计时
	/**
	 * Balance from the "extra" argument; an entered amount above it is rejected.
	 */
	private float money = 0.00f;// 剩余金额
	/**
	 * Replaced on each code request and set to null by cancalTimer, which is why each use checks
	 * for null first.
	 */
	private Timer mTimer = new Timer();

	/**
	 * Set only when the user's phone passes StringUtil.isPhomeNumber; while it stays null, the
	 * code button only shows a phone-number error.
	 */
	private String phoneNumber;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Page entry is tracked only on first creation, not when the fragment is restored from
		// saved state.
		if (savedInstanceState == null) {

			Properties p = new Properties();
			p.put("action", "enter_my_withdraw_page");
			p.put("userId", UserManager.getInstance().getUserInfo().getUserId());
			p.put("os_version", Environments.getInstance().getOSVersionName());
			p.put("phone_model", Environments.getInstance().getPhoneModel());

			StatService.trackCustomKVEvent(getActivity(), "withdraw", p);
		}
	}

	@Override
	public RelativeLayout onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout v = super.onCreateView(inflater, container,
				savedInstanceState);
		addContentView(inflater.inflate(R.layout.individual_withdraw, v, false));
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setTitleText(R.string.withdrawBalanceFragment_title);

		Bundle bundle = getArguments();
		// Defaults to 0 when the key is absent, which makes any positive amount count as
		// insufficient.
		money = bundle.getFloat("extra", 0.00f);

		ConuntMonry = (TextView) view.findViewById(R.id.countmoney);
		String str = getResources().getString(
				R.string.withdrawBalanceFragment_withdraw_upper_limit);
		// Puts the balance into the upper-limit hint that the amount field shows.
		String upperLimitHint = MessageFormat.format(str, money);
		ConuntMonry.setVisibility(View.GONE);

		verificationBt = (Button) view
				.findViewById(R.id.withdraw_verification_bt);
		verificationBt.setOnClickListener(this);
		withdrawBt = (Button) view.findViewById(R.id.withdraw_bt);
		withdrawBt.setOnClickListener(this);

		Et_Withdraw_Money = (EditText) view.findViewById(R.id.withdraw_money);
		Et_Withdraw_Money.setHint(upperLimitHint);

		Et_Withdraw_Account = (EditText) view.findViewById(R.id.withdraw_alipay);
		
		Et_Withdraw_Verification = (EditText) view
				.findViewById(R.id.withdraw_verification);

		UserInfo userInfo = UserManager.getInstance().getUserInfo();
		if (userInfo != null) {
			
			String realName = userInfo.getRealName();
			if(realName != null && realName.length() > 1) {
				realName = realName.replaceAll(realName.substring(0, 1), "*");
			}
			Et_Withdraw_Account.setText("(" + realName + ")" + userInfo.getAlipayNumber());

			TextView tv = (TextView) view.findViewById(R.id.phone_number);
			String phone = userInfo.getPhoneNum();
			if (StringUtil.isPhomeNumber(phone)) {
				phoneNumber = phone;
				// Keeps the first three digits and everything from index 7, so an 11-digit number
				// such as 13812345678 shows as 138****5678.
				String phone_number = phone.substring(0, 3) + "****" + phone.substring(7);

				tv.setText(getResources()
						.getString(R.string.bindWithdrawFragment_send_security_code)
						+ phone_number);
			} else {
				tv.setText(R.string.bindWithdrawFragment_bind_phoneum);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancalTimer();
	}

	@Override
	public void onClick(final View v) {
		// Both buttons share this amount validation before the switch on the view id, so
		// requesting a code also requires a valid amount.
		String moneyStr = Et_Withdraw_Money.getText().toString().trim();// 提现金额

		if (TextUtils.isEmpty(moneyStr)) {
			showToast(R.string.withdrawBalanceFragment_amount_isEntity);
		} else {
			// Allows digits, at most one dot and up to two decimals: "12.5" and "12." match,
			// "1.234" does not. A lone "." also matches but then fails parseFloat below.
			String reg = "[0-9]*\\.{0,1}[0-9]{0,2}";
			if(!Pattern.matches(reg, moneyStr)){
				showToast(R.string.withdrawBalanceFragment_amount_illegal);
				return;
			}
			
			// This local shadows the balance field, so the comparison below uses this.money.
			float money = 0;
			try {
				money = Float.parseFloat(moneyStr);
			} catch(Exception e) {
				showToast(R.string.withdrawBalanceFragment_amount_illegal);
				return;
			}
 
			if (money > this.money) {
				showToast(R.string.withdrawBalanceFragment_insufficient_balance);// 金额不足
			} else {
				int quota = Environments.getInstance().getConfiguration().getWithdrawalQuota();
				// Example: with a quota of 10, an amount of 9.99 shows the lower-limit toast and
				// nothing is sent.
				if(money < quota) {
					String result = getResources()
							.getString(
									R.string.withdrawBalanceFragment_withdraw_lower_limit);
					result = MessageFormat.format(result, quota);
				
					showToast(result);
				} else if (Environments.getInstance().isNetworkAvailable()) { // 检测网络
					switch (v.getId()) {
					case R.id.withdraw_verification_bt:
						if (phoneNumber != null && Validator.isMobile(phoneNumber)) {
							count = 60;// 初始化倒数时间
							// A cancelled Timer cannot schedule again, so a new one is created
							// before timerTask schedules the countdown.
							try {
								if (mTimer != null) {
									mTimer.cancel();
								}

								mTimer = new Timer();
								timerTask();
							} catch (IllegalStateException e) {
								DebugLog.e(TAG, "onClick()", e);
							}

							// If the code request fails, the server's description is toasted and
							// the countdown is cancelled so the button can be pressed again.
							RequestServerManager.asyncRequest(
									0,
									new RequestVerificationCode(
											5,
											phoneNumber),
									new RequestFinishCallback<RequestResult>() {

										@Override
										public void onFinish(
												RequestResult result) {
											if (!result.isSuccessful()) {
												// 如果服务端返回获取验证码失败的原因
												postShowToast(result
														.getDiscription());

												// 取消倒数计时
												postMessage(MSG_CANCAL_TIMER,
														null);
											}
										}
									});
						} else {
							showToast(R.string.bindPhoneNumberFragment_phoneNum_error);
						}
						break;
					case R.id.withdraw_bt:// 提现
						String code = Et_Withdraw_Verification.getText()
								.toString().trim();// 验证码
						if (TextUtils.isEmpty(code)) {
							showToast(R.string.bindPhoneNumberFragment_security_code_isEmpty);
						} else {
							// Disabled against double submission; every callback path below posts
							// MSG_ENABLE_BUTTON to re-enable it.
							withdrawBt.setEnabled(false);
							RequestServerManager
									.asyncRequest(
											0,
											new RequestCheckVerificationCode(
													5,
													phoneNumber, code),
											new RequestFinishCallback<RequestResult>() {

												@Override
												public void onFinish(
														RequestResult result) {
													if (result.isSuccessful()) {
														// The withdrawal goes out only after the code check
														// succeeds, and it sends the trimmed text as typed,
														// not the parsed float.
														RequestServerManager
																.asyncRequest(
																		0,
																		new RequestWithdraw(
																				moneyStr),
																		new RequestFinishCallback<RequestResult>() {

																			@Override
																			public void onFinish(
																					RequestResult withdrawResult) {
																				// The button is re-enabled before success is
																				// checked, so it comes back whatever the withdrawal
																				// outcome.
																				postMessage(
																						MSG_ENABLE_BUTTON,
																						null);

																				if (withdrawResult
																						.isSuccessful()) {

																					// 统计
																					Properties p = new Properties();
																					p.put("action", "commit");
																					p.put("userId", UserManager.getInstance().getUserInfo().getUserId());
																					p.put("os_version", Environments.getInstance().getOSVersionName());
																					p.put("phone_model", Environments.getInstance().getPhoneModel());

																					StatService.trackCustomKVEvent(getActivity(), "withdraw",  p);
																					
																					postMessage(MSG_WITHDRAW_SUCCESS,
																							null);

																				} else {
																					String str = getResources()
																							.getString(
																									R.string.withdrawBalanceFragment_withdraw_fail);

																					String discription = withdrawResult
																							.getDiscription();

																					if (!TextUtils
																							.isEmpty(discription)) {
																						// The server's reason, when present, follows the
																						// generic failure text after a full-width colon.
																						str = str
																								+ "："
																								+ discription;
																					}
																					postShowToast(str);
																				}
																			}

																		});
													} else {
														// 启用提现
														postMessage(
																MSG_ENABLE_BUTTON,
																null);
														postShowToast(R.string.bindPhoneNumberFragment_security_code_error);
													}

												}
											});
						}
						break;
					}
				} else {
					// Falls back to the resource-id toast when Resources is unavailable.
					Resources res = getResources();
					if (res != null) {
						showToast(res.getString(R.string.net_disconnected));
					} else {
						showToast(R.string.net_disconnected);
					}
				}
			}
		}
	}

	/**
	 * 获取验证码倒数60秒
	 */
	private void timerTask() {
		// First tick comes after 1 s, then one every 1 s. Ticks show 60 down to 1, and the tick
		// that finds count at 0 or below cancels the countdown and restores the button.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (count > 0) {
					postMessage(MSG_UPDATE_TIMER, null);
				} else if (count == 0) {
					postMessage(MSG_CANCAL_TIMER, null);
				} else {
					postMessage(MSG_CANCAL_TIMER, null);
				}
				count--;

			}
		}, 1000, 1000);
	}

	/**
	 * Codes that background threads pass to postMessage and that handleMessage dispatches on the
	 * UI side.
	 */
	private static final int MSG_UPDATE_TIMER = 10;
	private static final int MSG_CANCAL_TIMER = 11;
	private static final int MSG_ENABLE_BUTTON = 12;
	private static final int MSG_WITHDRAW_SUCCESS = 13;

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_UPDATE_TIMER:
			verificationBt
					.setBackgroundResource(R.drawable.state_list_rounded_rectangle_get_gray);
			verificationBt.setEnabled(false);
			verificationBt.setText(count + "");
			break;
		case MSG_CANCAL_TIMER:
			// Stops further ticks before the button is reset to "get again".
			cancalTimer();
			verificationBt
					.setBackgroundResource(R.drawable.state_list_rounded_rectangle_blue2);
			verificationBt.setEnabled(true);
			verificationBt
					.setText(R.string.get_security_code_again);
			break;
		case MSG_ENABLE_BUTTON:
			withdrawBt.setEnabled(true);
			break;
		case MSG_WITHDRAW_SUCCESS:
			// After a successful withdrawal, the success fragment is added on top of this one.
			addFragment(new WithdrawSucceedFragment());
			postShowToast(R.string.withdrawBalanceFragment_withdraw_succeed);
			break;
		}
		// Every message, handled here or not, is also passed to the base class.
		return super.handleMessage(msg);
	}

	/**
	 * Safe to call repeatedly: the null check and reset make the onDestroy call harmless after the
	 * countdown has already been cancelled.
	 */
	private void cancalTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes this fragment and reports false; other keys go to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}
}
