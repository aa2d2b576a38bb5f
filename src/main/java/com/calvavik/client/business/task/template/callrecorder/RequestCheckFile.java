package com.calvavik.client.business.task.template.callrecorder;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.account.login.LoginResult;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.framework.net.RequestPostJson;
import com.calvavik.client.framework.net.RequestResult;

import org.json.JSONObject;

final class RequestCheckFile extends RequestPostJson<RequestResult> {

    private JSONObject fileData;

    public RequestCheckFile(JSONObject jo) {
        this.fileData = jo;
    }

    /**
     * Never throws. Any exception, such as one from reading the login, is logged and an empty
     * RequestResult is returned. The authorization token comes from the current login.
     */
    @Override
    public RequestResult request() {
        RequestResult result;
        try {
            LoginResult loginResult = UserManager.getInstance().getLogin().getLoginResult();
            String token = UrlConfig.getAuthorization(loginResult.getAccessToken());

            result = post("https://api.example/microservices/device_adapter.ashx",
                    fileData, token);
        } catch (Exception e) {
            DebugLog.e(getTag(), "request()", e);
            result = new RequestResult();
        }
        return result;
    }
}
