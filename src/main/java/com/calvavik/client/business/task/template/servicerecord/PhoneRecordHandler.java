/*
 * Routes a task either to the recording screen or to the default handling, and builds file-name
 * prefixes for recordings. handle first saves the task id and series number to offlinelastTask.txt
 * in the user's directory. It then opens ServiceRecordFragment if the task's info.txt exists, the
 * file PhoneRecordAction writes, and otherwise falls back to TaskHandler.handle. makePrefix and
 * makePrefix2 build underscore-separated names with numbers zero-padded to four digits.
 */
package com.calvavik.client.business.task.template.servicerecord;

import android.os.Bundle;

import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.task.TaskHandler;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.util.IOUtil;

import java.io.File;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneRecordHandler extends TaskHandler {

    /**
     * Pads to at least four digits: 7 becomes "0007", while 12345 keeps all five digits.
     */
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0000");

    @Override
    public boolean handle(UserInfo userInfo, TaskInfo taskInfo, BaseFragment fragment) {
        // check info
        String taskDir = TaskManagerToZkt.getTaskDir(userInfo, taskInfo);
        File taskInfoFile = new File(taskDir, "info.txt");
        String lastTaskPath=UserManager.getUserDir(userInfo)+"/offlinelastTask.txt";
        JSONObject jsonObj = new JSONObject();;
        try {
            jsonObj.put("taskId",taskInfo.getTaskId());
            jsonObj.put("seriesNumber", taskInfo.getSeriesNumber());
        }catch (JSONException e){
            e.printStackTrace();
        }
        // Written on every call, before the info.txt check, and overwritten each time, so it holds
        // only the latest task.
        IOUtil.writeFile(new File(lastTaskPath), jsonObj.toString(), false);

        boolean result = false;
        if (taskInfoFile.exists()) {
            Bundle args = new Bundle();
            args.putSerializable("userInfo", userInfo);
            args.putSerializable("taskInfo", taskInfo);
            ServiceRecordFragment subFragment = new ServiceRecordFragment();
            subFragment.setArguments(args);
            fragment.addFragment(subFragment);

            result = true;
        } else {
            // Without info.txt, the base TaskHandler decides what happens, and its result is
            // returned unchanged.
            result = super.handle(userInfo, taskInfo, fragment);
        }

        return result;
    }

    @Override
    protected void checkUpload(UserInfo userInfo, TaskInfo taskInfo, File serialNumberDir, String authorization) {


            super.checkUpload(userInfo, taskInfo, serialNumberDir, authorization);
    }

    /**
     * Example: user id u1, task id 42 and series number 3 give "u1_42_0003_"; the trailing
     * underscore lets makePrefix2 append directly.
     */
    public static String makePrefix(UserInfo userInfo, TaskInfo taskInfo) {
        StringBuilder prefixSb = new StringBuilder();
        prefixSb.append(userInfo.getUserId()).append("_").append(taskInfo.getTaskId())
                .append("_").append(DECIMAL_FORMAT.format(taskInfo.getSeriesNumber())).append("_");

        return prefixSb.toString();
    }

    /**
     * Appends a padded index to a prefix, so "u1_42_0003_" with index 5 gives "u1_42_0003_0005_".
     */
    public static String makePrefix2(String prefix, int index) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(DECIMAL_FORMAT.format(index)).append("_");

        return sb.toString();
    }
}
