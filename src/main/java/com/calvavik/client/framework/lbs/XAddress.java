package com.calvavik.client.framework.lbs;

/**
 * One location fix: latitude and longitude as text, and the place's address when it is known.
 */
public final class XAddress {

	private final String latitude;
	private final String longtitude;
	private final String addressName;

	public XAddress(String latitude, String longtitude) {
		this(latitude, longtitude, null);
	}

	public XAddress(String latitude, String longtitude, String addressName) {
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

	/**
	 * The address of the place, null when the location service gave none.
	 */
	public String getAddressName() {
		return addressName;
	}
}
