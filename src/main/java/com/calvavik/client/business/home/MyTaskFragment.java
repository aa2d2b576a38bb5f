/*
 * Shows the signed-in user's tasks in two tabs, to-do and done, in a pull-to-refresh list with
 * paging. Each load goes through requestTask, which sends an asynchronous request built from the
 * shared static status and the current page. The callback merges or replaces the fragment's task
 * list, then posts a message that handleMessage handles on the UI side by updating the list view,
 * the state view and the pull layout. A separate Handler re-checks the empty, offline or
 * no-network state view. Tab clicks, pull-down refresh and pull-up load-more all reset or advance
 * pageIndex before they call requestTask.
 */
package com.calvavik.client.business.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.calvavik.client.R;
import com.calvavik.client.base.Environments;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.task.RequestMyTaskList;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskList;
import com.calvavik.client.business.task.WebTaskExcuteStateActivity;
import com.calvavik.client.framework.net.RequestFinishCallback;
import com.calvavik.client.framework.net.RequestServerManager;
import com.calvavik.client.framework.ui.StateView;
import com.calvavik.client.framework.ui.UIUtil;
import com.calvavik.client.framework.ui.dialog.ProgressDialog;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.ui.pull.PullToRefreshLayout;
import com.calvavik.client.framework.util.TestSetting;

import java.util.ArrayList;
import java.util.List;

public final class MyTaskFragment extends BaseFragment implements PullToRefreshLayout.OnRefreshListener, View.OnClickListener {

    private static final String TAG = MyTaskFragment.class.getSimpleName();

    /**
     * These are static and mutable, so the chosen status is shared by every instance: 1 means
     * to-do and 3 means done, as set in onClick.
     */
    private static int TASK_TYPE = 0;
    private static int TASK_STATUS = 1;
    private static final int TASK_TODO = 0;
    private static final int TASK_DONE = 1;

    private static final int PAGE_SIZE = 10;
    private static int PAGE_START_INDEX = 1;
    private MyTaskList listView;
    private PullToRefreshLayout pullToRefreshLayout;
    private ProgressDialog progressDialog;
    private StateView stateView,stateView2;
    /**
     * This list object is handed to the list view in init, but a full load or refresh later
     * replaces the reference, so the two stay in step only through updateTaskList and setData.
     */
    private List<TaskInfo> taskInfos = new ArrayList<TaskInfo>();
    private Button todoBtn, doneBtn;
    private boolean taskDo = true;
    private List<TaskInfo> taskInfoLate;
    /**
     * Message codes are 0 for the first load, 1 for a refresh, 2 for load-more and 10 for an
     * opened task's details, and both requestTask and handleMessage switch on them.
     */
    private static final int MSG_LOAD_DATA = 0;
    private static final int MSG_REFRESH = MSG_LOAD_DATA + 1;
    private static final int MSG_LOAD_MORE = MSG_LOAD_DATA + 2;
    private static final int MSG_REQUEST_TASK_INFO_FINISHED = 10;
    /**
     * This is a 1-based page number that starts at PAGE_START_INDEX and is sent with each request.
     */
    private int pageIndex = PAGE_START_INDEX;

