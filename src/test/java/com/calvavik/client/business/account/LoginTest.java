package com.calvavik.client.business.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Bundle;
import android.os.Looper;

import com.calvavik.client.base.Environments;
import com.calvavik.client.business.account.login.LoginCallback;
import com.calvavik.client.business.account.login.LoginResult;
import com.calvavik.client.business.account.login.ZhongKeTangLogin;
import com.calvavik.client.framework.net.RequestServerManager;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private LoginResult[] login(String userName, String password) throws Exception {
		final LoginResult[] outcome = new LoginResult[2];
		Bundle args = new Bundle();
		args.putString(ZhongKeTangLogin.KEY_USER_NAME, userName);
		args.putString(ZhongKeTangLogin.KEY_PASSWORD, password);
		new ZhongKeTangLogin().login(null, args, new LoginCallback() {
			@Override
			public void onLoginSuccess(LoginResult result) {
				outcome[0] = result;
			}

			@Override
			public void onLoginFail(LoginResult result) {
				outcome[1] = result;
			}
		});
		for (int i = 0; i < 2000 && outcome[0] == null && outcome[1] == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return outcome;
	}

	@Test
	public void loginIsKeptAcrossARestartAndAuthorizesRequests() throws Exception {
		UserManager.restore();
		assertFalse(UserManager.getInstance().getLogin().isLogin());
		assertFalse(UserManager.getInstance().getLogin().getLoginResult().isSuccessful());
		assertFalse(RequestServerManager.syncRequest(new RequestMoney()).isSuccessful());

		assertNotNull(login("tester", "test1234")[0]);
		String token = UserManager.getInstance().getLogin().getLoginResult().getAccessToken();
		assertFalse(token.isEmpty());

		UserManager.restore();
		UserManager users = UserManager.getInstance();
		assertTrue(users.getLogin().isLogin());
		assertEquals(token, users.getLogin().getLoginResult().getAccessToken());
		assertEquals("10001", users.getUserInfo().getUserId());
		assertEquals("13800138000", users.getLatestUserInfo().getPhoneNum());
		assertTrue(UserManager.getUserDir(users.getUserInfo()).endsWith("/user/10001"));
		assertEquals(10, Environments.getInstance().getConfiguration().getWithdrawalQuota());

		MyBalance balance = RequestServerManager.syncRequest(new RequestMoney());
		assertTrue(balance.isSuccessful());
		assertEquals(86.5, balance.getBalance(), 0);

		users.getLogin().logout(null);
		UserManager.restore();
		assertNull(UserManager.getInstance().getUserInfo());
		assertEquals("10001", UserManager.getInstance().getLatestUserInfo().getUserId());
	}

	@Test
	public void wrongPasswordIsRefusedWithTheServersDescription() throws Exception {
		LoginResult[] outcome = login("tester", "nope");
		assertNull(outcome[0]);
		assertEquals("wrong password", outcome[1].getDiscription());
		assertFalse(UserManager.getInstance().getLogin().isLogin());
	}
}
