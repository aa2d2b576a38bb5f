package com.calvavik.client.framework.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.calvavik.client.base.DebugLog;

/**
 * Starts the camera for a picture or a video into the given file.
 */
public final class LauncherManager {

	private static final String TAG = "LauncherManager";

	private LauncherManager() {
	}

	/** False when the camera may not be used or no camera app answers. */
	public static boolean startCamera(Activity activity, int requestCode, Uri output) {
		return start(activity, new Intent(MediaStore.ACTION_IMAGE_CAPTURE), requestCode, output);
	}

	public static boolean startCameraForVideo(Activity activity, int requestCode, Uri output) {
		return start(activity, new Intent(MediaStore.ACTION_VIDEO_CAPTURE), requestCode, output);
	}

	private static boolean start(Activity activity, Intent intent, int requestCode, Uri output) {
		if (activity.checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		try {
			activity.startActivityForResult(intent, requestCode);
			return true;
		} catch (Exception e) {
			DebugLog.e(TAG, "start()", e);
			return false;
		}
	}
}
