/*
 * Lists the CSV files in a task directory, lets the user tick some, and queues them for upload
 * after a confirmation dialog. onCreate saves the task to both task directories and sets up the
 * date format, then starts SearchAsyncTask. That task builds and sorts the list in the background,
 * then installs the adapter and the submit listener on the UI thread. Uploading renames each
 * ticked file, records it through ThirdUploadUtils and removes it from the adapter.
 */
package com.calvavik.client.obd.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.business.task.template.thirdupload.ThirdUploadAdapter;
import com.calvavik.client.business.task.template.thirdupload.ThirdUploadData;
import com.calvavik.client.business.task.template.thirdupload.ThirdUploadUtils;
import com.calvavik.client.business.task.template.thirdupload.ThirdUploadedListActivity;
import com.calvavik.client.framework.data.KV;
import com.calvavik.client.framework.ui.CustomDialog;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class OBDUploadActivity extends Activity implements View.OnClickListener {
	private ListView lv;
	private View submit;
	private String sdPath;
	/**
	 * Extension of the listed files, and also the point before which "select" is inserted when a
	 * file is queued.
	 */
	private String suffix = ".csv";
	/**
	 * Captured once when the screen is created; an item is flagged as today when its time string
	 * equals this value formatted as yyyyMMdd.
	 */
	private Date now;
	private SimpleDateFormat format;
	private ThirdUploadAdapter adapter;
	private UserInfo userInfo;
	private TaskInfo taskInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.thirdupload_main);
		// Both objects come from the Serializable entries of the "params" bundle extra. If either
		// is null, nothing is saved and initData returns null, so no files are listed.
		taskInfo = (TaskInfo) getIntent().getBundleExtra("params").getSerializable("taskInfo");
		userInfo = (UserInfo) getIntent().getBundleExtra("params").getSerializable("userInfo");
		if(taskInfo!=null && userInfo!=null){
			String taskInfoFile = TaskManagerToZkt.getTaskDir(userInfo, taskInfo) + "/.taskInfo";
			String taskInfoFile2 = TaskManagerToZkt.getTaskDir2(userInfo, taskInfo) + "/.taskInfo";
			MyApp.getApp().getSetting().saveObject(taskInfoFile, taskInfo);
			MyApp.getApp().getSetting().saveObject(taskInfoFile2, taskInfo);
		}
		// Must run before initViews, because the search task started there uses now and format in
		// initData, the comparator and parseTime.
		initDate();		
		initViews();
	}

	private void initViews() {
		lv = (ListView) findViewById(R.id.thirdupload_main_lv);
		submit = findViewById(R.id.thirdupload_main_submit);
		findViewById(R.id.thirdupload_main__back).setOnClickListener(this);
		findViewById(R.id.thirdupload_main_list).setOnClickListener(this);
		new SearchAsyncTask().execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.thirdupload_main__back:
			finish();
			break;
		// The submit view gets this listener only in onPostExecute, so this branch cannot run
		// before the adapter exists.
		case R.id.thirdupload_main_submit:
				CustomDialog.Builder builder = new CustomDialog.Builder(this);
				builder.setMessage("确认之后，上传将在后台自动执行，进度请在“更多-查看上传进度”处查看，确认上传？");
				builder.setVisibility(false, true, true);
				builder.setTitle("确认上传");
				builder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								upload();
								dialog.dismiss();
							}
						});

				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			break;
		case R.id.thirdupload_main_list:
			Intent intent=new Intent(this, ThirdUploadedListActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("taskInfo",taskInfo);
			bundle.putSerializable("userInfo",userInfo);
			intent.putExtra("params", bundle);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	private void upload() {
		switch (netState()) {
		case -1:
			Toast.makeText(this,"无网络请设置", Toast.LENGTH_SHORT).show();
			break;
		// On mobile data the upload goes ahead only when the UPLOAD_SWITCH setting is true. In
		// that case there is no break, so control falls through into the Wi-Fi case; network types
		// matching no case do nothing.
		case ConnectivityManager.TYPE_MOBILE:
			if(!MyApp.getApp().getSetting().getBoolean("UPLOAD_SWITCH", false)){
	            Toast.makeText(this,"处于3G/4G请设置", Toast.LENGTH_SHORT).show();
	            break;
	        }
		case ConnectivityManager.TYPE_WIFI:	
			if (adapter != null) {
				SparseBooleanArray array = adapter.getRbs();
				// With no selection state there is nothing to upload, and nothing is changed.
				if (array == null || array.size() <= 0)
					return;
				ArrayList<ThirdUploadData> data = new ArrayList<ThirdUploadData>();
				for (int i = 0; i < array.size(); i++) {
					if (array.get(i)) {
						ThirdUploadData mData = adapter.getItem(i);
						File file = new File(mData.getFilePath());
						String oldPath = mData.getFilePath();
						// Example: /dir/obd_1.csv becomes /dir/obd_1select.csv. replace changes
						// every ".csv" in the path, and the "select" mark makes isNeed reject the
						// file on later scans.
						String newPath = oldPath.replace(suffix, "select" + suffix);
						File newFile = new File(newPath);
						// A file that cannot be renamed is neither recorded nor removed from the
						// list, so it stays selectable.
						if (!file.renameTo(newFile))
							continue;
						ThirdUploadUtils.record2Upload(newFile, taskInfo, getMetadata());
						data.add(mData);
					}
				}
				// Items are removed only after the loop, so the positions passed to getItem stay
				// valid while iterating.
				if (data.size() > 0) {
					adapter.delelteData(data);
				}
			}
			break;
		}
	}
	
	/**
	 * Returns null when the task or user is missing, storage is not mounted, the directory is
	 * absent, no name passes isNeed, or an exception occurs before the list is created. Otherwise
	 * it returns one entry per regular file, and directories are only logged.
	 */
	private ArrayList<ThirdUploadData> initData() {
		ArrayList<ThirdUploadData> data=null;
		try {
            if(taskInfo==null || userInfo==null)
                return null;
            sdPath=TaskManagerToZkt.getTaskDir2(userInfo, taskInfo);
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                File mFile = new File(sdPath);
                if(mFile.exists()){
                	File[] files=mFile.listFiles(new FilenameFilter() {
						
						@Override
						public boolean accept(File dir, String filename) {
							return isNeed(filename);
						}
					});
                	if(files.length>0){
                		data = new ArrayList<ThirdUploadData>();
    	                for (File mFiles : files) {
    	                	if(!mFiles.isFile()){
    	                		Log.i("TAG", "yes-->"+mFiles.getAbsolutePath());
    	                	}else{
    	                		Log.i("TAG", "no-->"+mFiles.getAbsolutePath());
    	                		ThirdUploadData mData=new ThirdUploadData();
    	                		int index=mFiles.getName().lastIndexOf('.');
    	                        mData.setFileName(mFiles.getName().substring(0, index==-1?0:index));
    	                        mData.setFilePath(mFiles.getAbsolutePath());
    	                        mData.setFileLength(ThirdUploadUtils.getLengthStr(mFiles.length()));
    	                        // The time is the text between the last '_' and the last '.'. For
    	                        // obd_12345678.csv the name is obd_12345678 and the time 12345678,
    	                        // while a name with no '_' yields its whole base name.
    	                        mData.setTime(mFiles.getName().substring(mFiles.getName().lastIndexOf('_')+1, mFiles.getName().lastIndexOf('.')));
    	                        // Compares plain strings, not parsed dates, against now formatted
    	                        // as yyyyMMdd.
    	                        mData.setToday(format.format(now).equals(mData.getTime())?true:false);
    	                        data.add(mData);
    	                		}
    	                	}
                		}
                }else{
                    Log.i("TAG","文件不存在-->"+sdPath);
                }
            }else
                Log.i("TAG","SD卡不可用-->"+sdPath);
        } catch (Exception e) {
            Log.i("TAG", "Exception-->"+e.getMessage());
        }
		return data;
	}

	/**
	 * now is fixed for the life of the screen, so the today flag does not change while it stays
	 * open.
	 */
	@SuppressLint("SimpleDateFormat")
	private void initDate() {
		now = new Date();
		format = new SimpleDateFormat("yyyyMMdd");
	}
	
	/**
	 * Orders items with later yyyyMMdd times first. Items with a null or unparsable time go last.
	 */
	private Comparator<ThirdUploadData> comparator=new Comparator<ThirdUploadData>() {
		@Override
  	 	public int compare(ThirdUploadData lhs, ThirdUploadData rhs) {
			try {
				Date l = parseTime(lhs);
				Date r = parseTime(rhs);
				// With one null time the non-null item sorts first, and two nulls compare equal.
				if (l == null || r == null)
					return l == r ? 0 : (l == null ? 1 : -1);
				return r.compareTo(l);
				 } catch (Exception e) {
					  return -1;  
              }    		
		}
	};
	
	/**
	 * Returns null for a null time or for text that format cannot parse, so such items sort last.
	 */
	private Date parseTime(ThirdUploadData d) {
		try {
			return d.getTime() == null ? null : format.parse(d.getTime());
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Example: trip.csv passes. .csv fails because its last dot is at index 0, and tripselect.csv
	 * and trip.txt also fail.
	 */
	private boolean isNeed(String path){
		return path.contains(".")&&(path.lastIndexOf(".")!=0)&&!path.contains("select")&&path.endsWith(suffix);
	}
	
	/**
	 * Returns the ConnectivityManager type of the active network when it is connected, otherwise
	 * -1, which upload treats as offline.
	 */
	private int netState(){
		ConnectivityManager connectivityManager=(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);        
	    NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();  
	    return activeNetInfo != null && activeNetInfo.isConnected()?activeNetInfo.getType():-1;
	}
	
	
	/**
	 * Each queued file gets a fresh list holding the single pair template = "5".
	 */
	private ArrayList<KV> getMetadata() {
		ArrayList<KV> metadata = new ArrayList<KV>();
		metadata.add(new KV("template", "5"));
		return metadata;
	}
	
	/**
	 * Also acts as the adapter's no-item listener, so an empty list replaces the ListView with the
	 * no-item view.
	 */
	private class SearchAsyncTask extends AsyncTask<Void, Void, ArrayList<ThirdUploadData>> implements com.calvavik.client.business.task.template.thirdupload.ThirdUploadAdapter.OnNoItemListener {
	    @Override
		protected ArrayList<ThirdUploadData> doInBackground(Void... params) {
	    	ArrayList<ThirdUploadData> data=null;
			try {
				data=initData();
				// A null result from initData makes this size call throw. The empty catch then
				// returns null without sorting.
				Log.i("TAG", "SIZE-->"+data.size());
				if(data!=null)
				   Collections.sort(data, comparator);
			} catch (Exception e) {
			}
			return data;
		}
		
		@Override
		protected void onPostExecute(ArrayList<ThirdUploadData> result) {
			super.onPostExecute(result);
			// Runs on the UI thread. The adapter is built from the result even when it is null,
			// and submit becomes clickable only after that.
			adapter=new ThirdUploadAdapter(result, OBDUploadActivity.this);
			adapter.setOnNoItemListener(this);
			lv.setAdapter(adapter);
			submit.setOnClickListener(OBDUploadActivity.this);
		}

		@Override
		public void onNoItem(boolean yes) {
			lv.setVisibility(View.GONE);
			findViewById(R.id.thirdupload_main_noitem).setVisibility(View.VISIBLE);
		}
	    
	}
}
