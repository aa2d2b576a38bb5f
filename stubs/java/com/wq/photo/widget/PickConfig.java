/*
 * Each Builder setter writes one extra onto a single Intent aimed at PickPhotoActivity, and
 * build() launches that Intent from the given activity. The PickConfig it returns carries nothing.
 */
package com.wq.photo.widget;

import android.app.Activity;
import android.content.Intent;

import com.yalantis.ucrop.UCrop;

/**
 * Stand-in for the com.wq.photo image picker's PickConfig (the library can't be had here): its
 * Builder takes the settings the app gives and build() starts PickPhotoActivity for result with
 * request code 10607; the chosen paths come back in the "data" string-list extra.
 */
public final class PickConfig {
	static final int PICK_REQUEST_CODE = 10607;
	static final int MODE_SINGLE_PICK = 1;

	static final String EXTRA_NEED_CROP = "needCrop";
	static final String EXTRA_SQUARE_CROP = "squareCrop";
	static final String EXTRA_NEED_CAMERA = "needCamera";
	static final String EXTRA_ACTIONBAR_COLOR = "actionBarColor";
	static final String EXTRA_STATUSBAR_COLOR = "statusBarColor";
	static final String EXTRA_MAX_PICK = "maxPick";
	static final String EXTRA_SPAN_COUNT = "spanCount";
	static final String EXTRA_PICK_MODE = "pickMode";
	static final String EXTRA_CROP_OPTIONS = "cropOptions";

	private PickConfig() {
	}

	public static final class Builder {
		private final Activity activity;
		private final Intent intent;

		public Builder(Activity activity) {
			this.activity = activity;
			intent = new Intent(activity, PickPhotoActivity.class);
		}

		public Builder isneedcrop(boolean needCrop) {
			intent.putExtra(EXTRA_NEED_CROP, needCrop);
			return this;
		}

		public Builder isSqureCrop(boolean squareCrop) {
			intent.putExtra(EXTRA_SQUARE_CROP, squareCrop);
			return this;
		}

		public Builder isneedcamera(boolean needCamera) {
			intent.putExtra(EXTRA_NEED_CAMERA, needCamera);
			return this;
		}

		public Builder actionBarcolor(int color) {
			intent.putExtra(EXTRA_ACTIONBAR_COLOR, color);
			return this;
		}

		public Builder statusBarcolor(int color) {
			intent.putExtra(EXTRA_STATUSBAR_COLOR, color);
			return this;
		}

		public Builder maxPickSize(int maxPickSize) {
			intent.putExtra(EXTRA_MAX_PICK, maxPickSize);
			return this;
		}

		public Builder spanCount(int spanCount) {
			intent.putExtra(EXTRA_SPAN_COUNT, spanCount);
			return this;
		}

		public Builder pickMode(int pickMode) {
			intent.putExtra(EXTRA_PICK_MODE, pickMode);
			return this;
		}

		public Builder setUropOptions(UCrop.Options options) {
			intent.putExtra(EXTRA_CROP_OPTIONS, options.getOptionBundle());
			return this;
		}

		public PickConfig build() {
			activity.startActivityForResult(intent, PICK_REQUEST_CODE);
			return new PickConfig();
		}
	}
}
