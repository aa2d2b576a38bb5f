/*
 * Queues goods pictures already saved in the task directory. checkUpload lists each .jpg there
 * whose name does not contain "thumb.jpg" and pairs it with the .txt of the same name. uploadFile
 * queues each pair using the same container, queue, blob-name and metadata scheme as
 * CollectionPictureActivity.
 */
package com.calvavik.client.business.task.template.imaq.message;

import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.account.login.LoginResult;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.business.task.TaskDataUploadingCallback;
import com.calvavik.client.business.task.TaskHandler;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.framework.data.KV;
import com.calvavik.client.framework.upload.UploadData;
import com.calvavik.client.framework.upload.UploadManager;
import com.calvavik.client.framework.util.IOUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

/**
 * 商品信息采集(图片)
 *
 */
public class GoodsTaskHandler extends TaskHandler {
	/**
	 * Scans the directory from getTaskDir. uploadFile sends an authorization built from the
	 * current login, not the one passed in here.
	 */
	@Override
	protected void checkUpload(UserInfo userInfo, TaskInfo taskInfo, File serialNumberDir, String authorization) {

		String dir = TaskManagerToZkt.getTaskDir(userInfo, taskInfo);
		File file = new File(dir);
		File[] files = file.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				// 取出.jpg但不包含以thumb.jpg结尾的文件
				return file.isFile() && file.getName().endsWith(".jpg") && !file.getName().contains("thumb.jpg");
			}
		});
		// listFiles gives null when the directory is missing or cannot be read; nothing is queued
		// then.
		if (files == null) {
			return;
		}

		for (File file2 : files) {
			String PicFilePat = file2.getAbsolutePath();// 图片路径
			// Swaps "jpg" for "txt" in the name, e.g. "x.jpg" becomes "x.txt", matching the pair
			// that saveMessage writes.
			String MessageFilePat = file2.getParent() + "/" + file2.getName().replace("jpg", "txt");// 图片信息路径
			uploadFile(PicFilePat, MessageFilePat, taskInfo);
		}

	}

	/**
	 * 上传图片和文件
	 * 
	 * @param PicFilePat
	 * @param MessageFilePat
	 * @param taskInfo
	 */
	void uploadFile(String PicFilePat, String MessageFilePat, TaskInfo taskInfo) {

		File PicFile = new File(PicFilePat);
		File MessageFile = new File(MessageFilePat);
		// A fresh authorization and callback are built for each picture.
		LoginResult loginResult = UserManager.getInstance().getLogin().getLoginResult();
		String authorization = UrlConfig.getAuthorization(loginResult.getAccessToken());
		TaskDataUploadingCallback taskDataUploadingCallback = new TaskDataUploadingCallback(taskInfo, authorization);
		// 上传图片
		if (PicFile.exists()) {

			UploadData uploadData = new UploadData();
			uploadData.setContainerName(taskInfo.getTaskId() + "");
			uploadData.setQueueName(TaskManagerToZkt.getTemplate(taskInfo.getTemplate()));
			uploadData.setFile(PicFile);
			// Blob name is the task's unique id plus the file name, e.g. "<unique>/x.jpg".
			uploadData.setBlobName(TaskManagerToZkt.getUnique(taskInfo) + "/" + PicFile.getName());
			ArrayList<KV> metaData = getWriterInfo(new File(MessageFilePat));// 图片相关信息的集合
			uploadData.setMetadata(metaData);
			// 图片添加上传队列
			UploadManager.getInstance().addData(uploadData, taskInfo, taskDataUploadingCallback);
		}

	}

	/**
	 * 获取上传文件相关信息
	 * 
	 * @param file
	 * @return
	 */
	static ArrayList<KV> getWriterInfo(File file) {
		// Null when the .txt is absent, so the picture is queued with null metadata.
		ArrayList<KV> kvs = null;
		if (file.exists()) {
			kvs = KV.toList(IOUtil.readTextFile(file));
		}
		return kvs;
	}

}
