/*
 * Lists recorded call audio found in the task's wav directory and lets the user tick, play and
 * long-press-delete entries, run a frequency check on one recording, and queue the ticked ones for
 * background upload. On each resume, check scans the files on a pool thread. If ServiceDemo
 * reports no running service, rawConWav then converts leftover raw files and rescans. Results
 * reach the UI thread through postMessage and handleMessage. checkedMap holds the tick state that
 * the adapter, the duration sums, checkFile and uploadFile all read. The upload button offers a
 * check until tag.txt exists in the task directory, and checkDatat writes that file only after a
 * passing check.
 */
package com.calvavik.client.business.task.template.callrecorder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.base.ThreadPoolManager;
import com.calvavik.client.base.audio.AudioManager;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.task.Frequency;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.business.task.template.phonerecord.DeletePopupWindow;
import com.calvavik.client.business.task.template.record.RecordConfig;
import com.calvavik.client.business.task.template.servicerecord.AudioData;
import com.calvavik.client.framework.data.KV;
import com.calvavik.client.framework.net.RequestServerManager;
import com.calvavik.client.framework.ui.CustomDialog;
import com.calvavik.client.framework.ui.StateView;
import com.calvavik.client.framework.ui.adapter.ItemAdapter;
import com.calvavik.client.framework.ui.dialog.ProgressDialog;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.ui.toast.CustomToast;
import com.calvavik.client.framework.upload.UploadData;
import com.calvavik.client.framework.util.DateTimeUtil;
import com.calvavik.client.framework.util.FileUtils;
import com.calvavik.client.framework.util.IOUtil;

import java.io.File;
import java.io.FileFilter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通话录音上传页面
 */
