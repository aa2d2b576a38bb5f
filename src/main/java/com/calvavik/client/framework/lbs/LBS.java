package com.calvavik.client.framework.lbs;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.calvavik.client.MyApp;
import com.calvavik.client.base.DebugLog;

/**
 * The device's location for the app: locating() starts the Baidu location client, and each fix
 * replaces the address. Before the first fix the address holds empty texts.
 */
public class LBS {
	private static final String TAG = "LBS";

	private static final LBS INSTANCE = new LBS();

	private LocationClient client;
	private volatile XAddress address = new XAddress("", "", "");

	private LBS() {
	}

	public static LBS getInstance() {
		return INSTANCE;
	}

	public XAddress getAddress() {
		return address;
	}

	public synchronized void locating() {
		if (client == null) {
			client = new LocationClient(MyApp.getApp());
			LocationClientOption option = new LocationClientOption();
			option.setCoorType("bd09ll");
			option.setScanSpan(60 * 1000);
			option.setOpenGps(true);
			client.setLocOption(option);
			client.registerLocationListener(new BDLocationListener() {
				@Override
				public void onReceiveLocation(BDLocation location) {
					DebugLog.d(TAG, "onReceiveLocation() " + location.getLatitude() + "," + location.getLongitude());
					address = new XAddress("" + location.getLatitude(), "" + location.getLongitude(), "");
				}
			});
		}
		if (!client.isStarted()) {
			client.start();
		}
	}
}
