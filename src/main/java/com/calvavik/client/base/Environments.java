package com.calvavik.client.base;

import java.io.File;
import java.io.Serializable;

import org.json.JSONObject;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.calvavik.client.MyApp;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.task.TaskInfo;
import com.google.gson.Gson;

/**
 * The device and the app as the code sees them: network, screen, versions, ids and folders.
 */
public final class Environments {

	private static final String TAG = "Environments";
	/** The app's folder on the external storage. */
	private static final String APP_FOLDER = "calvavik";

	private static Environments instance;

	/** True while the Home tab is in front. */
	public boolean isHome;

	private Environments() {
	}

	public static synchronized Environments getInstance() {
		if (instance == null) {
			instance = new Environments();
		}
		return instance;
	}

	private Context context() {
		return MyApp.getApp();
	}

	private NetworkInfo getActiveNetwork() {
		ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	public boolean isNetworkAvailable() {
		NetworkInfo info = getActiveNetwork();
		return info != null && info.isConnected();
	}

	public boolean isWifi() {
		NetworkInfo info = getActiveNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private DisplayMetrics getDisplayMetrics() {
		return context().getResources().getDisplayMetrics();
	}

	public int getScreenWidth() {
		return getDisplayMetrics().widthPixels;
	}

	public int getScreenHeight() {
		return getDisplayMetrics().heightPixels;
	}

	private PackageInfo getPackageInfo() {
		try {
			return context().getPackageManager().getPackageInfo(context().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			DebugLog.e(TAG, "getPackageInfo()", e);
			return null;
		}
	}

	public String getMyVersionName() {
		PackageInfo info = getPackageInfo();
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	public int getMyVersionCode() {
		PackageInfo info = getPackageInfo();
		return info == null ? 0 : info.versionCode;
	}

	public String getOSVersionName() {
		return Build.VERSION.RELEASE;
	}

	public String getPhoneModel() {
		return Build.MODEL;
	}

	/** The device id, or the Android id where the device id can't be read. */
	public String getIMEI() {
		String id = null;
		try {
			TelephonyManager manager = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
			id = manager == null ? null : manager.getDeviceId();
		} catch (Exception e) {
			DebugLog.e(TAG, "getIMEI()", e);
		}
		if (id == null || id.length() == 0) {
			id = Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return id == null ? "" : id;
	}

	public String getExternalStorageDirectory() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/** The app's root on the storage: user/&lt;id&gt; and the logs lie below it. */
	public String getSDPath() {
		File dir = new File(getExternalStorageDirectory(), APP_FOLDER);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/** The app's own folder (task lists, temporary audio). */
	public String getMyDir() {
		return getSDPath();
	}

	public boolean isPermission(String permission) {
		return context().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/** The server's configuration, as the last login gave it. */
	public Configuration getConfiguration() {
		Configuration configuration = UserManager.getInstance().getLogin().getLoginResult().getConfiguration();
		return configuration == null ? new Configuration() : configuration;
	}

	/**
	 * Device, user and task information for the task pages; the task's fields are given as "task".
	 */
	public JSONObject getInfo(UserInfo userInfo, TaskInfo taskInfo) {
		JSONObject info = new JSONObject();
		try {
			info.put("imei", getIMEI());
			info.put("phoneModel", getPhoneModel());
			info.put("os", "android");
			info.put("osVersion", getOSVersionName());
			info.put("versionName", getMyVersionName());
			info.put("versionCode", getMyVersionCode());
			info.put("network", isWifi() ? "wifi" : (isNetworkAvailable() ? "mobile" : "none"));
			info.put("screenWidth", getScreenWidth());
			info.put("screenHeight", getScreenHeight());
			if (userInfo != null) {
				info.put("userId", userInfo.getUserId());
				info.put("userName", userInfo.getUserName());
			}
			if (taskInfo != null) {
				JSONObject task = new JSONObject(new Gson().toJson(taskInfo));
				task.remove("rawData");
				info.put("taskId", task.opt("taskId"));
				info.put("task", task);
			}
		} catch (Exception e) {
			DebugLog.e(TAG, "getInfo()", e);
		}
		return info;
	}

	/**
	 * Settings the server gives with the login ("configuration" object of the login reply).
	 */
	public static class Configuration implements Serializable {

		private static final long serialVersionUID = 1L;

		private int withdrawalQuota;

		public Configuration() {
		}

		public Configuration(JSONObject json) {
			if (json != null) {
				withdrawalQuota = json.optInt("withdrawalQuota", 0);
			}
		}

		/** The smallest amount that may be withdrawn. */
		public int getWithdrawalQuota() {
			return withdrawalQuota;
		}
	}
}
