/*
 * Turns a JSON task-list response into TaskInfo objects held by this result, after the base result
 * class has parsed the same text. parse copies each entry of the "list" array into a TaskInfo and
 * stores the total page count from the top-level "paginatin" object in
 * TestSetting.TaskTestSettings.
 */
package com.calvavik.client.business.task;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.framework.net.RequestResult;
import com.calvavik.client.framework.util.TestSetting;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskList extends RequestResult {
	private static final String TAG = TaskInfo.class.getSimpleName();
	private List<TaskInfo> taskInfos;

	/**
	 * @return the task
	 */
	public List<TaskInfo> getTaskInfos() {
		return taskInfos;
	}

	/**
	 * @param task
	 *            the task to set
	 */
	public void setTaskInfos(List<TaskInfo> task) {
		this.taskInfos = task;
	}

	@Override
	public String toString() {
		return "TaskList [taskInfos=" + taskInfos + super.toString();
	}

	/**
	 * Returns this instance when the list is parsed, or null when the "list" value reads as an
	 * empty string; in that case taskInfos keeps whatever it held before. A missing or mistyped
	 * required field (id, status, image, title, integral, money, memberCount) jumps to the outer
	 * catch, which logs it and returns this instance with only the tasks added up to that point.
	 */
	@Override
	public TaskList parse(String response) {
		TaskList taskList = this;
		super.parse(response);
		try {
			JSONObject responseObject = new JSONObject(response);
			JSONArray listObject = responseObject.optJSONArray("list");

			String tempList = responseObject.getString("list");
			if ("".equals(tempList)) {
				taskList = null;
			} else {
				taskInfos = new ArrayList<TaskInfo>();
				for (int i = 0; i < listObject.length(); i++) {
					JSONObject returnObject = listObject.getJSONObject(i);
					TaskInfo taskinfo = new TaskInfo();
					taskinfo.setTaskId(returnObject.getInt("id"));// 任务id
					if (returnObject.has("singleCount")) {
						taskinfo.setSingleCount(returnObject.getInt("singleCount"));
					}
					taskinfo.setStatus(returnObject.getInt("status"));// 任务状态
					taskinfo.setIcon(returnObject.getString("image"));// 任务图片url
					taskinfo.setName(returnObject.getString("title"));// 任务名字
					taskinfo.setIntegral(returnObject.getString("integral"));// 任务积分
					taskinfo.setPrice(returnObject.getString("money"));// 任务返现
					taskinfo.setApplyCount(returnObject.getString("memberCount"));// 任务申请人数

					try {
						// The text test matches any key containing "participation", including
						// "participationTime". A task that has only that key therefore reaches
						// getInt here, which throws, and the local catch lets the rest of the task
						// be parsed.
						if (returnObject.toString().contains("participation")) {
							int task_participationStatus = returnObject.getInt("participation");// 任务参与条件
							taskinfo.setParticipationType(task_participationStatus);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						if (returnObject.toString().contains("participationTime")) {
							String task_participationTime = returnObject.getString("participationTime");
							taskinfo.setParticipationTime(task_participationTime);

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (returnObject.has("intro")) {
						String task_intro = returnObject.getString("intro"); // 任务描述
						taskinfo.setTaskIntro(task_intro);

					}

					// Pagination is read from the top-level object once per task, so an empty list
					// leaves the stored page count unchanged.
					if (responseObject != null) { // 分页数据
						if (responseObject.has("paginatin")) {
							try {
								String paginatin = responseObject.getString("paginatin");
								if (paginatin != null && !"".equals(paginatin)) {
									TestSetting.TaskTestSettings.setTotalPageNumber(responseObject.getJSONObject("paginatin").getInt("totalPages"));
								}
							} catch (Exception e) {
								DebugLog.e(TAG, "parse()", e);
							}
						}
					}

					taskInfos.add(taskinfo);
				}
			}
		} catch (Exception e) {
			DebugLog.e(TAG, "parse()", e);

		}
		return taskList;
	}

}
