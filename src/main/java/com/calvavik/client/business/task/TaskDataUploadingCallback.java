/*
 * Runs after a file reaches blob storage and registers it with the task server. It builds the blob
 * URL, posts a JSON description as a multipart "json" part, and records the outcome in
 * TaskManagerDB. On success it renames the file with a ".uploaded" suffix, which is how
 * TaskDataUpload tells uploaded files apart. Each attempt is logged to the user log and to a .log
 * file beside the data.
 */
package com.calvavik.client.business.task;

import android.text.TextUtils;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.framework.data.KV;
import com.calvavik.client.framework.storage.AzureStorage;
import com.calvavik.client.framework.upload.UploadData;
import com.calvavik.client.framework.upload.UploadManager;
import com.calvavik.client.framework.upload.UploadResult;
import com.calvavik.client.framework.upload.UploadingCallback;
import com.calvavik.client.framework.util.FileUtils;
import com.calvavik.client.framework.util.IOUtil;
import com.calvavik.client.framework.util.MD5Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.json.JSONObject;

public class TaskDataUploadingCallback implements UploadingCallback {

	private static final String TAG = TaskDataUploadingCallback.class
			.getSimpleName();

	/**
	 * Replaced by the upload's own TaskInfo on every success callback.
	 */
	private TaskInfo taskInfo;
	private int count = 0;

	/**
	 * Sent with the server registration request, not with the blob upload.
	 */
	private String authorization = "";

	public TaskDataUploadingCallback(TaskInfo taskInfo, String authorization) {
		this.taskInfo = taskInfo;
		this.authorization = authorization;
	}

	@Override
	public void onSuccess(UploadData uploadData) {
		File file = uploadData.getFile();
		// A missing or deleted file records nothing.
		if (file != null && file.exists()) {
			String fileName = file.getName();

			if (!TextUtils.isEmpty(fileName)) {
				// The text before the first dot is the base name; "rec.wav.enc" gives "rec". A
				// name with no dot, or one starting with a dot, is skipped.
				int i = fileName.indexOf('.');
				if (i > 0) {
					String file_name = fileName.substring(0, i);
					// Default host form. The check below swaps only the host, for channel 2, and
					// keeps the container and blob path.
					String url = "https://" + uploadData.getAccoutName() + ".blob.core.chinacloudapi.cn/"
							+ uploadData.getContainerName() + "/"
							+ uploadData.getBlobName();
					taskInfo = uploadData.getTaskInfo();
					// channel 2 uploads to the global Azure endpoint
					if (taskInfo != null
							&& 2 == AzureStorage
									.uploadChannel(taskInfo)) {
						url = "https://" + uploadData.getAccoutName() + ".blob.core.windows.net/"
								+ uploadData.getContainerName() + "/"
								+ uploadData.getBlobName();
					}

					JSONObject data = makeUploadJson(taskInfo, file_name, url,
							uploadData);
					FormBodyPart part = new FormBodyPart("json",
							new ByteArrayBody(data.toString().getBytes(),
									"application/json", ""));
					ArrayList<FormBodyPart> formBodyParts = new ArrayList<FormBodyPart>();
					formBodyParts.add(part);

					UploadResult uploadResult = UploadManager.syncUpload(
							formBodyParts, authorization);
					// Success marks the row upload_serverFinish and adds the suffix. Failure marks
					// it upload_fail and keeps the name, so the file still counts as not uploaded.
					if (uploadResult.isSuccessful()) {
						count = 0;
						TaskManagerDB.getInstance().modifyUpdataDbState(
								new File(file.getAbsolutePath()), true,
								UploadTaskFileState.upload_serverFinish);
						file.renameTo(new File(file.getAbsolutePath()
								+ ".uploaded"));
					} else {
						TaskManagerDB.getInstance().modifyUpdataDbState(
								new File(file.getAbsolutePath()), false,
								UploadTaskFileState.upload_fail);
					}

					// The result is logged on both outcomes. The per-file log is appended to, not
					// overwritten.
					FileUtils.writeLogFileSdcardUser(file_name
							+ uploadResult.getDiscription(), UserManager
							.getInstance().getLatestUserInfo());
					IOUtil.writeFile(
							new File(file.getParentFile(), file_name + ".log"),
							uploadResult.toString(), true);
				}
			}
		}
	}

	@Override
	public void onFail(UploadData uploadData, int errorCode) {
	}

	/**
	 * Fills taskId, type 1, and a title: fileTab when it is non-empty, otherwise the base name. It
	 * adds the file's MD5, the metadata as a JSON string under "dataJson", and the blob URL under
	 * "file_name". An exception is logged, and the fields set so far are returned.
	 */
	private static JSONObject makeUploadJson(TaskInfo taskInfo, String file_name, String url,
			UploadData uploadData) {
		DebugLog.d(TAG, "makeUploadJson()");
		List<KV> metadata = uploadData.getMetadata();
		JSONObject json = new JSONObject();

		try {
			json.put("taskId", taskInfo.getTaskId());
			json.put("type", 1);
			String fileTab = uploadData.getFileTab();
			if (fileTab != null && !"".equals(fileTab)) {
				json.put("title", fileTab);
			} else {
				json.put("title", file_name);
			}
			String md5 = MD5Util.getFileMD5String(uploadData.getFile());
			json.put("md5", md5);
			json.put("dataJson", KV.toJson(metadata).toString());
			json.put("file_name", url);
		} catch (Exception e) {
			DebugLog.e(TAG, "makeUploadJson()", e);
		}
		return json;
	}
}
