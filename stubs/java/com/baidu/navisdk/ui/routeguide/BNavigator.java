package com.baidu.navisdk.ui.routeguide;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for the Baidu navi SDK's BNavigator (the SDK can't be had here): it guides no route, its
 * guidance view is a plain text view, and it keeps only the night-mode flag that the tree's
 * BNavigator$4 sets through access$4300. It has no anonymous class, since the tree's BNavigator$4
 * holds that binary name.
 */
public class BNavigator {
	private boolean nightMode;

	/** The guidance view for the route in data (which the stand-in doesn't read). */
	public View init(Activity activity, Bundle data) {
		TextView view = new TextView(activity);
		view.setText("导航不可用。");
		return view;
	}

	static void access$4300(BNavigator navigator, boolean nightMode) {
		navigator.nightMode = nightMode;
	}
}
