package com.baidu.mapapi.map;

import android.util.Log;

import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu map SDK's BaiduMap (the SDK can't be had here): it keeps the markers added
 * and the last camera move, and its MapView draws them and passes taps on a marker to the listener.
 */
public final class BaiduMap {
	private static final String TAG = "BaiduMap";

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final MapView view;
	final List<Marker> markers = new ArrayList<Marker>();
	LatLngBounds shown;
	OnMarkerClickListener markerClickListener;

	BaiduMap(MapView view) {
		this.view = view;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void clear() {
		markers.clear();
		view.invalidate();
	}

	public void addOverlay(OverlayOptions options) {
		Marker marker = options.newOverlay();
		markers.add(marker);
		Log.d(TAG, "marker " + marker.getTitle() + " at " + marker.position);
		view.invalidate();
	}

	public void animateMapStatus(MapStatusUpdate update) {
		shown = update.bounds;
		Log.d(TAG, "show " + shown);
		view.invalidate();
	}
}
