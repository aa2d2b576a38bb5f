/*
 * Wraps a single HTTP GET of a prebuilt URL as a request object for RequestServerManager.
 */
package com.calvavik.client.business.task.template.lbs;

import com.calvavik.client.framework.net.RequestGet;
import com.calvavik.client.framework.net.RequestResult;

class RequestLbsInfo extends RequestGet<RequestResult> {
    private String url = "";

    RequestLbsInfo(String url) {
        this.url = url;
    }

    @Override
    public RequestResult request() {
        return get(url, null);
    }
}
