package com.calvavik.client.business.account;

import android.webkit.JavascriptInterface;

import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;

final class BalaceJSObject  {

	private static final String TAG = BalaceJSObject.class.getSimpleName();
	private BalaceHistoryFragment fragment;

	public BalaceJSObject(BalaceHistoryFragment balaceHistoryFragment) {
		fragment = balaceHistoryFragment;
	}

	@JavascriptInterface 
	public void openImage() {
		DebugLog.d(TAG, "openImage()");
		// Guard so repeated calls from the page neither toast nor finish the fragment twice.
		if(!fragment.isFinished()){
			fragment.showToast(R.string.modifyPasswordFragment_succeed);
			fragment.finish();
		}
	}
	
}
