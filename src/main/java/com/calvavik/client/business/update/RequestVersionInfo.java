package com.calvavik.client.business.update;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.framework.net.RequestGet;

/**
 * Asks the server which version of the app it offers.
 */
public class RequestVersionInfo extends RequestGet<UpdateResult> {
	@Override
	public UpdateResult request() {
		DebugLog.d(getTag(), "request()");
		return get(UrlConfig.VERSION_INFO, null);
	}
}
