package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;

/**
 * Stand-in for the Baidu map SDK's TransitRouteOverlay (the SDK can't be had here): a transit route
 * overlay; see OverlayManager.
 */
public class TransitRouteOverlay extends OverlayManager {
	public TransitRouteOverlay(BaiduMap baiduMap) {
		super(baiduMap);
	}
}
