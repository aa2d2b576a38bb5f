/*
 * Shows the user's name, real name, phone and Alipay number, then asks the server for fresh user
 * info. The cached UserInfo from UserManager is shown at once. When the request succeeds, the new
 * info is stored in UserManager and posted as MSG_USER_INFO. handleMessage then redraws the
 * fields. The logout button logs out through UserManager's login object and closes the fragment.
 */
package com.calvavik.client.business.account;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.framework.net.RequestFinishCallback;
import com.calvavik.client.framework.net.RequestServerManager;
import com.calvavik.client.framework.ui.fragment.BaseFragment;

/**
 * The user's data, refreshed from the server, and the logout.
 */
public class AccountSettingFragment extends BaseFragment implements OnClickListener {
	private static final String TAG = AccountSettingFragment.class.getSimpleName();

	/**
	 * Message code for the refreshed user info that the request callback passes to handleMessage.
	 */
	private static final int MSG_USER_INFO = 10;

	@Override
	public RelativeLayout onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout root = super.onCreateView(inflater, container, savedInstanceState);
		addContentView(inflater.inflate(R.layout.account_setting, root, false));
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitleText(R.string.individual_account_setting);
		findViewById(R.id.account_logout).setOnClickListener(this);
		// The cached values fill the screen while the request runs. show() returns early when no
		// user is cached yet.
		show(UserManager.getInstance().getUserInfo());
		RequestServerManager.asyncRequest(0, new RequestUserInfo(), new RequestFinishCallback<UserInfo>() {
			@Override
			public void onFinish(UserInfo result) {
				// A failed reply changes nothing, so the cached values stay on screen.
				if (result.isSuccessful()) {
					// Storing the result in UserManager lets other screens read the new data too.
					UserManager.getInstance().onUserInfo(result);
					postMessage(MSG_USER_INFO, result);
				}
			}
		});
	}

	private void show(UserInfo userInfo) {
		if (userInfo == null) {
			return;
		}
		((TextView) findViewById(R.id.account_user_name)).setText(getString(R.string.account_user_name)
				+ userInfo.getUserName());
		((TextView) findViewById(R.id.account_real_name)).setText(getString(R.string.account_real_name)
				+ userInfo.getRealName());
		((TextView) findViewById(R.id.account_phone)).setText(getString(R.string.bind_phone) + "："
				+ userInfo.getPhoneNum());
		((TextView) findViewById(R.id.account_alipay)).setText(getString(R.string.account_alipay)
				+ userInfo.getAlipayNumber());
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The reply may arrive after the fragment has finished. Its views are then left alone.
		if (msg.what == MSG_USER_INFO && !isFinished()) {
			show((UserInfo) msg.obj);
		}
		return super.handleMessage(msg);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.account_logout) {
			DebugLog.d(TAG, "logout");
			// Logout runs before finish(), while getActivity() still returns the activity.
			UserManager.getInstance().getLogin().logout(getActivity());
			finish();
		}
	}
}
