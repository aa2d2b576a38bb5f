/*
 * Shows the home screen's task list: a title bar, a banner pager and a row of three task-type
 * buttons on top of a pull-to-refresh list, plus a state view for empty or offline cases. Tasks
 * cached in a local FinalDb table are shown first, then requestTaskList fetches a page from the
 * server, and onFinish reconciles the reply with both the in-memory list and the database.
 * onFinish then posts a MSG_ code carrying a success flag, and handleMessage updates the list, the
 * state view and the pull layout's finish text. The shared state is taskInfos, pageIndex and
 * currentTaskType, which the button clicks, pull gestures, network changes and server replies all
 * read and change.
 */
package com.calvavik.client.business.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.base.Environments;
import com.calvavik.client.business.config.UiConfig;
import com.calvavik.client.business.task.RequestTaskList;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskList;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.framework.net.RequestFinishCallback;
import com.calvavik.client.framework.net.RequestServerManager;
import com.calvavik.client.framework.qr.QRCode;
import com.calvavik.client.framework.ui.CustomAlertDialog;
import com.calvavik.client.framework.ui.StateView;
import com.calvavik.client.framework.ui.UIUtil;
import com.calvavik.client.framework.ui.dialog.ProgressDialog;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.ui.pull.PullToRefreshLayout;
import com.calvavik.client.framework.util.DefineNotification;
import com.calvavik.client.framework.util.Helper;
import com.calvavik.client.framework.util.TestSetting;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

