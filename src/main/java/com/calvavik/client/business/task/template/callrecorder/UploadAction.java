/*
 * Upload step of a task template. It shows a non-cancelable "uploading" progress dialog whose
 * dismissal finishes the host activity. Then, only when a network is available and it is Wi-Fi, it
 * queues each file in UploadManager. All queued files share one TaskDataUploadingCallback, which
 * carries the task and an authorization value built from the current login's access token. On any
 * other network state nothing is queued, yet the dialog still shows and still closes the activity.
 */
package com.calvavik.client.business.task.template.callrecorder;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Gravity;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.base.Environments;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.account.login.LoginResult;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.business.task.TaskDataUploadingCallback;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.template.TemplateInfo;
import com.calvavik.client.business.task.template.action.IAction;
import com.calvavik.client.framework.ui.dialog.ProgressDialog;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.upload.UploadData;
import com.calvavik.client.framework.upload.UploadManager;

import java.util.ArrayList;

public final class UploadAction implements IAction<UploadData> {

    @Override
    public void execute(UserInfo user, TaskInfo taskInfo,
            TemplateInfo templateInfo, ArrayList<UploadData> files,
            BaseFragment fragment) {
        // The activity is captured as final so the dismiss listener can finish it after this
        // method has returned.
        final Activity activity = fragment.getActivity();
        ProgressDialog pd = new ProgressDialog(activity);
        pd.setMessage(MyApp.getApp().getResources().getString(R.string.uploading));
        pd.setCancelable(false);
        pd.show(Gravity.CENTER, 0, 0, 3000L);
        pd.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Skips finish when the activity is already closing, for example if the user left
                // it while the dialog was up.
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }
            
        });
        
        Environments env = Environments.getInstance();
        // Both checks must pass. With no network, or with mobile data only, the files are silently
        // not queued here.
        if (env.isNetworkAvailable()) {
            if (env.isWifi()) {
                // The authorization comes from the login held by UserManager, not from the user
                // argument passed in.
                LoginResult result = UserManager.getInstance().getLogin().getLoginResult();
                String authentication = UrlConfig.getAuthorization(result.getAccessToken());
                // A single callback instance is shared by every file of this task rather than one
                // callback per file.
                TaskDataUploadingCallback callback = new TaskDataUploadingCallback(taskInfo, authentication);
                for (UploadData file : files) {
                    UploadManager.getInstance().addData(file, taskInfo, callback);
                }
            }
        }
    }
    
}
