/*
 * Saves a task as a .taskInfo object under both task directories. If the task's first template is
 * of display type, it opens TaskHandlerActivity with the template's name as the fragment class to
 * show. handle returns false only when that display template has an empty name or the launch
 * throws. Every other path, including tasks with no templates or with a non-display first
 * template, returns true after the save. checkUpload has an empty body.
 */
package com.calvavik.client.business.task;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.calvavik.client.MyApp;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.task.template.TemplateInfo;
import com.calvavik.client.business.task.template.TemplateType;
import com.calvavik.client.framework.ui.fragment.BaseFragment;

import java.io.File;
import java.util.List;

/**
 * @explain 任务处理入口，生成以.taskInfo结尾的任务文件。
 * 
 */
public class TaskHandler {

	private static final String TAG = TaskHandler.class.getSimpleName();

	/**
	 * 任务跳转。
	 */
	public boolean handle(UserInfo userInfo, TaskInfo taskInfo,
			BaseFragment fragment) {
		DebugLog.d(TAG, "handle()");
		// These are the same two paths that TaskFormFragment.onCreate writes, so both task
		// directories hold the task.
		String fileName = TaskManagerToZkt.getTaskDir(userInfo, taskInfo)
				+ "/.taskInfo";

		String fileName2 = TaskManagerToZkt.getTaskDir2(userInfo, taskInfo)
				+ "/.taskInfo";

		MyApp.getApp().getSetting().saveObject(fileName, taskInfo);
		MyApp.getApp().getSetting().saveObject(fileName2, taskInfo);
		List<TemplateInfo> templateInfos = taskInfo.getTemplateInfos();
		if (templateInfos != null && !templateInfos.isEmpty()) {
			// Only the first template is examined; any later entries in the list are ignored.
			TemplateInfo templateInfo = templateInfos.get(0);
			if (TemplateType.display == TemplateType.valueOf(templateInfo
					.getType())) {

				String templateName = templateInfo.getName();
				DebugLog.d(TAG, "handle() templateName = " + templateName);
				if (TextUtils.isEmpty(templateName)) {
					return false;
				} else {
					try {
						Activity activity = fragment.getActivity();
						Intent intent = new Intent(activity,
								TaskHandlerActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("userInfo", userInfo);
						bundle.putSerializable("taskInfo", taskInfo);
						bundle.putParcelable("templateInfo", templateInfo);
						// TaskHandlerActivity receives the arguments under fragment_args and the
						// fragment class name under fragment_class.
						intent.putExtra("fragment_args", bundle);
						intent.putExtra("fragment_class", templateName);
						activity.startActivity(intent);
					} catch (Exception e) {
						DebugLog.e(TAG, "handle()", e);
						return false;
					}
				}
			}
		}
		return true;
	}

	protected void checkUpload(UserInfo userInfo, TaskInfo taskInfo,
			File serialNumberDir, String authorization) {

	}
}
