/*
 * Screen that, on creation, adds a RecordListFragment through the fragment mediator, without any
 * arguments.
 */
package com.calvavik.client.business.task.template.record;

import android.os.Bundle;

import com.calvavik.client.framework.ui.fragment.BaseFragmentActivity;

public final class RecordListActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getFragmentMediator().addFragment(this, new RecordListFragment());
	}

}
