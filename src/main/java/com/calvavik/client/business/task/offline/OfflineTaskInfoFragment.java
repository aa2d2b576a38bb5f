/*
 * Shows an offline recording task's detail page and starts the task. The page text is fixed HTML,
 * loaded into the WebView through the handler. The execute button reads the task's stepJson config
 * from the user's task folder and fills taskInfo from it. It then picks the first unfinished
 * downloaded series and creates the named TaskHandler by reflection to run the task. The status
 * button opens RecordTaskStatusFragment with the task and user. taskInfo, userInfo and inviteCode
 * come from the arguments on first creation and from the saved bundle afterwards.
 */
package com.calvavik.client.business.task.offline;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.base.Environments;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.task.TaskHandler;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.business.task.template.TemplateInfo;
import com.calvavik.client.business.task.template.record.RecordTaskStatusFragment;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.util.FileUtils;
import com.calvavik.client.framework.util.Helper;
import com.tencent.stat.StatService;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OfflineTaskInfoFragment extends BaseFragment implements View.OnClickListener
{
	private final static String TAG = OfflineTaskInfoFragment.class
			.getSimpleName();
	
	private String taskId = "";
	private UserInfo userInfo;
	private TaskInfo taskInfo;
	private TextView taskNameText;
	private WebView taskDetailText;
	private Button excuteBt;
	private Button excuteStatus;
	private String inviteCode = "";
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable("taskInfo", taskInfo);
		outState.putSerializable("userInfo", userInfo);
		outState.putString("inviteCode", inviteCode);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null)
		{
			Bundle bundle = getArguments();
			userInfo = (UserInfo) bundle.getSerializable(OfflineFragment.KEY_USER_INFO);
			taskInfo = (TaskInfo) bundle.getSerializable(OfflineFragment.KEY_TASK_INFO);
			inviteCode = bundle.getString("inviteCode");
		}
		else
		{
			inviteCode = savedInstanceState.getString("inviteCode");
			userInfo = (UserInfo) savedInstanceState.getSerializable(OfflineFragment.KEY_USER_INFO);
			taskInfo = (TaskInfo) savedInstanceState.getSerializable(OfflineFragment.KEY_TASK_INFO);
		}
		if(taskInfo != null)
			taskId = "" + taskInfo.getTaskId();
		if(taskId ==null)
			taskId = "";
		// getString returns null for a missing key, so inviteCode falls back to "".
		if(inviteCode ==null)
			inviteCode = "";
		
		// The analytics event is sent only on first creation, not when the fragment is restored.
		if(null == savedInstanceState)
		{
			Properties p = new Properties();
			p.put("action", "enter_task_info_page");
			p.put("task_id", taskId);
			// user_id is added only when a user is logged in.
			if(UserManager.getInstance().getLogin().isLogin())
			{
				p.put("user_id", UserManager.getInstance().getUserInfo().getUserId());
			}
			p.put("os_version", Environments.getInstance().getOSVersionName());
			p.put("phone_model", Environments.getInstance().getPhoneModel());
			StatService.trackCustomKVEvent(getActivity(), "task", p);
		}
	}

	@Override
	public RelativeLayout onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		RelativeLayout rootView = super.onCreateView(inflater, container, savedInstanceState);
		addContentView(inflater.inflate(R.layout.offline_task_detail, rootView, false));

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		setTitleText(R.string.taskInfoFragment_taskDetail);
		excuteBt = (Button) view.findViewById(R.id.offline_excute_task_bt);
		excuteBt.setOnClickListener(this);
		excuteStatus = (Button) view.findViewById(R.id.offline_excute_task_status);
		excuteStatus.setOnClickListener(this);
		taskNameText = (TextView) view.findViewById(R.id.task_name);
		taskDetailText = (WebView) view.findViewById(R.id.taskDetail);
	    
	    taskNameText.setText("普通话录音");
		
		excuteBt.setVisibility(View.VISIBLE);
		loadTaskDetail();
	}
	
	public void loadTaskDetail(){
		// Posting what=1 from a worker thread makes the WebView load happen in the handler on the
		// UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				msg.what = 1;
				handler.sendMessage(msg);
			}
		}).start();
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// 加载任务说明
	        	String str = "<p style=\"line-height: 28px; font-size: 16px;\" data-mce-style=\"font-size: 16px; line-height: 28px;\"><strong>具体要求：<br></strong></p><p style=\"line-height: 24px; font-size: 14px;\" data-mce-style=\"font-size: 14px; line-height: 24px;\">必须使用标准普通话，年龄在16岁以上，严格按照提示文本进行录音，每人需要录音30句。 内部测试对外只发送100个号码，想要一睹为快的请尽快申请了。<span style=\"color: red;\" data-mce-style=\"color: red;\">领取任务后请在三天之内完成，否则系统会收回你的授权编号。</span></p><p style=\"line-height: 28px; font-size: 16px;\" data-mce-style=\"font-size: 16px; line-height: 28px;\"><strong>录音规则：</strong></p><p style=\"line-height: 24px; font-size: 14px;\" data-mce-style=\"font-size: 14px; line-height: 24px;\"><span style=\"color: red; font-size: 16px; font-weight: bold;\" data-mce-style=\"font-size: 16px; font-weight: bold; color: red;\">录音前，请确认手机的按键音已经修改为静音，这点很重要！</span>（该设置在“系统设置”下的“声音”下把 “触摸提示音”去掉即可） <br>1. 请选择在一个安静，不受干扰的室内环境中完成本任务；（可以选择房间、办公室）； <br>2. 按照工具中的提示文本，发音清晰明亮，不要含混不清； <br>3. 读一句话前，先默念几遍，熟悉句子; <br>4. 以自然的复述方式说出提示文本的内容（请严格按照提示文本来说，不要多说字少说字说错字）,遇到英文单词时，如果是大写字母，则按字母拼读，如果是小写字母，则按单词读。例如“HAIXIN”要读为“H A I X I N”。&nbsp; <br>5. 录音时请保留前后有半秒的静音（按下“开始说话”按钮后，倒计时结束后再开始说话，说完再按下“停止说话”按钮，等倒计时结束；<br>6. 如在说话过程中出现突发噪音、或发音不全、读错等不合格的情况，请重新录制该句（后退再开始录音）； <br>7. 录音时，手机距离嘴边一肘距离，音量适中。否则，工具会提示“音量过高或过低”并强制重录本句； <br>8. 请认真录音，保证质量。</p>";
	        	// Relative links in the HTML resolve against the given base URL.
	        	taskDetailText.loadDataWithBaseURL("http://portal.example/",str, "text/html", "UTF-8" ,"");
			break;
			}
		}
	};

	/* 
	 * 单击事件
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.offline_excute_task_bt:
				//解析json
				String taskDir = UserManager.getUserDir(UserManager.getInstance().getUserInfo()) + "/task/"
						+ new DecimalFormat("0000").format(taskInfo.getTaskId());
				// For task 12 this reads userDir + "/task/0012/config/stepJson.txt". An empty or
				// missing text leaves taskInfo as it was.
				String str = FileUtils.ReadFile(taskDir + "/config/stepJson.txt");
				parsesJson(str);
				// A series is chosen only when none is set yet. If every series is finished it
				// stays 0.
				if (taskInfo.getSeriesNumber() == 0) {
					taskInfo.setSeriesNumber(offlineSeriesNumber(taskDir));
				}
        		
	        	String taskHandlerStr = taskInfo.getTaskHandler();
	        	
	        	if(TextUtils.isEmpty(taskHandlerStr))
	        	{
	        		showToast(R.string.setting_unopened);
	        		break;
	        	}
	        	
	        	// 处理类位于template子包中，需要替换包名
	        	String handlerClassName = taskHandlerStr.replace("com.calvavik.client.business.task", "com.calvavik.client.business.task.template");
	        	// The class is checked as a TaskHandler subtype before being created, so a wrong
	        	// name leads to the toast below instead of a failed cast.
	        	TaskHandler taskHandler = isTaskHandlerClass(handlerClassName) ? (TaskHandler) Helper.newInstance(handlerClassName) : null;
	        	
	        	if(taskHandler != null)
	        	{
	        		UserInfo userInfo = UserManager.getInstance().getUserInfo();
	        		// The current task is registered before the handler runs.
	        		TaskManagerToZkt.getInstance().setCurrentTaskInfo(taskInfo);
	        		taskHandler.handle(userInfo, taskInfo, this);
	        	}
	        	else
	        		showToast(R.string.setting_unopened);
				break;
			case R.id.offline_excute_task_status:
				Bundle params = new Bundle();
				params.putString("taskId",""+taskInfo.getTaskId());
				params.putString("taskName",""+taskInfo.getName());
				params.putSerializable("userInfo",UserManager.getInstance().getUserInfo());
				params.putSerializable("taskInfo",taskInfo);
				RecordTaskStatusFragment status = new RecordTaskStatusFragment();
				status.setArguments(params);
				// This case falls into default, which only breaks.
				addFragment(status);
			default:
				break;
		}
	}
	
	private static boolean isTaskHandlerClass(String className) {
		try {
			// Passing false loads the class without running its static initializers. LinkageError
			// covers classes that are found but cannot be linked.
			Class<?> clazz = Class.forName(className, false, OfflineTaskInfoFragment.class.getClassLoader());
			return TaskHandler.class.isAssignableFrom(clazz);
		} catch (ClassNotFoundException e) {
			DebugLog.e(TAG, "isTaskHandlerClass()", e);
			return false;
		} catch (LinkageError e) {
			DebugLog.e(TAG, "isTaskHandlerClass()", e);
			return false;
		}
	}
	
	/**
	 * An offline task works on the code numbers it downloaded (gcp/G<n>.gcp): the first one whose
	 * series folder holds no finish.txt; 0 when there is none.
	 */
	private static int offlineSeriesNumber(String taskDir) {
		String[] names = new File(taskDir, "gcp").list();
		if (names != null) {
			// Names matching G<digits>.gcp sort first, in numeric order, without parsing to int.
			// Leading zeros are stripped, a shorter digit string is smaller, and equal lengths
			// compare as text: G2.gcp comes before G10.gcp. Ties such as G7.gcp and G007.gcp fall
			// back to plain string order, and so do all other names.
			Arrays.sort(names, new Comparator<String>() {
				@Override
				public int compare(String a, String b) {
					boolean ma = a.matches("G\\d+\\.gcp");
					boolean mb = b.matches("G\\d+\\.gcp");
					if (ma != mb) {
						return ma ? -1 : 1;
					}
					if (ma) {
						// The lookahead keeps one digit, so "000" becomes "0", not "".
						String x = a.substring(1, a.length() - 4).replaceFirst("^0+(?=\\d)", "");
						String y = b.substring(1, b.length() - 4).replaceFirst("^0+(?=\\d)", "");
						if (x.length() != y.length()) {
							return x.length() - y.length();
						}
						int c = x.compareTo(y);
						if (c != 0) {
							return c;
						}
					}
					return a.compareTo(b);
				}
			});
			for (String name : names) {
				if (name.matches("G\\d+\\.gcp")) {
					// series keeps its leading zeros, so G007.gcp is checked in folder "007" and
					// returns 7. More digits than an int can hold make parseInt throw.
					String series = name.substring(1, name.length() - 4);
					if (!new File(taskDir + "/" + series + "/finish.txt").exists()) {
						return Integer.parseInt(series);
					}
				}
			}
		}
		return 0;
	}

	/**
	 * 删除指定位置的字符
	 */
	public static String removeCharAt(String str, int k) {
		// k must be in 0..length-1, or substring throws. For "ab" with k=0 the result is "b".
		return str.substring(0, k) + str.substring(k + 1);
	}
	
	public void parsesJson(String json) {
		if (json == null || "".equals(json)) {
			return;
		} else {
			
			// 去掉首字符
			String jsonData = removeCharAt(json, 0);
			
					try {
						// Text that is not a JSON object is logged, and taskInfo is left
						// unchanged.
						JSONObject jo = new JSONObject(jsonData);
						
						// Steps and RecordConfigure are optional, and a failure here does not stop
						// the block below.
						try {
							if (jo.has("Steps")) {
								String step = jo.getString("Steps");
								taskInfo.setStep(step);
							}
							if (jo.has("RecordConfigure")) {
								String recordConfigure = jo.getString("RecordConfigure");
								taskInfo.setRecordConfigure(recordConfigure);
							}
						}catch(Exception e) {
							DebugLog.e(TAG, "parse()", e);
						}
						
						try{
							if (jo.has("isOnce")) {
								// parseBoolean yields true only for "true", ignoring case.
								boolean isOnce = Boolean.parseBoolean(jo.getString("isOnce"));
								taskInfo.setOnce(isOnce);
							}
							// taskHandler and templates are required. If either is missing or bad,
							// the exception skips setTemplateInfos. One unparsable template
							// likewise leaves the template list unchanged.
							String taskHandler = jo.getString("taskHandler");
							taskInfo.setTaskHandler(taskHandler);
							List<TemplateInfo> templateInfos = new ArrayList<TemplateInfo>();
								JSONArray templateJSONArray = jo.getJSONArray("templates");
								for (int i = 0; i < templateJSONArray.length(); i++)
								{
									templateInfos.add(TemplateInfo.parse((JSONObject) templateJSONArray.get(i)));
								}
							taskInfo.setTemplateInfos(templateInfos);
						}catch(Exception e) {
							DebugLog.e(TAG, "parse()", e);
						}
					}catch(Exception e) {
						DebugLog.e(TAG, "parse()", e);
					}
			}
		}

}
