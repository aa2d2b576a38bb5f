package com.calvavik.client.business.account.login;

/**
 * Stand-in for WeChat sign-in (a third-party sign-in service, not rebuilt here): a login attempt
 * fails with a description, and it is never logged in.
 */
public class WeixinLogin extends NoLogin {

	public WeixinLogin() {
		super("WeChat sign-in is not available");
	}
}
