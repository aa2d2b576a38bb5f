/*
 * Screen hosting a RecordingFragemnt, whose arguments come from the launching intent's "params"
 * bundle extra.
 */
package com.calvavik.client.business.task.template.record;

import android.content.Intent;
import android.os.Bundle;

import com.calvavik.client.framework.ui.fragment.BaseFragmentActivity;

/**
 * 录音采集语料Activity
 * 
 */
public class RecordActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		RecordingFragemnt fragment = new RecordingFragemnt();
		fragment.setArguments(intent.getBundleExtra("params"));
		getFragmentMediator().addFragment(this, fragment);
	}

}
