/*
 * Reads single values from an org.json JSONObject without throwing. A null object, a null or empty
 * key, a missing key or a value that cannot be converted leaves the default, an empty string or 0,
 * and any exception is only printed.
 */
package com.calvavik.client.framework.util;

import org.json.JSONObject;

public class JsonUtils {

	public static String getString(JSONObject jsonObj, String key) {
		String result = "";
		if (jsonObj != null && (key != null && !"".equals(key))) {
			try {
				if (jsonObj.has(key))
					result = jsonObj.getString(key);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public static int getInt(JSONObject jsonObj, String key) {
		int result = 0;
		if (jsonObj != null && (key != null && !"".equals(key))) {
			try {
				if (jsonObj.has(key))
					result = jsonObj.getInt(key);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	/**
	 * Reads the value with getInt, so the result is a number, and it is 0 when the key is absent.
	 */
	public static int getBoolean(JSONObject jsonObj, String key) {
		int result = 0;
		if (jsonObj != null && (key != null && !"".equals(key))) {
			try {
				if (jsonObj.has(key))
					result = jsonObj.getInt(key);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
