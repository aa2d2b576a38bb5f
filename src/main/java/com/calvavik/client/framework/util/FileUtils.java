package com.calvavik.client.framework.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.base.audio.AudioManager;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.config.UiConfig;

/**
 * Files on the storage: logs, small text files, the WAV made from recorded PCM and the metadata
 * written beside each recording.
 */
public final class FileUtils {

	private static final String TAG = "FileUtils";

	private FileUtils() {
	}

	/**
	 * Appends a time-stamped line to the user's log (&lt;user dir&gt;/log.txt), or to the app's
	 * log when there is no user.
	 */
	public static void writeLogFileSdcardUser(String text, UserInfo userInfo) {
		String path = userInfo == null ? UiConfig.ASSETS_LOG_PATH_NAME : UserManager.getUserDir(userInfo) + "/log.txt";
		writeLogFileSdcard(path, Helper.getUtilSimpleDateFormat0() + "-->" + text + "\n");
	}

	/** Appends text to the file. */
	public static void writeLogFileSdcard(String path, String text) {
		writeLogFileSdcard(path, text, true);
	}

	public static void writeLogFileSdcard(String path, String text, boolean append) {
		IOUtil.writeFile(new File(path), text, append);
	}

	/** Replaces the file's text. */
	public static void writeInfoFileSdcard(String path, String text) {
		IOUtil.writeFile(new File(path), text, false);
	}

	/** The file's text, or "" when it can't be read. */
	public static String readFile(String path) {
		String text = path == null ? null : IOUtil.readTextFile(new File(path));
		return text == null ? "" : text;
	}

	public static String ReadFile(String path) {
		return readFile(path);
	}

	/** The text of a file, or of an asset when fromAssets; "" when it can't be read. */
	public static String readFileToString(Context context, String path, boolean fromAssets) {
		if (!fromAssets) {
			return readFile(path);
		}
		try (InputStream in = context.getAssets().open(path)) {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			IOUtil.copy(in, out);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			DebugLog.e(TAG, "readFileToString() " + path, e);
			return "";
		}
	}

	public static void deleteFile(String path) {
		if (path != null) {
			new File(path).delete();
		}
	}

	public static boolean cheakFileExist(String path) {
		return path != null && new File(path).exists();
	}

	public static void createDirIfNotExists(String path) {
		new File(path).mkdirs();
	}

	public static void deleteDir(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDir(child);
			}
		}
		dir.delete();
	}

	public static void Move(String from, String to) {
		File source = new File(from);
		File target = new File(to);
		IOUtil.mkParent(target);
		if (!source.renameTo(target)) {
			IOUtil.nioTransferCopy(source, target);
			source.delete();
		}
	}

	/** Makes the flag file (e.g. finish.txt) where it doesn't exist yet. */
	public static void isexitsPath(String path) throws InterruptedException {
		File file = new File(path);
		if (!file.exists()) {
			IOUtil.writeFile(file, new byte[0], false);
		}
	}

	/** Appends the bytes of the second file to the first. */
	public static void appendMethod(String target, String source) {
		byte[] data = IOUtil.readByteFile(new File(source));
		if (data != null) {
			IOUtil.writeFile(new File(target), data, true);
		}
	}

	/**
	 * Writes the recorded PCM (mono, 16 bit) of rawPath as a WAV to wavPath, copying bufferSize
	 * bytes at a time. taskId and groupId name the recording in the log. True when the WAV is
	 * complete.
	 */
	public static boolean rawConvertToWave(int bufferSize, String rawPath, int sampleRate, String wavPath,
			String taskId, String groupId) {
		File raw = new File(rawPath);
		File wav = new File(wavPath);
		IOUtil.mkParent(wav);
		long length = raw.length();
		try (InputStream in = new FileInputStream(raw); OutputStream out = new FileOutputStream(wav)) {
			out.write(AudioManager.getWAVHeader((int) length, (int) length + 36, sampleRate, 16, 1));
			byte[] buffer = new byte[Math.max(bufferSize, 1024)];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} catch (Exception e) {
			DebugLog.e(TAG, "rawConvertToWave() task " + taskId + " group " + groupId, e);
			return false;
		}
		return wav.length() == length + 44;
	}

	/**
	 * The metadata of one recording: the writer's info (a JSON object's text), the duration in
	 * seconds, the prompt text, the check flag and the record type (1 recording, 2 phone call).
	 * Written to outPath and returned as text.
	 */
	public static String writeUploadRecordInfo(String outPath, String userInfo, String duration, String text,
			boolean isCheck, int type) {
		JSONObject json;
		try {
			json = userInfo == null || userInfo.trim().length() == 0 ? new JSONObject() : new JSONObject(userInfo);
		} catch (Exception e) {
			json = new JSONObject();
		}
		try {
			json.put("DURATION", duration);
			try {
				json.put("workload", new JSONObject().put("duration", Double.parseDouble(duration)));
			} catch (Exception e) {
				DebugLog.d(TAG, "writeUploadRecordInfo() no duration: " + duration);
			}
			json.put("text", text);
			json.put("isCheck", isCheck);
			json.put("type", type);
		} catch (Exception e) {
			DebugLog.e(TAG, "writeUploadRecordInfo()", e);
		}
		String info = json.toString();
		writeInfoFileSdcard(outPath, info);
		return info;
	}

	/** A video's duration in milliseconds, read from the file, or null. */
	public static Long getVideoDuration(String videoPath) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(videoPath);
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			return duration != null ? Long.valueOf(duration) : null;
		} catch (Exception e) {
			DebugLog.e(TAG, "getVideoDuration() " + videoPath, e);
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				DebugLog.e(TAG, "getVideoDuration()", e);
			}
		}
	}

	/** The first frame of a video, or null. */
	public static Bitmap getVidioBitmap(String videoPath) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(videoPath);
			return retriever.getFrameAtTime();
		} catch (Exception e) {
			DebugLog.e(TAG, "getVidioBitmap() " + videoPath, e);
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				DebugLog.e(TAG, "getVidioBitmap()", e);
			}
		}
	}
}
