/*
 * Maps a LoginType to the ILogin implementation that handles it.
 */
package com.calvavik.client.business.account.login;

public final class LoginFactory {

	private LoginFactory() {
	}
	
	/**
	 * NONE and a null type both fail every comparison and get a NoLogin, and each call builds a
	 * new instance.
	 */
	public static ILogin newInstance(LoginType loginType) {
		return loginType == LoginType.ZhongKeTang ? new ZhongKeTangLogin() : (
				loginType == LoginType.QQ ? new QQLogin() : (
						loginType == LoginType.WeiXin ? new WeixinLogin() : (
								loginType == LoginType.SinaWeibo ? new SinaWeiboLogin() : new NoLogin())));
	}
}
