package com.calvavik.client.business.account;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.base.Environments;
import com.calvavik.client.business.account.login.ProgressWebView;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.util.WebviewCallback;
import com.calvavik.client.framework.util.WebviewUtils;
import com.tencent.stat.StatService;

import java.util.Properties;

// 网络获取
@SuppressLint("JavascriptInterface")
public class BalaceHistoryFragment extends BaseFragment implements WebviewCallback {
	ProgressWebView webview;
	private String address = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only on a fresh create, so a restore from saved state does not log the page visit again.
		if (savedInstanceState == null) {
			// trace log
			Properties properties = new Properties();
			properties.put("action", "enter_my_balance_page");
			properties.put("userId", UserManager.getInstance().getUserInfo()
					.getUserId());
			properties.put("os_version", Environments.getInstance()
					.getOSVersionName());
			properties.put("phone_model", Environments.getInstance()
					.getPhoneModel());
			StatService.trackCustomKVEvent(getActivity(), "withdraw",
					properties);
		}
	}

	@Override
	public RelativeLayout onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout rootLayout = super.onCreateView(inflater,
				container, savedInstanceState);
		webview = new ProgressWebView(getActivity());
		String accrssToken = UserManager.getInstance().getLogin()
				.getLoginResult().getAccessToken();
		long timestamp = System.currentTimeMillis();
		webview.getSettings().setJavaScriptEnabled(true);
		address = "https://app.example/device/money_list.html?uid="
				+ UserManager.getInstance().getUserInfo().getUserId() + "&key="
				+ accrssToken + "&time=" + timestamp;
		// log the address without the access token
		DebugLog.e("-----", "-----" + address.substring(0, address.indexOf("&key=")));
		if (!Environments.getInstance().isNetworkAvailable()) {
			noValid(R.string.net_disconnected);
		} else {
			loadUrl();
			// Hands the address to WebviewUtils with this fragment as the WebviewCallback.
			new WebviewUtils(address, this);
		}
		return rootLayout;
	}

	public void loadUrl() {
		webview.loadUrl(address);
		// Page script reaches BalaceJSObject under the name imagelistner; openImage is the only
		// method it exposes.
		webview.addJavascriptInterface(new BalaceJSObject(this),
				"imagelistner");
		webview.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean flag = false;
				// Back goes back in the web history first. When there is none, it returns false
				// and the key falls through to the fragment.
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_BACK
						&& webview.canGoBack()) {
					webview.goBack();
					flag = true;
				}
				return flag;
			}

		});
		addContentView(webview);
	}

	/**
	 * Shows an error page for the given string resource in the content area in place of the page.
	 */
	public void noValid(int res) {
		View errorLayout = WebviewUtils.getErrorPage(res, getActivity());
		addContentView(errorLayout);
	}

	@Override
	public void isValid(boolean isValid) {
		// On failure the error page is added, and the title is set either way.
		if (!isValid) {
			noValid(R.string.webview_error);
		}
		setTitleText(R.string.withdraw_history);
	}
}
