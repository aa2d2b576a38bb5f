package com.calvavik.client.business.task.template.record;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.widget.Toast;

import com.calvavik.client.MyApp;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.base.audio.AudioManager;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.account.login.LoginResult;
import com.calvavik.client.business.config.UrlConfig;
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

/**
 * Records 44100 Hz mono 16-bit audio into a raw PCM file and an MP3 on a background thread. After
 * recording stops, it converts the raw file to a wave file, appends task info to it and deletes
 * the intermediate files.
 */
public final class CallPhoneRecordManager {

	// tag
	private static final String TAG = CallPhoneRecordManager.class
			.getSimpleName();
	/**
	 * Shared by all instances. The writer loop keeps reading only while this is true, so clearing
	 * it is what ends a recording.
	 */
	public static volatile boolean isRecord = false;
	/**
	 * 录音对象
	 */
	private AudioRecord audioRecord;

	private final Object recordLock = new Object();

	private Context mContext;
	/**
	 * Static, so each two-argument constructor call replaces the user for every instance,
	 * including tasks already queued but not yet run.
	 */
	private static UserInfo mUserInfo;

	private String logFileName;
	private boolean isOpusEncode = true;

	// 任务信息
	private static TaskInfo mTaskInfo = new TaskInfo();

	// 录音缓冲区大小
	private int bufferSizeInBytes = 0;

	private int taskId = 0;
	private int groupId = 0;

