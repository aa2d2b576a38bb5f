/*
 * Shows the about page in a ProgressWebView, with the app version name and os=1 added as query
 * parameters. An error page is shown instead when the network is unavailable or when the
 * WebviewCallback reports failure.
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

public class AboutFragment extends BaseFragment implements WebviewCallback {

	private ProgressWebView webview;
	private String address = "";

	@Override
	public RelativeLayout onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout rlRoot = super.onCreateView(inflater, container,
				savedInstanceState);
		webview = new ProgressWebView(getActivity());
		String code = Environments.getInstance().getMyVersionName();
		address = "http://portal.example/device/about.html?version=" + code+"&os=1";
		if (!Environments.getInstance().isNetworkAvailable()) {
			noValid(R.string.net_disconnected);
		} else {
			loadUrl();
			// This fragment is the callback. isValid adds the error page on failure and sets the
			// about title on both outcomes; it is the only place the title is set.
			new WebviewUtils(address, this);
		}
		return rlRoot;
	}

	public void loadUrl() {
		webview.getSettings().setJavaScriptEnabled(true);
		// JavaScript is enabled before loadUrl, so the page's scripts can run on its first load.
		webview.loadUrl(address);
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
		setTitleText(R.string.setting_about);
	}
}
