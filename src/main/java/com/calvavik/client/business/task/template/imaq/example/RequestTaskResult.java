/*
 * Builds the authorized GET for the unqualified-data list of one task and person, parsed into an
 * UnqualifiedTaskResult.
 */
package com.calvavik.client.business.task.template.imaq.example;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.account.login.LoginResult;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.framework.net.RequestGet;

class RequestTaskResult extends RequestGet<UnqualifiedTaskResult> {

	private String taskId ="";
	private String userId ="";
	public RequestTaskResult(String taskId, String userId) {

		this.taskId = taskId;
		this.userId = userId;

	}

	@Override
	public UnqualifiedTaskResult request() {
		DebugLog.d(getTag(), "request()");
		UnqualifiedTaskResult taskResult;
		try {
			LoginResult login = UserManager.getInstance().getLogin().getLoginResult();
			String authorization = UrlConfig.getAuthorization(login.getAccessToken());
			// The task id is sent as the projectId query parameter and the user id as personID; on
			// any exception a fresh empty result is returned instead.
			String url = "https://api.taskhub.example/api/task/unqualifiedData?projectId="+taskId+ "&personID=" + userId;
			taskResult = get(url, authorization);
		} catch (Exception e) {
			DebugLog.e(getTag(), "request()", e);
			taskResult = new UnqualifiedTaskResult();
		}
		return taskResult;
	}

}
