package com.calvavik.client.business.task.template.callrecorder;

import android.os.Bundle;
import android.text.TextUtils;

import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.account.login.LoginResult;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.business.task.TaskDataUploadingCallback;
import com.calvavik.client.business.task.TaskHandler;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.framework.data.KV;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.upload.UploadData;
import com.calvavik.client.framework.upload.UploadManager;
import com.calvavik.client.framework.util.IOUtil;

import java.io.File;
import java.io.FileFilter;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneRecordHandler extends TaskHandler {

    private final static DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0000");

    /**
     * Always records the current task in lastTask.txt first. It then opens PhoneRecordFragment and
     * returns true when info.txt already exists; otherwise it defers to TaskHandler.
     */
    @Override
    public boolean handle(UserInfo userInfo, TaskInfo taskInfo, BaseFragment fragment) {
    	
		 String dir = TaskManagerToZkt.getTaskDir2(userInfo, taskInfo);  
		 File file = new File(dir, "info.txt");
		 String lastTaskPath = UserManager.getUserDir(userInfo)
		 		+ "/lastTask.txt";
		 JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("taskId", taskInfo.getTaskId());
			jsonObj.put("seriesNumber", taskInfo.getSeriesNumber());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		 IOUtil.writeFile(new File(lastTaskPath), jsonObj.toString(), false);

        boolean rs;
        if (file.exists()) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("userInfo", userInfo);
            bundle.putSerializable("taskInfo", taskInfo);
            PhoneRecordFragment f = new PhoneRecordFragment();
            f.setArguments(bundle);
            fragment.addFragment(f);
            rs = true;
        } else {
            rs = super.handle(userInfo, taskInfo, fragment);
        }
        return rs;
    }

    /**
     * Builds "userId_taskId_series_" with the series padded to at least four digits. User 5, task
     * 42 and series 7 give "5_42_0007_"; series 12345 stays "12345", with no truncation.
     */
    public static String makePrefix(UserInfo userInfo, TaskInfo taskInfo) {
        StringBuilder builder = new StringBuilder();
        builder.append(userInfo.getUserId()).append("_").append(taskInfo.getTaskId()).append("_")
                .append(DECIMAL_FORMAT.format(taskInfo.getSeriesNumber())).append("_");
        return builder.toString();
    }

    /**
     * Appends a padded counter: head "5_42_0007_" and i 3 give "5_42_0007_0003_".
     */
    public static String makePrefix2(String head, int i) {
        StringBuilder builder = new StringBuilder(head);
        builder.append(DECIMAL_FORMAT.format(i)).append("_");
        return builder.toString();
    }

    /**
     * After the base upload check, queues the recordings only when info.txt in the getTaskDir2 dir
     * exists and has content.
     */
    @Override
    protected synchronized void checkUpload(UserInfo userInfo, TaskInfo taskInfo,
                                            File serialNumberDir, String token) {
        super.checkUpload(userInfo, taskInfo, serialNumberDir, token);

        String dir = TaskManagerToZkt.getTaskDir2(userInfo, taskInfo);
        File file = new File(dir, "info.txt");
        if (file.exists()) {
            String content = IOUtil.readTextFile(file);
            if (!TextUtils.isEmpty(content)) {
            	checkNoEncrytp(userInfo, taskInfo, serialNumberDir);
            }
        }

    }

    private void check(UserInfo userInfo, TaskInfo taskInfo, File serialNumberTaskDir) {
        File dir = new File(serialNumberTaskDir.getAbsolutePath() + "/wav");
        File[] files = dir.listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                return pathname.getName().endsWith(".wav.enc");
            }
        });
        if (files == null || files.length == 0) {
            return;
        }
        for (File file : files) {
            String wavName = file.getAbsolutePath().replace("wav", "mp3");
            if (wavName.contains(".enc")) {
                String[] strs = wavName.split(".enc");
                wavName = strs[0];
            }
            UploadData uploadData = new UploadData();
            uploadData.setContainerName(taskInfo.getTaskId() + "");
            uploadData.setQueueName(TaskManagerToZkt.getTemplate(taskInfo.getTemplate()));
            uploadData.setFile(file);
            uploadData.setBlobName(TaskManagerToZkt.getUnique(taskInfo) + "/" + file.getName());
            String basePath = "";
            if (file.exists() && file.getAbsolutePath().contains(".wav.enc")) {
            	basePath = file.getAbsolutePath()
            			.split(".wav.enc")[0];
            }
            File metadataFile = new File(basePath + ".txt");
            
            if (!metadataFile.exists()) {
                metadataFile = new File(serialNumberTaskDir, "info.txt");
            }
            ArrayList<KV> widgets = KV.toList(IOUtil.readTextFile(metadataFile));
            uploadData.setMetadata(widgets);
            LoginResult loginResult = UserManager.getInstance().getLogin().getLoginResult();
            String token = UrlConfig.getAuthorization(loginResult.getAccessToken());
            UploadManager.getInstance().addData(uploadData, taskInfo,
                    new TaskDataUploadingCallback(taskInfo, token));
        }
    }
    
    /**
     * Queues every .wav and .wav.enc file under serialNumberTaskDir/wav. An empty or missing
     * folder queues nothing.
     */
    private void checkNoEncrytp(UserInfo userInfo, TaskInfo taskInfo, File serialNumberTaskDir) {
        File dir = new File(serialNumberTaskDir.getAbsolutePath() + "/wav");
        File[] files = dir.listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                return pathname.getName().endsWith(".wav") || pathname.getName().endsWith(".wav.enc");
            }
        });
        if (files == null || files.length == 0) {
            return;
        }
        for (File file : files) {
            String wavName = file.getAbsolutePath().replace("wav", "mp3");
            if (wavName.contains(".enc")) {
                String[] strs = wavName.split(".enc");
                wavName = strs[0];
            }
            UploadData uploadData = new UploadData();
            uploadData.setContainerName(taskInfo.getTaskId() + "");
            uploadData.setQueueName(TaskManagerToZkt.getTemplate(taskInfo.getTemplate()));
            uploadData.setFile(file);
            // The blob name is the task's unique key plus the file name, so files keep their own
            // names in the container.
            uploadData.setBlobName(TaskManagerToZkt.getUnique(taskInfo) + "/" + file.getName());
            // Metadata comes from a text file beside the recording: ".../wav/a.wav" or
            // ".../wav/a.wav.enc" uses ".../wav/a.txt". When that file is absent, info.txt of the
            // task dir is used.
            String basePath = "";
            if (file.exists() && file.getAbsolutePath().contains(".wav")) {
            	basePath = file.getAbsolutePath().split("\\.wav")[0];
            }
            File metadataFile = new File(basePath + ".txt");
            
            if (!metadataFile.exists()) {
                metadataFile = new File(serialNumberTaskDir, "info.txt");
            }
            ArrayList<KV> widgets = KV.toList(IOUtil.readTextFile(metadataFile));
            uploadData.setMetadata(widgets);
            // The token is read from the current login once for each file.
            LoginResult loginResult = UserManager.getInstance().getLogin().getLoginResult();
            String token = UrlConfig.getAuthorization(loginResult.getAccessToken());
            UploadManager.getInstance().addData(uploadData, taskInfo,
                    new TaskDataUploadingCallback(taskInfo, token));
        }
    }    

}
