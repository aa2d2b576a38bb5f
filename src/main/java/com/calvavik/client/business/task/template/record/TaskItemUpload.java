/*
 * Shows upload progress for one group of a task's recordings and starts the upload. When the view
 * is created, updata gets the group's key, count and index from UploadDataNumber.refreshFile and
 * loads the group's record list once from its gcp file. It then fills the text views. A click
 * toggles IsUpdata. When the flag turns on, every record is handed to RecordManager on the calling
 * thread. A background thread then posts message 1 each second, and the handler reruns updata
 * until count equals index or the view is destroyed.
 */
package com.calvavik.client.business.task.template.record;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.offline.ArrayKV;
import com.calvavik.client.business.task.offline.UploadDataNumber;
import com.calvavik.client.framework.ui.dialog.ProgressDialog;
import com.calvavik.client.framework.ui.fragment.BaseFragment;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * 
 * @功能：上传录音文件
 */
public class TaskItemUpload extends BaseFragment{
	
	/**
	 * Pads the task id to four digits, e.g. 7 becomes "0007".
	 */
	private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0000");
	
	TaskInfo mTaskInfo = null;
	private String mTaskId;
	
	private TextView uploadName;
	private TextView uploadGroup;
	private TextView uploadTotal;
	private TextView uploadProgress;
	private Button uploadBt;
	private ProgressDialog progressDialog;
	private String mTaskPath;
	private UserInfo mUserInfo;
	private ArrayKV array;
	private String mTaskName;
	/**
	 * Volatile because the click handler and updata write it on the handler's thread, while the
	 * polling thread reads it.
	 */
	private volatile boolean IsUpdata = false;
	/**
	 * Filled only once, so later refreshes do not read the gcp file again.
	 */
	private ArrayList<RecordInfo> mTaskInfoDataList = new ArrayList<RecordInfo>();
	private String total = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation too, all fields are read from the arguments, which the fragment keeps.
		Bundle bundle = getArguments();
		mTaskId = bundle.getString("taskId");
		mTaskName = bundle.getString("taskName");
		mTaskPath = bundle.getString("taskPath");
		mUserInfo = (UserInfo)bundle.getSerializable("userInfo");
		mTaskInfo = (TaskInfo)bundle.getSerializable("taskInfo");
		progressDialog = new ProgressDialog(getActivity());
	}

	@Override
	public RelativeLayout onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final RelativeLayout rootView = super.onCreateView(inflater, container, savedInstanceState);
		addContentView(inflater.inflate(R.layout.task_item_upload, rootView, false));
		setTitleText(R.string.offline_title);
		return rootView;
	};
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView(view);
		updata();
	}
	
	@Override
	public void onDestroyView() {
		// Ends the polling loop and drops queued refreshes, so updata does not touch views after
		// they are gone.
		IsUpdata = false;
		handler.removeMessages(1);
		super.onDestroyView();
	}
	
	void initView(View  view) {
		// 文件名称
		uploadName = (TextView) view.findViewById(R.id.offline_task_upload_name);
		// 分组
		uploadGroup = (TextView) view.findViewById(R.id.offline_task_upload_group);
		// 总数
		uploadTotal = (TextView) view.findViewById(R.id.offline_task_upload_total);
		// 已上传的数量
		uploadProgress = (TextView) view.findViewById(R.id.offline_task_upload_progress);
		// 上传按钮
		uploadBt = (Button) view.findViewById(R.id.offline_task_uploadBt);
		
		uploadBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click while polling only turns the flag off and returns, which stops the loop
				// without uploading.
				if(IsUpdata){
					IsUpdata = false;
				}else{
					IsUpdata = true;
				}
				if(!IsUpdata){
					return;
				}
				// The dialog stays up while uploadFile runs synchronously, and uploadFile
				// dismisses it at the end.
				progressDialog.show();
				uploadFile();
				updataData();
			}
		});
		
	}
	
	/**
	 * 获取上传数据
	 * 
	 * @return
	 */
	public ArrayKV checkUploadFile() {
		UserManager.getUserDir(mUserInfo);
		return UploadDataNumber.refreshFile(mTaskPath);// 离线状态的任务
	}
	
	void updata() {
		array = checkUploadFile();
		// The gcp file sits in a "gcp" folder two levels above the file in the value: key "3" with
		// value ".../proj/wav/a.wav" gives ".../proj/gcp/G3.gcp".
		String gcpName = "G" + array.getKey() + ".gcp";
		File file = new File(array.getValue());
		String proPath  = file.getParentFile().getParentFile().getAbsolutePath();
		String filePath = proPath + "/gcp/" + gcpName;
		String taskIdStr = DECIMAL_FORMAT.format(mTaskInfo.getTaskId());
		// The list is read only while it is empty, and total is fixed at "/N" from its size.
		if(mTaskInfoDataList.size() <= 0) {
			mTaskInfoDataList = RecordManager.readFile(taskIdStr, array.getKey(), filePath, mUserInfo);
			total ="/" + mTaskInfoDataList.size();//总数
		}
		
		uploadGroup.setText(array.getKey());// 分组
		uploadTotal.setText("完成：" + array.getCount() + total);// 总数据
		uploadProgress.setText("已上传：" + array.getIndex());// 已经上传的
		
		// Once every item is counted as uploaded, polling stops and the next click starts a fresh
		// upload.
		if(array.getCount() == array.getIndex()){
			IsUpdata = false;
		}
	}
	
	void uploadFile() {
		for (int i = 0; i < mTaskInfoDataList.size(); i++) {
			final UploadRecordInfo mUploadFileData = RecordManager.makeUploadInfo(MyApp.getApp(),mTaskInfoDataList.get(i), false,mTaskInfo, mUserInfo);
			// Records for which makeUploadInfo gives null are skipped.
			if(mUploadFileData != null){
				RecordManager.record2Upload(mUploadFileData, mTaskInfo);
			}
		}
		progressDialog.dismiss();
	}
	
	public void updataData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The first refresh is posted at once, then one each second while the flag
					// stays on.
					while(IsUpdata) {
						Message msg = Message.obtain();
						msg.what = 1;
						handler.sendMessage(msg);
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
		
	}
	
	/**
	 * The Handler binds to the looper of the thread that builds the fragment, so updata runs
	 * there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
					updata();
				break;
			}
		}
	};
}
