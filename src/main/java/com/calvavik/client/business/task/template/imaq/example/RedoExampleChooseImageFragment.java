/*
 * Drives a redo screen for re-collecting images on a task. On creation it parses the task's config
 * into list. It then asks the server which files already exist and which were judged unqualified,
 * and copies the matching config items into newList, the rows the screen shows and uploads.
 * Tapping a row opens a camera or gallery dialog; the result is written to a group/index ".off"
 * path on a worker thread, and handleMessage then marks the row. Network callbacks and worker
 * threads hand UI work to handleMessage through message codes 1 to 4, and the submit button
 * uploads every row once all of them have a path.
 */
package com.calvavik.client.business.task.template.imaq.example;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.base.Environments;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.business.task.template.imaq.ImaqTaskManager;
import com.calvavik.client.framework.net.RequestFinishCallback;
import com.calvavik.client.framework.net.RequestServerManager;
import com.calvavik.client.framework.ui.StateView;
import com.calvavik.client.framework.ui.dialog.ImageChooseDialog;
import com.calvavik.client.framework.ui.dialog.ProgressDialog;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.ui.toast.CustomToast;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 补采
 */
public class RedoExampleChooseImageFragment extends BaseFragment implements UpdateCallback, View.OnClickListener {
    private TaskInfo taskInfo;
    private ListView chooseListView;
    private JSONArray configArray;
    /**
     * Every item parsed from the task's config, in config order; both server callbacks scan it to
     * fill newList.
     */
    private List<ExampleChooseImageInfo> list = new ArrayList<ExampleChooseImageInfo>();
    /**
     * Rows shown by the adapter and uploaded on submit; both server callbacks append to it, so it
     * can hold the same item more than once.
     */
    private List<ExampleChooseImageInfo> newList = new ArrayList<ExampleChooseImageInfo>();
    /**
     * Files the server already holds for this task; when this list is empty, showState reports
     * that there is nothing to record.
     */
    private List<ExampleChooseImageInfo> existList = new ArrayList<ExampleChooseImageInfo>();
    private ExampleChooseImageAdapter adapter;
    private Button submitBtn;
    private UserInfo userInfo;
    private ProgressDialog progressDialog;
    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery pick.
     */
    private static final int REQUESTCODE_CAMERA = 900;
    private static final int REQUESTCODE_PICK_PIC = 901;
    ImageChooseDialog popup;
    /**
     * Index and group of the row the user last tapped, set in updataImage; they decide the target
     * file path when the captured or picked image comes back.
     */
    private int currentIndex;
    private int currentGroup;
    /**
     * Temporary camera output under external storage; onActivityResult renames it to the row's
     * ".off" path.
     */
    private File file;
    private String imageFilePath;
    ExampleChooseImageUpload imageUpload;
    private ExampleChooseImageInfo currentInfo;
    private StateView stateView;
    private List<ExampleChooseImageInfo> unqualifiedList = new ArrayList<ExampleChooseImageInfo>();
    /**
     * Shared iterator reused by both server callbacks; each callback resets it from list before
     * walking.
     */
    Iterator<ExampleChooseImageInfo> iterator;
    JSONArray unqualifiedArray = new JSONArray();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves both objects so onCreate can restore them when the fragment is recreated without
        // arguments.
        super.onSaveInstanceState(outState);
        outState.putSerializable("userInfo", userInfo);
        outState.putSerializable("taskInfo", taskInfo);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments take priority and saved state is read only when there are none, so one of the
        // two must be non-null or this throws.
        Bundle bundle = getArguments();
        if (bundle == null) {
            userInfo = (UserInfo) savedInstanceState.getSerializable("userInfo");
            taskInfo = (TaskInfo) savedInstanceState.getSerializable("taskInfo");
        } else {
            userInfo = (UserInfo) bundle.getSerializable("userInfo");
            taskInfo = (TaskInfo) bundle.getSerializable("taskInfo");
        }

