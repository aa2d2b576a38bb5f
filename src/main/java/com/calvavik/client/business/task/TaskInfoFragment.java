/*
 * Shows one task's detail page and lets the user apply for the task, run it, or open its status
 * page. onCreate restores the task id, invite code and TaskInfo from the arguments or from saved
 * state. onViewCreated loads the task's web page from an address built from that id. Each onResume
 * and each return of the network fetches the task info again and then its serial number. Server
 * callbacks hand their results to handleMessage through postMessage keyed by the MSG_ codes, and
 * handleMessage updates the buttons or starts the next screen; the three click paths chain
 * requests the same way.
 */
package com.calvavik.client.business.task;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.base.Environments;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.account.login.LoginActivity;
import com.calvavik.client.business.account.login.ProgressWebView;
import com.calvavik.client.framework.net.RequestFinishCallback;
import com.calvavik.client.framework.net.RequestResult;
import com.calvavik.client.framework.net.RequestServerManager;
import com.calvavik.client.framework.share.ShareContent;
import com.calvavik.client.framework.share.ShareDialog;
import com.calvavik.client.framework.ui.CustomDialog;
import com.calvavik.client.framework.ui.StateView;
import com.calvavik.client.framework.ui.dialog.DeceiveChangeHintDialog;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.util.ClickChecker;
import com.calvavik.client.framework.util.FileUtils;
import com.calvavik.client.framework.util.TestSetting;
import com.calvavik.client.framework.util.WebviewCallback;
import com.calvavik.client.framework.util.WebviewUtils;
import com.tencent.stat.StatService;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * @class describe show task descriptioninformation and apply to excute the task.
 * 
 */
public final class TaskInfoFragment extends BaseFragment implements View.OnClickListener,WebviewCallback{

	/**
	 * Message codes passed to postMessage and dispatched in handleMessage; each must stay distinct
	 * so the switch there picks the right branch.
	 */
	private static final int MSG_REQUEST_TASK_INFO_FINISHED = 10; // request task info finished

	private static final int MSG_REQUEST_APPLY_FOR_TASK_SUCCESS = 11;

	private static final int MSG_REQUEST_APPLY_FOR_TASK_FAIL = 12;
	
	/**
	 * Both serial-number codes follow a successful serial-number lookup; this one starts the task
	 * through TaskEntryActivity, while the _TOWEB one opens WebTaskExcuteStateFragment.
	 */
	private static final int MSG_REQUEST_SERIAL_NUMBER_SUCCESS = 13;

	private static final int MSG_REQUEST_SERIAL_NUMBER_SUCCESS_TOWEB = 14;
	
	/**
	 * Static, so it is shared by every instance of this fragment and guards the execute button;
	 * the back key uses the per-instance clickChecker below.
	 */
	private static final ClickChecker CLICK_CHECKER = new ClickChecker(1500);

	private ProgressWebView taskDetailText;

	private ScrollView layout;

	private StateView stateView;

	private Button excuteBt;
	
	private Button statusBt;
	
	/**
	 * Replaced whenever a task-info request succeeds, and set to null in onDestroy, so the async
	 * callbacks check it for null before use.
	 */
	private TaskInfo taskInfo = new TaskInfo();
	
	private String taskId = "";
	
	private String inviteCode = "";

	private UserInfo userInfo = new UserInfo();
	
	private String address = "";

	private ClickChecker clickChecker = new ClickChecker();
	
