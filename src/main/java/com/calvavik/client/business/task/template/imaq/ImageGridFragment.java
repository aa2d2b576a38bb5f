/*
 * Shows a grid of candidate images or videos and copies the chosen ones into the task's storage.
 * onCreate reads the user, task, group and item list from its arguments or saved state, and shows
 * a progress dialog. updata builds display copies on a single background executor, extracting
 * video frames for task type 2, then posts message 2 so connect binds the adapter on the main
 * thread. Pressing the button starts a thread that moves the adapter's selected paths into
 * Bimp.drr and calls setImages, which copies each file into the temp directory, logs its MD5 and
 * registers it with ImaqTaskManager. It then posts message 1 to open ImageShowFragment, which
 * Bimp.act_bool lets happen once per onCreate.
 */
package com.calvavik.client.business.task.template.imaq;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.config.UiConfig;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.framework.ui.CustomAlertDialog;
import com.calvavik.client.framework.ui.dialog.ProgressDialog;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.util.FileUtils;
import com.calvavik.client.framework.util.Helper;
import com.calvavik.client.framework.util.IOUtil;
import com.calvavik.client.framework.util.MD5Util;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 功能：选择本地图片
 */
public class ImageGridFragment extends BaseFragment {
    public static final String EXTRA_IMAGE_LIST = "imagelist";
    /**
     * Static single-thread executor shared by all instances, so updata passes run one after
     * another and one pass cannot clear dataListNew while another is still filling it.
     */
    private static final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private GridView gridView;
    private ImageGridAdapter adapter;
    private Button bt;
    private List<ImageItem> dataList;
    /**
     * Display copies built off the main thread by updata; connect hands this same list object to
     * the adapter.
     */
    private List<ImageItem> dataListNew = new ArrayList<ImageItem>();
    private Group group;
    ProgressDialog progressDialog;
    private UserInfo userInfo;
    private TaskInfo taskInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arms the one-time hand-off to ImageShowFragment done in handler message 1.
        Bimp.act_bool = true;
        Bundle bundle = getArguments();
        // With no arguments, the same keys are read from savedInstanceState instead.
        if (bundle == null) {
            userInfo = (UserInfo) savedInstanceState.getSerializable("userInfo");
            taskInfo = (TaskInfo) savedInstanceState.getSerializable("taskInfo");
            group = savedInstanceState.getParcelable(("group"));
            dataList = (List<ImageItem>) savedInstanceState.getSerializable(EXTRA_IMAGE_LIST);
        } else {
            userInfo = (UserInfo) bundle.getSerializable("userInfo");
            taskInfo = (TaskInfo) bundle.getSerializable("taskInfo");
            dataList = (ArrayList<ImageItem>) bundle.getSerializable(EXTRA_IMAGE_LIST);
            group = bundle.getParcelable(("group"));
        }
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.dialog_message));
        // The dialog stays up until connect binds the adapter or message 1 opens the next
        // fragment; onDestroy dismisses it if it is still showing.
        progressDialog.show();
    }

    @Override
    public RelativeLayout onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout view = super.onCreateView(inflater, container, savedInstanceState);
        View parent = inflater.inflate(R.layout.select_activity_image_grid, container, false);
        // The inflated layout goes into the base fragment's container, and the base view is what
        // gets returned.
        addContentView(parent);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleText(R.string.file_selection);
        initView(view);
    }

    private void initView(View contentView) {
        gridView = (GridView) contentView.findViewById(R.id.gridview);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // The adapter is created later in connect, after the background pass posts message 2.
        updata();
        bt = (Button) contentView.findViewById(R.id.bt);
        bt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                progressDialog.show();
                // The dialog shown again here is dismissed by message 1 once setImages finishes.
                startSelect();
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Item clicks only redraw the grid; the selected paths are read from adapter.map
                // in startSelect.
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Runs on the worker thread started by startSelect. For each path in Bimp.drr it builds an id
     * from the group's current image count, copies the source into the task temp directory under
     * that id, and adds the image to the group. picFile is only a target path and is not written
     * here. Message 1 is posted at the end even when copies fail.
     */
    public void setImages() {
        String fileName;
        int ImageSize = Bimp.drr.size();
        if (ImageSize > 0) {
            for (int i = 0; i < ImageSize; i++) {
                Image imageInfo = new Image();
                // The sequence number is read fresh on each pass, after the previous addImage
                // call.
                String id = ImaqTaskManager.makeImageId(userInfo, taskInfo, group.getGroupId(), ImaqTaskManager.getInstance().getImageCount(group));
                imageInfo.setImgId(id);
                File file = new File(Bimp.drr.get(i));
                // Task type 1 gives ".jpg"; otherwise a remark group keeps the source name after a
                // "$", so a file clip.mp4 becomes id + "$clip.mp4", and any other group gets
                // ".mp4".
                String fileEnd = ".mp4";
                if (group != null && group.getTaskType() == 1) {
                    fileEnd = ".jpg";
                } else if (group.isRemark()) {//备注为文件名
                    fileEnd = "$" + file.getName();
                }
                try {
                    // Message 3 checks free space before each copy and warns when it is below 50
                    // MB.
                    mHandler.sendEmptyMessage(3);
                    fileName = "/" + id + fileEnd;
                    String taskPath = TaskManagerToZkt.getTaskImageTempDir(userInfo, taskInfo);
                    String tempPath = taskPath + fileName;
                    String targetPath = ImaqTaskManager.getGroupDir(userInfo, taskInfo, group) + fileName;
                    File tempFile = new File(tempPath);
                    File picFile = new File(targetPath);

                    IOUtil.nioTransferCopy(file, tempFile);

                    imageInfo.setPicFile(picFile);
                    imageInfo.setTempFile(tempFile);

                    String selectPath = TaskManagerToZkt.getTaskDir(userInfo, taskInfo);
                    String selectStr = MD5Util.getFileMD5String(file);
                    String selectLogFileName = selectPath + "/" + "select.txt";
                    // Appends the source file's MD5 and a comma to select.txt in the task
                    // directory, building a comma-separated record of the selected sources.
                    FileUtils.writeLogFileSdcard(selectLogFileName, selectStr + ",");
                    ImaqTaskManager.getInstance().addImage(group, imageInfo);
                } catch (Exception e) {
                    DebugLog.e("ImageGridFragment", "setImages() " + file.getPath(), e);
                    mHandler.sendEmptyMessage(3);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MyApp.getApp(), R.string.image_pictures_failed, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
        mHandler.sendEmptyMessage(1);
    }

    /**
     * Main-thread dispatcher: 1 opens ImageShowFragment, 2 binds the adapter and 3 checks storage.
     * Codes 0, 5 and 6 only show toasts; they are not sent from this class, but the handler is
     * passed to the adapter.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    int num = 0;
                    if (group != null) {
                        // Remaining slots are maxPicNum + 1 minus the current count, floored at 0;
                        // with maxPicNum 9 and 4 current the toast says 6, and with 12 current it
                        // says 0.
                        if ((group.getMaxPicNum() + 1) < Bimp.current.size()) {
                            num = 0;
                        } else {
                            num = group.getMaxPicNum() + 1 - Bimp.current.size();
                        }

                        String images = MyApp.getApp().getResources().getString(R.string.file_selection_most);
                        String imageNum = MessageFormat.format(images, num);
                        Toast.makeText(MyApp.getApp(), imageNum, Toast.LENGTH_LONG).show();
                    }
                    break;
                case 1:
                    if (Bimp.act_bool) {
                        // act_bool gates this, so a repeated message 1 opens the next screen only
                        // once until onCreate sets the flag again.
                        addFragment(new ImageShowFragment());
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Bimp.act_bool = false;
                    }
                    break;
                case 2:
                    connect();
                    break;
                case 3:
                    long freeMemorySize = Helper.getFreeMemory(MyApp.getApp(), UiConfig.ASSETS_LOG_BASE_PATH);
                    // Integer division turns bytes into whole megabytes; 52,428,799 bytes gives
                    // 49, which triggers the dialog.
                    long mbFreeMemorySize = freeMemorySize / 1024 / 1024;
                    if (mbFreeMemorySize < 50) {
                        alertMessageDialog();
                    }
                    break;
            case 5:
                String size = MyApp.getApp().getResources().getString(R.string.file_selection_size);
                Toast.makeText(MyApp.getApp(), size , Toast.LENGTH_LONG).show();
                break;
            case 6:
                Toast.makeText(MyApp.getApp(), R.string.file_image_beused , Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Shows a cancelable dialog without a close button asking the user to free storage; it does
     * not stop the copy in progress.
     */
    private void alertMessageDialog() {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(
                getActivity());
        builder.setBackground(new ColorDrawable(Color.BLACK));
        builder.setCancelable(true);
        builder.setNeedCloseButton(false);
        builder.setTitle(R.string.clear_memory);
        builder.setMessage(R.string.clear_memory_content);
        builder.create().show();
    }

    /**
     * Copies the adapter's selected paths into a list off the main thread, refills Bimp.drr, then
     * runs setImages on the same thread.
     */
    public void startSelect() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> list = new ArrayList<String>();
                Collection<String> c = adapter.map.values();
                Iterator<String> it = c.iterator();
                while (it.hasNext()) {
                    list.add(it.next());
                }
                // Clearing first means drr holds only this selection when setImages reads it.
                Bimp.drr.clear();
                for (int i = 0; i < list.size(); i++) {
                    // A path is kept only while Bimp.current holds fewer than maxPicNum + 1
                    // entries.
                    if (Bimp.current.size() < group.getMaxPicNum() + 1) {
                        Bimp.drr.add(list.get(i));
                    }
                }
                setImages();
            }
        }).start();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Rebuilds dataListNew from dataList on the shared executor, copying path, id, thumbnail and
     * selection flag into new items. Message 2 hands the binding back to the main thread, because
     * connect touches views.
     */
    public void updata() {
        executorService.execute(new Runnable() {
            public void run() {
                dataListNew.clear();
                for (ImageItem itemDb: dataList
                     ) {
                    ImageItem itemNew = new ImageItem();
                    if (group.getTaskType() == 2 && itemDb.imagePath != null) {
                        // A missing file leaves image null, but the item is still listed.
                        if(new File(itemDb.imagePath).exists()){
                            itemNew.image = FileUtils.getVidioBitmap(itemDb.imagePath);
                        }
                    }
                    itemNew.imagePath = itemDb.imagePath;
                    itemNew.isSelected = itemDb.isSelected;
                    itemNew.imageId = itemDb.imageId;
                    itemNew.thumbnailPath = itemDb.thumbnailPath;
                    dataListNew.add(itemNew);
                }
                mHandler.sendEmptyMessage(2);
            }
        });
    }

    /**
     * 绑定列表适配器。
     */
    private void connect() {
        adapter = new ImageGridAdapter(getActivity(), dataListNew, mHandler, group, taskInfo, userInfo);
        // The item count comes from dataList, which has the same length as dataListNew once updata
        // has run.
        adapter.setItemCount(dataList.size());
        gridView.setAdapter(adapter);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The callback relabels the button with the finish string plus the count in brackets, so a
        // count of 3 appends "(3)".
        adapter.setTextCallback(new ImageGridAdapter.TextCallback() {
            public void onListen(int count) {
                String finish = getResources().getString(R.string.finish);
                bt.setText(finish + "(" + count + ")");
            }
        });

    }


}
