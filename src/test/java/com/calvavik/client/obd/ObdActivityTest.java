/*
 * Runs ObdActivity end to end against MockObdGatewayService with a simulated GPS fix. A logged-in
 * user and a claimed task give the entry intent, and the service's binder is registered by hand to
 * do the system's part in bindService. A click on start begins collection; the test then waits up
 * to 15 seconds for the day's CSV in the task directory to hold three lines, checks the live
 * readouts and one row, and after tearing down the activity and service expects a positive
 * distance saved in the "Distance" preferences.
 */
package com.calvavik.client.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.calvavik.client.R;
import com.calvavik.client.TestSupport;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.business.task.template.thirdupload.ThirdUploadTest;
import com.calvavik.client.obd.activity.ObdActivity;
import com.calvavik.client.obd.io.MockObdGatewayService;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ObdActivityTest {

	@Test
	public void mockGatewayReadingsGiveDistanceAndDailyCsv() throws Exception {
		UserInfo user = TestSupport.login();
		TaskInfo task = ThirdUploadTest.claimedTask(501);
		Application app = RuntimeEnvironment.getApplication();
		// The device: Bluetooth off (Robolectric's default), a GPS fix.
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The fix is set before the activity starts; columns 3 and 4 of the row must carry these
		// coordinates.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9);
		fix.setLongitude(116.3);
		shadowOf(lm).simulateLocation(fix);
		// The system's part in bindService: create the service and hand its binder over.
		ServiceController<MockObdGatewayService> service = Robolectric.buildService(MockObdGatewayService.class).create();
		// Registers the mock service's binder for its component, so the activity's bindService
		// call receives it.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MockObdGatewayService.class), service.get().onBind(null));

		ActivityController<ObdActivity> controller = Robolectric.buildActivity(ObdActivity.class,
				ThirdUploadTest.entryIntent(app, ObdActivity.class, user, task)).setup();
		ObdActivity activity = controller.get();
		activity.findViewById(R.id.obd_main_start).performClick();

		// Expected name: userId_taskId_seriesNumber_ followed by today's date as yyyyMMdd, then
		// .csv.
		final File csv = new File(TaskManagerToZkt.getTaskDir2(user, task), user.getUserId() + "_" + task.getTaskId() + "_"
				+ task.getSeriesNumber() + "_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".csv");
		// Waits for at least three lines so that the row at index 1 read below exists.
		TestSupport.idleUntil(() -> csv.exists() && lines(csv).size() >= 3, 15000);
		assertEquals(activity.getString(R.string.status_obd_data), text(activity, R.id.obd_connection));
		assertEquals("停止采集", text(activity, R.id.obd_main_start));
		// A speed above 1 shows that readings from the mock gateway are reaching the screen.
		assertTrue(Integer.parseInt(text(activity, R.id.obd_speed_show)) > 1);
		// The limit -1 keeps trailing empty cells, so index 24 exists even when the cells before
		// it are blank.
		String[] row = lines(csv).get(1).split(",", -1);
		assertTrue(Double.parseDouble(row[1]) > 0);
		assertEquals("39.9", row[3]);
		assertEquals("116.3", row[4]);
		assertTrue(row[24], !row[24].isEmpty());

		// Tears down the activity and then the service; the distance is checked only after both
		// are gone.
		controller.pause().stop().destroy();
		service.destroy();
		assertTrue(app.getSharedPreferences("Distance", Context.MODE_PRIVATE).getFloat("distance", 0) > 0);
	}

	private static String text(ObdActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Returns an empty list when the file can't be read, so while it is still being polled the
	 * wait condition stays false instead of throwing.
	 */
	private static List<String> lines(File f) {
		try {
			return Files.readAllLines(f.toPath());
		} catch (Exception e) {
			return java.util.Collections.emptyList();
		}
	}
}
