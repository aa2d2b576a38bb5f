/*
 * Holds the task currently in use and builds the folder paths, file names, cached image paths and
 * template labels used for task data. Folder helpers start from UserManager.getUserDir and mostly
 * lay paths out as user dir/task/<task id>/<series>. They create the folder when it is missing and
 * return "" on null input, an empty user dir, series 0 or a failed mkdirs. Name helpers join user
 * id, task id, series number and a caller-given time with underscores.
 */
package com.calvavik.client.business.task;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.calvavik.client.base.Environments;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.framework.util.BitmapUtil;

import java.io.File;
import java.text.DecimalFormat;

public final class TaskManagerToZkt {

	public static final String KEY_PARAMS = "params";
	public static final String KEY_TASKINFO = "taskInfo";
	public static final String KEY_TASK_ID = "taskId";
	public static final String KEY_INVITE_CODE = "inviteCode";

	/**
	 * Set and read only through the accessors below; the path helpers take their task as an
	 * argument instead.
	 */
	private TaskInfo currentTaskInfo;

	private TaskManagerToZkt() {
	}

	private static class InstanceHolder {
		private static TaskManagerToZkt instance = new TaskManagerToZkt();
	}

	public static TaskManagerToZkt getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * 获取当前任务
	 * @return TaskInfo
	 */
	public TaskInfo getCurrentTaskInfo() {
		return currentTaskInfo;
	}

	/**
	 * 设置当前任务
	 * @param currentTaskInfo
	 */
	public void setCurrentTaskInfo(TaskInfo currentTaskInfo) {
		this.currentTaskInfo = currentTaskInfo;
	}

	/**
	 * Task文件夹编号格式
	 */
	private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat(
			"0000");

	/**
	 * The task id is padded to four digits but the series number is not: task 12, series 3 gives
	 * <user dir>/task/0012/3. Series 0 yields "", as does any failure.
	 */
	public static String getTaskDir(UserInfo user, TaskInfo taskInfo) {
		if (user == null || taskInfo == null) {
			return "";
		}
		String userDir = UserManager.getUserDir(user);
		if (TextUtils.isEmpty(userDir)) {
			return "";
		}
		int taskGroupId = taskInfo.getSeriesNumber();
		if (taskGroupId==0) {
			return "";
		}
		String taskDir = userDir + "/task" + "/" + DECIMAL_FORMAT.format(taskInfo.getTaskId()) + "/" + taskGroupId;
		File file = new File(taskDir);
		if (file.exists()) {
			return taskDir;
		}
		boolean mkdirs = file.mkdirs();
		if (mkdirs) {
			return taskDir;
		}
		return "";
	}

	/**
	 * Same layout as the two-argument form, with the series number given by the caller instead of
	 * read from taskInfo.
	 */
	public static String getTaskDir(UserInfo user, TaskInfo taskInfo,
			int seriesNumber) {
		if (user == null || taskInfo == null) {
			return "";
		}
		String userDir = UserManager.getUserDir(user);
		if (TextUtils.isEmpty(userDir)) {
			return "";
		}
		int taskGroupId = seriesNumber;
		if (taskGroupId==0) {
			return "";
		}
		String taskDir = userDir + "/task" + "/" + DECIMAL_FORMAT.format(taskInfo.getTaskId()) + "/" + taskGroupId;
		File file = new File(taskDir);
		if (file.exists()) {
			return taskDir;
		}
		boolean mkdirs = file.mkdirs();
				if (mkdirs) {
					return taskDir;
				}
		return "";
	}

