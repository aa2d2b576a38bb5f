/*
 * Sign-in methods LoginFactory selects from, with NONE giving a NoLogin.
 */
package com.calvavik.client.business.account.login;

public enum LoginType {
	
	NONE, ZhongKeTang, QQ, WeiXin, SinaWeibo

}