public final class PhoneRecordFragment extends BaseFragment implements
		OnClickListener, OnItemLongClickListener {
	/**
	 * View id for the call button built in code, so onClick can tell it apart from the buttons
	 * that come from the layout.
	 */
	private static final int ID_REGISTER_BTN = 0x3f0b0391;
	private static final String TAG = PhoneRecordFragment.class.getSimpleName();
	/**
	 * Message codes for handleMessage; codes 1 and 2 are also posted literally by checkDatat for
	 * pass and fail, so new codes must not reuse them.
	 */
	private static final int MSG_SHOW_TOUPLOAD_TOTAL_DURATION = 33;
	private static final int MSG_SHOW_UPLOADED_TOTAL_DURATION = 34;
	private static final int MSG_HAS_RESULT = 31;
	private static final int MSG_UPLOAD_FINISHED = 32;
	
	private TaskInfo taskInfo;
	private UserInfo userInfo;

	private Button uploadFileBtn;
	private StateView stateView;

	private UpdateFileAdapter adapter;
	private ListView listView;
	public TextView textView;
	public TextView textView_total_uploaded;

	/**
	 * Tick state for each listed recording. MSG_HAS_RESULT puts true for every new item, and the
	 * reads below unbox the value directly, so every item the adapter shows needs an entry here.
	 */
	private HashMap<AudioData, Boolean> checkedMap = new HashMap<AudioData, Boolean>();
	
	/**
	 * Sum of ticked durations, recomputed by the checkbox listener and then drawn by mHandler;
	 * check and onItemLongClick use their own local totals and post
	 * MSG_SHOW_TOUPLOAD_TOTAL_DURATION instead.
	 */
	private int totalDuration;
	/**
	 * Redraws the pending total from the totalDuration field for any message, whatever its code;
	 * the checkbox listener sends it an empty message after updating that field.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			textView.setText("待上传总时长：" + AudioManager.getWavDurationStr(totalDuration));
		};
	};

	/**
	 * Suffix that rawConWav gives converted files; check lists them as pending, and uploadFile
	 * renames them to .wav before queuing, e.g. call_5.off becomes call_5.wav.
	 */
	private String OFF_FILE = ".off";

	/**
	 * Shown while checkDatat runs; handleMessage dismisses it on code 1 or 2.
	 */
	private ProgressDialog progressDialog;
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("userInfo", userInfo);
		outState.putSerializable("taskInfo", taskInfo);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle == null) {
			userInfo = (UserInfo) savedInstanceState
					.getSerializable("userInfo");
			taskInfo = (TaskInfo) savedInstanceState
					.getSerializable("taskInfo");
		} else {
			userInfo = (UserInfo) bundle.getSerializable("userInfo");
			taskInfo = (TaskInfo) bundle.getSerializable("taskInfo");
		}
	}
	
	/**
	 * Uses the fragment's own findViewById, so it must run after addContentView has attached the
	 * layout in onCreateView.
	 */
	public void findViewInit(){
		textView = (TextView) this.findViewById(R.id.phone_record_fragment_text_view);
		textView_total_uploaded = (TextView) this.findViewById(R.id.phone_record_fragment_uploaded_total_duration_tv);
	}
	
	@Override
	public RelativeLayout onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout rootView = super.onCreateView(inflater, container,
				savedInstanceState);
		this.addContentView(inflater.inflate(R.layout.phone_record_fragment,
				container, false));
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER,
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		progressDialog.setMessage(getResources().getString(
				R.string.taskInfoFragment_request_data));
		findViewInit();
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setTitleText("录音文件上传");

		Context mContext = MyApp.getApp();

		listView = (ListView) view.findViewById(R.id.phone_record_fragment_listview);
		// The adapter starts empty; MSG_HAS_RESULT fills it once the background scan finishes.
		listView.setAdapter(adapter = new UpdateFileAdapter(null, mContext));
		listView.setOnItemLongClickListener(this);

		uploadFileBtn = (Button) view.findViewById(R.id.phone_record_fragment_upload_btn);
		uploadFileBtn.setOnClickListener(this);
		
		stateView = (StateView) view.findViewById(R.id.phone_record_fragment_state_view);
		// The progress view stays up until handleMessage hides it; check always posts
		// MSG_SHOW_UPLOADED_TOTAL_DURATION at its end, so it is hidden even when no files are
		// found.
		stateView.showProgress("正在准备录音数据，请耐心等待");
		
		view.findViewById(R.id.phone_record_not_record).setOnClickListener(this);
		view.findViewById(R.id.phone_record_help).setOnClickListener(this);
		
		Button registerBtn = new Button(MyApp.getApp());
		registerBtn.setId(ID_REGISTER_BTN);
		registerBtn.setText("打电话");
		registerBtn.setTextColor(Color.WHITE);
		registerBtn.setBackgroundResource(R.color.btn_red);
		registerBtn.setOnClickListener(this);

		// The call button fills the title bar height and sits at its right edge, vertically
		// centred.
		LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp2.addRule(RelativeLayout.CENTER_VERTICAL);
		lp2.topMargin = 10;
		addViewInTitleBar(registerBtn, lp2);
	}

	@Override
	public void onResume() {
		super.onResume();
		ThreadPoolManager.EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				File taskDir = new File(TaskManagerToZkt.getTaskDir(userInfo, taskInfo));
				check(userInfo, taskInfo,taskDir);
				// 检测是否录音
				if (!ServiceDemo.isMyServiceRunning()) {
					// Runs after the first scan; rawConWav calls check again after each file it
					// converts, so new recordings show up as they are produced.
					rawConWav(userInfo, taskInfo, taskDir);
				}
			}
		});
		
		
		
		// onClick reads this label to choose between checking and uploading, so the presence of
		// tag.txt decides which action the button performs.
		File tagFile = getTagFile();
		if (!tagFile.exists()) {
			uploadFileBtn.setText("检验");
		}else{
			uploadFileBtn.setText(R.string.status_upload);
		}
	}

	/**
	 * 检查通话录音目录下的所有录音文件信息，并初始化界面，使其呈现正确的显示
	 * @param userInfo
	 * @param taskInfo
	 * @param taskDir
	 */
	private void check(UserInfo userInfo, TaskInfo taskInfo,File taskDir) {
		// Runs on a worker thread and touches no views, reporting only through postMessage.
		// Pending files are .wav.enc, .wav and .off in the wav subfolder; the .uploaded variants
		// are counted separately further down.
		File wavDir = new File(taskDir.getAbsolutePath() + "/wav");
		File[] encFiles = wavDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.getName().endsWith(".wav.enc")
						|| file.getName().endsWith(".wav")
						|| file.getName().endsWith(OFF_FILE);
			}
		});
		if (encFiles != null && encFiles.length != 0) {
			int totalDuration = 0;
			File mp3File;
			File encFile;
			AudioData audioData;
			int duration;
			List<AudioData> audioDatas = new ArrayList<AudioData>();
			for (int i = 0; i < encFiles.length; i++) {
				encFile = encFiles[i];
				// Every occurrence of wav in the whole path is replaced, folder included:
				// .../wav/call_5.off becomes .../mp3/call_5.mp3, and .../wav/call_5.wav.enc
				// becomes .../mp3/call_5.mp3.enc and then .../mp3/call_5.mp3.
				String fileString = encFile.getAbsolutePath().replace("wav", "mp3");
				fileString = fileString.replace(OFF_FILE, ".mp3");
				if(fileString.contains(".enc")){
					fileString = fileString.split(".enc")[0];
				}
				mp3File = new File(fileString);
				audioData = new AudioData();
				audioData.setMp3File(mp3File);
				audioData.setEncFile(encFile);
				// Duration is read from the source file, not the mp3, and is truncated to int.
				long time = AudioManager.getWavDuration2(encFile);// 获取音频时长
				duration = (int) time;
				audioData.setDuration(duration);
				try {
					String fileName = encFile.getName();
					// Record time is the text between the last underscore and the first dot, e.g.
					// call_5.wav.enc gives 5. Any other name shape throws, is logged, and the
					// record time is left unset.
					int endIndex = fileName.indexOf('.');
					long recoedTime = Long.parseLong(fileName.substring(fileName.lastIndexOf('_') + 1, endIndex));
					audioData.setRecordTime(recoedTime);// 设置录制时间
				} catch (Exception e) {
					DebugLog.e(TAG, "check()", e);
				}
				// Items with a negative duration are kept out of both the list and the total.
				if(duration >= 0){
					audioDatas.add(audioData);
					// Every listed file counts toward the pending total. It is marked as selected
					// for upload on the UI thread when the list arrives.
					totalDuration = totalDuration + duration;
				}
			}
			postMessage(MSG_HAS_RESULT, audioDatas);
			//更新文件总时长
			postMessage(MSG_SHOW_TOUPLOAD_TOTAL_DURATION, totalDuration);
		}else {
			//更新文件总时长
			postMessage(MSG_SHOW_TOUPLOAD_TOTAL_DURATION, 0);
		}
		
		
		/**
		 * 显示已上传的总时长
		 */
		File[] uploadFiles = wavDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.getName().endsWith(".wav.enc.uploaded")
						|| file.getName().endsWith(".wav.uploaded");
			}
		});
		int uploadedDuration = 0;
		if (uploadFiles != null) {
			for (File file : uploadFiles) {
				uploadedDuration+=AudioManager.getWavDuration2(file);
			}
		}
		postMessage(MSG_SHOW_UPLOADED_TOTAL_DURATION, uploadedDuration);
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id: the call button opens the dialer via ACTION_CALL_BUTTON, the two
		// help links open help screens, and the upload button either checks or uploads.
		switch (v.getId()) {
		case ID_REGISTER_BTN:
			Intent intent=new Intent();  
	        intent.setAction(Intent.ACTION_CALL_BUTTON);  
	        startActivity(intent);  
			break;
		case R.id.phone_record_not_record:
			addFragment(new PhoneRecordHelpFragment());
			break;
		case R.id.phone_record_help:
			addFragment(new PhoneRecordHelpFragment2());
			break;
		case R.id.phone_record_fragment_upload_btn:
			 // The label set in onResume or by a passing check decides the action, so changing the
			 // label text changes the behaviour.
			 if(uploadFileBtn.getText().toString().contains("检验")){
				checkFile();
			}else {
				uploadFileDialog();
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Uploads only after the positive button; cancel just closes the dialog.
	 */
	void uploadFileDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setMessage("确认之后，返回上一界面，上传将在后台自动执行，进度请在“更多-查看上传进度”处查看，确认上传？");
		builder.setVisibility(false, true, true);
		builder.setTitle("确认上传");
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						uploadFile();
						dialog.dismiss();
					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * Builds one UploadData per ticked item, all in this task's container and template queue. An
	 * .off file is first renamed to .wav. The blob name is the task's unique id, a slash, and the
	 * file name. Metadata comes from the matching .txt file, with the task directory's info.txt as
	 * a fallback.
	 */
	public void uploadFile() {

		File taskDir = new File(TaskManagerToZkt.getTaskDir(
				userInfo, taskInfo));
		ArrayList<UploadData> uploadDatas = new ArrayList<UploadData>();
		List<AudioData> audioDatas = adapter.getItems();
		if (audioDatas != null && !audioDatas.isEmpty()) {
			FileUtils.writeLogFileSdcardUser("上传通话录音", userInfo);
			for (AudioData audioData : audioDatas) {
				boolean isChecked = checkedMap.get(audioData);
				if (isChecked) {
					UploadData uploadData = new UploadData();
					uploadData.setContainerName(taskInfo.getTaskId() + "");
					uploadData.setQueueName(TaskManagerToZkt.getTemplate(taskInfo
							.getTemplate()));
					File encFile = audioData.getEncFile();
					String oldName = encFile.getAbsolutePath();
					if (oldName.endsWith(OFF_FILE)) {
						oldName = oldName.replace(OFF_FILE, ".wav");
					}
					File newFile = new File(oldName);
					encFile.renameTo(newFile);
					uploadData.setFile(newFile);
					uploadData.setBlobName(TaskManagerToZkt.getUnique(taskInfo) + "/"
							+ newFile.getName());

					File metaDataFile;
					String infoPath = "";
					// The metadata path is the text before .wav plus .txt: .../wav/call_5.wav.enc
					// gives .../wav/call_5.txt, the same file rawConWav writes for call_5.off.
					if (newFile.exists()
							&& newFile.getAbsolutePath().contains(".wav")) {
						infoPath = newFile.getAbsolutePath().split(
								"\\.wav")[0];
					}
					if ("".equals(infoPath)) {
						metaDataFile = new File(taskDir, "info.txt");
					} else {
						metaDataFile = new File(infoPath + ".txt");
					}
					ArrayList<KV> kvs = KV.toList(IOUtil.readTextFile(metaDataFile));
					uploadData.setMetadata(kvs);
					uploadDatas.add(uploadData);
				}
			}
			// Items exist but none are ticked, so nothing is sent.
			if (uploadDatas.isEmpty()) {
				CustomToast.makeText(getActivity(), "没有要上传的数据", 3000L).show();
			} else {
				new UploadAction().execute(userInfo, taskInfo, null,
						uploadDatas, this);
			}
		} else {
			CustomToast.makeText(getActivity(), "没有要上传的数据", 3000L).show();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		DebugLog.d(TAG, "onItemLongClick() parent = " + parent + ", view = " + view);

		final DeletePopupWindow deleteDialog = new DeletePopupWindow(getActivity(), view.getHeight());
		deleteDialog.setOnDeleteClick(new DeletePopupWindow.OnDeleteClick() {
			@Override
			public void onClick() {
				DebugLog.d(TAG, "onClick()");
				AudioData audioData = adapter.getItem(position);
				if (audioData.getMp3File() != null
						&& audioData.getMp3File().exists()) {
					audioData.getMp3File().delete();
				}
				if (audioData.getEncFile() != null
						&& audioData.getEncFile().exists()) {
					audioData.getEncFile().delete();
				}
				adapter.remove(audioData);
				checkedMap.remove(audioData);
				int totalDuration = 0;
				Set<AudioData> audioDatas = checkedMap.keySet();
				for (AudioData audioData_ : audioDatas) {
					if (checkedMap.get(audioData_)) {
						totalDuration = totalDuration + audioData_.getDuration();
					}
				}
				postMessage(MSG_SHOW_TOUPLOAD_TOTAL_DURATION, totalDuration);
				deleteDialog.dismiss();
			}
		});
		deleteDialog.show(view, 0, -view.getHeight(), Gravity.NO_GRAVITY);
		return true;
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (isFinished()) {
			return true;
		}
		switch (msg.what) {
		case MSG_HAS_RESULT:
			List<AudioData> resultDatas = (List<AudioData>) msg.obj;
			for (AudioData resultData : resultDatas) {
				checkedMap.put(resultData, true);
			}
			adapter.setItems(resultDatas);
			stateView.setVisibility(View.GONE);// 隐藏进度条
			break;
		case MSG_UPLOAD_FINISHED:
			UploadData uploadData = (UploadData) msg.obj;
			adapter.remove(uploadData);
			break;
		// Codes 1 and 2 come from checkDatat. A pass switches the button to upload for this visit;
		// the tag.txt written by the check keeps it that way on later resumes.
		case 1:
			progressDialog.dismiss();
			CustomToast.makeText(getActivity(), "数据合格", 2000L).show();
			uploadFileBtn.setText("上传");
			break;
		case 2:
			progressDialog.dismiss();
			CustomToast.makeText(getActivity(), "数据不合格", 2000L).show();
			break;
		case MSG_SHOW_TOUPLOAD_TOTAL_DURATION:
			int totalDuration = (Integer) msg.obj;
			textView.setText("待上传总时长：" + AudioManager.getWavDurationStr(totalDuration));
			break;
		case MSG_SHOW_UPLOADED_TOTAL_DURATION:
			// This message is the last one posted by check, so it hides the progress view even
			// when no pending files were found.
			stateView.setVisibility(View.GONE);// 隐藏进度条
			totalDuration = (Integer) msg.obj;
			DebugLog.d(TAG, "totalDuration = " + totalDuration);
			textView_total_uploaded.setText("已上传总时长：" 
					+ AudioManager.getWavDurationStr(totalDuration));
			break;
		}
		return super.handleMessage(msg);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		adapter.release();
	}

	/**
	 * 将raw录音文件转换为wav文件
	 */
	public void rawConWav(final UserInfo userInfo,final TaskInfo taskInfo,final File taskDir) {
		// The buffer size is for 44.1 kHz, 16-bit mono, the same rate that is passed to the
		// conversion.
		int bufferSizeInBytes = AudioRecord.getMinBufferSize(
				44100, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// get an array of all raw files
		File[] rawFiles = taskDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				// only get the raw files
				return file.getName().endsWith("raw");
			}
		});

		// Convert each raw file to a wav file.
		if (rawFiles != null && rawFiles.length > 0) {
			for (File raw : rawFiles) {
				// Input
				String outRawFileName = raw.getAbsolutePath();
				// Output
				String name = raw.getName().replace("raw", "off");
				File wavFile = new File(taskDir.getAbsolutePath()
						+ "/wav/" + name);
				String wavPath = wavFile.getAbsolutePath();
				// The loop body is empty. Conversion runs before the count test, so it is tried up
				// to 11 times, stopping at the first success; processing continues even if every
				// try fails.
				for (int count = 0; !FileUtils.rawConvertToWave(
						bufferSizeInBytes, outRawFileName,
						44100, wavPath, taskInfo.getTaskId()+"",
						taskInfo.getSeriesNumber()+"") && count < 10; count++) {
				}
				String outWavUserFileName = wavPath.replace("off", "txt");
				try {
					String lenStr = "";
					if ("".equals(lenStr)) {
						try {
							// The duration stored in the metadata is read from the converted file
							// and stays empty if that read throws.
							lenStr = AudioManager.getWavDuration2(wavFile) + "";
						} catch (Exception e) {
						}
					}

					// The series number is padded to four digits, e.g. 7 becomes 0007, and user
					// info is read from <parent of task dir>/0007/info.txt.
					DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0000");
					String groupStr = DECIMAL_FORMAT.format(taskInfo
							.getSeriesNumber());
					String userInfoPath = taskDir.getParentFile()
							.getAbsolutePath() + "/" + groupStr + "/info.txt";

					String userInfoStr = FileUtils.readFileToString(
							MyApp.getApp(), userInfoPath, false);
					FileUtils.writeUploadRecordInfo(outWavUserFileName,
							userInfoStr, lenStr, "", true,
							RecordConfig.RECORD_PHONE_TYPE);
					// The raw file is removed only when both outputs exist, so a failed conversion
					// leaves it to be retried on the next resume.
					if (wavFile.exists() && new File(outWavUserFileName).exists()) {
						raw.delete();
						check(userInfo, taskInfo,taskDir);
					}
				} catch (Exception e) {
				}
			}

		}
	}
	
	/**
	 * Shows the progress dialog, runs freqdetect on a new thread, reports the result to the
	 * server, and posts code 1 or 2 back to handleMessage.
	 */
	void checkDatat(final String filePath) {
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				 int checkResult= Frequency.freqdetect(filePath);
				 String logPath = getTagFile().getAbsolutePath();
				// 上传校验结果：用户id、任务id、设备型号、检测结果
				 JSONObject json = new JSONObject();
				 try {
					json.put("personId", userInfo.getUserId());
					json.put("taskId", taskInfo.getTaskId());
					json.put("device", Build.MODEL);
					json.put("status", checkResult);
					RequestServerManager.syncRequest(new RequestCheckFile(json));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				 
				 // Only a result of 3 takes the pass path. The tag.txt written here is what
				 // onResume checks to show the upload label.
				 if (checkResult==3) {
					 FileUtils.writeLogFileSdcard(logPath, ""+checkResult, false);
					 userInfo.getUserId();
					 postMessage(1, 0);
				} else {
					postMessage(2, 0);
				}
			}
		}).start();
	}

	/**
	 * Only the existence of this file matters to onResume; checkDatat writes the check result into
	 * it.
	 */
	public File getTagFile() {
		return new File(TaskManagerToZkt.getTaskDir(userInfo, taskInfo), "tag.txt");
	}
	/**
	 * 校验文件
	 */
	public void checkFile() {
		List<AudioData> audioDatas = adapter.getItems();
		List<AudioData> checkAudioDatas = new ArrayList<AudioData>();
		if (audioDatas != null && !audioDatas.isEmpty()) {
			FileUtils.writeLogFileSdcardUser("上传通话录音", userInfo);
			for (AudioData audioData : audioDatas) {
				boolean isChecked = checkedMap.get(audioData);
				if (isChecked) {
					checkAudioDatas.add(audioData);
				}
			}
			if (checkAudioDatas.isEmpty()) {
				CustomToast.makeText(getActivity(), "没有要上传的数据", 3000L).show();
			}else if (checkAudioDatas.size()>1) {
				CustomToast.makeText(getActivity(), "请选择其中一条数据校验", 1500L).show();
			} else {
				for (AudioData audioData : checkAudioDatas) {
					UploadData uploadData = new UploadData();
					uploadData.setContainerName(taskInfo.getTaskId() + "");
					uploadData.setQueueName(TaskManagerToZkt.getTemplate(taskInfo
							.getTemplate()));
					File encFile = audioData.getEncFile();
					String oldName = encFile.getAbsolutePath();
					// The size tested is that of the listed source file (.wav, .off or .wav.enc),
					// not the mp3, and that path is what checkDatat analyses.
					File wavFile =new File(oldName) ;
					// Byte-size limits sized at 88200 bytes per second (44.1 kHz, 16-bit mono):
					// 2646000 is 30 s and 10584000 is 120 s, matching the 30-second and two-minute
					// limits in the toasts. Files outside that range are not sent for checking.
					if (wavFile.length()<2646000L) {
						CustomToast.makeText(getActivity(), "请选择大于30秒的录音检验", 1500L).show();
					} else if (wavFile.length()<10584000L) {
						checkDatat(oldName);
					} else{
						CustomToast.makeText(getActivity(), "请选择小于两分钟的录音检验", 1500L).show();
					}
				}
			}
		} else {
			CustomToast.makeText(getActivity(), "没有要上传的数据", 3000L).show();
		}
	}
	
	/**
	 * Returns the absolute path of the primary external storage directory.
	 */
	public String getExternalStorageDirectory(){
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * Binds each row to checkedMap and shares one MediaPlayer across all rows, so pressing play on
	 * another row resets the player and plays the new file instead.
	 */
	private final class UpdateFileAdapter extends ItemAdapter<AudioData> {
		LayoutInflater inflater;
		
		private MediaPlayer mediaPlayer = new MediaPlayer();

		protected UpdateFileAdapter(List<AudioData> items, Context con) {
			super(items);
			inflater = LayoutInflater.from(con);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final AudioData audioData = getItem(position);
			ViewHolder viewHolder = null;
			// Rows are inflated once and reused; the holder avoids repeated view lookups.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.phone_record_list_item,
						null);
				viewHolder.checkBox = (CheckBox) convertView
						.findViewById(R.id.phone_record_list_item_check_box);
				viewHolder.playBtn = (ImageButton) convertView
						.findViewById(R.id.phone_record_list_item_play_btn);
				viewHolder.fileNameTv = (TextView) convertView
						.findViewById(R.id.phone_record_list_item_file_name_text_view);
				viewHolder.durationTv = (TextView) convertView
						.findViewById(R.id.phone_record_list_item_duration_text_view);
				viewHolder.recordTimeTv = (TextView) convertView
						.findViewById(R.id.phone_record_list_item_record_time_text_view);
				viewHolder.recordMarkTv = (TextView) convertView.findViewById(R.id.phone_record_list_item_mark_text_view);
					convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if (audioData != null) {
				if (checkedMap.get(audioData)) {
					viewHolder.checkBox.setChecked(true);
				} else {
					viewHolder.checkBox.setChecked(false);
				}
				final ViewHolder holder = viewHolder;
				// The listener is rebound on every getView, so a reused row always toggles the
				// item it currently shows.
				viewHolder.checkBox.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (checkedMap.get(audioData)) {
							checkedMap.put(audioData, false);
							holder.checkBox.setChecked(false);
						} else {
							checkedMap.put(audioData, true);
							holder.checkBox.setChecked(true);
						}

						// Writes the shared field before signalling mHandler, which reads it on
						// the UI thread.
						totalDuration = 0;
						Set<AudioData> audioDatas = checkedMap.keySet();
						for (AudioData audioData1 : audioDatas) {
							if (checkedMap.get(audioData1)) {
								totalDuration = totalDuration + audioData1.getDuration();
							}
						}
						mHandler.sendEmptyMessage(0);
					}
				});
				
				viewHolder.playBtn.setOnClickListener(new MyOnClickListener(audioData, mediaPlayer));

				// The name shown is the mp3 file's, while the duration comes from the source file
				// read in check.
				viewHolder.fileNameTv.setText(audioData.getMp3File().getName());

				viewHolder.durationTv.setText("音频时长："
						+ AudioManager.getWavDurationStr(audioData.getDuration()));

				viewHolder.recordTimeTv.setText("录制时间："
						+ DateTimeUtil.format2(audioData.getRecordTime()));
			}

			return convertView;
		}

		public class ViewHolder {
			public CheckBox checkBox;
			public ImageButton playBtn;
			public TextView fileNameTv;
			public TextView durationTv;
			public TextView recordTimeTv;
			public TextView recordMarkTv;
		}

		/**
		 * Stops and releases the player, then drops it; called from onDestroy, after which play
		 * clicks have no player to use.
		 */
		public void release() {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Holds one item and the shared player. Each click resets the player, sets the item's mp3 file
	 * as the source, prepares synchronously on the UI thread and starts playback; any error, such
	 * as a missing mp3, is printed and ignored.
	 */
	private static final class MyOnClickListener implements OnClickListener {
		private AudioData audioData;
		private MediaPlayer mediaPlayer;

		private MyOnClickListener(AudioData audioData, MediaPlayer mediaPlayer) {
			this.audioData = audioData;
			this.mediaPlayer = mediaPlayer;
		}

		@Override
		public void onClick(View v) {
			try {
				mediaPlayer.reset();
				mediaPlayer
						.setDataSource(MyApp.getApp(), Uri
								.fromFile(audioData.getMp3File()));
				mediaPlayer.prepare();
				mediaPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
