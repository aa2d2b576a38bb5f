/*
 * Holds a parsed login reply: parse fills the base fields through the superclass, then the token,
 * a nested UserInfo and the server configuration. UserManager stores it serialized in login.dat
 * and, at startup, rebuilds a ZhongKeTangLogin from it. After a profile change, onUserInfo swaps
 * the profile in through setUserInfo.
 */
package com.calvavik.client.business.account.login;

import java.io.Serializable;

import org.json.JSONObject;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.base.Environments.Configuration;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.framework.net.RequestResult;

/**
 * The login reply: base fields, the access token, the user's profile and the server's
 * configuration. An empty one is unsuccessful.
 */
public class LoginResult extends RequestResult implements Serializable {

	private static final long serialVersionUID = 3171954432457652816L;
	private static final String TAG = LoginResult.class.getSimpleName();

	private String accessToken = "";
	private UserInfo userInfo;
	private Configuration configuration = new Configuration();

	public String getAccessToken() {
		return accessToken;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	@Override
	public LoginResult parse(String json) {
		super.parse(json);
		try {
			JSONObject object = new JSONObject(json);
			accessToken = object.optString("accessToken", "");
			// Without a userInfo object the field stays null, and ZhongKeTangLogin then counts the
			// reply as a failed login even when it is successful.
			JSONObject user = object.optJSONObject("userInfo");
			if (user != null) {
				userInfo = new UserInfo().parse(user.toString());
			}
			configuration = new Configuration(object.optJSONObject("configuration"));
		} catch (Exception e) {
			DebugLog.e(TAG, "parse()", e);
		}
		// If the text is not JSON, the token, profile and configuration keep their defaults, and
		// the result is returned anyway.
		return this;
	}

	@Override
	public String toString() {
		return "LoginResult [userInfo=" + userInfo + super.toString();
	}
}
