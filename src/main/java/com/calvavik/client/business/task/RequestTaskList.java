/*
 * Fetches one page of the general task list by type. It passes null authorization, and the
 * constructor replaces every default field value.
 */
package com.calvavik.client.business.task;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.framework.net.RequestGet;

public class RequestTaskList extends RequestGet<TaskList> {
	private int pagenum = 1;
	private int pagesize = 10;
	private int taskType=4;
	public RequestTaskList(int type,int num,int size) {
		taskType = type;
		pagenum = num;
		pagesize = size;

	}

	@Override
	public TaskList request() {
		DebugLog.d(getTag(), "request()");
		String url = "http://api.taskhub.example/api/task/list?pageNumber=" + pagenum
				+ "&pageSize=" + pagesize + "&type=" + taskType;
		return get(url, null);
	}

}
