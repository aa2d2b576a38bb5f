package com.calvavik.client.framework.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.calvavik.client.MyApp;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.home.Home;

import net.tsz.afinal.FinalDb;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's JPush receiver: a notification that arrives is kept unread as a PushMessage and the
 * observers are told; opening it starts Home with the "push" extra, which shows the messages. Home
 * reads that extra only when it is created, so a running Home's task is cleared first.
 */
public class CustomPushReceiver extends BroadcastReceiver {
	private static final String TAG = CustomPushReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
		String alert = extras.getString(JPushInterface.EXTRA_ALERT);
		DebugLog.d(TAG, "onReceive() " + action + " " + alert);
		if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(action)) {
			PushMessage message = new PushMessage();
			message.setTitle(extras.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE, ""));
			message.setContent(alert == null ? "" : alert);
			message.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
			FinalDb.create(MyApp.getApp(), PushMessage.DB_NAME).save(message);
			DbSubject.getInstance().notifyMessageChanged();
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(action)) {
			Intent home = new Intent(context, Home.class);
			home.putExtra("push", alert);
			home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(home);
		}
	}

	/** How many kept messages are unread. */
	public static int queryMessageNum() {
		return FinalDb.create(MyApp.getApp(), PushMessage.DB_NAME).findAllByWhere(PushMessage.class, "isRead=0").size();
	}
}
