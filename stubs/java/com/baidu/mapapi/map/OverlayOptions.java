package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's OverlayOptions (the SDK can't be had here): what BaiduMap's
 * addOverlay takes; markers are the only kind the app adds.
 */
public abstract class OverlayOptions {
	abstract Marker newOverlay();
}
