/*
 * Static wrappers around android.util.Log. Each message goes through String.valueOf, so a null
 * message is logged as the text "null".
 */
package com.calvavik.client.base;

import java.io.PrintWriter;
import java.io.StringWriter;

import android.util.Log;

/**
 * The app's log.
 */
public final class DebugLog {

	private DebugLog() {
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg, Throwable tr) {
		Log.d(tag, String.valueOf(msg), tr);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void v(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
	}


	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, String.valueOf(msg), tr);
	}

	/** The stack trace as text. */
	public static String getExceptionTrace(Throwable tr) {
		StringWriter out = new StringWriter();
		// A null throwable gives an empty string, because the writer stays empty.
		if (tr != null) {
			tr.printStackTrace(new PrintWriter(out));
		}
		return out.toString();
	}
}
