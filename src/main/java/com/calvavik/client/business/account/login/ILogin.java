/*
 * Contract for one sign-in method. login takes the calling activity and an argument bundle and
 * reports through a LoginCallback. The host forwards activity results to the method through
 * onActivityResult.
 */
package com.calvavik.client.business.account.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public interface ILogin {

	public void login(Activity activity, Bundle args, LoginCallback callback);
	
	public void logout(Context context);
	
	public boolean isLogin();
	
	public LoginResult getLoginResult();
	
	public void onActivityResult(int requestCode, int resultCode, Intent data);
	
}
