/*
 * Runs a recording session over a list of text prompts read from a task's corpus file: for each
 * prompt it records audio, shows a live volume level, and offers playback, navigation and upload
 * at the end. onCreate restores the user, task and folder, starts a one-pass background load of
 * the prompt list, and sets the countdown step from the task's record configuration. The loader
 * posts message 22, which builds the RecordManager and help popup, and then message 10, which
 * shows the first unrecorded prompt. Countdown workers and RecordManager callbacks never touch
 * views themselves; they post numbered messages that RecordHandler handles on the main thread.
 * mCurrentIndex is the prompt on screen and mRecordIndex is the furthest prompt the user may move
 * to; the loader thread and the UI thread both write these fields.
 */
package com.calvavik.client.business.task.template.record;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.base.Environments;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.account.login.LoginResult;
import com.calvavik.client.business.config.UiConfig;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.business.task.RequestFinishTask;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.framework.net.RequestServerManager;
import com.calvavik.client.framework.ui.CustomAlertDialog;
import com.calvavik.client.framework.ui.CustomProgressDialog;
import com.calvavik.client.framework.ui.UIUtil;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.ui.toast.CustomToast;
import com.calvavik.client.framework.util.FileUtils;
import com.calvavik.client.framework.util.Helper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the RecordManager callback (RecordInterface) and as the stop trigger for the drawing
 * dialog (DialogOnTouchI), as well as the click listener for every button on the screen.
 */
