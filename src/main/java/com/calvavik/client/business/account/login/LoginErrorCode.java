/*
 * Integer codes for login failures: one general failure and two user-name errors.
 */
package com.calvavik.client.business.account.login;

public final class LoginErrorCode {

	public static final int LOGIN_FAIL = 100;
	public static final int USER_NAME_NOT_EXSIT = 101;
	public static final int USER_NAME_NOT_CORRECT = 102;

}
