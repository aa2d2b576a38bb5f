/*
 * Hosts a task's HTML5 form in a WebView and links the page to native task handling. onCreate
 * reads the user and task from the fragment arguments, or from saved state when there are no
 * arguments, and saves the task object as .taskInfo under both task directories. onCreateView
 * builds the ProgressWebView and picks the page URL. When the network is up it calls loadUrl and
 * starts a WebviewUtils check whose result comes back through isValid; otherwise it shows an error
 * page. loadUrl configures the WebView and exposes a TaskFormPostData object to the page's scripts
 * under the name zkt.
 */
package com.calvavik.client.business.task;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.base.Environments;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.login.ProgressWebView;
import com.calvavik.client.business.setting.NetworkWebView;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.util.WebviewCallback;
import com.calvavik.client.framework.util.WebviewUtils;

/**
 * @explain H5任务入口
 * 
 */
public class TaskFormFragment extends BaseFragment implements WebviewCallback {

	private ProgressWebView webview;
	private String htmlUrl;
	private UserInfo userInfo;
	private TaskInfo taskInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle == null) {
			userInfo = (UserInfo) savedInstanceState.getSerializable("userInfo");
			taskInfo = (TaskInfo) savedInstanceState
					.getSerializable("taskInfo");
		} else {
			userInfo = (UserInfo) bundle.getSerializable("userInfo");
			taskInfo = (TaskInfo) bundle.getSerializable("taskInfo");
		}
		// Both are needed because each task directory path is derived from the user and the task
		// together.
		if (taskInfo != null && userInfo != null) {
			
			String fileName = TaskManagerToZkt.getTaskDir(userInfo, taskInfo)
					+ "/.taskInfo";

			String fileName2 = TaskManagerToZkt.getTaskDir2(userInfo, taskInfo)
					+ "/.taskInfo";
			
			MyApp.getApp().getSetting().saveObject(fileName, taskInfo);
			MyApp.getApp().getSetting().saveObject(fileName2, taskInfo);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public RelativeLayout onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout rootView = super.onCreateView(inflater, container,
				savedInstanceState);
		webview = new ProgressWebView(getActivity(),
				TaskFormFragment.this);
		// Brings back the page history when the fragment is recreated, so the back key still has
		// pages to return to.
		if (savedInstanceState != null) {
			webview.restoreState(savedInstanceState);
		}
		

		// Relies on onCreate having set taskInfo before the view is built.
		htmlUrl = taskInfo.getStep();
		// A missing or empty step falls back to a server template page built from the task id and
		// the template id, with the mobile form file and the default script.
		if (htmlUrl == null || "".equals(htmlUrl)) {
			htmlUrl="http://bz.calvavik.com/template/index?task="+taskInfo.getTaskId()+"&template="+taskInfo.getTemplateId()+"&file=mobile-form.html&script=default";
		}
		if (!Environments.getInstance().isNetworkAvailable()) {
			noValid(R.string.net_disconnected);
		} else {
			loadUrl();
			// The WebviewUtils instance reports its check through isValid on this fragment.
			new WebviewUtils(htmlUrl,this);
		}

		return rootView;

	}

	@Override
	public void isValid(boolean isSuccess) {
		// Only a failure acts here; on success the page already loaded by loadUrl stays in place.
		if (!isSuccess) {
			noValid(R.string.webview_error);
		}
	}
	

	/**
	 * Builds an error view for the given string resource and adds it to the fragment content; used
	 * both when offline and when the page check fails.
	 */
	public void noValid(int id) {
		View view = WebviewUtils.getErrorPage(id,getActivity());
		addContentView(view);
	}


	void loadUrl() {
		// This first client keeps every link inside the WebView; it is replaced by NetworkWebView
		// once loading has started.
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}
		});
		WebSettings set = webview.getSettings();
		set.setJavaScriptEnabled(true);
		set.setDomStorageEnabled(true);
		// 8 * 1024 * 1024 gives an 8 MiB limit for the application cache, which is stored in the
		// app's cache directory.
		set.setAppCacheMaxSize(8 * 1024 * 1024);
		String appCachePath = MyApp.getApp().getCacheDir().getAbsolutePath();
		set.setAppCachePath(appCachePath);
		set.setAllowFileAccess(true);
		set.setAppCacheEnabled(true);
		TaskFormPostData taskData = new TaskFormPostData(MyApp.getApp(),
				webview, taskInfo, userInfo, TaskFormFragment.this);
		// Page scripts call back(), getInfo(), post() and the other bridge methods through this
		// name; it only works because JavaScript is enabled above.
		webview.addJavascriptInterface(taskData, "zkt");

		webview.loadUrl(htmlUrl);
		// Set after loadUrl has started, so later navigation is handled by NetworkWebView, which
		// is given the start URL.
		webview.setWebViewClient(new NetworkWebView(htmlUrl));
		
		webview.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// The back key is consumed only when the page has history to return to; returning
				// false lets the host handle back as usual.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_BACK)) {
					if (webview.canGoBack()) {
						webview.goBack();
						return true;
					}
				}
				return false;
			}
		});
		
		// The WebView is added to the fragment content only after it is fully set up.
		this.addContentView(webview);

	}

}
