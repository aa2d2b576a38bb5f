/*
 * Downloads a task's corpus archive and then its config archive into the user's task folders on a
 * worker thread, and shows progress and results on the UI thread. A button tap runs downloadClick,
 * which builds the paths and request addresses and starts the worker. The worker calls
 * DownloadCorpus.syncDownloadWhole with this fragment as listener. onProgress and onError turn
 * those callbacks into message codes for myMessageHandler, which updates the text, shows toasts
 * and toggles the button and dialog through setButton. downloadName and download_scale are written
 * off the UI thread and read by the handler.
 */
package com.calvavik.client.business.task.offline;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.framework.ui.dialog.ProgressDialog;
import com.calvavik.client.framework.ui.fragment.BaseFragment;

import java.io.File;
import java.text.DecimalFormat;

public class OfflineProgressFragment extends BaseFragment implements DownLoadListener
{
	private String url;
	private Button downloadCorpusBtn;
	private TextView download_progress_text;
	// 进度条的百分比
	private int download_scale;
	private TextView download_name;
	private String downloadName;
	private String downloadUrl;
	private String filePath;
	private String configFilePath;
	private String taskInfoPath;
	private UserInfo mUserInfo;
	private String mTaskId;
	private String mTaskName;
	/**
	 * These two codes match cases 1 (finished) and 2 (in progress) of myMessageHandler.
	 */
	private int STOP_NOTIFIER = 1;
	private int THREADING_NOTIFIER = 2;
	
	TaskInfo mTaskInfo = null;
	ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(savedInstanceState != null)
		{
			mTaskId = savedInstanceState.getString("taskId");
			mTaskInfo = (TaskInfo) savedInstanceState.getSerializable("taskInfo");
		}
		// Without a saved task, as on a recreation, the task is read from the arguments.
		if (mTaskInfo == null)
		{
			Bundle bundle = getArguments();
			mTaskId = bundle.getString("taskId");
			mTaskName = bundle.getString("taskName");
			
			mTaskInfo = new TaskInfo();
			// A taskId argument that is null or not numeric makes parseInt throw here.
			mTaskInfo.setTaskId(Integer.parseInt(mTaskId));
			mTaskInfo.setName(mTaskName);
		}
		
