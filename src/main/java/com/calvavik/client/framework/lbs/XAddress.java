package com.calvavik.client.framework.lbs;

/**
 * One location fix: latitude and longitude as text.
 */
public final class XAddress {

	private final String latitude;
	private final String longtitude;

	public XAddress(String latitude, String longtitude) {
		this.latitude = latitude;
		this.longtitude = longtitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongtitude() {
		return longtitude;
	}
}
