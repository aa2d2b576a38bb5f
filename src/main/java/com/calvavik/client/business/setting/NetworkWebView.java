package com.calvavik.client.business.setting;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.account.login.ProgressWebView;

/**
 * Keeps links inside the WebView and reports a page that fails to load. Given the address of a page
 * that holds the app's bridge, it follows links on that page's host only.
 */
public class NetworkWebView extends WebViewClient {

	private static final String TAG = NetworkWebView.class.getSimpleName();

	private final String host;

	public NetworkWebView() {
		this(null);
	}

	public NetworkWebView(String address) {
		host = address == null ? null : Uri.parse(address).getHost();
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return host != null && !host.equals(Uri.parse(url).getHost());
	}

	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		super.onReceivedError(view, request, error);
		DebugLog.e(TAG, "onReceivedError() " + request.getUrl() + " " + error.getDescription());
		if (request.isForMainFrame() && view instanceof ProgressWebView) {
			((ProgressWebView) view).reportLoadError();
		}
	}
}
