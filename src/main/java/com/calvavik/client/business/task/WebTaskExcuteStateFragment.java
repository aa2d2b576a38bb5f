/*
 * Shows the schedule page of one task in a web view, with the local sample counts passed in the
 * page address. onCreate takes the user and task from the arguments, or the task and ids from
 * saved state. When the network is up, onCreateView shows a progress dialog, counts the local
 * samples on a worker thread, builds address and checkAddress there, and sends message 1 to
 * handler. On its thread, handler closes the dialog, loads address and starts a WebviewUtils check
 * of checkAddress, whose result returns through isValid.
 */
package com.calvavik.client.business.task;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.calvavik.client.R;
import com.calvavik.client.base.Environments;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.account.login.ProgressWebView;
import com.calvavik.client.business.setting.NetworkWebView;
import com.calvavik.client.business.task.template.imaq.example.ExampleChooseImageActivity;
import com.calvavik.client.framework.ui.dialog.ProgressDialog;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.util.WebviewCallback;
import com.calvavik.client.framework.util.WebviewUtils;

public class WebTaskExcuteStateFragment extends BaseFragment implements
        View.OnClickListener, WebviewCallback
{

    /**
     * 加载对话框
     */
    public static ProgressDialog progressDialog;

    ProgressWebView webview;

    private UserInfo userInfo;

    private TaskInfo taskInfo;

    private String taskId = "";

    private String inviteCode = "";
    /**
     * Both addresses are written by the worker thread in onCreateView and read by handler after
     * message 1; address carries the desc counts and a time, while checkAddress carries only the
     * project id.
     */
    public String address = "";
    public String checkAddress = "";

    /**
     * Messages run on the thread that built the fragment, where views can be touched; the worker
     * thread sends here instead of using views itself.
     */
    Handler handler = new Handler()
    {

        @SuppressLint("SetJavaScriptEnabled")
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case 1:
                    // The order is: close the dialog, load address, then check checkAddress, whose
                    // result comes back through isValid.
                    progressDialog.dismiss();
                    loadUrl();
                    new WebviewUtils(checkAddress,
                            WebTaskExcuteStateFragment.this);
                    break;
                default:
                    break;
            }

        }

    };

    /**
     * Only the task and the two ids are saved; userInfo is not, so after a restore it stays null.
     */
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable("taskInfo", this.taskInfo);
        outState.putString("taskId", this.taskId);
        outState.putString("inviteCode", this.inviteCode);
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A fresh start reads both objects from the arguments, which must be set then; a restore
        // does not read the arguments.
        if (savedInstanceState == null)
        {
            Bundle paramss = getArguments();
            this.userInfo = (UserInfo) paramss.getSerializable("userInfo");
            this.taskInfo = (TaskInfo) paramss.getSerializable("taskInfo");

        } else
        {
            this.taskId = savedInstanceState.getString("taskId");
            this.inviteCode = savedInstanceState.getString("inviteCode");
            this.taskInfo = (TaskInfo) savedInstanceState
                    .getSerializable("taskInfo");
        }

    }

    public RelativeLayout onCreateView(LayoutInflater inflater,
                                       ViewGroup container, Bundle savedInstanceState)
    {
        RelativeLayout rootView = super.onCreateView(inflater, container,
                savedInstanceState);
        View target = inflater.inflate(R.layout.web_task_excute, container,
                false);
        addContentView(target);

        webview = (ProgressWebView) findViewById(R.id.webView_task_excute);
        // The dialog goes into the static field that handler dismisses on message 1.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(
                R.string.check_local_file));
        progressDialog.show();
        // 判断网络是否可用
        if (!Environments.getInstance().isNetworkAvailable())
        {
            // Without a network the dialog closes at once and an error page is added over the
            // content; no worker thread starts, so address stays empty.
            progressDialog.dismiss();
            noValid(R.string.net_disconnected);
        } else
        {
            // 获取已标注样本
            new Thread(new Runnable()
            {

                @Override
                public void run()
                {
                    // checkUploadNum returns a task carrying the local total and uploaded counts,
                    // and its project id goes into both addresses.
                    TaskInfo taskInfoChild = TaskDataUpload.checkUploadNum(
                            userInfo, taskInfo, "");
                    checkAddress = "http://portal.example/device/task_schedule.html?id="
                            + taskInfoChild.getPersonInProjectId();
                    // For example, 12 local samples with 5 uploaded give
                    // desc={"loca_data":12,"loca_uploaded":5}, followed by the current time in
                    // milliseconds.
                    String info = sendParam(taskInfoChild);
                    long time = System.currentTimeMillis();
                    address = "http://portal.example/device/task_schedule.html?id="
                            + taskInfoChild.getPersonInProjectId()
                            + "&desc="
                            + info + "&time=" + time;
                    Message message = new Message();
                    message.obj = taskInfoChild;
                    message.what = 1;
                    handler.sendMessage(message);
                }
            }).start();

        }

        return rootView;
    }

    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        Button btn = (Button) view
                .findViewById(R.id.webView_task_excute_button);
        btn.setOnClickListener(this);
        // Only tasks on the SAMPLE_PICTURE template show the redo button; a null task hides it.
        if (taskInfo != null && taskInfo.getTemplate() == TaskType.SAMPLE_PICTURE)
        {// 只有Sample For Local Album模板的项目才需要重新标注
            btn.setVisibility(View.VISIBLE);
        } else
        {
            btn.setVisibility(View.GONE);
        }
    }

    /**
     * A task with 12 total and 5 uploaded gives {"loca_data":12,"loca_uploaded":5}; a null task
     * gives both as 0.
     */
    public static String sendParam(TaskInfo taskInfo)
    {
        String result = "{\"loca_data\":0,\"loca_uploaded\":0}";
        if (taskInfo != null)
        {
            result = "{\"loca_data\":" + taskInfo.getTotalNum()
                    + ",\"loca_uploaded\":" + taskInfo.getUploadNum() + "}";
        }
        return result;

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.webView_task_excute_button:
                redoTask();
                break;

            default:
                break;
        }

    }

    /**
     * 重新标注本地一样项目中不符合要求的样本
     */
    public void redoTask()
    {
        // 跳转到已标注更新页面,页面逻辑和Sample For Local Album项目的逻辑一样
        Bundle paramss = new Bundle();
        // Takes the user currently held by UserManager, not the userInfo field.
        paramss.putSerializable("userInfo",
                UserManager.getInstance().getUserInfo());
        paramss.putSerializable("taskInfo", taskInfo);
        paramss.putInt("taskType", TaskType.PHONERECORD);
        Activity activity = getActivity();
        Intent intent = new Intent(activity, ExampleChooseImageActivity.class);
        intent.putExtra("params", paramss);
        activity.startActivity(intent);
    }

    public void loadUrl()
    {
        // JavaScript is turned on before the page loads; the NetworkWebView client is attached
        // after loadUrl is called.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl(address);
        webview.setWebViewClient(new NetworkWebView());

    }

    public void noValid(int resourceId)
    {
        View errorView = WebviewUtils.getErrorPage(resourceId, getActivity());
        addContentView(errorView);
    }

    @Override
    public void isValid(boolean valid)
    {
        // Called by the WebviewUtils check: an unreachable page adds the error view, and the title
        // is set in either case.
        if (!valid)
        {
            noValid(R.string.webview_error);
        }

        setTitleText(R.string.task_status);
    }

}
