/*
 * Lets the user fill each image slot defined in the task's record configuration, by camera or
 * gallery, and then queues every filled slot for upload. onCreate restores the user and task and
 * parses the configuration into the row list that the adapter shows. When a row asks for an image,
 * updataImage records currentGroup and currentIndex and opens a chooser dialog. The activity
 * result is written to that slot's ".off" path on a worker thread, and message 3 then sets the
 * path on the matching row. Submit checks that every row has a path, then hands each row to
 * ExampleChooseImageUpload on a worker thread, and message 1 closes the screen.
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
import com.calvavik.client.base.Environments;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.business.task.template.imaq.ImaqTaskManager;
import com.calvavik.client.framework.ui.dialog.ImageChooseDialog;
import com.calvavik.client.framework.ui.dialog.ProgressDialog;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.ui.toast.CustomToast;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExampleChooseImageFragment extends BaseFragment implements UpdateCallback, View.OnClickListener {

    /**
     * Rows parsed from the configuration in analysisConfig, each later given a chooseFilePath. The
     * adapter and the submit check read the same list.
     */
    private List<ExampleChooseImageInfo> list = new ArrayList<ExampleChooseImageInfo>();
    private UserInfo userInfo;
    private TaskInfo taskInfo;
    private ListView chooseListView;
    private Button submitBtn;
    private ExampleChooseImageAdapter adapter;
    ImageChooseDialog popup;
    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery result.
     */
    private static final int REQUESTCODE_CAMERA = 900;
    private static final int REQUESTCODE_PICK_PIC = 901;
    /**
     * Output file handed to the camera app. It is kept in saved state because the fragment can be
     * recreated while the camera is open, and onActivityResult needs it afterwards.
     */
    private File file;
    private String imageFilePath;
    /**
     * Slot being filled. It is set in updataImage and read when the result arrives and again when
     * message 3 is handled, so it must survive recreation.
     */
    private int currentGroup, currentIndex;
    ExampleChooseImageUpload imageUpload;
    private ProgressDialog progressDialog;
    ImageUtils imageUtils = new ImageUtils();
    JSONArray array;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("userInfo", userInfo);
        outState.putSerializable("taskInfo", taskInfo);
        // The camera path is only saved once cameraFile() has run, so restore treats a missing key
        // as no pending capture.
        if (file != null) {
            outState.putString("cameraFile", file.getAbsolutePath());
        }
        outState.putInt("currentGroup", currentGroup);
        outState.putInt("currentIndex", currentIndex);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle bundle = getArguments();
        // Arguments take precedence, and saved state supplies the user and task only when no
        // arguments are present.
        if (bundle == null) {
            userInfo = (UserInfo) savedInstanceState.getSerializable("userInfo");
            taskInfo = (TaskInfo) savedInstanceState.getSerializable("taskInfo");
        } else {
            userInfo = (UserInfo) bundle.getSerializable("userInfo");
            taskInfo = (TaskInfo) bundle.getSerializable("taskInfo");
        }
        // The slot and camera file are restored from saved state even when arguments exist,
        // because they change after creation.
        if (savedInstanceState != null) {
            currentGroup = savedInstanceState.getInt("currentGroup");
            currentIndex = savedInstanceState.getInt("currentIndex");
            String cameraPath = savedInstanceState.getString("cameraFile");
            if (cameraPath != null) {
                file = new File(cameraPath);
            }
        }
        // 将TaskInfo对象序列化到本地
        if (taskInfo != null && userInfo != null) {
            // The task is written to both task directories under the same hidden ".taskInfo" name.
            String fileName = TaskManagerToZkt.getTaskDir(userInfo, taskInfo) + "/" + ".taskInfo";
            String fileName2 = TaskManagerToZkt.getTaskDir2(userInfo, taskInfo) + "/" + ".taskInfo";
            MyApp.getApp().getSetting().saveObject(fileName, taskInfo);
            MyApp.getApp().getSetting().saveObject(fileName2, taskInfo);
        }
        // Built only after userInfo and taskInfo are set, because the uploader keeps the
        // references it is given.
        imageUpload = new ExampleChooseImageUpload(MyApp.getApp(), taskInfo, userInfo);
        // Must run here, before onViewCreated, because setAdapter hands the already filled list to
        // the adapter.
        analysisConfig();
    }

    @Override
    public RelativeLayout onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base layout is inflated first, and this screen's layout is added into it as content.
        RelativeLayout rootView = super.onCreateView(inflater, container, savedInstanceState);
        addContentView(inflater.inflate(R.layout.example_choose_image, container, false));
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        progressDialog.setMessage(getResources().getString(R.string.taskInfoFragment_request_data));
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        setTitleText("图片采集");
    }

    /**
     * 解析配置文件
     */
    public void analysisConfig() {
        // The configuration is expected as {"config":[{...},{...}]}, and each element becomes one
        // row through Gson. The list is appended to and never cleared. A JSON error stops the loop
        // and keeps the rows parsed so far.
        if (taskInfo != null) {
            String taskConfig = taskInfo.getRecordConfigure();
            try {
                JSONObject object = new JSONObject(taskConfig);
                array = object.getJSONArray("config");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonOb = array.getJSONObject(i);
                    Gson gson = new Gson();
                    ExampleChooseImageInfo info = gson.fromJson(jsonOb.toString(),
                            ExampleChooseImageInfo.class);
                    list.add(info);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void initView(View view) {
        submitBtn = (Button) view.findViewById(R.id.example_choose_image_button);
        submitBtn.setOnClickListener(this);
        chooseListView = (ListView) view.findViewById(R.id.example_choose_image_listview);
        setAdapter();
    }

    /**
     * Builds a new adapter over the current list. It is also reached through message 2.
     */
    public void setAdapter() {
        adapter = new ExampleChooseImageAdapter(list, taskInfo, MyApp.getApp(), this);
        chooseListView.setAdapter(adapter);
    }

    /**
     * Called back by the adapter when a row wants an image. The slot is stored before the dialog
     * opens, so the later result can find its target.
     */
    @Override
    public void updataImage(ExampleChooseImageInfo info) {
        currentGroup = info.getGroup();
        currentIndex = info.getIndex();
        showPop(info.getIndex());
    }

    private void updateView(ExampleChooseImageInfo info) {
        int itemIndex = info.getListPosition();
        // Child views exist only for visible rows, so the child index is the list position minus
        // the first visible position. For example, position 7 with first visible 5 gives child 2.
        int visiblePosition = chooseListView.getFirstVisiblePosition();// 第一个可见项索引
        // 只有当要更新的view在可见区域的时候才更新，不可见时跳过不更新
        if (itemIndex - visiblePosition >= 0) {
            View view = chooseListView.getChildAt(itemIndex - visiblePosition);
            adapter.setData(list);
            adapter.updateView(view, info);
        }
    }

    private void showPop(final int index) {
        // The dialog and its listeners are built on the first call only and are reused afterwards.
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
                    // The picked image comes back as a content Uri in data.getData(), handled
                    // under REQUESTCODE_PICK_PIC.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    intent.putExtra("index", index);
                    startActivityForResult(intent, REQUESTCODE_PICK_PIC);
                    popup.dismiss();
                }
            });
        }
        popup.show(Gravity.CENTER, 0, 0, 0L);
    }

    /**
     * 调用系统相机
     */
    public void cameraFile() {
        // The file is named after the current time in milliseconds, as "<external
        // dir>/<millis>.jpg", so each capture gets a new name.
        String photName = Environments.getInstance().getExternalStorageDirectory() + "/"
                + new Date().getTime();
        file = new File(photName + ".jpg");
        // Any Exception or Error here stops the camera from starting, and the user is shown a
        // message.
        try {
            Uri extraOutput = Uri.fromFile(file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (extraOutput != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, extraOutput);
            }
            startActivityForResult(intent, REQUESTCODE_CAMERA);
        } catch (Exception e) {
            showToast("无法打开相机");
        } catch (Error e) {
            showToast("无法打开相机");
        }
    }

    /**
     * 获取以.off为格式的图片路径
     * 
     * @param index
     * @param group
     * @return
     */
    public synchronized String getOffImageFilePath(int index, int group) {
        String pathStr = ImaqTaskManager.getGroupDir(userInfo, taskInfo, group);
        String name = TaskManagerToZkt.getInstance().getTaskItemNameAddTime(userInfo, taskInfo,
                "" + group, "" + index);
        pathStr += "/" + name + ".off";
        return pathStr;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.example_choose_image_button:// 提交
                // Any row with a null or empty path shows a toast and aborts the whole submit, so
                // nothing is uploaded until every row is filled.
                for (ExampleChooseImageInfo info : list) {
                    if (info.getChooseFilePath() == null || "".equals(info.getChooseFilePath())) {
                        CustomToast.makeText(MyApp.getApp(), "请完成所有图片采集后才上传", 1L)
                                .show();
                        return;
                    }
                }
                uploadFile();
                break;
            default:
                break;
        }
    }

    /**
     * 上传文件
     */
    public void uploadFile() {
        if (progressDialog != null) {
            progressDialog.show();
        }
        // Uploading runs off the UI thread. Message 1 is posted only after loadFileMessage has
        // returned for every row.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (ExampleChooseImageInfo info : list) {
                    imageUpload.loadFileMessage(info, info.getChooseFilePath());
                }
                postMessage(1, 0);
            }
        });
        thread.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, and the slot keeps its previous image.
        if (resultCode == Activity.RESULT_OK) {
            // The target path depends on currentIndex and currentGroup, which is why both are
            // saved and restored.
            imageFilePath = getOffImageFilePath(currentIndex, currentGroup);
            File afterFile = new File(imageFilePath);
            if (requestCode == REQUESTCODE_CAMERA) {
                if (file != null && file.exists()) {
                    // The camera output is moved to the ".off" path first, so the rotation step
                    // works on the slot's file.
                    file.renameTo(afterFile);
                }
                // This calls the String overload, which fixes rotation, not the no-argument method
                // that starts the camera.
                cameraFile(imageFilePath);
            } else if (requestCode == REQUESTCODE_PICK_PIC && data != null) {
                chooseImageFile(data.getData(), imageFilePath);
            }
        }
    }

    /**
     * 处理器处理信息
     * 
     * @param message
     * @return
     */
    @Override
    public boolean handleMessage(Message message) {
        // Messages that arrive after the fragment has finished are consumed without touching
        // views.
        if (isFinished()) {
            return true;
        }
        switch (message.what) {
            // Message codes are 1 for upload finished, 2 for rebuilding the adapter, and 3 for an
            // image written to the slot path.
            case 1:
                progressDialog.dismiss();
                finish();
                break;
            case 2:
                setAdapter();
                break;
            case 3:
                imageFilePath = getOffImageFilePath(currentIndex, currentGroup);
                File afterFile = new File(imageFilePath);
                // The row is updated only if the worker actually produced the file. Otherwise only
                // the progress dialog is closed.
                if (afterFile != null && afterFile.exists()) {
                    for (int i = 0; i < list.size(); i++) {
                        ExampleChooseImageInfo info = list.get(i);

                        // Rows are matched by index and group. Only the row whose index and
                        // group equal currentIndex and currentGroup gets the path.
                        if (currentIndex == info.getIndex() && currentGroup == info.getGroup()) {
                            info.setChooseFilePath(imageFilePath);
                            list.set(i, info);
                            updateView(info);
                        }

                    }
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                break;
            default:
                break;
        }
        // Every handled message still passes to the base handler.
        return super.handleMessage(message);
    }

    /**
     * 根据路径，将图片存进off文件中
     * 
     * @param imageFilePath
     */
    public void setCameraImage(String imageFilePath) {
        // 图片有旋转角度时，旋转后覆盖保存到原路径
        Bitmap bitmap = BitmapFactory.decodeFile(imageFilePath);
        // If the image has a rotation, it is rotated and written back over the same path at
        // quality 97. With no rotation the file is left untouched.
        int Degree = imageUtils.readPictureDegree(imageFilePath);
        if (Degree != 0) {
            bitmap = imageUtils.rotaingImageView(Degree, bitmap);
            if (bitmap != null) {
                imageUtils.saveImage(bitmap, imageFilePath, 97);
            }
        }
    }

    /**
     * 相机调用时获取到的图片路径
     * 
     * @param imageFilePath
     */
    public void cameraFile(final String imageFilePath) {
        if (progressDialog != null) {
            progressDialog.show();
        }
        // Decoding and rotating the bitmap can be slow, so it runs on a worker thread, and message
        // 3 then hands the result to the UI thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                setCameraImage(imageFilePath);
                postMessage(3, 0);
            }
        });
        thread.start();
    }

    /**
     * 相册调用时获取到的图片路径
     * 
     * @param mImageCaptureUri
     * @param path
     */
    public void chooseImageFile(final Uri mImageCaptureUri, final String path) {
        if (progressDialog != null) {
            progressDialog.show();
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The picked image is written to the slot's ".off" path. Message 3 is posted
                // afterwards, whether or not a file was produced.
                imageUtils.setChooseImage(mImageCaptureUri, path);
                postMessage(3, 0);
            }
        });
        thread.start();
    }

}
