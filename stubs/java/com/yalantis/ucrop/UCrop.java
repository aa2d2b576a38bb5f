package com.yalantis.ucrop;

import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * Stand-in for the uCrop library's UCrop (the library can't be had here): the crop options the app
 * hands to the image picker, which crops with them.
 */
public final class UCrop {
	private UCrop() {
	}

	public static final class Options {
		public static final String EXTRA_COMPRESSION_FORMAT_NAME = "com.yalantis.ucrop.CompressionFormatName";
		public static final String EXTRA_COMPRESSION_QUALITY = "com.yalantis.ucrop.CompressionQuality";

		private final Bundle bundle = new Bundle();

		public void setCompressionFormat(Bitmap.CompressFormat format) {
			bundle.putString(EXTRA_COMPRESSION_FORMAT_NAME, format.name());
		}

		public void setCompressionQuality(int quality) {
			bundle.putInt(EXTRA_COMPRESSION_QUALITY, quality);
		}

		public Bundle getOptionBundle() {
			return bundle;
		}
	}
}
