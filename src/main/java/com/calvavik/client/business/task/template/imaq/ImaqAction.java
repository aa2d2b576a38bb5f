/*
 * Creates a new capture group from the configuration in the task's second template and gives it a
 * group folder. It then registers the group in the ImaqTaskManager singleton with a one-item image
 * list, saves the group as JSON in info.txt in its folder, and opens ImageShowFragment with the
 * user, task and group as arguments. If the configuration cannot be read, fixed defaults are used
 * instead, and the once flag decides how the folder id is chosen.
 */
package com.calvavik.client.business.task.template.imaq;

import android.os.Bundle;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.business.task.template.TemplateInfo;
import com.calvavik.client.business.task.template.action.IAction;
import com.calvavik.client.framework.data.KV;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.util.IOUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

import org.json.JSONObject;

public final class ImaqAction implements IAction<KV> {

	@Override
	public void execute(UserInfo userInfo, TaskInfo taskInfo,
			TemplateInfo template, ArrayList<KV> metadata,
			BaseFragment context) {
		Group group = new Group();
		group.setKVs(metadata);
		// The configuration comes from the JSON of template info index 1. Bad JSON or any missing
		// required key jumps to the catch block, which overwrites the numeric fields even if some
		// were already set.
		try {
			JSONObject object = new JSONObject(taskInfo.getTemplateInfos()
					.get(1).getJson());
			JSONObject configuration = object.getJSONObject("configuration");
			group.setMinGroupNum(configuration.getInt("minGroupNum"));
			group.setRemarkText(configuration.getString("remarkText"));
			group.setMaxGroupNum(configuration.getInt("maxGroupNum"));
			group.setMinPicNum(configuration.getInt("minImageNum"));
			group.setMaxPicNum(configuration.getInt("maxImageNum"));
			group.setTaskType(configuration.getInt("taskType"));
			if (configuration.has("once"))
				group.setOnce(configuration.getBoolean("once"));
			if (configuration.has("minResolution"))
				group.setMinResolution(configuration.getLong("minResolution"));
			else
				group.setMinResolution(0);
			if (configuration.has("isRemark"))
				group.setRemark(configuration.getBoolean("isRemark"));
		} catch (Exception e) {
			// Defaults are 1 to 100 groups, 1 to 100 pictures, task type 1, resolution 0 and not
			// once; remarkText and the remark flag keep whatever was set before the failure.
			DebugLog.e(this.getClass().getSimpleName(), "action()", e);
			group.setMinGroupNum(1);
			group.setMaxGroupNum(100);
			group.setMinPicNum(1);
			group.setMaxPicNum(100);
			group.setTaskType(1);
			group.setMinResolution(0);
			group.setOnce(false);
		}

		// Folders G0001, G0002 and so on are checked in order, and the first one that is missing
		// or holds fewer than minPicNum .jpg/.mp4 files is used. For example, with minPicNum 3, if
		// G0001 holds three jpgs and G0002 holds one, G0002 is emptied, deleted and chosen.
		if (!group.isOnce()) {
			String path = TaskManagerToZkt.getTaskDir(userInfo, taskInfo);
			File dir = new File(path);
			int index = 1;
			while (true) {
				String groupId = ImaqTaskManager.makeGroupId(index);
				File groupDir = new File(dir, groupId);
				if (!groupDir.exists()) {
					group.setGroupId(groupId);
					break;
				} else {
					File[] files = groupDir.listFiles(new FileFilter() {
						@Override
						public boolean accept(File pathname) {
							return pathname.isFile()
									&& (pathname.getName().contains(".jpg") || pathname.getName().contains(".mp4"));
						}
					});
					// listFiles returns null when the path is not a readable directory, so that
					// case also takes the clearing branch.
					if (files != null
							&& files.length >= group.getMinPicNum()) {
						index++;
						continue;
					} else {
						// 如果这个组文件夹内容有误
						// 清空这个组
						files = groupDir.listFiles();
						if (files != null && files.length > 0) {
							for (File f : files)
								f.delete();
						}
						groupDir.delete();
						group.setGroupId(groupId);
						break;
					}
				}
			}
		} else {
			// Once-only tasks always reuse G0001 without checking its contents.
			group.setGroupId(ImaqTaskManager.makeGroupId(1));
		}

		// The first entry becomes the trailing placeholder: ImaqTaskManager.addImage inserts real
		// images before the last item, and getTotleImageCount leaves one item per group out of its
		// count.
		ArrayList<Image> images = new ArrayList<Image>();
		images.add(new Image());
		ImaqTaskManager.getInstance().put(group, images);

		// 把组存放到缓存文件
		String path = ImaqTaskManager.getGroupDir(userInfo, taskInfo, group);
		File info = new File(path + "/info.txt");
		IOUtil.writeFile(info, group.toJson().toString(), false);

		// 切换界面
		ImageShowFragment fragment = new ImageShowFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("userInfo", userInfo);
		bundle.putSerializable("taskInfo", taskInfo);
		bundle.putParcelable("group", group);
		fragment.setArguments(bundle);
		context.addFragment(fragment);

	}

}
