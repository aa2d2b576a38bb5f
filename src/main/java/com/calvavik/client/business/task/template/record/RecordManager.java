/*
 * Records mono 16-bit 44.1 kHz audio for one entry of a sentence list and writes raw PCM and MP3
 * at the same time. It then converts the raw data to WAV, checks the WAV against limits from the
 * task's record configuration, and on success moves the files into place and queues them for
 * upload. The constructor stores the list, callbacks, task and user, then opens the AudioRecord;
 * startRecord sets the static isRecord flag and hands the work to a single-thread executor, whose
 * read loop runs until stopRecord or onDestroy clears the flag. The worker reports back through a
 * Handler, which either reloads the recorded MP3 for a waveform on a second executor or passes the
 * upload entry to the upload manager. Static helpers build the sentence list from a tab-separated
 * file and build upload entries from files on disk.
 */
package com.calvavik.client.business.task.template.record;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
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
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：录音管理类
 */

public  final class RecordManager {
	private static final String TAG = RecordManager.class.getSimpleName();
	private AudioRecord audioRecord;
	/**
	 * Static and volatile: shared by every instance, and the clear done by stopRecord on the
	 * caller's thread must be seen by the worker's read loop.
	 */
	private static volatile boolean isRecord = false;
	/**
	 * Set from AudioRecord.getMinBufferSize; used as the AudioRecord buffer size, as the number of
	 * shorts asked for per read, and passed to rawConvertToWave.
	 */
	private int bufferSizeInBytes = 0; // 定义缓冲区
	private File mFile;// Android使用File来访问抽象路径
	private CheapSoundFile mSoundFile;
	private CheckConfigInfo mTaskData;

	private boolean mLoadingKeepGoing;// 这是true时，加载进行中
	private ProgressDialog mProgressDialog;// 加载文件时的进度条
	private long mLoadingLastUpdateTime;// 最后更新时间
 
	private ArrayList<RecordInfo> mTaskInfoDataList;
	private Context mContext;
	private Activity mActivity;
	private RecordInterface recordInterface;
	private String logFileName;

	private ArrayList<UploadRecordInfo> mUploadFileList = new ArrayList<UploadRecordInfo>();
	
