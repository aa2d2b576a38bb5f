/*
 * Queues the given uploads in the background while showing a non-cancelable progress dialog, and
 * the hosting activity finishes when that dialog goes away. Items go to UploadManager only when
 * the network is up and on Wi-Fi, and all of them share one TaskDataUploadingCallback built from
 * the task and an authorization value derived from the login's access token. When there is no
 * Wi-Fi nothing is queued, but the dialog and the finish still happen.
 */
package com.calvavik.client.business.task.template.servicerecord;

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
	public void execute(
			final UserInfo userInfo,
			final TaskInfo taskInfo,
			final TemplateInfo templateInfo,
			final ArrayList<UploadData> uploadDataList,
			BaseFragment fragment) {
		final Activity activity = fragment.getActivity();

		ProgressDialog dialog = new ProgressDialog(activity);

		dialog.setMessage(MyApp.getApp().getResources().getString(R.string.uploading));

		dialog.setCancelable(false);

		dialog.show(Gravity.CENTER, 0, 0, 3000L);

		// However the dialog is dismissed, the activity finishes unless it is already finishing,
		// which returns the user to the previous screen as the confirmation text promised.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!activity.isFinishing()) {
					activity.finish();
				}
			}
		});
		final Environments instance = Environments.getInstance();
		// Without an available Wi-Fi connection the list is dropped with no message.
		if (instance.isNetworkAvailable() && instance.isWifi()) {
			LoginResult loginResult = UserManager.getInstance().getLogin().getLoginResult();

			String authorization = UrlConfig.getAuthorization(loginResult.getAccessToken());
			// One callback instance is shared by every item queued below.
			final TaskDataUploadingCallback callback = new TaskDataUploadingCallback(taskInfo, authorization);

			for (UploadData uploadData : uploadDataList) {
				UploadManager.getInstance().addData(uploadData, taskInfo, callback);
			}

		}
	}
}
