/*
 * Finds and queues unsent capture files for upload, working through a task directory one group
 * folder at a time. Each group's settings come from info.txt; its .jpg/.mp4 files are split by
 * name suffix into already uploaded and pending, and the pending ones are queued with
 * UploadManager once the total reaches the group's minPicNum. handle runs this scan on the task
 * directory, can stop early with a finished message for once-only groups, and otherwise ends in
 * super.handle. checkUpload runs super.checkUpload first, then either uploads files one by one for
 * HTML5 or sample-picture tasks or runs the same queueing over serialNumberFile. isHtmlTask reads
 * the isHtml5 flag from the record configuration.
 */
package com.calvavik.client.business.task.template.imaq;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.business.task.Html5FileUpload;
import com.calvavik.client.business.task.RequestFinishTask;
import com.calvavik.client.business.task.TaskDataUploadingCallback;
import com.calvavik.client.business.task.TaskHandler;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.business.task.TaskType;
import com.calvavik.client.business.task.template.TemplateInfo;
import com.calvavik.client.business.task.template.imaq.example.ExampleChooseImageUpload;
import com.calvavik.client.framework.net.RequestServerManager;
import com.calvavik.client.framework.ui.UIUtil;
import com.calvavik.client.framework.ui.dialog.ShowMessageDialog;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.upload.UploadData;
import com.calvavik.client.framework.upload.UploadManager;
import com.calvavik.client.framework.util.DateTimeUtil;
import com.calvavik.client.framework.util.IOUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ImaqTaskHandler extends TaskHandler {
	private static final String TAG = ImaqTaskHandler.class.getSimpleName();
	private static final FileFilter DIR_FILTER = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			return pathname.isDirectory();
		}
	};

	@Override
	public boolean handle(final UserInfo userInfo, TaskInfo taskInfo, BaseFragment context) {
		Activity activity = context.getActivity();
		// minImageNum stays 2 if the second template's configuration cannot be read.
		int minImageNum = 2;
		try {
			JSONObject object = new JSONObject(taskInfo.getTemplateInfos().get(1).getJson());
			JSONObject configuration = object.getJSONObject("configuration");
			minImageNum = configuration.getInt("minImageNum");
			if (configuration.has("once"))
				configuration.getBoolean("once");
		} catch (Exception e) {
			DebugLog.e(TAG, "handle()", e);
		}

		String path = TaskManagerToZkt.getTaskDir(userInfo, taskInfo);
		File dir = new File(path);
		File[] groupDirs = dir.listFiles(DIR_FILTER);
		if (groupDirs != null) {
			for (File gd : groupDirs) {
				DebugLog.d(TAG, "groupId = " + gd.getName());
				// Subfolders without info.txt are not treated as groups and are skipped.
				File info = new File(gd, "info.txt");
				if (info.exists()) {
					String content = IOUtil.readTextFile(info);
					Group group = Group.parse(content);

					File[] picFiles = gd.listFiles(new FileFilter() {
						@Override
						public boolean accept(File pathname) {
							return pathname.isFile()
									&& pathname.getName().contains(".jpg") || pathname.getName().contains(".mp4");
						}
					});

					// A group folder with no matching files queues nothing.
					if (picFiles != null && picFiles.length > 0) {
						List<Image> unUploadedImages = new ArrayList<Image>();
						List<Image> uploadedImages = new ArrayList<Image>();

						for (File f : picFiles) {
							String filename = f.getName();
							if (!TextUtils.isEmpty(filename)) {
								// The image id is the name up to the first dot, so
								// "a.jpg.uploaded" gives "a". Names ending in .uploaded only add
								// an empty Image to the total and are never queued again.
								int index = filename.indexOf('.');
								if (index >= 0) {
									String imgId = filename.substring(0, index);
									// With cycleType 0 every file is kept. Otherwise the text
									// after the last underscore of the id is read as epoch
									// milliseconds, matching the timestamp that makeImageId puts
									// last; files not from today are deleted.
									if (taskInfo.getCycleType() == 0) {
										if (filename.endsWith(".uploaded")) {
											uploadedImages.add(new Image());
										} else {
											Image image = new Image();
											image.setImgId(imgId);
											image.setPicFile(f);
											unUploadedImages.add(image);
										}
									} else {
										int index2 = imgId.lastIndexOf('_');
										// If the underscore is the last character the file is
										// skipped, neither counted nor deleted; with no
										// underscore, index2 is -1 and the whole id is parsed.
										if (index2 < imgId.length() - 1) {
											String time = imgId.substring(index2 + 1);
											DebugLog.d(TAG, "time = " + time);
											boolean isToday = false;
											try {
												// A parse failure leaves isToday false, so a file
												// whose suffix is not a number is deleted.
												isToday = DateTimeUtil.isToday(Long.parseLong(time));
											} catch (Exception e) {
												DebugLog.e(TAG, "", e);
											}
											if (isToday) {
												if (filename.endsWith(".uploaded")) {
													uploadedImages.add(new Image());
												} else {
													Image image = new Image();
													image.setImgId(imgId);
													image.setPicFile(f);
													unUploadedImages.add(image);
												}
											} else {
												f.delete();
											}
										}
									}
								}
							}
						}

						// A once-only group that already has minImageNum pictures, uploaded or
						// not, returns true here without calling super.handle. The message depends
						// on cycleType.
						if (group.isOnce()
								&& (unUploadedImages.size() + uploadedImages.size() >= minImageNum)) {
							String message = null;
							if (taskInfo.getCycleType() == 0) {
								message = MyApp.getApp().getResources()
										.getString(R.string.task_finish_collect_money);
							} else {
								message = MyApp.getApp().getResources().getString(R.string.task_finish_daily);
							}
							try {
								ShowMessageDialog dialog = new ShowMessageDialog(activity);
								dialog.setMessage(message);
								dialog.show(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
										UIUtil.dip2px(activity, 60), 5000);
							} catch (Exception e) {
								context.showToast(message);
							}
							return true;
						}

						// The map holds this one group at most. The threshold counts uploaded
						// files too: with minPicNum 2, one uploaded file and one pending file, the
						// pending one is queued.
						Map<Group, List<Image>> images = new HashMap<Group, List<Image>>();
						if (unUploadedImages.size() + uploadedImages.size() >= group.getMinPicNum()) {
							images.put(group, unUploadedImages);
						}
						if (!images.isEmpty()) {
							// For once-only groups, a finish request is sent asynchronously before
							// any file is queued.
							if (group.isOnce()) {
								String accessToken = UserManager.getInstance()
										.getLogin().getLoginResult().getAccessToken();
								RequestFinishTask task = new RequestFinishTask(taskInfo.getTaskId()
										+ "", UrlConfig.getAuthorization(accessToken));
								RequestServerManager.asyncRequest(0, task, null);
							}

							String accessToken = UserManager.getInstance().getLogin()
									.getLoginResult().getAccessToken();
							TaskDataUploadingCallback callback = new TaskDataUploadingCallback(
									taskInfo, UrlConfig.getAuthorization(accessToken));

							for (Group g : images.keySet()) {
								for (Image image : images.get(g)) {
									UploadData data = new UploadData();
									data.setContainerName(taskInfo.getTaskId() + "");
									data.setQueueName(TaskManagerToZkt.getTemplate(taskInfo.getTemplate()));
									File file = image.getPicFile();
									data.setFile(file);
									// The blob name is getUnique(taskInfo), a slash and the file
									// name; each upload carries the group's KVs as metadata.
									data.setBlobName(TaskManagerToZkt.getUnique(taskInfo) + "/" + file.getName());
									data.setMetadata(g.getKVs());
									UploadManager.getInstance().addData(data, taskInfo, callback);
								}
							}

						}
					}
				}
			}
		}

		// Reached for every task except the early return above.
		return super.handle(userInfo, taskInfo, context);
	}

	/**
	 * 判断这个任务Record help实体中是否含有这个Html5内容，如果含有返回true，
	 * 如果没有返回false
	 *
	 */
	public boolean isHtmlTask(TaskInfo taskInfo) {
		// Returns false if the record configuration is not valid JSON or has no isHtml5 key.
		boolean isHtml5 = false;
		String recordHelp = taskInfo.getRecordConfigure();
		try {
			JSONObject jsonObject = new JSONObject(recordHelp);
			if(jsonObject.has("isHtml5")){
				isHtml5 = jsonObject.getBoolean("isHtml5");
				return isHtml5;
			}else{
				// 这个任务的配置文件中不含有html5的关键字，那么也不是html5任务
				return isHtml5;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isHtml5;

	}

	/**
	 * 如果这是一个Html5的任务，那么直接写文件模式上传一张图片样本
	 *
	 */
	public void uploadHtmlTaskFile(File serialNumberFile, TaskInfo taskInfo) {
		// Only names ending in .jpg and not containing .thumb are sent, each file on its own, with
		// no info.txt or count check.
		File[] groupDirs = serialNumberFile.listFiles(DIR_FILTER);
		if (groupDirs != null) {
			for (File gd : groupDirs) {
				File[] picFiles = gd.listFiles(new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						return pathname.isFile() && pathname.getName().endsWith(".jpg") && !pathname.getName().contains(".thumb");
					}
				});
				if (picFiles == null || picFiles.length == 0)
					continue;
				for (File f : picFiles) {
					String path = f.getAbsolutePath();
					// 示例选择任务使用单独的上传方式
					if (taskInfo.getTemplate() == TaskType.SAMPLE_PICTURE) {
						ExampleChooseImageUpload.uploadFileMessage(path, taskInfo);
					} else {
						Html5FileUpload.uploadFileMessage(path, taskInfo);
					}
				}

			}
		}
	}

	@Override
	protected synchronized void checkUpload(UserInfo userInfo, final TaskInfo taskInfo, File serialNumberFile,
			String accessToken) {
		// The base check always runs first, before any of the group handling here.
		super.checkUpload(userInfo, taskInfo, serialNumberFile, accessToken);
		// 如果处理的这个任务是html任务的话，那么需要直接写文件然后一张一张上传
		if (this.isHtmlTask(taskInfo) || (taskInfo.getTemplate() == TaskType.SAMPLE_PICTURE)) {
			uploadHtmlTaskFile(serialNumberFile, taskInfo);
			return;
		}
		File[] groupDirs = serialNumberFile.listFiles(DIR_FILTER);
		if (groupDirs != null) {
			for (File gd : groupDirs) {
				// Group settings come from info.txt in the group folder, else from the one the form
				// bridge writes in the directory given by getTaskDir2. A missing or empty file skips
				// the folder.
				String path = TaskManagerToZkt.getTaskDir2(userInfo, taskInfo);
				File info = new File(gd, "info.txt");
				if (!info.exists()) {
					info = new File(path, "info.txt");
				}
				if (!info.exists()) {
					continue;
				}

				String content = IOUtil.readTextFile(info);
				if (TextUtils.isEmpty(content))
					continue;

				// Unlike handle, a missing info.txt in the group folder falls back to the shared
				// one, and there is no date filtering by cycleType.
				Group group = Group.parse(content);
				File[] picFiles = gd.listFiles(new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						return pathname.isFile()
								&& pathname.getName().contains(".jpg") || pathname.getName().contains(".mp4");
					}
				});

				if (picFiles == null || picFiles.length == 0)
					continue;

				List<Image> unUploadedImages = new ArrayList<Image>();
				List<Image> uploadedImages = new ArrayList<Image>();

				for (File f : picFiles) {
					String filename = f.getName();
					if (!TextUtils.isEmpty(filename)) {
						int index = filename.indexOf('.');
						if (index >= 0) {
							String imgId = filename.substring(0, index);
							// Here .repeat files also count as already uploaded, so they are never
							// queued.
							if (filename.endsWith(".uploaded")
									|| filename.endsWith(".repeat")) {
								uploadedImages.add(new Image());
							} else {
								Image image = new Image();
								image.setImgId(imgId);
								image.setPicFile(f);
								unUploadedImages.add(image);
							}
						}
					}
				}

				Map<Group, List<Image>> images = new HashMap<Group, List<Image>>();
				if (unUploadedImages.size() + uploadedImages.size() >= group.getMinPicNum()) {
					images.put(group, unUploadedImages);
				}
				if (!images.isEmpty()) {
					if (group.isOnce()) {
						// The caller's accessToken is passed as it is, while handle builds the
						// header with UrlConfig.getAuthorization.
						RequestFinishTask task = new RequestFinishTask(taskInfo.getTaskId()
								+ "", accessToken);
						RequestServerManager.asyncRequest(0, task, null);
					}

					TaskDataUploadingCallback callback = new TaskDataUploadingCallback(
							taskInfo, accessToken);

					for (Group g : images.keySet()) {
						for (Image image : images.get(g)) {
							UploadData data = new UploadData();
							data.setContainerName(taskInfo.getTaskId() + "");
							data.setQueueName(TaskManagerToZkt.getTemplate(taskInfo.getTemplate()));
							File file = image.getPicFile();
							data.setFile(file);
							data.setBlobName(TaskManagerToZkt.getUnique(taskInfo) + "/" + file.getName());
							data.setMetadata(g.getKVs());
							UploadManager.getInstance().addData(data, taskInfo, callback);
						}
					}

				}
			}
		}
	}
}