	/**
	 * Set before the hint dialog is shown so that later task-info results do not show it again; it
	 * is not written to saved state, so a recreated fragment can show it once more.
	 */
	private AtomicBoolean isHintDialogShowed = new AtomicBoolean(false);

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only these three values survive recreation; userInfo is read again from UserManager in
		// onCreate.
		outState.putSerializable("taskInfo", taskInfo);
		outState.putString("taskId", taskId);
		outState.putString("inviteCode", inviteCode);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userInfo = UserManager.getInstance().getLatestUserInfo();
		// The first creation takes values from the arguments, which must hold a numeric "taskId"
		// string, since Integer.parseInt throws on a null or non-numeric value before the null
		// checks below run.
		if (savedInstanceState == null) {
			Bundle bundle = getArguments();
			taskId = bundle.getString("taskId");
			inviteCode = bundle.getString("inviteCode");
			taskInfo = new TaskInfo();
			// For example, a "taskId" of "42" gives a TaskInfo whose id is 42, which onViewCreated
			// then puts into the page address.
			taskInfo.setTaskId(Integer.parseInt(taskId));
		} else {
			taskId = savedInstanceState.getString("taskId");
			inviteCode = savedInstanceState.getString("inviteCode");
			taskInfo = (TaskInfo) savedInstanceState.getSerializable("taskInfo");
		}
		// Turns missing values into empty strings so later string concatenation and requests never
		// receive null.
		if (taskId == null) {
			taskId = "";
		}
		if (inviteCode == null) {
			inviteCode = "";
		}
		
