/*
 * Lists .csv files found under the D-CUBE(CAN)/data folder on external storage and lets the user
 * pick some to queue for background upload. onCreate saves the task object into two task
 * directories. A pooled worker then runs SearchAsyncTask, which refills the shared result list by
 * a recursive scan, sorts it, and posts to mHandler so the adapter is refreshed on the main
 * thread. After the user confirms a submit, upload checks the active network. Each checked file is
 * moved into the task's third-upload directory under a user-and-task-id prefix, recorded for
 * upload with template metadata, and removed from the list.
 */
package com.calvavik.client.business.task.template.thirdupload;

import android.annotation.SuppressLint;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.framework.data.KV;
import com.calvavik.client.framework.ui.CustomDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OBDTUploadActivity extends Activity implements View.OnClickListener,ThirdUploadAdapter.OnNoItemListener{
	/**
	 * Root of the scan; searchFiles descends into every subfolder below it.
	 */
	private String sdPath=Environment.getExternalStorageDirectory().getAbsolutePath()+"/D-CUBE(CAN)/data";
	/**
	 * Because this is not "myall", isNeed accepts only names ending in ".csv".
	 */
	private String suffix=".csv";
	/**
	 * Runs the directory scan off the main thread.
	 */
	private ExecutorService pool=Executors.newCachedThreadPool();
	/**
	 * Written by the worker thread and read by mHandler. It is still null when initViews builds
	 * the adapter, and it is created on the first scan.
	 */
	private ArrayList<ThirdUploadData> result;
	private ListView lv;
	private ThirdUploadAdapter adapter;
	private View submit;
	private TaskInfo taskInfo;
	private UserInfo userInfo;
	private SimpleDateFormat format;
	private Date now;
	/**
	 * Ignores the message content: any message pushes the current result list into the adapter on
	 * the main thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler=new Handler(){
		public void handleMessage(Message msg) {
			Log.i("TAG", "SIZE=-->"+result.size());
			adapter.updata(result);
		};
	};
	/**
	 * Orders by the lowercased first character only. Returns 0 for equal first characters, and 1
	 * if either name is null or empty.
	 */
	private Comparator<ThirdUploadData> comparator=new Comparator<ThirdUploadData>(){
		@Override
		public int compare(ThirdUploadData lhs, ThirdUploadData rhs) {
			int flag=1;
			try {
				char bef=lhs.getFileName().toLowerCase().charAt(0);
				char beh=rhs.getFileName().toLowerCase().charAt(0);
				if(bef<beh){
					flag=-1;
				}else if(bef==beh){
					flag=0;
				}
			} catch (Exception e) {}
			return flag;
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.thirdupload_main);
		// The caller must supply a "params" bundle holding both serializable objects;
		// ThirdUploadedListActivity is started with the same keys.
		taskInfo = (TaskInfo) getIntent().getBundleExtra("params").getSerializable("taskInfo");
		userInfo = (UserInfo) getIntent().getBundleExtra("params").getSerializable("userInfo");

		if (taskInfo != null && userInfo != null) {
			// The task is written as ".taskInfo" under both the getTaskDir and getTaskDir2
			// directories, and only when both extras are present.
			String oldSavePath = TaskManagerToZkt.getTaskDir(userInfo, taskInfo) + "/.taskInfo";
			String newSavePath = TaskManagerToZkt.getTaskDir2(userInfo, taskInfo) + "/.taskInfo";
			MyApp.getApp().getSetting().saveObject(oldSavePath, taskInfo);
			MyApp.getApp().getSetting().saveObject(newSavePath, taskInfo);
		}
		initDate();
		initViews();
	}
	private void initViews(){
		try {
			lv=(ListView)findViewById(R.id.thirdupload_main_lv);
			LinearLayout choosePath=(LinearLayout)findViewById(R.id.choose_path);
			// The path chooser is hidden because this screen always scans the fixed sdPath.
			choosePath.setVisibility(View.GONE);
			submit=findViewById(R.id.thirdupload_main_submit);
			findViewById(R.id.thirdupload_main__back).setOnClickListener(this);
			findViewById(R.id.thirdupload_main_list).setOnClickListener(this);
			// The adapter starts with result, which is null at this point; the scan later supplies
			// the list through updata.
			adapter=new ThirdUploadAdapter(result,this);
			adapter.setOnNoItemListener(this);
			lv.setAdapter(adapter);
			submit.setOnClickListener(this);
			// The scan's outcome reaches the UI only through mHandler, not as a return value.
			pool.execute(new SearchAsyncTask());
		} catch (Exception e) {
			Log.i("TAG", "Exception-->"+e.getMessage());
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.thirdupload_main__back:
			finish();
			break;
		case R.id.thirdupload_main_list:
			Intent intent=new Intent(OBDTUploadActivity.this,ThirdUploadedListActivity.class);
			Bundle bundle=new Bundle();
			bundle.putSerializable("taskInfo", taskInfo);
			bundle.putSerializable("userInfo", userInfo);
			intent.putExtra("params", bundle);
			startActivity(intent);
			break;
		case R.id.thirdupload_main_submit:
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setMessage("确认之后，上传将在后台自动执行，进度请在“更多-查看上传进度”处查看，确认上传？");
			builder.setVisibility(false, true, true);
			builder.setTitle("确认上传");
			builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// upload runs on the main thread inside the positive-button callback, before
					// the dialog is dismissed.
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
		default:
			break;
		}
	}
	
	
	private class SearchAsyncTask implements Runnable{
		@Override
		public void run() {
			try {
				// Created on the first run and cleared on later runs, so a rescan does not
				// duplicate entries.
				if(result==null){
					result=new ArrayList<ThirdUploadData>();
				}else{
					result.clear();
				}
				initData();
				Log.i("TAG", "SIZE-->"+result.size());
				if(result!=null){
					Collections.sort(result,comparator);
				}
			} catch (Exception e) {
				Log.i("TAG", "Exception-->"+e.getMessage());
			}
			// Sent even when the scan threw, so the adapter still gets whatever entries were
			// collected.
			mHandler.sendEmptyMessage(1);
		}
	}
	
	private void upload(){
		// netState yields a ConnectivityManager type constant, or -1 when no network is connected.
		switch (netState()) {
		case ConnectivityManager.TYPE_MOBILE:
			// On mobile data, files move only when the UPLOAD_SWITCH setting is true (default
			// false); otherwise a toast asks the user to change the setting.
			if(!MyApp.getApp().getSetting().getBoolean("UPLOAD_SWITCH", false)){
				Toast.makeText(OBDTUploadActivity.this, "处于3G/4G请设置", Toast.LENGTH_SHORT).show();
			}else{
				if(adapter!=null){
					SparseBooleanArray sbArray=adapter.getRbs();
					if(sbArray!=null&&sbArray.size()>0){
						ArrayList<ThirdUploadData> deleteArray=new ArrayList<ThirdUploadData>();
						String thirdDir=TaskManagerToZkt.getThirdDir3(userInfo, taskInfo); 
						// Walks indexes 0 to size-1, reading the checked flag stored at key i and
						// using i as the adapter position.
						for(int i=0;i<sbArray.size();i++){
							if(sbArray.get(i)){
								 ThirdUploadData tud=adapter.getItem(i);
								 File file=new File(tud.getFilePath());
								 // Example: user "u1", task 7 and path "/x/ab12-3.csv" give
								 // thirdDir + "/u1_7_ab12-3.csv".
								 String newPath=thirdDir+"/"+userInfo.getUserId()+"_"+taskInfo.getTaskId()+"_"+tud.getFilePath().substring(tud.getFilePath().lastIndexOf("/")+1);
								 Log.i("TAG", "newPath-->"+newPath);
								 File newFile=new File(newPath);
								 // If renameTo fails, the file is neither recorded for upload nor
								 // removed from the list.
								 if(!file.renameTo(newFile)){
									 continue;
								 }
								 ThirdUploadUtils.record2Upload(newFile,taskInfo,getMetadata());
								 deleteArray.add(tud);
							}
						}
						if(deleteArray.size()>0){
							// Moved entries are dropped from the list, so they cannot be submitted
							// twice.
							adapter.delelteData(deleteArray);
						}
					}
				}
			}
			break;
		case ConnectivityManager.TYPE_WIFI:
			// Same steps as the mobile branch, without the switch check.
			if(adapter!=null){
				SparseBooleanArray sbArray=adapter.getRbs();
				if(sbArray!=null&&sbArray.size()>0){
					ArrayList<ThirdUploadData> deleteArray=new ArrayList<ThirdUploadData>();
					String thirdDir=TaskManagerToZkt.getThirdDir3(userInfo, taskInfo); 
					for(int i=0;i<sbArray.size();i++){
						if(sbArray.get(i)){
							 ThirdUploadData tud=adapter.getItem(i);
							 File file=new File(tud.getFilePath());
							 String newPath=thirdDir+"/"+userInfo.getUserId()+"_"+taskInfo.getTaskId()+"_"+tud.getFilePath().substring(tud.getFilePath().lastIndexOf("/")+1);
							 Log.i("TAG", "newPath-->"+newPath);
							 File newFile=new File(newPath);
							 if(!file.renameTo(newFile)){
								 continue;
							 }
							 ThirdUploadUtils.record2Upload(newFile,taskInfo,getMetadata());
							 deleteArray.add(tud);
						}
					}
					if(deleteArray.size()>0){
						adapter.delelteData(deleteArray);
					}
				}
			}
			break;
		// -1 from netState means no connected network.
		case -1:
			Toast.makeText(OBDTUploadActivity.this, "无网络请设置", Toast.LENGTH_SHORT).show();
			break;
		// Any other network type does nothing.
		default:
			break;
		}
	}
	
	private void initData(){
		try {
			if (taskInfo != null && userInfo != null && sdPath != null && suffix != null) {

				String sdcard = Environment.getExternalStorageState();
				// Scans only when external storage is mounted; otherwise result stays empty.
				if (sdcard.equals(Environment.MEDIA_MOUNTED)) {
					File file = new File(sdPath);
					if (file.exists()) {
						searchFiles(file);
					}
				}
			}
		} catch (Exception e) {}
	}
	
	
	private void searchFiles(File file) {
		// listFiles returns null for an unreadable path or a non-directory, and such paths are
		// skipped.
		File[] files = file.listFiles();
		if (files != null) {
			try {
				if(files.length>0){
					// The try wraps the whole loop, so an exception stops the rest of this
					// directory while earlier entries are kept.
					for(File tmp:files){
						if(tmp.isFile()){
							if(isNeed(tmp.getName())&&tmp.getName().contains("-")){
								ThirdUploadData td=new ThirdUploadData();
								td.setFileName(tmp.getName());
								td.setFilePath(tmp.getAbsolutePath());
								td.setFileLength(ThirdUploadUtils.getLengthStr(tmp.length()));
								// Time is the part of the name before the first "-", e.g.
								// "ab12-3.csv" gives "ab12". Names with no "-" are skipped.
								td.setTime(tmp.getName().substring(0, tmp.getName().indexOf("-")));
								result.add(td);
							}
						}else{
							// Recurses into subdirectories; any non-file entry is treated as a
							// directory.
							searchFiles(tmp);
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}
	@SuppressLint("SimpleDateFormat") 
	private void initDate(){
		now=new Date();
		format=new SimpleDateFormat("yyyyMMdd");
	}
	private boolean isNeed(String fileName){
		// contains("") is true for every string, and lastIndexOf("") equals the name's length, so
		// only an empty name fails those tests. Names containing "select" are rejected. Otherwise
		// the name must end with suffix, unless suffix is "myall", which accepts any name.
		return fileName.contains("")&&fileName.lastIndexOf("")!=0&&!fileName.contains("select")&&(suffix.equals("myall")||fileName.endsWith(suffix));
	}
	/**
	 * Returns the type of the active network only if it is connected; otherwise returns -1.
	 */
	private int netState(){
		ConnectivityManager cm=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo=cm.getActiveNetworkInfo();
		boolean isConnected = networkInfo!=null&&networkInfo.isConnected();
		int netType=-1;
		if(isConnected){
			netType=networkInfo.getType();
		}
		return netType;
	}
	private ArrayList<KV> getMetadata() {
		ArrayList<KV> list = new ArrayList<KV>();

		// The template id is sent as the string "5", the same value ObdTaskHandler sends.
		KV kv1 = new KV("template", 5 + "");
		list.add(kv1);

		return list;
	}
	/**
	 * Called by the adapter to switch between the list and the no-item placeholder. The isShown
	 * checks swap the views only when the visible state does not already match.
	 */
	@Override
	public void onNoItem(boolean noItem) {
		if(noItem&&lv.isShown()){
			lv.setVisibility(View.GONE);
			findViewById(R.id.thirdupload_main_noitem).setVisibility(View.VISIBLE);
		}else if(!noItem&&!lv.isShown()){
			lv.setVisibility(View.VISIBLE);
			findViewById(R.id.thirdupload_main_noitem).setVisibility(View.GONE);
		}
	}
	
}
