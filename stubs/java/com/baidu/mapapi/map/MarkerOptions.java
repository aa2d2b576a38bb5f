/*
 * Chained setters store the settings, and newOverlay builds the Marker from them with a copy of
 * the icon.
 */
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK's MarkerOptions (the SDK can't be had here).
 */
public final class MarkerOptions extends OverlayOptions {
	private BitmapDescriptor icon;
	private String title;
	private LatLng position;
	private Bundle extraInfo;

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions extraInfo(Bundle extraInfo) {
		this.extraInfo = extraInfo;
		return this;
	}

	@Override
	Marker newOverlay() {
		return new Marker(icon == null ? null : icon.copy(), title, position, extraInfo);
	}
}