		// The enter-page event is sent to StatService only on first creation, not again after a
		// configuration change restores the fragment.
		if (savedInstanceState == null) {
			Properties properties=new Properties();
			properties.put("action", "enter_task_info_page");
			properties.put("task_id", taskId);
			if(UserManager.getInstance().getLogin().isLogin()){
				properties.put("user_id", UserManager.getInstance().getUserInfo().getUserId());
			}
			properties.put("os_version", Environments.getInstance().getOSVersionName());
			properties.put("phone_model", Environments.getInstance().getPhoneModel());
			StatService.trackCustomKVEvent(getActivity(), "task", properties);
		}
	}

	@Override
	public RelativeLayout onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout rootView = super.onCreateView(inflater, container,savedInstanceState);
		addContentView(inflater.inflate(R.layout.task_detail, rootView, false));
		return rootView;
	}


	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitleText(R.string.taskInfoFragment_taskDetail);

		excuteBt = (Button) view.findViewById(R.id.excute_task_bt);
		excuteBt.setOnClickListener(this);
		
		statusBt = (Button) view.findViewById(R.id.excute_task_status);
		statusBt.setOnClickListener(this);

		taskDetailText = (ProgressWebView) view.findViewById(R.id.taskDetail);

		taskDetailText.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}
		});

		layout = (ScrollView) view.findViewById(R.id.scrollView1_taskdetail_layout);
		stateView= (StateView) view.findViewById(R.id.task_detail_state_view);
		
		long time = System.currentTimeMillis();
		// The current time is added to the query so each load has a different address.
		address = "http://app.example/device/task_info.html?id=" + taskInfo.getTaskId() + "&version="
				+ Environments.getInstance().getMyVersionCode() + "&os=1&time=" + time;
		// With no network the page is not loaded and the state view shows the disconnected message
		// instead; onNetworkChange later fetches only the task info, not the page.
		if (Environments.getInstance().isNetworkAvailable()) {
			stateView.setVisibility(View.GONE);
			loadUrl();
			// Passes this fragment as the WebviewCallback, whose isValid reports whether the
			// address is usable.
			new WebviewUtils(address,this);
		}else {
			stateView.setVisibility(View.VISIBLE);
			stateView.setshowImage(R.drawable.network_state);
			Resources resource=MyApp.getApp().getResources();
			stateView.showError(resource.getString(R.string.net_disconnected));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		requestTaskInfo(taskId);
		// Clears the current task held by TaskManagerToZkt each time the page becomes visible, and
		// again in onDestroy.
		TaskManagerToZkt.getInstance().setCurrentTaskInfo(new TaskInfo());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		TaskManagerToZkt.getInstance().setCurrentTaskInfo(new TaskInfo());
		// Dropping the views and taskInfo here is why the request callbacks and handleMessage
		// guard against a finished fragment or a null taskInfo.
		stateView=null;
		taskDetailText=null;
		layout=null;
		excuteBt=null;
		taskInfo=null;
	}
	
	/**
	 * request task information from server
	 */
	private void requestTaskInfo(String taskId) {
		RequestServerManager.asyncRequest(0,
				new RequestTaskInfo(taskId),new RequestFinishCallback<TaskInfo>() {
					@Override
					public void onFinish(TaskInfo result) {
						// The result goes to handleMessage, which updates the buttons; the
						// serial-number request is chained after it so the number is fetched on
						// every refresh.
						postMessage(MSG_REQUEST_TASK_INFO_FINISHED, result);
						requestTaskNumber();
						if(result != null){
							FileUtils.writeLogFileSdcardUser(result.getName() + "", userInfo);
						}
					}
				});
	}

	/**
	 * apply for task from server
	 */
	private void applyForTask(String taskId, String inviteCode) {
		// Stops repeat applies while the request is pending; it is enabled again by the success or
		// failure message.
		excuteBt.setEnabled(false);
		RequestServerManager.asyncRequest(0,
				new RequestApplyForTask(taskId, inviteCode),
				new RequestFinishCallback<RequestResult>() {
					@Override
					public void onFinish(RequestResult result) {
						if (result.isSuccessful()) {
							// get the task execute status
							TaskInfo tempTaskInfo = RequestServerManager.syncRequest(new RequestTaskInfo(taskId));
							// After a successful apply, the task info is fetched again
							// synchronously inside the callback so taskInfo holds the new
							// execution state; a failed fetch keeps the old value.
							if (tempTaskInfo.isSuccessful()) {
								taskInfo = tempTaskInfo;
							}
							postMessage(MSG_REQUEST_APPLY_FOR_TASK_SUCCESS,result.getDiscription());
							TaskInfo currentTaskInfo = taskInfo;
							// Type 4 tasks skip the serial-number request here; for them onClick
							// sends requestBindMessage before applying.
							if(currentTaskInfo != null && currentTaskInfo.getType() != 4){
								requestTaskNumber();
							}
						} else {
							postMessage(MSG_REQUEST_APPLY_FOR_TASK_FAIL, result.getDiscription());
						}
						FileUtils.writeLogFileSdcardUser(result.getDiscription(), userInfo);
					}
				});
	}
	/**
	 * send the message to server to bind taskinfo
	 */
	private void requestBindMessage() {
		RequestServerManager.asyncRequest(0,
				new RequestTaskBindMessage(taskInfo.getTaskId()+""),
				new RequestFinishCallback<RequestResult>() {

					@Override
					public void onFinish(RequestResult result) {
						
						// On success the returned description is logged and stored in
						// TestSetting.TaskTestSettings.TaskJsonStepsHtml for later use.
						if(result.isSuccessful()){
							FileUtils.writeLogFileSdcardUser(result.getDiscription(), userInfo);
							TestSetting.TaskTestSettings.TaskJsonStepsHtml=result.getDiscription();
						}
					}
		});
	}

	private void requestTaskNumber() {//请求流水号
		// Only stores the number on taskInfo; unlike the click paths it posts no message and shows
		// nothing when the number is zero or the request fails.
		if(taskInfo != null){
			RequestServerManager.asyncRequest(0,
					new RequestSeriesNumber(taskInfo.getTaskId()+""),
					new RequestFinishCallback<SeriesNumber>() {

						@Override
						public void onFinish(SeriesNumber result) {
							if (result.isSuccessful()) {
								if (null != userInfo) {
									try{
										// taskInfo is checked again because the fragment may have
										// been destroyed while the request was running.
										if(taskInfo != null){
											taskInfo.setSeriesNumber(result.getUserSeriesNumber());
											FileUtils.writeLogFileSdcardUser(userInfo.getUserName()+result.getDiscription(), userInfo);
										}
									}catch(Exception e){
										
									}
								}
							}
						}

					});
		}
	}

	/*
	 * 执行按钮：防止重复点击；无网络时提示网络信息；未登录时弹出登录提示对话框；
	 * 未申请任务时申请任务；已申请任务时获取流水号，再检查版本后执行任务，否则提示更新。
	 * 状态按钮：获取流水号后进入任务执行状态页面。
	 */
	@Override
	public void onClick(View v) {
		// Execute-button flow: network check, login check, optional bind for type 4, then apply
		// when the user has no project entry (getPersonInProjectId() == 0) or, when one exists,
		// obtain a serial number before starting the task.
		switch (v.getId()) {
		case R.id.excute_task_bt:
			// A click within the static checker's limit is dropped without any message.
			if(!CLICK_CHECKER.isClickTooMuch()){
				if (!Environments.getInstance().isNetworkAvailable()) {
					showToast(R.string.net_disconnected);
					return;
				}
				
				if (!UserManager.getInstance().getLogin().isLogin()) {
					checkLoginShowDialog(getActivity());
					return;
				}
				
				// The bind request runs in addition to the apply or execute steps below, not in
				// place of them.
				if(taskInfo.getType() == 4){
					requestBindMessage();
				}
				
				if (taskInfo.getPersonInProjectId() == 0) {
					applyForTask(taskId, inviteCode);
				} else {
					int scrollY = layout.getScrollY();
					int height = layout.getHeight();
					int measuredHeight = layout.getChildAt(0).getMeasuredHeight();
					DebugLog.d(getTag(), "scrollY = "+scrollY);
					DebugLog.d(getTag(), "height = "+height);
					DebugLog.d(getTag(), "measuredHeight = "+measuredHeight);
					
					// A zero serial number means none is known yet, so one is requested; a stored
					// nonzero number goes straight to the execution message.
					if(taskInfo.getSeriesNumber() == 0){
						RequestServerManager.asyncRequest(0,
								new RequestSeriesNumber(taskInfo.getTaskId()+""),
								new RequestFinishCallback<SeriesNumber>() {

									@Override
									public void onFinish(SeriesNumber result) {
										String content = result.getDiscription();
										FileUtils.writeLogFileSdcardUser(content, userInfo);
										if (result.isSuccessful() && taskInfo != null) {
											int uerSeriesNumber = result.getUserSeriesNumber();
											taskInfo.setSeriesNumber(uerSeriesNumber);
											// The server can succeed yet return 0, which is
											// treated like a failure: show its description, or the
											// "no grant number" string when the description is
											// empty.
											if (uerSeriesNumber != 0) {
												postMessage(
														MSG_REQUEST_SERIAL_NUMBER_SUCCESS, null);
											} else {
												if(content != null && !"".equals(content)){
													postShowToast(content);
												}else{
													postShowToast(R.string.taskInfoFragment_none_grantNumber);
												}
											}
										} else {
											if(content != null && !"".equals(content)){
												postShowToast(content);
											}else{
												postShowToast(R.string.taskInfoFragment_none_grantNumber);
											}
										}
									}

								});
					}else {
						postMessage(MSG_REQUEST_SERIAL_NUMBER_SUCCESS,null);
					}
				}
			}
			break;
		case R.id.excute_task_status:
			if (!Environments.getInstance().isNetworkAvailable()) {
				showToast(R.string.net_disconnected);
			}else {
				// Same lookup as the execute path, but a nonzero number opens the status page
				// through MSG_REQUEST_SERIAL_NUMBER_SUCCESS_TOWEB; unlike that path there is no
				// click or login check here.
				if(taskInfo.getSeriesNumber() == 0){
					RequestServerManager.asyncRequest(0,
							new RequestSeriesNumber(taskInfo.getTaskId()+""),
							new RequestFinishCallback<SeriesNumber>() {

								@Override
								public void onFinish(SeriesNumber result) {
									String content = result.getDiscription();
									FileUtils.writeLogFileSdcardUser(content, userInfo);
									if (result.isSuccessful() && taskInfo != null) {
										int uerSeriesNumber = result.getUserSeriesNumber();
										taskInfo.setSeriesNumber(uerSeriesNumber);
										if (uerSeriesNumber != 0) {
											postMessage(
													MSG_REQUEST_SERIAL_NUMBER_SUCCESS_TOWEB, null);
										} else {
											if(content != null && !"".equals(content)){
												postShowToast(content);
											}else{
												postShowToast(R.string.taskInfoFragment_none_grantNumber);
											}
										}
									} else {
										if(content != null && !"".equals(content)){
											postShowToast(content);
										}else{
											postShowToast(R.string.taskInfoFragment_none_grantNumber);
										}
									}
								}

							});
				}else {
					postMessage(MSG_REQUEST_SERIAL_NUMBER_SUCCESS_TOWEB, null);
				}
			}
			break;
		case R.id.title_bar_right_image:
					if(UserManager.getInstance().getLogin().isLogin()){
						ShareContent content = new ShareContent();
						// The invite code and task id are appended to the default link, e.g.
						// invite code "AB" and task id "42" give the link followed by
						// "AB&task_id=42".
						content.setLinkUrl(content.getLinkUrl() + taskInfo.getInviteCode() + "&task_id=" + taskId);
						content.setWhere("taskinfo");
						ShareDialog dialog = new ShareDialog(getActivity(), getRootView(), content);
						dialog.show(Gravity.BOTTOM, 0, 0, 0);
					}else {
						showToast("请您登录后再分享，谢谢！");
					}
			
			break;
		default:
			break;
		}

	}


	private void checkLoginShowDialog(Activity activity) {
		CustomDialog.Builder builder = new CustomDialog.Builder(activity);
		builder.setMessage(R.string.dialog_login_return);
		builder.setVisibility(false, true, true);
		builder.setTitle(R.string.title_alert);
		builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Opens the login screen; after returning, onResume requests the task info again,
				// so the buttons reflect the login.
				startActivity(new Intent(getActivity(), LoginActivity.class));
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builder.create().show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed; a press within the checker's limit does nothing,
		// otherwise the hosting activity is finished.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (clickChecker.isClickTooMuch()) {
				return result;
			}
			getActivity().finish();
			return result;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	public void onNetworkChange(boolean isNetworkAvailabe) {
		super.onNetworkChange(isNetworkAvailabe);
		if (isNetworkAvailabe) {
			Context context = getActivity();
			// Skips the refresh when the fragment is no longer attached to an activity.
			if (context != null) {
				requestTaskInfo(taskId);
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean result = false;
		// Once the fragment is finished no view is touched; the message is only passed to the base
		// handler.
		if (isFinished()) {
			result = super.handleMessage(msg);
			return result;
		}
		switch (msg.what) {
		case MSG_REQUEST_TASK_INFO_FINISHED:
			TaskInfo tempTaskInfo = (TaskInfo) msg.obj;
			// A failed fetch keeps the previous taskInfo but still runs the button logic below
			// with the failed result.
			if (tempTaskInfo.isSuccessful()) {
				taskInfo = tempTaskInfo;
				stateView.setVisibility(View.GONE);
			} else {
				Resources resource=MyApp.getApp().getResources();
				stateView.showError(resource.getString(R.string.net_disconnected));
				showToast(tempTaskInfo.getDiscription());
			}
			
			layout.setVisibility(View.VISIBLE);
			excuteBt.setVisibility(View.VISIBLE);
			
			// The default label is placed first but is reached only for statuses other than GOING,
			// REVIEWING and FINISHED; it picks "apply" or "execute" from login and project
			// membership and shows the status button only for a member.
			switch (tempTaskInfo.getStatus()) {
				default:
					excuteBt.setEnabled(true);
					if (!UserManager.getInstance().getLogin().isLogin()) {
						excuteBt.setVisibility(View.VISIBLE);
						excuteBt.setText(R.string.task_apply);
						statusBt.setVisibility(View.GONE);
					}else {
						if (tempTaskInfo.getPersonInProjectId() == 0) {
							excuteBt.setVisibility(View.VISIBLE);
							excuteBt.setText(R.string.task_apply);
							statusBt.setVisibility(View.GONE);
						} else{
							excuteBt.setVisibility(View.VISIBLE);
							excuteBt.setText(R.string.task_execution);
							statusBt.setVisibility(View.VISIBLE);
							statusBt.setVisibility(View.VISIBLE);
						}
					}
					break;
				case TaskStatus.GOING:
					excuteBt.setText(R.string.task_execution);
					excuteBt.setEnabled(true);
					break;
				case TaskStatus.REVIEWING:
					excuteBt.setText(R.string.myTaskFragment_task_checking);
					excuteBt.setEnabled(false);
					break;
				case TaskStatus.FINISHED:
					excuteBt.setText(R.string.myTaskFragment_task_finish);
					excuteBt.setEnabled(false);
					break;
			}
			
			// The hint dialog is offered at most once per instance, after the first task-info
			// result.
			if(!isHintDialogShowed.get()){
				showHintDialog(getActivity());
			}
			
			break;
		case MSG_REQUEST_APPLY_FOR_TASK_SUCCESS:
			// After applying, the user has a project entry, so both the execute and status buttons
			// are shown.
			excuteBt.setVisibility(View.VISIBLE);
			statusBt.setVisibility(View.VISIBLE);
			excuteBt.setText(R.string.task_execution);
			excuteBt.setEnabled(true);
			
			break;
			
		case MSG_REQUEST_APPLY_FOR_TASK_FAIL:
			// The server description is shown when present, otherwise the network-disconnected
			// message.
			excuteBt.setEnabled(true);
			String discription = (String) msg.obj;
			if(discription != null && !"".equals(discription)){
				showToast(discription);
			}else{
				showToast(R.string.net_disconnected);
			}
			break;
			
		case MSG_REQUEST_SERIAL_NUMBER_SUCCESS:
			// CheckVersion decides whether this app version can run the task; if not, the user is
			// told to download a new version instead of starting it.
			if(CheckVersion.isCurrentVersion2(taskInfo)){
				//若符合条件，则去执行任务
				Bundle bundle = new Bundle();
				bundle.putSerializable("userInfo", userInfo);
				bundle.putSerializable("taskInfo", taskInfo);
				bundle.putInt("entryTag", 1);
				Intent intent = new Intent(getActivity(),TaskEntryActivity.class);
				intent.putExtra("params", bundle);
				getActivity().startActivity(intent);
				FileUtils.writeLogFileSdcardUser("执行任务！", userInfo);
			}else {
				FileUtils.writeLogFileSdcardUser("您好，执行该任务需要下载新版本，请去应用宝下载！", userInfo);
				showToast("您好，执行该任务需要下载新版本，请去应用宝下载！");
			}
			break;
		case MSG_REQUEST_SERIAL_NUMBER_SUCCESS_TOWEB:
				// The status page receives the task id and name as strings along with the current
				// user and task info.
				Bundle bundle = new Bundle();
				bundle.putString("taskId", ""+taskInfo.getTaskId());
				bundle.putString("taskName",""+taskInfo.getName());
				bundle.putSerializable("userInfo",UserManager.getInstance().getUserInfo());
				bundle.putSerializable("taskInfo",taskInfo);
				WebTaskExcuteStateFragment stateFragment=new WebTaskExcuteStateFragment();
				stateFragment.setArguments(bundle);
				addFragment(stateFragment);
			
			break;
		default:
			break;
			
		}

		result = super.handleMessage(msg);
		return result;
	}

	
	
	private void showHintDialog(Activity activity) {
		isHintDialogShowed.set(true);
		// The setting "CHANGE_DECEIVE" defaults to true, so the dialog appears unless that setting
		// has been set to false.
		boolean isHint = MyApp.getApp().getSetting().getBoolean("CHANGE_DECEIVE", true);
		if(isHint){
			DeceiveChangeHintDialog hintDialog = new DeceiveChangeHintDialog(activity);
			hintDialog.show(Gravity.BOTTOM, 0, 0, 0);
		}
		
	}

	@Override
	public void isValid(boolean hasAddress) {
		// Called through WebviewCallback; a missing address replaces the page with the error
		// state, and the title is reset in both cases.
		if (!hasAddress) {
			noValid(R.string.webview_error);
		}
		setTitleText(R.string.taskInfoFragment_taskDetail);
	}

	/**
	 * Shows the given string resource as an error in the state view, with the network image.
	 */
	public void noValid(int error) {
		stateView.setVisibility(View.VISIBLE);
		stateView.setshowImage(R.drawable.network_state);
		Resources resource=MyApp.getApp().getResources();
		stateView.showError(resource.getString(error));
	}

	@SuppressLint("SetJavaScriptEnabled")
	void loadUrl() {
		// JavaScript is enabled before the load so scripts in the task page run; taskDetailText
		// must already be bound, so this is called only after the views are found in
		// onViewCreated.
		taskDetailText.getSettings().setJavaScriptEnabled(true);
		taskDetailText.loadUrl(address);
	}
	
}
