package com.calvavik.client;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The app's start, as a launcher does it: the activity the manifest names for MAIN/LAUNCHER gets
 * that intent, the activity it starts is started in turn, and the texts its screen shows are
 * printed once its list has loaded (against the stand-in server). Run it with
 *   mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Intent main = MyApp.getApp().getPackageManager().getLaunchIntentForPackage(MyApp.getApp().getPackageName());
		Activity launcher = Robolectric.buildActivity(activity(main), main).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(activity(next), next).setup().get();
		View root = screen.getWindow().getDecorView();
		try {
			TestSupport.idleUntil(() -> find(root, ListView.class) != null && find(root, ListView.class).getCount() > 2, 20000);
		} catch (AssertionError e) {
			System.out.println("(the list did not load)");
		}
		System.out.println(launcher.getClass().getSimpleName() + " -> " + screen.getClass().getSimpleName() + " shows:");
		print(root);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activity(Intent intent) throws ClassNotFoundException {
		return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
	}

	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view) && view.isShown()) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
