package com.calvavik.client.framework.util;

import java.util.regex.Pattern;

public final class Validator {

	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

	private Validator() {
	}

	/** True for an 11-digit mainland mobile number (1, then 3-9, then nine digits). */
	public static boolean isMobile(String text) {
		return text != null && MOBILE.matcher(text.trim()).matches();
	}
}
