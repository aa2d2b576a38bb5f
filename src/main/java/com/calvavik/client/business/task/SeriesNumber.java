package com.calvavik.client.business.task;

import org.json.JSONObject;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.framework.net.RequestResult;

/**
 * The user's series number for a task, from the seriesNumber reply; 0 when none was granted.
 */
public class SeriesNumber extends RequestResult {

	private static final String TAG = SeriesNumber.class.getSimpleName();

	private int userSeriesNumber;

	public int getUserSeriesNumber() {
		return userSeriesNumber;
	}

	@Override
	public SeriesNumber parse(String json) {
		super.parse(json);
		try {
			userSeriesNumber = new JSONObject(json).optInt("userSeriesNumber", 0);
		} catch (Exception e) {
			DebugLog.e(TAG, "parse()", e);
		}
		return this;
	}
}
