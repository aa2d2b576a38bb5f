/*
 * Computes the MD5 digest of a file by streaming its bytes through MessageDigest in 8 KB chunks.
 * getMd5ByFile is the same call under another name.
 */
package com.calvavik.client.framework.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import com.calvavik.client.base.DebugLog;

public final class MD5Util {

	private static final String TAG = "MD5Util";

	private MD5Util() {
	}

	/** The file's MD5 in lower-case hex, or null when it can't be read. */
	public static String getFileMD5String(File file) {
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				digest.update(buffer, 0, n);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				// %02x pads each byte to two hex digits, so the 16-byte digest always gives 32
				// characters. For example, byte 0x0a becomes "0a", not "a".
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			DebugLog.e(TAG, "getFileMD5String() " + file, e);
			return null;
		}
	}

	public static String getMd5ByFile(File file) {
		return getFileMD5String(file);
	}
}
