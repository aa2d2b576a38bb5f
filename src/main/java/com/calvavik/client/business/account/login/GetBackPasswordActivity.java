/*
 * Hosts the password recovery screen. It creates a GetBackPasswordFragment, gives it the bundle
 * stored under the "params" extra of the launching intent as its arguments, and adds it through
 * the activity's FragmentMediator. When that extra is absent, getBundleExtra returns null, so the
 * fragment gets no arguments.
 */
package com.calvavik.client.business.account.login;

import android.content.Intent;
import android.os.Bundle;

import com.calvavik.client.framework.ui.fragment.BaseFragmentActivity;
import com.calvavik.client.framework.ui.fragment.FragmentMediator;

/**
 * 找回密码的activity
 */
public class GetBackPasswordActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		GetBackPasswordFragment getBackPasswordFragment = new GetBackPasswordFragment();
		getBackPasswordFragment.setArguments(intent.getBundleExtra("params"));
		FragmentMediator fragmentMediator = getFragmentMediator();
		fragmentMediator.addFragment(this, getBackPasswordFragment);
	}
}
