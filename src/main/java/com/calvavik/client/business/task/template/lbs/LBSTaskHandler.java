/*
 * Handles a location task by opening a LocationFragment, which gets the user and the task as
 * serialized arguments. Upload checking is left to the base class, with a debug log added after
 * it.
 */
package com.calvavik.client.business.task.template.lbs;

import android.os.Bundle;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.task.TaskHandler;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.framework.ui.fragment.BaseFragment;

import java.io.File;

public final class LBSTaskHandler extends TaskHandler {
    private static final String TAG = LBSTaskHandler.class.getSimpleName();

    @Override
    public boolean handle(UserInfo userInfo, TaskInfo taskInfo,
            BaseFragment baseFragment) {
        DebugLog.d(TAG, "handle()");
        Bundle bundle = new Bundle();
        bundle.putSerializable("userInfo", userInfo);
        bundle.putSerializable("taskInfo", taskInfo);
        LocationFragment locationFragment = new LocationFragment();
        locationFragment.setArguments(bundle);
        // The fragment is added through the caller's fragment, so it opens from the screen that
        // started the task.
        baseFragment.addFragment(locationFragment);
        // This handler returns false in every case, after the fragment is queued.
        return false;
    }

    @Override
    protected void checkUpload(UserInfo userInfo, TaskInfo taskInfo, File dir,
            String authorization) {
        // The base check runs first; this override only adds the log line.
        super.checkUpload(userInfo, taskInfo, dir, authorization);
        DebugLog.d(TAG, "checkUpload()");
    }

}
