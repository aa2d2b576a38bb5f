/*
 * Hosts one screen picked by an integer extra: onCreate reads "discoverName" from the launching
 * intent and adds the matching fragment through the base activity's fragment mediator.
 */
package com.calvavik.client.business.home;

import android.content.Intent;
import android.os.Bundle;

import com.calvavik.client.business.setting.AboutFragment;
import com.calvavik.client.business.setting.FeedbackFragment;
import com.calvavik.client.business.setting.HelpFragment;
import com.calvavik.client.business.setting.upload.UploadFileFragment;
import com.calvavik.client.framework.ui.fragment.BaseFragmentActivity;
import com.calvavik.client.framework.ui.fragment.FragmentMediator;

public class DiscoverActivity extends BaseFragmentActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent it = getIntent();
		// A missing extra defaults to 1, which opens the upload screen. Values 1 to 4 map to
		// upload, help, feedback and about, and any other value adds no fragment, so the activity
		// stays empty.
		int discoverId = it.getIntExtra("discoverName", 1);
		FragmentMediator fragmentMediator = getFragmentMediator();
		switch (discoverId) {
		case 1:
			fragmentMediator.addFragment(this, new UploadFileFragment());
			break;
		case 2:
			fragmentMediator.addFragment(this, new HelpFragment());
			break;
		case 3:
			fragmentMediator.addFragment(this, new FeedbackFragment());
			break;
		case 4:
			fragmentMediator.addFragment(this, new AboutFragment());
			break;
		default:
			break;
		}
		
		
	}
}
