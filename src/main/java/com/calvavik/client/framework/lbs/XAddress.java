package com.calvavik.client.framework.lbs;

/**
 * A located position as text: latitude, longitude and the place's name ("" when unknown).
 */
public class XAddress {
	private final String latitude;
	private final String longtitude;
	private final String addressName;

	XAddress(String latitude, String longtitude, String addressName) {
		this.latitude = latitude;
		this.longtitude = longtitude;
		this.addressName = addressName;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongtitude() {
		return longtitude;
	}

	public String getAddressName() {
		return addressName;
	}
}
