/*
 * Records a video with a single button and then shows the result. The whole layout is built in
 * code, with fixed ids so RelativeLayout rules can place views relative to each other. The
 * button's label serves as the state: start begins capture through VideoSurfaceView, and upload
 * returns to start. End stops capture, hands the file to a VideoView, inserts it into MediaStore
 * and reads the row back for a thumbnail and details. The playback position is saved on pause and
 * restored on resume.
 */
package com.calvavik.client.business.task.template.video;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.framework.ui.UIUtil;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.util.FileUtils;

public class CustomVideoCaptureFragment extends BaseFragment implements
		View.OnClickListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

	/**
	 * Fixed view ids that the RIGHT_OF and BELOW rules in onCreateView refer to; they must stay
	 * distinct from each other.
	 */
	private static final int ID_SURFACEVIEW = 1594560920;
	private static final int ID_START_VIDEO = 1594560916;
	private static final int ID_VIDEO_VIEW = 1594560917;
	private static final int ID_VIDEO_SUMMARY_IMAGE = 1594560918;
	private static final int ID_RELATIVE_SUMMARY = 1594560919;
	private static final int ID_VIDEO_PREVIEW_RELATIVE = 1594560921;

	private Button startVideoCapture;
	private SurfaceView videoSfv;
	private TextView videoInfo;
	private VideoSurfaceView videoSfvClass;
	private VideoView videoplayer = null;
	private MediaController mediacontroller = null;
	private ImageView videoSummaryImg;
	private ContentResolver cr = null;
	
	/**
	 * -1 means there is no position to restore; a value of 0 or more is a playback position in
	 * milliseconds saved by onPause.
	 */
	private int mCurrentPlayPosition = -1; 

	/**
	 * @Fields videoRecorder : 录像类
	 */
	private MediaRecorder videoRecorder = null;
	/**
	 * Set when capture stops. It is used for the player, the MediaStore insert and the MediaStore
	 * query, whose _data match must equal it exactly.
	 */
	private String videoPath = "";

	/**
	 * @Fields video : video 对象
	 */
	private Video video = null;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The player and controller are created here, before onCreateView adds the player to the
		// layout and before onPause and onResume use it.
		videoplayer = new VideoView(getActivity());
		mediacontroller = new MediaController(getActivity());
		cr = getActivity().getContentResolver();
		getActivity().getWindow().setFormat(PixelFormat.TRANSLUCENT); // 让定义的surfaceview透明
	}

	@SuppressWarnings("deprecation")
	@Override
	public RelativeLayout onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout rootView = super.onCreateView(inflater, container,
				savedInstanceState);

		Context context = getActivity();

		// The base view is returned, and this layout is handed to addContentView. It holds a 100dp
		// summary row with a 100x100dp thumbnail and the info text to its right. Below that is a
		// 320dp preview area with the hidden VideoView and a 300dp SurfaceView, and the full-width
		// button sits below the preview.
		RelativeLayout relative = new RelativeLayout(context);

		int itemMargin = UIUtil.dip2px(context, 10);

		addContentView(relative);

		RelativeLayout.LayoutParams videoSumImgParams;
		RelativeLayout.LayoutParams videoInfoParams;

		/* 创建summary 区域 */
		RelativeLayout innerRelative = new RelativeLayout(context);
		innerRelative.setId(ID_RELATIVE_SUMMARY);

		videoSummaryImg = new ImageView(context);

		videoSummaryImg.setId(ID_VIDEO_SUMMARY_IMAGE);
		// TODO 创建的图片作为默认的图片，需要换掉
		videoSummaryImg.setImageResource(R.drawable.ic_logo);

		videoSumImgParams = new RelativeLayout.LayoutParams(
				UIUtil.dip2px(context, 100), UIUtil.dip2px(context, 100));

		innerRelative.addView(videoSummaryImg, videoSumImgParams);

		videoInfo = new TextView(context);
		videoInfo
				.setText(R.string.customVideoCaptureFragment_name_duration);
		videoInfo.setTextColor(Color.BLACK);

		videoInfoParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, UIUtil.dip2px(context, 100));
		videoInfoParams.addRule(RelativeLayout.RIGHT_OF, ID_VIDEO_SUMMARY_IMAGE);

		videoInfoParams.leftMargin = itemMargin;

		innerRelative.addView(videoInfo, videoInfoParams);

		RelativeLayout.LayoutParams innerReParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, UIUtil.dip2px(context, 100));
		relative.addView(innerRelative, innerReParams);

		RelativeLayout preRelative = new RelativeLayout(context);
		preRelative.setId(ID_VIDEO_PREVIEW_RELATIVE);

		RelativeLayout.LayoutParams preParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				UIUtil.dip2px(context, 320));
		preParams.addRule(RelativeLayout.BELOW, ID_RELATIVE_SUMMARY);
		relative.addView(preRelative, preParams);

		videoplayer.setId(ID_VIDEO_VIEW);
		// Stays hidden until a recording is stopped, so the camera surface has the preview area
		// first.
		videoplayer.setVisibility(View.GONE);

		RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		videoParams.addRule(RelativeLayout.BELOW, ID_RELATIVE_SUMMARY);

		videoParams.leftMargin = itemMargin;
		videoParams.rightMargin = itemMargin;
		videoParams.topMargin = itemMargin;
		videoParams.bottomMargin = itemMargin;
		preRelative.addView(videoplayer, videoParams);

		videoSfv = new SurfaceView(context);
		videoSfv.setId(ID_SURFACEVIEW);
		videoSfv.setVisibility(View.VISIBLE);

		RelativeLayout.LayoutParams sfvParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, UIUtil.dip2px(context, 300));

		sfvParams.leftMargin = itemMargin;
		sfvParams.rightMargin = itemMargin;
		sfvParams.topMargin = itemMargin;
		sfvParams.bottomMargin = itemMargin;
		preRelative.addView(videoSfv, sfvParams);

		startVideoCapture = new Button(context);
		startVideoCapture.setId(ID_START_VIDEO);
		startVideoCapture.setText(R.string.customVideoCaptureFragment_start);
		startVideoCapture.setOnClickListener(this);

		RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		btnParams.topMargin = itemMargin;
		btnParams.leftMargin = itemMargin;
		btnParams.rightMargin = itemMargin;
		btnParams.addRule(RelativeLayout.BELOW, ID_VIDEO_PREVIEW_RELATIVE);
		relative.addView(startVideoCapture, btnParams);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Created here because videoSfv exists only after onCreateView; VideoSurfaceView then uses
		// the recorder with that surface.
		videoRecorder = new MediaRecorder();
		videoSfvClass = new VideoSurfaceView(videoRecorder, videoSfv);
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onResume() {
		// Restores the position saved by onPause, then resets the marker so a later resume without
		// a new pause does not seek again.
		if(mCurrentPlayPosition >= 0) {
			videoplayer.resume();
			videoplayer.seekTo(mCurrentPlayPosition);
			videoplayer.start();
			mCurrentPlayPosition = -1;
		}
		super.onResume();
	}
	@Override
	public void onPause() {
		// Only a playing video saves its position; otherwise the marker stays at -1 and onResume
		// does nothing.
		if(videoplayer.isPlaying()) {
			mCurrentPlayPosition = videoplayer.getCurrentPosition();
			videoplayer.stopPlayback();
		}
		super.onPause();
	}
	
	@Override
	protected void onFragmentResult(Bundle bundle) {
		super.onFragmentResult(bundle);
	}

	@Override
	public void onClick(View v) {
		// The step is chosen by comparing the button text with the three label strings. With the
		// start label, the surface is shown, capture starts and the label becomes end. The next
		// tap stops capture and shows details, and the tap after that resets the label to start.
		if (v == startVideoCapture) {
			String start = MyApp.getApp().getResources()
					.getString(R.string.customVideoCaptureFragment_start);
			String end = MyApp.getApp().getResources()
					.getString(R.string.customVideoCaptureFragment_end);
			String upload = MyApp.getApp().getResources()
					.getString(R.string.customVideoCaptureFragment_upload);

			if (start.equals(startVideoCapture.getText())) {

				videoplayer.setVisibility(View.GONE);
				videoSfv.setVisibility(View.VISIBLE);
				videoSfvClass.startCapture();

				startVideoCapture.setText(end);

			} else if (end.equals((startVideoCapture.getText()))) {
				videoSfv.setVisibility(View.GONE);
				videoplayer.setVisibility(View.VISIBLE);
				// The path is read before stopCapture is called, and videoInfo below needs it set.
				videoPath = videoSfvClass.getVideoPath();
				videoSfvClass.stopCapture();

				startVideoCapture.setText(upload); // 截取相关的信息并显示
				videoInfo();
			} else if (upload.equals(startVideoCapture.getText())) {

				startVideoCapture.setText(start);
			}
		}

	}

	/**
	 * The player is given the path and linked to the controller in both directions. Details are
	 * read and shown only when the MediaStore insert returns a Uri; a null Uri leaves the default
	 * logo and text.
	 */
	private void videoInfo() {
		videoplayer.setVideoPath(videoPath);
		videoplayer.setMediaController(mediacontroller);
		mediacontroller.setMediaPlayer(videoplayer);
		videoplayer.requestFocus();

		Uri rs = videoProvider(cr);
		if (rs != null) {
			getVideoDetails(cr);
			updateUI();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {

	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {

		return false;
	}

	/**
	 * 通过路径获取当前媒体库信息
	 * 
	 * @param cr
	 */
	private void getVideoDetails(ContentResolver cr) {

		// Assigned before the query, so even when no row matches, updateUI shows this new object
		// with none of its fields set from the cursor.
		this.video = new Video(getActivity());

		// 缩略图参数
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDither = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap tmpBmp = null;

		// Looks up rows whose _data equals the recorded path, the same path videoProvider
		// inserted.
		Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				null, "_data = ? ", new String[] { videoPath }, null);

		// The cursor is closed on each exit: here, after the fields are read, or in the else
		// branch.
		if (cursor == null || cursor.getCount() == 0) {
			DebugLog.e(getTag(), "cursor is null\n");
			if (cursor != null) {
				cursor.close();
			}
			return;
		}

		cursor.moveToFirst();

		long video_id = 0;
		String videoId = cursor.getString(cursor.getColumnIndex("_id"));

		// Only the first row is read. The id is read twice, as an int for the Video object and as
		// a string parsed to long for the thumbnail lookup.
		if (videoId != null) {
			video.setId(cursor.getInt(cursor
					.getColumnIndex(MediaStore.Video.Media._ID)))
					.setAlbum(
							cursor.getString(cursor
									.getColumnIndex(MediaStore.Video.Media.ALBUM)))
					.setArtist(
							cursor.getString(cursor
									.getColumnIndex(MediaStore.Video.Media.ARTIST)))
					.setDisplayName(
							cursor.getString(cursor
									.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)))
					.setMimeType(
							cursor.getString(cursor
									.getColumnIndex(MediaStore.Video.Media.MIME_TYPE)))
					.setTitle(
							cursor.getString(cursor
									.getColumnIndex(MediaStore.Video.Media.TITLE)))
					.setPath(
							cursor.getString(cursor
									.getColumnIndex(MediaStore.Video.Media.DATA)))
					.setSize(
							cursor.getInt(cursor
									.getColumnIndex(MediaStore.Video.Media.SIZE)))
					.setDuration(
							cursor.getInt(cursor
									.getColumnIndex(MediaStore.Video.Media.DURATION)));

			cursor.close();
			video_id = Long.parseLong(videoId);
			tmpBmp = MediaStore.Video.Thumbnails.getThumbnail(cr, video_id,
					MediaStore.Video.Thumbnails.MICRO_KIND, // 获得的是96*96的大小
					options);

			video.setThumbnailImg(tmpBmp);

		} else {
			cursor.close();
		}
	}

	/**
	 * 更新视频截取后的内容
	 */
	private void updateUI() {

		if (video != null) {
			videoSummaryImg.setImageBitmap(video.getThumbnailImg());
			// Size and duration share one line joined by "/": a size of 2048 and a duration of
			// 5000 show as "size/duration:2048/5000".
			String infoTxt = "ID:"+video.getId()+"\n" 
					+"Title:"+video.getTitle() +"\n"
					+"Path:"+video.getPath()+"\n"
					+"MimeType:"+video.getMimeType()+"\n"
					+"size/duration:"+video.getSize()
					+"/"+video.getDuration();
					
			
			videoInfo.setText(infoTxt);
		}
	}

	/**
	 * 更新视频库 新的视频文件
	 * 
	 * @param cr
	 * @return
	 */
	private Uri videoProvider(ContentResolver cr) {

		// Sets only the path, the MIME type, always "video/3gp", and the duration when it can be
		// read. Returns the new row's Uri, or null if the insert fails.
		ContentValues videoValues = new ContentValues();
		// Read from the recorded file, since the player is not yet prepared at this point.
		Long duration = FileUtils.getVideoDuration(videoPath);
		if (duration != null) {
			videoValues.put(MediaStore.Video.Media.DURATION, duration); // 持续时间
		}
		videoValues.put(MediaStore.Video.Media.DATA, videoPath); // 路径
		videoValues.put(MediaStore.Video.Media.MIME_TYPE, "video/3gp");

		return cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoValues);
	}
}
