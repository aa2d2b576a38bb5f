/*
 * Lists the CSV files already uploaded for one user and task, and lets the user delete the checked
 * ones. onCreate reads the task and user from the "params" bundle and prepares the date formats.
 * It then starts SearchAsyncTask, which scans the task directory off the main thread and hands the
 * items to ThirdUploadAdapter on the main thread. Each item holds a display name without the
 * user/task prefix, its absolute path, a formatted size and a date taken from the name. The submit
 * button deletes the checked files and drops their rows.
 */
package com.calvavik.client.business.task.template.thirdupload;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.calvavik.client.R;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * 
* @ClassName: ThirdUploadedListActivity 
* @Description: 已经上传的文件列表 
*
 */
public class ThirdUploadedListActivity extends Activity implements
		View.OnClickListener {
	private ListView lv;
	private ThirdUploadAdapter adapter;
	private View submit;
	private UserInfo userInfo;
	private TaskInfo taskInfo;
	/**
	 * Only names ending in this suffix are listed, and getLengthPre relies on the last nine
	 * characters being ".uploaded".
	 */
	private String suffix = ".csv.uploaded";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_uploadlist_main);
		taskInfo=(TaskInfo) getIntent().getBundleExtra("params").getSerializable("taskInfo");
		userInfo=(UserInfo) getIntent().getBundleExtra("params").getSerializable("userInfo");
		// initDate must run before initViews, because initViews starts the scan and the scan's
		// getTime uses the formats set there.
		initDate();
		initViews();
	}

	private void initViews() {
		lv = (ListView) findViewById(R.id.thirdupload_main_lv);
		submit = findViewById(R.id.thirdupload_main_submit);
		findViewById(R.id.thirdupload_main__back).setOnClickListener(this);
		new SearchAsyncTask().execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.thirdupload_main__back:
			finish();
			break;
		case R.id.thirdupload_main_submit:
			delete();;
			break;
		}
	}

	/**
	 * Returns null, not an empty list, when storage is not mounted, the directory is missing or no
	 * name matches; the adapter receives that null as it is.
	 */
	private ArrayList<ThirdUploadData> initData() {
		ArrayList<ThirdUploadData> data = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File file = new File(TaskManagerToZkt.getThirdDir3(userInfo,taskInfo));
			if (file.exists()) {
				File[] listFiles = file.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						return filename.endsWith(suffix);
					}
				});
				if (listFiles.length > 0) {
					data = new ArrayList<ThirdUploadData>();
					for (File listedFile : listFiles) {
						ThirdUploadData uploadData = new ThirdUploadData();
						uploadData.setFileName(getLengthPre(listedFile.getName()));
						uploadData.setFilePath(listedFile.getAbsolutePath());
						uploadData.setFileLength(ThirdUploadUtils.getLengthStr(listedFile.length()));
						// The stripped name starts with an eight-character yyyyMMdd date, which
						// getTime rewrites as yyyy-MM-dd for display.
						uploadData.setTime(getTime(uploadData.getFileName().substring(0, 8)));
						data.add(uploadData);
					}
				}
			} else {
				Log.i("TAG", "文件不存在");
			}
		} else {
			Log.i("TAG", "SD卡不可用");
		}
		return data;
	}
	
	/**
	 * The result keeps ".csv": "7_8_" + "X.csv.uploaded" becomes "X.csv".
	 */
	private String getLengthPre(String fileName){
		// Every listed name begins with "userId_taskId_", the prefix the uploads give the files they
		// move. With user 7 and task 8, the prefix "7_8_" is four characters long.
		String fileNamePre=userInfo.getUserId()+"_"+taskInfo.getTaskId()+"_";
		// strip the user/task prefix and the ".uploaded" ending
		return fileName.substring(fileNamePre.length(), fileName.length()-9);
	}

	private Calendar now;
	private SimpleDateFormat format, formata;

	@SuppressLint("SimpleDateFormat")
	private void initDate() {
		now = Calendar.getInstance();
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		format = new SimpleDateFormat("yyyyMMdd");
		formata = new SimpleDateFormat("yyyy-MM-dd");
	}

	/**
	 * If the text cannot be parsed, the exception is logged and the input comes back unchanged, so
	 * the row shows the raw characters.
	 */
	private String getTime(String time) {
		try {
			Date date = format.parse(time);
			time = formata.format(date);
		} catch (Exception e) {
			Log.i("TAG", "Exception-->" + e.getMessage());
		}
		return time;
	}

	/**
	 * Does nothing until the scan has built the adapter, or when nothing is checked. Each checked
	 * index has its file removed from storage first. All collected items then go to the adapter in
	 * one delelteData call.
	 */
	private void delete() {
		if (adapter == null) {
			return;
		}
		SparseBooleanArray rbs = adapter.getRbs();
		if (rbs == null || rbs.size() <= 0) {
			return;
		}
		ArrayList<ThirdUploadData> data=new ArrayList<ThirdUploadData>();
		for (int i = 0; i < rbs.size(); i++) {
			if (rbs.get(i)) {
				ThirdUploadData uploadData = adapter.getItem(i);
				File file=new File(uploadData.getFilePath());
				if(file.exists()){
					file.delete();
				}
				data.add(uploadData);
			}
		}
		if(data.size()>0){
			adapter.delelteData(data);
		}
	}

	/**
	 * The scan runs in doInBackground. onPostExecute runs on the main thread, creates the adapter
	 * and only then attaches the submit listener, so taps before the list exists do nothing.
	 */
	private class SearchAsyncTask extends AsyncTask<Void, Void, ArrayList<ThirdUploadData>> implements ThirdUploadAdapter.OnNoItemListener{
		@Override
		protected ArrayList<ThirdUploadData> doInBackground(Void... params) {
			return initData();
		}

		@Override
		protected void onPostExecute(ArrayList<ThirdUploadData> result) {
			super.onPostExecute(result);
			adapter = new ThirdUploadAdapter(result, ThirdUploadedListActivity.this);
			adapter.setOnNoItemListener(this);
			lv.setAdapter(adapter);
			submit.setOnClickListener(ThirdUploadedListActivity.this);
		}

		@Override
		public void onNoItem(boolean item) {
			lv.setVisibility(View.GONE);
			findViewById(R.id.thirdupload_main_noitem).setVisibility(View.VISIBLE);
		}
	}

}