    /**
     * This handler handles only MSG_REFRESH, and only by re-evaluating the state view. Code inside
     * the network callback uses it to get that update onto the thread that created the handler.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case MSG_REFRESH:
                    setStateView();
                    break;
            }
        };
    };

    @Override
    public RelativeLayout onCreateView(LayoutInflater inflater,
                                       ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout rootView = super.onCreateView(inflater, container,savedInstanceState);
        // The layout is inflated without attaching, and addContentView then places it inside the
        // base fragment's root.
        View view = inflater.inflate(R.layout.my_task, rootView, false);
        addContentView(view);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(
                R.string.dialog_message));
        return rootView;
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleText(R.string.myTaskFragment_title);
        hideTitleBackBtn();
        todoBtn = (Button) findViewById(R.id.btn_todo);
        todoBtn.setEnabled(false);
        todoBtn.setTextColor(Color.BLACK);
        todoBtn.setBackgroundResource(R.drawable.action_red_line_select);
        todoBtn.setOnClickListener(this);
        doneBtn = (Button) findViewById(R.id.btn_done);
        doneBtn.setBackgroundResource(R.drawable.action_red_line_unselect);
        doneBtn.setOnClickListener(this);
        pullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.content_view_todo);
        pullToRefreshLayout.setOnRefreshListener(this);// 下拉刷新监听事件
        listView = (MyTaskList) pullToRefreshLayout.findViewById(R.id.content_view);
        listView.init(this, taskInfos);
        Context context = getActivity();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.BELOW, R.id.nav_view);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        stateView = new StateView(context);
        appendView(stateView, lp);

        lp.topMargin = UIUtil.dip2px(context, 45.0);
        stateView2 = new StateView(context);
        appendView(stateView2, lp);
        stateView2.setVisibility(View.GONE);
        // The status is reset to to-do because the static value may still hold 3 from an earlier
        // instance where the done tab was chosen.
        TASK_STATUS = 1;
        initData();
    }

    /**
     * The request is sent only when the network is available and the user is logged in. Otherwise
     * the state view shows a network error with its button, or an offline message without one.
     */
    public void initData() {
        Environments.getInstance().isHome = true;
        if (Environments.getInstance().isNetworkAvailable() && UserManager.getInstance().getLogin().isLogin()) {
            requestTask(MSG_LOAD_DATA);
        } else if (!Environments.getInstance().isNetworkAvailable()) {
            if (stateView != null) {
                stateView.setshowImage(R.drawable.network_state);
                stateView.showError(getResources().getString(
                        R.string.net_disconnected));
                stateView.setButtonVisibility(true);
            }
        } else if (!UserManager.getInstance().getLogin().isLogin()) {
            if (stateView != null) {
                stateView.setshowImage(R.drawable.no_record);
                stateView.showError(getResources().getString(
                        R.string.myTaskFragment_offline));
                stateView.setButtonVisibility(false);
            }
        }
    }

