package com.calvavik.client.business.task.offline;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.framework.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads an offline task's archive (corpus or configuration) on the calling thread, reporting
 * progress, then unpacks it into the folder it was saved in.
 */
public final class DownloadCorpus {

	private static final String TAG = DownloadCorpus.class.getSimpleName();

	private static final int TIMEOUT = 30000;

	private DownloadCorpus() {
	}

	/**
	 * Saves url to filePath and unpacks it there. Reports onError(1) when the server has no such
	 * archive (or an empty one) and onError(-1) when the download fails; a failed download leaves
	 * no file.
	 */
	public static void syncDownloadWhole(String url, String filePath, DownLoadListener listener) {
		File file = new File(filePath);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			int code = connection.getResponseCode();
			long total = connection.getContentLength();
			DebugLog.d(TAG, "syncDownloadWhole() " + url + " -> " + code + ", " + total + " B");
			if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_NO_CONTENT || total == 0) {
				listener.onError(1);
				return;
			}
			if (code != HttpURLConnection.HTTP_OK) {
				listener.onError(-1);
				return;
			}
			file.getParentFile().mkdirs();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			long done = 0;
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					done += n;
					listener.onProgress(done, total);
				}
			} finally {
				out.close();
				in.close();
			}
			unzip(file, file.getParentFile());
		} catch (IOException e) {
			DebugLog.e(TAG, "syncDownloadWhole()", e);
			file.delete();
			listener.onError(-1);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static void unzip(File zip, File dir) throws IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		try {
			ZipEntry entry;
			String base = dir.getCanonicalPath() + File.separator;
			while ((entry = in.getNextEntry()) != null) {
				File target = new File(dir, entry.getName());
				if (!target.getCanonicalPath().startsWith(base)) {
					throw new IOException("Entry outside target folder: " + entry.getName());
				}
				if (!entry.isDirectory()) {
					IOUtil.writeFile(in, target);
				}
			}
		} finally {
			in.close();
		}
	}
}
