/*
 * Handles an offline read-sentence recording task. handle decides whether the task may be opened,
 * and checkUpload, run for each serial-number directory, queues finished recordings for upload. If
 * finish.txt already exists in the task directory and the status is 0, handle shows an uploading
 * dialog that closes the activity, sends the finish request and stops. If the task directory
 * already holds group subdirectories it also stops; otherwise TaskHandler takes over. On upload,
 * RecordManager reads each group's .gcp list, and every recording whose wav and txt files exist is
 * handed to RecordManager.record2Upload.
 */
package com.calvavik.client.business.task.template.record;

import android.content.DialogInterface;
import android.view.Gravity;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.account.login.LoginResult;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.business.task.RequestFinishTask;
import com.calvavik.client.business.task.TaskHandler;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.framework.data.KV;
import com.calvavik.client.framework.net.RequestServerManager;
import com.calvavik.client.framework.ui.dialog.ProgressDialog;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.util.FileUtils;
import com.calvavik.client.framework.util.IOUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 离线 读句子 任务处理
 */
public final class OfflineRecordTaskHandler extends TaskHandler{
	private static final String TAG = OfflineRecordTaskHandler.class.getSimpleName();
	/**
	 * Pads ids to four digits, e.g. task id 7 gives "0007".
	 */
	private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0000");
	
