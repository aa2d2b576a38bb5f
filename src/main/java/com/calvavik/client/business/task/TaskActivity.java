package com.calvavik.client.business.task;

import android.os.Bundle;

import com.calvavik.client.framework.ui.fragment.BaseFragmentActivity;

/**
 * Hosts the task detail screen; the intent's "params" bundle (taskId, optional inviteCode) becomes
 * its arguments.
 */
public class TaskActivity extends BaseFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TaskInfoFragment fragment = new TaskInfoFragment();
		fragment.setArguments(getIntent().getBundleExtra(TaskManagerToZkt.KEY_PARAMS));
		getFragmentMediator().addFragment(this, fragment);
	}
}
