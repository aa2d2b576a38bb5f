/*
 * Hosts a local HTML page in a web view and lets its script call native code through one bridge
 * object registered as "nativeCallback". The page calls exec with a method name and a JSON string,
 * and exec routes each known name to QR scanning, sharing, a download dialog, feedback sending or
 * a task-list request. Asynchronous results are posted back to the UI thread through runOnUiThread
 * and returned to the page by running JavaScript. QR results come back through onActivityResult
 * and are passed on to QRCode.
 */
package com.calvavik.client.business.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.setting.FeedBack;
import com.calvavik.client.business.task.RequestTaskList;
import com.calvavik.client.business.task.TaskList;
import com.calvavik.client.framework.API;
import com.calvavik.client.framework.browser.BrowserFragment;
import com.calvavik.client.framework.browser.JavaCallback;
import com.calvavik.client.framework.net.RequestFinishCallback;
import com.calvavik.client.framework.net.RequestServerManager;
import com.calvavik.client.framework.qr.QRCode;
import com.calvavik.client.framework.share.ShareContent;

import org.json.JSONObject;

public final class MainFragment extends BrowserFragment implements JavaCallback {

    private static final String TAG = MainFragment.class.getSimpleName();
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The bridge is registered before the page is loaded, so the page's script can call it
        // from the start.
        addJavascriptInterface("nativeCallback", this);
        loadUrl("file:///android_asset/ZhongKeTang/index.html");
    }

    @JavascriptInterface
    @Override
    public void exec(String jobject, String method, String paramJson) {
        DebugLog.d("chromium_java", "jobject = " + jobject + ", method = " + method + ", paramJson = " + paramJson);
        final Activity activity = getActivity();
        // Method names are matched exactly, and a name that matches no branch does nothing.
        if ("scanQrCode".equals(method)) {
            API.getInstance().scanQrCode(activity);
        } else if ("parseQrCode".equals(method)) {
            API.getInstance().parseQrCode(activity);
        } else if ("share".equals(method)) {
            // A new, empty ShareContent is shared, and paramJson is not read for this method.
            ShareContent shareContent = new ShareContent();
            API.getInstance().share(activity, getRootView(), shareContent);
        } else if("showDownloadZhongKeTangDialog".equals(method)) {
            API.getInstance().showDownloadZhongKeTangDialog(activity);
        } else if("sendFeedback".equals(method)) {
            try {
                // getString throws if any of the three keys is missing, so no feedback is sent and
                // the catch below only logs the error.
                JSONObject jsonObject = new JSONObject(paramJson);
                String suggestContent = jsonObject.getString("suggestContent");
                String email = jsonObject.getString("email");
                final String jsCallback = jsonObject.getString("jsCallback");
                FeedBack.send(getActivity(), suggestContent, email, new FeedBack.FeedBackCallback() {
                    @Override
                    public void onFinish(final int status) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only status 0 shows the toast and runs the page-supplied
                                // jsCallback script, and any other status is silently ignored.
                                if(status == 0) {
                                    showToast(MyApp.getApp().getResources().getString(R.string.setting_suggest_information_done));
                                    loadJavaScript(jsCallback);
                                }
                            }
                        });
                    }
                });
            } catch (Exception e) {
                DebugLog.e(TAG, "sendFeedback()", e);
            }
        } else if ("getTaskList".equals(method)) {
            // The request arguments are fixed, and paramJson is not used for this method.
            RequestServerManager.asyncRequest(0, new RequestTaskList(0,  1, 10), new RequestFinishCallback<TaskList>() {
                @Override
                public void onFinish(final TaskList result) {
                    DebugLog.d(TAG, "result = " + result.getRawData());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Double quotes become single quotes so the raw data fits inside the
                            // double-quoted JS string argument, e.g. {"id":1} is passed as
                            // pexec("getTaskList","{'id':1}").
                            String resultString = result.getRawData().replace("\"", "'");
                            DebugLog.d(TAG, "resultString = " + resultString);
                            loadJavaScript("pexec(\"getTaskList\",\"" + resultString + "\")");
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every activity result to QRCode so a scan started by scanQrCode can deliver its
        // result.
        QRCode.onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    /**
     * Posts only while the fragment is not finished, so a callback that arrives after teardown is
     * dropped instead of touching the page.
     */
    public void runOnUiThread(Runnable runnable) {
        if(!isFinished()) {
            post(runnable);
        }
    }
}
