package com.calvavik.client.business.task.template.imaq.example;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import com.calvavik.client.MyApp;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.framework.util.BitmapUtil;
import com.calvavik.client.framework.util.IOUtil;

import java.io.File;
import java.io.InputStream;

/**
 * Picture helpers of the sample-image screens: the rotation a camera wrote into a JPEG's EXIF,
 * turning a bitmap, saving it, and copying a picked picture to a file.
 */
public class ImageUtils {

	private static final String TAG = ImageUtils.class.getSimpleName();

	/**
	 * The clockwise rotation in degrees (0, 90, 180 or 270) the EXIF orientation asks for; 0 when
	 * the file has none or can't be read.
	 */
	public int readPictureDegree(String path) {
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (Exception e) {
			DebugLog.e(TAG, "readPictureDegree() " + path, e);
			return 0;
		}
	}

	/**
	 * The bitmap turned clockwise by the angle; null for a null bitmap.
	 */
	public Bitmap rotaingImageView(int angle, Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Writes the bitmap as a JPEG over the file; true on success.
	 */
	public boolean saveImage(Bitmap bitmap, String path, int quality) {
		return BitmapUtil.saveBitmapToFile(bitmap, path, quality, Bitmap.CompressFormat.JPEG);
	}

	/**
	 * Copies the picture the picker returned into the file.
	 */
	public void setChooseImage(Uri uri, String path) {
		InputStream in = null;
		try {
			in = MyApp.getApp().getContentResolver().openInputStream(uri);
			IOUtil.writeFile(in, new File(path));
		} catch (Exception e) {
			DebugLog.e(TAG, "setChooseImage() " + uri, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					DebugLog.e(TAG, "setChooseImage()", e);
				}
			}
		}
	}
}
