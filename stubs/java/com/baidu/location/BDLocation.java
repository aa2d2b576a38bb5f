package com.baidu.location;

import android.location.Location;

/**
 * Stand-in for the Baidu location SDK's BDLocation (the SDK can't be had here): one fix taken from
 * an Android Location, in its coordinates (WGS84; no conversion to Baidu's), with the address that
 * Android's Geocoder gives for it.
 */
public final class BDLocation {
	private final double latitude;
	private final double longitude;
	private final double altitude;
	private final String addrStr;

	BDLocation(Location location, String addrStr) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		altitude = location.getAltitude();
		this.addrStr = addrStr;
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

	/** The address, null when the geocoder has none. */
	public String getAddrStr() {
		return addrStr;
	}
}
