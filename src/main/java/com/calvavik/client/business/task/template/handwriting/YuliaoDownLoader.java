/*
 * Requests a task's corpus file from the server, writes it into a group directory, and turns each
 * of its entries into a HandWrite with file paths and a word count. The request is asynchronous,
 * so groupDir, handWrites and totalWordCount stay null, null and 0 until the callback succeeds,
 * and the getters read them only afterward. isWithin checks that the derived directory and the
 * written file resolve inside their base directories. The callback returns without writing
 * anything when a check fails.
 */
package com.calvavik.client.business.task.template.handwriting;

import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.business.task.template.record.RequestYuliao;
import com.calvavik.client.business.task.template.record.Yuliao;
import com.calvavik.client.framework.data.KV;
import com.calvavik.client.framework.net.RequestFinishCallback;
import com.calvavik.client.framework.net.RequestServerManager;
import com.calvavik.client.framework.util.IOUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

final class YuliaoDownLoader {

    private File groupDir;

    private int totalWordCount;

    private ArrayList<HandWrite> handWrites;

    /**
     * Without existingGroupDir, the directory is named after the file name minus its last
     * extension under the task directory, e.g. "abc.txt" gives <taskDir>/abc.
     */
    public void downLoadyuliao(final UserInfo userInfo, final TaskInfo taskInfo,
            final File existingGroupDir) {
        RequestFinishCallback<Yuliao> callback = new RequestFinishCallback<Yuliao>() {
            @Override
            public void onFinish(Yuliao result) {
                if (result.isSuccessful()) {
                    String filePath = result.getFileName();
                    String yuliao = result.getFileContent();
                    groupDir = existingGroupDir;
                    if (groupDir == null) {
                        File dir = new File(TaskManagerToZkt.getTaskDir2(userInfo, taskInfo));
                        int pos = filePath.lastIndexOf('.');
                        String name = filePath;
                        if (pos > -1) {
                            name = filePath.substring(0, pos);
                        }
                        File candidateDir = new File(dir, name);
                        // A name that resolves outside the task directory ends the callback before
                        // anything is written, leaving handWrites null.
                        if (!isWithin(dir, candidateDir)) {
                            return;
                        }
                        groupDir = candidateDir;
                        if (!groupDir.exists()) {
                            groupDir.mkdirs();
                        }
                    }
                    File yuliaoFile = new File(groupDir, filePath);
                    if (!isWithin(groupDir, yuliaoFile)) {
                        return;
                    }
                    IOUtil.writeFile(yuliaoFile, yuliao, false);

                    // 把预料文件里的所有句子都加入此任务
                    ArrayList<KV> items = HndTaskHandler.getYuliao(groupDir);
                    handWrites = new ArrayList<HandWrite>();
                    for (KV item : items) {

                        String baseName = TaskManagerToZkt.getInstance().getTaskItemName(userInfo,
                                taskInfo, groupDir.getName(), item.getKey());

                        HandWrite handWrite = new HandWrite();
                        handWrite.setTaskInfo(taskInfo);
                        handWrite.setGroupId(item.getKey());
                        // Each entry's files go into hnd/ and jpg/ subfolders of groupDir, named
                        // from the group directory name and the entry key.
                        handWrite.setUploadedHndFile(new File(groupDir, "hnd/" + baseName
                                + ".hnd.enc.uploaded"));
                        handWrite.setEncodedHndFile(new File(groupDir, "hnd/" + baseName + ".hnd.enc"));
                        handWrite.setLogFile(new File(groupDir, "hnd/" + baseName + ".log"));
                        handWrite.setPicFile(new File(groupDir, "jpg/" + baseName + ".jpg"));

                        String sentence = item.getValue();
                        handWrite.setStance(sentence);

                        // The count is the number of tokens split on single spaces after trimming.
                        // "a b  c" gives 4 because the double space yields an empty token, and an
                        // empty sentence gives [""], so it counts 1.
                        String[] ret = sentence.trim().split(" ");
                        int len = 1;
                        if (ret.length > 0) {
                            len = ret.length;
                        }
                        handWrite.setWordCount(len);

                        // The total is never reset, so a second successful download on the same
                        // instance adds to the earlier sum.
                        totalWordCount += len;

                        handWrites.add(handWrite);
                    }

                }
            }
        };

        RequestYuliao request = new RequestYuliao(taskInfo.getTaskId() + "");

        // This returns at once, and the results appear only when the callback runs.
        RequestServerManager.asyncRequest(0, request, callback);


    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The separator added to the
     * prefix keeps "/a/bc" from counting as inside "/a/b", an equal path counts as inside, and an
     * IOException yields false.
     */
    private static boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return path.equals(basePath) || path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    public File getGroupDir() {
        return groupDir;
    }

    public ArrayList<HandWrite> getHandWrites() {
        return handWrites;
    }

    public int getTotalWordCount() {
        return totalWordCount;
    }
}
