package com.calvavik.client.framework.storage;

import com.calvavik.client.business.task.TaskInfo;

/**
 * The blob storage that uploads go to.
 */
public final class AzureStorage {

	/** Storage account of the China cloud (channel 1). */
	public static final String ACCOUNT_NAME = "calvavikdata";

	private AzureStorage() {
	}

	/** 1: the China cloud (blob.core.chinacloudapi.cn); 2: the global one (blob.core.windows.net). */
	public static int uploadChannel(TaskInfo taskInfo) {
		return 1;
	}
}