public class RecordingFragemnt extends BaseFragment implements
        View.OnClickListener, DialogOnTouchI, RecordInterface {
    private static final String TAG = PlayerMusic.class.getSimpleName();
    /**
     * Step between countdown ticks, in milliseconds. initTimes overwrites it from the task
     * configuration, and because it is static a value set for one task stays in effect until
     * another configuration replaces it.
     */
    private static long DELAY_TIME = 150;
    /**
     * One worker thread polls playback progress, so queued polling loops run one after another and
     * never overlap.
     */
    private static final ExecutorService executorService = Executors
            .newSingleThreadExecutor();
    /**
     * Runs the countdown runnables submitted by delayRecord.
     */
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * The countdown worker decrements while the value is still >= 0, so starting from 4 it posts
     * the five values 3, 2, 1, 0 and -1.
     */
    private static final int TIMES = 4;
    /**
     * Volume level from 0 to 10, worked out by dataPaserAndWaveShow and passed to the drawing
     * thread.
     */
    private int QualizedVolumn;
    /**
     * Written by the countdown worker thread and read by RecordHandler. startRecordManager and
     * dialogOnTouch reset it to TIMES before each countdown.
     */
    private int mCount = TIMES;
    /**
     * Tells a running countdown worker whether to post message 1 (start) or 2 (stop). The worker
     * reads it on every tick, not once at the start.
     */
    private boolean methodIsRecord;
    private Context mContext;
    /**
     * Loop flag for loadRecordFileData. The loader clears it after its first pass, so the body
     * runs only once.
     */
    private boolean isRecordFileDataRunning = true;
    /**
     * Becomes true when the start countdown reaches -1, meaning recording is live. From then on
     * the record button triggers the stop path, not a new start.
     */
    private boolean isRunning = false;
    private Button mPlayButton;
    private Button mPreviousButton;
    private Button mNextButton;
    private Button mJumpButton;
    private ImageButton mRecordButton;
    private CustomProgressDialog dialog_;
    private TextView recordStateText;
    private TextView mRecordTime;
    private ImageButton mHelpButton;
    private TextView mInfoText;
    private TextView mRecordNumberText;
    private TextView mTimer;
    /**
     * Index of the prompt on screen. It is also the index that startRecord hands to RecordManager.
     */
    private int mCurrentIndex = 0;
    /**
     * Furthest index the user may navigate to with next or the jump list. It grows only when a
     * recording succeeds at that index.
     */
    private int mRecordIndex = 0;
    private int mTotalCount = 0;
    /**
     * 0 means idle and 1 means recording. updateAllButtonStatus also has a branch for 3.
     */
    private int recordStatus = 0;
    private int taskNum = 0;
    private File groupDir;

    private MediaPlayer mediaPlayer;
    private PlayerMusic mPlayerMusic;
    private ProgressDialog preDlg;
    ProgressDialog progressDialog;
    private RecordManager audioRecordThread;

    private ArrayList<UploadRecordInfo> mUploadFileList = new ArrayList<UploadRecordInfo>();
    /**
     * Static, so it is shared by every instance of this fragment. The loader thread assigns it,
     * and RecordManager gets the same reference in initLayout.
     */
    public static ArrayList<RecordInfo> mTaskInfoDataList = null;
    /**
     * Result codes from checkResult index this table, so codes 0 to 7 each have a message and
     * higher codes show nothing.
     */
    private Integer[] mErrorMsg = {R.string.error_msg00,
            R.string.error_msg01, R.string.error_msg02, R.string.error_msg03,
            R.string.error_msg04, R.string.error_msg05, R.string.error_msg06,
            R.string.error_msg07};
    private HelpPopup mHelpPopup;
    /**
     * Drawing state sent to SfvDialog.setData2: 3, 2, 1 and 0 during the countdown, -1 while
     * recording, 5 once stopped. Message 27 also checks for 4.
     */
    private int stateInt;
    private SfvDialog sfvThread;
    private String logFileName = "";//用于写入日志文件

    /**
     * Number of message-27 ticks counted while stateInt is -1, shown as mm:ss in mRecordTime.
     */
    private int timeCounts = 0;
    /**
     * Created with the no-argument Handler constructor at field initialisation, so it is bound to
     * the looper of the thread that builds the fragment.
     */
    private RecordHandler mHandler = new RecordHandler();
    private com.calvavik.client.business.account.UserInfo userInfo;
    private TaskInfo taskInfo;
    private int taskId;
    private SurfaceView dlgSfv;
    private ImageButton recordFinishBtn;
    /**
     * Fixed view id given to the title-bar button built in code, so onClick can tell it apart from
     * the layout's buttons.
     */
    private static final int ID_FINISH_BTN = 0x3f0b0219;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments take priority; saved state is used only when the fragment has no arguments
        // bundle.
        Bundle bundle = getArguments();
        if (bundle == null) {
            userInfo = (com.calvavik.client.business.account.UserInfo) savedInstanceState.getSerializable("userInfo");
            taskInfo = (TaskInfo) savedInstanceState.getSerializable("taskInfo");
            groupDir = (File) savedInstanceState.getSerializable("groupDir");
        } else {
            userInfo = (com.calvavik.client.business.account.UserInfo) bundle.getSerializable("userInfo");
            taskInfo = (TaskInfo) bundle.getSerializable("taskInfo");
            groupDir = (File) bundle.getSerializable("groupDir");
        }

        if (taskInfo != null) {
            taskId = taskInfo.getTaskId();
            taskNum = taskInfo.getSeriesNumber();
        }
        logFileName = groupDir + "/log.txt";
        // The load starts here, before any view exists. Its results reach the screen only through
        // messages 22 and 10, which the main-thread handler processes later.
        loadRecordFileData();
        // Sets DELAY_TIME before any countdown can run.
        initTimes();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves exactly the three values onCreate reads back when arguments are missing.
        outState.putSerializable("userInfo", userInfo);
        outState.putSerializable("taskInfo", taskInfo);
        outState.putSerializable("groupDir", groupDir);
    }

    @Override
    public RelativeLayout onCreateView(LayoutInflater inflater,
                                       ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout rootView = super.onCreateView(inflater, container, savedInstanceState);
        UIUtil.hideSoftInput(getActivity(), rootView);
        addContentView(inflater.inflate(R.layout.record_activity_recording, container, false));
        // This loading dialog stays up until upateDataInfoDisplay first runs, normally from
        // message 10 after the prompt list loads.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.dialog_message));
        progressDialog.show();
        mContext = MyApp.getApp();
        // Must run before SfvDialog is built, because init is what assigns dlgSfv.
        init();

        sfvThread = new SfvDialog(this, getActivity(), mContext, dlgSfv);
        // 启动一个画布线程
        sfvThread.showDialog(mRecordTime);
        FileUtils.writeLogFileSdcardUser("已经处于录音界面", userInfo);
        
        // The finish button is built here in code and not in the layout. enabledAllButton touches
        // it, so no call to enabledAllButton may happen before this point.
        recordFinishBtn = new ImageButton(mContext);
        recordFinishBtn.setId(ID_FINISH_BTN);
        recordFinishBtn.setImageResource(R.drawable.button_menu);
        recordFinishBtn.setBackgroundResource(R.color.btn_red);
        recordFinishBtn.setOnClickListener(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        addViewInTitleBar(recordFinishBtn, layoutParams);
        
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleText(R.string.recording);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens a list dialog for jumping to a prompt. A position beyond mRecordIndex is
            // refused: with mRecordIndex 3, picking 5 shows a toast, while picking 2 moves the
            // screen to prompt 2.
            case ID_FINISH_BTN:
                RecordListDialog listDialog = new RecordListDialog(getActivity());
                listDialog.setOnSelectedListenner(new RecordListDialog.OnSelectedListenner() {
                    @Override
                    public void onSelected(int position) {
                        if (position > mRecordIndex) {
                            CustomToast.makeText(mContext,
                                    R.string.jump_error,
                                    2000L).show();
                        } else {
                            mCurrentIndex = position;
                            upateDataInfoDisplay();
                        }
                    }
                });
                listDialog.show(Gravity.CENTER, 0, 0);
                break;
            case R.id.previous_btn:
                // Moves back one prompt only when not already at index 0 and the list has items.
                if (mCurrentIndex > 0 && mTaskInfoDataList != null
                        && mTaskInfoDataList.size() != 0) {
                    mCurrentIndex -= 1;
                    upateDataInfoDisplay();
                } else {
                    CustomToast.makeText(mContext, R.string.list_begin,
                            2000L).show();
                }
                break;
            case R.id.next_btn:
                if (mTaskInfoDataList == null || mTaskInfoDataList.size() == 0) {
                    showToast(R.string.list_end);
                } else {
                    if (mTaskInfoDataList != null
                            && mTaskInfoDataList.size() > 0) {
                        // Checks the last prompt's recorded file. If that file exists and the
                        // screen is on the last index, the completion dialog opens and the method
                        // returns without moving.
                        RecordInfo recordInfo = mTaskInfoDataList
                                .get(mTaskInfoDataList.size() - 1);
                        if (recordInfo != null) {
                            String finallyWavpath = recordInfo
                                    .getRecordMp3Path();
                            if (finallyWavpath != null) {
                                File file = new File(finallyWavpath);
                                if (file.exists()) {
                                    if (mCurrentIndex >= mTotalCount - 1) {
                                        alertClearDataDialog();
                                        return;
                                    }
                                } else {
                                    if (mCurrentIndex >= mTotalCount - 1) {
                                        showToast(R.string.list_end);
                                    }
                                }
                            }
                        }
                    }

                    // Forward moves stop at mRecordIndex. With mRecordIndex 4, the user can step
                    // from 3 to 4 but not from 4 to 5.
                    if (mCurrentIndex >= mRecordIndex) {
                        showToast(R.string.jump_next_error);
                    } else {
                        mCurrentIndex += 1;
                        upateDataInfoDisplay();
                    }
                }
                break;
            case R.id.recording_help: // 帮助指示
                mHelpPopup.showGuidePop();
                break;
            case R.id.record_btn: // 录音
                // A second press while recording is live runs the stop countdown instead of
                // starting a new one.
                if (isRunning) {
                    dialogOnTouch();
                    return;
                }
                // Starts a recording only when Environments reports the RECORD_AUDIO permission;
                // otherwise a toast is shown.
                boolean isPermission = Environments.getInstance().isPermission(
                        "android.permission.RECORD_AUDIO");
                if (isPermission) {
                    startRecordManager();
                } else {
                    showToast("没有权限");
                }
                break;
            case R.id.play_btn: // 播放
                playback();
                break;
        }
    }


    @SuppressLint("HandlerLeak")
    private class RecordHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 99: // 显示指示性提醒框
                    mHelpPopup.showGuidePop();
                    break;
                case 1: // 开始录音
                    // The display uses the current mCount field, while the switch below uses the
                    // value the message carried when it was sent.
                    if (mCount > 0) {
                        mTimer.setText(mCount + "");
                    } else {
                        mTimer.setText("正在录制");
                        mRecordButton.setEnabled(true);
                        recordStateText.setText(R.string.record_end);
                    }
                    // The 0 and -1 steps are chosen by the field. At -1 recording is treated as
                    // live and isRunning becomes true; at 0 the record button was already
                    // re-enabled above so the user can stop.
                    if (mCount == -1) {
                        stateInt = -1;
                        isRunning = true;
                        sfvThread.setData2(stateInt);
                    } else if (mCount == 0) {
                        stateInt = 0;
                        sfvThread.setData2(stateInt);
                    } else {
                        // For the earlier steps the message text carries the count: "3" (TIMES -
                        // 1) greys out the navigation buttons, then "2" and "1" only change the
                        // drawing state.
                        int count = Integer.parseInt((String) msg.obj);
                        switch (count) {
                            case TIMES - 3:
                                stateInt = 1;
                                sfvThread.setData2(stateInt);
                                break;
                            case TIMES - 2:
                                stateInt = 2;
                                sfvThread.setData2(stateInt);
                                break;
                            case TIMES - 1:
                                // 禁止操作按钮
                                mPreviousButton
                                        .setBackgroundResource(R.drawable.btn_unable_border);
                                mJumpButton
                                        .setBackgroundResource(R.drawable.btn_unable_border);
                                mNextButton
                                        .setBackgroundResource(R.drawable.btn_unable_border);
                                mPlayButton
                                        .setBackgroundResource(R.drawable.btn_unable_border);

                                // recordStatus is 1 at this point, so the following call disables
                                // every button, including the record button, until mCount reaches
                                // 0.
                                updateAllButtonStatus();
                                stateInt = 3;
                                sfvThread.setData2(stateInt);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 2: // 结束录音
                    // Message sent by the stop countdown. stopRecordUi does nothing until mCount
                    // is no longer positive, so the stop takes effect on the first tick at 0 or
                    // below.
                    if (mCount > 0) {
                        mTimer.setText(mCount + "");
                    } else {
                        mTimer.setText("点击开始");
                        recordStateText.setText(R.string.start);
                    }
                    stopRecordUi();
                    isRunning = false;
                    break;
                case 10: // 刷新语料列表
                    // Sent after the list loads and after backResult. It sets the total, shows the
                    // current prompt and re-enables the buttons that initLayout disabled.
                    if (mTaskInfoDataList != null) {
                        mTotalCount = mTaskInfoDataList.size();
                        upateDataInfoDisplay();
                        //录音界面控件恢复
                        enabledAllButton(true);
                    }
                    break;
                case 3: // 异常导致录音结束
                    // Ends a recording that failed midway: it marks the drawing state as stopped,
                    // refreshes the buttons and stops RecordManager.
                    isRunning = false;
                    FileUtils.writeLogFileSdcardUser("异常导致单条录音结束！", userInfo);
                    stateInt = 5;
                    sfvThread.setData2(stateInt);
                    updateAllButtonStatus();
                    stopRecord();
                    break;
                // Code 11 comes from refreshInfo with any type other than 1, and code 14 from
                // checkResult carrying an error code.
                case 11: // 录音成功
                    updateRecordingInfo(true);
                    break;
                case 14: // 录音失败
                    updateRecordingInfo(false);
                    showErrorMsg((Integer) msg.obj);
                    break;
                case 12:
                    upateDataInfoDisplay();
                    break;
                case 21:
                    creatDialog();
                    break;
                case 22:
                    // Must be handled before message 10, because initLayout disables all buttons
                    // and message 10 is what turns them back on.
                    dismissDialog();
                    initLayout();
                    break;
                case 25: // 播放进度框
                    // A new dialog is created for each playback. Message 26 updates it and closes
                    // it when playback ends.
                    preDlg = new ProgressDialog(getActivity());
                    preDlg.setCanceledOnTouchOutside(false);
                    preDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);// 设置风格为水平进度条
                    preDlg.setTitle(R.string.playing_btn);
                    preDlg.setMax(100);// 设置进度条的最大值
                    preDlg.setProgress(0);// 设置默认进度（当前的进度）
                    preDlg.show();
                    break;
                case 26: // 更新播放进度
                    if (preDlg != null && preDlg.isShowing()) {
                        if (mPlayerMusic.isPlaying()) {
                            int precent = preDlg.getProgress();
                            if (precent < preDlg.getMax()) {
                                // Multiplying by 1000 and dividing by 10 scales the progress by
                                // 100: 0.42 gives 42. Anything above 95 is set to 100, and the
                                // next tick at 100 closes the dialog.
                                precent = (int) (mPlayerMusic
                                        .getCurrentProgress() * 1000 / 10);
                                if (precent > 95) {
                                    precent = 100;
                                }
                                preDlg.setProgress(precent);
                            } else {
                                preDlg.dismiss();
                            }
                        } else {
                            preDlg.dismiss();
                        }
                    }
                    break;
                case 27: // 更新录音时长
                    if (stateInt == -1) {
                        String txtValue;
                        // Formats timeCounts as mm:ss with zero padding. 75 gives "01:" from 75/60
                        // and "15" from 75%60, so "01:15"; 605 gives "10:05".
                        if ((timeCounts / 60) == 0) {
                            txtValue = "00:";
                        } else if ((timeCounts / 60) < 10) {
                            txtValue = "0" + String.valueOf(timeCounts / 60)
                                    + ":";
                        } else
                            txtValue = String.valueOf(timeCounts / 60) + ":";

                        if ((timeCounts % 60) == 0) {
                            txtValue += "00";
                        } else if ((timeCounts % 60) < 10) {
                            txtValue += "0"
                                    + String.valueOf(timeCounts % 60);
                        } else
                            txtValue += String.valueOf(timeCounts % 60);
                        mRecordTime.setText(txtValue);
                        timeCounts += 1;
                    }

                    // State 4 resets the counter and clears isRunning.
                    if (stateInt == 4) {
                        timeCounts = 0;
                        isRunning = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Looks up the layout's views and registers this fragment as their click listener. It needs
     * the content view that onCreateView adds just before calling it.
     */
    public void init() {
        dlgSfv = (SurfaceView) findViewById(R.id.sfv);
        mPlayButton = (Button) this.findViewById(R.id.play_btn);
        mPlayButton.setOnClickListener(this);
        mPreviousButton = (Button) this.findViewById(R.id.previous_btn);
        mPreviousButton.setOnClickListener(this);
        mNextButton = (Button) this.findViewById(R.id.next_btn);
        mNextButton.setOnClickListener(this);
        mJumpButton = (Button) this.findViewById(R.id.jump_btn);
        mJumpButton.setOnClickListener(this);
        mHelpButton = (ImageButton) findViewById(R.id.recording_help);
        mHelpButton.setOnClickListener(this);
        mRecordButton = (ImageButton) findViewById(R.id.record_btn);
        mRecordButton.setOnClickListener(this);
        recordStateText = (TextView) findViewById(R.id.record_state_text);
        mRecordTime = (TextView) this.findViewById(R.id.Recording_time);
        mInfoText = (TextView) this.findViewById(R.id.info);
        // 录音编号
        mRecordNumberText = (TextView) this.findViewById(R.id.recording_num);
        // 计时
        mTimer = (TextView) this.findViewById(R.id.timer);
    }

    /**
     * Runs from message 22, after the prompt list has loaded, so RecordManager receives the loaded
     * list and the upload list. Buttons stay disabled until message 10.
     */
    private void initLayout() {
        enabledAllButton(false);
        audioRecordThread = new RecordManager(mTaskInfoDataList, mContext,
                this, getActivity(), mUploadFileList, taskInfo, userInfo);
        mHelpPopup = new HelpPopup(getActivity(), mContext, mInfoText,
                mRecordButton, mHelpButton, mPlayButton, mNextButton);
    }

    private void playback() {
        // && binds tighter than ||, so the missing-path check applies only when the current index
        // is 0. Any other out-of-range or empty-list case returns early.
        if (mTaskInfoDataList == null || mTaskInfoDataList.size() == 0
                || mTaskInfoDataList.size() <= mCurrentIndex
                || mCurrentIndex == 0
                && mTaskInfoDataList.get(mCurrentIndex).getRecordMp3Path() == null) {
            return;
        }

        // The player and its callback are created once and reused. Later calls only change the
        // file path. The callback re-enables the buttons when PlayerMusic calls it with true.
        if (mPlayerMusic == null || mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mPlayerMusic = new PlayerMusic(MyApp.getApp(),
                    mTaskInfoDataList.get(mCurrentIndex).getRecordMp3Path(),
                    mediaPlayer, new PlayerMusicInterface() {
                @Override
                public void enabledAllButton(boolean boo) {
                    if (boo) {
                        mPreviousButton.setEnabled(true);
                        mPreviousButton
                                .setBackgroundResource(R.drawable.btn_border);
                        mJumpButton.setEnabled(true);
                        mJumpButton.setBackgroundResource(R.drawable.btn_border);
                        mNextButton.setEnabled(true);
                        mNextButton.setBackgroundResource(R.drawable.btn_border);
                        mPlayButton.setEnabled(true);
                        mPlayButton.setBackgroundResource(R.drawable.btn_border);
                        mRecordButton.setEnabled(true);
                        recordFinishBtn.setEnabled(true);
                    }
                }
            });
        }

        // When the current item has no file on disk, playback falls back to the nearest earlier
        // item that has one and moves the cursor there; message 12 redraws the prompt.
        if (!FileUtils.cheakFileExist(mTaskInfoDataList.get(mCurrentIndex)
                .getRecordMp3Path())) {
            // i counts back from the current index. If items 4 and 3 have no file and item 2 has
            // one, i stops at 2 and the cursor moves to 2. If no earlier file exists, the
            // previously set path is kept.
            for (int i = 0; i <= mCurrentIndex; i++) {
                if (FileUtils.cheakFileExist(mTaskInfoDataList.get(
                        mCurrentIndex - i).getRecordMp3Path())) {
                    mPlayerMusic.setMusicFilePath(mTaskInfoDataList.get(
                            mCurrentIndex - i).getRecordMp3Path());
                    mCurrentIndex = mCurrentIndex - i;
                    mHandler.sendEmptyMessage(12);
                    break;
                }
            }
        } else {
            mPlayerMusic.setMusicFilePath(mTaskInfoDataList.get(mCurrentIndex)
                    .getRecordMp3Path());
        }

        // Playback starts only when the chosen file exists. All buttons are disabled first, and
        // the PlayerMusic callback turns them back on.
        if (FileUtils.cheakFileExist(mPlayerMusic.getMusicFilePath())) {
            enabledAllButton(false);
            if (!mPlayerMusic.isPlaying()) {
                mPlayerMusic.playMusic();

                mHandler.sendEmptyMessage(25);
                // Posts a progress update (26) about every 10 ms until the player stops, all on
                // the single-thread executor.
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mPlayerMusic != null) {
                            while (mPlayerMusic.isPlaying()) {
                                try {
                                    mHandler.sendEmptyMessage(26);
                                    Thread.sleep(10);
                                } catch (Exception e) {
                                    DebugLog.e(TAG, "", e);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * 开始录音
     */
    private void startRecordManager() {
        // Resets the countdown to TIMES so the new start countdown posts 3 down to -1.
        mCount = TIMES;
        long memory = Helper.getFreeMemory(MyApp.getApp(),
                UiConfig.ASSETS_LOG_BASE_PATH);
        // With less than 50 MB free (for example 40), a warning dialog opens, but recording still
        // goes ahead.
        if ((memory / 1024 / 1024) < 50) {
            alertMessageDialog();
        }
        FileUtils.writeLogFileSdcardUser("开始录音前的判断！", userInfo);
        // recordStatus works as a latch: while it is 1, further presses do not start a second
        // recording. It goes back to 0 in updateRecordingInfo or when startRecord fails.
        if (recordStatus == 0) {
            recordStatus = 1;
            enabledAllButton(false);
            startRecord();
            // The recorder is started before the countdown visuals. The countdown itself only
            // drives the display and the button state.
            delayRecord(true);//延时显示文字
        }
    }

    /**
     * 录音开始或结束时的倒计时
     */
    private synchronized void delayRecord(final boolean isRecord) {
        // Stored in a field because the worker reads it on each tick. A later call can therefore
        // change which message an already running worker posts.
        methodIsRecord = isRecord;
        try {
            RecordingFragemnt.EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        FileUtils.writeLogFileSdcardUser("录音前后的倒计时！", userInfo);
                        while (mCount >= 0) {
                            try {
                                Thread.sleep(DELAY_TIME);
                            } catch (InterruptedException e) {
                                DebugLog.e(TAG, "", e);
                            }
                            mCount--;

                            Message msg = new Message();
                            msg.obj = "" + mCount;

                            if (methodIsRecord) {
                                msg.what = 1;
                            } else {
                                msg.what = 2;
                            }
                            mHandler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        FileUtils.writeLogFileSdcardUser("线程中单条录音倒计时异常！", userInfo);
                        if (!methodIsRecord) {
                            FileUtils.writeLogFileSdcardUser("单条录音结束！", userInfo);
                            stateInt = 5;
                            if (sfvThread != null) {
                                sfvThread.setData2(stateInt);
                                updateAllButtonStatus();
                                stopRecord();
                            }
                        }
                    }
                }
            });
        } catch (Exception e1) {
            FileUtils.writeLogFileSdcardUser("单条录音倒计时异常！", userInfo);
            if (!isRecord) {
                FileUtils.writeLogFileSdcardUser("单条录音结束！", userInfo);
                stateInt = 5;
                if (sfvThread != null) {
                    sfvThread.setData2(stateInt);
                    updateAllButtonStatus();
                    stopRecord();
                }
            }
        }
    }

    /**
     * Toggles every control on the screen at once, including the title-bar finish button.
     */
    public void enabledAllButton(boolean isEnabled) {
        mRecordButton.setEnabled(isEnabled);
        mPlayButton.setEnabled(isEnabled);
        mPreviousButton.setEnabled(isEnabled);
        mNextButton.setEnabled(isEnabled);
        mJumpButton.setEnabled(isEnabled);
        mHelpButton.setEnabled(isEnabled);
        recordFinishBtn.setEnabled(isEnabled);
    }

    /**
     * Maps recordStatus to button state. Idle re-enables everything and resets the time label, and
     * recording greys out and disables everything.
     */
    private void updateAllButtonStatus() {
        if (recordStatus == 0) { // 开始
            enabledAllButton(true);
            mRecordTime.setText("00:00");

            mPreviousButton.setBackgroundResource(R.drawable.btn_border);
            mPlayButton.setBackgroundResource(R.drawable.btn_border);
            mJumpButton.setBackgroundResource(R.drawable.btn_border);
            mNextButton.setBackgroundResource(R.drawable.btn_border);

        } else if (recordStatus == 1) { // 录音中
            mPreviousButton.setBackgroundResource(R.drawable.btn_unable_border);
            mJumpButton.setBackgroundResource(R.drawable.btn_unable_border);
            mNextButton.setBackgroundResource(R.drawable.btn_unable_border);

            mPlayButton.setBackgroundResource(R.drawable.btn_unable_border);
            enabledAllButton(false);
        } else if (recordStatus == 3) {
            enabledAllButton(false);
        }
    }

    /**
     * Shows the prompt at mCurrentIndex together with a "position / total" counter. It also
     * dismisses the initial loading dialog, whether or not the index is valid.
     */
    private void upateDataInfoDisplay() {
        if (progressDialog != null
                && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        FileUtils.writeLogFileSdcardUser("刷新当前语料！\r\n\r\n", userInfo);
        // An index past the end or an empty list shows the end-of-list toast; a negative index
        // shows the start-of-list toast. Either way the display is left unchanged.
        if (mCurrentIndex > mTotalCount - 1 || mTaskInfoDataList == null
                || mTaskInfoDataList.size() == 0) {
            CustomToast
                    .makeText(mContext, R.string.list_end, 2000L)
                    .show();
            return;
        }
        if (mCurrentIndex < 0 || mTaskInfoDataList == null
                || mTaskInfoDataList.size() == 0) {
            CustomToast.makeText(mContext, R.string.list_begin,
                    2000L).show();
            return;
        }

        mRecordNumberText
                .setText((mCurrentIndex + 1) + " / " + mTotalCount);
        String questionStr = mTaskInfoDataList.get(mCurrentIndex)
                .getQuestionStr();
        String infoText = "";
        try {
            // Encoding to UTF-8 and decoding it back yields the same text.
            infoText = new String(questionStr.getBytes("UTF-8"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            DebugLog.e(TAG, "upateDataInfoDisplay()", e);
        }
        SpannableString spanString = new SpannableString(infoText);
        // Text after the first newline is drawn grey at 18dp. For "Hello\nworld" (length 11) the
        // spans run from index 5 up to, but not including, 10.
        int lent = infoText.indexOf('\n');
        if (lent == -1) {
            mInfoText.setText(infoText);
        } else {
            spanString.setSpan(new ForegroundColorSpan(Color.GRAY), lent,
                    infoText.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanString.setSpan(new AbsoluteSizeSpan(18, true), lent,
                    infoText.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            Typeface tf = Typeface.createFromAsset(mContext.getAssets(),
                    "DroidSans.ttf");
            mInfoText.setTypeface(tf);
            mInfoText.setText(spanString);
        }
    }

    /**
     * Reads a JSON file and returns its "fontName" value. It returns "" if the file does not parse
     * or has no such key.
     */
    public static String getTaskFontName(Context context, String strPath) {
        String fontName = "";
        String res = FileUtils.readFileToString(context, strPath, true);
        try {
            fontName = new JSONObject(res).getString("fontName");
        } catch (JSONException e) {
            DebugLog.e(TAG, "getTaskFontName()", e);
        }
        return fontName;
    }

    /**
     * Called once per tick of the stop countdown. It returns while mCount is still positive or
     * when stateInt is already 5, so the stop steps run once per recording.
     */
    public void stopRecordUi() {
        FileUtils.writeLogFileSdcardUser("单条录音结束前判断！" + mCount, userInfo);
        if (mCount > 0 || stateInt == 5) { // 还未到结束或已经结束
            return;
        }

        stateInt = 5;
        sfvThread.setData2(stateInt);
        sfvThread.stopRecordUi();
        // recordStatus is still 1 here, so buttons stay disabled until RecordManager reports the
        // result through message 11 or 14.
        updateAllButtonStatus();

        stopRecord();
        FileUtils.writeLogFileSdcardUser("单条录音结束！", userInfo);
    }

    /**
     * Shows a blocking progress dialog for message 21. Message 22 dismisses it.
     */
    private void creatDialog() {
        dialog_ = CustomProgressDialog.createDialog(getActivity());
        dialog_.setMessage(getResources().getString(
                R.string.dialog_message));
        dialog_.show();
    }

    private void dismissDialog() {
        if (dialog_ != null && dialog_.isShowing()) {
            dialog_.dismiss();
        }
    }

    /**
     * Always returns recordStatus to 0. While playback is running, the button and index updates
     * are skipped entirely.
     */
    private void updateRecordingInfo(boolean isSuccess) {
        recordStatus = 0;
        if (mPlayerMusic == null || !mPlayerMusic.isPlaying()) {
            updateAllButtonStatus();
            if (isSuccess) {
                finishOpeningSoundFile();
                // On success the screen moves to the next prompt, and mRecordIndex grows only when
                // recording at the frontier. With mRecordIndex 2 and index 2, both become 3;
                // re-recording index 1 moves to 2 and leaves mRecordIndex at 3.
                if (mCurrentIndex < mTotalCount - 1) { // 当前索引还没到最后一条
                    if (mRecordIndex <= mCurrentIndex) {
                        mRecordIndex = mRecordIndex + 1;
                    }
                    mCurrentIndex = mCurrentIndex + 1;

                } else if (mCurrentIndex == mTotalCount - 1) {
                    // 提示所有文件存储完毕
                    alertClearDataDialog();
                    mHandler.sendEmptyMessageDelayed(12, 1000);
                    return;
                }
                upateDataInfoDisplay();
            }
        }
    }

    /**
     * Codes outside the table show no toast.
     */
    private void showErrorMsg(Integer index) {
        if (index < mErrorMsg.length) {
            CustomToast.makeText(mContext, mErrorMsg[index],
                    2000L).show();
        }
    }

    /**
     * 异步查询所有的问题语料
     */
    private void loadRecordFileData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isRecordFileDataRunning) {
                    String taskDir = UserManager.getUserDir(userInfo);
                    String task_id = new DecimalFormat("0000").format(taskId);
                    String task_num = new DecimalFormat("0000")
                            .format(taskNum);
                    String wavPath = "";
                    // 路径
                    String path = taskDir + "/task/" + task_id
                            + File.separator + task_num + File.separator
                            + wavPath + "corpus/G" + task_num + ".gcp";

                    //如果为离线状态，则路径出现变化
                    if (taskInfo.isOffline()) {
                        path = taskDir + "/task/" + task_id
                                + File.separator + "gcp/G" + task_num + ".gcp";
                    }
                    mTaskInfoDataList = RecordManager.readFile(task_id
                            + "", task_num, path, userInfo);

                    // When reading fails, the loader asks Helper to download the task, waits one
                    // second and tries once more.
                    if (mTaskInfoDataList == null) {
                        Helper.getdownload(taskInfo);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            DebugLog.e(TAG, "loadRecordFileData()", e);
                        }
                        mTaskInfoDataList = RecordManager.readFile(task_id
                                + "", task_num, path, userInfo);
                    }
                    // Both indexes start at the first unrecorded prompt, so the user can navigate
                    // back through finished prompts but not forward past it.
                    mCurrentIndex = getRecordCurrentIndex();
                    mRecordIndex = mCurrentIndex;

                    isRecordFileDataRunning = false;
                    // The order matters: 22 builds RecordManager and disables buttons, then 10
                    // fills in the prompt and re-enables them.
                    mHandler.sendEmptyMessage(22);
                    mHandler.sendEmptyMessage(10);
                }
            }
        }).start();
    }

    /**
     * Returns the first prompt with neither a wav path nor an upload path. If items 0 and 1 are
     * recorded and item 2 is not, the result is 2. If all are recorded it returns the last index,
     * and for an empty or missing list it returns 0.
     */
    private int getRecordCurrentIndex() {
        if (mTaskInfoDataList != null && mTaskInfoDataList.size() != 0) {
            for (int i = 0; i < mTaskInfoDataList.size(); i++) {
                if ((mTaskInfoDataList.get(i).getRecordWavPath() == null)
                        && (mTaskInfoDataList.get(i).getRecordUploadPath() == null)) {
                    return i;
                }
            }
            return mTaskInfoDataList.size() - 1;
        } else {
            return 0;
        }
    }

    /**
     * 记录波形绘制完毕的日志
     */
    private void finishOpeningSoundFile() {
        FileUtils.writeLogFileSdcard(logFileName, Helper.getUtilSimpleDateFormat0()
                + "-->波形绘制完毕\n");
    }

    /**
     * Returns true only the first time it runs against this preferences file, then stores false
     * with a synchronous commit.
     */
    private static boolean checkIsRecordFirstRun(Context mContext) {
        String SHARE_APP_TAG = "RECORDFIRSTRUN";
        SharedPreferences setting = mContext.getSharedPreferences(SHARE_APP_TAG, Context.MODE_PRIVATE);
        Boolean user_first = setting.getBoolean("RECORDFIRST", true);// 第一次登陆.
        if (user_first) {// 第一次
            setting.edit().putBoolean("RECORDFIRST", false).commit();// 再次置位为false
        }
        return user_first;
    }

    /**
     * 开始录音
     */
    private void startRecord() {
        FileUtils.writeLogFileSdcardUser("开始录音第" + (mCurrentIndex + 1) + "条！", userInfo);
        boolean isPerssion = audioRecordThread.startRecord(mCurrentIndex);
        if (isPerssion) {
            sfvThread.showDialog(mRecordTime);
        } else {
            enabledAllButton(true);
            recordStatus = 0;
        }
    }

    /**
     * 结束录音
     */
    private void stopRecord() {
        FileUtils.writeLogFileSdcardUser("结束录音第" + (mCurrentIndex + 1) + "条！", userInfo);
        if (null != audioRecordThread) {
            audioRecordThread.stopRecord();
        }
    }

    @Override
    public void onDestroy() {
        // Stops playback, releases the recorder and ends the drawing loop before the fragment is
        // torn down.
        if (mPlayerMusic != null) {
            mPlayerMusic.stopMusic();
        }
        if (audioRecordThread != null) {
            audioRecordThread.onDestroy();
        }
        if (sfvThread != null) {
            sfvThread.stopRecordUi();
        }
        super.onDestroy();
    }

    /**
     * The positive button closes the dialog and stays on the screen. The negative button waits one
     * second, then starts the upload through showUpload, calls FileUtils.isexitsPath on the
     * finish.txt path, and closes the dialog.
     */
    private void alertClearDataDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_complete_record);
        builder.setPositiveButton(R.string.dialog_again_record,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        FileUtils.writeLogFileSdcardUser("取消上传文件！", userInfo);
                    }

                });
        builder.setNegativeButton(R.string.dialog_upload_record,
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                FileUtils.writeLogFileSdcardUser("确定上传文件！", userInfo);
                                showUpload();
                                String finishPath = TaskManagerToZkt.getTaskDir2(userInfo,
                                        taskInfo) + "/finish.txt";
                                try {
                                    // 判断标志文件是否存在
                                    FileUtils.isexitsPath(finishPath);
                                } catch (InterruptedException e) {
                                    DebugLog.e(TAG, "", e);
                                }
                                dialog.dismiss();
                            }
                        }, 1000);
                    }
                });
        builder.create().show();
    }

    /**
     * RecordManager callback, possibly from a background thread. It forwards the error code as
     * message 14 so the toast and state reset happen on the main thread.
     */
    @Override
    public void checkResult(int result) {
        Message msg = new Message();
        msg.what = 14;
        msg.obj = result;
        mHandler.sendMessage(msg);
    }

    /**
     * Replaces the upload list with the one RecordManager returns, then refreshes the screen
     * through message 10.
     */
    @Override
    public void backResult(ArrayList<UploadRecordInfo> taskInfoDataList) {
        mUploadFileList = taskInfoDataList;
        mHandler.sendEmptyMessage(10);
    }

    /**
     * Type 1 only redraws the prompt (12). Any other type is treated as a successful recording
     * (11).
     */
    @Override
    public void refreshInfo(int type) {
        if (type == 1) {
            mHandler.sendEmptyMessage(12);
        } else {
            mHandler.sendEmptyMessage(11);
        }
    }

    /**
     * 切换到上传界面
     */
    private void showUpload() {

        if (taskInfo == null) {
            FileUtils.writeLogFileSdcardUser("showUpload，taskInfo为空", userInfo);
        } else {
            LoginResult loginResult = UserManager.getInstance().getLogin().getLoginResult();
            String authorization = UrlConfig.getAuthorization(loginResult
                    .getAccessToken());
            String finishPath = TaskManagerToZkt.getTaskDir2(userInfo, taskInfo)
                    + "/finish.txt";
            FileUtils.writeInfoFileSdcard(TaskManagerToZkt.getTaskDir2(userInfo,
                    taskInfo) + "/checkupload.txt", finishPath + "发送任务完成请求" + "+showUpload");
            RequestServerManager.asyncRequest(0,
                    new RequestFinishTask("" + taskInfo.getTaskId() + "",
                            authorization), null);

            final com.calvavik.client.framework.ui.dialog.ProgressDialog upLoadDialog = new com.calvavik.client.framework.ui.dialog.ProgressDialog(getActivity());
            upLoadDialog.setMessage(MyApp.getApp().getResources().getString(
                    R.string.uploading));
            upLoadDialog.setCancelable(false);
            upLoadDialog.show(Gravity.CENTER, 0, 0, 3000L);
            upLoadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    getActivity().finish();
                    FileUtils.writeLogFileSdcardUser("点击上传后返回！", userInfo);
                }
            });
            FileUtils.writeLogFileSdcardUser("后台执行上传任务！", userInfo);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < mTaskInfoDataList.size(); i++) {
                        UploadRecordInfo mUploadFileData = RecordManager
                                .makeUploadInfo(mContext,
                                        mTaskInfoDataList.get(i), false,
                                        taskInfo, userInfo);
                        if (mUploadFileData != null) {
                            RecordManager.record2Upload(mUploadFileData,
                                    taskInfo);
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * 实时更新音量大小
     */
    @Override
    public void refreshCanvas(short[] buffer, int res) {
        dataPaserAndWaveShow(buffer, res);
    }

    /**
     * Sums the squared samples, takes the natural log, clamps it to 14..25 and maps that to 0..10.
     * v = e^20 gives (20-14)/1.1 ≈ 5.45, so 5. A silent buffer gives log(0) = -Infinity, which the
     * int cast turns into a minimum value that clamps to 14, giving 0.
     */
    private void dataPaserAndWaveShow(short[] buffer, int res) {
        long v = 0;
        for (int i = 0; i < buffer.length; i++) {
            v += buffer[i] * buffer[i];
        }

        int BinaryDb = (int) Math.log(v);
        BinaryDb = BinaryDb < 14 ? 14 : BinaryDb;
        BinaryDb = BinaryDb > 25 ? 25 : BinaryDb;
        BinaryDb = (int) ((BinaryDb - 14) / 1.1);
        BinaryDb = BinaryDb > 10 ? 10 : BinaryDb;

        QualizedVolumn = BinaryDb;

        sfvThread.setData(QualizedVolumn);
    }

    /**
     * Stop path: resets mCount so stopRecordUi waits for the countdown to reach 0, disables the
     * buttons and starts the stop countdown.
     */
    @Override
    public void dialogOnTouch() {
        mCount = TIMES;
        FileUtils.writeLogFileSdcardUser("点击结束按钮回调！", userInfo);
        enabledAllButton(false);
        // 在线程中记录
        delayRecord(false);
    }

    /**
     * 从任务的录音配置中获取时间间隔
     */
    public void initTimes() {
        if (taskInfo != null) {
            String config = taskInfo.getRecordConfigure();
            JSONObject json = null;
            try {
                json = new JSONObject(config);
            } catch (JSONException e) {
                return;
            }
            CheckConfigInfo mTaskData = CheckConfigInfo.parse(json.toString());
            double time = mTaskData.getVoiceMinMute() * 1000.0;

            String param = mTaskData.getVoiceParam();
            String isOpusEncode = mTaskData.getEncode();
            MyApp.getApp().getSetting()
                    .setSetting("voiceParam", param);
            MyApp.getApp().getSetting()
                    .setSetting("isOpusEncode", isOpusEncode);
            if (time > 0) {
                DELAY_TIME = Long.parseLong(new DecimalFormat("0")
                        .format(time / 5));
            }
        }
    }

    /**
     * Low-storage warning from startRecordManager. It can be cancelled and has no close button.
     */
    private void alertMessageDialog() {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
        builder.setBackground(new ColorDrawable(Color.BLACK));
        builder.setCancelable(true);
        builder.setNeedCloseButton(false);
        builder.setTitle(R.string.clear_memory);
        builder.setMessage(R.string.clear_memory_content);
        builder.create().show();
    }
}
