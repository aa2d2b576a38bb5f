/*
 * Shows the upload records that match "state = 4", grouped by task name in an expandable list,
 * with the file count and total size in a header, and lets the user delete them all. onResume and
 * updataView reload waitUploadList from TaskManagerDB, then initData builds the groups and
 * adapter, setDate fills the totals and showState toggles the empty view. The title-bar delete
 * button opens a confirm dialog. delete() walks the records on a background thread and posts one
 * message per record to myHandler, which removes the DB row on the main thread and refreshes the
 * screen. A final message dismisses the progress dialog.
 */
package com.calvavik.client.business.setting.upload;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.business.task.TaskManagerDB;
import com.calvavik.client.framework.ui.CustomDialog;
import com.calvavik.client.framework.ui.StateView;
import com.calvavik.client.framework.ui.dialog.ProgressDialog;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.util.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment passes itself to the adapter as the last constructor argument; updataView is its
 * DeleteFileInterface override.
 */
public class UploadedFileFragment extends BaseFragment implements DeleteFileInterface, View.OnClickListener {
	private ProgressDialog progressDialog;

	private UploadFileHeaderExpandableListView listView;
	private UploadFileHeaderExpandableAdapter adapter;
	private StateView stateView;
	private TextView filesizeText;
	private TextView speedText;
	/**
	 * Index of the single expanded group, or -1 when none is open; GroupClickListener keeps at
	 * most one group expanded.
	 */
	private int expandFlag = -1;// 控制列表的展开

	/**
	 * Starts empty, so the setDate call in onViewCreated shows zero files until onResume loads the
	 * records.
	 */
	private List<UploadFileInfo> waitUploadList = new ArrayList<UploadFileInfo>();

	/**
	 * Fixed id given to the title-bar button so onClick can recognise it.
	 */
	private static final int ID_DELETE_BTN = 1057685812;

	private Activity mActivity;

	@Override
	public RelativeLayout onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout rootView = super.onCreateView(inflater, container, savedInstanceState);
		// Inflated without attaching to rootView; addContentView places it.
		addContentView(inflater.inflate(R.layout.uploaded_file, rootView, false));

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitleText(R.string.upload_uploaded_file);
		Context context = this.getActivity();
		mActivity = this.getActivity();
		progressDialog = new ProgressDialog(mActivity);

		progressDialog.setMessage(MyApp.getApp().getResources()
				.getString(R.string.deleting));

		ImageButton deleteBtn = new ImageButton(context);
		deleteBtn.setId(ID_DELETE_BTN);
		deleteBtn.setImageResource(R.drawable.ic_delete);
		deleteBtn.setBackgroundResource(R.color.btn_red);

		deleteBtn.setOnClickListener(this);

		// The button wraps its icon in width, fills the title bar's height and is pinned to the
		// right edge.
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp2.addRule(RelativeLayout.CENTER_VERTICAL);
		lp2.topMargin = 10;
		addViewInTitleBar(deleteBtn, lp2);

		listView = (UploadFileHeaderExpandableListView) this.findViewById(R.id.uploadfile_listview);
		filesizeText = (TextView) this.findViewById(R.id.uploadfile_filesize);
		speedText = (TextView) this.findViewById(R.id.uploadfile_speed);
		stateView = (StateView) view.findViewById(R.id.task_detail_state_view);
		setDate();

