/*
 * A pull-to-refresh list of tasks for the home screen. After the view is inflated from XML, init
 * must run before setData or any click, because init creates the adapter and fills the list field.
 * setData swaps the list both here and in the adapter, so the click mapping and the displayed rows
 * index the same list. A click maps its position to a task by skipping two header rows, then opens
 * TaskActivity with that task id. Each row binds the task's text fields and loads its icon, using
 * a locally stored image or a default drawable as the placeholder.
 */
package com.calvavik.client.business.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.task.TaskActivity;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.framework.ui.adapter.ItemAdapter;
import com.calvavik.client.framework.ui.adapter.ViewHolder;
import com.calvavik.client.framework.ui.pull.PullableListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 任务列表
 * 
 */
public class HomeTaskList extends PullableListView implements AdapterView.OnItemClickListener {
	private static final String TAG = HomeTaskList.class.getSimpleName();

	private HomeFragment homeFragment;
	private TaskInfoAdapter taskInfoAdapter;
	/**
	 * This is the same list object the adapter displays; onItemClick indexes it directly.
	 */
	private List<TaskInfo> taskInfos;
	/**
	 * Both flags start true; pulling is allowed only when a flag and the base class check agree.
	 */
	private boolean canPullDown = true;
	private boolean canPullUp = true;

	public HomeTaskList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Row tags and children are cleared, and then the fragment, adapter and list references
		// are dropped. After detach, init must be called again before setData.
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			ViewGroup child = (ViewGroup) getChildAt(i);
			if (child != null) {
				child.setTag(null);
				child.removeAllViews();
			}
		}
		homeFragment = null;
		taskInfoAdapter = null;
		taskInfos = null;
	}

	void init(HomeFragment homeFragment, List<TaskInfo> taskInfos) {
		this.homeFragment = homeFragment;

		DebugLog.v(TAG, TAG + " init");
		// A null argument becomes an empty list, so the size check in onItemClick never meets
		// null.
		if (taskInfos == null) {
			this.taskInfos = new ArrayList<TaskInfo>();
		} else {
			this.taskInfos = taskInfos;
		}
		// A cache color hint of 0 is transparent, and a divider height of 0 hides the dividers
		// between task rows.
		setCacheColorHint(0);
		setBackgroundResource(R.color.bg_color);
		setDividerHeight(0);
		setOnItemClickListener(this);
		taskInfoAdapter = new TaskInfoAdapter(this.taskInfos);
		setAdapter(taskInfoAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		/*
		 * item click position must be past the two headers
		 */
		if (position > 1 && taskInfos.size() > (position - 2)) {
			// For example, position 2 maps to task index 0. Positions 0 and 1 are ignored, as is
			// any position whose index is past the end of the list.
			TaskInfo taskInfo = taskInfos.get(position - 2);
			Bundle bundle = new Bundle();
			// The id is turned into a string and placed in a Bundle stored under the "params"
			// extra, so the receiver must read it from that bundle.
			bundle.putString("taskId", "" + taskInfo.getTaskId());
			Activity activity = homeFragment.getActivity();
			Intent intent = new Intent(activity, TaskActivity.class);
			intent.putExtra("params", bundle);
			activity.startActivity(intent);
		}
	}

	public void setData(List<TaskInfo> taskInfos) {
		// Both the field and the adapter are updated, so clicks keep mapping to the rows shown;
		// this assumes init has already created the adapter.
		this.taskInfos = taskInfos;
		taskInfoAdapter.setItems(taskInfos);
	}

	public void setCanPullDown(boolean canPullDown) {
		this.canPullDown = canPullDown;
	}

	public void setCanPullUp(boolean canPullUp) {
		this.canPullUp = canPullUp;
	}

	@Override
	public boolean canPullDown() {
		return canPullDown && super.canPullDown();
	}

	@Override
	public boolean canPullUp() {
		return canPullUp && super.canPullUp();
	}

	private static final class TaskInfoAdapter extends ItemAdapter<TaskInfo> {
		public TaskInfoAdapter(List<TaskInfo> items) {
			super(items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TaskInfo taskInfo = getItem(position);

			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

			// If an image file exists at the task's local path, it is decoded on each call and
			// used as both the empty-URI and the failure placeholder; otherwise ic_defult_task
			// serves both roles.
			String path = TaskManagerToZkt.getTaskImage(taskInfo.getTaskId());
			File f = new File(path);
			if (f.exists()) {
				Drawable d = Drawable.createFromPath(path);

				/*
				 * showImageForEmptyUri();
				 * Sets drawable/color resource for image views if Uri is empty.
				 */
				builder.showImageForEmptyUri(d);
				/*
				 * Builder.showImageOnFail();
				 * Sets drawable/color resource for image views on fail of image loading
				 */
				builder.showImageOnFail(d);
			} else {
				builder.showImageForEmptyUri(R.drawable.ic_defult_task);
				builder.showImageOnFail(R.drawable.ic_defult_task);
			}

			DebugLog.d(TAG, "taskId = " + taskInfo.getTaskId() + ", icon = " + taskInfo.getIcon());

			ViewHolder viewHolder = ViewHolder.getViewHolder(position, R.layout.task_item, convertView, parent);

			TextView name = (TextView) viewHolder.getWidgetView(R.id.task_name);
			TextView task_personnum = (TextView) viewHolder.getWidgetView(R.id.task_personnum);
			TextView task_price = (TextView) viewHolder.getWidgetView(R.id.task_price);
			TextView task_intro = (TextView) viewHolder.getWidgetView(R.id.task_intro);

			TextView task_integral = (TextView) viewHolder.getWidgetView(R.id.task_integral);

			ImageView image = (ImageView) viewHolder.getWidgetView(R.id.task_image);

			DisplayImageOptions options = builder.build();
			// The remote icon URI is loaded into the row image with the placeholder options built
			// above.
			ImageLoader.getInstance().displayImage(taskInfo.getIcon(), image, options, new MyImageLoadingListener(taskInfo));

			Context context = parent.getContext();

			//寻找该任务是 个人或者团队参与类型 来改变其显示以及使用不同的图管
			int participationType = taskInfo.getParticipationType();

			name.setText(taskInfo.getName());
			// Type 1 shows the personal icon and type 2 the team icon; for any other value the
			// name's compound drawable is not set here.
			if (participationType == 1) {
				Drawable drawable = MyApp.getApp().getResources().getDrawable(R.drawable.ic_personal);
				// setCompoundDrawables draws with the drawable's own bounds, so without setBounds
				// the icon would have zero size.
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				name.setCompoundDrawables(drawable, null, null, null);
			}
			else if (participationType == 2) {
				Drawable drawable = MyApp.getApp().getResources().getDrawable(R.drawable.ic_team);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				name.setCompoundDrawables(drawable, null, null, null);
			}

			String temp_personnum = context.getResources().getString(R.string.myTaskFragment_have_to_receive_amount);
			// The label, a colon, the apply count and 人 are joined, giving for example label:3人.
			task_personnum.setText(temp_personnum + ":" + taskInfo.getApplyCount() + "人");
			task_price.setText(taskInfo.getPrice());
			String intro = taskInfo.getTaskIntro();
			// The literal string "null" is treated like a missing intro and shown as empty text.
			if (null != intro && !"null".equals(intro)) {
				task_intro.setText(taskInfo.getTaskIntro());
			} else {
				task_intro.setText("");
			}

			// The integral label is concatenated directly with the value, with no separator.
			task_integral.setText(context.getResources().getString(R.string.integral) + taskInfo.getIntegral());
			return viewHolder.getConvertView();
		}

	}
	
}
