/*
 * Holds one queued upload file's path, size, state and owning task as a plain serializable bean.
 * The uploaded-files list reads its path, size and time for each row.
 */
package com.calvavik.client.business.setting.upload;

import java.io.Serializable;

/**
 * One file in the upload queue: a row of the FinalDb database "dbupv3". state follows
 * UploadTaskFileState (1 not started, 2 uploading, 3 in blob storage, 4 registered on the server,
 * 5 failed, 6 failed for good).
 */
public class UploadFileInfo implements Serializable {

	/**
	 * Serialized instances only read back while this id matches; changing it makes stored or
	 * passed copies fail to deserialize.
	 */
	private static final long serialVersionUID = 2816349541108462302L;

	private int id;
	/**
	 * filePath and fileSize are public as well as reachable through their accessors, so they can
	 * be changed without going through the setters.
	 */
	public String filePath;
	public long fileSize;
	private int state;
	private long indexFile;
	private int blockId;
	private String userId;
	private String taskName;
	private int taskId;
	private int seriesNumber;
	private int template;
	private double schedule;
	private String time;

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public long getIndexFile() {
		return indexFile;
	}

	public void setIndexFile(long indexFile) {
		this.indexFile = indexFile;
	}

	public void setBlockId(int blockId) {
		this.blockId = blockId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public int getTaskId() {
		return taskId;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public int getSeriesNumber() {
		return seriesNumber;
	}

	public void setSeriesNumber(int seriesNumber) {
		this.seriesNumber = seriesNumber;
	}

	public int getTemplate() {
		return template;
	}

	public void setTemplate(int template) {
		this.template = template;
	}

	public void setSchedule(double schedule) {
		this.schedule = schedule;
	}

	/**
	 * Shown unparsed as the row's time text, so its format is whatever the writer stored.
	 */
	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
