package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's listener (the SDK can't be had here); LocationClient calls
 * it with each fix from Android's LocationManager.
 */
public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
