/*
 * Drives FragmentMediator through a BaseFragmentActivity: screens are pushed with addFragment and
 * popped by the back key or finish, and each popped screen's result bundle is handed to the screen
 * below. Screen records every bundle that onFragmentResult receives; the three subclasses exist
 * only so that screens differ by class, which decides whether the mediator returns to a screen
 * already in the stack. idle() runs work posted to the main looper before each set of checks.
 */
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
import android.view.KeyEvent;
import android.view.View;

import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.ui.fragment.BaseFragmentActivity;
import com.calvavik.client.framework.ui.fragment.FragmentMediator;

@RunWith(RobolectricTestRunner.class)
public class UiFrameworkTest {

	public static class HostActivity extends BaseFragmentActivity {
	}

	public static class Screen extends BaseFragment {
		/**
		 * Bundles in the order they were received.
		 */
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
		// The covered screen is hidden with GONE, not removed, while the pushed screen's view sits
		// directly in the view with this literal id.
		assertEquals(View.GONE, a.getView().getVisibility());
		assertSame(activity.findViewById(1862992265), b.getView().getParent());

		// back on the top screen pops it and hands its result to the one below
		Bundle result = new Bundle();
		result.putBoolean("isRemoved", true);
		b.setResult(result);
		// True here means the back key was consumed by popping the top screen.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		idle();
		assertTrue(b.isFinished());
		assertSame(a, mediator.peek());
		// The result that b set reaches a, and a is shown again.
		assertTrue(a.results.get(0).getBoolean("isRemoved"));
		assertEquals(View.VISIBLE, a.getView().getVisibility());

		// a screen of a class already in the stack is returned to, not stacked again
		ScreenB b2 = new ScreenB();
		a.addFragment(b2);
		ScreenC c = new ScreenC();
		b2.addFragment(c);
		// Adding a ScreenB while b2, also a ScreenB, is in the stack finishes c above it and
		// returns to b2, so the count stays at 2 and b2 gets a single bundle whose isRemoved is
		// false.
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
}
