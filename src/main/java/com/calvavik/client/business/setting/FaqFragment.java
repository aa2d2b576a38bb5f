/*
 * Shows the FAQ page in a ProgressWebView that is created inside loadUrl, so no reference to it is
 * kept. When there is no network, or when the WebviewCallback reports failure through isValid, an
 * error page is added instead. isValid also sets the FAQ title whatever the result.
 */
package com.calvavik.client.business.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calvavik.client.R;
import com.calvavik.client.base.Environments;
import com.calvavik.client.business.account.login.ProgressWebView;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.util.WebviewCallback;
import com.calvavik.client.framework.util.WebviewUtils;

public final class FaqFragment extends BaseFragment implements WebviewCallback {
	private String address = "";

	@Override
	public RelativeLayout onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout rlRoot = super.onCreateView(inflater, container,
				savedInstanceState);
		address = "http://portal.example/device/question_android.html";
		if (!Environments.getInstance().isNetworkAvailable()) {
			noValid(R.string.net_disconnected);
		} else {
			loadUrl();
			// The check starts after loadUrl has already added the web view, so on failure noValid
			// adds the error page after it.
			new WebviewUtils(address, this);
		}
		return rlRoot;
	}

	public void loadUrl() {
		ProgressWebView webview = new ProgressWebView(getActivity());
		webview.getSettings().setJavaScriptEnabled(true);
		webview.loadUrl(address);
		// Set after loadUrl; from then on NetworkWebView is this view's client.
		webview.setWebViewClient(new NetworkWebView());
		addContentView(webview);
	}

	public void noValid(int errorId) {
		View view = WebviewUtils.getErrorPage(errorId, getActivity());
		addContentView(view);
	}

	@Override
	public void isValid(boolean isValid) {
		if (!isValid) {
			noValid(R.string.webview_error);
		}
		setTitleText(R.string.setting_faq);
	}

}
