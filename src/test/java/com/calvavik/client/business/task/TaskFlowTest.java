/*
 * Tests take a task from its detail screen through TaskEntryActivity to the screen or fragment its
 * template opens, building each activity with Robolectric and a "params" bundle shaped like the
 * app's own. Every test except the first logs in first, and most claim their task with synchronous
 * requests so the server links it to the user. Claims and page loads finish off the main thread,
 * so the tests wait with TestSupport.idleUntil and a timeout instead of a single looper idle. Task
 * directories, the image groups and the scheduled executor's queue belong to the process, so some
 * tests set them up directly or clear them afterwards.
 */
package com.calvavik.client.business.task;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.TestSupport;
import com.calvavik.client.base.ThreadPoolManager;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.account.login.LoginActivity;
import com.calvavik.client.business.task.template.DisplayTemplate;
import com.calvavik.client.business.task.template.callrecorder.PhoneRecordFragment;
import com.calvavik.client.business.task.template.handwriting.HandWriteFragment;
import com.calvavik.client.business.task.template.imaq.Group;
import com.calvavik.client.business.task.template.imaq.ImageShowFragment2;
import com.calvavik.client.business.task.template.imaq.ImaqTaskManager;
import com.calvavik.client.business.task.template.imaq.example.ExampleChooseImageActivity;
import com.calvavik.client.business.task.template.imaq.message.CollectionPictureActivity;
import com.calvavik.client.business.task.template.record.RecordActivity;
import com.calvavik.client.business.task.template.thirdupload.OBDTUploadActivity;
import com.calvavik.client.business.task.template.lbs.LbsTaskTest;
import com.calvavik.client.business.task.template.thirdupload.ThirdUploadActivity;
import com.calvavik.client.framework.lbs.LBS;
import com.calvavik.client.framework.net.RequestServerManager;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.util.IOUtil;
import com.calvavik.client.framework.util.TestSetting;

