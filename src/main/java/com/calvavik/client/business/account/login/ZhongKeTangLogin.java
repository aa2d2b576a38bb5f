package com.calvavik.client.business.account.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.framework.net.RequestFinishCallback;
import com.calvavik.client.framework.net.RequestServerManager;

/**
 * The app's own account: logs in against the server with a user name and a password, and hands
 * the login to UserManager, which keeps it.
 */
public class ZhongKeTangLogin implements ILogin {

	private static final String TAG = ZhongKeTangLogin.class.getSimpleName();

	/** Keys of the login() arguments. */
	public static final String KEY_USER_NAME = "userName";
	public static final String KEY_PASSWORD = "password";

	private LoginResult loginResult;

	public ZhongKeTangLogin() {
	}

	/** A login restored from storage. */
	public ZhongKeTangLogin(LoginResult loginResult) {
		this.loginResult = loginResult;
	}

	/**
	 * args: KEY_USER_NAME and KEY_PASSWORD. The callback runs on the main thread with the
	 * server's reply.
	 */
	@Override
	public void login(Activity activity, Bundle args, final LoginCallback callback) {
		String userName = args == null ? "" : args.getString(KEY_USER_NAME, "");
		String password = args == null ? "" : args.getString(KEY_PASSWORD, "");
		final Handler handler = new Handler(Looper.getMainLooper());
		RequestServerManager.asyncRequest(0, new RequestLogin(userName, password),
				new RequestFinishCallback<LoginResult>() {
					@Override
					public void onFinish(final LoginResult result) {
						DebugLog.d(TAG, "login() " + result);
						boolean success = result.isSuccessful() && result.getUserInfo() != null;
						if (success) {
							loginResult = result;
							UserManager.getInstance().onLogin(ZhongKeTangLogin.this);
						}
						final boolean succeeded = success;
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (callback == null) {
									return;
								}
								if (succeeded) {
									callback.onLoginSuccess(result);
								} else {
									callback.onLoginFail(result);
								}
							}
						});
					}
				});
	}

	@Override
	public void logout(Context context) {
		loginResult = null;
		UserManager.getInstance().onLogout();
	}

	@Override
	public boolean isLogin() {
		return loginResult != null && loginResult.isSuccessful();
	}

	@Override
	public LoginResult getLoginResult() {
		return loginResult != null ? loginResult : new LoginResult();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
