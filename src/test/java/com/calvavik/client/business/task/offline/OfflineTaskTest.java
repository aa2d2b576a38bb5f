package com.calvavik.client.business.task.offline;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.os.Bundle;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.TestSupport;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.task.TaskHandlerActivity;
import com.calvavik.client.framework.util.FileUtils;

/** Offline tasks: task 1201 of the stand-in server (reading aloud). */
@RunWith(RobolectricTestRunner.class)
public class OfflineTaskTest {

	@Test
	public void downloadingATaskUnpacksItsCorpusAndConfiguration() throws Exception {
		UserInfo user = TestSupport.login();
		File taskDir = new File(UserManager.getUserDir(user), "task/1201");
		FileUtils.deleteDir(taskDir); // the storage outlives a test
		Bundle args = new Bundle();
		args.putString("taskId", "1201");
		args.putString("taskName", "Offline reading");
		Robolectric.buildActivity(TaskHandlerActivity.class, new Intent(MyApp.getApp(), TaskHandlerActivity.class)
				.putExtra(TaskHandlerActivity.KEY_FRAGMENT_CLASS_NAME, OfflineProgressFragment.class.getName())
				.putExtra(TaskHandlerActivity.KEY_FRAGMENT_ARGS, args)).setup().get()
				.findViewById(R.id.offline_download_btn).performClick();
		TestSupport.idleUntil(() -> "配置文件已下载至手机中".equals(ShadowToast.getTextOfLatestToast()), 10000);
		for (int n = 1; n <= 5; n++) {
			assertTrue(new File(taskDir, String.format("gcp/G%04d.gcp", n)).exists());
		}
		assertTrue(new File(taskDir, "config/task.info").exists());
		assertTrue(FileUtils.readFile(new File(taskDir, "config/stepJson.txt").getPath()).contains("OfflineRecordTaskHandler"));
	}
}
