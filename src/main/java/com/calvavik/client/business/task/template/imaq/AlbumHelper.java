/*
 * Reads picture rows from MediaStore into ImageBucket groups of ImageItem entries, and attaches
 * thumbnail paths taken from a second query. getHelper hands out one shared helper per media kind.
 * init stores the application context and drops the cached list, and getImagesBucketList then
 * reads the list on first use or on request. The public instance methods are synchronized on the
 * helper, so a read and a reset cannot interleave.
 */
package com.calvavik.client.business.task.template.imaq;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.calvavik.client.base.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's pictures from MediaStore, grouped by album folder (bucket), newest first, each with
 * its thumbnail file when MediaStore has one. The list is read once after init, and again on refresh.
 */
public class AlbumHelper {

	private static final String TAG = AlbumHelper.class.getSimpleName();

	/**
	 * The shared picture helper. AlbumVideoHelper keeps its own instance, so pictures and videos
	 * cache separate lists.
	 */
	private static AlbumHelper instance;

	private final Uri mediaUri;
	private final Uri thumbnailUri;
	private final String thumbnailIdColumn;
	private Context context;
	private List<ImageBucket> buckets;

	/**
	 * Package-private so that AlbumVideoHelper can reuse the reading logic with the video URIs and
	 * thumbnail id column.
	 */
	AlbumHelper(Uri mediaUri, Uri thumbnailUri, String thumbnailIdColumn) {
		this.mediaUri = mediaUri;
		this.thumbnailUri = thumbnailUri;
		this.thumbnailIdColumn = thumbnailIdColumn;
	}

	public static synchronized AlbumHelper getHelper() {
		if (instance == null) {
			instance = new AlbumHelper(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, MediaStore.Images.Thumbnails.IMAGE_ID);
		}
		return instance;
	}

	/**
	 * Each opening of the album starts here, so the list is read again after it.
	 */
	public synchronized void init(Context context) {
		// The application context is stored so that this long-lived helper does not hold on to an
		// activity.
		this.context = context.getApplicationContext();
		buckets = null;
	}

	/**
	 * init must have run first, because readBuckets reads the stored context, which is null before
	 * then.
	 */
	public synchronized List<ImageBucket> getImagesBucketList(boolean refresh) {
		if (refresh || buckets == null) {
			buckets = readBuckets();
		}
		return buckets;
	}

	private List<ImageBucket> readBuckets() {
		ContentResolver resolver = context.getContentResolver();
		Map<String, String> thumbnails = readThumbnails(resolver);
		// A LinkedHashMap keeps buckets in the order their first row arrives. Since rows come
		// newest first, the album holding the newest picture is listed first.
		Map<String, ImageBucket> byId = new LinkedHashMap<String, ImageBucket>();
		Cursor cursor = null;
		try {
			cursor = resolver.query(mediaUri, new String[] { MediaStore.MediaColumns._ID,
					MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.BUCKET_ID,
					MediaStore.MediaColumns.BUCKET_DISPLAY_NAME }, null, null,
					MediaStore.MediaColumns.DATE_ADDED + " DESC");
			while (cursor != null && cursor.moveToNext()) {
				String path = cursor.getString(1);
				// Rows whose file is gone or is not a regular file are skipped, so bucket counts
				// reflect only pictures present on disk.
				if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
					continue;
				}
				String bucketId = cursor.getString(2);
				ImageBucket bucket = byId.get(bucketId);
				if (bucket == null) {
					bucket = new ImageBucket();
					bucket.bucketName = cursor.getString(3);
					bucket.imageList = new ArrayList<ImageItem>();
					byId.put(bucketId, bucket);
				}
				ImageItem item = new ImageItem();
				item.imageId = cursor.getString(0);
				item.imagePath = path;
				item.thumbnailPath = thumbnails.get(item.imageId);
				bucket.imageList.add(item);
				bucket.count++;
			}
		} catch (Exception e) {
			// A failing query is logged, and the buckets read so far are returned, which may be
			// none.
			DebugLog.e(TAG, "readBuckets()", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return new ArrayList<ImageBucket>(byId.values());
	}

	private Map<String, String> readThumbnails(ContentResolver resolver) {
		Map<String, String> thumbnails = new HashMap<String, String>();
		Cursor cursor = null;
		try {
			cursor = resolver.query(thumbnailUri, new String[] { thumbnailIdColumn, MediaStore.MediaColumns.DATA },
					null, null, null);
			while (cursor != null && cursor.moveToNext()) {
				// When several thumbnails share an image id, the last row read wins.
				thumbnails.put(cursor.getString(0), cursor.getString(1));
			}
		} catch (Exception e) {
			DebugLog.e(TAG, "readThumbnails()", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return thumbnails;
	}
}
