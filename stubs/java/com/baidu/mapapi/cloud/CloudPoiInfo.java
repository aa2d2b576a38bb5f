package com.baidu.mapapi.cloud;

/**
 * Stand-in for the Baidu map SDK's CloudPoiInfo (the SDK can't be had here): one place of a cloud
 * search result.
 */
public class CloudPoiInfo {
	public String title;
}
