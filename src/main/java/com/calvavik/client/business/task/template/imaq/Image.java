package com.calvavik.client.business.task.template.imaq;

import android.graphics.Bitmap;

import com.calvavik.client.framework.ui.adapter.Item;

import java.io.File;

/**
 * One picture of a group: its id, the file it waits in (tempFile) and the file it is uploaded
 * from (picFile), and for a video the frame shown in the grid. An Image without files is the
 * group's "add" placeholder.
 */
public class Image implements Item {

	private String imgId;
	private File picFile;
	private File tempFile;
	private Bitmap image;

	public String getImgId() {
		return imgId;
	}

	public void setImgId(String imgId) {
		this.imgId = imgId;
	}

	public File getPicFile() {
		return picFile;
	}

	public void setPicFile(File picFile) {
		this.picFile = picFile;
	}

	public File getTempFile() {
		return tempFile;
	}

	public void setTempFile(File tempFile) {
		this.tempFile = tempFile;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}
}
