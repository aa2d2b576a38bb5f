/*
 * Loads one task's details by id with an authorized GET. The token is read from the current login
 * when request runs.
 */
package com.calvavik.client.business.task;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.account.login.LoginResult;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.framework.net.RequestGet;

public class RequestTaskInfo extends RequestGet<TaskInfo> {

	private String taskId = "";

	public RequestTaskInfo(String taskId) {
		this.taskId = taskId;

	}


	@Override
	public TaskInfo request() {
		DebugLog.d(getTag(), "request()");
		// Returned as-is when any step throws, so callers get an empty TaskInfo, not the
		// exception.
		TaskInfo taskInfo = new TaskInfo();
		try{
			LoginResult loginResult = UserManager.getInstance().getLogin().getLoginResult();
			String authorization = UrlConfig.getAuthorization(loginResult.getAccessToken());

			String url =  "https://api.taskhub.example/api/task/get?id=" + taskId;
			taskInfo = get(url, authorization);
		}catch (Exception e){
			DebugLog.e(getTag(), "request()", e);
		}

		return taskInfo;
	}

}
