/*
 * Static helpers that convert dp and sp to pixels using the display metrics, hide the soft
 * keyboard, fix the screen orientation, test whether a touch falls on a view on screen, and draw a
 * view into a bitmap.
 */
package com.calvavik.client.framework.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Unit conversions and small view helpers.
 */
public final class UIUtil {

	private UIUtil() {
	}

	public static int dip2px(Context context, double dip) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds positive values to the nearest pixel. For example, 10
		// dp at density 2.75 is 27.5, plus 0.5 gives 28.
		return (int) (dip * density + 0.5);
	}

	public static int sp2px(Context context, float sp) {
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (sp * scaledDensity + 0.5f);
	}

	public static void hideSoftInput(Context context, View view) {
		InputMethodManager manager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// A null view leaves the keyboard as it is.
		if (manager != null && view != null) {
			manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static void changeScreenOrientation(Activity activity, boolean isPortrait) {
		activity.setRequestedOrientation(isPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	/**
	 * Whether the event's screen point lies inside the view.
	 */
	public static boolean isInMyView(MotionEvent event, View view) {
		if (view == null || !view.isShown()) {
			return false;
		}
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		float x = event.getRawX();
		float y = event.getRawY();
		// Edges are half-open: a view at screen x 100 with width 50 covers raw x from 100 up to
		// but not including 150, so x 150 is outside. The event and the view both use screen
		// coordinates, so nesting and scrolling do not shift the test.
		return x >= location[0] && x < location[0] + view.getWidth() && y >= location[1]
				&& y < location[1] + view.getHeight();
	}

	/**
	 * The view drawn into a new bitmap of its size.
	 */
	public static Bitmap snapshot(View view) {
		// Bitmap.createBitmap rejects a zero width or height, so a view not yet laid out yields a
		// 1×1 bitmap instead of an exception.
		int width = Math.max(1, view.getWidth());
		int height = Math.max(1, view.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
