/*
 * Covers sample-image task 701 in ExampleChooseImageActivity, where each row of the task's
 * configuration needs its own picture. fill() takes that picture with the camera or picks it from
 * the gallery. In mode 1, submitting is refused until all three rows are filled; after that, each
 * picture uploads with its row's title. In mode 2, the screen lists only the rows the server lacks
 * or has refused, and re-uploads them. Uploads are confirmed through marker files and through
 * RequestTaskExistFileList, whose titles serverTitles() collects. Each test sets user and task
 * first, and the helpers read them.
 */
package com.calvavik.client.business.task.template.imaq.example;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.TestSupport;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.task.ImaqTestSupport;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.template.imaq.ImaqTaskManager;
import com.calvavik.client.framework.net.RequestServerManager;
import com.calvavik.client.framework.ui.StateView;
import com.google.gson.Gson;

@RunWith(RobolectricTestRunner.class)
public class SampleImageTest {

	private UserInfo user;
	private TaskInfo task;

	/**
	 * taskType selects the screen's mode: the first test uses 1 to collect every row, and the
	 * second uses 2 to redo rows.
	 */
	private Activity open(int taskType) {
		Bundle params = new Bundle();
		params.putSerializable("userInfo", user);
		params.putSerializable("taskInfo", task);
		params.putInt("taskType", taskType);
		Intent intent = new Intent(MyApp.getApp(), ExampleChooseImageActivity.class).putExtra("params", params);
		return Robolectric.buildActivity(ExampleChooseImageActivity.class, intent).setup().get();
	}

	/**
	 * The rows arrive asynchronously, so this polls for up to 10 seconds until the list has an
	 * adapter.
	 */
	private static ListAdapter rows(Activity activity) {
		TestSupport.idleUntil(() -> {
			ListView list = (ListView) activity.findViewById(R.id.example_choose_image_listview);
			return list != null && list.getAdapter() != null;
		}, 10000);
		return ((ListView) activity.findViewById(R.id.example_choose_image_listview)).getAdapter();
	}

	/** Takes the row's picture with the camera or from the gallery, as the user does. */
	private void fill(Activity activity, int row, boolean camera) throws Exception {
		ListView list = (ListView) activity.findViewById(R.id.example_choose_image_listview);
		// Clicks the picture area of a row view built straight from the adapter, then picks camera
		// or gallery in the dialog that opens.
		list.getAdapter().getView(row, null, list).findViewById(R.id.example_choose_image_resources).performClick();
		ImaqTestSupport.click(ShadowDialog.getLatestDialog(), MyApp.getApp()
				.getString(camera ? R.string.framework_image_choose_camera : R.string.framework_image_choose_pick));
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		Intent result = new Intent();
		// For the camera, the JPEG is written where EXTRA_OUTPUT points and the result carries no
		// data. For the gallery, the result's data is a file URI to a new JPEG.
		if (camera) {
			ImaqTestSupport.jpeg(new File(((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 30, 20);
		} else {
			result.setData(Uri.fromFile(ImaqTestSupport.jpeg(new File(MyApp.getApp().getCacheDir(), row + ".jpg"), 20, 30)));
		}
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
		// Waits for up to 10 seconds until the latest dialog is no longer showing, so that the
		// next fill starts on a settled screen.
		TestSupport.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
	}

	private List<String> serverTitles() {
		List<String> titles = new ArrayList<String>();
		for (ExampleChooseImageInfo info : RequestServerManager
				.syncRequest(new RequestTaskExistFileList("701", user.getUserId())).getFileList()) {
			titles.add(info.getTitle());
		}
		return titles;
	}

	/**
	 * Returns the local file for the index-th row, counting from 1, in group 1's folder, named
	 * userId_701_1_index.jpg.
	 */
	private File jpg(int index) {
		return new File(ImaqTaskManager.getGroupDir(user, task, 1), user.getUserId() + "_701_1_" + index + ".jpg");
	}

	@Test
	public void everyRowNeedsItsPictureThenEachUploadsWithItsTitle() throws Exception {
		user = TestSupport.login();
		task = ImaqTestSupport.task("701");
		Activity activity = open(1);
		assertEquals(3, rows(activity).getCount());
		fill(activity, 0, true);
		fill(activity, 1, false);
		View submit = activity.findViewById(R.id.example_choose_image_button);
		// With row 2 still empty, submitting only shows the toast and uploads nothing.
		submit.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请完成所有图片采集后才上传", ShadowToast.getTextOfLatestToast());
		fill(activity, 2, false);
		submit.performClick();

		// Indexes 1 to 3 correspond to rows 0 to 2 filled above.
		for (int index = 1; index <= 3; index++) {
			ImaqTestSupport.awaitUploaded(jpg(index));
		}
		assertEquals("侧面", ImaqTestSupport.metadata(task, jpg(2).getName()).get("title"));
		assertTrue(serverTitles().containsAll(java.util.Arrays.asList("正面", "侧面", "背面")));
		TestSupport.idleUntil(activity::isFinishing, 5000);
	}

	@Test
	public void redoListsTheRowsTheServerLacksOrRefusedAndUploadsThem() throws Exception {
		user = TestSupport.login("newbie", "newbie123");
		task = ImaqTestSupport.task("701");
		// Nothing has been sent yet for this account, so the redo screen shows its state view
		// instead of rows.
		Activity empty = open(2);
		StateView state = (StateView) empty.findViewById(R.id.task_detail_state_view);
		TestSupport.idleUntil(() -> state.getVisibility() == View.VISIBLE, 10000);

		// Front and Side were sent before; the server's check refused Side
		JSONArray config = new JSONObject(task.getRecordConfigure()).getJSONArray("config");
		// Uploads rows 1 and 2 directly through ExampleChooseImageUpload, each from a JPEG at the
		// offline path for that index in group 1.
		ExampleChooseImageUpload upload = new ExampleChooseImageUpload(MyApp.getApp(), task, user);
		for (int i = 0; i < 2; i++) {
			ExampleChooseImageInfo info = new Gson().fromJson(config.getJSONObject(i).toString(), ExampleChooseImageInfo.class);
			File off = ImaqTestSupport.jpeg(new File(upload.getOffImageFilePath(i + 1, 1)), 20, 20);
			upload.loadFileMessage(info, off.getPath());
			ImaqTestSupport.awaitUploaded(jpg(i + 1));
		}

		Activity activity = open(2);
		ListAdapter rows = rows(activity);
		// Two rows come back: first the never-sent third row, then the refused second row, each
		// with its own status tag.
		assertEquals(2, rows.getCount());
		ListView list = (ListView) activity.findViewById(R.id.example_choose_image_listview);
		assertEquals("未上传至服务器", ((TextView) rows.getView(0, null, list).findViewById(R.id.example_choose_tag2)).getText());
		assertEquals("模糊，请重拍", ((TextView) rows.getView(1, null, list).findViewById(R.id.example_choose_tag2)).getText());
		fill(activity, 0, false);
		fill(activity, 1, false);
		activity.findViewById(R.id.example_choose_image_button).performClick();
		TestSupport.idleUntil(activity::isFinishing, 10000);
		// The redo uploads write the same local names as a first upload, so the third and second
		// rows are awaited by index.
		ImaqTestSupport.awaitUploaded(jpg(3));
		ImaqTestSupport.awaitUploaded(jpg(2));
		assertTrue(serverTitles().contains("背面"));
	}
}
