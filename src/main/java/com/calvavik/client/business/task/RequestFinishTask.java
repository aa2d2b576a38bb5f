/*
 * Marks a task finished with a GET to UrlConfig.FINISH_TASK plus the task id, using an
 * authorization value the caller supplies. Unlike the other requests, errors are not caught here.
 */
package com.calvavik.client.business.task;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.framework.net.RequestGet;
import com.calvavik.client.framework.net.RequestResult;

public final class RequestFinishTask extends RequestGet<RequestResult> {
   private String taskId="";
   private String authorization="";
	public RequestFinishTask(String taskId,String authorization) {
		super();
		this.taskId = taskId;
		this.authorization = authorization;
	}

	@Override
	public RequestResult request() {
		DebugLog.d(getTag(), "request()");
		return get(UrlConfig.FINISH_TASK + taskId, authorization);
	}

}
