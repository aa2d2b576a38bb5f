/*
 * Keeps the running application reachable from anywhere and holds its user settings. The
 * constructor stores the instance in a static field, so getApp() returns the context to code
 * without one. Environments is one such caller. onCreate sets up the image loader, logs the
 * storage folder and restores the user. Setting wraps the private "setting" preferences and also
 * saves and reads objects in files through Java serialisation.
 */
package com.calvavik.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.base.Environments;
import com.calvavik.client.business.account.UserManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: holds the app-wide context and the user's settings.
 */
public class MyApp extends Application {

	private static final String TAG = "MyApp";

	/**
	 * Assigned in the constructor, so it is set as soon as the platform creates the app, before
	 * onCreate runs.
	 */
	private static MyApp app;

	private Setting setting;

	public MyApp() {
		app = this;
	}

	public static MyApp getApp() {
		return app;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The guard makes sure the shared loader is configured only once in the process.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		}
		// Besides logging, this call creates the app folder on external storage, because getSDPath
		// runs mkdirs.
		DebugLog.d(TAG, "onCreate() storage " + Environments.getInstance().getSDPath());
		UserManager.restore();
	}

	public Setting getSetting() {
		// Created on first use over the private "setting" preferences file. Later calls return the
		// same instance.
		if (setting == null) {
			setting = new Setting(getSharedPreferences("setting", Context.MODE_PRIVATE));
		}
		return setting;
	}

	/**
	 * Settings kept in the app's preferences, and objects kept in files.
	 */
	public static class Setting {

		private final SharedPreferences preferences;

		Setting(SharedPreferences preferences) {
			this.preferences = preferences;
		}

		public boolean getBoolean(String key) {
			return preferences.getBoolean(key, false);
		}

		public boolean getBoolean(String key, boolean defValue) {
			return preferences.getBoolean(key, defValue);
		}

		public String getString(String key) {
			return preferences.getString(key, null);
		}

		public String getString(String key, String defValue) {
			return preferences.getString(key, defValue);
		}

		public void setSetting(String key, boolean value) {
			// commit() writes at once and blocks the calling thread until the value is stored.
			preferences.edit().putBoolean(key, value).commit();
		}

		public void setSetting(String key, String value) {
			preferences.edit().putString(key, value).commit();
		}

		/** Writes the object with Java serialisation to that file. */
		public void saveObject(String filePath, Object object) {
			File file = new File(filePath);
			// A path with no directory part has no parent, so no folder is created for it.
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
				out.writeObject(object);
			} catch (Exception e) {
				DebugLog.e(TAG, "saveObject() " + filePath, e);
			}
		}

		/** The object saved in that file, or null. */
		public Object readObject(String filePath) {
			// A missing file, unreadable data or an unknown class all end in the catch and return
			// null.
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(filePath))) {
				return in.readObject();
			} catch (Exception e) {
				DebugLog.e(TAG, "readObject() " + filePath, e);
				return null;
			}
		}
	}
}
