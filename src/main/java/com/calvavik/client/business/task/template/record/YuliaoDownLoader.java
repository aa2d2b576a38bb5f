/*
 * Downloads a task's corpus, stores it in a "corpus" folder and turns each entry into a RecordInfo
 * with its recording paths and word count. downLoadyuliao only starts an asynchronous request.
 * groupDir, recordInfos and totalWordCount are set later in the callback, so the getters return
 * null or zero until a successful reply arrives. A failed reply sends its description to mHandler,
 * which shows it as a toast.
 */
package com.calvavik.client.business.task.template.record;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.calvavik.client.MyApp;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.framework.data.KV;
import com.calvavik.client.framework.net.RequestFinishCallback;
import com.calvavik.client.framework.net.RequestServerManager;
import com.calvavik.client.framework.util.IOUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 语料下载
 * @功能：语料的下载
 */
public final class YuliaoDownLoader {
	private static final String TAG = YuliaoDownLoader.class.getSimpleName();
	private static BufferedReader bReader;
	/**语料下载到的位置*/
	private File groupDir;
	/**要录制的语料*/
	private ArrayList<RecordInfo>recordInfos;
	private int totalWordCount;
	
	public void downLoadyuliao(final UserInfo userInfo, final TaskInfo taskInfo, final File customGroupDir) {
		// The task id is sent as its decimal text.
		RequestYuliao requestYuliao = new RequestYuliao(taskInfo.getTaskId()+"");
		RequestServerManager.asyncRequest(0, requestYuliao,
				new RequestFinishCallback<Yuliao>() {

					@Override
					public void onFinish(Yuliao t) {
						// A null result is ignored without any message.
						if (t != null) {
							if (t.isSuccessful()) {
								String fileName = t.getFileName();
								String content = t.getFileContent();

								groupDir = customGroupDir;
								if (customGroupDir == null) {
									// 未指定目录时使用任务目录
									groupDir = new File(TaskManagerToZkt.getTaskDir2(userInfo, taskInfo));
								}
								// groupDir now names the "corpus" subfolder, so groupDir.getName()
								// below and in getYuliao is "corpus".
								groupDir = new File(groupDir, "corpus/");
								if (!groupDir.exists()) {
									groupDir.mkdirs();
								}
								//下载的gcp文件
								File gcpFile = new File(groupDir, fileName);
								// The file is written only when its canonical path lies inside the
								// corpus folder, so a name such as "../x.gcp" is not written.
								if (isInsideDir(groupDir, gcpFile)) {
									IOUtil.writeFile(gcpFile, content, false);
								}

								// This reads the file just written; if it lies outside the corpus
								// folder, "corpus.gcp" in the corpus folder is read instead.
								ArrayList<KV> yuliaoList = isInsideDir(groupDir, gcpFile) ? readYuliao(gcpFile) : getYuliao(groupDir);
								// Each successful reply replaces the list.
								recordInfos = new ArrayList<RecordInfo>();
								String preFix;
								RecordInfo info;
								for (KV kv : yuliaoList) {
									//语料的文件名称
									preFix = TaskManagerToZkt.getInstance().getTaskItemName(userInfo, taskInfo, groupDir.getName(), kv.getKey());
									//gcp中的每条语料
									info = new RecordInfo();
									// For prefix "p1" the paths are corpus/wav/p1.dwv,
									// corpus/mp3/p1.mp3, corpus/wav/p1.wav and the marker
									// corpus/wav/p1.wav.uploaded.
									info.setTaskInfo(taskInfo);
									info.setGroupId(kv.getKey());
									//录音的保存路径
									info.setRecordDwvPath(groupDir + "/wav/" + preFix + ".dwv");
									info.setRecordMp3Path(groupDir + "/mp3/" + preFix + ".mp3");
									info.setRecordWavPath(groupDir + "/wav/" + preFix + ".wav");
									//上传的路径
									info.setRecordUploadPath(groupDir + "/wav/" + preFix + ".wav" + ".uploaded");
									//语料的Key、Value
									info.setQueueSentence(kv.getKey());
									String stance = kv.getValue();
									info.setQuestionStr(stance);
									//语料的词数
									String[] split = stance.trim().split(" ");
									// Words are counted by splitting on single spaces, so "hello
									// big world" gives 3 and an empty sentence still gives 1.
									int wordCount = 1;
									if (split.length > 0) {
										wordCount = split.length;
									}
									info.setWordCount(wordCount);
									// The total is never reset, so repeated successful replies on
									// one instance add up.
									totalWordCount += wordCount;
									
									recordInfos.add(info);
								}
							} else {
								//下载的异常信息
								Bundle bun = new Bundle(); 
								// A null description becomes an empty text, which the empty
								// check skips.
								bun.putString("error", t.getDiscription() == null ? "" : ""+t.getDiscription());
								Message message = new Message();
								message.setData(bun);
								message.what=1;
								mHandler.sendMessage(message);
							}
						} 
					}

				});
	}

	/**
	 * 获取语料库
	 * @param groupDir
	 * @return
	 */
	private static ArrayList<KV> getYuliao(File groupDir) {
		// Reads "<folder name>.gcp" in the folder, here "corpus.gcp".
		return readYuliao(new File(groupDir, groupDir.getName() + ".gcp"));
	}

	private static ArrayList<KV> readYuliao(File containerFile) {
		String linStr;
		String[] strs;
		ArrayList<KV> ktList = new ArrayList<KV>();
		// A missing file gives an empty list.
		if (containerFile.exists()) {
			try {
				bReader = new BufferedReader(new FileReader(containerFile));
				while ((linStr = bReader.readLine()) != null) {
					// Each trimmed line is split on tabs: "001\tgood morning" gives key "001" and
					// value "good morning". Lines with fewer than two fields are skipped, and
					// extra fields are ignored.
					strs = linStr.trim().split("\\t");
					if (strs != null && strs.length >= 2) {
						ktList.add(new KV(strs[0], strs[1]));
					}
				}
			} catch (Exception e) {
				// A read error is logged, and the entries read so far are still returned.
				DebugLog.e(TAG, "getYuliao()", e);
			} finally {
				if (bReader != null) {
					try {
						bReader.close();
					} catch (IOException e) {
						DebugLog.e(TAG, "getYuliao()", e);
					}
				}
			}
		}
		return ktList;
	}
	
	private static boolean isInsideDir(File dir, File file) {
		try {
			// Canonical paths resolve ".." and links, and the trailing separator keeps a sibling
			// folder such as "corpus2" from matching "corpus". An IOException counts as outside.
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	public File getGroupDir() {
		return groupDir;
	}

	ArrayList<RecordInfo> getrecordInfos() {
		return recordInfos;
	}
	
	public int getTotalWordCount() {
		return totalWordCount;
	}
	
	/**
	 * Bound to the looper of the thread that creates the downloader, so the toast is shown from
	 * there.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case 1:
				String errMessage = msg.getData().getString("error");
				// A missing or empty message shows nothing.
				if(errMessage != null && !"".equals(errMessage)){
					Toast.makeText(MyApp.getApp(), errMessage, Toast.LENGTH_SHORT).show();
				}
				break;
			}
		};
	};

}
