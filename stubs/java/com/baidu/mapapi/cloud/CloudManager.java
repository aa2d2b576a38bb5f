package com.baidu.mapapi.cloud;

import android.util.Log;

/**
 * Stand-in for the Baidu map SDK's CloudManager (cloud search; the SDK can't be had here). The app
 * searches over HTTP itself and only releases the manager, which holds nothing here.
 */
public final class CloudManager {
	private static final String TAG = "CloudManager";
	private static final CloudManager INSTANCE = new CloudManager();

	private CloudManager() {
	}

	public static CloudManager getInstance() {
		return INSTANCE;
	}

	public void destroy() {
		Log.d(TAG, "destroy");
	}
}
