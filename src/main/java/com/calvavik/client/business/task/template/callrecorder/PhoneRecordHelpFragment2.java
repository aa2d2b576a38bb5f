package com.calvavik.client.business.task.template.callrecorder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calvavik.client.R;
import com.calvavik.client.base.Environments;
import com.calvavik.client.business.account.login.ProgressWebView;
import com.calvavik.client.business.setting.NetworkWebView;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.util.WebviewCallback;
import com.calvavik.client.framework.util.WebviewUtils;

/**
 * The call-recording help behind the list's "help" link: how to register and record calls. Built
 * like PhoneRecordHelpFragment (the "not recorded?" page), on its own page.
 */
public class PhoneRecordHelpFragment2 extends BaseFragment implements WebviewCallback {
	private ProgressWebView webview;
	private String address = "http://help.example/device/phone_record_help.html";

	@Override
	public RelativeLayout onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout view = super.onCreateView(inflater, container,
				savedInstanceState);
		if (!Environments.getInstance().isNetworkAvailable()) {
			addContentView(WebviewUtils.getErrorPage(R.string.net_disconnected, getActivity()));
			return view;
		}
		webview = new ProgressWebView(getActivity());
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new NetworkWebView());
		webview.loadUrl(address);
		addContentView(webview);
		new WebviewUtils(address, this);
		return view;
	}

	@Override
	public void isValid(boolean result) {
		if (!result) {
			addContentView(WebviewUtils.getErrorPage(R.string.webview_error, getActivity()));
		}
		setTitleText(R.string.setting_help);
	}
}
