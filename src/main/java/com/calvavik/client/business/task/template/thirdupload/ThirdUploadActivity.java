/*
 * Lets a user pick files of one suffix from a chosen folder and queue them for upload for a task.
 * onCreate takes the task and user from the "params" bundle and loads the saved folder and suffix.
 * Each onResume queues a recursive scan on one background thread, and a main-thread handler then
 * refills the adapter with the sorted result. The adapter's per-row check states drive
 * prepareAndUpload, which moves each checked file into the task's upload folder, queues it through
 * ThirdUploadUtils and drops it from the list.
 */
package com.calvavik.client.business.task.template.thirdupload;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.framework.data.KV;
import com.calvavik.client.framework.ui.CustomDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThirdUploadActivity extends Activity implements View.OnClickListener,ThirdUploadAdapter.OnNoItemListener{
	
	private TextView filepath;
	private ListView lv;
	private ThirdUploadAdapter adapter;
	/**
	 * The list searchFiles appends to. SearchAsyncTask swaps in a fresh list before each scan, so
	 * this is still null when initViews builds the adapter.
	 */
	private ArrayList<ThirdUploadData> result;
	private String sdPath="";
	/**
	 * Only names ending with this suffix are listed, unless it is "myall". onCreate and
	 * onActivityResult overwrite this default.
	 */
	private String suffix=".csv";
	
	/**
	 * A single worker thread, so scans queued by repeated onResume calls run one after another and
	 * never write result at the same time.
	 */
	private ExecutorService pool=Executors.newSingleThreadExecutor();
	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch the
	 * adapter. It ignores the message code and takes obj as the scanned list.
	 */
	private Handler mHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			
			adapter.updata((ArrayList<ThirdUploadData>) msg.obj);
			
			
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.thirdupload_main);
		taskInfo =  (TaskInfo) getIntent().getBundleExtra("params").getSerializable("taskInfo");
		userInfo =  (UserInfo) getIntent().getBundleExtra("params").getSerializable("userInfo");
		if (taskInfo != null&&userInfo!=null) {
			String dir0=TaskManagerToZkt.getTaskDir(userInfo, taskInfo);
			String dir1=dir0+"/.taskInfo";
			dir0=TaskManagerToZkt.getTaskDir2(userInfo, taskInfo);
			String dir2=dir0+"/.taskInfo";
			MyApp.getApp().getSetting().saveObject(dir1, taskInfo);
			MyApp.getApp().getSetting().saveObject(dir2, taskInfo);
			
		}
		// Folder and suffix are stored per task and user, under the task id plus user id plus a
		// fixed tag.
		sdPath=MyApp.getApp().getSetting().getString(taskInfo.getTaskId()+userInfo.getUserId()+"selectrootpath");
		suffix=MyApp.getApp().getSetting().getString(taskInfo.getTaskId()+userInfo.getUserId()+"selectsuffix");
		initViews();
	}
	
	private void initViews(){
		try{
			filepath=(TextView)findViewById(R.id.thirdupload_file_path_value);
			lv=(ListView)findViewById(R.id.thirdupload_main_lv);
			submit=findViewById(R.id.thirdupload_main_submit);
			findViewById(R.id.thirdupload_main__back).setOnClickListener(this);
			findViewById(R.id.thirdupload_main_list).setOnClickListener(this);
			findViewById(R.id.thirdupload_file_path_button).setOnClickListener(this);
			// Because result is null here, the adapter starts empty and setOnNoItemListener shows
			// the empty view at once.
			adapter=new ThirdUploadAdapter(result,this);
			adapter.setOnNoItemListener(this);
			lv.setAdapter(adapter);
			submit.setOnClickListener(this);
		}catch (Exception e) {
			Log.i("TAG", "Exception-->"+e.getMessage());
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rescans on every resume, so the list picks up file changes and every row is checked
		// again through updata.
		pool.execute(new SearchAsyncTask());
		if(sdPath!=null&&!sdPath.equals("")){
			filepath.setText(sdPath);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.thirdupload_main__back:
			finish();
			break;
		case R.id.thirdupload_main_submit:
			CustomDialog.Builder builder=new CustomDialog.Builder(this);
			builder.setMessage("确认之后，上传将在后台自动执行，进度请在“更多-查看上传进度”处查看，确认上传？");
			builder.setVisibility(false, true, true);
			builder.setTitle("确认上传");
			builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					upload();
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
			break;
		case R.id.thirdupload_main_list:
			Intent intent2=new Intent(this, ThirdUploadedListActivity.class);
			Bundle bundle=new Bundle();
			bundle.putSerializable("taskInfo",taskInfo);
			bundle.putSerializable("userInfo",userInfo);
			intent2.putExtra("params", bundle);
			startActivity(intent2);
			break;
		case R.id.thirdupload_file_path_button:
			Intent intent=new Intent(this,OUploadActivity.class);
			intent.putExtra("taskID", taskInfo.getTaskId());
			intent.putExtra("userID", userInfo.getUserId());
			startActivityForResult(intent, 102);
			break;
		default:
			break;
		}
	}
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
		// Any result code other than 101, or a missing intent, keeps the old values. New values
		// live only in fields and are used by the scan that the following onResume queues.
		if(resultCode==101&&data!=null){
			suffix=data.getStringExtra("suffix");
			sdPath=data.getStringExtra("mpath");
			filepath.setText(sdPath);
		}
	}

	private void upload(){
		// A connected network of any other type matches no case, and nothing is uploaded.
		switch (netState()) {
		case -1:
			Toast.makeText(this, "无网络请设置", Toast.LENGTH_SHORT).show();
			break;
		case ConnectivityManager.TYPE_MOBILE:
			// mobile data uploads only when the user has enabled it
			if(MyApp.getApp().getSetting().getBoolean("UPLOAD_SWITCH", false))
				prepareAndUpload();
			else
				Toast.makeText(this, "处于3G/4G请设置", Toast.LENGTH_SHORT).show();
			break;
		case ConnectivityManager.TYPE_WIFI:
			prepareAndUpload();
			break;
		}
	}
	
	
	// moves the checked files into the upload directory and queues them
	private void prepareAndUpload(){
		if(adapter!=null){
			SparseBooleanArray sba=adapter.getRbs();
			if(sba!=null&&sba.size()>0){
				ArrayList<ThirdUploadData> data_now=new ArrayList<ThirdUploadData>();
				String dir=TaskManagerToZkt.getThirdDir3(userInfo, taskInfo);
				// resetRbs filled keys 0..n-1, so key i is adapter row i.
				for (int i = 0; i < sba.size(); i++) {
					if(sba.get(i)){
						ThirdUploadData udata=adapter.getItem(i);
						File f=new File(udata.getFilePath());
						// For example, user 7, task 42 and /sdcard/rec/a.wav give
						// <dir>/7_42_a.wav.
						String newpath= dir+"/"+userInfo.getUserId()+"_"+taskInfo.getTaskId()+"_"+udata.getFilePath().substring(udata.getFilePath().lastIndexOf("/")+1);
						Log.i("TAG", "newPath-->"+newpath);
						File f2=new File(newpath);
						// A file that cannot be moved is neither queued nor removed from the list.
						if(!f.renameTo(f2))
							continue;
						ArrayList<KV> al=ThirdUploadUtils.writeInfo(newpath);
						ThirdUploadUtils.record2Upload(f2,taskInfo,al);
						data_now.add(udata);
					}
				}
				// delelteData also unchecks every remaining row.
				if(data_now.size()>0)
					adapter.delelteData(data_now);
			}
		}
	}
	

	private UserInfo userInfo;
	private TaskInfo taskInfo;

	private View submit;

	/**
	 * Runs on the scan thread. It fills result only when task, user, folder and suffix are set,
	 * storage is mounted and the folder exists; otherwise result stays empty and the handler shows
	 * the empty view.
	 */
	private void initData() {
		try {
			if (taskInfo != null && userInfo != null) {
				if (sdPath != null && suffix != null) {
					String state=Environment.getExternalStorageState();
					if (state.equals(Environment.MEDIA_MOUNTED)){
						File f=new File(sdPath);
						if (f.exists()) {
							searchFiles(f);
						} else {
							DebugLog.i("TAG", "文件不存在-->"+sdPath);
						}
					} else {
						DebugLog.i("TAG", "SD卡不可用-->"+sdPath);
					}
				}
			}
		} catch (Exception e) {
			Log.i("TAG", "Exception-->"+e.getMessage());
		}
	}

	/**
	 * Walks depth-first, adding matching files in listFiles order and descending into subfolders
	 * as they are met. A folder that listFiles returns null for is skipped, and an exception ends
	 * only the current folder's loop.
	 */
	private void searchFiles(File f){
		File[] fs=f.listFiles();
		if(fs!=null){
			try{
				if(fs.length>0){
					for (File f2 : fs) {
						if(f2.isFile()){
							if(isNeed(f2.getName())){
								ThirdUploadData t=new ThirdUploadData();
								t.setFileName(f2.getName());
								t.setFilePath(f2.getAbsolutePath());
								t.setFileLength(ThirdUploadUtils.getLengthStr(f2.length()));
								result.add(t);
							}
						}else{
							searchFiles(f2);
						}
					}
				}
			}catch(Exception e){
				
			}
		}
	}
	
	/**
	 * For example, with suffix ".csv", "data.csv" passes, but "select.csv" and "data.CSV" do not,
	 * because both checks are case-sensitive.
	 */
	private boolean isNeed(String name){
		return name.contains("")
				&&name.lastIndexOf("")!=0
				&&!name.contains("select")
				&&(suffix.equals("myall")||name.endsWith(suffix));
	}
	
	/**
	 * Returns -1 when no network is connected; otherwise it returns the ConnectivityManager type
	 * that upload switches on.
	 */
	private int netState(){
		ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isConnected()) {
			return -1;
		}else{
			return networkInfo.getType();
		}
		
	}


	/**
	 * Swaps the list and the empty view only when the list's shown state differs from the wanted
	 * one.
	 */
	@Override
	public void onNoItem(boolean isnull) {
		if(isnull){
			if(lv.isShown()){
				lv.setVisibility(View.GONE);
				findViewById(R.id.thirdupload_main_noitem).setVisibility(View.VISIBLE);
			}
		}else{
			if(!lv.isShown()){
				lv.setVisibility(View.VISIBLE);
				findViewById(R.id.thirdupload_main_noitem).setVisibility(View.GONE);
			}
		}
		
	}
	/**
	 * Orders by the lower-cased first character only. If a name is empty or null, that item
	 * sorts after all others.
	 */
	private Comparator<ThirdUploadData> comparator = new Comparator<ThirdUploadData>() {

		@Override
		public int compare(ThirdUploadData source, ThirdUploadData dest) {
			// For example, "beta.csv" and "Alpha.csv" give 'b' and 'a', so Alpha sorts first.
			// Equal first characters compare as 0 and keep their scan order, because
			// Collections.sort is stable.
			int sf = Integer.MAX_VALUE;
			int df = Integer.MAX_VALUE;
			try {
				sf = source.getFileName().toLowerCase().charAt(0);
			} catch (Exception e) {
			}
			try {
				df = dest.getFileName().toLowerCase().charAt(0);
			} catch (Exception e) {
			}
			return sf < df ? -1 : (sf == df ? 0 : 1);
		}
	};

	private class SearchAsyncTask implements Runnable {

		@Override
		public void run() {
			ArrayList<ThirdUploadData> list = new ArrayList<ThirdUploadData>();
			try {
				// Each scan fills a fresh list, and the adapter copies from the list sent with
				// the message.
				result = list;
				initData();
				Collections.sort(list, comparator);
			} catch (Exception e) {
			}
			mHandler.obtainMessage(1, list).sendToTarget();
		}
	};
	
	
}
