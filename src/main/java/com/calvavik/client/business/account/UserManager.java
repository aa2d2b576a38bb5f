package com.calvavik.client.business.account;

import java.io.File;

import com.calvavik.client.MyApp;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.base.Environments;
import com.calvavik.client.business.account.login.ILogin;
import com.calvavik.client.business.account.login.LoginResult;
import com.calvavik.client.business.account.login.NoLogin;
import com.calvavik.client.business.account.login.ZhongKeTangLogin;
import com.calvavik.client.business.config.SettingConfig;
import com.calvavik.client.business.task.TaskDataUpload;

/**
 * Holds the current login and the last logged-in user. Both are kept in the app's files, so a
 * login lasts across a restart of the app until logout.
 */
public final class UserManager {

	private static final String TAG = UserManager.class.getSimpleName();
	private static final String LOGIN_FILE = "login.dat";
	private static final String LATEST_USER_FILE = "latestUser.dat";

	private static UserManager instance;

	private ILogin login = new NoLogin();
	private UserInfo latestUserInfo;

	private UserManager() {
	}

	public static synchronized UserManager getInstance() {
		if (instance == null) {
			restore();
		}
		return instance;
	}

	/** Reads the last login and user back from the app's files (at the app's start). */
	public static synchronized void restore() {
		UserManager manager = new UserManager();
		MyApp.Setting setting = MyApp.getApp().getSetting();
		Object user = setting.readObject(file(LATEST_USER_FILE));
		if (user instanceof UserInfo) {
			manager.latestUserInfo = (UserInfo) user;
		}
		if (setting.getBoolean(SettingConfig.KEY_ISLOGIN)) {
			Object result = setting.readObject(file(LOGIN_FILE));
			if (result instanceof LoginResult && ((LoginResult) result).isSuccessful()) {
				manager.login = new ZhongKeTangLogin((LoginResult) result);
				TaskDataUpload.checkUpload(((LoginResult) result).getUserInfo(), (LoginResult) result);
			}
		}
		DebugLog.d(TAG, "restore() login=" + manager.login.isLogin());
		instance = manager;
	}

	private static String file(String name) {
		return new File(MyApp.getApp().getFilesDir(), name).getAbsolutePath();
	}

	/** The current login; NoLogin while nobody is logged in. Never null. */
	public ILogin getLogin() {
		return login;
	}

	/** The logged-in user, or null. */
	public UserInfo getUserInfo() {
		return login.isLogin() ? login.getLoginResult().getUserInfo() : null;
	}

	/** The last user who logged in, also after a logout; null before the first login. */
	public UserInfo getLatestUserInfo() {
		return latestUserInfo;
	}

	/** A login succeeded: it is kept, then becomes the current one. */
	public synchronized void onLogin(ILogin login) {
		LoginResult result = login.getLoginResult();
		MyApp.Setting setting = MyApp.getApp().getSetting();
		setting.saveObject(file(LOGIN_FILE), result);
		setting.saveObject(file(LATEST_USER_FILE), result.getUserInfo());
		setting.setSetting(SettingConfig.KEY_ISLOGIN, true);
		latestUserInfo = result.getUserInfo();
		this.login = login;
		TaskDataUpload.checkUpload(latestUserInfo, result);
	}

	/** The server sent the logged-in user's profile anew (after a change): it replaces the kept one. */
	public synchronized void onUserInfo(UserInfo userInfo) {
		if (!login.isLogin()) {
			return;
		}
		LoginResult result = login.getLoginResult();
		result.setUserInfo(userInfo);
		latestUserInfo = userInfo;
		MyApp.Setting setting = MyApp.getApp().getSetting();
		setting.saveObject(file(LOGIN_FILE), result);
		setting.saveObject(file(LATEST_USER_FILE), latestUserInfo);
	}

	/** The current login ended. */
	public synchronized void onLogout() {
		login = new NoLogin();
		MyApp.getApp().getSetting().setSetting(SettingConfig.KEY_ISLOGIN, false);
		new File(file(LOGIN_FILE)).delete();
	}

	/** &lt;SD path&gt;/user/&lt;userId&gt;. */
	public static String getUserDir(UserInfo userInfo) {
		return getUserDir(userInfo == null ? "" : userInfo.getUserId());
	}

	public static String getUserDir(String userId) {
		return Environments.getInstance().getSDPath() + "/user/" + userId;
	}
}
