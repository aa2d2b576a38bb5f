/*
 * Drives LoginActivity under Robolectric. start builds it with an optional "params" bundle and
 * waits for the login button, and find walks a view tree depth first to locate views by type and
 * text. One test checks the empty-password toast, the button disabled while a wrong password is
 * checked, and the activity finishing on success. The other follows the forgot-password link into
 * GetBackPasswordActivity and its web page, then opens the agreement fragment.
 */
package com.calvavik.client.business.account.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.TestSupport;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.framework.ui.StateView;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

	/** The first view of the type under root, or one showing the text. */
	private static View find(View root, Class<?> type, String text) {
		// When text is given the match is cast to TextView, so a non-null text only makes sense
		// with TextView or a subclass as the type.
		if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
			return root;
		}
		// A ProgressWebView can itself be matched, but its children are never searched; children
		// are tried in index order and the first hit found depth first is returned.
		if (root instanceof ViewGroup && !(root instanceof ProgressWebView)) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String text(int resId) {
		return MyApp.getApp().getString(resId);
	}

	private static LoginActivity start(Bundle params) {
		Intent intent = new Intent(MyApp.getApp(), LoginActivity.class);
		if (params != null) {
			intent.putExtra("params", params);
		}
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		// setup() brings the activity to resumed, but the login button can appear later, so the
		// helper waits up to 5000 ms for it.
		TestSupport.idleUntil(() -> activity.findViewById(R.id.login_bt) != null, 5000);
		return activity;
	}

	@Test
	public void loginScreenLogsInOrShowsWhyNot() {
		UserManager.restore();
		Bundle params = new Bundle();
		// The value 3 under LoginFragment.sourceTypeKey matches what HomeTest shows the "me" tab
		// passing after a logout.
		params.putInt(LoginFragment.sourceTypeKey, 3);
		LoginActivity activity = start(params);
		EditText account = (EditText) activity.findViewById(R.id.login_account);
		EditText password = (EditText) activity.findViewById(R.id.login_password);
		View login = activity.findViewById(R.id.login_bt);

		account.setText("tester");
		// With an account but no password, the click only raises the empty-password toast and the
		// button stays enabled, unlike the request path below.
		login.performClick();
		assertEquals(text(R.string.loginFragment_password_isEmpty), ShadowToast.getTextOfLatestToast());
		assertTrue(login.isEnabled());

		password.setText("nope");
		login.performClick();
		// The button is disabled while the credentials are checked and enabled again when the
		// reply comes, which the next wait keys on; the toast then carries the server's error
		// text.
		assertFalse(login.isEnabled());
		TestSupport.idleUntil(login::isEnabled, 20000);
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertFalse(UserManager.getInstance().getLogin().isLogin());

		password.setText("test1234");
		login.performClick();
		// A correct password finishes the activity, after which UserManager holds user 10001 and a
		// non-empty token.
		TestSupport.idleUntil(activity::isFinishing, 20000);
		assertEquals("10001", UserManager.getInstance().getUserInfo().getUserId());
		assertFalse(UserManager.getInstance().getLogin().getLoginResult().getAccessToken().isEmpty());
	}

	@Test
	public void forgotPasswordAndAgreementOpenTheirPages() {
		LoginActivity activity = start(null);

		activity.findViewById(R.id.login_forget_password).performClick();
		// The click only records the intent, so the test builds GetBackPasswordActivity itself
		// from that intent.
		Intent started = shadowOf(activity).getNextStartedActivity();
		Activity reset = Robolectric.buildActivity(GetBackPasswordActivity.class, started).setup().get();
		View root = reset.getWindow().getDecorView();
		TestSupport.idleUntil(() -> find(root, TextView.class, text(R.string.getBackPasswordFragment_title)) != null, 20000);
		// Once the title is shown, no StateView may be left in the tree.
		assertNull(find(root, StateView.class, null));
		ProgressWebView page = (ProgressWebView) find(root, ProgressWebView.class, null);
		assertEquals("https://auth.portal.example/mobile/zh-cn/password/forget", shadowOf(page).getLastLoadedUrl());
		// the page tells the app that the password was changed
		((GetBackPasswordFragment.InJavaScript) shadowOf(page).getJavascriptInterface("imagelistner")).openImage();
		assertEquals(text(R.string.modifyPasswordFragment_succeed), ShadowToast.getTextOfLatestToast());
		assertTrue(reset.isFinishing());

		activity.findViewById(R.id.login_agreement).performClick();
		// The agreement is pushed as a fragment onto the activity's own mediator rather than a new
		// activity, so the test waits on peek().
		TestSupport.idleUntil(() -> activity.getFragmentMediator().peek() instanceof AgreementFragment, 5000);
		View agreement = activity.getFragmentMediator().peek().getView();
		TestSupport.idleUntil(() -> find(agreement, ProgressWebView.class, null) != null, 20000);
		page = (ProgressWebView) find(agreement, ProgressWebView.class, null);
		assertEquals("http://portal.example/device/agreement_reg.html", shadowOf(page).getLastLoadedUrl());
		assertNotNull(find(agreement, TextView.class, text(R.string.registration_agreement)));
	}
}
