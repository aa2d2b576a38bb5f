/*
 * Static helpers that turn local files into queued uploads for a task. Both record2Upload
 * overloads build an UploadData keyed by the task id and the task's unique prefix, and hand it to
 * UploadManager with an auth header taken from the current login. writeInfo builds the metadata,
 * reading the WAV duration through gettime. continueUpload requeues the contents of the task's
 * upload folder when on Wi-Fi, and getLengthStr formats sizes for the list.
 */
package com.calvavik.client.business.task.template.thirdupload;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.calvavik.client.MyApp;
import com.calvavik.client.base.Environments;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.account.login.LoginResult;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.business.task.TaskDataUploadingCallback;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.framework.data.KV;
import com.calvavik.client.framework.lbs.LBS;
import com.calvavik.client.framework.upload.UploadData;
import com.calvavik.client.framework.upload.UploadManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class ThirdUploadUtils {
	MediaPlayer player;

	public static void continueUpload(String suffix, String sdPath,
			final UserInfo userInfo, final TaskInfo taskInfo,
			final ArrayList<KV> metadta) {
		Environments environments = Environments.getInstance();
		// Off Wi-Fi nothing happens. The scan runs on a new thread, so the caller returns at once.
		if (environments.isWifi()) {
			new Thread() {
				@Override
				public void run() {
					String state = Environment.getExternalStorageState();
					if (state.equals(Environment.MEDIA_MOUNTED)) {
						File f = new File(TaskManagerToZkt.getThirdDir3(
								userInfo, taskInfo));
						if (f.exists()) {
							// Leaves out names ending ".uploaded", ".log" or ".repeat" in any
							// case; every other entry, folders included, is requeued.
							File[] fs = f.listFiles(new FilenameFilter() {

								@Override
								public boolean accept(File dir, String name) {
									String lower = name.toLowerCase();
									return  !lower
											.endsWith(".uploaded")
											&& !lower.endsWith(".log")
											&& !lower.endsWith(".repeat");
								}
							});
							if (fs.length > 0) {
								for (File f2 : fs) {
									String p = f2.getAbsolutePath();
									// The check ignores case and has no dot. A ".WAV" file is
									// queued with freshly read metadata.
									if (p.toLowerCase().endsWith("wav")) {
										ArrayList<KV> al = ThirdUploadUtils
												.writeInfo(p);
										ThirdUploadUtils
												.record2Upload(p, taskInfo, al);
									} else {
										// Files that are not WAV reuse the caller's metadata.
										ThirdUploadUtils.record2Upload(f2,
												taskInfo, metadta);
									}

								}
								Log.i("TAG",
										"文件存在-->" + f.getAbsolutePath());
							} else {
								Log.i("TAG",
										"文件yichuan-->"
												+ f.getAbsolutePath());
							}
						} else {
							Log.i("TAG",
									"文件不存在-->" + f.getAbsolutePath());
						}
					} else {
						Log.i("TAG", "SD卡不可用-->");
					}
				}

			}.start();
		}
	}

	/**
	 * 上传指定任务
	 * @param taskInfo
	 */
	public static void record2Upload(String f, TaskInfo taskInfo,
			ArrayList<KV> metadta) {
		// With a null task, nothing is queued. The File overload below builds the same UploadData.
		if (taskInfo != null) {
			UploadData data = new UploadData();
			data.setContainerName(taskInfo.getTaskId() + "");
			data.setQueueName(TaskManagerToZkt.getTemplate(taskInfo
					.getTemplate()));
			File f2 = new File(f);
			data.setFile(f2);
			data.setMetadata(metadta);
			// For example, 7_42_a.wav is stored under "<unique>/7_42_a.wav", where the prefix
			// comes from TaskManagerToZkt.getUnique.
			data.setBlobName(TaskManagerToZkt.getUnique(taskInfo) + "/"
					+ f2.getName());

			LoginResult loginResult = UserManager.getInstance().getLogin()
					.getLoginResult();
			// The header is built at queue time from the current access token and travels with the
			// callback.
			String authHeader = UrlConfig.getAuthorization(loginResult
					.getAccessToken());
			UploadManager.getInstance().addData(data, taskInfo,
					new TaskDataUploadingCallback(taskInfo, authHeader));
		}
	}
	
	public static void record2Upload(File f2, TaskInfo taskInfo,
			ArrayList<KV> metadta) {
		if (taskInfo != null) {
			UploadData data = new UploadData();
			data.setContainerName(taskInfo.getTaskId() + "");
			data.setQueueName(TaskManagerToZkt.getTemplate(taskInfo
					.getTemplate()));
			data.setFile(f2);
			data.setMetadata(metadta);
			data.setBlobName(TaskManagerToZkt.getUnique(taskInfo) + "/"
					+ f2.getName());

			LoginResult loginResult = UserManager.getInstance().getLogin()
					.getLoginResult();
			String authHeader = UrlConfig.getAuthorization(loginResult
					.getAccessToken());
			UploadManager.getInstance().addData(data, taskInfo,
					new TaskDataUploadingCallback(taskInfo, authHeader));
		}
	}

	/**
	 * Whole mebibytes pick the unit: 1536 bytes gives "1.50KB", and 3,145,728 bytes gives "3.00M".
	 */
	public static String getLengthStr(long length) {
		String result = "";
		DecimalFormat df = new DecimalFormat("0.00");
		int t = (int) (length / (1024 * 1024));
		switch (t) {
		case 0:
			result = df.format(length * 1.0 / 1024) + "KB";
			break;

		default:
			result = df.format(length * 1.0 / (1024 * 1024)) + "M";
			break;
		}
		return result;
	}

	public static ArrayList<KV> writeInfo(String filename) {
		JSONObject j = new JSONObject();
		try {
			// Names ending in "wav" in any case get a duration. An unreadable file makes gettime
			// return "0.0", so it is still tagged with a duration of 0.0.
			if (filename.toLowerCase().endsWith("wav")) {
				String t = gettime(filename);
				JSONObject work = new JSONObject();
				try {
					double d = Double.parseDouble(t);
					work.put("duration", d);
					j.put("workload", work);
					// For example, 2.5 s is stored as {"duration":2.5} under workload and as "2.5"
					// under DURATION.
					j.put("DURATION", t);
				} catch (Exception e) {

				}
			}
			// gps is written as "longitude,latitude". A JSONException stops the filling and
			// returns the keys already set.
			String str = LBS.getInstance().getAddress().getLongtitude() + ","
					+ LBS.getInstance().getAddress().getLatitude();
			j.put("imei", Environments.getInstance().getIMEI());
			j.put("gps", str);
			j.put("MobileType", Environments.getInstance().getPhoneModel());
			j.put("template", "5");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return KV.toList(j);
	}

	/**
	 * Takes the millisecond duration from MediaPlayer and divides it by 1000, so 2500 ms gives
	 * "2.5". Any failure, including create returning null, returns "0.0".
	 */
	public static String gettime(String f) {
		double t = 0;
		File f2 = new File(f);

		FileInputStream fis = null;
		MediaPlayer mp = null;
		try {

			Uri uri = Uri.parse(f);
			mp = MediaPlayer.create(MyApp.getApp(), uri);
			mp.reset();
			fis = new FileInputStream(f2);
			mp.setDataSource(fis.getFD());
			mp.prepare();
			int time = mp.getDuration();
			t = time / 1000.0;
			DecimalFormat df = new DecimalFormat("##0.000");
			df.format(t);
			mp.stop();
		} catch (Exception e) {

		} finally {
			// The player is released and the stream is closed whether the read succeeded or
			// failed.
			if (mp != null)
				mp.release();
			if (fis != null)
				try {
					fis.close();
				} catch (IOException e) {
				}
		}
		return t + "";
	}

}
