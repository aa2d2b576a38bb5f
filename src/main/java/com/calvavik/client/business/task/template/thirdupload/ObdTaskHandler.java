/*
 * Task handler for this template whose upload check resumes queued third-party uploads from the
 * task's serial-number folder. checkUpload points ThirdUploadUtils.continueUpload at that folder's
 * "thirddata" subfolder with a "select" argument. It passes metadata holding template 5, phone
 * model, GPS and IMEI.
 */
package com.calvavik.client.business.task.template.thirdupload;

import com.calvavik.client.base.Environments;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.task.TaskHandler;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.framework.data.KV;
import com.calvavik.client.framework.lbs.LBS;

import java.io.File;
import java.util.ArrayList;

public class ObdTaskHandler extends TaskHandler {
	@Override
	protected void checkUpload(UserInfo userInfo, TaskInfo taskInfo,final File serialNumberDir,String authorization) {
		String path=serialNumberDir.getAbsolutePath();
		// Example: a folder at "/a/123" gives "/a/123/thirddata".
		ThirdUploadUtils.continueUpload("select",path+"/thirddata", userInfo, taskInfo,getMetadata());
	}
	private ArrayList<KV> getMetadata() {
		String gps="";
		try {
			// Formatted as "longitude,latitude"; gps stays "" if the location lookup throws.
			gps=LBS.getInstance().getAddress().getLongtitude()+","+LBS.getInstance().getAddress().getLatitude();
		} catch (Exception e) {}
		ArrayList<KV> list = new ArrayList<KV>();

		KV kv1 = new KV("template", 5 + "");
		KV kv2 = new KV("MobileType",Environments.getInstance().getPhoneModel());
		KV kv3 = new KV("gps",gps);
		KV kv4 = new KV("imei",Environments.getInstance().getIMEI());
		list.add(kv1);
		list.add(kv2);
		list.add(kv3);
		list.add(kv4);

		return list;
	}
}
