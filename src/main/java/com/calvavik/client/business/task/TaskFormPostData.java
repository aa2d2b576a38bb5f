/*
 * Acts as the JavaScript bridge object that a task's HTML5 form calls as zkt, and starts the
 * native step that follows a form submit. Page calls arrive on a WebView background thread. Calls
 * that need the UI post a message code to mHandler, which runs on the thread that built this
 * object. post() adds device model, IMEI and GPS to the form JSON, writes it to info.txt in the
 * group directory and keeps it for startImage. It then chooses a message from the task's template
 * type. Depending on the constructor, either a host fragment or an Activity is held; without a
 * fragment, only codes 97 and 98 are handled.
 */
package com.calvavik.client.business.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.base.Environments;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.task.template.callrecorder.PhoneRecordFragment;
import com.calvavik.client.business.task.template.handwriting.HandWriteFragment;
import com.calvavik.client.business.task.template.handwriting.SignatureHandWriteFragment;
import com.calvavik.client.business.task.template.imaq.Group;
import com.calvavik.client.business.task.template.imaq.ImageShowFragment2;
import com.calvavik.client.business.task.template.imaq.ImaqTaskManager;
import com.calvavik.client.business.task.template.imaq.example.ExampleChooseImageActivity;
import com.calvavik.client.business.task.template.record.RecordActivity;
import com.calvavik.client.business.task.template.record.YuliaoDownLoader;
import com.calvavik.client.business.task.template.thirdupload.OBDTUploadActivity;
import com.calvavik.client.business.task.template.thirdupload.ThirdUploadActivity;
import com.calvavik.client.framework.data.KV;
import com.calvavik.client.framework.lbs.LBS;
import com.calvavik.client.framework.phone.PhoneManager;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.ui.toast.CustomToast;
import com.calvavik.client.framework.util.FileUtils;
import com.calvavik.client.framework.util.IOUtil;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskFormPostData {

	private TaskInfo taskInfo;
	private UserInfo userInfo;
	/**
	 * Static, so all instances share it; each construction for a record or write task replaces it.
	 */
	static YuliaoDownLoader yuliaoDownLoader;

	/**
	 * Created on first use by saveFile or addFile and reused after that.
	 */
	Html5FileUpload html5;
	Context mContext;
	/**
	 * Task directory from getTaskDir2; corpus files are read from its corpus subfolder and
	 * info.txt is written here.
	 */
	private String groupFile;
	/**
	 * Null until post() runs; startImage parses it into key-value pairs.
	 */
	private String submitString;
	/**
	 * Set only by the fragment constructor; the Activity constructor leaves it null.
	 */
	private BaseFragment fragment;
	/**
	 * Set only by the Activity constructor; the fragment constructor leaves it null.
	 */
	private Activity mActivity;

	public TaskFormPostData(Context mContext, WebView webview,
			TaskInfo taskInfo, UserInfo userInfo, BaseFragment fragment) {

		this.mContext = mContext;
		this.userInfo = userInfo;
		this.taskInfo = taskInfo;
		groupFile = TaskManagerToZkt.getTaskDir2(userInfo, taskInfo);
		this.fragment = fragment;
		// A corpus download is started only for RECORD and WRITE templates, into the group
		// directory.
		if (taskInfo != null
				&& (taskInfo.getTemplate() == TaskType.RECORD || taskInfo.getTemplate() == TaskType.WRITE)) {
			downLoadYuliao(userInfo, taskInfo, new File(groupFile));
		}

	}

	public TaskFormPostData(Context mContext, WebView webview,
			TaskInfo taskInfo, UserInfo userInfo, Activity mActivity) {

		this.mContext = mContext;
		this.userInfo = userInfo;
		this.taskInfo = taskInfo;
		groupFile = TaskManagerToZkt.getTaskDir2(userInfo, taskInfo);
		this.mActivity = mActivity;
		if (taskInfo != null
				&& (taskInfo.getTemplate() == TaskType.RECORD || taskInfo.getTemplate() == TaskType.WRITE)) {
			downLoadYuliao(userInfo, taskInfo, new File(groupFile));
		}

	}

	/**
	 * 返回
	 */
	@JavascriptInterface
	public void back() {
		// Code 98 finishes the held fragment and/or activity; it goes through the handler so that
		// finish runs on the handler's thread, not the JavaScript thread.
		mHandler.sendEmptyMessage(98);
	}

	@JavascriptInterface
	public String getInfo() {
		JSONObject jsonObject = new JSONObject();
		// The empty object created above is replaced by the result from Environments.
		jsonObject=Environments.getInstance().getInfo(userInfo,taskInfo);
		return jsonObject.toString();
	}

	@JavascriptInterface
	public String getUserInfo() {
		String userIn = "";
		if (userInfo != null && !"".equals(userInfo)) {
			// When the string form of userInfo mentions cardInfo, the raw data is returned instead
			// of re-serializing through toJson; a null toJson result gives an empty string.
			if (!userInfo.toString().contains("cardInfo")) {
				JSONObject json = userInfo.toJson(userInfo);
				userIn = (json == null ? "" : json.toString());
			} else {
				userIn = userInfo.getRawData();
			}
		}
		return userIn;
	}
	
	@JavascriptInterface
	public String getTaskInfo() {
		Gson gson = new Gson();
		// Gson writes every serializable field; a null taskInfo gives the text "null".
		return gson.toJson(taskInfo);
	}
	
	/**
	 * 存储结果文件
	 */
	@JavascriptInterface
	public void saveFile(final String fileMessage) {
		// Each call starts a new thread, so file handling doesn't hold up the page's call.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if (html5 == null) {
					html5 = new Html5FileUpload(mContext, taskInfo, userInfo);
				}
				html5.loadFileMessage(fileMessage);
			}
		}).start();
	}

	/**
	 * 存储结果文件
	 */
	@JavascriptInterface
	public void addFile(String fileMessage) {
		// Unlike saveFile, this runs on the calling thread and uses loadFileMessage2.
		DebugLog.e("---------ssss", "---------ssss" + fileMessage);
		if (html5 == null) {
			html5 = new Html5FileUpload(mContext, taskInfo, userInfo);
		}
		html5.loadFileMessage2(fileMessage);
	}
	/**
	 * 提交Json格式的表单结果
	 *
	 * @param result
	 */
	@JavascriptInterface
	public void post(String result) {
		JSONObject metaMap = null;
		// For example, {"a":1} becomes {"a":1,"MobileType":model,"imei":id,"gps":"lng,lat"}, with
		// longitude first. If reading the location or parsing the result fails before metaMap is
		// assigned, metaMap stays null and the raw result is stored unchanged.
		try {
			String gps = (LBS.getInstance().getAddress().getLongtitude() + ","
					+ LBS.getInstance().getAddress().getLatitude());
			metaMap = new JSONObject(result);
			metaMap.put("MobileType", Environments.getInstance()
					.getPhoneModel());
			metaMap.put("imei", Environments.getInstance().getIMEI());
			metaMap.put("gps", "" + gps);
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (metaMap == null) {
			submitString = result;
		} else {
			submitString = metaMap.toString();
		}
		// Written before the dispatch below so that the next step can find the form result.
		IOUtil.writeFile(new File(groupFile, "info.txt"), submitString, false);
		jumpExcuteTask();
	}

	@JavascriptInterface
	public void toSignaTure() {
		startSignature();

	}

	public void jumpExcuteTask() {
		// Template to message: RECORD 1, PHONERECORD 2, PICTURE 3, WRITE 4, OBD 5, SAMPLE_PICTURE
		// 7. UPLOADFILE sends nothing, and any other type sends 99, which shows an
		// unsupported-type toast.
		int triggerId = taskInfo.getTemplate();
		if (triggerId == TaskType.RECORD) {
			mHandler.sendEmptyMessage(1);
		} else if (triggerId == TaskType.PHONERECORD) {
			mHandler.sendEmptyMessage(2);
		} else if (triggerId == TaskType.PICTURE) {
			mHandler.sendEmptyMessage(3);
		} else if (triggerId == TaskType.WRITE) {
			mHandler.sendEmptyMessage(4);
		} else if (triggerId == TaskType.OBD) {
			mHandler.sendEmptyMessage(5);
		} else if (triggerId == TaskType.UPLOADFILE) {
			// 类型6不做跳转
		} else if (triggerId == TaskType.SAMPLE_PICTURE) {
			mHandler.sendEmptyMessage(7);
		} else {
			mHandler.sendEmptyMessage(99);
		}
	}

	// 下载语料
	private void downLoadYuliao(UserInfo userInfo, TaskInfo taskInfo,
			File groupDir) {
		TaskManagerToZkt.getTaskDir2(userInfo, taskInfo);
		FileUtils.writeLogFileSdcardUser("下载语料！", userInfo);
		yuliaoDownLoader = new YuliaoDownLoader();
		yuliaoDownLoader.downLoadyuliao(userInfo, taskInfo, groupDir);
	}

	// 开始录音
	public void startRecord() {
		// RecordActivity opens only when the corpus folder holds at least one file whose name ends
		// in gcp; otherwise the fragment shows a no-corpus toast.
		final File groupDir = new File(groupFile + "/corpus/");
		if (groupDir.isDirectory()) {
			File[] groupDirs = groupDir.listFiles(new FileFilter() {

				public boolean accept(File pathname) {
					return pathname.isFile()
							&& pathname.getName().endsWith("gcp");
				}
			});

			if (groupDirs != null && groupDirs.length > 0) {
				try {
					final Bundle bundle = new Bundle();
					bundle.putSerializable("userInfo",
							userInfo);
					bundle.putSerializable("taskInfo",
							taskInfo);
					bundle.putSerializable("groupDir", groupDir);
					Activity activity = fragment.getActivity();
					Intent intent = new Intent(activity, RecordActivity.class);
					intent.putExtra("params", bundle);
					activity.startActivity(intent);
				} catch (Exception e) {
					DebugLog.e(getClass().getSimpleName(), "action()", e);
				}
			} else {
				fragment.showToast(R.string.handWrite_none_curpus);
			}

		} else {
			fragment.showToast(R.string.handWrite_none_curpus);
		}

	}

	/**
	 * 开始录制电话
	 */
	public void startCallRecord() {
		final File groupDir = new File(groupFile + "/corpus/");
		// Saves taskId and seriesNumber to lastTask.txt in the user directory before PhoneManager
		// starts listening, then adds PhoneRecordFragment to the host.
		String userInfoDir = UserManager.getUserDir(userInfo);
		String lastTaskFile = userInfoDir + "/lastTask.txt";
		File file = new File(lastTaskFile);
		JSONObject last = new JSONObject();
		try {
			last.put("taskId", taskInfo.getTaskId());
			last.put("seriesNumber", taskInfo.getSeriesNumber());

		} catch (JSONException e) {
			e.printStackTrace();
		}
		IOUtil.writeFile(file, last.toString(), false);
		PhoneManager.getInstance().init(MyApp.getApp());
		FileUtils.writeLogFileSdcardUser("进入任务，注册电话监听", userInfo);
		CustomToast.makeText(fragment.getActivity(), "您已经注册成功，开始监听电话了", 3000).show();
		try {
			Bundle bundle = new Bundle();
			bundle.putSerializable("userInfo", userInfo);
			bundle.putSerializable("taskInfo", taskInfo);
			bundle.putSerializable("groupDir", groupDir);
			// This local shadows the field; this.fragment is the host that receives the new
			// fragment.
			PhoneRecordFragment fragment = new PhoneRecordFragment();
			fragment.setArguments(bundle);
			this.fragment.addFragment(fragment);
		} catch (Exception e) {
			DebugLog.e(getClass().getSimpleName(), "action()", e);
		}
	}
	
	public void startObdUpload() {
		Bundle bundle = new Bundle();
		bundle.putSerializable("userInfo", userInfo);
		bundle.putSerializable("taskInfo", taskInfo);
		Activity activity = fragment.getActivity();
		Intent intent = new Intent(activity, ThirdUploadActivity.class);
		intent.putExtra("params", bundle);
		activity.startActivity(intent);
	}

	public void startObd() {
		Bundle bundle = new Bundle();
		bundle.putSerializable("userInfo", userInfo);
		bundle.putSerializable("taskInfo", taskInfo);
		Activity activity = fragment.getActivity();
		Intent intent = new Intent(activity, OBDTUploadActivity.class);
		intent.putExtra("params", bundle);
		activity.startActivity(intent);
	}

	public void startSignature() {
		Bundle bundle = new Bundle();
		bundle.putSerializable("userInfo", userInfo);
		bundle.putSerializable("taskInfo", taskInfo);
		SignatureHandWriteFragment fragment = new SignatureHandWriteFragment();
		fragment.setArguments(bundle);
		this.fragment.addFragment(fragment);
	}

	public void startWrite() {
		final File groupDir = new File(groupFile + "/corpus/");

		// Same gcp corpus check as startRecord, but a missing corpus folder produces no toast and
		// opens nothing.
		if (groupDir.isDirectory()) {
			File[] groupDirs = groupDir.listFiles(new FileFilter() {

				public boolean accept(File pathname) {
					return pathname.isFile()
							&& pathname.getName().endsWith("gcp");
				}
			});

			if (groupDirs != null && groupDirs.length > 0) {
				try {
					final Bundle bundle = new Bundle();
					bundle.putSerializable("userInfo",
							userInfo);
					bundle.putSerializable("taskInfo",
							taskInfo);
					bundle.putSerializable("groupDir", groupDir);
					HandWriteFragment fragment = new HandWriteFragment();
					fragment.setArguments(bundle);
					this.fragment.addFragment(fragment);
				} catch (Exception e) {
					DebugLog.e(getClass().getSimpleName(), "action()", e);
				}
			} else {
				fragment.showToast(R.string.handWrite_none_curpus);
			}
		}

	}

	public void startExampleImage() {
		Bundle bundle = new Bundle();
		bundle.putSerializable("userInfo", userInfo);
		bundle.putSerializable("taskInfo", taskInfo);
		// Type 1 matches the task type that startImage sets on its group.
		bundle.putInt("taskType", 1);
		Activity activity = fragment.getActivity();
		Intent intent = new Intent(activity, ExampleChooseImageActivity.class);
		intent.putExtra("params", bundle);
		activity.startActivity(intent);
	}

	// 开始拍照
	public void startImage() {
		Group group = new Group();
		try {
			// submitString comes from post(). The configuration keys minGroupNum, maxGroupNum,
			// minImageNum and maxImageNum are required; if one is missing, an exception is thrown
			// and the catch block below applies defaults.
			ArrayList<KV> kvs = KV.toList(submitString);
			group.setKVs(kvs);
			String config = taskInfo.getRecordConfigure();
			JSONObject configurationJsonObject = new JSONObject(config);
			group.setMinGroupNum(configurationJsonObject.getInt("minGroupNum"));
			group.setMaxGroupNum(configurationJsonObject.getInt("maxGroupNum"));
			group.setMinPicNum(configurationJsonObject.getInt("minImageNum"));
			group.setMaxPicNum(configurationJsonObject.getInt("maxImageNum"));
			group.setRemarkText("保持格式统一");
			group.setTaskType(1);
			if (configurationJsonObject.has("once")) {
				group.setOnce(configurationJsonObject.getBoolean("once"));
			}
			if (configurationJsonObject.has("isRemark")) {
				group.setRemark(configurationJsonObject.getBoolean("isRemark"));
			}
			if (configurationJsonObject.has("minResolution")) {
				group.setMinResolution(configurationJsonObject
						.getLong("minResolution"));
			} else {
				group.setMinResolution(0);
			}
			if (configurationJsonObject.has("NeedThumb")) {
				group.setNeedThumb(configurationJsonObject.getBoolean("NeedThumb"));
			} else {
				group.setNeedThumb(false);
			}
			// Tasks marked once always use the group id for index 1.
			if (group.isOnce()) {
				group.setGroupId(ImaqTaskManager.makeGroupId(1));
			} else {

				String taskDir = TaskManagerToZkt.getTaskDir(userInfo, taskInfo);
				File serialNumberDir = new File(taskDir);
				int index = 1;
				String groupId = null;
				File groupDir;
				// 计算文件的编号合适不
				while (true) {
					groupId = ImaqTaskManager.makeGroupId(index);
					groupDir = new File(serialNumberDir, groupId);
					if (!groupDir.exists()) {
						group.setGroupId(groupId);
						break;
					}
					// The check uses contains rather than a suffix match, so any file name that
					// includes .jpg or .mp4 counts.
					File[] jpgFiles = groupDir.listFiles(new FileFilter() {
						@Override
						public boolean accept(File file) {
							return file.isFile()
									&& (file.getName().contains(".jpg") || file
									.getName().contains(".mp4"));
						}
					});
					if (jpgFiles == null
							|| jpgFiles.length < group.getMinPicNum()) {
						File[] files = groupDir.listFiles();
						if (files != null && files.length > 0) {
							for (File file : files) {
								file.delete();
							}
						}
						groupDir.delete();
						group.setGroupId(groupId);
						break;
					}
					index++;
				}
			}
		} catch (Exception e) {
			// Any failure, such as a null submitString or bad configuration JSON, resets the group
			// to defaults: 1–100 groups, 1–100 pictures, remark on, not once, and the id for index
			// 1. These defaults overwrite any values set before the failure.
			DebugLog.e(getClass().getSimpleName(), "action()", e);
			group.setMinGroupNum(1);
			group.setGroupId(ImaqTaskManager.makeGroupId(1));
			group.setMaxGroupNum(100);
			group.setMinPicNum(1);
			group.setMaxPicNum(100);
			group.setTaskType(1);
			group.setNeedThumb(false);
			group.setMinResolution(0);
			group.setRemarkText("保持格式统一");
			group.setRemark(true);
			group.setOnce(false);
		}
		// Passed under groupDir for every image task, whether or not the corpus folder exists.
		File groupDir = new File(groupFile + "/corpus/");
		try {
			final Bundle bundle = new Bundle();
			bundle.putSerializable("userInfo",
					userInfo);
			bundle.putSerializable("taskInfo",
					taskInfo);
			bundle.putSerializable("groupDir", groupDir);
			bundle.putParcelable("group", group);
			ImageShowFragment2 fragment = new ImageShowFragment2();
			fragment.setArguments(bundle);
			this.fragment.addFragment(fragment);
		} catch (Exception e) {
			DebugLog.e(getClass().getSimpleName(), "action()", e);
		}
	}

	/**
	 * Created as a field initializer, so it uses the Looper of the constructing thread;
	 * TaskFormFragment builds this object while creating its view.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Without a host fragment, which is the case with the Activity constructor, only codes
			// 97 and 98 are handled; this also keeps case 99 from using a null fragment.
			if (fragment == null && msg.what != 97 && msg.what != 98) {
				return;
			}
			switch (msg.what) {
				case 1:
					startRecord();
					break;
				case 2:
					startCallRecord();
					break;
				case 3:
					startImage();
					break;
				case 4:
					startWrite();
					break;
				case 5:
					startObd();
					break;
				case 7:
					startExampleImage();
					break;
				// Codes 97 and 98 do the same thing: they finish whichever of the fragment and the
				// activity is held.
				case 97:
					if (fragment != null) {
						fragment.finish();
					}
					if (mActivity != null) {
						mActivity.finish();
					}
					break;
				case 98:
					if (fragment != null) {
						fragment.finish();
					}
					if (mActivity != null) {
						mActivity.finish();
					}
					break;
				case 99:
					fragment.showToast("暂时不支持此任务类型");
					break;
				default:
					break;
			}

		}
	};

	/**
	 * Returns default metadata with phone model and IMEI as a key-value list; unlike post(), it
	 * adds no GPS.
	 */
	public static ArrayList<KV> defultMatadate() {

		JSONObject metaMap = new JSONObject();
		try {
			metaMap.put("MobileType", Environments.getInstance()
					.getPhoneModel());
			metaMap.put("imei", Environments.getInstance().getIMEI());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return KV.toList(metaMap);

	}

}
