/*
 * Uploads a task's pictures. It shows a non-cancelable uploading dialog whose dismissal opens the
 * home screen; then, if the network is up, it queues each picture file with UploadManager under
 * one callback built from the task and the login token. Each upload goes to a container named by
 * the task id and a queue taken from the task template.
 */
package com.calvavik.client.business.task.template.lbs;

import android.content.DialogInterface;
import android.view.Gravity;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.base.Environments;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.account.login.LoginResult;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.business.home.HomeFragment;
import com.calvavik.client.business.task.TaskDataUploadingCallback;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.business.task.template.PictureTemplate;
import com.calvavik.client.business.task.template.TemplateInfo;
import com.calvavik.client.business.task.template.action.IAction;
import com.calvavik.client.framework.ui.dialog.ProgressDialog;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.upload.UploadData;
import com.calvavik.client.framework.upload.UploadManager;

import java.io.File;
import java.util.ArrayList;

public final class LBSUploadAction implements IAction<PictureTemplate.Picture> {
	@Override
	public void execute(UserInfo userInfo, TaskInfo taskInfo, TemplateInfo templateInfo, ArrayList<PictureTemplate.Picture> datas, final BaseFragment baseFragment) {
		ProgressDialog pd = new ProgressDialog(baseFragment.getActivity());
		pd.setMessage(MyApp.getApp().getResources().getString(R.string.uploading));
		pd.setCancelable(false);
		pd.show(Gravity.CENTER, 0, 0, 3000L);
		// Whatever happens with the uploads, closing the dialog always leads to HomeFragment.
		pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				baseFragment.addFragment(new HomeFragment());
			}
		});

		Environments environments = Environments.getInstance();
		// Without a network nothing is queued, but the dialog is already showing, so its dismissal
		// still leads home.
		if (!environments.isNetworkAvailable()) {
			return;
		}
		LoginResult loginResult = UserManager.getInstance().getLogin().getLoginResult();
		// Assumes a logged-in user; the access token becomes the authorization header value handed
		// to the callback.
		String authorization = UrlConfig.getAuthorization(loginResult.getAccessToken());
		// One callback object is shared by all pictures queued in this call.
		TaskDataUploadingCallback taskDataUploadingCallback = new TaskDataUploadingCallback(taskInfo, authorization);

		for (PictureTemplate.Picture picture : datas) {
			// The list ends with PictureTemplate's "add" tile, which has no file.
			if (picture.getPicFile() == null) {
				continue;
			}
			UploadData uploadData = new UploadData();
			uploadData.setContainerName("" + taskInfo.getTaskId());
			uploadData.setQueueName(TaskManagerToZkt.getTemplate(taskInfo.getTemplate()));
			File file = picture.getPicFile();
			uploadData.setFile(file);
			// For a file a.jpg the blob name is the task's unique key followed by /a.jpg, so all
			// pictures of one task share a prefix.
			uploadData.setBlobName(TaskManagerToZkt.getUnique(taskInfo) + "/" + file.getName());
			uploadData.setMetadata(picture.getMetaData());
			UploadManager.getInstance().addData(uploadData, taskInfo, taskDataUploadingCallback);
		}
	}
}
