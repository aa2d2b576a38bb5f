/*
 * Tests the call-recording template on task 201 and the service-recording template on offline task
 * 202, end to end under Robolectric. Tone replaces the microphone through ShadowAudioRecord.
 * runService plays the system's part: it builds the service the app asked for, lets it read the
 * whole tone, runs the given stop action, and checks that the app stopped that same service type.
 * call uses this together with the phone's call state to produce one recording, and recordingList
 * then opens the list over those recordings. For that reason the call-recording tests register
 * through registerForCalls first. Checks and checks() read back the check results the app sent to
 * the server.
 */
package com.calvavik.client.business.task.template.callrecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvavik.client.R;
import com.calvavik.client.TestSupport;
import com.calvavik.client.base.audio.AudioManager;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.business.task.ImaqTestSupport;
import com.calvavik.client.business.task.RequestTaskInfo;
import com.calvavik.client.business.task.TaskHandlerActivity;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.business.task.offline.OfflineTaskTest;
import com.calvavik.client.business.task.template.FormTemplate;
import com.calvavik.client.business.task.template.servicerecord.AudioData;
import com.calvavik.client.business.task.template.servicerecord.ServiceRecord;
import com.calvavik.client.business.task.template.servicerecord.ServiceRecordFragment;
import com.calvavik.client.business.task.template.servicerecord.ServiceUploadFragment;
import com.calvavik.client.framework.data.KV;
import com.calvavik.client.framework.net.RequestGet;
import com.calvavik.client.framework.net.RequestResult;
import com.calvavik.client.framework.net.RequestServerManager;
import com.calvavik.client.framework.ui.StateView;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.ui.fragment.BaseFragmentActivity;
import com.calvavik.client.framework.util.IOUtil;

