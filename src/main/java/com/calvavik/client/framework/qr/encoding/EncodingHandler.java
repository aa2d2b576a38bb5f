package com.calvavik.client.framework.qr.encoding;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws QR codes.
 */
public final class EncodingHandler {

	private EncodingHandler() {
	}

	/**
	 * A square code of the text, size pixels wide, with the logo (may be null) in its middle fifth;
	 * the highest error correction keeps it readable under the logo.
	 */
	public static Bitmap generateQRCode(Bitmap logo, String text, int size) throws WriterException {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
		int[] pixels = new int[size * size];
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
		if (logo != null) {
			Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			int side = size / 5;
			int left = (size - side) / 2;
			new Canvas(result).drawBitmap(logo, null, new Rect(left, left, left + side, left + side), null);
			return result;
		}
		return bitmap;
	}
}
