/*
 * Runs the account-and-password login. onViewCreated wires the login button and two links, and
 * onClick dispatches on the view id. login() checks both inputs, disables the button and starts a
 * login from LoginFactory with ZhongKeTangLogin's argument keys. On success the callback finishes
 * the host activity. On failure it re-enables the button and shows the server's description, or a
 * stock message when the description is empty. The optional sourceTypeKey argument is only logged.
 */
package com.calvavik.client.business.account.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.framework.ui.fragment.BaseFragment;

/**
 * The login screen: the app's own account and password, logged in through ZhongKeTangLogin. On
 * success the host activity closes. Links to forgot-password and to the registration agreement.
 * Arguments: null, or the tab that asked for the login under sourceTypeKey.
 */
public class LoginFragment extends BaseFragment implements OnClickListener {
	private static final String TAG = LoginFragment.class.getSimpleName();

	public static final String sourceTypeKey = "sourceType";

	private EditText accountEt, passwordEt;
	private Button loginBt;

	@Override
	public RelativeLayout onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout rootView = super.onCreateView(inflater, container,
				savedInstanceState);
		addContentView(inflater.inflate(R.layout.login, rootView, false));
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitleText(R.string.loginFragment_login);
		Bundle args = getArguments();
		// With no arguments 0 is logged, the same value getInt gives for an absent key.
		DebugLog.d(TAG, "onViewCreated() sourceType=" + (args == null ? 0 : args.getInt(sourceTypeKey)));

		accountEt = (EditText) view.findViewById(R.id.login_account);
		passwordEt = (EditText) view.findViewById(R.id.login_password);
		loginBt = (Button) view.findViewById(R.id.login_bt);
		loginBt.setOnClickListener(this);
		view.findViewById(R.id.login_forget_password).setOnClickListener(this);
		view.findViewById(R.id.login_agreement).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.login_bt:
			login();
			break;
		case R.id.login_forget_password:
			startActivity(new Intent(getActivity(), GetBackPasswordActivity.class));
			break;
		case R.id.login_agreement:
			addFragment(new AgreementFragment());
			break;
		}
	}

	private void login() {
		// Only the account is trimmed; the password is sent exactly as typed, spaces included.
		String account = accountEt.getText().toString().trim();
		String password = passwordEt.getText().toString();
		if (TextUtils.isEmpty(account)) {
			showToast(R.string.loginFragment_account_isEmpty);
			return;
		}
		if (TextUtils.isEmpty(password)) {
			showToast(R.string.loginFragment_password_isEmpty);
			return;
		}
		// The button stays disabled until the callback arrives, so repeated taps cannot start
		// parallel logins; only the failure path enables it again.
		loginBt.setEnabled(false);
		Bundle args = new Bundle();
		args.putString(ZhongKeTangLogin.KEY_USER_NAME, account);
		args.putString(ZhongKeTangLogin.KEY_PASSWORD, password);
		LoginFactory.newInstance(LoginType.ZhongKeTang).login(getActivity(), args, new LoginCallback() {
			@Override
			public void onLoginSuccess(LoginResult result) {
				// The fragment may be detached by the time the reply arrives; getActivity() is
				// then null and there is nothing to close.
				if (getActivity() != null) {
					getActivity().finish();
				}
			}

			@Override
			public void onLoginFail(LoginResult result) {
				loginBt.setEnabled(true);
				String description = result.getDiscription();
				// An empty description falls back to the generic failure text, so a failure always
				// shows a message.
				if (TextUtils.isEmpty(description)) {
					showToast(R.string.loginFragment_login_fail);
				} else {
					showToast(description);
				}
			}
		});
	}
}
