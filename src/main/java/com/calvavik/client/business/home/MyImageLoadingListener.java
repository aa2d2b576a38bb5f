/*
 * Saves a task's image once Universal Image Loader finishes loading it. The listener holds one
 * TaskInfo, passes the bitmap through ShapeFactory.toRoundCorner and writes it to a file under
 * that task's id.
 */
package com.calvavik.client.business.home;

import android.graphics.Bitmap;
import android.view.View;

import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.framework.ui.drawable.ShapeFactory;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class MyImageLoadingListener extends SimpleImageLoadingListener {

    private TaskInfo taskInfo;
    MyImageLoadingListener(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }
    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // UIL reports a task without an image (empty uri) as complete with no bitmap
        if (loadedImage != null) {
            // The corner argument passed is 0, and the file is keyed by the task id held since
            // construction.
            TaskManagerToZkt.saveToFile(taskInfo.getTaskId(), ShapeFactory.toRoundCorner(loadedImage, 0));
        }
    }
}
