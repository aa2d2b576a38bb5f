/*
 * Lists tasks available for offline use, first from rows cached in a local FinalDb database and
 * then from the server. onCreate loads the cached rows, onCreateView binds them to the list
 * through TaskInfoAdapter, and onViewCreated asks the server for the list or shows the cached rows
 * or a network error. requestTask sends the request; its callback replaces taskInfos and posts
 * messages to handler, which rebinds the adapter and ends the pull-down or load-more animations.
 * Tapping a row opens OfflineTaskActivity, and a row's button opens OfflineProgressFragment for
 * that task.
 */
package com.calvavik.client.business.task.offline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.base.Environments;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.task.RequestOfflineTaskList;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskList;
import com.calvavik.client.framework.net.RequestFinishCallback;
import com.calvavik.client.framework.net.RequestServerManager;
import com.calvavik.client.framework.ui.StateView;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.ui.pull.PullToRefreshLayout;
import com.calvavik.client.framework.util.DefineNotification;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

public class OfflineFragment extends BaseFragment implements
        PullToRefreshLayout.OnRefreshListener, View.OnClickListener

{
    private static final String TAG = OfflineFragment.class.getSimpleName();

    /**
     * 下拉、上滑刷新控件
     */
    private PullToRefreshLayout pullToRefreshLayout;

    /**
     * Keys of the bundle that row taps send to OfflineTaskActivity under "params".
     */
    static String KEY_USER_INFO = "userInfo";

    static String KEY_TASK_INFO = "taskInfo";

    static String KEY_GROUP = "group";

    /**
     * 加载消息（加载数据）
     */
    private static final int MSG_LOAD_DATA = 0;

    /**
     * 刷新消息（去网络加载数据）
     */
    private static final int MSG_REFRESH = 1;

    /**
     * 加载更多消息
     */
    private static final int MSG_LOAD_MORE = 2;

    /**
     * 刷新、加载更多结束消息（arg1：MSG_REFRESH或MSG_LOAD_MORE，arg2：0成功，1失败）
     */
    private static final int MSG_PULL_FINISH = 3;

    private com.calvavik.client.framework.ui.StateView stateView;

    private DefineNotification notification;

    private UserInfo userInfo;

    private ListView listView;

    /**
     * Each successful server reply replaces this list as a whole and is never merged into it; item
     * taps read positions from it, while the adapter keeps its own reference until handler calls
     * setData.
     */
    private List<TaskInfo> taskInfos = new ArrayList<TaskInfo>();

    /**
     * 任务列表适配器
     */
    private TaskInfoAdapter adapter = null;

    private FinalDb taskDb;

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opens the local database named dbv9 with the application context and reads every cached
        // TaskInfo row; a null result becomes an empty list so that later isEmpty and size calls
        // have a list to work on.
        taskDb = FinalDb.create(MyApp.getApp(), "dbv9");
        // This user goes with each tapped task to OfflineTaskActivity.
        userInfo = UserManager.getInstance().getLatestUserInfo();
        taskInfos = taskDb.findAll(TaskInfo.class);
        if (taskInfos == null) {
            taskInfos = new ArrayList<TaskInfo>();
        }
        DebugLog.d(TAG, "DB TaskInfo = " + taskInfos);
        notification = new DefineNotification(getActivity());
    }

    public RelativeLayout onCreateView(LayoutInflater inflater,
                                       ViewGroup container, Bundle savedInstanceState) {
        // 加载界面布局
        RelativeLayout rootView = super.onCreateView(inflater, container,
                savedInstanceState);
        Context context = this.getActivity();
        View target = inflater.inflate(R.layout.offline, rootView, false);
        addContentView(target);
        setTitleText(R.string.offline_title);

        // 给刷新视图设置代理
        pullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view_task);
        pullToRefreshLayout.setOnRefreshListener(this);
        // 获据不全提示视图
        RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // lp4 places the state view below rel_tab and stretches it to the bottom of the root; it
        // is the layout given to appendView below.
        lp4.addRule(RelativeLayout.BELOW, R.id.rel_tab);
        lp4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // 根据网络情况而变化的无网络、无数据等视图
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.BELOW, R.id.rel_status);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        listView = (ListView) findViewById(R.id.content_view_todo_offline);
        listView.setDividerHeight(0);
        // The adapter starts on the same list object as taskInfos; later replies swap it in
        // through setData.
        adapter = new TaskInfoAdapter(getActivity(), this.taskInfos);
        listView.setAdapter(adapter);
        listView.setVisibility(View.VISIBLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) { // 进入任务详情
                TaskInfo taskInfo = taskInfos.get(position);

                // The tapped task and the user reach OfflineTaskActivity in one bundle under
                // "params".
                Bundle paramss = new Bundle();
                paramss.putSerializable(KEY_USER_INFO, userInfo);
                paramss.putSerializable(KEY_TASK_INFO, taskInfo);
                Activity activity = getActivity();
                Intent intent = new Intent(activity, OfflineTaskActivity.class);
                intent.putExtra("params", paramss);
                activity.startActivity(intent);
            }
        });
        stateView = new StateView(context);
        // The state view lies over the content and shows progress, an error or nothing.
        appendView(stateView, lp4);

        return rootView;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // With a network, both branches ask the server, and MSG_LOAD_DATA shows the progress view
        // even over cached rows. Without a network, an empty list shows the disconnected text,
        // while cached rows are shown by posting MSG_REFRESH, which hides the state view and
        // rebinds the adapter.
        if (taskInfos.isEmpty()) {
            // 判断网络是否可用
            if (Environments.getInstance().isNetworkAvailable()) {
                this.requestTask(MSG_LOAD_DATA);

            } else {
                Resources resource = getResources();
                stateView.showError(resource
                        .getString(R.string.net_disconnected));
            }
        } else {
            if (Environments.getInstance().isNetworkAvailable()) {
                this.requestTask(MSG_LOAD_DATA);
            } else {
                Message msg = Message.obtain();
                msg.what = MSG_REFRESH;
                handler.sendMessage(msg);
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * 下拉刷新触发事件
     */
    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        // A pull-down and a load-more send the same request; only the finish call in handler
        // differs.
        this.requestTask(MSG_REFRESH);
    }

    /**
     * 加载更多触发事件
     */
    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
        this.requestTask(MSG_LOAD_MORE);
    }

    /**
     * 请求任务数据
     */
    private void requestTask(final int msg) {

        // Only the first load shows the progress view; pulls show nothing in the state view.
        switch (msg) {
            case MSG_LOAD_DATA:
                stateView.showProgress(getResources().getString(
                        R.string.myTaskFragment_current_get_work));
                break;

            default:
                break;
        }

        // The arguments are fixed, so every call, load-more included, asks for the same list.
        RequestOfflineTaskList request = new RequestOfflineTaskList(0, 1, 30);

        // Work on views in the callback goes through handler by message or post rather than
        // touching the views directly.
        RequestServerManager.asyncRequest(0, request,
                new RequestFinishCallback<TaskList>() {

                    @Override
                    public void onFinish(TaskList taskList) {
                        // A failed reply leaves the rows as they are; a failed first load replaces
                        // the progress view with an error.
                        if (taskList.isSuccessful()) {

                            // Only the in-memory list changes; the cached rows in taskDb are not
                            // updated here.
                            OfflineFragment.this.taskInfos = taskList
                                    .getTaskInfos();

                            Message msg = Message.obtain();
                            msg.what = MSG_REFRESH;
                            handler.sendMessage(msg);

                        } else if (msg == MSG_LOAD_DATA) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    stateView.showErrorTextOnly(MyApp.getApp().getString(R.string.myTaskFragment_abnormal_server));
                                }
                            });
                        }
                        // A pull or a load-more ends with the reply, whatever it is.
                        if (msg != MSG_LOAD_DATA) {
                            // arg1 is the trigger and arg2 the outcome: a failed pull-down sends
                            // MSG_PULL_FINISH with arg1 1 and arg2 1, and handler then calls
                            // refreshFinish(1, refresh-fail text).
                            Message.obtain(handler, MSG_PULL_FINISH, msg,
                                    taskList.isSuccessful() ? 0 : 1).sendToTarget();
                        }
                    }
                });
    }

    /**
     * 主Handler
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case MSG_REFRESH:
                    // Hides the state view, hands the current list to the adapter and redraws
                    // every row; both cached rows and server replies reach the screen this way.
                    stateView.setVisibility(View.GONE);
                    adapter.setData(OfflineFragment.this.taskInfos);
                    adapter.notifyDataSetInvalidated();
                    break;
                case MSG_PULL_FINISH:
                    // Any arg1 other than MSG_REFRESH is treated as a load-more.
                    boolean succeed = msg.arg2 == 0;
                    // The reply may come after the screen is left, so the texts come from the app.
                    if (msg.arg1 == MSG_REFRESH) {
                        pullToRefreshLayout.refreshFinish(msg.arg2, MyApp.getApp().getString(succeed
                                ? R.string.myTaskFragment_refresh_succeed : R.string.myTaskFragment_refresh_fail));
                    } else {
                        pullToRefreshLayout.loadmoreFinish(msg.arg2, MyApp.getApp().getString(succeed
                                ? R.string.myTaskFragment_load_succeed : R.string.myTaskFragment_load_fail));
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shows one row per task with its name and a fixed button label; it holds the list it is
     * given, not a copy.
     */
    class TaskInfoAdapter extends BaseAdapter {
        List<TaskInfo> list;

        Context con;

        LayoutInflater inflater;

        public TaskInfoAdapter(Context con, List<TaskInfo> list) {
            super();
            this.list = list;
            this.con = con;
            inflater = LayoutInflater.from(con);
        }

        /**
         * Swaps the list without notifying; callers follow with notifyDataSetInvalidated.
         */
        public void setData(List<TaskInfo> list) {
            this.list = list;
        }

        public int getCount() {
            return list.size();
        }

        public Object getItem(int arg0) {
            return arg0;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A recycled row reuses the views cached in its ViewHolder tag, so offline_item is
         * inflated only when convertView is null. A position outside the list skips binding and
         * returns convertView as given.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < list.size() && list.size() > 0) {
                ViewHolder holder;
                TextView tv_txt;
                Button statusBtn;
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = inflater.inflate(R.layout.offline_item, null);
                    statusBtn = (Button) convertView
                            .findViewById(R.id.offline_task_button);
                    tv_txt = (TextView) convertView
                            .findViewById(R.id.offline_task_name);
                    holder.statusBtn = statusBtn;
                    holder.nameTv = tv_txt;
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                    statusBtn = holder.statusBtn;
                    tv_txt = holder.nameTv;
                }
                final TaskInfo taskInfo = list.get(position);
                tv_txt.setText(taskInfo.getName());
                statusBtn.setText("离线该任务");
                // The listener is set on every bind, so a recycled button acts on the task now in
                // that row.
                statusBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle params = new Bundle();
                        // Both values become strings by concatenation, so a null name arrives as
                        // the text null.
                        params.putString("taskId", taskInfo.getTaskId() + "");
                        params.putString("taskName", taskInfo.getName() + "");
                        OfflineProgressFragment off = new OfflineProgressFragment();
                        off.setArguments(params);
                        // Adds the progress fragment on top of this one through BaseFragment.
                        addFragment(off);
                    }
                });
            }
            return convertView;
        }

        public class ViewHolder {
            public Button statusBtn;

            public TextView nameTv;
        }
    }

    /**
     * Back closes with finish(false) when this is the only fragment in the mediator, and with
     * finish() otherwise; in both cases the key is reported as not consumed. Other keys go to the
     * base class.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            int fragmentMediatorSize = getFragmentMediator().getCount();
            if (fragmentMediatorSize == 1) {
                finish(false);
            } else {
                finish();
            }
            return ret;
        }
        return super.onKeyDown(keyCode, event);
    }

}
