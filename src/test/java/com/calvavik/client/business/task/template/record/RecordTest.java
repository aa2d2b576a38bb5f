/*
 * Robolectric tests of reading task 101. The user claims the task, the corpus downloads, and
 * RecordActivity steps through three prompts, checking each recording, keeping wav, mp3 and txt
 * files and uploading them. Voice feeds the shadowed microphone in real time. claimAndDownload and
 * recorded() prepare the task directory as earlier steps would leave it, and open() starts the
 * screen with the form bridge's params. Other tests cover the help popup, playback, the recordings
 * list, the finish dialog that sends the finish request, and the task handler that opens the
 * screen and requeues leftover recordings.
 */
package com.calvavik.client.business.task.template.record;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.calvavik.client.R;
import com.calvavik.client.TestSupport;
import com.calvavik.client.base.audio.AudioManager;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.business.task.RequestTaskInfo;
import com.calvavik.client.business.task.TaskHandler;
import com.calvavik.client.business.task.TaskHandlerActivity;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.business.task.template.thirdupload.ThirdUploadTest;
import com.calvavik.client.framework.net.RequestServerManager;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.util.FileUtils;
import com.calvavik.client.framework.util.Helper;
import com.calvavik.client.framework.util.IOUtil;

/** The reading task (template 1), task 101 of the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {

	/**
	 * Application whose shadow gives the tests permissions, popups and toasts.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private UserInfo user;
	private TaskInfo task;
	private File dir;

	/** The microphone: silence, a 440 Hz tone of the amplitude from 0.6 s to 1.6 s, silence; in real time. */
	private static final class Voice implements ShadowAudioRecord.AudioRecordSource {
		/**
		 * Count of samples handed out so far; each sample's index sets the tone's phase and
		 * window, and record() polls it to know how much has been spoken.
		 */
		final AtomicLong samples = new AtomicLong();
		final int amplitude;

		Voice(int amplitude) {
			this.amplitude = amplitude;
		}

		@Override
		public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
			try {
				// Sleeping size/44100 seconds per read keeps the source in real time: a read of
				// 4410 samples takes 100 ms.
				Thread.sleep(size * 1000L / 44100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			for (int i = 0; i < size; i++) {
				long k = samples.getAndIncrement();
				// Indexes 26460 to 70559 are 0.6 s to 1.6 s at 44100 Hz. Outside that window the
				// sample is silence, and with amplitude 0 it is silence throughout.
				data[offset + i] = (short) (k >= 26460 && k < 70560 ? amplitude * Math.sin(2 * Math.PI * 440 * k / 44100) : 0);
			}
			return size;
		}
	}

	/** Logs in, claims task 101, reads it and the user's series number, downloads the corpus. */
	private void claimAndDownload(String name, String password) throws Exception {
		// The task is claimed through ThirdUploadTest, so its series number is set; both the
		// corpus file and the recording names need that number.
		user = TestSupport.login(name, password);
		task = ThirdUploadTest.claimedTask(101);
		dir = new File(TaskManagerToZkt.getTaskDir2(user, task));
		FileUtils.deleteDir(dir); // left by an earlier test: the storage outlives a test
		dir.mkdirs();
		// The download runs in the background; the test polls until the series' gcp file exists,
		// e.g. corpus/G0007.gcp for series number 7.
		new YuliaoDownLoader().downLoadyuliao(user, task, dir);
		File gcp = new File(dir, String.format("corpus/G%04d.gcp", task.getSeriesNumber()));
		TestSupport.idleUntil(gcp::exists, 10000);
	}

	/** The writer's info as the form leaves it, and the recordings of the first prompts as a passed check leaves them. */
	private void recorded(int prompts) {
		// Each prompt gets a header-only wav and a three-byte mp3, which open() counts as
		// recorded: recorded(1) starts the screen at prompt 2.
		IOUtil.writeFile(new File(dir, "info.txt"), "{\"Age\":\"30\"}", false);
		for (int i = 1; i <= prompts; i++) {
			IOUtil.writeFile(file(i, ".wav"), AudioManager.getWAVHeader(0, 36, 44100, 16, 1), false);
			IOUtil.writeFile(file(i, ".mp3"), new byte[] {1, 2, 3}, false);
		}
	}

	/** A file of the prompt's recording: .wav, .wav.uploaded and .txt in wav/, .mp3 in mp3/. */
	private File file(int prompt, String suffix) {
		// Names are userId_0101_series_prompt with four-digit series and prompt numbers, e.g.
		// prompt 2 of series 7 gives wav/<user>_0101_0007_0002.wav.
		return new File(dir, String.format("%s/%s_0101_%04d_%04d%s", suffix.equals(".mp3") ? "mp3" : "wav",
				user.getUserId(), task.getSeriesNumber(), prompt, suffix));
	}

	/** The recording screen as the form bridge opens it. */
	private Activity open() {
		Bundle params = new Bundle();
		params.putSerializable("userInfo", user);
		params.putSerializable("taskInfo", task);
		params.putSerializable("groupDir", new File(dir, "corpus"));
		Activity activity = Robolectric.buildActivity(RecordActivity.class,
				new Intent(app, RecordActivity.class).putExtra("params", params)).setup().get();
		// The screen is ready once the counter shows a slash, after the prompts are read from the
		// corpus; the wait lasts up to ten seconds.
		TestSupport.idleUntil(() -> text(activity, R.id.recording_num).contains("/"), 10000);
		return activity;
	}

	private String guide() {
		// The help guide is a popup whose content view is a TextView; each tap on it advances to
		// the next step.
		return ((TextView) shadowOf(app).getLatestPopupWindow().getContentView()).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps record, speaks through the countdown and for a while, taps stop. */
	private static void record(Activity activity, Voice voice) {
		// The source must be set before the record tap so the recorder reads from it. Stop is
		// tapped after more than 1.8 s of samples, past the tone's end at 1.6 s.
		ShadowAudioRecord.setSource(voice);
		activity.findViewById(R.id.record_btn).performClick();
		TestSupport.idleUntil(() -> voice.samples.get() > 1.8 * 44100, 10000);
		activity.findViewById(R.id.record_btn).performClick();
	}

	@Test
	public void aRecordingIsCheckedKeptAndUploadedOrRejected() throws Exception {
		// A silent recording is rejected with error_msg01, stays on prompt 1 and leaves no temp,
		// raw or wav files. A tone of amplitude 8000 passes and moves to prompt 2, leaving the
		// mp3, the upload marker and a txt with the prompt text and a positive DURATION.
		claimAndDownload("tester", "test1234");
		recorded(0);
		// Only this test records, so only it grants RECORD_AUDIO.
		shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
		Activity activity = open();
		assertEquals("1 / 3", text(activity, R.id.recording_num));
		assertEquals("今天天气很好。\n", text(activity, R.id.info));

		record(activity, new Voice(0));
		TestSupport.idleUntil(() -> app.getString(R.string.error_msg01).equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertEquals("1 / 3", text(activity, R.id.recording_num));
		assertEquals(0, new File(dir, "temp").list().length);
		assertEquals(0, dir.list((d, name) -> name.endsWith(".raw")).length);
		assertFalse(file(1, ".wav").exists());

		record(activity, new Voice(8000));
		TestSupport.idleUntil(() -> "2 / 3".equals(text(activity, R.id.recording_num)), 10000);
		assertTrue(file(1, ".mp3").length() > 0);
		TestSupport.idleUntil(() -> file(1, ".wav.uploaded").exists(), 10000);
		assertEquals("今天天气很好。", new JSONObject(IOUtil.readTextFile(file(1, ".txt"))).getString("text"));
		assertTrue(new JSONObject(IOUtil.readTextFile(file(1, ".txt"))).getDouble("DURATION") > 0);
		assertEquals(0, new File(dir, "temp").list().length);
	}

	@Test
	public void guidesPlaysBackMovesAndListsTheRecordings() throws Exception {
		claimAndDownload("tester", "test1234");
		recorded(1);
		// Every file the player opens reports a 500 ms duration, so idling 600 ms later lets
		// playback end and the buttons come back.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		Activity activity = open();
		assertEquals("2 / 3", text(activity, R.id.recording_num));
		// the guide: a tap on a step shows the next one
		activity.findViewById(R.id.recording_help).performClick();
		assertTrue(guide().startsWith(app.getString(R.string.record_help_info)));
		shadowOf(app).getLatestPopupWindow().getContentView().performClick();
		assertTrue(guide().startsWith(app.getString(R.string.record_help_record)));
		shadowOf(app).getLatestPopupWindow().dismiss();

		// Next is refused on prompt 2 because it has no recording yet, as the jump_next_error
		// toast shows.
		activity.findViewById(R.id.next_btn).performClick();
		assertEquals(app.getString(R.string.jump_next_error), ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.previous_btn).performClick();
		assertEquals("1 / 3", text(activity, R.id.recording_num));
		activity.findViewById(R.id.play_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.playing_btn), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		// the buttons come back when the player reports the end of the recording
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(activity.findViewById(R.id.record_btn).isEnabled());

		activity.findViewById(R.id.next_btn).performClick();
		assertEquals("2 / 3", text(activity, R.id.recording_num));
		activity.findViewById(0x3f0b0219).performClick();
		// The recordings list dialog needs populateItems before its rows can be counted; with one
		// recording it shows one row, and tapping it goes back to prompt 1.
		Dialog list = ShadowDialog.getLatestDialog();
		ListView rows = list.findViewById(R.id.record_list_listview);
		shadowOf(rows).populateItems();
		assertEquals(1, rows.getCount());
		shadowOf(rows).performItemClick(0);
		assertEquals("1 / 3", text(activity, R.id.recording_num));
	}

	@Test
	public void finishingSendsTheFinishRequestAndUploadsAll() throws Exception {
		// With all three prompts recorded, next on the last prompt opens a dialog whose negative
		// button finishes. The server then reports status 3, finish.txt exists, all three wavs are
		// uploaded, and the screen closes after about three more seconds.
		claimAndDownload("newbie", "newbie123");
		recorded(3);
		Activity activity = open();
		assertEquals("3 / 3", text(activity, R.id.recording_num));
		activity.findViewById(R.id.next_btn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		TestSupport.idleUntil(() -> file(1, ".wav.uploaded").exists() && file(2, ".wav.uploaded").exists() && file(3, ".wav.uploaded").exists(), 15000);
		assertEquals(3, RequestServerManager.syncRequest(new RequestTaskInfo("101")).getStatus());
		assertTrue(new File(dir, "finish.txt").exists());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void taskHandlerOpensTheRecordingAndRequeuesLeftRecordings() throws Exception {
		claimAndDownload("tester", "test1234");
		recorded(1);
		// An empty JSON txt for prompt 1 leaves that recording not yet uploaded, so checkUpload
		// has something to requeue.
		IOUtil.writeFile(file(1, ".txt"), "{}", false);
		// The task's handler class name is moved into the template package before it is
		// instantiated by name.
		TaskHandler handler = (TaskHandler) Helper.newInstance(task.getTaskHandler().replace(
				"com.calvavik.client.business.task", "com.calvavik.client.business.task.template"));
		TaskHandlerActivity host = Robolectric.buildActivity(TaskHandlerActivity.class).setup().get();
		BaseFragment from = new BaseFragment();
		// The handler needs a fragment already on a host's mediator. handle() returns false and
		// starts a new TaskHandlerActivity for RecordingFragemnt, which opens at prompt 2.
		host.getFragmentMediator().addFragment(host, from);
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(handler.handle(user, task, from));
		Intent next = shadowOf(host).getNextStartedActivity();
		assertEquals(RecordingFragemnt.class.getName(), next.getStringExtra(TaskHandlerActivity.KEY_FRAGMENT_CLASS_NAME));
		Activity screen = Robolectric.buildActivity(TaskHandlerActivity.class, next).setup().get();
		TestSupport.idleUntil(() -> "2 / 3".equals(text(screen, R.id.recording_num)), 10000);

		((RecordTaskHandler) handler).checkUpload(user, task, dir,
				UrlConfig.getAuthorization(UserManager.getInstance().getLogin().getLoginResult().getAccessToken()));
		// checkUpload, called with the login's authorization, picks up prompt 1's leftover
		// recording and uploads it, as its .wav.uploaded marker shows.
		TestSupport.idleUntil(() -> file(1, ".wav.uploaded").exists(), 10000);
	}
}
