/*
 * Records 44.1 kHz mono 16-bit audio and turns each take into an encrypted WAV, plus an MP3, under
 * the user's task and group folders. It also rebuilds record lists from a sentence file and queues
 * finished files for upload. startRecord opens the AudioRecord, sets the shared isRecord flag and
 * hands the take to a single background thread. That thread writes raw PCM and MP3 for as long as
 * the flag holds, then converts, annotates, encrypts and cleans up. stopRecord clears the flag and
 * releases the recorder. Task and group ids come from offlinelastTask.txt when the object is
 * built.
 */
package com.calvavik.client.business.task.template.record;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.calvavik.client.MyApp;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.base.audio.AudioManager;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.account.login.LoginResult;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.business.task.Driver;
import com.calvavik.client.business.task.TaskDataUploadingCallback;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.framework.data.KV;
import com.calvavik.client.framework.upload.UploadData;
import com.calvavik.client.framework.upload.UploadManager;
import com.calvavik.client.framework.util.FileUtils;
import com.calvavik.client.framework.util.Helper;
import com.calvavik.client.framework.util.IOUtil;
import com.kubility.demo.MP3Recorder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServicePhoneRecordManager {
	private static final String TAG = ServicePhoneRecordManager.class.getSimpleName();
	/** Pads the task folder to four digits, as the screens read it (TaskManagerToZkt.getTaskDir). */
	private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0000");
	/**
	 * Owned by this instance; created in creatAudioRecord and set back to null by stopRecord.
	 */
	private AudioRecord audioRecord;
	private boolean isOpusEncode = true;
	/**
	 * Stays 0 until creatAudioRecord runs; it sizes both the read count and the byte buffer in
	 * writeRecordDataToFile.
	 */
	private int bufferSizeInBytes = 0;
	/**
	 * Static and volatile, so a stopRecord on any instance ends every running capture loop; it is
	 * written on the caller's thread and read on the worker thread.
	 */
	private static volatile boolean isRecord = false;

	/**
	 * Both stay 0 unless initTaskId finds them in offlinelastTask.txt.
	 */
	private int taskId = 0;
	private int groupId = 0;
	/**
	 * Set inside the start job before writeRecordDataToFile runs, which logs to the same file.
	 */
	private String logFileName;

	/**
	 * Static, so the most recently constructed instance decides whose folders every instance
	 * writes to.
	 */
	private static UserInfo mUserInfo;
	/**
	 * Shared static holder; setdatas fills it and createDirectoryStructure reads its ids, so
	 * setdatas must run first.
	 */
	private static TaskInfo mTaskInfo = new TaskInfo();

	private Context mContext;

	public ServicePhoneRecordManager() {
	}

	/**
	 * Stores the context and the shared user, then loads ids before any take starts.
	 */
	public ServicePhoneRecordManager(Context context, UserInfo userInfo) {
		mContext = context;
		ServicePhoneRecordManager.mUserInfo = userInfo;
		initTaskId();
		// The flag is true only when the setting is exactly "opus"; a missing (null) setting gives
		// false.
		isOpusEncode = "opus".equals(MyApp.getApp().getSetting()
				.getString("isOpusEncode"));
	}

	/**
	 * Reads the JSON keys "taskId" and "seriesNumber". If the file is missing or empty, both keep
	 * their current values. If "taskId" parses but "seriesNumber" does not, only the task id
	 * changes.
	 */
	void initTaskId() {
		if (mUserInfo != null) {
			String lastTaskInfoPath = UserManager.getUserDir(mUserInfo)
					+ "/offlinelastTask.txt";
			String str = FileUtils.ReadFile(lastTaskInfoPath);
			if (str != null && !"".equals(str)) {
				try {
					JSONObject object = new JSONObject(str);
					this.taskId = object.getInt("taskId");
					this.groupId = object.getInt("seriesNumber");
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	}

	/** 将当前任务号和组号写入任务信息 **/
	public void setdatas() {
		try {
			mTaskInfo.setTaskId(taskId);
			mTaskInfo.setSeriesNumber(groupId);
		} catch (Exception e) {
			DebugLog.e(TAG, "parse()", e);
		}
	}

	/**
	 * Drops the character at pos, so "abc" with 1 gives "ac"; pos must lie in 0..length-1, or
	 * substring throws StringIndexOutOfBoundsException.
	 */
	public static String removeCharAt(String s, int pos) {
		return s.substring(0, pos) + s.substring(pos + 1);
	}

	/**
	 * 保存录音数据
	 * 
	 */
	public void start(final int count) {
		// Runs on the single-thread executor, so takes are processed one at a time in submission
		// order; a second take waits until the first one's capture loop ends.
		exec.execute(new Runnable() {  	
			@Override
			public void run() {
				try {
					setdatas();
					if (mUserInfo != null) {
						// The start time in milliseconds names the files, e.g. user 7, task 3,
						// group 2 gives 7_3_2_<millis>.wav.
						// 取录音时间做文件名
						String queueSentence = System.currentTimeMillis() + "";
						String userid = mUserInfo.getUserId();
						String basePath = UserManager.getUserDir(mUserInfo);
						// The folder pads the task id to four digits, but the file base name does
						// not: task 3, group 2 gives folder task/0003/2/ and name 7_3_2_<millis>.
						String outFilePath = basePath + "/task/"
								+ DECIMAL_FORMAT.format(ServicePhoneRecordManager.this.taskId)
								+ "/" + ServicePhoneRecordManager.this.groupId
								+ "/";
						String outFileInfoName = outFilePath + "info.txt";
						String outFileBaseName = userid + "_"
								+ ServicePhoneRecordManager.this.taskId
								+ "_"
								+ ServicePhoneRecordManager.this.groupId
								+ "_" + queueSentence;
						logFileName = UserManager.getUserDir(mUserInfo)
								+ "/task/"
								+ DECIMAL_FORMAT.format(ServicePhoneRecordManager.this.taskId)
								+ "/"
								+ ServicePhoneRecordManager.this.groupId
								+ "/log.txt";
						// 录音文件路径
						String outRawFileName = outFilePath + outFileBaseName
								+ ".raw";
						String outMp3RawFileName = outFilePath
								+ outFileBaseName
								+ "mp3.raw";
						// The temporary and final WAV names are the same path, so the converted
						// file is the one later annotated and encrypted.
						String outWavFileName = outFilePath + "wav/"
								+ outFileBaseName
								+ ".wav";
						String outTempWavFileName = outFilePath + "wav/"
								+ outFileBaseName
								+ ".wav";
						String outOpusFileName = outFilePath + "wav/"
								+ outFileBaseName
								+ ".opus";
						String outMp3FileName = outFilePath + "mp3/"
								+ outFileBaseName + ".mp3";
						String outWavUserFileName = outFilePath + "wav/"
								+ outFileBaseName
								+ ".txt";

						// Its result is ignored; if a folder can't be made, the file streams in
						// writeRecordDataToFile fail to open and the error is only logged.
						createDirectoryStructure();
						// 保存录音文件
						writeRecordDataToFile(outRawFileName, outMp3FileName,
								outTempWavFileName);
						// 生成wav 头文件
						boolean isSucceed = FileUtils.rawConvertToWave(
								bufferSizeInBytes, outRawFileName, 44100,
								outTempWavFileName, taskId + "", groupId + "");
						// The conversion is tried up to three times in all, each retry running
						// only while the previous one reported failure.
						if (!isSucceed) {
							isSucceed = FileUtils.rawConvertToWave(bufferSizeInBytes,
									outRawFileName, 44100, outTempWavFileName,
									taskId + "", groupId + "");
						}
						if(!isSucceed){
							isSucceed = FileUtils.rawConvertToWave(bufferSizeInBytes,
									outRawFileName, 44100, outTempWavFileName,
									taskId + "", groupId + "");
						}
						FileUtils

								.writeLogFileSdcard(
										logFileName,
										Helper.getUtilSimpleDateFormat0()
												+ "-->\u4fdd\u5b58\u52a0\u5bc6\u97f3\u9891\u6587\u4ef6\n");
						// The WAV is reopened once if the first read fails; everything below,
						// including temp-file deletion, runs only when it reads successfully.
						WavRead wavRead = new WavRead(outTempWavFileName);
						if (!wavRead.isSuccess()) {
							wavRead = new WavRead(outTempWavFileName);
						}
						if (wavRead.isSuccess()) {
							String singer = "";
							// Failures here leave singer empty rather than stopping the job.
							try {
								singer = FileUtils.readFileToString(
										mContext, outFileInfoName, false);
							} catch (Exception e) {
							}

							String Duration = "";
							// Duration is taken from the MP3/WAV pair first and falls back to the
							// WAV length; it stays empty if both throw.
							try {
								Duration = PlayerMusic.getMusicInfoTime(
										outMp3FileName, outWavFileName);
							} catch (Exception e1) {
							}
							if ("".equals(Duration)) {
								try {
									Duration = AudioManager.getWavDuration2(new File(
											outWavFileName))
											+ "";
								} catch (Exception e) {
								}
							}

							// 在任务描述后面添加用户信息
							try {

								FileUtils.writeUploadRecordInfo(
										outWavUserFileName, singer, Duration,
										"", true,
										RecordConfig.RECORD_PHONE_TYPE);
							} catch (Exception e) {
							}

							// 插入音频和用户数据
							File file = new File(outWavUserFileName);
							// The freshly written per-recording text is used when it exists;
							// otherwise the folder's info.txt is used.
							if (file.exists()) {
								FileUtils.appendMethod(outWavFileName,
										outWavUserFileName);
							} else {
								FileUtils.appendMethod(outWavFileName,
										outFileInfoName);
							}

							// 加密音频文件

							if (Driver.encrypt(outWavFileName, outWavFileName
									+ ".enc") == 0) {
								// A zero return from Driver.encrypt counts as success and the
								// plain WAV is deleted; a second attempt runs only if the first
								// returns nonzero.
								FileUtils.deleteFile(outWavFileName);
							} else if (Driver.encrypt(outWavFileName, outWavFileName
									+ ".enc") == 0) {
								FileUtils.deleteFile(outWavFileName);
							}
							// 删除异常文件
							File file2 = new File(outWavFileName
									+ ".enc");
							// An encrypted file of 1000 bytes or less is treated as broken, and it
							// is removed together with its text file and MP3.
							if (file2.exists() && file2.length() <= 1000) {
								file2.delete();
								file = new File(outWavUserFileName);
								if (file.exists()) {
									file.delete();
								}
								file2 = new File(outMp3FileName);
								if (file2.exists()) {
									file2.delete();
								}
							}
							// 删除录音临时文件
							FileUtils.deleteFile(outRawFileName);
							// The raw PCM and the mp3.raw path are removed whether or not
							// encryption succeeded.
							FileUtils.deleteFile(outMp3RawFileName);
							
							FileUtils.writeLogFileSdcard(
									logFileName,
									 Helper.getUtilSimpleDateFormat0()
									 +"-->\u5220\u9664\u4e2d\u95f4\u6587\u4ef6\n");
						}
					}
				} catch (Exception e) {
					DebugLog.e(TAG, "start()", e);
				}
			}
		});
	}

	/** 创建目录 */
	private boolean createDirectoryStructure() {
		// Builds task/NNNN/group/ and then its wav, temp and mp3 subfolders in order, stopping at
		// the first mkdirs failure. It returns true only when the whole chain ends in an existing
		// folder; without a user it returns false.
		boolean dirExists = false;
		if ((mTaskInfo != null) && (mUserInfo != null)) {
			String taskId = DECIMAL_FORMAT.format(mTaskInfo.getTaskId());
			String groupId = mTaskInfo.getSeriesNumber() + "";

			// create if not exists
			String basePath = UserManager.getUserDir(mUserInfo);
			String outfoldePath = basePath + "/task/" + taskId + "/" + groupId
					+ "/";
			boolean allDirExists = false;
			File outfolder = new File(basePath + "/task/" + taskId);
			boolean dirExists2;
			if (!(dirExists2 = outfolder.exists())) {
				dirExists2 = outfolder.mkdirs();
			}
			if (dirExists2) {
				outfolder = new File(basePath + "/task/" + taskId + "/"
						+ groupId);
				if (!(dirExists2 = outfolder.exists())) {
					dirExists2 = outfolder.mkdirs();
				}
				if (dirExists2) {
					outfolder = new File(outfoldePath + "wav");
					if (!(dirExists2 = outfolder.exists())) {
						dirExists2 = outfolder.mkdirs();
					}
					if (dirExists2) {
						File outTempfolder = new File(outfoldePath + "temp");
						if (!(dirExists2 = outTempfolder.exists())) {
							dirExists2 = outTempfolder.mkdirs();
						}
					}
					if (dirExists2) {
						File mp3 = new File(outfoldePath + "mp3");
						if (!(dirExists2 = mp3.exists())) {
							dirExists2 = mp3.mkdirs();
						}
					}
				}
			}
			if (dirExists2) {
				allDirExists |= dirExists2;
			}

			dirExists = allDirExists;
		}
		return dirExists;
	}

	private void writeRecordDataToFile(String outFileName,
			String outMp3FileName, String outWavFileName) {

		// Capacity for 88200 * 5 = 441000 samples, though each read asks for only
		// bufferSizeInBytes of them.
		short[] buffers = new short[88200 * 5];
		byte[] buffer = new byte[bufferSizeInBytes];
		// MP3 output space: 7200 + 441000 * 2 * 1.25 = 1109700 bytes.
		byte[] mp3buf = new byte[(int) (7200 + (buffers.length * 2 * 1.25))];

		int readSize = 0;

		FileOutputStream mp3fos = null;
		FileOutputStream fos = null;
		try {
			File recordingFile = new File(outFileName);
			// Stale files from an earlier take with the same name are removed before the streams
			// open.
			if (recordingFile.exists()) {
				recordingFile.delete();
			}

			File mp3File = new File(outMp3FileName);
			if (mp3File.exists()) {
				mp3File.delete();
			}

			mp3fos = new FileOutputStream(outMp3FileName);
			fos = new FileOutputStream(recordingFile);
		} catch (Exception e1) {
			DebugLog.e(TAG, "writeRecordDataToFile()", e1);
		}

		// The encoder is opened here and closed in the finally block, so each take gets its own
		// init/close pair.
		MP3Recorder.init(44100, 1, 44100, 32);

		// Logs the start only when the path contains "temp", using the text after the first
		// "temp".
		if (outWavFileName.contains("temp")) {
			String[] split = outWavFileName.split("temp");
			String lastName = split[1];
			FileUtils.writeLogFileSdcard(logFileName, "\n\n"
					+ Helper.getUtilSimpleDateFormat0() + "-->\u5f00\u59cb\u5f55\u97f3"
					+ lastName);
		}

		try {
		// Loops until stopRecord clears the flag; a failed write also leaves the loop through
		// break.
		while (isRecord) {
			readSize = 0;
			// Copies the field to a local, so a stopRecord that nulls it between the null check
			// and read can't cause a null call; after release, reads yield 0 until the loop sees
			// the cleared flag.
			AudioRecord record = audioRecord;
			if (record != null) {
				readSize = record.read(buffers, 0, bufferSizeInBytes);
			}

			if (readSize > 0) {
				try {
					// Grows the byte buffer when a read returns more samples than it holds, since
					// each sample needs two bytes.
					if (buffer.length < (readSize * 2)) {
						buffer = new byte[readSize * 2];
					}
					// Writes each 16-bit sample little-endian, low byte first, so 0x1234 becomes
					// 0x34, 0x12 and -2 (0xFFFE) becomes 0xFE, 0xFF.
					for (int i = 0; i < readSize; i++) {
						buffer[2 * i + 0] = (byte) ((buffers[i] >> 0) & 0xFF);
						buffer[2 * i + 1] = (byte) ((buffers[i] >> 8) & 0xFF);
					}
					fos.write(buffer, 0, readSize * 2);

					/************** MP3 *************/
					int bytesEncoded = MP3Recorder.encode(buffers, buffers,
							readSize, mp3buf);
					// The same sample array is passed as both channel arguments; only positive
					// byte counts are written.
					if (bytesEncoded > 0)
						mp3fos.write(mp3buf, 0, bytesEncoded);
					/************** MP3 *************/

				} catch (IOException e) {
					DebugLog.e(TAG, "writeRecordDataToFile()", e);
					FileUtils.writeLogFileSdcard(
							logFileName,
							Helper.getUtilSimpleDateFormat0()
									+ "-->\u5199\u6587\u4ef6\u5f02\u5e38: + "
									+ DebugLog.getExceptionTrace(e));

					// One failed write ends the take; the streams are still closed in finally.
					break;
				}
			}
		}

		FileUtils
				.writeLogFileSdcard(logFileName, Helper
						.getUtilSimpleDateFormat0()
						+ "-->\u4fdd\u5b58\u88f8\u6570\u636e\n");

			/************** MP3 *************/
			int flushResult = MP3Recorder.flush(mp3buf);

			// Flushes whatever the encoder still holds after the loop ends.
			if (mp3fos != null) {
				mp3fos.write(mp3buf, 0, flushResult);
			}
			/************** MP3 *************/

		} catch (IOException e) {
			DebugLog.e(TAG, "", e);

			FileUtils.writeLogFileSdcard(logFileName, Helper
					.getUtilSimpleDateFormat0()
					+ "-->\u5173\u95ed\u6587\u4ef6\u5f02\u5e38: + " + DebugLog.getExceptionTrace(e));
		}

		finally {
			// Each stream is closed separately, so a failure closing one doesn't skip the other.
			if (mp3fos != null) {
				try {
					mp3fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			MP3Recorder.close();

		}
	}

	/**
	 * creatAudioRecord must run before start so bufferSizeInBytes is set. The flag is raised
	 * before the job is submitted so the loop doesn't exit at once.
	 */
	public void startRecord(int count) {
		this.creatAudioRecord();
		this.audioRecord.startRecording();
		isRecord = true;
		start(count);
	}

	public void stopRecord() {
		// Clearing the flag first lets the worker leave its loop; the recorder is then stopped,
		// released and dropped.
		isRecord = false;
		if (null != audioRecord) {
			// 停止录音，回收AudioRecord对象，释放内存
			audioRecord.stop();
			audioRecord.release();
			audioRecord = null;
		}
	}

	private void creatAudioRecord() {

		// 获取音频采样率
		int audioSampleRate = 44100;
		// 音频录制通道
		int audioChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		// 音频录制格式
		int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

		// 44100 Hz, mono, 16-bit PCM; the minimum buffer size becomes both the recorder's buffer
		// and the per-read sample count.
		bufferSizeInBytes = AudioRecord.getMinBufferSize(audioSampleRate,
				audioChannelConfig, audioFormat);

		// 获取音频源(输入)

		String chooseAudioInputSource = "voiceRecognition";
		// The source name is fixed, so the VOICE_RECOGNITION branch is the one taken.
		if ("voiceRecognition".equals(chooseAudioInputSource)) {
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, audioSampleRate, audioChannelConfig,
					audioFormat, bufferSizeInBytes);
		} else {
			
			
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, audioSampleRate, audioChannelConfig,

			audioFormat, bufferSizeInBytes);
		}
	}

	/**
	 * Builds one RecordInfo per non-blank line of strPath and fills in the files that exist for
	 * it. If reading throws, the error is logged and the records built so far are returned.
	 */
	public static ArrayList<RecordInfo> readFile(String taskId, String groupId,
			String strPath, UserInfo userInfo) {
		ArrayList<RecordInfo> mLoadDatasList = new ArrayList<RecordInfo>();
		try {
			FileReader fr = new FileReader(strPath);// In file reader
			BufferedReader bufferedreader = new BufferedReader(fr);
			String instring;
			while ((instring = bufferedreader.readLine()) != null) {
				instring = instring.trim();
				if (instring.length() != 0) {
					RecordInfo mTaskInfoData = new RecordInfo();
					mTaskInfoData.setTaskId(taskId);
					mTaskInfoData.setGroupId(groupId);
					// The first tab field is the sentence key and the rest are joined with a
					// newline after each, so "12\tHello\tWorld" gives key "12" and question
					// "Hello\nWorld\n".
					String temp[] = instring.split("\\t");
					String questionStr = "";
					for (int i = 0; i < temp.length; i++) {

						if (i == 0) {
							mTaskInfoData.setQueueSentence(temp[0]);
						} else {
							questionStr += temp[i] + "\n";
						}
					}
					mTaskInfoData.setQuestionStr(questionStr);

					String queueSentence = mTaskInfoData.getQueueSentence();

					String userid = userInfo.getUserId();
					String outFileBaseName = userid + "_" + taskId + "_"
							+ groupId + "_" + queueSentence;

					// taskId is used exactly as passed, with no padding, in both the folder and
					// the file names.
					String outFilePath = UserManager.getUserDir(userInfo)
							+ "/task/" + taskId + "/"

							+ groupId + "/";

					String outUploadFileName = outFilePath + "wav/"
							+ outFileBaseName + ".wav"
							+ ".uploaded";
					String outMp3FileName = outFilePath + "mp3/"
							+ outFileBaseName + ".mp3";
					String outWavFileName = outFilePath + "wav/"
							+ outFileBaseName + ".wav";
					mTaskInfoData.setRecordMp3Path(outMp3FileName);
					// The MP3 path is always set, while the WAV and ".wav.uploaded" paths are set
					// only when those files exist.
					if (FileUtils.cheakFileExist(outWavFileName)) {
						mTaskInfoData.setRecordWavPath(outWavFileName);
					}
					if (FileUtils.cheakFileExist(outUploadFileName)) {
						mTaskInfoData.setRecordUploadPath(outUploadFileName);
					}
					mLoadDatasList.add(mTaskInfoData);
				}
			}
			bufferedreader.close();
			fr.close();
		} catch (Exception e) {
			DebugLog.e(TAG, "readFile()", e);
		}
		return mLoadDatasList;
	}

	/**
	 * 将录音文件加入上传队列
	 * 
	 * @param pendingFile
	 * @param taskInfo
	 */
	public static void record2Upload(UploadRecordInfo pendingFile,
			TaskInfo taskInfo) {
		// A null file is ignored.
		if (pendingFile == null) {
			return;
		}
		UploadData data = new UploadData();

		// The container and queue come from the pending file's own task, while the blob prefix and
		// upload callback use the taskInfo argument.
		TaskInfo pendingTaskInfo = pendingFile.getTaskInfo();
		String containerName = pendingTaskInfo.getTaskId() + "";
		String queueName = TaskManagerToZkt.getTemplate(pendingTaskInfo.getTemplate());
		File file = new File(pendingFile.getFilePath());
		data.setContainerName(containerName);
		data.setQueueName(queueName);
		data.setFile(file);
		data.setBlobName(TaskManagerToZkt.getUnique(taskInfo) + "/"
				+ file.getName());
		// add metadata
		ArrayList<KV> metadata = getWriterInfo(new File(pendingFile.getUserInfoPath()));
		// Null when the user info file is missing.
		data.setMetadata(metadata);
		UserManager userManager = UserManager.getInstance();
		LoginResult loginResult = userManager.getLogin().getLoginResult();
		String authorization = UrlConfig.getAuthorization(loginResult
				.getAccessToken());
		// The upload is authorized with the current login's access token.
		UploadManager.getInstance().addData(data, taskInfo,
				new TaskDataUploadingCallback(taskInfo, authorization));
	}

	/**
	 * Returns null, not an empty list, when the file is absent; otherwise it returns KV.toList of
	 * its text.
	 */
	static ArrayList<KV> getWriterInfo(File file) {
		File infoFile = new File(file,
				"");
		ArrayList<KV> rt = null;
		if (infoFile.exists()) {
			String txt = IOUtil.readTextFile(infoFile);
			rt = KV.toList(txt);
		}
		return rt;
	}

	private static final ThreadFactory mThreadFactory = new ThreadFactory() {

		private final AtomicInteger mCount = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			// Threads are named TaskRecord1, TaskRecord2 and so on; the single-thread executor
			// only asks for another after its worker dies.
			Thread t = new Thread(r, "TaskRecord" + mCount.getAndIncrement());
			t.setPriority(Thread.NORM_PRIORITY);
			return t;
		}
	};
	private static final ExecutorService exec = Executors
			.newSingleThreadExecutor(mThreadFactory);

}
