package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK's Marker (the SDK can't be had here): a titled point with its own
 * copy of its image.
 */
public final class Marker {
	final BitmapDescriptor icon;
	final LatLng position;
	private final String title;

	Marker(BitmapDescriptor icon, String title, LatLng position) {
		this.icon = icon;
		this.title = title;
		this.position = position;
	}

	public String getTitle() {
		return title;
	}
}
