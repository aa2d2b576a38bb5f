/*
 * Holds the system notification manager, fetched once from the given context, and cancels
 * notifications by id through it.
 */
package com.calvavik.client.framework.util;

import android.app.NotificationManager;
import android.content.Context;

/**
 * The app's notifications (download and upload progress).
 */
public class DefineNotification {

	private final NotificationManager manager;

	public DefineNotification(Context context) {
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void stopNotification(int id) {
		manager.cancel(id);
	}
}
