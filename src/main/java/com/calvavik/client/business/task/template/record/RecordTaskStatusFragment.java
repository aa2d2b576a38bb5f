/*
 * Lists the offline data folders of one task together with their upload progress. The user and
 * task come from the fragment arguments or, when the fragment is recreated without arguments, from
 * the state saved in onSaveInstanceState. After the view is created, the list is filled from
 * UploadDataNumber.refreshFileList for the task's zero-padded folder. Each row shows a folder
 * name, its index/count progress and a checkbox whose state is kept in uploadMap. Tapping a row
 * opens TaskItemUpload for that folder.
 */
package com.calvavik.client.business.task.template.record;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.offline.ArrayKV;
import com.calvavik.client.business.task.offline.UploadDataNumber;
import com.calvavik.client.framework.ui.UIUtil;
import com.calvavik.client.framework.ui.fragment.BaseFragment;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordTaskStatusFragment extends BaseFragment {

    protected boolean isRunning = true;
    protected boolean isTestRunning = true;

    private UserInfo userInfo;
    private TaskInfo taskInfo;
    /**
     * Copied from taskInfo in onCreate; it stays 0 when taskInfo is null, which gives the folder
     * name 0000.
     */
    private int taskId;
    private int taskNum;
    private ListView resultListview;
    private TextView taskName;
    private uploadAdapter adapter;
    private boolean isUploadFile = false;

    /**
     * Last result of getFilePath; the adapter receives a copy of it.
     */
    List<ArrayKV> mapFilePath = new ArrayList<ArrayKV>();
    /**
     * Checked rows keyed by row position; each value is the adapter's whole list, not that row's
     * entry.
     */
    private Map<Integer, List<ArrayKV>> uploadMap = new HashMap<Integer, List<ArrayKV>>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // With no arguments the saved state is read, so this path requires a non-null
        // savedInstanceState.
        if (args == null) {
            userInfo = (UserInfo) savedInstanceState.getSerializable("userInfo");
            taskInfo = (TaskInfo) savedInstanceState.getSerializable("taskInfo");
        } else {
            userInfo = (UserInfo) args.getSerializable("userInfo");
            taskInfo = (TaskInfo) args.getSerializable("taskInfo");
        }
        if (taskInfo != null) {
            taskId = taskInfo.getTaskId();
            taskNum = taskInfo.getSeriesNumber();
        }


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("userInfo", userInfo);
        outState.putSerializable("taskInfo", taskInfo);
    }

    @Override
    public RelativeLayout onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class builds the outer layout, and this fragment's own view is added into it.
        RelativeLayout layout = super.onCreateView(inflater, container, savedInstanceState);
        UIUtil.hideSoftInput(getActivity(), layout);
        addContentView(inflater.inflate(R.layout.task_excute_status, container, false));
        setTitleText(R.string.offline_title);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initLayout();

    }

    public void initLayout() {
        resultListview = (ListView) findViewById(R.id.task_excute_listview);
        taskName = (TextView) findViewById(R.id.task_excute_name);
        if (taskInfo != null) {
            taskName.setText(taskInfo.getName() + "");
        }
        // The adapter starts with an empty list and also acts as the row click listener.
        adapter = new uploadAdapter(getActivity(), new ArrayList<ArrayKV>());
        resultListview.setAdapter(adapter);
        resultListview.setOnItemClickListener(adapter);
        updateListview();
    }

    public void start() {
    }

    public void startUpload() {

    }

    public void startUpload(String strPath) {
    }

    class uploadAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        private uploadAdapter(Context con, List<ArrayKV> list) {
            this.list = list;
            inflater = LayoutInflater.from(con);
        }

        /**
         * Replaces the list without notifying; updateListview notifies afterwards.
         */
        private void setData(List<ArrayKV> list) {
            this.list = list;
        }

        List<ArrayKV> list;
        LayoutInflater inflater;

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            // Positions past the end return the recycled view unchanged.
            if (position < list.size()) {
                ViewHolder holder;
                ArrayKV filekv = list.get(position);
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = inflater.inflate(R.layout.task_excute_upload_item, null);
                    holder.name = (TextView) convertView.findViewById(R.id.zip_file_name);
                    holder.progress = (TextView) convertView.findViewById(R.id.progress);
                    holder.uploadCheckbox = (CheckBox) convertView.findViewById(R.id.zip_upload_checkbox);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                //获取GLJ文件夹名字和完整路径
                holder.name.setText(filekv.getKey());
                //获取当前上传进度
                holder.progress.setText(getString(R.string.progress_tips)+filekv.getIndex() + "/" + filekv.getCount());
                //根据进度设置上传是否可点击
                if (filekv.getIndex() == filekv.getCount()) {
                    holder.uploadCheckbox.setEnabled(false);
                } else {
                    holder.uploadCheckbox.setEnabled(true);
                }
                // The old listener is removed first, so restoring the checked state of a recycled
                // view does not fire the previous row's listener and change uploadMap.
                holder.uploadCheckbox.setOnCheckedChangeListener(null);
                // The checked state follows the position in uploadMap, not the recycled view.
                holder.uploadCheckbox.setChecked(uploadMap.containsKey(position));
                if (holder.uploadCheckbox.isChecked()) {
                    uploadMap.put(position, list);
                }
                //设置点击监听事件
                holder.uploadCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (isChecked) {
                            // Keyed by the position captured when the row was bound.
                            uploadMap.put(position, list);
                        } else {
                            uploadMap.remove(position);
                        }
                        Toast.makeText(MyApp.getApp(), "---" + uploadMap.size(), Toast.LENGTH_SHORT).show();
                    }
                });

            }
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // TaskItemUpload gets the folder's key as its name and its value as the path; "" +
            // turns a null into "null".
            ArrayKV filekv = list.get(i);
            Bundle args = new Bundle();
            args.putSerializable("userInfo", userInfo);
            args.putSerializable("taskInfo", taskInfo);
            args.putString("taskName", "" + filekv.getKey());
            args.putString("taskPath", "" + filekv.getValue());
            TaskItemUpload fragment = new TaskItemUpload();
            fragment.setArguments(args);
            addFragment(fragment);
        }

        private class ViewHolder {
            private TextView name, progress;
            private CheckBox uploadCheckbox;
        }

    }


    private void updateListview() {
        mapFilePath = getFilePath();

        // The adapter is updated only when folders are found; otherwise the list keeps its empty
        // adapter.
        if (mapFilePath != null && mapFilePath.size() > 0) {
            List<ArrayKV> handlist_temp = new ArrayList<>(mapFilePath);
            adapter.setData(handlist_temp);
            resultListview.setVisibility(View.VISIBLE);
            // Invalidation makes the list view rebuild every row from the new data.
            adapter.notifyDataSetInvalidated();
            // Scroll to bottom
            resultListview.setSelection(handlist_temp.size());
        }
    }

    /**
     * 获取路径
     *
     * @return
     */
    public List<ArrayKV> getFilePath() {

        // The user directory depends on the userInfo restored in onCreate.
        String userDir = UserManager.getUserDir(userInfo);
        // Example: task 42 gives userDir + "/task/0042/", the folder the offline download fills.
        String filePath = userDir + "/task/" + new DecimalFormat("0000").format(taskId) + "/";
        return UploadDataNumber.refreshFileList(filePath);
    }

}
