package com.calvavik.client.framework.qr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.framework.qr.activity.CaptureActivity;
import com.calvavik.client.framework.ui.toast.CustomToast;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.InputStream;

/**
 * Takes the result of a QR code scan (CaptureActivity) or of a picture picked to be read: a web
 * address is opened, any other text is shown.
 */
public final class QRCode {
	private static final String TAG = QRCode.class.getSimpleName();

	/** Request code of CaptureActivity. */
	public static final int REQUEST_SCAN = 9998;
	/** Request code of picking a picture that holds a code. */
	public static final int REQUEST_PARSE = 9997;

	private QRCode() {
	}

	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		String text = null;
		if (requestCode == REQUEST_SCAN) {
			text = data.getStringExtra(CaptureActivity.EXTRA_RESULT);
		} else if (requestCode == REQUEST_PARSE && data.getData() != null) {
			text = decode(activity, data.getData());
		}
		DebugLog.d(TAG, "onActivityResult() " + requestCode + " " + text);
		if (text == null) {
			return;
		}
		if (text.startsWith("http://") || text.startsWith("https://")) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(text)));
		} else {
			CustomToast.makeText(activity, text, 3500).show();
		}
	}

	/** The text of the code in the source, or null when it holds none. */
	public static String decode(LuminanceSource source) {
		try {
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (Exception e) {
			return null;
		}
	}

	private static String decode(Activity activity, Uri uri) {
		try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			int width = bitmap.getWidth(), height = bitmap.getHeight();
			int[] pixels = new int[width * height];
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
			return decode(new RGBLuminanceSource(width, height, pixels));
		} catch (Exception e) {
			DebugLog.e(TAG, "decode() " + uri, e);
			return null;
		}
	}
}
