/*
 * Tests UploadManager against the blob store: files are written in the task's directory, queued
 * with metadata, sent in blocks of BLOCK bytes, and their state is recorded in TaskManagerDB. A
 * file that succeeds is renamed with an .uploaded suffix, and a file that fails stays where it is.
 * The task (id 100, series number 1, template 3) and the login are created on first use by file().
 * The second test sets up an interrupted upload by putting a block by hand and recording the
 * progress in the database.
 */
package com.calvavik.client.business.task;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.calvavik.client.TestSupport;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.framework.data.KV;
import com.calvavik.client.framework.upload.UploadData;
import com.calvavik.client.framework.upload.UploadManager;
import com.calvavik.client.framework.upload.UploadingCallback;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

	/**
	 * A file of BLOCK + 1000 bytes needs two blocks, and one of 2 * BLOCK needs exactly two.
	 */
	private static final int BLOCK = 256 * 1024;
	private static final String STORAGE = "https://calvavikdata.blob.core.chinacloudapi.cn/";

	private UserInfo user;
	private TaskInfo task;

	private String authorization() {
		return UrlConfig.getAuthorization(UserManager.getInstance().getLogin().getLoginResult().getAccessToken());
	}

	/** A file of the task, as the templates write them. */
	private File file(String name, byte[] data) throws Exception {
		// JUnit creates a new instance for each test, so each test logs in once, on its first
		// file.
		if (task == null) {
			user = TestSupport.login();
			task = new TaskInfo();
			task.setTaskId(100);
			task.setSeriesNumber(1);
			task.setTemplate(3);
		}
		File file = new File(TaskManagerToZkt.getTaskDir2(user, task), name);
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}

	/** The UploadData of a file, built as the templates build it. */
	private UploadData data(File file) {
		UploadData data = new UploadData();
		data.setContainerName("" + task.getTaskId());
		data.setQueueName(TaskManagerToZkt.getTemplate(task.getTemplate()));
		data.setFile(file);
		// With task 100 and series number 1, getUnique gives "100_0001", the prefix the blob URLs
		// below use under container "100".
		data.setBlobName(TaskManagerToZkt.getUnique(task) + "/" + file.getName());
		ArrayList<KV> metadata = new ArrayList<KV>();
		metadata.add(new KV("MobileType", "Robolectric"));
		metadata.add(new KV("gps", "116.3,39.9"));
		data.setMetadata(metadata);
		return data;
	}

	private static byte[] bytes(int n, int seed) {
		byte[] b = new byte[n];
		// Seeded, so each file's content is the same on every run and differs between seeds.
		new Random(seed).nextBytes(b);
		return b;
	}

	private static int state(File file) {
		return TaskManagerDB.getInstance().getFileUploadState(file);
	}

	private static HttpURLConnection open(String url, String method) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		return c;
	}

	@Test
	public void aQueuedFileReachesStorageWithItsMetadataAndIsRegistered() throws Exception {
		byte[] content = bytes(BLOCK + 1000, 1);
		File a = file("10001_100_1_1.jpg", content);
		File b = file("10001_100_1_2.jpg", bytes(10, 2));
		UploadManager.getInstance().addData(data(a), task, new TaskDataUploadingCallback(task, authorization()));
		final AtomicInteger calls = new AtomicInteger();
		// File a is queued a second time while already queued; this callback is never called
		// (calls stays 0), so the duplicate is dropped.
		UploadManager.getInstance().addData(data(a), task, new UploadingCallback() {
			public void onSuccess(UploadData d) {
				calls.incrementAndGet();
			}

			public void onFail(UploadData d, int code) {
				calls.incrementAndGet();
			}
		});
		UploadManager.getInstance().addData(data(b), task,
				new TaskDataUploadingCallback(task, UrlConfig.getAuthorization("wrong")));
		TestSupport.idleUntil(() -> state(b) == UploadTaskFileState.upload_fail, 20000);

		assertEquals(UploadTaskFileState.upload_serverFinish, state(a));
		assertFalse(a.exists());
		assertTrue(new File(a.getPath() + ".uploaded").exists());
		assertEquals(0, calls.get());
		HttpURLConnection blob = open(STORAGE + "100/100_0001/" + a.getName(), "GET");
		try (InputStream in = blob.getInputStream()) {
			assertArrayEquals(content, in.readAllBytes());
		}
		// The value comes back URL-encoded because of the comma, so it is decoded; the header name
		// is in lowercase.
		assertEquals("116.3,39.9", URLDecoder.decode(blob.getHeaderField("x-ms-meta-gps"), "UTF-8"));
		assertEquals("Robolectric", blob.getHeaderField("x-ms-meta-mobiletype"));

		assertTrue(b.exists());
	}

	@Test
	public void anUploadResumesFromTheStoredBlockAndTheServerChecksTheWhole() throws Exception {
		File c = file("10001_100_1_3.jpg", bytes(2 * BLOCK, 3));
		UploadData data = data(c);
		// an earlier run sent the first block (here: other bytes) and stopped
		HttpURLConnection put = open(STORAGE + "100/100_0001/" + c.getName() + "?comp=block&blockid=MDAwMDAw", "PUT");
		put.setDoOutput(true);
		put.getOutputStream().write(bytes(BLOCK, 4));
		assertEquals(201, put.getResponseCode());
		TaskManagerDB.getInstance().setUpdataDb(data, task);
		// The file is recorded as having BLOCK bytes sent, so the uploader resumes at the second
		// block and commits the wrong first block; the server's check of the whole file then
		// fails.
		TaskManagerDB.getInstance().modifyUpdataDb(c, BLOCK, 1);

		UploadManager.getInstance().addData(data, task, new TaskDataUploadingCallback(task, authorization()));
		TestSupport.idleUntil(() -> state(c) == UploadTaskFileState.upload_fail, 20000);
		// A failed upload keeps the file in place for a later retry.
		assertTrue(c.exists());

		// a failed file starts over when queued again
		UploadManager.getInstance().addData(data(c), task, new TaskDataUploadingCallback(task, authorization()));
		// Queued again with fresh data, the upload starts from zero, sends both blocks and is
		// registered.
		TestSupport.idleUntil(() -> state(c) == UploadTaskFileState.upload_serverFinish, 20000);
		assertTrue(new File(c.getPath() + ".uploaded").exists());
	}
}
