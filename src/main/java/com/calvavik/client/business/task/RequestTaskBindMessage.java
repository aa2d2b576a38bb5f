/*
 * Fetches the binding details of a task with an authorized GET keyed by task id. The access token
 * comes from the current login at request time.
 */
package com.calvavik.client.business.task;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.account.login.LoginResult;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.framework.net.RequestGet;
import com.calvavik.client.framework.net.RequestResult;

class RequestTaskBindMessage extends RequestGet<RequestResult> {

    private String taskId = "";

    public RequestTaskBindMessage(String taskId) {
        this.taskId = taskId;

    }

    @Override
    public RequestResult request() {
        DebugLog.d(getTag(), "request()");

        // Any exception, such as no login result, is logged below, and this empty result is
        // returned instead.
        RequestResult requestResult = new RequestResult();
        try {
            LoginResult loginResult = UserManager.getInstance().getLogin()
                    .getLoginResult();
            String authorization = UrlConfig.getAuthorization(loginResult
                    .getAccessToken());

            String url = "https://api.taskhub.example/api/binding/get?id="
                    + taskId;
            requestResult = get(url, authorization);
        } catch (Exception e) {
            DebugLog.e(getTag(), "request()", e);

        }
        return requestResult;
    }

}
