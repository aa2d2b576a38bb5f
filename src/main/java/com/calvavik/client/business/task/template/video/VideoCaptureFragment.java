/*
 * Lets the user record a video with the camera app and then shows the clip in an inline player,
 * with a thumbnail and a metadata summary. onClick picks a new timestamped .3gp file under
 * external storage and launches the camera with that file as the target. When the result comes
 * back, onActivityResult points the VideoView at the file and registers it in the MediaStore
 * through videoProvider; getVideoDetails reads that row back into a Video, and updateUI shows it.
 * The button's label doubles as the fragment's state, and onPause and onResume carry the playback
 * position across a pause through mCurrentPlayPosition.
 */
package com.calvavik.client.business.task.template.video;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.base.Environments;
import com.calvavik.client.framework.ui.UIUtil;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.util.FileUtils;
import com.calvavik.client.framework.util.LauncherManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;

/**
 * 视频采集组件
 */
public class VideoCaptureFragment extends BaseFragment implements View.OnClickListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener {

    private String TAG = VideoCaptureFragment.class.getSimpleName();

    private VideoView videoplayer = null;
    private MediaController mediacontroller = null;
    private ContentResolver cr = null;
    /**
     * Target file chosen in onClick and read in onActivityResult, so a recording must have been
     * started from this fragment instance before a result arrives.
     */
    private File videoFile = null;

    /**
     * Playback position in milliseconds saved by onPause, or -1 when nothing is saved; onResume
     * acts only on values of 0 or more and resets the field to -1.
     */
    private int mCurrentPlayPosition = -1;

    private Button startVideoCapture;

    /**
     * Passed to the camera launcher and matched in onActivityResult to recognise the recording
     * result.
     */
    private static final int REQUEST_CODE_VIDEO = 1;

    private ImageView videoSummaryImg;
    private TextView videoInfo;

    /**
     * Metadata of the last registered clip; it is cleared when a new recording starts and rebuilt
     * by getVideoDetails.
     */
    private Video video = null;

    /**
     * IDs are assigned to the views built in onCreateView, so that RelativeLayout BELOW and
     * RIGHT_OF rules can refer to sibling views.
     */
    private static final int ID_START_VIDEO = 1594560916;
    private static final int ID_VIDEO_VIEW = 1594560917;
    private static final int ID_VIDEO_SUMMARY_IMAGE = 1594560918;
    private static final int ID_RELATIVE_SUMMARY = 1594560919;
    
    /**
     * Label for the open-camera state; onClick compares it with the button text to choose an
     * action.
     */
    private String openCamera = "";

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The player and controller are built here, before any view exists, so the same instances
        // are placed in the layout and used by onPause, onResume and onActivityResult.
        videoplayer = new VideoView(getActivity());
        mediacontroller = new MediaController(getActivity());
        cr = getActivity().getContentResolver();
        
