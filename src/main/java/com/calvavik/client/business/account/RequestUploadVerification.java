/*
 * Sends an md5 value and a task id as a JSON body to the duplicate-check endpoint, with an
 * authorization value from the login access token, and returns what post gives back. Unlike the
 * GET requests here, the login lookup and the post have no catch around them, so their exceptions
 * reach the caller.
 */
package com.calvavik.client.business.account;

import com.calvavik.client.business.account.login.LoginResult;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.framework.net.RequestPostJson;
import com.calvavik.client.framework.net.RequestResult;

import org.json.JSONObject;

public final class RequestUploadVerification extends
		RequestPostJson<RequestResult> {
	/**
	 * The "" defaults are overwritten by the constructor arguments, null included.
	 */
	private String md5Str = "";
	private String mTaskid = "";

	public RequestUploadVerification(String md5, String taskid) {
		this.md5Str = md5;
		this.mTaskid = taskid;
	}

	@Override
	public RequestResult request() {

		JSONObject paramsEntity = new JSONObject();
		try {
			// JSONObject.put with a null value removes the key, so a null md5 or taskid is left
			// out of the body.
			paramsEntity.put("md5", md5Str);
			paramsEntity.put("taskid", mTaskid);
		} catch (Exception e) {

		}

		RequestResult result = null;
	
		LoginResult login = UserManager.getInstance().getLogin().getLoginResult();
		String Auth=UrlConfig.getAuthorization(login.getAccessToken());
		result = post("https://api.crowdtask.example/api/metadata/checkrepeat", paramsEntity,Auth);
		
		return result;
	}
}
