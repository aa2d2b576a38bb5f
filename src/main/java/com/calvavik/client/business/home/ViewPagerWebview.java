/*
 * Shows the web page of one home pager entry inside a fragment. The ViewpagerInfo is taken from
 * the fragment arguments or from the saved state, and its url is loaded into a ProgressWebView
 * when the network is available. When there is no network, or when the WebviewCallback reports
 * failure through isValid, an error page from WebviewUtils is added as content. The back key steps
 * back through the page history before the host sees it.
 */
package com.calvavik.client.business.home;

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
import com.calvavik.client.business.setting.NetworkWebView;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.util.WebviewCallback;
import com.calvavik.client.framework.util.WebviewUtils;

public class ViewPagerWebview extends BaseFragment implements WebviewCallback {

	private ProgressWebView webview;
	/**
	 * Set in onCreate and saved under the key "viewpagerInfo" in onSaveInstanceState, so a
	 * recreated fragment reads it from the saved Bundle instead of the arguments. The first
	 * creation's arguments must carry it, or onCreateView fails at getUrl.
	 */
	private ViewpagerInfo viewpagerInfo;
	private String address = "";

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("viewpagerInfo", viewpagerInfo);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			viewpagerInfo = (ViewpagerInfo) getArguments().getSerializable(
					"viewpagerInfo");
		} else {
			viewpagerInfo = (ViewpagerInfo) savedInstanceState
					.getSerializable("viewpagerInfo");
		}
	}

	@Override
	public RelativeLayout onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout rlRoot = super.onCreateView(inflater, container,
				savedInstanceState);
		// Created before the network check, but only loadUrl adds it to the content, so with no
		// network it is never loaded or shown.
		webview = new ProgressWebView(getActivity(), this);
		address = viewpagerInfo.getUrl();
		if (!Environments.getInstance().isNetworkAvailable()) {
			noValid(R.string.net_disconnected);
		} else {
			loadUrl();
			// This fragment is passed as the WebviewCallback, so the outcome of the check comes
			// back through isValid.
			new WebviewUtils(address, this);
		}
		return rlRoot;
	}

	public void loadUrl() {
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				return false;
			}
		});

		webview.loadUrl(address);
		// Set after loadUrl and replaces the anonymous client set above, so NetworkWebView is the
		// client in place once this method returns.
		webview.setWebViewClient(new NetworkWebView());
		webview.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean mes = false;
				// Only a key-down back press with history to return to is consumed by returning
				// true. Otherwise false leaves the key to the host, for example to leave the page.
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
	}
}
