/*
 * Customizes the driving route overlay: when built with the flag set, its start and end points use
 * the app's icon_st and icon_en images. With the flag cleared, both marker getters return null.
 */
package com.calvavik.client.business.task.template.lbs;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.calvavik.client.R;

class MyDrivingRouteOverlay extends DrivingRouteOverlay {
	private boolean useDefaultIcon;

	MyDrivingRouteOverlay(BaiduMap baiduMap, boolean flag) {
		super(baiduMap);
		useDefaultIcon = flag;
	}

	@Override
	public BitmapDescriptor getStartMarker() {
		return useDefaultIcon ? BitmapDescriptorFactory
				.fromResource(R.drawable.icon_st) : null;
	}

	@Override
	public BitmapDescriptor getTerminalMarker() {
		return useDefaultIcon ? BitmapDescriptorFactory
				.fromResource(R.drawable.icon_en) : null;
	}
}
