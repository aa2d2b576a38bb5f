/*
 * Shows the registration agreement page in a web view once the network and the page address have
 * been checked. onCreateView sets the title. With no network it adds an error view straight away.
 * Otherwise it hands the address and this fragment to WebviewUtils, and the outcome of that check
 * comes back through isValid. A true outcome builds and loads the web view in loadUrl, and a false
 * one adds the error view instead.
 */
package com.calvavik.client.business.account.login;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.RelativeLayout;

import com.calvavik.client.R;
import com.calvavik.client.base.Environments;
import com.calvavik.client.business.setting.NetworkWebView;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.util.WebviewCallback;
import com.calvavik.client.framework.util.WebviewUtils;

@SuppressLint("JavascriptInterface")
public class AgreementFragment extends BaseFragment implements WebviewCallback {
	/**
	 * Set in onCreateView before either branch runs, and loadUrl reads it later, so loadUrl
	 * depends on onCreateView having run first.
	 */
	private String address = "";

	@Override
	public RelativeLayout onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout rootView = super.onCreateView(inflater, container,
				savedInstanceState);
		setTitleText(R.string.registration_agreement);
		//获取服务器URL
		address = "http://portal.example/device/agreement_reg.html";
		if (!Environments.getInstance().isNetworkAvailable()) {
			noValid(R.string.net_disconnected);  //判断网络是否连接
		}else {
			// The object is not kept; this fragment is passed in as the WebviewCallback, and
			// isValid is the method on that interface that receives the result.
			new WebviewUtils(address, this);
		}
		return rootView;
	}

	/**
	 * A new web view is built on every call and added as content, with JavaScript enabled before
	 * the address is loaded.
	 */
	public void loadUrl() {
		ProgressWebView webview = new ProgressWebView(getActivity());//继承自WebView的类
		WebSettings webSettings = webview.getSettings(); //获取WebSettings实例
		webSettings.setJavaScriptEnabled(true); //是否执行js

		webview.loadUrl(address); //加载你需要显示的网页
		webview.setWebViewClient(new NetworkWebView());  //再加一个WebViewClient的实例
	
		addContentView(webview);
	}

	public void noValid(int sourceId) {
		View main = WebviewUtils.getErrorPage(sourceId, getActivity());
		addContentView(main);
	}

	@Override
	public void isValid(boolean valid) {
		if (valid) {
			loadUrl();
		} else {
			noValid(R.string.webview_error);
		}
	}
}