        openCamera = MyApp.getApp().getResources()
                .getString(R.string.customVideoCaptureFragment_open_carmera);

    }

    @Override
    public RelativeLayout onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The base class builds the root view, and this fragment's layout is attached to it
        // through addContentView.
        RelativeLayout rootView = super.onCreateView(inflater, container, savedInstanceState);

        final Context context = getActivity();

        RelativeLayout relative = new RelativeLayout(context);
        // Horizontal margin is 20dp and vertical margin is 30dp, both converted to pixels for the
        // current screen density.
        int marginLeft = UIUtil.dip2px(context, 20);
        int marginTop = UIUtil.dip2px(context, 30);

        addContentView(relative);

        // Summary row 100dp tall: a 100x100dp thumbnail on the left, with the info text to its
        // right.
        RelativeLayout innerRelative = new RelativeLayout(context);
        innerRelative.setId(ID_RELATIVE_SUMMARY);

        // Render video summary
        videoSummaryImg = new ImageView(context);
        videoSummaryImg.setId(ID_VIDEO_SUMMARY_IMAGE);
        videoSummaryImg.setImageResource(R.drawable.ic_logo);

        RelativeLayout.LayoutParams videoSumImg = new RelativeLayout.LayoutParams(
                UIUtil.dip2px(context, 100), UIUtil.dip2px(context, 100));
        innerRelative.addView(videoSummaryImg, videoSumImg);

        videoInfo = new TextView(context);
        videoInfo.setText(R.string.customVideoCaptureFragment_name_duration);
        videoInfo.setTextColor(Color.BLACK);
        RelativeLayout.LayoutParams videoInfoParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, UIUtil.dip2px(context, 100));
        videoInfoParams.addRule(RelativeLayout.RIGHT_OF, videoSummaryImg.getId());
        videoInfoParams.leftMargin = marginLeft;
        innerRelative.addView(videoInfo, videoInfoParams);

        RelativeLayout.LayoutParams innerReParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, UIUtil.dip2px(context, 100));

        relative.addView(innerRelative, innerReParams);

        // The player stays hidden until a recording comes back, then sits below the summary row at
        // a height of 200dp.
        videoplayer.setId(ID_VIDEO_VIEW);
        videoplayer.setVisibility(View.GONE);
        RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, UIUtil.dip2px(context, 200));
        videoParams.addRule(RelativeLayout.BELOW, ID_RELATIVE_SUMMARY);
        videoParams.leftMargin = marginLeft;
        videoParams.rightMargin = marginLeft;
        videoParams.topMargin = marginTop;
        videoParams.bottomMargin = marginTop;

        relative.addView(videoplayer, videoParams);

        // The button sits below the player and starts with the open-camera label.
        startVideoCapture = new Button(context);
        startVideoCapture.setId(ID_START_VIDEO);

        startVideoCapture.setText(openCamera);
        startVideoCapture.setOnClickListener(this);
        RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnParams.topMargin = marginTop;
        btnParams.leftMargin = marginLeft;
        btnParams.rightMargin = marginLeft;
        btnParams.addRule(RelativeLayout.BELOW, ID_VIDEO_VIEW);
        relative.addView(startVideoCapture, btnParams);

        return rootView;
    }

    @Override
    public void onResume() {
        // resume() reopens the clip that stopPlayback closed; only then can seekTo restore the
        // saved position before start() plays it again.
        if (mCurrentPlayPosition >= 0) {
            videoplayer.resume();
            videoplayer.seekTo(mCurrentPlayPosition);
            videoplayer.start();
            mCurrentPlayPosition = -1;
        }

        super.onResume();
    }

    @Override
    public void onPause() {

        // Only a playing clip has its position saved and is stopped; a clip that is not playing is
        // left as is and is not restarted on resume.
        if (videoplayer.isPlaying()) {
            mCurrentPlayPosition = videoplayer.getCurrentPosition();
            videoplayer.stopPlayback();
        }

        super.onPause();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        return false;
    }

    @Override
    protected void onFragmentResult(Bundle bundle) {
        super.onFragmentResult(bundle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled capture or any other request code leaves the screen unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_VIDEO) {
            if (videoFile.exists()) {
                videoplayer.setVideoPath(videoFile.getAbsolutePath());
                videoplayer.setMediaController(mediacontroller);
                mediacontroller.setMediaPlayer(videoplayer);
                videoplayer.requestFocus();

                videoplayer.setVisibility(View.VISIBLE);

                // The upload label marks that a clip is loaded; the next click only flips the
                // label back to open-camera.
                startVideoCapture.setText(R.string.customVideoCaptureFragment_upload);
                
                // The file is inserted into the MediaStore so the path query in getVideoDetails
                // can find it; if the insert returns null, the player keeps the clip but the
                // summary is not updated.
                Uri uri = videoProvider(videoFile, cr);

                if (uri != null) {
                    getVideoDetails(cr, videoFile);
                    updateUI();
                }
            }
        }

    }

    @Override
    public void onClick(View v) {

        if (v == startVideoCapture) {
            String upload = MyApp.getApp().getResources()
                    .getString(R.string.customVideoCaptureFragment_upload);
            
            // The open-camera label starts a new recording. The upload label that onActivityResult
            // sets only switches the button back to open-camera.
            if (openCamera
                    .equals(startVideoCapture.getText())) {
                // Drops the previous clip's metadata before a new recording.
                if (video != null) {
                    video = null;
                }
                // The file name is the current time in epoch milliseconds plus .3gp, so each
                // recording gets a new file.
                videoFile = new File(Environments.getInstance().getExternalStorageDirectory(), new Date().getTime()
                        + ".3gp");
                LauncherManager.startCameraForVideo(getActivity(), REQUEST_CODE_VIDEO, Uri.fromFile(videoFile));
            } else if (upload.equals(startVideoCapture
                    .getText())) {
                startVideoCapture
                        .setText(openCamera);
            }
        }
    }

    /**
     * Queries the external video table by file path, copies the first row's columns into a new
     * Video, and then loads the micro thumbnail by row id. The Video is created before the query,
     * so an early return leaves an empty Video for updateUI to show.
     */
    private void getVideoDetails(ContentResolver cr, File videoFile) {
        video = new Video(getActivity());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.Video.Media.DATA + " = ? ",
                new String[] { videoFile.getAbsolutePath() }, null);

        // No matching row means the clip is not indexed; the cursor is closed and the method
        // returns early.
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) {
                cursor.close();
            }
            DebugLog.e(getTag(), "cursor is null\n");
            return;
        }
        cursor.moveToFirst();

        // The id is read as a string first, so a null can stop processing before it is parsed to a
        // long for the thumbnail lookup.
        String videoId = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media._ID));
        if (videoId == null) {
            cursor.close();
            return;
        }

        video.setId(cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID)))
                .setAlbum(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.ALBUM)))
                .setArtist(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.ARTIST)))
                .setDisplayName(
                        cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)))
                .setMimeType(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE)))
                .setTitle(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE)))
                .setPath(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)))
                .setSize(cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.SIZE)))
                .setDuration(cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)));

        cursor.close();

        Bitmap tmpBmp = null;

        long videoIdLong = Long.parseLong(videoId);
        // Micro-sized thumbnail decoded as ARGB_8888 without dithering, as set in the options
        // above.
        tmpBmp = MediaStore.Video.Thumbnails.getThumbnail(cr, videoIdLong, MediaStore.Video.Thumbnails.MICRO_KIND, options);

        video.setThumbnailImg(tmpBmp);

    }

    /**
     * Does nothing when no Video exists; otherwise it shows the thumbnail and a text block with
     * the id, title, path, MIME type and size/duration.
     */
    private void updateUI() {
        if (video != null) {
            videoSummaryImg.setImageBitmap(video.getThumbnailImg());
            String infoTxt = "ID:" + video.getId() + "\nTitle:" + video.getTitle()
                    + "\nPath:" + video.getPath() + "\nMimeType:" + video.getMimeType()
                    + "\nsize/duration:" + video.getSize() + "/" + video.getDuration();
            videoInfo.setText(infoTxt);
        }
    }

    /**
     * Returns the available() count of a freshly opened stream, or 0 when the file does not exist;
     * the stream is closed in every case.
     */
    private long getFileSize(File inputFile) throws IOException {

        long size = 0;

        if (inputFile.exists()) {
            FileInputStream fis = new FileInputStream(inputFile);
            try {
                size = fis.available();
            } finally {
                fis.close();
            }
        }

        return size;
    }

    /**
     * Builds ContentValues for the recorded file and inserts them into the external video table,
     * returning the new row's Uri.
     */
    private Uri videoProvider(File videoFile, ContentResolver cr) {

        ContentValues videoValues = new ContentValues();
        try {
            // VideoView reports -1 while the player is not yet prepared, so the duration is read
            // from the file itself.
            Long duration = FileUtils.getVideoDuration(videoFile.getAbsolutePath());
            if (duration != null) {
                videoValues.put(MediaStore.Video.Media.DURATION, duration);
            }
            videoValues.put(MediaStore.Video.Media.DATA, videoFile.getAbsolutePath());
            videoValues.put(MediaStore.Video.Media.DISPLAY_NAME, videoFile.getName());
            videoValues.put(MediaStore.Video.Media.SIZE, getFileSize(videoFile));
            videoValues.put(MediaStore.Video.Media.MIME_TYPE, "video/3gp");
        } catch (IOException e) {
            DebugLog.e(TAG, "", e);
        }

        return cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoValues);
    }
}
