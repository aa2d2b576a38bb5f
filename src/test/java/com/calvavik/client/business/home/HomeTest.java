/*
 * Runs Home and its tabs with the HomeTestSupport helpers: start launches it, top gives the shown
 * fragment, and back, click, drag, settle and follow drive the screens. network switches
 * connectivity, and connect turns it back on after each test. Tests cover switching tabs and the
 * double-back exit, the task lists by type kept in the dbv9 database with paging and offline
 * starts, and the banner pager. They also cover my tasks with a login and claims made straight on
 * the server, and a pushed notification reaching the badge and the message screen.
 */
package com.calvavik.client.business.home;

import static com.calvavik.client.TestSupport.idleUntil;
import static com.calvavik.client.business.home.HomeTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.TestSupport;
import com.calvavik.client.business.account.MyMessageFragment;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.account.login.LoginActivity;
import com.calvavik.client.business.account.login.LoginFragment;
import com.calvavik.client.business.config.UrlConfig;
import com.calvavik.client.business.task.TaskActivity;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskList;
import com.calvavik.client.framework.push.CustomPushReceiver;
import com.calvavik.client.framework.ui.pull.PullToRefreshLayout;

import net.tsz.afinal.FinalDb;

/**
 * Home and its tabs, from the launcher's start, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/** The network a test turned off stays off for the next test otherwise. */
	@After
	public void connect() {
		network(true);
	}

	private static String string(int id) {
		return MyApp.getApp().getString(id);
	}

	/** The names of the tasks the list holds, in order. */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		// Rows before getHeaderViewsCount are headers, not TaskInfo items, so counting starts
		// after them; e.g. one header and 11 rows give positions 1 to 10, which is 10 names.
		for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
			names.add(((TaskInfo) list.getItemAtPosition(i)).getName());
		}
		return names;
	}

	@Test
	public void theLauncherOpensHomeWithFourTabsAndBackTwiceExits() {
		Home home = start();
		assertTrue(top(home) instanceof HomeFragment);
		// All four tab labels must appear somewhere in the window, read from the texts under the
		// root view.
		assertTrue(texts(home.findViewById(R.id.task_btn).getRootView()).containsAll(List.of(string(R.string.home_tab_home),
				string(R.string.myTaskFragment_title), string(R.string.discover), string(R.string.home_tab_mine))));
		home.findViewById(R.id.discover_btn).performClick();
		assertTrue(top(home) instanceof DiscoverFragment);
		home.findViewById(R.id.task_btn).performClick();
		assertTrue(top(home) instanceof HomeFragment);

		// The first back only toasts app_exit and keeps Home open; a second back finishes it.
		back(home);
		assertEquals(string(R.string.app_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		back(home);
		assertTrue(home.isFinishing());
	}

	@Test
	public void theTabsLoadTheirTasksWhichAreKeptAndPagedAndShownOffline() {
		// Deleting every stored TaskInfo first makes the first online load the only source of the
		// kept list compared below.
		FinalDb db = FinalDb.create(MyApp.getApp(), "dbv9");
		for (TaskInfo kept : db.findAll(TaskInfo.class)) {
			db.delete(kept);
		}
		// With the network off and nothing stored, the first start shows net_disconnected instead
		// of tasks.
		network(false);
		Home home = start();
		assertTrue(texts(top(home).getView()).contains(string(R.string.net_disconnected)));
		stop();

		network(true);
		home = start();
		HomeFragment fragment = (HomeFragment) top(home);
		ListView list = (ListView) fragment.findViewById(R.id.content_view);
		idleUntil(() -> names(list).contains("朗读：数字"), 20000);
		// The first page holds 10 tasks and a later task is not among them; the pull-up below
		// fetches it.
		assertEquals(10, names(list).size());
		assertFalse(names(list).contains("朗读：问候语"));
		List<String> kept = new ArrayList<String>();
		for (TaskInfo task : db.findAll(TaskInfo.class)) {
			kept.add(task.getName());
		}
		// The stored names must equal the listed ones in the same order, so the database holds
		// exactly this page.
		assertEquals(names(list), kept);
		assertTrue(texts(list).contains(names(list).get(0)));

		// the header row of the type tabs is not a task; a task's row opens it
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertNull(shadowOf(home).getNextStartedActivity());
		list.performItemClick(list.getChildAt(2), 2, 2);
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(TaskActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("" + ((TaskInfo) list.getItemAtPosition(2)).getTaskId(), open.getBundleExtra("params").getString("taskId"));

		// Each type tab reloads the list with that type's tasks, which the next asserts show by
		// the previous type's task leaving the list.
		click(list, string(R.string.task_picture));
		idleUntil(() -> names(list).contains("门店正面照片"), 20000);
		assertFalse(names(list).contains("朗读：数字"));
		click(list, string(R.string.task_other));
		idleUntil(() -> names(list).contains("上传检查"), 20000);
		assertFalse(names(list).contains("门店正面照片"));
		click(list, string(R.string.task_voice));
		idleUntil(() -> names(list).contains("朗读：数字"), 20000);

		// pulled up at its end the list loads the next page; pulled down it loads the first again
		PullToRefreshLayout pull = (PullToRefreshLayout) list.getParent();
		// Scrolling to the last row first lets the drag reach the load-more state; a negative drag
		// pulls up and a positive one pulls down.
		list.setSelection(list.getCount() - 1);
		drag(home, list, -500);
		idleUntil(() -> names(list).contains("朗读：问候语"), 20000);
		assertTrue(texts(pull).contains(string(R.string.myTaskFragment_load_succeed)));
		list.setSelection(0);
		drag(home, list, 500);
		// Refreshing brings back the first page only, so the task from the second page leaves the
		// list.
		idleUntil(() -> !names(list).contains("朗读：问候语"), 20000);
		assertTrue(texts(pull).contains(string(R.string.myTaskFragment_refresh_succeed)));
		// offline, a pull down ends at once
		network(false);
		// Offline the refresh fails at once, and the header shows refresh_fail within 5000 ms.
		drag(home, list, 500);
		idleUntil(() -> texts(pull).contains(string(R.string.myTaskFragment_refresh_fail)), 5000);
		stop();

		// the next start shows the kept tasks, here with no network to ask
		network(false);
		// This start has no network, so the tasks shown can only come from the database filled
		// earlier.
		home = start();
		ListView again = (ListView) top(home).findViewById(R.id.content_view);
		assertTrue(names(again).contains("朗读：数字"));
		assertTrue(texts(again).contains(names(again).get(0)));

		// a task whose text names an intro it lacks is kept, and so are the tasks after it
		String item = "{\"id\":%d,\"status\":1,\"image\":\"http://files.taskhub.example/intro.png\",\"title\":\"t\","
				+ "\"integral\":\"1\",\"money\":\"1\",\"memberCount\":\"1\"}";
		// String.format fills %d with 1 and 2, giving two items in one list, and both must come
		// out of parse.
		assertEquals(2, new TaskList().parse("{\"list\":[" + String.format(item, 1) + "," + String.format(item, 2) + "]}")
				.getTaskInfos().size());
	}

	/** The banner page shown now: the pager's child at its scroll position. */
	private static View shownBanner(ViewPager pager) {
		// settle lets a pending page change lay out before the positions are compared.
		settle();
		for (int i = 0; i < pager.getChildCount(); i++) {
			// A page is shown when its left edge equals the pager's scroll offset, e.g. with
			// 360-pixel pages the third page has left 720 and is shown when scrollX is 720.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return pager.getChildAt(i);
			}
		}
		// Reached when no child lines up with the scroll offset, as during an unfinished scroll.
		throw new AssertionError("no banner shown");
	}

	@Test
	public void aBannerOpensItsPageOrItsTask() {
		Home home = start();
		HomeFragment fragment = (HomeFragment) top(home);
		ViewGroup banners = (ViewGroup) ((ListView) fragment.findViewById(R.id.content_view)).getChildAt(0);
		// The first child of the list holds the banners; its pager appears once the banner data
		// arrives.
		idleUntil(() -> banners.getChildCount() > 0, 20000);
		ViewPager pager = (ViewPager) banners.getChildAt(0);
		boolean page = false, task = false;
		// Two banners in a row are tried so that both kinds, a web page and a task, are met in
		// either order.
		for (int i = 0; i < 2; i++) {
			// Passing false jumps straight to the next page without animation, so shownBanner
			// finds it aligned.
			pager.setCurrentItem(pager.getCurrentItem() + 1, false);
			shownBanner(pager).performClick();
			if (top(home) instanceof ViewPagerWebview) {
				WebView web = first(top(home).getView(), WebView.class);
				assertEquals("http://banner-host.example/page/welcome.html", shadowOf(web).getLastLoadedUrl());
				// The web banner opens a fragment inside Home, so back returns to the list before
				// the next banner.
				back(home);
				page = true;
			} else {
				Intent open = shadowOf(home).getNextStartedActivity();
				assertEquals(TaskActivity.class.getName(), open.getComponent().getClassName());
				assertEquals("301", open.getBundleExtra("params").getString("taskId"));
				// follow starts TaskActivity from the intent so the URL of its detail web view can
				// be checked for id 301.
				WebView detail = (WebView) follow(open).get().findViewById(R.id.taskDetail);
				assertTrue(shadowOf(detail).getLastLoadedUrl().startsWith("http://app.example/device/task_info.html?id=301&"));
				task = true;
			}
		}
		assertTrue(page && task);
	}

	@Test
	public void myTasksNeedALoginAndListTheUsersTodoAndDoneTasks() throws Exception {
		Home home = start();
		// Without a login, this tab starts LoginActivity with source type 2 in params.
		home.findViewById(R.id.settings_btn).performClick();
		Intent login = shadowOf(home).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(2, login.getBundleExtra("params").getInt(LoginFragment.sourceTypeKey));

		TestSupport.login("taker", "taker123");
		String authorization = UrlConfig.getAuthorization(UserManager.getInstance().getLogin().getLoginResult().getAccessToken());
		// The calls go straight to the server as the taker: 1101 and 1102 are claimed and 1102 is
		// finished, so only 1101 stays to do.
		for (String call : new String[] { "claim?id=1101", "claim?id=1102", "finish?id=1102" }) {
			HttpURLConnection c = (HttpURLConnection) new URL("http://api.taskhub.example/api/task/" + call).openConnection();
			c.setRequestProperty("Authorization", authorization);
			assertEquals(200, c.getResponseCode());
		}
		resume();
		MyTaskFragment myTasks = (MyTaskFragment) top(home);
		ListView list = (ListView) myTasks.findViewById(R.id.content_view);
		idleUntil(() -> names(list).contains("朗读：数字"), 20000);
		assertFalse(names(list).contains("朗读：日期"));
		// a task claimed elsewhere shows after a refresh, which ends with its reply
		HttpURLConnection claim = (HttpURLConnection) new URL("http://api.taskhub.example/api/task/claim?id=1103").openConnection();
		claim.setRequestProperty("Authorization", authorization);
		assertEquals(200, claim.getResponseCode());
		PullToRefreshLayout pull = (PullToRefreshLayout) list.getParent();
		// onRefresh is called directly instead of dragging; the header, child 0 of the pull
		// layout, must show refresh_succeed once the new claim appears.
		myTasks.onRefresh(pull);
		TextView header = (TextView) pull.getChildAt(0);
		idleUntil(() -> names(list).contains("朗读：地址") && header.getText().toString().equals(string(R.string.myTaskFragment_refresh_succeed)), 20000);
		click(myTasks.getView(), string(R.string.my_task_done));
		idleUntil(() -> names(list).contains("朗读：日期"), 20000);
		assertFalse(names(list).contains("朗读：数字"));
		int row = names(list).indexOf("朗读：日期");
		list.performItemClick(null, row, row);
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(TaskActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1102", open.getBundleExtra("params").getString("taskId"));

		// after a logout the "me" tab asks for a login again; leaving that login shows the first tab
		home.findViewById(R.id.my_btn).performClick();
		click(top(home).getView(), MyApp.getApp().getString(R.string.individual_account_setting));
		Activity account = follow(shadowOf(home).getNextStartedActivity()).get();
		// The logout happens in the account activity; on Home's next resume the "me" tab asks for
		// a login with source type 3.
		account.findViewById(R.id.account_logout).performClick();
		resume();
		login = shadowOf(home).getNextStartedActivity();
		assertEquals(3, login.getBundleExtra("params").getInt(LoginFragment.sourceTypeKey));
		// A cancelled login result makes Home start nothing more and fall back to its first tab.
		shadowOf(home).receiveResult(login, Activity.RESULT_CANCELED, null);
		resume();
		assertNull(shadowOf(home).getNextStartedActivity());
		assertTrue(top(home) instanceof HomeFragment);
	}

	@Test
	public void aPushedMessageShowsInTheBadgeAndOpensTheMessages() {
		TestSupport.login();
		Home home = start();
		ViewGroup title = (ViewGroup) top(home).findViewById(1594556816);
		// Reading the count first keeps the check independent of messages stored before this test;
		// the badge must rise by exactly one.
		int unread = CustomPushReceiver.queryMessageNum();
		MyApp.getApp().sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED)
				.putExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE, "New tasks").putExtra(JPushInterface.EXTRA_ALERT, "Ten new tasks"));
		settle();
		// The badge is the last child of the title group, and its number field is read directly.
		assertEquals(unread + 1, ((CustomImageView) title.getChildAt(title.getChildCount() - 1)).number);

		MyApp.getApp().sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED)
				.putExtra(JPushInterface.EXTRA_ALERT, "Ten new tasks"));
		settle();
		// The opened notification starts Home from the application context, so the intent is
		// recorded on the app's shadow rather than on home.
		Intent open = shadowOf(MyApp.getApp()).getNextStartedActivity();
		assertEquals(Home.class.getName(), open.getComponent().getClassName());
		assertEquals("Ten new tasks", open.getStringExtra("push"));
		// the running Home (singleTask) would take it in onNewIntent, which doesn't read "push": the
		// system clears its task and creates Home anew
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, open.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// The running Home is stopped before the new one is built from the intent, as clearing the
		// task would do.
		stop();
		home = (Home) follow(open).get();
		// Home built from the push intent shows MyMessageFragment with the message text.
		assertTrue(top(home) instanceof MyMessageFragment);
		assertTrue(texts(top(home).getView()).contains("Ten new tasks"));
	}
}
