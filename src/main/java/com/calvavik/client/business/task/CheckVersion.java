/*
 * Decides whether the installed app's versionCode meets a minimum "version" from task
 * configuration. isCurrentVersion reads the JSON of the task's last template under "configuraion",
 * and isCurrentVersion2 reads the task's record configuration directly. Both treat absent or
 * unparsable configuration, or a missing "version" key, as current.
 */
package com.calvavik.client.business.task;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.calvavik.client.MyApp;
import com.calvavik.client.business.task.template.TemplateInfo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckVersion {

	/**
	 * Returns false only for a null task, or when the required version exceeds the installed one;
	 * for example, version 12 with versionCode 10 gives false.
	 */
	public static boolean isCurrentVersion(TaskInfo mTaskInfo) {
		boolean isCurrentVersion = false;

		List<TemplateInfo> templateInfos = null;
		if (mTaskInfo != null) {
			templateInfos = mTaskInfo.getTemplateInfos();
			if (templateInfos != null && templateInfos.size() >= 1) {
				TemplateInfo template = templateInfos.get(templateInfos.size() - 1);// 获取当前的模板
				if (template == null) {
					isCurrentVersion = true;
					return isCurrentVersion;
				}

				String config = template.getJson();
				JSONObject json = null;
				try {
					json = new JSONObject(config);
					json = json.getJSONObject("configuraion");// 当配置文件为非json格式时，这里会出现异常
				} catch (JSONException e1) {

					return true;
				}
				if (json == null) {
					isCurrentVersion = true;
					return isCurrentVersion;
				}
				int version = 0;

				if (json.has("version")) {

					try {
						version = json.getInt("version");
					} catch (JSONException e) {
						// A non-integer "version" leaves version at 0, which any versionCode
						// passes.
						e.printStackTrace();
					}
					int code = getOTSVersionCode();
					if (code >= version) {// 当前版本不低于要求的版本
						isCurrentVersion = true;
					}

				} else {
					isCurrentVersion = true;
				}
			} else {
				isCurrentVersion = true;
			}
		}

		return isCurrentVersion;
	}

	public static boolean isCurrentVersion2(TaskInfo mTaskInfo) {
		// Starts true, so only a parsed "version" above the installed code returns false;
		// {"version":5} with versionCode 7 stays true.
		boolean isCurrentVersion = true;
		String r = mTaskInfo.getRecordConfigure();

		JSONObject json = null;
		try {
			json = r == null ? null : new JSONObject(r);
		} catch (JSONException e1) {

			return isCurrentVersion;
		}
		if (json == null) {
			return isCurrentVersion;
		}
		int version = 0;
		if (json.has("version")) {

			try {
				version = json.getInt("version");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			int code = getOTSVersionCode();
			if (code >= version) {// 当前版本不低于要求的版本
				isCurrentVersion = true;
			} else {
				isCurrentVersion = false;
			}

		}

		return isCurrentVersion;
	}

	/**
	 * Reads the versionCode of this app's own package from PackageManager.
	 */
	public static int getOTSVersionCode() {
		int versionCode = 0;

		// ---get the package info---
		PackageManager pm = MyApp.getApp().getPackageManager();
		PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo(MyApp.getApp().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		versionCode = pi.versionCode;

		return versionCode;
	}

}
