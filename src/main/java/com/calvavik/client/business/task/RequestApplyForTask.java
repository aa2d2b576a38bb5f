/*
 * Claims a task for the logged-in user with an authorized GET. The authorization value comes from
 * the current login's access token through UrlConfig.getAuthorization. The task id and invite code
 * are appended as query parameters. Any exception, such as a missing login, is logged and the
 * empty default result is returned.
 */
package com.calvavik.client.business.task;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.account.login.LoginResult;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.framework.net.RequestGet;
import com.calvavik.client.framework.net.RequestResult;

/**
 * 申领任务的请求
 */
final class RequestApplyForTask extends RequestGet<RequestResult> {
	private String taskId="";
	private String inviteCode="";

	public RequestApplyForTask(String taskId,String inviteCode) {
		super();
		this.taskId=taskId;
		this.inviteCode=inviteCode;
	}

	@Override
	public RequestResult request(){
		DebugLog.d(getTag(), "request()");
        String url ="";
        String authorization = "";
		// Returned unchanged when any step below throws.
		RequestResult requestResult = new RequestResult();
		try {
			LoginResult loginResult = UserManager.getInstance().getLogin().getLoginResult();
			authorization = UrlConfig.getAuthorization(loginResult.getAccessToken());
			url= "https://api.taskhub.example/api/task/claim?&id="+taskId+"&inviteCode="+inviteCode;
			requestResult = get(url,authorization);
		}catch (Exception e){
			DebugLog.e(getTag(),"request()",e);
		}
		return requestResult;
	}

}
