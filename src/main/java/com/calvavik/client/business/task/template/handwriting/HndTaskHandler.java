/*
 * Decides where a handwriting task opens, and collects finished handwriting files for upload.
 * handle inspects the task directory. If there is no group directory, or the first group has no
 * .gcp entries or no writer info, it starts a new YuliaoDownLoader and defers to the base handler;
 * otherwise it opens HandWriteFragment directly. The downloader is kept in a static field that
 * HndAction.execute reads afterwards. checkUpload walks every group under a serial-number
 * directory and decrypts each handwriting file into a HandWrite. It queues the pending ones only
 * when every .gcp entry has both its handwriting file and its picture.
 */
package com.calvavik.client.business.task.template.handwriting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.task.Decryption;
import com.calvavik.client.business.task.RequestFinishTask;
import com.calvavik.client.business.task.TaskDataUploadingCallback;
import com.calvavik.client.business.task.TaskHandler;
import com.calvavik.client.business.task.TaskHandlerActivity;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.framework.data.KV;
import com.calvavik.client.framework.net.RequestServerManager;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.upload.UploadData;
import com.calvavik.client.framework.upload.UploadManager;
import com.calvavik.client.framework.util.IOUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public final class HndTaskHandler extends TaskHandler {

	/**
	 * Replaced each time handle starts a download, and read by HndAction.execute after the user
	 * fills in the form. Being static, it outlives this handler instance.
	 */
	static YuliaoDownLoader yuliaoDownLoader;
	private final static String TAG = HndTaskHandler.class.getSimpleName();

	@Override
	public boolean handle(UserInfo userInfo, TaskInfo taskInfo,
			BaseFragment baseFragment) {
		boolean result = false;
		File root = new File(TaskManagerToZkt.getTaskDir2(userInfo, taskInfo));
		// Only subdirectories count as groups. listFiles returns null when root is not an existing
		// directory, and that case is treated like an empty task.
		File[] files = root.listFiles(new FileFilter() { // taskId下的目录
					@Override
					public boolean accept(File pathname) {
						return pathname.isDirectory();
					}
				});
		if (files == null || files.length == 0) {//第一次领取任务
			yuliaoDownLoader = new YuliaoDownLoader();
			// A null group directory is passed because no group exists yet.
			yuliaoDownLoader.downLoadyuliao(userInfo, taskInfo, null);
			result = super.handle(userInfo, taskInfo, baseFragment);
		} else {
			// only the first group directory is handled
			for (int i = 0; i < files.length; i++) {
				File groupDir = files[i];
				ArrayList<KV> datas = HndTaskHandler.getYuliao(groupDir);
				if (datas.isEmpty()) {//有目录，但还未下载语料
					yuliaoDownLoader = new YuliaoDownLoader();
					yuliaoDownLoader.downLoadyuliao(userInfo, taskInfo, groupDir);
					result = super.handle(userInfo, taskInfo, baseFragment);
					return result;
				}
				// info.txt is written by HndAction once the writer form is submitted, so its
				// presence means the form was already filled in.
				ArrayList<KV> writers = getWriterInfo(groupDir);
				if (writers != null && !writers.isEmpty()) {
					// Same rule as HndAction: only an exact "Horizontal" value selects landscape.
					boolean vertical = true;
					for (KV kv : writers) {
						if ("Screen-orientation".equals(kv.getKey())) {
							if ("Horizontal".equals(kv.getValue())) {
								vertical = false;
								break;
							}
						}
					}
					// Unlike HndAction, the calling activity is not finished here.
					openHandWritePortraitFragment(baseFragment, userInfo, taskInfo, groupDir, vertical);
					result = true;
					return result;
				} else {
					// The material exists but the writer info is missing or empty, so the download
					// is repeated into the same group and the form is shown again through
					// super.handle.
					yuliaoDownLoader = new YuliaoDownLoader();
					yuliaoDownLoader.downLoadyuliao(userInfo, taskInfo, groupDir);
					result = super.handle(userInfo, taskInfo, baseFragment);
					return result;
				}

			}
			
		}
		// Only the first-time branch reaches this line, because the loop returns on its first
		// group.
		return result;
	}

	private void openHandWritePortraitFragment(BaseFragment baseFragment,
			UserInfo userInfo, TaskInfo taskInfo, File groupDir, boolean vertical) {
		try {
			final Activity activity = baseFragment.getActivity();
			Intent intent = new Intent(activity, TaskHandlerActivity.class);
			Bundle args = new Bundle();
			args.putSerializable("userInfo", userInfo);
			args.putSerializable("taskInfo", taskInfo);
			args.putSerializable("groupDir", groupDir);
			intent.putExtra("is_portrait", vertical);
			intent.putExtra("fragment_args", args);
			intent.putExtra("fragment_class", HandWriteFragment.class.getName());
			activity.startActivity(intent);
		} catch (Exception e) {
			DebugLog.e(TAG, "openHandWritePortraitFragment()", e);
		}
	}

	/**
	 * Reads G<parent name>.gcp from inside the group directory; for a parent named 42 the file is
	 * G42.gcp. Each line is trimmed and split on tabs, and only lines with exactly two fields are
	 * kept. For example, "a\tb" gives KV(a, b), while "a\tb\tc" and "a" are skipped. The result is
	 * never null: a missing file gives an empty list, and a read error keeps the entries read so
	 * far.
	 */
	static ArrayList<KV> getYuliao(File groupDir) {
		ArrayList<KV> kvs = new ArrayList<KV>();

		File parent = groupDir.getParentFile();
		File gcpFile = new File(groupDir, "G" + parent.getName() + ".gcp");
		if (gcpFile.exists()) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(gcpFile));
				String line = null;
				while ((line = reader.readLine()) != null) {
					String[] arr = line.trim().split("\\t");
					if (arr != null && arr.length == 2) {
						KV kv = new KV(arr[0], arr[1]);
						kvs.add(kv);
					}
				}
			} catch (Exception e) {
				DebugLog.e(TAG, "getYuliao()", e);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						DebugLog.e(TAG, "getYuliao()", e);
					}
				}
			}
		}
		return kvs;
	}

	/**
	 * Every group under the same parent shares this file. Returns null when the file is absent,
	 * and whatever KV.toList yields otherwise.
	 */
	static ArrayList<KV> getWriterInfo(File groupDir) {
		File dst = new File(groupDir.getParentFile(), "info.txt");
		if (dst.exists()) {
			return KV.toList(IOUtil.readTextFile(dst));
		}
		return null;
	}

	@Override
	protected void checkUpload(UserInfo userInfo, TaskInfo taskInfo,
			File serialNumberDir, String authorization) {
		// The base check runs first, and the handwriting groups are then scanned.
		super.checkUpload(userInfo, taskInfo, serialNumberDir, authorization);
		File[] files = serialNumberDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});
		if (files != null) {
			for (File groupDir : files) {
				DebugLog.d(TAG, "groupId = " + groupDir.getName());
				ArrayList<KV> yuliao = HndTaskHandler.getYuliao(groupDir);
				// Groups without material or without writer info are skipped entirely.
				if (yuliao == null || yuliao.isEmpty()) {
					continue;
				}
				ArrayList<KV> writerInfos = getWriterInfo(groupDir);
				if (writerInfos == null || writerInfos.isEmpty()) {
					continue;
				}
				ArrayList<HandWrite> completedHandWrites = new ArrayList<HandWrite>();
				ArrayList<HandWrite> unCompletedHandWrites = new ArrayList<HandWrite>();
				// Each .gcp key names one item. Its files are hnd/<prefix>.hnd.enc (pending),
				// hnd/<prefix>.hnd.enc.uploaded (done), hnd/<prefix>.log and jpg/<prefix>.jpg,
				// where prefix comes from getTaskItemName.
				for (KV kv : yuliao) { // write.hnd writer.info write.jpg
					String textName = kv.getKey();
					File handwritePath = new File(groupDir, "hnd/");
					File picPath = new File(groupDir, "jpg/");
					String prefix = TaskManagerToZkt.getInstance()
							.getTaskItemName(userInfo, taskInfo,
									groupDir.getName(), textName);
					File hnd = new File(handwritePath, prefix + ".hnd.enc");// 判断是否压缩加密
					File uploadedHnd = new File(handwritePath, prefix
							+ ".hnd.enc.uploaded");
					File log = new File(handwritePath, prefix + ".log");
					File pic = new File(picPath, prefix + ".jpg");

					// An item counts only when a handwriting file exists in either state and its
					// picture also exists.
					if (hnd.exists() || uploadedHnd.exists()) {
						if (pic.exists()) {
							File jsonFile;
							// When both handwriting files exist, the pending .hnd.enc is the one
							// parsed.
							if (hnd.exists()) {
								jsonFile = hnd;
							} else {
								jsonFile = uploadedHnd;
							}
							byte[] array = IOUtil.readByteFile(jsonFile);// 解密成文本并读取
							array = Decryption.encode(array);
							HandWrite hw = HandWrite.parse(new String(array));
							hw.setUploadedHndFile(uploadedHnd);
							hw.setEncodedHndFile(hnd);
							hw.setLogFile(log);
							hw.setPicFile(pic);
							hw.setTaskInfo(taskInfo);
							hw.setWriterInfo(writerInfos);
							hw.setGroupId(kv.getKey());
							hw.setStance(kv.getValue());
							// The uploaded marker takes priority: such an item is completed even
							// if a pending file also exists.
							if (uploadedHnd.exists()) {
								completedHandWrites.add(hw);
								continue;
							}

							unCompletedHandWrites.add(hw);
						}
					}
				}
				
				// Uploads wait until every item in the group is present. For example, with 3 .gcp
				// entries, 2 completed plus 1 pending gives 3 and the pending one is queued. If
				// one picture is missing, 2 is not equal to 3 and nothing from the group is
				// queued.
				if (yuliao.size() == completedHandWrites.size()
						+ unCompletedHandWrites.size()) {
					if (!unCompletedHandWrites.isEmpty()) {
						// One finish request is sent per group that has pending files, before any
						// of them is queued. All of the group's uploads share the single callback
						// created below.
						RequestServerManager.asyncRequest(0,
								new RequestFinishTask("" + taskInfo.getTaskId(),
										authorization), null);
						TaskDataUploadingCallback cb = new TaskDataUploadingCallback(
								taskInfo, authorization);

						for (HandWrite hw : unCompletedHandWrites) {
							UploadData data = new UploadData();
							data.setContainerName("" + taskInfo.getTaskId());
							data.setQueueName(TaskManagerToZkt
									.getTemplate(taskInfo.getTemplate()));
							File file = hw.getEncodedHndFile();
							data.setFile(file);
							// The blob name is the task's unique id, a slash, then the encrypted
							// file name, for example <unique>/<prefix>.hnd.enc.
							data.setBlobName(TaskManagerToZkt.getUnique(taskInfo) + "/" + file.getName());
							data.setMetadata(hw.getWriterInfo());
							UploadManager.getInstance().addData(data, taskInfo,
									cb);
						}
					}
				}
			}
		}
	}

	/**
	 * Creates an empty .finished marker inside the group directory. createNewFile leaves an
	 * existing marker untouched, and any failure is only logged.
	 */
	static void mark(File groupDir) {
		File dst = new File(groupDir, ".finished");
		try {
			dst.createNewFile();
		} catch (IOException e1) {
			DebugLog.e(TAG, "mark()", e1);
		}
	}

}
