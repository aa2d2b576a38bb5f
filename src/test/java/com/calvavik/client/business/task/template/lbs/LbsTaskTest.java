/*
 * Robolectric tests of the location tasks. Task 1202 waits for a device fix on its location screen
 * before the user can go on to the server's form. The form validates its widgets and, once filled,
 * writes info.txt with the GPS point and moves on to a picture screen, whose photo is saved and
 * uploaded. Task 1203 shows a map of nearby task markers that a distance search narrows and a tap
 * opens. Each test hosts a fragment in TaskHandlerActivity through host(), resets the LBS
 * singleton by reflection, and feeds a GPS fix through the shadowed LocationManager with locate().
 */
package com.calvavik.client.business.task.template.lbs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.TestSupport;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.task.ImaqTestSupport;
import com.calvavik.client.business.task.RequestTaskInfo;
import com.calvavik.client.business.task.TaskActivity;
import com.calvavik.client.business.task.TaskHandlerActivity;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.business.task.template.FormTemplate;
import com.calvavik.client.business.task.template.PictureTemplate;
import com.calvavik.client.business.task.template.TemplateInfo;
import com.calvavik.client.business.task.template.widget.Widget;
import com.calvavik.client.framework.lbs.LBS;
import com.calvavik.client.framework.lbs.XAddress;
import com.calvavik.client.framework.net.RequestServerManager;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.ui.fragment.BaseFragmentActivity;

/** Location tasks of the stand-in server: 1202 (a form, then pictures) at its place, 1203 (the map of tasks nearby). */
@RunWith(RobolectricTestRunner.class)
public class LbsTaskTest {

	/**
	 * Longitude and latitude of the simulated fix; the tests compare them with the location
	 * screen's text and with info.txt's Gps value, which is written as lon,lat.
	 */
	static final double LON = 116.3975, LAT = 39.9087;

	/**
	 * Kept from the last host() call so the picture test can pause, stop, restart and resume the
	 * same activity around the camera result.
	 */
	private ActivityController<TaskHandlerActivity> controller;

	/** A screen hosted as TaskHandler.handle hosts the server's template. */
	private BaseFragmentActivity host(String fragmentClass, Bundle args) {
		// The intent carries the fragment class and its args under TaskHandlerActivity's keys;
		// setup() runs create, start and resume, and the tests read the fragment from the mediator
		// right after this returns.
		controller = Robolectric.buildActivity(TaskHandlerActivity.class, new Intent(MyApp.getApp(), TaskHandlerActivity.class)
				.putExtra(TaskHandlerActivity.KEY_FRAGMENT_CLASS_NAME, fragmentClass)
				.putExtra(TaskHandlerActivity.KEY_FRAGMENT_ARGS, args)).setup();
		return controller.get();
	}

	/** LBS starts over on this test's application; the device has no fix yet. */
	private void startLocating() throws Exception {
		// The client is cleared first so locating() builds a new one for this test's application
		// instead of reusing one left by an earlier test.
		resetLocating();
		LBS.getInstance().locating();
	}

	/** LBS as a new process finds it: no client, no fix. */
	@After
	public void resetLocating() throws Exception {
		// Both private fields of the LBS singleton are reset by reflection: client to null and
		// address to a fresh XAddress, since the singleton outlives each test.
		Field client = LBS.class.getDeclaredField("client");
		client.setAccessible(true);
		client.set(LBS.getInstance(), null);
		Field address = LBS.class.getDeclaredField("address");
		address.setAccessible(true);
		address.set(LBS.getInstance(), new XAddress("", ""));
	}

