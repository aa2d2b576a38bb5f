/*
 * Shows the forgotten-password web page and lets the page close the screen from JavaScript.
 * onCreateView builds the web view first. It then either adds an error view when there is no
 * network, or starts loading and runs the WebviewUtils check, whose result reaches isValid. The
 * page can call openImage on the object registered as imagelistner, which shows a success toast
 * and finishes the hosting activity.
 */
package com.calvavik.client.business.account.login;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.RelativeLayout;

import com.calvavik.client.R;
import com.calvavik.client.base.Environments;
import com.calvavik.client.business.setting.NetworkWebView;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.util.WebviewCallback;
import com.calvavik.client.framework.util.WebviewUtils;

@SuppressLint("JavascriptInterface")
public class GetBackPasswordFragment extends BaseFragment implements WebviewCallback {
	private String address = "";

	/**
	 * Created in onCreateView before the network check, since loadUrl and the back-key listener
	 * both use it.
	 */
	ProgressWebView webview;
	@Override
	public RelativeLayout onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout rootView = super.onCreateView(inflater, container, savedInstanceState);
		webview = new ProgressWebView(getActivity());
		address = "https://auth.portal.example/mobile/zh-cn/password/forget";
		if (!Environments.getInstance().isNetworkAvailable()) {
			noValid(R.string.net_disconnected);
		}else {
			// The page is loaded straight away; the check runs beside it. isValid only adds the
			// error page and sets the title.
			loadUrl();
			new WebviewUtils(address, this);
		}
		return rootView;
	}

	public void loadUrl() {
		WebSettings webSettings = webview.getSettings(); //获取WebSettings实例
		webSettings.setJavaScriptEnabled(true); //是否执行js


		webview.setWebViewClient(new NetworkWebView());
		// Registered before loadUrl so that the name imagelistner is available to the scripts of
		// the page being loaded; the page signals success by calling openImage on it.
		webview.addJavascriptInterface(new InJavaScript(), "imagelistner");
		webview.loadUrl(address); //加载你需要显示的网页

		webview.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				// Back steps through the web view's own history while there is any; on the first
				// page the listener returns false, so the key goes on to the default handling.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
					webview.goBack();
					result = true;
				}
				return result;
			}
		});
		addContentView(webview);
	}

	public void noValid(int sourceId) {
		View main = WebviewUtils.getErrorPage(sourceId, getActivity());
		addContentView(main);
	}

	@Override
	public void isValid(boolean valid) {
		if (!valid)
			noValid(R.string.webview_error);
		// The title is set whichever way the check went.
		setTitleText(R.string.getBackPasswordFragment_title);
	}

	final class InJavaScript {

		@JavascriptInterface
		public void openImage() {
			showToast(R.string.modifyPasswordFragment_succeed);
			getActivity().finish();
		}
	}
}