        // Writes the task info to a ".taskInfo" file in each of the two task directories before
        // any loading starts.
        if (taskInfo != null && userInfo != null) {
            String fileName = TaskManagerToZkt.getTaskDir(userInfo, taskInfo) + "/.taskInfo";
            String fileName2 = TaskManagerToZkt.getTaskDir2(userInfo, taskInfo) + "/.taskInfo";
            MyApp.getApp().getSetting().saveObject(fileName, taskInfo);
            MyApp.getApp().getSetting().saveObject(fileName2, taskInfo);
        }
        imageUpload = new ExampleChooseImageUpload(MyApp.getApp(), taskInfo, userInfo);
        // Config must be parsed before the server requests, because their callbacks match server
        // titles against list.
        analysisConfig();
        requestTaskUnqualified();
    }

    @Override
    public RelativeLayout onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout rootView = super.onCreateView(inflater, container, savedInstanceState);
        addContentView(inflater.inflate(R.layout.example_choose_image, container, false));
        // Created once per view; the upload and image-processing threads show it, and
        // handleMessage dismisses it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        progressDialog.setMessage(getResources().getString(R.string.taskInfoFragment_request_data));
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        setTitleText("补采");
    }

    /**
     * 解析config
     */
    public void analysisConfig() {
        // Reads the "config" array of the task's record configuration and maps each element to an
        // ExampleChooseImageInfo with Gson. A JSONException stops the loop but keeps the items
        // already added, so a bad fourth element leaves three items in list.
        if (taskInfo != null) {
            String taskConfig = taskInfo.getRecordConfigure();
            try {
                JSONObject configObject = new JSONObject(taskConfig);
                configArray = configObject.getJSONArray("config");
                for (int i = 0; i < configArray.length(); i++) {
                    JSONObject jsonOb = configArray.getJSONObject(i);
                    Gson gson = new Gson();
                    ExampleChooseImageInfo info = gson.fromJson(jsonOb.toString(), ExampleChooseImageInfo.class);
                    list.add(info);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void requestTaskUnqualified() {
        // Starts the request chain only when both task and user are known; in this file the
        // unqualified request is issued only from the existing-files callback.
        if (taskInfo != null && userInfo != null) {
            requestNoExistFile();
        }

    }
    public void requestUnqualified() {
        // Fetches the unqualified entries for this task and user. On success, each config item is
        // compared by title with each entry and every match is appended to newList. When the entry
        // has a check result, tag1 becomes the title and tag2 the result text. Code 2 then builds
        // the list, and any failure posts code 4.
        RequestServerManager.asyncRequest(0, new RequestTaskResult( ""+taskInfo.getTaskId(),userInfo.getUserId()), new RequestFinishCallback<UnqualifiedTaskResult>() {
            @Override
            public void onFinish(UnqualifiedTaskResult result) {
                if (result.isSuccessful() && userInfo != null) {
                    unqualifiedList = result.getFileList();
                    DebugLog.e("-------------ssss","-------------ssss"+String.valueOf(unqualifiedList));

                    iterator = list.iterator();
                    DebugLog.e("-------------ssss","-------------ssss1");

                    while (iterator.hasNext())
                    {

                        // The try covers a single item, so a null config title throws here, is
                        // logged, and the loop moves on to the next item.
                        try {
                            ExampleChooseImageInfo info = iterator.next();
                            String alltitle = info.getTitle();
                            DebugLog.e("-------------ssss","-------------ssss2"+alltitle);
                            for (int j = 0;j<unqualifiedList.size();j++) {
                                ExampleChooseImageInfo info1 = unqualifiedList.get(j);
                                String title = info1.getTitle();
                                DebugLog.e("-------------ssss","-------------ssss3"+title+"---"+alltitle);
                                if (title != null && alltitle.equals(title)) {
                                    if (info1.getUnqualifiedContent() != null) {
                                        info.setTag1(title);
                                        info.setTag2("" + info1.getUnqualifiedContent());
                                    }
                                    newList.add(info);
                                }

                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    postMessage(2, 0);

                } else {
                    postMessage(4, 0);
                }
            }
        });
    }

    public void requestNoExistFile() {
        // First request of the chain: fetches the files the server already has. A config item
        // whose title matches no existing title is appended to newList, with tag1 set to its title
        // and tag2 marking it as not uploaded to the server. The chain then continues with
        // requestUnqualified; a failure posts code 4 and stops the chain.
        RequestServerManager.asyncRequest(0, new RequestTaskExistFileList("" + taskInfo.getTaskId(),userInfo.getUserId()), new RequestFinishCallback<ExistFileTaskResult>() {
            @Override
            public void onFinish(ExistFileTaskResult result) {
                if (result.isSuccessful() && userInfo != null) {
                    existList = result.getFileList();
                    DebugLog.e("-------------ssss","-------------sss--s"+String.valueOf(existList));

                    iterator = list.iterator();
                    while (iterator.hasNext())
                    {
                        try {
                            ExampleChooseImageInfo info = iterator.next();
                            String alltitle = info.getTitle();
                            boolean flag = false;
                            // flag turns true on any title match; for example, config titles A and
                            // B checked against existing [A] leave only B to be added.
                            for (int j = 0;j<existList.size();j++) {
                                ExampleChooseImageInfo info1 = existList.get(j);
                                String exisitTitle = info1.getTitle();
                                if (alltitle.equals(exisitTitle)) {
                                    flag = true;
                                }
                            }
                            if (flag == false) {
                                String title = info.getTitle();
                                if(title != null) {
                                    info.setTag1(title);
                                    info.setTag2("未上传至服务器");
                                }
                                newList.add(info);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    requestUnqualified();
                } else {
                    postMessage(4, 0);
                }
            }
        });
    }
    public void initView(View view) {
        stateView = (StateView) view.findViewById(R.id.task_detail_state_view);
        stateView.setVisibility(View.VISIBLE);
        String message = getResources().getString(R.string.taskInfoFragment_request_data);
        stateView.showProgress(message);
        stateView.goneStateView();
        submitBtn = (Button) view.findViewById(R.id.example_choose_image_button);
        submitBtn.setOnClickListener(this);
        chooseListView = (ListView) view.findViewById(R.id.example_choose_image_listview);
    }

    public void showState() {
        // Shows the no-image error when there are no rows or when the server listed no existing
        // files, even if newList has rows.
        if (newList.size() <= 0 || existList.size() == 0 ) {
            stateView.setVisibility(View.VISIBLE);
            stateView.showError(getResources().getString(R.string.not_record_image));
            stateView.setButtonVisibility(false);
        } else {
            stateView.setVisibility(View.GONE);
        }
    }

    public void setAdapter() {
        stateView.setVisibility(View.GONE);
        // Same test as showState, so this branch always ends in the error view; otherwise the
        // adapter gets newList and this fragment as its UpdateCallback for row taps.
        if (newList.size() <= 0 || existList.size() == 0 ) {

            showState();
        } else {
            adapter = new ExampleChooseImageAdapter(newList, taskInfo, MyApp.getApp(), this);
            chooseListView.setAdapter(adapter);
        }
    }

    private void updateView(ExampleChooseImageInfo info) {
        //get the list position of the item
        int position = info.getListPosition();
        //get its first visible list position.
        int visiblePosition = chooseListView.getFirstVisiblePosition();
        //check whether it's in the visible area of list. If update it
        if ((position - visiblePosition) >= 0) {
            // Redraws just the visible child for this row. For example, row 7 with first visible
            // row 5 maps to child 2; rows above the visible area are skipped.
            View view = chooseListView.getChildAt(position - visiblePosition);
            adapter.setData(newList);
            adapter.updateView(view, info);
        }
    }

    @Override
    public void updataImage(ExampleChooseImageInfo info) {
        // Remembers which row is waiting for an image before the dialog opens; onActivityResult
        // and message 3 rely on these values.
        currentGroup = info.getGroup();
        currentIndex = info.getIndex();
        currentInfo = info;
        showPop();
    }

    private void showPop() {
        // The dialog and its two listeners are built once and reused; each listener dismisses it
        // after starting its activity.
        if (popup == null) {
            popup = new ImageChooseDialog(getActivity());
            popup.setOnOpenCameraClick(new ImageChooseDialog.OnOpenCameraClick() {
                @Override
                public void onClick() {
                    cameraFile();
                    popup.dismiss();
                }
            });
            popup.setOnPickImageClick(new ImageChooseDialog.OnPickImageClick() {
                @Override
                public void onClick() {
                    Intent intent = new Intent("android.intent.action.GET_CONTENT");
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            "image/*");
                    startActivityForResult(intent, REQUESTCODE_PICK_PIC);// 取相册
                    popup.dismiss();
                }
            });
        }
        popup.show(Gravity.CENTER, 0, 0, 0L);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // The target path is computed from the remembered row for both request codes; results
            // other than RESULT_OK are ignored.
            imageFilePath = getOffImageFilePath(currentIndex, currentGroup);
            File tagetFile = new File(imageFilePath);
            switch (requestCode) {
                case REQUESTCODE_CAMERA:
                    // Camera output lands in the temporary file, which is moved to the target, and
                    // rotation handling then runs on the target path even if the rename did not
                    // happen.
                    if (file != null && file.exists()) {
                        file.renameTo(tagetFile);
                    }
                    cameraFile(imageFilePath);
                    break;
                case REQUESTCODE_PICK_PIC:
                    // A gallery pick with no data posts nothing, so the row stays unchanged.
                    if (data != null) {
                        Uri imageUri = data.getData();
                        chooseImageFile(imageUri, imageFilePath);
                    }
                    break;
            }
        }
    }

    public void cameraFile() {
        // Names the temporary capture file after the current time in milliseconds, giving a path
        // like <storage>/<millis>.jpg, and keeps it in the field for onActivityResult.
        String fileName = Environments.getInstance().getExternalStorageDirectory() + "/" + new Date().getTime();
        file = new File(fileName + ".jpg");
        try {
            Uri uri = Uri.fromFile(file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (uri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            }
            // Any Exception or Error here stops the camera from starting, and the user is shown a
            // message.
            startActivityForResult(intent, REQUESTCODE_CAMERA);
        } catch (Exception e) {
            showToast("无法打开相机");
        } catch (Error e1) {
            showToast("无法打开相机");
        }
    }

    /**
     * get offical imageFile
     *
     * @return path of the ".off" image file for the given group and index
     */
    public synchronized String getOffImageFilePath(int index, int group) {
        // Builds <group dir>/<item name>.off from the group directory and the item name
        // TaskManagerToZkt returns for this group and index; the method is synchronized on the
        // fragment.
        String groupDir = ImaqTaskManager.getGroupDir(userInfo, taskInfo, group);
        String name = TaskManagerToZkt.getInstance().getTaskItemNameAddTime(userInfo, taskInfo, group + "", index + "");
        return groupDir + "/" + name + ".off";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.example_choose_image_button:
                // Upload starts only when every row has a non-empty chosen path; the first empty
                // path shows a toast and stops the click.
                for (ExampleChooseImageInfo info : newList) {
                    if (info.getChooseFilePath() == null || "".equals(info.getChooseFilePath())) {
                        CustomToast.makeText(MyApp.getApp(), "请完成所有图片采集后才上传", 1L).show();
                        return;
                    }
                }
                uploadFile();
                break;
        }
    }

    public void uploadFile() {
        if (progressDialog != null) {
            progressDialog.show();
        }
        // Uploads the rows one after another on a single worker thread, then posts code 1, which
        // dismisses the dialog and finishes the fragment.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (final ExampleChooseImageInfo info : newList) {
                    imageUpload.loadFileMessage(info, info.getChooseFilePath());
                }
                postMessage(1, 0);
            }
        }).start();
    }

    @Override
    public boolean handleMessage(Message message) {
        // Messages arriving after the fragment has finished are consumed without touching any
        // views.
        if (isFinished()) {
            return true;
        }
        switch (message.what) {
            case 1:
                progressDialog.dismiss();
                finish();
                break;
            case 2:
                setAdapter();
                break;
            case 4:
                stateView.setVisibility(View.VISIBLE);
                stateView.showError("请求数据失败");
                stateView.setButtonVisibility(false);
                break;
            // Message 3 means an image was written. Rows are matched by group and index, and each
            // match gets the new path and a redraw.
            case 3:
                // The path is recomputed from the remembered row, and rows are given it only if
                // that file exists. The dialog is dismissed either way, so a failed write leaves
                // the rows unchanged.
                imageFilePath = getOffImageFilePath(currentIndex, currentGroup);
                File file = new File(imageFilePath);
                if (file != null && file.exists()) {
                    for (int i = 0; i < newList.size(); i++) {
                        ExampleChooseImageInfo info = newList.get(i);
                        if (currentIndex == info.getIndex() && currentGroup == info.getGroup()) {
                            info.setChooseFilePath(imageFilePath);
                            newList.set(i, info);
                            updateView(info);
                        }
                    }
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                break;
        }
        return super.handleMessage(message);
    }

    ImageUtils imageUtils = new ImageUtils();

    /*
     * 处理拍照的照片
     */
    public void setCameraImage(String imagePath) {
        // Decodes the saved photo and reads its rotation through ImageUtils. Only a nonzero angle
        // leads to rotating the bitmap and writing it back to the same path, with 97 passed to
        // saveImage; otherwise the file is left as it is.
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        int Degree = imageUtils.readPictureDegree(imagePath);
        if (Degree != 0) {
            bitmap = imageUtils.rotaingImageView(Degree, bitmap);
            imageUtils.saveImage(bitmap, imagePath, 97);
        }

    }

    public void cameraFile(final String imageFilePath) {
        // Runs the rotation step on a worker thread, then posts code 3 so the row picks up the
        // file.
        if (progressDialog != null) {
            progressDialog.show();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                setCameraImage(imageFilePath);
                postMessage(3, 0);
            }
        }).start();
    }

    /*
    * 处理选择图片的照片
    */
    public void chooseImageFile(final Uri mImageCaptureUri, final String imagePath) {
        // Hands the picked Uri and target path to ImageUtils on a worker thread, then posts code
        // 3; the row changes only if the target file then exists.
        if (progressDialog != null) {
            progressDialog.show();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                imageUtils.setChooseImage(mImageCaptureUri, imagePath);
                postMessage(3, 0);
            }
        }).start();
    }

}