    /**
     * With no network, only the image is swapped and the view shown. Otherwise the message depends
     * on login, and the view stays visible only while the task list is empty.
     */
    public void setStateView() {
        if (stateView != null) {
            if (!Environments.getInstance().isNetworkAvailable()) {
                stateView.setshowImage(R.drawable.network_state);
                stateView.setVisibility(View.VISIBLE);
            } else {
                if (UserManager.getInstance().getLogin().isLogin()) {
                    stateView.showError(getResources().getString(
                            R.string.not_record));
                } else {
                    stateView.showError(getResources().getString(
                            R.string.myTaskFragment_offline));
                }
                if (null == taskInfos || taskInfos.size() < 1) {
                    stateView.setVisibility(View.VISIBLE);
                    stateView.setshowImage(R.drawable.no_record);
                    stateView.setButtonVisibility(false);
                } else {
                    stateView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The network check comes first, so no progress dialog is left showing when the click is
        // rejected.
        if (!Environments.getInstance().isNetworkAvailable()) {
            showToast(R.string.net_disconnected);
            return;
        }
        if (progressDialog != null)
            progressDialog.show();
        switch (v.getId()) {
            case R.id.btn_todo:
                // Switching tabs restarts at page 1 with the tab's status, and the tab styling
                // changes right away, before the response arrives.
                pageIndex = PAGE_START_INDEX;
                TASK_STATUS = 1;
                requestTask(MSG_LOAD_DATA);
                tabListView(TASK_TODO);
                break;
            case R.id.btn_done:
                pageIndex = PAGE_START_INDEX;
                TASK_STATUS = 3;
                requestTask(MSG_LOAD_DATA);
                tabListView(TASK_DONE);
                break;
            default:
                break;
        }
    }

    @SuppressLint("ResourceAsColor")
    private boolean tabListView(int type) {
        switch (type) {
            case TASK_TODO:
                taskDo = true;
                todoBtn.setEnabled(false);
                todoBtn.setTextColor(Color.BLACK);
                todoBtn.setBackgroundResource(R.drawable.action_red_line_select);
                doneBtn.setEnabled(true);
                doneBtn.setTextColor(getResources().getColor(R.color.graydark));
                doneBtn.setBackgroundResource(R.drawable.action_red_line_unselect);
                setStateView();
                break;
            case TASK_DONE:
                taskDo = false;
                todoBtn.setEnabled(true);
                todoBtn.setTextColor(getResources().getColor(R.color.graydark));
                todoBtn.setBackgroundResource(R.drawable.action_red_line_unselect);
                doneBtn.setEnabled(false);
                doneBtn.setTextColor(Color.BLACK);
                doneBtn.setBackgroundResource(R.drawable.action_red_line_select);
                setStateView();
                break;
            default:
                break;
        }
        return true;
    }

    private void requestTask(final int msg) {
        switch (msg) {
            case MSG_LOAD_DATA:
                // Only the first load shows the progress text in the state view. Refresh and
                // load-more rely on the pull layout's own indicator.
                stateView.showProgress(getResources().getString(R.string.myTaskFragment_current_get_work));
                break;
            default:
                break;
        }
        // The request reads the static TASK_TYPE as a string, the static TASK_STATUS, pageIndex
        // and a page size of 10 at the moment it is sent.
        RequestServerManager.asyncRequest(0, new RequestMyTaskList(TASK_TYPE+"", TASK_STATUS, pageIndex, PAGE_SIZE), new RequestFinishCallback<TaskList>() {
            @Override
            public synchronized void onFinish(TaskList taskList) {
                if (progressDialog != null)
                    progressDialog.dismiss();
                if (taskList.isSuccessful()) {
                    if (msg == MSG_LOAD_DATA || msg == MSG_REFRESH) {
                        // A first load or a refresh replaces the whole list with the returned
                        // page.
                        taskInfos = taskList.getTaskInfos();
                    } else if (msg == MSG_LOAD_MORE) {
                        // skip tasks whose name is already in the list
                        List<TaskInfo> tempTasks = new ArrayList<TaskInfo>(taskInfos);
                        List<TaskInfo> tasks = taskList.getTaskInfos();
                        for(TaskInfo info : tasks) {
                            boolean exists = false;
                            for (TaskInfo old : tempTasks) {
                                if (TextUtils.equals(old.getName(), info.getName())) {
                                    exists = true;
                                    break;
                                }
                            }
                            if (!exists)
                                taskInfos.add(info);
                        }
                    }

                    // The merged list is put back into the result, so handleMessage receives the
                    // whole list and not just the new page.
                    taskList.setTaskInfos(taskInfos);
                    // handleMessage below switches on the same codes and reads the TaskList from
                    // msg.obj.
                    postMessage(msg, taskList);
                } else {
                    if (msg == MSG_LOAD_MORE) {
                        // A failed load-more undoes the increment made in onLoadMore, so the next
                        // pull retries the same page.
                        pageIndex--;
                    }
                    // A failed refresh or load-more is posted so the pull layout ends its spinner
                    // with a failure status. A failed first load gets only the toast and the
                    // state-view update.
                    if (msg != MSG_LOAD_DATA) {
                        postMessage(msg, taskList);
                    }
                    postShowToast(taskList.getDiscription());
                    // This local Message shadows the captured int msg, so from here msg refers to
                    // the Message.
                    Message msg = Message.obtain();
                    msg.what = MSG_REFRESH;
                    // This goes to the handler field, whose MSG_REFRESH only calls setStateView,
                    // and not to the fragment's handleMessage.
                    handler.sendMessage(msg);
                }
                // An empty list after any response also refreshes the state view, so a failure
                // with an empty list sends two such messages.
                if (taskInfos.size() <= 0) {
                    Message msg = Message.obtain();
                    msg.what = MSG_REFRESH;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        // A pull-down refresh always restarts from the first page.
        pageIndex = PAGE_START_INDEX;
        requestTask(MSG_REFRESH);
    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
        // Paging stops at TestSetting.TaskTestSettings.totalPageNumber. At that limit, load-more
        // ends with status 1 and the load-all text, and no request is sent.
        if (pageIndex < TestSetting.TaskTestSettings.totalPageNumber) {
            pageIndex++;
            requestTask(MSG_LOAD_MORE);
        } else {
            String load_fail = getResources().getString(R.string.myTaskFragment_load_all);
            pullToRefreshLayout.loadmoreFinish(1, load_fail);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // A finished fragment skips the UI updates but still passes the message to the base class.
        if (isFinished()) {
            return super.handleMessage(msg);
        }
        switch (msg.what) {
            case MSG_LOAD_DATA:
                TaskList taskList = (TaskList) msg.obj;
                List<TaskInfo> tasks = taskList.getTaskInfos();

                if (taskList.isSuccessful()) {
                    updateTaskList(tasks);
                    setStateView();
                } else {
                    stateView.showErrorTextOnly(getResources().getString(R.string.myTaskFragment_abnormal_server));
                }
                break;

            case MSG_REFRESH:
                TaskList refreshed = (TaskList) msg.obj;
                if (refreshed.isSuccessful()) {
                    updateTaskList(refreshed.getTaskInfos());
                    setStateView();
                    pullToRefreshLayout.refreshFinish(0, getResources().getString(R.string.myTaskFragment_refresh_succeed));
                } else {
                    pullToRefreshLayout.refreshFinish(1, getResources().getString(R.string.myTaskFragment_refresh_fail));
                }
                break;

            case MSG_LOAD_MORE:
                TaskList taskList_late = (TaskList) msg.obj;
                List<TaskInfo> tasks_late = taskList_late.getTaskInfos();
                if (taskList_late.isSuccessful()) {
                    updateTaskList(tasks_late);
                    setStateView();
                    // tasks_late is the merged list from requestTask, so the second text appears
                    // only when the whole list is empty.
                    if(tasks_late.size() > 0) {
                        String load_succeed = getResources().getString(R.string.myTaskFragment_load_succeed);
                        pullToRefreshLayout.loadmoreFinish(0, load_succeed);
                    } else {
                        String load_succeed = "已经加载全部";
                        pullToRefreshLayout.loadmoreFinish(0, load_succeed);
                    }

                } else {
                    String load_fail = getResources().getString(R.string.myTaskFragment_load_fail);
                    pullToRefreshLayout.loadmoreFinish(1, load_fail);
                    stateView.showErrorTextOnly(getResources().getString(R.string.myTaskFragment_abnormal_server));
                }
                break;

            // A successful task-info result opens WebTaskExcuteStateActivity with the task and
            // user info in a "params" bundle. Appending "" turns the id into a string and a null
            // name into "null".
            case MSG_REQUEST_TASK_INFO_FINISHED:
                TaskInfo taskInfo = (TaskInfo) msg.obj;
                if (taskInfo.isSuccessful()) {
                    Bundle params = new Bundle();
                    params.putString("taskId", taskInfo.getTaskId() + "");
                    params.putString("taskName", taskInfo.getName() + "");
                    params.putSerializable("userInfo", UserManager.getInstance().getLatestUserInfo());
                    params.putSerializable("taskInfo", taskInfo);
                    Activity activity = getActivity();
                    Intent intent = new Intent(activity, WebTaskExcuteStateActivity.class);
                    intent.putExtra("params", params);
                    activity.startActivity(intent);
                }
                break;

        }
        return super.handleMessage(msg);
    }

    /**
     * The list view is scrolled to the first item of the current page: with pageIndex 3 and
     * PAGE_SIZE 10, that is position 20. A null list shows the untreated-message error in the
     * state view instead.
     */
    private synchronized void updateTaskList(List<TaskInfo> taskInfoLate) {
        if (taskInfoLate != null) {
            listView.setData(taskInfoLate);
            listView.setVisibility(View.VISIBLE);
            if (pageIndex >= 1)
                listView.setSelection((pageIndex - 1) * PAGE_SIZE);
            else
                listView.setSelection(0);
        } else {
            stateView.goneStateView();
            stateView.showErrorNoButton(getResources().getString(R.string.myMessageFragment_untreated_message));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // These views are cleared on destroy, and the null checks on stateView elsewhere guard
        // against late callbacks.
        listView = null;
        pullToRefreshLayout = null;
        stateView = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is reported as not handled here, and the base class does not see it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch dispatched through the fragment turns off pull-down on the list before
        // normal dispatch continues.
        if (listView != null)
            listView.setCanPullDown(false);
        return super.dispatchTouchEvent(event);
    }
}
