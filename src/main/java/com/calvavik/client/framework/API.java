package com.calvavik.client.framework;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;

import com.calvavik.client.business.home.DownloadDialog;
import com.calvavik.client.framework.qr.QRCode;
import com.calvavik.client.framework.qr.activity.CaptureActivity;
import com.calvavik.client.framework.share.ShareContent;
import com.calvavik.client.framework.share.ShareDialog;

/**
 * What screens and pages ask of the app: scanning or reading a QR code (the result comes back to
 * QRCode.onActivityResult), sharing, and the app's download code.
 */
public final class API {

	private static final API instance = new API();

	private API() {
	}

	public static API getInstance() {
		return instance;
	}

	public void scanQrCode(Activity activity) {
		activity.startActivityForResult(new Intent(activity, CaptureActivity.class), QRCode.REQUEST_SCAN);
	}

	/** Picks a picture to read a code from. */
	public void parseQrCode(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		activity.startActivityForResult(intent, QRCode.REQUEST_PARSE);
	}

	public void share(Activity activity, View anchor, ShareContent content) {
		new ShareDialog(activity, anchor, content).show(Gravity.BOTTOM, 0, 0, 0);
	}

	public void showDownloadZhongKeTangDialog(Activity activity) {
		new DownloadDialog(activity).show();
	}
}