	private static final ThreadFactory mThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "TaskRecord" + mCount.getAndIncrement());
			thread.setPriority(Thread.NORM_PRIORITY);
			return thread;
		}
	};

	/**
	 * Single worker thread. Each start() is queued and begins only after the previous writer loop
	 * has ended.
	 */
	private static final ExecutorService exec = Executors
			.newSingleThreadExecutor(mThreadFactory);
	/**
	 * Pads to four digits, so 7 becomes "0007": the task folder as the screens read it
	 * (TaskManagerToZkt.getTaskDir), and the group folder of info.txt.
	 */
	private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0000");

	public CallPhoneRecordManager() {
		super();
	}

	public CallPhoneRecordManager(Context context, UserInfo userInfo) {
		super();
		mContext = context;
		mUserInfo = userInfo;
		initTaskId();
		isOpusEncode = "opus".equals(MyApp.getApp().getSetting().getString(
				"isOpusEncode"));
	}

	/**
	 * Reads taskId and seriesNumber from lastTask.txt. If the file is missing or empty both stay
	 * 0. A JSON error after taskId has been read keeps that taskId and leaves groupId at 0.
	 */
	void initTaskId() {
		if (mUserInfo != null) {

			String userDir = UserManager.getUserDir(mUserInfo);
			String lastTaskPath = userDir + "/" + "lastTask.txt";
			String taskInfoStr = FileUtils.ReadFile(lastTaskPath);

			if (taskInfoStr != null && !("").equals(taskInfoStr)) {
				try {
					JSONObject json;

					json = new JSONObject(taskInfoStr);

					taskId = json.getInt("taskId");
					groupId = json.getInt("seriesNumber");

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Must run before createDirectoryStructure, which builds its paths from the static mTaskInfo
	 * rather than from the fields.
	 */
	public void setdatas() {
		try {

			mTaskInfo.setTaskId(taskId);
			mTaskInfo.setSeriesNumber(groupId);
		} catch (Exception e) {
			DebugLog.e(TAG, "parse()", e);
		}
	}

	/**
	 * 去除字符串中指定下标的字符
	 * 
	 * @param s
	 *            参数值
	 * @param pos
	 *            下标
	 * @return
	 */
	public static String removeCharAt(String s, int pos) {

		// pos must be in 0..length-1. For example, removeCharAt("abc", 1) returns "ac".
		return s.substring(0, pos) + s.substring(pos + 1);
	}

	/**
	 * 把录音数据写成wav文件
	 */
	public void start(final int params) {
		// Everything below runs on the executor thread. writeRecordDataToFile blocks until
		// isRecord is cleared, so conversion starts only after stopRecord.
		exec.execute(new Runnable() {

			@Override
			public void run() {
				try {
					setdatas();
					if (mUserInfo != null) {
						long time = System.currentTimeMillis();
						// A millisecond timestamp keeps each recording's file names distinct.
						String queueSentence = time + "";
						String userid = mUserInfo.getUserId();
						String userDir = UserManager.getUserDir(mUserInfo);
						String outFilePath = userDir + "/task/" + DECIMAL_FORMAT.format(taskId)
								+ "/" + groupId + "/";
						String infoFileName = userDir + "/task/" + DECIMAL_FORMAT.format(taskId)
								+ "/" + DECIMAL_FORMAT.format(groupId) + "/"
								+ "info.txt";
						String outFileName = userid + "_" + taskId + "_"
								+ groupId + "_" + queueSentence;

						// 日志文件
						logFileName = UserManager.getUserDir(mUserInfo)
								+ "/task/" + DECIMAL_FORMAT.format(taskId) + "/" + groupId + "/"
								+ "log.txt";

						// The raw path goes in as writeRecordDataToFile's first argument and the
						// wave path as its third.
						String outRawFileName = outFilePath + outFileName
								+ ".raw";
						String outMp3RawFileName = outFilePath + outFileName
								+ "mp3" + ".raw";
						String outWavFileName = outFilePath + "wav/"
								+ outFileName + ".off";
						String outOpusFileName = outFilePath + "wav/"
								+ outFileName + ".opus";
						String outMp3FileName = outFilePath + "mp3/"
								+ outFileName + ".mp3";
						String outWavUserFileName = outFilePath + "wav/"
								+ outFileName + ".txt";

						// 首先创建一级目录
						createDirectoryStructure();

						// 写文件
						writeRecordDataToFile(outRawFileName, outMp3FileName,
								outWavFileName);

						// 一直进行这块操作，以保证文件生成
						int count = 1;
						// At most 10 conversion attempts, because count starts at 1.
						while (!FileUtils.rawConvertToWave(bufferSizeInBytes,
								outRawFileName, 44100, outWavFileName, taskId
										+ "", groupId + "") && count < 10) {
							count++;
						}

						FileUtils.writeLogFileSdcard(logFileName, Helper
								.getUtilSimpleDateFormat0()
								+ "-->保存加密音频文件\n");
						// 对真实生成的Wav文件进行读取
						WavRead mWavRead = new WavRead(outWavFileName);
						// Parses the wave file a second time before giving up. Without a
						// successful parse, no info is written and the raw file is kept.
						if (!mWavRead.isSuccess()) {
							mWavRead = new WavRead(outWavFileName);
						}
						if (mWavRead.isSuccess()) {
							String userstr = "";
							// 读取任务的主信息
							try {
								userstr = FileUtils.readFileToString(mContext,
										infoFileName, false);
							} catch (Exception e) {

							}

							String playerTime = "";
							try {
								playerTime = PlayerMusic.getMusicInfoTime(
										outMp3FileName, outWavFileName);
							} catch (Exception e) {

							}
							// If no duration came from the MP3, it falls back to the wave file's
							// own length.
							if ("".equals(playerTime)) {
								try {
									playerTime = AudioManager
											.getWavDuration2(new File(
													outWavFileName)) + "";
								} catch (Exception e) {

								}
							}
							try {
								FileUtils.writeUploadRecordInfo(
										outWavUserFileName, userstr,
										playerTime, "", true,
										RecordConfig.RECORD_PHONE_TYPE);
							} catch (Exception e) {

							}

							// Appends the per-recording info if it was written, otherwise the
							// group's info.txt.
							if (new File(outWavUserFileName).exists()) {
								FileUtils.appendMethod(outWavFileName,
										outWavUserFileName);
							} else {
								FileUtils.appendMethod(outWavFileName,
										infoFileName);
							}
							File file = new File(outWavFileName);
							// The size is measured after the append. A file of 1000 bytes or less
							// is dropped together with its MP3.
							if ((file.exists()) && (file.length() <= 1000)) {
								file.delete();
								if (new File(outWavUserFileName).exists()) {
								}
								File file1 = new File(outMp3FileName);
								if (file1.exists()) {
									file1.delete();
								}

							}
							FileUtils.deleteFile(outRawFileName);
							FileUtils.deleteFile(outMp3RawFileName);
							FileUtils.writeLogFileSdcard(logFileName, Helper
									.getUtilSimpleDateFormat0()
									+ "-->删除中间文件\n");

						}
					}
				} catch (Exception e) {
					DebugLog.e(TAG, "start()", e);
				}
			}
		});
	}

	/**
	 * 创建目录的一级结构
	 * 
	 */
	private boolean createDirectoryStructure() {

		if (mTaskInfo != null && mUserInfo != null) {
			String taskId = DECIMAL_FORMAT.format(mTaskInfo.getTaskId());
			String groupId = mTaskInfo.getSeriesNumber() + "";
			String userDir = UserManager.getUserDir(mUserInfo);
			String outFilePath = userDir + "/task/" + taskId + "/" + groupId
					+ "/";

			File mTaskPath = new File(userDir + "/task/" + taskId);
			if (mTaskPath.exists() || mTaskPath.mkdirs()) {
				File mGroupPath = new File(userDir + "/task/" + taskId + "/"
						+ groupId);
				if (mGroupPath.exists() || mGroupPath.mkdirs()) {
					File mWavPath = new File(outFilePath + "wav");
					if (mWavPath.exists() || mWavPath.mkdirs()) {
						File mTempPath = new File(outFilePath + "temp");
						if (mTempPath.exists() || mTempPath.mkdirs()) {
							File mMp3Path = new File(outFilePath + "mp3");
							if (mMp3Path.exists() || mMp3Path.mkdirs()) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * 将录音数据写入文件
	 * 
	 * @param rawFileName
	 * @param mp3FileName
	 */
	private void writeRecordDataToFile(String rawFileName, String mp3FileName,
			String wavFileName) {

		// 441000 samples is 10 seconds at 44100 Hz mono. Each read asks for bufferSizeInBytes
		// samples, so that value must not exceed this length.
		short[] buffer = new short[441000];
		byte[] audiodata = new byte[bufferSizeInBytes];
		// 7200 + 441000 * 2 * 1.25 = 1,109,700 bytes of encoder output space.
		byte[] mp3buffer = new byte[(int) (7200 + (buffer.length * 2 * 1.25))];
		// mp3文件输出流
		FileOutputStream mp3fos = null;
		// raw文件输出流
		FileOutputStream fos = null;
		try {

			File rawFile = new File(rawFileName);
			if (rawFile.exists()) {
				rawFile.delete();
			}

			File mp3 = new File(mp3FileName);
			if (mp3.exists()) {
				mp3.delete();
			}

			mp3fos = new FileOutputStream(mp3FileName);
			fos = new FileOutputStream(rawFile);
		} catch (Exception e) {
			DebugLog.e(TAG, "writeRecordDataToFile()", e);
			if (mp3fos != null) {
				try {
					mp3fos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			return;
		}

		int readsize = 0;
		int sampleRate = 44100;
		// 初始化参数
		MP3Recorder.init(sampleRate, 1, sampleRate, 32);
		if (wavFileName.contains("temp")) {
			String[] mTempRawName = wavFileName.split("temp");
			FileUtils.writeLogFileSdcard(logFileName, "\n\n" + Helper
					.getUtilSimpleDateFormat0()
					+ "-->开始录音" + mTempRawName[1]);
		}
		// A read that returns zero, a negative code, or nothing because audioRecord is null makes
		// the loop spin until the flag clears.
		while (CallPhoneRecordManager.isRecord == true) {

			readsize = 0;
			synchronized (recordLock) {
				if (audioRecord != null) {
					readsize = audioRecord.read(buffer, 0, bufferSizeInBytes);
				}
			}

			if (!(readsize > 0)) {
				continue;
			}

			try {
				// Grows the byte buffer when a read exceeds the initial size, since each sample
				// needs two bytes.
				if (audiodata.length < readsize * 2) {
					audiodata = new byte[readsize * 2];
				}
				// Writes little-endian PCM. Sample 0x1234 becomes the bytes 0x34, 0x12.
				for (int i = 0; i < readsize; i++) {
					audiodata[i * 2] = (byte) (buffer[i] >> 0 & 0xff);
					audiodata[i * 2 + 1] = (byte) (buffer[i] >> 8 & 0xff);
				}

				// 保存原始数据
				fos.write(audiodata, 0, readsize * 2);

				// Mono input, so the same samples are passed as both left and right channels.
				int encResult = MP3Recorder.encode(buffer, buffer, readsize,
						mp3buffer);

				if (encResult > 0) {
					mp3fos.write(mp3buffer, 0, encResult);
				}
			} catch (IOException e) {
				DebugLog.e(TAG, "writeRecordDataToFile()", e);
				FileUtils.writeLogFileSdcard(logFileName, Helper
						.getUtilSimpleDateFormat0()
						+ "-->写文件异常: + " + DebugLog.getExceptionTrace(e));
				MP3Recorder.close();
			}

		}
		FileUtils.writeLogFileSdcard(logFileName, Helper
				.getUtilSimpleDateFormat0()
				+ "-->保存裸数据\n");
		try {

			// Flush must come before close so the encoder's remaining frames reach the MP3 file.
			int flushResult = MP3Recorder.flush(mp3buffer);

			if (mp3fos != null) {
				mp3fos.write(mp3buffer, 0, flushResult);
			}
		} catch (IOException e) {
			DebugLog.e(TAG, "", e);
			FileUtils.writeLogFileSdcard(logFileName, Helper
					.getUtilSimpleDateFormat0()
					+ "-->关闭文件异常: + " + DebugLog.getExceptionTrace(e));
		} finally {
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
	 * 开始录制
	 */
	public void startRecord(int params) {
		try {
			// stopRecord releases and nulls the recorder, so each new recording builds a fresh one
			// here.
			if (audioRecord == null) {
				creatAudioRecord();
			}
			// isRecord is set only after startRecording succeeds, and before start(), so the
			// queued loop does not exit at once.
			audioRecord.startRecording();
			// 让录制状态为true
			isRecord = true;

			start(params);
		} catch (Exception | Error e) {
			// Any Exception or Error here, such as missing microphone permission, shows this
			// toast. isRecord then stays false.
			Toast.makeText(mContext, "您禁止了录音的权限，请在权限管理处打开",
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * 停止录制
	 */
	public void stopRecord() {
		// 让录制状态为false

		try {
			// Clearing the flag first lets the writer loop finish. Nulling the recorder afterwards
			// makes that loop skip its reads.
			isRecord = false;

			synchronized (recordLock) {
				if (audioRecord != null) {
					try {
						audioRecord.stop();
					} finally {
						audioRecord.release();
						audioRecord = null;
					}
				}
			}
		} catch (Exception e) {

		}

	}

	/**
	 * 创建录音对象
	 */
	private void creatAudioRecord() {
		// 获取音频录制最小缓冲区大小
		bufferSizeInBytes = AudioRecord.getMinBufferSize(44100,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		String voiceParam = "voiceRecognition";
		if ("voiceRecognition".equals(voiceParam)) {
			// 创建AudioRecord对象
			audioRecord = new AudioRecord(
					MediaRecorder.AudioSource.VOICE_RECOGNITION, 44100,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes);
		} else {
			// 创建AudioRecord对象
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes);
		}

	}

	/**
	 * Description ：读取文件内容
	 * 
	 * @param strPath
	 *            文件路径
	 * @return ArrayList<..> 文件内容列表
	 */
	public static ArrayList<RecordInfo> readFile(String taskId, String groupId,
			String strPath, UserInfo user) {
		ArrayList<RecordInfo> TaskInfoDataList = new ArrayList<RecordInfo>();
		String instring = "";
		FileReader fr = null;
		try {
			fr = new FileReader(strPath);
			BufferedReader bufferedreader = new BufferedReader(fr);
			// Each non-blank line is split on tabs. For "12\ta\tb" the queue sentence is "12" and
			// the question is "a\nb\n".
			while ((instring = bufferedreader.readLine()) != null) {
				instring = instring.trim();

				if (instring.length() != 0) {
					RecordInfo mTaskInfoData = new RecordInfo();
					mTaskInfoData.setTaskId(taskId);
					mTaskInfoData.setGroupId(groupId);
					String[] temp = instring.split("\\t");
					String questionStr = "";
					for (int i = 0; i < temp.length; i++) {
						if (i == 0) {
							mTaskInfoData.setQueueSentence(temp[0]);
							continue;
						} else {
							questionStr = questionStr + temp[i] + "\n";
						}
					}
					mTaskInfoData.setQuestionStr(questionStr);
					// 获取一些关键信息
					// 将字符串拆分然后获取mp3wav和上传的文件路径
					String queueSentence = mTaskInfoData.getQueueSentence();
					String userid = user.getUserId();
					String outFileName = userid + "_" + taskId + "_" + groupId
							+ "_" + queueSentence;
					String userDir = UserManager.getUserDir(user);
					String outFilePath = userDir + "/task/" + taskId + "/"
							+ groupId + "/";
					String outUploadFileName = outFilePath + "wav/"
							+ outFileName + ".wav" + ".uploaded";
					String outMp3FileName = outFilePath + "mp3/" + outFileName
							+ ".mp3";
					String outWavFileName = outFilePath + "wav/" + outFileName
							+ ".wav";
					// 设置这些路径到收集集合里
					mTaskInfoData.setRecordMp3Path(outMp3FileName);
					// Wave and upload paths are set only when those files exist. The MP3 path is
					// always set.
					if (FileUtils.cheakFileExist(outWavFileName)) {
						mTaskInfoData.setRecordWavPath(outWavFileName);
					}
					if (FileUtils.cheakFileExist(outUploadFileName)) {
						mTaskInfoData.setRecordUploadPath(outUploadFileName);
					}
					TaskInfoDataList.add(mTaskInfoData);
				}
			}
			bufferedreader.close();
			fr.close();

		} catch (Exception e) {
			// An exception returns only the rows read before it.
			DebugLog.e(TAG, "readFile()", e);
		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return TaskInfoDataList;
	}

	/**
	 * Description ：文件上传方法。
	 * 
	 * @param uploadInfo
	 * @param taskInfo
	 */
	public static void record2Upload(UploadRecordInfo uploadInfo,
			TaskInfo taskInfo) {
		if (uploadInfo != null) {
			UploadData uploadData = new UploadData();
			TaskInfo localTaskInfo = uploadInfo.getTaskInfo();

			// The container comes from the upload's own task, but the blob prefix and callback use
			// the taskInfo argument.
			uploadData.setContainerName("" + localTaskInfo.getTaskId());
			uploadData.setQueueName(TaskManagerToZkt.getTemplate(localTaskInfo
					.getTemplate()));

			File file = new File(uploadInfo.getFilePath());
			uploadData.setFile(file);
			uploadData.setBlobName(TaskManagerToZkt.getUnique(taskInfo) + "/"
					+ file.getName());

			File infoFile = new File(uploadInfo.getUserInfoPath());
			ArrayList<KV> metadata = getWriterInfo(infoFile);
			uploadData.setMetadata(metadata);

			LoginResult loginResult = UserManager.getInstance().getLogin()
					.getLoginResult();
			String authorization = UrlConfig.getAuthorization(loginResult
					.getAccessToken());

			UploadManager.getInstance().addData(uploadData, taskInfo,
					new TaskDataUploadingCallback(taskInfo, authorization));

		}
	}

	/**
	 * new File(file, "") names file's own path. Returns null when that path does not
	 * exist.
	 */
	static ArrayList<KV> getWriterInfo(File file) {
		File writerInfoFile = new File(file, "");
		if (!writerInfoFile.exists())
			return null;
		return KV.toList(IOUtil.readTextFile(writerInfoFile));
	}

}
