package com.baidu.navisdk.comapi.mapcontrol;

import android.util.Log;

/**
 * Stand-in for the Baidu navi SDK's BNMapController (the SDK can't be had here): it draws no map and
 * keeps the style mode it is given.
 */
public final class BNMapController {
	private static final String TAG = "BNMapController";
	private static final BNMapController INSTANCE = new BNMapController();

	private int styleMode;

	private BNMapController() {
	}

	public static BNMapController getInstance() {
		return INSTANCE;
	}

	public void setStyleMode(int styleMode) {
		this.styleMode = styleMode;
		Log.d(TAG, "style mode " + styleMode);
	}
}
