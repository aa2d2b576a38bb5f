/*
 * Fetches one page of the logged-in user's tasks, filtered by state and type, with an authorized
 * GET. The token is read at request time, and any failure is logged and yields an empty TaskList.
 */
package com.calvavik.client.business.task;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.account.login.LoginResult;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.framework.net.RequestGet;

public class RequestMyTaskList extends RequestGet<TaskList> {
    private String taskType = "";
    private int taskState;
    private int pageNumber = 1;
    private int pageSize = 10;

    /**
     * With this constructor, taskState keeps the int default 0, and pages start at 1 with 10
     * items.
     */
    public RequestMyTaskList(String taskType) {
        this.taskType = taskType;

    }

    public RequestMyTaskList(String taskType, int taskState, int pageNumber, int pageSize) {
        this.taskType = taskType;
        this.taskState = taskState;
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
    }

    @Override
    public TaskList request(){
        DebugLog.d(getTag(), "request()");
        TaskList taskList = new TaskList();
        try{
            LoginResult loginResult = UserManager.getInstance().getLogin().getLoginResult();
            String authorization = UrlConfig.getAuthorization(loginResult.getAccessToken());

            // The filter and paging values are appended as given. For example, state 0, page 1,
            // size 10 and type "2" give "taskState=0&pageNumber=1&pageSize=10&type=2".
            String url = "https://api.taskhub.example/api/task/list/my?taskState=" + taskState + "&pageNumber=" + pageNumber + "&pageSize=" + pageSize + "&type=" + taskType;
            taskList = get(url, authorization);
        }catch (Exception e){
            DebugLog.e(getTag(), "request()", e);
        }

        return taskList;
    }

}
