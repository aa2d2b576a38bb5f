/*
 * Tests the handwriting template on task 401, whose corpus has two sentences. The first test
 * downloads the corpus itself, opens HandWriteFragment on it and walks both sentences. Along the
 * way it covers strokes that are refused, the JPEG and strokes file saved for each sentence, going
 * back and clearing, and the final upload that finishes the task. The second test reaches the same
 * screen the way the app does, through the handler and form action named in the task data. It then
 * checks that checkUpload queues written files again. strokes draws on the canvas with synthetic
 * touch events.
 */
package com.calvavik.client.business.task.template.handwriting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.TestSupport;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.business.task.RequestTaskInfo;
import com.calvavik.client.business.task.TaskHandler;
import com.calvavik.client.business.task.TaskHandlerActivity;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.business.task.template.TemplateInfo;
import com.calvavik.client.business.task.template.action.IAction;
import com.calvavik.client.business.task.template.record.YuliaoDownLoader;
import com.calvavik.client.business.task.template.thirdupload.ThirdUploadTest;
import com.calvavik.client.framework.data.KV;
import com.calvavik.client.framework.net.RequestServerManager;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.util.Helper;
import com.calvavik.client.framework.util.IOUtil;

/**
 * Template 4 (task 401 of the stand-in server, corpus of two sentences: "钢笔 和 墨水", "纸").
 */
@RunWith(RobolectricTestRunner.class)
public class HandwritingTest {

	/**
	 * An empty fragment that hosts the screen handlers are started from.
	 */
	public static class Host extends BaseFragment {
	}

	private UserInfo user;
	private TaskInfo task;

