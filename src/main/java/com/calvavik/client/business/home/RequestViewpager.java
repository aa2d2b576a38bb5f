/*
 * Fetches banner data with a GET request and returns an empty Viewpager instead of throwing when
 * the request fails.
 */
package com.calvavik.client.business.home;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.framework.net.RequestGet;

class RequestViewpager extends RequestGet<Viewpager>{
@Override
public  Viewpager request() {
    Viewpager  viewpager;
    try{
        viewpager = get("http://banner-host.example/banner.json", null);
    }catch(Exception e){
        DebugLog.e(getTag(), "request()", e);
        viewpager = new Viewpager();
    }
    return  viewpager;
}
}