	/**
	 * Index of the entry being recorded; set by start and read by createDirectoryStructure and
	 * drawRecordWaveform.
	 */
	private int mCurrentIndex;// 标注当前的listview
	/**
	 * Value 1 is both the Handler's waveform message code and the code passed to refreshInfo after
	 * falling back to the previous entry.
	 */
	private int RECORD_NEXT_TEXTINFO = 1;
	private int RECORD_REFRESHINFO_TEXTINFO = 2;	
	/**
	 * Chooses which path is stored as the entry's recordDwvPath: the .opus name when true, the
	 * temp .wav name when false.
	 */
	private boolean isOpusEncode = true;
	/**
	 * Static, so the task and user from the most recently constructed instance are the ones every
	 * instance and the Handler use.
	 */
	private static TaskInfo mTaskInfo;
	private static UserInfo mUserInfo;
	private static final ThreadFactory mThreadFactory = new ThreadFactory() {
		// One counter shared by both executors, so their threads are named TaskRecord1,
		// TaskRecord2 and so on.
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "TaskRecord"
					+ mCount.getAndIncrement());
			thread.setPriority(Thread.NORM_PRIORITY);
			return thread;
		}
	};
	/**
	 * Single-thread, so recordings are processed one at a time in the order started; waveform
	 * loading runs on exec2 so it does not queue behind a recording loop.
	 */
	private static final ExecutorService exec = Executors.newSingleThreadExecutor(mThreadFactory);
	private static final ExecutorService exec2 = Executors.newSingleThreadExecutor(mThreadFactory);
	public RecordManager() {
	}

	RecordManager(ArrayList<RecordInfo> list, Context context,
				  RecordInterface inter,Activity activity,ArrayList<UploadRecordInfo> uploadFileList,TaskInfo taskInfo
				  ,UserInfo userInfo ) {
		// The user is stored before creatAudioRecord so its log lines have a user to write under.
		this.mTaskInfoDataList = list;
		this.mContext = context;
		this.mUploadFileList = uploadFileList;
		this.mActivity = activity;
		recordInterface = inter;
		mTaskInfo = taskInfo;
		mUserInfo = userInfo;
		creatAudioRecord();
		// Only the exact setting value "opus" turns Opus on; any other value, including a missing
		// one, turns it off.
		String opus =   MyApp.getApp().getSetting().getString("isOpusEncode");
		if("opus".equals(opus))
			isOpusEncode = true;
		else
			isOpusEncode = false;
	}

	/**
	 * 开始录音，写入文件
	 */
	private void start(final int index) {
		//子线程处理文件的存储
		 mCurrentIndex = index;
		exec.execute(new Runnable() {
			@Override
			public void run() {
				try{
				// Without a user no output paths can be built, so the run ends after logging, with
				// no callback.
				if (mUserInfo == null) {
					FileUtils.writeLogFileSdcardUser("start()用户信息为空！", mUserInfo);
					return;
				}

				String taskId = mTaskInfoDataList.get(index).getTaskId();
				String groupId = mTaskInfoDataList.get(index).getGroupId();
				String queueSentence = mTaskInfoDataList.get(index).getQueueSentence();
				mTaskInfoDataList.get(index).getRecordMp3Path();

				String userid = mUserInfo.getUserId();
				String userDir = UserManager.getUserDir(mUserInfo);
				// Example: user u5, task T1, group G2, queue sentence Q003 give folder
				// userDir/task/T1/G2/, base name u5_T1_G2_Q003, and a final WAV at
				// .../G2/wav/u5_T1_G2_Q003.wav, with working copies under temp/.
				String outFilePath = userDir + "/task/" + taskId + "/"
						+ groupId + "/";
				String outFileSimpleName = userid + "_" + taskId + "_"
						+ groupId + "_" + queueSentence;

				logFileName = UserManager.getUserDir(mUserInfo) + "/task/" + taskId
						+ "/" + groupId + "/log.txt";
				
				String outRawFileName = outFilePath + outFileSimpleName + ".raw";
				String outMp3RawFileName = outFilePath + outFileSimpleName + "mp3.raw";
				String outWavFileName = outFilePath + "wav/" + outFileSimpleName + ".wav";
				String outTempWavFileName = outFilePath + "temp/" + outFileSimpleName + ".wav";
				String outOpusFileName = outFilePath + "wav/" + outFileSimpleName + ".opus";
				
				String outMp3FileName = outFilePath + "mp3/" + outFileSimpleName + ".mp3";
				String outTempMp3FileName = outFilePath + "temp/" + outFileSimpleName + ".mp3";
				
				FileUtils.writeLogFileSdcardUser("读取录音配置参数！", mUserInfo);
				// A malformed configuration ends the run after logging, without calling
				// checkResult.
				String config = mTaskInfo.getRecordConfigure();
				JSONObject json;
				try {
					json = new JSONObject(config);
				} catch (JSONException e) {
					FileUtils.writeLogFileSdcardUser("读取录音条件审核参数异常！", mUserInfo);
					return;
				}
				mTaskData = CheckConfigInfo.parse(json.toString());
				
				
				// Must run before writeRecordDataToFile, which opens its output streams inside the
				// temp/ folder.
				createDirectoryStructure();
				// Blocks this worker thread until isRecord is cleared.
				writeRecordDataToFile(outRawFileName,outTempMp3FileName,outTempWavFileName);
				
				// The final mp3/ path is stored before the check runs; drawRecordWaveform loads
				// from this path.
				mTaskInfoDataList.get(index).setRecordMp3Path(outMp3FileName);
				
				if(isOpusEncode)
					mTaskInfoDataList.get(index).setRecordDwvPath(outOpusFileName);
				else 
					mTaskInfoDataList.get(index).setRecordDwvPath(outTempWavFileName);
				
				FileUtils.writeLogFileSdcardUser("转化为wav文件！", mUserInfo);
				// Wraps the raw PCM in a WAV header at 44100 Hz in the temp folder.
				FileUtils.rawConvertToWave(bufferSizeInBytes, outRawFileName, 44100,
						outTempWavFileName,taskId,groupId);
				// 判断wave文件是否完整
				WavRead reader = new WavRead(outTempWavFileName);
				// The WAV is read up to three times before treating it as broken.
				if (!reader.isSuccess()) {
					reader = new WavRead(outTempWavFileName);
				}
				if (!reader.isSuccess()) {
					reader = new WavRead(outTempWavFileName);
				}
				if (reader.isSuccess()&&mTaskData!=null) {
					// 录音条件审核
					int checkResult ;
					// The minimum mute and maximum mute values each fill two parameter slots.
					checkResult = reader.Isright(mTaskData.getVoiceIgnoreTime(),mTaskData.getVoiceMinMute(), mTaskData.getVoiceMinMute(),
							mTaskData.getVoiceMaxMute(), mTaskData.getVoiceMaxMute(), mTaskData.getVoiceMuteTreshold(),
							mTaskData.getVoiceMinvol(), mTaskData.getVoiceMaxVol(), mTaskData.getVoiceMaxRatio());
					// 对录音条件审核不通过的音频和中间文件进行删除
					if (checkResult == WavRead.OK) {
						FileUtils.writeLogFileSdcardUser("移动wav文件！", mUserInfo);
						// Passing files move from temp/ into wav/ and mp3/, where makeUploadInfo
						// and readFile look for them.
						FileUtils.Move(outTempWavFileName, outWavFileName);
						FileUtils.Move(outTempMp3FileName, outMp3FileName);
						// 进行画波形
						myHandler.sendEmptyMessage(RECORD_NEXT_TEXTINFO);
						// write is true, so the entry is built without checking that the WAV
						// exists.
						UploadRecordInfo mUploadFileData = makeUploadInfo(mContext, mTaskInfoDataList.get(index),true,mTaskInfo,mUserInfo);
						if (mUploadFileData != null) {
							FileUtils.writeLogFileSdcardUser("将录音文件添加到上传队列！", mUserInfo);
							Message me = new Message();
							// Message code 2 makes the Handler call record2Upload on its own
							// thread.
							me.what = 2;
							me.obj = mUploadFileData;
							myHandler.sendMessage(me);
						}
					} else {
						FileUtils.writeLogFileSdcardUser("删除中间文件",mUserInfo);
						// The failing check code goes to the caller before the temp files are
						// removed.
						recordInterface.checkResult(checkResult);

						// 对录音条件审核不通过的音频和中间文件进行删除
						FileUtils.deleteFile(outTempMp3FileName);
						FileUtils.deleteFile(outTempWavFileName);
						FileUtils.deleteFile(outMp3RawFileName);
					}
					//删除原始数据
					FileUtils.deleteFile(outRawFileName);
					// The mp3.raw file is removed in both branches.
					FileUtils.deleteFile(outMp3RawFileName);
					FileUtils.writeLogFileSdcardUser("删除中间文件！", mUserInfo);
				}else {
					FileUtils.writeLogFileSdcardUser("转为wav文件异常！",mUserInfo);
					// Code 8 covers both a WAV that could not be read and any exception during the
					// run.
					recordInterface.checkResult(8);
				}
				} catch (Exception e) {
					FileUtils.writeLogFileSdcardUser("录音出现异常！"+e, mUserInfo);
					DebugLog.e(TAG, "start()", e);
					recordInterface.checkResult(8);
					return;
				}
			}
		});
	}

	/**
	 * 判断文件夹路径是否存在，不存在则创建
	 * 
	 * @return
	 */
	private boolean createDirectoryStructure() {

		// An empty list returns false before any get call.
		if (mTaskInfoDataList.size() <= 0) {
			return false;
		}

		String taskId = mTaskInfoDataList.get(mCurrentIndex).getTaskId();
		String groupId = mTaskInfoDataList.get(mCurrentIndex).getGroupId();
		String userDir = UserManager.getUserDir(mUserInfo);
		String outFilePath = userDir + "/task/" + taskId + "/" + groupId
				+ "/";

		// Each level is made with mkdirs; the first failure returns false and later folders are
		// not tried.
		File mTaskPath = new File(userDir + "/task/" + taskId);
		if (!mTaskPath.exists())
			if (!mTaskPath.mkdirs())
				return false;

		File mGroupPath = new File(userDir + "/task/" + taskId + "/"
				+ groupId);
		if (!mGroupPath.exists())
			if (!mGroupPath.mkdirs())
				return false;

		File mWavPath = new File(outFilePath + "wav");
		if (!mWavPath.exists())
			if (!mWavPath.mkdirs())
				return false;

		File mTempPath = new File(outFilePath + "temp");
		if (!mTempPath.exists())
			if (!mTempPath.mkdirs())
				return false;

		File mMp3Path = new File(outFilePath + "mp3");
		if (!mMp3Path.exists())
			if (!mMp3Path.mkdirs())
				return false;

		return true;
	}

	/**
	 * With write true an entry is always built; with write false only when the final WAV exists,
	 * otherwise null is returned. It writes a .txt file beside the WAV holding the group info,
	 * duration and first question line, and points the entry at both files.
	 */
	public static UploadRecordInfo makeUploadInfo(Context mContext,RecordInfo mTaskInfoData,boolean write,TaskInfo taskInfo,UserInfo userInfo) {

		String taskId = mTaskInfoData.getTaskId();
		String groupId = mTaskInfoData.getGroupId();
		String queueSentence = mTaskInfoData.getQueueSentence();
		
		String userid = userInfo.getUserId();
		String userDir = UserManager.getUserDir(userInfo);
		String outFilePath = userDir + "/task/" + taskId + "/"
				+ groupId + "/";
		String outInfoFileName = outFilePath + "info.txt";
		String outFileSimpleName = userid + "_" + taskId + "_"
				+ groupId + "_" + queueSentence;
		String outWavFileName = outFilePath + "wav/" + outFileSimpleName + ".wav";
		String outMp3FileName = outFilePath + "mp3/" + outFileSimpleName + ".mp3";
		String uploadInfoFileName = outFilePath + "wav/" + outFileSimpleName + ".txt";
		
		UploadRecordInfo mUploadFileData = null;
		if(write || outWavFileName != null && outWavFileName.endsWith("wav") && new File(outWavFileName).exists() == true){

			// 输出上传文件名的txt文件
			String textStr = mTaskInfoData
					.getQuestionStr();
			// readFile ends every column with a newline, so element 0 is the first question
			// column; the line "Q003\tHello\tWorld" gives "Hello\nWorld\n" and text "Hello".
			String text = textStr.split("\n")[0];
			String userInfoStr = FileUtils.readFileToString(mContext,
					outInfoFileName, false);
			// 录音文件的时长
			String lenStr = PlayerMusic.getMusicInfoTime(outMp3FileName, outWavFileName);
			// 写入上传标记文件
			String infoStr = FileUtils.writeUploadRecordInfo(
					uploadInfoFileName, userInfoStr, lenStr, text, write,
					RecordConfig.RECORD_TYPE);
			// 上传数据类
			mUploadFileData = new UploadRecordInfo();
			mUploadFileData.setUserInfo(infoStr);
			// 任务信息类
			mUploadFileData.setTaskInfo(taskInfo);
			// The .wav suffix is added only after the .txt name was built from the bare base name.
			outFileSimpleName = outFileSimpleName + ".wav";
			// 录音文件路径
			mUploadFileData.setFilePath(outWavFileName);
			// 录音文件的名称
			mUploadFileData.setFileName(outFileSimpleName);
			// 录音文件对应的info信息文件的绝对路径
			mUploadFileData.setUserInfoPath(uploadInfoFileName);

		}
		
		return mUploadFileData;
	}
	/**
	 * 写入原始数据及mp3数据
	 */
	private void writeRecordDataToFile(String outFileName,String mp3filename,String outTempWavFileName) {
		FileUtils.writeLogFileSdcardUser("初始化写入录音文件的参数！", mUserInfo);
		// 441000 shorts is ten seconds at 44100 Hz; each read asks for bufferSizeInBytes shorts
		// into it.
		short[] buffer = new short[441000];
		
		byte[] audiodata = new byte[bufferSizeInBytes];
			
		byte[] mp3buffer = null;
		
		// 设置变长
		mp3buffer = new byte[(int) (7200 + (buffer.length * 2 * 1.25))];
		
		FileOutputStream fos = null;
		FileOutputStream mp3fos = null;
		try {
			File file = new File(outFileName);
			// Earlier files with the same names are removed so each recording starts empty.
			if (file.exists()) {
				// 如果文件存在，先删除
				file.delete();
			}
			File mp3file = new File(mp3filename);
			if (mp3file.exists()) {
				mp3file.delete();
			}
			mp3fos = new FileOutputStream(mp3filename);
			 

			// 创建文件
			fos = new FileOutputStream(file);// 建立一个可存取字节的文件
		
		} catch (Exception e) {
			// If either stream cannot be opened the method returns without reading audio, and
			// start goes on to the WAV conversion.
			DebugLog.e(TAG, "writeRecordDataToFile()",e);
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

		int encResult;
		
		
		
		// The encoder is opened before the loop and closed in the finally block, or before
		// rethrowing on a write failure.
		MP3Recorder.init(44100, 1,44100, 32);
		FileUtils.writeLogFileSdcardUser("开始写入裸数据！", mUserInfo);
		while (isRecord == true) {
			
			readsize = 0;
			// A local copy is read because onDestroy can null the field mid-loop; readsize then
			// stays 0 for that pass.
			AudioRecord record = audioRecord;
			if(record != null)
			readsize = record.read(buffer, 0, bufferSizeInBytes);

			// Every read result, including zero or negative counts, goes to refreshCanvas.
			recordInterface.refreshCanvas(buffer,
					readsize);

			if (readsize > 0) {
				try {
					// Each short becomes two little-endian bytes: 0x1234 is written as 0x34 then
					// 0x12.
					if (audiodata.length < readsize * 2) {
						audiodata = new byte[readsize * 2];
					}
					for (int i = 0; i < readsize; i++) {
						audiodata[i * 2] = (byte) ((buffer[i] >> 0) & 0xFF);
						audiodata[i * 2 + 1] = (byte) ((buffer[i] >> 8) & 0xFF);
					}
					fos.write(audiodata, 0, readsize * 2);// 将数据写入文件
					//写入mp3文件
					
					encResult = MP3Recorder.encode(buffer, buffer, readsize, mp3buffer);
					if (encResult > 0) {
						mp3fos.write(mp3buffer, 0, encResult);
					}
				} catch (IOException e) {
					FileUtils.writeLogFileSdcardUser("裸数据写入文件异常！", mUserInfo);
					MP3Recorder.close();
					try {
						fos.close();
					} catch (IOException ignored) {
					}
					try {
						mp3fos.close();
					} catch (IOException ignored) {
					}
					// Rethrown unchecked so start's catch logs it and reports code 8.
					throw new RuntimeException(e);
				}
			}
		}
		FileUtils.writeLogFileSdcardUser("保存裸数据！", mUserInfo);
		try {
			// Flush writes the encoder's remaining output after the loop ends.
			encResult = MP3Recorder.flush(mp3buffer);
			if (mp3fos != null) {
				mp3fos.write(mp3buffer, 0, encResult);
			}
		} catch (IOException e1) {
			DebugLog.e(TAG, "",e1);
			FileUtils.writeLogFileSdcard(logFileName, Helper.getUtilSimpleDateFormat0() + "-->"
					+ "关闭文件异常: + " + DebugLog.getExceptionTrace(e1));
			return;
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
					fos.close();// 关闭写入流
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			MP3Recorder.close();
		}
	}

	/**
	 * 开始录音
	 * 
	 * @param index
	 * @return
	 */
	boolean startRecord(int index) {
		// The AudioRecord is recreated if onDestroy released it; if startRecording throws,
		// isRecord stays false, a permission toast is shown and false is returned.
		try{
		if(audioRecord == null)
			creatAudioRecord();
		audioRecord.startRecording();
		isRecord = true;
		start(index);
		}catch(Exception | Error enf){
			Toast.makeText(mContext, "您禁止了录音的权限，请在权限管理处打开", Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	/**
	 * 停止录音
	 */
	void stopRecord() {
		try {
			// Clearing the flag first lets the read loop finish and the worker go on to
			// conversion; the AudioRecord is kept for the next recording.
			isRecord = false;
			if(audioRecord != null)
				audioRecord.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	/**
	 * Release runs in finally even if stop throws; the field is nulled so a later startRecord
	 * builds a new one.
	 */
	public void onDestroy() {
		try {
			isRecord = false;
			if(audioRecord != null){
				try {
					audioRecord.stop();
				} finally {
					audioRecord.release(); // 释放资源
					audioRecord = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}


	/**
	 * 开始录音的状态函数
	 * 
	 * @return
	 */
	boolean isRecording() {
		return isRecord;
	}

	/**
	 * 初始化设备
	 */
	private void creatAudioRecord() {
		FileUtils.writeLogFileSdcardUser("初始化设备creatAudioRecord！", mUserInfo);
		
		bufferSizeInBytes  = AudioRecord.getMinBufferSize(44100,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// An existing AudioRecord is kept and only a log line is written.
		if (audioRecord != null) {
			FileUtils.writeLogFileSdcardUser("audioRecord初始化失败！", mUserInfo);
		} else {
			// The "voiceParam" setting defaults to "voiceRecognition", which selects the
			// VOICE_RECOGNITION source; any other value selects MIC.
			String voiceParameter = MyApp.getApp().getSetting().getString("voiceParam", "voiceRecognition");
			if("voiceRecognition".equals(voiceParameter))
				 audioRecord = new AudioRecord(
							MediaRecorder.AudioSource.VOICE_RECOGNITION,
							44100,
							AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT,
							bufferSizeInBytes); 	
			else
				audioRecord = new AudioRecord(
						MediaRecorder.AudioSource.MIC,
						44100,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT,
						bufferSizeInBytes);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				drawRecordWaveform();// 画录音波形的函数
				break;
			case 2:
				record2Upload((UploadRecordInfo) msg.obj,mTaskInfo);
				break;
			}
		}
	};

	/**
	 * Loads the current entry's MP3; when its path is null it loads the previous entry's, moves
	 * the index back by one and asks the interface to refresh.
	 */
	private void drawRecordWaveform() {

		if (mTaskInfoDataList != null) {
			if (mTaskInfoDataList.get(mCurrentIndex).getRecordMp3Path() != null) {
				loadFromMusicFile(mTaskInfoDataList.get(mCurrentIndex)
						.getRecordMp3Path());
			} else if (mTaskInfoDataList.get(mCurrentIndex - 1)
					.getRecordMp3Path() != null
					&& mCurrentIndex > 0 && mTaskInfoDataList != null
					&& mTaskInfoDataList.size() != 0) {
				loadFromMusicFile(mTaskInfoDataList.get(mCurrentIndex - 1)
						.getRecordMp3Path());
				mCurrentIndex = mCurrentIndex - 1;
				recordInterface.refreshInfo(RECORD_NEXT_TEXTINFO);
			}
		}
	}

	/**
	 * The progress dialog is made and shown on the Handler's thread, while decoding runs on exec2;
	 * the dialog is dismissed after decoding, and refreshInfo(2) is sent only while
	 * mLoadingKeepGoing is still true.
	 */
	private void loadFromMusicFile(String mFilename) {

		try {
			FileUtils.writeLogFileSdcard(logFileName, Helper.getUtilSimpleDateFormat0() + "-->"
					+ "开始加载绘制波形文件" + "\n");
			mFile = new File(mFilename);
			mLoadingLastUpdateTime = System.currentTimeMillis();
			mLoadingKeepGoing = true;
			mProgressDialog = new ProgressDialog(mActivity);
			mProgressDialog
					.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setTitle(R.string.load_data);
			mProgressDialog.setCancelable(true);
			mProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {

						}
					});
			mProgressDialog.show();

			/** 开启子线程，加载音频文件 */
			exec2.execute(new Runnable() {
				public void run() {
					try {
						mSoundFile = CheapSoundFile.create(
								mFile.getAbsolutePath(), listener);
						if (mSoundFile == null) {
							mProgressDialog.dismiss();
						}
					} catch (Exception e) {
						mProgressDialog.dismiss();
						DebugLog.e(TAG, "loadFromMusicFile()",e);
					}
					mProgressDialog.dismiss();
					if (mLoadingKeepGoing) {
						recordInterface.refreshInfo(RECORD_REFRESHINFO_TEXTINFO);
					}
				}
			});
		} catch (Exception e1) {
			FileUtils.writeLogFileSdcardUser("自动下一条处异常", mUserInfo);
			recordInterface.checkResult(8);
		}

	}

	private CheapSoundFile.ProgressListener listener = new CheapSoundFile.ProgressListener() {

		@Override
		public boolean reportProgress(double fractionComplete) {
			long now = System.currentTimeMillis();
			// Dialog updates are limited to one per 100 ms; returning mLoadingKeepGoing tells the
			// decoder whether to continue.
			if (now - mLoadingLastUpdateTime > 100) {
				// Example: max 100 and fraction 0.42 set the progress to 42.
				mProgressDialog.setProgress((int) (mProgressDialog.getMax() * fractionComplete));
				mLoadingLastUpdateTime = now;
			}
			return mLoadingKeepGoing;
		}
	};

	/**
	 * Each non-blank line becomes one RecordInfo: the first tab column is the queue sentence and
	 * the other columns are joined, each followed by a newline, as the question text. The MP3 path
	 * is always set; the WAV path only when the file exists, and the upload path only when a
	 * .wav.uploaded marker exists. On an exception the entries read so far are returned.
	 */
	public static ArrayList<RecordInfo> readFile(String mTaskId, String mGroupId,
			String strPath,UserInfo userInfo) {
		FileReader fr = null;
		BufferedReader bufferedreader = null; // 定义数据缓冲读对象
		String strTemp = ""; // 定义临时数据
		ArrayList<RecordInfo> TaskInfoDataList = new ArrayList<RecordInfo>(); // 定义队列名及句子
																				// list
		RecordInfo mTaskInfoData;
		String queuesentence;
		String questionSentence;

		String outFilePath;
		String outUploadFileName;
		String outMp3FileName;
		String outGenFileName;

		try {
			fr = new FileReader(strPath);
			bufferedreader = new BufferedReader(fr);
			while ((strTemp = bufferedreader.readLine()) != null) {
				strTemp = strTemp.trim();
				if (strTemp.length() != 0) {
					mTaskInfoData = new RecordInfo();
					mTaskInfoData.setTaskId(mTaskId);
					mTaskInfoData.setGroupId(mGroupId);

					questionSentence = "";
					String[] temp = strTemp.split("\\t");
					for (int i = 0; i < temp.length; i++) {
						if (i == 0) {
							queuesentence = temp[0];
							mTaskInfoData.setQueueSentence(queuesentence);
						} else {
							questionSentence += temp[i] + "\n";
						}
					}
					mTaskInfoData.setQuestionStr(questionSentence);

					queuesentence = mTaskInfoData.getQueueSentence();
					String userid = userInfo.getUserId();
					String outFileSimpleName = userid + "_" + mTaskId + "_"
							+ mGroupId + "_" + queuesentence;
					String userDir = UserManager.getUserDir(userInfo);
					outFilePath = userDir + "/task/" + mTaskId + "/"
							+ mGroupId + "/";
					outUploadFileName = outFilePath + "wav/"
							+ outFileSimpleName + ".wav" + ".uploaded";
					outMp3FileName = outFilePath + "mp3/"
							+ outFileSimpleName + ".mp3";
					outGenFileName = outFilePath + "wav/"
							+ outFileSimpleName + ".wav";

					mTaskInfoData.setRecordMp3Path(outMp3FileName);

					if (FileUtils.cheakFileExist(outGenFileName)) {
						mTaskInfoData.setRecordWavPath(outGenFileName);
					}
					if (FileUtils.cheakFileExist(outUploadFileName)) {
						mTaskInfoData.setRecordUploadPath(outUploadFileName);
					}
					TaskInfoDataList.add(mTaskInfoData);
				}

			}
		} catch (Exception ee) {
			DebugLog.e(TAG, "readFile()",ee);
			try {
				if (fr != null)
					fr.close();
			} catch (Exception e) {
			}
			return TaskInfoDataList;
		}
		try {
			bufferedreader.close();
		} catch (Exception ee) {
		}
		try {
			fr.close();
		} catch (Exception ee) {
		}

		return TaskInfoDataList;

	}

	/**
	 * Does nothing for a null entry. The container is the entry's task id, the blob name is the
	 * task's unique key plus "/" plus the file name, and the authorization comes from the current
	 * login's access token.
	 */
	public static void record2Upload(UploadRecordInfo uploadInfo,TaskInfo taskInfo) {
		if (uploadInfo != null) {
			final UploadData uploadData = new UploadData();
			TaskInfo taskInfo2 = uploadInfo.getTaskInfo();
			uploadData.setContainerName(taskInfo2.getTaskId()+"");

			uploadData.setQueueName(TaskManagerToZkt.getTemplate(taskInfo2.getTemplate()));

			File file = new File(uploadInfo.getFilePath());
			uploadData.setFile(file);
			uploadData.setBlobName(TaskManagerToZkt.getUnique(taskInfo) + "/" + file.getName());
			uploadData.setMetadata(getWriterInfo(new File(uploadInfo.getUserInfoPath())));

			LoginResult loginResult = UserManager.getInstance().getLogin().getLoginResult();
			String authorization  = UrlConfig.getAuthorization(loginResult.getAccessToken());
			UploadManager.getInstance().addData(uploadData, taskInfo,new TaskDataUploadingCallback(taskInfo,authorization));

		}
	}
	
	/**
	 * Returns null when the file does not exist, otherwise the key-value list parsed from its
	 * text.
	 */
	static ArrayList<KV> getWriterInfo(File file){
		File writerInfoFile = new File(file, "");
		ArrayList<KV> metadata = null;
		if (writerInfoFile.exists()){
			metadata = KV.toList(IOUtil.readTextFile(writerInfoFile));
		}
		return metadata;
	}
}
