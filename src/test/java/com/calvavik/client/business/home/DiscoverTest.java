/*
 * Exercises the discover tab of Home and the screens it leads to: settings switches, the upload
 * queue and uploaded lists, help, about, FAQ, feedback, the update check and the QR scanner.
 * discover starts Home through HomeTestSupport.start, shows the discover tab and stores the
 * activity in home. open then reads the intent Home started and runs it with follow. send queues
 * files through UploadManager with a chosen authorization, and state reads each file's upload
 * state from TaskManagerDB, which the upload test polls.
 */
package com.calvavik.client.business.home;

import static com.calvavik.client.TestSupport.idleUntil;
import static com.calvavik.client.business.home.HomeTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.TestSupport;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.business.setting.FaqFragment;
import com.calvavik.client.business.setting.SettingFragment1;
import com.calvavik.client.business.task.TaskDataUploadingCallback;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerDB;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.business.task.UploadTaskFileState;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.ui.fragment.BaseFragmentActivity;
import com.calvavik.client.framework.upload.UploadData;
import com.calvavik.client.framework.upload.UploadManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * The discover tab and the screens it opens, from the launcher's start, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

	/**
	 * Set by each discover() call; open and the tests read started intents and shown fragments
	 * from this instance.
	 */
	private Home home;

	private static String string(int id) {
		return MyApp.getApp().getString(id);
	}

	private DiscoverFragment discover() {
		home = start();
		home.findViewById(R.id.discover_btn).performClick();
		// top returns the fragment Home shows now, here the one the discover tab button just put
		// up.
		return (DiscoverFragment) top(home);
	}

	/** Taps a discover row and starts the screen it asks for. */
	private ActivityController<? extends Activity> open(int row) {
		discover().findViewById(row).performClick();
		// The row's click only records an intent on Home; follow builds and starts that activity
		// so the test can inspect it.
		return follow(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void theSettingsSwitchesAreKept() {
		TestSupport.login();
		// This row opens SettingFragment1 inside Home rather than a new activity, so top(home)
		// returns it directly.
		discover().findViewById(0x3f0b0299).performClick();
		SettingFragment1 settings = (SettingFragment1) top(home);
		ToggleButton traffic = (ToggleButton) settings.findViewById(R.id.traffic_upload_switch);
		ToggleButton record = (ToggleButton) settings.findViewById(R.id.record_phone_switch);
		// The starting states read here are traffic upload off and phone recording on; both are
		// flipped next.
		assertFalse(traffic.isChecked());
		assertTrue(record.isChecked());
		traffic.performClick();
		record.performClick();
		// Leaving and reopening the settings builds a new fragment, so the flipped states below
		// must come from storage, with the traffic switch kept under UPLOAD_SWITCH.
		back(home);
		home.findViewById(R.id.discover_btn).performClick();
		top(home).findViewById(0x3f0b0299).performClick();
		settings = (SettingFragment1) top(home);
		assertTrue(((ToggleButton) settings.findViewById(R.id.traffic_upload_switch)).isChecked());
		assertFalse(((ToggleButton) settings.findViewById(R.id.record_phone_switch)).isChecked());
		assertTrue(MyApp.getApp().getSetting().getBoolean("UPLOAD_SWITCH"));
	}

	/** A file of task 100 queued for upload as the templates queue them, with that authorization. */
	private static File send(UserInfo user, TaskInfo task, String name, String authorization) throws Exception {
		// The file sits in the task's directory from getTaskDir2 and holds its own name as
		// content, e.g. 10001_100_1_81.jpg holds those 18 bytes.
		File file = new File(TaskManagerToZkt.getTaskDir2(user, task), name);
		Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
		UploadData data = new UploadData();
		// The container is the task id as text and the blob name is getUnique(task) followed by a
		// slash and the file name, e.g. container "100" for task 100.
		data.setContainerName("" + task.getTaskId());
		data.setQueueName(TaskManagerToZkt.getTemplate(task.getTemplate()));
		data.setFile(file);
		data.setBlobName(TaskManagerToZkt.getUnique(task) + "/" + file.getName());
		data.setMetadata(new ArrayList<>());
		// The callback is given the authorization string; the upload test shows a valid one ending
		// in upload_serverFinish and a wrong one in upload_fail.
		UploadManager.getInstance().addData(data, task, new TaskDataUploadingCallback(task, authorization));
		return file;
	}

	private static int state(File file) {
		return TaskManagerDB.getInstance().getFileUploadState(file);
	}

	@Test
	public void theUploadListsShowWhatTheEngineSentAndAFailedFileIsSentAgain() throws Exception {
		UserInfo user = TestSupport.login();
		TaskInfo task = new TaskInfo();
		task.setTaskId(100);
		task.setName("Upload check");
		task.setSeriesNumber(1);
		task.setTemplate(3);
		// getAuthorization turns the login's access token into the header value; the same call on
		// "wrong" gives a value the upload does not accept.
		String authorization = UrlConfig.getAuthorization(UserManager.getInstance().getLogin().getLoginResult().getAccessToken());
		File sent = send(user, task, "10001_100_1_81.jpg", authorization);
		File failed = send(user, task, "10001_100_1_82.jpg", UrlConfig.getAuthorization("wrong"));
		// Both uploads run in the background; the wait ends when the good file reaches
		// upload_serverFinish and the bad one upload_fail, within 20000 ms.
		idleUntil(() -> state(sent) == UploadTaskFileState.upload_serverFinish && state(failed) == UploadTaskFileState.upload_fail, 20000);

		ActivityController<? extends Activity> uploads = open(R.id.discover_upload);
		BaseFragmentActivity activity = (BaseFragmentActivity) uploads.get();
		View queue = top(activity).getView();
		assertTrue(queue.findViewById(R.id.upload_tip_text).isShown());
		// click finds the view showing the failed-upload text in the queue and clicks it; settle
		// lets the list redraw before it is read.
		click(queue, string(R.string.avatarFragment_upload_avatar_fail));
		settle();
		ListView list = (ListView) queue.findViewById(R.id.uploadfile_listview);
		// find returns the view showing the file name and its parent is the whole row, whose state
		// control sends the file again; the wait then requires that resend to end in
		// upload_serverFinish.
		View row = ((View) find(list, failed.getName()).getParent());
		row.findViewById(R.id.upload_file_item_state).performClick();
		idleUntil(() -> state(failed) == UploadTaskFileState.upload_serverFinish, 20000);

		// The title bar item showing upload_list swaps in the uploaded list, an ExpandableListView
		// grouped by task name.
		click(activity.findViewById(R.id.title_bar), string(R.string.upload_list));
		ExpandableListView uploaded = (ExpandableListView) top(activity).findViewById(R.id.uploadfile_listview);
		ExpandableListAdapter groups = uploaded.getExpandableListAdapter();
		int group = -1;
		for (int i = 0; i < groups.getGroupCount(); i++) {
			// The last group named "Upload check" wins; group stays -1 only if no group has that
			// name.
			group = "Upload check".equals(groups.getGroup(i)) ? i : group;
		}
		uploaded.expandGroup(group);
		uploaded.setSelectedGroup(group);
		// Expanding and selecting the group lays out its children so texts can read both file
		// names.
		settle();
		assertTrue(texts(uploaded).containsAll(List.of("Upload check", sent.getName(), failed.getName())));

		// deleting them all, then leaving at once: the records still go
		BaseFragment screen = top(activity);
		activity.findViewById(1057685812).performClick();
		// The confirmation's ok button is found by its text in the latest dialog.
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), string(R.string.ok)).performClick();
		// finish(false) plus executePendingTransactions removes the screen at once, so the wait
		// proves the records matching state = 4 are deleted even after the screen is gone.
		screen.finish(false);
		activity.getSupportFragmentManager().executePendingTransactions();
		idleUntil(() -> TaskManagerDB.getInstance().findUpdataDbByWhere("state = 4").isEmpty(), 10000);
		// Pausing the controller takes the upload activity through onPause after the deletion.
		uploads.pause();
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, so the field must be declared
		// there and not inherited; setAccessible allows reading a private field.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Test
	public void helpAboutAndFaqShowTheirPagesAndFeedbackIsSent() throws Exception {
		// Each row holds the view id as text, the URL the web view loads first and a title
		// expected on the page; the id is parsed back to an int before open.
		String[][] pages = { { "" + R.id.discover_help, "http://portal.example/device/help.html", string(R.string.setting_help) },
				{ "" + R.id.discover_about, "http://portal.example/device/about.html?version=1.0&os=1", string(R.string.setting_about) } };
		for (String[] page : pages) {
			BaseFragmentActivity activity = (BaseFragmentActivity) open(Integer.parseInt(page[0])).get();
			// The URL is checked at once, while the title text is waited for, since it can appear
			// later.
			assertEquals(page[1], shadowOf(first(top(activity).getView(), WebView.class)).getLastLoadedUrl());
			idleUntil(() -> texts(top(activity).getView()).contains(page[2]), 10000);
		}
		home.findViewById(R.id.task_btn).performClick();
		ViewGroup title = (ViewGroup) top(home).findViewById(1594556816);
		// On the first tab the last child of that title group opens the FAQ as a fragment inside
		// Home, so top(home) shows it.
		title.getChildAt(title.getChildCount() - 1).performClick();
		assertTrue(top(home) instanceof FaqFragment);
		assertEquals("http://portal.example/device/question_android.html",
				shadowOf(first(top(home).getView(), WebView.class)).getLastLoadedUrl());

		BaseFragmentActivity activity = (BaseFragmentActivity) open(R.id.discover_suggest).get();
		View form = top(activity).getView();
		form.findViewById(R.id.feedback_submit).performClick();
		// Submitting an empty form only raises the feedback_empty toast.
		assertEquals(string(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
		// System.nanoTime makes the text unique per run, so finding it on the server proves this
		// submit reached it.
		String text = "The task list loads slowly " + System.nanoTime();
		((EditText) form.findViewById(R.id.feedback_content)).setText(text);
		((EditText) form.findViewById(R.id.feedback_email)).setText("tester@example.com");
		form.findViewById(R.id.feedback_submit).performClick();
		idleUntil(activity::isFinishing, 10000);
		assertEquals(string(R.string.setting_suggest_information_done), ShadowToast.getTextOfLatestToast());
		// Reading the server's feedback listing over plain HTTP confirms the content arrived, not
		// just that the toast appeared.
		try (InputStream in = new URL("https://api.crowdtask.example/stub/feedback").openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(text));
		}
	}

	@Test
	public void theUpdateCheckAsksTheServerAndAScannedCodeComesBack() throws Exception {
		DiscoverFragment discover = discover();
		// versionCodeOnServer is private, so it is read by reflection, and any reflection failure
		// is rethrown as AssertionError; the wait ends once the value 1 has been stored.
		idleUntil(() -> {
			try {
				return (Integer) field(discover, "versionCodeOnServer") == 1;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}, 10000);
		// With the server's code known, the current-version row only toasts update_latest.
		discover.findViewById(R.id.discover_cureent).performClick();
		settle();
		assertEquals(string(R.string.update_latest), ShadowToast.getTextOfLatestToast());

		discover.findViewById(R.id.discover_scan).performClick();
		// The scanner is started for a result, so its intent is kept to hand the result back to
		// Home later.
		ShadowActivity.IntentForResult scan = shadowOf(home).getNextStartedActivityForResult();
		Activity capture = follow(scan.intent).get();
		Camera camera = (Camera) field(capture, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The code is a square as wide as the preview is high, e.g. for a 640×480 preview a
		// 480×480 matrix placed at the left of the frame.
		BitMatrix code = new QRCodeWriter().encode("CALVAVIK-42", BarcodeFormat.QR_CODE, size.height, size.height);
		// A YUV 4:2:0 frame has width×height luma bytes followed by half as many chroma bytes,
		// hence ×3/2: 640×480 gives 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// 128 is neutral chroma; the luma part is overwritten below.
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// Dark modules become luma 0 and everything else 255, including the columns right
				// of the code, so the decoder sees black on white.
				frame[y * size.width + x] = (byte) (x < size.height && code.get(x, y) ? 0 : 255);
			}
		}
		// Handing the frame to the preview callback makes the capture activity decode it and
		// finish with its result.
		shadowOf(camera).invokePreviewCallback(frame);
		assertTrue(capture.isFinishing());
		// The scanner's result code and intent go back to Home as the result of the scan request,
		// and Home then toasts the decoded text.
		shadowOf(home).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		settle();
		assertEquals("CALVAVIK-42", ShadowToast.getTextOfLatestToast());
	}
}
