/*
 * Serves grid images through displayBmp. It answers from a soft-referenced memory cache when it
 * can; otherwise it clears the view, decodes on a worker, then caches the bitmap and calls back on
 * the main thread. The cache key is the thumbnail path when there is one, and the picture path
 * otherwise.
 */
package com.calvavik.client.business.task.template.imaq;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.calvavik.client.base.DebugLog;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads grid thumbnails off the main thread (the thumbnail file, else the picture scaled down)
 * and keeps them in memory while there is room; the callback gets the bitmap on the main thread
 * with the picture's path as its first parameter.
 */
public class BitmapCache {

	private static final String TAG = BitmapCache.class.getSimpleName();
	private static final int THUMB_SIZE = 256;
	/**
	 * One worker is shared by every BitmapCache, so decodes run one at a time in the order they
	 * were requested.
	 */
	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Soft references let the runtime drop bitmaps under memory pressure; a cleared entry is
	 * simply decoded again.
	 */
	private final Map<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();

	public interface ImageCallback {
		public void imageLoad(ImageView imageView, Bitmap bitmap, Object... params);
	}

	public void displayBmp(final ImageView iv, final String thumbPath, final String sourcePath,
			final ImageCallback callback) {
		if (TextUtils.isEmpty(thumbPath) && TextUtils.isEmpty(sourcePath)) {
			DebugLog.e(TAG, "displayBmp() no path");
			return;
		}
		final String key = TextUtils.isEmpty(thumbPath) ? sourcePath : thumbPath;
		SoftReference<Bitmap> reference = cache.get(key);
		Bitmap cached = reference == null ? null : reference.get();
		// On a hit the callback runs at once on the calling thread, not through the handler.
		if (cached != null) {
			if (callback != null) {
				callback.imageLoad(iv, cached, sourcePath);
			}
			return;
		}
		// Clearing first keeps a reused view from showing its previous picture while this one
		// loads.
		iv.setImageBitmap(null);
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = TextUtils.isEmpty(thumbPath) ? null : BitmapFactory.decodeFile(thumbPath);
				// A missing or unreadable thumbnail falls back to decoding the original picture at
				// a reduced size.
				if (bitmap == null) {
					bitmap = decodeScaled(sourcePath);
				}
				final Bitmap result = bitmap;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Failures are not cached, so the callback gets null and a later call
						// tries again.
						if (result != null) {
							cache.put(key, new SoftReference<Bitmap>(result));
						}
						if (callback != null) {
							callback.imageLoad(iv, result, sourcePath);
						}
					}
				});
			}
		});
	}

	private static Bitmap decodeScaled(String path) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// The sample doubles while both sides would stay at least 256 after halving. For 4000x3000
		// it goes 2, 4, 8 and stops because 16 would give a 250 px width, so the picture decodes
		// at 500x375.
		while (options.outWidth / (sample * 2) >= THUMB_SIZE && options.outHeight / (sample * 2) >= THUMB_SIZE) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
