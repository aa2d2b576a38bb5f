package com.baidu.mapapi.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Stand-in for the Baidu map SDK's BitmapDescriptor (the SDK can't be had here): a marker image,
 * given as a bitmap or as a drawable resource decoded when the map draws it.
 */
public final class BitmapDescriptor {
	private final Bitmap bitmap;
	private final int resId;
	private Bitmap decoded;

	BitmapDescriptor(Bitmap bitmap, int resId) {
		this.bitmap = bitmap;
		this.resId = resId;
	}

	public void recycle() {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	/** A copy that outlives recycle(), as the map keeps its own; null when there is no image. */
	BitmapDescriptor copy() {
		if (bitmap == null) {
			return this;
		}
		if (bitmap.isRecycled()) {
			return null;
		}
		return new BitmapDescriptor(bitmap.copy(bitmap.getConfig(), false), 0);
	}

	Bitmap bitmap(Resources resources) {
		if (bitmap != null) {
			return bitmap.isRecycled() ? null : bitmap;
		}
		if (decoded == null && resId != 0) {
			decoded = BitmapFactory.decodeResource(resources, resId);
		}
		return decoded;
	}
}
