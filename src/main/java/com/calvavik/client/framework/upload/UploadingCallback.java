package com.calvavik.client.framework.upload;

/**
 * Told how the upload of one UploadData ended; called on the upload worker thread.
 */
public interface UploadingCallback {

	void onSuccess(UploadData uploadData);

	void onFail(UploadData uploadData, int errorCode);
}
