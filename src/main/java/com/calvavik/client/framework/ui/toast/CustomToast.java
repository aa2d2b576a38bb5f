/*
 * Shows a platform toast for roughly a requested number of milliseconds. show() posts to the main
 * thread, picks the short or long toast length, and cancels the toast early when the request is
 * shorter than that length.
 */
package com.calvavik.client.framework.ui.toast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * A toast shown for about the given number of milliseconds; show() may be called from any thread.
 */
public final class CustomToast {
	private static final long SHORT_MS = 2000;
	private static final long LONG_MS = 3500;

	/**
	 * Bound to the main looper, so the toast is built and cancelled there, whatever thread calls
	 * show().
	 */
	private static final Handler HANDLER = new Handler(Looper.getMainLooper());

	private final Context context;
	private final CharSequence text;
	private final long duration;

	private CustomToast(Context context, CharSequence text, long duration) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.text = text;
		this.duration = duration;
	}

	public static CustomToast makeText(Context context, CharSequence text, long duration) {
		return new CustomToast(context, text, duration);
	}

	public static CustomToast makeText(Context context, int resId, long duration) {
		return new CustomToast(context, context.getResources().getText(resId), duration);
	}

	public void show() {
		HANDLER.post(new Runnable() {
			@Override
			public void run() {
				final Toast toast = Toast.makeText(context, text,
						duration > SHORT_MS ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
				toast.show();
				// For example, 1500 ms gives a short toast of 2000 ms, cancelled after 1500 ms.
				// 5000 ms gives a long toast, which is not lengthened past 3500 ms.
				long shown = duration > SHORT_MS ? LONG_MS : SHORT_MS;
				if (duration < shown) {
					HANDLER.postDelayed(new Runnable() {
						@Override
						public void run() {
							toast.cancel();
						}
					}, duration);
				}
			}
		});
	}
}
