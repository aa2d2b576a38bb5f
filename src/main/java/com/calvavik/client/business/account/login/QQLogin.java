package com.calvavik.client.business.account.login;

/**
 * Stand-in for QQ sign-in (a third-party sign-in service, not rebuilt here): a login attempt
 * fails with a description, and it is never logged in.
 */
public class QQLogin extends NoLogin {

	public QQLogin() {
		super("QQ sign-in is not available");
	}
}
