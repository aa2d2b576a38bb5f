/*
 * Queues a task's upload items for background sending while a non-cancelable progress dialog is
 * shown, and finishes the host activity once that dialog is dismissed. Items go to the shared
 * upload manager only when a network is available and it is Wi-Fi. Otherwise nothing is queued,
 * but the dialog and the activity close still happen.
 */
package com.calvavik.client.business.task.template.phonerecord;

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
	public void execute(UserInfo user, TaskInfo task, TemplateInfo template,
			ArrayList<UploadData> datas, BaseFragment fragment) {
		final Activity activity = fragment.getActivity();
		ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(MyApp.getApp().getResources()
				.getString(R.string.uploading));
		progressDialog.setCancelable(false);
		progressDialog.show(Gravity.CENTER, 0, 0, 3000L);
		// The listener is attached right after show(), and on any dismissal it finishes the
		// activity unless the activity is already finishing.
		progressDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (!activity.isFinishing()) {
							activity.finish();
						}
					}
				});
		Environments env = Environments.getInstance();

		// 判断是否联网,非wifi环境不提交
		if (env.isNetworkAvailable() && env.isWifi()) {

			LoginResult loginResult = UserManager.getInstance().getLogin()
					.getLoginResult();
			// The authorization value is built from the logged-in user's access token, so this
			// path expects a login result to be present.
			String authorication = UrlConfig.getAuthorization(loginResult
					.getAccessToken());
			// One callback, carrying the task and that authorization, is shared by every queued
			// item.
			TaskDataUploadingCallback callback = new TaskDataUploadingCallback(
					task, authorication);
			for (UploadData item : datas) {
				UploadManager.getInstance().addData(item, task, callback);
			}
		}
	}
}
