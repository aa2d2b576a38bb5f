/*
 * Records video from the back camera with MediaRecorder into a timestamped .3gp file, previewed on
 * a SurfaceView. The constructor or setRecorderAndSfv registers this object as the surface
 * holder's callback and runs init, which opens and unlocks the camera and configures the
 * recorder's source, format, encoder, size, frame rate and output path. Calls go setup, then
 * startCapture, then stopCapture; stopping releases the recorder and camera and clears videoPath,
 * so getVideoPath must be read before that.
 */
package com.calvavik.client.business.task.template.video;

import android.annotation.SuppressLint;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.base.Environments;
import com.calvavik.client.framework.ui.toast.CustomToast;

import java.io.IOException;
import java.util.Date;

@SuppressLint("NewApi")
public class VideoSurfaceView implements SurfaceHolder.Callback {

	private MediaRecorder videoRecorder;
	private SurfaceView videoSurfaceView;
	private SurfaceHolder videoHolder;
	private Camera camera;
	private String TAG = VideoSurfaceView.class.getSimpleName();
	/**
	 * Output file path, or empty when no recording is set up, when prepare or start failed, or
	 * after stopCapture.
	 */
	private String videoPath = "";

	/**
	 * Leaves every field unset; setRecorderAndSfv supplies the recorder and the surface later.
	 */
	public VideoSurfaceView() {

	}

	public VideoSurfaceView(MediaRecorder recorder, SurfaceView sfv) {
		this.videoRecorder = recorder;
		this.videoSurfaceView = sfv;
		videoHolder = videoSurfaceView.getHolder();
		videoHolder.addCallback(this);
		videoHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		init();
	}

	public void setRecorderAndSfv(MediaRecorder recorder, SurfaceView sfv) {
		this.videoRecorder = recorder;
		this.videoSurfaceView = sfv;
		videoHolder = videoSurfaceView.getHolder();
		videoHolder.addCallback(this);
		videoHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		init();
	}

	private void init() {
		if (videoRecorder == null) {
			videoRecorder = new MediaRecorder();
		}
		// The camera must be unlocked before MediaRecorder can use it; the 90-degree display
		// orientation and orientation hint suit portrait recording.
		camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
		if (null != camera) {
			camera.setDisplayOrientation(90);
			camera.unlock(); // 解锁
			videoRecorder.setCamera(camera); // 添加反馈摄像头数据
		}

		// MediaRecorder needs the source set before the output format, and the encoder, size and
		// frame rate after it, so these calls keep that order.
		videoRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		videoRecorder.setOrientationHint(90);
		videoRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);

		videoRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

		videoRecorder.setVideoSize(176, 144);
		videoRecorder.setVideoFrameRate(20);
		videoRecorder.setPreviewDisplay(videoHolder.getSurface());
		videoPath = Environments.getInstance().getExternalStorageDirectory() + "/" + new Date().getTime() + ".3gp";
		videoRecorder.setOutputFile(videoPath);
	}

	/**
	 * Prepares and then starts the recorder; either failure clears videoPath. When the recorder is
	 * null, as after stopCapture, init builds a new one, so the recursive call takes the prepare
	 * branch.
	 */
	public void startCapture() {
		if (videoRecorder != null) {
			try {

				videoRecorder.prepare();
				videoRecorder.start();
			} catch (IllegalStateException e) {
				DebugLog.e(TAG, "", e);
				videoPath = "";
			} catch (IOException e) {
				DebugLog.e(TAG, "", e);
				videoPath = "";
			}
		} else {

			String text = MyApp.getApp().getResources()
					.getString(R.string.customVideoCaptureFragment_again_get_carmera);

			showToast(text);
			init();
			startCapture();
		}
	}

	public void stopCapture() {
		if (videoRecorder != null) {
			try {
				// stop can throw a RuntimeException, for example when nothing was recorded;
				// catching it lets release still run.
				videoRecorder.stop();
			} catch (RuntimeException e) {
				DebugLog.e(TAG, "", e);
			}
			videoRecorder.release();
			videoRecorder = null;
			videoPath = "";
			camera.release();
		}
	}

	public String getVideoPath() {
		return videoPath;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Keeps the latest holder, whose surface init passes to the recorder as the preview.
		videoHolder = holder;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		videoHolder = holder;

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public final void showToast(String msg) {

		if (!TextUtils.isEmpty(msg)) {

			// The toast is shown for 2000 ms, and only for a non-empty message.
			CustomToast.makeText(MyApp.getApp(), msg, 2000L).show();
		}
	}
}
