/*
 * Drives the app's offline-task flow under Robolectric for task 1201. It starts at the individual
 * centre's offline list, downloads the task, records its first series and uploads it by hand. The
 * public static helpers offlineTasks and download can be called from other test classes.
 * offlineTasks must run first, because download reads the list that offlineTasks leaves loaded,
 * then clicks the row's button, the download button and finally the row itself. The test also
 * checks three things: an unreachable server shows an error, a pull that is left before its reply
 * still ends, and the files on disk match what the screens report.
 */
package com.calvavik.client.business.task.offline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ProxySelector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.TestSupport;
import com.calvavik.client.base.audio.AudioManager;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.home.IndividualCenterFragment;
import com.calvavik.client.business.task.TaskHandlerActivity;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.template.record.RecordTaskStatusFragment;
import com.calvavik.client.business.task.template.record.RecordingFragemnt;
import com.calvavik.client.business.task.template.record.TaskItemUpload;
import com.calvavik.client.framework.ui.fragment.BaseFragmentActivity;
import com.calvavik.client.framework.ui.pull.PullToRefreshLayout;
import com.calvavik.client.framework.util.FileUtils;
import com.calvavik.client.framework.util.IOUtil;

/** Offline tasks: task 1201 of the stand-in server (reading aloud), from the individual centre on. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTaskTest {

	/**
	 * Throws instead of returning if the id is absent from the activity or is not a TextView.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Searches the view tree depth-first for a TextView whose text equals the string exactly.
	 * Nested groups are searched recursively, and an empty group gives false.
	 */
	private static boolean shows(ViewGroup group, String text) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// The && binds tighter than ||, so each side is a complete test: either a matching
			// TextView, or a group that contains one somewhere below it.
			if (child instanceof TextView && text.equals(((TextView) child).getText().toString())
					|| child instanceof ViewGroup && shows((ViewGroup) child, text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts TaskHandlerActivity on the named fragment class through the full setup lifecycle and
	 * returns it as the base activity.
	 */
	private static BaseFragmentActivity host(String fragmentClass) {
		return Robolectric.buildActivity(TaskHandlerActivity.class, new Intent(MyApp.getApp(), TaskHandlerActivity.class)
				.putExtra(TaskHandlerActivity.KEY_FRAGMENT_CLASS_NAME, fragmentClass)).setup().get();
	}

	/** The individual centre's list of offline tasks, once loaded. */
	public static BaseFragmentActivity offlineTasks() {
		BaseFragmentActivity home = host(IndividualCenterFragment.class.getName());
		home.findViewById(R.id.individual_offline).performClick();
		// Polls up to 10000 ms for the offline ListView to exist and hold four rows. download and
		// the test both pick rows by position from this list.
		TestSupport.idleUntil(() -> home.findViewById(R.id.content_view_todo_offline) != null
				&& ((ListView) home.findViewById(R.id.content_view_todo_offline)).getCount() == 4, 10000);
		return home;
	}

	/** Downloads the task of the list's row (its code numbers and configuration), then opens its detail. */
	public static Activity download(BaseFragmentActivity home, int position) {
		ListView list = (ListView) home.findViewById(R.id.content_view_todo_offline);
		// getView with a null convertView builds a fresh row for the position. Its button is
		// clicked even though the row was never laid out on screen.
		list.getAdapter().getView(position, null, list).findViewById(R.id.offline_task_button).performClick();
		// Runs the pending main-looper work, so the screen the button opened is in place before
		// its download button is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(R.id.offline_download_btn).performClick();
		// Waits up to 10000 ms until the latest toast is exactly the message the app shows after
		// the configuration is saved.
		TestSupport.idleUntil(() -> "配置文件已下载至手机中".equals(ShadowToast.getTextOfLatestToast()), 10000);
		// Finishes the fragment on top of the mediator stack, the download screen, so the list is
		// in front again before its row is clicked.
		home.getFragmentMediator().peek().finish();
		// The row click only records the intent. That intent is read back from the shadow and
		// built into a real OfflineTaskActivity, which is returned.
		list.performItemClick(null, position, position);
		return Robolectric.buildActivity(OfflineTaskActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	@Test
	public void anOfflineTaskIsDownloadedRecordedAndASeriesUploadedByHand() throws Exception {
		UserInfo user = TestSupport.login();
		File taskDir = new File(UserManager.getUserDir(user), "task/1201");
		// Clearing the folder first means the file checks below can only see files written during
		// this run.
		FileUtils.deleteDir(taskDir); // the storage outlives a test
		// a first load that can't reach the server says so
		ProxySelector proxies = ProxySelector.getDefault();
		// Sending every connection through a proxy on loopback port 1 makes the first load fail.
		// The finally block restores the saved selector so later requests reach the server again.
		ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 1)));
		BaseFragmentActivity failed = host(IndividualCenterFragment.class.getName());
		try {
			failed.findViewById(R.id.individual_offline).performClick();
			String error = MyApp.getApp().getString(R.string.myTaskFragment_abnormal_server);
			// The whole decor view is searched, so the test does not depend on which view shows
			// the error text.
			TestSupport.idleUntil(() -> shows((ViewGroup) failed.getWindow().getDecorView(), error), 10000);
		} finally {
			ProxySelector.setDefault(proxies);
		}
		// a pull, then leaving before its reply
		OfflineFragment left = (OfflineFragment) failed.getFragmentMediator().peek();
		PullToRefreshLayout leftPull = (PullToRefreshLayout) failed.findViewById(R.id.refresh_view_task);
		// A refresh is started, then finish(false) closes the fragment before the reply arrives.
		// The wait below checks that the pull layout still ends with the refreshed text.
		left.onRefresh(leftPull);
		left.finish(false);
		// Runs the pending fragment transaction now, so the fragment is really removed before the
		// reply comes back.
		failed.getSupportFragmentManager().executePendingTransactions();
		String refreshed = MyApp.getApp().getString(R.string.myTaskFragment_refresh_succeed);
		TestSupport.idleUntil(() -> shows(leftPull, refreshed), 10000);
		BaseFragmentActivity home = offlineTasks();
		ListView list = (ListView) home.findViewById(R.id.content_view_todo_offline);
		// Row 1 is task 1201; download(home, 1) below uses the same position.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("离线朗读", ((TextView) row.findViewById(R.id.offline_task_name)).getText().toString());
		// a pull to refresh ends with the reply
		PullToRefreshLayout pull = (PullToRefreshLayout) home.findViewById(R.id.refresh_view_task);
		((OfflineFragment) home.getFragmentMediator().peek()).onRefresh(pull);
		TestSupport.idleUntil(() -> shows(pull, refreshed), 10000);

		// download; the task's handler, named in the downloaded stepJson.txt, opens the recording of the first code number
		Activity detail = download(home, 1);
		// The download writes five group files with four-digit zero padding; for example, n = 3
		// gives gcp/G0003.gcp.
		for (int n = 1; n <= 5; n++) {
			assertTrue(new File(taskDir, String.format("gcp/G%04d.gcp", n)).exists());
		}
		assertTrue(new File(taskDir, "config/task.info").exists());
		detail.findViewById(R.id.offline_excute_task_bt).performClick();
		// The execute button only records an intent. Its fragment class and task argument are
		// checked before the recording activity is built from it.
		Intent recording = shadowOf(detail).getNextStartedActivity();
		assertEquals(RecordingFragemnt.class.getName(), recording.getStringExtra(TaskHandlerActivity.KEY_FRAGMENT_CLASS_NAME));
		TaskInfo task = (TaskInfo) recording.getBundleExtra(TaskHandlerActivity.KEY_FRAGMENT_ARGS).getSerializable("taskInfo");
		assertTrue(task.isOffline());
		assertEquals(1, task.getSeriesNumber());
		Activity recorder = Robolectric.buildActivity(TaskHandlerActivity.class, recording).setup().get();
		// The counter reading 1 of 3 means the first of the series' three sentences has loaded.
		TestSupport.idleUntil(() -> "1 / 3".equals(text(recorder, R.id.recording_num)), 10000);
		assertEquals("今天天气很好\n", text(recorder, R.id.info));

		// the first sentence as a passed check leaves it
		File series = new File(taskDir, "0001");
		// The name is made of the user id, the task id, the four-digit series and the four-digit
		// sentence; series 1, sentence 1 gives <userId>_1201_0001_0001.
		String name = user.getUserId() + "_1201_0001_0001";
		IOUtil.writeFile(new File(series, "info.txt"), "{\"Age\":\"30\"}", false);
		// The test writes the first sentence's files itself: a header-only WAV with a data length
		// of 0 and a three-byte MP3, next to the series' info.txt. These files are what the status
		// and upload screens count.
		IOUtil.writeFile(new File(series, "wav/" + name + ".wav"), AudioManager.getWAVHeader(0, 36, 44100, 16, 1), false);
		IOUtil.writeFile(new File(series, "mp3/" + name + ".mp3"), new byte[] { 1, 2, 3 }, false);

		// the upload status: one series, uploaded by hand
		detail.findViewById(R.id.offline_excute_task_status).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((BaseFragmentActivity) detail).getFragmentMediator().peek() instanceof RecordTaskStatusFragment);
		ListView status = (ListView) detail.findViewById(R.id.task_excute_listview);
		// There is one row because only series 0001 has files. Its progress ends in 0/1 because
		// its one recorded sentence is not uploaded yet.
		assertEquals(1, status.getCount());
		View seriesRow = status.getAdapter().getView(0, null, status);
		assertEquals("0001", ((TextView) seriesRow.findViewById(R.id.zip_file_name)).getText().toString());
		assertTrue(((TextView) seriesRow.findViewById(R.id.progress)).getText().toString().endsWith("0/1"));
		status.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((BaseFragmentActivity) detail).getFragmentMediator().peek() instanceof TaskItemUpload);
		assertEquals("完成：1/3", text(detail, R.id.offline_task_upload_total));
		detail.findViewById(R.id.offline_task_uploadBt).performClick();
		// A successful upload shows on disk as a .uploaded marker beside the WAV; the test allows
		// 15000 ms for it.
		TestSupport.idleUntil(() -> new File(series, "wav/" + name + ".wav.uploaded").exists(), 15000);
		TestSupport.idleUntil(() -> "已上传：1".equals(text(detail, R.id.offline_task_upload_progress)), 5000);
		// the sentences not recorded get no upload information
		assertFalse(new File(series, "wav/" + user.getUserId() + "_1201_0001_0002.txt").exists());
	}
}
