/*
 * Holds one recording to upload: its task, file name and path, user info as JSON text, user path
 * and the file's bytes.
 */
package com.calvavik.client.business.task.template.record;

import com.calvavik.client.business.task.TaskInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户上传录音文件的实体bean
 * @功能：用户上传的实体类
 */
public class UploadRecordInfo {

	private TaskInfo taskInfo;
	/**录音文件名称*/
	private String fileName;
	/**录音文件路径*/
	private String filePath;
	/**用户信息*/
	private String userInfo;
	/**用户路径*/
	private String userInfoPath;
	/**文件内容*/
	private byte[] fileStr;

	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}
	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	/**
	 * @return the fileStr
	 */
	public byte[] getFileStr() {
		return fileStr;
	}
	/**
	 * @param fileStr the fileStr to set
	 */
	public void setFileStr(byte[] fileStr) {
		// A null array is stored as an empty one, so after any call getFileStr never returns null.
		if (fileStr == null) {
			this.fileStr = new byte[0];
		} else {
			this.fileStr = fileStr;
		}
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public String getUserInfo() {
		return userInfo;
	}
	public void setUserInfo(String userInfo) {
		this.userInfo = userInfo;
	}
	/**
	 * @return the userInfoPath
	 */
	public String getUserInfoPath() {
		return userInfoPath;
	}
	/**
	 * @param userInfoPath the userInfoPath to set
	 */
	public void setUserInfoPath(String userInfoPath) {
		this.userInfoPath = userInfoPath;
	}
	
	public TaskInfo getTaskInfo() {
		return taskInfo;
	}
	public void setTaskInfo(TaskInfo taskInfo) {
		this.taskInfo = taskInfo;
	}
	/**
	 * Returns null when userInfo is null or is not valid JSON, because both exceptions are
	 * swallowed.
	 */
	public JSONObject getUserJson(){
		JSONObject jo = null;
		
		try {
			jo = new JSONObject(userInfo);
		} catch (JSONException e) {
		} catch (NullPointerException e) {
		}
		return jo;
		
		
	}
	
	@Override
	public String toString() {
		// The byte content is left out of the text.
		return "UploadFileData [taskInfo=" + taskInfo + ", fileName="
				+ fileName + ", filePath=" + filePath + ", userInfo="
				+ userInfo + ", userInfoPath=" + userInfoPath + "]";
	}
	
	
}
