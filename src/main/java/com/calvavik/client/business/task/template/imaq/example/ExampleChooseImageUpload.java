/*
 * Turns one filled slot into an upload job. loadFileMessage renames the slot's ".off" image to the
 * matching ".jpg" path, writes the slot's metadata as JSON into a ".txt" file beside it, and
 * queues the image with that metadata through UploadManager. The static uploadFileMessage rebuilds
 * the same job from a ".jpg" path by reading its ".txt" file, so a file can be queued again
 * without the original row. loadFileMessage is synchronized, so calls on one instance run one at a
 * time.
 */
package com.calvavik.client.business.task.template.imaq.example;

import android.content.Context;

import com.calvavik.client.base.Environments;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.account.login.LoginResult;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.business.task.TaskDataUploadingCallback;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.business.task.template.imaq.ImaqTaskManager;
import com.calvavik.client.framework.data.KV;
import com.calvavik.client.framework.lbs.LBS;
import com.calvavik.client.framework.upload.UploadData;
import com.calvavik.client.framework.upload.UploadManager;
import com.calvavik.client.framework.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class ExampleChooseImageUpload{

	ExecutorService executorService=Executors.newSingleThreadExecutor();

	private TaskInfo mTaskInfo;
	private UserInfo mUserInfo;
	private Context mContext;

	public ExampleChooseImageUpload(Context mcontext, TaskInfo taskInfo, UserInfo userInfo) {
		mTaskInfo = taskInfo;
		mContext = mcontext;
		mUserInfo = userInfo;
	}

	/**
	 * 将元数据信息写入文件,并进行上传
	 * @param info
	 * @param fileName
	 */
	public synchronized void loadFileMessage(ExampleChooseImageInfo info,String fileName) {
		int index = info.getIndex();
		int group = info.getGroup();
		String title = info.getTitle();
		String filePath = getImageFilePath(index, group);
		// Rows without a chosen file are skipped, and no metadata or upload is produced for them.
		if(fileName!=null&&!"".equals(fileName)){
			File offFile = new File(fileName);
			// After this the image lives only at the .jpg path. The .jpg name is used below
			// to derive the .txt name.
			offFile.renameTo(new File(filePath));
			String gps="";
			// GPS is stored as "longitude,latitude". Any failure while reading the location leaves
			// it as an empty string.
			try {
				gps = LBS.getInstance().getAddress().getLongtitude() + "," + LBS.getInstance().getAddress().getLatitude();
			} catch (Exception e) {
			}
			JSONObject dataJson = new JSONObject();
			try {
				dataJson.put("MobileType",Environments.getInstance().getPhoneModel());
				dataJson.put("gps",""+gps);
				dataJson.put("group",group);
				dataJson.put("index",index);
				dataJson.put("title",title);
				if (mTaskInfo != null)
					dataJson.put("template", mTaskInfo.getTemplate());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The ".jpg" path has its last three characters replaced with "off", and writeFile
			// then turns that "off" into "txt". So "/g/a.jpg" becomes "/g/a.off" and finally
			// "/g/a.txt".
			writeFile(dataJson.toString(), filePath.substring(0, filePath.length() - 3) + "off");
			uploadFileMessage(dataJson,filePath,title);
		}
	}

	/**
	 * 将元数据写入文件中
	 * @param fileMataDate
	 * @param filePath
	 */
	public void writeFile(String fileMataDate, String filePath) {
		// Skipped when the metadata is empty or the path has no "off". Only the last "off" in the path
		// is replaced, so "/offline/a.off" becomes "/offline/a.txt".
		if (fileMataDate != null && !"".equals(fileMataDate) && filePath.contains("off")) {
			String s = filePath.substring(0, filePath.lastIndexOf("off")) + "txt" + filePath.substring(filePath.lastIndexOf("off") + 3);
			ArrayList<KV> kvs = KV.toList(fileMataDate);
			JSONObject json = KV.toJson(kvs);
			FileUtils.writeLogFileSdcard(s, json.toString(), false);
		}
	}

	/**
	 * 获取以.jpg文件形式的路径
	 * @param index
	 * @param group
	 * @return
	 */
	private synchronized String getImageFilePath(int index, int group) {
		String pathStr = ImaqTaskManager.getGroupDir(mUserInfo, mTaskInfo, group);
		String name = TaskManagerToZkt.getInstance().getTaskItemNameAddTime(mUserInfo, mTaskInfo, "" + group, "" + index);
		pathStr += "/" + name + ".jpg";
		return pathStr;
	}

	/**
	 * 获取以.off为格式的图片路径
	 * @param index
	 * @param group
	 * @return
	 */
	public synchronized String getOffImageFilePath(int index, int group) {
		String pathStr = ImaqTaskManager.getGroupDir(mUserInfo, mTaskInfo, group);
		String name = TaskManagerToZkt.getInstance().getTaskItemNameAddTime(mUserInfo, mTaskInfo, "" + group, "" + index);
		pathStr += "/" + name + ".off";
		return pathStr;
	}

	/**
	 * 文件和元数据信息上传
	 * @param matadate
	 * @param filePath
	 * @param tag
	 */
	public void uploadFileMessage(JSONObject matadate, String filePath,String tag) {
		// Any exception, such as a missing login or task, is swallowed, and nothing is queued.
		try {
			File file = new File(filePath);
			LoginResult loginResult = UserManager.getInstance().getLogin().getLoginResult();	
			String authorization = UrlConfig.getAuthorization(loginResult.getAccessToken());			
			TaskDataUploadingCallback callback = new TaskDataUploadingCallback(mTaskInfo, authorization);
			UploadData uploadData = new UploadData();
			uploadData.setContainerName("" + mTaskInfo.getTaskId());
			uploadData.setQueueName(TaskManagerToZkt.getTemplate(mTaskInfo.getTemplate()));
			uploadData.setFile(file);
			uploadData.setFileTab(tag);
			// The blob name is the task's unique value followed by "/" and the file name, and the
			// container is the task id.
			uploadData.setBlobName(TaskManagerToZkt.getUnique(mTaskInfo) + "/" + file.getName());
			ArrayList<KV> kvs = KV.toList(matadate.toString());
			uploadData.setMetadata(kvs);
			UploadManager.getInstance().addData(uploadData,mTaskInfo, callback);
		} catch (Exception e) {
		} 
	}
	
	/**
	 * 从txt文件中读取图片路径和元数据信息
	 * @param filePath
	 * @param mTaskInfo
	 */
	public static void uploadFileMessage(String filePath,TaskInfo mTaskInfo) {
		// The metadata file is found by replacing "jpg" with "txt" in the path, for example
		// "/g/a.jpg" becomes "/g/a.txt".
		String infoFilePath = filePath.replace("jpg", "txt");
		String content = FileUtils.readFile(infoFilePath);
		try {
			JSONObject json = new JSONObject(content);
			// A missing "title", an unreadable file or a missing login throws and is logged, so
			// nothing is queued.
			String title = json.getString("title");
			File file = new File(filePath);
			LoginResult loginResult = UserManager.getInstance().getLogin().getLoginResult();
			String authorization = UrlConfig.getAuthorization(loginResult.getAccessToken());
			TaskDataUploadingCallback callback = new TaskDataUploadingCallback(mTaskInfo, authorization);
			UploadData uploadData = new UploadData();
			uploadData.setContainerName("" + mTaskInfo.getTaskId());
			uploadData.setQueueName(TaskManagerToZkt.getTemplate(mTaskInfo.getTemplate()));
			uploadData.setFile(file);
			uploadData.setFileTab(title);
			uploadData.setBlobName(TaskManagerToZkt.getUnique(mTaskInfo) + "/" + file.getName());
			// Here the metadata is built from the parsed JSON object, while the instance method
			// builds it from the JSON string.
			ArrayList<KV> kvs = KV.toList(json);
			uploadData.setMetadata(kvs);
			UploadManager.getInstance().addData(uploadData,mTaskInfo, callback);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
}
