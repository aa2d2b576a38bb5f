/*
 * Robolectric tests of the file uploads for tasks 601 and 501. Files on external storage are found
 * by folder and suffix and listed. Uploading is gated by network type and the user's mobile-data
 * switch; files are moved into the task's third directory, uploaded and each marked by a .uploaded
 * file. mountStorage runs before each test. The static claimedTask and entryIntent are shared with
 * other tests: they fetch and claim a task with its series number and build a template screen's
 * params intent.
 */
package com.calvavik.client.business.task.template.thirdupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.TestSupport;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.business.task.RequestTaskInfo;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.framework.lbs.LBS;
import com.calvavik.client.framework.net.RequestGet;
import com.calvavik.client.framework.net.RequestResult;
import com.calvavik.client.framework.util.IOUtil;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ThirdUploadTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void chosenFolderAndSuffixGoToThirdDataAreUploadedAndListed() throws Exception {
		UserInfo user = TestSupport.login();
		TaskInfo task = claimedTask(601);
		File folder = new File(Environment.getExternalStorageDirectory(), "trips");
		// Two csv files, one of them in a subfolder, and a jpg; the later count of 2 shows the
		// subfolder is searched and the jpg is left out.
		write(folder, "20240301-a.csv", "day2/20240302-b.csv", "20240303-c.jpg");
		ActivityController<ThirdUploadActivity> controller = Robolectric.buildActivity(ThirdUploadActivity.class,
				entryIntent(app, ThirdUploadActivity.class, user, task)).setup();
		ThirdUploadActivity third = controller.get();

		// Choose the folder "trips" and the suffix ".csv".
		third.findViewById(R.id.thirdupload_file_path_button).performClick();
		// The folder chooser is a separate activity started for result; its result is delivered to
		// ThirdUploadActivity by hand between stop and restart.
		Intent pick = shadowOf(third).getNextStartedActivityForResult().intent;
		controller.pause().stop();
		OUploadActivity chooser = Robolectric.buildActivity(OUploadActivity.class, pick).setup().get();
		ListView dirs = (ListView) chooser.findViewById(R.id.oupload_lv);
		for (int i = 0; i < dirs.getCount(); i++) {
			// Every row whose pathName is trips is clicked, which selects that folder.
			if ("trips".equals(((OUploadActivity.SelectBean) dirs.getItemAtPosition(i)).pathName)) {
				dirs.performItemClick(null, i, i);
			}
		}
		chooser.findViewById(R.id.ouplload_type).performClick();
		((ViewGroup) chooser.findViewById(R.id.oupload_typeshow)).getChildAt(1).performClick();
		chooser.findViewById(R.id.oupload_main_submit).performClick();
		shadowOf(third).receiveResult(pick, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		controller.restart().resume();
		final ListView lv = (ListView) third.findViewById(R.id.thirdupload_main_lv);
		TestSupport.idleUntil(() -> lv.getCount() == 2, 5000);

		// Mobile data without the user's switch: nothing moves.
		network(ConnectivityManager.TYPE_MOBILE);
		// On mobile data with UPLOAD_SWITCH unset, the upload is refused by a toast and the source
		// file stays where it was.
		confirmUpload(third);
		assertEquals("处于3G/4G请设置", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(folder, "20240301-a.csv").exists());

		MyApp.getApp().getSetting().setSetting("UPLOAD_SWITCH", true);
		// The uploads' metadata carries the location: the device has a fix and the app's start
		// (Home) has begun locating.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9);
		fix.setLongitude(116.3);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		LBS.getInstance().locating();
		confirmUpload(third);
		// Files are moved out of the source folder and renamed userId_601_ plus the original name.
		// The list empties at once, while the .uploaded markers appear as uploads finish, waited
		// for up to 30 s.
		File thirdDir = new File(TaskManagerToZkt.getThirdDir3(user, task));
		final File a = new File(thirdDir, user.getUserId() + "_601_20240301-a.csv.uploaded");
		final File b = new File(thirdDir, user.getUserId() + "_601_20240302-b.csv.uploaded");
		assertFalse(new File(folder, "20240301-a.csv").exists());
		assertEquals(0, lv.getAdapter().getCount());
		TestSupport.idleUntil(() -> a.exists() && b.exists(), 30000);

		// The uploaded list shows both files, and each row's time comes from its file name, e.g.
		// 20240301-a.csv gives 2024-03-01.
		third.findViewById(R.id.thirdupload_main_list).performClick();
		ThirdUploadedListActivity list = Robolectric.buildActivity(ThirdUploadedListActivity.class,
				shadowOf(third).getNextStartedActivity()).setup().get();
		final ListView uploaded = (ListView) list.findViewById(R.id.thirdupload_main_lv);
		TestSupport.idleUntil(() -> uploaded.getAdapter() != null && uploaded.getCount() == 2, 5000);
		ThirdUploadData row = (ThirdUploadData) uploaded.getItemAtPosition(0);
		assertTrue(row.getFileName(), row.getFileName().matches("2024030[12]-[ab]\\.csv"));
		assertEquals(row.getFileName().substring(0, 4) + "-03-0" + row.getFileName().charAt(7), row.getTime());
	}

	@Test
	public void obdCsvFilesAreFoundAndUploaded() throws Exception {
		UserInfo user = TestSupport.login();
		TaskInfo task = claimedTask(501);
		File data = new File(Environment.getExternalStorageDirectory(), "D-CUBE(CAN)/data");
		write(data, "20240305-1.csv", "car2/20240306-2.csv", "20240306-3.txt");
		network(ConnectivityManager.TYPE_WIFI);
		OBDTUploadActivity obd = Robolectric.buildActivity(OBDTUploadActivity.class,
				entryIntent(app, OBDTUploadActivity.class, user, task)).setup().get();
		final ListView lv = (ListView) obd.findViewById(R.id.thirdupload_main_lv);
		TestSupport.idleUntil(() -> lv.getCount() == 2, 5000);

		confirmUpload(obd);
		File thirdDir = new File(TaskManagerToZkt.getThirdDir3(user, task));
		final File one = new File(thirdDir, user.getUserId() + "_501_20240305-1.csv.uploaded");
		final File two = new File(thirdDir, user.getUserId() + "_501_20240306-2.csv.uploaded");
		TestSupport.idleUntil(() -> one.exists() && two.exists(), 30000);
		assertTrue(new File(data, "20240306-3.txt").exists());
	}

	@Test
	public void checkUploadRequeuesLeftBehindFiles() throws Exception {
		UserInfo user = TestSupport.login();
		TaskInfo task = claimedTask(501);
		File thirdDir = new File(TaskManagerToZkt.getThirdDir3(user, task));
		String left = user.getUserId() + "_501_20240307-4.csv";
		String done = user.getUserId() + "_501_20240301-5.csv.uploaded";
		write(thirdDir, left, done);
		network(ConnectivityManager.TYPE_WIFI);
		new ObdTaskHandler().checkUpload(user, task, new File(TaskManagerToZkt.getTaskDir2(user, task)),
				UrlConfig.getAuthorization(UserManager.getInstance().getLogin().getLoginResult().getAccessToken()));
		final File uploaded = new File(thirdDir, left + ".uploaded");
		TestSupport.idleUntil(() -> uploaded.exists(), 30000);
		assertFalse(new File(thirdDir, done + ".uploaded").exists());
	}

	/**
	 * Sets the shadowed active network to a connected network of the given type, which the upload
	 * screens read before uploading.
	 */
	private void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
				true, NetworkInfo.State.CONNECTED));
	}

	/** Taps submit, then the confirm dialog's OK. */
	private static void confirmUpload(Activity activity) {
		activity.findViewById(R.id.thirdupload_main_submit).performClick();
		// find() returns the first button in tree order with the exact text, or null if there is
		// none.
		View ok = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.ok));
		ok.performClick();
	}

	private static View find(View view, String text) {
		if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void write(File folder, String... names) {
		for (String name : names) {
			File f = new File(folder, name);
			f.getParentFile().mkdirs();
			// Every file gets the same two-line csv content whatever its suffix; parent folders
			// are created first so nested names work.
			IOUtil.writeFile(f, "speed,fuel\n60,0.99\n", false);
		}
	}

	/** The task as TaskInfoFragment hands it on: fetched, claimed, with the user's series number. */
	public static TaskInfo claimedTask(int taskId) throws Exception {
		// Fetches the task, claims it with an empty invite code, then stores userSeriesNumber from
		// the seriesNumber call on the task.
		TaskInfo task = new RequestTaskInfo("" + taskId).request();
		call("claim?id=" + taskId + "&inviteCode=");
		task.setSeriesNumber(new JSONObject(call("seriesNumber?id=" + taskId).getRawData()).getInt("userSeriesNumber"));
		return task;
	}

	private static RequestResult call(final String path) {
		// Each call carries the current login's authorization, so a user must be logged in before
		// this runs.
		final String auth = UrlConfig.getAuthorization(UserManager.getInstance().getLogin().getLoginResult().getAccessToken());
		return new RequestGet<RequestResult>() {
			@Override
			public RequestResult request() {
				return get("http://api.taskhub.example/api/task/" + path, auth);
			}
		}.request();
	}

	/** TaskEntryActivity's intent for templates 5 and 6. */
	public static Intent entryIntent(Context context, Class<?> activity, UserInfo user, TaskInfo task) {
		Bundle params = new Bundle();
		params.putSerializable("userInfo", user);
		params.putSerializable("taskInfo", task);
		return new Intent(context, activity).putExtra("params", params);
	}
}
