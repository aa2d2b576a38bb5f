/*
 * Recording screen for a task. The start button launches the ServiceRecord service and a seconds
 * counter, the stop button stops the service, and the upload button opens ServiceUploadFragment
 * with the same user and task. isRun is the shared flag: the UI thread sets it, the single
 * executor thread loops while it stays true, and updateBarHandler moves each tick onto the
 * TextView. Pressing back while recording asks for confirmation through logout, and onDestroy
 * clears isRun and shuts the executor down.
 */
package com.calvavik.client.business.task.template.servicerecord;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.template.record.CallPhoneRecordManager;
import com.calvavik.client.framework.ui.dialog.alert.SweetAlertDialog;
import com.calvavik.client.framework.ui.fragment.BaseFragment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ServiceRecordFragment extends BaseFragment implements View.OnClickListener {

    private UserInfo userInfo;
    private TaskInfo taskInfo;
    private CallPhoneRecordManager record;
    private Button startBtn;
    private Button stopBtn;
    /**
     * Volatile because the counter thread reads it on every pass while the UI thread changes it.
     */
    private volatile boolean isRun = false;
    private TextView time;
    /**
     * Written by the counter thread and read on the main thread by updateBarHandler; it is reset
     * to 0 on each start.
     */
    private volatile int second=0;

    /**
     * One explicit intent is shared by startService and stopService, so both address the same
     * ServiceRecord service.
     */
    Intent intent=new Intent(MyApp.getApp(),ServiceRecord.class);

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("userInfo", userInfo);
        outState.putSerializable("taskInfo", taskInfo);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments set by whoever created the fragment take priority; the bundle saved in
        // onSaveInstanceState is read only when none were set.
        Bundle args = getArguments();
        if (args == null) {
            userInfo = (UserInfo) savedInstanceState.getSerializable("userInfo");
            taskInfo = (TaskInfo) savedInstanceState.getSerializable("taskInfo");
        } else {
            userInfo = (UserInfo) args.getSerializable("userInfo");
            taskInfo = (TaskInfo) args.getSerializable("taskInfo");
        }
    }


    @Override
    public RelativeLayout onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout view = super.onCreateView(inflater, container, savedInstanceState);
        addContentView(inflater.inflate(R.layout.service_record_fragment, container, false));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleText("录音");// 标题

        hideTitleBackBtn();// 标题隐藏返回键

        time = (TextView) view.findViewById(R.id.phone_record_fragment_start_time_text);// 时间

        view.findViewById(R.id.phone_record_fragment_upload_btn).setOnClickListener(this);// 去上传界面

        startBtn = (Button) view.findViewById(R.id.phone_record_fragment_start_record);// 录音
        startBtn.setOnClickListener(this);

        stopBtn = (Button) view.findViewById(R.id.phone_record_fragment_stop_record);// 停止录音
        stopBtn.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.phone_record_fragment_upload_btn:

                Bundle args = new Bundle();
                args.putSerializable("userInfo", userInfo);
                args.putSerializable("taskInfo", taskInfo);
                ServiceUploadFragment subFragment = new ServiceUploadFragment();
                subFragment.setArguments(args);
                addFragment(subFragment);
                break;

            case R.id.phone_record_fragment_start_record:
                // The isRun guard keeps a second tap from starting another service command and
                // counter loop, and the button is also disabled below.
                if (!isRun) {
                    second = 0;
                    isRun = true;

                    MyApp.getApp().startService(intent);
                    time();
                    startBtn.setText("已开始");// 按钮显示已开始，并不开始可点
                    startBtn.setEnabled(false);


                }
                break;
            case R.id.phone_record_fragment_stop_record:
                // Stopping the service runs its onDestroy, which stops recording; clearing isRun
                // ends the counter loop after its current sleep.
                if (isRun) {

                    MyApp.getApp().stopService(intent);
                    startBtn.setText("开始录音");// 开始录音
                    startBtn.setEnabled(true);
                    isRun = false;

                }
                break;

            default:
                break;
        }
    }

    /**
     * 执行子线程，运用Handler更新UI
     */
    final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Queues the counter loop on the single executor. Each pass posts message 1, sleeps 985 ms,
     * then increments second, so the text shows 0 at start and 1 about a second later. Because the
     * executor has one thread, a loop queued later runs only after the previous loop has exited.
     */
    public void time(){
        executorService.execute(new Runnable() {

            @Override
            public void run() {
                while (isRun) {
                    updateBarHandler.sendEmptyMessage(1);
                    try {
                        Thread.sleep(985);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    second++;
                }

            }
        });

    }
    /**
     * Built without a Looper argument, so it runs on the thread that constructs the fragment,
     * which is where setting the TextView happens.
     */
    Handler updateBarHandler =new Handler(){
        public void handleMessage(android.os.Message msg) {
            switch(msg.what){

                case 1:
                    time.setText(second+"秒");
                    break;

            }

            super.handleMessage(msg);
        };
    };

    /**
     * 退出当前页时提示将停止录音
     */
    public void logout() {
        // The dialog's cancel button carries the OK label and stops recording before finishing;
        // the confirm button carries the cancel label and only dismisses.
        new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE)
                .setTitleText("录音过程中，请不要退出当前界面，如果退出录音将停止，是否继续退出？")
                .setCancelText(getResources().getString(R.string.ok))
                .setConfirmText(getResources().getString(R.string.cancel)).showCancelButton(true)
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        if (isRun) {
                            MyApp.getApp().stopService(intent);
                            startBtn.setText("开始录音");// 开始录音
                            startBtn.setEnabled(true);
                            isRun = false;
                        }
                        sDialog.dismiss();
                        finish();
                    }
                })
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismiss();
                    }
                }).show();
    }

    @Override
    public void onDestroy() {
        // Cleared before shutdownNow so the interrupted counter loop exits instead of continuing.
        isRun = false;
        executorService.shutdownNow();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While recording, back shows the dialog and returns false instead of passing the key on;
        // otherwise the base class handles it.
        if (keyCode == KeyEvent.KEYCODE_BACK && isRun) {// 退出键

            logout();// 提示
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

}
