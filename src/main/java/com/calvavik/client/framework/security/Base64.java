package com.calvavik.client.framework.security;

/**
 * Base64 (RFC 2045 alphabet; line breaks and padding tolerated on decoding).
 */
public final class Base64 {

	private Base64() {
	}

	public static byte[] decode(byte[] data) {
		return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
	}
}