		mUserInfo = UserManager.getInstance().getUserInfo();
	}

	@Override
	public RelativeLayout onCreateView(LayoutInflater inflater, ViewGroup container,
									   Bundle savedInstanceState)
	{
		RelativeLayout rootView = super.onCreateView(inflater, container, savedInstanceState);
		addContentView(inflater.inflate(R.layout.offline_progress, rootView, false));

		setTitleText(R.string.offline_title);

		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		progressDialog = new ProgressDialog(getActivity());
		initView(view);
	}
	
	void initView(View view)
	{
		downloadCorpusBtn = (Button) view.findViewById(R.id.offline_download_btn);
		download_progress_text = (TextView) view.findViewById(R.id.offline_download_progress);
		download_name = (TextView) view.findViewById(R.id.offline_download_name);
		
		if (mTaskInfo != null && mTaskInfo.getName() != null && !mTaskInfo.getName().equals("")) {
			download_name.setText(mTaskInfo.getName());
		}
		
		downloadCorpusBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadClick();
			}
		});
	}
	
	/**
	 * 下载语料
	 */
	public void downloadClick()
	{
		// For task 12 the folder is "0012", so filePath is userDir +
		// "/task//0012/gcp/12_GroupId.zip", configFilePath ends "/0012/config/12.zip", and
		// taskInfoPath ends "/0012/config/task.info".
		int mTaskId = mTaskInfo.getTaskId();
		String userDir = UserManager.getUserDir(mUserInfo);
		DecimalFormat df = new DecimalFormat("0000");
		String temp = "" + df.format(mTaskId);
		String outPathString = userDir +"/task/";
		String fileName = mTaskId +"_GroupId" +".zip";
		filePath = outPathString+ "/" +temp +"/gcp"+"/"+fileName;
		configFilePath = outPathString+ "/" +temp +"/config"+"/"+mTaskId+".zip";
		taskInfoPath = outPathString+ "/" +temp +"/config"+"/task.info";
		String baseUrl = "http://upload.example/AudioRecordUpload/home/DownloadMetaData";
		String baseUrl2 = "http://upload.example/AudioRecordUpload/home/DownloadConfig";
		// The corpus request asks for code numbers 1 to 5 of the project.
		url = baseUrl +"?projectId="+mTaskId +"&startCodeNo=1&endCodeNo=5";
		downloadUrl = baseUrl2 +"?projectId="+mTaskId;
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// When the corpus file already exists, no download runs, but message 4 is
					// still posted, so a repeat tap only re-enables the button and toasts.
					if (!new File(filePath).exists()) {
						// Code 5 disables the button and shows the dialog while the download runs.
						Message.obtain(myMessageHandler,5).sendToTarget();
						downloadName = "语料";
						DownloadCorpus.syncDownloadWhole(url,filePath,OfflineProgressFragment.this);
						try {
							// Waits half a second before the existence check below.
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (new File(filePath).exists()) {
						Message.obtain(myMessageHandler,4).sendToTarget();
					}
					//config对应参数获取
					if (new File(filePath).exists() && !new File(taskInfoPath).exists()) {
						Message.obtain(myMessageHandler,5).sendToTarget();
						downloadName = "配置文件";
						DownloadCorpus.syncDownloadWhole(downloadUrl,configFilePath,OfflineProgressFragment.this);
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (new File(taskInfoPath).exists()) {
							Message.obtain(myMessageHandler,6).sendToTarget();
						}
						
					}
				}
			}).start();
	}
	
	@Override
	public void onProgress(long currentPos, long total) {
		// For example, 512 of 2048 bytes gives 25. If either value is zero the scale is set to
		// 100, which posts the "finished" message.
		if (total != 0 && currentPos != 0) {
			download_scale = (int) (currentPos*100/total);
		} else {
			download_scale = 100;
		}
		updataProgress();
	}
	// 更新进度值
	public void updataProgress()
	{
		try
		{
			if (download_scale >= 100)
			{
				Message.obtain(myMessageHandler, STOP_NOTIFIER).sendToTarget();
			}
			else
			{
				Message.obtain(myMessageHandler, THREADING_NOTIFIER).sendToTarget();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	@Override
	public void onError(int errorCode) {
		// Code 1 means the requested number has no such file, and code -1 means a network failure.
		// Other codes post no message.
		if (errorCode == 1) {
			Message.obtain(myMessageHandler,3).sendToTarget();
		} else if (errorCode == -1) {
			Message.obtain(myMessageHandler,7).sendToTarget();
		}
	}
	/**
	 * Built without a Looper argument, the handler runs on the thread that creates the fragment,
	 * so these view updates happen on the UI thread.
	 */
	Handler myMessageHandler = new android.os.Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 1:
				// 下载完成
				download_progress_text.setText("已经下载完成");
				setButton(true);
				break;
			case 2:
				// 下载过程中
				if (!Thread.currentThread().isInterrupted())
				{
					download_progress_text.setVisibility(View.VISIBLE);
					download_progress_text.setText("正在下载"+ downloadName +"," +
							"已下载" + download_scale + "%");
				}
				break;
			case 3:
				setButton(true);
				Toast.makeText(MyApp.getApp(),"您下载的编号没有"+downloadName,Toast.LENGTH_LONG).show();
			break;
			case 4:
				setButton(true);
				Toast.makeText(MyApp.getApp(),"语料文件已下载至手机中",Toast.LENGTH_LONG).show();
			break;
			case 5:
				setButton(false);
			break;
			case 6:
				// 同步成功
				setButton(true);
				Toast.makeText(MyApp.getApp(),"配置文件已下载至手机中",Toast.LENGTH_LONG).show();
				break;
			case 7:
				setButton(true);
				Toast.makeText(MyApp.getApp(),"请检查您的网络,重新下载",Toast.LENGTH_LONG).show();
			break;
			default:
				break;
			}
			// Every case breaks to here, so the base handler also sees each message.
			super.handleMessage(msg);
		}
	};


	/**
	 * false shows the dialog and disables the controls, and true dismisses it and enables them.
	 * The views from initView must exist before any message arrives.
	 */
	public void setButton(boolean isenabled)
	{
		progressDialog.setMessage(MyApp.getApp().getResources()
				.getString(R.string.uploading));
		if (!isenabled) {
			progressDialog.show();
		} else {
			progressDialog.dismiss();
		}
		downloadCorpusBtn.setEnabled(isenabled);
		download_progress_text.setEnabled(isenabled);
	}
}
