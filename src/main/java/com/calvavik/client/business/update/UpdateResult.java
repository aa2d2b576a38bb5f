package com.calvavik.client.business.update;

import org.json.JSONObject;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.framework.net.RequestResult;

/**
 * The version of the app the server offers: "versionCode".
 */
public class UpdateResult extends RequestResult {
	private static final long serialVersionUID = 1L;
	private static final String TAG = UpdateResult.class.getSimpleName();

	private int versionCodeOnServer;

	@Override
	public UpdateResult parse(String json) {
		super.parse(json);
		try {
			JSONObject object = new JSONObject(json);
			versionCodeOnServer = object.optInt("versionCode");
		} catch (Exception e) {
			DebugLog.e(TAG, "parse()", e);
		}
		return this;
	}

	public int getVersionCodeOnServer() {
		return versionCodeOnServer;
	}
}
