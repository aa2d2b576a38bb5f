/*
 * Writes a bitmap to a file in the given compression format, creating the parent folders first.
 * The three-argument form uses quality 100.
 */
package com.calvavik.client.framework.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;

import com.calvavik.client.base.DebugLog;

public final class BitmapUtil {

	private static final String TAG = "BitmapUtil";

	private BitmapUtil() {
	}

	public static boolean saveBitmapToFile(Bitmap bitmap, String path, CompressFormat format) {
		return saveBitmapToFile(bitmap, path, 100, format);
	}

	/** Compresses the bitmap into the file; true on success. */
	public static boolean saveBitmapToFile(Bitmap bitmap, String path, int quality, CompressFormat format) {
		if (bitmap == null) {
			return false;
		}
		File file = new File(path);
		IOUtil.mkParent(file);
		// The stream closes even when compress throws. Any exception, including a file that can't
		// be opened, is logged and returns false.
		try (OutputStream out = new FileOutputStream(file)) {
			return bitmap.compress(format, quality, out);
		} catch (Exception e) {
			DebugLog.e(TAG, "saveBitmapToFile() " + path, e);
			return false;
		}
	}
}
