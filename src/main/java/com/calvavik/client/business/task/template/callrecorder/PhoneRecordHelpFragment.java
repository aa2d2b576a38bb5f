package com.calvavik.client.business.task.template.callrecorder;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calvavik.client.R;
import com.calvavik.client.base.Environments;
import com.calvavik.client.business.account.login.ProgressWebView;
import com.calvavik.client.business.setting.NetworkWebView;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.util.WebviewCallback;
import com.calvavik.client.framework.util.WebviewUtils;

@SuppressLint("JavascriptInterface")
public class PhoneRecordHelpFragment extends BaseFragment implements WebviewCallback{
	private ProgressWebView webview;
	private String address = "";

	@Override
	public RelativeLayout onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout view = super.onCreateView(inflater, container,
				savedInstanceState);
		webview = new ProgressWebView(getActivity());		
		address = "http://help.example/device/record_help.html";
		
		// When offline, only the error page is shown; no page is loaded or checked.
		if (!Environments.getInstance().isNetworkAvailable()) {
			noValid(R.string.net_disconnected);
			return view;
		}
		
		loadUrl();
		
		// The result of this check comes back through isValid.
		new WebviewUtils(address, this);
		return view;
	}
	
	
	public void loadUrl(){
		// JavaScript is enabled before the page starts loading.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.loadUrl(address);
		webview.setWebViewClient(new NetworkWebView());
		addContentView(webview);
	}
	
	public void noValid(int resId){
		View errorView = WebviewUtils.getErrorPage(resId, getActivity());
		addContentView(errorView);
	}

	/**
	 * When the check fails, the error page is added. The title is set either way.
	 */
	@Override
	public void isValid(boolean result) {
		if(!result)
			noValid(R.string.webview_error);
		
		setTitleText(R.string.setting_help);
	}


}
