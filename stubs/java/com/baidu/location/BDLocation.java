package com.baidu.location;

import android.location.Location;

/**
 * Stand-in for the Baidu location SDK's BDLocation (the SDK can't be had here): one fix taken from
 * an Android Location, in its coordinates (WGS84; no conversion to Baidu's).
 */
public final class BDLocation {
	private final double latitude;
	private final double longitude;
	private final double altitude;

	BDLocation(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		altitude = location.getAltitude();
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getAltitude() {
		return altitude;
	}
}