@SuppressLint("ResourceAsColor")
public final class HomeFragment extends BaseFragment implements PullToRefreshLayout.OnRefreshListener,
        RequestFinishCallback<TaskList> {

    private static final String TAG = HomeFragment.class.getSimpleName();
    /**
     * Request codes are passed as taskDirection to the server call and read back through
     * getRequestCode in onFinish to pick how the reply is merged: replace, refresh in place, or
     * append.
     */
    static final int REQUEST_TASK_LIST_NORMAL = 0;
    private static final int REQUEST_TASK_LIST_REFRESH = 1;
    private static final int REQUEST_TASK_LIST_MORE = 2;
    /**
     * Message codes posted by onFinish and switched on in handleMessage; their numbers overlap the
     * request codes but belong to a separate channel.
     */
    private static final int MSG_UPDATE_TASK_LIST = 0;
    private static final int MSG_REFRESH_FINISH = 1;
    private static final int MSG_LOAD_MORE_FINISH = 2;
    /**
     * Tasks per page; dispatchTouchEvent and updateTaskList also use it to decide whether
     * load-more is possible and where to scroll.
     */
    private static final int PAGE_SIZE = 10;
    private static int PAGE_START_INDEX = 1;
    /**
     * Fixed view id given to the title so the list and state view can be placed BELOW it with
     * RelativeLayout rules.
     */
    private static final int ID_HOME_TITLE = 1594556816;

    private HomeTitle homeTitle;
    private PullToRefreshLayout pullToRefreshLayout;
    private HomeTaskList homeTaskList;
    private HomeViewPager homeViewPager;
    private StateView stateView;

    private FinalDb taskDb;
    private List<TaskInfo> taskInfos;
    /**
     * Page most recently requested, starting at PAGE_START_INDEX; onLoadMore raises it and a
     * failed load-more lowers it again.
     */
    private int pageIndex = PAGE_START_INDEX;
    /**
     * Task type sent with each request: 1, 2 and 0 match the first, second and third header
     * buttons, and 1 matches the first button's initial highlight.
     */
    private int currentTaskType = 1;
    private ProgressDialog progressDialog;
    private DefineNotification notification;
    private Button btn1;
    private Button btn2;
    private Button btn3;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads tasks cached by earlier replies so the list can be filled before any network
        // result arrives.
        taskDb = FinalDb.create(MyApp.getApp(), "dbv9");
        taskInfos = taskDb.findAll(TaskInfo.class);
        if(taskInfos == null){
        	taskInfos = new ArrayList<TaskInfo>();
        }
        try {
            // The free space is returned in bytes and turned into megabytes; for example 150 MB is
            // under 200 and opens the clear-memory dialog. Any exception skips the check silently.
            long mem = Helper.getFreeMemory(MyApp.getApp(), UiConfig.ASSETS_LOG_BASE_PATH);
            long freeMemInM = mem / 1024 / 1024;
            if (freeMemInM < 200) {
                alertMessageDialog();
            }

        } catch (Exception e) {
        }
        DebugLog.d(TAG, "DB TaskInfo = " + taskInfos);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.dialog_message));
        // Cancelling the progress dialog re-enables the type buttons, which the click handlers
        // disable while a request is running.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setEnabled(true);
            }
        });
        notification = new DefineNotification(getActivity());
    }

    @Override
    public RelativeLayout onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout layout = super.onCreateView(inflater, container, savedInstanceState);
        // #Title
        Context context = getActivity();
        homeTitle = new HomeTitle(context, this);
        homeTitle.setId(ID_HOME_TITLE);
        homeTitle.setTitleText(MyApp.getApp().getResources().getString(R.string.task_all_title));
        homeTitle.notifyMessageChanged();
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, UIUtil.dip2px(context, 45));
        // Title row is 45 dp high and placed first, so the later BELOW rules have an anchor.
        appendView(homeTitle, layoutParams);
    	
        // #TaskList
        pullToRefreshLayout = (PullToRefreshLayout) inflater.inflate(R.layout.home_pul_listview, layout, false);
        pullToRefreshLayout.setOnRefreshListener(this);
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW, ID_HOME_TITLE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        appendView(pullToRefreshLayout, layoutParams);
        homeTaskList = (HomeTaskList) pullToRefreshLayout.findViewById(R.id.content_view);

        long width = Environments.getInstance().getScreenWidth();
        // Banner height is about a third of the screen width; on a 1080 pixel wide screen it is
        // 1080 × 0.327 = 353.16, cast to 353 pixels below.
        double heith = width*0.327;
        
        // #ViewPager
        homeViewPager = new HomeViewPager(context, this);
        homeViewPager.setBackgroundResource(R.drawable.home_viewpager);
        homeViewPager.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,(int)heith));
        //总的头部
        homeTaskList.addHeaderView(homeViewPager, null, false);
        //滚动头部
        LinearLayout header = initHeader();
        homeTaskList.addHeaderView(header);

        // The list must receive both headers before init, since the button header is built here
        // and the adapter data is the cached taskInfos.
        homeTaskList.init(this, taskInfos);
        
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.BELOW, ID_HOME_TITLE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Pushes the state view below the banner plus 90 dp, so empty or error messages appear
        // under the button row instead of over the headers.
        layoutParams.topMargin = (int) heith+UIUtil.dip2px(context,90);
        stateView = new StateView(context);
        appendView(stateView, layoutParams);

        // With no cached tasks, a request is sent only when online, otherwise the offline error is
        // shown; with cached tasks the list shows at once and an online device refreshes it
        // quietly.
        if (taskInfos.isEmpty()) {
            if (Environments.getInstance().isNetworkAvailable()) {
                String update = getResources()
                        .getString(R.string.myTaskFragment_update_in_progress);
                stateView.showProgress(update);
				stateView.goneStateView();
				requestTaskList(REQUEST_TASK_LIST_NORMAL, currentTaskType);
            } else {
                stateView.setshowImage(R.drawable.network_state);
                Resources resource = getResources();
                stateView.showError(resource
                        .getString(R.string.net_disconnected));
                stateView.goneStateView();
            }
        } else {
            goneStateView();
            if (Environments.getInstance().isNetworkAvailable())
            requestTaskList(REQUEST_TASK_LIST_NORMAL, currentTaskType);
        }
        layout.setBackgroundResource(R.color.white);
        return layout;
    }
    
    @Override
    public void onResume() { 
    	super.onResume();
    	// Each return to this screen resets the shared current task to a new empty TaskInfo, and
    	// isHome stays true only between onResume and onPause.
    	TaskManagerToZkt.getInstance().setCurrentTaskInfo(new TaskInfo());
    	Environments.getInstance().isHome = true;
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	Environments.getInstance().isHome = false;
    }
    
     /**
      * Builds the button row header: three buttons, each a third of the screen width and a
      * fourteenth of its height, for example 360 by 137 pixels on a 1080 by 1920 screen.
      */
     public LinearLayout initHeader(){
    	LinearLayout linerMain = new LinearLayout(getActivity());
    	linerMain.setOrientation(LinearLayout.VERTICAL);
    	RelativeLayout.LayoutParams layoutParamsView = new RelativeLayout.LayoutParams(
    			RelativeLayout.LayoutParams.FILL_PARENT, 1);// 高度为1的线的LayoutParams
		View viewLine = new View(getActivity());
		viewLine.setBackgroundResource(R.color.graydark);
		viewLine.setLayoutParams(layoutParamsView);
    	// 按钮水平排列
    	LinearLayout liner = new LinearLayout(getActivity());
    	liner.setOrientation(LinearLayout.HORIZONTAL);
    	int width = Environments.getInstance().getScreenWidth();
    	int height = Environments.getInstance().getScreenHeight();
    	LayoutParams layoutParams = new LayoutParams(width/3,height/14);
    	btn1 = new Button(getActivity());
    	btn1.setBackgroundResource(R.drawable.action_red_line_select);
    	btn1.setText(R.string.task_voice);
    	btn1.setTextSize(17);
    	btn1.setTextColor(Color.BLACK);
    	btn1.setLayoutParams(layoutParams);
    	btn2 = new Button(getActivity());
    	btn2.setBackgroundResource(R.drawable.action_red_line_unselect);
    	btn2.setText(R.string.task_picture);
    	btn2.setTextSize(17);
    	btn2.setTextColor(Color.GRAY);
    	btn2.setLayoutParams(layoutParams);
    	btn3 = new Button(getActivity());
    	btn3.setBackgroundResource(R.drawable.action_red_line_unselect);
    	btn3.setText(R.string.task_other);
    	btn3.setTextSize(17);
    	btn3.setTextColor(Color.GRAY);
    	btn3.setLayoutParams(layoutParams);
    	// Each click switches to a type, restarts from the first page, shows the progress dialog
    	// and disables all three buttons until handleMessage or a cancel re-enables them.
    	btn1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				currentTaskType = 1;
				pageIndex = PAGE_START_INDEX;
				progressDialog.show();
				setEnabled(false);//按钮切换的时候需要禁用，避免重复同时获取数据
				requestTaskList(REQUEST_TASK_LIST_NORMAL, 1);
				updateActionbar();
			}
		});
    	btn2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				currentTaskType = 2;
				pageIndex = PAGE_START_INDEX;
				progressDialog.show();
				setEnabled(false);
				requestTaskList(REQUEST_TASK_LIST_NORMAL, 2);
				updateActionbar();
			}
		});
    	btn3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				currentTaskType = 0;
				pageIndex = PAGE_START_INDEX;
				progressDialog.show();
				setEnabled(false);
				requestTaskList(REQUEST_TASK_LIST_NORMAL, 0);
				updateActionbar();
			}
		});
    	
    	liner.addView(btn1);
    	liner.addView(btn2);
    	liner.addView(btn3);
    	linerMain.addView(liner);
    	
    	return linerMain;
    }
    
    /**
     * Highlights the button matching currentTaskType in black with the selected background and
     * greys the other two; other values leave the buttons unchanged.
     */
    public void updateActionbar(){
    	if(currentTaskType == 1){
    		btn1.setTextColor(Color.BLACK);
    		btn2.setTextColor(getResources().getColor(R.color.graydarktext));
    		btn3.setTextColor(getResources().getColor(R.color.graydarktext));
    		btn1.setBackgroundResource(R.drawable.action_red_line_select);
    		btn2.setBackgroundResource(R.drawable.action_red_line_unselect);
    		btn3.setBackgroundResource(R.drawable.action_red_line_unselect);
    	}
    	else if(currentTaskType == 2){
    		btn2.setTextColor(Color.BLACK);
    		btn1.setTextColor(getResources().getColor(R.color.graydarktext));
    		btn3.setTextColor(getResources().getColor(R.color.graydarktext));
    		btn2.setBackgroundResource(R.drawable.action_red_line_select);
    		btn1.setBackgroundResource(R.drawable.action_red_line_unselect);
    		btn3.setBackgroundResource(R.drawable.action_red_line_unselect);
    	}
    	else if(currentTaskType == 0){
    		btn3.setTextColor(Color.BLACK);
    		btn2.setTextColor(getResources().getColor(R.color.graydarktext));
    		btn1.setTextColor(getResources().getColor(R.color.graydarktext));
    		btn3.setBackgroundResource(R.drawable.action_red_line_select);
    		btn1.setBackgroundResource(R.drawable.action_red_line_unselect);
    		btn2.setBackgroundResource(R.drawable.action_red_line_unselect);
    	}
    }
    
    /**
     * Enables or disables all three type buttons together, so no second type switch can start
     * while one request is pending.
     */
    public void setEnabled(boolean value){
    	btn1.setEnabled(value);
    	btn2.setEnabled(value);
    	btn3.setEnabled(value);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the notification with id 112 created through the DefineNotification field.
        notification.stopNotification(112);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (homeTaskList != null) {
            // Detaches the banner header and drops view references once the fragment is destroyed.
            homeTaskList.removeHeaderView(homeViewPager);
            homeTaskList = null;
        }
        pullToRefreshLayout = null;
        homeViewPager = null;
        stateView = null;
        System.gc();
    }

    /**
     * When online, stores taskType as current and sends an async request for pageIndex with
     * PAGE_SIZE items, with this fragment as the callback. Offline, it performs the same cleanup a
     * failed reply would: dismiss the dialog, re-enable buttons, empty the list, show the state
     * view and end a pending pull-to-refresh with failure text.
     */
    void requestTaskList(int taskDirection, int taskType) {
        if (Environments.getInstance().isNetworkAvailable()) {
            currentTaskType = taskType;
            RequestServerManager.asyncRequest(taskDirection, new RequestTaskList(taskType, pageIndex,
                    PAGE_SIZE), this);
        } else {
        	if(progressDialog!=null){
        		progressDialog.dismiss();
        	}
        	setEnabled(true);
            taskInfos.clear();
            updateTaskList();
            setStateView();
            if (taskDirection == REQUEST_TASK_LIST_REFRESH) {
                pullToRefreshLayout.refreshFinish(1,
                        getResources().getString(R.string.myTaskFragment_refresh_fail));
            }
        }
    }

    @Override
    public synchronized void onFinish(final TaskList taskList) {
        List<TaskInfo> taskList1 = new ArrayList<TaskInfo>();

        taskList1 = taskList.getTaskInfos();
            
        if (taskList.getHttpStatusCode() != 200) {
        	postShowToast(taskList.getDiscription());
        }
        boolean isSuccess = false;
        // Success means the reply carries at least one task; a null or empty list is a failure
        // whatever the status code.
        if(taskList1 !=null && !taskList1.isEmpty()){
        	isSuccess = true;	//请求成功
        	switch (taskList.getRequestCode()) {
            case REQUEST_TASK_LIST_NORMAL:
                if (isSuccess) {
                	//清空sqlite中的待更新数据（上次获取的数据）
                	for (TaskInfo taskInfo : taskInfos) {
                		taskDb.delete(taskInfo);
					}
                	//将APP运行内存中的当前数据全部清除，填充最新的数据
                	taskInfos = taskList1;
                	for (TaskInfo taskInfo : taskList1) {
                		taskDb.save(taskInfo);
					}
                }
            	postMessage(MSG_UPDATE_TASK_LIST, isSuccess);
                break;
            case REQUEST_TASK_LIST_REFRESH:
                if (isSuccess) {
                	//刷新是直接在原先的基础上将已经改变了状态的任务数据更新掉
                	taskInfos = taskList1;
                	for (TaskInfo taskInfo : taskInfos) {
            			taskDb.update(taskInfo, "taskId = "+taskInfo.getTaskId());
					}
                }
            	postMessage(MSG_REFRESH_FINISH, isSuccess);
                break;
            case REQUEST_TASK_LIST_MORE:
                if (isSuccess) {
                	// Load-more appends the new page to the list and saves each of its tasks.
                	taskInfos.addAll(taskList1);
                	for (TaskInfo taskInfo : taskList1) {
                		taskDb.save(taskInfo);
					}
                }
            	postMessage(MSG_LOAD_MORE_FINISH, isSuccess);
                break;
            default:
                break;
            }
        }else{
        	switch (taskList.getRequestCode()) {
        	case REQUEST_TASK_LIST_REFRESH:
        		postMessage(MSG_REFRESH_FINISH, isSuccess);
        		break;
        	case REQUEST_TASK_LIST_MORE:
        		// Undoes the increment onLoadMore made before requesting, so a retry asks for the
        		// same page again; for example, if page 3 returns nothing, pageIndex goes back to
        		// 2.
        		pageIndex--;
        		postMessage(MSG_LOAD_MORE_FINISH, isSuccess);
        		break;
        	// Failed normal loads and unknown request codes both end up as MSG_UPDATE_TASK_LIST
        	// with failure.
        	default:
        		postMessage(MSG_UPDATE_TASK_LIST, isSuccess);
        		break;
        	}
        }
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean dispatchTouchEvent;
        // Touches inside the banner stop the pull layout from intercepting them and disable both
        // pull directions, so horizontal paging does not start a refresh; such events are reported
        // handled without reaching the base class.
        if (UIUtil.isInMyView(ev, homeViewPager)) {
            // 切换到子ViewPager不进行刷新和加载
            pullToRefreshLayout.requestDisallowInterceptTouchEvent(true);
            homeTaskList.setCanPullDown(false);
            homeTaskList.setCanPullUp(false);
            dispatchTouchEvent = true;
        } else {
            pullToRefreshLayout.requestDisallowInterceptTouchEvent(false);
            homeTaskList.setCanPullDown(true);
            // Load-more is allowed only online and when at least a full page is shown; for
            // example, 7 tasks is fewer than 10, so pulling up is disabled.
            if (!Environments.getInstance().isNetworkAvailable() || taskInfos.size() < PAGE_SIZE) {
                // 当前显示数量不够一页，不需要上拉加载更多
                homeTaskList.setCanPullUp(false);
            } else {
                homeTaskList.setCanPullUp(true);
            }

            dispatchTouchEvent = super.dispatchTouchEvent(ev);
        }
        return dispatchTouchEvent;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false for the back key, reporting it unhandled here rather than passing it to
        // the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    /**
     * Pushes the list to the view and scrolls to the first row of the current page; for pageIndex
     * 3 that is row (3 − 1) × 10 = 20, and any value below 1 scrolls to the top.
     */
    private void updateTaskList() {
        homeTaskList.setData(taskInfos);
        homeTaskList.setVisibility(View.VISIBLE);
        if (pageIndex >= 1) {
            homeTaskList.setSelection((pageIndex - 1) * PAGE_SIZE);
        } else {
            homeTaskList.setSelection(0);
        }
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        // Pull-down restarts at the first page and re-requests the current type.
        pageIndex = PAGE_START_INDEX;
        requestTaskList(REQUEST_TASK_LIST_REFRESH, currentTaskType);
    }
    
  
    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
        // Load-more stops once pageIndex reaches TestSetting.TaskTestSettings.totalPageNumber and
        // ends the pull with the load-all text instead of requesting.
        if (pageIndex < TestSetting.TaskTestSettings.totalPageNumber) {

            pageIndex++;
            requestTaskList(REQUEST_TASK_LIST_MORE, currentTaskType);

        } else {

            String load_all = getResources().getString(
                    R.string.myTaskFragment_load_all);
            pullToRefreshLayout
                    .loadmoreFinish(1, load_all);
        }

    }

    @Override
    public boolean handleMessage(Message msg) {
        // After the fragment is finished, views are not touched and the message goes straight to
        // the base class.
        if (isFinished()) {
            return super.handleMessage(msg);
        }
        switch (msg.what) {
        case MSG_UPDATE_TASK_LIST:
        	// Runs after every normal load, success or not: re-enable buttons, close the dialog,
        	// then pick the list or the state view and re-sync the button highlight.
        	setEnabled(true);
            progressDialog.dismiss();
        	if((Boolean)msg.obj){
        		//如果集合中有任务记录，就直接显示。否则直接显示网络状态
        		if (taskInfos.size()>0) {
        			goneStateView();
        		}else{
        			// Kept only for the case where a success reply still leaves taskInfos empty.
        			taskInfos.clear();
        			setStateView();
        		}
        		updateTaskList();
        	}else{
        		taskInfos.clear();
        		updateTaskList();
        		setStateView();
        	}
         updateActionbar();
            break;
            // Refresh success shows the new list and finishes the pull with state 0 and success
            // text; failure keeps the old list and finishes with state 1.
            case MSG_REFRESH_FINISH:
                boolean sucess = (Boolean) msg.obj;
                if (sucess) {
                    updateTaskList();
                    goneStateView();

                    String refresh_succeed = getResources().getString(
                            R.string.myTaskFragment_refresh_succeed);
                    pullToRefreshLayout.refreshFinish(
                            0, refresh_succeed);

                } else {
                    String refresh_fail = getResources().getString(
                            R.string.myTaskFragment_refresh_fail);
                    pullToRefreshLayout.refreshFinish(1,
                            refresh_fail);
                }
                break;
            case MSG_LOAD_MORE_FINISH:
                boolean sucess1 = (Boolean) msg.obj;
                if (sucess1) {
                    updateTaskList();
                    goneStateView();
                    String load_succeed = getResources().getString(
                            R.string.myTaskFragment_load_succeed);
                    pullToRefreshLayout
                            .loadmoreFinish(0,
                                    load_succeed);

                } else {
                	// A failed load-more shows the failure text while pages remain below
                	// totalPageNumber, otherwise the load-all text.
                	if(pageIndex < TestSetting.TaskTestSettings.totalPageNumber){
                		String load_fail = getResources().getString(
                				R.string.myTaskFragment_load_fail);
                		pullToRefreshLayout.loadmoreFinish(1,
                				load_fail);
                	}else{
                		String load_fail = getResources().getString(
                				R.string.myTaskFragment_load_all);
                		pullToRefreshLayout.loadmoreFinish(1,
                				load_fail);
                	}
                }
                break;
        default:
            break;
        }

        return super.handleMessage(msg);
    }
    
    /**
     * Online, an empty list means no records, so the no-record image and text are shown without a
     * button; offline shows the network-disconnected image and error.
     */
    void setStateView() {
        if (Environments.getInstance().isNetworkAvailable()) {
            stateView.setshowImage(R.drawable.no_record);
            stateView.setVisibility(View.VISIBLE);
            stateView.showErrorTextOnly(getString(R.string.not_record));
            stateView.setButtonVisibility(false);
            stateView.goneStateView();
        } else {
            stateView.setVisibility(View.VISIBLE);
            stateView.setshowImage(R.drawable.network_state);
            Resources resource = getResources();
            stateView.showError(resource.getString(R.string.net_disconnected));
            stateView.goneStateView();
        }
    }
    /**
     * Hides the state view and makes sure the list is visible; used whenever there are tasks to
     * show.
     */
    void goneStateView() {
        stateView.setVisibility(View.GONE);
        homeTaskList.setVisibility(View.VISIBLE);
    }

    @Override
    protected boolean needAnimation() {
        // 主页不需要动画
        return false;
    }

    @Override
    public void onNetworkChange(boolean isNetworkAvailabe) {
        super.onNetworkChange(isNetworkAvailabe);
        // A returning connection reloads the current type only when nothing is shown, so a cached
        // or loaded list is kept.
        if (isNetworkAvailabe && taskInfos.isEmpty()) {
        	requestTaskList(REQUEST_TASK_LIST_NORMAL, currentTaskType);
        }
    }

    @Override
    protected void onFragmentResult(Bundle bundle) {
        super.onFragmentResult(bundle);
        // Coming back from a child fragment refreshes the title's message indicator, just as
        // onCreateView does when the title is built.
        homeTitle.notifyMessageChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 扫描二维码返回
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to QRCode so a scan started from this screen is handled after the
        // base class runs.
        QRCode.onActivityResult(getActivity(), requestCode, resultCode, data);
    }
    
    /**
     * Opens a cancelable black dialog without a close button, asking the user to clear memory;
     * onCreate shows it when free space is under 200 MB.
     */
    private  void alertMessageDialog() {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
        builder.setBackground(new ColorDrawable(Color.BLACK));
        builder.setCancelable(true);
        builder.setNeedCloseButton(false);
        builder.setTitle(R.string.clear_memory);
        builder.setMessage(R.string.clear_memory_content);
        
        builder.create().show();
        
    }
}
