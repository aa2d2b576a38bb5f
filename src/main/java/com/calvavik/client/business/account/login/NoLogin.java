package com.calvavik.client.business.account.login;

import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * No login: what UserManager holds while nobody is logged in. Its result is empty and
 * unsuccessful, and a login attempt fails.
 */
public class NoLogin implements ILogin {

	private final LoginResult loginResult = new LoginResult();
	private final String failure;

	public NoLogin() {
		this("");
	}

	/** failure: the description of a failed login attempt. */
	protected NoLogin(String failure) {
		this.failure = failure;
	}

	@Override
	public void login(Activity activity, Bundle args, LoginCallback callback) {
		if (callback != null) {
			JSONObject reply = new JSONObject();
			try {
				reply.put("success", false).put("description", failure);
			} catch (Exception e) {
				// both values are plain
			}
			callback.onLoginFail(new LoginResult().parse(reply.toString()));
		}
	}

	@Override
	public void logout(Context context) {
	}

	@Override
	public boolean isLogin() {
		return false;
	}

	@Override
	public LoginResult getLoginResult() {
		return loginResult;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
