/*
 * Shows the signed-in user's money summary and opens the history, help and withdrawal screens.
 * onCreate logs an entry event, and onViewCreated builds the title-bar history button, checks
 * whether the user info holds a getAlipayNumber value and binds the views. Each onResume and each
 * fragment result calls request(), whose callback posts the balance back as a message.
 * handleMessage then fills the text views and stores balanceMoney, which a withdraw tap checks
 * against the configured quota and passes on to the withdrawal screen.
 */
package com.calvavik.client.business.account;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.base.Environments;
import com.calvavik.client.business.setting.FaqFragment;
import com.calvavik.client.framework.net.RequestFinishCallback;
import com.calvavik.client.framework.net.RequestServerManager;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.tencent.stat.StatService;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;

public class MyBalanceFragment extends BaseFragment implements
		OnClickListener {

	
	private Button historyBtn;
	private TextView income;
	private TextView withidraw;
	private TextView currentWithidrawText;
	private Button withdeawBt; 
	private TextView balance;
	private TextView isBind;
	/**
	 * Balance from the last successful response; it stays 0 until one arrives, so a withdraw tap
	 * before then is checked against 0.
	 */
	private double balanceMoney = 0;//余额
	/**
	 * Set true in onViewCreated when the user info has a non-empty getAlipayNumber value; it
	 * decides whether the hint is hidden and whether the withdraw screen may open.
	 */
	private boolean isBounded = false;
	/**
	 * Id given to the title-bar button built in code, so onClick can match it in its switch.
	 */
	private static final int ID_HISTORY_BTN = 1326121344;

	private static final int ON_GET_BALANCE = 10;
	private static final int ON_GET_INCOME = 11;
	private static final int ON_GET_WITHDRAW = 12;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a fresh creation is logged; a recreation from saved state passes a non-null bundle
		// and skips the event.
		if(savedInstanceState==null){
			Properties properties = new Properties();
			properties.put("action", "enter_my_balance_page");
			properties.put("userId", UserManager.getInstance().getUserInfo().getUserId());
			properties.put("os_version", Environments.getInstance().getOSVersionName());
			properties.put("phone_model", Environments.getInstance().getPhoneModel());
 
			StatService.trackCustomKVEvent(this.getActivity(),
					"withdraw", properties); 
		}
	}

	@Override
	public RelativeLayout onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {


		RelativeLayout rootLayout = super.onCreateView(inflater, container,
				savedInstanceState);

		// Inflated with attachToRoot false so that addContentView decides where it is placed in
		// the base layout.
		View contentLayout = inflater.inflate(
				R.layout.individual_balance, rootLayout, false);

		addContentView(contentLayout);

		return rootLayout;
	}

	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setTitleText(R.string.myBalanceFragment_title);

		Context context = getActivity();

		historyBtn = new Button(context);
		historyBtn.setId(ID_HISTORY_BTN);
		historyBtn.setText(R.string.withdraw_history);
		historyBtn.setTextSize(13);
		
		historyBtn.setTextColor(Color.WHITE); 
		historyBtn.setBackgroundResource(R.color.btn_red); 
		
		historyBtn.setOnClickListener(this);
		
		UserInfo userInfo=UserManager.getInstance().getUserInfo();
		if(userInfo!=null){
			String name = userInfo.getAlipayNumber();
			if (!TextUtils.isEmpty(name)) {
				isBounded = true;
			}
		}
		
		RelativeLayout.LayoutParams historyBtnParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		historyBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		historyBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);

		addViewInTitleBar(historyBtn, historyBtnParams);
		
		withdeawBt = (Button)findViewById(R.id.withdeaw_bt);
		withdeawBt.setOnClickListener(this);
		balance = (TextView)view.findViewById(R.id.balance_text);
		isBind = (TextView)view.findViewById(R.id.withdraw_is_bind);
		
		view.findViewById(R.id.withdraw_question).setOnClickListener(this);
		
		
		// When bound, the not-bound hint is hidden; otherwise it keeps the visibility set in the
		// layout.
		if(isBounded){
			isBind.setVisibility(View.GONE);
		}
		income = (TextView)view.findViewById(R.id.income_text);
		withidraw = (TextView)view.findViewById(R.id.withidraw_text);
		currentWithidrawText = (TextView)view.findViewById(R.id.current_withidraw_text);
		
		
		
	}
	

	
	@Override
	public void onResume(){
		super.onResume();
		// Reloads the figures each time the page comes back to the foreground, for example after a
		// pushed screen closes.
		request();
	}
	
	/**
	 * Also reloads the balance when a child fragment reports a result.
	 */
	@Override
	protected void onFragmentResult(Bundle extra) {
		super.onFragmentResult(extra);
		// 收到FragmentResult后处理...
		request();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case ID_HISTORY_BTN:
			BalaceHistoryFragment balanceHisFragment = new BalaceHistoryFragment();
			addFragment(balanceHisFragment);
			break;
		case R.id.withdraw_question:
			FaqFragment faqFragment = new FaqFragment();
			addFragment(faqFragment);
			break;
		case R.id.withdeaw_bt:
			int quota = Environments.getInstance().getConfiguration()
					.getWithdrawalQuota();
			// Example: with a quota of 100 and a balance of 50.0, the check 50.0 < 100 holds, so
			// the quota message is shown and nothing opens; at exactly 100 the check fails and the
			// tap goes on.
			if (balanceMoney < quota) {
				String tips = MyApp.getApp().getResources()
						.getString(R.string.myBalanceFragment_withdraw_quota);
				// MessageFormat puts the quota into the pattern's argument placeholder as a
				// locale-formatted number, so 1000 shows as "1,000" in English.
				String formatText = MessageFormat.format(tips, quota);
				showToast(formatText);
				return;
			}
			if(isBounded){
				Bundle extra = new Bundle();
				// The balance is narrowed to float and stored under the key "extra" for
				// WithdrawBalanceFragment.
				extra.putFloat("extra", (float)balanceMoney);
				WithdrawBalanceFragment fragment = new WithdrawBalanceFragment();
				fragment.setArguments(extra);
				addFragment(fragment);
			}else{
				showToast(R.string.myBalanceFragment_bind_alipay);
			}
			
			break;
		default:
			break;
		}

	}
	
	/**
	 * Fetches the balance asynchronously; the callback does not touch views itself but posts the
	 * result as ON_GET_BALANCE for handleMessage.
	 */
	private void request(){
		RequestServerManager.asyncRequest(0,new RequestMoney(),new RequestFinishCallback<MyBalance>() {
			@Override
			public void onFinish(MyBalance result) {
				postMessage(ON_GET_BALANCE,result);
			}
		});
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Once the fragment is finished, results go only to the base handler and no views are
		// touched.
		if (isFinished()) {
			return super.handleMessage(msg);
		}

		switch (msg.what) {
		case ON_GET_BALANCE:
			MyBalance balance = (MyBalance) msg.obj;
			// On a failed response the texts and balanceMoney keep their earlier values.
			if(balance.isSuccessful()){
				balanceMoney = balance.getBalance();
				Resources rs = MyApp.getApp().getResources();
				
			 
				// The double is concatenated as is: 12.5 shows "￥12.5" and 12.0 shows "￥12.0".
				this.balance.setText("￥"+balanceMoney);
				
				String text = rs.getString(R.string.accumulated_income)+"￥"+balance.getProfit();
				income.setText(text);
				
				String wt = rs.getString(R.string.accumulated_withdrawal)+"￥"+balance.getWithdrawals();
				withidraw.setText(wt);
				
				
				String cwt = rs.getString(R.string.reviewing_withdrawal)+"￥"+balance.getWaitPay();
				currentWithidrawText.setText(cwt);
			 
			}
			break;

		case ON_GET_INCOME:
			// Casts the message object to IncomeHistory and hands its list to setValue, as the
			// withdrawal case does with WithdrawHistory.
			IncomeHistory result = (IncomeHistory) msg.obj;
			ArrayList<BalanceInfo> income = (ArrayList<com.calvavik.client.business.account.BalanceInfo>) result
					.getBalanceInfos();
			setValue(income);
			break;
		case ON_GET_WITHDRAW:
			WithdrawHistory withdrawResult = (WithdrawHistory) msg.obj;
			ArrayList<BalanceInfo> withdraw = (ArrayList<com.calvavik.client.business.account.BalanceInfo>) withdrawResult
					.getBalanceInfos();
			setValue(withdraw);
			break;
		}

		return super.handleMessage(msg);
	}

	/**
	 * Adds a new ContentFragment into inner_frame, with the list under "balancelist", and returns
	 * without doing anything when detached. Each call adds another fragment rather than replacing
	 * one. commitAllowingStateLoss lets the commit go through after state is saved, but then the
	 * add may be lost on restore.
	 */
	public void setValue(ArrayList<BalanceInfo> balancelist) {
		FragmentActivity activity = getActivity();
		if(activity==null){
			return;
		}
		Bundle arguments = new Bundle();
		arguments.putParcelableArrayList("balancelist", balancelist);

		ContentFragment contentFragment = new ContentFragment();
		contentFragment.setArguments(arguments);
 
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.inner_frame, contentFragment);
		ft.commitAllowingStateLoss();
	}

}
