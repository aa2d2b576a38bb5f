package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

/**
 * Stand-in for the Baidu map SDK's MapView (the SDK can't be had here): a plain view, inflatable
 * from XML, with no map tiles. It draws its BaiduMap's markers inside the box of the last camera
 * move (or of the markers) on a plain ground, and a tap on a marker goes to the marker listener.
 */
public class MapView extends View {
	private static final String TAG = "MapView";
	private static final int PAD = 48;

	private final BaiduMap map = new BaiduMap(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return map;
	}

	public void onResume() {
		Log.d(TAG, "onResume");
	}

	public void onPause() {
		Log.d(TAG, "onPause");
	}

	public void onDestroy() {
		map.markers.clear();
		map.markerClickListener = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xE8, 0xF0, 0xE0));
		for (Marker marker : map.markers) {
			RectF rect = rectOf(marker);
			Bitmap icon = marker.icon == null ? null : marker.icon.bitmap(getResources());
			if (icon != null) {
				canvas.drawBitmap(icon, null, rect, paint);
			} else {
				paint.setColor(Color.RED);
				canvas.drawOval(rect, paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && map.markerClickListener != null) {
			for (int i = map.markers.size() - 1; i >= 0; i--) {
				Marker marker = map.markers.get(i);
				if (rectOf(marker).contains(event.getX(), event.getY())) {
					map.markerClickListener.onMarkerClick(marker);
					return true;
				}
			}
		}
		return true;
	}

	/** The marker's image rectangle: its bottom centre sits on the marker's point. */
	private RectF rectOf(Marker marker) {
		Bitmap icon = marker.icon == null ? null : marker.icon.bitmap(getResources());
		int w = icon == null ? PAD / 2 : icon.getWidth();
		int h = icon == null ? PAD / 2 : icon.getHeight();
		LatLngBounds box = map.shown;
		if (box == null || box.northeast == null) {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (Marker m : map.markers) {
				builder.include(m.position);
			}
			box = builder.build();
		}
		LatLng p = marker.position;
		double fx = 0.5;
		double fy = 0.5;
		if (box.northeast != null) {
			double dx = box.northeast.longitude - box.southwest.longitude;
			double dy = box.northeast.latitude - box.southwest.latitude;
			fx = dx == 0 ? 0.5 : (p.longitude - box.southwest.longitude) / dx;
			fy = dy == 0 ? 0.5 : (box.northeast.latitude - p.latitude) / dy;
		}
		float x = (float) (PAD + fx * Math.max(getWidth() - 2 * PAD, 0));
		float y = (float) (PAD + fy * Math.max(getHeight() - 2 * PAD, 0));
		return new RectF(x - w / 2f, y - h, x + w / 2f, y);
	}
}
