/*
 * Keeps, in one process-wide instance, a map from each capture group to its image list. It also
 * has static helpers that build zero-padded group and image ids and find or create a group's
 * folder under the task directory. Each image list ends with a placeholder entry: addImage inserts
 * before the last item, and getTotleImageCount leaves one item per group out of its count.
 */
package com.calvavik.client.business.task.template.imaq;

import android.text.TextUtils;

import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ImaqTaskManager {

	private static ImaqTaskManager instance = new ImaqTaskManager();
	
	// 当前所有组及其图片
	private Map<Group, List<Image>> groups = new HashMap<Group, List<Image>>();

	public static ImaqTaskManager getInstance() {
		return instance;
	}

	private ImaqTaskManager() {
	}

	public void put(Group group, List<Image> images) {
		groups.put(group, images);
	}

	public List<Image> deleteGroup(Group group) {
		// Returns null both when the map is empty and when the group is not present.
		if (groups == null || groups.isEmpty()) {
			return null;
		}
		return groups.remove(group);
	}

	/**
	 * 拍摄组总数
	 */
	public int totleGroup() {
		return groups.size();
	}

	/**
	 * 所有组的图片总数，每组不计最后一个占位项
	 */
	public int getTotleImageCount() {
		int totle = 0;
		for (Group group : groups.keySet()) {
			// Each list is expected to hold at least the placeholder; [a, b, placeholder] adds 2.
			totle += groups.get(group).size() - 1;
		}
		return totle;
	}

	/**
	 * Unlike getTotleImageCount, this count includes the placeholder.
	 */
	public int getImageCount(Group whichGroup) {
		if (groups == null || groups.get(whichGroup) == null) {
			return 0;
		}
		return groups.get(whichGroup).size();
	}

	/**
	 * The live map is returned, so callers' changes affect every later lookup.
	 */
	public Map<Group, List<Image>> getGroups() {
		return groups;
	}

	public void addImage(Group whichGroup, Image image) {
		// Lookups go through HashMap, so they depend on Group's equals and hashCode.
		List<Image> images = groups.get(whichGroup);
		if (images == null) {
			return;
		}
		if (images.isEmpty()) {
			images.add(image);
		} else {
			// The last item is moved back to the end: [a, P] with b added becomes [a, b, P]. An
			// unknown group is ignored.
			Image beforeImage = images.remove(images.size() - 1);
			images.add(image);
			images.add(beforeImage);
		}
	}

	public List<Image> getImages(Group whichGroup) {
		return groups.get(whichGroup);
	}

	/**
	 * 清空所有组
	 */
	public void clean() {
		// A new map replaces the old one, so maps returned earlier by getGroups keep the old
		// groups.
		groups = new HashMap<Group, List<Image>>();
	}

	private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat(
			"0000");
	private static final String GROUP_ID_PREFIX = "G";

	/**
	 * The number is padded to four digits: 12 gives "G0012", and 12345 gives "G12345" since
	 * nothing is cut.
	 */
	public static String makeGroupId(int initGroupId) {
		return GROUP_ID_PREFIX + DECIMAL_FORMAT.format(initGroupId);
	}

	/**
	 * The id joins userId, taskId, the four-digit series number, groupId, the four-digit photo
	 * number and the current milliseconds with underscores; ImaqTaskHandler reads the last part
	 * back as a date.
	 */
	public static String makeImageId(UserInfo user, TaskInfo task,
			String groupId, int initPhotoId) {
		StringBuilder sb = new StringBuilder();
		sb.append(user.getUserId()).append("_").append(task.getTaskId())
				.append("_")
				.append(DECIMAL_FORMAT.format(task.getSeriesNumber()))
				.append("_").append(groupId).append("_")
				.append(DECIMAL_FORMAT.format(initPhotoId)).append("_")
				.append(System.currentTimeMillis());
		return sb.toString();
	}

	/**
	 * Creates the folder if it is missing and returns "" when the task directory is empty or the
	 * folder cannot be made.
	 */
	public static String getGroupDir(UserInfo user, TaskInfo task, Group group) {
		String path = TaskManagerToZkt.getTaskDir(user, task);
		if (TextUtils.isEmpty(path)) {
			return "";
		}
		path += "/" + group.getGroupId();
		File dir = new File(path);
		if (dir.exists() || dir.mkdirs()) {
			return path;
		}
		return "";
	}

	/**
	 * Same as the Group version, but the folder name is built from the number with makeGroupId.
	 */
	public static String getGroupDir(UserInfo user, TaskInfo task, int groudId) {
		String path = TaskManagerToZkt.getTaskDir(user, task);
		if (TextUtils.isEmpty(path)) {
			return "";
		}
		path += "/" + makeGroupId(groudId);
		File dir = new File(path);
		if (dir.exists() || dir.mkdirs()) {
			return path;
		}
		return "";
	}

}
