package com.calvavik.client.framework.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {

	/**
	 * Keys in the "setData" preferences file end with a colon, so writers must use exactly
	 * "taskEncode:".
	 */
	private static String getTaskEncode(Context mContext, int mode) {
		SharedPreferences settings = mContext.getSharedPreferences(
				"setData", mode);
		return settings.getString("taskEncode:", "");
	}

	/**
	 * 
	 * get encode type of audio,opus or not
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isOpusEncode(Context context, int mode){
		// An unset encode falls back to "", which reads as not opus.
		return "opus".equals(getTaskEncode(context, mode));
	}

	private static String getTaskVoiceParam(Context mContext, int mode) {
		SharedPreferences settings = mContext.getSharedPreferences(
				"setData", mode);
		// The key includes the trailing colon; if it is unset, "default" is returned, which is
		// never "voiceRecognition".
		return settings.getString("voiceParam:",
				"default");
	}

	/**
	 * get editText oper ,voice recognition or not
	 * 
	 * @param context
	 * @return
	 */

	public static boolean isVoiceRecognition(Context context, int mode) {
		return "voiceRecognition".equals(getTaskVoiceParam(context, mode));
	}
}
