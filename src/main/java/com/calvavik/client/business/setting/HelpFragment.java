/*
 * Shows the help page in a ProgressWebView that steps back through its own history on the back
 * key, or an error page when the network is down or the WebviewCallback reports failure.
 * onCreateView creates the view, checks connectivity, then calls loadUrl and starts the
 * WebviewUtils check with this fragment as callback. isValid adds the error page on failure and
 * sets the help title in every case.
 */
package com.calvavik.client.business.setting;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.calvavik.client.R;
import com.calvavik.client.base.Environments;
import com.calvavik.client.business.account.login.ProgressWebView;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.util.WebviewCallback;
import com.calvavik.client.framework.util.WebviewUtils;

public final class HelpFragment extends BaseFragment implements WebviewCallback {
	private ProgressWebView webview;
	private String address = "";

	@Override
	public RelativeLayout onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout rlRoot = super.onCreateView(inflater, container,
				savedInstanceState);
		// Created before the network check; with no network it is never loaded or added.
		webview = new ProgressWebView(getActivity());
		address = "http://portal.example/device/help.html";
		if (!Environments.getInstance().isNetworkAvailable()) {
			noValid(R.string.net_disconnected);
		} else {
			loadUrl();
			new WebviewUtils(address, this);
		}
		return rlRoot;
	}

	public void loadUrl() {
		// This client is replaced by NetworkWebView below, after loadUrl, and NetworkWebView is
		// the one left in place.
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				return false;
			}
		});
		webview.getSettings().setJavaScriptEnabled(true);

		webview.loadUrl(address);
		webview.setWebViewClient(new NetworkWebView());
		// The listener reads the webview field, so loadUrl must run after onCreateView has
		// assigned it.
		webview.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean mes = false;
				// Back is consumed only on key down when there is history to go back to. Returning
				// false otherwise leaves the key to the host.
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_BACK) {
					if (webview.canGoBack()) {
						webview.goBack();
						mes = true;
					}
				}
				return mes;
			}
		});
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
		setTitleText(R.string.setting_help);
	}
}
