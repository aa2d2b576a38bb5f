/*
 * Lists one task's encrypted call recordings from its "wav" folder, lets the user tick, play or
 * delete them, and hands the ticked ones to UploadAction for background upload. onViewCreated
 * starts a worker thread that scans the folder in check() and reports back through postMessage.
 * handleMessage then runs on the main thread, filling the adapter and showing two totals: pending
 * and already uploaded. checkedMap holds the tick state per AudioData and is shared by the
 * checkbox listeners, the delete popup and uploadFile; later pending totals are recomputed from
 * it. The adapter owns one MediaPlayer that every play button reuses, and onDestroy releases it.
 */
package com.calvavik.client.business.task.template.servicerecord;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.base.ThreadPoolManager;
import com.calvavik.client.base.audio.AudioManager;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.business.task.template.phonerecord.DeletePopupWindow;
import com.calvavik.client.framework.data.KV;
import com.calvavik.client.framework.ui.CustomDialog;
import com.calvavik.client.framework.ui.StateView;
import com.calvavik.client.framework.ui.adapter.ItemAdapter;
import com.calvavik.client.framework.ui.adapter.ViewHolder;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.ui.toast.CustomToast;
import com.calvavik.client.framework.upload.UploadData;
import com.calvavik.client.framework.util.DateTimeUtil;
import com.calvavik.client.framework.util.IOUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public final class ServiceUploadFragment extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemLongClickListener {

	private static final String TAG = ServiceUploadFragment.class.getSimpleName();

	/**
	 * Message codes dispatched in handleMessage: MSG_HAS_RESULT carries the List of AudioData, and
	 * the two duration codes carry an Integer total.
	 */
	private static final int MSG_HAS_RESULT = 31;

	private static final int MSG_UPLOAD_FINISHED = 32;

	private static final int MSG_SHOW_TOUPLOAD_TOTAL_DURATION = 33;

	private static final int MSG_SHOW_UPLOADED_TOTAL_DURATION = 34;

	private UserInfo userInfo;

	private TaskInfo taskInfo;

	private UpdateFileAdapter adapter;

	/**
	 * Keyed by AudioData instance. check() puts true for each listed file, checkbox listeners
	 * overwrite entries, and delete removes them; uploadFile unboxes the entry of every adapter
	 * item, so each listed item needs one.
	 */
	private HashMap<AudioData, Boolean> checkedMap = new HashMap<AudioData, Boolean>();

	private ListView listView;

	private StateView stateView;

	/**
	 * Both values are saved so onCreate can restore them when the fragment is recreated without
	 * arguments.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("userInfo", userInfo);
		outState.putSerializable("taskInfo", taskInfo);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments win; saved state is read only when there are none, and it must then be
		// non-null.
		Bundle bundle = getArguments();
		if (null == bundle) {
			userInfo = (UserInfo) savedInstanceState.getSerializable("userInfo");

			taskInfo = (TaskInfo) savedInstanceState.getSerializable("taskInfo");

		} else {
			userInfo = (UserInfo) bundle.getSerializable("userInfo");

			taskInfo = (TaskInfo) bundle.getSerializable("taskInfo");
		}
	}

	@Override
	public RelativeLayout onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The base fragment builds the outer layout; this screen's content is inflated unattached
		// and placed inside it by addContentView.
		RelativeLayout layout = super.onCreateView(inflater, container, savedInstanceState);
		View mainView = inflater.inflate(R.layout.service_upload_fragment, container, false);
		addContentView(mainView);
		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
		setTitleText("电话录音文件上传");

		listView = (ListView) view.findViewById(R.id.phone_record_fragment_listview);
		// The adapter starts empty; its items arrive with MSG_HAS_RESULT once the scan is done.
		listView.setAdapter(adapter = new UpdateFileAdapter(null));
		listView.setOnItemLongClickListener(this);
		view.findViewById(R.id.phone_record_fragment_upload_btn).setOnClickListener(this);

		stateView = (StateView) view.findViewById(R.id.phone_record_fragment_state_view);

		// The progress stays up until one of the result messages hides stateView.
		stateView.showProgress("正在准备录音数据，请耐心等待");

		view.findViewById(R.id.phone_record_not_record).setOnClickListener(this);

		// Listing files and reading durations hit the file system, so they run on the pool;
		// results reach the UI only through postMessage.
		ThreadPoolManager.EXECUTOR.execute(new Runnable() {

			@Override
			public void run() {

				File taskDir = new File(TaskManagerToZkt.getTaskDir(userInfo, taskInfo));

				check(userInfo, taskInfo, taskDir);
			}
		});
	}

	/**
	 * Runs off the main thread. With no .wav.enc file it posts just a zero pending total.
	 * Otherwise it posts MSG_HAS_RESULT and then the pending total. In both cases it ends by
	 * posting the uploaded total, taken from .wav.enc.uploaded files in the same folder.
	 */
	private void check(UserInfo userInfo, TaskInfo taskInfo, File taskDir) {

		final File wavDir = new File(taskDir.getAbsolutePath() + "/wav");

		final File[] encFiles = wavDir.listFiles(new FileFilter() {

			@Override
			public boolean accept(File file) {
				// Names ending in ".wav.enc.uploaded" do not match, so already uploaded files are
				// kept out of this list.
				return file.getName().endsWith(".wav.enc");
			}
		});

		if (encFiles == null || encFiles.length == 0) {
			postMessage(MSG_SHOW_TOUPLOAD_TOTAL_DURATION, 0);
		} else {
			List<AudioData> audioDatas = new ArrayList<AudioData>();

			int totalDuration = 0;

			for (File encFile : encFiles) {

				// Example: ".../wav/rec_123.wav.enc" becomes ".../mp3/rec_123.mp3.enc", and
				// cutting at ".enc" leaves ".../mp3/rec_123.mp3", the file the play button opens.
				String fileString = encFile.getAbsolutePath().replace("wav", "mp3");
				if (fileString.contains(".enc")) {
					fileString = fileString.split(".enc")[0];
				}

				File mp3File = new File(fileString);

				AudioData audioData = new AudioData();
				audioData.setMp3File(mp3File);
				audioData.setEncFile(encFile);

				// A negative duration keeps the file out of the list; see the check below.
				long time = AudioManager.getWavDuration2(encFile);

				int duration = (int) time;
				audioData.setDuration(duration);
				try {

					String fileName = encFile.getName();

					int endIndex = fileName.indexOf('.');

					// The record time is the digits between the last '_' and the first '.', so
					// "rec_123.wav.enc" gives 123. On a parse failure it is only logged, and the
					// file is still listed without a record time.
					long recoedTime = Long.parseLong(fileName
							.substring(fileName.lastIndexOf('_') + 1, endIndex));

					audioData.setRecordTime(recoedTime);

				} catch (Exception e) {
					DebugLog.e(TAG, "check()", e);
				}

				// Only files with a non-negative duration are listed, ticked and counted.
				if (duration >= 0) {
					audioDatas.add(audioData);

					// Every listed file starts ticked, so the first pending total is the sum of
					// their durations.
					checkedMap.put(audioData, true);

					totalDuration += duration;
				}
			}
			postMessage(MSG_HAS_RESULT, audioDatas);
			postMessage(MSG_SHOW_TOUPLOAD_TOTAL_DURATION, totalDuration);
		}

		final File[] uploadedFiles = wavDir.listFiles(new FileFilter() {

			@Override
			public boolean accept(File file) {
				return file.getName().endsWith(".wav.enc.uploaded");
			}
		});
		int totalDuration = 0;
		if (uploadedFiles != null) {
			for (File file : uploadedFiles) {
				// Unlike the pending list, no duration is filtered here, and each long is narrowed
				// to int by the compound assignment.
				totalDuration += AudioManager.getWavDuration2(file);
			}
		}
		postMessage(MSG_SHOW_UPLOADED_TOTAL_DURATION, totalDuration);
	}

	/**
	 * Plays the row's mp3 file through the adapter's shared player. prepare() is synchronous, and
	 * any failure is only printed, so that row simply does not play.
	 */
	private static final class MyOnClickListener implements View.OnClickListener {

		private AudioData audioData;

		private MediaPlayer mediaPlayer;

		private MyOnClickListener(AudioData audioData, MediaPlayer mediaPlayer) {
			this.audioData = audioData;
			this.mediaPlayer = mediaPlayer;
		}

		@Override
		public void onClick(View v) {

			try {
				// The reset returns the shared player to idle, which setDataSource needs when an
				// earlier clip is playing or has ended.
				mediaPlayer.reset();
				mediaPlayer.setDataSource(MyApp.getApp(), Uri.fromFile(audioData.getMp3File()));
				mediaPlayer.prepare();
				mediaPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Stores the new tick state and then recomputes the pending total over every map entry.
	 * Example: with ticked items of 30 and 45, unticking the 45 posts 30.
	 */
	private final class MyOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

		private AudioData audioData;

		private HashMap<AudioData, Boolean> checkedMap;

		private ServiceUploadFragment uploadFragment;

		private MyOnCheckedChangeListener(ServiceUploadFragment uploadFragment, AudioData audioData,
										  HashMap<AudioData, Boolean> checkedMap) {
			this.audioData = audioData;
			this.checkedMap = checkedMap;
			this.uploadFragment = uploadFragment;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			checkedMap.put(audioData, isChecked);

			int totalDuration = 0;

			Set<AudioData> audioDatas = checkedMap.keySet();
			for (AudioData audioData : audioDatas) {
				Boolean b = checkedMap.get(audioData);
				if (b) {
					totalDuration += audioData.getDuration();
				}
			}

			uploadFragment.postMessage(MSG_SHOW_TOUPLOAD_TOTAL_DURATION, totalDuration);
		}

	}

	private final class UpdateFileAdapter extends ItemAdapter<AudioData> {

		/**
		 * One player serves every row, so starting a clip stops whichever clip was playing.
		 */
		private MediaPlayer mediaPlayer = new MediaPlayer();

		protected UpdateFileAdapter(List<AudioData> items) {
			super(items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AudioData audioData = getItem(position);

			ViewHolder viewHolder = ViewHolder.getViewHolder(position,
					R.layout.phone_record_list_item, convertView, parent);

			CheckBox checkBox = (CheckBox) viewHolder.getWidgetView(R.id.phone_record_list_item_check_box);
			// Rows are recycled, so the old listener is removed first; otherwise setChecked would
			// fire it and write this row's state into another item's entry.
			checkBox.setOnCheckedChangeListener(null);
			// A missing entry shows as unticked.
			checkBox.setChecked(Boolean.TRUE.equals(checkedMap.get(audioData)));
			checkBox.setOnCheckedChangeListener(new MyOnCheckedChangeListener(ServiceUploadFragment.this, audioData,
					checkedMap));
			ImageButton playBtn = (ImageButton) viewHolder.getWidgetView(R.id.phone_record_list_item_play_btn);
			playBtn.setOnClickListener(new MyOnClickListener(audioData, mediaPlayer));

			TextView fileNameTv = (TextView) viewHolder.getWidgetView(R.id.phone_record_list_item_file_name_text_view);
			TextView durationTv = (TextView) viewHolder.getWidgetView(R.id.phone_record_list_item_duration_text_view);
			TextView recordTimeTv = (TextView) viewHolder.getWidgetView(R.id.phone_record_list_item_record_time_text_view);

			TextView recordMarkTv = (TextView) viewHolder.getWidgetView(R.id.phone_record_list_item_mark_text_view);

			// fileString stays empty when the path holds no ".enc", and the mark is then left
			// untouched.
			String fileString = "";
			String fileString2 = audioData.getEncFile().getAbsolutePath();
			if (fileString2.contains(".enc")) {
				fileString = fileString2.split(".enc")[0];
			}

			if (!"".equals(fileString)) {
				// an unencrypted file next to the .enc one means the recording is still being processed
				boolean hasBeenRecorded = new File(fileString).exists();
				if (hasBeenRecorded) {
					recordMarkTv.setVisibility(View.VISIBLE);
					recordMarkTv.setText("该条正在处理中，请勿回放、上传和删除");
				} else {
					recordMarkTv.setVisibility(View.GONE);
				}
			}

			fileNameTv.setText(audioData.getMp3File().getName());
			durationTv.setText("音频时长：" + AudioManager.getWavDurationStr(audioData.getDuration()));
			recordTimeTv.setText("录制时间：" + DateTimeUtil.format2(audioData.getRecordTime()));

			return viewHolder.getConvertView();
		}

		/**
		 * Called from onDestroy; the player cannot be used afterwards.
		 */
		public void release() {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// The help button opens PhoneRecordHelpFragment; the upload button only asks for
			// confirmation, and uploadFile runs on OK.
			case R.id.phone_record_not_record:
				addFragment(new PhoneRecordHelpFragment());
				break;
			case R.id.phone_record_fragment_upload_btn:
				CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
				builder.setMessage("确认之后，返回上一界面，上传将在后台自动执行，进度请在“更多-查看上传进度”处查看，"
						+ "确认上传？");
				builder.setVisibility(false, true, true);
				builder.setTitle("确认上传");
				builder.setPositiveButton(R.string.ok,
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								uploadFile();
								dialog.dismiss();
							}
						});

				builder.setNegativeButton(R.string.cancel,
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			default:
				break;
		}
	}

	/**
	 * Builds one UploadData for each ticked item: the container is the task id, the queue comes
	 * from the template, and the blob name is the task's unique prefix, "/" and the enc file name.
	 * A toast is shown when the list is empty or nothing is ticked.
	 */
	public void uploadFile() {
		File taskDir = new File(TaskManagerToZkt.getTaskDir(userInfo, taskInfo));

		ArrayList<UploadData> uploadDatas = new ArrayList<UploadData>();

		List<AudioData> audioDatas = adapter.getItems();

		if (audioDatas == null || audioDatas.isEmpty()) {
			CustomToast.makeText(getActivity(), "没有要上传的数据", 3000L).show();
		} else {

			for (AudioData audioData : audioDatas) {

				boolean isChecked = checkedMap.get(audioData);

				if (isChecked) {
					UploadData uploadData = new UploadData();
					uploadData.setContainerName(taskInfo.getTaskId() + "");
					uploadData.setQueueName(TaskManagerToZkt.getTemplate(taskInfo.getTemplate()));

					File encFile = audioData.getEncFile();
					uploadData.setFile(encFile);

					uploadData.setBlobName(TaskManagerToZkt.getUnique(taskInfo) + "/"
							+ audioData.getEncFile().getName());

					// The metadata comes from the .txt beside the recording:
					// ".../wav/rec_123.wav.enc" gives ".../wav/rec_123.txt". When the enc file no
					// longer exists, infoFile stays empty and the task-level info.txt is used
					// instead.
					String infoFile = "";
					if (encFile.exists()) {
						if (encFile.getAbsolutePath().contains(".wav.enc")) {
							infoFile = encFile.getAbsolutePath().split(".wav.enc")[0];
						}
					}

					File metaDataFile;

					if ("".equals(infoFile)) {
						metaDataFile = new File(taskDir, "info.txt");
					} else {
						metaDataFile = new File(infoFile + ".txt");
					}

					// The text file's contents become key/value metadata sent with the upload.
					ArrayList<KV> kvs = KV.toList(IOUtil.readTextFile(metaDataFile));

					uploadData.setMetadata(kvs);

					uploadDatas.add(uploadData);
				}
			}
			if (uploadDatas.isEmpty()) {
				CustomToast.makeText(getActivity(), "没有要上传的数据", 3000L).show();
			} else {
				// Template info is passed as null; UploadAction reads only the user, task, list
				// and fragment.
				new UploadAction().execute(userInfo, taskInfo, null, uploadDatas, this);
			}
		}
	}

	/**
	 * Shows a delete popup over the long-pressed row. Confirming removes both files, drops the
	 * item from the adapter and checkedMap, and reposts the pending total. Returning true consumes
	 * the long click.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		DebugLog.d(TAG, "onItemLongClick() parent = " + parent + ", view = " + view);

		final DeletePopupWindow deleteDialog = new DeletePopupWindow(getActivity(), view.getHeight());

		deleteDialog.setOnDeleteClick(new DeletePopupWindow.OnDeleteClick() {

			@Override
			public void onClick() {
				DebugLog.d(TAG, "onClick()");

				// The position is the one captured when the popup opened.
				AudioData audioData = adapter.getItem(position);
				audioData.getMp3File().delete();
				audioData.getEncFile().delete();
				adapter.remove(audioData);
				checkedMap.remove(audioData);

				int totalDuration = 0;

				Set<AudioData> audioDatas = checkedMap.keySet();
				for (AudioData audioData2 : audioDatas) {
					Boolean b = checkedMap.get(audioData2);
					if (b) {
						totalDuration += audioData2.getDuration();
					}
				}

				postMessage(MSG_SHOW_TOUPLOAD_TOTAL_DURATION, totalDuration);

				deleteDialog.dismiss();
			}
		});

		deleteDialog.show(view, 0, -view.getHeight(), Gravity.NO_GRAVITY);

		return true;
	}

	/**
	 * Messages that arrive after the fragment has finished are dropped, so views are not touched.
	 * Both duration messages also hide stateView, so the progress clears even when the scan found
	 * nothing and no MSG_HAS_RESULT came.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (isFinished()) {
			return true;
		}
		switch (msg.what) {

			case MSG_HAS_RESULT:
				adapter.setItems((List<AudioData>) msg.obj);
				stateView.setVisibility(View.GONE);
				break;
			case MSG_UPLOAD_FINISHED:
				adapter.remove((UploadData) msg.obj);
				break;

			case MSG_SHOW_TOUPLOAD_TOTAL_DURATION:
				stateView.setVisibility(View.GONE);

				// The boxed Integer total is formatted by getWavDurationStr.
				int totalDuration = (Integer) msg.obj;

				DebugLog.d(TAG, "totalDuration = " + totalDuration);

				TextView totalDurationTv = (TextView) findViewById(R.id.phone_record_fragment_text_view);
				totalDurationTv.setText("待上传总时长：" + AudioManager.getWavDurationStr(totalDuration));

				break;
			case MSG_SHOW_UPLOADED_TOTAL_DURATION:
				stateView.setVisibility(View.GONE);

				totalDuration = (Integer) msg.obj;

				DebugLog.d(TAG, "totalDuration = " + totalDuration);

				totalDurationTv = (TextView) findViewById(R.id.phone_record_fragment_uploaded_total_duration_tv);
				totalDurationTv.setText("已上传总时长：" + AudioManager.getWavDurationStr(totalDuration));

				break;
		}
		return super.handleMessage(msg);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		adapter.release();
	}

}
