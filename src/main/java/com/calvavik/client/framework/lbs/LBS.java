package com.calvavik.client.framework.lbs;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.calvavik.client.MyApp;
import com.calvavik.client.base.DebugLog;

/**
 * The device's location for the whole app: locating() starts the location client, and
 * getAddress() gives the latest fix; until there is one, an address with empty coordinates (most
 * callers read it unguarded).
 */
public final class LBS implements BDLocationListener {

	private static final String TAG = LBS.class.getSimpleName();
	private static final int SCAN_SPAN = 60000;

	private static final LBS instance = new LBS();

	private LocationClient client;
	private volatile XAddress address = new XAddress("", "");

	private LBS() {
	}

	public static LBS getInstance() {
		return instance;
	}

	public synchronized void locating() {
		if (client == null) {
			client = new LocationClient(MyApp.getApp());
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true);
			option.setScanSpan(SCAN_SPAN);
			client.setLocOption(option);
			client.registerLocationListener(this);
		}
		if (!client.isStarted()) {
			client.start();
		}
	}

	public XAddress getAddress() {
		return address;
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		DebugLog.d(TAG, "onReceiveLocation() " + location.getLongitude() + "," + location.getLatitude());
		address = new XAddress(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
	}
}