		listView.setAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, so records changed elsewhere appear when the user returns.
		waitUploadList = TaskManagerDB.getInstance().findUpdataDbByWhere("state = 4");
		initData();
		setDate();
		showState();
	}

	public void showState() {

		// An empty list shows the StateView with the not_record message and no button; otherwise
		// the view is hidden so the list shows.
		if (waitUploadList.size() <= 0) {
			stateView.setVisibility(View.VISIBLE);

			stateView.showError(getResources().getString(R.string.not_record));
			stateView.setButtonVisibility(false);
		} else {
			stateView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Sums getFileSize over every loaded record and formats it; with records of 1000, 2000 and 500
	 * bytes, fileSize is 3500 and the text is "3", the files string, "/", then the formatted 3500.
	 */
	public void setDate() {
		long fileSize = 0;
		for (UploadFileInfo s : waitUploadList) {
			fileSize += s.getFileSize();
		}

		String size = Helper.getFileSizeStr(fileSize);

		String files = getResources().getString(R.string.files);

		speedText.setText(R.string.total_upload);

		filesizeText.setText(waitUploadList.size() + files + "/" + size);
	}

	/**
	 * First collects the distinct task names in first-seen order, then runs one query per name.
	 * For names A, B, A and null, groupList is [A, B] and two queries run. Records with a null or
	 * empty task name fall into no group.
	 */
	private void initData() {
		List<String> groupList = new ArrayList<String>();
		boolean isExits = false;

		for (UploadFileInfo uploadFileInfo : waitUploadList) {
			String taskName = uploadFileInfo.getTaskName();

			if (taskName != null && !"".equals(taskName)) {
				for (String s : groupList) {
					if (taskName.equals(s)) {
						isExits = true;
					}
				}
				if (!isExits) {
					groupList.add(taskName);
				}
				// isExits is declared outside the loop, so it must be reset for the next record.
				isExits = false;
			}
		}

		List<List<UploadFileInfo>> typeList0 = new ArrayList<List<UploadFileInfo>>();
		for (int i = 0; i < groupList.size(); i++) {

			String taskName = groupList.get(i);
			List<UploadFileInfo> typeList = new ArrayList<UploadFileInfo>();
			// sqlEscapeString wraps the name in single quotes and doubles any quote inside it, so
			// a name such as it's still forms a valid where clause.
			typeList = TaskManagerDB.getInstance().findUpdataDbByWhere("state=4 and taskName=" + DatabaseUtils.sqlEscapeString(taskName));
			typeList0.add(typeList);

		}

		// A fresh header view is inflated and set on every reload.
		View root = getActivity().getLayoutInflater().inflate(R.layout.upload_file_group_head, listView, false);
		listView.setHeaderView(root);

		// The loop above adds one list per group, so this holds every time and each reload
		// replaces the adapter.
		if (typeList0.size() >= groupList.size()) {

			adapter = new UploadFileHeaderExpandableAdapter(typeList0, groupList, MyApp.getApp(), getActivity(), listView,
					UploadedFileFragment.this);

			listView.setAdapter(adapter);

		}

	}

	@Override
	public void updataView() {
		waitUploadList = TaskManagerDB.getInstance().findUpdataDbByWhere("state = 4");
		initData();

		setDate();
		showState();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case ID_DELETE_BTN:
			deleteDialog();
			break;

		default:
			break;
		}

	}

	/**
	 * OK runs delete() and then closes the dialog; Cancel only closes it.
	 */
	public void deleteDialog() {

		CustomDialog.Builder builder = new CustomDialog.Builder(mActivity);
		builder.setMessage(R.string.uploadfile_delete);
		builder.setVisibility(false, true, true);
		builder.setTitle(R.string.thirdupload_delete_submit);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				delete();
				dialog.dismiss();

			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	/**
	 * The file work runs off the main thread, while the DB deletions and view refreshes go back
	 * through myHandler.
	 */
	public void delete() {

		if (progressDialog != null) {
			progressDialog.show();

		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The loop walks the list the field pointed to when run started; later assignments
				// to waitUploadList by updataView don't change which list it walks.
				List<UploadFileInfo> infoList = waitUploadList;
				for (UploadFileInfo info : infoList) {

					// Only the sibling file named filePath + ".uploaded" is removed here; the
					// record itself is removed in the handler.
					File file = new File(info.getFilePath() + ".uploaded");
					if (file.exists()) {
						file.delete();
					}
					// what = 1 carries the record to the main thread for the DB delete and
					// refresh.
					Message me = new Message();
					me.obj = info;
					me.what = 1;
					myHandler.sendMessage(me);

				}
				// Sent after the loop from the same thread, so the handler sees it after every
				// what = 1 message.
				myHandler.sendEmptyMessage(2);

			}
		}).start();

	}

	/**
	 * Built with the no-argument constructor, so it runs on the Looper of the thread that creates
	 * the fragment.
	 */
	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				UploadFileInfo info = (UploadFileInfo) msg.obj;
				// The row is deleted even when the fragment is no longer attached; only the
				// refresh is skipped.
				TaskManagerDB.getInstance().deleteDbByWhere(info);
				// Every single deletion reloads the full list and rebuilds the adapter, while the
				// screen is still shown.
				if (isAdded()) {
					updataView();
				}

				break;

			// The last message: the progress dialog is hidden once every row has been handled.
			case 2:
				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				break;
			}

		}

	};

	/**
	 * Flat adapter that shows each record's file name, time and formatted size.
	 */
	class TaskInfoAdapter extends BaseAdapter {
		List<UploadFileInfo> list;
		LayoutInflater inflater;
		Context con;

		public TaskInfoAdapter(Context con, List<UploadFileInfo> list) {
			this.list = list;
			this.con = con;
			inflater = LayoutInflater.from(con);
		}

		public void setData(List<UploadFileInfo> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int postion) {
			// Returns the position itself, not the record.
			return postion;
		}

		@Override
		public long getItemId(int postion) {
			return postion;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// For a position outside the list, the given convertView is returned unchanged.
			if (position < list.size() && list.size() > 0) {
				ViewHolder holder;
				// View-holder pattern: the first inflate caches the three TextViews in the tag,
				// and recycled rows reuse them.
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = inflater.inflate(R.layout.uploadedfile_listview_item, null);

					holder.nameTv = (TextView) convertView.findViewById(R.id.uploaded_file_name);

					holder.sizeTv = (TextView) convertView.findViewById(R.id.uploaded_file_size);

					holder.timeTv = (TextView) convertView.findViewById(R.id.uploaded_file_time);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				UploadFileInfo taskInfo = list.get(position);

				// Only the last path segment is shown, through File.getName.
				File file = new File(taskInfo.getFilePath());

				holder.nameTv.setText(file.getName());
				holder.timeTv.setText(taskInfo.getTime());

				String size = Helper.getFileSizeStr(taskInfo.getFileSize());
				holder.sizeTv.setText(size);
			}

			return convertView;
		}

		public class ViewHolder {

			public TextView nameTv;
			public TextView sizeTv;
			public TextView timeTv;

		}
	}

	/**
	 * Keeps at most one group open. For example, with group 2 open, a click on 5 collapses 2,
	 * expands 5 and scrolls it to the top, and expandFlag becomes 5; a second click on 5 collapses
	 * it and resets expandFlag to -1.
	 */
	class GroupClickListener implements ExpandableListView.OnGroupClickListener {

		@Override
		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

			if (expandFlag == -1) {
				// 展开被选的group
				listView.expandGroup(groupPosition);
				// 设置被选中的group置于顶端
				listView.setSelectedGroup(groupPosition);
				expandFlag = groupPosition;
			} else if (expandFlag == groupPosition) {
				listView.collapseGroup(expandFlag);
				expandFlag = -1;
			} else {
				listView.collapseGroup(expandFlag);
				// 展开被选的group
				listView.expandGroup(groupPosition);
				// 设置被选中的group置于顶端
				listView.setSelectedGroup(groupPosition);
				expandFlag = groupPosition;
			}

			// Returning true marks the click as handled, so the list's own expand/collapse toggle
			// does not also run.
			return true;
		}

	}

	long lastTotal = 0;
	long total = 0;

}
