package com.calvavik.client.framework.browser;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.calvavik.client.framework.ui.fragment.BaseFragment;

/**
 * A screen that is a web page with scripts, which may call objects the screen hands it.
 */
public class BrowserFragment extends BaseFragment {

	private WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public RelativeLayout onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout root = super.onCreateView(inflater, container, savedInstanceState);
		webView = new WebView(getActivity());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		addContentView(webView);
		return root;
	}

	/** Makes the object's @JavascriptInterface methods callable from the page under that name. */
	@SuppressLint("JavascriptInterface")
	public void addJavascriptInterface(String name, Object object) {
		webView.addJavascriptInterface(object, name);
	}

	public void loadUrl(String url) {
		webView.loadUrl(url);
	}

	/** Runs the script in the page. */
	public void loadJavaScript(String script) {
		webView.loadUrl("javascript:" + script);
	}
}