/**
 * From a task of the list to its template, against the stand-in server's tasks 901-905.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskFlowTest {

	/** The task detail, started as the home list starts it. */
	private static ActivityController<TaskActivity> open(String taskId) {
		Bundle params = new Bundle();
		params.putString("taskId", taskId);
		Intent intent = new Intent(MyApp.getApp(), TaskActivity.class).putExtra("params", params);
		ActivityController<TaskActivity> controller = Robolectric.buildActivity(TaskActivity.class, intent).setup();
		// setup() only starts loading; the execute button becomes visible later, and callers click
		// it right away, so this waits up to 20 s for it.
		TestSupport.idleUntil(() -> controller.get().findViewById(R.id.excute_task_bt).getVisibility() == View.VISIBLE, 20000);
		return controller;
	}

	/** A click, past the screen's guard against repeated clicks. */
	private static void click(View view) {
		try {
			// A real-time pause rather than a looper idle, because the guard measures wall time;
			// each call adds 1.6 s to the test.
			Thread.sleep(1600);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		view.performClick();
	}

	/** The first view under the given one that passes the test. */
	private static View find(View view, Predicate<View> test) {
		// Pre-order depth-first search: the view is tested before its children, so a matching
		// group is returned ahead of any matching child. Unlike HomeTestSupport, views that aren't
		// shown are searched too.
		if (test.test(view)) {
			return view;
		}
		// The instanceof check is part of the loop condition, so a leaf view skips the loop and
		// the method returns null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), test);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static View find(View view, String text) {
		// contentEquals takes the CharSequence as it is, so styled text matches without
		// toString().
		return find(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
	}

	private static WebView webView(View view) {
		return (WebView) find(view, v -> v instanceof WebView);
	}

	/** The bridge of the page on top of the entry. */
	private static TaskFormPostData zkt(TaskEntryActivity entry) {
		// Takes the entry's top fragment, finds the first WebView in its view tree, and returns
		// the object the page registered under the name "zkt".
		return (TaskFormPostData) shadowOf(webView(entry.getFragmentMediator().peek().getView())).getJavascriptInterface("zkt");
	}

	private static String text(TaskActivity activity, int id) {
		// The execute button's label shows the task's state (apply or execution), which the tests
		// compare with string resources.
		return ((Button) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void detailAsksForALoginThenClaimsAndExecutes() {
		ActivityController<TaskActivity> controller = open("904");
		TaskActivity detail = controller.get();
		WebView page = (WebView) detail.findViewById(R.id.taskDetail);
		// The URL ends with a time value that changes on each run, so only the prefix is checked.
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("http://app.example/device/task_info.html?id=904&version=1&os=1&time="));
		assertEquals(detail.getString(R.string.task_apply), text(detail, R.id.excute_task_bt));

		// No one is logged in yet, so execute opens a login dialog instead of claiming.
		click(detail.findViewById(R.id.excute_task_bt));
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertNotNull(find(dialog, detail.getString(R.string.dialog_login_return)));
		find(dialog, detail.getString(R.string.ok)).performClick();
		// getNextStartedActivity consumes the intent, so later checks on this detail only see
		// activities started after this point.
		assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

		TestSupport.login();
		// The login happened outside the detail; pausing and resuming it makes the detail pick
		// that login up.
		controller.pause().resume();
		click(detail.findViewById(R.id.excute_task_bt));
		// A successful claim changes the label from apply to execution and shows the status
		// button.
		TestSupport.idleUntil(() -> detail.getString(R.string.task_execution).equals(text(detail, R.id.excute_task_bt)), 20000);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.excute_task_status).getVisibility());
		// a task of type 4 binds the user first
		TestSupport.idleUntil(() -> "bound: user 10001, task 904".equals(TestSetting.TaskTestSettings.TaskJsonStepsHtml), 20000);

		// execute takes the task on with the user's series number
		click(detail.findViewById(R.id.excute_task_bt));
		// peek waits without consuming the intent; get then takes that same intent.
		TestSupport.idleUntil(() -> shadowOf(detail).peekNextStartedActivity() != null, 20000);
		Intent entry = shadowOf(detail).getNextStartedActivity();
		assertEquals(TaskEntryActivity.class.getName(), entry.getComponent().getClassName());
		TaskInfo task = (TaskInfo) entry.getBundleExtra("params").getSerializable("taskInfo");
		assertEquals(904, task.getTaskId());
		assertTrue(task.getSeriesNumber() > 0);
	}

	@Test
	public void aRefusedClaimShowsTheServersWord() {
		TestSupport.login();
		TaskActivity detail = open("903").get();
		click(detail.findViewById(R.id.excute_task_bt));
		// The toast shows the server's refusal text word for word; the label stays at apply
		// because the claim failed.
		TestSupport.idleUntil(() -> "该任务已没有名额".equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertEquals(detail.getString(R.string.task_apply), text(detail, R.id.excute_task_bt));
	}

	/** A location fix from the device's GPS, through the app's location client. */
	static void located() throws Exception {
		// Each test that needs a location calls this, so the location is 116.3, 39.9, which the
		// form test then finds in info.txt as "116.3,39.9".
		new LbsTaskTest().resetLocating();
		LBS.getInstance().locating();
		LbsTaskTest.locate(116.3, 39.9);
	}

	/** The server's task, claimed by the logged-in user, with the user's series number. */
	static TaskInfo claimed(String taskId) {
		RequestServerManager.syncRequest(new RequestApplyForTask(taskId, ""));
		TaskInfo task = RequestServerManager.syncRequest(new RequestTaskInfo(taskId));
		// Unlike ImaqTestSupport.task, which sets series number 1, this sets the number the server
		// returns for the user.
		task.setSeriesNumber(RequestServerManager.syncRequest(new RequestSeriesNumber(taskId)).getUserSeriesNumber());
		return task;
	}

	/** The task entry, started as the detail starts it. */
	static TaskEntryActivity enter(UserInfo user, TaskInfo task) {
		return enter(user, task, 1);
	}

	static TaskEntryActivity enter(UserInfo user, TaskInfo task, int entryTag) {
		Bundle params = new Bundle();
		params.putSerializable("userInfo", user);
		params.putSerializable("taskInfo", task);
		params.putInt("entryTag", entryTag);
		Intent intent = new Intent(MyApp.getApp(), TaskEntryActivity.class).putExtra("params", params);
		// setup() runs the activity up to resume, so any routing done there has already started
		// the next activity or pushed a fragment when this returns.
		return Robolectric.buildActivity(TaskEntryActivity.class, intent).setup().get();
	}

	@Test
	public void executeChecksTheVersionThenRoutesByTemplate() {
		UserInfo user = TestSupport.login();
		claimed("905");
		TaskActivity detail = open("905").get();
		click(detail.findViewById(R.id.excute_task_bt));
		TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
		// Task 905 needs a newer app version: execute shows this toast and starts nothing.
		assertEquals("您好，执行该任务需要下载新版本，请去应用宝下载！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(detail).getNextStartedActivity());

		TaskInfo task = claimed("902");
		// Task 902's template is changed in turn, and the templates map to the screens by index;
		// for example i = 1 sets template 6 and expects ThirdUploadActivity. Each of these entries
		// finishes itself after starting its screen.
		int[] templates = { 5, 6, 8 };
		Class<?>[] screens = { OBDTUploadActivity.class, ThirdUploadActivity.class, CollectionPictureActivity.class };
		for (int i = 0; i < templates.length; i++) {
			task.setTemplate(templates[i]);
			TaskEntryActivity entry = enter(user, task);
			assertEquals(screens[i].getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
			assertTrue(entry.isFinishing());
		}
		TaskEntryActivity entry = enter(user, claimed("901"));
		assertEquals(Html5TaskActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
		assertTrue(entry.isFinishing());
		// Task 902 with its own template stays in the entry and shows the form fragment.
		entry = enter(user, claimed("902"));
		assertTrue(entry.getFragmentMediator().peek() instanceof TaskFormFragment);
	}

	@Test
	public void theFormsBridgeGivesTheTaskAndStartsTheTemplate() throws Exception {
		UserInfo user = TestSupport.login();
		located();
		TaskInfo task = claimed("902");
		TaskEntryActivity entry = enter(user, task);
		BaseFragment form = entry.getFragmentMediator().peek();
		assertEquals("http://bz.calvavik.com/template/index?task=902&template=3&file=mobile-form.html&script=default",
				shadowOf(webView(form.getView())).getLastLoadedUrl());
		TaskFormPostData zkt = zkt(entry);
		// The bridge's getters return JSON strings; the user info and the info both carry the
		// login's userId.
		assertEquals(user.getUserId(), new JSONObject(zkt.getUserInfo()).getString("userId"));
		assertEquals(902, new JSONObject(zkt.getTaskInfo()).getInt("taskId"));
		assertEquals(user.getUserId(), new JSONObject(zkt.getInfo()).getString("userId"));

		// post stores the page's fields in info.txt, together with the current location as
		// "lon,lat", and then pushes the first image group of the template.
		zkt.post("{\"stop\":\"Main Street\"}");
		shadowOf(Looper.getMainLooper()).idle();
		JSONObject info = new JSONObject(new String(Files.readAllBytes(new File(TaskManagerToZkt.getTaskDir2(user, task), "info.txt").toPath())));
		assertEquals("Main Street", info.getString("stop"));
		assertEquals("116.3,39.9", info.getString("gps"));
		BaseFragment images = entry.getFragmentMediator().peek();
		assertTrue(images instanceof ImageShowFragment2);
		Group group = images.getArguments().getParcelable("group");
		assertEquals("G0001", group.getGroupId());
		assertEquals(2, group.getMinPicNum());
		ImaqTaskManager.getInstance().clean(); // the groups are the process's: leave none to other tests

		zkt.back();
		shadowOf(Looper.getMainLooper()).idle();
		// Calling back on the bridge finishes the form fragment.
		assertTrue(form.isFinished());
	}

	@Test
	public void postStartsEachTemplatesScreen() throws Exception {
		UserInfo user = TestSupport.login();
		TaskEntryActivity entry = enter(user, claimed("905"));
		zkt(entry).post("{}");
		shadowOf(Looper.getMainLooper()).idle();
		Intent album = shadowOf(entry).getNextStartedActivity();
		assertEquals(ExampleChooseImageActivity.class.getName(), album.getComponent().getClassName());
		// Task 905 posted with empty JSON opens the example album with taskType 1.
		assertEquals(1, album.getBundleExtra("params").getInt("taskType"));

		TaskInfo task = claimed("201");
		entry = enter(user, task);
		zkt(entry).post("{}");
		shadowOf(Looper.getMainLooper()).idle();
		// Task 201 pushes the phone-record fragment and writes the task into lastTask.txt in the
		// user's directory.
		assertTrue(entry.getFragmentMediator().peek() instanceof PhoneRecordFragment);
		assertEquals(task.getTaskId(), new JSONObject(new String(Files.readAllBytes(
				new File(UserManager.getUserDir(user), "lastTask.txt").toPath()))).getInt("taskId"));

		// reading aloud (a task of Home's list) and handwriting fetch their corpus first
		entry = postWithCorpus(user, "1101");
		// Task 1101 starts RecordActivity; task 401 pushes the handwriting fragment.
		assertEquals(RecordActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
		assertTrue(postWithCorpus(user, "401").getFragmentMediator().peek() instanceof HandWriteFragment);
	}

	private static TaskEntryActivity postWithCorpus(UserInfo user, String taskId) {
		TaskInfo task = claimed(taskId);
		// Entry tag 0 instead of the usual 1; posting only happens after the corpus directory
		// holds a file.
		TaskEntryActivity entry = enter(user, task, 0);
		File corpus = new File(TaskManagerToZkt.getTaskDir2(user, task), "corpus");
		// list() returns null while the directory doesn't exist yet, hence both checks.
		TestSupport.idleUntil(() -> corpus.list() != null && corpus.list().length > 0, 20000);
		zkt(entry).post("{}");
		shadowOf(Looper.getMainLooper()).idle();
		return entry;
	}

	@Test
	public void theHtml5PageStoresAndUploadsAPickedImage() throws Exception {
		UserInfo user = TestSupport.login();
		located();
		TaskInfo task = claimed("901");
		Bundle params = new Bundle();
		params.putSerializable("taskInfo", task);
		params.putInt("taskType", 1);
		Intent intent = new Intent(MyApp.getApp(), Html5TaskActivity.class).putExtra("params", params);
		Html5TaskActivity page = Robolectric.buildActivity(Html5TaskActivity.class, intent).setup().get();
		WebView web = (WebView) page.findViewById(R.id.webView1);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://files.taskhub.example/templates/app_pics/info.html?time="));
		TaskFormPostData zkt = (TaskFormPostData) shadowOf(web).getJavascriptInterface("zkt");

		String image = "{\"group\":1,\"index\":2,\"title\":\"front\",\"dataJson\":{\"shop\":\"Bakery\"}}";
		// addFile names the slot the next picked file fills: group 1, index 2.
		zkt.addFile(image);
		// the page's file input picks a picture
		File picked = ImaqTestSupport.jpeg(new File(page.getCacheDir(), "picked.jpg"), 64, 48);
		Object chrome = shadowOf(web).getWebChromeClient();
		// openFileChooser is looked up by reflection because it isn't declared on the public
		// WebChromeClient type. Its callback does nothing, since the picked file comes back as the
		// activity result instead.
		chrome.getClass().getMethod("openFileChooser", ValueCallback.class, String.class).invoke(chrome, (ValueCallback<Uri>) uri -> { }, "image/*");
		Intent chooser = shadowOf(page).getNextStartedActivity();
		// The picked file is copied to G0001/10001_901_1_2.off, built from user 10001, task 901,
		// group 1 and index 2, and its title is written to the .txt file beside it.
		shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		File stored = new File(TaskManagerToZkt.getTaskDir(user, task), "G0001/10001_901_1_2.off");
		assertEquals(picked.length(), stored.length());
		assertEquals("front", new JSONObject(new String(Files.readAllBytes(new File(stored.getParent(), "10001_901_1_2.txt").toPath()))).getString("title"));

		zkt.saveFile(image);
		// The upload is awaited on the .jpg of the same base name; the blob's metadata then
		// carries the shop from dataJson.
		ImaqTestSupport.awaitUploaded(new File(stored.getParent(), "10001_901_1_2.jpg"));
		assertEquals("Bakery", ImaqTestSupport.metadata(task, "10001_901_1_2.jpg").get("shop"));
		zkt.back();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.isFinishing());
	}

	@Test
	public void progressPageCountsTheLocalFilesAndRedoesSamples() throws Exception {
		UserInfo user = TestSupport.login();
		TaskInfo task = claimed("905");
		File dir = new File(TaskManagerToZkt.getTaskDir2(user, task));
		// One file is still local and one is marked .uploaded; the progress URL below shows
		// loca_data 2 and loca_uploaded 1, so loca_data counts both files.
		assertTrue(new File(dir, "a.jpg").createNewFile() && new File(dir, "b.jpg.uploaded").createNewFile());
		TaskActivity detail = open("905").get();
		click(detail.findViewById(R.id.excute_task_status));
		TestSupport.idleUntil(() -> detail.getFragmentMediator().peek() instanceof WebTaskExcuteStateFragment, 20000);
		WebView page = (WebView) detail.findViewById(R.id.webView_task_excute);
		TestSupport.idleUntil(() -> shadowOf(page).getLastLoadedUrl() != null, 20000);
		assertTrue(shadowOf(page).getLastLoadedUrl().matches(
				"http://portal\\.example/device/task_schedule\\.html\\?id=\\d+&desc=\\{\"loca_data\":2,\"loca_uploaded\":1\\}&time=\\d+"));

		click(detail.findViewById(R.id.webView_task_excute_button));
		Intent redo = shadowOf(detail).getNextStartedActivity();
		assertEquals(ExampleChooseImageActivity.class.getName(), redo.getComponent().getClassName());
		// The redo button opens the example album with the phone-record task type.
		assertEquals(TaskType.PHONERECORD, redo.getBundleExtra("params").getInt("taskType"));
	}

	@Test
	public void aServerNamedTemplateOpensInTheHandlerActivity() {
		UserInfo user = TestSupport.login();
		TaskInfo task = claimed("902");
		TaskActivity detail = open("902").get();
		// handle returns true when it takes the task; the intent it starts is then used to build
		// TaskHandlerActivity here.
		assertTrue(new TaskHandler().handle(user, task, detail.getFragmentMediator().peek()));
		Intent next = shadowOf(detail).getNextStartedActivity();
		BaseFragment template = Robolectric.buildActivity(TaskHandlerActivity.class, next).setup().get().getFragmentMediator().peek();
		assertEquals(DisplayTemplate.class, template.getClass());
		assertEquals(902, ((DisplayTemplate) template).getTaskInfo().getTaskId());
		// Handling the task also saves .taskInfo in the task's directory.
		assertTrue(new File(TaskManagerToZkt.getTaskDir2(user, task), ".taskInfo").exists());
	}

	@Test
	public void afterALoginTheRetryScanUploadsALeftBehindPicture() throws Exception {
		UserInfo user = TestSupport.login();
		TaskInfo task = claimed("901");
		File dir = new File(TaskManagerToZkt.getTaskDir(user, task));
		MyApp.getApp().getSetting().saveObject(dir + "/.taskInfo", task);
		File picture = ImaqTestSupport.jpeg(new File(dir, "G0002/10001_901_2_1.jpg"), 32, 32);
		// The saved .taskInfo, the picture and its .txt are what a task directory holds when a
		// picture was taken but never uploaded.
		IOUtil.writeFile(new File(dir, "G0002/10001_901_2_1.txt"), "{\"title\":\"side\",\"dataJson\":\"{}\"}", false);
		// the scan's next run, without its 15 s wait
		for (Runnable scan : ((ScheduledThreadPoolExecutor) ThreadPoolManager.SCHEDULED_EXECUTOR).getQueue()) {
			// Runs every queued scheduled task on the test thread, not only the retry scan, so any
			// other queued work runs here as well.
			scan.run();
		}
		ImaqTestSupport.awaitUploaded(picture);
	}
}
