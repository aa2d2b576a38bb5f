/*
 * Drives a task entry from start to finish under Robolectric. A logged-in user's claimed task 401
 * is opened in TaskEntryActivity, which first shows a signature agreement page in a WebView.
 * Calling the page's "zkt" JavaScript bridge moves to the handwriting screen. Its submit button
 * refuses an empty signature. Once strokes exist, it saves an encrypted stroke file and a JPEG
 * under the task directory, finishes the activity and starts a fresh TaskEntryActivity. The test
 * then waits for both files to gain ".uploaded" markers and checks that a new entry no longer
 * opens on the agreement.
 */
package com.calvavik.client.business.task.template.handwriting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.TestSupport;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.task.TaskEntryActivity;
import com.calvavik.client.business.task.TaskFormPostData;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.business.task.template.thirdupload.ThirdUploadTest;
import com.calvavik.client.framework.ui.fragment.BaseFragment;

/**
 * The signature that task 401 of the stand-in server asks for before the task.
 */
@RunWith(RobolectricTestRunner.class)
public class SignatureTest {

	/**
	 * Starts TaskEntryActivity as the app does, with user, task and entryTag 1 inside a "params"
	 * bundle. It then idles the main looper so that fragments posted during setup are on the
	 * mediator stack before the caller peeks at it.
	 */
	private static TaskEntryActivity enter(UserInfo user, TaskInfo task) {
		Bundle params = new Bundle();
		params.putSerializable("userInfo", user);
		params.putSerializable("taskInfo", task);
		params.putInt("entryTag", 1);
		Intent intent = new Intent(MyApp.getApp(), TaskEntryActivity.class).putExtra("params", params);
		TaskEntryActivity entry = Robolectric.buildActivity(TaskEntryActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return entry;
	}

	/**
	 * Depth-first search of the view tree that returns the first WebView met. It returns null when
	 * the subtree holds none.
	 */
	private static WebView webView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		// A view that is not a ViewGroup fails the instanceof test, so the loop ends at once and a
		// leaf that is not a WebView yields null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void agreementLeadsToASignatureThatIsUploadedBeforeTheTask() throws Exception {
		UserInfo user = TestSupport.login();
		TaskInfo task = ThirdUploadTest.claimedTask(401);
		TaskEntryActivity entry = enter(user, task);
		BaseFragment agreement = entry.getFragmentMediator().peek();
		assertTrue(agreement instanceof SignatureAgreementFragment);
		WebView page = webView(agreement.getView());
		assertEquals("http://app.example/device/signature_agreement.html", shadowOf(page).getLastLoadedUrl());

		// the page's button calls the bridge
		((TaskFormPostData) shadowOf(page).getJavascriptInterface("zkt")).toSignaTure();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(entry.getFragmentMediator().peek() instanceof SignatureHandWriteFragment);
		entry.findViewById(R.id.signature_submit).performClick();
		// Submitting before any stroke is drawn only shows the check toast and keeps the
		// handwriting screen open.
		assertEquals(entry.getString(R.string.signature_submit_check), ShadowToast.getTextOfLatestToast());

		// Draws one stroke through HandwritingTest. The saved file's first data entry must then
		// hold the path "10.0,20.0;40.0,25.0;".
		HandwritingTest.strokes(entry, 1);
		entry.findViewById(R.id.signature_submit).performClick();

		// saved, uploaded, and the task entry goes on
		String base = TaskManagerToZkt.getTaskDir2(user, task) + "/" + user.getUserId() + "_401_" + task.getSeriesNumber();
		JSONObject strokes = new JSONObject(new String(Files.readAllBytes(new File(base + ".hnd.enc").toPath())));
		assertEquals("10.0,20.0;40.0,25.0;", strokes.getJSONArray("data").getJSONObject(0).getString("path"));
		assertTrue(new File(base + ".jpg").length() > 0);
		// After a successful submit, the entry activity finishes and starts another
		// TaskEntryActivity to carry on with the task.
		assertTrue(entry.isFinishing());
		Intent next = shadowOf(entry).getNextStartedActivity();
		assertEquals(TaskEntryActivity.class.getName(), next.getComponent().getClassName());
		// Uploading runs in the background, so the test polls for up to 20 seconds until a
		// ".uploaded" marker exists beside each of the two files.
		TestSupport.idleUntil(() -> new File(base + ".hnd.enc.uploaded").exists() && new File(base + ".jpg.uploaded").exists(), 20000);

		// once the signature is uploaded, the task starts without the agreement
		assertFalse(enter(user, task).getFragmentMediator().peek() instanceof SignatureAgreementFragment);
	}
}