/**
 * Template 2: call recording (register, record a call, list, check, upload) and service recording.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRecordingTest {

	/** The microphone: a 440 Hz tone of the given length and amplitude; after it, reads give nothing. */
	static final class Tone implements ShadowAudioRecord.AudioRecordSource {
		/**
		 * Total number of samples at 44100 Hz; 2 seconds gives 88200.
		 */
		private final int total;
		private final int amplitude;
		/**
		 * Samples already handed out. The field is volatile so that a read from another thread,
		 * such as done() polled during a wait, sees the latest count.
		 */
		private volatile int given;

		Tone(int seconds, int amplitude) {
			total = 44100 * seconds;
			this.amplitude = amplitude;
		}

		@Override
		public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
			// Hands out at most the samples that are left. Once all are given, each read sleeps 5
			// ms and returns 0, so a looping reader does not spin while it waits to be stopped.
			int n = Math.min(size, total - given);
			if (n <= 0) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return 0;
			}
			for (int i = 0; i < n; i++) {
				// Sample values continue from the running index given + i, so consecutive reads
				// join without a phase jump. At amplitude 8000 every value stays within plus or
				// minus 8000, well inside the short range.
				data[offset + i] = (short) (amplitude * Math.sin(2 * Math.PI * 440 * (given + i) / 44100));
			}
			given += n;
			return n;
		}

		/**
		 * runService waits on this, so the stop action runs only after the recorder has read every
		 * sample of the tone.
		 */
		boolean done() {
			return given >= total;
		}
	}

	/** The checks the server recorded for the user and task. */
	static final class Checks extends RequestGet<RequestResult> {
		private final int taskId;

		Checks(int taskId) {
			this.taskId = taskId;
		}

		@Override
		public RequestResult request() {
			// Sends a GET with the authorization built from the current login's access token; the
			// task id is the only query parameter.
			return get("https://api.example/microservices/device_adapter.ashx?taskId=" + taskId, UrlConfig
					.getAuthorization(UserManager.getInstance().getLogin().getLoginResult().getAccessToken()));
		}
	}

	private Application app;
	private UserInfo user;
	/** The amplitude of the calls' sound; 0 is a silent call. */
	private int amplitude = 8000;

	/**
	 * Every test starts logged in, and user is the account whose folders the assertions look in.
	 */
	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		user = TestSupport.login();
	}

	private TaskInfo task(int id) {
		// Fetches the task synchronously and requires template 2. Setting series number 7 makes
		// the task folder end in /7, which the first test checks.
		TaskInfo task = RequestServerManager.syncRequest(new RequestTaskInfo("" + id));
		assertEquals(2, task.getTemplate());
		task.setSeriesNumber(7);
		return task;
	}

	/** A screen of the task flow, hosted as the app hosts them. */
	private BaseFragment screen() {
		// The activity hosts a bare BaseFragment, used only as the screen that handlers start
		// their intents from.
		Intent intent = new Intent(app, TaskHandlerActivity.class).putExtra(TaskHandlerActivity.KEY_FRAGMENT_CLASS_NAME,
				BaseFragment.class.getName());
		TaskHandlerActivity activity = Robolectric.buildActivity(TaskHandlerActivity.class, intent).setup().get();
		// Waits for the mediator to hold exactly one fragment before returning it.
		TestSupport.idleUntil(() -> activity.getFragmentMediator().getCount() == 1, 5000);
		return activity.getFragmentMediator().peek();
	}

	/** The form's action, as FormTemplate runs it with the widgets' values. */
	private static ArrayList<KV> form() {
		// The device model given here is what the server later reports back as device in the
		// check.
		ArrayList<KV> kvs = new ArrayList<KV>();
		kvs.add(new KV("name", "Tester"));
		kvs.add(new KV("MobileType", Build.MODEL));
		return kvs;
	}

	/** The call-recording task's handler opens the form; its action registers for recording. */
	private BaseFragment registerForCalls(TaskInfo task) {
		BaseFragment screen = screen();
		// Before registration the handler starts the form rather than the list; the form's class
		// name is compared as a literal string.
		assertTrue(new PhoneRecordHandler().handle(user, task, screen));
		Intent form = shadowOf(screen.getActivity()).getNextStartedActivity();
		assertEquals("com.calvavik.client.business.task.template.FormTemplate",
				form.getStringExtra(TaskHandlerActivity.KEY_FRAGMENT_CLASS_NAME));
		// Runs the form's action directly with form()'s values and no template info. It must
		// finish the hosting activity.
		new PhoneRecordAction().execute(user, task, null, form(), screen);
		assertTrue(screen.getActivity().isFinishing());
		return screen;
	}

	/** With the form filled in, the task opens the recording list; returns it once it shows the rows. */
	private View recordingList(TaskInfo task, int rows) {
		BaseFragment screen = screen();
		assertTrue(new PhoneRecordHandler().handle(user, task, screen));
		// After registration the same handler pushes PhoneRecordFragment onto the screen's
		// mediator. The second wait gives the list time to fill up to the expected row count.
		TestSupport.idleUntil(() -> screen.getFragmentMediator().peek() instanceof PhoneRecordFragment, 5000);
		View list = screen.getFragmentMediator().peek().getView();
		ListView listView = (ListView) list.findViewById(R.id.phone_record_fragment_listview);
		TestSupport.idleUntil(() -> listView.getAdapter().getCount() == rows, 10000);
		return list;
	}

	/** Plays the system: starts the service the app asked for, feeds it the tone, stops it when asked. */
	private void runService(Class<? extends Service> type, int seconds, Runnable stop) {
		Tone tone = new Tone(seconds, amplitude);
		ShadowAudioRecord.setSource(tone);
		// The app's start request is only recorded by the shadow. The service is built from that
		// same intent, so it receives the app's extras.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), started.getComponent().getClassName());
		// startCommand(0, 1) delivers the start with flags 0 and start id 1.
		ServiceController<? extends Service> service = Robolectric.buildService(type, started).create()
				.startCommand(0, 1);
		// Allows up to 20000 ms for the whole tone to be read. The stop action then ends the
		// recording, and the next stopped service must be of the same type.
		TestSupport.idleUntil(tone::done, 20000);
		stop.run();
		assertEquals(type.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
	}

	private static File[] files(File dir, String suffix) {
		// listFiles gives null for a missing folder. That becomes an empty array, so the first
		// call in a fresh folder counts zero files.
		File[] files = dir.listFiles((d, name) -> name.endsWith(suffix));
		return files == null ? new File[0] : files;
	}

	/** A call of the given length; returns the recording it left in the task's wav folder. */
	private File call(TaskInfo task, int seconds) {
		File taskDir = new File(TaskManagerToZkt.getTaskDir(user, task));
		// The .txt info files present before the call, so the one the call adds can be told apart
		// afterwards.
		List<File> before = Arrays.asList(files(new File(taskDir, "wav"), ".txt"));
		TelephonyManager phone = app.getSystemService(TelephonyManager.class);
		// Going off-hook is what makes the app start ServiceDemo, and returning to idle in the
		// stop action is what makes it stop.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		runService(ServiceDemo.class, seconds,
				() -> shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE));
		// The call counts as finished when a new .txt exists in wav and no .raw file remains in
		// the task folder; the wait allows up to 20000 ms.
		TestSupport.idleUntil(() -> files(new File(taskDir, "wav"), ".txt").length > before.size()
				&& files(taskDir, ".raw").length == 0, 20000);
		File txt = Arrays.stream(files(new File(taskDir, "wav"), ".txt")).filter(f -> !before.contains(f))
				.findFirst().get();
		// The recording shares the info file's base name with the .off extension; for example, a
		// new <name>.txt gives <name>.off in the same folder.
		return new File(txt.getPath().replace(".txt", ".off"));
	}

	private static void wifi() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Makes the active network a connected Wi-Fi. Uploads that were waiting for Wi-Fi go out
		// the next time an upload check runs.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * Collects the root and every descendant depth-first into out, and returns out.
	 */
	private static List<View> views(View root, List<View> out) {
		out.add(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				views(((ViewGroup) root).getChildAt(i), out);
			}
		}
		return out;
	}

	/**
	 * Clicks the first view in that order whose text matches exactly, and fails the test if no
	 * view matches.
	 */
	private static void clickText(View root, String text) {
		for (View v : views(root, new ArrayList<View>())) {
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
				v.performClick();
				return;
			}
		}
		fail("no view shows " + text);
	}

	/**
	 * Presses the latest dialog's button by the text of the app's ok string.
	 */
	private static void confirmDialog() {
		clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				RuntimeEnvironment.getApplication().getString(R.string.ok));
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void callIsRecordedIntoTheTaskFolderWhileTheSwitchIsOn() throws Exception {
		TaskInfo task = task(201);
		registerForCalls(task);
		File taskDir = new File(TaskManagerToZkt.getTaskDir(user, task));
		// The task folder is the user folder, then the task id padded to four digits (201 gives
		// 0201), then series number 7.
		assertTrue(taskDir.getPath().endsWith("/user/" + user.getUserId() + "/task/0201/7"));
		// getTaskDir2 is where registration wrote the form's info.txt.
		assertTrue(new File(TaskManagerToZkt.getTaskDir2(user, task), "info.txt").exists());

		File wav = call(task, 2);
		// The recording name is the user id, the unpadded task id, the series number and a number
		// made of digits, ending in .off.
		assertTrue(wav.getName().matches(user.getUserId() + "_201_7_\\d+\\.off"));
		// The two-second tone must give a recording whose duration reads as 2.
		assertEquals(2, AudioManager.getWavDuration2(wav));
		JSONObject info = new JSONObject(IOUtil.readTextFile(new File(wav.getPath().replace(".off", ".txt"))));
		assertEquals(2, info.getInt("type"));
		assertEquals("Tester", info.getString("name"));
		File mp3 = new File(taskDir, "mp3/" + wav.getName().replace(".off", ".mp3"));
		// A two-second tone must encode to an MP3 larger than 1000 bytes.
		assertTrue(mp3.length() > 1000);

		// the user's switch in the settings turns recording off
		IOUtil.writeFile(new File(UserManager.getUserDir(user), "isRecord.txt"), "false", false);
		TelephonyManager phone = app.getSystemService(TelephonyManager.class);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertNull(shadowOf(app).getNextStartedService());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertNull(shadowOf(app).getNextStoppedService());
	}

	@Test
	public void recordingListDeletesChecksAndUploads() throws Exception {
		TaskInfo task = task(201);
		registerForCalls(task);
		// A 45-second call and a 2-second call; the pending total is their sum, 47 seconds, shown
		// as 00:47.
		File longCall = call(task, 45);
		File shortCall = call(task, 2);

		View list = recordingList(task, 2);
		ListView listView = (ListView) list.findViewById(R.id.phone_record_fragment_listview);
		assertEquals("待上传总时长：00:47", text(list, R.id.phone_record_fragment_text_view));
		assertEquals("已上传总时长：00:00", text(list, R.id.phone_record_fragment_uploaded_total_duration_tv));
		ListAdapter adapter = listView.getAdapter();
		// Row order is not assumed. The short call's row is found by comparing item 0's encoded
		// file, and the long call's row is the other one.
		int shortRow = ((AudioData) adapter.getItem(0)).getEncFile().equals(shortCall) ? 0 : 1;
		View row = adapter.getView(1 - shortRow, null, listView);
		assertEquals("音频时长：00:45", text(row, R.id.phone_record_list_item_duration_text_view));
		assertEquals(longCall.getName().replace(".off", ".mp3"),
				text(row, R.id.phone_record_list_item_file_name_text_view));

		// long press, delete
		row = adapter.getView(shortRow, null, listView);
		// A long press opens a popup whose content view is the delete action. Afterwards the count
		// and the pending total drop to the long call alone.
		listView.getOnItemLongClickListener().onItemLongClick(listView, row, shortRow, shortRow);
		shadowOf(app).getLatestPopupWindow().getContentView().performClick();
		TestSupport.idleUntil(() -> listView.getAdapter().getCount() == 1, 5000);
		assertFalse(shortCall.exists());
		assertEquals("待上传总时长：00:45", text(list, R.id.phone_record_fragment_text_view));

		// check: the result goes to the server, a pass turns the button into upload
		TextView button = (TextView) list.findViewById(R.id.phone_record_fragment_upload_btn);
		assertEquals("检验", button.getText().toString());
		// The check waits up to 20000 ms for the button to become upload. Then tag.txt holds 3,
		// and the server's newest check has status 3 and this device's model.
		button.performClick();
		TestSupport.idleUntil(() -> "上传".equals(button.getText().toString()), 20000);
		assertEquals("3", IOUtil.readTextFile(new File(TaskManagerToZkt.getTaskDir(user, task), "tag.txt")));
		// checks() sends a new request on each call. The last element is the newest because the
		// server lists checks oldest first.
		JSONObject check = checks().getJSONObject(checks().length() - 1);
		assertEquals(3, check.getInt("status"));
		assertEquals(Build.MODEL, check.getString("device"));

		// upload on mobile data: the recording is renamed .wav and waits for Wi-Fi
		button.performClick();
		confirmDialog();
		File wav = new File(longCall.getPath().replace(".off", ".wav"));
		assertTrue(wav.exists());
		File uploaded = new File(wav.getPath() + ".uploaded");
		assertFalse(uploaded.exists());

		// on Wi-Fi the retry scan sends it, with the form's values
		wifi();
		// checkUpload, called directly with the task folder and the current authorization, finds
		// and sends the waiting .wav. The metadata recorded for it carries the name from form().
		new PhoneRecordHandler().checkUpload(user, task, new File(TaskManagerToZkt.getTaskDir(user, task)), UrlConfig
				.getAuthorization(UserManager.getInstance().getLogin().getLoginResult().getAccessToken()));
		TestSupport.idleUntil(uploaded::exists, 30000);
		assertEquals("Tester", ImaqTestSupport.metadata(task, wav.getName()).get("name"));
	}

	@Test
	public void aSilentCallFailsTheCheckAndIsNotUploaded() throws Exception {
		TaskInfo task = task(201);
		registerForCalls(task);
		// Amplitude 0 makes every sample zero, so the 31-second call is silent.
		amplitude = 0;
		File silent = call(task, 31);

		TextView button = (TextView) recordingList(task, 1).findViewById(R.id.phone_record_fragment_upload_btn);
		// Counts the server's checks before pressing, so the new check sits at index before.
		int before = checks().length();
		button.performClick();
		TestSupport.idleUntil(() -> checks().length() > before, 20000);
		// The silent call's check is sent but its status is not 3. The button stays on check, no
		// tag.txt is written, and the recording is neither deleted nor renamed to .wav.
		assertNotEquals(3, checks().getJSONObject(before).getInt("status"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("检验", button.getText().toString());
		assertFalse(new File(TaskManagerToZkt.getTaskDir(user, task), "tag.txt").exists());
		assertTrue(silent.exists());
		assertEquals(0, files(silent.getParentFile(), ".wav").length);
	}

	/** The checks the server recorded for the user and the call-recording task, oldest first. */
	private static JSONArray checks() {
		try {
			// JSONException is turned into an AssertionError, so checks() can be called inside the
			// lambdas given to idleUntil.
			return new JSONObject(RequestServerManager.syncRequest(new Checks(201)).getRawData()).getJSONArray("checks");
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void serviceRecordingRecordsStopsListsAndUploads() throws Exception {
		// task 202 is an offline task: its downloaded configuration names servicerecord.PhoneRecordHandler
		BaseFragmentActivity detail = (BaseFragmentActivity) OfflineTaskTest.download(OfflineTaskTest.offlineTasks(), 0);
		detail.findViewById(R.id.offline_excute_task_bt).performClick();
		Intent formIntent = shadowOf(detail).getNextStartedActivity();
		assertEquals(FormTemplate.class.getName(), formIntent.getStringExtra(TaskHandlerActivity.KEY_FRAGMENT_CLASS_NAME));
		TaskInfo task = (TaskInfo) formIntent.getBundleExtra(TaskHandlerActivity.KEY_FRAGMENT_ARGS).getSerializable("taskInfo");
		assertEquals(202, task.getTaskId());
		// the form's action button registers
		Activity form = Robolectric.buildActivity(TaskHandlerActivity.class, formIntent).setup().get();
		// Clicks the form's register button by its text. That must start the servicerecord
		// package's help page.
		clickText(form.getWindow().getDecorView(), "注册");
		Intent help = shadowOf(form).getNextStartedActivity();
		assertEquals(com.calvavik.client.business.task.template.servicerecord.PhoneRecordHelpFragment.class.getName(),
				help.getStringExtra(TaskHandlerActivity.KEY_FRAGMENT_CLASS_NAME));

		// A second press of execute, after registration, pushes ServiceRecordFragment onto the
		// detail activity's mediator.
		detail.findViewById(R.id.offline_excute_task_bt).performClick();
		TestSupport.idleUntil(() -> detail.getFragmentMediator().peek() instanceof ServiceRecordFragment, 5000);
		BaseFragment next = detail.getFragmentMediator().peek();
		View recorder = next.getView();
		TextView start = (TextView) recorder.findViewById(R.id.phone_record_fragment_start_record);
		// Start changes its text and disables itself until the service has been stopped.
		start.performClick();
		assertEquals("已开始", start.getText().toString());
		assertFalse(start.isEnabled());
		// The stop action first waits for the elapsed-time text to show one second, then presses
		// stop, so the timer is seen running during the recording.
		runService(ServiceRecord.class, 3, () -> {
			TestSupport.idleUntil(() -> "1秒".equals(text(recorder, R.id.phone_record_fragment_start_time_text)), 5000);
			recorder.findViewById(R.id.phone_record_fragment_stop_record).performClick();
		});
		assertTrue(start.isEnabled());
		File wavDir = new File(TaskManagerToZkt.getTaskDir(user, task), "wav");
		// Waits until exactly one .wav.enc file exists and no plain .wav file remains.
		TestSupport.idleUntil(() -> files(wavDir, ".wav.enc").length == 1 && files(wavDir, ".wav").length == 0,
				20000);
		File enc = files(wavDir, ".wav.enc")[0];

		recorder.findViewById(R.id.phone_record_fragment_upload_btn).performClick();
		TestSupport.idleUntil(() -> next.getFragmentMediator().peek() instanceof ServiceUploadFragment, 5000);
		View list = next.getFragmentMediator().peek().getView();
		ListView listView = (ListView) list.findViewById(R.id.phone_record_fragment_listview);
		TestSupport.idleUntil(() -> listView.getAdapter().getCount() == 1, 10000);
		View row = listView.getAdapter().getView(0, null, listView);
		assertEquals("音频时长：00:03", text(row, R.id.phone_record_list_item_duration_text_view));
		// The 3-second recording's row shows a duration of 00:03 and hides its mark view.
		assertEquals(View.GONE, row.findViewById(R.id.phone_record_list_item_mark_text_view).getVisibility());

		wifi();
		// On Wi-Fi, upload followed by OK sends the file. Success shows as a .uploaded marker
		// beside the .wav.enc file.
		list.findViewById(R.id.phone_record_fragment_upload_btn).performClick();
		confirmDialog();
		TestSupport.idleUntil(() -> new File(enc.getPath() + ".uploaded").exists(), 30000);
	}

	@Test
	public void helpPagesOpen() {
		// The two help fragments and the URL each one is expected to load, paired by index.
		String[] pages = { PhoneRecordHelpFragment.class.getName(), PhoneRecordHelpFragment2.class.getName() };
		String[] urls = { "http://help.example/device/record_help.html",
				"http://recordhelp.example/device/record_help.html" };
		for (int i = 0; i < pages.length; i++) {
			Intent intent = new Intent(app, TaskHandlerActivity.class)
					.putExtra(TaskHandlerActivity.KEY_FRAGMENT_CLASS_NAME, pages[i]);
			TaskHandlerActivity activity = Robolectric.buildActivity(TaskHandlerActivity.class, intent).setup().get();
			// Waits until the single fragment has created its view.
			TestSupport.idleUntil(() -> activity.getFragmentMediator().getCount() == 1
					&& activity.getFragmentMediator().peek().getView() != null, 5000);
			BaseFragment page = activity.getFragmentMediator().peek();
			String help = app.getString(R.string.setting_help);
			// The help text appearing is taken as the page being ready. After that no StateView
			// may be in the tree, and the WebView's last loaded URL must match the page's URL.
			TestSupport.idleUntil(() -> views(page.getView(), new ArrayList<View>()).stream().anyMatch(
					v -> v instanceof TextView && help.equals(((TextView) v).getText().toString())), 20000);
			List<View> shown = views(page.getView(), new ArrayList<View>());
			assertFalse(pages[i], shown.stream().anyMatch(v -> v instanceof StateView));
			WebView web = (WebView) shown.stream().filter(v -> v instanceof WebView).findFirst().get();
			assertEquals(urls[i], shadowOf(web).getLastLoadedUrl());
		}
	}
}
