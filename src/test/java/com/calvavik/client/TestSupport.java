package com.calvavik.client;

import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import android.os.Bundle;
import android.os.Looper;

import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.account.login.ZhongKeTangLogin;

/**
 * Shared by the tests: waiting for background work, and a logged-in user.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/** Runs the main looper until the condition holds; fails after the given time. */
	public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs the stand-in server's test account in through the app's own login; returns the user. */
	public static UserInfo login() {
		return login("tester", "test1234");
	}

	public static UserInfo login(String userName, String password) {
		Bundle args = new Bundle();
		args.putString(ZhongKeTangLogin.KEY_USER_NAME, userName);
		args.putString(ZhongKeTangLogin.KEY_PASSWORD, password);
		new ZhongKeTangLogin().login(null, args, null);
		idleUntil(() -> UserManager.getInstance().getLogin().isLogin(), 20000);
		return UserManager.getInstance().getUserInfo();
	}
}
