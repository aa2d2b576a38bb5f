/*
 * Exercises image-collection task 301 under Robolectric in four ways. First, a group built as the
 * form bridge builds it is shown in ImageShowFragment2, fed two picked JPEGs and uploaded. Second,
 * ImaqAction creates a group, a camera shot and album pictures fill it, a preview drops one, and
 * the rest upload. Third, ImaqTaskHandler.checkUpload queues images already on disk. Fourth, a
 * Group goes through a Parcel round trip. Screens are hosted in TaskHandlerActivity by host(),
 * which keeps the ActivityController so a test can pause and resume the activity around a camera
 * result. Uploads are confirmed through ".uploaded" marker files and through the metadata recorded
 * for each image name.
 */
package com.calvavik.client.business.task.template.imaq;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.TestSupport;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.business.task.RequestTaskInfo;
import com.calvavik.client.business.task.TaskHandlerActivity;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.business.task.ImaqTestSupport;
import com.calvavik.client.framework.data.KV;
import com.calvavik.client.framework.net.RequestServerManager;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.ui.fragment.BaseFragmentActivity;
import com.calvavik.client.framework.util.IOUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wq.photo.widget.PickPhotoActivity;

@RunWith(RobolectricTestRunner.class)
public class ImageCollectionTest {

	/**
	 * Set by host(). The second test pauses, stops, restarts and resumes the activity through it,
	 * as happens when the user leaves for the camera app.
	 */
	private ActivityController<TaskHandlerActivity> controller;

	/** A screen of the server's choosing, hosted as TaskHandler.handle hosts it. */
	private BaseFragmentActivity host(String fragmentClass, Bundle args) {
		// The fragment class name and its arguments travel as extras. The second test passes
		// BaseFragment with null arguments so that a plain fragment sits on top of the mediator
		// for ImaqAction to work from.
		Intent intent = new Intent(MyApp.getApp(), TaskHandlerActivity.class)
				.putExtra(TaskHandlerActivity.KEY_FRAGMENT_CLASS_NAME, fragmentClass)
				.putExtra(TaskHandlerActivity.KEY_FRAGMENT_ARGS, args);
		controller = Robolectric.buildActivity(TaskHandlerActivity.class, intent).setup();
		return controller.get();
	}

	/**
	 * User and task go in as Serializable and the group as a Parcelable. This is why Group must
	 * survive a Parcel round trip, which the last test checks.
	 */
	private static Bundle args(UserInfo user, TaskInfo task, Group group) {
		Bundle args = new Bundle();
		args.putSerializable("userInfo", user);
		args.putSerializable("taskInfo", task);
		args.putParcelable("group", group);
		return args;
	}

	/**
	 * Polls for up to 5 seconds until the upload grid exists and its adapter holds exactly count
	 * cells, then looks the grid up again for the caller. Each test passes the count it expects at
	 * that stage of the flow.
	 */
	private GridView grid(BaseFragmentActivity activity, int count) {
		TestSupport.idleUntil(() -> {
			GridView grid = (GridView) activity.findViewById(R.id.image_upload_gridView);
			return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() == count;
		}, 5000);
		return (GridView) activity.findViewById(R.id.image_upload_gridView);
	}

