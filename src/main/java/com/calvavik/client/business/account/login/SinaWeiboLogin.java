package com.calvavik.client.business.account.login;

/**
 * Stand-in for Sina Weibo sign-in (a third-party sign-in service, not rebuilt here): a login attempt
 * fails with a description, and it is never logged in.
 */
public class SinaWeiboLogin extends NoLogin {

	public SinaWeiboLogin() {
		super("Sina Weibo sign-in is not available");
	}
}
