package com.calvavik.client.framework.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.ui.fragment.BaseFragmentActivity;
import com.calvavik.client.framework.ui.fragment.FragmentMediator;
import com.calvavik.client.framework.ui.pull.PullToRefreshLayout;
import com.calvavik.client.framework.ui.pull.PullableListView;

@RunWith(RobolectricTestRunner.class)
public class UiFrameworkTest {

	public static class HostActivity extends BaseFragmentActivity {
	}

	public static class Screen extends BaseFragment {
		final List<Bundle> results = new ArrayList<Bundle>();

		@Override
		protected void onFragmentResult(Bundle bundle) {
			results.add(bundle);
		}
	}

	public static class ScreenA extends Screen {
	}

	public static class ScreenB extends Screen {
	}

	public static class ScreenC extends Screen {
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void mediatorStacksReturnsAndPops() {
		HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
		FragmentMediator mediator = activity.getFragmentMediator();
		ScreenA a = new ScreenA();
		mediator.addFragment(activity, a);
		idle();
		ScreenB b = new ScreenB();
		a.addFragment(b);
		idle();
		assertEquals(2, mediator.getCount());
		assertSame(b, mediator.peek());
		assertEquals(View.GONE, a.getView().getVisibility());
		assertSame(activity.findViewById(1862992265), b.getView().getParent());

		// back on the top screen pops it and hands its result to the one below
		Bundle result = new Bundle();
		result.putBoolean("isRemoved", true);
		b.setResult(result);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		idle();
		assertTrue(b.isFinished());
		assertSame(a, mediator.peek());
		assertTrue(a.results.get(0).getBoolean("isRemoved"));
		assertEquals(View.VISIBLE, a.getView().getVisibility());

		// a screen of a class already in the stack is returned to, not stacked again
		ScreenB b2 = new ScreenB();
		a.addFragment(b2);
		ScreenC c = new ScreenC();
		b2.addFragment(c);
		b2.addFragment(new ScreenB());
		idle();
		assertEquals(2, mediator.getCount());
		assertSame(b2, mediator.peek());
		assertTrue(c.isFinished());
		assertEquals(1, b2.results.size());
		assertFalse(b2.results.get(0).getBoolean("isRemoved"));

		// the last one going closes the activity
		b2.finish();
		assertFalse(activity.isFinishing());
		a.finish(false);
		assertTrue(activity.isFinishing());
	}

	/** Pulling up loads more only once the list shows its end (HomeTest pulls at the ends). */
	@Test
	public void pullUpLoadsMoreOnlyAtTheEnd() {
		HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
		PullToRefreshLayout layout = new PullToRefreshLayout(activity, null);
		PullableListView list = new PullableListView(activity, null);
		String[] rows = new String[40];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = "row " + i;
		}
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
		layout.addView(list);
		activity.getContentView().addView(layout);
		final List<String> calls = new ArrayList<String>();
		layout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout l) {
				calls.add("refresh");
			}

			@Override
			public void onLoadMore(PullToRefreshLayout l) {
				calls.add("more");
			}
		});
		idle();

		// not at the end yet: an upward drag only scrolls the list
		drag(layout, 380, 20);
		assertTrue(calls.isEmpty());
		list.setSelection(rows.length - 1);
		idle();
		drag(layout, 380, 20);
		assertEquals("[more]", calls.toString());
	}

	private static void drag(View view, int fromY, int toY) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			int y = fromY + (toY - fromY) * i / 10;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 50, toY, 0));
		idle();
	}
}
