package com.calvavik.client.framework.util;

import java.io.File;
import java.lang.reflect.Constructor;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.template.record.YuliaoDownLoader;

/**
 * Small helpers: classes made by name, time and size texts, free space, the first run.
 */
public final class Helper {

	private static final String TAG = "Helper";
	private static final String PREFERENCES = "helper";
	private static final String KEY_FIRST_RUN = "firstRun";

	private Helper() {
	}

	/** An instance made with the class's no-argument constructor, or null. */
	public static Object newInstance(String className) {
		try {
			Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (Throwable e) {
			DebugLog.e(TAG, "newInstance() " + className, e);
			return null;
		}
	}

	/** An instance made with the class's (Context) constructor, or null. */
	public static Object newInstance(Context context, String className) {
		try {
			Constructor<?> constructor = Class.forName(className).getDeclaredConstructor(Context.class);
			constructor.setAccessible(true);
			return constructor.newInstance(context);
		} catch (Throwable e) {
			DebugLog.e(TAG, "newInstance() " + className, e);
			return null;
		}
	}

	/** The time as "yyyy-MM-dd HH:mm:ss". */
	public static String getSimpleDateFormat0(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
	}

	/** Now as "yyyy-MM-dd HH:mm:ss". */
	public static String getUtilSimpleDateFormat0() {
		return getSimpleDateFormat0(System.currentTimeMillis());
	}

	/** "512B", "1.50KB", "2.25M", "1.10G". */
	public static String getFileSizeStr(long size) {
		DecimalFormat format = new DecimalFormat("0.00");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return format.format(size / 1024.0) + "KB";
		} else if (size < 1024L * 1024 * 1024) {
			return format.format(size / 1024.0 / 1024) + "M";
		}
		return format.format(size / 1024.0 / 1024 / 1024) + "G";
	}

	public static String getResourcesString(Context context, int resId) {
		return context.getResources().getString(resId);
	}

	/** Free bytes on the volume that holds the path. */
	public static long getFreeMemory(Context context, String path) {
		File file = new File(path).getAbsoluteFile();
		while (file != null && !file.exists()) {
			file = file.getParentFile();
		}
		return file == null ? 0 : file.getUsableSpace();
	}

	/** True on the app's first run only. */
	public static boolean checkIsFirstRun(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		boolean first = preferences.getBoolean(KEY_FIRST_RUN, true);
		if (first) {
			preferences.edit().putBoolean(KEY_FIRST_RUN, false).commit();
		}
		return first;
	}

	/**
	 * Starts the download of the task's corpus into the logged-in user's task folder; from any
	 * thread (the downloader reports on the main one).
	 */
	public static void getdownload(final TaskInfo taskInfo) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				new YuliaoDownLoader().downLoadyuliao(UserManager.getInstance().getUserInfo(), taskInfo, null);
			}
		});
	}
}
