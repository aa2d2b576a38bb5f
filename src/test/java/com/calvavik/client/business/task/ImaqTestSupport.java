package com.calvavik.client.business.task;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvavik.client.TestSupport;
import com.calvavik.client.framework.net.RequestServerManager;

/**
 * Shared by the picture and video tests: a task of the stand-in server, pictures, waiting for
 * uploads, reading a stored blob's metadata, and a small MediaStore for the device's media.
 */
public final class ImaqTestSupport {

	private ImaqTestSupport() {
	}

	/** The server's task, claimed, with series number 1 (a user must be logged in). */
	public static TaskInfo task(String id) {
		RequestServerManager.syncRequest(new RequestApplyForTask(id, ""));
		TaskInfo task = RequestServerManager.syncRequest(new RequestTaskInfo(id));
		task.setSeriesNumber(1);
		return task;
	}

	/** A JPEG of the given size. */
	public static File jpeg(File file, int width, int height) throws Exception {
		file.getParentFile().mkdirs();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, width ^ height);
		assertTrue(ImageIO.write(image, "jpg", file));
		return file;
	}

	/** Waits until the file was uploaded and registered (the callback renames it). */
	public static void awaitUploaded(File file) {
		TestSupport.idleUntil(() -> !file.exists() && new File(file.getPath() + ".uploaded").exists(), 30000);
	}

	/** The metadata the server stores with the task's blob. */
	public static Map<String, String> metadata(TaskInfo task, String fileName) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("https://calvavikdata.blob.core.chinacloudapi.cn/"
				+ task.getTaskId() + "/" + TaskManagerToZkt.getUnique(task) + "/" + fileName).openConnection();
		assertTrue(c.getResponseCode() == 200);
		Map<String, String> metadata = new HashMap<String, String>();
		for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
			if (h.getKey() != null && h.getKey().toLowerCase().startsWith("x-ms-meta-")) {
				metadata.put(h.getKey().substring(10).toLowerCase(), URLDecoder.decode(h.getValue().get(0), "UTF-8"));
			}
		}
		return metadata;
	}

	/** Clicks the view of the dialog that shows the text. */
	public static void click(Dialog dialog, String text) {
		assertTrue(text, click(dialog.getWindow().getDecorView(), text));
	}

	private static boolean click(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view.performClick();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (click(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The device's MediaStore for the tests: rows inserted under a media address are kept (with an
	 * _id, and a title from the file name as MediaStore gives) and queried back, with "column = ?"
	 * selections.
	 */
	public static final class Media extends ContentProvider {
		private static final String[] COLUMNS = { "_id", "_data", "_display_name", "title", "mime_type", "_size",
				"duration", "album", "artist", "bucket_id", "bucket_display_name", "date_added" };
		private final Map<String, List<ContentValues>> tables = new HashMap<String, List<ContentValues>>();

		public static void install() {
			Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			List<ContentValues> rows = tables.computeIfAbsent(uri.getPath(), k -> new ArrayList<ContentValues>());
			ContentValues row = new ContentValues(values);
			row.put("_id", rows.size() + 1);
			String name = new File(values.getAsString("_data")).getName();
			row.put("title", name.replaceFirst("\\.[^.]*$", ""));
			rows.add(row);
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			Set<String> columns = new LinkedHashSet<String>(Arrays.asList(projection == null ? COLUMNS : projection));
			MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
			for (ContentValues row : tables.getOrDefault(uri.getPath(), new ArrayList<ContentValues>())) {
				if (selection == null || String.valueOf(row.get(selection.split("=")[0].trim())).equals(args[0])) {
					List<Object> values = new ArrayList<Object>();
					for (String column : columns) {
						values.add(row.get(column));
					}
					cursor.addRow(values);
				}
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
