package com.calvavik.client.framework.sms;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.calvavik.client.base.DebugLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Watches the SMS inbox (registered by the caller on content://sms/): on a change it reads the
 * newest message and hands the first 4 to 6 digit number in it to the callback, on the main thread.
 */
public class SmsContent extends ContentObserver {
	private static final String TAG = SmsContent.class.getSimpleName();
	private static final Uri INBOX = Uri.parse("content://sms/inbox");
	private static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{4,6}(?!\\d)");

	private final Activity activity;
	private final SmsContentChangeCallback callback;

	public SmsContent(Activity activity, SmsContentChangeCallback callback) {
		super(new Handler(Looper.getMainLooper()));
		this.activity = activity;
		this.callback = callback;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		if (activity.checkCallingOrSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		Cursor cursor = null;
		try {
			cursor = activity.getContentResolver().query(INBOX, new String[] { "body" }, null, null, "date desc");
			if (cursor != null && cursor.moveToFirst()) {
				Matcher matcher = CODE.matcher(String.valueOf(cursor.getString(0)));
				if (matcher.find()) {
					callback.onChange(matcher.group());
				}
			}
		} catch (Exception e) {
			DebugLog.e(TAG, "onChange()", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
