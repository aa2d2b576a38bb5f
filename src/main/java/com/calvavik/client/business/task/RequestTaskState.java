/*
 * Fetches a task's schedule state with an authorized GET, using the access token of the current
 * login. Any exception is logged and answered with a new default TaskStateInfo instead of being
 * thrown.
 */
package com.calvavik.client.business.task;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.account.login.LoginResult;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.framework.net.RequestGet;

class RequestTaskState extends RequestGet<TaskStateInfo> {

	private String taskId;

	public RequestTaskState(String taskId) {
		this.taskId = taskId;
	}

	@Override
	public TaskStateInfo request() {
		DebugLog.d(getTag(), "request()");
		TaskStateInfo taskState;
		try {

			LoginResult loginResult = UserManager.getInstance().getLogin()
					.getLoginResult();
			String authorization = UrlConfig.getAuthorization(loginResult
					.getAccessToken());
			taskState = get("https://api.crowd-service.example/api/task/schedule?id=" + taskId,
					authorization);

		} catch (Exception e) {
			DebugLog.e(getTag(), "request()", e);
			// When the request fails, the caller still gets an object: a default-constructed
			// instance rather than an exception.
			taskState = new TaskStateInfo();
		}

		return taskState;
	}

}
