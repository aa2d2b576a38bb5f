package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK's Marker (the SDK can't be had here): a titled point with its own
 * copy of its image, and the caller's extra information.
 */
public final class Marker {
	final BitmapDescriptor icon;
	final LatLng position;
	private final String title;
	private final Bundle extraInfo;

	Marker(BitmapDescriptor icon, String title, LatLng position, Bundle extraInfo) {
		this.icon = icon;
		this.title = title;
		this.position = position;
		this.extraInfo = extraInfo;
	}

	public String getTitle() {
		return title;
	}

	public Bundle getExtraInfo() {
		return extraInfo;
	}
}
