package com.calvavik.client.framework.upload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import android.util.Base64;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerDB;
import com.calvavik.client.framework.data.KV;
import com.calvavik.client.framework.net.Request;
import com.calvavik.client.framework.storage.AzureStorage;

/**
 * Uploads files in the background, one after another, and registers each with the server through
 * the caller's UploadingCallback.
 *
 * A file goes to blob storage in blocks, as block blobs are written: each block is PUT to
 * {@code <blob url>?comp=block&blockid=<id>}, then {@code <blob url>?comp=blocklist} commits the
 * list of block ids, with the metadata as {@code x-ms-meta-<key>} headers (key and value
 * url-encoded). The offset and the block count are kept in TaskManagerDB after every block, so a
 * file queued again goes on from there.
 */
public class UploadManager {

	private static final String TAG = "UploadManager";

	/** Bytes in one block. */
	private static final int BLOCK_SIZE = 256 * 1024;

	/** onFail's code when the file is gone or the network fails; otherwise the HTTP status. */
	private static final int ERROR_IO = -1;

	private static final int TIMEOUT = 30000;

	private static final UploadManager INSTANCE = new UploadManager();

	/** The one worker that sends the files in the order they were added. */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	/** Paths of the files queued or being sent. */
	private final Set<String> queued = Collections.synchronizedSet(new HashSet<String>());

	private UploadManager() {
	}

	public static UploadManager getInstance() {
		return INSTANCE;
	}

	/** Queues the file and returns at once; a file already queued is skipped. */
	public void addData(final UploadData uploadData, TaskInfo taskInfo, final UploadingCallback callback) {
		DebugLog.d(TAG, "addData() " + uploadData.getFile());
		String path = uploadData.getFile().getAbsolutePath();
		if (!queued.add(path)) {
			DebugLog.d(TAG, "addData() already queued " + path);
			return;
		}
		uploadData.setTaskInfo(taskInfo);
		uploadData.setAccoutName(AzureStorage.ACCOUNT_NAME);
		TaskManagerDB.getInstance().setUpdataDb(uploadData, taskInfo);
		worker.execute(new Runnable() {
			@Override
			public void run() {
				upload(uploadData, callback);
			}
		});
	}

	private void upload(UploadData uploadData, UploadingCallback callback) {
		TaskManagerDB db = TaskManagerDB.getInstance();
		db.file = uploadData.getFile();
		int code;
		try {
			code = send(uploadData, db);
		} catch (Exception e) {
			DebugLog.e(TAG, "upload() " + uploadData.getFile(), e);
			code = ERROR_IO;
		}
		// the file may be queued again as soon as it is sent, e.g. from its callback's outcome
		queued.remove(uploadData.getFile().getAbsolutePath());
		try {
			if (code == 0) {
				callback.onSuccess(uploadData);
			} else {
				callback.onFail(uploadData, code);
			}
		} catch (Exception e) {
			DebugLog.e(TAG, "upload() callback", e);
		} finally {
			db.file = null;
		}
	}

	/** Sends the blocks from the stored offset on and commits them; 0 or the error code. */
	private int send(UploadData uploadData, TaskManagerDB db) throws Exception {
		File file = uploadData.getFile();
		if (!file.exists()) {
			return ERROR_IO;
		}
		String url = blobUrl(uploadData);
		long length = file.length();
		long index = db.findUploadIndexDb(file.getAbsolutePath());
		if (index > length || (index < length && index % BLOCK_SIZE != 0)) {
			// the file changed since: start over
			index = 0;
		}
		int block = (int) ((index + BLOCK_SIZE - 1) / BLOCK_SIZE);
		DebugLog.d(TAG, "send() " + url + " from " + index + " of " + length);
		RandomAccessFile in = new RandomAccessFile(file, "r");
		try {
			in.seek(index);
			byte[] buffer = new byte[BLOCK_SIZE];
			while (index < length) {
				int n = (int) Math.min(BLOCK_SIZE, length - index);
				in.readFully(buffer, 0, n);
				int status = put(url + "?comp=block&blockid=" + URLEncoder.encode(blockId(block), "UTF-8"),
						buffer, n, null);
				if (status != HttpURLConnection.HTTP_CREATED) {
					return status;
				}
				index += n;
				block++;
				db.modifyUpdataDb(file, index, block);
			}
		} finally {
			in.close();
		}
		StringBuilder list = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><BlockList>");
		for (int i = 0; i < block; i++) {
			list.append("<Latest>").append(blockId(i)).append("</Latest>");
		}
		list.append("</BlockList>");
		byte[] body = list.toString().getBytes("UTF-8");
		int status = put(url + "?comp=blocklist", body, body.length, uploadData.getMetadata());
		if (status != HttpURLConnection.HTTP_CREATED) {
			// the stored blocks are not there (any more): the next attempt starts over
			db.modifyUpdataDb(file, 0, 0);
			return status;
		}
		db.modifyUpdataDb(file, length, block);
		return 0;
	}

	/** The blob's address, as TaskDataUploadingCallback registers it. */
	private static String blobUrl(UploadData uploadData) {
		String host = uploadData.getTaskInfo() != null && AzureStorage.uploadChannel(uploadData.getTaskInfo()) == 2
				? ".blob.core.windows.net/" : ".blob.core.chinacloudapi.cn/";
		return "https://" + uploadData.getAccoutName() + host + uploadData.getContainerName() + "/"
				+ uploadData.getBlobName();
	}

	/** Block ids of one blob are base64 strings of the same length. */
	private static String blockId(int block) {
		return Base64.encodeToString(String.format(Locale.US, "%06d", block).getBytes(), Base64.NO_WRAP);
	}

	private static int put(String url, byte[] body, int length, List<KV> metadata) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("PUT");
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setDoOutput(true);
			connection.setFixedLengthStreamingMode(length);
			if (metadata != null) {
				for (KV kv : metadata) {
					connection.setRequestProperty("x-ms-meta-" + URLEncoder.encode(kv.getKey(), "UTF-8"),
							URLEncoder.encode(String.valueOf(kv.getValue()), "UTF-8"));
				}
			}
			OutputStream out = connection.getOutputStream();
			out.write(body, 0, length);
			out.close();
			int status = connection.getResponseCode();
			InputStream reply = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (reply != null) {
				reply.close();
			}
			DebugLog.d(TAG, "PUT " + url + " -> " + status);
			return status;
		} finally {
			connection.disconnect();
		}
	}

	/** Posts the multipart registration of an uploaded file; never null. */
	public static UploadResult syncUpload(ArrayList<FormBodyPart> parts, String authorization) {
		return new RegisterRequest(parts, authorization).request();
	}

	/** POST of the multipart registration to UrlConfig.UPLOAD_FILE. */
	private static final class RegisterRequest extends Request<UploadResult> {

		private final ArrayList<FormBodyPart> parts;
		private final String authorization;

		RegisterRequest(ArrayList<FormBodyPart> parts, String authorization) {
			this.parts = parts;
			this.authorization = authorization;
		}

		@Override
		public UploadResult request() {
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			for (FormBodyPart part : parts) {
				builder.addPart(part);
			}
			HttpEntity entity = builder.build();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try {
				entity.writeTo(body);
			} catch (Exception e) {
				DebugLog.e(TAG, "syncUpload()", e);
			}
			return execute("POST", UrlConfig.UPLOAD_FILE, entity.getContentType().getValue(), body.toByteArray(),
					authorization);
		}
	}
}
