package com.calvavik.client.framework.qr.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.framework.qr.QRCode;
import com.google.zxing.PlanarYUVLuminanceSource;

/**
 * Scans a QR code with the camera: each preview frame is decoded until one holds a code, which is
 * returned under EXTRA_RESULT.
 */
public class CaptureActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {
	private static final String TAG = CaptureActivity.class.getSimpleName();

	public static final String EXTRA_RESULT = "result";

	private SurfaceView preview;
	private Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		setContentView(preview);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			camera = Camera.open();
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			DebugLog.e(TAG, "onResume() camera", e);
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			if (camera != null) {
				camera.setPreviewDisplay(holder);
			}
		} catch (Exception e) {
			DebugLog.e(TAG, "surfaceCreated()", e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/** A frame in the camera's default NV21 format: its luminance plane is decoded. */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		String text = QRCode.decode(new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false));
		if (text != null && !isFinishing()) {
			DebugLog.d(TAG, "decoded " + text);
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT, text));
			finish();
		}
	}
}
