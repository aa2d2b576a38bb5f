package com.calvavik.client.framework.util;

public final class StringUtil {

	private StringUtil() {
	}

	/** True for an 11-digit mainland mobile number. */
	public static boolean isPhomeNumber(String text) {
		return Validator.isMobile(text);
	}
}
