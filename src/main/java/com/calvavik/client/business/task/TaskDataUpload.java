/*
 * Works on the per-user tree SD/user/<userId>/task/<taskId>/<serialNumber>/. checkUpload schedules
 * one repeating background pass per user id. Each pass reads the saved TaskInfo in every serial
 * directory and hands that directory to a handler chosen by the task's template. checkUploadNum
 * walks the same tree for a single task. It counts the distinct data files and those renamed with
 * a ".uploaded" suffix, then writes both counts into the given TaskInfo. It keeps the counts in
 * two static lists, so the method is synchronized.
 */
package com.calvavik.client.business.task;

import com.calvavik.client.MyApp;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.base.Environments;
import com.calvavik.client.base.ThreadPoolManager;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.login.LoginResult;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.business.task.template.callrecorder.PhoneRecordHandler;
import com.calvavik.client.business.task.template.handwriting.HndTaskHandler;
import com.calvavik.client.business.task.template.imaq.ImaqTaskHandler;
import com.calvavik.client.business.task.template.imaq.message.GoodsTaskHandler;
import com.calvavik.client.business.task.template.record.RecordTaskHandler;
import com.calvavik.client.business.task.template.thirdupload.ObdTaskHandler;

import java.io.File;
import java.io.FileFilter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class TaskDataUpload {

	private static final String TAG = TaskDataUpload.class.getSimpleName();

	/**
	 * Scratch lists used only inside the synchronized checkUploadNum. They are cleared at its
	 * start, so callers' counts cannot mix.
	 */
	private static List<File> listTotal = new ArrayList<File>();
	private static List<File> listUpload = new ArrayList<File>();

	/**
	 * Selects subdirectories: first the task id folders, then the serial number folders under
	 * each.
	 */
	private final static FileFilter DIR_FILTER = new FileFilter() {
		public boolean accept(File file) {
			return file.isDirectory();
		}
	};

	private final static FileFilter FILE_FILTER = new FileFilter() {
		public boolean accept(File pathname) {
			return pathname.isFile();
		}
	};

	/**
	 * Holds one scheduled job per user id. Entries are not removed in this class, so once a user
	 * is scheduled, later calls for that user leave the existing job and its captured userInfo and
	 * loginResult in place.
	 */
	private static Map<String, ScheduledFuture<?>> scheduledFutures = new ConcurrentHashMap<String, ScheduledFuture<?>>();

	public static final void checkUpload(final UserInfo userInfo,
			final LoginResult loginResult) {
		// A null userInfo does nothing.
		if (userInfo != null) {
			final String userId = userInfo.getUserId();
			ScheduledFuture<?> scheduledFuture = scheduledFutures.get(userId);
			if (scheduledFuture == null) {
				// The first pass runs 15 seconds after scheduling, then every 120 seconds. Runs of
				// one scheduleAtFixedRate task never overlap. An exception escaping a run stops
				// all later runs for that user.
				scheduledFuture = ThreadPoolManager.SCHEDULED_EXECUTOR
						.scheduleAtFixedRate(new Runnable() {
							@Override
							public void run() {
								Environments environment = Environments
										.getInstance();
								// With no network the whole pass is skipped, and the next attempt
								// comes 120 seconds later.
								if (!environment.isNetworkAvailable()) {
									DebugLog.d(TAG,
											"checkUpload() no network!");
								} else {
									// The authorization header is built once per pass and shared
									// by every handler call in it.
									String authorization = UrlConfig
											.getAuthorization(loginResult
													.getAccessToken());
									File userDir = new File(Environments
											.getInstance().getSDPath(), "user");
									File userIdDir = new File(userDir,
											userInfo.getUserId());
									File taskDir = new File(userIdDir, "task");
									boolean taskDirExsit = taskDir.exists()
											&& taskDir.isDirectory();
									if (taskDirExsit) {
										File[] taskIdDirs = taskDir
												.listFiles(DIR_FILTER);
										// listFiles returns null if the directory cannot be read,
										// so the pass skips it.
										if (taskIdDirs != null) {
											for (File taskIdDir : taskIdDirs) {
												String taskId = taskIdDir
														.getName();
												DebugLog.d(TAG, "taskId = "
														+ taskId);
												File[] serialNumberDirs = taskIdDir
														.listFiles(DIR_FILTER);
												if (serialNumberDirs != null) {
													for (File serialNumberDir : serialNumberDirs) {
														String seriesNumber = serialNumberDir
																.getName();
														DebugLog.d(
																TAG,
																"serialNumber = "
																		+ seriesNumber);
														// Only serial directories that hold a saved
														// .taskInfo are handed to a handler.
														String taskInfoFileName = serialNumberDir
																.getAbsolutePath()
																+ "/.taskInfo";
														if (!new File(
																taskInfoFileName)
																.exists()) {
															continue;
														}
														// Deserializes the TaskInfo stored in that file; the
														// cast expects it to hold a TaskInfo.
														TaskInfo taskInfo = (TaskInfo) MyApp
																.getApp()
																.getSetting()
																.readObject(
																		taskInfoFileName);
														// The base TaskHandler serves templates that match
														// no branch below. PICTURE and SAMPLE_PICTURE share
														// ImaqTaskHandler, and OBD and UPLOADFILE both use
														// ObdTaskHandler.
														TaskHandler handler = new TaskHandler();
														int taskType = taskInfo
																.getTemplate();
														// choose the handler by task template
														if (taskType == TaskType.RECORD) {
															handler = new RecordTaskHandler();
														} else if (taskType == TaskType.PHONERECORD) {
															handler = new PhoneRecordHandler();
														} else if (taskType == TaskType.PICTURE
																|| taskType == TaskType.SAMPLE_PICTURE) {
															handler = new ImaqTaskHandler();
														} else if (taskType == TaskType.WRITE) {
															handler = new HndTaskHandler();
														} else if (taskType == TaskType.OBD) {
															handler = new ObdTaskHandler();
														} else if( taskType == TaskType.MESSAGE_PICTURE ) {
															handler = new GoodsTaskHandler();
														} else if (taskType == TaskType.UPLOADFILE ) {
															handler = new ObdTaskHandler();
														}
														handler.checkUpload(
																userInfo,
																taskInfo,
																serialNumberDir,
																authorization);
													}
												}
											}
										}
									}
								}
							}
						}, 15, 120, TimeUnit.SECONDS);
				// Storing the future is what makes later calls for this user skip scheduling.
				scheduledFutures.put(userId, scheduledFuture);
			}
		}
	}

	/**
	 * 检测指定文件夹中的上传的文件个数以及总的文件数
	 */
	public static final synchronized TaskInfo checkUploadNum(
			final UserInfo userInfo, TaskInfo mTaskInfo, String taskType) {
		// Does nothing and returns mTaskInfo unchanged for a null userInfo, a missing task
		// directory or no folder matching the task id.
		if (userInfo != null) {
			// The lists are static and still hold the previous call's files, so they must be
			// emptied first.
			listTotal.clear();
			listUpload.clear();
			File userDir = new File(Environments.getInstance().getSDPath(),
					"user");
			File userIdDir = new File(userDir, userInfo.getUserId());
			File taskDir = new File(userIdDir, "task");
			boolean taskDirExsit = taskDir.exists() && taskDir.isDirectory();
			if (taskDirExsit) {
				File[] taskIdDirs = taskDir.listFiles(DIR_FILTER);
				if (taskIdDirs != null) {
					for (File taskIdDir : taskIdDirs) {
						String taskId = taskIdDir.getName();
						// Folder names are the task id zero-padded to at least four digits. Id 42
						// matches "0042", while 12345 matches "12345".
						if (taskId.equals(new DecimalFormat("0000").format(mTaskInfo.getTaskId()))) {
							File[] serialNumberDirs = taskIdDir
									.listFiles(DIR_FILTER);
							if (serialNumberDirs != null) {
								for (File file : serialNumberDirs) {
									File serialNumberFile = new File(
											file.getAbsolutePath());
									// If the listed directory is gone by now, the upload count is
									// set to 0 and this serial directory adds nothing.
									if (!serialNumberFile.exists()) {
										mTaskInfo.setUploadNum(0);
									} else {

										File[] uploadNum = serialNumberFile
												.listFiles(FILE_FILTER);
										File[] uploadDir = serialNumberFile
												.listFiles(DIR_FILTER);

										// A name ending ".uploaded" without "thumb" counts as
										// uploaded. By the extension it contains, the file joins
										// the totals unless a listed file has the same text before
										// that extension. For a.wav, a.wav.uploaded and b.wav the
										// result is total 2, uploaded 1:
										// "a.wav.uploaded".split(".wav")[0] is "a", which matches
										// a.wav. Only .jpg excludes "thumb" names from the totals.
										// split takes a regular expression, so the dot matches any
										// character.
										for (File uploadFile : uploadNum) {
											boolean isHave = false;
											if (uploadFile.getName().endsWith(
													".uploaded")
													&& (!uploadFile.getName()
															.contains("thumb"))) {
												listUpload.add(uploadFile);
											}
											if (uploadFile.getName().contains(
													".wav")) {
												for (File fileName : listTotal) {
													String name1 = uploadFile
															.getName().split(
																	".wav")[0];
													String name2 = fileName
															.getName().split(
																	".wav")[0];
													if (name1.equals(name2)) {
														isHave = true;
													}
												}
												if (!isHave) {
													listTotal.add(uploadFile);
												}
											} else if (uploadFile.getName()
													.contains(".jpg")
													&& (!uploadFile.getName()
															.contains("thumb"))) {
												for (File fileName : listTotal) {
													String name1 = uploadFile
															.getName().split(
																	".jpg")[0];
													String name2 = fileName
															.getName().split(
																	".jpg")[0];
													if (name1.equals(name2)) {
														isHave = true;
													}
												}
												if (!isHave) {
													listTotal.add(uploadFile);
												}
											} else if (uploadFile.getName()
													.contains(".png")) {
												for (File fileName : listTotal) {
													String name1 = uploadFile
															.getName().split(
																	".png")[0];
													String name2 = fileName
															.getName().split(
																	".png")[0];
													if (name1.equals(name2)) {
														isHave = true;
													}
												}
												if (!isHave) {
													listTotal.add(uploadFile);
												}
											} else if (uploadFile.getName()
													.contains(".mp4")) {
												for (File fileName : listTotal) {
													String name1 = uploadFile
															.getName().split(
																	".mp4")[0];
													String name2 = fileName
															.getName().split(
																	".mp4")[0];
													if (name1.equals(name2)) {
														isHave = true;
													}
												}
												if (!isHave) {
													listTotal.add(uploadFile);
												}
											}
										}

										// listUpload is cumulative across serial directories. So
										// subdirectories are searched only while no uploaded file
										// has been found in this task yet.
										if (listUpload.size() <= 0) {
											for (File uploadFileDir : uploadDir) {
												File[] uploadDirFiles = uploadFileDir
														.listFiles(FILE_FILTER);
												File[] uploadDirDirs = uploadFileDir
														.listFiles(DIR_FILTER);

												for (File uploadFile : uploadDirDirs) {
													boolean isHave = false;

													// Files one level further down count only if their
													// names contain ".hnd". They are deduplicated by the
													// text before ".hnd" and count as uploaded when they
													// end in ".uploaded".
													File[] hndFiles = uploadFile
															.listFiles(FILE_FILTER);
													if (hndFiles != null
															&& hndFiles.length > 0) {
														// 遍历所有hnd文件
														for (File hndFile : hndFiles) {
															if (hndFile
																	.getName()
																	.contains(
																			".hnd")) {
																// 1.总的hnd
																// 2.上传的hnd
																if (hndFile
																		.getName()
																		.endsWith(
																				".uploaded")
																		&& (!hndFile
																				.getName()
																				.contains(
																						"thumb"))) {
																	listUpload
																			.add(hndFile);
																}
																// hnd图片去重
																for (File fileName : listTotal) {
																	String name1 = hndFile
																			.getName()
																			.split(".hnd")[0];
																	String name2 = fileName
																			.getName()
																			.split(".hnd")[0];
																	if (name1
																			.equals(name2)) {
																		isHave = true;
																	}
																}
																if (!isHave) {
																	listTotal
																			.add(hndFile);
																}
															}
														}
													}
												}
												// Files directly inside the subdirectory follow the
												// same counting rules as the top-level loop.
												for (File uploadFile : uploadDirFiles) {
													boolean isHave = false;
													if (uploadFile.getName()
															.endsWith(
																	".uploaded")
															&& (!uploadFile
																	.getName()
																	.contains(
																			"thumb"))) {
														listUpload
																.add(uploadFile);
													}
													if (uploadFile.getName()
															.contains(".wav")) {
														for (File fileName : listTotal) {
															String name1 = uploadFile
																	.getName()
																	.split(".wav")[0];
															String name2 = fileName
																	.getName()
																	.split(".wav")[0];
															if (name1
																	.equals(name2)) {
																isHave = true;
															}
														}
														if (!isHave) {
															listTotal
																	.add(uploadFile);
														}
													} else if (uploadFile
															.getName().contains(
																	".jpg")
															&& (!uploadFile
																	.getName()
																	.contains(
																			"thumb"))) {
														for (File fileName : listTotal) {
															String name1 = uploadFile
																	.getName()
																	.split(".jpg")[0];
															String name2 = fileName
																	.getName()
																	.split(".jpg")[0];
															if (name1
																	.equals(name2)) {
																isHave = true;
															}
														}
														if (!isHave) {
															listTotal
																	.add(uploadFile);
														}
													} else if (uploadFile
															.getName().contains(
																	".png")) {
														for (File fileName : listTotal) {
															String name1 = uploadFile
																	.getName()
																	.split(".png")[0];
															String name2 = fileName
																	.getName()
																	.split(".png")[0];
															if (name1
																	.equals(name2)) {
																isHave = true;
															}
														}
														if (!isHave) {
															listTotal
																	.add(uploadFile);
														}
													} else if (uploadFile
															.getName().contains(
																	".mp4")) {
														for (File fileName : listTotal) {
															String name1 = uploadFile
																	.getName()
																	.split(".mp4")[0];
															String name2 = fileName
																	.getName()
																	.split(".mp4")[0];
															if (name1
																	.equals(name2)) {
																isHave = true;
															}
														}
														if (!isHave) {
															listTotal
																	.add(uploadFile);
														}
													}
												}
											}
										}

										// The sizes accumulate over every serial directory
										// processed so far, because the lists are cleared only
										// once. After the last directory, the counts cover the
										// whole task.
										mTaskInfo.setTotalNum(listTotal.size());
										mTaskInfo
												.setUploadNum(listUpload.size());
									}
								}
							}
						}
					}
				}
			}
		}
		return mTaskInfo;
	}

}
