/*
 * Hosts one fragment chosen by the launching intent. On creation, and again on each later intent
 * the activity receives, it sets the screen orientation from a boolean extra that defaults to
 * portrait. If the class-name extra is non-empty, it instantiates that class through
 * Helper.newInstance, casts the result to BaseFragment, attaches the optional argument bundle and
 * adds it through the fragment mediator.
 */
package com.calvavik.client.business.task;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.framework.ui.UIUtil;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.ui.fragment.BaseFragmentActivity;
import com.calvavik.client.framework.ui.fragment.FragmentMediator;
import com.calvavik.client.framework.util.Helper;

public class TaskHandlerActivity extends BaseFragmentActivity {
	public static final String KEY_IS_PORTRAIT = "is_portrait";
	public static final String KEY_FRAGMENT_CLASS_NAME = "fragment_class";
	public static final String KEY_FRAGMENT_ARGS = "fragment_args";

	private static final String TAG = TaskHandlerActivity.class.getSimpleName();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLog.d(TAG, "onCreate()");
		parseIntent(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		DebugLog.d(TAG, "onNewIntent()");
		// A later intent goes through the same parsing, so it can change the orientation and add
		// another fragment without creating a new activity.
		parseIntent(intent);
	}

	/**
	 * Sets the screen orientation and shows the fragment named in the intent.
	 * @param intent 
	 */
	private void parseIntent(Intent intent) {
		// change screen orientation according to the intent parameter;
		boolean isPortrait = intent.getBooleanExtra(KEY_IS_PORTRAIT, true);
		UIUtil.changeScreenOrientation(this, isPortrait);

		// get class name from intent parameter;
		String className = intent.getStringExtra(KEY_FRAGMENT_CLASS_NAME);
		DebugLog.d(TAG, "parseIntent() className = " + className);
		// A missing or empty class name leaves only the orientation change in effect.
		if (!TextUtils.isEmpty(className)) {
			BaseFragment base = (BaseFragment) Helper.newInstance(className);
			// When Helper.newInstance gives null, nothing is added, but the orientation has
			// already been applied.
			if (base != null) {
				// get extra parameter from intent;
				Bundle bundle = intent.getBundleExtra(KEY_FRAGMENT_ARGS);
				// Without an argument bundle the fragment's arguments are left unset rather than
				// set to an empty bundle.
				if (bundle != null) {
					base.setArguments(bundle);
				}
				FragmentMediator mFragmentMediator = getFragmentMediator();
				mFragmentMediator.addFragment(this, base);
			}
		}
	}

}
