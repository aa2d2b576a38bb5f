package com.calvavik.client.framework.net;

import java.net.HttpURLConnection;
import java.net.URL;

import com.calvavik.client.base.DebugLog;

public final class HTTPUtil {

	private static final String TAG = "HTTPUtil";

	private HTTPUtil() {
	}

	/** True when the page answers with a status below 400. Blocking. */
	public static boolean checkUrl(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			return connection.getResponseCode() < 400;
		} catch (Exception e) {
			DebugLog.e(TAG, "checkUrl() " + url, e);
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