	@Test
	public void pickedImagesUploadWithTheFormsMetadataAndAOnceGroupFinishesTheTask() throws Exception {
		UserInfo user = TestSupport.login();
		TaskInfo task = ImaqTestSupport.task("301");
		// the group as the form bridge's startImage() builds it from the submitted form and the configuration
		JSONObject config = new JSONObject(task.getRecordConfigure());
		Group group = new Group();
		// KV.toList turns the JSON object into key/value pairs. The "shop" value is the one
		// expected back later in the uploaded image's metadata.
		group.setKVs(KV.toList("{\"shop\":\"Corner shop\",\"MobileType\":\"robolectric\",\"gps\":\"116.3,39.9\"}"));
		group.setMinGroupNum(config.getInt("minGroupNum"));
		group.setMaxGroupNum(config.getInt("maxGroupNum"));
		group.setMinPicNum(config.getInt("minImageNum"));
		group.setMaxPicNum(config.getInt("maxImageNum"));
		group.setRemarkText("保持格式统一");
		group.setTaskType(1);
		group.setOnce(config.getBoolean("once"));
		// The upload below is awaited in the folder G0001, so makeGroupId(1) is expected to yield
		// that id.
		group.setGroupId(ImaqTaskManager.makeGroupId(1));
		BaseFragmentActivity activity = host(ImageShowFragment2.class.getName(), args(user, task, group));

		// While the group is empty, its single cell leads straight to PickPhotoActivity, without a
		// camera-or-album dialog.
		grid(activity, 1).performItemClick(null, 0, 0);
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(PickPhotoActivity.class.getName(), picker.getComponent().getClassName());
		File dir = MyApp.getApp().getExternalCacheDir();
		ArrayList<String> picked = new ArrayList<String>(Arrays.asList(
				ImaqTestSupport.jpeg(new File(dir, "a.jpg"), 40, 30).getPath(),
				ImaqTestSupport.jpeg(new File(dir, "b.jpg"), 30, 40).getPath()));
		// The picker returns absolute paths in the "data" string-list extra: here, two JPEGs of
		// 40x30 and 30x40 written to the external cache.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("data", picked));
		Button upload = (Button) activity.findViewById(R.id.image_upload_btn);
		assertTrue(upload.isShown());
		upload.performClick();

		File groupDir = new File(TaskManagerToZkt.getTaskDir(user, task), "G0001");
		// Waits for up to 30 seconds until both pictures have a ".jpg.uploaded" marker in the
		// group folder. A marker's name without ".uploaded" is the image name the server keys its
		// metadata by.
		TestSupport.idleUntil(() -> groupDir.list((d, n) -> n.endsWith(".jpg.uploaded")).length == 2, 30000);
		String name = groupDir.list((d, n) -> n.endsWith(".jpg.uploaded"))[0].replace(".uploaded", "");
		assertEquals("Corner shop", ImaqTestSupport.metadata(task, name).get("shop"));
		// Because the configuration marks the group as once, finishing its upload is expected to
		// move task 301 to status 3 on the server.
		assertEquals(3, RequestServerManager.syncRequest(new RequestTaskInfo("301")).getStatus());
		// the "uploading" notice closes the screen after three seconds
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void imaqActionTakesAPhotoAndAlbumPicturesIntoItsGroupAndUploadsThem() throws Exception {
		UserInfo user = TestSupport.login();
		TaskInfo task = ImaqTestSupport.task("301");
		// Prepares the MediaStore content provider that the three inserts below write to. All
		// three rows share bucket 1, named "Camera", and their widths are 50, 60 and 20 pixels.
		ImaqTestSupport.Media.install();
		File dir = MyApp.getApp().getExternalCacheDir();
		for (int width : new int[] { 50, 60, 20 }) {
			ContentValues row = new ContentValues();
			row.put(MediaStore.MediaColumns.DATA, ImaqTestSupport.jpeg(new File(dir, width + ".jpg"), width, 40).getPath());
			row.put(MediaStore.MediaColumns.BUCKET_ID, "1");
			row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, "Camera");
			MyApp.getApp().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		}
		// the form's action, as FormTemplate runs it with the widgets' values
		BaseFragmentActivity activity = host(BaseFragment.class.getName(), null);
		ArrayList<KV> kvs = new ArrayList<KV>(Arrays.asList(new KV("shop", "Bakery"), new KV("Gps", "116.3,39.9")));
		// execute builds a group from the template and the form values and registers it with
		// ImaqTaskManager. It also writes info.txt into the group's folder. The lines below check
		// the group's maximum of 2 and that the file exists.
		new ImaqAction().execute(user, task, task.getTemplateInfos().get(0), kvs, activity.getFragmentMediator().peek());
		// Takes the first registered group, so this test relies on it being the only one.
		Group group = ImaqTaskManager.getInstance().getGroups().keySet().iterator().next();
		assertEquals(2, group.getMaxPicNum());
		File groupDir = new File(TaskManagerToZkt.getTaskDir(user, task), group.getGroupId());
		assertTrue(new File(groupDir, "info.txt").exists());

		// a photo
		grid(activity, 1).performItemClick(null, 0, 0);
		// The add cell now offers a choice between camera and album. The camera choice starts an
		// activity for result that carries an EXTRA_OUTPUT file URI, and the test writes a 60x40
		// JPEG there, as a camera app would.
		ImaqTestSupport.click(ShadowDialog.getLatestDialog(), MyApp.getApp().getString(R.string.framework_image_choose_camera));
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		ImaqTestSupport.jpeg(new File(((android.net.Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 60, 40);
		// Stopping before the result arrives and restarting afterwards follows the lifecycle of a
		// real camera round trip, so the screen must keep its pending output file across it.
		controller.pause().stop();
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
		controller.restart().resume();

		// album pictures: the small one can't be chosen, and no more than the group's maximum
		grid(activity, 2).performItemClick(null, 1, 1);
		ImaqTestSupport.click(ShadowDialog.getLatestDialog(), MyApp.getApp().getString(R.string.framework_image_choose_pick));
		TestSupport.idleUntil(() -> activity.getFragmentMediator().peek() instanceof AlbumPicFragment, 5000);
		GridView buckets = (GridView) activity.findViewById(R.id.gridview);
		// There is a single bucket because all three inserted rows share BUCKET_ID 1.
		assertEquals(1, buckets.getCount());
		buckets.performItemClick(null, 0, 0);
		TestSupport.idleUntil(() -> activity.getFragmentMediator().peek() instanceof ImageGridFragment, 5000);
		GridView images = (GridView) activity.getFragmentMediator().peek().getView().findViewById(R.id.gridview);
		TestSupport.idleUntil(() -> images.getAdapter() != null, 5000);
		ImageView[] views = new ImageView[3];
		// Builds each image cell straight from the adapter so that its enabled state and click
		// handling can be checked.
		for (int i = 0; i < 3; i++) {
			views[i] = (ImageView) images.getAdapter().getView(i, null, images).findViewById(R.id.image);
		}
		assertFalse(views[2].isEnabled());
		views[0].performClick();
		// Only one more picture fits: the group allows 2 and the photo took one. The second click
		// is refused with the "at most 1" toast, and the button reads the finish label followed by
		// "(1)".
		views[1].performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Button done = (Button) activity.findViewById(R.id.bt);
		assertEquals(MyApp.getApp().getString(R.string.finish) + "(1)", done.getText().toString());
		assertEquals(java.text.MessageFormat.format(MyApp.getApp().getString(R.string.file_selection_most), 1), ShadowToast.getTextOfLatestToast());
		done.performClick();

		// Finishing in the album returns to ImageShowFragment once the chosen picture has been
		// added to the group.
		TestSupport.idleUntil(() -> activity.getFragmentMediator().peek() instanceof ImageShowFragment, 10000);
		List<Image> groupImages = ImaqTaskManager.getInstance().getImages(group);
		assertEquals(3, groupImages.size());

		// a picture opens the preview; the one unticked there leaves the group and the grid
		Image album = groupImages.get(1);
		grid(activity, 3).performItemClick(null, 0, 0);
		assertTrue(activity.getFragmentMediator().peek() instanceof PreviewImageFragment);
		// paused, the loader keeps each page's URI until it has shown it
		ImageLoader.getInstance().pause();
		shadowOf(Looper.getMainLooper()).idle();
		android.view.ViewGroup pages = (android.view.ViewGroup) activity.findViewById(1594556769);
		assertEquals(2, pages.getChildCount());
		for (int i = 0; i < 2; i++) {
			// Each page's pending URI is its image's temp-file URI followed by "_" and a suffix
			// that the loader appends.
			assertTrue(ImageLoader.getInstance().getLoadingUriForView((ImageView) pages.getChildAt(i))
					.startsWith(Uri.fromFile(groupImages.get(i).getTempFile()).toString() + "_"));
		}
		ImageLoader.getInstance().resume();
		((CheckBox) activity.findViewById(1594556768)).setChecked(false);
		// Back from the preview applies the untick: the unticked image leaves the group, and the
		// kept album picture is numbered 0001 within its group id.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Arrays.asList(album, groupImages.get(1)), groupImages);
		assertTrue(album.getImgId().contains("_" + group.getGroupId() + "_0001_"));
		GridView cells = grid(activity, 2);
		// The remaining first cell must now load the kept picture's temp file. The test polls
		// because the grid reloads asynchronously.
		String shown = Uri.fromFile(album.getTempFile()).toString();
		TestSupport.idleUntil(() -> String.valueOf(ImageLoader.getInstance().getLoadingUriForView(
				(ImageView) cells.getAdapter().getView(0, null, cells))).startsWith(shown), 5000);

		Button upload = (Button) activity.findViewById(R.id.image_upload_btn);
		assertTrue(upload.isShown());
		upload.performClick();
		// Polls for the kept picture's ".uploaded" marker. Its metadata must then carry the "shop"
		// value that was passed to ImaqAction.
		ImaqTestSupport.awaitUploaded(album.getPicFile());
		assertEquals("Bakery", ImaqTestSupport.metadata(task, album.getPicFile().getName()).get("shop"));
	}

	@Test
	public void checkUploadQueuesTheLeftBehindImagesOfAGroupWithItsInformation() throws Exception {
		UserInfo user = TestSupport.login();
		TaskInfo task = ImaqTestSupport.task("301");
		// the form bridge's information is the series folder's; the form action's is the group's own
		IOUtil.writeFile(new File(TaskManagerToZkt.getTaskDir2(user, task), "info.txt"),
				"{\"minPicNum\":1,\"shop\":\"Kiosk\"}", false);
		File seriesDir = new File(TaskManagerToZkt.getTaskDir(user, task));
		// G0007 has no info.txt of its own, so its picture takes the series folder's "Kiosk".
		// G0008 has its own info.txt, whose "Bakery" is used instead.
		File photo = ImaqTestSupport.jpeg(new File(seriesDir, "G0007/10001_301_0001_G0007_0001_1.jpg"), 10, 10);
		File own = ImaqTestSupport.jpeg(new File(seriesDir, "G0008/10001_301_0001_G0008_0001_1.jpg"), 10, 10);
		IOUtil.writeFile(new File(seriesDir, "G0008/info.txt"), "{\"minPicNum\":1,\"shop\":\"Bakery\"}", false);
		// checkUpload scans the series folder and queues the pictures it finds there. It needs the
		// Authorization value built from the logged-in user's access token.
		new ImaqTaskHandler().checkUpload(user, task, seriesDir,
				UrlConfig.getAuthorization(UserManager.getInstance().getLogin().getLoginResult().getAccessToken()));
		ImaqTestSupport.awaitUploaded(photo);
		ImaqTestSupport.awaitUploaded(own);
		assertEquals("Kiosk", ImaqTestSupport.metadata(task, photo.getName()).get("shop"));
		assertEquals("Bakery", ImaqTestSupport.metadata(task, own.getName()).get("shop"));
	}

	@Test
	public void aGroupKeepsItsMetadataThroughAParcel() {
		// parse reads groupId and isOnce into fields and keeps the other keys, such as "shop", as
		// KVs.
		Group group = Group.parse("{\"groupId\":\"G0002\",\"isOnce\":true,\"shop\":\"Bakery\"}");
		Parcel parcel = Parcel.obtain();
		group.writeToParcel(parcel, 0);
		// Rewinds the parcel to the start so that CREATOR reads back what writeToParcel wrote.
		parcel.setDataPosition(0);
		Group copy = Group.CREATOR.createFromParcel(parcel);
		assertEquals("G0002", copy.getGroupId());
		assertTrue(copy.isOnce());
		assertEquals("Bakery", copy.getKVs().get(0).getValue());
	}
}
