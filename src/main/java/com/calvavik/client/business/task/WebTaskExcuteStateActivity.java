package com.calvavik.client.business.task;

import android.os.Bundle;

import com.calvavik.client.framework.ui.fragment.BaseFragmentActivity;

/**
 * Hosts the task progress page; the intent's "params" bundle (userInfo, taskInfo) becomes its
 * arguments.
 */
public class WebTaskExcuteStateActivity extends BaseFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebTaskExcuteStateFragment fragment = new WebTaskExcuteStateFragment();
		fragment.setArguments(getIntent().getBundleExtra(TaskManagerToZkt.KEY_PARAMS));
		getFragmentMediator().addFragment(this, fragment);
	}
}
