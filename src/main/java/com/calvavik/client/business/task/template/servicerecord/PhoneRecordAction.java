/*
 * Prepares a phone-recording task and then hands off to the help screen. execute saves the
 * collected key-value answers as info.txt in the task directory. It then writes register.dat under
 * the app's tmp/audio/telephone folder, holding that directory and the file-name prefix from
 * PhoneRecordHandler.makePrefix. Finally it starts TaskHandlerActivity showing
 * PhoneRecordHelpFragment and finishes the current activity. The info.txt written here is the file
 * PhoneRecordHandler.handle checks before opening ServiceRecordFragment directly.
 */
package com.calvavik.client.business.task.template.servicerecord;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.base.Environments;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.task.TaskHandlerActivity;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.business.task.template.TemplateInfo;
import com.calvavik.client.business.task.template.action.IAction;
import com.calvavik.client.framework.data.KV;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.util.IOUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public final class PhoneRecordAction implements IAction<KV> {

    private static final String TAG = PhoneRecordAction.class.getSimpleName();

    @Override
    public void execute(UserInfo userInfo, TaskInfo taskInfo, TemplateInfo templateInfo, ArrayList<KV> kvs,
                        BaseFragment fragment) {
        // save info
        String taskDir = TaskManagerToZkt.getTaskDir(userInfo, taskInfo);
        File taskInfoFile = new File(taskDir, "info.txt");
        // The false flag overwrites instead of appending, so running the action again replaces the
        // earlier answers.
        IOUtil.writeFile(taskInfoFile, KV.toJson(kvs).toString(), false);

        File tmpDir = new File(Environments.getInstance().getMyDir(), "tmp/audio/telephone/");
        // Creates the folder and any missing parents so the register file below can be written;
        // the result is not checked.
        tmpDir.mkdirs();

        String prefix = PhoneRecordHandler.makePrefix(userInfo, taskInfo);

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("taskDir", taskDir);
            jsonObj.put("prefix", prefix);
        } catch (Exception e) {
            DebugLog.d(TAG, "execute()", e);
        }

        File registerFile = new File(tmpDir, "register.dat");
        IOUtil.writeFile(registerFile, jsonObj.toString(), false);

        try {
            Activity activity = fragment.getActivity();
            Intent intent = new Intent(activity, TaskHandlerActivity.class);
            Bundle args = new Bundle();
            args.putSerializable("userInfo", userInfo);
            args.putSerializable("taskInfo", taskInfo);
            intent.putExtra("fragment_args", args);
            intent.putExtra("fragment_class", PhoneRecordHelpFragment.class.getName());
            activity.startActivity(intent);
            // Finishing the current activity leaves the newly started help screen in its place.
            activity.finish();
        } catch (Exception e) {
            DebugLog.e(getClass().getSimpleName(), "action()", e);
        }
    }
}
