package com.calvavik.client.business.update;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.base.Environments;
import com.calvavik.client.base.ThreadPoolManager;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.framework.net.RequestServerManager;
import com.calvavik.client.framework.ui.CustomDialog;
import com.calvavik.client.framework.ui.toast.CustomToast;

/**
 * Compares the app's version code with the one the server offers. A newer one on the server is
 * offered for download; forceUpdate makes it the only way on.
 */
public final class UpdateManager {
	private static final String TAG = UpdateManager.class.getSimpleName();

	private UpdateManager() {
	}

	/**
	 * Asks the server in the background; when it offers a newer version, a dialog that can't be
	 * dismissed leads to the download and closes the activity.
	 */
	public static void forceUpdate(final Activity activity) {
		ThreadPoolManager.EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final UpdateResult result = RequestServerManager.syncRequest(new RequestVersionInfo());
				DebugLog.d(TAG, "forceUpdate() " + result.getVersionCodeOnServer());
				if (result.isSuccessful() && isNewer(result.getVersionCodeOnServer())) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!activity.isFinishing()) {
								CustomDialog dialog = dialog(activity, R.string.update_force, false);
								dialog.setCancelable(false);
								dialog.show();
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Offers the download when versionCodeOnServer is newer than the app; else says the app is up
	 * to date.
	 */
	public static void showUpdateImmediate(Activity activity, int versionCodeOnServer) {
		if (isNewer(versionCodeOnServer)) {
			dialog(activity, R.string.update_new_version, true).show();
		} else {
			CustomToast.makeText(activity, R.string.update_latest, 2000).show();
		}
	}

	private static boolean isNewer(int versionCodeOnServer) {
		return versionCodeOnServer > Environments.getInstance().getMyVersionCode();
	}

	private static CustomDialog dialog(final Activity activity, int message, final boolean canLater) {
		CustomDialog.Builder builder = new CustomDialog.Builder(activity);
		builder.setTitle(R.string.update_title);
		builder.setMessage(message);
		builder.setVisibility(false, true, canLater);
		builder.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(UrlConfig.APP_DOWNLOAD)));
				if (!canLater) {
					activity.finish();
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		return builder.create();
	}
}
