/*
 * Lets the user collect pictures for one group of an image task, shows them in a grid, and queues
 * the pictures of every recorded group for upload. The user, task and group come from the
 * arguments or from saved state. On each resume the group's images are copied on a background
 * executor and posted through mHandler to the main thread, which installs a fresh adapter. Picked
 * file paths come back in onActivityResult and are registered both with ImaqTaskManager and with
 * the shared static list Bimp.drr. handleResult then resizes the grid and toggles the buttons.
 * finish decides whether the group is kept, and onDestroy clears the shared state and the
 * temporary image folder.
 */
package com.calvavik.client.business.task.template.imaq;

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
import com.calvavik.client.framework.util.MD5Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wq.photo.widget.PickConfig;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The fragment is the click listener for the upload button and the item listener for the grid, so
 * taps on both come back into onClick and onItemClick.
 */
public class ImageShowFragment2 extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final int REQUESTCODE_CAMERA = 200;
    private static final int REQUESTCODE_PICK_PIC = 201;
    /**
     * Holds the last picked file. It is only a scratch reference, and onDestroy reuses it for the
     * temporary image folder.
     */
    private File tempFile;

    private UserInfo userInfo;
    private TaskInfo taskInfo;
    private Group group;

    private GridView gridView;
    private Button addGroupBtn;
    private Button uploadBtn;

    private TextView textViewTip;
    private TextView textViewTip2;
    private TextView textViewGroup;
    private TextView textViewPicture;
    private ImageChooseDialog popup;

    private int spacing;
    /**
     * Set when either button is pressed. finish reads it and keeps the group in ImaqTaskManager
     * only when it is true.
     */
    private boolean isValideGroup;
    /**
     * Set only by the upload button. With cycle types other than 0, finish skips its discard
     * prompt when this is true.
     */
    private boolean isUploaded;
    /**
     * The list currently bound to the grid. Only mHandler replaces it, on the main thread, and
     * onItemClick and the adapter read it there.
     */
    List<Image> imagesNew = new ArrayList<Image>();
    /**
     * Static and single-threaded, so loads from every instance of this fragment run one at a time,
     * in the order they are submitted.
     */
    private static final ExecutorService executorService = Executors
            .newSingleThreadExecutor();
    /**
     * Bound to the main thread's looper because it is created while the fragment is built. This
     * lets the worker in getImages hand over its list safely for UI use.
     */
    private Handler mHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    break;
                case 0:
                    // A new adapter is made each time. Its item count starts at the full list
                    // size, placeholder entry included, until handleResult trims it.
                    imagesNew = (List<Image>) msg.obj;
                    ImageAdapter imageAdapter = new ImageAdapter(imagesNew);
                    imageAdapter.setItemCount(imagesNew.size());
                    gridView.setAdapter(imageAdapter);
                    break;
            }

        }

    };

    /**
     * Saves the same three values that onCreate reads back when the fragment is recreated without
     * arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("userInfo", userInfo);
        outState.putSerializable("taskInfo", taskInfo);
        outState.putParcelable("group", group);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments take priority. Saved state is read only when no argument bundle exists.
        Bundle bundle = getArguments();
        if(bundle == null){
            userInfo = (UserInfo)savedInstanceState.getSerializable("userInfo");
            taskInfo = (TaskInfo)savedInstanceState.getSerializable("taskInfo");
            group =  savedInstanceState.getParcelable("group");
        }else{
            userInfo = (UserInfo)bundle.getSerializable("userInfo");
            taskInfo = (TaskInfo)bundle.getSerializable("taskInfo");
            group =  bundle.getParcelable("group");
        }

        // Removes any select.txt left in the task folder so that each session starts without it.
        // Any failure while resolving or deleting the file is ignored.
        try {
            String logPath = TaskManagerToZkt.getTaskDir(userInfo, taskInfo);
            String md5FileStr = logPath + "/select.txt";
            File file = new File(md5FileStr);
            if (file.exists()){
                file.delete();
            }
        }catch (Exception e){

        }
    }



    @Override
    public RelativeLayout onCreateView(LayoutInflater inflater,
                                       ViewGroup container, Bundle savedInstanceState) {

        RelativeLayout rootView = super.onCreateView(inflater, container,
                savedInstanceState);

        Context context = getActivity();

        addContentView(inflater
                .inflate(R.layout.image_show, container, false));



        textViewTip = (TextView) findViewById(R.id.image_upload_tip);
        textViewTip2 = (TextView) findViewById(R.id.image_upload_imagemessage);
        textViewGroup = (TextView) findViewById(R.id.image_upload_imagedata);
        textViewPicture = (TextView) findViewById(R.id.image_upload_picture);
        // Runs before the grid is set up because it only fills the two statistics text views found
        // just above.
        showCount();
        initGridView();
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setGravity(Gravity.CENTER);
        // The 7 dp gap is stored in a field because ImageAdapter subtracts it twice from each cell
        // width.
        spacing = UIUtil.dip2px(context, 7);
        gridView.setHorizontalSpacing(spacing);
        gridView.setVerticalSpacing(spacing);
        gridView.setOnItemClickListener(this);

        // 设置按钮显示信息
        String remark = group.getRemarkText();
        String groupInfo = getResources().getString(
                R.string.image_str_add_group_info);
        // An empty or null remark leaves only the formatted minimum and maximum. Otherwise the
        // remark is added on its own line.
        if (remark == null || "".equals(remark)) {
            textViewTip2.setText(MessageFormat.format(groupInfo,
                    group.getMinPicNum(), group.getMaxPicNum(), ""));
        }else {
            textViewTip2.setText(MessageFormat.format(groupInfo,
                    group.getMinPicNum(), group.getMaxPicNum(), "") + "\n" + remark);
        }
        new View(context).setBackgroundColor(Color.GRAY);
        new View(context).setBackgroundColor(Color.GRAY);
        setTitleText(R.string.image_collection_title);

        return rootView;
    }

    @SuppressWarnings("ResourceType")
    void initGridView() {
        gridView = (GridView) findViewById(R.id.image_upload_gridView);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so pictures added while the picker was open appear without any
        // other refresh.
        getImages();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The count from the manager includes the extra trailing entry, so position size - 1 is
        // the last cell. With max 9, a tap there while imagesNew holds 10 or more entries shows
        // the limit toast. With 7 entries and 3 paths in Bimp.drr, the picker is opened with a
        // limit of 9 - 3 = 6.
        if (group != null) {
            int max = group.getMaxPicNum();
            int size = ImaqTaskManager.getInstance().getImageCount(group);
            Bimp.current = imagesNew;
            // The first branch tests the displayed list, while the second tests the manager's
            // count against max + 1. A tap on any other cell does nothing.
            if (position == (size - 1) && imagesNew.size()>=max+1) {
                showToast(R.string.image_photos_limit);
            } else if (position == (size - 1) && size != max + 1) {
                taskPicture(group.getMaxPicNum() - Bimp.drr.size());
            }
        }

    }



    /**
     * Each entry is copied field by field into a new Image, so the adapter never holds the
     * manager's own objects.
     */
    public void getImages() {
        executorService.execute(new Runnable() {

            @Override
            public void run() {
                ImaqTaskManager groupManager = ImaqTaskManager.getInstance();
                List<Image> images = groupManager.getImages(group);
                // A group with no list yet is seeded with a single empty Image and stored. From
                // then on the count starts at 1.
                if (images == null) {
                    images = new ArrayList<Image>();
                    images.add(new Image());
                    ImaqTaskManager.getInstance().put(
                            group, images);
                }
                // A fresh list is built on the executor thread and handed to the main thread
                // through mHandler, which replaces imagesNew there.
                final List<Image> list = new ArrayList<Image>();
                for (Image image : images) {
                    Image imageNew = new Image();
                    // Only an existing file whose path ends in mp4 gets a preview bitmap, taken
                    // from FileUtils.getVidioBitmap. Every other entry keeps a null image.
                    if(image!=null&&image.getPicFile()!=null) {
                        if(image.getPicFile().exists()
                                &&image.getPicFile().getAbsolutePath().endsWith("mp4")){
                            imageNew.setImage(FileUtils.getVidioBitmap(image.getPicFile().getAbsolutePath()));
                        }
                    }
                    imageNew.setImgId(image.getImgId());
                    imageNew.setPicFile(image.getPicFile());
                    imageNew.setTempFile(image.getTempFile());
                    list.add(imageNew);
                }
                // Message code 0 is the only case handleMessage acts on. The list travels as the
                // message object.
                mHandler.obtainMessage(0, list).sendToTarget();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Leaving through this button marks the group as kept, so finish does not delete it.
        if (v == addGroupBtn) {
            isValideGroup = true;
            finish();
        }else if (v == uploadBtn) {
            isValideGroup = true;
            isUploaded = true;
            // The group map is fetched before the manager is cleaned, and the loop below walks
            // that reference.
            ImaqTaskManager imaqTaskManager = ImaqTaskManager.getInstance();
            Map<Group, List<Image>> toUploadImages = imaqTaskManager
                    .getGroups();
            imaqTaskManager.clean();// 清空

            // For groups flagged as one-off, a finish request for this task is also sent
            // asynchronously, alongside the uploads.
            if (group.isOnce()){
                LoginResult loginResult = UserManager.getInstance().getLogin().getLoginResult();
                String authorization = UrlConfig.getAuthorization(loginResult.getAccessToken());
                RequestServerManager.asyncRequest(
                        0,
                        new RequestFinishTask("" + taskInfo.getTaskId(),authorization), null);
            }


            LoginResult loginResult = UserManager.getInstance().getLogin().getLoginResult();
            String authorization = UrlConfig.getAuthorization(loginResult.getAccessToken());
            TaskDataUploadingCallback callback =new TaskDataUploadingCallback(taskInfo, authorization);

            // Each queued file's MD5 is appended, followed by a comma, to select_uploaded.txt in
            // the task folder.
            String taskPathTotal = TaskManagerToZkt.getTaskDir(userInfo,taskInfo);
            String md5FileStrTotal = taskPathTotal + "/select_uploaded.txt";

            // Inside this loop the name group refers to the loop variable and not the field, so
            // each file carries the metadata of its own group.
            for (Group group : toUploadImages.keySet()) {
                List<Image> images = toUploadImages.get(group);
                for (Image image : images) {
                    File file = image.getPicFile();
                    File tempfile = image.getTempFile();
                    // Entries without both a final and a temporary file, such as the seeded empty
                    // Image, are skipped.
                    if (file != null && tempfile != null) {
                        // A picked file is moved to its final group path only when that path does
                        // not exist yet. If the rename fails, the existence check below leaves the
                        // image out of the upload.
                        if(tempfile.exists() && !file.exists()) {
                            tempfile.renameTo(file);
                        }
                        if (file.exists()) {
                            UploadData uploadData = new UploadData();
                            uploadData.setContainerName("" + taskInfo.getTaskId());
                            uploadData
                                    .setQueueName(TaskManagerToZkt.getTemplate(taskInfo.getTemplate()));
                            uploadData.setFile(file);

                            // Writing the MD5 log must not stop the upload, so both Exceptions and
                            // Errors are swallowed.
                            String md5 = MD5Util.getMd5ByFile(file);
                            try {
                                FileUtils.writeLogFileSdcard(md5FileStrTotal, md5 + ",");
                            }catch (Exception e){

                            }
                            catch (Error e){

                            }
                            // Blob names are the task's unique value plus the file name, while the
                            // container is the task id and the queue comes from the template.
                            uploadData.setBlobName(TaskManagerToZkt.getUnique(taskInfo) + "/"
                                    + file.getName());
                            uploadData.setMetadata(group.getKVs());
                            UploadManager.getInstance().addData(uploadData, taskInfo, callback);
                        }
                    }
                }
            }
            // The dialog cannot be shown once the fragment has lost its activity. In that case the
            // uploads stay queued, but the activity is not closed here.
            if(getActivity() != null) {
                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(MyApp.getApp().getResources().getString(R.string.uploading));
                progressDialog.setCancelable(false);
                progressDialog.show(Gravity.CENTER, 0, 0, 3000);
                // Closing the activity is tied to the dialog's dismissal, not to the upload
                // callback.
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
     * Configures the picker with the camera enabled, no cropping, JPEG at quality 100, three
     * columns, and at most maxPickSize selections.
     */
    void taskPicture(int maxPickSize) {
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setCompressionQuality(100);
        new PickConfig.Builder(getActivity())
                .isneedcrop(false).actionBarcolor(Color.parseColor("#E91E63"))
                .statusBarcolor(Color.parseColor("#D81B60")).isneedcamera(true)
                .isSqureCrop(false)
                .setUropOptions(options).maxPickSize(maxPickSize).spanCount(3).pickMode(2)
                .build();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Neither requestCode nor resultCode is checked, so any result carrying a "data" string
        // list is treated as picked paths.
        if (userInfo != null && taskInfo != null
                && data != null) {
                ArrayList<String> paths = data.getStringArrayListExtra("data");
                if(paths != null && paths.size() > 0) {
                    for(String tempPath : paths) {
                        // The picked path stays as the image's temporary file. The final path
                        // inside the group folder is only computed here, and the upload button's
                        // handler moves the file there.
                        tempFile = new File(tempPath);
                        // The image count is read again on every pass, so each id is built from
                        // the group's size at the moment that image is added.
                        String id = ImaqTaskManager.makeImageId(userInfo,
                                taskInfo, group.getGroupId(), ImaqTaskManager
                                        .getInstance().getImageCount(group));
                        Image image = new Image();
                        image.setImgId(id);
                        // Every picked file gets a .jpg final name, whatever its original
                        // extension.
                        String fileName = "/" + id + ".jpg";
                        File newFile = new File(ImaqTaskManager.getGroupDir(
                                userInfo, taskInfo, group) + fileName);
                        image.setTempFile(tempFile);
                        image.setPicFile(newFile);
                        Bimp.drr.add(tempFile.getAbsolutePath());
                        ImaqTaskManager.getInstance().addImage(group, image);
                    }
                    // The upload button is looked up lazily on first use. Its visibility then
                    // depends on Bimp.drr reaching the group's minimum, for example 2 paths
                    // against a minimum of 3 keep it hidden.
                    if (uploadBtn == null) {
                        addUploadBtn();
                    }
                    if(Bimp.drr.size() >= group.getMinPicNum()) {
                        uploadBtn.setVisibility(View.VISIBLE);
                    }else{
                        uploadBtn.setVisibility(View.GONE);
                    }
                }
        }
    }

    @Override
    protected void onFragmentResult(Bundle bundle) {
        super.onFragmentResult(bundle);
        // Each fragment result re-evaluates the current field group rather than anything carried
        // in the bundle.
        handleResult(group);
    }

    /**
     * False once the group is full. The layout listener then stops redrawing the last cell as the
     * add icon.
     */
    private boolean canAddMore = true;

    /**
     * Runs after every layout pass of the grid and forces the last visible child to the add
     * drawable, so a recycled view cannot show a stale picture there.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener addIconListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            if (canAddMore && gridView != null){
                try {
                    ImageView image = ((ImageView)gridView.getChildAt(gridView.getChildCount()-1));
                    image.setImageResource(R.drawable.addimge_add);
                }catch (Exception e){

                }
            }
        }
    };

    /**
     * The count includes the trailing entry. With min 1 and max 5, a count of 6 shows 5 cells and
     * blocks adding more, a count of 4 shows all 4, and a count of 1 falls to the else branch.
     */
    private void handleResult(Group group) {
        canAddMore = true;
        ImageAdapter imageAdapter = (ImageAdapter) gridView.getAdapter();
        int min = group.getMinPicNum();
        ImaqTaskManager groupManager = ImaqTaskManager.getInstance();
        int size = groupManager.getImageCount(group);
        if (size > min) {
            int max = group.getMaxPicNum();
            // Hiding the final cell removes the add slot once max pictures are present.
            if (size >= max + 1) {
                imageAdapter.setItemCount(size - 1);
                canAddMore = false;
            } else {
                imageAdapter.setItemCount(size);
            }
            // On the first pass the button is only created. The layout changes in the else branch
            // apply on later passes.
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
                // 判断是否超过组数
                int current = ImaqTaskManager.getInstance().getGroups().size();
                // The group limit compares the number of groups held by the manager with this
                // group's maximum. Only the add-group button is disabled by it.
                int maxGroupMun = group.getMaxGroupNum();
                if (current >= maxGroupMun && addGroupBtn != null) {
                    addGroupBtn.setEnabled(false);
                }
            }
        } else {
            // The tips are restored only when both buttons already exist. Before that they keep
            // their layout defaults.
            if (addGroupBtn != null && uploadBtn != null) {
                textViewTip2.setVisibility(View.VISIBLE);
                addGroupBtn.setVisibility(View.GONE);
                uploadBtn.setVisibility(View.GONE);
                textViewTip.setVisibility(View.VISIBLE);
            }
            imageAdapter.setItemCount(size);
        }
        // The adapter's items come from the manager, while getView first looks in imagesNew. The
        // two lists can differ until the next resume reloads.
        imageAdapter.setItems(groupManager.getImages(group));

        // The listener is first removed and then added, so repeated results never register it
        // twice on the same observer.
        if (canAddMore){
            if (gridView == null){
                initGridView();
            }
            if (gridView != null) {
                // One listener serves every layout pass. canAddMore is read again at run time, and
                // a missing last child only throws into the empty catch.
                gridView.getViewTreeObserver().removeGlobalOnLayoutListener(addIconListener);
                gridView.getViewTreeObserver().addOnGlobalLayoutListener(addIconListener);
            }
        }

        showCount();
    }

    /**
     * For cycle type 0 the group is dropped unless a button marked it as kept. Other cycle types
     * may first ask before discarding pictures.
     */
    @Override
    public void finish() {
        if (taskInfo.getCycleType() == 0) {
            // 如果这里没添加新组
            if (!isValideGroup) {
                ImaqTaskManager.getInstance().deleteGroup(group);
            }
        } else {
            boolean hasData = false;
            ImaqTaskManager groupManager = ImaqTaskManager.getInstance();

            // A count of 1 means only the seeded entry, so hasData needs at least one real
            // picture.
            if (groupManager.getImageCount(group) > 1) {
                hasData = true;
            }

            if (hasData) {
                // The confirm button deletes the files directly inside the group folder and then
                // the folder, drops the group unless it is kept, and closes.
                if (!isUploaded) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.dialog_title)
                            .setMessage(R.string.image_select_images_not_upload)
                            .setPositiveButton(R.string.image_yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {

                                            String groupDirStr = ImaqTaskManager
                                                    .getGroupDir(userInfo,
                                                            taskInfo, group);
                                            File groupDir = new File(groupDirStr);
                                            File[] files = groupDir.listFiles();
                                            if (files != null) {
                                                for (File file : files) {
                                                    file.delete();
                                                }
                                            }
                                            groupDir.delete();

                                            if (!isValideGroup) {
                                                ImaqTaskManager.getInstance()
                                                        .deleteGroup(group);
                                            }
                                            // Calling the superclass directly avoids running this
                                            // override again, which would show the same dialog a
                                            // second time.
                                            ImageShowFragment2.super
                                                    .finish();

                                        }
                                    })
                            .setNegativeButton(R.string.image_no,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                        }
                                    })
                            .show();
                    // Returning here keeps the fragment open. Pressing the negative button does
                    // nothing, so the user stays on the screen.
                    return;
                } else {
                    if (!isValideGroup) {
                        ImaqTaskManager.getInstance().deleteGroup(group);
                    }
                }

            } else {
                if (!isValideGroup) {
                    ImaqTaskManager.getInstance().deleteGroup(group);
                }
            }
        }
        super.finish();
    }

    /**
     * Totals are passed as strings because MessageFormat would format an Integer with grouping,
     * turning 1234 into "1,234" in an English locale.
     */
    private void showCount() {
        int totleGroup = ImaqTaskManager.getInstance().totleGroup();
        int totleImage = ImaqTaskManager.getInstance().getTotleImageCount();

        String statistics = MyApp.getApp().getResources()
                .getString(R.string.image_group_statistics);
        // The group id is passed as it comes, so its display follows MessageFormat's rules for its
        // type.
        String statistics2 = MessageFormat.format(statistics, group.getGroupId());
        String statisticsPicture = MyApp.getApp().getResources()
                .getString(R.string.image_group_statistics_picture);
        String statisticsPicture2 = MessageFormat.format(statisticsPicture, "" + totleGroup, "" + totleImage);
        textViewGroup.setText(statistics2);
        textViewPicture.setText(statisticsPicture2);
    }

    /**
     * Shows the button from the layout, hides the tip and routes clicks to onClick. Its label
     * depends on the number of groups at the time it is first shown.
     */
    private void addUploadBtn() {
        uploadBtn = (Button) findViewById(R.id.image_upload_btn);// Upload
        uploadBtn.setVisibility(View.VISIBLE);
        textViewTip.setVisibility(View.GONE);
        uploadBtn.setOnClickListener(ImageShowFragment2.this);

        // The label is set only when the button is first looked up, so later changes in the group
        // count do not update it.
        if (ImaqTaskManager.getInstance().totleGroup() == 1) {
            uploadBtn.setText(ConstFactory.STR_UPLOAD_CURRENT_GROUP);
        } else {
            uploadBtn.setText(ConstFactory.STR_UPLOAD_ALL);
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Bimp.drr and the manager are static, shared state, so they are cleared here to keep one
        // session's picks out of the next.
        Bimp.drr.clear();
        ImaqTaskManager.getInstance().clean();
        // The temporary image folder of the task is removed along with any files left in it.
        tempFile = new File(TaskManagerToZkt.getTaskImageTempDir(userInfo, taskInfo));
        if(tempFile != null){
            FileUtils.deleteDir(tempFile);
        }
    }

    /**
     * Sizes its cells to a quarter of the screen width and shows either a thumbnail or the add
     * icon per position.
     */
    private class ImageAdapter extends ItemAdapter<Image> {

        private AbsListView.LayoutParams lp;

        /**
         * getCount returns this value, not the item list size. It stays 0 until setItemCount is
         * called.
         */
        private int itemCount;
        private DisplayImageOptions options;

        public ImageAdapter(List<Image> items) {
            super(items);

            int screentWidth = Environments.getInstance().getScreenWidth();
            // With a 1080 px screen and a spacing of 21 px, the result is 1080 / 4 - 42 = 228 px
            // square cells.
            int width = (screentWidth / 4 - spacing * 2);
            lp = new AbsListView.LayoutParams(width, width);
            options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.ic_logo)
                    .showImageOnFail(R.drawable.ic_logo).cacheInMemory(true)
                    .considerExifParams(true).build();
        }

        /**
         * Letting the caller set the count is what allows handleResult to hide the trailing add
         * cell.
         */
        @Override
        public int getCount() {
            return itemCount;
        }

        /**
         * A recycled view has its drawable cleared first, so an old picture never shows while the
         * new one loads.
         */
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
                imageView.setImageDrawable(null);
            }
            Uri imageUri = null;
            Bitmap displayBitmap = null;
            try {
                // The temporary file is taken from imagesNew first. The adapter's own item is used
                // only when that file is null, and any lookup failure is logged.
                File imageFile = imagesNew.get(position).getTempFile();
                displayBitmap = get(position).getImage();

                if (imageFile != null) {
                    imageUri = Uri.fromFile(imageFile);

                } else {
                    imageFile = getItem(position).getTempFile();
                    if (imageFile != null) {
                        imageUri = Uri.fromFile(imageFile);
                    }
                }
            }catch (Exception e) {
                try {
                    DebugLog.e("", "getView()", e);
                } catch (Exception e2) {
                    DebugLog.e("ImageAdapter", "getView()", e2);
                    return imageView;
                }
            }
            try {
                // Task type 1 loads the picked file through ImageLoader. Other types show only the
                // preloaded video frame and fall back to the add icon.
                if (group.getTaskType() == 1) {
                    if (imageUri == null) {
                        imageView.setImageResource(R.drawable.addimge_add);
                    } else {
                        ImageLoader.getInstance().displayImage(
                                imageUri.toString(), imageView, options);
                    }
                } else {
                    if (imageUri == null) {
                        imageView.setImageResource(R.drawable.addimge_add);
                    } else if(displayBitmap != null){
                        imageView.setImageBitmap(displayBitmap);
                    }else{
                        imageView.setImageResource(R.drawable.addimge_add);
                    }
                }
            } catch (Exception e) {
                DebugLog.e("ImageAdapter", "getView()", e);
            }
            return imageView;
        }

        /**
         * No notifyDataSetChanged follows, so the grid picks up the new count on its next layout
         * or on a new adapter.
         */
        public void setItemCount(int itemCount) {
            this.itemCount = itemCount;
        }

    }

}