	/**
	 * Idling the main looper after setup lets the fragment's posted work run before the test reads
	 * its views.
	 */
	private static Activity open(Class<? extends BaseFragment> fragment, Bundle args) {
		Intent intent = new Intent(MyApp.getApp(), TaskHandlerActivity.class)
				.putExtra(TaskHandlerActivity.KEY_FRAGMENT_CLASS_NAME, fragment.getName())
				.putExtra(TaskHandlerActivity.KEY_FRAGMENT_ARGS, args);
		Activity activity = Robolectric.buildActivity(TaskHandlerActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Draws the given number of strokes on the canvas of the screen, each a short line. */
	static void strokes(Activity activity, int count) {
		// The canvas is the first child of the paint layout, and touches are sent straight to it.
		View canvas = ((ViewGroup) activity.findViewById(R.id.hand_paint_layout)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < count; i++) {
			// Each stroke is a down, one move and an up, spaced 30 px apart vertically. Stroke 0
			// runs from (10,20) to (40,25) and stroke 1 from (10,50) to (40,55); all events share
			// one timestamp.
			float y = 20 + 30 * i;
			canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
			canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 40, y + 5, 0));
			canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 40, y + 5, 0));
		}
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * The item name the task manager gives a sentence key in a group folder. The saved JPEG and
	 * strokes files are named after it.
	 */
	private String item(String groupDir, String key) {
		return TaskManagerToZkt.getInstance().getTaskItemName(user, task, groupDir, key);
	}

	/**
	 * Waits up to 20000 ms for the file to appear.
	 */
	private static void waitFor(File file) {
		TestSupport.idleUntil(() -> file.exists(), 20000);
	}

	@Test
	public void writesEachSentenceSavesUploadsAndFinishes() throws Exception {
		user = TestSupport.login();
		task = ThirdUploadTest.claimedTask(401);
		// the form bridge downloads the corpus into the series folder and adds the screen on it
		File series = new File(TaskManagerToZkt.getTaskDir2(user, task));
		new YuliaoDownLoader().downLoadyuliao(user, task, series);
		File groupDir = new File(series, "corpus/");
		// The download is complete once the group file for the task's series number exists; series
		// 1 gives G0001.gcp.
		waitFor(new File(groupDir, String.format("G%04d.gcp", task.getSeriesNumber())));
		Bundle args = new Bundle();
		args.putSerializable("userInfo", user);
		args.putSerializable("taskInfo", task);
		args.putSerializable("groupDir", groupDir);
		Activity activity = open(HandWriteFragment.class, args);
		assertEquals("钢笔 和 墨水", text(activity, R.id.info));

		// an empty canvas, too few strokes, and a cleared canvas are all refused
		click(activity, R.id.next_btn);
		// The first sentence has three space-separated words. An empty canvas gives the jump-next
		// error, two strokes give the word error, and after clear the canvas counts as empty
		// again.
		assertEquals(activity.getString(R.string.handwrite_jump_next_error), ShadowToast.getTextOfLatestToast());
		strokes(activity, 2);
		click(activity, R.id.next_btn);
		assertEquals(activity.getString(R.string.word_error_tips), ShadowToast.getTextOfLatestToast());
		click(activity, R.id.clear_btn);
		click(activity, R.id.next_btn);
		assertEquals(activity.getString(R.string.handwrite_jump_next_error), ShadowToast.getTextOfLatestToast());

		// one stroke a word saves the JPEG and the strokes, queues them, and shows the next sentence
		strokes(activity, 3);
		// Three strokes match the first sentence's three words, so next saves the sentence and
		// moves on.
		click(activity, R.id.next_btn);
		String first = item("corpus", "1");
		File jpg = new File(groupDir, "jpg/" + first + ".jpg");
		byte[] image = Files.readAllBytes(jpg.toPath());
		// FF D8 is the start-of-image marker that every JPEG begins with.
		assertEquals((byte) 0xFF, image[0]);
		assertEquals((byte) 0xD8, image[1]);
		File hnd = new File(groupDir, "hnd/" + first + ".hnd.enc");
		// The .hnd.enc file is read here as plain JSON. text is the sentence, data has one entry
		// per stroke, and a path lists x,y; pairs starting with the down and move points.
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(hnd.toPath())));
		assertEquals("钢笔 和 墨水", saved.getString("text"));
		JSONArray paths = saved.getJSONArray("data");
		assertEquals(3, paths.length());
		assertTrue(paths.getJSONObject(0).getString("path").startsWith("10.0,20.0;40.0,25.0;"));
		assertEquals("纸", text(activity, R.id.info));
		// Saving also queues the upload, whose marker appears in the background.
		waitFor(new File(hnd.getPath() + ".uploaded"));

		// back on the first sentence its picture shows; clearing removes its files
		click(activity, R.id.previous_btn);
		assertEquals("钢笔 和 墨水", text(activity, R.id.info));
		assertTrue(activity.findViewById(R.id.imageView).isShown());
		// Clearing a saved sentence deletes its JPEG, its strokes file and its upload marker.
		// Writing it again restores the JPEG.
		click(activity, R.id.clear_btn);
		assertFalse(jpg.exists() || hnd.exists() || new File(hnd.getPath() + ".uploaded").exists());
		strokes(activity, 3);
		click(activity, R.id.next_btn);
		assertTrue(jpg.exists());

		// the last sentence asks to upload; that finishes the task and leaves the screen
		strokes(activity, 1);
		// One stroke matches the one-word second sentence. Next on the last sentence shows a
		// dialog, and the test answers it with the negative button.
		click(activity, R.id.next_btn);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Advances the main looper's clock by five seconds so delayed work runs. After that,
		// .finished exists in the group folder and the activity is finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(new File(groupDir, ".finished").exists());
		assertTrue(activity.isFinishing());
		// The server reports status 3 for the task, and both sentences' upload markers appear
		// after the finish.
		TestSupport.idleUntil(() -> RequestServerManager.syncRequest(new RequestTaskInfo("401")).getStatus() == 3, 20000);
		waitFor(new File(groupDir, "hnd/" + item("corpus", "2") + ".hnd.enc.uploaded"));
		waitFor(new File(hnd.getPath() + ".uploaded"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void handlerAndActionOpenTheScreenAndCheckUploadRequeues() throws Exception {
		user = TestSupport.login("newbie", "newbie123");
		task = ThirdUploadTest.claimedTask(401);
		// handler and action come by the names in the task data, moved to the template package
		String pkg = "com.calvavik.client.business.task";
		// The handler class named in the task data is instantiated after .template is inserted
		// after the task package.
		TaskHandler handler = (TaskHandler) Helper.newInstance(task.getTaskHandler().replace(pkg, pkg + ".template"));
		TaskHandlerActivity host = (TaskHandlerActivity) open(Host.class, null);
		BaseFragment from = host.getFragmentMediator().peek();

		// a new task: the corpus is fetched and the writer's form opens
		assertTrue(handler.handle(user, task, from));
		TemplateInfo form = task.getTemplateInfos().get(0);
		// A new task starts the form named by the first template info; the started intent carries
		// it under the plain fragment_class extra.
		assertEquals(form.getName(), shadowOf(host).getNextStartedActivity().getStringExtra("fragment_class"));
		// (the download's callback fills the list on its own thread)
		TestSupport.idleUntil(() -> {
			// The list comes from the handler's static downloader, which its callback fills; two
			// items match the corpus.
			ArrayList<HandWrite> items = HndTaskHandler.yuliaoDownLoader.getHandWrites();
			return items != null && items.size() == 2;
		}, 20000);
		File groupDir = HndTaskHandler.yuliaoDownLoader.getGroupDir();

		// the form's action keeps the writer's details and opens the screen on the first sentence
		String action = new JSONObject(form.getJson()).getJSONArray("actions").getJSONObject(0).getString("class");
		ArrayList<KV> writer = new ArrayList<KV>();
		writer.add(new KV("Name", "Ann"));
		writer.add(new KV("Screen-orientation", "Horizontal"));
		((IAction<KV>) Helper.newInstance(action.replace(pkg, pkg + ".template"))).execute(user, task, form, writer, from);
		assertTrue(host.isFinishing());
		Intent write = shadowOf(host).getNextStartedActivity();
		// Horizontal orientation makes the intent ask for landscape: KEY_IS_PORTRAIT is false,
		// while the default read here is true if the extra is missing.
		assertFalse(write.getBooleanExtra(TaskHandlerActivity.KEY_IS_PORTRAIT, true));
		Activity screen = Robolectric.buildActivity(TaskHandlerActivity.class, write).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("钢笔 和 墨水", text(screen, R.id.info));

		// from then on the handler opens the screen at once
		host = (TaskHandlerActivity) open(Host.class, null);
		// Now that the writer's details are kept, the handler starts HandWriteFragment directly,
		// on the same group folder.
		assertTrue(handler.handle(user, task, host.getFragmentMediator().peek()));
		Intent again = shadowOf(host).getNextStartedActivity();
		assertEquals(HandWriteFragment.class.getName(), again.getStringExtra(TaskHandlerActivity.KEY_FRAGMENT_CLASS_NAME));
		assertEquals(groupDir, again.getBundleExtra(TaskHandlerActivity.KEY_FRAGMENT_ARGS).getSerializable("groupDir"));

		// sentences written but not uploaded are queued again by the background check
		for (String key : new String[] { "1", "2" }) {
			String name = item(groupDir.getName(), key);
			// Writes minimal strokes and JPEG files for both sentences with no .uploaded markers.
			// This is the state that checkUpload must pick up and queue again.
			IOUtil.writeFile(new File(groupDir, "hnd/" + name + ".hnd.enc"), "{\"text\":\"\",\"userinfo\":{},\"data\":[]}", false);
			IOUtil.writeFile(new File(groupDir, "jpg/" + name + ".jpg"), "jpg", false);
		}
		// checkUpload receives the group folder's parent folder and the current authorization, and
		// both sentences' markers must then appear.
		String auth = UrlConfig.getAuthorization(UserManager.getInstance().getLogin().getLoginResult().getAccessToken());
		((HndTaskHandler) handler).checkUpload(user, task, groupDir.getParentFile(), auth);
		waitFor(new File(groupDir, "hnd/" + item(groupDir.getName(), "1") + ".hnd.enc.uploaded"));
		waitFor(new File(groupDir, "hnd/" + item(groupDir.getName(), "2") + ".hnd.enc.uploaded"));
	}
}
