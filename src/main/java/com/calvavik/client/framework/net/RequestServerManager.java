package com.calvavik.client.framework.net;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.base.ThreadPoolManager;

/**
 * Runs requests. Results are never null: a request that throws or returns null gives an empty,
 * unsuccessful result of its class.
 */
public final class RequestServerManager {

	private static final String TAG = "RequestServerManager";

	private RequestServerManager() {
	}

	/**
	 * Runs the request on a worker thread and hands the result, carrying requestCode, to the
	 * callback (may be null) on that thread.
	 */
	public static <T extends RequestResult> void asyncRequest(final int requestCode, final Request<T> request,
			final RequestFinishCallback<T> callback) {
		ThreadPoolManager.EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				T result = syncRequest(request);
				result.setRequestCode(requestCode);
				if (callback != null) {
					try {
						callback.onFinish(result);
					} catch (Exception e) {
						DebugLog.e(TAG, "asyncRequest() " + request.getTag(), e);
					}
				}
			}
		});
	}

	public static <T extends RequestResult> T syncRequest(Request<T> request) {
		T result = null;
		try {
			result = request.request();
		} catch (Exception e) {
			DebugLog.e(TAG, "syncRequest() " + request.getTag(), e);
		}
		return result != null ? result : request.newResult();
	}
}