	/**
	 * Returns <user dir>/task/<padded task id>/temp, which all series of a task share; the series
	 * number must still be non-zero.
	 */
	public static String getTaskImageTempDir(UserInfo user, TaskInfo taskInfo) {
		if (user == null || taskInfo == null) {
			return "";
		}
		String userDir = UserManager.getUserDir(user);
		if (TextUtils.isEmpty(userDir)) {
			return "";
		}
		int taskGroupId = taskInfo.getSeriesNumber();
		if (taskGroupId==0) {
			return "";
		}
		String taskDir = userDir + "/task" + "/" + DECIMAL_FORMAT.format(taskInfo.getTaskId()) + "/temp";
		File file = new File(taskDir);
		if (file.exists()) {
			return taskDir;
		}
		boolean mkdirs = file.mkdirs();
		if (mkdirs) {
			return taskDir;
		}
		return "";
	}

	/**
	 * Differs from getTaskDir only by padding the series as well: task 12, series 3 gives
	 * .../task/0012/0003.
	 */
	public static String getTaskDir2(UserInfo user, TaskInfo taskInfo) {
		if (user == null || taskInfo == null) {
			return "";
		}
		String userDir = UserManager.getUserDir(user);
		if (TextUtils.isEmpty(userDir)) {
			return "";
		}
		int taskGroupId = taskInfo.getSeriesNumber();
		if (taskGroupId==0) {
			return "";
		}
		String taskDir = userDir + "/task" + "/" + DECIMAL_FORMAT.format(taskInfo.getTaskId()) + "/" + DECIMAL_FORMAT.format(taskGroupId);
		File file = new File(taskDir);
		if (file.exists()) {
			return taskDir;
		}
		boolean mkdirs = file.mkdirs();
		if (mkdirs) {
			return taskDir;
		}
		return "";
	}

	/**
	 * Returns the absolute path of a thirddata folder inside the padded task/series folder, laid
	 * out as in getTaskDir2.
	 */
	public static String getThirdDir3(UserInfo user, TaskInfo taskInfo) {
		if (user == null || taskInfo == null) {
			return "";
		}

		String userDir = UserManager.getUserDir(user);
		if (TextUtils.isEmpty(userDir)) {
			return "";
		}

		int taskGroupId = taskInfo.getSeriesNumber();
		if (taskGroupId == 0) {
			return "";
		}

		String taskDir = userDir + "/task" + "/"
				+ DECIMAL_FORMAT.format(taskInfo.getTaskId()) + "/"
				+ DECIMAL_FORMAT.format(taskGroupId);
		File file = new File(taskDir, "thirddata");
		if (file.exists()) {
			return file.getAbsolutePath();
		}

		boolean mkdirs = file.mkdirs();
		if (mkdirs) {
			return file.getAbsolutePath();
		}

		return "";
	}

	public static String getTaskDir(String userid, String taskId,
			String seriesNumber) {
		// The body runs only when all three arguments are set. Otherwise the result
		// is "".
		if (!TextUtils.isEmpty(userid) && !TextUtils.isEmpty(taskId)
				&& !TextUtils.isEmpty(seriesNumber)) {
			// Ids arrive as text and go through Long.parseLong, so a non-numeric id throws
			// NumberFormatException out of this method. Only the literal "0" counts as series 0,
			// so "00" gives a series folder named 0000.
			String userDir = UserManager.getUserDir(userid);
			if (TextUtils.isEmpty(userDir)) {
				return "";
			}
			if ("0".equals(seriesNumber)) {
				return "";
			}
			String taskDir = userDir + "/task" + "/"
					+ DECIMAL_FORMAT.format(Long.parseLong(taskId)) + "/"
					+ DECIMAL_FORMAT.format(Long.parseLong(seriesNumber));
			File file = new File(taskDir);
			if (file.exists()) {
				return taskDir;
			}
			boolean mkdirs = file.mkdirs();
			if (mkdirs) {
				return taskDir;
			}
		}
		return "";
	}

