package com.tencent.stat;

import android.content.Context;
import android.util.Log;

import java.util.Properties;

/**
 * Stand-in for Tencent MTA's StatService (an analytics service that can't be had here): it sends
 * nothing and only logs each call.
 */
public final class StatService {
	private static final String TAG = "StatService";

	private StatService() {
	}

	public static void onResume(Context context) {
		Log.d(TAG, "onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.d(TAG, "onPause " + context.getClass().getSimpleName());
	}

	public static void trackCustomKVEvent(Context context, String eventId, Properties properties) {
		Log.d(TAG, "event " + eventId + " " + properties);
	}
}
