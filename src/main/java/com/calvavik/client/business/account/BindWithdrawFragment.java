/*
 * Binds the Alipay account and real name that withdrawals go to. The fields start from the cached
 * UserInfo. A tap needs both trimmed values to be non-empty, then sends them as "alipayNumber" and
 * "realName" to UrlConfig.BIND_ALIPAY with the button disabled. The callback stores a successful
 * result in UserManager and posts MSG_BOUND. handleMessage enables the button again and either
 * closes the fragment or shows the server's reason for the failure.
 */
package com.calvavik.client.business.account;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.framework.net.RequestFinishCallback;
import com.calvavik.client.framework.net.RequestServerManager;
import com.calvavik.client.framework.ui.fragment.BaseFragment;

import org.json.JSONObject;

/**
 * Binds the Alipay account, and the real name it is in, that withdrawals go to.
 */
public class BindWithdrawFragment extends BaseFragment implements OnClickListener {
	private static final String TAG = BindWithdrawFragment.class.getSimpleName();

	/**
	 * Carries the request's UserInfo result from the callback to handleMessage.
	 */
	private static final int MSG_BOUND = 10;

	private EditText account;
	private EditText realName;
	private View bindBt;

	@Override
	public RelativeLayout onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout root = super.onCreateView(inflater, container, savedInstanceState);
		addContentView(inflater.inflate(R.layout.bind_withdraw, root, false));
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitleText(R.string.individual_bind_withdraw);
		account = (EditText) findViewById(R.id.bind_withdraw_account);
		realName = (EditText) findViewById(R.id.bind_withdraw_real_name);
		bindBt = findViewById(R.id.bind_withdraw_bt);
		bindBt.setOnClickListener(this);
		// Without a cached user, both fields start empty.
		UserInfo userInfo = UserManager.getInstance().getUserInfo();
		if (userInfo != null) {
			account.setText(userInfo.getAlipayNumber());
			realName.setText(userInfo.getRealName());
		}
	}

	@Override
	public void onClick(View v) {
		String alipay = account.getText().toString().trim();
		String name = realName.getText().toString().trim();
		if (TextUtils.isEmpty(alipay) || TextUtils.isEmpty(name)) {
			showToast(R.string.bind_withdraw_empty);
			return;
		}
		JSONObject body = new JSONObject();
		try {
			body.put("alipayNumber", alipay);
			body.put("realName", name);
		} catch (Exception e) {
			DebugLog.e(TAG, "onClick()", e);
			return;
		}
		// Stays disabled until the reply, so one tap sends one request.
		bindBt.setEnabled(false);
		RequestServerManager.asyncRequest(0, new RequestChangeUserInfo(UrlConfig.BIND_ALIPAY, body),
				new RequestFinishCallback<UserInfo>() {
					@Override
					public void onFinish(UserInfo result) {
						if (result.isSuccessful()) {
							UserManager.getInstance().onUserInfo(result);
						}
						// Posted for both outcomes, so the button is always enabled again.
						postMessage(MSG_BOUND, result);
					}
				});
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The reply is ignored once the fragment has finished.
		if (msg.what == MSG_BOUND && !isFinished()) {
			UserInfo result = (UserInfo) msg.obj;
			bindBt.setEnabled(true);
			if (result.isSuccessful()) {
				showToast(R.string.succeed);
				// The fragment closes only on success, so after a failure the user can correct the
				// fields and try again.
				finish();
			} else {
				showToast(getString(R.string.bind_fail) + " " + result.getDiscription());
			}
		}
		return super.handleMessage(msg);
	}
}
