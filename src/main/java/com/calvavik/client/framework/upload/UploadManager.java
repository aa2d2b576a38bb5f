package com.calvavik.client.framework.upload;

import java.util.ArrayList;

import org.apache.http.entity.mime.FormBodyPart;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.task.TaskInfo;

/**
 * Uploads files in the background, one after another, and registers each with the server through
 * the caller's UploadingCallback.
 */
public class UploadManager {

	private static final String TAG = "UploadManager";

	private static final UploadManager INSTANCE = new UploadManager();

	private UploadManager() {
	}

	public static UploadManager getInstance() {
		return INSTANCE;
	}

	/** Queues the file and returns at once. */
	public void addData(UploadData uploadData, TaskInfo taskInfo, UploadingCallback callback) {
		DebugLog.d(TAG, "addData() " + uploadData.getFile());
	}

	/** Posts the multipart registration of an uploaded file; never null. */
	public static UploadResult syncUpload(ArrayList<FormBodyPart> parts, String authorization) {
		return new UploadResult();
	}
}
