/*
 * Backs an expandable list of uploaded files, where groups holds the task names and children holds
 * the matching file lists, index for index. The list asks it for counts, items and rows. Group
 * rows and the pinned header of UploadFileHeaderExpandableListView are both filled by
 * configureHeader, so the two show the same text. Rows are reused when the list offers an old
 * view.
 */
package com.calvavik.client.business.setting.upload;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.calvavik.client.R;
import com.calvavik.client.framework.util.Helper;

import java.io.File;
import java.util.List;

/**
 * Uploaded files grouped by task: a group row is the task's name and file count, a child row a
 * file's name, size and time.
 */
public class UploadFileHeaderExpandableAdapter extends BaseExpandableListAdapter {

	/**
	 * children.get(i) holds the files of the task named groups.get(i), so both lists must be the
	 * same length or counts and rows index past the end.
	 */
	private final List<List<UploadFileInfo>> children;
	private final List<String> groups;
	private final Context context;
	private final Activity activity;

	/**
	 * The lists are kept as given, not copied, so changes the caller makes to them show once the
	 * adapter is notified.
	 */
	public UploadFileHeaderExpandableAdapter(List<List<UploadFileInfo>> children, List<String> groups, Context context,
			Activity activity, UploadFileHeaderExpandableListView listView, DeleteFileInterface deleteFileInterface) {
		this.children = children;
		this.groups = groups;
		this.context = context;
		this.activity = activity;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return children.get(groupPosition).size();
	}

	@Override
	public String getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public UploadFileInfo getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Ids are just positions, and child ids repeat across groups, so they shift whenever the lists
	 * change; hence false here.
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A reused row is overwritten by configureHeader, so every field it shows must be set on
		// each call.
		View view = convertView != null ? convertView
				: activity.getLayoutInflater().inflate(R.layout.upload_file_group_head, parent, false);
		configureHeader(view, groupPosition);
		return view;
	}

	/** Fills a group row, or the list's pinned header, with the group's task. */
	void configureHeader(View header, int groupPosition) {
		((TextView) header.findViewById(R.id.upload_group_name)).setText(getGroup(groupPosition));
		((TextView) header.findViewById(R.id.upload_group_count)).setText(getChildrenCount(groupPosition)
				+ context.getString(R.string.files));
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		View view = convertView != null ? convertView
				: activity.getLayoutInflater().inflate(R.layout.uploadedfile_listview_item, parent, false);
		// Only the last path segment is shown, so /sdcard/rec/a1.wav appears as a1.wav. The size
		// is formatted by Helper and the time is shown as stored.
		UploadFileInfo info = getChild(groupPosition, childPosition);
		((TextView) view.findViewById(R.id.uploaded_file_name)).setText(new File(info.getFilePath()).getName());
		((TextView) view.findViewById(R.id.uploaded_file_size)).setText(Helper.getFileSizeStr(info.getFileSize()));
		((TextView) view.findViewById(R.id.uploaded_file_time)).setText(info.getTime());
		return view;
	}

	/**
	 * Child rows report themselves as not selectable, so the list gives no selection to them.
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}
}
