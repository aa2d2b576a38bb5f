/*
 * Handles images captured on an HTML5 task page. loadFileMessage2 computes an ".off" path for a
 * group and index, stores it in Html5TaskActivity.imageFilePath and saves the metadata as JSON in
 * a matching ".txt". loadFileMessage renames the ".off" file to ".jpg" and queues it with
 * UploadManager. The static uploadFileMessage queues an existing ".jpg" again, rebuilding its
 * metadata from the saved ".txt". File paths come from ImaqTaskManager.getGroupDir plus a name
 * from TaskManagerToZkt.
 */
package com.calvavik.client.business.task;

import android.content.Context;

import com.calvavik.client.base.Environments;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.account.login.LoginResult;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.business.task.template.imaq.ImaqTaskManager;
import com.calvavik.client.framework.data.KV;
import com.calvavik.client.framework.lbs.LBS;
import com.calvavik.client.framework.upload.UploadData;
import com.calvavik.client.framework.upload.UploadManager;
import com.calvavik.client.framework.util.FileUtils;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class Html5FileUpload {
	private TaskInfo mTaskInfo;
	private Context mContext;
	private UserInfo mUserInfo;
	ExecutorService executorService = Executors.newSingleThreadExecutor();// 线程池 单线程

	public Html5FileUpload(Context mcontext, TaskInfo taskInfo, UserInfo userInfo) {
		this.mTaskInfo = taskInfo;
		this.mContext = mcontext;
		this.mUserInfo = userInfo;
		
	}

	/**
	 * If "dataJson" is missing or unparsable, the empty object from the line before is kept, and
	 * the upload carries only the MobileType and gps metadata.
	 */
	public synchronized void loadFileMessage(String fileMatadate) {
		JSONObject dataJson = new JSONObject();
		try {
			dataJson = new JSONObject(fileMatadate).getJSONObject("dataJson");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Gson gson = new Gson();
		// The same metadata string is parsed again by Gson to get index, group and title.
		Html5ImageInfo info = gson.fromJson(fileMatadate, Html5ImageInfo.class);
		int index = info.getIndex();// 该图片在这一组的位置
		int group = info.getGroup();// 第几组
		String offFilePath = getOffImageFilePath(index, group);
		String filePath = getImageFilePath(index, group);// 重新更名为*.jpg的文件
		File offFile = new File(offFilePath);
		offFile.renameTo(new File(filePath));// 将off文件更名为jpg文件

		uploadFileMessage(dataJson, filePath,info.getTitle());
	}

	/**
	 * Synchronized on this instance together with loadFileMessage, so the two never interleave on
	 * one uploader.
	 */
	public synchronized void loadFileMessage2(String fileMatadate) {
		Gson gson = new Gson();
		Html5ImageInfo info = gson.fromJson(fileMatadate, Html5ImageInfo.class);
		int index = info.getIndex();
		int group = info.getGroup();
		String filePath = getOffImageFilePath(index, group);
		Html5TaskActivity.imageFilePath = filePath;

		writeFile(fileMatadate, filePath);
	}

	/**
	 * Returns early for null or empty metadata; otherwise it converts the text through a KV list
	 * to JSON and writes it beside the image.
	 */
	public void writeFile(String fileMataDate, String filePath) {// 保存元数据到本地
		if (fileMataDate == null || "".equals(fileMataDate))
			return;
		// Only the last "off" is replaced, so "/offline/a.off" becomes "/offline/a.txt".
		String s = filePath.substring(0, filePath.lastIndexOf("off")) + "txt" + filePath.substring(filePath.lastIndexOf("off") + 3);
		// The path must contain "off", since lastIndexOf returning -1 would make substring throw;
		// the ".off" suffix from getOffImageFilePath meets this.
		ArrayList<KV> kvs = KV.toList(fileMataDate);
		JSONObject json = KV.toJson(kvs);
		
		FileUtils.writeLogFileSdcard(s, json.toString(), false);

	}

	/**
	 * Builds group directory + "/" + item name + ".jpg", with group and index passed as strings.
	 */
	private synchronized String getImageFilePath(int index, int group) {

		String pathStr = ImaqTaskManager.getGroupDir(mUserInfo, mTaskInfo, group);
		String name = TaskManagerToZkt.getInstance().getTaskItemNameAddTime(mUserInfo, mTaskInfo, group + "", index + "");
		pathStr += "/" + name + ".jpg";
		return pathStr;
	}

	/**
	 * Same as getImageFilePath but ends in ".off".
	 */
	private synchronized String getOffImageFilePath(int index, int group) {

		String pathStr = ImaqTaskManager.getGroupDir(mUserInfo, mTaskInfo, group);
		String name = TaskManagerToZkt.getInstance().getTaskItemNameAddTime(mUserInfo, mTaskInfo, group + "", index + "");
		pathStr += "/" + name + ".off";
		return pathStr;
	}

	/**
	 * Container is the task id and the blob name is the task's unique key + "/" + file name.
	 * Metadata is the given fields plus MobileType and gps. Any exception, such as a missing login
	 * result, drops the upload and prints its stack trace.
	 */
	public void uploadFileMessage(JSONObject matadate, String filePath, String tag) {

		try {
			File file = new File(filePath);

			LoginResult loginResult = UserManager.getInstance().getLogin().getLoginResult();
			String authorization = UrlConfig.getAuthorization(loginResult.getAccessToken());// 获取认证信息
			TaskDataUploadingCallback callback = new TaskDataUploadingCallback(mTaskInfo, authorization);

			UploadData uploadData = new UploadData();
			uploadData.setContainerName(mTaskInfo.getTaskId() + "");
			// The queue name is derived from the task's template through
			// TaskManagerToZkt.getTemplate.
			uploadData.setQueueName(TaskManagerToZkt.getTemplate(mTaskInfo.getTemplate()));
			uploadData.setFile(file);
			uploadData.setFileTab(tag);
			uploadData.setBlobName(TaskManagerToZkt.getUnique(mTaskInfo) + "/" + file.getName());
			ArrayList<KV> kvs = KV.toList(matadate.toString());
			// Formatted as "longitude,latitude", for example "116.3,39.9".
			String gps = LBS.getInstance().getAddress().getLongtitude() + "," + LBS.getInstance().getAddress().getLatitude();
			kvs.add(new KV("MobileType", Environments.getInstance().getPhoneModel()));
			kvs.add(new KV("gps", gps + ""));
			uploadData.setMetadata(kvs);
			// The callback carries the task and the authorization built from the login's access
			// token.
			UploadManager.getInstance().addData(uploadData, mTaskInfo, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 自定义内部类，用来保存每张图片的总体信息
	 */
	public class Html5ImageInfo {

		int group;// 第几组
		private int index;// 第几个
		String blob = "";
		String title = "";// 图片标签
		JSONObject dataJson;// json数据

		public String getBlob() {
			return blob;
		}

		public void setBlob(String blob) {
			this.blob = blob;
		}

		public int getGroup() {
			return group;
		}

		public void setGroup(int group) {
			this.group = group;
		}

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public JSONObject getDataJson() {
			return dataJson;
		}

		public void setDataJson(JSONObject dataJson) {
			this.dataJson = dataJson;
		}

		@Override
		public String toString() {
			return "Html5ImageInfo [index=" + index + ", group=" + group + ", blob=" + blob + ", title=" + title + ", dataJson=" + dataJson + "]";
		}

	}

	/**
	 * Uploads a .jpg already on disk, reading title and dataJson from the file with "jpg" replaced
	 * by "txt". A missing file, bad JSON or a missing key drops the upload and prints its stack trace.
	 */
	public static void uploadFileMessage(String filePath, TaskInfo mTaskInfo) {
		// replace changes every "jpg", not only the extension; "/jpgs/a.jpg" becomes
		// "/txts/a.txt".
		String infoFilePath = filePath.replace("jpg", "txt");
		String content = FileUtils.readFile(infoFilePath);
		try {
			JSONObject json = new JSONObject(content);
			String title = json.getString("title");
			String dataJson = json.getString("dataJson");
			File file = new File(filePath);

			LoginResult loginResult = UserManager.getInstance().getLogin().getLoginResult();
			String authorization = UrlConfig.getAuthorization(loginResult.getAccessToken());// 获取认证信息
			TaskDataUploadingCallback callback = new TaskDataUploadingCallback(mTaskInfo, authorization);

			UploadData uploadData = new UploadData();
			uploadData.setContainerName(mTaskInfo.getTaskId() + "");
			uploadData.setQueueName(TaskManagerToZkt.getTemplate(mTaskInfo.getTemplate()));
			uploadData.setFile(file);
			uploadData.setFileTab(title);
			uploadData.setBlobName(TaskManagerToZkt.getUnique(mTaskInfo) + "/" + file.getName());
			// The saved "dataJson" string becomes the KV metadata, and MobileType and gps are
			// appended as in the instance method.
			ArrayList<KV> kvs = KV.toList(dataJson);
			String gps = LBS.getInstance().getAddress().getLongtitude() + "," + LBS.getInstance().getAddress().getLatitude();
			kvs.add(new KV("MobileType", Environments.getInstance().getPhoneModel()));
			kvs.add(new KV("gps", gps + ""));
			uploadData.setMetadata(kvs);
			UploadManager.getInstance().addData(uploadData, mTaskInfo, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
