/*
 * Receives the outcome of ILogin.login, with a LoginResult passed for both success and failure.
 */
package com.calvavik.client.business.account.login;

public interface LoginCallback {
	
	void onLoginSuccess(LoginResult result);
	
	void onLoginFail(LoginResult result);

}
