/*
 * Serializable record for one grid entry passed between screens.
 */
package com.calvavik.client.business.task.template.imaq;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * 传递过来的Image实体
 */
public class ImageItem implements Serializable {
    private static final long serialVersionUID = 1L;
    public String imagePath; // 图片路径
    public String imageId;
    public String thumbnailPath; // 缩略图路径
    public boolean isSelected = false; // 图片是否已经被选择
    /**
     * Filled only in the copies made by updata for video tasks; it stays null otherwise.
     */
    public Bitmap image;

}
