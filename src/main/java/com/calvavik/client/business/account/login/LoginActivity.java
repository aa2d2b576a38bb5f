/*
 * Hosts the login screen. A new LoginFragment gets the "params" bundle of the launching intent as
 * its arguments and is added through the activity's FragmentMediator; a missing extra leaves the
 * arguments null.
 */
package com.calvavik.client.business.account.login;

import android.content.Intent;
import android.os.Bundle;

import com.calvavik.client.framework.ui.fragment.BaseFragmentActivity;
import com.calvavik.client.framework.ui.fragment.FragmentMediator;

public class LoginActivity extends BaseFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		LoginFragment loginFragment = new LoginFragment();
		loginFragment.setArguments(intent.getBundleExtra("params"));
		FragmentMediator fragmentMediator = getFragmentMediator();
		fragmentMediator.addFragment(this, loginFragment);
	}
}
