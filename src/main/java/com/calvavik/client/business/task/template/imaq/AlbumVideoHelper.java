package com.calvavik.client.business.task.template.imaq;

import android.provider.MediaStore;

/**
 * The device's videos from MediaStore, grouped by album folder like AlbumHelper's pictures.
 */
public class AlbumVideoHelper extends AlbumHelper {

	private static AlbumVideoHelper instance;

	private AlbumVideoHelper() {
		super(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
				MediaStore.Video.Thumbnails.VIDEO_ID);
	}

	public static synchronized AlbumVideoHelper getHelper() {
		if (instance == null) {
			instance = new AlbumVideoHelper();
		}
		return instance;
	}
}
