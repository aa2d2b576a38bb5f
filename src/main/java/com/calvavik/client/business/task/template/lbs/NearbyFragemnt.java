/*
 * Shows a map of nearby points fetched from a geosearch web service around the device's last known
 * location. onCreate captures the location, and onViewCreated runs a first search and lets the
 * user search again with a typed radius. Each response is parsed into labelled markers, and the
 * map zooms to fit them. Tapping a marker opens TaskActivity for the task id stored on it. The map
 * view is paused, resumed and destroyed along with the fragment.
 */
package com.calvavik.client.business.task.template.lbs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.cloud.CloudManager;
import com.baidu.mapapi.cloud.DetailSearchResult;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.calvavik.client.MyApp;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.task.TaskActivity;
import com.calvavik.client.framework.lbs.LBS;
import com.calvavik.client.framework.lbs.XAddress;
import com.calvavik.client.framework.net.RequestFinishCallback;
import com.calvavik.client.framework.net.RequestResult;
import com.calvavik.client.framework.net.RequestServerManager;
import com.calvavik.client.framework.ui.fragment.BaseFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyFragemnt extends BaseFragment {
	private static final String LTAG = NearbyFragemnt.class.getSimpleName();
	private MapView mMapView; // 地图View
	private BaiduMap mBaiduMap;
	private String url = "http://api.map.baidu.com/geosearch/v3/nearby";
	private String parameters = "?region=北京&ak=YOUR_BAIDU_AK&geotable_id=100132&coord_type=3&sortby=distance:1";
	private EditText distanceEt;
	/**
	 * Longitude and latitude joined as lon,lat; stays empty when no address is known, and the
	 * query then carries an empty location.
	 */
	private String location = "";
	/**
	 * Search radius as text, sent unchanged in the query; it starts at 1000 and takes the distance
	 * field's text on each button search.
	 */
	private String distance = "1000";

	@Override
	public void onCreate(Bundle icicle) {
		XAddress address = LBS.getInstance().getAddress();
		if (address != null) {
			String lat = address.getLatitude();
			String lon = address.getLongtitude();
			// Longitude comes first, so 116.4 and 39.9 give 116.4,39.9.
			location = lon + "," + lat;
		}
		super.onCreate(icicle);
	}

	@Override
	public RelativeLayout onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle bundle) {
		RelativeLayout relativeLayout = super.onCreateView(inflater, container,
				bundle);
		addContentView(inflater.inflate(
				com.calvavik.client.R.layout.baidu_map_lbssearch,
				relativeLayout, false));
		return relativeLayout;
	}

	@Override
	public void onViewCreated(View view, Bundle bundle) {
		super.onViewCreated(view, bundle);
		setTitleText("附近");
		mMapView = (MapView) findViewById(com.calvavik.client.R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		distanceEt = (EditText) findViewById(com.calvavik.client.R.id.distance);
		// The first search uses the default radius before the user has typed anything.
		searchPoint();
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				Activity activity = getActivity();
				Bundle data = new Bundle();
				// Reads the task id that onSearchResult stored on the marker.
				data.putString("taskId", marker.getExtraInfo().getString("taskId"));
				Intent intent = new Intent(activity, TaskActivity.class);
				intent.putExtra("params", data);
				activity.startActivity(intent);
				showToast(marker.getTitle());
				return false;
			}
		});
		findViewById(com.calvavik.client.R.id.regionSearch).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The text is used as typed, so an empty field yields an empty radius
						// parameter.
						distance = distanceEt.getText().toString();
						searchPoint();
					}
				});
	}

	private void searchPoint() {
		// Rebuilds the whole query each time from the current location and distance; distance 500,
		// for example, gives radius=500, with results sorted by distance.
		parameters = "?ak=YOUR_BAIDU_AK&geotable_id=100132&location="
				+ location + "&coord_type=3&radius=" + distance
				+ "&tags=&sortby=distance:1";
		RequestServerManager.asyncRequest(0, new RequestLbsInfo(url
				+ parameters), new RequestFinishCallback<RequestResult>() {
			@Override
			public void onFinish(RequestResult requestResult) {
				// Null results are dropped, so a failed request leaves the map as it was.
				if (requestResult != null) {
					analysisJson(requestResult.getRawData());
				}
			}
		});
	}

	private void analysisJson(String requestResult) {
		if (requestResult != null && !"".equals(requestResult)) {
			try {
				JSONObject resultObj = new JSONObject(requestResult);
				// getJSONArray throws when contents is missing; the catch below only logs it.
				JSONArray contents = resultObj.getJSONArray("contents");
				// An empty result keeps the markers from the previous search on the map.
				if (contents.length() > 0) {
					onSearchResult(contents);
				}
			} catch (JSONException e) {
				DebugLog.e(LTAG, "analysisJson()", e);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
		// Destroys the map view first, then the shared CloudManager instance.
		CloudManager.getInstance().destroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	private void onGetDetailSearchResult(DetailSearchResult result, int error) {

		if (result != null) {
			if (result.poiInfo != null) {
				showToast(result.poiInfo.title);
			} else {
				showToast("status:" + result.status);
			}
		}
	}

	private void onSearchResult(JSONArray contents) {
		if (contents != null) {
			if (contents.length() > 0 && mBaiduMap != null) {
				// Old markers are removed only once the new result has entries to show.
				mBaiduMap.clear();
				BitmapDescriptor bitmap = BitmapDescriptorFactory
						.fromResource(com.calvavik.client.R.drawable.icon_gcoding);
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				for (int i = 0; i < contents.length(); i++) {
					try {
						JSONObject content = contents.getJSONObject(i);
						String title = content.getString("title");
						JSONArray locations = content.getJSONArray("location");
						// Entries with fewer than two coordinates get no marker and add nothing to
						// the bounds.
						if (locations.length() > 1) {
							// The service lists longitude first, while LatLng takes latitude
							// first, so [116.4, 39.9] becomes LatLng(39.9, 116.4).
							double longitude = locations.getDouble(0);
							double latitude = locations.getDouble(1);
							LatLng ll = new LatLng(latitude, longitude);
							// Each marker's icon is a bubble of white text holding the title,
							// rendered to a bitmap.
							TextView textView = new TextView(MyApp.getApp());
							textView.setGravity(Gravity.CENTER);
							textView.setBackgroundResource(com.calvavik.client.R.drawable.map_popup);
							textView.setTextColor(getResources().getColor(
									android.R.color.white));
							textView.setPadding(10, 10, 10, 20);
							if (title != null) {
								textView.setText(title);
							} else {
								textView.setText("未知");
							}
							bitmap = BitmapDescriptorFactory
									.fromBitmap(getBitmapFromView(textView));
							// Each result's uid is its task's id, which a tap on its marker opens.
							Bundle info = new Bundle();
							info.putString("taskId", content.optString("uid"));
							OverlayOptions oo = new MarkerOptions().icon(
									bitmap).title(title).position(ll).extraInfo(info);
							mBaiduMap.addOverlay(oo);
							// Every placed point widens the bounds that the camera is fitted to
							// after the loop.
							builder.include(ll);
							bitmap.recycle();
						}
					} catch (JSONException e) {
						DebugLog.e(LTAG, "onSearchResult()", e);
					}
				}
				// Moves the camera so that all markers just placed are in view.
				MapStatusUpdate u = MapStatusUpdateFactory
						.newLatLngBounds(builder.build());
				mBaiduMap.animateMapStatus(u);
			}
		}
	}

	/**
	 * Renders a view that is attached to no window. It is measured with no size limit, laid out at
	 * its natural size, and its drawing cache is returned as the bitmap.
	 */
	private static Bitmap getBitmapFromView(View view) {
		// Drops any earlier cache so the bitmap reflects the current text and size.
		view.destroyDrawingCache();
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.setDrawingCacheEnabled(true);
		return view.getDrawingCache(true);
	}
}
