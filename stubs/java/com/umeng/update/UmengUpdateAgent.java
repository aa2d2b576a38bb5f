package com.umeng.update;

import android.util.Log;

/**
 * Stand-in for Umeng's UmengUpdateAgent (an app-update service that can't be had here): it checks
 * for no update; the setting is logged.
 */
public final class UmengUpdateAgent {
	private static final String TAG = "UmengUpdateAgent";

	private UmengUpdateAgent() {
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		Log.d(TAG, "setUpdateOnlyWifi " + onlyWifi);
	}
}
