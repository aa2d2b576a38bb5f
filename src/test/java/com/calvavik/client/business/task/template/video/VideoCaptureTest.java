/*
 * Exercises the two video-capture screens hosted in TaskHandlerActivity under Robolectric, driving
 * each one through clicks on a single button and checking the button's label, the video view and
 * the details text after each step. The first test plays the camera app's part: it takes the
 * ACTION_VIDEO_CAPTURE intent that the click starts, writes a 2048-byte file at the EXTRA_OUTPUT
 * path and returns RESULT_OK. The second test records through CustomVideoCaptureFragment without
 * leaving the activity. setUp runs before each test, ahead of any hosting.
 */
package com.calvavik.client.business.task.template.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.business.task.ImaqTestSupport;
import com.calvavik.client.business.task.TaskHandlerActivity;
import com.calvavik.client.framework.util.IOUtil;

@RunWith(RobolectricTestRunner.class)
public class VideoCaptureTest {

	/**
	 * Literal view ids that both fragments' start button and video view are looked up by.
	 */
	private static final int ID_START_VIDEO = 1594560916;
	private static final int ID_VIDEO_VIEW = 1594560917;

	@Before
	public void setUp() {
		ImaqTestSupport.Media.install();
		shadowOf(MyApp.getApp()).grantPermissions(Manifest.permission.CAMERA);
	}

	/** The fragment as a server-named template screen, hosted as TaskHandler.handle hosts it. */
	private static Activity host(Class<?> fragment) {
		// setup() takes the activity through create, start and resume, so the fragment's views can
		// be found as soon as this returns.
		Intent intent = new Intent(MyApp.getApp(), TaskHandlerActivity.class)
				.putExtra(TaskHandlerActivity.KEY_FRAGMENT_CLASS_NAME, fragment.getName());
		return Robolectric.buildActivity(TaskHandlerActivity.class, intent).setup().get();
	}

	/**
	 * Resolves a string resource, to compare with the button's label.
	 */
	private static String string(int id) {
		return MyApp.getApp().getString(id);
	}

	@Test
	public void theCameraAppsVideoIsShownWithItsDetails() {
		Activity activity = host(VideoCaptureFragment.class);
		Button button = (Button) activity.findViewById(ID_START_VIDEO);
		assertEquals(string(R.string.customVideoCaptureFragment_open_carmera), button.getText().toString());
		button.performClick();
		// Robolectric hands each started intent out once, so the later call in this test gets the
		// second capture, not this one.
		Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
		// The test writes 2048 zero bytes at the EXTRA_OUTPUT path in the camera's place, so the
		// size read after the result is 2048.
		File video = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		IOUtil.writeFile(video, new byte[2048], false);
		// Delivers RESULT_OK for the capture intent, as the camera app returning would.
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());

		assertTrue(activity.findViewById(ID_VIDEO_VIEW).isShown());
		assertEquals(string(R.string.customVideoCaptureFragment_upload), button.getText().toString());
		String details = detailsText(activity);
		// Passing the details as the message prints the whole text when a check fails.
		assertTrue(details, details.contains("Path:" + video.getPath()) && details.contains("MimeType:video/3gp"));
		// Only the size, 2048, is checked; the duration after the slash is left open because the
		// file holds no real video.
		assertTrue(details, details.contains("size/duration:2048/"));

		// the next tap turns the button back, and the one after opens the camera for a second clip
		button.performClick();
		assertEquals(string(R.string.customVideoCaptureFragment_open_carmera), button.getText().toString());
		button.performClick();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void aRecordingGoesFromStartToEndAndShowsItsDetails() {
		Activity activity = host(CustomVideoCaptureFragment.class);
		Button button = (Button) activity.findViewById(ID_START_VIDEO);
		button.performClick();
		assertEquals(string(R.string.customVideoCaptureFragment_end), button.getText().toString());
		button.performClick();
		assertEquals(string(R.string.customVideoCaptureFragment_upload), button.getText().toString());
		assertTrue(((VideoView) activity.findViewById(ID_VIDEO_VIEW)).isShown());
		String details = detailsText(activity);
		// (?s) lets .* span newlines; the lines must come in the order ID 1, a numeric title, a
		// .3gp path, then the MIME type.
		assertTrue(details, details.matches("(?s)ID:1\nTitle:\\d+\nPath:.*\\.3gp\nMimeType:video/3gp.*"));
		button.performClick();
		assertEquals(string(R.string.customVideoCaptureFragment_start), button.getText().toString());
	}

	/** The text beside the thumbnail. */
	private static String detailsText(Activity activity) {
		// The literal id names the summary group, whose child at index 1 is taken as the details
		// TextView.
		android.view.ViewGroup summary = (android.view.ViewGroup) activity.findViewById(1594560919);
		return ((TextView) summary.getChildAt(1)).getText().toString();
	}
}