	static YuliaoDownLoader yuliaoDownLoader;
	/**
	 * Returns false whenever this handler has dealt with the task itself; only an empty or
	 * unreadable task directory reaches TaskHandler.handle.
	 */
	@Override
	public boolean handle(final UserInfo userInfo, final TaskInfo taskInfo,final BaseFragment baseFragment) {
		final String userDir = UserManager.getUserDir(userInfo);
		String userTaskDir=userDir + "/task/" + DECIMAL_FORMAT.format(taskInfo.getTaskId())+ "/";
		String finishpath =  TaskManagerToZkt.getTaskDir(userInfo, taskInfo)+"/finish.txt";
		// Set before any branch, so every path marks the task as offline.
		taskInfo.setOffline(true);
		// A finished task that has not yet been uploaded (status 0) only gets its finish request
		// re-sent and is not opened again.
		if(new File(finishpath).exists()&&taskInfo.getStatus()==0){
			ProgressDialog progressDialog = new ProgressDialog(baseFragment.getActivity());
			progressDialog.setMessage(MyApp.getApp().getResources().getString(R.string.uploading));
			progressDialog.show(Gravity.CENTER, 0, 0, 3000);
			// Dismissing the dialog finishes the host activity, so the screen closes once the
			// upload notice goes away.
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					baseFragment.getActivity().finish();
				}
			});
			LoginResult loginResult = UserManager.getInstance().getLogin()
					.getLoginResult();
			String authorization = UrlConfig.getAuthorization(loginResult
					.getAccessToken());
			// Writes the finish.txt path and a note into checkupload.txt before the request goes
			// out.
			FileUtils.writeInfoFileSdcard(TaskManagerToZkt
					.getTaskDir(userInfo, taskInfo) + "/checkupload.txt",
					finishpath+"发送任务完成请求+handle");
			// 发送任务finish
			RequestServerManager.asyncRequest(0,new RequestFinishTask(taskInfo.getTaskId()+"", authorization), null);
			return false;
		}
		String taskDirStr=TaskManagerToZkt.getTaskDir(userInfo, taskInfo);
		File taskDir = new File(taskDirStr);
		// Only subdirectories count as groups; plain files in the task directory are ignored.
		File[] groupDirs = taskDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});
		// listFiles returns null when the directory is missing or cannot be read, and that case
		// falls through to TaskHandler like an empty directory.
		if (groupDirs != null&&groupDirs.length!=0) {
			return false;
		}else{
			return super.handle(userInfo, taskInfo, baseFragment);
		}
	}
	
	/**
	 * Reads the group's .gcp file, named after the parent serial-number directory (parent "0012"
	 * gives G0012.gcp), into key/value pairs; a missing file or a read error gives an empty or
	 * partial list, never null.
	 */
	private static ArrayList<KV> getYuliao(File groupDir) {
		ArrayList<KV> yuliao = new ArrayList<KV>();
		File gcpFile = new File(groupDir, "G" + groupDir.getParentFile().getName() + ".gcp");
		
		if (gcpFile.exists()) {
			BufferedReader bReader = null;
			try {
				bReader = new BufferedReader(new FileReader(gcpFile));
				String lineStr;
				while ((lineStr = bReader.readLine()) != null) {
					// Each trimmed line is split on tabs and needs at least two fields:
					// "3\thello\textra" becomes KV("3","hello"), and a line with no tab is
					// skipped.
					String[] strs = lineStr.trim().split("\\t");
					if (strs != null && strs.length >= 2 ) {
						yuliao.add(new KV(strs[0], strs[1]));
					}
				}
			} catch (Exception e) {
				DebugLog.e(TAG, "getYuliao()", e);
			} finally {
				if (bReader != null) {
					try {
						bReader.close();
					} catch (Exception e) {
						DebugLog.e(TAG, "getYuliao()", e);
					}
				}
			}
		}
		return yuliao;
	}
	
	/**
	 * Parses the group's info.txt into pairs, or returns null when that file does not exist.
	 */
	private static List<KV> getRecorderInfo(File groupDir) {
		File writerInfoFile = new File(groupDir, "info.txt"); // 贡献者信息文件名
		if (writerInfoFile.exists()) {
			return KV.toList(IOUtil.readTextFile(writerInfoFile));
		}
		return null;
	}
	/**
	 * 若该序号目录下存在finish.txt，则上传其中各组的录音数据
	 * 
	 * @param userInfo
	 * @param taskInfo
	 * @param serialNumberDir
	 * @param authorization
	 */
	@Override
	protected void checkUpload(UserInfo userInfo, TaskInfo taskInfo,
			File serialNumberDir,String authorization) {
		// The base class runs first whether or not this directory is finished.
		super.checkUpload(userInfo, taskInfo, serialNumberDir,authorization);
		File finishFile = new File(serialNumberDir.getAbsolutePath()+"/finish.txt");
		if (!finishFile.exists() || taskInfo == null)
			return;
		
		String seriesNumber = serialNumberDir.getName();
		// Plain files are passed to uploadGroup too. They end there quietly because getYuliao finds no
		// .gcp under them.
		File[] groupDirs = serialNumberDir.listFiles();
		if (groupDirs != null) {
			for (File groupDir : groupDirs) {
				uploadGroup(userInfo,groupDir, seriesNumber, taskInfo,authorization);
			}
		}
	
	}
	/**
	 * Builds a TaskInfo copy carrying only the task id and the series number parsed from the
	 * directory name, then, for paths containing "corpus", queues every recording whose wav file
	 * exists.
	 */
	private static void uploadGroup(UserInfo userInfo,File groupDir, String seriesNumber,
			TaskInfo mTaskInfo,String authorization) {
		ArrayList<KV> yuliao = getYuliao(groupDir);
		// An empty .gcp list, including one from a plain file passed in by checkUpload, ends the
		// upload here.
		if (yuliao == null || yuliao.isEmpty()) {
			return;
		}
		TaskInfo taskInfo = new TaskInfo();
		try {
			taskInfo.setTaskId(mTaskInfo.getTaskId());
			// A directory name that is not a number throws here; the exception is swallowed, and
			// the series number keeps whatever a new TaskInfo holds.
			taskInfo.setSeriesNumber(Integer.parseInt(seriesNumber));
		} catch (Exception e) {

		}
		if (groupDir.getAbsolutePath().contains("corpus")) {
			String groupIdStr = new DecimalFormat("0000")
					.format(taskInfo.getSeriesNumber());
			String taskIdStr = new DecimalFormat("0000").format(taskInfo
					.getTaskId());
			// Uses the parsed and re-padded series number, so series 12 gives G0012.gcp.
			String gcpFile = groupDir + "/G" + groupIdStr + ".gcp";
			List<RecordInfo> recordInfoList = RecordManager.readFile(
					taskIdStr, groupIdStr, gcpFile, userInfo);
			if (recordInfoList.size() < 1)
				return;
			for (RecordInfo recordInfo : recordInfoList) {

				UploadRecordInfo uploadRecordInfo = makeUploadInfo(recordInfo,
						false, taskInfo);
				if (uploadRecordInfo != null
						&& new File(uploadRecordInfo.getFilePath()).exists()) {
					// The queued upload carries the copy, while record2Upload also receives the
					// caller's full TaskInfo.
					RecordManager.record2Upload(uploadRecordInfo, mTaskInfo);
				}
			}

			// This check runs once for every group that gets this far, so several finished groups
			// send several finish requests.
			String finishpath = TaskManagerToZkt.getTaskDir(userInfo, taskInfo)
					+ "/finish.txt";
			if (new File(finishpath).exists()) {
				RequestServerManager
						.asyncRequest(0, new RequestFinishTask(taskInfo
								.getTaskId() + "", authorization), null);
			}

		}
	}
	/**
	 * Returns null unless the mp3 path ends in "mp3" and both the derived .txt and .wav files
	 * exist. The user id comes from the logged-in user in UserManager, not from any UserInfo
	 * passed by a caller.
	 */
	private static UploadRecordInfo makeUploadInfo(RecordInfo recordTaskInfo,
			boolean isWrite, TaskInfo taskInfo) {

		String taskId = recordTaskInfo.getTaskId();
		String groupId = recordTaskInfo.getGroupId();
		String queueSentence = recordTaskInfo.getQueueSentence();
		String userid = UserManager.getInstance().getUserInfo().getUserId();
		String mp3Path = recordTaskInfo.getRecordMp3Path();
		UploadRecordInfo mUploadFileData;
		if (mp3Path != null && mp3Path.endsWith("mp3")) {
			// Keeps the text before the first "mp3", e.g. "/sd/t/0003/mp3/a.mp3" gives
			// "/sd/t/0003/". The files then resolve to "/sd/t/0003/wav/u1_0003_0007_5.wav" for
			// user u1, group 0007, sentence 5.
			String outFilePath = mp3Path.split("mp3")[0];
			String outInfoFileName = outFilePath + "info.txt";
			String fileName = userid + "_" + taskId + "_" + groupId + "_"
					+ queueSentence;
			String outWavFileName = outFilePath + "wav/" + fileName + ".wav";
			String outMp3FileName = outFilePath + "mp3/" + fileName + ".mp3";
			String uploadInfoFileName = outFilePath + "wav/" + fileName + ".txt";
			if (new File(uploadInfoFileName).exists()
					&& new File(outWavFileName).exists()) {
				String textStr = recordTaskInfo.getQuestionStr();
				// Only the first line of the question text goes into the upload info.
				String text = textStr.split("\n")[0];

				String userInfoStr = FileUtils.readFile(outInfoFileName);
				String lenStr = PlayerMusic.getMusicInfoTime(outMp3FileName,
						outWavFileName);
				String infoStr = FileUtils.writeUploadRecordInfo(
						uploadInfoFileName, userInfoStr, lenStr, text, isWrite,
						RecordConfig.RECORD_TYPE);
				mUploadFileData = new UploadRecordInfo();
				mUploadFileData.setUserInfo(infoStr);
				mUploadFileData.setTaskInfo(taskInfo);
				// Appended after outWavFileName was built, so only the reported file name gains
				// the extension.
				fileName += ".wav";
				mUploadFileData.setFilePath(outWavFileName);
				mUploadFileData.setFileName(fileName);
				mUploadFileData.setUserInfoPath(uploadInfoFileName);
				return mUploadFileData;
			}
		}
		return null;
	}
}
