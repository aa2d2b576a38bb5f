/*
 * Asks the server for a task's series number with an authorized GET keyed by task id. The access
 * token comes from the current login at request time.
 */
package com.calvavik.client.business.task;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.account.login.LoginResult;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.framework.net.RequestGet;

class RequestSeriesNumber extends RequestGet<SeriesNumber> {

    private String taskId = "";

    public RequestSeriesNumber(String taskId) {
        this.taskId = taskId;

    }

    @Override
    public SeriesNumber request() {
        DebugLog.d(getTag(), "request()");
        // Returned unchanged if reading the login, building authorization or the request throws.
        SeriesNumber seriesNumber = new SeriesNumber();
        try{
            LoginResult loginResult = UserManager.getInstance().getLogin().getLoginResult();
            String authorization = UrlConfig.getAuthorization(loginResult.getAccessToken());
            String url = "https://api.taskhub.example/api/task/seriesNumber?id=" + taskId;

            seriesNumber = get(url, authorization);
        }catch (Exception  e){
            DebugLog.e(getTag(),"request()",e);
        }

        return seriesNumber;
    }

}