	/** The device's GPS reports the point. */
	public static void locate(double lon, double lat) {
		// The fix is stamped with the current time and pushed through the shadowed
		// LocationManager; idling the main looper delivers it to listeners before this returns.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(lon);
		location.setLatitude(lat);
		location.setTime(System.currentTimeMillis());
		shadowOf(MyApp.getApp().getSystemService(LocationManager.class)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first walk that adds every view of the type, the root included, to found in tree
	 * order; the tests rely on that order, e.g. widgets.get(0) is the form's first field.
	 */
	private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				views(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
		return found;
	}

	private static Button button(Activity activity, String text) {
		// Returns the first button in tree order whose text matches exactly; throwing
		// AssertionError instead of returning null makes a missing button fail the test at once.
		for (Button b : views(activity.getWindow().getDecorView(), Button.class, new ArrayList<Button>())) {
			if (text.equals(b.getText().toString())) {
				return b;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/** Taps the row of the open dialog's list that shows the text. */
	private static void pick(String text) {
		// Uses the first ListView in the latest dialog; rows are matched by String.valueOf of
		// their item, and the click passes a null view with the position as id.
		ListView list = views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class,
				new ArrayList<ListView>()).get(0);
		for (int i = 0; i < list.getCount(); i++) {
			if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	@Test
	public void theLocationTaskWaitsForTheDevicesLocationThenOpensTheForm() throws Exception {
		// The handler returns false and instead pushes the location fragment once the looper runs.
		// Until a fix arrives, the text shows the locating message and the next button stays
		// disabled.
		UserInfo user = TestSupport.login();
		TaskInfo task = ImaqTestSupport.task("1202");
		startLocating();
		BaseFragmentActivity activity = host(BaseFragment.class.getName(), null);
		assertFalse(new LBSTaskHandler().handle(user, task, activity.getFragmentMediator().peek()));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getFragmentMediator().peek() instanceof LocationFragment);
		TextView text = (TextView) activity.findViewById(R.id.lbs_location_text);
		Button next = (Button) activity.findViewById(R.id.lbs_location_next_bt);
		assertEquals(MyApp.getApp().getString(R.string.lbs_locating), text.getText().toString());
		assertFalse(next.isEnabled());

		// After the fix, a second of looper time lets the screen refresh. The text must begin with
		// the format filled with LON, LAT and an empty third argument; startsWith leaves any
		// trailing text unchecked.
		locate(LON, LAT);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(text.getText().toString().startsWith(java.text.MessageFormat.format(MyApp.getApp().getString(R.string.lbs_location_format), "" + LON, "" + LAT, "")));
		assertTrue(next.isEnabled());
		// Tapping next starts a new TaskHandlerActivity for FormTemplate with template 12021 in
		// its args, rather than replacing the fragment in place.
		next.performClick();
		Intent form = shadowOf(activity).getNextStartedActivity();
		assertEquals(FormTemplate.class.getName(), form.getStringExtra(TaskHandlerActivity.KEY_FRAGMENT_CLASS_NAME));
		TemplateInfo template = form.getBundleExtra(TaskHandlerActivity.KEY_FRAGMENT_ARGS).getParcelable("templateInfo");
		assertEquals("12021", template.getId());
	}

	@Test
	public void theServersFormChecksItsWidgetsAndItsActionGoesOnToPicturesThatAreUploaded() throws Exception {
		// Hosts task 1202's first template directly, with the args TaskHandler passes, after a fix
		// so the form can record the location.
		UserInfo user = TestSupport.login();
		TaskInfo task = ImaqTestSupport.task("1202");
		startLocating();
		locate(LON, LAT);
		Bundle args = new Bundle();
		args.putSerializable("userInfo", user);
		args.putSerializable("taskInfo", task);
		args.putParcelable("templateInfo", task.getTemplateInfos().get(0));
		BaseFragmentActivity activity = host(task.getTemplateInfos().get(0).getName(), args);

		View form = activity.getFragmentMediator().peek().getView();
		List<Widget> widgets = views(form, Widget.class, new ArrayList<Widget>());
		// Pins the form's layout: nine widgets, four of them text fields, three spinners with
		// their defaults or item counts, and a radio group checked at id 0.
		assertEquals(9, widgets.size());
		assertEquals(4, views(form, EditText.class, new ArrayList<EditText>()).size());
		List<Spinner> spinners = views(form, Spinner.class, new ArrayList<Spinner>());
		assertEquals("餐馆", spinners.get(0).getSelectedItem());
		assertEquals(3, spinners.get(1).getCount());
		assertEquals("中国", spinners.get(2).getSelectedItem());
		RadioGroup open = views(form, RadioGroup.class, new ArrayList<RadioGroup>()).get(0);
		assertEquals(0, open.getCheckedRadioButtonId());

		// Each tap on the action button runs validation: first the empty shop name, then the
		// seven-digit phone number. Each failure is reported by a toast and stops the flow before
		// anything is written.
		Button action = button(activity, "拍照");
		action.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请输入店名", ShadowToast.getTextOfLatestToast());
		((EditText) widgets.get(0).getView()).setText("Corner shop");
		((EditText) widgets.get(1).getView()).setText("1380013");
		action.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("手机号应为11位数字", ShadowToast.getTextOfLatestToast());
		((EditText) widgets.get(1).getView()).setText("13800138000");
		// The ninth widget opens two list dialogs in turn; the two picked rows are joined with a
		// space into the city value.
		widgets.get(8).getView().performClick();
		pick("北京市");
		pick("海淀区");
		action.performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// A passing form writes info.txt in the task directory as JSON, holding field values by
		// key, the radio choice as its label and Gps from the fix, then pushes the picture screen.
		File taskDir = new File(TaskManagerToZkt.getTaskDir(user, task));
		JSONObject info = new JSONObject(new String(java.nio.file.Files.readAllBytes(new File(taskDir, "info.txt").toPath()), "UTF-8"));
		assertEquals("Corner shop", info.getString("shop"));
		assertEquals("北京市 海淀区", info.getString("city"));
		assertEquals("是", info.getString("open"));
		assertEquals(LON + "," + LAT, info.getString("Gps"));
		assertTrue(activity.getFragmentMediator().peek() instanceof PictureTemplate);

		// a photo of the shop front
		shadowOf(MyApp.getApp()).grantPermissions(android.Manifest.permission.CAMERA);
		// Tapping the first grid cell opens the image chooser dialog; choosing the camera starts
		// an activity for result whose EXTRA_OUTPUT uri names the file to fill.
		GridView grid = views(activity.getFragmentMediator().peek().getView(), GridView.class, new ArrayList<GridView>()).get(0);
		grid.performItemClick(null, 0, 0);
		ImaqTestSupport.click(ShadowDialog.getLatestDialog(), MyApp.getApp().getString(R.string.framework_image_choose_camera));
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		// A small JPEG is written at the uri's path, where the camera activity would have saved
		// its picture.
		ImaqTestSupport.jpeg(new File(((android.net.Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 60, 40);
		// The activity is stopped and restarted around the result, as a real camera round trip
		// would do, so both the result handling and the resume path run.
		controller.pause().stop();
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
		controller.restart().resume();
		// Exactly one .jpg lands in the task directory; its name starts with the user id, 1202,
		// 0001, the task directory's name and 0001, separated by underscores.
		String[] pictures = taskDir.list((d, n) -> n.endsWith(".jpg"));
		assertEquals(1, pictures.length);
		assertTrue(pictures[0].startsWith(user.getUserId() + "_1202_0001_" + taskDir.getName() + "_0001_"));

		// Upload is asynchronous: the helper waits for the picture to be marked uploaded, and the
		// metadata sent with it carries the form's shop value.
		button(activity, "上传").performClick();
		ImaqTestSupport.awaitUploaded(new File(taskDir, pictures[0]));
		assertEquals("Corner shop", ImaqTestSupport.metadata(task, pictures[0]).get("shop"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void theNearbyMapShowsAMarkerPerTaskAroundTheDeviceAndATapOpensTheTaskScreen() throws Exception {
		// Task 1203 is fetched with a synchronous request and its first template is hosted. The
		// map's private markers list is read by reflection, and the test polls up to ten seconds
		// until both nearby tasks show.
		startLocating();
		locate(LON, LAT);
		TaskInfo task = RequestServerManager.syncRequest(new RequestTaskInfo("1203"));
		Bundle args = new Bundle();
		args.putSerializable("taskInfo", task);
		args.putParcelable("templateInfo", task.getTemplateInfos().get(0));
		BaseFragmentActivity activity = host(task.getTemplateInfos().get(0).getName(), args);
		MapView mapView = (MapView) activity.findViewById(R.id.bmapView);
		Field field = BaiduMap.class.getDeclaredField("markers");
		field.setAccessible(true);
		List<Marker> markers = (List<Marker>) field.get(mapView.getMap());
		TestSupport.idleUntil(() -> markers.size() == 2, 10000);
		assertEquals("门店调查", markers.get(0).getTitle());
		assertEquals("路牌", markers.get(1).getTitle());

		// the search's reply is handled off the main thread: wait until the map has moved to the new marker too
		Field shown = BaiduMap.class.getDeclaredField("shown");
		shown.setAccessible(true);
		// The shown value is captured before the search so the wait can detect a change by
		// reference identity.
		Object before = shown.get(mapView.getMap());
		((EditText) activity.findViewById(R.id.distance)).setText("100");
		activity.findViewById(R.id.regionSearch).performClick();
		TestSupport.idleUntil(() -> {
			// The lambda rethrows the reflection exception as an AssertionError because the
			// polling condition cannot throw checked exceptions.
			try {
				return markers.size() == 1 && shown.get(mapView.getMap()) != before;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}, 10000);
		assertEquals("门店调查", markers.get(0).getTitle());

		// a tap on the marker, which sits alone in the middle of the map
		float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f - 4;
		// A down and an up at the same point, four pixels above the map's centre, make a tap on
		// the lone marker; the tap starts TaskActivity for task 1202 and toasts the marker's
		// title.
		mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(TaskActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1202", next.getBundleExtra("params").getString("taskId"));
		assertEquals("门店调查", ShadowToast.getTextOfLatestToast());
	}
}
