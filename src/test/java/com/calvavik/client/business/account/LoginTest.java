/*
 * Checks that a login survives a restore of the stored user state and authorizes requests. Before
 * any login the balance request fails. After TestSupport.login, a fresh UserManager.restore() must
 * give back the same token, user info, user directory and withdrawal quota, and the balance
 * request then succeeds. After logout, a restore clears the current user but keeps the latest one.
 */
package com.calvavik.client.business.account;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import com.calvavik.client.TestSupport;
import com.calvavik.client.base.Environments;
import com.calvavik.client.framework.net.RequestServerManager;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void loginIsKeptAcrossARestartAndAuthorizesRequests() throws Exception {
		// The asserts that follow require the restored state to be logged out before
		// TestSupport.login runs, so the balance request must fail here.
		UserManager.restore();
		assertFalse(UserManager.getInstance().getLogin().isLogin());
		assertFalse(UserManager.getInstance().getLogin().getLoginResult().isSuccessful());
		assertFalse(RequestServerManager.syncRequest(new RequestMoney()).isSuccessful());

		TestSupport.login();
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
		// Restoring after logout shows which state was kept: getUserInfo is gone, while
		// getLatestUserInfo still names user 10001.
		UserManager.restore();
		assertNull(UserManager.getInstance().getUserInfo());
		assertEquals("10001", UserManager.getInstance().getLatestUserInfo().getUserId());
	}
}
