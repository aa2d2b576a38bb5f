/*
 * Backs the task list with a pull-to-refresh list view that shows each TaskInfo as a row and opens
 * TaskActivity for the tapped task. The owning MyTaskFragment calls init once with its task list,
 * and later setData replaces both the list's own reference and the adapter's items. Pull-down and
 * pull-up are allowed only when the local flag and the superclass's own test both agree. On
 * detach, the rows are emptied and the references to the fragment, adapter and data are dropped.
 */
package com.calvavik.client.business.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.calvavik.client.R;
import com.calvavik.client.business.task.TaskActivity;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.framework.ui.adapter.MyTaskItemAdapter;
import com.calvavik.client.framework.ui.pull.PullableListView;

import java.util.ArrayList;
import java.util.List;

public class MyTaskList extends PullableListView implements AdapterView.OnItemClickListener {

    private static final String TAG = MyTaskList.class.getSimpleName();

    private TaskInfoAdapter taskInfoAdapter;
    private MyTaskFragment fragment;
    private List<TaskInfo> taskInfos;
    private boolean canPullDown = true;
    private boolean canPullUp = true;

    LayoutInflater inflater = null;

    public MyTaskList(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        int count = this.getChildCount();
        for (int i = 0; i < count; i++) {

            // The cast assumes each child row is a ViewGroup, which holds for the inflated item
            // layout. Clearing the tag drops the ViewHolder along with the row's child views.
            ViewGroup view = (ViewGroup) this.getChildAt(i);
            if (view != null) {
                view.setTag(null);
                view.removeAllViews();
            }
        }
        this.fragment = null;
        if(this.taskInfoAdapter != null) {
            this.taskInfoAdapter = null;
        }
        if (null != this.taskInfos)
            this.taskInfos = null;
    }

    void init(MyTaskFragment myTaskFragment, List<TaskInfo> taskInfos) {
        this.fragment = myTaskFragment;
        // A null list is replaced by an empty one. Otherwise the caller's list object is shared
        // with the adapter, not copied.
        if (taskInfos == null) {
            this.taskInfos = new ArrayList<TaskInfo>();
        } else {
            this.taskInfos = taskInfos;
        }

        // A cache color hint of 0 makes the scroll cache transparent so the background resource
        // shows through while scrolling.
        setCacheColorHint(0);
        setBackgroundResource(R.color.bg_color);
        setDividerHeight(0);
        setOnItemClickListener(this);
        this.taskInfoAdapter = new TaskInfoAdapter(this.taskInfos);

        setAdapter(taskInfoAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions past the end of the data are ignored. A valid tap passes the task id as a
        // string in a "params" bundle to TaskActivity.
        if (taskInfos.size() > position) {
            TaskInfo taskInfo = taskInfos.get(position);
            Bundle params = new Bundle();
            params.putString("taskId", "" + taskInfo.getTaskId());
            Activity activity = fragment.getActivity();
            Intent intent = new Intent(activity, TaskActivity.class);
            intent.putExtra("params", params);
            activity.startActivity(intent);
        }
    }

    /**
     * Both references are replaced together so that clicks index the same list the adapter
     * displays.
     */
    public synchronized void setData(List<TaskInfo> taskInfos) {
        this.taskInfos = taskInfos;
        this.taskInfoAdapter.setItems(taskInfos);
    }

    public void setCanPullDown(boolean canPullDown) {
        this.canPullDown = canPullDown;
    }

    public void setCanPullUp(boolean canPullUp) {
        this.canPullUp = canPullUp;
    }

    /**
     * A pull is allowed only when this flag is set and the superclass also reports that pulling is
     * possible.
     */
    public boolean canPullDown() {
        return this.canPullDown && super.canPullDown();
    }

    public boolean canPullUp() {
        return this.canPullUp && super.canPullUp();
    }

    private static final class TaskInfoAdapter extends MyTaskItemAdapter<TaskInfo> {

        public TaskInfoAdapter(List<TaskInfo> items) {
            super(items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows use the holder pattern: a new row is inflated and its three text views are
            // cached in the tag, and recycled rows reuse that holder.
            TaskInfo taskInfo = get(position);
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_task_item, null);
                holder.nameTv = (TextView) convertView.findViewById(R.id.task_name);
                holder.timeTv = (TextView) convertView.findViewById(R.id.task_time);
                holder.priceTv = (TextView) convertView.findViewById(R.id.task_price);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.nameTv.setText(taskInfo.getName());
            // The price gets a currency-sign prefix and the participation time a fixed text label.
            holder.priceTv.setText("￥"+taskInfo.getPrice());
            holder.timeTv.setText("参与时间 "+taskInfo.getParticipationTime());

            return convertView;
        }


        public class ViewHolder {
            public TextView priceTv;
            public TextView nameTv;
            public TextView timeTv;
        }

    }
}
