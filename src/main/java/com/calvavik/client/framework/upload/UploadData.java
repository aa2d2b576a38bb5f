/*
 * Carries one upload: the file, the account, container, queue and blob names, a title tab, the
 * metadata pairs and the owning task. UploadManager.addData fills in the account name and task
 * info. blobUrl builds the address from the account, container and blob names, and the metadata
 * goes out with the block-list commit.
 */
package com.calvavik.client.framework.upload;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.framework.data.KV;

/**
 * One file to upload: where it goes (storage account, container, blob), what describes it (metadata,
 * title tab) and the task it belongs to.
 */
public class UploadData implements Serializable {

	/**
	 * Fixed so serialized copies keep matching this class; changing it stops older serialized
	 * forms from deserializing.
	 */
	private static final long serialVersionUID = 3410512786413312094L;

	private File file;
	private String accoutName = "";
	private String containerName = "";
	private String queueName = "";
	private String blobName = "";
	private String fileTab = "";
	/**
	 * Starts null, like taskInfo; UploadManager.put sends no metadata headers when the list is
	 * null.
	 */
	private List<KV> metadata;
	private TaskInfo taskInfo;

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public String getAccoutName() {
		return accoutName;
	}

	public void setAccoutName(String accoutName) {
		this.accoutName = accoutName;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public String getBlobName() {
		return blobName;
	}

	public void setBlobName(String blobName) {
		this.blobName = blobName;
	}

	public String getFileTab() {
		return fileTab;
	}

	public void setFileTab(String fileTab) {
		this.fileTab = fileTab;
	}

	public List<KV> getMetadata() {
		return metadata;
	}

	public void setMetadata(List<KV> metadata) {
		this.metadata = metadata;
	}

	public TaskInfo getTaskInfo() {
		return taskInfo;
	}

	public void setTaskInfo(TaskInfo taskInfo) {
		this.taskInfo = taskInfo;
	}
}
