/*
 * Record-type codes; makeUploadInfo writes RECORD_TYPE into upload info.
 */
package com.calvavik.client.business.task.template.record;

public class RecordConfig {
	/**
	 * 录音类型是1
	 */
	public static int RECORD_TYPE = 1;
	/**
	 * 手机 -- 录音类型是 2
	 */
	public static int RECORD_PHONE_TYPE = 2;

}
