/*
 * Fetches a task's metadata, typed as Yuliao, with a GET request authorised by the current login's
 * access token.
 */
package com.calvavik.client.business.task.template.record;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.account.login.LoginResult;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.framework.net.RequestGet;

public final class RequestYuliao extends RequestGet<Yuliao> {

    private String taskId;

    public RequestYuliao(String taskId) {

        this.taskId = taskId;

    }


    @Override
    public Yuliao request() {
        Yuliao result = null;
        try {

            // Any failure in this block, such as a missing login result, is logged and an empty
            // Yuliao is returned instead of an exception.
            LoginResult loginResult = UserManager.getInstance().getLogin().getLoginResult();
            String auth = UrlConfig.getAuthorization(loginResult.getAccessToken());
            // The task id is appended unchanged as the id query parameter.
            String url = "https://api.crowd.example/api/metadata/get?id=" + taskId;
            result = get(url, auth);
        } catch (Exception e) {
            DebugLog.e(getTag(), "request()", e);
            result = new Yuliao();
        }
        return result;
    }

}
