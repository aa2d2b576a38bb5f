/*
 * Tests goods-information task 801 in CollectionPictureActivity, where a type spinner, a price
 * field and one picked photo are saved together. They go into the task folder as a JPEG plus a
 * .txt of the same name, then upload with type, price and template as metadata. Adding without a
 * photo is refused and leaves the folder without any JPEG. A second test places a JPEG and its
 * .txt in the folder directly and has GoodsTaskHandler.checkUpload queue them, taking the price
 * from that .txt.
 */
package com.calvavik.client.business.task.template.imaq.message;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.TestSupport;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.business.task.ImaqTestSupport;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.framework.util.IOUtil;

@RunWith(RobolectricTestRunner.class)
public class GoodsInfoTest {

	/**
	 * Counts only .jpg entries, so the .txt written beside each photo is left out.
	 */
	private static File[] pictures(File dir) {
		return dir.listFiles((d, n) -> n.endsWith(".jpg"));
	}

	@Test
	public void typePriceAndPhotoAreSavedAndUploadedAndAMissingPhotoIsRefused() throws Exception {
		UserInfo user = TestSupport.login();
		TaskInfo task = ImaqTestSupport.task("801");
		Bundle params = new Bundle();
		params.putSerializable("userInfo", user);
		params.putSerializable("taskInfo", task);
		Activity activity = Robolectric.buildActivity(CollectionPictureActivity.class,
				new Intent(MyApp.getApp(), CollectionPictureActivity.class).putExtra("params", params)).setup().get();
		Spinner spinner = (Spinner) activity.findViewById(R.id.picture_message_goods_typr_spinner);
		EditText type = (EditText) activity.findViewById(R.id.picture_message_goods_typr_edi);
		spinner.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		// Choosing a spinner entry copies its text into the type field.
		assertEquals(activity.getResources().getStringArray(R.array.goods_type_array)[1], type.getText().toString());
		spinner.setSelection(5);
		shadowOf(Looper.getMainLooper()).idle();
		// Index 5 reveals the extra type row, so that a type outside the list can be typed.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.goods_other_type).getVisibility());
		type.setText("Tea");
		EditText price = (EditText) activity.findViewById(R.id.picture_message_goods_price_edi);
		// Typing one character at a time runs the field's input handling: ".567" ends up as
		// "0.56", with a zero added before the point and only two decimals kept.
		for (char c : ".567".toCharArray()) {
			price.getText().append(c);
		}
		assertEquals("0.56", price.getText().toString());

		File dir = new File(TaskManagerToZkt.getTaskDir(user, task));
		// Adding before any photo is chosen only shows the toast, and no picture is written.
		activity.findViewById(R.id.picture_message_add).performClick();
		assertEquals("请先选择照片！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, pictures(dir).length);

		activity.findViewById(R.id.picture_message_add_btn).performClick();
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		ArrayList<String> picked = new ArrayList<String>();
		picked.add(ImaqTestSupport.jpeg(new File(activity.getCacheDir(), "tea.jpg"), 30, 30).getPath());
		// The picker result lists one 30x30 JPEG path in the "data" string-list extra.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("data", picked));
		activity.findViewById(R.id.picture_message_add).performClick();
		// the user's own picture stays where it was
		assertTrue(new File(picked.get(0)).exists());
		// The saved copy is the only JPEG in the task folder, and its .txt sits beside it under
		// the same base name.
		File photo = pictures(dir)[0];
		assertTrue(new File(photo.getPath().replace(".jpg", ".txt")).exists());
		ImaqTestSupport.awaitUploaded(photo);
		// The uploaded metadata holds the typed type, the trimmed price and the template value.
		Map<String, String> metadata = ImaqTestSupport.metadata(task, photo.getName());
		assertEquals("Tea", metadata.get("type"));
		assertEquals("0.56", metadata.get("price"));
		assertEquals("8", metadata.get("template"));
	}

	@Test
	public void checkUploadQueuesALeftBehindPhotoWithItsInformation() throws Exception {
		UserInfo user = TestSupport.login();
		TaskInfo task = ImaqTestSupport.task("801");
		File dir = new File(TaskManagerToZkt.getTaskDir(user, task));
		// Places a photo and a .txt with the same base name, as the screen writes them. The .txt
		// holds the price, type and template.
		File photo = ImaqTestSupport.jpeg(new File(dir, "10001_801_1.jpg"), 10, 10);
		IOUtil.writeFile(new File(dir, "10001_801_1.txt"), "{\"price\":\"3.20\",\"type\":\"Food\",\"template\":8}", false);
		// checkUpload needs the Authorization value built from the logged-in user's access token.
		String authorization = UrlConfig.getAuthorization(UserManager.getInstance().getLogin().getLoginResult().getAccessToken());
		new GoodsTaskHandler().checkUpload(user, task, dir, authorization);
		ImaqTestSupport.awaitUploaded(photo);
		assertEquals("3.20", ImaqTestSupport.metadata(task, photo.getName()).get("price"));
	}
}
