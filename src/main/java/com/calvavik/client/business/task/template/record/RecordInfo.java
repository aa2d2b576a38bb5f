/*
 * Mutable holder for one sentence to be recorded. It carries its task and group ids, its position
 * in the group, its question text and the file paths of its recordings. makeUploadInfo reads only
 * the ids, the queue number, the question text and the mp3 path.
 */
package com.calvavik.client.business.task.template.record;

import com.calvavik.client.business.task.TaskInfo;

/**
 * 录音采集Bean
 */
final class RecordInfo {
	/**
	 * The task id, group id and queueSentence are joined with the user id into upload file names,
	 * such as u1_0003_0007_5.
	 */
	private String taskId;
	private String groupId;
	private TaskInfo taskInfo;
	private String queueSentence; // 第几条语料
	/**
	 * Only its first line is sent as the upload text.
	 */
	private String questionStr; // 需要录音的语料
	
	/**
	 * makeUploadInfo uses this only when it ends in "mp3". The text before its first "mp3" is the
	 * base folder for the info.txt, wav and mp3 files.
	 */
	private String recordMp3Path;
	private String recordWavPath;
	private String recordUploadPath;
	private String RecordDwvPath;
	
	
	private int wordCount;	//问题的字数
	public String getRecordDwvPath() {
		return RecordDwvPath;
	}

	public void setRecordDwvPath(String recordDwvPath) {
		RecordDwvPath = recordDwvPath;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getQueueSentence() {
		return queueSentence;
	}

	public void setQueueSentence(String queueSentence) {
		this.queueSentence = queueSentence;
	}

	public String getQuestionStr() {
		return questionStr;
	}

	public void setQuestionStr(String questionStr) {
		this.questionStr = questionStr;
	}

	public String getRecordMp3Path() {
		return recordMp3Path;
	}

	public void setRecordMp3Path(String recordMp3Path) {
		this.recordMp3Path = recordMp3Path;
	}

	public String getRecordUploadPath() {
		return recordUploadPath;
	}

	public void setRecordUploadPath(String recordUploadPath) {
		this.recordUploadPath = recordUploadPath;
	}

	public String getRecordWavPath() {
		return recordWavPath;
	}

	public void setRecordWavPath(String recordWavPath) {
		this.recordWavPath = recordWavPath;
	}

	public TaskInfo getTaskInfo() {
		return taskInfo;
	}

	public void setTaskInfo(TaskInfo taskInfo) {
		this.taskInfo = taskInfo;
	}
	
    public int getWordCount() {
		return wordCount;
	}

	public void setWordCount(int wordCount) {
		this.wordCount = wordCount;
	}
	/**
	 * Lists every field, including the nested TaskInfo.
	 */
	@Override
	public String toString() {
		return "RecordInfo [taskId=" + taskId + ", groupId=" + groupId
				+ ", taskInfo=" + taskInfo + ", queueSentence="
				+ queueSentence + ", questionStr=" + questionStr
				+ ", recordMp3Path=" + recordMp3Path + ", recordWavPath="
				+ recordWavPath + ", recordUploadPath=" + recordUploadPath
				+ ", RecordDwvPath=" + RecordDwvPath + ", wordCount="
				+ wordCount + "]";
	}
	

}
