package com.calvavik.client.framework.net;

/**
 * Receives the result of RequestServerManager.asyncRequest, on a worker thread.
 */
public interface RequestFinishCallback<T> {

	void onFinish(T result);
}
