/*
 * Lets the user draw a signature, saves it as a JPEG snapshot plus a JSON stroke file, queues both
 * files for upload and then returns to the task entry screen. onCreate restores userInfo and
 * taskInfo from the arguments or from saved state, derives groupDir and builds one upload callback
 * from the login access token. onViewCreated wires the buttons and adds a HandWriteView to the
 * drawing container. On submit, onClick builds both file paths from one base name. saveWritingData
 * then writes the files, uploadJpg and uploadHnd queue them, and entryTask starts
 * TaskEntryActivity and finishes this activity.
 */
package com.calvavik.client.business.task.template.handwriting;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.account.login.LoginResult;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.business.task.TaskDataUploadingCallback;
import com.calvavik.client.business.task.TaskEntryActivity;
import com.calvavik.client.business.task.TaskFormPostData;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.framework.ui.UIUtil;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.upload.UploadData;
import com.calvavik.client.framework.upload.UploadManager;
import com.calvavik.client.framework.util.BitmapUtil;
import com.calvavik.client.framework.util.IOUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignatureHandWriteFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = SignatureHandWriteFragment.class.getSimpleName();
    private TextView mInfoText;
    private ImageView mImageView;
    private Bitmap mBitmap;

    private UserInfo userInfo;
    private TaskInfo taskInfo;
    private File groupDir;
    private Button mUndoBtn, mClearBtn;
    private LinearLayout mLinearLayout;
    private HandWriteView mHandPaintView;
    private TextView mCanvasNumberText;
    private TextView mWordNumberText;
    private TaskDataUploadingCallback taskDataUploadingCallback;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // groupDir is saved here as well, but onCreate never reads it back; it recomputes it from
        // userInfo and taskInfo.
        outState.putSerializable("userInfo", userInfo);
        outState.putSerializable("taskInfo", taskInfo);
        outState.putSerializable("groupDir", groupDir);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // Without arguments the fields come from savedInstanceState, so this branch depends on
        // savedInstanceState being non-null.
        if (bundle == null) {
            userInfo = (UserInfo) savedInstanceState.getSerializable("userInfo");
            taskInfo = (TaskInfo) savedInstanceState.getSerializable("taskInfo");
        } else {
            userInfo = (UserInfo) bundle.getSerializable("userInfo");
            taskInfo = (TaskInfo) bundle.getSerializable("taskInfo");
        }

        // This must come after userInfo and taskInfo are set, because the directory is derived
        // from both, and every file written by a submit is placed in it.
        groupDir = new File(TaskManagerToZkt.getTaskDir2(userInfo, taskInfo));

        // The access token becomes an authorization value once, and the resulting callback is
        // shared by both upload jobs of a submit.
        LoginResult loginResult = UserManager.getInstance().getLogin().getLoginResult();
        String authorization = UrlConfig.getAuthorization(loginResult.getAccessToken());
        taskDataUploadingCallback = new TaskDataUploadingCallback(taskInfo, authorization);

    }

    @Override
    public RelativeLayout onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        RelativeLayout rootView = super.onCreateView(
                inflater,
                container,
                savedInstanceState);

        // The signature layout goes into the base fragment's content area, while the root built by
        // the base class is what gets returned.
        addContentView(inflater.inflate(R.layout.signature_port, container, false));

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitleText(R.string.signature_name);

        mUndoBtn = (Button) findViewById(R.id.undo_btn);
        mUndoBtn.setOnClickListener(this);

        Button mSignatureSubmit = (Button) findViewById(R.id.signature_submit);
        mSignatureSubmit.setOnClickListener(this);
        mClearBtn = (Button) findViewById(R.id.clear_btn);
        mClearBtn.setOnClickListener(this);

        mInfoText = (TextView) findViewById(R.id.info);
        mInfoText.setText("");

        mImageView = (ImageView) findViewById(R.id.info_image);

        Context context = getActivity();

        // The counter labels are white text on the title bar; only mCanvasNumberText is placed in
        // the vertical layout that is pinned right and vertically centered there.
        mCanvasNumberText = new TextView(context);
        mCanvasNumberText.setTextSize(14);
        mCanvasNumberText.setTextColor(Color.WHITE);
        mWordNumberText = new TextView(context);
        mWordNumberText.setTextSize(12);
        mWordNumberText.setTextColor(Color.WHITE);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        linearLayout.addView(mCanvasNumberText);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        // setMargins takes pixels, so this is a 10 px top offset regardless of screen density.
        params.setMargins(0, 10, 0, 0);

        addViewInTitleBar(linearLayout, params);

        // mImageView is rebound here to R.id.imageView, and this is the view the clear branch
        // checks for visibility.
        mImageView = (ImageView) findViewById(R.id.imageView);
        mLinearLayout = (LinearLayout) findViewById(R.id.hand_paint_layout);

        // The drawing view is created in code inside mLinearLayout, so a snapshot of mLinearLayout
        // captures the drawn strokes.
        mHandPaintView = new HandWriteView(getActivity());
        mLinearLayout.addView(mHandPaintView);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onClickBackButton(View v) {
        getActivity().finish();
    }

    @Override
    public void onClick(View v) {

        DebugLog.d(TAG, "onClick()");

        // Undo and clear stay disabled while a click is handled and are re-enabled at the end or
        // before the early return.
        enabledAllButton(false);

        switch (v.getId()) {

            case R.id.undo_btn:
                mHandPaintView.undo();
                break;

            case R.id.clear_btn:

                // When the image view is showing, clearing swaps back to the drawing view before
                // its strokes are erased.
                if (mImageView.isShown()) {
                    mImageView.setVisibility(View.GONE);
                    mHandPaintView.setVisibility(View.VISIBLE);
                }
                mHandPaintView.clear();
                break;

            case R.id.signature_submit:
                ArrayList<ArrayList<Point>> points = mHandPaintView.getAllPathPointList();

                // An empty stroke list blocks submission only while the drawing view is visible;
                // the early return skips the final re-enable, so it is done here.
                if (mHandPaintView.isShown() && (points == null || points.isEmpty())) {
                    showToast(R.string.signature_submit_check);
                    enabledAllButton(true);

                    return;
                }

                HandWrite handWrite = new HandWrite();
                // Both files share one base name built from the series number, for example
                // groupDir/<base>.jpg and groupDir/<base>.hnd.enc, and differ only in extension.
                String baseName = TaskManagerToZkt.getInstance().getFileName(userInfo, taskInfo,
                        taskInfo.getSeriesNumber() + "");
                String picFile = groupDir + "/"  + baseName + ".jpg";
                String hndEncFile = groupDir+ "/" + baseName +  ".hnd.enc";
                handWrite.setPicFile(new File(picFile));
                handWrite.setEncodedHndFile(new File(hndEncFile));
                saveWritingData(handWrite);

                break;

            default:
                break;
        }

        enabledAllButton(true);
    }

    /**
     * Both files are written before uploadJpg and uploadHnd queue them, and entryTask runs last
     * because it finishes the activity.
     */
    private void saveWritingData(HandWrite handWrite) {

        enabledAllButton(false);

        // The snapshot is taken of the container rather than the drawing view, so the image covers
        // the whole container area.
        Bitmap bitmap = UIUtil.snapshot(mLinearLayout);

        BitmapUtil.saveBitmapToFile(bitmap, handWrite.getPicFile().getAbsolutePath(),
                Bitmap.CompressFormat.JPEG);

        // Errors inside saveHandWriteToFile are logged and swallowed, so the uploads and the
        // navigation still go ahead.
        saveHandWriteToFile(handWrite);

        enabledAllButton(true);

        uploadJpg(handWrite);
        uploadHnd(handWrite);
        entryTask();
    }

    /**
     * The container name is the task ID as text and the queue name comes from the task template.
     * The blob name is the task's unique prefix plus the file name, such as
     * <unique>/<base>.hnd.enc.
     */
    void uploadHnd(HandWrite handWrite) {
        UploadData upload = new UploadData();
        upload.setContainerName(""+taskInfo.getTaskId());
        upload.setQueueName(TaskManagerToZkt.getTemplate(taskInfo.getTemplate()));
        upload.setMetadata(TaskFormPostData.defultMatadate());
        File hndFile = handWrite.getEncodedHndFile();
        upload.setFile(hndFile);
        String uniqueStr = TaskManagerToZkt.getUnique(taskInfo) + "/" + hndFile.getName();
        upload.setBlobName(uniqueStr);
        UploadManager.getInstance().addData(upload, taskInfo, taskDataUploadingCallback);
    }

    /**
     * Queues the file from getPicFile, using the same container and blob naming as uploadHnd.
     */
    void uploadJpg(HandWrite handWrite) {
        UploadData upload = new UploadData();
        upload.setContainerName(""+taskInfo.getTaskId());
        upload.setQueueName(TaskManagerToZkt.getTemplate(taskInfo.getTemplate()));
        upload.setMetadata(TaskFormPostData.defultMatadate());
        File jpgFile = handWrite.getPicFile();
        upload.setFile(jpgFile);
        // With the same prefix, the .jpg extension alone keeps this blob name apart from the
        // .hnd.enc blob of the same submit.
        String uniqueStr = TaskManagerToZkt.getUnique(taskInfo) + "/" + jpgFile.getName();
        upload.setBlobName(uniqueStr);
        UploadManager.getInstance().addData(upload, taskInfo, taskDataUploadingCallback);
    }

    /**
     * Each stroke becomes one JSON object whose "path" holds the getPathPointStr output of all its
     * points joined together. Two strokes therefore give a two-element array, which is set as the
     * points of handWrite before handWrite.toJson() is written to the encoded hnd file.
     */
    private void saveHandWriteToFile(HandWrite handWrite) {

        ArrayList<ArrayList<Point>> pathPoints = mHandPaintView.getAllPathPointList();

        try {

            JSONArray pathArray = new JSONArray();

            // A null stroke list throws here, and the catch below logs it, so no hnd file is
            // written.
            for (int i = 0; i < pathPoints.size(); i++) {
                JSONObject obj = new JSONObject();
                String p = "";
                for (int j = 0; j < pathPoints.get(i).size(); j++) {
                    p += pathPoints.get(i).get(j).getPathPointStr();
                }
                obj.put("path", p);

                pathArray.put(obj);
            }

            String points = pathArray.toString();
            DebugLog.d(TAG, "points = " + points);

            handWrite.setPoints(points);

            String json = handWrite.toJson().toString();
            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            byte[] hndEncBytes = json.getBytes();

            IOUtil.writeFile(handWrite.getEncodedHndFile(), hndEncBytes, false);
        } catch (Exception e) {
            DebugLog.e(TAG, "", e);
        }

    }

    /**
     * Only undo and clear are toggled; the submit button stays enabled throughout.
     */
    private void enabledAllButton(boolean enabled) {
        mUndoBtn.setEnabled(enabled);
        mClearBtn.setEnabled(enabled);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The bitmap is recycled only if it was set and is not already recycled.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
    }

    /***
     * 返回到任务入口界面
     */
    public void entryTask() {
        // userInfo and taskInfo travel in a nested Bundle under the "params" extra, and finishing
        // this activity takes the signature screen off the back stack.
        Bundle params = new Bundle();
        params.putSerializable("userInfo", userInfo);
        params.putSerializable("taskInfo", taskInfo);

        Intent intent = new Intent(getActivity(),
                TaskEntryActivity.class);
        intent.putExtra("params", params);
        getActivity().startActivity(intent);
        getActivity().finish();
    }
}
