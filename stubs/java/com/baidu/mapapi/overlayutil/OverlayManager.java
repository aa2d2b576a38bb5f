package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;

/**
 * Stand-in for the Baidu map SDK's overlay helpers' base (the SDK can't be had here): a route
 * overlay on a BaiduMap, with start and end marker images a subclass may give; none by default.
 */
public abstract class OverlayManager {
	protected final BaiduMap mBaiduMap;

	protected OverlayManager(BaiduMap baiduMap) {
		mBaiduMap = baiduMap;
	}

	public BitmapDescriptor getStartMarker() {
		return null;
	}

	public BitmapDescriptor getTerminalMarker() {
		return null;
	}
}
