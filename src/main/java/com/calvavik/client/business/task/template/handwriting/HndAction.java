/*
 * Saves the writer-information form once the handwriting material has been downloaded, and then
 * opens the handwriting screen. It writes the form entries and the phone model to an info.txt file
 * next to the group directory. It then copies the same entries into each downloaded HandWrite and
 * starts TaskHandlerActivity with HandWriteFragment, choosing the screen orientation from the
 * form. It relies on HndTaskHandler.handle having already created the static yuliaoDownLoader.
 */
package com.calvavik.client.business.task.template.handwriting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.base.Environments;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.task.TaskHandlerActivity;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.template.TemplateInfo;
import com.calvavik.client.business.task.template.action.IAction;
import com.calvavik.client.framework.data.KV;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.util.IOUtil;

import java.io.File;
import java.util.ArrayList;

public final class HndAction implements IAction<KV> {

    @Override
    public void execute(final UserInfo userInfo, final TaskInfo taskInfo, final TemplateInfo template, final ArrayList<KV> data,
            final BaseFragment baseFragment) {
        DebugLog.e(HndAction.this.getClass().getSimpleName(), "action()");
        File groupDir = null;
        // If HndTaskHandler.handle never created a downloader, the call does nothing at all.
        if (HndTaskHandler.yuliaoDownLoader != null) {
            groupDir = HndTaskHandler.yuliaoDownLoader.getGroupDir();
            if (groupDir != null) {
                // The entry goes into the caller's list, so both info.txt and every HandWrite's
                // writer info include MobileType.
                data.add(new KV("MobileType", Environments.getInstance().getPhoneModel()));
                // info.txt sits in the parent of the group directory, which is where
                // HndTaskHandler.getWriterInfo reads it. Once it exists, later calls to handle
                // skip this form and open the handwriting screen directly.
                IOUtil.writeFile(new File(groupDir.getParentFile(), "info.txt"), KV.toJson(data).toString(), false);
            }
            ArrayList<HandWrite> handWrites = HndTaskHandler.yuliaoDownLoader.getHandWrites();
            if (handWrites != null) {
                for (HandWrite hw : handWrites) {
                    hw.setWriterInfo(data);
                }
                // Portrait is the default; only a "Screen-orientation" entry whose value is
                // exactly "Horizontal" switches to landscape.
                boolean isPortrait = true;
                for (KV kv : data) {
                    if ("Screen-orientation".equals(kv.getKey())) {
                        if ("Horizontal".equals(kv.getValue())) {
                            isPortrait = false;
                            break;
                        }
                    }
                }

                try {
                    final Activity activity = baseFragment.getActivity();
                    Intent intent = new Intent(activity, TaskHandlerActivity.class);
                    Bundle args = new Bundle();
                    args.putSerializable("userInfo", userInfo);
                    args.putSerializable("taskInfo", taskInfo);
                    args.putSerializable("groupDir", groupDir);
                    intent.putExtra("is_portrait", isPortrait);
                    intent.putExtra("fragment_args", args);
                    intent.putExtra("fragment_class", HandWriteFragment.class.getName());
                    activity.startActivity(intent);
                    // Finishing removes the form's activity from the back stack, so Back from the
                    // handwriting screen does not return to it.
                    activity.finish();
                } catch (Exception e) {
                    DebugLog.e(HndAction.this.getClass().getSimpleName(), "action()", e);
                }
            } else {
                // A download that produced no HandWrite list leaves the user on the form with a
                // message.
                baseFragment.showToast(R.string.handWrite_none_curpus);
            }
        }
    }

}
