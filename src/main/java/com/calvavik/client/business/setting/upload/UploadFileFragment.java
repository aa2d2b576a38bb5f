/*
 * Shows the recording files that are waiting for upload or whose upload failed, and lets the user
 * retry or delete them. The TaskManagerDB singleton supplies all data, and this screen overwrites
 * its shared waitUploadList and isVisibal fields. onResume reloads the list and calls checkSql,
 * which reconciles database rows with the files on disk. If rows remain, checkSql starts two
 * polling threads that post to the handler. One refreshes the list and the empty state every 500
 * ms, the other refreshes the size and upstream-traffic text every 1000 ms. Retrying goes through
 * record2Upload, which builds an UploadData and queues it with UploadManager.
 */
package com.calvavik.client.business.setting.upload;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.base.Environments;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.account.login.LoginResult;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.business.task.TaskDataUploadingCallback;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerDB;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.business.task.UploadTaskFileState;
import com.calvavik.client.framework.data.KV;
import com.calvavik.client.framework.ui.StateView;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.upload.UploadData;
import com.calvavik.client.framework.upload.UploadManager;
import com.calvavik.client.framework.util.Helper;
import com.calvavik.client.framework.util.IOUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 录音文件列表界面
 * 
 */
public class UploadFileFragment extends BaseFragment implements Watcher, View.OnClickListener {
	/**
	 * Only seeds the adapter. After the first updateListview, the adapter holds a fresh filtered
	 * list instead of this one.
	 */
	private List<UploadFileInfo> waitUploadList = new ArrayList<UploadFileInfo>();
	private ListView listView;
	private TaskInfoAdapter adapter;
	/**
	 * True while the pending tab is selected and false for the failed tab. update() uses it to
	 * pick the database query, and updateListview uses it to pick which button label gets the
	 * count.
	 */
	private boolean taskDo = true;
	private static final int TASK_TODO = 0;
	private static final int TASK_DONE = 1;

	private Button todoBtn,doneBtn;
	private TextView filesizeText;// 文件大小
	private TextView speedText;// 网络速度
	private TextView uploadTipText;
	private StateView stateView;
	/**
	 * Volatile so the polling threads see each increment. A thread exits once this no longer
	 * equals the value it captured at start.
	 */
	private volatile int pollRound = 0;

	@Override
	public RelativeLayout onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 添加标题栏容器和内容区域容器
		RelativeLayout content = super.onCreateView(inflater, container, savedInstanceState);
		// 添加主界面显示
		View view = inflater.inflate(R.layout.upload_file, content, false);
		addContentView(view);

		return content;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitleText(R.string.offline_title);

		String filename = MyApp.getApp().getResources().getString(R.string.dialog_again_record);

		listView = (ListView) findViewById(R.id.uploadfile_listview);
		filesizeText = (TextView) findViewById(R.id.uploadfile_filesize);
		uploadTipText = (TextView) findViewById(R.id.upload_tip_text);
		speedText = (TextView) findViewById(R.id.uploadfile_speed);

		adapter = new TaskInfoAdapter(getActivity(), waitUploadList);
		listView.setAdapter(adapter);

		stateView = (StateView) view.findViewById(R.id.task_detail_state_view);

		// Must run after uploadTipText is looked up, because isShowTip dereferences it.
		isShowTip();

