/*
 * Decides how a record task opens and uploads its recordings. handle looks under the task's
 * series-number directory for group folders. If there is no usable corpus (.gcp) file or no
 * info.txt personal-details file, it starts a corpus download and falls back to TaskHandler's
 * default handling. If both files exist, it opens the recording screen in TaskHandlerActivity.
 * checkUpload walks each group folder, rebuilds an upload entry for every recording whose WAV and
 * metadata text file exist, queues them through RecordManager, and asks the server to finish the
 * task when finish.txt exists.
 */
package com.calvavik.client.business.task.template.record;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.task.RequestFinishTask;
import com.calvavik.client.business.task.TaskHandler;
import com.calvavik.client.business.task.TaskHandlerActivity;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.framework.data.KV;
import com.calvavik.client.framework.net.RequestServerManager;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.util.FileUtils;
import com.calvavik.client.framework.util.IOUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class RecordTaskHandler extends TaskHandler {
    private final static String TAG = RecordTaskHandler.class.getSimpleName();


    /**
     * Static, so the last downloader stays referenced after handle returns; each download replaces
     * it.
     */
    static YuliaoDownLoader yuliaoDownLoader;


    @Override
    public boolean handle(UserInfo userInfo, TaskInfo taskInfo, BaseFragment preFragment) {
        //如果已经有序列号了，就不用再请求了，直接走方法
        boolean result = false;
        // A series number of 0 means none was assigned, so only a log line is written and handle
        // returns false.
        if (taskInfo.getSeriesNumber() == 0) {
            FileUtils.writeLogFileSdcardUser("没有获取到序列号，请重试！", userInfo);
        } else {
            final String taskDir2 = TaskManagerToZkt.getTaskDir2(userInfo, taskInfo);

            File taskDirNum = new File(taskDir2);
            // Lists subdirectories only; the result is null when the task directory is missing or
            // unreadable.
            File[] files = taskDirNum.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if (file.isDirectory()) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            // With no group folder yet, the corpus is downloaded into the task directory and the
            // base class handles the task.
            if (files == null || files.length == 0) {
                // 如果不存在，需要同时下载语料
                downLoadYuliao(userInfo, taskInfo, new File(taskDir2));
                result = super.handle(userInfo, taskInfo, preFragment);
            } else {
                File groupDir = null;
                ArrayList<KV> kvs = new ArrayList<KV>();
                // Each subdirectory becomes groupDir in turn, so afterwards groupDir is the last
                // one listed. kvs keeps the pairs of the last folder holding G<parent folder
                // name>.gcp, for example G0007.gcp when the parent is 0007.
                for (File file : files) {
                    if (!file.isDirectory()) {
                        continue;
                    }
                    groupDir = file;
                    File yuliao = new File(groupDir, "G" + groupDir.getParentFile().getName() + ".gcp");
                    if (yuliao.exists()) {
                        kvs = getYuliao(groupDir);
                    }
                }
                // groupDir stays null only when no listed entry is a directory.
                if (groupDir == null) {
                    result = false;
                } else if (kvs.isEmpty()) {
                    //如果语料不存在，需要下载语料.
                    downLoadYuliao(userInfo, taskInfo, groupDir.getParentFile());
                    result = super.handle(userInfo, taskInfo, preFragment);
                } else {

                    // info.txt is looked up in the task directory, which is the group folder's
                    // parent, not inside the group.
                    List<KV> recorderInfo = getRecorderInfo(groupDir.getParentFile());
                    if (recorderInfo == null || recorderInfo.isEmpty()) {
                        // 如果个人信息文件不存在，下载语料并进入模板表单界面
                        downLoadYuliao(userInfo, taskInfo, groupDir.getParentFile());
                        FileUtils.writeLogFileSdcardUser("进入模板表单界面！", userInfo);
                        result = super.handle(userInfo, taskInfo, preFragment);
                    } else {
                        //如果个人信息文件和语料都存在，直接进入录音
                        openRecordingPortraitFragment(preFragment, userInfo, taskInfo, new File(taskDir2), true);
                        result = false;
                    }
                }
            }

        }

        return result;
    }

    /**
     * 下载语料
     */
    private void downLoadYuliao(UserInfo userInfo, TaskInfo taskInfo, File taskDirNum) {
        FileUtils.writeLogFileSdcardUser("下载语料！", userInfo);
        // A new downloader is made for each call and writes into the given directory.
        yuliaoDownLoader = new YuliaoDownLoader();
        yuliaoDownLoader.downLoadyuliao(userInfo, taskInfo, taskDirNum);
    }

    /**
     * 开始显示录音的界面
     */
    private void openRecordingPortraitFragment(BaseFragment preFragment, UserInfo userInfo, TaskInfo taskInfo, File taskDir, boolean isPortrait) {
        FileUtils.writeLogFileSdcardUser("进入录音界面！", userInfo);
        try {
            // The intent carries the portrait flag, the fragment class name and its argument
            // bundle. Failures, such as a detached fragment with no activity, are logged and
            // swallowed.
            Activity activity = preFragment.getActivity();
            Intent intent = new Intent(activity, TaskHandlerActivity.class);
            Bundle args = new Bundle();
            args.putSerializable("userInfo", userInfo);
            args.putSerializable("taskInfo", taskInfo);
            args.putSerializable("groupDir", taskDir);
            intent.putExtra("is_portrait", isPortrait);
            intent.putExtra("fragment_args", args);
            intent.putExtra("fragment_class", RecordingFragemnt.class.getName());
            activity.startActivity(intent);

        } catch (Exception e) {
            DebugLog.e(TAG, "openHandWritePortraitFragment()", e);
        }
    }

    /**
     * Each line is trimmed and split on tabs, and lines with two or more fields become KV(first,
     * second). For example "12\tHello\tx" gives KV("12","Hello"). A missing file gives an empty
     * list, and a read error keeps the pairs read so far.
     */
    private static ArrayList<KV> getYuliao(File groupDir) {
        ArrayList<KV> list = new ArrayList<KV>();
        File yuliao = new File(groupDir, "G" + groupDir.getParentFile().getName() + ".gcp");
        if (!yuliao.exists()) {
            return list;
        }
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(yuliao));
            String line = "";
            while ((line = br.readLine()) != null) {
                line = line.trim();
                String[] arr = line.split("\\t");
                if (arr != null && arr.length >= 2) {
                    list.add(new KV(arr[0], arr[1]));
                }
            }
        } catch (Exception e) {
            DebugLog.e(TAG, "getYuliao()", e);

        } finally {
            // The reader is closed in finally, so it is released even after a read error.
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                    DebugLog.e(TAG, "getYuliao()", e);
                }
            }
        }
        return list;
    }


    /**
     * Returns null when info.txt is absent, otherwise whatever KV.toList builds from its text;
     * callers check for both null and empty.
     */
    private static List<KV> getRecorderInfo(File taskFile) {
        File infoFile = new File(taskFile, "info.txt");
        List<KV> kvs = null;
        if (infoFile.exists()) {
            kvs = KV.toList(IOUtil.readTextFile(infoFile));
        }
        return kvs;
    }

    @Override
    protected void checkUpload(UserInfo userBean, TaskInfo mTaskInfo, File serialNumberDir, String authorization) {
        // The base check runs first. Then every entry under the series-number directory, plain
        // files included, goes to uploadGroup, which skips any entry without a corpus because
        // getYuliao returns an empty list.
        super.checkUpload(userBean, mTaskInfo, serialNumberDir, authorization);
        if (mTaskInfo != null) {

            // The directory name is the series number and is parsed in uploadGroup.
            String seriesNumber = serialNumberDir.getName();
            File[] groupFiles = serialNumberDir
                    .listFiles();
            if (groupFiles != null) {
                for (File groupFile : groupFiles) {
                    uploadGroup(userBean, groupFile, seriesNumber, mTaskInfo, authorization);
                }
            }
        }
    }

    private static void uploadGroup(UserInfo userInfo, File gcpPath, String seriesNumber, TaskInfo mTaskInfo, String authorization) {
        ArrayList<KV> kvs = getYuliao(gcpPath);
        boolean isWrite = false;
        if (kvs != null && !kvs.isEmpty()) {
            // The new TaskInfo carries only the task id and series number. If the name is not an
            // integer, the parse error is ignored and the series number keeps TaskInfo's initial
            // value.
            TaskInfo taskInfo = new TaskInfo();
            try {
                taskInfo.setTaskId(mTaskInfo.getTaskId());
                taskInfo.setSeriesNumber(Integer.parseInt(seriesNumber));
            } catch (Exception e) {
            }
            // Only group folders whose absolute path contains "corpus" are uploaded.
            if (gcpPath.getAbsolutePath().contains("corpus")) {
                isWrite = false;
                // Ids are padded to four digits, so task 42 and series 7 give "0042" and "0007",
                // and the corpus read is <group>/G0007.gcp.
                DecimalFormat df = new DecimalFormat("0000");
                String groupId = df.format(taskInfo.getSeriesNumber());
                String taskId = df.format(taskInfo.getTaskId());
                String gcpFileName = gcpPath + "/G" + groupId + ".gcp";
                List<RecordInfo> recordTaskInfos = RecordManager.readFile(taskId,
                        groupId, gcpFileName, userInfo);
                if (recordTaskInfos.size() >= 1) {
                    for (RecordInfo recordTaskInfo : recordTaskInfos) {
                        // isWrite is false on every path, so each upload entry is built with
                        // isCheck false.
                        UploadRecordInfo upload = makeUploadInfo(recordTaskInfo, isWrite, taskInfo);
                        // Only entries whose WAV file exists are queued.
                        if (upload != null && new File(upload.getFilePath()).exists()) {
                            RecordManager.record2Upload(upload, mTaskInfo);
                        }
                    }
                    //存在finish.txt时，通知服务器任务完成
                    String path = TaskManagerToZkt.getTaskDir2(userInfo, taskInfo) + "/finish.txt";
                    if (new File(path).exists()) {
                        RequestFinishTask requestFinishTask = new RequestFinishTask("" + taskInfo.getTaskId(), authorization);
                        RequestServerManager.asyncRequest(0, requestFinishTask, null);
                    }
                }
            }
        }
    }

    /**
     * Derives every path from the MP3 path. Returns null when that path is missing or does not end
     * in "mp3", or when the WAV or its .txt file is absent.
     */
    private static UploadRecordInfo makeUploadInfo(RecordInfo recordTaskInfo, boolean isCheck, TaskInfo mTaskInfo) {
        String taskId = recordTaskInfo.getTaskId();
        String groupId = recordTaskInfo.getGroupId();
        String yuliao_id = recordTaskInfo.getQueueSentence();
        // The file name uses the logged-in user's id from UserManager, not the UserInfo passed to
        // uploadGroup.
        String WriterId = UserManager.getInstance().getUserInfo().getUserId();
        String mp3Path = recordTaskInfo.getRecordMp3Path();
        UploadRecordInfo mUploadFileData = null;
        if (mp3Path != null && mp3Path.endsWith("mp3")) {
            // Takes everything before the first "mp3" in the path. For example
            // "/d/0042/mp3/u_42_0007_3.mp3" gives "/d/0042/", so info.txt is "/d/0042/info.txt"
            // and the WAV is "/d/0042/wav/<baseName>.wav".
            String outFilePath = mp3Path.split("mp3")[0];
            String recorderInfo = outFilePath+"info.txt";
            String baseName = WriterId + "_" + taskId + "_" + groupId + "_" + yuliao_id;
            String outWavFileName = outFilePath + "wav/" + baseName + ".wav";
            String mp3PathName = outFilePath + "mp3/" + baseName + ".mp3";
            String uploadInfoFileName = outFilePath + "wav/" + baseName + ".txt";
            if (new File(uploadInfoFileName).exists() && new File(outWavFileName).exists()) {
                String fileTime;
                String yuliao_id_text = recordTaskInfo.getQuestionStr();
                // Only the first line of the question text is sent.
                String text = yuliao_id_text.split("\n")[0];
                String readFileInfo = FileUtils.readFile(recorderInfo);
                fileTime = PlayerMusic.getMusicInfoTime(mp3PathName,outWavFileName);
                // The returned JSON becomes the entry's user info; the duration comes from the
                // MP3/WAV pair.
                String json = FileUtils.writeUploadRecordInfo(uploadInfoFileName, readFileInfo, fileTime, text, isCheck, RecordConfig.RECORD_TYPE);

                mUploadFileData = new UploadRecordInfo();
                mUploadFileData.setUserInfo(json);
                mUploadFileData.setTaskInfo(mTaskInfo);
                String fileName = baseName + ".wav";
                mUploadFileData.setFilePath(outWavFileName);
                mUploadFileData.setFileName(fileName);
                mUploadFileData.setUserInfoPath(uploadInfoFileName);
            }

        }
        return mUploadFileData;
    }

}
