package com.calvavik.client.business.task.template.thirdupload;

/**
 * One row of the upload lists: a file's name, path, size text and time text, and whether that
 * time is today.
 */
public class ThirdUploadData {
	private String fileName;
	private String filePath;
	private String fileLength;
	private String time;
	private boolean today;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileLength() {
		return fileLength;
	}

	public void setFileLength(String fileLength) {
		this.fileLength = fileLength;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public boolean isToday() {
		return today;
	}

	public void setToday(boolean today) {
		this.today = today;
	}
}
