package com.calvavik.client.business.task.template.record;

import android.os.Bundle;

import com.calvavik.client.framework.ui.fragment.BaseFragmentActivity;
import com.calvavik.client.framework.ui.fragment.FragmentMediator;

/**
 * Hosts RecordListFragment and reads no intent extras.
 */
public final class RecordListActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentMediator fragmentMediator = getFragmentMediator();
		fragmentMediator.addFragment(this, new RecordListFragment());
	}

}
