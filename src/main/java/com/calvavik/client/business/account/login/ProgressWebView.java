package com.calvavik.client.business.account.login;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import com.calvavik.client.framework.util.WebviewCallback;

/**
 * A WebView with a loading bar along its top. With a callback, a page that fails to load (as
 * NetworkWebView reports it) is told to the callback.
 */
@SuppressWarnings("deprecation")
public class ProgressWebView extends WebView {

	private static final int BAR_HEIGHT = 6;

	private ProgressBar progressBar;
	private WebviewCallback callback;

	public ProgressWebView(Context context) {
		super(context);
		init(context);
	}

	public ProgressWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ProgressWebView(Context context, WebviewCallback callback) {
		this(context);
		this.callback = callback;
	}

	private void init(Context context) {
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setMax(100);
		addView(progressBar, new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, BAR_HEIGHT, 0, 0));
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				progressBar.setVisibility(newProgress >= 100 ? GONE : VISIBLE);
				super.onProgressChanged(view, newProgress);
			}
		});
	}

	/** The page could not be loaded. */
	public void reportLoadError() {
		progressBar.setVisibility(GONE);
		if (callback != null) {
			callback.isValid(false);
		}
	}
}
