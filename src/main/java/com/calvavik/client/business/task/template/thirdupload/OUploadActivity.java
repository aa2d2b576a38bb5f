/*
 * Folder browser over external storage that lists subfolders and files of one chosen type, then
 * returns the chosen folder and suffix to its caller. lastPath and suffix are restored from
 * settings keyed by task id plus user id, and getData rebuilds the list for lastPath. buffer
 * mirrors the current path, with the storage root shown as "SD卡". Submit returns and stores both
 * values, and onDestroy stores lastPath so the next visit starts there.
 */
package com.calvavik.client.business.task.template.thirdupload;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class OUploadActivity extends Activity implements AdapterView.OnItemClickListener {
	private String root = Environment.getExternalStorageDirectory()
			.getAbsolutePath();
	private ListView lv;
	private TextView tvShow;
	private OUploadAdapter adapter;
	private StringBuffer buffer;
	private ArrayList<SelectBean> data;
	private String lastPath;
	private int taskid;
	private String userid;
	/**
	 * Entries offered in the type popup, each becoming a tappable row.
	 */
	private String[] types = new String[] {
			".wav", ".csv", ".jpg"
	};
	private String suffix = ".wav";
	private Button typeShow;
	private LinearLayout rl;
	private View.OnClickListener myClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tapped row's text becomes the suffix, and the list is rebuilt only when the
			// suffix changes.
			String tmpStr = ((TextView) v).getText().toString();
			typeShow.setText(tmpStr);
			if (!tmpStr.equals(suffix)) {
				suffix = tmpStr;
				getData("");
				adapter.update(data);
			}
			rl.setVisibility(View.GONE);
		}
	};

	/**
	 * Folders sort before files, and within each group entries are ordered by lowercased first
	 * character only. A file compared with a folder keeps pos at 1, and so does any exception.
	 */
	private Comparator<SelectBean> comparator = new Comparator<SelectBean>() {
		@Override
		public int compare(SelectBean lhs, SelectBean rhs) {
			int pos = 1;
			try {
				if (!lhs.isFile) {
					if (!rhs.isFile) {
						char bef = lhs.pathName.toLowerCase().charAt(0);
						char beh = rhs.pathName.toLowerCase().charAt(0);
						if (bef < beh) {
							pos = -1;
						} else if (bef == beh) {
							pos = 0;
						}
					} else {
						pos = -1;
					}
				} else {
					if (rhs.isFile) {
						char bef = lhs.pathName.toLowerCase().charAt(0);
						char beh = rhs.pathName.toLowerCase().charAt(0);
						if (bef < beh) {
							pos = -1;
						} else if (bef == beh) {
							pos = 0;
						}
					}
				}
			} catch (Exception e) {
			}
			return pos;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_oupload_main);
		// -1 when the extra is absent.
		taskid = getIntent().getIntExtra("taskID", -1);
		userid = getIntent().getStringExtra("userID");
		// Keys concatenate task id, user id and a name; for example, task 7 and user "u1" give
		// "7u1rootmypath".
		lastPath = MyApp.getApp().getSetting()
				.getString(taskid + userid + "rootmypath");
		suffix = MyApp.getApp().getSetting()
				.getString(taskid + userid + "selectsuffix");
		if (lastPath == null) {
			lastPath = root;
		}
		if (suffix == null) {
			suffix = ".wav";
		}
		initViews();
	}

	private void initViews() {
		initTypesView();
		buffer = new StringBuffer();
		// Example: with root "/storage/emulated/0", lastPath root + "/Music" is shown as
		// "SD卡/Music".
		buffer.append(lastPath.replace(root, "SD卡"));
		tvShow = (TextView) findViewById(R.id.ouplload_show);
		tvShow.setText(buffer.toString());
		lv = (ListView) findViewById(R.id.oupload_lv);
		getData("");
		adapter = new OUploadAdapter(this, data);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
	}

	private void initTypesView() {
		typeShow = (Button) findViewById(R.id.ouplload_type);
		typeShow.setText(suffix);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float density = metrics.density;
		rl = (LinearLayout) findViewById(R.id.oupload_typeshow);
		for (int i = 0; i < types.length; i++) {
			TextView tv = new TextView(this);
			tv.setBackgroundColor(Color.GRAY);
			tv.setGravity(Gravity.CENTER);
			// Rows are 50 dp tall, converted to pixels with the display density.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					(int) (50 * density));
			tv.setLayoutParams(params);
			tv.setText(types[i]);
			tv.setFocusable(true);
			tv.setClickable(true);
			tv.setOnClickListener(myClickListener);
			rl.addView(tv);
		}
	}

	private void getData(String subPath) {
		// 带有"b"的参数代表返回上一级目录
		if ("b".equals(subPath)) {
			// Drops the last path segment, e.g. ".../Music/a" becomes ".../Music".
			lastPath = lastPath.substring(0, lastPath.lastIndexOf("/"));
		} else {
			// An empty subPath reloads the current folder; callers pass other values with a
			// leading "/".
			lastPath = lastPath + subPath;
		}
		File rootFile = new File(lastPath);
		File[] files = rootFile.listFiles();
		// A fresh list is built on each call; adapter.update copies it into the adapter's own
		// list.
		data = new ArrayList<SelectBean>();
		if (files != null) {
			for (File mfile : files) {
				SelectBean sb = new SelectBean();
				if (mfile.isFile()) {
					// "全部" keeps every file, and folders are always kept whatever the suffix.
					if ("全部".equals(suffix)) {
						sb.isFile = true;
					} else {
						if (mfile.getName().endsWith(suffix)) {
							sb.isFile = true;
						} else {
							continue;
						}
					}
				}
				sb.pathName = mfile.getName();
				data.add(sb);
				Collections.sort(data, comparator);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes data, which matches the adapter because update copies it in the same
		// order.
		SelectBean path = data.get(position);
		if (path.isFile) {
			Toast.makeText(this, "这不是文件夹", Toast.LENGTH_SHORT).show();
		} else {
			String tmpPath = path.pathName;
			getData("/" + path.pathName);
			adapter.update(data);
			buffer.append("/" + tmpPath);
			tvShow.setText(buffer.toString());
		}
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.ouplload_main_back:
			finish();
			break;
		case R.id.ouplload_type:
			if (rl.isShown()) {
				rl.setVisibility(View.GONE);
			} else {
				rl.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.ouplload_main_list:
			// With no "/" in buffer, the view is at the root label and cannot go further up.
			if (buffer.toString().contains("/")) {
				if ("SD卡SD卡".equals(buffer.toString())) {
					getData("");
				} else {
					getData("b");
					buffer.replace(buffer.lastIndexOf("/"), buffer.length(), "");
				}
				adapter.update(data);
				tvShow.setText(buffer.toString());
			} else {
				Toast.makeText(this, "已经是最后一层了", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.oupload_main_submit:
			Intent intent = new Intent();
			intent.putExtra("mpath", lastPath);
			// "全部" is sent and stored as "myall", the value OBDTUploadActivity's isNeed treats as
			// accepting every name.
			intent.putExtra("suffix",
					suffix.equals("全部") ? "myall" : suffix);

			MyApp.getApp()
					.getSetting()
					.setSetting(taskid + userid + "selectrootpath", lastPath);
			MyApp.getApp()
					.getSetting()
					.setSetting(taskid + userid + "selectsuffix",
							suffix.equals("全部") ? "myall" : suffix);
			// Returns mpath and suffix to the caller with result code 101.
			setResult(101, intent);
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Saves where browsing ended, so onCreate reopens this folder next time.
		MyApp.getApp().getSetting()
				.setSetting(taskid + userid + "rootmypath", lastPath);
	}

	public class SelectBean {
		public String pathName;
		public boolean isFile;
	}
}
