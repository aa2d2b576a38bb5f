/*
 * Script bridge bound to a GetBackPasswordFragment. When the page calls openImage, it logs the
 * call and, unless the fragment has already finished, shows the success toast and finishes it.
 */
package com.calvavik.client.business.account.login;

import android.webkit.JavascriptInterface;

import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;

final class JSObject {

	private static final String TAG = JSObject.class.getSimpleName();

	private GetBackPasswordFragment fragment;

	public JSObject(GetBackPasswordFragment f) {
		this.fragment = f;
	}

	@JavascriptInterface
	public void openImage() {
		DebugLog.d(TAG, "openImage()");
		if (!fragment.isFinished()) {
			fragment.showToast(R.string.modifyPasswordFragment_succeed);
			fragment.finish();
		}
	}

}
