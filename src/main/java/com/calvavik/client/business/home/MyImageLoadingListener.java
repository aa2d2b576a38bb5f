package com.calvavik.client.business.home;

import android.graphics.Bitmap;
import android.view.View;

import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.framework.ui.drawable.ShapeFactory;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

public class MyImageLoadingListener extends SimpleImageLoadingListener {

    private TaskInfo taskInfo;
    MyImageLoadingListener(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }
    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        TaskManagerToZkt.saveToFile(taskInfo.getTaskId(), ShapeFactory.toRoundCorner(loadedImage, 0));
    }
}
