/*
 * Starts a recording session for a record template task. It needs the group directory from
 * RecordTaskHandler's downloader. It saves the writer details as info.txt next to that directory
 * and checks that the group holds a .gcp file. It then opens TaskHandlerActivity hosting
 * RecordingFragemnt and finishes the current activity.
 */
package com.calvavik.client.business.task.template.record;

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
import java.io.FileFilter;
import java.util.ArrayList;

/**
 * 录音采集模板 Action
 */
public final class RecordAction implements IAction<KV> {

	@Override
	public void execute(final UserInfo userInfo, final TaskInfo taskInfo,
			TemplateInfo templateInfo, ArrayList<KV> writerInfo,
			final BaseFragment baseFragment) {

		// Without a downloader or a group directory there is no corpus to record, so only a toast
		// is shown.
		if (RecordTaskHandler.yuliaoDownLoader == null) {
			baseFragment.showToast(R.string.handWrite_none_curpus);
			return;
		}
		
		final File groupDir = RecordTaskHandler.yuliaoDownLoader.getGroupDir();
		
		
		if (groupDir == null) {
			baseFragment.showToast(R.string.handWrite_none_curpus);
			return;
		}
		
		// Adds to the caller's list; info.txt is written before the .gcp check, so it exists even
		// when the check then fails.
		writerInfo.add(new KV("MobileType", Environments.getInstance().getPhoneModel()));
		
		// Saved in the group's parent directory and overwritten, not appended.
		IOUtil.writeFile(new File(groupDir.getParentFile(), "info.txt"), KV.toJson(writerInfo).toString(), false);
		
		// A groupDir that is not a directory skips the .gcp check and goes straight on to launch.
		if (groupDir.isDirectory()) {
			File[] gcpFiles = groupDir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.isFile() && file.getName().endsWith("gcp");
				}
			});
			if (gcpFiles == null || gcpFiles.length <= 0) {
				baseFragment.showToast(R.string.handWrite_none_curpus);
				return;
			}
		}
		
		// Portrait is the default; only a "Screen-orientation" entry with the value "Horizontal"
		// switches to landscape.
		boolean isPortrait = true;
		for (KV kv : writerInfo) {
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
			Bundle bundle = new Bundle();
			bundle.putSerializable("userInfo", userInfo);
			bundle.putSerializable("taskInfo", taskInfo);
			// The fragment receives its arguments under "fragment_args"; the activity reads the
			// orientation flag separately.
			bundle.putSerializable("groupDir", groupDir);
			intent.putExtra("is_portrait", isPortrait);
			intent.putExtra("fragment_args", bundle);
			intent.putExtra("fragment_class", RecordingFragemnt.class.getName());
			activity.startActivity(intent);
			activity.finish();
			
		} catch (Exception e) {
			DebugLog.e(getClass().getSimpleName(), "action()", e);
		}
	}
}