		todoBtn = (Button)findViewById(R.id.btn_todo);
		// The pending tab starts selected, styled the same way tabListView(TASK_TODO) styles it.
		// It is disabled so the current tab can't be clicked again.
		todoBtn.setEnabled(false);
		todoBtn.setTextColor(Color.BLACK);
		todoBtn.setBackgroundResource(R.drawable.action_red_line_select);
		todoBtn.setOnClickListener(this);
		doneBtn = (Button)findViewById(R.id.btn_done);
		doneBtn.setBackgroundResource(R.drawable.action_red_line_unselect);
		doneBtn.setOnClickListener(this);
		// 已上传按钮
		Button uploaded = new Button(MyApp.getApp());
		uploaded.setText(R.string.upload_list);
		uploaded.setTextSize(15);
		uploaded.setTextColor(Color.WHITE);
		uploaded.setBackgroundResource(R.color.btn_red);
		uploaded.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				addFragment(new UploadedFileFragment());
			}
		});

		// Places the extra button at the right edge of the title bar, vertically centred.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);

		addViewInTitleBar(uploaded, lp);
	}
	
	

	@Override
	public void onResume() {
		super.onResume();
		// Set before checkSql so the polling loops it may start pass their visibility check.
		// onPause clears it again.
		TaskManagerDB.getInstance().isVisibal = true;
		TaskManagerDB.getInstance().waitUploadList = TaskManagerDB.getInstance().findUpdataDb();
		checkSql();
	}
	
	
	// sql的norepeat文件存在,sql的updata文件存在,但是实际的文件updata已经不存在,移动sql数据并更新当前页面
		public void checkSql(){
			boolean isExist = false;
			if(TaskManagerDB.getInstance().waitUploadList.size()>0){
				for (UploadFileInfo info : TaskManagerDB.getInstance().waitUploadList) {
					File file = new File(info.filePath);
					File fileuploaded = new File(info.filePath+".uploaded");
					if(fileuploaded.exists() && !file.exists()){
						TaskManagerDB.getInstance().modifyUpdataDb(file, info.fileSize);
						isExist = true;
					}
				}
				// Reloads once after the loop rather than once per match, so iteration runs over
				// the list read at entry.
				if(isExist){
					TaskManagerDB.getInstance().waitUploadList = TaskManagerDB.getInstance().findUpdataDb();
				}
				if(TaskManagerDB.getInstance().waitUploadList.size()>0){
					TaskManagerDB.getInstance().isVisibal = true;
					updateListview();
					// Incremented before both threads start, so both capture the same new round
					// and any pollers from an earlier pass stop.
					pollRound++;
					updataNetwork();
					updataPage();
				}else{
					showState();
				}
			}else{
				showState();				
			}
		}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_todo:
			taskDo = true;
			tabListView(TASK_TODO);
			break;
		case R.id.btn_done:
			taskDo = false;
			tabListView(TASK_DONE);
			break;
		default:
			break;
		}
	}
	@SuppressLint("ResourceAsColor") 
	private boolean tabListView(int type) {
		switch (type) {
		case TASK_TODO:
			taskDo = true;
			todoBtn.setEnabled(false);
			todoBtn.setTextColor(Color.BLACK);
			todoBtn.setBackgroundResource(R.drawable.action_red_line_select);
			doneBtn.setEnabled(true);
			doneBtn.setTextColor(MyApp.getApp().getResources().getColor(R.color.graydark));
			doneBtn.setBackgroundResource(R.drawable.action_red_line_unselect);
			separate();
			adapter.notifyDataSetChanged();
			break;
		case TASK_DONE:
			taskDo = false;
			todoBtn.setEnabled(true);
			todoBtn.setTextColor(MyApp.getApp().getResources().getColor(R.color.graydark));
			todoBtn.setBackgroundResource(R.drawable.action_red_line_unselect);
			doneBtn.setEnabled(false);
			doneBtn.setTextColor(Color.BLACK);
			doneBtn.setBackgroundResource(R.drawable.action_red_line_select);
			separateDone();
			adapter.notifyDataSetChanged();
			break;
		default:
			break;
		}

		return true;
	}
	
	  /**
	   * Loads pending rows via findNoUpdataDb into the shared waitUploadList, then refreshes the
	   * rows and the empty state.
	   */
	  private void separate() {
		TaskManagerDB.getInstance().waitUploadList = TaskManagerDB.getInstance().findNoUpdataDb();
		updateListview();
		setStateView();
	}

	/**
	 * Priority order: no network shows the network image; otherwise a null or empty list shows the
	 * no_record image with its button hidden; otherwise the state view is hidden. Unlike
	 * showState, it sets no error text.
	 */
	public void setStateView(){
		if (stateView != null) {
			if (!Environments.getInstance().isNetworkAvailable()) {// 无网络
				stateView.setshowImage(R.drawable.network_state);
				stateView.setVisibility(View.VISIBLE);
			} else if (TaskManagerDB.getInstance().waitUploadList == null
					|| TaskManagerDB.getInstance().waitUploadList.size() < 1) {
				stateView.setVisibility(View.VISIBLE);
				stateView.setshowImage(R.drawable.no_record);
				stateView.setButtonVisibility(false);
			} else {
				stateView.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Same as separate but loads failed rows via findUpdataFailDb.
	 */
	private void separateDone() {
		TaskManagerDB.getInstance().waitUploadList = TaskManagerDB.getInstance().findUpdataFailDb();
		updateListview();
		setStateView();
	}
	/**
	 * Same priority as setStateView but with error text. Any exception, for instance from a null
	 * stateView before the view exists, is swallowed.
	 */
	public void showState() { 
		try {
			Resources resource = MyApp.getApp().getResources();
			if (!Environments.getInstance().isNetworkAvailable()) {// 无网络
				stateView.setVisibility(View.VISIBLE);
				stateView.setshowImage(R.drawable.network_state);
				stateView.showError(resource.getString(R.string.net_disconnected));
			} else if (TaskManagerDB.getInstance().waitUploadList.size() < 1) {
				stateView.setVisibility(View.VISIBLE);
				stateView.showError(resource.getString(R.string.upload_no_file));
				stateView.setButtonVisibility(false);
			}else{
				stateView.setVisibility(View.GONE);	
			}
		} catch (Exception e) {
		}
	}
	@Override
	public void onPause() {

		super.onPause();
		// Both polling loops see this at their next check and exit within 500 ms or 1000 ms.
		TaskManagerDB.getInstance().isVisibal = false;
	}

	@Override
	public void onNetworkChange(boolean isNetworkAvailabe) {
		super.onNetworkChange(isNetworkAvailabe);
	}

	@SuppressLint("HandlerLeak") 
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				showState();
				update();
				break;
			case 2:
				setDate();
				break;
			default:
				break;
			}
		};
	};

	public void updataPage() {
		// Captures the round so this loop ends when checkSql starts a newer round, when the page
		// pauses, or when the network drops. Nothing here restarts it when the network returns, so
		// polling resumes only on a later checkSql.
		final int round = pollRound;
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (round == pollRound && TaskManagerDB.getInstance().isVisibal && Environments.getInstance().isNetworkAvailable()) {
					Message message = new Message();
					message.what = 1;
					handler.sendMessage(message);
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	public void updataNetwork() {
		// Runs at a 1000 ms period, so each setDate delta covers roughly one second of transmitted
		// bytes.
		final int round = pollRound;
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (round == pollRound && TaskManagerDB.getInstance().isVisibal && Environments.getInstance().isNetworkAvailable()) {
					Message message = new Message();
					message.what = 2;
					handler.sendMessage(message);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * Samples of the device-wide transmitted-byte counter; lastTotal holds the previous reading.
	 */
	long lastTotal = 0,total=0;
	/**
	 * Sums the sizes of the listed files for the "waiting" line. The speed line is the change in
	 * TrafficStats.getTotalTxBytes, which counts transmissions from the whole device, not just
	 * this upload. The first call seeds lastTotal and so shows 0 rather than the whole counter.
	 * Example: previous reading 1,000,000 and current 1,051,200 gives a formatted 51,200 bytes.
	 */
	public void setDate() {
		long fileSize = 0;
		for (UploadFileInfo uploadfile : TaskManagerDB.getInstance().waitUploadList) {
			long size = uploadfile.getFileSize();
			fileSize += size;
		}

		total = TrafficStats.getTotalTxBytes();
		if (lastTotal == 0) {
			lastTotal = total;
		}
		String size = Helper.getFileSizeStr(fileSize);
		String kb = Formatter.formatFileSize(MyApp.getApp(), total - lastTotal);
		String wait = MyApp.getApp().getResources().getString(R.string.upload_wait_upload);
		String upstream = MyApp.getApp().getResources().getString(R.string.upload_upstream);
		filesizeText.setText(wait + "：" + size);
		speedText.setText(upstream + "：" + kb);
		lastTotal = total;
	}
	@Override
	public void update() { 
		if(taskDo){
			separate(); 
		}else{
			separateDone();
		}
	}
	
	/**
	 * Keeps only entries whose file exists, or whose sibling with ".repeat" appended exists;
	 * entries with a null path are skipped. The kept count goes on the current tab's button, so
	 * three kept rows give a label ending in "(3)". A null waitUploadList leaves the rows and
	 * labels unchanged.
	 */
	private void updateListview(){
		isShowTip();
		if (TaskManagerDB.getInstance().waitUploadList != null) {
		uploadList = new ArrayList<UploadFileInfo>();
		for(UploadFileInfo info:TaskManagerDB.getInstance().waitUploadList){
			String filePath = info.getFilePath();
			if(filePath!=null){
				boolean uploaded = new File(filePath).exists();
				boolean repeat = new File(filePath+".repeat").exists();
				if(uploaded||repeat){
					uploadList.add(info);
				}
			}
		}
			if(taskDo){
				String no = MyApp.getApp().getString(R.string.status_no_upload);
				todoBtn.setText(no+"("+uploadList.size()+")");
			}else{
				String fail = MyApp.getApp().getString(R.string.avatarFragment_upload_avatar_fail);
				doneBtn.setText(fail+"("+uploadList.size()+")");
			}
			adapter.setData(uploadList);
			adapter.notifyDataSetChanged();
		}	
	}
	
	/**
	 * Runs record2Upload on a new thread so its file checks and queueing stay off the UI thread.
	 */
	public void uploadFile(final UploadFileInfo uploadInfo) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				record2Upload(uploadInfo);
			}
		}).start();

	}

	/**
	 * Removes the file from disk if present, then its database row, then rebuilds the visible
	 * rows. A null argument does nothing.
	 */
	public void deleteItem(UploadFileInfo uploadInfo) {
		if (uploadInfo != null) {
			File file = new File(uploadInfo.getFilePath());
			if (file.exists()) {
				file.delete();// 删除录音文件
			}
			TaskManagerDB.getInstance().deleteDbByWhere(uploadInfo);
			updateListview();
		}
	}

	List<UploadFileInfo> uploadList = new ArrayList<UploadFileInfo>();

	/**
	 * 将录音文件添加到上传队列中
	 */
	public static void record2Upload(UploadFileInfo uploadInfo) {
		if (uploadInfo != null) {
			File fileWav = new File(uploadInfo.filePath);
			File fileuploaded = new File(uploadInfo.filePath + ".uploaded");
			if (fileuploaded.exists() && !fileWav.exists()) {
				TaskManagerDB.getInstance().modifyUpdataDb(fileWav, uploadInfo.fileSize);
				// 更新待上传list
				TaskManagerDB.getInstance().waitUploadList = TaskManagerDB.getInstance().findUpdataDb();
			}

			TaskInfo taskInfo = new TaskInfo();
			taskInfo.setTaskId(uploadInfo.getTaskId());
			taskInfo.setSeriesNumber(uploadInfo.getSeriesNumber());
			taskInfo.setTemplate(uploadInfo.getTemplate());
			UploadData uploadData = new UploadData();
			File file = new File(uploadInfo.getFilePath());
			uploadData.setContainerName("" + uploadInfo.getTaskId());
			uploadData.setQueueName(TaskManagerToZkt.getTemplate(uploadInfo.getTemplate()));
			uploadData.setFile(file);
			uploadData.setBlobName(TaskManagerToZkt.getUnique(taskInfo) + "/" + file.getName());

			// Looks for a text file named after the part of the file name before its first dot:
			// /dir/a.b.wav maps to /dir/a.txt. If that file is missing it falls back to
			// /dir/info.txt, and if neither exists the metadata carries only the template.
			String txt = file.getParentFile().getAbsolutePath() + "/" + file.getName().split("\\.")[0] + ".txt";
			if (!new File(txt).exists()) {
				txt = file.getParentFile().getAbsolutePath() + "/info.txt";
			}
			if (new File(txt).exists()) {
				uploadData.setMetadata(getWriterInfo(new File(txt)));
			} else {
				uploadData.setMetadata(getMetadata(uploadInfo.getTemplate()));
			}

			LoginResult loginResult = UserManager.getInstance().getLogin().getLoginResult();
			// The authorization is derived from the current login's access token and is passed to
			// the callback that tracks this upload.
			String authorization = UrlConfig.getAuthorization(loginResult.getAccessToken());
			UploadManager.getInstance().addData(uploadData, taskInfo,
					new TaskDataUploadingCallback(taskInfo, authorization));
		}
	}

	/**
	 * Reads the resolved file's text through IOUtil and parses it with KV.toList, returning null
	 * when it does not exist.
	 */
	static ArrayList<KV> getWriterInfo(File groupDir) {
		File writerInfoFile = new File(groupDir, "");
		return writerInfoFile.exists() ? KV.toList(IOUtil.readTextFile(writerInfoFile)) : null;
	}

	/**
	 * The warning shows only when a network is available, it is not Wi-Fi, and the UPLOAD_SWITCH
	 * setting is false. Every other combination hides it.
	 */
	public void isShowTip() {
		boolean isCheck = MyApp.getApp().getSetting().getBoolean("UPLOAD_SWITCH");
		if (Environments.getInstance().isNetworkAvailable()) {
			if (!Environments.getInstance().isWifi()) {
				if (!isCheck) {
					uploadTipText.setVisibility(View.VISIBLE);
				} else {
					uploadTipText.setVisibility(View.GONE);
				}
			} else {
				uploadTipText.setVisibility(View.GONE);
			}
		} else {
			uploadTipText.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Produces a single pair, "template" mapped to the number as text; for example, 3 gives "3".
	 */
	private static ArrayList<KV> getMetadata(int template) {
		ArrayList<KV> data = new ArrayList<KV>();
		KV kv = new KV("template", template + "");
		data.add(kv);
		return data;
	}

	/**
	 * Renders each entry with its name, byte progress, retry and delete buttons. It reads progress
	 * and the active file from TaskManagerDB on every bind.
	 */
	class TaskInfoAdapter extends BaseAdapter {

		LayoutInflater inflater;
		List<UploadFileInfo> list;
		Context con;

		public TaskInfoAdapter(Context con, List<UploadFileInfo> list) {
			this.list = list;
			this.con = con;
			inflater = LayoutInflater.from(con);
		}

		/**
		 * Swaps the list reference. The caller notifies again afterwards.
		 */
		public void setData(List<UploadFileInfo> listUpload) {
			this.notifyDataSetChanged();
			this.list = null;
			this.list = listUpload;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Guards against a position beyond the current list, which setData may have just
			// replaced.
			if (position < list.size()) {
				if (list.size() > 0) {
					// Inflates and caches the child views only for a new row; recycled rows reuse
					// the holder stored in the tag.
					if (convertView == null) {
						holder = new ViewHolder();
						convertView = inflater.inflate(R.layout.uploadfile_listview_item, null);
						holder.nameTv = (TextView) convertView.findViewById(R.id.upload_file_item_name);
						holder.progressText = (TextView) convertView.findViewById(R.id.upload_file_item_progress_text);
						holder.statusBtn = (ImageButton) convertView.findViewById(R.id.upload_file_item_state);
						holder.deleteBtn = (ImageButton) convertView.findViewById(R.id.upload_file_item_delete);
						holder.progressbar = (ProgressBar) convertView.findViewById(R.id.upload_file_item_progressbar);
						holder.progress = (ProgressBar) convertView.findViewById(R.id.upload_file_item_progress);
						holder.tipTv = (TextView) convertView.findViewById(R.id.upload_error_tip);
						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}

					final UploadFileInfo uploadInfo = list.get(position);
					// 状态5时显示重新上传按钮
					if (uploadInfo.getState() != UploadTaskFileState.upload_fail) {
						holder.statusBtn.setVisibility(View.GONE);
					} else {
						holder.statusBtn.setVisibility(View.VISIBLE);
					}

					File file = new File(uploadInfo.getFilePath());
					holder.nameTv.setText(file.getName());

					// Listeners are reassigned on every bind so a recycled row acts on its current
					// entry, not the one it was first built for.
					holder.statusBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							uploadFile(uploadInfo);
						}
					});

					holder.deleteBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							deleteItem(uploadInfo);
						}
					});

					// The percentage is uploaded bytes over file size, capped at 100. For example,
					// 256,000 of 1,024,000 gives 25.00 and a bar at 25. A size of 0 gives
					// Infinity, capped to 100, or NaN when the index is also 0, which casts to 0.
					long index = TaskManagerDB.getInstance().findUploadIndexDb(uploadInfo.getFilePath());
					String ybf;
					String all ;
					ybf = Helper.getFileSizeStr(index);
					all = Helper.getFileSizeStr(uploadInfo.getFileSize());
					File taskfile = TaskManagerDB.getInstance().file;
					double pro = (index*1.0/uploadInfo.getFileSize())*1.0*100;
					if(pro > 100){
						pro = 100;
					}
					DecimalFormat df = new DecimalFormat("0.00");
					String num = df.format(pro);
					int progressValue = (int)pro;
					holder.progressbar.setVisibility(View.VISIBLE);
					holder.progressbar.setProgress(progressValue);
					holder.progressText.setText(ybf + "/" + all );

					// The second progress view is shown only on the row whose file name equals
					// that of TaskManagerDB.file.
					if (file != null && taskfile != null && file.getName().equals(taskfile.getName())) {
						holder.progress.setVisibility(View.VISIBLE);
					} else {
						holder.progress.setVisibility(View.GONE);
					}

					// 状态6时显示错误提示和删除按钮
					if (uploadInfo.getState() == UploadTaskFileState.upload_fail_not_agin) {
						holder.tipTv.setVisibility(View.VISIBLE);
						holder.deleteBtn.setVisibility(View.VISIBLE);
						holder.progressbar.setVisibility(View.GONE);
						holder.progress.setVisibility(View.GONE);
					} else {
						holder.tipTv.setVisibility(View.GONE);
						holder.deleteBtn.setVisibility(View.GONE);
					}
				}
			}
			return convertView;
		}

		/**
		 * Caches one row's views. progressbar carries the percentage, and progress marks the row
		 * that matches TaskManagerDB.file.
		 */
		public class ViewHolder {
			public ImageButton deleteBtn;
			public ImageButton statusBtn;
			public TextView nameTv;
			public TextView progressText;
			public ProgressBar progress;
			public ProgressBar progressbar;
			public TextView tipTv;
		}
	}
}
