/*
 * Lets the user collect pictures for one group of an image-collection task and then upload every
 * collected group. Image lists live in the ImaqTaskManager singleton. getImages copies the current
 * group's list on a shared background executor and passes the copy through mHandler to rebuild the
 * grid's ImageAdapter, while handleResult sizes the grid and switches the upload controls after
 * each change. Tapping the last cell opens the camera/album chooser, other cells open the preview,
 * and onActivityResult stores a captured or picked picture as a temp file paired with its final
 * path in the group directory. Upload moves pending temp files into place, queues them with
 * UploadManager and closes the activity once the progress dialog is dismissed; finish and
 * onDestroy remove unkept groups and temp files.
 */
package com.calvavik.client.business.task.template.imaq;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.base.Environments;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.account.login.LoginResult;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.business.task.RequestFinishTask;
import com.calvavik.client.business.task.TaskDataUploadingCallback;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.framework.net.RequestServerManager;
import com.calvavik.client.framework.ui.UIUtil;
import com.calvavik.client.framework.ui.adapter.ItemAdapter;
import com.calvavik.client.framework.ui.dialog.ImageChooseDialog;
import com.calvavik.client.framework.ui.dialog.ProgressDialog;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.upload.UploadData;
import com.calvavik.client.framework.upload.UploadManager;
import com.calvavik.client.framework.util.FileUtils;
import com.calvavik.client.framework.util.IOUtil;
import com.calvavik.client.framework.util.MD5Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageShowFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Static, so every instance of this fragment shares one worker thread, and getImages tasks run
     * one at a time in the order they were submitted.
     */
    private static final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Request code passed to startActivityForResult by click_File and matched in onActivityResult
     * to rename the captured file into the temp location.
     */
    private static final int REQUESTCODE_CAMERA = 200;

    /**
     * Request code matched in onActivityResult for a picture chosen through a content URI, which
     * is copied into the temp file.
     */
    private static final int REQUESTCODE_PICK_PIC = 201;

    private Group group;

    private UserInfo userInfo;

    private TaskInfo taskInfo;

    private ImageChooseDialog popup;

    /**
     * Camera output target set by click_File and renamed in onActivityResult, so it must still
     * hold the same path when the camera result arrives.
     */
    private File file;

    private GridView gridView;

    private Button addGroupBtn;

    private Button uploadBtn;

    private TextView textViewTip;

    private TextView textViewTip2;

    private TextView textViewGroup;

    private TextView textViewPicture;

    /**
     * Grid gap in pixels, set in onCreateView and also used by ImageAdapter to shrink each square
     * cell.
     */
    private int spacing;

    /**
     * Temp location of the most recent picture; onDestroy reuses this field for the whole temp
     * directory it deletes.
     */
    private File tempFile;

    /**
     * Set by either button so that finish keeps the group in the manager instead of deleting it.
     */
    private boolean isValideGroup;

    /**
     * Set only by the upload button; it stops finish from asking whether to discard the group's
     * pictures.
     */
    private boolean isUploaded;

    /**
     * Copies delivered by the latest getImages run; onItemClick reads its size and hands it to
     * Bimp.current, and the adapter looks up temp files here first.
     */
    List<Image> imagesNew = new ArrayList<Image>();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These three values let onCreate restore the screen when it is recreated without an
        // arguments bundle.
        super.onSaveInstanceState(outState);
        outState.putSerializable("userInfo", userInfo);
        outState.putSerializable("taskInfo", taskInfo);
        outState.putParcelable("group", group);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments take priority; saved state is read only when the fragment has no arguments
        // bundle.
        Bundle bundle = getArguments();
        if (bundle == null) {
            userInfo = (UserInfo) savedInstanceState.getSerializable("userInfo");
            taskInfo = (TaskInfo) savedInstanceState.getSerializable("taskInfo");
            group = savedInstanceState.getParcelable("group");
        } else {
            userInfo = (UserInfo) bundle.getSerializable("userInfo");
            taskInfo = (TaskInfo) bundle.getSerializable("taskInfo");
            group = bundle.getParcelable("group");
        }
        // Any select.txt left in the task directory is removed on every creation, and any
        // exception on the way, including one from resolving the directory, is swallowed.
        try {
            String logPath = TaskManagerToZkt.getTaskDir(userInfo, taskInfo);
            String md5FileStr = logPath + "/select.txt";
            File file = new File(md5FileStr);
            if(file.exists()) file.delete();
        } catch (Exception e) {
        }
    }

    @Override
    public RelativeLayout onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        RelativeLayout rootView = super.onCreateView(inflater, container, savedInstanceState);

        Context context = getActivity();
        addContentView(inflater.inflate(R.layout.image_show, container, false));

        // The text views are looked up before showCount is called, because showCount writes to two
        // of them.
        textViewTip = (TextView) findViewById(R.id.image_upload_tip);
        textViewTip2 = (TextView) findViewById(R.id.image_upload_imagemessage);
        textViewGroup = (TextView) findViewById(R.id.image_upload_imagedata);
        textViewPicture = (TextView) findViewById(R.id.image_upload_picture);

        showCount();
        initGridView();

        // Columns stretch to fill the row, while each cell keeps the square size that ImageAdapter
        // sets.
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setGravity(Gravity.CENTER);
        spacing = UIUtil.dip2px(context, 7);
        gridView.setHorizontalSpacing(spacing);
        gridView.setVerticalSpacing(spacing);

        gridView.setOnItemClickListener(this);

        // The format receives min, max and an empty third argument; a non-blank remark is added
        // after a newline. For example, min 1, max 9 and remark "Door" give the formatted line,
        // then Door on the next line.
        String remark = group.getRemarkText();
        String groupInfo = getResources().getString(R.string.image_str_add_group_info);
        if (remark == null || "".equals(remark)) {
            textViewTip2.setText(MessageFormat.format(groupInfo, group.getMinPicNum(),
                    group.getMaxPicNum(), ""));
        } else {
            textViewTip2.setText(MessageFormat.format(groupInfo, group.getMinPicNum(),
                    group.getMaxPicNum(), "") + "\n" + remark);
        }

        new View(context).setBackgroundColor(Color.GRAY);
        new View(context).setBackgroundColor(Color.GRAY);

        setTitleText(R.string.image_collection_title);
        return rootView;
    }

    void initGridView() {
        gridView = (GridView) findViewById(R.id.image_upload_gridView);
    }

    /**
     * Becomes false when handleResult hides the trailing cell because the group reached its
     * maximum; the layout listener then leaves the last cell alone.
     */
    private boolean canAddMore = true;

    /**
     * After each layout pass, while adding is allowed, the last visible child is forced to show
     * the add icon. With no children getChildAt(-1) returns null, and the resulting exception is
     * swallowed, as is a failed cast.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener addIconListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (canAddMore && gridView != null) {
                        try {
                            ((ImageView) gridView.getChildAt(gridView.getChildCount() - 1))
                                    .setImageResource(R.drawable.addimge_add);
                        } catch (Exception e) {
                        }
                    }
                }
            };

    @Override
    public void onResume() {
        super.onResume();
        // The grid is rebuilt from the manager every time the screen becomes visible, which picks
        // up changes made by other screens.
        getImages();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Size comes from the manager, so the last cell sits at size - 1. With max 3 and size 2, a
        // tap at 1 opens the chooser and a tap at 0 opens the preview with initIndex 1. Once
        // imagesNew holds 4 entries, the last cell only shows the limit toast.
        if (group == null)
            return;
        int max = group.getMaxPicNum();
        int size = ImaqTaskManager.getInstance().getImageCount(group);
        // Bimp.current is pointed at this list before any screen is opened from here.
        Bimp.current = imagesNew;
        if (position == size - 1
                && imagesNew.size() >= max + 1) {
            showToast(R.string.image_photos_limit);
        } else if (position == size - 1 && size != max + 1) {
            showPop(getActivity());
        } else if (position < size - 1) {
            PreviewImageFragment fragment = new PreviewImageFragment();
            Bundle args = new Bundle();
            args.putSerializable("userInfo", userInfo);
            args.putSerializable("taskInfo", taskInfo);
            args.putParcelable("group", group);
            args.putInt("initIndex", position + 1);
            fragment.setArguments(args);
            addFragment(fragment);
        }

    }

    public void getImages() {// 耗时操作
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // A group the manager has no list for is first registered with a single empty
                // Image, which the adapter draws as the add cell.
                ImaqTaskManager groupManager = ImaqTaskManager.getInstance();
                List<Image> images = groupManager.getImages(group);
                if (images == null) {
                    images = new ArrayList<Image>();
                    images.add(new Image());
                    ImaqTaskManager.getInstance().put(group, images);
                }
                // A fresh list is built on the executor thread and handed to the main thread
                // through mHandler, which replaces imagesNew there.
                final List<Image> list = new ArrayList<Image>();
                for (Image image : images) {
                    Image imageNew = new Image();
                    // Only existing files whose path ends in mp4 get a bitmap from
                    // FileUtils.getVidioBitmap; other entries keep a null image and are drawn from
                    // their temp file.
                    if(image!=null && image.getPicFile() != null && image.getPicFile().exists() && image.getPicFile().getAbsolutePath().endsWith("mp4"))
                        imageNew.setImage(FileUtils.getVidioBitmap(image.getPicFile().getAbsolutePath()));
                    imageNew.setImgId(image.getImgId());
                    imageNew.setPicFile(image.getPicFile());
                    imageNew.setTempFile(image.getTempFile());
                    list.add(imageNew);
                }
                mHandler.obtainMessage(0, list).sendToTarget();
            }
        });
    }
    
    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the fragment. Message 0 swaps in the new copies and a fresh adapter whose count is the full
     * list size, so every entry is shown.
     */
    private Handler mHandler = new Handler() {    
        public void handleMessage(Message msg) {  
            switch (msg.what) {
                case 0:
                    imagesNew = (List<Image>) msg.obj;
                    ImageAdapter imageAdapter;
                    imageAdapter = new ImageAdapter(imagesNew);
                    imageAdapter.setItemCount(imagesNew.size());
                    gridView.setAdapter(imageAdapter);
                    break;
            }
        }    
    };
     
    @Override
    public void onClick(View v) {
        // Either button marks the group as kept so that finish does not delete it.
        if (v == addGroupBtn) {
            isValideGroup = true;
            finish();
        } else if (v == uploadBtn) {
            isValideGroup = true;
            isUploaded = true;

            ImaqTaskManager imaqTaskManager = ImaqTaskManager.getInstance();

            // The group map is taken before clean() is called, and the loop below works only from
            // this reference.
            Map<Group, List<Image>> toUploadImages = imaqTaskManager.getGroups();

            imaqTaskManager.clean();

            // When group.isOnce() is true, an asynchronous finish-task request for this task id is
            // sent first, separately from the file uploads.
            if (group.isOnce()) {
                LoginResult loginResult = UserManager.getInstance().getLogin().getLoginResult();
                String authorization = UrlConfig.getAuthorization(loginResult.getAccessToken());
                RequestServerManager.asyncRequest(0, new RequestFinishTask(taskInfo.getTaskId()+"", authorization), null);
            }
            
            LoginResult loginResult = UserManager.getInstance().getLogin().getLoginResult();
            String authorization = UrlConfig.getAuthorization(loginResult.getAccessToken());
            TaskDataUploadingCallback callback = new TaskDataUploadingCallback(taskInfo, authorization);
            String taskPathTotal = TaskManagerToZkt.getTaskDir(userInfo, taskInfo);
            // The MD5 of each queued file is appended, comma-separated, to select_uploaded.txt in
            // the task directory.
            String md5FileStrTotal = taskPathTotal + "/select_uploaded.txt";

            for (Group itemGroup : toUploadImages.keySet()) {
                List<Image> groupImages = toUploadImages.get(itemGroup);

                for (Image image : groupImages) {
                    File file = image.getPicFile();
                    File tempfile = image.getTempFile();

                    // Entries missing either path, such as the empty Image added by getImages, are
                    // skipped.
                    if (file == null || tempfile == null) {
                        continue;
                    }

                    // A picture that exists only in temp is moved to its group path; if the rename
                    // fails, the existence check below skips it.
                    if (tempfile.exists() && !file.exists()) {
                        tempfile.renameTo(file);
                    }

                    if (file.exists()) {
                        // The container is the task id, the queue comes from the task template,
                        // the blob name is the task's unique key plus the file name, and the
                        // metadata is the group's key-value pairs.
                        UploadData uploadData = new UploadData();
                        uploadData.setContainerName(taskInfo.getTaskId()+"");
                        uploadData.setQueueName(TaskManagerToZkt.getTemplate(taskInfo.getTemplate()));
                        uploadData.setFile(file);
                        String md5 = MD5Util.getMd5ByFile(file);
                        // Write failures, Errors included, are swallowed so that the file is still
                        // queued.
                        try {
                            FileUtils.writeLogFileSdcard(md5FileStrTotal, md5 + ",");
                        } catch (Exception e) {
                        } catch (Error e) {
                        }
                        uploadData.setBlobName(TaskManagerToZkt.getUnique(taskInfo) + "/" + file.getName());
                        uploadData.setMetadata(itemGroup.getKVs());
                        UploadManager.getInstance().addData(uploadData, taskInfo, callback);
                    }
                }
            }

            // The screen closes only when the non-cancelable progress dialog is dismissed; if the
            // fragment is already detached, no dialog appears and nothing is closed here.
            if (getActivity() != null) {
                ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(MyApp.getApp().getResources().getString(R.string.uploading));
                progressDialog.setCancelable(false);
                progressDialog.show(Gravity.CENTER, 0, 0, 3000);

                progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                });
            }

        }

    }

    /**
     * The dialog and its two handlers are built once and reused, so later calls only show it
     * again. The camera choice goes through click_File, the album choice opens AlbumPicFragment
     * with the same user, task and group, and both choices dismiss the dialog.
     */
    private final void showPop(Activity activity) {// 选择popupWindow，+号添加照片
        if (popup == null) {
            popup = new ImageChooseDialog(activity);
            popup.setOnOpenCameraClick(new ImageChooseDialog.OnOpenCameraClick() {

                @Override
                public void onClick() {
                    click_File();
                    popup.dismiss();
                }
            });
            popup.setOnPickImageClick(new ImageChooseDialog.OnPickImageClick() {

                @Override
                public void onClick() {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("userInfo", userInfo);
                    bundle.putSerializable("taskInfo", taskInfo);
                    bundle.putParcelable("group", group);

                    AlbumPicFragment ImageGrid = new AlbumPicFragment();
                    ImageGrid.setArguments(bundle);
                    addFragment(ImageGrid);
                    popup.dismiss();
                }
            });
        }
        popup.show(Gravity.CENTER, 0, 0, 0);
    }

    public void click_File() {// 拍照获取
        // The path is the external storage root, a slash and the current time in milliseconds.
        // Only task type 1 opens the camera, with that path plus .jpg as EXTRA_OUTPUT; any other
        // type only shows a toast.
        String name = Environments.getInstance().getExternalStorageDirectory() + "/" + new Date().getTime();
        if(group.getTaskType() == 1){
	        file = new File(name + ".jpg");
	        try{
	            Uri uri = Uri.fromFile(file);
	            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	            if (uri != null) {
	                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
	            }
	            startActivityForResult(intent, REQUESTCODE_CAMERA);
	        }catch(Exception e){
	            DebugLog.e("----startCamera()", "----" + e);
	        }catch(Error e){
	            DebugLog.e("----startCamera()", "----" + e);
	        }
	        
        }else{
            // TODO 视频采集相关，暂时不提供视频采集功能
            showToast("暂时不提供摄像的功能");
    	    
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results change nothing, and nothing is stored unless both userInfo and
        // taskInfo are present.
        if (resultCode == Activity.RESULT_OK) {
            Image image = new Image();
            if (userInfo != null && taskInfo != null) {
                // The id uses the group's current count as its index. The same id.jpg name is
                // given to the temp file in the task temp directory and to the final file in the
                // group directory, into which the upload later renames it.
                String id = ImaqTaskManager.makeImageId(userInfo, taskInfo, group.getGroupId(),
                        ImaqTaskManager.getInstance().getImageCount(group));
                image.setImgId(id);
                String fileName = "/" + id + ".jpg";

                tempFile = new File(TaskManagerToZkt.getTaskImageTempDir(userInfo, taskInfo)
                        + fileName);
                File newFile = new File(ImaqTaskManager.getGroupDir(userInfo, taskInfo, group)
                        + fileName);

                image.setTempFile(tempFile);
                image.setPicFile(newFile);
                boolean isSuccess = false;
                // Camera: the captured file is moved into temp and its path is recorded in
                // Bimp.drr; a failed rename shows a toast and stores nothing.
                if (requestCode == REQUESTCODE_CAMERA && tempFile != null && file != null) {
                    if (file.renameTo(tempFile)) {
                        isSuccess = true;
                        Bimp.drr.add(tempFile.getAbsolutePath());
                    }
                    else {
                        showToast(R.string.image_pictures_failed);
                    }
                } else if (requestCode == REQUESTCODE_PICK_PIC) {// 相册
                    // Album: the chosen content is copied into the temp file; a missing source
                    // shows a toast, and other IO errors are only logged.
                    try {
                        InputStream is = MyApp.getApp().getContentResolver()
                                .openInputStream(data.getData());
                        IOUtil.writeFile(is, tempFile);
                        isSuccess = true;
                        is.close();
                    } catch (FileNotFoundException e) {
                        DebugLog.e(getTag(), "", e);
                        showToast(R.string.image_select_images_not_exist);
                    } catch (IOException e) {
                        DebugLog.e(getTag(), "", e);
                    }
                }

                // Only a stored picture is added to the group, after which the grid and the
                // controls are recomputed.
                if (isSuccess) {
                    ImaqTaskManager.getInstance().addImage(group, image);
                    handleResult(group);
                }

            }
        }
    }

    @Override
    protected void onFragmentResult(Bundle bundle) {
        // Returning from the album or the preview refreshes the grid from the manager; the cells'
        // copies are read again too, as the preview may have dropped pictures.
        super.onFragmentResult(bundle);
        handleResult(group);
        getImages();
    }

    /**
     * Recomputes the visible cell count and the upload controls from the manager's count for the
     * group. With min 2 and max 4, a count of 2 keeps upload hidden with 2 cells, 3 or 4 shows
     * upload with that many cells, and 5 shows 4 cells and turns off the add icon.
     */
    private void handleResult(Group group) {
        canAddMore = true;
        ImageAdapter imageAdapter = (ImageAdapter) gridView.getAdapter();
        int min = group.getMinPicNum();
        ImaqTaskManager groupManager = ImaqTaskManager.getInstance();
        int size = groupManager.getImageCount(group);
        if (size > min) {
            int max = group.getMaxPicNum();
            if (size >= max + 1) {
                imageAdapter.setItemCount(size - 1);
                canAddMore = false;
            } else {
                imageAdapter.setItemCount(size);
            }
            // The first time the count passes the minimum, only addUploadBtn runs. Later passes
            // toggle the existing views and disable the add-group button once the manager holds
            // maxGroupNum groups.
            if (uploadBtn == null) {
                addUploadBtn();
            } else {
                if (addGroupBtn != null) {
                    addGroupBtn.setVisibility(View.GONE);
                }

                if (uploadBtn != null) {
                    uploadBtn.setVisibility(View.VISIBLE);
                }

                if (textViewTip != null) {
                    textViewTip.setVisibility(View.GONE);
                }

                int current = ImaqTaskManager.getInstance().getGroups().size();
                int maxGroupMun = group.getMaxGroupNum();
                if (current >= maxGroupMun && addGroupBtn != null) {
                    addGroupBtn.setEnabled(false);
                }
            }

        } else {
            // At or below the minimum, the controls are hidden only when both buttons exist; the
            // cell count follows the manager count either way.
            if (addGroupBtn != null && uploadBtn != null) {
                textViewTip2.setVisibility(View.VISIBLE);
                addGroupBtn.setVisibility(View.GONE);
                uploadBtn.setVisibility(View.GONE);
                textViewTip.setVisibility(View.VISIBLE);
            }
            imageAdapter.setItemCount(size);
        }

        // Items come straight from the manager, while getView still looks up temp files in
        // imagesNew first.
        imageAdapter.setItems(groupManager.getImages(group));

        if (canAddMore) {
            if (gridView == null) {
                initGridView();
            }
            if (gridView != null) {
                // Removing the listener before adding it keeps it registered only once, however
                // often this runs.
                gridView.getViewTreeObserver().removeGlobalOnLayoutListener(addIconListener);
                gridView.getViewTreeObserver().addOnGlobalLayoutListener(addIconListener);
            }
        }

        // The totals are refreshed last so they reflect the picture just added or removed.
        showCount();
    }

    @Override
    public void finish() {

        // For cycle type 0, the group is dropped unless a button marked it as kept. For other
        // types, a count above 1 without an upload asks first and returns without closing. Yes
        // deletes the files directly in the group directory, then the directory, drops an unkept
        // group and closes. No leaves the screen open. A count of 1 or less closes at once.
        if (this.taskInfo.getCycleType() == 0) {
            if (!isValideGroup) {
                ImaqTaskManager.getInstance().deleteGroup(group);
            }
        } else {
            boolean needDeleteMore = false;
            ImaqTaskManager groupManager = ImaqTaskManager.getInstance();
            int size = groupManager.getImageCount(group);
            if (size > 1) {
                needDeleteMore = true;
            }

            if (needDeleteMore && !isUploaded) {
                new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_title)
                        .setMessage(R.string.image_select_images_not_upload)
                        .setPositiveButton(R.string.image_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String groupDirStr = ImaqTaskManager.getGroupDir(userInfo, taskInfo, group);
                                File groupDir = new File(groupDirStr);
                                File[] files = groupDir.listFiles();
                                if (files != null) {
                                    for (File file : files) {
                                        file.delete();
                                    }
                                }
                                groupDir.delete();
                                if (!isValideGroup) {
                                    ImaqTaskManager.getInstance().deleteGroup(group);
                                }

                                ImageShowFragment.super.finish();
                            }
                        }).setNegativeButton(R.string.image_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
                return;
            } else {
                if (!isValideGroup) {
                    ImaqTaskManager.getInstance().deleteGroup(group);
                }

            }
        }
        super.finish();
    }

    /**
     * Counts are passed as strings so MessageFormat inserts them unchanged; a number argument such
     * as 1200 would otherwise be written with the locale's grouping, for example 1,200.
     */
    private void showCount() {

        int totleGroup = ImaqTaskManager.getInstance().totleGroup();
        int totleImage = ImaqTaskManager.getInstance().getTotleImageCount();

        String statistics = MyApp.getApp().getResources().getString(R.string.image_group_statistics);
        String statistics2 = MessageFormat.format(statistics, group.getGroupId());
        String statisticsPicture = MyApp.getApp().getResources()
                .getString(R.string.image_group_statistics_picture);
        String statisticsPicture2 = MessageFormat.format(statisticsPicture, totleGroup + "",
                totleImage + "");
        textViewGroup.setText(statistics2);
        textViewPicture.setText(statisticsPicture2);

    }

    /**
     * Finds the upload button, shows it, hides the tip and sends its clicks to onClick. The label
     * reads upload-current-group when the manager has exactly one group and upload-all otherwise.
     */
    private void addUploadBtn() {

        uploadBtn = (Button) findViewById(R.id.image_upload_btn);
        uploadBtn.setVisibility(View.VISIBLE);

        textViewTip.setVisibility(View.GONE);
        uploadBtn.setOnClickListener(this);
        if (ImaqTaskManager.getInstance().totleGroup() == 1) {
            uploadBtn.setText(ConstFactory.STR_UPLOAD_CURRENT_GROUP);
        } else {
            uploadBtn.setText(ConstFactory.STR_UPLOAD_ALL);
        }
    }

    /**
     * Grid adapter whose visible count comes from setItemCount rather than from the list, which
     * lets handleResult hide the trailing cell.
     */
    private class ImageAdapter extends ItemAdapter<Image> {
        private AbsListView.LayoutParams lp;

        private int itemCount;

        private DisplayImageOptions options;

        public ImageAdapter(List<Image> images) {
            super(images);

            int screentWidth = Environments.getInstance().getScreenWidth();
            // Each cell is a square whose side is a quarter of the screen width minus two
            // spacings; for example, width 1080 px and spacing 21 px give 270 - 42 = 228 px.
            int width = screentWidth / 4 - spacing * 2;
            lp = new AbsListView.LayoutParams(width, width);
            // The logo stands in for an empty or failed URI, loaded bitmaps are cached in memory,
            // and EXIF orientation is applied.
            options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_logo)
                    .showImageOnFail(R.drawable.ic_logo).cacheInMemory(true)
                    .considerExifParams(true).build();
        }

        @Override
        public int getCount() {
            return itemCount;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Context context = getActivity();
            ImageView imageView;
            if (convertView == null) {
            	imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setLayoutParams(lp);
            } else {
            	imageView = (ImageView) convertView;
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setLayoutParams(lp);
                // Recycled views are cleared so that a previous picture is not shown while the new
                // one loads.
                imageView.setImageDrawable(null);
            }
            try {
                Uri uri = null;
                Bitmap bitmap = null;
                try{
                	// The temp file is taken from imagesNew first and from the adapter's own item
                	// only when that is null; the bitmap always comes from the adapter item.
                	File file = imagesNew.get(position).getTempFile();
                	bitmap = get(position).getImage();
                	if(file!=null){
                		uri = Uri.fromFile(file);					
                	} else {
                		file = getItem(position).getTempFile();
                		if (file != null) {
                			uri = Uri.fromFile(file);								
                		}
                	}
                }catch(Exception e){
                    // A lookup failure is logged and leaves uri null, so the cell falls back to
                    // the add icon.
                    DebugLog.e("", "getView()", e);
                }
            	// Task type 1 loads the temp file by URI through ImageLoader, while other types
            	// need both a URI and a ready bitmap. Entries without these, such as the empty
            	// Image, get the add icon.
            	if(group.getTaskType() == 1){
                	if (uri != null) {
                		ImageLoader.getInstance().displayImage(uri.toString(), imageView, options);            	
                	} else {
                		imageView.setImageResource(R.drawable.addimge_add);
                	}
            	} else {
                	if (uri != null && bitmap != null) {        		
                		imageView.setImageBitmap(bitmap);            	
                	} else {
                		imageView.setImageResource(R.drawable.addimge_add);
                	}
                }
            	
            } catch (Exception e) {
                DebugLog.e("ImageAdapter", "getView()", e); //$NON-NLS-1$
            }

            return imageView;
        }

        public void setItemCount(int itemCount) {
            this.itemCount = itemCount;
        }
    }

    @Override
    public void onDestroy() {
        // Clears Bimp.drr and the manager's state, then deletes the task's image temp directory,
        // so temp pictures that no upload moved to a group path are removed with it.
        super.onDestroy();
        Bimp.drr.clear();
        ImaqTaskManager.getInstance().clean();

        tempFile = new File(TaskManagerToZkt.getTaskImageTempDir(userInfo, taskInfo));
        if (tempFile != null) {
            FileUtils.deleteDir(tempFile);
        }
    }

}
