/*
 * Shows a task's agreement web page in a WebView. onCreate takes the user and task from the
 * fragment arguments, or from saved state, and writes the task to a .taskInfo file in both task
 * directories. onCreateView picks the URL: the task step, overridden by an "agreement" entry in
 * the record configuration JSON. When offline it shows an error page; otherwise it loads the page
 * with a "zkt" JavaScript bridge and starts a WebviewUtils check. That check reports back through
 * isValid, which sets the title and adds an error page on failure.
 */
package com.calvavik.client.business.task.template.handwriting;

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
import com.calvavik.client.business.task.TaskFormPostData;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.util.WebviewCallback;
import com.calvavik.client.framework.util.WebviewUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SignatureAgreementFragment extends BaseFragment implements WebviewCallback{

    private ProgressWebView webview;
    private UserInfo userInfo;
    private TaskInfo taskInfo;

    /**
     * Starts empty and is set in onCreateView before any page is loaded.
     */
    private String address = "";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // Without arguments, the fragment needs a non-null saved state to recover its user and
        // task.
        if (bundle == null) {
            userInfo = (UserInfo) savedInstanceState.getSerializable("userInfo");
            taskInfo = (TaskInfo) savedInstanceState.getSerializable("taskInfo");
        }else{
            userInfo = (UserInfo) bundle.getSerializable("userInfo");
            taskInfo = (TaskInfo) bundle.getSerializable("taskInfo");
        }

        // The same task object is saved under both getTaskDir and getTaskDir2, and only when both
        // user and task are known.
        if(taskInfo != null && userInfo != null){
            String recordPath = TaskManagerToZkt.getTaskDir(userInfo,taskInfo) + "/.taskInfo";
            String recordPath2 = TaskManagerToZkt.getTaskDir2(userInfo,taskInfo) + "/.taskInfo";
            MyApp.getApp().getSetting().saveObject(recordPath, taskInfo);
            MyApp.getApp().getSetting().saveObject(recordPath2, taskInfo);
        }
    }
    
    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public RelativeLayout onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout result = super.onCreateView(inflater, container,savedInstanceState);
        webview = new ProgressWebView(getActivity());

        String config = taskInfo.getRecordConfigure();
        // The step is the fallback URL. Configuration that is not valid JSON, or has no
        // "agreement" key, leaves it unchanged.
        address = taskInfo.getStep();

        try {
            JSONObject configurationJsonObject = new JSONObject(config);
            if (configurationJsonObject.has("agreement")) {
                address = configurationJsonObject.getString("agreement");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // first check the network
        if(!Environments.getInstance().isNetworkAvailable()){
        	noValid(R.string.net_disconnected);
        }else {
        	loadUrl();
        	// This fragment is passed as the WebviewCallback, so the outcome of the check arrives
        	// in isValid.
        	new WebviewUtils(address, this);
        }

        // Restoring after loadUrl brings back the WebView's saved navigation state on recreation.
        if (savedInstanceState != null) {
        	webview.restoreState(savedInstanceState);
        }
        
        return result;
    }
    
    public void loadUrl(){
		webview.setWebViewClient(
				new WebViewClient(){
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						return false;
					}
				});
		WebSettings set = webview.getSettings();
		set.setJavaScriptEnabled(true);//能够执行JavaScript脚本
		set.setDomStorageEnabled(true);
		set.setAppCacheMaxSize(8 * 1024 * 1024); // 设置缓存的大小为8M
		set.setAppCachePath(MyApp.getApp().getCacheDir().getAbsolutePath()); // 设置WebView的缓存路径
		set.setAllowFileAccess(true); // 设置可以访问文件
		set.setAppCacheEnabled(true); // 开启缓存
		TaskFormPostData data = new TaskFormPostData(MyApp.getApp(),webview,taskInfo,userInfo,this);
		// Pages can call into TaskFormPostData through the JavaScript name zkt; this depends on
		// JavaScript being enabled above.
		webview.addJavascriptInterface(data, "zkt");
        
		webview.loadUrl(address);
		// This replaces the client set at the top of this method, so NetworkWebView handles page
		// events from here on.
		webview.setWebViewClient(new NetworkWebView(address));

        // Back first steps back through the page history. With no history it returns false, so the
        // key falls through to the normal Back handling.
        webview.setOnKeyListener(new View.OnKeyListener() {

        	@Override
        	public boolean onKey(View v, int keyCode, KeyEvent event) {
        		if (event.getAction() == KeyEvent.ACTION_DOWN) {
        			switch (keyCode) {
        			case KeyEvent.KEYCODE_BACK:
        				if (webview.canGoBack()) {
        					webview.goBack();
        					return true;
        				}
        				break;
        			}
        		}
        		return false;
        	}
        });

        // The WebView is added to the content only when the network was available; the offline
        // path adds the error page instead.
        addContentView(webview);

    }

	public void noValid(int res) {
		View view = WebviewUtils.getErrorPage(res, getActivity());
		addContentView(view);
	}
	
	@Override
	public void isValid(boolean data) {
		if (!data) {
			noValid(R.string.webview_error);
		}
		setTitleText(R.string.signature_name);
	}
    
}