	/**
	 * Builds <user id>_<task id>_<series padded to four digits>_<time>_<index>; task 12, series 3,
	 * time t and index 1 give <user id>_12_0003_t_1. The task id is not padded here, unlike in the
	 * folder paths.
	 */
	public String getTaskItemName(UserInfo user, TaskInfo taskInfo,
			String time, String index) {
		DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0000");
		return user.getUserId() + "_" + taskInfo.getTaskId() + "_"
				+ DECIMAL_FORMAT.format(taskInfo.getSeriesNumber()) + "_"
				+ time + "_" + index;
	}

	/**
	 * Same as getTaskItemName without the series part.
	 */
	public String getTaskItemNameAddTime(UserInfo user, TaskInfo taskInfo,
			String time, String index) {
		return user.getUserId() + "_" + taskInfo.getTaskId() + "_" + time + "_" + index;
	}
	
	public String getFileName(UserInfo user, TaskInfo taskInfo, String time) {
		return user.getUserId() + "_" + taskInfo.getTaskId() + "_" + time;
	}

	/**
	 * The last part is the current time in milliseconds, so two calls in the same millisecond give
	 * the same name.
	 */
	public static String getFileName(UserInfo user, TaskInfo taskInfo) {
		return user.getUserId() + "_" + taskInfo.getTaskId() + "_"
				+ System.currentTimeMillis();
	}

	// 保存任务图片
	public static void saveToFile(int id, Bitmap bitmap) {
		String name = getTaskImage(id);
		BitmapUtil.saveBitmapToFile(bitmap, name, Bitmap.CompressFormat.JPEG);
	}

	/**
	 * Creates the hidden .tasklist folder under Environments.getInstance().getMyDir() if needed,
	 * ignoring a failed mkdirs, and returns a hidden file name there; id 7 gives .tasklist/.7.jpg.
	 */
	public static String getTaskImage(int id) {
		String path = Environments.getInstance().getMyDir() + "/.tasklist/";
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return path + "." + id + ".jpg";
	}

	// 保存任务列表图片
	public static void saveToTaskListFile(int id, Bitmap bitmap) {
		String name = getTaskListImage(id);
		BitmapUtil.saveBitmapToFile(bitmap, name, Bitmap.CompressFormat.JPEG);
	}

	/**
	 * Same as getTaskImage one level deeper, in .tasklist/taskId/, so a list image and a task
	 * image with the same id land in different files.
	 */
	public static String getTaskListImage(int taskId) {
		String path = Environments.getInstance().getMyDir()
				+ "/.tasklist/taskId/";
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return path + "." + taskId + ".jpg";
	}

	/**
	 * @param template
	 *            0:text(文字) 1:audio(音频) 2:image(图片) 3:video(视频)
	 * @return 模板名称, 其他值为 other
	 */
	public static String getTemplate2(int template) {

		String result = "";
		switch (template) {
		case 0:
			result = "text";
			break;
		case 1:
			result = "audio";
			break;
		case 2:
			result = "image";
			break;
		case 3:
			result = "video";
			break;
		default:
			result = "other";
			break;
		}

		return result;
	}

	/**
	 * Maps TaskType constants to labels; TaskType.PICTURE gives image, and any other value gives
	 * other. The case labels must remain compile-time constants for this switch to compile.
	 */
	public static String getTemplate(int template) {

		String result = "";
		switch (template) {
		case TaskType.RECORD:
			result = "audio";
			break;
		case TaskType.PHONERECORD:
			result = "phoneaudio";
			break;
		case TaskType.PICTURE:
			result = "image";
			break;
		case TaskType.WRITE:
			result = "write";
			break;
		case TaskType.OBD:
			result = "obd";
			break;
		case TaskType.UPLOADFILE:
			result = "thirdupload";
			break;
		default:
			result = "other";
			break;
		}

		return result;
	}

	/**
	 * Joins the task id and the four-digit series; task 12, series 3 gives 12_0003.
	 */
	public static String getUnique(TaskInfo currentTaskInfo) {
		return currentTaskInfo.getTaskId() + "_"
		 + DECIMAL_FORMAT.format(currentTaskInfo.getSeriesNumber());
	}

}
