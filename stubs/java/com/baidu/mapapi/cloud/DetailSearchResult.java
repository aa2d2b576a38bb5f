package com.baidu.mapapi.cloud;

/**
 * Stand-in for the Baidu map SDK's DetailSearchResult (the SDK can't be had here): a cloud detail
 * search's place, or its status when there is none.
 */
public class DetailSearchResult {
	public CloudPoiInfo poiInfo;
	public int status;
}
