/*
 * Creates the offline task info screen and hands it the launching intent's extras.
 */
package com.calvavik.client.business.task.offline;

import android.content.Intent;
import android.os.Bundle;

import com.calvavik.client.framework.ui.fragment.BaseFragmentActivity;
import com.calvavik.client.framework.ui.fragment.FragmentMediator;

/**
 * Hosts OfflineTaskInfoFragment with the "params" bundle (userInfo, taskInfo) of the starting intent.
 */
public class OfflineTaskActivity extends BaseFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		OfflineTaskInfoFragment fragment = new OfflineTaskInfoFragment();
		// If the intent carries no params bundle, this passes null and the fragment starts without
		// arguments.
		fragment.setArguments(intent.getBundleExtra("params"));
		FragmentMediator fragmentMediator = getFragmentMediator();
		fragmentMediator.addFragment(this, fragment);
	}
}
