/*
 * Shows a web help page before a phone-recording task runs. onCreateView checks network
 * availability first. When offline, an error page with the disconnected message is shown instead
 * of the web view. When online, loadUrl shows the page in a JavaScript-enabled ProgressWebView,
 * and a WebviewUtils check reports back through isValid, which adds an error page on failure and
 * sets the help title in either case.
 */
package com.calvavik.client.business.task.template.servicerecord;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.RelativeLayout;

import com.calvavik.client.R;
import com.calvavik.client.base.Environments;
import com.calvavik.client.business.account.login.ProgressWebView;
import com.calvavik.client.business.setting.NetworkWebView;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.util.WebviewCallback;
import com.calvavik.client.framework.util.WebviewUtils;

/**
 * 在执行电话录音任务前的帮助界面
 */
@SuppressLint("JavascriptInterface")
public class PhoneRecordHelpFragment extends BaseFragment implements WebviewCallback {

    private ProgressWebView mWebview;
    private String address = "";

    @Override
    public RelativeLayout onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout view = super.onCreateView(inflater, container, savedInstanceState);
        // Created anew in every onCreateView, before loadUrl configures and adds it.
        mWebview = new ProgressWebView(getActivity());
        address = "http://recordhelp.example/device/record_help.html";
        if (!Environments.getInstance().isNetworkAvailable()) {
            this.noValid(R.string.net_disconnected);
            return view;
        } else {
            loadUrl();
            // Receives this fragment as its WebviewCallback, so the result for the same address
            // the web view loads arrives through isValid.
            new WebviewUtils(address, this);
        }
        return view;
    }

    public void loadUrl() {
        WebSettings webSettings = mWebview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        mWebview.loadUrl(address);
        mWebview.setWebViewClient(new NetworkWebView());
        addContentView(mWebview);
    }

    public void noValid(int errorId) {
        View view = WebviewUtils.getErrorPage(errorId, getActivity());
        addContentView(view);
    }

    @Override
    public void isValid(boolean flag) {
        if (!flag) {
            noValid(R.string.webview_error);
        }
        // The title is set only here, and WebviewUtils is only created in the online branch, so
        // the offline path never sets it.
        setTitleText(R.string.setting_help);
    }
}
