/*
 * Runs as a template action: it saves the collected key-value data as JSON to info.txt in the
 * task's directory. It then opens a PictureTemplate fragment and passes it that data, the user,
 * the task and the same directory for pictures.
 */
package com.calvavik.client.business.task.template.lbs;

import android.os.Bundle;

import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.business.task.template.PictureTemplate;
import com.calvavik.client.business.task.template.TemplateInfo;
import com.calvavik.client.business.task.template.action.IAction;
import com.calvavik.client.framework.data.KV;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.util.IOUtil;

import java.io.File;
import java.util.ArrayList;

public final class LBSAction implements IAction<KV> {
    @Override
    public void execute(UserInfo userInfo, TaskInfo taskInfo,
            TemplateInfo templateInfo, ArrayList<KV> datas,
            BaseFragment baseFragment) {
        // The task directory is the shared location for both the saved data and the pictures taken
        // next.
        String root = TaskManagerToZkt.getTaskDir(userInfo, taskInfo);
        IOUtil.writeFile(new File(root + "/info.txt"), KV.toJson(datas).toString(), false);
        PictureTemplate fragment = new PictureTemplate();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("metaData", datas);
        // Uses the task's second template info (index 1), not the templateInfo argument, so the
        // task must list at least two templates or get throws.
        bundle.putParcelable("templateInfo", taskInfo.getTemplateInfos().get(1));
        bundle.putSerializable("userInfo", userInfo);
        bundle.putSerializable("taskInfo", taskInfo);
        // The picture template gets the directory that info.txt was just written to, so both end
        // up side by side.
        bundle.putString("picDirPath",root);
        fragment.setArguments(bundle);
        baseFragment.addFragment(fragment);
    }
}
